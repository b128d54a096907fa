import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// The game started in MicroEmulator with no window; keys go to GameScreen.instance as the phone sends them.
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static volatile int repaints;

	static {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "RPGMIDlet" });
		waitFor("the game canvas", () -> GameScreen.instance != null, 10000);
		try {
			Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
			context.setAccessible(true);
			((EmulatorContext) context.get(display())).getDisplayComponent()
					.addDisplayRepaintListener(image -> repaints++);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void start() {
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		try {
			while (!condition.holds()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// one press and release, then wait until the game has handled it
	static void key(int... codes) {
		for (int code : codes) {
			if (walking(code)) {
				// held, the hero walks on: a tap, given while the game is idle
				waitFor("the game to be idle", Phone::idle, 30000);
				GameScreen.instance.keyPressed(code);
				GameScreen.instance.keyReleased(code);
				waitFor("key " + code, Phone::idle, 30000);
			} else {
				// held until the game has taken it and handled it
				waitFor("the game to take a key", () -> ((Integer) get("lastKey")) == -1000, 30000);
				GameScreen.instance.keyPressed(code);
				waitFor("key " + code, () -> ((Integer) get("lastKey")) == -1000, 30000);
				GameScreen.instance.keyReleased(code);
			}
		}
	}

	private static boolean walking(int code) {
		return GameScreen.screen == 1 && num("uiState") == 0 && (code >= RIGHT && code <= UP
				|| code == Canvas.KEY_NUM1 || code == Canvas.KEY_NUM3 || code == Canvas.KEY_NUM7 || code == Canvas.KEY_NUM9);
	}

	// no key waiting and the game's thread not inside processKey; off the map, a justEntered left over
	// from loading a chapter keeps it calling processKey with no key
	static boolean idle() {
		if (((Integer) get("lastKey")) != -1000) {
			return false;
		}
		if ((Boolean) get("justEntered")) {
			return GameScreen.screen != 1;
		}
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getMethodName().equals("processKey")) {
					return false;
				}
			}
		}
		return true;
	}

	static Object get(String name) {
		try {
			return field(name).get(GameScreen.instance);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static int num(String name) {
		return ((Number) get(name)).intValue();
	}

	static TileMap layer(int k) {
		return ((TileMap[]) get("mapLayers"))[k];
	}

	static short[] stats() {
		return (short[]) get("stats");
	}

	static void set(String name, Object value) {
		try {
			field(name).set(GameScreen.instance, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(String name) {
		try {
			Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(String name) {
		try {
			Method m = GameScreen.class.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(GameScreen.instance);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// what the phone shows after its next full repaint, as 0xRRGGBB pixels
	static int[] screen() {
		int seen = repaints;
		waitFor("a repaint", () -> repaints > seen + 1, 5000);
		int[] pixels = new int[176 * 220];
		display().getDisplayImage().getRGB(pixels, 0, 176, 0, 0, 176, 220);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] &= 0xffffff;
		}
		return pixels;
	}

	private static J2SEDeviceDisplay display() {
		return (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
	}

	static int pixel(int[] screen, int x, int y) {
		return screen[y * 176 + x];
	}

	static void title() {
		if (GameScreen.screen == 12) {
			key(Canvas.KEY_NUM5);
		} else {
			call("loadTitle");
		}
		waitFor("the title", () -> GameScreen.screen == 11, 10000);
	}

	// from the title: new game, then page through the talk on entering
	static void newGame() {
		title();
		key(FIRE);
		waitFor("chapter 0's map", () -> GameScreen.screen == 1 && idle(), 10000);
		while (GameScreen.instance.scriptId >= 0) {
			key(FIRE);
		}
	}

	// a new game, then through the door at (2,6) to layer 1, arriving at (4,6)
	static void toSecondLayer() {
		newGame();
		key(DOWN, DOWN, LEFT, LEFT, LEFT, LEFT);
	}
}
