package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The main menu, saving and loading, help, results and the sound switch. */
public class MenuTest extends GameTestBase {

	@Before
	public void emptySlots() {
		for (int i = 0; i < 3; i++) {
			try {
				RecordStore.deleteRecordStore("save" + i);
			} catch (Exception e) {
			}
		}
	}

	void choose(int index) {
		for (int i = 0; i < 20 && game.activeMenu.cursorIndex != index; i++) {
			press(game.activeMenu.cursorIndex < index ? DOWN : UP);
		}
		press(FIRE);
	}

	void newGame() {
		press(FIRE);
		finishScript(600);
	}

	@Test
	public void mainMenuShowsTheStatusAndCloses() {
		newGame();
		press(LSOFT);
		assertEquals(30, GameCanvas.screenState);
		assertEquals("状态", game.activeMenu.items[0]);
		choose(0);
		assertEquals(31, GameCanvas.screenState);
		String page = game.helpScreen.pages[0];
		assertTrue(page.startsWith("菲碧 Lv1 生命300/300"));
		assertTrue(page.indexOf("金钱：50") > 0);
		assertTrue(page.indexOf("铁铲3") > 0);
		paint();
		press(FIRE);
		assertEquals(18, GameCanvas.screenState);
		press(LSOFT);
		choose(4);
		assertEquals(18, GameCanvas.screenState);
		assertEquals(5, ScriptInterpreter.state);
	}

	@Test
	public void saveThenLoadBringsTheGameBack() {
		newGame();
		onFarm();
		run(new String[] {"\u0003game=7", "\u0013 3,4,记号", "#2,true", "H"});
		GameCanvas.player.posX = 100;
		GameCanvas.player.posY = 150;
		MiniGamePanel.levelFlags[5] = 3;
		game.landPlots.addElement(new CropEvent(2));
		press(LSOFT);
		choose(1);
		assertEquals("存档1：空", game.activeMenu.items[0]);
		choose(0);
		assertEquals("存档成功", GameCanvas.dialogTexts[0]);
		press(FIRE);
		int coins = game.coins;
		press(LSOFT);
		choose(3);
		assertEquals(14, GameCanvas.screenState);
		choose(1);
		assertEquals("存档1：已存", game.activeMenu.items[0]);
		choose(0);
		assertEquals(18, GameCanvas.screenState);
		assertEquals("/nongchang.m", game.mapName);
		assertEquals(100, GameCanvas.player.posX);
		assertEquals(150, GameCanvas.player.posY);
		assertEquals(coins, game.coins);
		assertEquals(7, ScriptInterpreter.getVar("game"));
		assertEquals("记号", game.interpreter.getNote(3, 4));
		assertEquals(2, GameCanvas.partyMembers.size());
		assertEquals(3, MiniGamePanel.levelFlags[5]);
		assertEquals(1, game.landPlots.size());
		assertEquals(2, ((CropEvent) game.landPlots.elementAt(0)).kind);
		assertTrue(game.learnedSkills[0][14]);
		assertEquals(3, GameCanvas.fieldCount);
		assertTrue(game.interpreter.findActor("告示牌") != null);
		assertEquals("/farmsign.s", game.interpreter.findActor("告示牌").tooltip);
		press(RIGHT);
		assertEquals(GameCanvas.player.posX, 104);
	}

	@Test
	public void scriptSavesAndLoadingAnEmptySlotIsRefused() {
		newGame();
		run(new String[] {"R", "3"});
		assertEquals(GameCanvas.MENU_SAVE, game.menuKind);
		assertEquals("存档3：已存", game.activeMenu.items[2]);
		press(RSOFT);
		run(new String[] {"Z"});
		tick(1);
		choose(1);
		choose(0);
		assertEquals(11, GameCanvas.screenState);
		assertEquals("这个存档是空的", GameCanvas.dialogTexts[0]);
		press(FIRE);
		assertEquals(30, GameCanvas.screenState);
		assertEquals(GameCanvas.MENU_LOAD, game.menuKind);
		press(RSOFT);
		assertEquals(14, GameCanvas.screenState);
	}

	@Test
	public void helpShowsItsPageRangeAndResumes() {
		newGame();
		run(new String[] {" 2,4", "\u0003game=2"});
		assertEquals(31, GameCanvas.screenState);
		assertEquals(3, game.helpScreen.pages.length);
		assertTrue(game.helpScreen.pages[0].startsWith("照料"));
		paint();
		press(FIRE);
		press(FIRE);
		assertEquals(31, GameCanvas.screenState);
		press(FIRE);
		tick(1);
		assertEquals(2, ScriptInterpreter.getVar("game"));
		press(LSOFT);
		choose(2);
		assertEquals(10, game.helpScreen.pages.length);
	}

	@Test
	public void resultsListTheFarmAndGames() {
		newGame();
		GameCanvas.exp = 12;
		GameCanvas.colorTotals[2] = 5;
		GameCanvas.miniGameWins = 3;
		run(new String[] {"J"});
		String page = game.helpScreen.pages[0];
		assertTrue(page.startsWith("经验：12\n农场等级：1\n红色作物：0\n黄色作物：0\n蓝色作物：5\n小游戏胜：3\n小游戏负：0\n金钱：50"));
		press(FIRE);
		assertEquals(18, GameCanvas.screenState);
	}

	@Test
	public void soundSwitchesOnTheTitleAndInScripts() {
		assertEquals(0, GameCanvas.soundSetting);
		choose(2);
		assertEquals(1, GameCanvas.soundSetting);
		assertEquals("声音：开", game.activeMenu.items[2]);
		choose(2);
		assertEquals("声音：关", game.activeMenu.items[2]);
		choose(0);
		finishScript(600);
		run(new String[] {"!farm", "S false"});
		assertEquals("farm", GameCanvas.bgm);
		assertFalse(GameCanvas.musicOn);
		game.playMusic(1);
		assertNull(game.music);
		run(new String[] {"S true"});
	}

	@Test
	public void resetGameStartsFromTheNewGameState() {
		newGame();
		run(new String[] {"+ 0"});
		assertEquals(0, game.coins);
		assertEquals(0, GameCanvas.seedCounts[0]);
		assertEquals(0, GameCanvas.shovelCount);
		assertEquals(0, ScriptInterpreter.getVar("intro"));
		assertEquals(1, GameCanvas.sprites.size());
		assertEquals(1, GameCanvas.partyMembers.size());
	}
}
