package unnamed;

/**
 * A party entry (itemId is the character) or a picked game (index).
 */
public class MenuItem {
	int itemId;
	int index;
}
