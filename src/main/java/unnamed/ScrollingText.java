/*
 * Wraps text to the box width and draws the lines inside a clipped box. While the lines are taller
 * than the box, scroll() moves them up by scrollSpeed each call and restarts them from the bottom
 * once the last line has passed the top. paint draws only the lines that can overlap the visible
 * area.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollingText {
	public String[] lines;

	private int width;
	private int height;
	int lineHeight;
	public int scrollOffset;
	public int scrollSpeed;
	public String text;
	Font font;
	boolean scrolling;

	public ScrollingText(String text, int width, int height, int lineHeight, int scrollSpeed, Font font) {
		// A null text returns at once, leaving every field at its default.
		if (text == null)
			return;

		this.text = text;
		this.width = width;
		this.height = height;
		this.lineHeight = lineHeight;

		this.scrollSpeed = 1;
		this.font = font;

		this.lines = GameCanvas.wrapText(text, this.width - 5);
		this.scrollOffset = 0;
		scrolling = false;
		if (this.lineHeight * lines.length > height) {
			scrolling = true;
			// Overflowing text starts one line below the top of the box.
			this.scrollOffset = this.lineHeight;
		} else {
			this.scrollOffset = 0;
		}
	}

	public void setText(String text, int width, int height, int lineHeight, int scrollSpeed, Font font) {
		if (text == null)
			return;

		boolean textChanged = false;
		if (!this.text.equals(text))
			textChanged = true;
		this.text = text;
		this.width = width;
		this.height = height;
		this.lineHeight = lineHeight;

		this.scrollSpeed = 1;
		this.font = font;

		this.lines = GameCanvas.wrapText(text, this.width - 5);
		// Only changed text resets the offset, to the box height; setting the same text keeps the
		// current scroll position.
		if (textChanged == true) {
			if (this.lineHeight * lines.length > this.height) {
				scrollOffset = height;
			} else {
				scrollOffset = 0;
			}
		}
		scrolling = false;
		if (this.lineHeight * lines.length > height) {
			scrolling = true;
		}
	}

	public void scroll() {
		if (!scrolling)
			return;

		scrollOffset -= scrollSpeed;

		// Example: with lineHeight 12 and 5 lines, the offset wraps once it reaches -60 and
		// restarts at height.
		if (scrollOffset <= -lineHeight * lines.length) {
			scrollOffset = height;
		}
	}

	public void startScrolling() {
		this.scrolling = true;
	}

	public void paint(Graphics g, int nDrawAtX, int nDrawAtY, int color, int tColor, boolean notCenter) {
		// Set the clip to only draw the text within the bounds
		g.setClip(nDrawAtX - 5, nDrawAtY, this.width + 20, this.height);
		g.setFont(font);

		int firstDrawnLine = -scrollOffset / lineHeight;
		if (firstDrawnLine < 0)
			firstDrawnLine = 0;

		// One extra line is added so that a partly visible line at the bottom is still drawn; the
		// value is then capped at the last line.
		int lastDrawnLine = (height - scrollOffset) / lineHeight;
		lastDrawnLine += 1;

		if (lastDrawnLine > lines.length - 1) {
			lastDrawnLine = lines.length - 1;
		}

		for (int i = firstDrawnLine; i <= lastDrawnLine; i++) {
			if (notCenter) {
				ImageLoader.drawText(g, lines[i], nDrawAtX,
						nDrawAtY + (lineHeight * i) + scrollOffset, color, tColor);
			} else {
				ImageLoader.drawText(g, lines[i], nDrawAtX + (width - (font.stringWidth(lines[i]))) / 2,
						nDrawAtY + (lineHeight * i) + scrollOffset, color, tColor);
			}
		}
	}


	public int getWidth() {
		return this.width;
	}
}
