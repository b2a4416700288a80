package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Scripted battles on screen 15, started and ended by scripts. */
public class BattleTest extends GameTestBase {

	void startBattle(boolean win, int type) {
		startBattle(win, "$5,6", type + ",1,来了,,/won.s,1,100,20,0,0,30,1,2");
	}

	// spawns: the '$' line of opponent kinds; args: the battle command's arguments
	void startBattle(boolean win, String spawns, String args) {
		press(FIRE);
		finishScript(600);
		GameCanvas.random = new Random(7);
		run(new String[] {"P" + win, spawns, "\u0010 " + args, "\u0003game=8"});
		assertEquals(15, GameCanvas.screenState);
	}

	// ticks and paints until the phase is reached; phases 8 and 9 act in the paint pass
	boolean untilPhase(int phase, int limit) {
		for (int i = 0; i < limit; i++) {
			if (BattleScene.phase == phase) {
				return true;
			}
			tick(1);
			paint();
		}
		return BattleScene.phase == phase;
	}

	void toMenu() {
		assertTrue(untilPhase(0, 100));
		game.battle.changePhase((byte) 1);
		game.battle.createMenu();
	}

	void playOut() {
		for (int i = 0; i < 3000 && GameCanvas.screenState == 15; i++) {
			tick(1);
			paint();
			if (BattleScene.phase == 15 && BattleScene.battleFinished) {
				press(FIRE);
			}
		}
	}

	@Test
	public void wonBattleRunsItsReturnScript() {
		startBattle(true, 4);
		int money = game.coins;
		playOut();
		assertEquals(18, GameCanvas.screenState);
		assertEquals(11, GameCanvas.screenState == 18 ? (tick1() ? GameCanvas.screenState : 0) : 0);
		assertEquals("打败了星际海盗！", GameCanvas.dialogTexts[0]);
		finishScript(100);
		assertEquals(money + 30, game.coins);
		assertEquals(0, ScriptInterpreter.getVar("game"));
		assertFalse(BattleScene.playerWon);
	}

	boolean tick1() {
		tick(1);
		return true;
	}

	@Test
	public void lostBattleRunsTheEndScript() {
		startBattle(false, 4);
		GameCanvas.characterStats[0][0] = 5;
		playOut();
		tick(1);
		assertEquals("你被打倒了……醒来时已经回到了村子。", GameCanvas.dialogTexts[0]);
		assertEquals(GameCanvas.characterStats[0][6], GameCanvas.characterStats[0][0]);
		finishScript(200);
		assertEquals("/village.m", game.mapName);
	}

	@Test
	public void backKeyAfterTheBannerSkipsToTheResults() {
		startBattle(true, 4);
		assertTrue(untilPhase(0, 100));
		tick(26);
		press(RSOFT);
		assertEquals(15, BattleScene.phase);
	}

	@Test
	public void skillFromTheMenuReachesItsHitPhase() {
		startBattle(true, 4);
		toMenu();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(6, BattleScene.phase);
		tick(1);
		assertEquals(7, BattleScene.phase);
		assertNotNull(game.battle.attackEffect);
		assertTrue(untilPhase(8, 100));
		int life = game.battle.opponents[0].stats[0];
		assertTrue(game.battle.damage > 0 && life > 0);
	}

	@Test
	public void attackPicksATargetAndRunsUp() {
		startBattle(true, 4);
		toMenu();
		press(FIRE);
		assertEquals(2, BattleScene.phase);
		press(RSOFT);
		assertEquals(1, BattleScene.phase);
		press(FIRE);
		press(FIRE);
		assertTrue(BattleScene.phase == 3 || BattleScene.phase == 17);
		assertTrue(untilPhase(8, 100));
	}

	@Test
	public void itemsAreUsedFromTheItemPanel() {
		startBattle(true, 4);
		GameCanvas.itemCounts[1] = 2;
		GameCanvas.characterStats[0][1] = 10;
		toMenu();
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		press(FIRE);
		assertEquals(18, BattleScene.phase);
		press(FIRE);
		assertEquals(25, BattleScene.phase);
		assertEquals(1, GameCanvas.itemCounts[1]);
		assertEquals(50, GameCanvas.characterStats[0][1]);
		assertTrue(untilPhase(0, 100));
	}

	@Test
	public void fleeAndCheatFromTheMenu() {
		startBattle(true, 4);
		toMenu();
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		press(FIRE); // not a first wave: no escape
		assertEquals(11, GameCanvas.screenState);
		assertEquals(GameCanvas.escapeMessages[1], GameCanvas.dialogTexts[0]);
		tick(11);
		assertEquals(15, GameCanvas.screenState);
		press(DOWN);
		press(FIRE); // 作弊
		assertTrue(BattleScene.playerWon);
		assertTrue(game.battle.opponents[0].dead);
		assertEquals(0, game.battle.remainingEnemies);
		assertTrue(untilPhase(15, 100));
	}

