package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of the current scene. File: the tileset name (UTF, an image in /img/0/ with the
 * tiles side by side), tileWidth, tileHeight, columns, rows (shorts), the layer count (byte),
 * each layer's tile bytes row by row, then one blocked byte per tile. layerMode picks the layer
 * drawn; the whole map is drawn once into the buffer and redrawn when needsRedraw or dirty is set.
 */
public class TileMap {
	String name;
	String tileset;
	int tileWidth = 24;
	int tileHeight = 24;
	int cols;
	int rows;
	int mapWidth;
	int mapHeight;
	byte[][] layers;
	boolean[] blocked;
	int layerMode;
	Image tilesetImage;
	Image buffer;
	boolean needsRedraw;
	boolean dirty;

	void load(String mapName) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(mapName));
			tileset = in.readUTF();
			tileWidth = in.readShort();
			tileHeight = in.readShort();
			cols = in.readShort();
			rows = in.readShort();
			layers = new byte[in.readByte()][cols * rows];
			for (int i = 0; i < layers.length; i++) {
				in.readFully(layers[i]);
			}
			blocked = new boolean[cols * rows];
			for (int i = 0; i < blocked.length; i++) {
				blocked[i] = in.readByte() != 0;
			}
			in.close();
			name = mapName;
			mapWidth = cols * tileWidth;
			mapHeight = rows * tileHeight;
			layerMode = 0;
			buffer = null;
			tilesetImage = null;
			rebuild();
		} catch (Exception e) {
			System.out.println("map " + mapName + " " + e);
		}
	}

	void setTile(int x, int y, boolean block) {
		if (x >= 0 && y >= 0 && x < cols && y < rows) {
			blocked[y * cols + x] = block;
		}
	}

	// 按像素坐标判断是否阻挡，地图外算阻挡
	boolean isBlocked(int px, int py) {
		if (px < 0 || py < 0 || px >= mapWidth || py >= mapHeight) {
			return true;
		}
		return blocked[(py / tileHeight) * cols + px / tileWidth];
	}

	// 战斗后重新载入图块并重画缓冲
	void rebuild() {
		if (tileset == null) {
			return;
		}
		if (tilesetImage == null) {
			tilesetImage = GameCanvas.loadImage(tileset, 0, null);
		}
		needsRedraw = true;
	}

	void draw(Graphics g, int camX, int camY) {
		if (layers == null) {
			return;
		}
		if (tilesetImage == null) {
			rebuild();
		}
		if (buffer == null || needsRedraw || dirty) {
			if (buffer == null) {
				buffer = Image.createImage(mapWidth, mapHeight);
			}
			Graphics sg = buffer.getGraphics();
			byte[] layer = layers[layerMode < 0 || layerMode >= layers.length ? 0 : layerMode];
			for (int i = 0; i < layer.length; i++) {
				if (tilesetImage != null && (layer[i] + 1) * tileWidth <= tilesetImage.getWidth()) {
					sg.drawRegion(tilesetImage, layer[i] * tileWidth, 0, tileWidth, tileHeight, 0,
							(i % cols) * tileWidth, (i / cols) * tileHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
			needsRedraw = false;
			dirty = false;
		}
		g.setClip(0, 0, 240, 320);
		g.drawImage(buffer, -camX, -camY, Graphics.TOP | Graphics.LEFT);
	}
}
