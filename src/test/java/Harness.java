import java.lang.reflect.Field;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The emulator set up in-process, once per JVM, the way MicroEmulator's Headless does it, and a
 * game canvas that only the test paints: it is never made current, so its own thread's repaints
 * do nothing. Keys go to keyPressed/keyReleased as the device would send them.
 */
final class Harness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static Common common;
	static EmulatorContext context;
	static TankGameCanvas canvas;
	private static Image screen;

	static synchronized void setUp() {
		if (common != null) {
			return;
		}
		context = new EmulatorContext() {
			private DisplayComponent display = new NoUiDisplayComponent();
			private InputMethod input = new J2SEInputMethod();
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		common = new Common(context);
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "320", "240", "--appclassloader",
				"system", "AnimEffect")), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true,
						false), J2SEDevice.class);
	}

	/**
	 * Deletes both save stores and the purchase flags' store, and clears the flags in memory.
	 */
	static void wipeSaves() throws Exception {
		setUp();
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			RecordStore.deleteRecordStore(names[i]);
		}
		for (int i = 0; i < Records.flags.length; i++) {
			Records.flags[i][0] = 0;
		}
	}

	/**
	 * A new canvas, as after a restart, run through the logo, the music prompt (answered with
	 * fire, or back for no music), the loading and the ready screen to the main menu.
	 */
	static TankGameCanvas boot(boolean music) throws Exception {
		setUp();
		MIDletBridge.setCurrentMIDlet(new AnimEffect());
		// Statics that a new JVM would start with.
		TankGameCanvas.menuActive = false;
		TankGameCanvas.inputBlocked = false;
		TankGameCanvas.animTick = 0;
		set(TankGameCanvas.class, "introStep", Integer.valueOf(0));
		canvas = new TankGameCanvas();
		screen = Image.createImage(320, 240);
		until(1, 200);
		press(music ? FIRE : SOFT_RIGHT);
		until(14, 400);
		press(FIRE);
		until(3, 50);
		return canvas;
	}

	/**
	 * The paid state, set here among the tests: the full game bought and the levels before level
	 * cleared and saved. Then Continue, and fire on level in the level select, up to the battle.
	 */
	static void enterLevel(int level) throws Exception {
		Records.flags[0][0] = 1;
		boolean[] cleared = get(TankGameCanvas.class, "levelCleared");
		for (int i = 0; i < level; i++) {
			cleared[i] = true;
		}
		TankGameCanvas.saveLevelData();
		press(DOWN);
		press(FIRE);
		until(10, 50);
		press(FIRE);
		until(8, 100);
		until("the battle", new Check() {
			public boolean holds() {
				return GameScene.phase == 1;
			}
		}, 100);
	}

	/**
	 * One frame. A load that runs on the canvas's worker thread is waited for first.
	 */
	static void frame() throws Exception {
		while (loading() && workerRunning()) {
			Thread.sleep(2);
		}
		canvas.paint(screen.getGraphics());
	}

	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** A key pressed, one frame, and released. */
	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		frame();
		canvas.keyReleased(key);
	}

	/** A key held for n frames. */
	static void hold(int key, int n) throws Exception {
		canvas.keyPressed(key);
		for (int i = 0; i < n; i++) {
			frame();
		}
		canvas.keyReleased(key);
	}

	/** Frames until the screen state is reached and no load runs. */
	static void until(int state, int maxFrames) throws Exception {
		for (int i = 0; i < maxFrames; i++) {
			if (TankGameCanvas.screenState == state && !loading()) {
				return;
			}
			frame();
		}
		throw new AssertionError("state " + state + " not reached; at " + TankGameCanvas.screenState);
	}

	/** Frames until the condition holds. */
	static void until(String what, Check check, int maxFrames) throws Exception {
		for (int i = 0; i < maxFrames; i++) {
			if (check.holds()) {
				return;
			}
			frame();
		}
		throw new AssertionError(what + " did not happen");
	}

	/** From the battle: select, row 1, yes, back at the main menu. */
	static void leaveThroughThePauseMenu() throws Exception {
		press(SOFT_LEFT);
		until(9, 5);
		press(DOWN);
		press(FIRE);
		until(11, 5);
		press(RIGHT);
		press(FIRE);
		until(3, 5);
	}

	/** Frames until the result screen has slid in and counts the reward. */
	static void untilResultScreen() throws Exception {
		until("the result screen", new Check() {
			public boolean holds() throws Exception {
				return ((Boolean) get(GameScene.instance, "resultSlide")).booleanValue();
			}
		}, 300);
	}

	static boolean loading() throws Exception {
		return ((Boolean) get(TankGameCanvas.class, "loading")).booleanValue();
	}

	private static boolean workerRunning() {
		java.util.Iterator<Thread> threads = Thread.getAllStackTraces().keySet().iterator();
		while (threads.hasNext()) {
			Thread t = threads.next();
			if (t.getClass().getName().equals("TankGameCanvas$1") && t.isAlive()) {
				return true;
			}
		}
		return false;
	}

	interface Check {
		boolean holds() throws Exception;
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner instanceof Class ? null : owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner instanceof Class ? null : owner, value);
	}
}
