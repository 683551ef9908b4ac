import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An entity that scripts can drive. Its route is pathPoints with pathCommands, and pathIndex the
 * step being played; the units here queue actions (Integer) in pathCommands only. GameScene.resetUnit
 * clears the route, which leaves the unit idle.
 */
public class Actor extends Entity {

	/** Shared animations; slot 0 is the explosion from /things/b/b0. */
	static Animation[] animationData = new Animation[1];
	static Image[][] animationImages = new Image[1][];

	boolean scriptMoving;
	boolean scriptTurning;
	@SuppressWarnings("rawtypes")
	Vector pathPoints = new Vector();
	@SuppressWarnings("rawtypes")
	Vector pathCommands = new Vector();
	int pathIndex;
}
