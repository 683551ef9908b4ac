/**
 * The levels' two tile layers, one character per cell and the levels separated by blank lines.
 * bigTile_z holds the tile image of each cell as a digit. bigTile_c is the blocking layer: #
 * blocks, P marks the player's start, + the point of the reach trigger, a letter from a spawns an
 * enemy of type 1 on, and . is open ground.
 */
public final class BigTile {

	static byte[][][] layers;
	static byte[][][] collision;

	static void loadLayer(String path) {
		layers = load(path);
		for (int level = 0; level < layers.length; level++) {
			for (int row = 0; row < layers[level].length; row++) {
				for (int col = 0; col < layers[level][row].length; col++) {
					layers[level][row][col] -= '0';
				}
			}
		}
	}

	static void loadCollision(String path) {
		collision = load(path);
	}

	private static byte[][][] load(String path) {
		String[] blocks = Tools.readBlocks(path);
		byte[][][] levels = new byte[blocks.length][][];
		for (int level = 0; level < blocks.length; level++) {
			String block = blocks[level];
			int rows = 1;
			for (int i = 0; i < block.length(); i++) {
				if (block.charAt(i) == '\n') {
					rows++;
				}
			}
			levels[level] = new byte[rows][];
			int start = 0;
			for (int row = 0; row < rows; row++) {
				int end = block.indexOf('\n', start);
				levels[level][row] = block.substring(start, end < 0 ? block.length() : end).getBytes();
				start = end + 1;
			}
		}
		return levels;
	}
}
