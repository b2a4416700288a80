/*
 * Shows pages of text on screen 31, either a slice of the help file or pages the caller passes in.
 * open loads the file once into a static cache, clamps the requested range and hands the slice to
 * show. show pauses the script and switches the screen state. From then on, update advances or
 * closes and paint draws the current page, with the title carrying a "page/total" counter.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text pages on screen 31: the help pages fromPage..toPage of /help.txt (pages split by a line
 * "#"), or pages the canvas hands over (status, results). Fire turns the page, the right soft
 * key closes; closing resumes the script.
 */
public class HelpScreen {
	GameCanvas game;
	int fromPage;
	int toPage;
	int page;
	String title;
	String[] pages;
	/**
	 * Shared by every instance and filled on the first open, so the resource is read only once.
	 */
	static String[] helpPages;

	HelpScreen(GameCanvas game) {
		this.game = game;
	}

	void open() {
		if (helpPages == null) {
			helpPages = readPages("/help.txt");
		}
		int from = Math.max(0, fromPage);
		// A toPage below fromPage means "to the last page". For example, with 5 pages, fromPage=2
		// and toPage=0, the range becomes 2..4.
		int to = Math.min(helpPages.length - 1, toPage < from ? helpPages.length - 1 : toPage);
		String[] range = new String[to - from + 1];
		for (int i = 0; i < range.length; i++) {
			range[i] = helpPages[from + i];
		}
		show("帮助", range);
	}

	void show(String title, String[] pageTexts) {
		this.title = title;
		this.pages = pageTexts;
		page = 0;
		// The script is held here and resumes when closeScreen runs.
		game.holdScript();
		GameCanvas.screenState = 31;
	}

	void update() {
		if (GameCanvas.isFirePressed()) {
			page++;
		}
		// Stepping past the last page closes the screen, so paint never indexes past the array.
		if (page >= pages.length || GameCanvas.isBackPressed()) {
			game.closeScreen();
		}
	}

	void paint(Graphics g) {
		GameCanvas.drawHeaderFrame(g, 0, 0, 240, 320);
		ImageLoader.drawText(g, title + " " + (page + 1) + "/" + pages.length, 10, 8, 0xffff00, 0);
		String[] lines = GameCanvas.wrapText(pages[page], 220);
		for (int i = 0; i < lines.length; i++) {
			ImageLoader.drawText(g, lines[i], 10, 32 + i * (GameCanvas.fontHeight + 2), 0xffffff, 0);
		}
	}

	/**
	 * Reads the whole resource as UTF-8, then splits it at each "\n#\n". Each page is trimmed.
	 */
	static String[] readPages(String name) {
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer();
		try {
			InputStream in = HelpScreen.class.getResourceAsStream(name);
			InputStreamReader r = new InputStreamReader(in, "UTF-8");
			int c;
			while ((c = r.read()) != -1) {
				sb.append((char) c);
			}
			r.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String all = sb.toString();
		int start = 0;
		while (start < all.length()) {
			int end = all.indexOf("\n#\n", start);
			if (end < 0) {
				end = all.length();
			}
			v.addElement(all.substring(start, end).trim());
			// Adding 3 skips the three-character separator. After the last page, end equals the
			// length and the loop stops.
			start = end + 3;
		}
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}
}
