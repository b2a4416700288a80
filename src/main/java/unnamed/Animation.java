package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base of every sprite: a sheet loaded through GameCanvas.cache, a position and the frame
 * counters the callers step.
 */
public class Animation {
	int spriteId;
	String sprite;
	SpriteSheet sheet;
	int posX;
	int posY;
	int index;
	int state;
	int frameIndex;
	int frameStep;
	int frameDelay = 1;
	int frameTick;
	boolean done;
	byte currentAction;
	byte currentFrame;
	byte cropAction;
	byte cropFrame;
	byte altAction;
	byte altFrame;
	int frameTimer;
	int group;

	public Animation(int id) {
		spriteId = id;
	}

	/**
	 * Reads /action/anName.an and /action/pName.p, each kept in the cache under its path.
	 */
	void load(String anName, String pName, String[] unused) {
		String anPath = "/action/" + anName + ".an";
		String pPath = "/action/" + pName + ".p";
		try {
			SpriteSheet s = (SpriteSheet) GameCanvas.cache.get(anPath);
			if (s == null) {
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream(anPath));
				s = new SpriteSheet(in);
				in.close();
				GameCanvas.cache.put(anPath, s);
			}
			Image img = (Image) GameCanvas.cache.get(pPath);
			if (img == null) {
				img = Image.createImage(pPath);
				GameCanvas.cache.put(pPath, img);
			}
			s.image = img;
			sheet = s;
		} catch (Exception e) {
			System.out.println("load " + anPath + " " + e);
		}
	}

	void setAction(int action) {
		state = action;
		currentAction = (byte) action;
		frameIndex = 0;
		frameStep = 0;
		currentFrame = 0;
		done = false;
	}

	void release() {
		sheet = null;
	}

	void setGroup(int groupId) {
		group = groupId;
	}

	/**
	 * Draws one frame with its feet point at (x, y); frames past the action's end are held at
	 * its last one.
	 */
	void drawFrame(Graphics g, int action, int frame, int x, int y) {
		if (sheet == null || sheet.image == null || action < 0 || action >= sheet.actions.length) {
			return;
		}
		SpriteSheet.Action a = sheet.actions[action];
		if (frame >= a.frameCount) {
			frame = a.frameCount - 1;
		}
		if (frame < 0) {
			frame = 0;
		}
		int sx = frame * (sheet.frameWidth + sheet.spacing);
		int sy = action * (sheet.frameHeight + sheet.spacing);
		if (sx + sheet.frameWidth > sheet.image.getWidth() || sy + sheet.frameHeight > sheet.image.getHeight()) {
			return;
		}
		g.setClip(0, 0, 240, 320);
		g.drawRegion(sheet.image, sx, sy, sheet.frameWidth, sheet.frameHeight, Sprite.TRANS_NONE,
				x - a.frame.offsetX, y - a.frame.offsetY, Graphics.TOP | Graphics.LEFT);
	}
}
