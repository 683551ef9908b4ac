/**
 * Loads the image of the shots, once.
 */
public final class StageResources {

	static void load() {
		if (Bullet.image == null) {
			Bullet.image = TankGameCanvas.loadImage("/things/zidan.io");
		}
	}
}
