package unnamed;

/**
 * A text left on a map tile; fire on that tile shows it.
 */
public class Note {
	int x;
	int y;
	String text;

	public Note(int x, int y, String text) {
		this.x = x;
		this.y = y;
		this.text = text;
	}
}
