/*
 * Runs a gauge-driven battle between the loaded party and up to three spawned opponents as a phase
 * machine that advances once per update tick. enterIntro sets phase 24, where update waits 15
 * ticks and then calls advanceStep once per tick to load images and build both sides before
 * dropping to phase 0; startCleanup later sets phase 23, where runCleanup frees everything over
 * several ticks and hands control back to the script interpreter. In phase 0 each living
 * combatant's gauge grows by 15 per tick, and the first to reach 300 acts through autoAttack or
 * enemyTurn, which lead through charge, strike, hit and return phases before changePhase goes back
 * to 0. drawBattle paints what the phase needs and also advances some animations, so painting and
 * updating share animTimer and the sprite frame counters. Besides a back-key skip check,
 * handleInput reacts only in the menu, target, skill, item, story and result phases.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen run as a state machine on phase: update advances the logic, drawBattle paints it,
 * and handleInput reads keys. The party array holds the members loaded from
 * GameCanvas.battleParty; they stand on rightSlots and charge playerGauges. The opponents array
 * holds the spawned opponents; they stand on leftSlots and charge enemyGauges.
 */
public class BattleScene {
	int counter = 0;
	/**
	 * Static and shared by update, drawBattle and handleInput; changePhase is the usual writer,
	 * but enterIntro, advanceStep, startCleanup and resetAfterBattle assign it directly, which
	 * skips the exit handling and the previousPhase bookkeeping in changePhase.
	 */
	static byte phase;
	/**
	 * Phase active before the last changePhase call; handleTargetSelection reads it to tell
	 * whether targeting began in the main menu (1), skill menu (6) or item panel (18), and the
	 * phase 8/9 branch of update reads it to choose the next phase after a hit.
	 */
	static byte previousPhase;
	static boolean ended = false;
	/**
	 * Home positions {x, y} for opponents on the left, indexed by slot 0 to 2; knocked-back or
	 * returning opponents are snapped back to these, and skill effects aimed at opponents travel
	 * to them.
	 */
	static int leftSlots[][] = {{86, 259}, {30, 241}, {41, 298}};
	/**
	 * Home positions {x, y} for party members on the right; every x here is larger than every x in
	 * leftSlots, which keeps the divisor of the phase 5 return step positive.
	 */
	static int rightSlots[][] = {{162, 264}, {216, 234}, {201, 294}};
	final int timeLimit = 300;
	static int tick;
	/**
	 * Seven labels for the main battle menu; handleMenuChoice acts on choices 0 to 5 and ignores
	 * any other index.
	 */
	static final String menuLabels[] = {
		"\u653b\u51fb", "\u9632\u5fa1", "\u6280\u80fd", "\u9053\u5177", "\u9003\u8dd1", "\u4f5c\u5f0a", "\u7279\u6280"
	};

	/**
	 * Per character type, the learned skill ids; entries 0 through skillCounts[type] are the valid
	 * ones, as getSkillNames reads exactly that many.
	 */
	byte skillIds[][];
	/**
	 * Per character type, the index of the last filled entry in skillIds rather than a count:
	 * learnSkill writes at skillCounts + 1 and then increments it, and getSkillNames returns
	 * skillCounts + 1 names.
	 */
	byte skillCounts[] = new byte[4];
	/**
	 * Column 2 of the skill table row for actionId, set by classifyAction; values below 3 make the
	 * action hit the other side.
	 */
	byte actionType;
	/**
	 * Skill id being performed; createAttackEffects, updateAttackFrames and drawActiveEffect all
	 * switch on it, so the sprite layout, the per-tick animation and the draw path must agree for
	 * each id. Plain attacks and autoCastSkill use 0.
	 */
	int actionId;
	int animFrame;

	/**
	 * Slot of the combatant acting now: an index into party on party turns and into opponents on
	 * opponent turns.
	 */
	int activeIndex;
	/**
	 * Slot being aimed at; whether it indexes party or opponents depends on the phase and
	 * targetsOwnSide, which finishAction and createAttackEffects resolve the same way.
	 */
	int targetIndex;

	/**
	 * Turn gauges per party slot, raised by 15 each phase-0 tick; a gauge at 300 gives its owner a
	 * turn, and the end of that turn resets it to 0.
	 */
	int[] playerGauges;
	int[] enemyGauges;

	int remainingPlayers;
	int remainingEnemies;

	/**
	 * Skill ids that the opponent whose type equals battleType may pick in enemyTurn; it must be
	 * non-empty whenever skillChance is positive, because its length is used as a modulus.
	 */
	int[] usableActions;
	int chosenIndex;

	/**
	 * Number of filled entries in opponents, 1 to 3; every loop over opponents stops here.
	 */
	int enemyCount;

	/**
	 * Checked by the back-key handler: above 0, and with the GameCanvas continue flags set, the
	 * back key switches to screen 16 instead of ending the battle.
	 */
	int continues = 1;
	private int rewardCounter;
	/**
	 * Percent chance, against a roll of 1 to 100, that the opponent whose type equals battleType
	 * uses a special action; 0 turns the check off.
	 */
	int skillChance;
	int waitTime;
	int stepCount;
	int bonus;
	int penalty;
	/**
	 * When positive, the battle ends once turnCounter reaches it and the machine returns to phase
	 * 0 from phase 12 or 13; runCleanup resets it to 0.
	 */
	int maxTurns;
	/**
	 * Counts turns taken by opponents whose type equals battleType; compared with maxTurns in
	 * changePhase.
	 */
	private int turnCounter;
	int score;
	static int battleType; //敌人种类
	int damage;
	/**
	 * Ticks in the current phase, reset by changePhase and raised at the end of update; skill code
	 * instead writes the effect's overall frame position into it, which update compares with
	 * animLimit.
	 */
	private int animTimer;
	/**
	 * Last overall frame position of the current skill effect, the sum of (frameCount - 1) over
	 * the actions it plays; phase 7, 13 and 25 end once animTimer passes or reaches it.
	 */
	private int animLimit;
	int idleTicks = 0;

	Image background;
	int backgroundOffset = 0;

	int spawnTypes[];

	int dropCounts[] = new int[5];

	boolean isBossFight = false;

	boolean targetsOwnSide;
	boolean isFirstWave;
	boolean pendingRetry;
	boolean criticalHit = false;

	static int defaultSpeed = 30;

	/**
	 * With clearBackground set, drawBattle fills the screen with the colour chosen by the first
	 * set flag of white, blue and red instead of drawing the background image; drawActiveEffect
	 * sets clearBackground and highlightWhite, and finishAction clears all four through
	 * clearHighlights.
	 */
	boolean highlightRed;
	boolean highlightWhite;
	boolean highlightBlue;
	boolean clearBackground;

	/**
	 * Set by rollCritical for a normal party attack; it adds four fifths to the damage and makes
	 * phase 4 flash the screen.
	 */
	private boolean lucky;
	static boolean hasHit;
	/**
	 * Action shape flags set by classifyAction, autoAttack, handleMenuChoice or enemyTurn:
	 * hitsOtherSide makes the hit phases knock back the target, useSkill and hitsOtherSide pick
	 * which hit phase finishAction enters, and isMultiTarget makes the hit phases walk every
	 * living slot.
	 */
	private boolean useSkill;
	private boolean isRanged;
	private boolean hitsOtherSide;
	private boolean isMultiTarget;

	/**
	 * Set when one side has no living members, when maxTurns is reached or by winBattle; phase 0
	 * then stops gauges and waits for death animations before showing results.
	 */
	boolean battleOver;
	boolean showCancelHint;

	static short skillTable[][];
	static Vector pendingMessages = new Vector(3);

	private String[] menuOptionsA;

	private String[] resultOptions;

	private String[] tipsList;

	String lastMessage;
	String lastSound;
	String returnMap;
	String backgroundKey = "djc";

	Menu menuPanel;
	Menu skillMenu;
	Menu itemMenu;
	Menu resultPanel;

	EnemyTable opponents[];
	static EnemyTable party[];
	/**
	 * Separate sprite for a member's strike effect, present only when that member's hasEffect is
	 * true; drawn and advanced in phases 4 and 17.
	 */
	EnemyTable partyEffects[];
	EnemyTable opponentEffects[];
	AttackEffectSet attackEffects[];
	/**
	 * attackEffect is the single skill-effect sprite and attackEffects holds three, one per slot,
	 * for spread effects; createAttackEffects and runCleanup release both, and the item path in
	 * phase 25 also uses attackEffect.
	 */
	AttackEffectSet attackEffect;

	/**
	 * Spark drawn at the target while it is knocked back in phase 8 or 9; its frameIndex is
	 * rewound when the hit phase ends.
	 */
	AnimatedSprite hitSpark;
	GameCanvas game;

	static String[] heroNames = {"\u83f2\u78a7", "\u5e03\u83b1\u7279", "\u4fee\u6069", "\u8389\u8389\u5965"};

	boolean needsRefresh = false;
	int attackSpeedX;
	int attackSpeedY;
	int[][] frameOffsets = { {0,0}, {31,0}, {71,0}, {102,0} };
	int[][] frameSizes = { {30,13}, {41,13}, {31,13}, {42,13} };

	static boolean awaitingInput = false;
	static boolean skipNext = false;

	static Image fightImage;
	static Image goImage;
	static Image koImage;
	static Image lostImage;
	static Image readyImage;
	static Image winnerImage;

	int stateTimer;
	boolean introActive;
	int stepIndex;
	int pendingCode;
	int cleanupStage;
	int scrollY = 0;
	int eventIndex;
	int eventIndexB;
	/**
	 * Decides the outcome banner, whether the last scripted hit kills the opponents (phase 8) or
	 * the party (phase 9), and which script runCleanup loads.
	 */
	static boolean playerWon;
	static boolean pageFlipped;
	/**
	 * Rolled as 0 or 1 in advanceStep; when 1, the first living party member skips its 15-point
	 * gauge increase on the first phase-0 tick, after which the value is cleared.
	 */
	static int firstStrike;

	String messageText;
	/**
	 * Lines of messageText wrapped to 220 px, rebuilt on every paint by drawMessage.
	 */
	String[] wrappedLines;
	int partyTypeIds[];

	int frameStep = 0;
	/**
	 * Start points saved by createAttackEffects for effects that travel: moveStart for effect 0,
	 * targetX/Y for 1, knockback for 3, moveStart1 for 25, launch for 40 and startXs/startYs per
	 * sprite for 21. updateAttackFrames divides the distance from these points to the target slot
	 * to get the per-tick step.
	 */
	int moveStartX1 = 0;
	int moveStartY1 = 0;
	int moveStartX = 0;
	int moveStartY = 0;
	int targetX = 0;
	int targetY = 0;
	int knockbackX = 0;
	int knockbackY = 0;
	int launchX = 0;
	int launchY = 0;
	int[] startXs;
	int[] startYs;

	/**
	 * Set when the intro banner ends; while true the back key can skip to the result sequence or
	 * the continue screen. Cleared whenever results are shown.
	 */
	static boolean skipEnabled = false;
	static boolean continueBlocked = false;
	/**
	 * Set when the result countdown reaches 0; only then does the fire key in phase 15 start
	 * cleanup.
	 */
	static boolean battleFinished;
	int skillTick = 0;

	// 构造函数，接收游戏画布实例
	public BattleScene(GameCanvas game_) {
		game = game_;
	}

	// 进入战斗界面
	void enterIntro(int spawnPos) {
		// Stores the spawn argument for advanceStep and enters phase 24, where update waits 15
		// ticks before the loading steps; stepIndex 0 makes the first advanceStep call do only its
		// common setup.
		stateTimer = 0;
		pendingCode = spawnPos;
		game.interpreter.setState(4);
		GameCanvas.inBattle = true;
		GameCanvas.screenState = 15;
		// The banner images are static and survive between battles until runCleanup nulls them, so
		// each is loaded only when missing.
		if (fightImage == null)
			fightImage = GameCanvas.loadImage("fight", 5, null);
		stepIndex = 0;
		phase = 24;
	}

	// 分步加载战斗资源
	void advanceStep(int combo) {
		// Runs one loading stage per call, chosen by stepIndex, so the work is spread over several
		// ticks; update calls this while phase is 24, and stage 6 switches to phase 0, which stops
		// the calls.
		GameCanvas.inBattle = true;
		GameCanvas.buildStatHints();
		// The map layer's buffer and tileset are dropped here; cleanup stage 3 marks the layer
		// dirty and rebuilds it.
		if (stepIndex == 1) {
			game.backLayer.buffer = null;
			game.backLayer.tilesetImage = null;
		} else if (stepIndex == 2) {
			activeIndex = 0;
			targetIndex = 0;
			useSkill = false;
			isRanged = false;
			pendingRetry = false;
			animFrame = 0;
			isBossFight = false;
			hasHit = false;
			battleFinished = false;
			messageText = null;
			if (background == null)
				background = GameCanvas.loadImage(backgroundKey, 4, null);
			eventIndex = 0;
			eventIndexB = 0;
			// The remainder of nextInt by 2 is -1, 0 or 1, so the absolute value is 0 or 1.
			firstStrike = Math.abs(GameCanvas.random.nextInt() % 2);
		} else if (stepIndex == 3) {
			if (goImage == null)
				goImage = GameCanvas.loadImage("go", 5, null);
			if (koImage == null)
				koImage = GameCanvas.loadImage("ko", 5, null);
			if (lostImage == null)
				lostImage = GameCanvas.loadImage("lost", 5, null);
			if (readyImage == null)
				readyImage = GameCanvas.loadImage("ready", 5, null);
			if (winnerImage == null)
				winnerImage = GameCanvas.loadImage("winner", 5, null);
			hitSpark = new AnimatedSprite(0);
			hitSpark.load("attack", "attack", null);
		} else if (stepIndex == 4) {
			// Only one party member is loaded, so the party arrays have length 1. Later loops
			// bound themselves by party.length, which makes this the party size.
			int combatantCount = 1;
			playerGauges = new int[combatantCount];
			remainingPlayers = combatantCount;
			party = new EnemyTable[combatantCount];
			partyEffects = new EnemyTable[combatantCount];
			for (int i = 0; i < combatantCount; i++) {
				int id = ((MenuItem) GameCanvas.battleParty.elementAt(i)).itemId;
				party[i] = new EnemyTable(id);
				if (party[i].hasEffect)
					partyEffects[i] = new EnemyTable(EnemyTable.baseId + party[i].effectRow - 1);
				party[i].posX = rightSlots[i][0];
				party[i].posY = rightSlots[i][1];
			}
		} else if (stepIndex == 5) {
			// combo 0 spawns a random first wave; any other value becomes battleType and the type
			// of the opponent in slot 0, which enemyTurn later compares with opponent types to
			// decide who uses the skill table.
			if (combo == 0) {
				battleType = 0;
				isFirstWave = true;
				enemyCount = Math.abs(GameCanvas.random.nextInt() % 2) + 2;
				enemyCount = 1;
			} else {
				isFirstWave = false;
				battleType = combo;
				waitTime = 50;
			}

			remainingEnemies = enemyCount;
			// The opponent arrays always have length 3, but only the first enemyCount entries are
			// filled. Loops over opponents must stop at enemyCount, not at opponents.length.
			opponents = new EnemyTable[3];
			opponentEffects = new EnemyTable[3];
			for (int i = 0; i < enemyCount; i++) {
				if (i == 0 && !isFirstWave) {
					opponents[0] = new EnemyTable(battleType);
				} else {
					// Every slot apart from a fixed lead picks a random type from spawnTypes,
					// which must be non-empty.
					int pick = Math.abs(GameCanvas.random.nextInt() % spawnTypes.length);
					opponents[i] = new EnemyTable(spawnTypes[pick]);
				}

				opponents[i].posX = leftSlots[i][0];
				opponents[i].posY = leftSlots[i][1];
				// When battleType is 3, no effect sprite is made, so opponentEffects entries stay
				// null. The draw and update code check them for null before use.
				if (opponents[i].hasEffect && battleType != 3) {
					opponentEffects[i] = new EnemyTable(EnemyTable.baseId + opponents[i].effectRow - 1);
				}
			}

			// Opponent gauges start staggered at 0, 20 and 40, so with 15 per tick slot 2 fills
			// after 18 ticks, slot 1 after 19 and slot 0 after 20; the array always has three
			// entries even with fewer opponents.
			enemyGauges = new int[3];
			for (int i = 0; i < 3; i++) {
				enemyGauges[i] = 20 * i;
			}
		} else if (stepIndex == 6) {
			// 播放战斗音乐
			game.playMusic(2);
			partyTypeIds = new int[party.length];
			for (int i = 0; i < partyTypeIds.length; i++) {
				partyTypeIds[i] = party[i].type;
			}
			// Makes phase 0 first run a 25-tick ready and go banner before any gauge moves.
			introActive = true;
			phase = 0;
			stateTimer = 0;
		}
		stepIndex++;
	}

