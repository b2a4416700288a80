/*
 * Drawing helpers for a fixed 240x320 screen. Each helper skips null input and resets the clip to
 * the full screen before drawing, so a clip left over from an earlier draw cannot cut the result.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers shared by every screen.
 */
public class ImageLoader {

	static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		if (img == null) {
			return;
		}
		g.setClip(0, 0, 240, 320);
		// An anchor of 0 stands for top-left.
		g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
		// Regions that run past the image's right or bottom edge are skipped, because MIDP's
		// drawRegion throws for out-of-bounds source areas.
		if (img == null || sx + w > img.getWidth() || sy + h > img.getHeight()) {
			return;
		}
		g.setClip(0, 0, 240, 320);
		g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// 带一像素描边的文字
	static void drawText(Graphics g, String s, int x, int y, int color, int outline) {
		drawAnchoredText(g, s, x, y, color, outline, Graphics.TOP | Graphics.LEFT);
	}

	static void drawAnchoredText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
		if (s == null) {
			return;
		}
		// 2 is Graphics.VCENTER, which drawString rejects, so it is replaced by top-left.
		if (anchor == 2) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		g.setFont(GameCanvas.smallFont);
		// Four copies offset by one pixel in the outline colour form the border, and the text is
		// then drawn over them in its own colour.
		g.setColor(outline);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// The inequalities are strict, so edges that only touch do not count. For example,
		// (0,0,10,10) and (10,0,5,5) give 10<10, which is false.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}
}
