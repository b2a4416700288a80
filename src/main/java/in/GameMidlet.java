package in;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet the phone starts. It makes the one canvas, shows it and runs its loop.
 */
public class GameMidlet extends MIDlet {
	public static GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		}
		GameCanvas.paused = false;
	}

	protected void pauseApp() {
		GameCanvas.paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
		}
	}

	// 退出游戏
	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