	/**
	 * Returns drawBattle to drawing the background image with no flat fill.
	 */
	void clearHighlights() {
		highlightRed = false;
		highlightBlue = false;
		highlightWhite = false;
		clearBackground = false;
	}

	void createMenu() {
		// setItems right after construction replaces the layout given to the constructor with the
		// one the battle menu actually uses.
		menuPanel = new Menu(null, menuLabels, 200, 15, 6, 1, 50);
		menuPanel.setItems(null, menuLabels, 200, 150, 6, 1, 40, -2);
		menuPanel.open();
	}

	void drawBattle(Graphics graphics) {
		// In loading and cleanup only banners or a moving stripe backdrop are drawn, because the
		// combatant arrays may still be or already be null in these phases.
		if (phase == 24 || phase == 23) {
			// For the first 15 ticks of loading the fight image blinks: it is hidden whenever
			// stateTimer is a multiple of 3.
			if (stateTimer < 15 && phase == 24) {
				if (stateTimer % 3 != 0) {
					ImageLoader.drawImage(graphics, fightImage, 240 - fightImage.getWidth() >> 1, 50, 0);
				}
				return;
			}

			// Stripes move 3 px per paint and wrap at 60, the height of one dark plus one light
			// band, so the pattern repeats without a jump.
			scrollY += 3;
			if (scrollY > 60) {
				scrollY = 0;
			}

			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);

			// Seven 60 px band pairs starting one pair above the screen cover the 320 px height
			// plus the scroll offset.
			for (int i = 0; i < 7; i++) {
				graphics.setColor(0, 26, 42);
				graphics.fillRect(0, i * 60 - 60 + scrollY, 240, 30);
				graphics.setColor(14, 49, 68);
				graphics.fillRect(0, i * 60 - 30 + scrollY, 240, 30);
			}

			graphics.setColor(255, 164, 15);
			String loading = "\u8f7d\u5165\u4e2d...";
			ImageLoader.drawAnchoredText(graphics, loading, 240 - GameCanvas.smallFont.stringWidth(loading), 320 - GameCanvas.fontHeight - 10, 16753679, 0, 2);
			return;
		}

		// Chooses the fill colour used when clearBackground is set; with no highlight flag set the
		// colour left from the previous draw call is used.
		if (highlightWhite) {
			graphics.setColor(GameCanvas.bgColorDark);
		} else if (highlightBlue) {
			graphics.setColor(GameCanvas.accentColor);
		} else if (highlightRed) {
			graphics.setColor(GameCanvas.bgColorLight);
		}