	@Test
	public void fleeFromAFirstWaveBattleLeavesIt() {
		press(FIRE);
		finishScript(600);
		run(new String[] {"$5"});
		GameCanvas.random = new Random(3);
		game.battle.enterIntro(0);
		toMenu();
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		int flees = 0;
		while (BattleScene.phase != 23 && flees++ < 20) {
			game.battle.changePhase((byte) 1);
			game.battle.createMenu();
			game.battle.handleMenuChoice(4);
			tick(12);
		}
		assertTrue(game.battle.pendingRetry);
		playOut();
		assertEquals(18, GameCanvas.screenState);
	}

	@Test
	public void learnThenForgetLeavesTheSkillListAsBefore() {
		press(FIRE);
		finishScript(600);
		String before = join(game.battle.getSkillNames(0));
		run(new String[] {"H"});
		assertTrue(join(game.battle.getSkillNames(0)).indexOf("复活") >= 0);
		assertEquals(7, game.battle.getSkillNames(0).length);
		run(new String[] {"L"});
		assertEquals(50, ScriptInterpreter.getVar("lv"));
		run(new String[] {"I", "/"});
		assertEquals(before, join(game.battle.getSkillNames(0)));
		assertEquals(GameCanvas.characterStats[0][6], GameCanvas.characterStats[0][0]);
		assertTrue(BattleScene.pageFlipped == false);
	}

	static String join(String[] a) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.length; i++) {
			sb.append(a[i]).append(',');
		}
		return sb.toString();
	}

	@Test
	public void gaugesChargeThePartyFirstAndOpponentsInTurn() {
		startBattle(true, 4);
		assertTrue(untilPhase(0, 100));
		while (game.battle.introActive) {
			tick(1); // the ready/go banner
		}
		BattleScene.firstStrike = 0;
		game.battle.playerGauges[0] = 0;
		game.battle.enemyGauges[0] = 0;
		tick(19);
		assertEquals(285, game.battle.playerGauges[0]);
		assertEquals(285, game.battle.enemyGauges[0]);
		tick(1);
		assertEquals(1, game.battle.eventIndex);
		assertEquals(0, game.battle.eventIndexB);
		assertTrue(BattleScene.phase != 0);
	}

	@Test
	public void damageHasItsLowerBoundAndLuckyHitsAddFourFifths() {
		startBattle(true, 4);
		assertTrue(untilPhase(0, 100));
		BattleScene b = game.battle;
		b.opponents[0].stats[3] = 1000;
		GameCanvas.characterStats[0][4] = -1;
		for (int i = 0; i < 50; i++) {
			b.calculateDamage(0, false);
			assertTrue(b.damage >= 1 && b.damage <= 19);
		}
		b.opponents[0].stats[3] = 0;
		GameCanvas.characterStats[0][4] = 100;
		b.calculateDamage(0, false);
		int atk = GameCanvas.characterStats[0][2];
		int base = b.damage * 5 / 9;
		assertTrue(base >= atk * 91 / 100 - 1 && base <= atk * 109 / 100 + 1);
		b.calculateDamage(0, true);
		assertEquals(BattleScene.getSkillData(b.actionId, 5), b.damage);
	}

	@Test
	public void anOpponentsGroupSkillShowsOverBothAndItsReturnEndsAtTheTurnLimit() {
		startBattle(true, "$5", "5,1,来了,,/won.s,2,100,20,0,0,100,20");
		game.battle.maxTurns = 1;
		assertTrue(untilPhase(13, 500));
		assertEquals(19, game.battle.actionId);
		assertEquals(2, game.battle.enemyCount);
		game.battle.drawBattle(Image.createImage(240, 320).getGraphics()); // the effect over each opponent
		assertTrue(untilPhase(0, 200)); // back through a hit phase
		assertTrue(game.battle.battleOver);
	}

	@Test
	public void anOpponentsDeathIsCountedOnce() {
		startBattle(true, 4);
		BattleScene b = game.battle;
		int lowest = 1;
		for (int i = 0; i < 2000 && BattleScene.phase != 15; i++) {
			tick(1);
			paint();
			lowest = Math.min(lowest, b.remainingEnemies);
		}
		assertEquals(15, BattleScene.phase);
		assertEquals(0, lowest);
		assertTrue(b.opponents[0].dead && b.opponents[0].done);
		assertTrue(b.eventIndex >= 5);
	}
}
