import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the real MIDlet on MicroEmulator's headless 240x320 device, as the emulator's own
 * headless mode does, and drives it with the emulator's key codes.
 */
public class GameHarness {
	/**
	 * Key codes as MicroEmulator's device reports them for the arrows, fire and the soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/** Platform requests the MIDlet made, newest last. */
	static final List<String> requests = new ArrayList<String>();

	MainMIDlet midlet;
	GameState game;

	/** The game of the last start; its thread is stopped when the next one starts. */
	private static GameHarness last;

	/** Boots the MIDlet and waits until its game state exists. */
	static GameHarness start() {
		if (last != null) {
			// Both flags are reset so that the old game thread neither keeps running nor stays
			// held beside the new one.
			last.midlet.canvas.gameThread.running = false;
			last.game.paused = false;
		}
		final EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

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
				// Resources are read through the running MIDlet's class, as the MIDlet itself
				// would read them.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				requests.add(url);
				return false;
			}
		};
		Common common = new Common(context);
		List<String> params = new ArrayList<String>();
		params.add("--rms");
		// Record stores live in memory, so every boot starts with empty save slots.
		params.add("memory");
		params.add("--appclassloader");
		// The MIDlet is loaded by the system class loader, so its classes are the same ones the
		// tests use, and the casts and field accesses below work.
		params.add("system");
		params.add("-d");
		params.add("org/microemu/device/large/device.xml");
		params.add("MainMIDlet");
		common.initParams(params, null, J2SEDevice.class);
		common.initMIDlet(true);
		final GameHarness h = new GameHarness();
		h.await(new Condition() {
			public boolean holds() {
				if (!(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet)
						|| last != null && MIDletBridge.getCurrentMIDlet() == last.midlet) {
					return false;
				}
				h.midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
				// The game state is reached through the canvas, so the wait lasts until the canvas
				// and its thread exist.
				return h.midlet.canvas != null && h.midlet.canvas.gameThread != null;
			}
		});
		h.game = h.midlet.canvas.renderer.game;
		last = h;
		return h;
	}

	/** Boots and answers the sound prompt (sound off) until the title waits for a key. */
	static GameHarness title() {
		final GameHarness h = start();
		h.await(new Condition() {
			public boolean holds() {
				// State 700 at stage 1 is the sound prompt waiting for its answer.
				return h.game.state == 700 && h.game.stage == 1;
			}
		});
		h.press(LEFT_SOFT);
		h.await(new Condition() {
			public boolean holds() {
				return h.game.state == 100;
			}
		});
		return h;
	}

	interface Condition {
		boolean holds();
	}

	/** Waits up to 20 s for the condition; fails the test when it never holds. */
	void await(Condition condition) {
		// Polled every 5 ms against a 20 s deadline, so a state that never comes fails the test
		// instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(5);
		}
	}

	/** Presses and releases a key as the device would, then lets a few frames run. */
	void press(int keyCode) {
		midlet.canvas.keyPressed(keyCode);
		// 60 ms on each edge spans several frames, so the game thread sees both the press and the
		// release.
		sleep(60);
		midlet.canvas.keyReleased(keyCode);
		sleep(60);
	}

	/** Holds a key down for the given time. */
	void hold(int keyCode, int millis) {
		midlet.canvas.keyPressed(keyCode);
		sleep(millis);
		midlet.canvas.keyReleased(keyCode);
		sleep(60);
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
