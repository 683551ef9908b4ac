import javax.microedition.lcdui.Graphics;

/**
 * The cursor tank of the menus, and the pointer of the tutorial. It drives toward the point that
 * TankGameCanvas.setPlayerTarget puts into its params, params.speed pixels a frame on each axis.
 * In menu mode its point is on the screen, otherwise on the map.
 */
public final class MenuTank {

	boolean menuMode;
	boolean hasTarget;
	int[] target = new int[2];
	int x;
	int y;

	private TextScroller params;
	private byte direction;
	private int frame;

	MenuTank(TextScroller params) {
		this.params = params;
		x = params.x;
		y = params.y;
	}

	/**
	 * Takes the params' point as the target; hasTarget holds while the tank is off its row.
	 */
	void update() {
		target[0] = params.x;
		target[1] = params.y;
		hasTarget = y != target[1];
	}

	void setDirection(byte direction) {
		this.direction = direction;
	}

	void move() {
		x += Math.max(-params.speed, Math.min(params.speed, target[0] - x));
		y += Math.max(-params.speed, Math.min(params.speed, target[1] - y));
		frame++;
	}

	/**
	 * The shadow under the tank.
	 */
	void drawBase(Graphics g) {
		TankGameCanvas.resetClip(g);
		g.setColor(0);
		g.fillArc(screenX() - 14, screenY() + 8, 28, 10, 0, 360);
	}

	/**
	 * The tank, centred on its point: driving while it moves, standing once there.
	 */
	void drawOverlay(Graphics g) {
		int hero = TankGameCanvas.enemyTypeCount - 1;
		TankGameCanvas.loadTankSprite(hero);
		Animation anim = Tank.animations[hero];
		boolean arrived = x == target[0] && y == target[1];
		short[] frames = anim.sequences[(arrived ? 4 : 0) + direction];
		Animation.draw(g, Tank.animationFrames[hero], anim, frames[frame % frames.length], screenX() - 14,
				screenY() - 14, false, false);
	}

	private int screenX() {
		return menuMode ? x : x - GameMap.cameraX;
	}

	private int screenY() {
		return menuMode ? y : y - GameMap.cameraY;
	}
}
