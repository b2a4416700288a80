package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map screen: walking, talking, notes and the script commands on actors. */
public class MapTest extends GameTestBase {

	void village() {
		press(FIRE);
		finishScript(600);
		run(new String[] {"Q村长,老农,小孩,村姑,野狗,告示牌", "'0,0"});
	}

	GameActor actor(String name) {
		return game.interpreter.findActor(name);
	}

	@Test
	public void walkingStopsAtBlockedTilesAndActors() {
		village();
		run(new String[] {"\t3,10,d,0,0"});
		hold(DOWN, 20);
		GameActor p = GameCanvas.player;
		assertTrue(p.posY > 240 && p.posY + 32 <= 288);
		hold(UP, 10);
		run(new String[] {"1 3,11,true"});
		hold(DOWN, 10);
		assertTrue(p.posY + 32 <= 264 && p.posY + 32 > 256);
		run(new String[] {"\u000b石头,23,d,,150,216,0,false", "\t3,9,r,0,0"});
		hold(RIGHT, 30);
		assertEquals(124, p.posX); // four-pixel steps end two pixels short
		assertTrue(game.blockedByNpc);
		assertEquals("石头", game.blockerName);
		run(new String[] {"\u0015石头,0,0"});
		hold(RIGHT, 5);
		assertTrue(p.posX > 126);
	}

	@Test
	public void scriptedWalkResumesTheScriptWhenTheMoverStops() {
		village();
		run(new String[] {"\u000b村长,4,d,,48,48,0,false", "\u000b老农,24,d,,96,48,0,false",
				"\u0004村长,d,2,false,老农,r,1,true", "\u0003game=1"});
		assertEquals("村长", game.movingActor);
		tick(5);
		assertEquals(0, ScriptInterpreter.getVar("game"));
		tick(20);
		assertEquals(1, ScriptInterpreter.getVar("game"));
		assertEquals(96, actor("村长").posY);
		assertEquals(120, actor("老农").posX);
		assertTrue(actor("老农").mirrored);
		run(new String[] {"\u000e r,1,false,false", "\u0003game=2"});
		tick(10);
		assertEquals(2, ScriptInterpreter.getVar("game"));
	}

	@Test
	public void fireFacingAnActorRunsItsScriptAndOnANoteShowsIt() {
		village();
		run(new String[] {"\t2,2,r,0,0", "\u000b村姑,27,u,/girl.s,72,48,0,false"});
		press(FIRE);
		assertEquals(10, GameCanvas.screenState);
		assertEquals("村姑", game.infoText);
		assertEquals(2, actor("村姑").direction);
		finishScript(200);
		run(new String[] {"\t2,3,u,0,0", "\u0013 2,3,告示：小心野狗"});
		press(FIRE);
		assertEquals(11, GameCanvas.screenState);
		assertEquals("告示：小心野狗", GameCanvas.dialogTexts[0]);
	}

	@Test
	public void setPositionMovesTheViewAndFinishDialogRestoresIt() {
		village();
		GameActor p = GameCanvas.player;
		int x = p.posX, y = p.posY, cx = GameCanvas.cameraX;
		run(new String[] {".10,4,1", "\u0003game=1"});
		tick(1);
		assertEquals(240, p.posX);
		assertEquals(96, p.posY);
		assertEquals(1, p.direction);
		tick(1);
		assertEquals(1, ScriptInterpreter.getVar("game"));
		run(new String[] {"\u000b池鱼,21,d,," + x + "," + y + ",0,false", "W"});
		assertEquals(y + 24, actor("池鱼").posY); // nudged off the saved spot
		assertEquals(x, p.posX);
		assertEquals(y, p.posY);
		assertEquals(cx, GameCanvas.cameraX);
	}

