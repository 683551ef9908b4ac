import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A frame animation. The .ct file is a number file (see Tools): its first row holds the frame
 * count, then one row per frame (image index, x offset, y offset), then one row per sequence
 * listing its frames. The .pkg file packs the frame images: a short count, then per entry its name
 * (UTF), an int length and the PNG bytes; entry prefix + i is image i.
 */
public final class Animation {

	short[][] sequences;

	/** Per frame: the image index and its offset from the drawing point. */
	short[][] frames;

	static Animation load(String path) {
		short[][] rows = Tools.readRows(path);
		Animation anim = new Animation();
		anim.frames = new short[rows[0][0]][];
		System.arraycopy(rows, 1, anim.frames, 0, anim.frames.length);
		anim.sequences = new short[rows.length - 1 - anim.frames.length][];
		System.arraycopy(rows, 1 + anim.frames.length, anim.sequences, 0, anim.sequences.length);
		return anim;
	}

	static Image[] loadFrames(Animation anim, String pkgPath, String prefix) {
		int count = 0;
		for (int i = 0; i < anim.frames.length; i++) {
			if (anim.frames[i][0] >= count) {
				count = anim.frames[i][0] + 1;
			}
		}
		Image[] images = new Image[count];
		try {
			DataInputStream in = new DataInputStream(Animation.class.getResourceAsStream(pkgPath));
			int entries = in.readShort();
			for (int e = 0; e < entries; e++) {
				String name = in.readUTF();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				if (name.startsWith(prefix)) {
					int index = Integer.parseInt(name.substring(prefix.length()));
					if (index < count) {
						images[index] = Image.createImage(data, 0, data.length);
					}
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return images;
	}

	/**
	 * Draws one frame at (x, y) plus its offset; a flip mirrors the image and its offset.
	 */
	static void draw(Graphics g, Image[] images, Animation anim, int frame, int x, int y, boolean flipX,
			boolean flipY) {
		short[] f = anim.frames[frame];
		Image img = images[f[0]];
		int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
				: (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
		int dx = flipX ? -f[1] - img.getWidth() : f[1];
		int dy = flipY ? -f[2] - img.getHeight() : f[2];
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x + dx, y + dy,
				Graphics.TOP | Graphics.LEFT);
	}
}
