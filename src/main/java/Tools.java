import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Game data read from /dat and the drawing helpers shared by the scene and the canvas. The data
 * files are UTF-8 text: number files hold one row per line (blank lines and lines starting with #
 * are skipped, a lone - is an empty row); text files separate their entries as each loader says.
 */
public final class Tools {

	/**
	 * 0 the about page, 1-5 the help tabs, 6.. the level names, 6+levelCount.. the descriptions,
	 * 6+2*levelCount the intro text, then the closing text, then the dialog lines of say.dat.
	 */
	static String[] texts;

	/**
	 * One row per level: [0..2] star minutes, [3] preview tank, [4..5] unused, [6] periodic damage
	 * (negative heals), [7] time limit in seconds, [8] clear cap (-1 none), [9..10] script range.
	 */
	static short[][] levelTable;

	static Script[] scripts;

	/** Speaker of each page, per dialog. */
	static byte[][] dialogSpeakers;

	/** Index into texts of each page, per dialog. */
	static short[][] dialogLineIds;

	static String[] speakerNames;

	/** Tank type shown for each speaker, -1 for none. */
	static int[] portraits;

	private static int sayStart;

	/**
	 * The resource's lines, without line ends.
	 */
	@SuppressWarnings("rawtypes")
	static String[] readLines(String path) {
		String text = "";
		try {
			InputStream in = Tools.class.getResourceAsStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			text = new String(bytes.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Groups of lines separated by blank lines, each group joined with '\n'.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static String[] readBlocks(String path) {
		String[] lines = readLines(path);
		Vector blocks = new Vector();
		StringBuffer block = null;
		for (int i = 0; i <= lines.length; i++) {
			if (i == lines.length || lines[i].length() == 0) {
				if (block != null) {
					blocks.addElement(block.toString());
					block = null;
				}
			} else if (block == null) {
				block = new StringBuffer(lines[i]);
			} else {
				block.append('\n').append(lines[i]);
			}
		}
		String[] result = new String[blocks.size()];
		blocks.copyInto(result);
		return result;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	static short[][] readRows(String path) {
		String[] lines = readLines(path);
		Vector rows = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() > 0 && line.charAt(0) != '#') {
				rows.addElement(parseRow(line));
			}
		}
		short[][] result = new short[rows.size()][];
		rows.copyInto(result);
		return result;
	}

	/**
	 * The whole numbers of a line, separated by spaces.
	 */
	static short[] parseRow(String line) {
		short[] row = new short[line.length()];
		int count = 0;
		int i = 0;
		while (i < line.length()) {
			while (i < line.length() && line.charAt(i) == ' ') {
				i++;
			}
			int start = i;
			while (i < line.length() && line.charAt(i) != ' ') {
				i++;
			}
			if (i > start && !line.substring(start, i).equals("-")) {
				row[count++] = (short) Integer.parseInt(line.substring(start, i));
			}
		}
		short[] result = new short[count];
		System.arraycopy(row, 0, result, 0, count);
		return result;
	}

	/**
	 * Texts separated by blank lines; a text's own line breaks are kept.
	 */
	static void loadHelp(String path) {
		texts = readBlocks(path);
	}

	/**
	 * Dialog lines, one per line, appended to texts.
	 */
	static void loadSay(String path) {
		String[] lines = readLines(path);
		String[] all = new String[texts.length + lines.length];
		System.arraycopy(texts, 0, all, 0, texts.length);
		System.arraycopy(lines, 0, all, texts.length, lines.length);
		sayStart = texts.length;
		texts = all;
	}

	static void loadLevelTable(String path) {
		levelTable = readRows(path);
		TankGameCanvas.levelCount = levelTable.length;
		TankGameCanvas.levelStars = new byte[levelTable.length];
	}

	/**
	 * Scripts follow each other row by row; each ends on the row after its -100 row.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static void loadStory(String path) {
		short[][] rows = readRows(path);
		Vector list = new Vector();
		int first = 0;
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].length > 0 && rows[i][0] == -100) {
				short[][] scriptRows = new short[i + 2 - first][];
				System.arraycopy(rows, first, scriptRows, 0, scriptRows.length);
				list.addElement(new Script(scriptRows));
				first = i + 2;
			}
		}
		scripts = new Script[list.size()];
		list.copyInto(scripts);
	}

	/**
	 * One speaker per line: the portrait's tank type, a space, then the name.
	 */
	static void loadNames(String path) {
		String[] lines = readLines(path);
		int count = 0;
		while (count < lines.length && lines[count].length() > 0) {
			count++;
		}
		speakerNames = new String[count];
		portraits = new int[count];
		for (int i = 0; i < count; i++) {
			int space = lines[i].indexOf(' ');
			portraits[i] = Integer.parseInt(lines[i].substring(0, space));
			speakerNames[i] = lines[i].substring(space + 1);
		}
	}

	/**
	 * One dialog per row: the speaker of each page.
	 */
	static void loadDialog(String path) {
		short[][] rows = readRows(path);
		dialogSpeakers = new byte[rows.length][];
		for (int d = 0; d < rows.length; d++) {
			dialogSpeakers[d] = new byte[rows[d].length];
			for (int i = 0; i < rows[d].length; i++) {
				dialogSpeakers[d][i] = (byte) rows[d][i];
			}
		}
	}

	/**
	 * One dialog per row: the line of say.dat shown on each page, counted from 0.
	 */
	static void loadDialogue(String path) {
		dialogLineIds = readRows(path);
		for (int d = 0; d < dialogLineIds.length; d++) {
			for (int i = 0; i < dialogLineIds[d].length; i++) {
				dialogLineIds[d][i] += sayStart;
			}
		}
	}

	/**
	 * Graphics.drawRegion with the arguments in this order; transform takes the Sprite values and
	 * anchor 0 means top left.
	 */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int x, int y,
			int transform, int anchor) {
		g.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/**
	 * A window: the fill colour inset by border pixels, the bars repeated along the edges, the right
	 * side and corners mirrored from the left ones.
	 */
	public static void drawFrame(Graphics g, Image topLeft, Image bottomLeft, Image topBar, Image leftBar,
			Image bottomBar, int x, int y, int width, int height, int fillColor, byte border) {
		g.setColor(fillColor);
		g.fillRect(x + border, y + border, width - 2 * border, height - 2 * border);
		int cornerW = topLeft.getWidth();
		g.setClip(x + cornerW, y, width - 2 * cornerW, height);
		for (int bx = x + cornerW; bx < x + width - cornerW; bx += topBar.getWidth()) {
			g.drawImage(topBar, bx, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(bottomBar, bx, y + height, Graphics.BOTTOM | Graphics.LEFT);
		}
		int cornerH = topLeft.getHeight();
		g.setClip(x, y + cornerH, width, height - cornerH - bottomLeft.getHeight());
		for (int by = y + cornerH; by < y + height - bottomLeft.getHeight(); by += leftBar.getHeight()) {
			g.drawImage(leftBar, x, by, Graphics.TOP | Graphics.LEFT);
			drawRegion(g, leftBar, 0, 0, leftBar.getWidth(), leftBar.getHeight(), x + width, by, Sprite.TRANS_MIRROR,
					Graphics.TOP | Graphics.RIGHT);
		}
		TankGameCanvas.resetClip(g);
		g.drawImage(topLeft, x, y, Graphics.TOP | Graphics.LEFT);
		drawRegion(g, topLeft, 0, 0, cornerW, cornerH, x + width, y, Sprite.TRANS_MIRROR,
				Graphics.TOP | Graphics.RIGHT);
		g.drawImage(bottomLeft, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
		drawRegion(g, bottomLeft, 0, 0, bottomLeft.getWidth(), bottomLeft.getHeight(), x + width, y + height,
				Sprite.TRANS_MIRROR, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Digits from a strip of equal cells ordered 0-9 (more cells may follow). A right-aligned number
	 * ends at x; the sign is dropped.
	 */
	public static void drawDigits(Graphics g, Image img, int value, int x, int y, boolean leftAligned,
			byte cells) {
		String digits = String.valueOf(Math.abs(value));
		int cellW = img.getWidth() / cells;
		int left = leftAligned ? x : x - digits.length() * cellW;
		for (int i = 0; i < digits.length(); i++) {
			int cx = left + i * cellW;
			g.setClip(cx, y, cellW, img.getHeight());
			g.drawImage(img, cx - (digits.charAt(i) - '0') * cellW, y, Graphics.TOP | Graphics.LEFT);
		}
		TankGameCanvas.resetClip(g);
	}

	public static void drawNumber(Graphics g, Image img, int value, int x, int y, boolean leftAligned) {
		drawDigits(g, img, value, x, y, leftAligned, (byte) 10);
	}
}
