import javax.microedition.lcdui.Graphics;

/**
 * One run of the explosion animation (Actor.animationData[0]) at a world point, a frame per draw.
 */
public final class Effect {

	private int x;
	private int y;
	private int frame = -1;

	void start(int x, int y) {
		this.x = x;
		this.y = y;
		frame = 0;
	}

	/**
	 * Returns false once the run is over, or when it was never started.
	 */
	boolean draw(Graphics g) {
		Animation anim = Actor.animationData[0];
		if (frame < 0 || frame >= anim.sequences[0].length) {
			frame = -1;
			return false;
		}
		TankGameCanvas.resetClip(g);
		Animation.draw(g, Actor.animationImages[0], anim, anim.sequences[0][frame++], x - GameMap.cameraX,
				y - GameMap.cameraY, false, false);
		return true;
	}
}
