package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Script commands and the dialogue screens, run through the interpreter on the map. */
public class ScriptTest extends GameTestBase {

	void newGameOnMap() {
		press(FIRE);
		finishScript(600);
	}

	@Test
	public void conditionsJumpToTheirLabelAndAssignmentsReadVariables() {
		newGameOnMap();
		run(new String[] {"\u0003money=7", "\u0003lv=money*3", "\u0003guai=lv", "\u0000lv=21&&money<8,1", "\u0003isST=1",
				"\u00011", "\u0000lv>99||money=7,2", "\u0003answer=5", "\u00012", "\u0000lv=money,3", "\u0003fight=9", "\u00013",
				"\u0000guai!21,4", "\u0003game=4", "\u00014"});
		assertEquals(21, ScriptInterpreter.getVar("lv"));
		assertEquals(21, ScriptInterpreter.getVar("guai"));
		assertEquals(1, ScriptInterpreter.getVar("isST"));
		assertEquals(5, ScriptInterpreter.getVar("answer"));
		// "lv=money" compares with the variable money (7), so it is false and skips to label 3
		assertEquals(0, ScriptInterpreter.getVar("fight"));
		assertEquals(0, ScriptInterpreter.getVar("game"));
		assertEquals(5, ScriptInterpreter.state);
		run(new String[] {"\u0003game=money%0", "\u0003fight=money%5"});
		assertEquals(2, ScriptInterpreter.getVar("fight")); // a zero modulus is refused like a zero divisor
	}

	@Test
	public void endLoadAndLoggedEventsFlushWhenTheScriptEnds() {
		newGameOnMap();
		run(new String[] {"0 3,4", "\u0002", "\u0003game=1"});
		assertEquals(0, ScriptInterpreter.getVar("game"));
		assertEquals(0, ErrorLogger.events.size());
		run(new String[] {"0 3,4", "*true"});
		assertEquals(0, ErrorLogger.events.size());
		run(new String[] {"\u0005/farm.s", "\u0003game=1"});
		finishScript(200);
		assertEquals("/nongchang.m", game.mapName);
		assertEquals(1, ScriptInterpreter.getVar("farmOpen"));
	}

	@Test
	public void captionClosesOnItsTimeoutAndClosableOnFire() {
		newGameOnMap();
		run(new String[] {"\u0012等一下,500,false,false", "\u0003money=3"});
		assertEquals(11, GameCanvas.screenState);
		press(FIRE);
		assertEquals(11, GameCanvas.screenState);
		tick(10);
		assertEquals(18, GameCanvas.screenState);
		tick(1);
		assertEquals(3, ScriptInterpreter.getVar("money"));
		run(new String[] {"\u0012按确定关闭,0,true,false", "\"300"});
		tick(100);
		assertEquals(11, GameCanvas.screenState);
		press(FIRE);
		tick(1);
		assertEquals(11, GameCanvas.screenState); // the blank wait
		assertEquals(0, pixel(paint(), 0, 0) == GameCanvas.bgColorDark ? 1 : 0);
		tick(7);
		assertEquals(18, GameCanvas.screenState);
	}

	@Test
	public void dialogTypesPagesAndResumes() {
		newGameOnMap();
		run(new String[] {"\u0011村长,一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十,cunzhang,true",
				"X村长,好,cunzhang,feibi,1", "\u0003money=2"});
		assertEquals(10, GameCanvas.screenState);
		assertTrue(GameCanvas.dialogLines.length > 3);
		tick(1);
		assertEquals(2, game.charIndex);
		press(FIRE); // types the page out
		press(FIRE); // next page
		assertEquals(3, game.dialogIndex);
		while (!GameCanvas.twoPortraits) {
			press(FIRE);
		}
		// the two-portrait dialog: the right speaker is bright, the left one dimmed
		assertEquals(10, GameCanvas.screenState);
		assertTrue(GameCanvas.twoPortraits);
		int[] screen = paint();
		assertEquals((0x3f51b5 >> 1) & 0x7f7f7f, pixel(screen, 2, 200));
		assertEquals(0xe91e63, pixel(screen, 237, 200));
		press(FIRE);
		press(FIRE);
		tick(1);
		assertEquals(2, ScriptInterpreter.getVar("money"));
		assertFalse(GameCanvas.twoPortraits);
	}

	@Test
	public void hintSlidesInWhileTheScriptGoesOnAndClears() {
		newGameOnMap();
		run(new String[] {"\u0006你好", "\u0003money=4", "E"});
		assertEquals(2, GameCanvas.screenState);
		assertEquals(4, ScriptInterpreter.getVar("money"));
		assertEquals(" ", game.hintText);
		int start = GameCanvas.textOffset;
		tick(5);
		assertTrue(GameCanvas.textOffset > start);
		tick(70);
		assertEquals(18, GameCanvas.screenState);
	}

	@Test
	public void scrollingTextAndPageCloseOnFireOrAtTheEnd() {
		newGameOnMap();
		run(new String[] {"A 0,一行字", "A 1,第一行\n第二行", "\u0003money=6"});
		assertEquals(24, GameCanvas.screenState);
		tick(400);
		assertEquals(25, GameCanvas.screenState);
		assertEquals(2, GameCanvas.scrollLines.length);
		press(FIRE);
		tick(1);
		assertEquals(6, ScriptInterpreter.getVar("money"));
	}

	@Test
	public void optionMenuPutsTheChoiceInTheNamedVariable() {
		newGameOnMap();
		run(new String[] {"\u001banswer,甲,乙,丙", "\u0003money=answer"});
		assertEquals(30, GameCanvas.screenState);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		tick(1);
		assertEquals(2, ScriptInterpreter.getVar("answer"));
		assertEquals(2, ScriptInterpreter.getVar("money"));
	}

	@Test
	public void flagsTakeEffect() {
		newGameOnMap();
		run(new String[] {"*true", "a true", "C true", "7 4", "5", "\u0013 6,8,留言"});
		assertTrue(game.flashing);
		int x = GameCanvas.player.posX;
		hold(RIGHT, 5);
		assertEquals(x, GameCanvas.player.posX);
		assertFalse(game.flashing);
		assertNull(GameCanvas.animationHolder);
		run(new String[] {"6", "\u0011村长,自己翻页,cunzhang,true", "\u0012自己关闭,0,false,false"});
		tick(80);
		assertEquals(18, GameCanvas.screenState);
		assertEquals("留言", game.interpreter.getNote(6, 8));
		run(new String[] {"*false", "\u0003money=9", "+ 0"});
		assertEquals(0, ScriptInterpreter.getVar("money"));
		hold(RIGHT, 5);
		assertTrue(GameCanvas.player.posX != x);
		run(new String[] {"Z"});
		tick(1);
		assertEquals(14, GameCanvas.screenState);
		assertEquals(GameCanvas.MENU_TITLE, game.menuKind);
	}
}
