package unnamed;

import in.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Boots the MIDP host once per JVM through the real MIDlet, stops its loop, and gives each test
 * a fresh canvas driven synchronously: ticks, key presses and paints into an Image.
 */
public abstract class GameTestBase {
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LSOFT = -6, RSOFT = -7;
	static GameCanvas booted;
	GameCanvas game;

	@BeforeClass
	public static void boot() throws Exception {
		if (booted == null) {
			org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
					"--appclassloader", "system", "in.GameMidlet"});
			booted = GameMidlet.canvas;
			booted.stop();
			booted.thread.join(5000);
			// nothing but the tests paints from here on
			javax.microedition.lcdui.Display.getDisplay(booted.midlet).setCurrent(new javax.microedition.lcdui.Form(""));
		}
	}

	@Before
	public void freshCanvas() {
		GameCanvas.keysHeld = GameCanvas.keysPending = GameCanvas.keysPressed = 0;
		GameCanvas.soundSetting = 0;
		game = new GameCanvas(null);
	}

	void tick(int frames) {
		for (int i = 0; i < frames; i++) {
			game.frameStart += GameCanvas.FRAME_MS;
			game.updateFrame();
		}
	}

	void press(int keyCode) {
		game.keyPressed(keyCode);
		tick(1);
		game.keyReleased(keyCode);
	}

	// holds a key for some frames
	void hold(int keyCode, int frames) {
		game.keyPressed(keyCode);
		tick(frames);
		game.keyReleased(keyCode);
	}

	int[] paint() {
		Image img = Image.createImage(240, 320);
		game.paint(img.getGraphics());
		int[] rgb = new int[240 * 320];
		img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	static int pixel(int[] rgb, int x, int y) {
		return rgb[y * 240 + x] & 0xffffff;
	}

	/** Runs script lines through the interpreter from the map, as loadScript does after reading. */
	void run(String[] lines) {
		Vector v = ScriptInterpreter.lines;
		v.removeAllElements();
		for (int i = 0; i < lines.length; i++) {
			v.addElement(lines[i]);
		}
		game.interpreter.pc = 0;
		GameCanvas.screenState = 18;
		game.interpreter.setState(3);
		game.stepScript();
	}

	/** A new game on the farm map, as the story's farm.s leaves it. */
	void onFarm() {
		press(FIRE);
		finishScript(600);
		game.interpreter.loadScript("/farm.s");
		GameCanvas.screenState = 18;
		finishScript(200);
	}

	// answers every screen with fire until the script has ended on the map
	void finishScript(int limit) {
		for (int i = 0; i < limit && !(GameCanvas.screenState == 18 && ScriptInterpreter.state == 5); i++) {
			if (GameCanvas.screenState == 18 || GameCanvas.screenState == 2) {
				tick(1);
			} else {
				press(FIRE);
			}
		}
	}
}
