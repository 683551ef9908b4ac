import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A shot in flight, by its centre in world pixels.
 */
public final class Bullet {

	/** Per bullet type: speed in pixels a frame, size in pixels, frames of flight. */
	private static short[][] types;

	static Image image;

	int x;
	int y;
	private byte direction;
	private int speed;
	private int size;
	private int life;
	private int damage;

	Bullet(int type, int x, int y, byte direction, int damage) {
		this.x = x;
		this.y = y;
		this.direction = direction;
		this.damage = damage;
		speed = types[type][0];
		size = types[type][1];
		life = types[type][2];
	}

	static void loadData(String path) {
		types = Tools.readRows(path);
	}

	/**
	 * One step of flight. Returns false when the shot is spent: out of flight time, into a wall, or
	 * into a target, which takes the damage and shows a hit mark. Specials are not shot at.
	 */
	boolean update(Unit[] targets) {
		x += Unit.STEP_X[direction] * speed;
		y += Unit.STEP_Y[direction] * speed;
		int left = x - size / 2;
		int top = y - size / 2;
		if (--life < 0 || GameScene.instance.gameMap.blocked(left, top, size, size)) {
			return false;
		}
		for (int i = 0; i < targets.length; i++) {
			Unit t = targets[i];
			if (!t.dead && Enemy.stats[t.typeId][8] != 2
					&& TankGameCanvas.rectsIntersect(left, top, size, size, t.x, t.y, t.width, t.height)) {
				t.applyDamage(damage);
				GameScene.instance.addEffect(x, y, direction);
				return false;
			}
		}
		return true;
	}

	void draw(Graphics g) {
		TankGameCanvas.resetClip(g);
		g.drawImage(image, x - GameMap.cameraX, y - GameMap.cameraY, Graphics.HCENTER | Graphics.VCENTER);
	}
}
