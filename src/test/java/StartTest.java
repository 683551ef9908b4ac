/*
 * Runs the game from the emulator's start of the MIDlet to its exit. It makes AnimEffect the
 * current MIDlet, lets the emulator start it, waits for the canvas to be shown, then sends raw key
 * codes through the display and polls the static fields that the canvas's own thread sets as the
 * screen state moves on.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Start and exit through the real start: the emulator starts the MIDlet, which shows the canvas and
 * paints it on its own thread; keys go through the display.
 */
public class StartTest {

	/**
	 * Set by the test before any call to key, which needs it.
	 */
	private static DisplayAccess display;

	private static void waitFor(final int state) throws Exception {
		waitFor("state " + state, new Harness.Check() {
			public boolean holds() {
				return TankGameCanvas.screenState == state;
			}
		});
		// Waits 200 ms more after the state is reached, before the caller sends its next key.
		Thread.sleep(200);
	}

	/** Polls what the canvas's own thread sets, for up to 12 s. */
	private static void waitFor(String what, Harness.Check check) throws Exception {
		// 400 polls of 30 ms gives the 12 s limit; the final check makes a timeout fail with the
		// message.
		for (int i = 0; i < 400 && !check.holds(); i++) {
			Thread.sleep(30);
		}
		assertTrue(what, check.holds());
	}

	private static void key(int code) throws Exception {
		display.keyPressed(code);
		// Holds the key for 150 ms so the canvas thread sees it down before the release.
		Thread.sleep(150);
		display.keyReleased(code);
	}

	@Test
	public void startShowsLogoPromptLoadingReadyAndMenuThenExitEndsTheMidlet() throws Exception {
		Harness.wipeSaves();
		MIDletBridge.setCurrentMIDlet(new AnimEffect());
		// Static fields outlive a test, so this is cleared first; the later assertion then shows
		// the start set it.
		TankGameCanvas.menuActive = false;
		Harness.common.initMIDlet(true);
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		assertTrue(midlet instanceof AnimEffect);
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		Displayable shown = null;
		// Up to 100 polls of 20 ms, about 2 s, for the canvas to become current.
		for (int i = 0; i < 100 && shown == null; i++) {
			Thread.sleep(20);
			shown = display.getCurrent();
		}
		assertSame(TankGameCanvas.instance, shown);
		assertEquals(0, TankGameCanvas.screenState);
		waitFor(1);
		key(-5);
		waitFor("sound on", new Harness.Check() {
			public boolean holds() {
				return TankGameCanvas.soundOn;
			}
		});
		waitFor(14);
		key(-5);
		waitFor(3);
		assertTrue(TankGameCanvas.menuActive);
		key(-2);
		waitFor("no save: the cursor skips Continue", new Harness.Check() {
			public boolean holds() throws Exception {
				return ((Integer) Harness.get(TankGameCanvas.class, "menuIndex")).intValue() == 2;
			}
		});
		key(-2);
		key(-2);
		key(-5);
		waitFor(11);
		key(-4);
		key(-5);
		waitFor("the MIDlet has ended", new Harness.Check() {
			public boolean holds() throws Exception {
				// Both must hold: the game asked to quit, and the emulator has dropped the
				// MIDlet's context.
				return ((Boolean) Harness.get(TankGameCanvas.class, "quitRequested")).booleanValue()
						&& MIDletBridge.getMIDletContext(midlet) == null;
			}
		});
	}
}
