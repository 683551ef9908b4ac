/**
 * Loads the coin and blood animations of the score and heal popups, once.
 */
public final class CommonResources {

	static void load() {
		if (Enemy.coinAnimation == null) {
			Enemy.coinAnimation = Animation.load("/things/coin.ct");
			Enemy.coinImages = Animation.loadFrames(Enemy.coinAnimation, "/things/coin.pkg", "f");
			Enemy.bloodAnimation = Animation.load("/things/blood.ct");
			Enemy.bloodImages = Animation.loadFrames(Enemy.bloodAnimation, "/things/blood.pkg", "f");
		}
	}
}