		int fillX = 0;
		int fillY = 0;
		if (!clearBackground) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(background, 0, 0 + backgroundOffset, 0);
		} else {
			graphics.fillRect(fillX, fillY, 240, 320);
		}

		graphics.setFont(GameCanvas.smallFont);

		// The ready banner is hidden whenever stateTimer is a multiple of 4 for 15 ticks, then the
		// go banner shows until update clears introActive at 25.
		if (introActive) {
			if (stateTimer < 15) {
				if (stateTimer % 4 != 0) {
					graphics.drawImage(readyImage, 240 - readyImage.getWidth() >> 1, 50, 0);
				}
			} else {
				graphics.drawImage(goImage, 240 - goImage.getWidth() >> 1, 50, 0);
			}
		}

		// Paint order runs from the highest slot on screen to the lowest so nearer opponents
		// overlap farther ones: with three opponents it is slot 1 (y 241), slot 0 (259), slot 2
		// (298); with two it is 1, then 0.
		for (int i = 0; i < enemyCount; i++) {
			int slot = 0;
			if (enemyCount == 3) {
				if (i == 0) {
					slot = 1;
				} else if (i == 2) {
					slot = 2;
				} else if (i == 1) {
					slot = 0;
				}
			} else if (enemyCount == 2) {
				if (i == 0) {
					slot = 1;
				} else if (i == 1) {
					slot = 0;
				}
			} else {
				slot = i;
			}

			// In phase 11 the acting opponent is left out here and painted after the party, so it
			// appears in front of the member it strikes.
			if (phase != 11 || slot != activeIndex) {
				// A dead opponent is still painted until its current action reports done, so its
				// death animation plays out.
				if (!opponents[slot].dead || !opponents[slot].done) {
					opponents[slot].draw(graphics);
				}
				if (opponentEffects[slot] != null && opponents[slot].hasEffect && opponents[slot].state == 3) {
					opponentEffects[slot].draw(graphics);
				}
			}
		}

		// With three members the paint order is slot 2, 0, then 1; any other party size is painted
		// in index order.
		for (int i = 0; i < party.length; i++) {
			int slot = 0;
			if (party.length == 3) {
				if (i == 0) {
					slot = 2;
				} else if (i == 2) {
					slot = 1;
				} else if (i == 1) {
					slot = 0;
				}
			} else {
				slot = i;
			}

			// In phase 11 the targeted member is also held back and painted just before its
			// attacker, after the loop.
			if (phase != 11 || slot != targetIndex) {
				party[slot].draw(graphics);
				if (party[slot].hasEffect && (party[slot].state == 3 || party[slot].state == 7)) {
					partyEffects[slot].draw(graphics);
				}
			}
		}

		if (phase == 11) {
			party[targetIndex].draw(graphics);
			opponents[activeIndex].draw(graphics);
			if (opponentEffects[activeIndex] != null && opponents[activeIndex].hasEffect && opponents[activeIndex].state == 3) {
				opponentEffects[activeIndex].draw(graphics);
			}
		}

		// With battleType 4 the opponent that enemyTurn moved beside its target is painted over
		// the party in phase 13.
		if (phase == 13 && battleType == 4) {
			party[targetIndex].draw(graphics);
			if (!opponents[activeIndex].dead || !opponents[activeIndex].done) {
				opponents[activeIndex].draw(graphics);
			}
		}

		if (phase != 15) {
			drawMessage(graphics);
		}

		switch (phase) {
		case 1:
			if (menuPanel != null) {
			}
			break;
		case 2:
			// 目标选择箭头
			if (targetsOwnSide) {
				// Centres the arrow on the target slot and places it just above the sprite, using
				// the top offset of animation 0. When targetsOwnSide is set, the choice is among
				// the party on the right.
				GameCanvas.drawClippedImage(graphics, GameCanvas.arrowDown, rightSlots[targetIndex][0] - (GameCanvas.arrowDown.getWidth() >> 1), rightSlots[targetIndex][1] - party[targetIndex].sheet.actions[0].frame.offsetY - GameCanvas.arrowDown.getHeight(), 0, 0, GameCanvas.arrowDown.getWidth(), GameCanvas.arrowDown.getHeight());
				break;
			}
			GameCanvas.drawClippedImage(graphics, GameCanvas.arrowDown, leftSlots[targetIndex][0] - (GameCanvas.arrowDown.getWidth() >> 1), leftSlots[targetIndex][1] - opponents[targetIndex].sheet.actions[0].frame.offsetY - GameCanvas.arrowDown.getHeight(), 0, 0, GameCanvas.arrowDown.getWidth(), GameCanvas.arrowDown.getHeight());
			break;
		// A lucky strike flashes the whole screen on animTimer 1 and 4, the values below 5 that
		// leave remainder 1 when divided by 3.
		case 4:
			if (lucky && animTimer < 5 && animTimer % 3 == 1) {
				graphics.setColor(GameCanvas.bgColorLight);
				graphics.setClip(0, 0, 240, 320);
				graphics.fillRect(0, 0, 240, 320);
			}
			break;
		case 6:
			drawStatusPanel(graphics);
			break;
		case 7:
			drawActiveEffect(graphics, phase);
			break;
		case 8:
			drawEnemyAttack(graphics);
			break;
		case 9:
			drawPlayerAttack(graphics);
			break;
		case 13:
			if (battleType != 4) {
				drawActiveEffect(graphics, phase);
			}
			break;
		// Results: ko blinks for 15 ticks (hidden on every sixth), winner or lost shows until tick
		// 30, then the panel built by updateResults is painted.
		case 15:
			graphics.setClip(0, 0, 240, 320);
			if (stateTimer < 15) {
				if (stateTimer % 6 != 0) {
					graphics.drawImage(koImage, 240 - koImage.getWidth() >> 1, 50, 0);
				}
				break;
			}
			if (stateTimer < 30) {
				if (playerWon) {
					graphics.drawImage(winnerImage, 240 - winnerImage.getWidth() >> 1, 50, 0);
					break;
				}
				graphics.drawImage(lostImage, 240 - lostImage.getWidth() >> 1, 50, 0);
				break;
			}
			if (resultPanel != null) {
				resultPanel.highlighted = true;
				resultPanel.paintPanel(graphics);
			}
			break;
		case 18:
			drawItemPanel(graphics);
			break;
		// Phase 25 has no case in update, so the item effect's frames are advanced here while
		// painting; animTimer mirrors frameIndex, and the paint where it equals animLimit returns
		// the battle to phase 0.
		case 25:
			if (attackEffect.frameIndex < animLimit) {
				if (attackEffect.frameStep < attackEffect.frameDelay) {
					attackEffect.frameStep++;
				} else {
					attackEffect.frameStep = 0;
					attackEffect.frameIndex++;
				}
				animTimer = attackEffect.frameIndex;
			}

			attackEffect.draw(graphics);
			if (animTimer == animLimit) {
				changePhase((byte) 0);
			}
			break;
		default:
			break;
		}

		// While choosing an opponent as target, a framed box at the bottom shows its name and its
		// stats[0] value.
		if (phase == 2 && !targetsOwnSide) {
			GameCanvas.drawHeaderFrame(graphics, 0, 250, 240, 70);
			graphics.setClip(0, 0, 240, 320);
			String nameLine = "名字：" + opponents[targetIndex].name;
			String lifeLine = "当前生命：" + opponents[targetIndex].stats[0];
			ImageLoader.drawText(graphics, nameLine, (240 - GameCanvas.smallFont.stringWidth(nameLine)) / 2, 265, 16776960, 0);
			ImageLoader.drawText(graphics, lifeLine, (240 - GameCanvas.smallFont.stringWidth(lifeLine)) / 2, 265 + GameCanvas.smallFont.getHeight(), 16776960, 0);
		}

		// The hint blinks, shown for the first 5 of every 10 animTimer values.
		if (showCancelHint && animTimer % 10 < 5) {
			// 在屏幕底部中央显示取消提示
			String hint = "右软键取消自动攻击";
			GameCanvas.drawOutlinedText(graphics, hint, 240 - GameCanvas.smallFont.stringWidth(hint) >> 1, 320 - GameCanvas.fontHeight - 32, -1, GameCanvas.accentColor, GameCanvas.smallFont);
		}
	}

	void drawMessage(Graphics graphics) {
		// null is tested first, so length() is never called on a null message.
		if (messageText == null || messageText == "" || messageText.length() == 0) {
			return;
		}

		int startY = 20; // 文本开始的 Y 坐标
		// Text is clipped to a 130 px band starting at y 20; lines beyond it are cut off, and the
		// first line sits at y 30.
		graphics.setClip(0, startY, 240, 130);
		wrappedLines = GameCanvas.wrapText(messageText, 220);
		// 遍历所有行并绘制
		for (int j = 0; j < wrappedLines.length; j++) {
			ImageLoader.drawText(graphics, wrappedLines[j],
					(240 - GameCanvas.smallFont.stringWidth(wrappedLines[j])) >> 1,
					startY + 10 + j * GameCanvas.fontHeight,
					GameCanvas.greenColor, GameCanvas.bgColorDark);
		}
	}

	/**
	 * Skill panel for phase 6: a framed box near (120, 145) with divider lines, the skill list on
	 * the left, and on the right the scrolling description of the selected skill with its cost
	 * below.
	 */
	void drawStatusPanel(Graphics graphics) {
		int centerX = 120;
		int centerY = 145;
		GameCanvas.drawHeaderFrame(graphics, centerX - 88, centerY - 65, 180, 132);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(GameCanvas.lineColor);
		graphics.fillRect(centerX, centerY - 54, 2, 109);
		graphics.fillRect(centerX - 70, centerY - 28, 71, 2);
		graphics.fillRect(centerX - 70, centerY + 1, 71, 2);
		graphics.fillRect(centerX - 70, centerY + 28, 71, 2);
		if (skillMenu != null) {
			skillMenu.needsLayout = true;
			skillMenu.x = 40;
			skillMenu.y = 95;
			skillMenu.spacing = -2;
			skillMenu.visibleRows = 4;
			skillMenu.rowHeight = 20;
			skillMenu.paint(graphics);
			// game.hud holds the description created by changePhase(6); passing its own text back
			// only changes the scroller's layout values.
			game.hud.setText(game.hud.text, 60, 90, GameCanvas.smallFont.getHeight(), 1, GameCanvas.smallFont);
			game.hud.startScrolling();
			game.hud.scroll();
			game.hud.paint(graphics, 128, 92, 15592619, 0, true);
			// Cost is column 4 of the skill table row for the highlighted skill of the acting
			// member's type.
			int cost = getSkillCost(skillIds[party[activeIndex].type][skillMenu.selectedIndex()]);
			GameCanvas.drawOutlinedText(graphics, "魔耗:" + cost, 130, 183, 0, 16776960, GameCanvas.smallFont);
		}
	}

	/**
	 * Draws the in-battle item panel. game.itemCursor is the cursor index set by handleItemInput,
	 * and it indexes the list of available items, so that list must not be null here.
	 */
	void drawItemPanel(Graphics graphics) {
		int centerX = 120;
		int centerY = 145;
		GameCanvas.drawHeaderFrame(graphics, centerX - 88, centerY - 65, 180, 132);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(GameCanvas.lineColor);
		graphics.fillRect(centerX - 1, centerY - 54, 2, 109);
		graphics.fillRect(centerX - 67, centerY - 28, 66, 2);
		graphics.fillRect(centerX - 67, centerY + 1, 66, 2);
		graphics.fillRect(centerX - 67, centerY + 28, 66, 2);
		if (itemMenu != null) {
			byte[] items = GameCanvas.getAvailableItems();
			itemMenu.needsLayout = true;
			itemMenu.x = 40;
			itemMenu.y = 95;
			itemMenu.spacing = -2;
			itemMenu.visibleRows = 4;
			itemMenu.rowHeight = 20;
			itemMenu.paint(graphics);
			// game.hud can be null here because changePhase drops it when leaving the skill phase
			// and runCleanup clears it, so it is rebuilt before setText.
			if (game.hud == null) {
				game.hud = new ScrollingText(GameCanvas.itemDescs[items[game.itemCursor]], 60, 90, GameCanvas.smallFont.getHeight(), 1, GameCanvas.smallFont);
			}
			// The description is reloaded every paint from itemDescs for the item under the
			// cursor, so moving the cursor changes it at once.
			game.hud.setText(GameCanvas.itemDescs[items[game.itemCursor]], 70, 90, GameCanvas.smallFont.getHeight(), 1, GameCanvas.smallFont);
			game.hud.scroll();
			game.hud.paint(graphics, 122, 95, 15592619, 0, true);
		}
	}

	/**
	 * Hit phase for a blow on opponents (phase 8): sets a caption chosen by eventIndex, knocks the
	 * target left for 8 ticks while the spark plays, then snaps it back to its slot.
	 */
	void drawEnemyAttack(Graphics graphics) {
		if (battleOver) {
			return;
		}
		// eventIndex rises each time a party gauge fills; captions 1 to 4 are fixed, caption 5
		// depends on playerWon, and later turns reuse the last one.
		if (eventIndex == 1) {
			messageText = "\u5c3c\u897f\u653b\u51fb\uff0c\u661f\u9645\u6d77\u76d7 \u5931\u884020";
		} else if (eventIndex == 2) {
			messageText = "\u5c3c\u897f\u653b\u51fb\uff0c\u661f\u9645\u6d77\u76d7 \u5931\u884020";
		} else if (eventIndex == 3) {
			messageText = "\u5c3c\u897f\u653b\u51fb\uff0c\u661f\u9645\u6d77\u76d7 \u5931\u884026";
		} else if (eventIndex == 4) {
			messageText = "\u5c3c\u897f\u4f7f\u7528\u5929\u9a6c\u6d41\u661f\u62f3\uff0c\u96c5\u5178\u5a1c\u9644\u8eab\u5168\u72b6\u6001\u56de\u5347\uff0c\u661f\u9645\u6d77\u76d7 \u5931\u884066";
		} else if (eventIndex == 5) {
			if (playerWon) {
				messageText = "\u5c3c\u897f\u4e22\u51fa\u4e00\u4e2a\u82f9\u679c\uff0c\u6325\u624b\u62bd\u5200\u4f7f\u51fa\u4e86\u6210\u540d\u5200\u6280\uff1a\u71d5\u516d\u8fd4\uff0c\u661f\u9645\u6d77\u76d7\u7684\u5185\u88e4\u88ab\u5272\u65ad\u4e86\uff01\u5c3c\u897f\u9669\u80dc\uff01\u8fd9\u5c31\u662f\u82f1\u96c4\u7684\u5bbf\u547d~\uff01";
			} else {
				messageText = "\u5c3c\u897f\u5927\u559d\u4e00\u58f0\uff1a\u51f9\u51f8\u66fc\u53d8\u8eab\uff0c\u4e22\u4e22\u4e22\uff01\u4e22\u4e22\u4e22\uff01\u661f\u9645\u6d77\u76d7\u5927\u60ca\u5931\u8272\uff0c\u8840\u5530\u5530\u76f4\u6389\uff01";
			}
		} else {
			messageText = "\u5c3c\u897f\u5927\u559d\u4e00\u58f0\uff1a\u51f9\u51f8\u66fc\u53d8\u8eab\uff0c\u4e22\u4e22\u4e22\uff01\u4e22\u4e22\u4e22\uff01\u661f\u9645\u6d77\u76d7\u5927\u60ca\u5931\u8272\uff0c\u8840\u5530\u5530\u76f4\u6389\uff01";
		}

		// For a multi-target action every living opponent becomes targetIndex in turn; otherwise
		// the preset targetIndex is handled once and the method returns at the first living
		// opponent.
		for (int i = 0; i < enemyCount; i++) {
			if (!opponents[i].dead) {
				if (isMultiTarget) {
					targetIndex = i;
				}

				if (hitsOtherSide) {
					// On the first paint a retreating target only has its flag cleared; knockback
					// starts on later paints.
					if (!opponents[targetIndex].dead && opponents[targetIndex].retreating) {
						opponents[targetIndex].retreating = false;
					} else {
						// Knockback shrinks each paint: 8 - animTimer px left and half that up, so
						// with one paint per tick ticks 0 to 7 move the target 36 px left and 16
						// px up before it is snapped back to its slot.
						if (animTimer < 8) {
							// 受击后退
							opponents[targetIndex].posX -= 8 - animTimer;
							opponents[targetIndex].posY -= (8 - animTimer) / 2;
							hitSpark.draw(graphics, opponents[targetIndex].posX, opponents[targetIndex].posY - 10);
							// Spark frames advance during painting, each held for frameDelay + 1
							// paints, stopping on the last frame.
							short duration = hitSpark.sheet.actions[0].frameCount;
							if (hitSpark.frameIndex < duration - 1) {
								if (hitSpark.frameStep < hitSpark.frameDelay) {
									hitSpark.frameStep++;
								} else {
									hitSpark.frameStep = 0;
									hitSpark.frameIndex++;
								}
							}
						} else {
							opponents[targetIndex].posX = leftSlots[targetIndex][0];
							opponents[targetIndex].posY = leftSlots[targetIndex][1];
							if (needsRefresh) {
								needsRefresh = false;
							}
						}
						// Here an opponent is marked dead only when playerWon is set and
						// eventIndex has reached 5; the damage value is not read in this method.
						if (!opponents[targetIndex].dead && playerWon && eventIndex >= 5) {
							opponents[targetIndex].dead = true;
							opponents[targetIndex].setAction(6);
							remainingEnemies--;
						}
					}

					// A living target is put into action 5 on each paint unless it is already in
					// it.
					if (!opponents[targetIndex].dead && opponents[targetIndex].state != 5) {
						opponents[targetIndex].setAction(5);
					}
				}

				// 如果敌方全部死亡 战斗结束
				if (remainingEnemies <= 0) {
					battleOver = true;
					return;
				}
				if (!isMultiTarget) {
					return;
				}
			}
		}
	}

	/**
	 * Hit phase for a blow on the party (phase 9), the mirror of drawEnemyAttack: captions come
	 * from eventIndexB, knockback goes right and down, and the member dies only when playerWon is
	 * false and eventIndexB has reached 5.
	 */
	void drawPlayerAttack(Graphics graphics) {
		if (battleOver) {
			return;
		}
		if (eventIndexB == 1) {
			messageText = "\u661f\u9645\u6d77\u76d7 \u653b\u51fb\uff0c\u5c3c\u897f\u5931\u884047";
		} else if (eventIndexB == 2) {
			messageText = "\u661f\u9645\u6d77\u76d7 \u653b\u51fb\uff0c\u5c3c\u897f\u5931\u884022";
		} else if (eventIndexB == 3) {
			messageText = "\u661f\u9645\u6d77\u76d7 \u653b\u51fb\uff0c\u5c3c\u897f\u5931\u884046";
		} else if (eventIndexB == 4) {
			messageText = "\u661f\u9645\u6d77\u76d7 \u558a\u7740\u52a0\u52a0\u4e0d\u9732\u6839\uff0c\u4f7f\u51fa\u4e86\u9f99\u5377\u65cb\u98ce\u817f\uff0c\u5c3c\u897f\u5931\u884020";
		} else if (eventIndexB == 5) {
			if (playerWon) {
				messageText = "\u661f\u9645\u6d77\u76d7\u5c0f\u624b\u4e00\u6325\uff1a\u9738\u5929\u864e\uff01\u8fdb\u653b\uff01\u5c3c\u897f\u88ab\u6253\u7684\u5c41\u6eda\u5c3f\u6d41\u6e83\u4e0d\u6210\u519b\uff01";
			} else {
				messageText = "\u661f\u9645\u6d77\u76d7 \u4f7f\u51fa\u4e86\u7edd\u62db\uff1a\u7981\u5343\u4e8c\u767e\u5341\u4e00\u5f0f\u00b7\u516b\u7a1a\u5973\uff0c\u5c3c\u897f\u53d7\u5230\u8fde\u7eed\u6253\u51fb\uff01\u5c3c\u897f\u6d41\u8840\u4e0d\u6b62\uff01\u661f\u9645\u6d77\u76d7 \u80dc\u5229\uff01";
			}
		} else {
			messageText = "\u661f\u9645\u6d77\u76d7\u5c0f\u624b\u4e00\u6325\uff1a\u9738\u5929\u864e\uff01\u8fdb\u653b\uff01\u5c3c\u897f\u88ab\u6253\u7684\u5c41\u6eda\u5c3f\u6d41\u6e83\u4e0d\u6210\u519b\uff01";
		}

		for (int i = 0; i < party.length; i++) {
			if (!party[i].dead) {
				if (isMultiTarget) {
					targetIndex = i;
				}

				if (hitsOtherSide) {
					if (!party[targetIndex].dead && party[targetIndex].retreating) {
						party[targetIndex].retreating = false;
					} else {
						if (animTimer < 8) {
							// 受击后退
							party[targetIndex].posX += 8 - animTimer;
							party[targetIndex].posY += (8 - animTimer) / 2;
							hitSpark.draw(graphics, party[targetIndex].posX - 5, party[targetIndex].posY - 10);
							short duration = hitSpark.sheet.actions[0].frameCount;
							if (hitSpark.frameIndex < duration - 1) {
								if (hitSpark.frameStep < hitSpark.frameDelay) {
									hitSpark.frameStep++;
								} else {
									hitSpark.frameStep = 0;
									hitSpark.frameIndex++;
								}
							}
						} else {
							party[targetIndex].posX = rightSlots[targetIndex][0];
							party[targetIndex].posY = rightSlots[targetIndex][1];
						}
						// The scripted loss also paints the ko image, resets the member to its
						// slot and starts action 6.
						if (!party[targetIndex].dead && !playerWon && eventIndexB >= 5) {
							graphics.drawImage(koImage, 50, 50, 0);
							party[targetIndex].posX = rightSlots[targetIndex][0];
							party[targetIndex].posY = rightSlots[targetIndex][1];
							party[targetIndex].dead = true;
							party[targetIndex].setAction(6);
							remainingPlayers--;
						}
					}
					if (!party[targetIndex].dead) {
						party[targetIndex].setAction(5);
					}
				}

				// Clamped to 0 so the count never goes negative when more than one member falls in
				// one pass.
				if (remainingPlayers <= 0) {
					remainingPlayers = 0;
					battleOver = true;
					return;
				}
				if (!isMultiTarget) {
					return;
				}
			}
		}
	}

	/**
	 * Prepares the visuals for skill effectId: computes the skill value, releases old effect
	 * sprites and cached sheets, then builds one sprite or three with start positions and an
	 * animLimit matching what updateAttackFrames does for the same id. Callers set the phase
	 * first, since phase 13 means an opponent is casting.
	 */
	void createAttackEffects(int effectId) {
		// Both branches compute the fixed skill value; side 1 in phase 13 marks an opponent as the
		// caster, and side 0 loads column 5 of the skill row into damage.
		if (hitsOtherSide) {
			int side = 0;
			if (phase == 13) {
				side = 1;
			}
			calculateDamage(side, true);
		} else if (useSkill) {
			int side = 0;
			if (phase == 13) {
				side = 1;
			}
			calculateDamage(side, true);
		}

		// Drops every effect's cached image and sheet so only the sheets built below are held.
		for (int i = 0; i < AttackEffectSet.sheetNames.length; i++) {
			GameCanvas.cache.remove("/action/" + AttackEffectSet.imageNames[i] + ".p");
			GameCanvas.cache.remove("/action/" + AttackEffectSet.sheetNames[i] + ".an");
		}

		if (attackEffect != null) {
			attackEffect.release();
			attackEffect = null;
		}

		if (attackEffects != null) {
			for (int i = 0; i < attackEffects.length; i++) {
				attackEffects[i].release();
			}
			attackEffects = null;
		}

		// Multi-target actions start from slot 0, which the hit phases then walk through.
		if (isMultiTarget) {
			targetIndex = 0;
		}

		// When targetsOwnSide is set, the target is on the caster's own side. In phase 13 the
		// caster is an opponent, so the target is among the opponents on the left, else among the
		// party on the right. Only own-side targets have y raised by the sprite anchor.
		int hitX;
		int hitY;
		if (phase == 13) {
			if (targetsOwnSide) {
				EnemyTable target = opponents[targetIndex];
				hitX = leftSlots[targetIndex][0];
				hitY = leftSlots[targetIndex][1] - target.sheet.actions[0].anchor.offsetY;
			} else {
				EnemyTable target = party[targetIndex];
				hitX = rightSlots[targetIndex][0];
				hitY = rightSlots[targetIndex][1];
			}
		} else if (targetsOwnSide) {
			EnemyTable target = party[targetIndex];
			hitX = rightSlots[targetIndex][0];
			hitY = rightSlots[targetIndex][1] - target.sheet.actions[0].anchor.offsetY;
		} else {
			EnemyTable target = opponents[targetIndex];
			hitX = leftSlots[targetIndex][0];
			hitY = leftSlots[targetIndex][1];
		}

		switch (effectId) {
		case 0:
			// attackEffect was released and nulled just above, so each of these null checks builds
			// a new sprite.
			if (attackEffect == null) {
				attackEffect = new AttackEffectSet(effectId, 0);
			}
			// animLimit is the sum of (frameCount - 1) over the actions used. For example, frame
			// counts 6 and 4 give 5 + 3 = 8.
			animLimit = attackEffect.sheet.actions[0].frameCount - 1 + attackEffect.sheet.actions[1].frameCount - 1;
			attackEffect.state = 0;
			// Effect 0 starts 50 px above the target slot and is moved down to it in
			// updateAttackFrames; in phase 13 the target is a party member on the right.
			if (phase == 13) {
				attackEffect.posX = rightSlots[targetIndex][0];
				attackEffect.posY = rightSlots[targetIndex][1] - 50;
			} else {
				attackEffect.posX = leftSlots[targetIndex][0];
				attackEffect.posY = leftSlots[targetIndex][1] - 50;
			}
			moveStartX = attackEffect.posX;
			moveStartY = attackEffect.posY;
			break;
		// Effect 1 starts 20 px above the target slot; the start point is kept in targetX and
		// targetY for the travel step.
		case 1:
			if (attackEffect == null) {
				attackEffect = new AttackEffectSet(effectId, 0);
			}
			animLimit = attackEffect.sheet.actions[0].frameCount - 1;
			attackEffect.state = 0;
			if (phase == 13) {
				attackEffect.posX = rightSlots[targetIndex][0];
				attackEffect.posY = rightSlots[targetIndex][1] - 20;
			} else {
				attackEffect.posX = leftSlots[targetIndex][0];
				attackEffect.posY = leftSlots[targetIndex][1] - 20;
			}
			targetX = attackEffect.posX;
			targetY = attackEffect.posY;
			break;
		// These effects play one action in place on the target; hitX and hitY already pick the
		// side and the sprite anchor.
		case 2:
		case 4:
		case 5:
		case 7:
		case 10:
		case 12:
		case 13:
		case 14:
		case 15:
		case 17:
		case 22:
		case 23:
		case 24:
		case 26:
		case 27:
		case 29:
		case 30:
			if (attackEffect == null) {
				attackEffect = new AttackEffectSet(effectId, 0);
			}
			animLimit = attackEffect.sheet.actions[0].frameCount - 1;
			attackEffect.state = 0;
			attackEffect.posX = hitX;
			attackEffect.posY = hitY;
			break;
		// Effect 3 starts on the caster's side, 50 px up (and 40 px left of the party slot for a
		// party caster), and travels to the target slot in updateAttackFrames.
		case 3:
			if (attackEffect == null) {
				attackEffect = new AttackEffectSet(effectId, 0);
			}
			animLimit = attackEffect.sheet.actions[0].frameCount - 1 + attackEffect.sheet.actions[1].frameCount - 1;
			attackEffect.state = 0;
			if (phase == 13) {
				attackEffect.posX = leftSlots[targetIndex][0];
				attackEffect.posY = leftSlots[targetIndex][1] - 50;
			} else {
				attackEffect.posX = rightSlots[targetIndex][0] - 40;
				attackEffect.posY = rightSlots[targetIndex][1] - 50;
			}
			knockbackX = attackEffect.posX;
			knockbackY = attackEffect.posY;
			break;
		// Spread effects: one sprite on each of the three slots of one side, the opponents in
		// phase 7 and the party otherwise, even when fewer than three combatants stand there.
		case 6:
		case 9:
		case 11:
		case 16:
		case 20:
			attackEffects = new AttackEffectSet[3];
			for (int i = 0; i < 3; i++) {
				attackEffects[i] = new AttackEffectSet(effectId, 0);
				attackEffects[i].state = 0;
				if (phase == 7) {
					attackEffects[i].posX = leftSlots[i][0];
					attackEffects[i].posY = leftSlots[i][1];
				} else {
					attackEffects[i].posX = rightSlots[i][0];
					attackEffects[i].posY = rightSlots[i][1];
				}
			}
			animLimit = attackEffects[0].sheet.actions[0].frameCount - 1;
			break;
		case 8:
			if (attackEffect == null) {
				attackEffect = new AttackEffectSet(effectId, 0);
			}
			animLimit = attackEffect.sheet.actions[0].frameCount - 1;
			attackEffect.state = 0;
			attackEffect.posX = hitX;
			attackEffect.posY = hitY + 20;
			break;
		// Effect 18 starts 60 px right of the hit point and slides left in updateAttackFrames.
		case 18:
			if (attackEffect == null) {
				attackEffect = new AttackEffectSet(effectId, 0);
			}
			animLimit = attackEffect.sheet.actions[0].frameCount - 1;
			attackEffect.state = 0;
			attackEffect.posX = hitX + 60;
			attackEffect.posY = hitY;
			break;
		// Effect 19 puts its three sprites on the caster's own side: the opponents in phase 13 and
		// the party otherwise.
		case 19:
			attackEffects = new AttackEffectSet[3];
			for (int i = 0; i < 3; i++) {
				attackEffects[i] = new AttackEffectSet(effectId, 0);
				attackEffects[i].state = 0;
				if (phase == 13) {
					attackEffects[i].posX = leftSlots[i][0];
					attackEffects[i].posY = leftSlots[i][1];
				} else {
					attackEffects[i].posX = rightSlots[i][0];
					attackEffects[i].posY = rightSlots[i][1];
				}
			}
			animLimit = attackEffects[0].sheet.actions[0].frameCount - 1;
			break;
		// Effect 21 starts all three sprites at one point near the caster; each then travels to
		// its own slot and plays four actions, so animLimit sums four frame counts, e.g. 4, 3, 5
		// and 2 give 3 + 2 + 4 + 1 = 10.
		case 21:
			attackEffects = new AttackEffectSet[3];
			startXs = new int[3];
			startYs = new int[3];
			for (int i = 0; i < 3; i++) {
				attackEffects[i] = new AttackEffectSet(effectId, 0);
				attackEffects[i].state = 0;
				if (phase == 7) {
					attackEffects[i].posX = rightSlots[targetIndex][0] - 40;
					attackEffects[i].posY = rightSlots[targetIndex][1] - 50;
				} else {
					attackEffects[i].posX = leftSlots[targetIndex][0];
					attackEffects[i].posY = leftSlots[targetIndex][1] - 50;
				}
				startXs[i] = attackEffects[i].posX;
				startYs[i] = attackEffects[i].posY;
			}
			animLimit = attackEffects[0].sheet.actions[0].frameCount - 1 + attackEffects[0].sheet.actions[1].frameCount - 1
					+ attackEffects[0].sheet.actions[2].frameCount - 1 + attackEffects[0].sheet.actions[3].frameCount - 1;
			break;
		case 25:
			if (attackEffect == null) {
				attackEffect = new AttackEffectSet(effectId, 0);
			}
			animLimit = attackEffect.sheet.actions[0].frameCount - 1 + attackEffect.sheet.actions[1].frameCount - 1
					+ attackEffect.sheet.actions[2].frameCount - 1 + attackEffect.sheet.actions[3].frameCount - 1;
			attackEffect.state = 0;
			if (phase == 13) {
				attackEffect.posX = leftSlots[targetIndex][0];
				attackEffect.posY = leftSlots[targetIndex][1] - 50;
			} else {
				attackEffect.posX = rightSlots[targetIndex][0] - 40;
				attackEffect.posY = rightSlots[targetIndex][1] - 50;
			}
			moveStartX1 = attackEffect.posX;
			moveStartY1 = attackEffect.posY;
			break;
		case 28:
			if (attackEffect == null) {
				attackEffect = new AttackEffectSet(effectId, 0);
			}
			animLimit = attackEffect.sheet.actions[0].frameCount - 1 + attackEffect.sheet.actions[1].frameCount - 1;
			attackEffect.state = 0;
			attackEffect.posX = hitX;
			attackEffect.posY = hitY;
			break;
		// Effect 40 reuses sheet 3 with a fixed animLimit of 44 and starts 30 px above the acting
		// member; updateAttackFrames switches its actions at fixed animTimer values, and its state
		// is not reset here.
		case 40:
			if (attackEffect == null) {
				attackEffect = new AttackEffectSet(3, 0);
			}
			animLimit = 44;
			attackEffect.posX = rightSlots[activeIndex][0];
			attackEffect.posY = rightSlots[activeIndex][1] - 30;
			launchX = attackEffect.posX;
			launchY = attackEffect.posY;
			break;
		default:
			break;
		}
	}

	// 推进技能特效动画
	private void updateAttackFrames() {
		switch (actionId) {
		case 0: {
			int[][] slots;
			// The effect travels to a slot on the opponents' side in phase 7 and on the party's
			// side otherwise.
			if (phase == 7) {
				slots = leftSlots;
			} else {
				slots = rightSlots;
			}
			if (attackEffect.state == 0 && attackEffect.frameIndex < attackEffect.sheet.actions[0].frameCount - 1) {
				if (attackEffect.frameStep < attackEffect.frameDelay) {
					attackEffect.frameStep++;
				} else {
					attackEffect.frameStep = 0;
					attackEffect.frameIndex++;
				}
				if (moveStartY < slots[targetIndex][1]) {
					// Moves the effect by total distance / ((frameCount+1) * frameDelay) per tick,
					// using integer division. For example, 50 px over frame count 5 with delay 2
					// moves 50/12 = 4 px per tick. frameDelay must not be 0.
					attackEffect.posY += Math.abs(slots[targetIndex][1] - moveStartY) / ((attackEffect.sheet.actions[0].frameCount + 1) * attackEffect.frameDelay);
				} else {
					attackEffect.posY -= Math.abs(slots[targetIndex][1] - moveStartY) / ((attackEffect.sheet.actions[0].frameCount + 1) * attackEffect.frameDelay);
				}
				animTimer = attackEffect.frameIndex;
				break;
			}
			// At the last frame of action 0 the effect snaps 30 px above the target slot and
			// switches to action 1.
			if (attackEffect.state == 0 && attackEffect.frameIndex == attackEffect.sheet.actions[0].frameCount - 1) {
				attackEffect.posX = slots[targetIndex][0];
				attackEffect.posY = slots[targetIndex][1] - 30;
				attackEffect.setAction(1);
				attackEffect.frameIndex = 0;
				animTimer = attackEffect.frameIndex;
				break;
			}
			if (attackEffect.state == 1 && attackEffect.frameIndex < attackEffect.sheet.actions[1].frameCount - 1) {
				if (attackEffect.frameStep < attackEffect.frameDelay) {
					attackEffect.frameStep++;
				} else {
					attackEffect.frameStep = 0;
					attackEffect.frameIndex++;
				}
				animTimer = attackEffect.frameIndex;
				break;
			}
			// After action 1, animTimer is counted from both action lengths plus frameIndex, which
			// pushes it past animLimit; with frame counts 6 and 4 it is at least 5 + 3 + 3 = 11,
			// above the limit of 8.
			if (attackEffect.frameStep < attackEffect.frameDelay) {
				attackEffect.frameStep++;
			} else {
				attackEffect.frameStep = 0;
				attackEffect.frameIndex++;
			}
			animTimer = attackEffect.sheet.actions[0].frameCount - 1 + attackEffect.sheet.actions[1].frameCount - 1 + attackEffect.frameIndex;
			break;
		}
		case 1: {
			int[][] slots;
			if (phase == 7) {
				slots = leftSlots;
			} else {
				slots = rightSlots;
			}
			if (attackEffect.state == 0 && attackEffect.frameIndex < attackEffect.sheet.actions[0].frameCount - 1) {
				if (attackEffect.frameStep < attackEffect.frameDelay) {
					attackEffect.frameStep++;
				} else {
					attackEffect.frameStep = 0;
					attackEffect.frameIndex++;
				}
				// Step size is the start-to-target distance over (frameCount + 1) * frameDelay,
				// applied in whichever direction closes the gap.
				if (attackEffect.posX > slots[targetIndex][0]) {
					attackEffect.posX -= Math.abs(slots[targetIndex][0] - targetX) / ((attackEffect.sheet.actions[0].frameCount + 1) * attackEffect.frameDelay);
				} else {
					attackEffect.posX += Math.abs(slots[targetIndex][0] - targetX) / ((attackEffect.sheet.actions[0].frameCount + 1) * attackEffect.frameDelay);
				}
				if (targetY < slots[targetIndex][1]) {
					attackEffect.posY += Math.abs(slots[targetIndex][1] - targetY) / ((attackEffect.sheet.actions[0].frameCount + 1) * attackEffect.frameDelay);
				} else {
					attackEffect.posY -= Math.abs(slots[targetIndex][1] - targetY) / ((attackEffect.sheet.actions[0].frameCount + 1) * attackEffect.frameDelay);
				}
				animTimer = attackEffect.frameIndex;
				break;
			}
			if (attackEffect.state == 0 && attackEffect.frameIndex == attackEffect.sheet.actions[0].frameCount - 1) {
				attackEffect.posX = slots[targetIndex][0];
				attackEffect.posY = slots[targetIndex][1] - 30;
				attackEffect.setAction(1);
				attackEffect.frameIndex = 0;
				animTimer = attackEffect.frameIndex;
				break;
			}
			if (attackEffect.frameStep < attackEffect.frameDelay) {
				attackEffect.frameStep++;
			} else {
				attackEffect.frameStep = 0;
				attackEffect.frameIndex++;
			}
			animTimer = attackEffect.sheet.actions[0].frameCount - 1 + attackEffect.frameIndex;
			break;
		}
		case 2:
		case 4:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
		case 13:
		case 15:
		case 17:
		case 22:
		case 23:
		case 24:
		case 26:
		case 27:
		case 29:
		case 30:
			// Single-action effects advance one frame every frameDelay + 1 ticks until frameIndex
			// reaches animLimit; animTimer then stops changing here and update's own increment
			// takes it past the limit.
			if (attackEffect.frameIndex < animLimit) {
				if (attackEffect.frameStep < attackEffect.frameDelay) {
					attackEffect.frameStep++;
				} else {
					attackEffect.frameStep = 0;
					attackEffect.frameIndex++;
				}
				animTimer = attackEffect.frameIndex;
			}
			break;
		case 3: {
			int[][] slots;
			if (phase == 7) {
				slots = leftSlots;
			} else {
				slots = rightSlots;
			}
			if (attackEffect.state == 0 && attackEffect.frameIndex < attackEffect.sheet.actions[0].frameCount - 1) {
				if (attackEffect.frameStep < attackEffect.frameDelay) {
					attackEffect.frameStep++;
				} else {
					attackEffect.frameStep = 0;
					attackEffect.frameIndex++;
				}
				if (attackEffect.posX > slots[targetIndex][0]) {
					attackEffect.posX -= Math.abs(slots[targetIndex][0] - knockbackX) / ((attackEffect.sheet.actions[0].frameCount + 1) * attackEffect.frameDelay);
				} else {
					attackEffect.posX += Math.abs(slots[targetIndex][0] - knockbackX) / ((attackEffect.sheet.actions[0].frameCount + 1) * attackEffect.frameDelay);
				}
				if (knockbackY < slots[targetIndex][1]) {
					attackEffect.posY += Math.abs(slots[targetIndex][1] - knockbackY) / ((attackEffect.sheet.actions[0].frameCount + 1) * attackEffect.frameDelay);
				} else {
					attackEffect.posY -= Math.abs(slots[targetIndex][1] - knockbackY) / ((attackEffect.sheet.actions[0].frameCount + 1) * attackEffect.frameDelay);
				}
				animTimer = attackEffect.frameIndex;
				break;
			}
			if (attackEffect.state == 0 && attackEffect.frameIndex == attackEffect.sheet.actions[0].frameCount - 1) {
				attackEffect.posX = slots[targetIndex][0];
				attackEffect.posY = slots[targetIndex][1];
				attackEffect.setAction(1);
				attackEffect.frameIndex = 0;
				animTimer = attackEffect.frameIndex;
				break;
			}
			if (attackEffect.state == 1 && attackEffect.frameIndex < attackEffect.sheet.actions[1].frameCount - 1) {
				if (attackEffect.frameStep < attackEffect.frameDelay) {
					attackEffect.frameStep++;
				} else {
					attackEffect.frameStep = 0;
					attackEffect.frameIndex++;
				}
				animTimer = attackEffect.frameIndex;
				break;
			}
			if (attackEffect.frameStep < attackEffect.frameDelay) {
				attackEffect.frameStep++;
			} else {
				attackEffect.frameStep = 0;
				attackEffect.frameIndex++;
			}
			animTimer = attackEffect.sheet.actions[0].frameCount - 1 + attackEffect.sheet.actions[1].frameCount - 1 + attackEffect.frameIndex;
			break;
		}
		case 6:
		case 9:
		case 11:
		case 16:
		case 19:
		case 20:
			for (int i = 0; i < 3; i++) {
				if (attackEffects[i].frameIndex < animLimit) {
					if (attackEffects[i].frameStep < attackEffects[i].frameDelay) {
						attackEffects[i].frameStep++;
					} else {
						attackEffects[i].frameStep = 0;
						attackEffects[i].frameIndex++;
					}
					animTimer = attackEffects[i].frameIndex;
				}
			}
			break;
		case 14:
			if (attackEffect.frameIndex < animLimit) {
				if (attackEffect.frameStep < attackEffect.frameDelay) {
					attackEffect.frameStep++;
				} else {
					attackEffect.frameStep = 0;
					attackEffect.frameIndex++;
				}
				animTimer = attackEffect.frameIndex;
				// One frame before the effect ends the target member is revived: remainingPlayers
				// rises and stat column 0 becomes a third of column 6, e.g. 90 from 270.
				if (animTimer == animLimit - 1) {
					System.out.println("\u590d\u6d3b\u6210\u529f");
					remainingPlayers++;
					party[targetIndex].dead = false;
					int type = party[targetIndex].type;
					GameCanvas.characterStats[type][0] = GameCanvas.characterStats[type][6] / 3;
				}
			}
			break;
		case 18:
			if (attackEffect.frameIndex < animLimit) {
				if (attackEffect.frameStep < attackEffect.frameDelay) {
					attackEffect.frameStep++;
				} else {
					attackEffect.frameStep = 0;
					attackEffect.frameIndex++;
				}
				animTimer = attackEffect.frameIndex;
				// The slide per tick is 60 / animLimit using integer division, e.g. 8 px when
				// animLimit is 7.
				attackEffect.posX -= 60 / animLimit;
			}
			break;
		case 21:
			// Each of the three sprites runs its own travel and four actions; animTimer ends each
			// call with the value from sprite 2, the last processed.
			for (int i = 0; i < 3; i++) {
				int[][] slots;
				if (phase == 7) {
					slots = leftSlots;
				} else {
					slots = rightSlots;
				}
				if (attackEffects[i].state == 0 && attackEffects[i].frameIndex < attackEffects[i].sheet.actions[0].frameCount - 1) {
					System.out.println(Math.abs(slots[i][0] - startXs[i]));
					System.out.println((attackEffects[i].sheet.actions[0].frameCount + 1) * attackEffects[i].frameDelay);
					if (attackEffects[i].frameStep < attackEffects[i].frameDelay) {
						attackEffects[i].frameStep++;
					} else {
						attackEffects[i].frameStep = 0;
						attackEffects[i].frameIndex++;
					}
					if (attackEffects[i].posX > slots[i][0]) {
						attackEffects[i].posX -= Math.abs(slots[i][0] - startXs[i]) / ((attackEffects[i].sheet.actions[0].frameCount + 1) * attackEffects[i].frameDelay);
					} else {
						attackEffects[i].posX += Math.abs(slots[i][0] - startXs[i]) / ((attackEffects[i].sheet.actions[0].frameCount + 1) * attackEffects[i].frameDelay);
					}
					if (startYs[i] < slots[i][1]) {
						attackEffects[i].posY += Math.abs(slots[i][1] - startYs[i]) / ((attackEffects[i].sheet.actions[0].frameCount + 1) * attackEffects[i].frameDelay);
					} else {
						attackEffects[i].posY -= Math.abs(slots[i][1] - startYs[i]) / ((attackEffects[i].sheet.actions[0].frameCount + 1) * attackEffects[i].frameDelay);
					}
					animTimer = attackEffects[i].frameIndex;
				} else if (attackEffects[i].state == 0 && attackEffects[i].frameIndex == attackEffects[i].sheet.actions[0].frameCount - 1) {
					attackEffects[i].setAction(1);
					attackEffects[i].frameIndex = 0;
					animTimer = attackEffects[i].frameIndex;
				} else if (attackEffects[i].state == 1 && attackEffects[i].frameIndex == attackEffects[i].sheet.actions[1].frameCount - 1) {
					attackEffects[i].setAction(2);
					attackEffects[i].frameIndex = 0;
					animTimer = attackEffects[i].sheet.actions[0].frameCount - 1 + attackEffects[i].frameIndex;
				} else if (attackEffects[i].state == 2 && attackEffects[i].frameIndex == attackEffects[i].sheet.actions[2].frameCount - 1) {
					attackEffects[i].setAction(3);
					attackEffects[i].frameIndex = 0;
					animTimer = attackEffects[i].sheet.actions[0].frameCount - 1 + attackEffects[i].sheet.actions[1].frameCount - 1 + attackEffects[i].frameIndex;
				} else {
					if (attackEffects[i].frameStep < attackEffects[i].frameDelay) {
						attackEffects[i].frameStep++;
					} else {
						attackEffects[i].frameStep = 0;
						attackEffects[i].frameIndex++;
					}
					animTimer = attackEffects[i].sheet.actions[0].frameCount - 1 + attackEffects[i].sheet.actions[1].frameCount - 1
							+ attackEffects[i].sheet.actions[2].frameCount - 1 + attackEffects[i].frameIndex;
				}
			}
			break;
		case 25: {
			int[][] slots;
			if (phase == 7) {
				slots = leftSlots;
			} else {
				slots = rightSlots;
			}
			if (attackEffect.state == 0 && attackEffect.frameIndex < attackEffect.sheet.actions[0].frameCount - 1) {
				if (attackEffect.frameStep < attackEffect.frameDelay) {
					attackEffect.frameStep++;
				} else {
					attackEffect.frameStep = 0;
					attackEffect.frameIndex++;
				}
				if (attackEffect.posX > slots[targetIndex][0]) {
					attackEffect.posX -= Math.abs(slots[targetIndex][0] - moveStartX1) / ((attackEffect.sheet.actions[0].frameCount + 1) * attackEffect.frameDelay);
				} else {
					attackEffect.posX += Math.abs(slots[targetIndex][0] - moveStartX1) / ((attackEffect.sheet.actions[0].frameCount + 1) * attackEffect.frameDelay);
				}
				if (moveStartY1 < slots[targetIndex][1]) {
					attackEffect.posY += Math.abs(slots[targetIndex][1] - moveStartY1) / ((attackEffect.sheet.actions[0].frameCount + 1) * attackEffect.frameDelay);
				} else {
					attackEffect.posY -= Math.abs(slots[targetIndex][1] - moveStartY1) / ((attackEffect.sheet.actions[0].frameCount + 1) * attackEffect.frameDelay);
				}
				animTimer = attackEffect.frameIndex;
				break;
			}
			if (attackEffect.state == 0 && attackEffect.frameIndex == attackEffect.sheet.actions[0].frameCount - 1) {
				attackEffect.posX = slots[targetIndex][0];
				attackEffect.posY = slots[targetIndex][1];
				attackEffect.setAction(1);
				attackEffect.frameIndex = 0;
				animTimer = attackEffect.frameIndex;
				break;
			}
			if (attackEffect.state == 1 && attackEffect.frameIndex == attackEffect.sheet.actions[1].frameCount - 1) {
				attackEffect.setAction(2);
				attackEffect.frameIndex = 0;
				animTimer = attackEffect.sheet.actions[0].frameCount - 1 + attackEffect.frameIndex;
				break;
			}
			if (attackEffect.state == 2 && attackEffect.frameIndex == attackEffect.sheet.actions[2].frameCount - 1) {
				attackEffect.setAction(3);
				attackEffect.frameIndex = 0;
				animTimer = attackEffect.sheet.actions[0].frameCount - 1 + attackEffect.sheet.actions[1].frameCount - 1 + attackEffect.frameIndex;
				break;
			}
			if (attackEffect.frameStep < attackEffect.frameDelay) {
				attackEffect.frameStep++;
			} else {
				attackEffect.frameStep = 0;
				attackEffect.frameIndex++;
			}
			animTimer = attackEffect.sheet.actions[0].frameCount - 1 + attackEffect.sheet.actions[1].frameCount - 1
					+ attackEffect.sheet.actions[2].frameCount - 1 + attackEffect.frameIndex;
			break;
		}
		case 28:
			// Effect 28 plays two actions in place; animTimer continues from the first action's
			// length once the second starts.
			if (attackEffect.state == 0 && attackEffect.frameIndex == attackEffect.sheet.actions[0].frameCount - 1) {
				attackEffect.setAction(1);
				attackEffect.frameIndex = 0;
				animTimer = attackEffect.frameIndex;
				break;
			}
			if (attackEffect.frameStep < attackEffect.frameDelay) {
				attackEffect.frameStep++;
			} else {
				attackEffect.frameStep = 0;
				attackEffect.frameIndex++;
			}
			animTimer = attackEffect.sheet.actions[0].frameCount - 1 + attackEffect.frameIndex;
			break;
		// Effect 40 is timed by animTimer instead of frames: at 20 it jumps 50 px up and starts
		// action 1, which flies toward the target for the 11 ticks up to 30, so the distances are
		// divided by 11; at 31 it switches to action 3 and at 42 to action 2.
		case 40:
			attackEffect.frameIndex++;
			if (animTimer == 20) {
				attackEffect.posY -= 50;
				attackEffect.setAction(1);
			}
			if (animTimer == 31) {
				attackEffect.setAction(3);
			}
			if (animTimer == 42) {
				attackEffect.setAction(2);
			}
			if (attackEffect.state == 1) {
				attackSpeedX = Math.abs(leftSlots[targetIndex][0] - launchX) / 11;
				attackSpeedY = (Math.abs(leftSlots[targetIndex][1] - launchY) + 30) / 11;
				System.out.println(launchX - rightSlots[targetIndex][0]);
				System.out.println(attackSpeedY);
				attackEffect.posX -= attackSpeedX;
				attackEffect.posY += attackSpeedY;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Ends a skill phase: clears travel state and background mode, empties the actor's gauge, and
	 * moves to phase 8 (hit on opponents), phase 9 (hit on the party) or straight to phase 0 when
	 * the action hits neither.
	 */
	void finishAction(int id) {
		launchX = 0;
		launchY = 0;
		moveStartX1 = 0;
		moveStartY1 = 0;
		startXs = null;
		startYs = null;
		animTimer = 0;
		EnemyTable target;
		if (phase == 13) {
			if (targetsOwnSide) {
				target = opponents[targetIndex];
			} else {
				target = party[targetIndex];
			}
		} else if (targetsOwnSide) {
			target = party[targetIndex];
		} else {
			target = opponents[targetIndex];
		}

		backgroundOffset = 0;
		clearHighlights();
		switch (id) {
		case 7:
			if (useSkill) {
				playerGauges[activeIndex] = 0;
				changePhase((byte) 9);
				break;
			}
			if (hitsOtherSide) {
				playerGauges[activeIndex] = 0;
				changePhase((byte) 8);
				break;
			}
			playerGauges[activeIndex] = 0;
			changePhase((byte) 0);
			break;
		// For an opponent caster the two hit phases swap: a useSkill action hits its own side in
		// phase 8 and a hitsOtherSide action hits the party in phase 9.
		case 13:
			if (useSkill) {
				enemyGauges[activeIndex] = 0;
				changePhase((byte) 8);
			} else if (hitsOtherSide) {
				enemyGauges[activeIndex] = 0;
				changePhase((byte) 9);
			} else {
				enemyGauges[activeIndex] = 0;
				changePhase((byte) 0);
			}

			// With battleType 4 the opponent that enemyTurn moved beside its target is put back on
			// its slot.
			if (battleType == 4) {
				opponents[activeIndex].posX = leftSlots[activeIndex][0];
				opponents[activeIndex].posY = leftSlots[activeIndex][1];
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Paints the current skill effect; it also sets clearBackground and highlightWhite, which take
	 * effect on the next drawBattle paint and stay until finishAction clears them.
	 */
	private void drawActiveEffect(Graphics graphics, int drawPhase) {
		clearBackground = true;
		highlightWhite = true;
		switch (actionId) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
		case 13:
		case 14:
		case 15:
		case 17:
		case 18:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
			attackEffect.draw(graphics);
			break;
		case 6:
		case 9:
		case 11:
		case 16:
		case 20:
		case 21:
			// Spread effects are painted on one sprite per living slot, the opponents in phase 7
			// and the party otherwise; attackEffects always has three entries, so every slot index
			// is covered.
			if (phase == 7) {
				for (int i = 0; i < enemyCount; i++) {
					if (!opponents[i].dead) {
						attackEffects[i].draw(graphics);
					}
				}
				break;
			}
			for (int i = 0; i < party.length; i++) {
				if (party[i] != null && !party[i].dead) {
					attackEffects[i].draw(graphics);
				}
			}
			break;
		case 19:
			// Effect 19 is painted on the caster's side, matching where createAttackEffects placed
			// it.
			if (phase == 13) {
				for (int i = 0; i < enemyCount; i++) {
					if (opponents[i] != null && !opponents[i].dead) {
						attackEffects[i].draw(graphics);
					}
				}
				break;
			}
			for (int i = 0; i < party.length; i++) {
				if (party[i] != null && !party[i].dead) {
					attackEffects[i].draw(graphics);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * side 1 is an opponent acting and 0 a party member. With fixed set the party takes column 5
	 * of the actionId row as damage while an opponent leaves damage unchanged. Otherwise attack is
	 * scaled by a random 91 to 109 percent and defense by 90 to 100 percent, e.g. attack 50 at 105
	 * percent gives 52, less defense 20 at 97 percent (19), for 33.
	 */
	void calculateDamage(int side, boolean fixed) {
		if (side == 1) {
			// 敌方攻击
			awaitingInput = false;
			if (fixed) {
				awaitingInput = true;
			} else {
				int defense = GameCanvas.characterStats[party[targetIndex].type][3] * (95 + GameCanvas.random.nextInt() % 6) / 100;
				// A party member whose slot index matches the attacker's slot index gets a quarter
				// more defense, e.g. 20 becomes 25.
				if (activeIndex == targetIndex) {
					defense += defense / 4;
				}
				damage = opponents[activeIndex].stats[2] * (100 + GameCanvas.random.nextInt() % 10) / 100 - defense;
			}
		} else {
			// 我方攻击
			awaitingInput = false;
			if (fixed) {
				damage = getSkillEffect(actionId);
				awaitingInput = true;
			} else {
				rollCritical();
				damage = GameCanvas.characterStats[party[activeIndex].type][2] * (100 + GameCanvas.random.nextInt() % 10) / 100
						- opponents[targetIndex].stats[3] * (95 + GameCanvas.random.nextInt() % 6) / 100;
				// Non-positive damage becomes 10 plus a remainder of -9 to 9, so 1 to 19.
				if (damage <= 0) {
					damage = GameCanvas.random.nextInt() % 10 + 10;
				}
				// lucky adds four fifths and criticalHit triples the result, e.g. 50 becomes 90
				// and then 270.
				if (lucky) {
					damage += damage * 4 / 5;
				}
				if (criticalHit) {
					damage *= 3;
				}
			}
		}
	}

	/**
	 * Derives the action flags from the skill table: column 2 below 3 hits the other side, 3 or
	 * more targets the caster's own side with 4 also setting isRanged, and column 3 equal to 2
	 * makes the action multi-target.
	 */
	void classifyAction() {
		targetsOwnSide = false;
		useSkill = false;
		hitsOtherSide = false;
		isRanged = false;
		actionType = (byte) getSkillData(actionId, 2);
		if (actionType < 3) {
			hitsOtherSide = true;
		} else {
			targetsOwnSide = true;
			if (actionType == 2) {
				useSkill = true;
			} else if (actionType == 4) {
				isRanged = true;
			}
		}
		isMultiTarget = getSkillData(actionId, 3) == 2;
	}

	/**
	 * skillTable must be loaded before any battle action; rows are skill ids and columns are
	 * fields such as type (2), target count (3), cost (4) and value (5).
	 */
	static int getSkillData(int skill, int column) {
		return skillTable[skill][column];
	}

	int getSkillCost(int skill) {
		return getSkillData(skill, 4);
	}

	int getSkillEffect(int skill) {
		return getSkillData(skill, 5);
	}

	/**
	 * Dropping the menus stops drawBattle and the input handlers from using them until they are
	 * rebuilt.
	 */
	void resetBattleSprites() {
		skillMenu = null;
		menuPanel = null;
		itemMenu = null;
		ErrorLogger.reset();
	}

	/**
	 * Sets targetIndex to the lowest living slot of the chosen side, scanning from 0 and wrapping
	 * at enemyCount or the party size; at least one combatant in range must be alive for the scan
	 * to stop.
	 */
	void selectFirstAlive(boolean fromOpponents) {
		int searching = 1;
		int index = 0;
		EnemyTable[] list;
		if (fromOpponents) {
			list = opponents;
		} else {
			list = party;
		}
		while (searching != 0) {
			if (!list[index].dead) {
				targetIndex = index;
				searching = 0;
				continue;
			}
			index++;
			if (fromOpponents) {
				if (index > enemyCount - 1) {
					index = 0;
				}
				continue;
			}
			if (index > party.length - 1) {
				index = 0;
			}
		}
	}

	void handleInput() {
		// After the intro the back key either opens the continue screen, when continues remain and
		// GameCanvas allows it, or jumps straight to the result sequence.
		if (GameCanvas.isBackPressed() && skipEnabled) {
			if (continues > 0 && GameCanvas.canContinue && !continueBlocked && GameCanvas.continueConfirmed) {
				GameCanvas.screenState = 16;
			} else {
				stateTimer = 0;
				skipEnabled = false;
				showResults();
				clearBackground = false;
			}
		}
		switch (phase) {
		case 1:
			if (menuPanel != null && menuPanel.active) {
				menuPanel.updateSelection();
			}
			break;
		case 2:
			if (!targetsOwnSide) {
				handleTargetSelection(opponents);
				break;
			}
			handleTargetSelection(party);
			break;
		case 6:
			autoCastSkill();
			break;
		case 14:
			handleStoryInput();
			break;
		case 15:
			// Each call in phase 15 snaps animTimer down to the nearest stage value below it, e.g.
			// 35 becomes 20 and 12 becomes 0; updateResults builds panels only at exactly 40 and
			// 20.
			if (animTimer > 40) {
				animTimer = 40;
			} else if (animTimer > 20) {
				animTimer = 20;
			} else if (animTimer > 0) {
				animTimer = 0;
			}
			if (GameCanvas.isFirePressed() && battleFinished) {
				closeResults();
			}
			break;
		case 18:
			handleItemInput();
			break;
		default:
			break;
		}
	}

	/**
	 * Item panel input. The back key returns to the main menu, and game.itemCursor follows the
	 * cursor so the panel shows the right description.
	 */
	void handleItemInput() {
		if (GameCanvas.isBackPressed()) {
			clearSelectedMenu();
			changePhase((byte) 1);
		}
		if (itemMenu != null) {
			itemMenu.updateSelection();
			game.itemCursor = (byte) itemMenu.cursorIndex;
		}
		if (GameCanvas.isFirePressed()) {
			game.menuLocked = false;
			// In menu mode 0 the item is aimed at the party, starting from the first living
			// member.
			if (game.menuMode == 0) {
				targetsOwnSide = true;
				selectFirstAlive(false);
				byte item = GameCanvas.getAvailableItems()[game.itemCursor];
				// Items whose column 2 is 9 are refused with a caption and no turn is used.
				if (GameCanvas.getItemInfo(item, 2) == 9) {
					game.interpreter.showCaption("\u6218\u6597\u4e2d\u65e0\u6cd5\u4f7f\u7528", 0, true, false);
					return;
				}
				// With more than one living member, most items go through target selection in
				// phase 2, while items of column 2 value 5 or 7 are used on every member at once.
				if (remainingPlayers > 1) {
					if (GameCanvas.getItemInfo(item, 2) != 5 && GameCanvas.getItemInfo(item, 2) != 7) {
						selectFirstAlive(false);
						changePhase((byte) 2);
					} else {
						for (int i = 0; i < party.length; i++) {
							game.useItem(party[i].type, item);
						}
					}
				} else {
					System.out.println("asdfads");
					System.out.println("asdsadsasdsadsadsasdasdsa");
					System.out.println(targetIndex);
					System.out.println(party[targetIndex].type);
					game.useItem(party[targetIndex].type, item);
					playerGauges[activeIndex] = 0;
					clearSelectedMenu();
					attackEffect = null;
					if (attackEffect == null) {
						attackEffect = new AttackEffectSet(30, 0);
						System.out.println("\u52a0\u8f7d\u9b54\u6cd5");
					}
					animLimit = attackEffect.sheet.actions[0].frameCount - 1;
					attackEffect.state = 0;
					attackEffect.posX = party[targetIndex].posX;
					attackEffect.posY = party[targetIndex].posY;
					animTimer = 0;
					changePhase((byte) 25);
				}
			}
		}
	}

	/**
	 * lucky is set when a roll of 0 to 99 is at most column 4 of the acting member's stats, so a
	 * value of 10 passes about 11 times in 100.
	 */
	void rollCritical() {
		lucky = false;
		if (Math.abs(GameCanvas.random.nextInt() % 100) <= GameCanvas.characterStats[party[activeIndex].type][4]) {
			lucky = true;
		}
	}

	/**
	 * Returns true for about 31 rolls in 100; the type argument is only printed.
	 */
	boolean shouldUseSkill(int type) {
		if (Math.abs(GameCanvas.random.nextInt() % 100) <= 30) {
			return true;
		}
		System.out.println("asdsadasd" + type);
		return false;
	}

	// 我方自动攻击
	void autoAttack() {
		targetIndex = Math.abs(GameCanvas.random.nextInt() % enemyCount);
		while (opponents[targetIndex].dead) {
			targetIndex = Math.abs(GameCanvas.random.nextInt() % enemyCount);
		}
		hitsOtherSide = true;
		targetsOwnSide = false;
		isMultiTarget = false;
		if (shouldUseSkill(party[activeIndex].type)) {
			autoCastSkill();
		} else if (party[activeIndex].hasEffect) {
			changePhase((byte) 4);
			party[activeIndex].setAction(3);
		} else {
			changePhase((byte) 3);
			party[activeIndex].setAction(1);
		}
	}

	/**
	 * Runs the main-menu choice: 0 picks an opponent for a plain attack, 1 ends the turn with an
	 * empty gauge, 2 opens the skill menu, 3 the item menu, 4 tries to escape and 5 ends the
	 * battle as a win.
	 */
	void handleMenuChoice(int choice) {
		switch (choice) {
		case 0:
			menuPanel.active = false;
			menuPanel.open();
			targetsOwnSide = false;
			hitsOtherSide = true;
			useSkill = false;
			actionId = 0;
			isMultiTarget = false;
			selectFirstAlive(true);
			changePhase((byte) 2);
			break;
		case 1:
			playerGauges[activeIndex] = 0;
			changePhase((byte) 0);
			break;
		case 2:
			openSkillMenu(activeIndex);
			break;
		case 3:
			createItemMenu(activeIndex);
			openItemMenu();
			break;
		case 4: {
			// 逃跑
			int roll = Math.abs(GameCanvas.random.nextInt() % 100);
			if (!isFirstWave) {
				game.interpreter.showCaption(GameCanvas.escapeMessages[1], 500, true, false);
				break;
			}
			// A roll below 30 shows the first message and ends the turn; any other roll revives
			// the party and starts cleanup with pendingRetry set.
			if (roll < 30) {
				game.interpreter.showCaption(GameCanvas.escapeMessages[0], 500, true, false);
				playerGauges[activeIndex] = 0;
				resetBattleSprites();
				changePhase((byte) 0);
				break;
			}
			reviveParty();
			resetBattleSprites();
			pendingRetry = true;
			startCleanup();
			ErrorLogger.reset();
			break;
		}
		case 5:
			winBattle();
			break;
		default:
			break;
		}
	}

	/**
	 * Prev cycles the target 0, 2, 1 and next 0, 1, 2, clamped to enemyCount or the party size;
	 * dead targets are skipped unless column 2 of actionId is 4, so some target must be valid for
	 * the loop to stop.
	 */
	void handleTargetSelection(EnemyTable[] targets) {
		if (GameCanvas.isPrevPressed()) {
			int searching = 1;
			while (searching != 0) {
				if (targetIndex == 0) {
					targetIndex = 2;
				} else if (targetIndex == 2) {
					targetIndex = 1;
				} else if (targetIndex == 1) {
					targetIndex = 0;
				}
				if (targets == opponents) {
					if (targetIndex > enemyCount - 1) {
						targetIndex = enemyCount - 1;
					}
				} else if (targetIndex > targets.length - 1) {
					targetIndex = 0;
				}
				if (targets[targetIndex].dead && getSkillData(actionId, 2) != 4) {
					continue;
				}
				searching = 0;
			}
		}
		if (GameCanvas.isNextPressed()) {
			int searching = 1;
			while (searching != 0) {
				if (targetIndex == 0) {
					targetIndex = 1;
				} else if (targetIndex == 1) {
					targetIndex = 2;
				} else if (targetIndex == 2) {
					targetIndex = 0;
				}
				if (targets == opponents) {
					if (targetIndex > enemyCount - 1) {
						targetIndex = 0;
					}
				} else if (targetIndex > targets.length - 1) {
					targetIndex = 0;
				}
				if (targets[targetIndex].dead && getSkillData(actionId, 2) != 4) {
					continue;
				}
				searching = 0;
			}
		}
		// The back key returns to whichever menu led here, as recorded in previousPhase.
		if (GameCanvas.isBackPressed()) {
			if (previousPhase == 6) {
				actionId = 0;
				skillMenu.active = true;
				skillMenu.open();
				changePhase((byte) 6);
			} else if (previousPhase == 1) {
				if (criticalHit) {
					criticalHit = false;
				}
				menuPanel.open();
				menuPanel.active = true;
				changePhase((byte) 1);
			} else if (previousPhase == 18) {
				changePhase((byte) 18);
			}
		}
		if (GameCanvas.isFirePressed()) {
			// A skill with column 2 value 4 chosen from the skill menu refuses a living target
			// with a caption.
			if (!targets[targetIndex].dead && getSkillData(actionId, 2) == 4 && previousPhase == 6) {
				game.interpreter.showCaption("\u8fd9\u4e2a\u540c\u5b66\u8fd8\u6d3b\u7740\uff01", 1000, true, false);
				return;
			}
			// From the main menu the damage is rolled now, before the strike animation; the member
			// then charges (3) or strikes in place (4). When criticalHit is already set, members
			// with an effect sprite go to phase 17 and others charge with criticalHit kept, so
			// phase 3 leads to 17 on arrival.
			if (previousPhase == 1) {
				menuPanel = null;
				calculateDamage(0, false);
				if (!criticalHit) {
					if (party[activeIndex].hasEffect) {
						changePhase((byte) 4);
						party[activeIndex].setAction(3);
					} else {
						changePhase((byte) 3);
						party[activeIndex].setAction(1);
					}
				} else {
					menuPanel = null;
					if (party[activeIndex].hasEffect) {
						criticalHit = false;
						changePhase((byte) 17);
						party[activeIndex].setAction(7);
					} else {
						criticalHit = true;
						changePhase((byte) 3);
						party[activeIndex].setAction(1);
					}
				}
			} else if (previousPhase == 6) {
				// changePhase must run before startSkill, because createAttackEffects reads phase
				// to decide which side the sprites go on.
				changePhase((byte) 7);
				party[activeIndex].setAction(4);
				startSkill();
			} else if (previousPhase == 18) {
				// Uses battleItems, the list saved by openItemMenu, with the cursor from the item
				// panel.
				byte item = GameCanvas.battleItems[game.itemCursor];
				game.useItem(party[targetIndex].type, item);
				playerGauges[activeIndex] = 0;
				clearSelectedMenu();
				attackEffect = null;
				if (attackEffect == null) {
					attackEffect = new AttackEffectSet(30, 0);
				}
				animLimit = attackEffect.sheet.actions[0].frameCount - 1;
				attackEffect.state = 0;
				attackEffect.posX = party[targetIndex].posX;
				attackEffect.posY = party[targetIndex].posY;
				animTimer = 0;
				changePhase((byte) 25);
			}
		}
	}

	/**
	 * Casts skill 0: classifyAction sets the flags, and a single-target cast aims at the lowest
	 * living opponent, replacing any target the caller chose. Called by autoAttack and by
	 * handleInput in phase 6, where it casts without waiting for a key.
	 */
	void autoCastSkill() {
		int roll = Math.abs(GameCanvas.random.nextInt()) % 3;
		actionId = 0;
		classifyAction();
		if (isMultiTarget) {
			changePhase((byte) 7);
			party[activeIndex].setAction(4);
			startSkill();
		} else {
			selectFirstAlive(true);
			changePhase((byte) 7);
			party[activeIndex].setAction(4);
			startSkill();
		}
	}

	/**
	 * Fire alternates between showing the next page of up to two story lines and moving storyIndex
	 * on by two; after the last page the battle returns to the menu phase, or to phase 13 when
	 * isBossFight is set.
	 */
	void handleStoryInput() {
		if (GameCanvas.isFirePressed()) {
			if (!game.pageShown) {
				game.pageShown = true;
				if (GameCanvas.storyLines.length - game.storyIndex >= 2) {
					game.visibleLines = 2;
				} else {
					game.visibleLines = 1;
				}
			} else {
				game.pageShown = false;
				game.storyIndex += 2;
				game.visibleLines = 0;
				game.textProgress = 0;
				if (game.storyIndex >= GameCanvas.storyLines.length) {
					GameCanvas.gameState = 15;
					game.interpreter.setState(3);
					changePhase((byte) 1);
					if (isBossFight) {
						changePhase((byte) 13);
					} else {
						createMenu();
					}
				}
			}
		}
	}

	/**
	 * Needs a non-null item list; otherwise nothing happens and the phase stays. After
	 * createItemMenu has already switched to phase 18, the second changePhase(18) here also makes
	 * previousPhase 18.
	 */
	void openItemMenu() {
		GameCanvas.battleItems = GameCanvas.getAvailableItems();
		if (GameCanvas.battleItems != null) {
			byte[] items = GameCanvas.getAvailableItems();
			if (items != null) {
				String[] labels = new String[items.length];
				for (int i = 0; i < labels.length; i++) {
					labels[i] = GameCanvas.itemNames[items[i]];
				}
				GameCanvas.popupMenu = new Menu(null, null, 0, 0, 1, 1, 10);
				GameCanvas.popupMenu.setItems(null, labels, 15, GameCanvas.menuTop + 102, 4, 1, 78, 2);
			}
			GameCanvas.itemText = new ScrollingText("                   ", 95, 165, GameCanvas.smallFont.getHeight(), 1, GameCanvas.smallFont);
			changePhase((byte) 18);
		}
	}

	void clearSelectedMenu() {
		game.selectedMenu = null;
	}

	/**
	 * Builds the effect for actionId, sets needsRefresh when column 8 is positive, and drops every
	 * menu so none is painted during the effect.
	 */
	void startSkill() {
		createAttackEffects(actionId);
		if (getSkillData(actionId, 8) > 0) {
			needsRefresh = true;
		}
		skillMenu = null;
		menuPanel = null;
		itemMenu = null;
	}

	// 敌方行动
	private void enemyTurn() {
		targetIndex = Math.abs(GameCanvas.random.nextInt() % party.length);
		while (party[targetIndex].dead) {
			targetIndex = Math.abs(GameCanvas.random.nextInt() % party.length);
		}
		int useSpecial = 0;
		useSkill = false;
		if (opponents[activeIndex].type == battleType) {
			turnCounter++;
			int roll = Math.abs(GameCanvas.random.nextInt() % 100) + 1;
			if (skillChance > 0 && roll <= skillChance) {
				if (battleType != 4) {
					chosenIndex = Math.abs(GameCanvas.random.nextInt() % usableActions.length);
					// With more than two opponents left the pick is re-rolled until its column 2
					// is not 4.
					if (getSkillData(usableActions[chosenIndex], 2) != 4) {
						actionId = usableActions[chosenIndex];
					} else {
						if (remainingEnemies > 2) {
							while (getSkillData(usableActions[chosenIndex], 2) == 4) {
								chosenIndex = Math.abs(GameCanvas.random.nextInt() % usableActions.length);
							}
						}
						actionId = usableActions[chosenIndex];
					}
				}
				useSpecial = 1;
			}
		} else if (Math.abs(GameCanvas.random.nextInt() % 100) + 1 < 30) {
			actionId = EnemyTable.defaultSkills[opponents[activeIndex].type];
			useSpecial = 1;
		}
		if (useSpecial != 0) {
			// With battleType 4 the opponent moves next to its target (10 px right, 10 px up) and
			// phase 13 just waits for its action to end.
			if (battleType == 4) {
				calculateDamage(1, true);
				hitsOtherSide = true;
				targetsOwnSide = false;
				opponents[activeIndex].posX = party[targetIndex].posX + 10;
				opponents[activeIndex].posY = party[targetIndex].posY - 10;
				changePhase((byte) 13);
				opponents[activeIndex].setAction(4);
			} else {
				// changePhase(13) runs before classifyAction and createAttackEffects so the
				// sprites are placed for an opponent caster; an own-side action is then re-aimed
				// at a random living opponent.
				calculateDamage(1, true);
				changePhase((byte) 13);
				classifyAction();
				if (targetsOwnSide) {
					targetIndex = Math.abs(GameCanvas.random.nextInt() % enemyCount);
					while (opponents[targetIndex].dead) {
						targetIndex = Math.abs(GameCanvas.random.nextInt() % enemyCount);
					}
				}
				createAttackEffects(actionId);
				opponents[activeIndex].setAction(4);
			}
		} else {
			// Plain strike: an opponent with an effect sprite strikes in place (11), others charge
			// first (10); damage is rolled before the animation.
			hitsOtherSide = true;
			isMultiTarget = false;
			if (opponents[activeIndex].hasEffect) {
				calculateDamage(1, false);
				changePhase((byte) 11);
				opponents[activeIndex].setAction(3);
			} else {
				calculateDamage(1, false);
				changePhase((byte) 10);
				opponents[activeIndex].setAction(1);
			}
		}
	}

	/**
	 * Switches phase: first undoes state tied to an earlier phase, then prepares the new one, then
	 * records the old phase and resets animTimer and idleTicks.
	 */
	void changePhase(byte newPhase) {
		idleTicks = 0;
		// Exit handling is keyed on previousPhase, which still holds the phase before the current
		// one; e.g. for 4 to 8 to 0, the partyEffects frame is rewound on the 8 to 0 call.
		switch (previousPhase) {
		case 4:
			if (party[activeIndex].hasEffect) {
				partyEffects[activeIndex].frameIndex = 0;
			}
			break;
		case 6:
			game.hud = null;
			break;
		case 11:
			if (opponentEffects[activeIndex] != null && opponents[activeIndex].hasEffect) {
				opponentEffects[activeIndex].frameIndex = 0;
			}
			break;
		case 12:
		case 13:
			// Returning to phase 0 from the phase after 12 or 13, or straight from them (below),
			// once turnCounter has reached a positive maxTurns ends the battle.
			if (newPhase == 0 && maxTurns > 0 && turnCounter >= maxTurns) {
				battleOver = true;
			}
			break;
		default:
			break;
		}
		switch (newPhase) {
		case 0:
			useSkill = false;
			if ((phase == 12 || phase == 13) && maxTurns > 0 && turnCounter >= maxTurns) {
				battleOver = true;
			}
			break;
		case 1:
			targetIndex = 0;
			break;
		case 6:
			skillTick = 0;
			// Entering phase 6 needs skillMenu built, since actionId comes from its selected row;
			// the description scroller starts 90 px offset.
			actionId = skillIds[party[activeIndex].type][skillMenu.selectedIndex()];
			game.hud = new ScrollingText(AttackEffectSet.skillTexts[actionId], 100, 90, GameCanvas.smallFont.getHeight(), 1, GameCanvas.smallFont);
			game.hud.scrollOffset = -90;
			break;
		default:
			break;
		}
		previousPhase = phase;
		phase = newPhase;
		animTimer = 0;
	}

	/**
	 * Clears every member's dead flag and lifts stat column 0 to a fifth of column 6 when it is at
	 * or below 0, e.g. 50 from 250.
	 */
	void reviveParty() {
		for (int i = 0; i < party.length; i++) {
			party[i].dead = false;
			if (GameCanvas.characterStats[party[i].type][0] <= 0) {
				GameCanvas.characterStats[party[i].type][0] = GameCanvas.characterStats[party[i].type][6] / 5;
			}
		}
	}

	/**
	 * Removes temporary boosts: for j 0 and 1 both boost arrays come off stat column j, and j 2
	 * maps to column 10. All boost values and turns are then zeroed, so a repeated call subtracts
	 * nothing more.
	 */
	void resetAfterBattle() {
		GameCanvas.screenState = 15;
		phase = 0;
		battleOver = false;
		showCancelHint = false;
		resultPanel = null;
		remainingPlayers = party.length;
		for (int i = 0; i < party.length; i++) {
			party[i].dead = false;
			party[i].setAction(0);
			for (int j = 0; j < 3; j++) {
				if (j < 2) {
					GameCanvas.characterStats[party[i].type][j] -= party[i].statBoosts[j];
					GameCanvas.characterStats[party[i].type][j] -= party[i].itemBoosts[j];
				} else {
					GameCanvas.characterStats[party[i].type][10] -= party[i].statBoosts[j];
					GameCanvas.characterStats[party[i].type][10] -= party[i].itemBoosts[j];
				}
				System.out.println("asdfasdf  dafsdfasdf");
				party[i].statBoosts[j] = 0;
				party[i].itemBoosts[j] = 0;
				party[i].boostTurns[j] = 0;
				party[i].itemBoostTurns[j] = 0;
			}
		}
		game.battleCache = null;
	}

	/**
	 * Adds a skill once per type: the new entry goes at skillCounts + 1 and is dropped, though
	 * still marked learned, when the list is full. announce adds a line to skillNotice, joined by
	 * a newline when a notice is pending.
	 */
	void learnSkill(int type, byte skill, boolean announce) {
		if (!game.learnedSkills[type][skill]) {
			int slot = skillCounts[type];
			slot++;
			if (slot < skillIds[type].length) {
				skillIds[type][slot] = skill;
				skillCounts[type]++;
			}
			game.learnedSkills[type][skill] = true;
			if (announce) {
				if (GameCanvas.skillNotice != null) {
					GameCanvas.skillNotice = GameCanvas.skillNotice + "\n" + heroNames[type]
							+ "\u9886\u609f\u4e86\u65b0\u6280\u80fd\u2014" + AttackEffectSet.skillNames[skill];
				} else {
					GameCanvas.skillNotice = heroNames[type] + "\u9886\u609f\u4e86\u65b0\u6280\u80fd\u2014"
							+ AttackEffectSet.skillNames[skill];
				}
			}
		}
	}

	/**
	 * Finds the first matching entry and shifts later entries down one place; the last entry keeps
	 * its value, entries holding a negative id are not overwritten, and skillCounts drops by one.
	 */
	void forgetSkill(int type, byte skill) {
		if (game.learnedSkills[type][skill]) {
			int found = -1;
			for (int i = 0; i < skillIds[type].length; i++) {
				if (skill == skillIds[type][i]) {
					found = i;
					break;
				}
			}
			if (found > -1) {
				for (int i = found; i < skillIds[type].length; i++) {
					if (i + 1 < skillIds[type].length && skillIds[type][i] >= 0) {
						skillIds[type][i] = skillIds[type][i + 1];
					}
				}
				skillCounts[type]--;
			}
			game.learnedSkills[type][skill] = false;
		}
	}

	void showResults() {
		changePhase((byte) 15);
		resultOptions = GameCanvas.battleRewards;
		// update holds animTimer at 50 while stateTimer is below 30, so the updateResults
		// countdown actually starts from 50.
		animTimer = 40;
	}

	/**
	 * Countdown stages: at 40 a one-line win or loss panel is built, at 20 it is replaced by the
	 * reward lines when there are any, and at 0 battleFinished lets the fire key leave; from 50
	 * that is 10, 30 and 50 ticks.
	 */
	void updateResults() {
		GameCanvas.inBattle = true;
		if (resultOptions != null && animTimer == 20) {
			resultPanel = createResultPanel(resultOptions);
		}
		if (animTimer == 40) {
			String[] lines = new String[1];
			if (playerWon) {
				lines[0] = "\u6218\u6597\u80dc\u5229";
			} else {
				lines[0] = "\u6218\u6597\u5931\u8d25";
			}
			resultPanel = createResultPanel(lines);
		}
		if (animTimer > 0) {
			animTimer--;
		} else {
			animTimer = 0;
			battleFinished = true;
		}
	}

	void closeResults() {
		startCleanup();
	}

	/**
	 * Sets phase 23 directly, bypassing changePhase, so update runs runCleanup once per tick;
	 * stage 0 does nothing but advance.
	 */
	void startCleanup() {
		resetBattleSprites();
		cleanupStage = 0;
		phase = 23;
	}

	// 分步释放战斗资源
	void runCleanup() {
		if (cleanupStage == 1) {
			game.hud = null;
			if (attackEffect != null) {
				attackEffect.release();
				attackEffect = null;
			}
			if (attackEffects != null) {
				for (int i = 0; i < attackEffects.length; i++) {
					attackEffects[i].release();
				}
				attackEffects = null;
			}
			fightImage = null;
			goImage = null;
			koImage = null;
			lostImage = null;
			readyImage = null;
			winnerImage = null;
			background = null;
			resultPanel = null;
			menuPanel = null;
			skillMenu = null;
			itemMenu = null;
			menuOptionsA = null;
			tipsList = null;
			resultOptions = null;
			lastMessage = null;
			lastSound = null;
			playerGauges = null;
			enemyGauges = null;
			usableActions = null;
			for (int i = 0; i < party.length; i++) {
				party[i].release();
				if (party[i].hasEffect) {
					partyEffects[i].release();
				}
			}
			party = null;
			partyEffects = null;
			for (int i = 0; i < enemyCount; i++) {
				opponents[i].release();
				if (opponentEffects[i] != null) {
					opponentEffects[i].release();
				}
			}
			opponents = null;
			opponentEffects = null;
		} else if (cleanupStage == 2) {
			if (game.eventPending || game.eventTriggered) {
				game.eventTriggered = false;
				game.eventPending = false;
				GameActor actor = game.interpreter.findActor(game.eventKey);
				game.eventKey = null;
				// An actor in state 1 linked to the event is moved to state 4, deactivated,
				// timestamped and queued in timedActors.
				if (actor != null && actor.state == 1) {
					actor.state = 4;
					actor.active = false;
					actor.startTime = System.currentTimeMillis();
					GameCanvas.timedActors.addElement(actor);
				}
			}
			GameCanvas.cache.clear();
		} else if (cleanupStage == 3) {
			game.backLayer.dirty = true;
			game.backLayer.rebuild();
			game.playMusic(1);
			ErrorLogger.reset();
		} else if (cleanupStage == 4) {
			// A random 0 to 4 is written to a script variable before the next script loads.
			int variant = Math.abs(GameCanvas.random.nextInt() % 5);
			ScriptInterpreter.setVar("guai", variant);
			game.interpreter.setState(3);
			// A win resumes returnMap when one is set; a loss loads the end script.
			if (playerWon) {
				if (returnMap != null) {
					game.interpreter.loadScript(returnMap);
				}
			} else {
				game.interpreter.loadScript("/end.s");
			}
			returnMap = null;
			GameCanvas.inBattle = false;
			showCancelHint = false;
			battleOver = false;
			skillChance = 0;
			rewardCounter = 0;
			score = 0;
			turnCounter = 0;
			stepCount = 0;
			penalty = 0;
			rewardCounter = 0;
			waitTime = 0;
			bonus = 0;
			maxTurns = 0;
			remainingPlayers = 0;
			remainingEnemies = 0;
			playerWon = false;
			GameCanvas.screenState = 18;
		}
		cleanupStage++;
	}

	/**
	 * Returns skillCounts + 1 names, or null when skillCounts is negative; e.g. skillCounts 2
	 * gives the names of skillIds 0 to 2.
	 */
	public String[] getSkillNames(int type) {
		byte last = skillCounts[type];
		String[] names = null;
		if (last >= 0) {
			names = new String[last + 1];
			for (int i = 0; i < last + 1; i++) {
				names[i] = AttackEffectSet.skillNames[skillIds[type][i]];
			}
		}
		return names;
	}

	void openSkillMenu(int index) {
		int type = party[index].type;
		String[] names = getSkillNames(type);
		if (names != null) {
			// inBattle stays true from enterIntro until the last cleanup stage. It decides
			// whether the menu opens inside the battle, in phase 6, or on screen 12.
			if (!GameCanvas.inBattle) {
				skillMenu = new Menu(null, names, 20, 228, 4, 1, 90);
				skillMenu.setItems(null, names, 20, 228, 4, 1, 90, 2);
				game.selectedCharacter = (byte) type;
				GameCanvas.screenState = 12;
			} else {
				skillMenu = new Menu(null, names, 10, 0, 4, 1, 90);
				skillMenu.setItems(null, names, 10, 0, 4, 1, 90, 2);
				skillMenu.layout();
				GameCanvas.screenState = 15;
				changePhase((byte) 6);
			}
			skillMenu.open();
			skillMenu.active = true;
			skillMenu.highlighted = true;
		} else {
			// With no skills a caption is shown and the phase stays unchanged.
			game.interpreter.showCaption("\u65e0\u53ef\u7528\u6280\u80fd", 0, true, false);
		}
	}

	/**
	 * Same result as getSkillNames for the same type.
	 */
	public String[] listSkillNames(int type) {
		byte last = skillCounts[type];
		String[] names = null;
		if (last >= 0) {
			names = new String[last + 1];
			for (int i = 0; i < last + 1; i++) {
				names[i] = AttackEffectSet.skillNames[skillIds[type][i]];
			}
		}
		return names;
	}

	/**
	 * Builds the item menu from the available item names; the constructor gets the member's skill
	 * names, but setItems replaces them with the item labels. inBattle decides between phase 18
	 * and screen 12.
	 */
	void createItemMenu(int index) {
		game.itemCursor = 0;
		int type = party[index].type;
		String[] names = listSkillNames(type);
		byte[] items = GameCanvas.getAvailableItems();
		String[] labels = null;
		if (items != null) {
			labels = new String[items.length];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = GameCanvas.itemNames[items[i]];
			}
		}
		if (items != null) {
			if (!GameCanvas.inBattle) {
				itemMenu = new Menu(null, names, 20, 228, 4, 1, 90);
				itemMenu.setItems(null, labels, 10, 0, 4, 1, 90, 2);
				game.selectedCharacter = (byte) type;
				GameCanvas.screenState = 12;
			} else {
				itemMenu = new Menu(null, names, 10, 0, 4, 1, 90);
				itemMenu.setItems(null, labels, 10, 0, 4, 1, 90, 2);
				itemMenu.layout();
				GameCanvas.screenState = 15;
				changePhase((byte) 18);
			}
			itemMenu.open();
			itemMenu.active = true;
			itemMenu.highlighted = true;
		} else {
			game.interpreter.showCaption("\u65e0\u53ef\u7528\u7269\u54c1", 0, true, false);
		}
	}

	/**
	 * Flattens lines into display rows: null entries are dropped and any line wider than 200 px is
	 * split by wrapText.
	 */
	String[] wrapLines(String[] lines) {
		Vector vector = new Vector();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				if (GameCanvas.smallFont.stringWidth(lines[i]) > 200) {
					String[] parts = GameCanvas.wrapText(lines[i], 200);
					for (int j = 0; j < parts.length; j++) {
						vector.addElement(parts[j]);
					}
				} else {
					vector.addElement(lines[i]);
				}
			}
		}
		String[] result = new String[vector.size()];
		for (int i = 0; i < vector.size(); i++) {
			result[i] = (String) vector.elementAt(i);
		}
		return result;
	}

	/**
	 * The panel is as tall as the number of wrapped rows; active false keeps it from taking input.
	 */
	Menu createResultPanel(String[] lines) {
		String[] wrapped = wrapLines(lines);
		Menu panel = new Menu(null, wrapped, 20, 20, wrapped.length, 1, 140);
		panel.layout();
		panel.expand();
		panel.highlighted = true;
		panel.bordered = true;
		panel.active = false;
		return panel;
	}

	/**
	 * One logic tick: runs the step for the current phase, then, outside results, loading and
	 * cleanup, updates every sprite and raises animTimer.
	 */
	void update() {
		switch (phase) {
		case 0:
			if (introActive) {
				if (stateTimer < 25) {
					stateTimer++;
				} else {
					stateTimer = 0;
					introActive = false;
					skipEnabled = true;
				}
				return;
			}
			// When the battle is over, results wait for the losing side's actions to finish: the
			// opponents' done flags while the party has members, otherwise the party's.
			if (battleOver) {
				int allDone = 1;
				for (int i = 0; i < enemyCount; i++) {
					if (!opponents[i].done && remainingPlayers > 0) {
						allDone = 0;
						break;
					}
				}
				for (int i = 0; i < party.length; i++) {
					if (!party[i].done && remainingPlayers < 1) {
						allDone = 0;
						break;
					}
				}
				if (allDone == 1) {
					skipEnabled = false;
					showResults();
				}
				break;
			}
			// Party gauges are checked before opponents, so a member filling its gauge acts first
			// and the opponent loop is skipped that tick.
			for (int i = 0; i < party.length; i++) {
				EnemyTable member = party[i];
				if (!member.dead) {
					if (member.state != 0) {
						member.setAction(0);
					}
					if (firstStrike == 0) {
						playerGauges[i] += 15;
					}
					firstStrike = 0;
					if (playerGauges[i] >= 300) {
						playerGauges[i] = 300;
						activeIndex = i;
						eventIndex++;
						autoAttack();
						return;
					}
				}
			}
			for (int i = 0; i < enemyCount; i++) {
				EnemyTable monster = opponents[i];
				if (!monster.dead) {
					if (monster.state != 0) {
						monster.setAction(0);
					}
					enemyGauges[i] += 15;
					if (enemyGauges[i] >= 300) {
						enemyGauges[i] = 300;
						eventIndexB++;
						// A stunned, sleeping or retreating opponent loses its full gauge instead
						// of acting; only the first full gauge is handled per tick.
						if (!opponents[i].stunned && !opponents[i].sleeping && !opponents[i].retreating) {
							activeIndex = i;
							enemyTurn();
							break;
						}
						enemyGauges[i] = 0;
						break;
					}
				}
			}
			break;
		case 3: {
			// 我方冲向目标
			idleTicks++;
			int speed = 20;
			int movingX = 1;
			int movingY = 1;
			// Charge: x moves 20 px per tick toward a point reach px right of the target, and y by
			// a step from the slope between home slots; for slots (86, 259) and (162, 264)
			// distance is 88 and stepY is 11 * 20 / 88 = 2. Over 25 idle ticks ends the charge
			// anyway.
			int reach = opponents[targetIndex].sheet.actions[0].anchor.offsetX + party[activeIndex].sheet.actions[3].anchor.offsetX;
			if (party[activeIndex].posX > opponents[targetIndex].posX + reach + speed) {
				party[activeIndex].posX -= speed;
			} else if (party[activeIndex].posX < opponents[targetIndex].posX + reach - speed) {
				party[activeIndex].posX += speed;
			} else {
				party[activeIndex].posX = opponents[targetIndex].posX + reach;
				movingX = 0;
			}
			int distance = Math.abs(leftSlots[targetIndex][0] - rightSlots[activeIndex][0]) + 12;
			int stepY = Math.abs(leftSlots[targetIndex][1] - rightSlots[activeIndex][1] - 6) * speed / (distance == 0 ? 2 : distance);
			if (party[activeIndex].posY > opponents[targetIndex].posY + 6 + stepY) {
				party[activeIndex].posY -= stepY;
			} else if (party[activeIndex].posY < opponents[targetIndex].posY + 6 - stepY) {
				party[activeIndex].posY += stepY;
			} else {
				party[activeIndex].posY = opponents[targetIndex].posY + 6;
				movingY = 0;
			}
			if (movingX == 0 && movingY == 0 || idleTicks > 25) {
				if (criticalHit) {
					changePhase((byte) 17);
					party[activeIndex].setAction(7);
					break;
				}
				changePhase((byte) 4);
				party[activeIndex].setAction(3);
			}
			break;
		}
		case 4:
			// The strike effect is placed on the target slot and advances a frame every second
			// tick; once both it and the member's action are done the hit phase 8 begins.
			if (party[activeIndex].hasEffect) {
				if (!partyEffects[activeIndex].done) {
					partyEffects[activeIndex].posX = leftSlots[targetIndex][0];
					partyEffects[activeIndex].posY = leftSlots[targetIndex][1];
					short duration = partyEffects[activeIndex].sheet.actions[0].frameCount;
					if (partyEffects[activeIndex].frameIndex < duration - 1) {
						if (partyEffects[activeIndex].frameStep < 1) {
							partyEffects[activeIndex].frameStep++;
						} else {
							partyEffects[activeIndex].frameStep = 0;
							partyEffects[activeIndex].frameIndex++;
						}
					} else {
						partyEffects[activeIndex].done = true;
					}
				}
				if (party[activeIndex].done && partyEffects[activeIndex].done) {
					partyEffects[activeIndex].done = false;
					changePhase((byte) 8);
				}
				break;
			}
			if (party[activeIndex].done) {
				changePhase((byte) 8);
			}
			break;
		case 5: {
			// 我方返回原位
			idleTicks++;
			int speed = 20;
			if (party[activeIndex].posX <= rightSlots[activeIndex][0] - speed) {
				party[activeIndex].posX += speed;
			} else if (party[activeIndex].posX >= rightSlots[activeIndex][0] + speed) {
				party[activeIndex].posX -= speed;
			} else {
				party[activeIndex].posX = rightSlots[activeIndex][0];
			}
			// Return step: the y gap times 20 over the x gap between slots, e.g. slots (162, 264)
			// and (86, 259) give 5 * 20 / 76 = 1 px per tick.
			int stepY = Math.abs(rightSlots[activeIndex][1] - leftSlots[targetIndex][1]) * speed / (rightSlots[activeIndex][0] - leftSlots[targetIndex][0]);
			if (party[activeIndex].posY >= rightSlots[activeIndex][1] + stepY) {
				party[activeIndex].posY -= stepY;
			} else if (party[activeIndex].posY <= rightSlots[activeIndex][1] - stepY) {
				party[activeIndex].posY += stepY;
			} else {
				party[activeIndex].posY = rightSlots[activeIndex][1];
			}
			if (party[activeIndex].posX == rightSlots[activeIndex][0] && party[activeIndex].posY == rightSlots[activeIndex][1] || idleTicks > 25) {
				changePhase((byte) 0);
				playerGauges[activeIndex] = 0;
				party[activeIndex].setAction(0);
			}
			break;
		}
		case 7:
			if (animTimer <= animLimit) {
				updateAttackFrames();
				break;
			}
			finishAction(phase);
			break;
		case 8:
		case 9:
			// Hit phases last 8 ticks while drawBattle animates the knockback; then previousPhase,
			// the phase that led here, decides whether the actor returns home or the turn ends at
			// once.
			if (animTimer == 8) {
				hitSpark.frameIndex = 0;
				switch (previousPhase) {
				case 4:
					if (party[activeIndex].hasEffect) {
						changePhase((byte) 0);
						playerGauges[activeIndex] = 0;
						party[activeIndex].setAction(0);
					} else {
						changePhase((byte) 5);
						party[activeIndex].setAction(2);
					}
					if (!opponents[targetIndex].dead) {
						opponents[targetIndex].setAction(0);
						break;
					}
					opponents[targetIndex].setAction(6);
					break;
				case 7:
					party[activeIndex].setAction(0);
					if (!useSkill) {
						for (int i = 0; i < enemyCount; i++) {
							if (!opponents[i].dead) {
								opponents[i].setAction(0);
							}
						}
					}
					changePhase((byte) 0);
					playerGauges[activeIndex] = 0;
					break;
				case 11:
					if (opponents[activeIndex].hasEffect) {
						changePhase((byte) 0);
						enemyGauges[activeIndex] = 0;
						opponents[activeIndex].setAction(0);
					} else {
						changePhase((byte) 12);
						opponents[activeIndex].setAction(2);
					}
					if (party[targetIndex].dead) {
						party[targetIndex].setAction(6);
						break;
					}
					party[targetIndex].setAction(0);
					break;
				case 13:
					opponents[activeIndex].setAction(0);
					if (!useSkill) {
						if (party[targetIndex].dead) {
							party[targetIndex].setAction(6);
						} else {
							party[targetIndex].setAction(0);
						}
					}
					changePhase((byte) 0);
					enemyGauges[activeIndex] = 0;
					break;
				case 17:
					criticalHit = false;
					if (party[activeIndex].hasEffect) {
						changePhase((byte) 0);
						playerGauges[activeIndex] = 0;
						party[activeIndex].setAction(0);
					} else {
						changePhase((byte) 5);
						party[activeIndex].setAction(2);
					}
					if (!opponents[targetIndex].dead) {
						opponents[targetIndex].setAction(0);
						break;
					}
					opponents[targetIndex].setAction(6);
					break;
				default:
					break;
				}
			}
			break;
		case 10: {
			// 敌方冲向目标
			idleTicks++;
			int speed = 20;
			int movingX = 1;
			int movingY = 1;
			// Mirror of the party charge: the opponent stops reach px left of its target and 6 px
			// above it.
			int reach = opponents[activeIndex].sheet.actions[0].anchor.offsetX + party[targetIndex].sheet.actions[3].anchor.offsetX;
			if (opponents[activeIndex].posX > party[targetIndex].posX - reach + speed) {
				opponents[activeIndex].posX -= speed;
			} else if (opponents[activeIndex].posX < party[targetIndex].posX - reach - speed) {
				opponents[activeIndex].posX += speed;
			} else {
				opponents[activeIndex].posX = party[targetIndex].posX - reach;
				movingX = 0;
			}
			int distance = Math.abs(leftSlots[activeIndex][0] - rightSlots[targetIndex][0]) + 12;
			int stepY = Math.abs(leftSlots[activeIndex][1] - rightSlots[targetIndex][1] - 6) * speed / (distance == 0 ? 2 : distance);
			if (opponents[activeIndex].posY > party[targetIndex].posY - 6 + stepY) {
				opponents[activeIndex].posY -= stepY;
			} else if (opponents[activeIndex].posY < party[targetIndex].posY - 6 - stepY) {
				opponents[activeIndex].posY += stepY;
			} else {
				opponents[activeIndex].posY = party[targetIndex].posY - 6;
				movingY = 0;
			}
			if (movingX == 0 && movingY == 0 || idleTicks > 25) {
				changePhase((byte) 11);
				opponents[activeIndex].setAction(3);
			}
			break;
		}
		case 11:
			// Opponent strike in place: the effect sits on the target slot and advances every
			// second tick; an opponent with no effect sprite goes to phase 9 as soon as its action
			// is done.
			if (opponents[activeIndex].hasEffect) {
				if (opponentEffects[activeIndex] != null && !opponentEffects[activeIndex].done) {
					opponentEffects[activeIndex].posX = rightSlots[targetIndex][0];
					opponentEffects[activeIndex].posY = rightSlots[targetIndex][1];
					short duration = opponentEffects[activeIndex].sheet.actions[0].frameCount;
					if (opponentEffects[activeIndex].frameIndex < duration - 1) {
						if (opponentEffects[activeIndex].frameStep < 1) {
							opponentEffects[activeIndex].frameStep++;
						} else {
							opponentEffects[activeIndex].frameStep = 0;
							opponentEffects[activeIndex].frameIndex++;
						}
					} else {
						opponentEffects[activeIndex].done = true;
					}
				}
				if (opponents[activeIndex].done) {
					if (opponentEffects[activeIndex] == null) {
						changePhase((byte) 9);
						break;
					}
					if (opponentEffects[activeIndex].done) {
						opponentEffects[activeIndex].done = false;
						changePhase((byte) 9);
					}
				}
				break;
			}
			if (opponents[activeIndex].done) {
				changePhase((byte) 9);
			}
			break;
		case 12: {
			// 敌方返回原位
			idleTicks++;
			int speed = 20;
			if (opponents[activeIndex].posX >= leftSlots[activeIndex][0] + speed) {
				opponents[activeIndex].posX -= speed;
			} else {
				opponents[activeIndex].posX = leftSlots[activeIndex][0];
			}
			// The x gap here also subtracts the opponent's sheet spacing, so the divisor depends
			// on the sprite data.
			int stepY = Math.abs(leftSlots[activeIndex][1] - rightSlots[targetIndex][1]) * speed / (rightSlots[targetIndex][0] - leftSlots[activeIndex][0] - opponents[activeIndex].sheet.spacing);
			if (opponents[activeIndex].posY >= leftSlots[activeIndex][1] + stepY) {
				opponents[activeIndex].posY -= stepY;
			} else if (opponents[activeIndex].posY <= leftSlots[activeIndex][1] - stepY) {
				opponents[activeIndex].posY += stepY;
			} else {
				opponents[activeIndex].posY = leftSlots[activeIndex][1];
			}
			if (opponents[activeIndex].posX == leftSlots[activeIndex][0] && opponents[activeIndex].posY == leftSlots[activeIndex][1] || idleTicks > 25) {
				changePhase((byte) 0);
				enemyGauges[activeIndex] = 0;
				opponents[activeIndex].setAction(0);
			}
			break;
		}
		case 13:
			// With battleType 4 no effect sprite is built; the phase ends when the opponent's
			// action reports done.
			if (battleType == 4) {
				if (opponents[activeIndex].done) {
					finishAction(phase);
				}
				break;
			}
			if (animTimer <= animLimit) {
				updateAttackFrames();
				break;
			}
			finishAction(phase);
			break;
		case 14:
			if (game.yCounter++ > 3) {
				game.yCounter = 0;
			}
			break;
		case 15:
			if (stateTimer < 30) {
				stateTimer++;
				animTimer = 50;
				break;
			}
			updateResults();
			break;
		case 17:
			// Stat column 5 is zeroed on every tick of this phase; the effect loops its frames
			// until animTimer passes 9 and only then reports done.
			GameCanvas.characterStats[party[activeIndex].type][5] = 0;
			needsRefresh = true;
			if (party[activeIndex].hasEffect) {
				if (!partyEffects[activeIndex].done) {
					partyEffects[activeIndex].posX = leftSlots[targetIndex][0];
					partyEffects[activeIndex].posY = leftSlots[targetIndex][1] - 10;
					short duration = partyEffects[activeIndex].sheet.actions[0].frameCount;
					if (partyEffects[activeIndex].frameIndex < duration - 1) {
						if (partyEffects[activeIndex].frameStep < 1) {
							partyEffects[activeIndex].frameStep++;
						} else {
							partyEffects[activeIndex].frameStep = 0;
							partyEffects[activeIndex].frameIndex++;
						}
					} else {
						partyEffects[activeIndex].frameIndex = 0;
						if (animTimer > 9) {
							partyEffects[activeIndex].done = true;
						}
					}
				}
				if (party[activeIndex].done && partyEffects[activeIndex].done) {
					partyEffects[activeIndex].done = false;
					changePhase((byte) 8);
				}
				break;
			}
			if (party[activeIndex].done) {
				changePhase((byte) 8);
			}
			break;
		case 23:
			runCleanup();
			break;
		case 24:
			if (stateTimer < 15) {
				stateTimer++;
				break;
			}
			advanceStep(pendingCode);
			break;
		default:
			break;
		}
		// Sprite updates are skipped in results, loading and cleanup, where the arrays may be null
		// or no longer animated.
		if (phase != 15 && phase != 24 && phase != 23) {
			for (int i = 0; i < party.length; i++) {
				party[i].update();
			}
			for (int i = 0; i < enemyCount; i++) {
				opponents[i].update();
			}
			animTimer++;
		}
	}

	/**
	 * Kills every living opponent with action 6 and sets playerWon and battleOver; phase 0 then
	 * waits for their death actions before showing results.
	 */
	public void winBattle() {
		playerWon = true;
		battleOver = true;
		for (int i = 0; i < enemyCount; i++) {
			if (!opponents[i].dead) {
				opponents[i].dead = true;
				opponents[i].setAction(6);
				remainingEnemies--;
			}
		}
		changePhase((byte) 0);
	}
}
