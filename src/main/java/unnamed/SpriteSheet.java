package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * A sprite sheet read from an .an table: actions in rows, frames in columns of the .p image.
 * Table: frameWidth, frameHeight, spacing (shorts), the action count (byte), then per action its
 * frame count, width, frame offset x/y and anchor offset x/y (shorts).
 */
public class SpriteSheet {
	int frameWidth;
	int frameHeight;
	int spacing;
	Image image;
	Action[] actions;

	/** One action: the frame top-left is offset above and left of the feet point. */
	public static class Action {
		short frameCount;
		short width;
		Offset frame = new Offset();
		Offset anchor = new Offset();
	}

	public static class Offset {
		int offsetX;
		int offsetY;
	}

	SpriteSheet(DataInputStream in) throws Exception {
		frameWidth = in.readShort();
		frameHeight = in.readShort();
		spacing = in.readShort();
		actions = new Action[in.readByte()];
		for (int i = 0; i < actions.length; i++) {
			Action a = new Action();
			a.frameCount = in.readShort();
			a.width = in.readShort();
			a.frame.offsetX = in.readShort();
			a.frame.offsetY = in.readShort();
			a.anchor.offsetX = in.readShort();
			a.anchor.offsetY = in.readShort();
			actions[i] = a;
		}
	}
}
