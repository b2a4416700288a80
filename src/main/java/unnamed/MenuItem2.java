/*
 * Builds an animation whose sprite and sheet come from static tables indexed by spriteId, then
 * assigns it to group groupId.
 */
package unnamed;

public class MenuItem2 extends Animation {
	static String[] names;
	static String[] descriptions;
	static String[] sprites;
	static String[] hints;

	public MenuItem2(int type, int groupId) {
		super(type);
		this.sprite = sprites[this.spriteId];
		load(names[this.spriteId], descriptions[this.spriteId], null);
		setGroup(groupId);
	}

}
