import javax.microedition.lcdui.Image;

/**
 * Tank animations by type: the enemy types first and the hero in the last slot.
 */
public final class Tank {
	static Animation[] animations;
	static Image[][] animationFrames;
}
