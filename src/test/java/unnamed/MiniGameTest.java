package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** The fifteen mini-games on screen 46, played with keys, and the three ways to play them. */
public class MiniGameTest extends GameTestBase {
	MiniGamePanel p;

	void play(int stage) {
		press(FIRE);
		finishScript(600);
		GameCanvas.random = new Random(11);
		run(new String[] {"b" + stage, "\u0003game=1"});
		assertEquals(46, GameCanvas.screenState);
		assertEquals(stage, MiniGamePanel.stage);
		p = game.miniGames;
	}

	void frame() {
		tick(1);
		paint();
	}

	void key(int code) {
		press(code);
		paint();
	}

	// plays on until the result; returns whether it was won, then back on the map
	boolean result() {
		for (int i = 0; i < 1000 && MiniGamePanel.active; i++) {
			frame();
		}
		boolean won = p.won;
		for (int i = 0; i < 30 && GameCanvas.screenState == 46; i++) {
			frame();
		}
		assertEquals(18, GameCanvas.screenState);
		tick(1);
		assertEquals(1, ScriptInterpreter.getVar("game"));
		assertEquals(1, MiniGamePanel.levelFlags[MiniGamePanel.stage]);
		return won;
	}

	@Test
	public void breakfastCatchesTheDropOnThePlate() {
		play(0);
		while (!(MiniGamePanel.posX >= 55 && MiniGamePanel.posX <= 64 && MiniGamePanel.speed > 0)) {
			frame();
		}
		key(FIRE);
		assertTrue(result());
	}

	// waits for the game's question, moves the cursor to the answer (count) and confirms it
	boolean answer(int stage, int phase, int keyCode) {
		play(stage);
		while (p.phase != phase) {
			frame();
		}
		for (int i = 0; i < MiniGamePanel.count; i++) {
			hold(keyCode, 3); // a person's press lasts some frames and counts once
			paint();
		}
		key(FIRE);
		return result();
	}

	@Test
	public void eggIsFoundUnderItsCup() {
		assertTrue(answer(1, 2, RIGHT));
	}

	@Test
	public void frogsAreCounted() {
		assertTrue(answer(2, 3, UP));
	}

	@Test
	public void ropeCatchesAJumperWhoStaysDown() {
		play(3);
		assertFalse(result());
		assertEquals(0, MiniGamePanel.cursor);
	}

	@Test
	public void ropeIsClearedByJumpingInTime() {
		play(3);
		for (int i = 0; i < 1000 && MiniGamePanel.active; i++) {
			if (p.phase == 1 && MiniGamePanel.mainSprite.frameIndex == 8 && !MiniGamePanel.pressed) {
				key(FIRE);
			} else {
				frame();
			}
		}
		assertTrue(result());
	}

	@Test
	public void fruitIsGuessed() {
		assertTrue(answer(4, 1, RIGHT));
	}

	@Test
	public void nailIsDrivenOnTarget() {
		play(5);
		while (!(MiniGamePanel.posX >= 80 && MiniGamePanel.posX <= 90 && MiniGamePanel.speed > 0)) {
			frame();
		}
		key(FIRE);
		assertTrue(result());
	}

	@Test
	public void bugsAreSwattedOneByOne() {
		play(6);
		key(FIRE);
		for (int i = 0; i < 20 && MiniGamePanel.pressed; i++) {
			frame();
		}
		assertFalse(MiniGamePanel.pressed); // one press strikes once: the hammer is back up, not down again
		for (int i = 0; i < 400 && MiniGamePanel.active; i++) {
			int bug = 0;
			while (MiniGamePanel.states[bug] != 0) {
				bug++;
			}
			int dx = MiniGamePanel.xs[bug] - p.targetX;
			if (!MiniGamePanel.pressed && Math.abs(dx) < 12) {
				key(FIRE);
			} else {
				key(dx > 0 ? RIGHT : LEFT);
			}
		}
		assertTrue(result());
	}

	@Test
	public void beansAreSqueezedWhenTheHandPasses() {
		play(7);
		for (int i = 0; i < 400 && MiniGamePanel.active; i++) {
			boolean near = false;
			for (int b = 0; b < 3; b++) {
				near |= MiniGamePanel.states[b] == 0 && Math.abs(MiniGamePanel.posX - MiniGamePanel.xs[b]) < 8;
			}
			if (near) {
				key(FIRE);
			} else {
				frame();
			}
		}
		assertTrue(result());
	}

	@Test
	public void molesAreHitWhenTheyRise() {
		play(8);
		int[] keys = {UP, DOWN, LEFT, RIGHT};
		for (int i = 0; i < 600 && MiniGamePanel.active; i++) {
			int up = -1;
			for (int h = 0; h < 4; h++) {
				if (MiniGamePanel.states[h] == 1) {
					up = h;
				}
			}
			if (up >= 0 && MiniGamePanel.cursor == 0) {
				key(keys[up]);
			} else {
				frame();
			}
		}
		assertTrue(result());
	}

	@Test
	public void rushIsLostWhenNothingIsDrivenAway() {
		play(9);
		assertFalse(result());
		assertTrue(p.elapsed > MiniGamePanel.timeLimit);
	}

	@Test
	public void rushArrowsMoveThePlayerTheirWayWhileHeld() {
		play(9);
		hold(UP, 3);
		tick(1);
		assertEquals(115, MiniGamePanel.posX);
		assertEquals(150 - 3 * 10, MiniGamePanel.posY);
		hold(LEFT, 3);
		tick(1);
		assertEquals(115 - 3 * 8, MiniGamePanel.posX);
		assertEquals(120, MiniGamePanel.posY);
		result();
	}

