package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The farm menu, the plots CropEvent draws, and what the player carries. */
public class FarmTest extends GameTestBase {

	void farmMenu(int choice) {
		if (GameCanvas.screenState != 30) {
			run(new String[] {"\\", "\u0003game=1"});
		}
		assertEquals(GameCanvas.MENU_FARM, game.menuKind);
		for (int i = 0; i < 20 && game.activeMenu.cursorIndex != choice; i++) {
			press(game.activeMenu.cursorIndex < choice ? DOWN : UP);
		}
		press(FIRE);
	}

	// closes the caption a farm step answers with, back to the farm menu
	String caption() {
		assertEquals(11, GameCanvas.screenState);
		String text = GameCanvas.dialogTexts[0];
		press(FIRE);
		return text;
	}

	GameActor sprite(String label) {
		return game.interpreter.findActor(label);
	}

	int count(String label) {
		int n = 0;
		for (int i = 0; i < GameCanvas.sprites.size(); i++) {
			n += ((GameActor) GameCanvas.sprites.elementAt(i)).label.equals(label) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void reclaimTurnsAStarIntoAnEmptyPlot() {
		onFarm();
		assertEquals(3, GameCanvas.fieldCount);
		assertEquals(3, count("星星"));
		int shovels = GameCanvas.shovelCount;
		farmMenu(0);
		assertEquals("开垦了一块田地", caption());
		assertEquals(shovels - 1, GameCanvas.shovelCount);
		assertEquals("农场  铁铲" + (shovels - 1), game.activeMenu.title);
		assertEquals(1, game.landPlots.size());
		assertEquals(2, count("星星"));
		assertEquals(14, sprite("星星1").typeCode);
		GameCanvas.shovelCount = 0;
		farmMenu(0);
		assertEquals("没有铁铲", caption());
		GameCanvas.shovelCount = 5;
		farmMenu(0);
		caption();
		farmMenu(0);
		caption();
		farmMenu(0);
		assertEquals("没有可以开垦的田地", caption());
		GameCanvas.fieldsUnlocked = 1;
		farmMenu(0);
		caption();
		assertEquals(4, GameCanvas.fieldCount);
		assertEquals(4, game.landPlots.size());
		assertEquals(0, GameCanvas.fieldsUnlocked);
	}

	@Test
	public void plantPutsASeedOnAnEmptyPlot() {
		onFarm();
		farmMenu(1);
		press(FIRE);
		assertEquals("没有开垦好的空地", caption());
		farmMenu(0);
		caption();
		farmMenu(1);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals("种下了蓝色种子", caption());
		assertEquals(3, ((CropEvent) game.landPlots.elementAt(0)).kind);
		assertEquals(1, GameCanvas.seedCounts[2]);
		GameActor crop = sprite("1级蓝");
		assertEquals(13, crop.spriteId);
		assertEquals(12, crop.typeCode);
		assertEquals(CropEvent.xOffsets[0], crop.posX);
		GameCanvas.seedCounts[0] = 0;
		farmMenu(1);
		press(FIRE);
		assertEquals("没有红色种子", caption());
	}

	void plantedPlots(int n) {
		onFarm();
		MiniGamePanel.levelFlags[9] = 1;
		for (int i = 0; i < n; i++) {
			farmMenu(0);
			caption();
			farmMenu(1);
			press(FIRE);
			caption();
		}
	}

	@Test
	public void tendPlaysARoundThatEndsInATroubleThatTheMatchingToolCures() {
		plantedPlots(1);
		farmMenu(2);
		assertEquals(46, GameCanvas.screenState);
		for (int i = 0; i < 1000 && GameCanvas.screenState == 46; i++) {
			tick(1);
			paint();
		}
		int trouble = CropEvent.choice;
		assertTrue(trouble >= 1 && trouble <= 4);
		assertEquals(2, CropEvent.mode);
		assertEquals(5, sprite("残骸").typeCode);
		assertEquals(1, GameCanvas.miniGameLosses);
		caption();
		tick(1);
		assertEquals(1, ScriptInterpreter.getVar("game"));
		GameCanvas.wateringCanCount = GameCanvas.fertilizerCount = GameCanvas.insecticideCount = GameCanvas.pesticideCount = 1;
		farmMenu(4);
		caption();
		assertEquals(0, CropEvent.choice);
		assertEquals(1, CropEvent.mode);
		assertNull(sprite("残骸"));
		assertNotNull(sprite("1级红"));
		int[] left = {GameCanvas.wateringCanCount, GameCanvas.fertilizerCount, GameCanvas.insecticideCount, GameCanvas.pesticideCount};
		for (int t = 0; t < 4; t++) {
			assertEquals(t == trouble - 1 ? 0 : 1, left[t]);
		}
	}

	@Test
	public void eachTroubleTakesItsOwnTool() {
		onFarm();
		String[] tools = {"水壶", "肥料", "杀虫剂", "除草剂"};
		for (int t = 1; t <= 4; t++) {
			GameCanvas.wateringCanCount = GameCanvas.fertilizerCount = GameCanvas.insecticideCount = GameCanvas.pesticideCount = 0;
			CropEvent.choice = t;
			CropEvent.mode = 2;
			farmMenu(4);
			assertEquals("没有" + tools[t - 1], caption());
		}
		CropEvent.choice = 0;
		farmMenu(4);
		assertEquals("田地很好，不用治理", caption());
	}

	@Test
	public void harvestLosesAUnitForALostGameThenSweepsThePlots() {
		plantedPlots(2);
		farmMenu(5);
		assertEquals(46, GameCanvas.screenState);
		assertEquals(2, GameCanvas.colorHarvest[0]);
		assertEquals(1, MiniGamePanel.difficulty);
		for (int i = 0; i < 1000 && GameCanvas.screenState == 46; i++) {
			tick(1);
			paint();
		}
		assertEquals(1, GameCanvas.colorHarvest[0]);
		assertEquals(1, GameCanvas.farmStage);
		tick(40);
		assertEquals(0, GameCanvas.farmStage);
		assertEquals(1, GameCanvas.colorTotals[0]);
		assertEquals(2, game.landPlots.size());
		assertEquals(2, count("星星1"));
		assertEquals("收获了 红色1 黄色0 蓝色0", caption());
		tick(1);
		assertEquals(1, ScriptInterpreter.getVar("game"));
	}

	@Test
	public void roundsNeedEnoughUnlockedGames() {
		plantedPlots(1);
		GameCanvas.farmLevel = 2;
		farmMenu(2);
		assertEquals("会玩的小游戏还不够2个", caption());
		farmMenu(6);
		tick(1);
		assertEquals(18, GameCanvas.screenState);
		assertEquals(1, ScriptInterpreter.getVar("game"));
	}

	@Test
	public void levelAndPlotCommandsAndItemCaps() {
		onFarm();
		GameCanvas.colorTotals[1] = 4;
		run(new String[] {"]", "_5", "\u001d0,150,false", "\u001d5,120,true"});
		assertEquals(1, GameCanvas.farmLevel);
		assertEquals(4, GameCanvas.exp);
		assertEquals(5, GameCanvas.fieldCount);
		assertEquals(99, GameCanvas.seedCounts[0]);
		assertEquals(99, GameCanvas.pesticideCount);
		assertEquals("得到：除草剂99瓶", GameCanvas.dialogTexts[0]);
		press(FIRE);
		run(new String[] {"]", "]", "]", "]", "]", "\u001f20,false", "\u0016true,2,false", "\u0016false,1,false",
				"[0,1,4,false"});
		assertEquals(5, GameCanvas.farmLevel);
		assertEquals(0, GameCanvas.seedCounts[0]);
		assertEquals(game.coins, ScriptInterpreter.getVar("money"));
		assertEquals(game.keyCount, ScriptInterpreter.getVar("keyNum"));
		assertEquals(GameCanvas.baseStats[0][2] + 5, GameCanvas.characterStats[0][2]);
		assertEquals(4, GameCanvas.itemSlots[0][1]);
	}

	@Test
	public void plotSpritesFollowKindLevelAndMode() {
		onFarm();
		game.landPlots.addElement(new CropEvent(0));
		game.landPlots.addElement(new CropEvent(3));
		GameCanvas.farmLevel = 2;
		game.refreshFarm();
		assertEquals(16, sprite("2级蓝").spriteId);
		assertEquals(12, sprite("2级蓝").typeCode);
		assertEquals(26, sprite("星星1").spriteId);
		assertEquals(1, count("星星"));
		GameCanvas.farmLevel = 5;
		game.refreshFarm();
		assertEquals(10, sprite("5级蓝").spriteId);
		assertNull(sprite("2级蓝"));
		CropEvent.mode = 2;
		game.refreshFarm();
		assertEquals(29, sprite("残骸").spriteId);
		assertEquals(1, count("残骸"));
		assertEquals(1, count("星星1"));
		run(new String[] {"i"});
		assertNotNull(GameCanvas.sunnyImage);
	}
}
