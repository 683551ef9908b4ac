import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tank on the map. Actions are sequences of its tank animation: 0-3 drive up, down, left and
 * right, 4-7 stand facing those ways, and the hero adds 8-11, driving with boost. An action set by
 * setAction plays once, one frame per update, and a driving one moves speed pixels a frame; while
 * scriptTurning is set it repeats until the unit is reset. A scripted move (scriptMoving)
 * releases the script when it ends.
 */
public class Unit extends Actor {

	/** Steps of the directions 0 up, 1 down, 2 left and 3 right. */
	static final int[] STEP_X = { 0, 0, -1, 1 };
	static final int[] STEP_Y = { -1, 1, 0, 0 };

	boolean dead;
	int health;
	int typeId;
	byte aiMode;
	boolean alerted;
	byte direction;
	int speed;
	int width;
	int height;
	boolean moving;

	/** Shots in flight, as Bullet. */
	@SuppressWarnings("rawtypes")
	Vector shots = new Vector();

	/** Slot in Tank.animations. */
	int spriteType;
	Animation animation;
	Image[] images;
	int sequence;
	int frame;

	void update() {
	}

	void setAction(int action, boolean force) {
		setAction(action, force, (byte) -1);
	}

	/**
	 * Starts playing action; state 4 also marks the unit alerted. Without force, an action that is
	 * already playing goes on.
	 */
	@SuppressWarnings("unchecked")
	void setAction(int action, boolean force, byte state) {
		if (state == 4) {
			alerted = true;
		}
		if (!force && pathIndex < pathCommands.size() && sequence == action) {
			return;
		}
		pathCommands.removeAllElements();
		pathCommands.addElement(new Integer(action));
		pathIndex = 0;
		frame = 0;
	}

	/**
	 * Plays one frame of the queued action. Returns false when none is queued.
	 */
	boolean playAction() {
		if (pathIndex >= pathCommands.size()) {
			return false;
		}
		int action = ((Integer) pathCommands.elementAt(pathIndex)).intValue();
		sequence = action;
		if (action < 4 || action >= 8 && action < 12) {
			direction = (byte) (action % 4);
			step(direction, speed);
		}
		frame++;
		if (frame >= animation.sequences[action].length) {
			frame = 0;
			if (!scriptTurning) {
				pathIndex++;
				if (scriptMoving) {
					scriptMoving = false;
					GameScene.scriptReady = true;
				}
				refreshSprite();
			}
		}
		return true;
	}

	/**
	 * Moves by pixels in direction unless a wall is in the way.
	 */
	boolean step(int dir, int pixels) {
		int nx = x + STEP_X[dir] * pixels;
		int ny = y + STEP_Y[dir] * pixels;
		if (GameScene.instance.gameMap.blocked(nx, ny, width, height)) {
			return false;
		}
		x = nx;
		y = ny;
		return true;
	}

	void setDirection(byte direction) {
		this.direction = direction;
	}

	byte getDirection() {
		return direction;
	}

	/**
	 * Mode 1 centres the unit on the point, 0 puts its corner there.
	 */
	void placeAt(int[] point, int mode) {
		x = point[0] - (mode == 1 ? width / 2 : 0);
		y = point[1] - (mode == 1 ? height / 2 : 0);
	}

	/**
	 * Takes the tank's animation and, unless an action plays, the sequence of its direction.
	 */
	void refreshSprite() {
		TankGameCanvas.loadTankSprite(spriteType);
		animation = Tank.animations[spriteType];
		images = Tank.animationFrames[spriteType];
		if (pathIndex >= pathCommands.size()) {
			sequence = (moving ? 0 : 4) + direction;
		}
	}

	/**
	 * A unit whose health runs out dies: it explodes and sets the kill trigger.
	 */
	@SuppressWarnings("unchecked")
	void applyDamage(int damage) {
		if (dead) {
			return;
		}
		health -= damage;
		if (health <= 0) {
			health = 0;
			dead = true;
			GameScene.killTriggerFlag = true;
			Effect explosion = new Effect();
			explosion.start(x, y);
			TextScroller.effects.addElement(explosion);
		}
	}

	/**
	 * Fires count bullets side by side in the unit's direction.
	 */
	@SuppressWarnings("unchecked")
	void fire(int bulletType, int damage, int count) {
		for (int i = 0; i < count; i++) {
			int offset = (2 * i - count + 1) * 5;
			shots.addElement(new Bullet(bulletType, x + width / 2 + STEP_Y[direction] * offset,
					y + height / 2 + STEP_X[direction] * offset, direction, damage));
		}
	}

	void updateShots(Unit[] targets) {
		for (int i = shots.size() - 1; i >= 0; i--) {
			if (!((Bullet) shots.elementAt(i)).update(targets)) {
				shots.removeElementAt(i);
			}
		}
	}

	void draw(Graphics g) {
		if (!dead) {
			short[] frames = animation.sequences[sequence];
			Animation.draw(g, images, animation, frames[frame % frames.length], x - GameMap.cameraX,
					y - GameMap.cameraY, false, false);
		}
		for (int i = 0; i < shots.size(); i++) {
			((Bullet) shots.elementAt(i)).draw(g);
		}
	}
}