	@Test
	public void chaserInItsZoneStartsABattleAndWaitsAfterIt() {
		village();
		run(new String[] {"$5", "\t6,8,d,0,0", "\u000b野狗,21,l,,200,200,6,false"});
		for (int i = 0; i < 100 && GameCanvas.screenState == 18; i++) {
			tick(1);
		}
		assertEquals(15, GameCanvas.screenState);
		assertEquals("野狗", game.eventKey);
		assertEquals(1, actor("野狗").state);
		for (int i = 0; i < 2000 && GameCanvas.screenState != 18; i++) {
			tick(1);
			paint();
			if (BattleScene.battleFinished) {
				press(FIRE);
			}
		}
		finishScript(300);
		run(new String[] {"\u000b野狗,21,l,,200,200,6,false"});
		GameCanvas.timedActors.removeAllElements();
		assertTrue(GameCanvas.player.posX != 200);
	}

	@Test
	public void chaserIsParkedAfterTheBattleAndComesBack() {
		village();
		run(new String[] {"\u000b野狗,21,l,,200,200,6,false"});
		GameActor dog = actor("野狗");
		dog.state = 1;
		game.eventKey = "野狗";
		game.eventPending = true;
		game.battle.cleanupStage = 2;
		game.battle.runCleanup();
		assertEquals(4, dog.state);
		assertTrue(GameCanvas.timedActors.contains(dog));
		game.frameStart = dog.startTime + 9000;
		game.updateActors();
		assertEquals(0, dog.state);
		assertFalse(GameCanvas.timedActors.contains(dog));
	}

	@Test
	public void moveByStepWrapsAtTheMapEdge() {
		village();
		GameCanvas.player.posX = 1;
		run(new String[] {",2,3"});
		assertEquals(game.backLayer.mapWidth - 1, GameCanvas.player.posX);
		GameCanvas.player.posY = game.backLayer.mapHeight;
		run(new String[] {",1,1"});
		assertEquals(0, GameCanvas.player.posY);
	}

	@Test
	public void wanderersStayNearTheirZone() {
		village();
		run(new String[] {"\u000b小孩,25,d,,200,200,1,false"});
		GameActor child = actor("小孩");
		for (int i = 0; i < 600; i++) {
			tick(1);
			assertTrue(Math.abs(child.posX - 200) <= 60 + 3 * 8 && Math.abs(child.posY - 200) <= 60 + 3 * 8);
		}
		run(new String[] {"<小孩,true,r,4"});
		int x = child.posX;
		tick(4);
		assertEquals(x + 12, child.posX);
		tick(4);
		assertEquals(x, child.posX);
	}

	@Test
	public void actorCommandsChangeFacingsActionsAndTheParty() {
		village();
		run(new String[] {"\u000b村长,4,d,,48,48,0,false", "\r村长,l", "\u0018村长,r", "9村长,u,60,70", "\u0017村长,true",
				"\u0014村长,9", "%true", "\n l", "M1", "#2,true"});
		GameActor elder = actor("村长");
		assertEquals(0, elder.direction);
		assertEquals(60, elder.posX);
		assertTrue(elder.mirrored);
		assertEquals(9, elder.typeCode);
		assertEquals(4, GameCanvas.player.typeCode);
		assertEquals(2, GameCanvas.player.direction);
		assertEquals(1, GameCanvas.player.spriteId);
		assertEquals("布莱特", GameCanvas.player.label);
		assertEquals(2, GameCanvas.partyMembers.size());
		run(new String[] {"G村长,4,2,0", "\u0003game=3"});
		assertEquals("村长", GameCanvas.actingActor);
		tick(4);
		assertEquals(0, ScriptInterpreter.getVar("game"));
		tick(4);
		assertEquals(3, ScriptInterpreter.getVar("game"));
		run(new String[] {"\f村长", "&1"});
		assertEquals(null, actor("村长"));
		assertEquals(1, game.backLayer.layerMode);
	}

	@Test
	public void encountersRollAfterTheirSteps() {
		village();
		run(new String[] {"$5", "'100,2", "\t6,8,r,0,0"});
		GameCanvas.player.stepCount = 0;
		hold(RIGHT, 1);
		assertEquals(18, GameCanvas.screenState);
		hold(RIGHT, 1);
		assertEquals(15, GameCanvas.screenState);
	}
}
