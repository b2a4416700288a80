package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A free sprite whose frame counters are advanced by its callers.
 */
public class AnimatedSprite extends Animation {

	public AnimatedSprite(int id) {
		super(id);
	}

	void draw(Graphics g, int x, int y) {
		drawFrame(g, 0, frameIndex, x, y);
	}

	void draw(Graphics g, byte action, int x, int y) {
		drawFrame(g, action, frameIndex, x, y);
	}
}
