import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the one game canvas and shows it, and ends when the game quits.
 */
public final class AnimEffect extends MIDlet {

	private static AnimEffect midlet;

	public AnimEffect() {
		midlet = this;
	}

	protected void startApp() {
		if (TankGameCanvas.instance == null) {
			new TankGameCanvas();
		}
		Display.getDisplay(this).setCurrent(TankGameCanvas.instance);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	static void quitApp() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
