import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, with a new in-memory record store, and
 * plays its canvas. The game's classes belong to the emulator's MIDlet class loader, so their
 * members are reached by reflection.
 */
public final class Phone {
	/**
	 * Key codes for the digits 2, 4, 5, 6 and 8, then the two soft keys, as the game reads them.
	 */
	public static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public final MIDlet midlet;
	public final Object canvas;

	public Phone() throws Exception {
		Headless.main(new String[] { "MonkeyBallMiniGolfMidlet" });
		this.midlet = MIDletBridge.getCurrentMIDlet();
		Object current = null;
		// Polls up to 100 times, every 50 ms, about 5 s in all, for the MIDlet to show its canvas.
		for (int i = 0; i < 100 && current == null; i++) {
			Thread.sleep(50);
			current = Display.getDisplay(this.midlet).getCurrent();
		}
		this.canvas = current;
		this.settle();
	}

	/**
	 * Walks up the superclass chain, since a member may be declared in a parent class, and opens
	 * private members.
	 */
	private static Field field(Class type, String name) {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** A field of the object, or of the class when the object is a Class. */
	public static Object get(Object o, String name) throws Exception {
		return o instanceof Class ? field((Class) o, name).get(null) : field(o.getClass(), name).get(o);
	}

	public static void set(Object o, String name, Object value) throws Exception {
		if (o instanceof Class)
			field((Class) o, name).set(null, value);
		else
			field(o.getClass(), name).set(o, value);
	}

	/**
	 * Matches only by name and argument count, and the first match wins, so overloads with the
	 * same count cannot be told apart.
	 */
	public static Object invoke(Object o, String name, Object... args) throws Exception {
		Class type = o instanceof Class ? (Class) o : o.getClass();
		for (Class c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o instanceof Class ? null : o, args);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	public Object get(String name) throws Exception {
		return get(this.canvas, name);
	}

	public int num(String name) throws Exception {
		return ((Number) get(this.canvas, name)).intValue();
	}

	public void set(String name, Object value) throws Exception {
		set(this.canvas, name, value);
	}

	public Object call(String name, Object... args) throws Exception {
		return invoke(this.canvas, name, args);
	}

	/** A class of the game, as the emulator loaded it. */
	public Class type(String name) throws Exception {
		// The canvas's loader must be used, because the same name loaded by the test loader would
		// be a different, unrelated class.
		return Class.forName(name, true, this.canvas.getClass().getClassLoader());
	}

	public Object sound() throws Exception {
		return get("soundPlayer");
	}

	/** The text of an id in the current language. */
	public String text(String id) throws Exception {
		Class l = type("Localization");
		return (String) invoke(l, "getText", ((Number) get(l, id)).intValue());
	}

	/** The labels of the menu on screen. */
	public String[] items() throws Exception {
		return (String[]) get(get("menu"), "labels");
	}

	/** Waits until no wipe or menu slide is running. */
	public void settle() throws Exception {
		// Gives up after 8 s.
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(40);
			// A menu is on screen on screen 1, or on screen 2 once playState is 4 or more.
			boolean menuShown = num("currentScreen") == 1 || num("currentScreen") == 2 && num("playState") >= 4;
			// A transitionState of 2 and a menu anim of 2 are the values when nothing is moving.
			if (num("transitionState") == 2 && (!menuShown || ((Number) get(get("menu"), "anim")).intValue() == 2))
				return;
		}
		Assert.fail("the screen did not settle");
	}

	/** Presses and releases a key, then waits for what it started. */
	public void key(int code) throws Exception {
		call("keyPressed", code);
		call("keyReleased", code);
		// 150 ms lets the loop read the press before settle checks the screen.
		Thread.sleep(150);
		this.settle();
	}

	public void keys(int... codes) throws Exception {
		for (int code : codes)
			this.key(code);
	}

	/** Ends the game loop, so a test can step update with fixed times; the loop busy-waits. */
	public void stopLoop() throws Exception {
		call("stopLoop");
		// 200 ms lets the loop thread notice the stop and leave.
		Thread.sleep(200);
	}

	/** A first start, in English, on the main menu. */
	public static Phone mainMenu() throws Exception {
		Phone p = new Phone();
		// The first FIRE picks English and the second leaves the title.
		p.keys(FIRE, FIRE);
		return p;
	}

	/** A hole loaded as the game screen loads it, with the loop stopped. */
	public static Phone hole(int hole, int character) throws Exception {
		Phone p = new Phone();
		// The loop is stopped before the fields are set, so it cannot change screens in between.
		p.stopLoop();
		p.set("character", character);
		p.set("nextHole", hole);
		p.call("loadScreen", 2);
		// Setting both screen fields to 2 makes the game screen current with no request pending.
		p.set("currentScreen", 2);
		p.set("requestedScreen", 2);
		return p;
	}
}
