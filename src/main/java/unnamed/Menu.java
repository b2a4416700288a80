/*
 * A scrolling list with a cursor. setItems stores the content and marks the layout as pending.
 * layout derives the row height and the total height. build clamps the cursor and moves topRow so
 * the cursor stays inside the visible window. paint runs layout if it is pending, then build, and
 * draws only the visible rows. paintPanel adds a frame and an optional title around the same
 * drawing.
 */
package unnamed;

import in.GameMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * A list of text items, one per line, with a cursor. visibleRows is the number of lines shown (the
 * battle panels set it to their four slots); the list scrolls to keep the cursor visible.
 */
public class Menu {
	String title;
	String[] items;
	int x;
	int y;
	int visibleRows;
	int width;
	int height;
	int spacing;
	int rowHeight;
	int cursorIndex;
	int topRow;
	boolean active;
	boolean highlighted;
	boolean bordered;
	boolean needsLayout;
	boolean centered;
	boolean closable;
	boolean cancelable;

	public Menu(String title, String[] items, int x, int y, int rows, int cols, int width) {
		setItems(title, items, x, y, rows, cols, width, 0);
	}

	void setItems(String title, String[] items, int x, int y, int rows, int unused, int width, int spacing) {
		this.title = title;
		// A null list becomes an empty array, so the loops and the length checks still work.
		this.items = items == null ? new String[0] : items;
		this.x = x;
		this.y = y;
		this.visibleRows = rows < 1 ? 1 : rows;
		this.width = width;
		this.spacing = spacing;
		this.rowHeight = 0;
		this.cursorIndex = 0;
		this.topRow = 0;
		this.needsLayout = true;
	}

	void open() {
		cursorIndex = 0;
		topRow = 0;
		active = true;
	}

	// 上下键移动光标
	void updateSelection() {
		if (items.length == 0) {
			return;
		}
		if (GameCanvas.isPrevPressed()) {
			// The cursor wraps at both ends. Prev on item 0 jumps to the last item.
			cursorIndex = cursorIndex > 0 ? cursorIndex - 1 : items.length - 1;
		} else if (GameCanvas.isNextPressed()) {
			cursorIndex = cursorIndex < items.length - 1 ? cursorIndex + 1 : 0;
		}
		build();
	}

	int selectedIndex() {
		return cursorIndex;
	}

	void layout() {
		// The row height is computed only while it is unset. setItems clears it, so new items take
		// the current font height. For example, fontHeight 12 with spacing 0 gives 16, and four
		// rows give a height of 64.
		if (rowHeight <= 0) {
			rowHeight = GameCanvas.fontHeight + 4 + spacing;
		}
		height = visibleRows * rowHeight;
		needsLayout = false;
	}

	// 光标保持在可见行内
	void build() {
		if (cursorIndex >= items.length) {
			// For an empty list this sets the cursor to -1, and the next check raises it back to
			// 0.
			cursorIndex = items.length - 1;
		}
		if (cursorIndex < 0) {
			cursorIndex = 0;
		}
		if (cursorIndex < topRow) {
			topRow = cursorIndex;
		} else if (cursorIndex >= topRow + visibleRows) {
			// With 4 visible rows, topRow 0 and the cursor on 5, topRow becomes 2, so rows 2..5
			// are shown.
			topRow = cursorIndex - visibleRows + 1;
		}
	}

	void arrange() {
		if (centered) {
			// Centres the list on the 240x320 screen. It needs width and height, so layout must
			// have run first.
			x = (240 - width) / 2;
			y = (320 - height) / 2;
		}
	}

	void expand() {
		// Shows every item at once, with at least one row even when the list is empty.
		visibleRows = items.length < 1 ? 1 : items.length;
		layout();
	}

	void paint(Graphics g) {
		if (needsLayout) {
			layout();
		}
		// a caption's lines are text, not choices
		boolean choices = this != GameMidlet.canvas.captionPanel;
		g.setFont(GameCanvas.smallFont);
		build();
		for (int i = topRow; i < items.length && i < topRow + visibleRows; i++) {
			int ix = x;
			int iy = y + (i - topRow) * rowHeight;
			// The bar is drawn only while the menu is active or highlighted, and never for a
			// single item.
			if (choices && (active || highlighted) && i == cursorIndex && items.length > 1) {
				g.setClip(0, 0, 240, 320);
				g.setColor(GameCanvas.accentColor);
				g.fillRect(ix, iy, width, rowHeight);
			}
			int tx = centered ? ix + (width - GameCanvas.smallFont.stringWidth(items[i])) / 2 : ix + 4;
			ImageLoader.drawText(g, items[i], tx, iy + 2, 0xffffff, 0);
		}
	}

	void paintPanel(Graphics g) {
		if (needsLayout) {
			layout();
		}
		int top = title == null ? 0 : rowHeight;
		// The frame reaches 6 pixels beyond the list on every side and grows upward by one row
		// when there is a title.
		GameCanvas.drawHeaderFrame(g, x - 6, y - 6 - top, width + 12, height + 12 + top);
		if (title != null) {
			ImageLoader.drawText(g, title, x + (width - GameCanvas.smallFont.stringWidth(title)) / 2, y - top, 0xffff00, 0);
		}
		paint(g);
	}
}
