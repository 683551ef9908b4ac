import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of GameScene.levelIndex, from the BigTile layers, and the camera over it.
 */
public final class GameMap {

	static int columns;
	static int rows;
	static int tileWidth = 32;
	static int tileHeight = 32;
	static int viewWidth = 320;
	static int viewHeight = 240;
	static int cameraX;
	static int cameraY;

	/** A strip of tileWidth cells, one per tile image. */
	private static Image tiles;

	/** One record per enemy: type, centre x, centre y. */
	int[][] spawnData;

	private byte[][] layer;
	private byte[][] blocks;
	private int[] playerStart;
	private int reachX;
	private int reachY;

	static void loadTiles() {
		tiles = TankGameCanvas.loadImage("/map/tiles.io");
	}

	/**
	 * Keeps the view inside the map.
	 */
	static void setCamera(int x, int y) {
		cameraX = Math.max(0, Math.min(x, columns * tileWidth - viewWidth));
		cameraY = Math.max(0, Math.min(y, rows * tileHeight - viewHeight));
	}

	/**
	 * Takes the level's layers, its player start and its reach point.
	 */
	void reset() {
		layer = BigTile.layers[GameScene.levelIndex];
		blocks = BigTile.collision[GameScene.levelIndex];
		rows = blocks.length;
		columns = blocks[0].length;
		reachX = -1;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				if (blocks[row][col] == 'P') {
					playerStart = centreOf(col, row);
				} else if (blocks[row][col] == '+') {
					reachX = col * tileWidth + tileWidth / 2;
					reachY = row * tileHeight + tileHeight / 2;
				}
			}
		}
	}

	int[] getPlayerStart() {
		return playerStart;
	}

	/**
	 * The level's spawns, in reading order. killTarget is the number of specials among them.
	 */
	void prepare() {
		int count = 0;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				if (blocks[row][col] >= 'a' && blocks[row][col] <= 'z') {
					count++;
				}
			}
		}
		spawnData = new int[count][];
		GameScene.killTarget = 0;
		count = 0;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				if (blocks[row][col] >= 'a' && blocks[row][col] <= 'z') {
					int[] centre = centreOf(col, row);
					int type = blocks[row][col] - 'a' + 1;
					spawnData[count++] = new int[] { type, centre[0], centre[1] };
					if (Enemy.stats[type][8] == 2) {
						GameScene.killTarget++;
					}
				}
			}
		}
	}

	private int[] centreOf(int col, int row) {
		return new int[] { col * tileWidth + tileWidth / 2, row * tileHeight + tileHeight / 2 };
	}

	/**
	 * True when the rectangle leaves the map or touches a blocking cell.
	 */
	boolean blocked(int x, int y, int width, int height) {
		if (x < 0 || y < 0 || x + width > columns * tileWidth || y + height > rows * tileHeight) {
			return true;
		}
		for (int row = y / tileHeight; row <= (y + height - 1) / tileHeight; row++) {
			for (int col = x / tileWidth; col <= (x + width - 1) / tileWidth; col++) {
				if (blocks[row][col] == '#') {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the unit covers the centre of the level's reach point.
	 */
	boolean reached(Unit unit) {
		return reachX >= 0 && reachX >= unit.x && reachX < unit.x + unit.width && reachY >= unit.y
				&& reachY < unit.y + unit.height;
	}

	/**
	 * The tiles in view, then the units and the hit marks over them.
	 */
	void draw(Graphics g) {
		for (int row = cameraY / tileHeight; row < rows && row * tileHeight < cameraY + viewHeight; row++) {
			for (int col = cameraX / tileWidth; col < columns && col * tileWidth < cameraX + viewWidth; col++) {
				int sx = col * tileWidth - cameraX;
				int sy = row * tileHeight - cameraY;
				g.setClip(sx, sy, tileWidth, tileHeight);
				g.drawImage(tiles, sx - layer[row][col] * tileWidth, sy, Graphics.TOP | Graphics.LEFT);
			}
		}
		TankGameCanvas.resetClip(g);
		GameScene.paintUnits(g);
		GameScene.drawEffects(g);
	}
}