	@Test
	public void handshakeMeetsTheHand() {
		play(10);
		while (!(MiniGamePanel.posX > 120 && MiniGamePanel.posX < 145)) {
			frame();
		}
		key(FIRE);
		assertTrue(result());
		assertEquals(1, MiniGamePanel.states[0]);
	}

	@Test
	public void sparrowsAreNetted() {
		play(11);
		for (int i = 0; i < 600 && MiniGamePanel.active; i++) {
			int b = 0;
			while (b < MiniGamePanel.count - 1 && MiniGamePanel.states[b] == 2) {
				b++;
			}
			int dx = MiniGamePanel.xs[b] - p.targetX;
			int dy = MiniGamePanel.ys[b] - (p.targetY - 10);
			if (Math.abs(dx) < 15 && Math.abs(dy) < 15 && !MiniGamePanel.pressed) {
				key(FIRE);
			} else if (Math.abs(dx) >= 10) {
				key(dx > 0 ? RIGHT : LEFT);
			} else {
				key(dy > 0 ? DOWN : UP);
			}
		}
		assertTrue(result());
	}

	@Test
	public void woodIsSplitOnAFullBar() {
		play(12);
		while (p.tick != 19) {
			frame();
		}
		key(FIRE);
		assertTrue(result());
	}

	@Test
	public void catIsPutToSleepDuringTheCue() {
		play(13);
		while (MiniGamePanel.count != 1) {
			frame();
		}
		key(FIRE);
		assertTrue(result());
	}

	@Test
	public void dungBallIsSteeredIntoTheHole() {
		play(14);
		for (int i = 0; i < 400 && MiniGamePanel.active && p.phase == 0; i++) {
			int dx = p.targetX - MiniGamePanel.posX;
			if (Math.abs(dx) > 4) {
				key(dx > 0 ? RIGHT : LEFT);
			} else {
				frame();
			}
		}
		assertTrue(result());
	}

	@Test
	public void roundPlaysItsDistinctPicksThenBringsATrouble() {
		press(FIRE);
		finishScript(600);
		MiniGamePanel.levelFlags[12] = 1;
		MiniGamePanel.levelFlags[13] = 1;
		MiniGamePanel.levelFlags[10] = 1;
		GameCanvas.farmLevel = 2;
		GameCanvas.harvestRound = false;
		MiniGamePanel.state = 0;
		p = game.miniGames;
		p.setupRound();
		int first = MiniGamePanel.stage;
		for (int i = 0; i < 2000 && MiniGamePanel.stage == first && GameCanvas.screenState == 46; i++) {
			frame();
		}
		assertTrue(MiniGamePanel.stage != first);
		for (int i = 0; i < 2000 && GameCanvas.screenState == 46; i++) {
			frame();
		}
		assertEquals(11, GameCanvas.screenState);
		assertEquals(2, GameCanvas.miniGameWins + GameCanvas.miniGameLosses);
		assertTrue(CropEvent.choice >= 1 && CropEvent.choice <= 4);
		assertEquals("田地" + CropEvent.eventNames[CropEvent.choice - 1], GameCanvas.dialogTexts[0]);
	}

	void openBoard(int stage) {
		press(FIRE);
		finishScript(600);
		MiniGamePanel.levelFlags[2] = 1;
		MiniGamePanel.levelFlags[stage] = 1;
		run(new String[] {"`", "\u0003game=1"});
		assertEquals(52, GameCanvas.screenState);
		int[] screen = paint();
		assertEquals(0xff8f00, pixel(screen, 32, 84 + 2)); // the cursor row, on the first game
		key(DOWN);
		game.keyPressed(FIRE); // still held after the frame it starts the game in
		tick(1);
		assertEquals(46, GameCanvas.screenState);
		assertEquals(1, MiniGamePanel.state);
		p = game.miniGames;
	}

	@Test
	public void challengeOfTwentyWinsRaisesTheLevel() {
		openBoard(12);
		int fields = GameCanvas.fieldsUnlocked;
		for (int win = 0; win < 20; win++) {
			assertEquals(win, MiniGamePanel.winStreak);
			assertEquals(win % 5 == 4 ? 1 : 0, MiniGamePanel.difficulty);
			while (p.tick != (MiniGamePanel.difficulty == 0 ? 19 : 9)) {
				frame();
			}
			key(FIRE);
			for (int i = 0; i < 100 && MiniGamePanel.active; i++) {
				frame();
			}
			for (int i = 0; i < 21; i++) {
				frame();
			}
		}
		assertEquals(2, MiniGamePanel.levelFlags[12]);
		assertEquals(fields + 1, GameCanvas.fieldsUnlocked);
		assertEquals(11, GameCanvas.screenState);
		press(FIRE);
		tick(1);
		assertEquals(1, ScriptInterpreter.getVar("game"));
	}

	@Test
	public void theFireThatStartsAGameCountsOnlyWhenPressedAgain() {
		openBoard(11);
		tick(3);
		assertFalse(MiniGamePanel.pressed);
		game.keyReleased(FIRE);
		press(FIRE);
		assertTrue(MiniGamePanel.pressed);
		press(RSOFT);
		assertEquals(53, GameCanvas.screenState);
	}

	@Test
	public void challengeLossEndsTheStreak() {
		openBoard(9);
		for (int i = 0; i < 1000 && GameCanvas.screenState == 46; i++) {
			frame();
		}
		assertEquals(53, GameCanvas.screenState);
		assertEquals(0, MiniGamePanel.winStreak);
		assertEquals(1, MiniGamePanel.levelFlags[9]);
		press(FIRE);
		tick(1);
		assertEquals(18, GameCanvas.screenState);
		assertEquals(1, ScriptInterpreter.getVar("game"));
	}
}
