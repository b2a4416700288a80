/*
 * Boots the midlet and checks that the title screen (state 14) paints its dark background and
 * highlighted menu row. It then checks that FIRE starts a new game whose script ends on the
 * village map with intro set and 50 coins.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import in.GameMidlet;

import org.junit.Test;

public class StartTest extends GameTestBase {

	@Test
	public void midletShowsTitleAndNewGameRunsStartScript() {
		assertNotNull(GameMidlet.canvas);
		game = booted;
		assertEquals(14, GameCanvas.screenState);
		int[] title = paint();
		assertEquals(GameCanvas.bgColorDark, pixel(title, 2, 2));
		// The accent colour just below the active menu's top edge marks the highlighted entry.
		assertEquals(GameCanvas.accentColor, pixel(title, 120, game.activeMenu.y + 2));
		press(FIRE);
		assertTrue(GameCanvas.screenState != 14);
		finishScript(600);
		assertEquals(18, GameCanvas.screenState);
		assertEquals("/village.m", game.mapName);
		assertEquals(1, ScriptInterpreter.getVar("intro"));
		assertEquals(50, game.coins);
	}
}
