/*
 * Runs the whole game on one canvas: a thread calls updateFrame and then repaints about every 50
 * ms, and screenState picks which update and paint branch each frame takes. Key callbacks only set
 * bits, and each frame moves the pending presses into keysPressed so a tap is seen for one frame.
 * Screens hand control back by setting screenState to 18 and the interpreter state to 3, which
 * lets stepScript go on with the running script, while menus park the script in state 4 and
 * restore the saved state on close. The static tables and counters are shared with the other
 * classes and are saved to and read from a record store in one fixed order.
 */
package unnamed;

import in.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game screen: its own loop thread, the key states, the shared tables, the map with its
 * actors, and every screen the scripts open. screenState picks the screen: 14 title, 18 map,
 * 2 hint, 10 dialog, 11 caption, 15 battle, 23 setPosition, 24/25 scrolling text, 30 a menu,
 * 31 text pages, 46 mini game, 52 challenge board, 53 lost challenge.
 */
public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Target length of one frame in milliseconds; caption timers also add this much per frame, so
	 * 30 frames count as 1500 ms.
	 */
	static final int FRAME_MS = 50;
	static final int K_UP = 1, K_DOWN = 2, K_LEFT = 4, K_RIGHT = 8, K_FIRE = 16, K_LSOFT = 32, K_RSOFT = 64;
	/**
	 * Bits of the keys down right now, set by keyPressed and cleared by keyReleased.
	 */
	static int keysHeld;
	/**
	 * Keys pressed since the previous frame, copied from keysPending at the start of each
	 * updateFrame and valid for that one frame only.
	 */
	static int keysPressed;
	/**
	 * Presses collected by keyPressed between two frames; updateFrame moves them to keysPressed
	 * and clears this.
	 */
	static int keysPending;
	// 虫子歼灭战, 赶跑, 打麻雀 and 滚粪球 move while a key is held; the other mini games count each press once
	static final int HOLD_GAMES = 1 << 6 | 1 << 9 | 1 << 11 | 1 << 14;

	// 菜单种类
	static final int MENU_TITLE = 0, MENU_MAIN = 1, MENU_FARM = 2, MENU_SEED = 3, MENU_OPTION = 4, MENU_SAVE = 5, MENU_LOAD = 6;

	static Font smallFont;
	static int fontHeight;
	static Hashtable cache = new Hashtable();
	static Random random = new Random();
	static int accentColor = 0x2a5c9a;
	static int bgColorDark = 0x10243a;
	static int bgColorLight = 0xffffff;
	static int greenColor = 0x40ff40;
	static int lineColor = 0xc8a050;
	static int orangeColor = 0xff9000;
	static int redColor = 0xff2020;
	static int panelWidth = 256;
	static int menuTop = 100;

	/**
	 * Decides which branch of updateFrame and paintScreen runs.
	 */
	static int screenState;
	/**
	 * The screen a caption or text screen covers; closeText returns to it and paintScreen draws it
	 * underneath.
	 */
	static int previousState;
	public static boolean paused;
	static boolean lockedInput;
	static boolean autoAdvance;
	static boolean autoMode;
	static boolean debugMode;
	static boolean debugMode2;
	static boolean musicOn = true;
	static int soundSetting = 1;
	static String bgm;
	static boolean inBattle;
	static boolean pendingMusicChange;
	static boolean canContinue;
	static boolean continueConfirmed;
	static int gameState;
	static int cropTypeIndex;
	static int backgroundIndex;
	static int idleTimer;
	static int textOffset;
	static String tipLine;
	static String[] tips = {"小提示：走到人物面前按确定键对话", "小提示：左软键打开菜单，可以存档", "小提示：农场的田地要先开垦才能播种",
			"小提示：挑战小游戏连胜二十场可以提升等级"};
	static String skillNotice;
	static String[] dialogLines;
	static String[] dialogTexts;
	static String[] scrollLines;
	static ScrollingText scrollText;
	static ScrollingText itemText;
	static int introPhase;
	static int introOffset;
	static int introLimit;
	static boolean isLeftAligned;
	static boolean twoPortraits;
	static String actingActor;
	static String[] storyLines = new String[0];
	static String[] battleRewards;
	static String[] statHints;
	static Menu popupMenu;

	// shared images
	static Image arrowDown;
	static Image bigDigits;
	static Image bgImage;
	static Image sunnyImage;
	static Image panelA;
	static Image panelB;
	static Image panelC;
	static AnimatedSprite animationHolder;
	static int boardIndex;

	// the party and the map actors
	static Vector sprites = new Vector();
	static GameActor player;
	static Vector partyMembers = new Vector();
	static Vector battleParty = new Vector();
	static Vector timedActors = new Vector();
	static int cameraX;
	static int cameraY;

	// 角色属性：0生命 1魔法 2攻击 3防御 4幸运 5 6最大生命 7最大魔法 8等级 9 10
	static int[][] characterStats;
	static final int[][] baseStats = {{300, 100, 30, 12, 10, 0, 300, 100, 1, 0, 0}, {280, 80, 34, 10, 8, 0, 280, 80, 1, 0, 0},
			{320, 60, 28, 16, 6, 0, 320, 60, 1, 0, 0}, {240, 140, 24, 8, 14, 0, 240, 140, 1, 0, 0}};

	// items: itemCounts counts them; itemInfo columns: life, magic, category, attack, defence, luck
	static String[] itemNames = {"面包", "清水", "全家福", "复活草", "木剑", "布衣", "幸运符"};
	static String[] itemDescs = {"恢复一名同伴60点生命", "恢复一名同伴40点魔法", "恢复全部同伴100点生命", "全部同伴恢复150点生命和50点魔法",
			"装备后攻击加5", "装备后防御加5", "装备后幸运加5"};
	static int[][] itemInfo = {{60, 0, 0, 0, 0, 0}, {0, 40, 1, 0, 0, 0}, {100, 0, 5, 0, 0, 0}, {150, 50, 7, 0, 0, 0},
			{0, 0, 9, 5, 0, 0}, {0, 0, 9, 0, 5, 0}, {0, 0, 9, 0, 0, 5}};
	static int[] itemCounts;
	static byte[] battleItems;
	static byte[][] itemSlots;
	static String[] slotPrefixes = BattleScene.heroNames;
	static String[] seedNames = {"红色种子", "黄色种子", "蓝色种子"};
	static String[] escapeMessages = {"逃跑失败！", "这场战斗无法逃跑！"};
	static int[] seedCounts;
	static int wateringCanCount;
	static int shovelCount;
	static int pesticideCount;
	static int fertilizerCount;
	static int insecticideCount;

	// farm
	static int fieldCount;
	static int fieldsUnlocked;
	static int farmLevel;
	static int[] colorHarvest;
	static int[] colorTotals;
	static int exp;
	static int farmStage;
	static boolean harvestRound;
	static int miniGameWins;
	static int miniGameLosses;

	GameMidlet midlet;
	Thread thread;
	boolean running;
	long frameStart;
	int pendingAction;

	ScriptInterpreter interpreter;
	BattleScene battle;
	MiniGamePanel miniGames;
	HelpScreen helpScreen;
	TileMap backLayer;
	CropEvent farm;
	Player music;

	String mapName;
	int mapWidth;
	int mapHeight;
	int mapKind;
	boolean layerChanged;
	boolean flashing;
	int flashTick;
	int encounterRate;
	int encounterSteps;
	boolean blockedByNpc;
	String blockerName;
	String movingActor;
	String eventKey;
	boolean eventPending;
	boolean eventTriggered;
	boolean gameOver2;
	boolean inTransit;
	int idleBase;
	int energy;
	int coins;
	int keyCount;
	int cropX;
	Vector landPlots = new Vector();
	boolean[][] learnedSkills;

	// hint, dialog and caption
	String hintText;
	AnimatedSprite loadingSprite;
	int dialogIndex;
	int subState;
	int charIndex;
	boolean isSecondPage;
	String infoText;
	Image imageA;
	Image imageB;
	Image imageC;
	Image imageD;
	int speaker;
	Menu captionPanel;
	int timeLimit;
	int elapsedTicks;
	boolean allowSkip;

	// setPosition snapshot
	int targetX;
	int targetY;
	int targetZ;
	int heroX;
	int heroY;
	byte heroDir;
	int savedCameraX;
	int savedCameraY;
	int savedMapWidth;
	int savedMapHeight;

	// menus
	Menu activeMenu;
	int menuKind;
	int menuBack;
	/**
	 * Script state to restore when a menu screen closes; 5 is the value it is reset to after each
	 * close.
	 */
	int resumeState = 5;
	String optionKey;
	String[] optionLabels;
	AnimatedSprite boardMarker;

	// battle side fields
	ScrollingText hud;
	byte itemCursor;
	boolean menuLocked;
	int menuMode;
	Menu selectedMenu;
	byte selectedCharacter;
	Object battleCache;
	boolean pageShown;
	int storyIndex;
	int visibleLines;
	int textProgress;
	int yCounter;

	/**
	 * The order matters: the tables must exist before the interpreter and battle are built, and
	 * resetGame reads the interpreter and the battle, so it has to come after both are created.
	 */
	public GameCanvas(GameMidlet midlet) {
		this.midlet = midlet;
		// Sets the shared reference as well, so code that reaches the canvas through GameMidlet
		// works even before startApp assigns it.
		GameMidlet.canvas = this;
		setFullScreenMode(true);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = smallFont.getHeight();
		initTables();
		interpreter = new ScriptInterpreter(this);
		interpreter.runScript();
		battle = new BattleScene(this);
		miniGames = new MiniGamePanel(this);
		helpScreen = new HelpScreen(this);
		backLayer = new TileMap();
		farm = new CropEvent();
		loadImages();
		resetGame(0);
		openTitle();
	}

	// 数据表
	static void initTables() {
		// Indexed by an actor's sprite id; the four name, sheet, image and speed arrays must keep
		// the same length and order.
		GameActor.labels = new String[] {"菲碧", "布莱特", "修恩", "莉莉奥", "村长", "1级红", "5级黄", "4级蓝", "2级红", "1级黄", "5级蓝", "3级红",
				"2级黄", "1级蓝", "4级红", "3级黄", "2级蓝", "5级红", "4级黄", "3级蓝", "商人", "野狗", "田鼠", "告示牌", "老农", "小孩", "星星", "村姑",
				"稻草人", "残骸"};
		GameActor.sheetNames = new String[] {"m_hero", "m_hero", "m_hero", "m_hero", "m_npc", "crop_r", "crop_y", "crop_b", "crop_r", "crop_y",
				"crop_b", "crop_r", "crop_y", "crop_b", "crop_r", "crop_y", "crop_b", "crop_r", "crop_y", "crop_b", "m_npc", "m_beast", "m_beast",
				"m_sign", "m_npc", "m_npc", "star", "m_npc", "m_sign", "ruin"};
		GameActor.imageNames = GameActor.sheetNames;
		GameActor.speeds = new byte[] {4, 4, 4, 4, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 3, 0, 2, 3, 0, 2, 0, 0};
		// Every skill row starts with column 3 at 1, column 4 at 10 + (i % 5) * 5 and column 5 at
		// 40 + i * 5; for skill 7 that gives 20 and 75.
		BattleScene.skillTable = new short[31][9];
		for (int i = 0; i < 31; i++) {
			short[] row = BattleScene.skillTable[i];
			row[3] = 1;
			row[4] = (short) (10 + i % 5 * 5);
			row[5] = (short) (40 + i * 5);
		}
		// These skill ids get 2 in column 3 instead of the default 1.
		int[] allTargets = {6, 9, 11, 16, 19, 20, 21};
		for (int i = 0; i < allTargets.length; i++) {
			BattleScene.skillTable[allTargets[i]][3] = 2;
		}
		// These skills get 3 in column 2; skill 14 then gets 4 there and skill 17 gets 1 in column
		// 8.
		int[] ownSide = {15, 16, 17, 29, 30};
		for (int i = 0; i < ownSide.length; i++) {
			BattleScene.skillTable[ownSide[i]][2] = 3;
		}
		BattleScene.skillTable[14][2] = 4;
		BattleScene.skillTable[17][8] = 1;
		MiniGamePanel.levelFlags = new int[15];
	}

	// 新游戏的初始状态，标题的开始游戏和脚本'+'共用
	void resetGame(int unused) {
		// Each character's stats are copied from baseStats, so changes during play never touch the
		// constant table.
		characterStats = new int[4][];
		for (int i = 0; i < 4; i++) {
			characterStats[i] = new int[11];
			System.arraycopy(baseStats[i], 0, characterStats[i], 0, 11);
		}
		itemCounts = new int[itemNames.length];
		itemSlots = new byte[4][3];
		seedCounts = new int[3];
		wateringCanCount = shovelCount = pesticideCount = fertilizerCount = insecticideCount = 0;
		coins = 0;
		keyCount = 0;
		landPlots.removeAllElements();
		fieldCount = 0;
		fieldsUnlocked = 0;
		farmLevel = 1;
		colorHarvest = new int[3];
		colorTotals = new int[3];
		exp = 0;
		farmStage = 0;
		miniGameWins = miniGameLosses = 0;
		CropEvent.mode = 1;
		CropEvent.choice = 0;
		MiniGamePanel.levelFlags = new int[15];
		MiniGamePanel.state = 0;
		learnedSkills = new boolean[4][31];
		// Starting skills per character; skillIds rows are padded with -1 after the known ones,
		// and skillCounts holds one less than the number of known skills, so 2 for the first
		// character.
		byte[][] known = {{0, 3, 26}, {1, 22}, {2, 15}, {15, 4}};
		battle.skillIds = new byte[4][8];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 8; j++) {
				battle.skillIds[i][j] = j < known[i].length ? known[i][j] : -1;
			}
			battle.skillCounts[i] = (byte) (known[i].length - 1);
			for (int j = 0; j < known[i].length; j++) {
				learnedSkills[i][known[i][j]] = true;
			}
		}
		for (int i = 0; i < ScriptInterpreter.varCount; i++) {
			ScriptInterpreter.varValues[i] = 0;
		}
		interpreter.notes.removeAllElements();
		interpreter.hasSnapshot = false;
		skillNotice = null;
		lockedInput = autoAdvance = debugMode = false;
		bgm = null;
		encounterRate = encounterSteps = 0;
		timedActors.removeAllElements();
		sprites.removeAllElements();
		// The player is always created fresh as sprite 0 and kept at index 0 of sprites, which
		// interact and readState rely on.
		player = new GameActor(0);
		sprites.addElement(player);
		player.width = player.sheet.frameWidth;
		player.height = player.sheet.frameHeight;
		partyMembers.removeAllElements();
		battleParty.removeAllElements();
		// Party and battle party start with the same single member.
		MenuItem hero = new MenuItem();
		partyMembers.addElement(hero);
		battleParty.addElement(hero);
	}

	/**
	 * Starts the loop thread that calls run; stop ends it by clearing running, so the loop exits
	 * after its current frame.
	 */
	public void start() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		running = false;
		stopMusic();
	}

	public void run() {
		while (running) {
			long t = System.currentTimeMillis();
			frameStart = t;
			try {
				updateFrame();
				repaint();
				serviceRepaints();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Sleeps the rest of the 50 ms frame but at least 5 ms; a frame taking 30 ms sleeps
			// 20, one taking 60 ms sleeps 5.
			long wait = FRAME_MS - (System.currentTimeMillis() - t);
			try {
				Thread.sleep(wait < 5 ? 5 : wait);
			} catch (InterruptedException e) {
			}
		}
	}

	// ---------------------------------------------------------------- keys

	protected void keyPressed(int keyCode) {
		// A press sets both the held bit and the pending bit, so a key released before the next
		// frame is still seen as pressed once.
		int bit = keyBit(keyCode);
		keysHeld |= bit;
		keysPending |= bit;
	}

	protected void keyReleased(int keyCode) {
		keysHeld &= ~keyBit(keyCode);
	}

	/**
	 * Soft key codes -6 and -7 are mapped directly; every other code goes through getGameAction,
	 * and an exception there or an unlisted action yields 0, which sets no bit.
	 */
	int keyBit(int keyCode) {
		if (keyCode == -6) {
			return K_LSOFT;
		}
		if (keyCode == -7) {
			return K_RSOFT;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		switch (action) {
			case UP :
				return K_UP;
			case DOWN :
				return K_DOWN;
			case LEFT :
				return K_LEFT;
			case RIGHT :
				return K_RIGHT;
			case FIRE :
				return K_FIRE;
			default :
				return 0;
		}
	}

	// a key tapped between two frames counts as held for one frame
	static boolean held(int bit) {
		// On the mini-game screen, stages whose bit is clear in HOLD_GAMES ignore keys still held
		// and see only fresh presses; stage 9 has its bit set, so holding a key keeps moving
		// there.
		int down = screenState == 46 && (HOLD_GAMES >> MiniGamePanel.stage & 1) == 0 ? 0 : keysHeld;
		return ((down | keysPressed) & bit) != 0;
	}

	static boolean isUpHeld() {
		return held(K_UP);
	}

	static boolean isDownHeld() {
		return held(K_DOWN);
	}

	static boolean isLeftHeld() {
		return held(K_LEFT);
	}

	static boolean isRightHeld() {
		return held(K_RIGHT);
	}

	static boolean isFireHeld() {
		return held(K_FIRE);
	}

	static boolean isRightSoftHeld() {
		return held(K_RSOFT);
	}

	static boolean isFirePressed() {
		return (keysPressed & K_FIRE) != 0;
	}

	static boolean isBackPressed() {
		return (keysPressed & K_RSOFT) != 0;
	}

	static boolean isNextPressed() {
		return (keysPressed & (K_RIGHT | K_DOWN)) != 0;
	}

	static boolean isPrevPressed() {
		return (keysPressed & (K_LEFT | K_UP)) != 0;
	}

	// ---------------------------------------------------------------- frame

	/**
	 * One frame of logic for the current screen; frameStart must already hold the frame's time.
	 */
	void updateFrame() {
		// The presses are taken before the pause check, so keys pressed while paused are dropped
		// rather than delivered on resume.
		keysPressed = keysPending;
		keysPending = 0;
		if (paused) {
			return;
		}
		// If the title screen is showing any menu other than the title menu, the title menu is
		// rebuilt.
		if (screenState == 14 && menuKind != MENU_TITLE) {
			openTitle();
		}
		switch (screenState) {
			case 14 :
				updateMenu();
				break;
			case 18 :
				// a script that ended last frame frees this frame's keys; one started now runs at once
				stepScript();
				updateMap();
				stepScript();
				break;
			case 2 :
				// Slides the hint right by 8 pixels a frame until it passes the centred position;
				// a 100-pixel hint aims at 70 and stops at 72.
				if (textOffset < (240 - smallFont.stringWidth(hintText)) / 2) {
					textOffset += 8;
				}
				// idleTimer counts frames; when it reaches zero the hint gives way to the map.
				if (--idleTimer <= 0) {
					screenState = 18;
				}
				stepScript();
				break;
			case 10 :
				updateDialog();
				break;
			case 11 :
				elapsedTicks += FRAME_MS;
				// Closes on the time limit, on fire when the panel or this caption allows
				// skipping, or with autoAdvance and no limit after 1500 ms, that is 30 frames.
				if (timeLimit > 0 && elapsedTicks >= timeLimit || (captionPanel.closable || allowSkip) && isFirePressed()
						|| autoAdvance && timeLimit <= 0 && elapsedTicks >= 1500) {
					closeText();
				}
				break;
			case 15 :
				battle.update();
				battle.handleInput();
				if (BattleScene.phase == 1 && battle.menuPanel != null && isFirePressed()) {
					battle.handleMenuChoice(battle.menuPanel.selectedIndex());
				}
				break;
			case 23 :
				// Stores the hero and camera position and map size before the jump, and
				// hasSnapshot marks that a stored position exists.
				heroX = player.posX;
				heroY = player.posY;
				heroDir = player.direction;
				savedCameraX = cameraX;
				savedCameraY = cameraY;
				savedMapWidth = mapWidth;
				savedMapHeight = mapHeight;
				interpreter.hasSnapshot = true;
				// Target coordinates are in tiles; with 16-pixel tiles a targetX of 5 puts the
				// player at x 80.
				player.posX = targetX * backLayer.tileWidth;
				player.posY = targetY * backLayer.tileHeight;
				player.direction = (byte) targetZ;
				centerCamera();
				screenState = 18;
				interpreter.setState(3);
				break;
			case 24 :
				// Closes when fire is pressed or when the next scroll step would move the text
				// fully above its start; ten lines of 20 pixels close once scrollOffset minus
				// scrollSpeed reaches -200.
				scrollText.startScrolling();
				if (isFirePressed() || scrollText.scrollOffset - scrollText.scrollSpeed <= -scrollText.lineHeight * scrollText.lines.length) {
					closeText();
				} else {
					scrollText.scroll();
				}
				break;
			case 25 :
				if (isFirePressed()) {
					closeText();
				}
				break;
			case 30 :
				updateMenu();
				break;
			case 31 :
				helpScreen.update();
				break;
			case 46 :
				miniGames.update();
				// pendingAction is cleared between the game's update and its input handling, so a
				// value set during update does not reach handleInput.
				pendingAction = 0;
				miniGames.handleInput();
				break;
			case 52 :
				updateBoard();
				break;
			case 53 :
				// Leaving the lost-challenge screen resumes the script on the map.
				if (isFirePressed()) {
					screenState = 18;
					interpreter.setState(3);
				}
				break;
		}
	}

	// 脚本在地图和提示画面上逐行执行
	void stepScript() {
		int n = 0;
		// Runs script steps only while the script is running and the map or hint is showing, at
		// most 500 per call so a script that never yields cannot freeze the frame.
		while (ScriptInterpreter.state == 3 && (screenState == 18 || screenState == 2) && n++ < 500) {
			interpreter.step();
		}
	}

	// closes a caption or text screen back to the screen it covered and resumes the script
	void closeText() {
		screenState = previousState;
		ScriptInterpreter.dialogOpen = false;
		interpreter.setState(3);
	}

	void repaintScreen() {
		repaint();
	}

	// ---------------------------------------------------------------- map

	void enterMap(String name) {
		// Loading a map drops every actor but the player and any pending timed or moving actor, so
		// scripts must add the map's actors after this.
		backLayer.load(name);
		mapName = name;
		mapWidth = backLayer.mapWidth;
		mapHeight = backLayer.mapHeight;
		sprites.removeAllElements();
		sprites.addElement(player);
		player.index = 0;
		timedActors.removeAllElements();
		movingActor = null;
		centerCamera();
	}

	void centerCamera() {
		// Puts the player's frame centre at the screen centre (120, 160) and clamps it to the map.
		cameraX = clamp(player.posX + player.sheet.frameWidth / 2 - 120, mapWidth - 240);
		cameraY = clamp(player.posY + player.sheet.frameHeight / 2 - 160, mapHeight - 320);
	}

	static int clamp(int v, int max) {
		// When the map is smaller than the screen, max is negative and half of it is returned,
		// which centres the map: a 200-pixel-wide map gives max -40 and camera x -20.
		return v > max ? (max < 0 ? max / 2 : max) : (v < 0 ? 0 : v);
	}

	/**
	 * Inside the map, off blocked tiles (checked at the feet) and clear of every visible actor
	 * that stands on the map (plots are walked over).
	 */
	boolean canMove(GameActor actor) {
		int fw = actor.sheet.frameWidth;
		int fh = actor.sheet.frameHeight;
		int x = actor.posX;
		int y = actor.posY;
		// The whole frame must stay inside the map.
		if (x < 0 || y < 0 || x + fw > backLayer.mapWidth || y + fh > backLayer.mapHeight) {
			return false;
		}
		// Probes four points: both sides at two pixels above the feet and both sides at two thirds
		// of the height; a 24 by 32 frame at (100, 50) checks x 102 and 121 at y 80 and 71.
		if (backLayer.isBlocked(x + 2, y + fh - 2) || backLayer.isBlocked(x + fw - 3, y + fh - 2)
				|| backLayer.isBlocked(x + 2, y + fh * 2 / 3) || backLayer.isBlocked(x + fw - 3, y + fh * 2 / 3)) {
			return false;
		}
		for (int i = 0; i < sprites.size(); i++) {
			GameActor other = (GameActor) sprites.elementAt(i);
			// On an actor hit it also records that an actor blocked the move and that actor's
			// label.
			if (other != actor && standing(other) && actor.collidesWithActor(other)) {
				blockedByNpc = true;
				blockerName = other.label;
				return false;
			}
		}
		return true;
	}

	/**
	 * Actors with these type codes are farm plots: drawn with their crop frame and not blocking
	 * movement or interaction.
	 */
	static boolean isPlot(GameActor a) {
		return a.typeCode == 5 || a.typeCode == 12 || a.typeCode == 14;
	}

	static boolean standing(GameActor a) {
		// State 4 and a missing sheet both mean the actor takes no part in the map.
		return a.visible && a.state != 4 && !isPlot(a) && a.sheet != null;
	}

	void updateMap() {
		// flashTick counts down frames; paintMap whitens the screen on even ticks while flashing
		// is on.
		if (flashing && --flashTick <= 0) {
			flashing = false;
		}
		if (layerChanged) {
			backLayer.needsRedraw = true;
			layerChanged = false;
		}
		updateActors();
		// During the harvest sweep only the sweep runs, so the player cannot act until it ends.
		if (farmStage == 1) {
			updateHarvestSweep();
			return;
		}
		// No player input while a script runs (state 3) or is held by a menu (state 4).
		if (ScriptInterpreter.state == 3 || ScriptInterpreter.state == 4) {
			return;
		}
		// A pending skill notice wins over every key and is shown once, then cleared.
		if (skillNotice != null) {
			String notice = skillNotice;
			skillNotice = null;
			interpreter.showCaption(notice, 0, true, false);
		} else if ((keysPressed & K_LSOFT) != 0) {
			openMainMenu();
		} else if (isFirePressed()) {
			interact();
		} else if (!lockedInput) {
			walkPlayer();
		}
	}

	void walkPlayer() {
		// Direction codes are 0 up, 1 down, 2 left, 3 right, and when several keys are held up
		// wins, then down, left, right.
		int dir = isUpHeld() ? 0 : isDownHeld() ? 1 : isLeftHeld() ? 2 : isRightHeld() ? 3 : -1;
		if (dir < 0) {
			player.currentFrame = 0;
			return;
		}
		player.direction = (byte) dir;
		player.playWalkAnim(dir);
		if (!stepActor(player, dir)) {
			return;
		}
		centerCamera();
		player.stepCount++;
		// Rolls once every encounterSteps successful steps with encounterRate percent chance; with
		// 10 and 30 the steps 10, 20, 30 and so on each start a battle 30 times in 100, and only
		// when the battle has spawn types set.
		if (encounterSteps > 0 && player.stepCount % encounterSteps == 0 && battle.spawnTypes != null
				&& Math.abs(random.nextInt() % 100) < encounterRate) {
			battle.enterIntro(0);
		}
	}

	// one step by stepSize, undone when canMove refuses it
	boolean stepActor(GameActor a, int dir) {
		// Keeps the old position so a refused step leaves the actor exactly where it was.
		int ox = a.posX;
		int oy = a.posY;
		a.moveByDirection(dir);
		if (!canMove(a)) {
			a.posX = ox;
			a.posY = oy;
			return false;
		}
		return true;
	}

	// 确定键：和面前的人物对话，或者查看脚下和面前一格的留言
	void interact() {
		int ox = player.posX;
		int oy = player.posY;
		// The player is moved one step forward only to test which actor stands in front and is put
		// back below.
		player.moveByDirection(player.direction);
		GameActor target = null;
		// Starts at 1 to skip the player at index 0; the first matching actor in list order wins.
		for (int i = 1; i < sprites.size() && target == null; i++) {
			GameActor a = (GameActor) sprites.elementAt(i);
			if (standing(a) && a.tooltip != null && player.collidesWithActor(a)) {
				target = a;
			}
		}
		player.posX = ox;
		player.posY = oy;
		if (target != null) {
			// The actor turns to face the player before its script starts.
			target.setFacing(target.oppositeDirection(player.direction));
			interpreter.loadScript(target.tooltip);
			return;
		}
		int tx = tileX(player);
		int ty = tileY(player);
		String note = interpreter.getNote(tx, ty);
		if (note == null) {
			int d = player.direction;
			// Looks one tile ahead: left is x - 1, right x + 1, up y - 1, down y + 1.
			note = interpreter.getNote(tx + (d == 2 ? -1 : d == 3 ? 1 : 0), ty + (d == 0 ? -1 : d == 1 ? 1 : 0));
		}
		if (note != null) {
			interpreter.showCaption(note, 0, true, false);
		}
	}

	// the tile under the actor's centre
	int tileX(GameActor a) {
		// Integer division floors, so a centre at x 47 with 16-pixel tiles is tile 2.
		return (a.posX + a.sheet.frameWidth / 2) / backLayer.tileWidth;
	}

	int tileY(GameActor a) {
		return (a.posY + a.sheet.frameHeight / 2) / backLayer.tileHeight;
	}

	// ',' moves the player one pixel per call, wrapping at the map edge
	void growCharacter(int dir) {
		player.direction = (byte) dir;
		player.moveByStep(dir);
		centerCamera();
	}

	void updateActors() {
		for (int i = 0; i < sprites.size(); i++) {
			GameActor a = (GameActor) sprites.elementAt(i);
			if (a.state == 4 || a.sheet == null) {
				continue;
			}
			if (isPlot(a)) {
				// Plots only loop action 0 and never move.
				a.playAction(0);
			} else if (a.selected) {
				// 'G': play the action repeatCount times
				byte before = a.currentFrame;
				a.playNamedAction(a.currentAction);
				if (a.currentFrame == 0 && before == a.sheet.actions[a.currentAction].frameCount - 1 && --a.repeatCount <= 0) {
					a.selected = false;
					// If the script is waiting on this actor's action, it resumes.
					if (a.label.equals(actingActor)) {
						actingActor = null;
						interpreter.setState(3);
					}
				}
			} else if (a.active && a.enabled) {
				// Patrol: walks in moveDirection and turns to the opposite direction every
				// duration frames.
				a.direction = (byte) a.moveDirection;
				a.moveByDirection(a.moveDirection);
				a.playWalkAnim(a.moveDirection);
				if (++a.cooldown >= a.duration) {
					a.moveDirection = a.oppositeDirection(a.moveDirection);
					a.cooldown = 0;
				}
			} else if (a.active) {
				// Scripted walk: moves one step per frame for duration frames, then stops on frame
				// 0; the camera follows when it is the player.
				if (a.duration > 0) {
					a.direction = (byte) a.moveDirection;
					a.moveByDirection(a.moveDirection);
					a.playWalkAnim(a.moveDirection);
					a.duration--;
					if (a == player) {
						centerCamera();
					}
				} else {
					a.active = false;
					a.currentFrame = 0;
				}
			} else if (a.typeCode == 1 || a.typeCode == 6 || a.typeCode == 9 || a.typeCode == 10) {
				// A battle start ends this frame's actor pass at once, also skipping the
				// moving-actor and timed-actor checks below.
				if (wander(a)) {
					return;
				}
			}
		}
		// The script waiting on a named mover resumes once that actor is gone or has stopped.
		if (movingActor != null) {
			GameActor mover = interpreter.findActor(movingActor);
			if (mover == null || !mover.active) {
				movingActor = null;
				interpreter.setState(3);
			}
		}
		// Walks backwards so removing an entry does not skip the next one; after 8000 ms an actor
		// is reset to state 0 at its bounds origin.
		for (int i = timedActors.size() - 1; i >= 0; i--) {
			GameActor a = (GameActor) timedActors.elementAt(i);
			if (frameStart - a.startTime > 8000) {
				a.state = 0;
				a.posX = a.boundsX;
				a.posY = a.boundsY;
				timedActors.removeElementAt(i);
			}
		}
	}

	/**
	 * Zone actors walk about and turn back when out of range; 6, 9 and 10 come for the player in
	 * their zone and start a battle on touch. Returns true when a battle starts.
	 */
	boolean wander(GameActor a) {
		// Type 1 only wanders; 6, 9 and 10 chase the player inside their zone.
		boolean chaser = a.typeCode != 1;
		if (chaser && a.visible && a.collidesWithZone(player)) {
			a.state = 1;
			// Touch starts a battle only when the battle has spawn types and no script is running;
			// eventKey and eventPending remember which actor started it.
			if (a.collidesWithActor(player) && battle.spawnTypes != null && ScriptInterpreter.state != 3) {
				eventKey = a.label;
				eventPending = true;
				battle.enterIntro(0);
				return true;
			}
			int d = a.directionToward(player.posX, player.posY, a.direction);
			a.direction = (byte) d;
			a.playWalkAnim(d);
			a.moveByDirection(d);
			return false;
		}
		a.state = 0;
		// Every 20 to 39 frames the actor picks a random direction and walks 8 steps; stepCount is
		// reused here as that step countdown.
		if (--a.tickCounter <= 0) {
			a.tickCounter = 20 + Math.abs(random.nextInt() % 20);
			a.direction = (byte) Math.abs(random.nextInt() % 4);
			a.stepCount = 8;
		}
		if (a.stepCount > 0) {
			a.stepCount--;
			// An actor out of its range heads back toward its bounds origin instead of its random
			// direction.
			int d = a.isOutOfRange() ? a.directionToward(a.boundsX, a.boundsY, a.direction) : a.direction;
			a.direction = (byte) d;
			a.playWalkAnim(d);
			stepActor(a, d);
		}
		return false;
	}

	// ---------------------------------------------------------------- dialog

	void updateDialog() {
		// A page is up to three lines; total is the number of characters on it.
		int end = Math.min(dialogIndex + 3, dialogLines.length);
		int total = 0;
		for (int i = dialogIndex; i < end; i++) {
			total += dialogLines[i].length();
		}
		if (charIndex < total) {
			// Reveals two characters per frame, or the whole page on fire; lines of 10, 8 and 6
			// characters take 12 frames.
			charIndex = isFirePressed() ? total : charIndex + 2;
			return;
		}
		subState++;
		// With autoAdvance a full page turns by itself after 30 frames.
		if (isFirePressed() || autoAdvance && subState > 30) {
			dialogIndex += 3;
			charIndex = 0;
			subState = 0;
			isSecondPage = true;
			// After the last page the dialog closes to the map and the script resumes.
			if (dialogIndex >= dialogLines.length) {
				twoPortraits = false;
				screenState = 18;
				interpreter.setState(3);
			}
		}
	}

	// ---------------------------------------------------------------- menus

	void holdScript() {
		// A second menu opened over a held script keeps the first saved state instead of
		// overwriting it with 4.
		if (ScriptInterpreter.state != 4) {
			resumeState = ScriptInterpreter.state;
			interpreter.setState(4);
		}
	}

	// 关闭菜单类画面，回到地图并恢复脚本
	void closeScreen() {
		screenState = 18;
		interpreter.setState(resumeState);
		resumeState = 5;
	}

	void openMenu(int kind, String title, String[] items) {
		// The title and load menus leave the script state alone.
		if (kind != MENU_TITLE && kind != MENU_LOAD) {
			holdScript();
		}
		// menuBack keeps the screen drawn behind the menu; opening from another menu or a caption
		// keeps the earlier backdrop.
		if (screenState != 30 && screenState != 11) {
			menuBack = screenState;
		}
		menuKind = kind;
		// Shows at most 10 rows and is centred vertically after layout gives its height.
		activeMenu = new Menu(title, items, 40, 0, Math.min(items.length, 10), 1, 160);
		activeMenu.layout();
		activeMenu.y = (320 - activeMenu.height) / 2;
		activeMenu.open();
		screenState = kind == MENU_TITLE ? 14 : 30;
	}

	void openTitle() {
		// Puts the script into state 5 and stops music before showing the title.
		interpreter.setState(5);
		stopMusic();
		openMenu(MENU_TITLE, null, new String[] {"开始游戏", "继续游戏", soundSetting > 0 ? "声音：开" : "声音：关", "退出"});
	}

	void openMainMenu() {
		openMenu(MENU_MAIN, "菜单", new String[] {"状态", "存档", "帮助", "返回标题", "继续"});
	}

	void openFarmMenu() {
		openMenu(MENU_FARM, "农场  铁铲" + shovelCount, new String[] {"开垦", "播种", "照料", "挑战", "治理", "收获", "离开"});
	}

	void showNameMenu() {
		openMenu(MENU_OPTION, null, optionLabels);
	}

	void showSaveSlots() {
		openMenu(MENU_SAVE, "存档", slotLabels());
	}

	void showResults() {
		helpScreen.show("成绩", new String[] {"经验：" + exp + "\n农场等级：" + farmLevel + "\n红色作物：" + colorTotals[0] + "\n黄色作物："
				+ colorTotals[1] + "\n蓝色作物：" + colorTotals[2] + "\n小游戏胜：" + miniGameWins + "\n小游戏负：" + miniGameLosses + "\n金钱："
				+ coins});
	}

	void updateMenu() {
		activeMenu.updateSelection();
		int choice = activeMenu.selectedIndex();
		if (isFirePressed()) {
			menuChoice(menuKind, choice);
		} else if (isBackPressed()) {
			// Back returns from load to the title and from seeds to the farm menu; the title and
			// option menus ignore it, so an option must be chosen.
			if (menuKind == MENU_LOAD) {
				openTitle();
			} else if (menuKind == MENU_SEED) {
				openFarmMenu();
			} else if (menuKind != MENU_TITLE && menuKind != MENU_OPTION) {
				closeScreen();
			}
		}
	}

	void menuChoice(int kind, int choice) {
		switch (kind) {
			case MENU_TITLE :
				if (choice == 0) {
					// New game: everything is reset before the start script loads.
					resetGame(0);
					screenState = 18;
					interpreter.loadScript("/start.s");
				} else if (choice == 1) {
					openMenu(MENU_LOAD, "继续游戏", slotLabels());
				} else if (choice == 2) {
					soundSetting = soundSetting > 0 ? 0 : 1;
					// The label is changed in place so the menu need not be rebuilt.
					activeMenu.items[2] = soundSetting > 0 ? "声音：开" : "声音：关";
				} else if (midlet != null) {
					midlet.exit();
				}
				break;
			case MENU_MAIN :
				if (choice == 0) {
					helpScreen.show("状态", new String[] {statusText()});
				} else if (choice == 1) {
					showSaveSlots();
				} else if (choice == 2) {
					helpScreen.fromPage = 0;
					helpScreen.toPage = -1;
					helpScreen.open();
				} else if (choice == 3) {
					openTitle();
				} else {
					closeScreen();
				}
				break;
			case MENU_FARM :
				farmChoice(choice);
				break;
			case MENU_SEED :
				plant(choice);
				break;
			case MENU_OPTION :
				// Stores the chosen row index in the script variable named by optionKey.
				ScriptInterpreter.setVar(optionKey, choice);
				closeScreen();
				break;
			case MENU_SAVE :
				saveGame(choice);
				closeScreen();
				interpreter.showCaption("存档成功", 1000, true, false);
				break;
			case MENU_LOAD :
				if (!loadGame(choice)) {
					interpreter.showCaption("这个存档是空的", 1000, true, false);
				}
				break;
		}
	}

	String statusText() {
		StringBuffer sb = new StringBuffer();
		String[] hints = buildStatHints();
		for (int i = 0; i < hints.length; i++) {
			sb.append(hints[i]).append('\n');
		}
		sb.append("金钱：" + coins + "  钥匙：" + keyCount + "\n水壶" + wateringCanCount + " 铁铲" + shovelCount + " 除草剂" + pesticideCount + " 肥料"
				+ fertilizerCount + " 杀虫剂" + insecticideCount + "\n种子：红" + seedCounts[0] + " 黄" + seedCounts[1] + " 蓝" + seedCounts[2]);
		// getAvailableItems returns null when nothing is held, which the loop test allows for.
		byte[] items = getAvailableItems();
		for (int i = 0; items != null && i < items.length; i++) {
			sb.append(i == 0 ? "\n道具：" : " ").append(itemNames[items[i]] + itemCounts[items[i]]);
		}
		return sb.toString();
	}

	/** The party's status lines, one per member. */
	static String[] buildStatHints() {
		statHints = new String[partyMembers.size()];
		for (int i = 0; i < statHints.length; i++) {
			int t = ((MenuItem) partyMembers.elementAt(i)).itemId;
			int[] s = characterStats[t];
			// Uses stats 0 and 6 for life, 1 and 7 for magic, 8 for level, 2 attack and 3 defence.
			statHints[i] = BattleScene.heroNames[t] + " Lv" + s[8] + " 生命" + s[0] + "/" + s[6] + " 魔法" + s[1] + "/" + s[7] + " 攻" + s[2]
					+ " 防" + s[3];
		}
		return statHints;
	}

	static void chooseRandomTitle() {
		tipLine = tips[Math.abs(random.nextInt() % tips.length)];
	}

	// ---------------------------------------------------------------- items

	static byte[] getAvailableItems() {
		int[] held = indexesAbove0(itemCounts);
		if (held.length == 0) {
			// null, not an empty array, signals that no item is held.
			return null;
		}
		byte[] ids = new byte[held.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = (byte) held[i];
		}
		return ids;
	}

	static int getItemInfo(byte item, int col) {
		return itemInfo[item][col];
	}

	// 使用一个道具：恢复生命和魔法，不超过上限
	void useItem(int type, byte item) {
		if (itemCounts[item] <= 0) {
			return;
		}
		int[] s = characterStats[type];
		// Life and magic are capped at their maximums, stats 6 and 7; at 270 of 300 life, bread's
		// 60 gives 300, and the item is used up either way.
		s[0] = Math.min(s[6], s[0] + itemInfo[item][0]);
		s[1] = Math.min(s[7], s[1] + itemInfo[item][1]);
		itemCounts[item]--;
	}

	/**
	 * sign is +1 to put an item on and -1 to take it off; item columns 3 to 5 add to stats 2 to 4,
	 * so the wooden sword gives +5 attack.
	 */
	static void applyItemEffect(int kind, int item, int sign) {
		characterStats[kind][2] += sign * itemInfo[item][3];
		characterStats[kind][3] += sign * itemInfo[item][4];
		characterStats[kind][4] += sign * itemInfo[item][5];
	}

	// ---------------------------------------------------------------- farm

	void refreshFarm() {
		farm.removeExpired();
		farm.removeByName("星星");
		farm.removeByName("星星1");
		farm.removeByName("残骸");
		CropEvent.refreshEvents();
	}

	/**
	 * Kind 0 is an empty plot; 1 to 3 are the planted seed colours.
	 */
	int plotsOfKind(int kind) {
		int n = 0;
		for (int i = 0; i < landPlots.size(); i++) {
			if (((CropEvent) landPlots.elementAt(i)).kind == kind) {
				n++;
			}
		}
		return n;
	}

	void farmChoice(int choice) {
		switch (choice) {
			case 0 :
				reclaim();
				break;
			case 1 :
				openMenu(MENU_SEED, "播种", new String[] {"红色种子 " + seedCounts[0], "黄色种子 " + seedCounts[1], "蓝色种子 " + seedCounts[2]});
				break;
			case 2 :
				// Care needs at least one planted plot and no unsolved trouble (mode 2).
				if (landPlots.size() - plotsOfKind(0) == 0) {
					farmCaption("田里还没有种东西");
				} else if (CropEvent.mode == 2) {
					farmCaption("田地" + CropEvent.eventNames[CropEvent.choice - 1] + "，先治理吧");
				} else if (startRound(false)) {
					// A started care round puts the farm into mode 2 until cure resets it to 1.
					CropEvent.mode = 2;
					refreshFarm();
				}
				break;
			case 3 :
				// The challenge is opened through the script command '`'.
				interpreter.executeCommand("`");
				break;
			case 4 :
				cure();
				break;
			case 5 :
				if (landPlots.size() - plotsOfKind(0) == 0) {
					farmCaption("没有可以收获的作物");
				} else if (CropEvent.mode == 2) {
					farmCaption("田地" + CropEvent.eventNames[CropEvent.choice - 1] + "，先治理吧");
				} else {
					for (int c = 0; c < 3; c++) {
						// Each planted plot yields farmLevel crops of its colour; 3 red plots at
						// level 2 give 6 red.
						colorHarvest[c] = plotsOfKind(c + 1) * farmLevel;
					}
					startRound(true);
				}
				break;
			default :
				closeScreen();
		}
	}

	void farmCaption(String text) {
		interpreter.showCaption(text, 0, true, false);
	}

	void reclaim() {
		if (shovelCount <= 0) {
			farmCaption("没有铁铲");
			return;
		}
		// When every field is already a plot, one unlocked field is turned into a new field, up to
		// 20 fields.
		if (landPlots.size() >= fieldCount) {
			if (fieldsUnlocked <= 0 || fieldCount >= 20) {
				farmCaption("没有可以开垦的田地");
				return;
			}
			fieldsUnlocked--;
			fieldCount++;
			CropEvent.fillEmptySlots();
		}
		// The farm menu is reopened so its title shows the new shovel count.
		shovelCount--;
		openFarmMenu();
		landPlots.addElement(new CropEvent(0));
		farm.renameStarItems();
		refreshFarm();
		farmCaption("开垦了一块田地");
	}

	void plant(int color) {
		// Reopens the farm menu first, replacing the seed menu, so its captions appear over the
		// farm menu.
		openFarmMenu();
		int empty = -1;
		for (int i = 0; i < landPlots.size() && empty < 0; i++) {
			if (((CropEvent) landPlots.elementAt(i)).kind == 0) {
				empty = i;
			}
		}
		if (seedCounts[color] <= 0) {
			farmCaption("没有" + seedNames[color]);
		} else if (empty < 0) {
			farmCaption("没有开垦好的空地");
		} else {
			seedCounts[color]--;
			((CropEvent) landPlots.elementAt(empty)).kind = color + 1;
			refreshFarm();
			farmCaption("种下了" + seedNames[color]);
		}
	}

	// 干旱用水壶，贫瘠用肥料，害虫用杀虫剂，杂草用除草剂
	void cure() {
		int trouble = CropEvent.choice;
		if (trouble == 0) {
			farmCaption("田地很好，不用治理");
			return;
		}
		// Trouble 1 to 4 selects the tool in this order; the array holds copies of the counts, so
		// the matching counter is decremented by the branches below.
		int[] tools = {wateringCanCount, fertilizerCount, insecticideCount, pesticideCount};
		String[] toolNames = {"水壶", "肥料", "杀虫剂", "除草剂"};
		if (tools[trouble - 1] <= 0) {
			farmCaption("没有" + toolNames[trouble - 1]);
			return;
		}
		if (trouble == 1) {
			wateringCanCount--;
		} else if (trouble == 2) {
			fertilizerCount--;
		} else if (trouble == 3) {
			insecticideCount--;
		} else {
			pesticideCount--;
		}
		// Choice 0 and mode 1 mark the farm as untroubled again.
		CropEvent.choice = 0;
		CropEvent.mode = 1;
		refreshFarm();
		farmCaption("用" + toolNames[trouble - 1] + "治理好了田地");
	}

	/**
	 * A round of farmLevel games; refused when fewer games are unlocked, which setupRound
	 * would wait for for ever.
	 */
	boolean startRound(boolean harvest) {
		if (unlockedGames().length < farmLevel) {
			farmCaption("会玩的小游戏还不够" + farmLevel + "个");
			return false;
		}
		harvestRound = harvest;
		MiniGamePanel.state = 0;
		miniGames.setupRound();
		return true;
	}

	// 收获：扫过田地，作物计入总数，田地清空
	void updateHarvestSweep() {
		// The sweep bar moves 8 pixels a frame, so it crosses the 240-pixel screen in 30 frames.
		cropX += 8;
		if (cropX < 240) {
			return;
		}
		farmStage = 0;
		StringBuffer sb = new StringBuffer("收获了");
		for (int c = 0; c < 3; c++) {
			colorTotals[c] += colorHarvest[c];
			// The first two characters of a seed name are its colour word.
			sb.append(" " + seedNames[c].substring(0, 2) + colorHarvest[c]);
			colorHarvest[c] = 0;
		}
		// Harvest empties every plot but keeps the plots themselves.
		for (int i = 0; i < landPlots.size(); i++) {
			((CropEvent) landPlots.elementAt(i)).kind = 0;
		}
		refreshFarm();
		closeScreen();
		interpreter.showCaption(sb.toString(), 0, true, false);
	}

	void updateBoard() {
		int[] games = unlockedGames();
		// Prev and next move the cursor within the unlocked games without wrapping.
		if (isPrevPressed() && boardIndex > 0) {
			boardIndex--;
		} else if (isNextPressed() && boardIndex < games.length - 1) {
			boardIndex++;
		}
		if (isFirePressed() && games.length > 0) {
			// Fire starts the chosen stage in challenge state 1 with a fresh win streak.
			MiniGamePanel.state = 1;
			MiniGamePanel.stage = games[boardIndex];
			MiniGamePanel.winStreak = 0;
			miniGames.loadStage();
		} else if (isBackPressed()) {
			screenState = 18;
			interpreter.setState(3);
		}
	}

	// the games played so far, by stage
	static int[] unlockedGames() {
		return indexesAbove0(MiniGamePanel.levelFlags);
	}

	/**
	 * Two passes: count the positive entries, then fill their indexes; {0, 2, 0, 1} gives {1, 3}.
	 */
	static int[] indexesAbove0(int[] counts) {
		int n = 0;
		for (int i = 0; i < counts.length; i++) {
			n += counts[i] > 0 ? 1 : 0;
		}
		int[] ids = new int[n];
		for (int i = 0, j = 0; i < counts.length; i++) {
			if (counts[i] > 0) {
				ids[j++] = i;
			}
		}
		return ids;
	}

	// ---------------------------------------------------------------- saving

	String[] slotLabels() {
		String[] labels = new String[3];
		for (int i = 0; i < 3; i++) {
			// Each slot is read in full only to tell empty from used.
			byte[] data = readSlot(i);
			labels[i] = "存档" + (i + 1) + (data == null ? "：空" : "：已存");
		}
		return labels;
	}

	static byte[] readSlot(int slot) {
		try {
			// Slot n lives in the record store named "save" plus n; opening with create true makes
			// an empty store for an unused slot, whose first record would have id 1.
			RecordStore rs = RecordStore.openRecordStore("save" + slot, true);
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	void saveGame(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			writeState(out);
			out.close();
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("save" + slot, true);
			// The save is always record 1, replaced if it exists and added otherwise.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	boolean loadGame(int slot) {
		byte[] data = readSlot(slot);
		if (data == null) {
			return false;
		}
		try {
			// Resetting first gives every field the save does not hold its new-game value.
			resetGame(0);
			readState(new DataInputStream(new ByteArrayInputStream(data)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// After a load the script is in state 5, the map shows and the map's music (kind 1) plays.
		interpreter.setState(5);
		resumeState = 5;
		screenState = 18;
		playMusic(1);
		return true;
	}

	/**
	 * Length as a short, then each int; readInts reads the same layout back.
	 */
	static void writeInts(DataOutputStream out, int[] a) throws Exception {
		out.writeShort(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}

	static int[] readInts(DataInputStream in) throws Exception {
		int[] a = new int[in.readShort()];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readInt();
		}
		return a;
	}

	static void writeText(DataOutputStream out, String s) throws Exception {
		// null is written as an empty string and readText turns an empty string back into null, so
		// both load as null.
		out.writeUTF(s == null ? "" : s);
	}

	static String readText(DataInputStream in) throws Exception {
		String s = in.readUTF();
		return s.length() == 0 ? null : s;
	}

	/**
	 * The write order here is the file format; readState must read the same fields in the same
	 * order.
	 */
	void writeState(DataOutputStream out) throws Exception {
		writeInts(out, ScriptInterpreter.varValues);
		writeText(out, mapName);
		out.writeInt(mapKind);
		out.writeInt(backLayer.layerMode);
		for (int i = 0; i < backLayer.blocked.length; i++) {
			out.writeBoolean(backLayer.blocked[i]);
		}
		writeText(out, bgm);
		out.writeShort(sprites.size());
		for (int i = 0; i < sprites.size(); i++) {
			GameActor a = (GameActor) sprites.elementAt(i);
			writeText(out, a.label);
			// Nine ints per actor, read back by index in readState.
			writeInts(out, new int[] {a.spriteId, a.posX, a.posY, a.direction, a.typeCode, a.boundsX, a.boundsY, a.health, a.visible ? 1 : 0});
			writeText(out, a.tooltip);
		}
		// Layout: the party size, the party ids, then the battle party ids; party {0, 2} with
		// battle party {0} is written as {2, 0, 2, 0}.
		int[] party = new int[partyMembers.size() + battleParty.size() + 1];
		party[0] = partyMembers.size();
		for (int i = 0; i < partyMembers.size(); i++) {
			party[i + 1] = ((MenuItem) partyMembers.elementAt(i)).itemId;
		}
		for (int i = 0; i < battleParty.size(); i++) {
			party[partyMembers.size() + i + 1] = ((MenuItem) battleParty.elementAt(i)).itemId;
		}
		writeInts(out, party);
		for (int i = 0; i < 4; i++) {
			writeInts(out, characterStats[i]);
			for (int j = 0; j < 3; j++) {
				out.writeByte(itemSlots[i][j]);
			}
			for (int j = 0; j < 8; j++) {
				out.writeByte(battle.skillIds[i][j]);
			}
			out.writeByte(battle.skillCounts[i]);
			for (int j = 0; j < 31; j++) {
				out.writeBoolean(learnedSkills[i][j]);
			}
		}
		writeInts(out, itemCounts);
		writeInts(out, seedCounts);
		int[] plots = new int[landPlots.size()];
		for (int i = 0; i < plots.length; i++) {
			plots[i] = ((CropEvent) landPlots.elementAt(i)).kind;
		}
		writeInts(out, plots);
		// Seventeen counters in a fixed order, unpacked by position in readState.
		writeInts(out, new int[] {wateringCanCount, shovelCount, pesticideCount, fertilizerCount, insecticideCount, coins, keyCount, fieldCount,
				fieldsUnlocked, farmLevel, exp, miniGameWins, miniGameLosses, CropEvent.mode, CropEvent.choice, encounterRate, encounterSteps});
		writeInts(out, colorTotals);
		writeInts(out, MiniGamePanel.levelFlags);
		Vector notes = interpreter.notes;
		out.writeShort(notes.size());
		for (int i = 0; i < notes.size(); i++) {
			Note n = (Note) notes.elementAt(i);
			out.writeInt(n.x);
			out.writeInt(n.y);
			out.writeUTF(n.text);
		}
	}

	void readState(DataInputStream in) throws Exception {
		int[] vars = readInts(in);
		// Copies only as many variables as both sides have, so a save with a different variable
		// count still loads.
		System.arraycopy(vars, 0, ScriptInterpreter.varValues, 0, Math.min(vars.length, ScriptInterpreter.varValues.length));
		String map = readText(in);
		// The map is loaded before its blocked tiles are read, so the stored flags overwrite what
		// the load set; the array length must match the one written.
		if (map != null) {
			enterMap(map);
		}
		mapKind = in.readInt();
		backLayer.layerMode = in.readInt();
		for (int i = 0; i < backLayer.blocked.length; i++) {
			backLayer.blocked[i] = in.readBoolean();
		}
		bgm = readText(in);
		sprites.removeAllElements();
		int count = in.readShort();
		for (int i = 0; i < count; i++) {
			String label = readText(in);
			int[] f = readInts(in);
			// Actor 0 reuses the existing player object, reloading its sheet only when the stored
			// sprite id differs.
			GameActor a = i == 0 ? player : new GameActor(f[0]);
			if (i == 0 && f[0] != player.spriteId) {
				player.spriteId = f[0];
				player.load(GameActor.sheetNames[f[0]], GameActor.imageNames[f[0]], null);
			}
			a.label = label;
			a.posX = f[1];
			a.posY = f[2];
			a.direction = (byte) f[3];
			a.typeCode = (byte) f[4];
			a.boundsX = f[5];
			a.boundsY = f[6];
			a.health = f[7];
			a.visible = f[8] != 0;
			a.tooltip = readText(in);
			a.index = i;
			sprites.addElement(a);
		}
		int[] party = readInts(in);
		partyMembers.removeAllElements();
		battleParty.removeAllElements();
		for (int i = 1; i < party.length; i++) {
			MenuItem m = new MenuItem();
			m.itemId = party[i];
			(i <= party[0] ? partyMembers : battleParty).addElement(m);
		}
		for (int i = 0; i < 4; i++) {
			characterStats[i] = readInts(in);
			for (int j = 0; j < 3; j++) {
				itemSlots[i][j] = in.readByte();
			}
			for (int j = 0; j < 8; j++) {
				battle.skillIds[i][j] = in.readByte();
			}
			battle.skillCounts[i] = in.readByte();
			for (int j = 0; j < 31; j++) {
				learnedSkills[i][j] = in.readBoolean();
			}
		}
		itemCounts = readInts(in);
		seedCounts = readInts(in);
		int[] plots = readInts(in);
		landPlots.removeAllElements();
		for (int i = 0; i < plots.length; i++) {
			landPlots.addElement(new CropEvent(plots[i]));
		}
		int[] v = readInts(in);
		wateringCanCount = v[0];
		shovelCount = v[1];
		pesticideCount = v[2];
		fertilizerCount = v[3];
		insecticideCount = v[4];
		coins = v[5];
		keyCount = v[6];
		fieldCount = v[7];
		fieldsUnlocked = v[8];
		farmLevel = v[9];
		exp = v[10];
		miniGameWins = v[11];
		miniGameLosses = v[12];
		CropEvent.mode = v[13];
		CropEvent.choice = v[14];
		encounterRate = v[15];
		encounterSteps = v[16];
		colorTotals = readInts(in);
		MiniGamePanel.levelFlags = readInts(in);
		int notes = in.readShort();
		for (int i = 0; i < notes; i++) {
			// resetGame cleared the notes, so each saved note is added back once.
			interpreter.setNote(in.readInt(), in.readInt(), in.readUTF());
		}
		centerCamera();
	}

	// ---------------------------------------------------------------- music and images

	void playMusic(int kind) {
		stopMusic();
		// Kind 2 plays the battle tune; any other kind plays the map's bgm.
		String name = kind == 2 ? "battle" : bgm;
		if (soundSetting <= 0 || !musicOn || name == null) {
			return;
		}
		try {
			music = Manager.createPlayer(getClass().getResourceAsStream("/music/" + name + ".mid"), "audio/midi");
			// A loop count of -1 repeats without end; any failure leaves music null.
			music.setLoopCount(-1);
			music.start();
		} catch (Throwable e) {
			e.printStackTrace();
			music = null;
		}
	}

	void stopMusic() {
		if (music != null) {
			try {
				music.close();
			} catch (Throwable e) {
			}
			music = null;
		}
	}

	// 载入共用图片
	void loadImages() {
		arrowDown = loadImage("arrow", 1, null);
		if (animationHolder == null) {
			animationHolder = new AnimatedSprite(0);
			animationHolder.load("loading", "loading", null);
		}
	}

	static Image loadImage(String name, int folder, String[] unused) {
		// Images live at /img/<folder>/<name>.png; a missing one prints a line and returns null.
		String path = "/img/" + folder + "/" + name + ".png";
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("image " + path + " " + e);
			return null;
		}
	}

	/** Splits text into lines no wider than width, also at "\n". */
	static String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		if (text == null) {
			text = "";
		}
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			// Breaks before the character that would overflow, so a line always keeps at least one
			// character even if it alone is too wide.
			if (line.length() > 0 && smallFont.stringWidth(line.toString() + c) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			line.append(c);
		}
		// The last line is always added, so empty or null text gives one empty line.
		lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// ---------------------------------------------------------------- drawing helpers

	static void drawHeaderFrame(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, 240, 320);
		g.setColor(bgColorDark);
		g.fillRect(x, y, w, h);
		g.setColor(lineColor);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
	}

	static void drawClippedImage(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
		ImageLoader.drawRegion(g, img, sx, sy, w, h, 0, x, y);
	}

	// 用十个数字的图片画数字，负数画成0
	static void drawNumber(Graphics g, Image digits, int value, int x, int y, int gap) {
		if (digits == null) {
			return;
		}
		String s = String.valueOf(value < 0 ? 0 : value);
		// The digit image holds ten equal cells; in a 120-pixel strip each cell is 12 wide and '7'
		// starts at x 84.
		int w = digits.getWidth() / 10;
		for (int i = 0; i < s.length(); i++) {
			ImageLoader.drawRegion(g, digits, (s.charAt(i) - '0') * w, 0, w, digits.getHeight(), 0, x + i * (w + gap), y);
		}
	}

	static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outline, Font font) {
		g.setClip(0, 0, 240, 320);
		g.setFont(font);
		ImageLoader.drawText(g, s, x, y, color, outline);
	}

	// 平铺背景
	static void fillTiles(Graphics g, int x, int y, int w, int h) {
		// The tile image is loaded on first use and then kept.
		if (bgImage == null) {
			bgImage = loadImage("bg", 4, null);
		}
		g.setClip(x, y, w, h);
		// Tiles start at (x, y) and the clip cuts the last row and column to the rectangle; the
		// full-screen clip is restored after.
		for (int ty = y; ty < y + h; ty += bgImage.getHeight()) {
			for (int tx = x; tx < x + w; tx += bgImage.getWidth()) {
				g.drawImage(bgImage, tx, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, 240, 320);
	}

	// ---------------------------------------------------------------- painting

	protected void paint(Graphics g) {
		try {
			paintScreen(g, screenState);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	void paintScreen(Graphics g, int state) {
		g.setClip(0, 0, 240, 320);
		switch (state) {
			case 14 :
				g.setColor(bgColorDark);
				g.fillRect(0, 0, 240, 320);
				ImageLoader.drawText(g, "农  场", 120 - smallFont.stringWidth("农  场") / 2, 60, 0xffff00, 0);
				activeMenu.paintPanel(g);
				break;
			case 18 :
			case 23 :
				paintMap(g);
				break;
			case 2 :
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				if (loadingSprite != null) {
					loadingSprite.draw(g, 120, 220);
					loadingSprite.frameIndex = (loadingSprite.frameIndex + 1) % loadingSprite.sheet.actions[0].frameCount;
				}
				ImageLoader.drawText(g, hintText, textOffset, 140, 0xffffff, 0);
				ImageLoader.drawText(g, tipLine, 8, 290, 0xc0c0c0, 0);
				break;
			case 10 :
				paintMap(g);
				paintDialog(g);
				break;
			case 11 :
				// The covered screen is painted first, unless it is itself a caption, which would
				// recurse.
				if (previousState != 11) {
					paintScreen(g, previousState);
				}
				// The panel is drawn only when there is some text.
				if (dialogTexts.length > 1 || dialogTexts[0].length() > 0) {
					captionPanel.paintPanel(g);
				}
				break;
			case 15 :
				battle.drawBattle(g);
				if (BattleScene.phase == 1 && battle.menuPanel != null) {
					battle.menuPanel.paintPanel(g);
				}
				break;
			case 24 :
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				scrollText.paint(g, 20, 95, 0xffffff, 0, false);
				break;
			case 25 :
				drawHeaderFrame(g, 0, 0, 240, 320);
				for (int i = 0; i < scrollLines.length; i++) {
					ImageLoader.drawText(g, scrollLines[i], 30, 40 + i * (fontHeight + 4), 0xffffff, 0);
				}
				break;
			case 30 :
				// A menu opened from another menu has the map as backdrop.
				paintScreen(g, menuBack == 30 ? 18 : menuBack);
				activeMenu.paintPanel(g);
				break;
			case 31 :
				helpScreen.paint(g);
				break;
			case 46 :
				miniGames.render(g);
				break;
			case 52 :
				paintBoard(g);
				break;
			case 53 :
				drawHeaderFrame(g, 20, 120, 200, 80);
				ImageLoader.drawText(g, "挑战失败，连胜中断", 40, 150, 0xffffff, 0);
				break;
		}
	}

	void paintMap(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		backLayer.draw(g, cameraX, cameraY);
		// 按脚的位置从上到下画人物
		Vector order = new Vector();
		for (int i = 0; i < sprites.size(); i++) {
			GameActor a = (GameActor) sprites.elementAt(i);
			if (!a.visible || a.state == 4 || a.sheet == null) {
				continue;
			}
			int k = 0;
			int foot = a.posY + a.sheet.frameHeight;
			// Insertion by foot line, so actors lower on screen are drawn later; equal feet keep
			// list order because the test uses <=.
			while (k < order.size() && ((GameActor) order.elementAt(k)).posY + ((GameActor) order.elementAt(k)).sheet.frameHeight <= foot) {
				k++;
			}
			order.insertElementAt(a, k);
		}
		for (int i = 0; i < order.size(); i++) {
			GameActor a = (GameActor) order.elementAt(i);
			int x = a.posX - cameraX;
			int y = a.posY - cameraY;
			if (isPlot(a)) {
				a.drawFrame(g, a.cropAction, a.cropFrame, x, y);
			} else if (a.active || a.selected || a.direction < 0 || a.direction > 3 || a == player && player.currentAction == player.direction) {
				a.drawFrame(g, a.currentAction, a.currentFrame, x, y);
			} else {
				a.drawFrame(g, a.direction, a.currentFrame, x, y);
			}
		}
		if (mapKind == 1) {
			ImageLoader.drawText(g, "农场等级 " + farmLevel, 6, 4, 0xffff00, 0);
			ImageLoader.drawImage(g, sunnyImage, 200, 2, 0);
			if (farmStage == 1) {
				g.setColor(greenColor);
				g.fillRect(cropX, 0, 6, 320);
			}
		}
		if (debugMode) {
			ImageLoader.drawText(g, tileX(player) + "," + tileY(player), 190, 300, 0xffffff, 0);
		}
		// The white flash shows on even ticks only, giving a blink.
		if (flashing && flashTick % 2 == 0) {
			g.setColor(bgColorLight);
			g.fillRect(0, 0, 240, 320);
		}
	}

	void paintDialog(Graphics g) {
		if (twoPortraits) {
			drawPortrait(g, speaker == 0 ? imageA : imageC, true);
			drawPortrait(g, speaker == 1 ? imageB : imageD, false);
		} else {
			drawPortrait(g, imageA, isLeftAligned);
		}
		drawHeaderFrame(g, 0, 220, 240, 100);
		if (infoText != null) {
			drawHeaderFrame(g, 4, 196, smallFont.stringWidth(infoText) + 16, fontHeight + 8);
			ImageLoader.drawText(g, infoText, 12, 200, 0xffff00, 0);
		}
		// charIndex is spread over the page's lines: with 12 revealed and lines of 10 and 8, the
		// first is full and the second shows 2 characters.
		int left = charIndex;
		for (int i = dialogIndex; i < Math.min(dialogIndex + 3, dialogLines.length) && left > 0; i++) {
			String line = dialogLines[i];
			ImageLoader.drawText(g, line.substring(0, Math.min(left, line.length())), 14, 232 + (i - dialogIndex) * (fontHeight + 6), 0xffffff, 0);
			left -= line.length();
		}
	}

	void drawPortrait(Graphics g, Image img, boolean left) {
		if (img != null) {
			// Portraits stand on the top of the dialog box at y 220, against the left or right
			// screen edge.
			ImageLoader.drawImage(g, img, left ? 0 : 240 - img.getWidth(), 220 - img.getHeight(), 0);
		}
	}

	void paintBoard(Graphics g) {
		fillTiles(g, 0, 0, 240, 320);
		ImageLoader.drawImage(g, panelA, (240 - (panelA == null ? 0 : panelA.getWidth())) / 2, 10, 0);
		ImageLoader.drawText(g, "小游戏挑战：连胜二十场提升等级", 20, 60, 0xffff00, 0);
		int[] games = unlockedGames();
		for (int i = 0; i < games.length; i++) {
			// Rows are 22 pixels apart starting at y 84; the highlighted panel marks the cursor
			// row.
			int y = 84 + i * 22;
			ImageLoader.drawImage(g, i == boardIndex ? panelC : panelB, 30, y, 0);
			ImageLoader.drawText(g, MiniGamePanel.levelNames[games[i]] + "  等级" + MiniGamePanel.levelFlags[games[i]], 40, y + 2, 0xffffff, 0);
		}
		if (boardMarker != null && games.length > 0) {
			// The marker sits just below the selected row and steps one frame per paint.
			boardMarker.draw(g, 20, 84 + boardIndex * 22 + 18);
			boardMarker.frameIndex = (boardMarker.frameIndex + 1) % boardMarker.sheet.actions[0].frameCount;
		}
		ImageLoader.drawText(g, games.length == 0 ? "还没有会玩的小游戏" : "确定开始  右软键返回", 20, 296, 0xffffff, 0);
	}
}
