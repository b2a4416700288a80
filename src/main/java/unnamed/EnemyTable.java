package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One row of the combatant table. Rows 0..3 are the four characters (their type indexes
 * GameCanvas.characterStats), then the opponents, then from baseId the hit-effect sprites.
 */
public class EnemyTable extends Animation {
	static String[] names = {"\u83f2\u78a7", "\u5e03\u83b1\u7279", "\u4fee\u6069", "\u8389\u8389\u5965", "星际海盗", "田鼠", "野狗", "拳风", "刀光"};
	static String[] sheets = {"hero", "hero", "hero", "hero", "pirate", "mouse", "dog", "hit", "hit"};
	// life, magic, attack, defence of the opponents; the characters read characterStats
	static int[][] rowStats = {null, null, null, null, {300, 0, 30, 10}, {120, 0, 18, 6}, {160, 0, 22, 8}};
	// effect row of each combatant: 0 none, else baseId + n - 1
	static int[] effectRows = {0, 0, 1, 0, 2, 0, 0};
	static int baseId = 7;
	// the skill an opponent uses by type when it acts on its own
	static int[] defaultSkills = {0, 0, 0, 0, 1, 2, 4};

	int type;
	String name;
	int[] stats = new int[4];
	boolean hasEffect;
	int effectRow;
	boolean dead;
	boolean retreating;
	boolean stunned;
	boolean sleeping;
	int[] statBoosts = new int[3];
	int[] itemBoosts = new int[3];
	int[] boostTurns = new int[3];
	int[] itemBoostTurns = new int[3];

	public EnemyTable(int id) {
		super(id);
		type = id;
		name = names[id];
		if (id < baseId) {
			effectRow = effectRows[id];
			hasEffect = effectRow > 0;
			for (int i = 0; i < 4; i++) {
				stats[i] = id < 4 ? GameCanvas.characterStats[id][i] : rowStats[id][i];
			}
		}
		load(sheets[id], sheets[id], null);
		setAction(0);
	}

	/**
	 * Steps the current action: 3, 4, 6 and 7 play once and then report done, the rest loop.
	 */
	void update() {
		if (frameStep < frameDelay) {
			frameStep++;
			return;
		}
		frameStep = 0;
		frameIndex++;
		if (frameIndex >= sheet.actions[state].frameCount) {
			if (state == 3 || state == 4 || state == 6 || state == 7) {
				frameIndex = sheet.actions[state].frameCount - 1;
				done = true;
			} else {
				frameIndex = 0;
			}
		}
	}

	void draw(Graphics g) {
		drawFrame(g, state, frameIndex, posX, posY);
	}
}
