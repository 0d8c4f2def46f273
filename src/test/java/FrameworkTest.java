/*
 * Drives the whole MIDlet through the Phone helper, which launches it in MicroEmulator, presses
 * keys and reads or writes the canvas's fields by reflection. Each test builds a fresh Phone, so
 * it begins on the first-start language screen. Tests that step the game by hand stop the loop
 * first, so no game thread changes fields between their calls. Results are checked as the screen
 * and menu ids, key flags, labels and texts that the canvas exposes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The framework's jobs: first start, title, main menu, pages, audio, exit, saved settings and
 * debug mode; then the key, cheat, text, menu and sound rules they rest on.
 */
public class FrameworkTest {
	/**
	 * Set by every test before anything else; close relies on it.
	 */
	private Phone p;

	/**
	 * Each Phone launch starts its own loop thread, so the loop is stopped after every test rather
	 * than left running into the next one.
	 */
	@After
	public void close() throws Exception {
		this.p.stopLoop();
	}

	@Test
	public void firstStartAsksForTheLanguageAndSavesIt() throws Exception {
		this.p = new Phone();
		// Screen 1 shows a menu; on a first start that menu lists the languages.
		assertEquals(1, this.p.num("currentScreen"));
		assertArrayEquals(new String[] { "English", "Français", "Deutsch", "Italiano", "Español" }, this.p.items());
		// Two moves down from the first entry select index 2.
		this.p.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(0, this.p.num("currentScreen"));
		Class l = this.p.type("Localization");
		assertEquals(2, Phone.get(l, "language"));
		// Clearing the static field and then reloading record "golf" shows that the choice reached
		// the record store and is not just held in memory.
		Phone.set(l, "language", 0);
		assertTrue((Boolean) this.p.call("loadState", "golf", 0));
		assertEquals(2, Phone.get(l, "language"));
	}

	@Test
	public void titleDropsSpritesAndPlaysTheThemeUntilFire() throws Exception {
		this.p = new Phone();
		// Picking English, the first entry, leads to the title screen, id 0.
		this.p.key(Phone.FIRE);
		assertEquals(0, this.p.num("currentScreen"));
		// Sound 0 is the theme that plays on the title.
		assertTrue((Boolean) Phone.invoke(this.p.sound(), "isPlaying", 0));
		Object sprite = ((Object[]) this.p.get("fallingSprites"))[0];
		Object y = Phone.get(sprite, "posY");
		// With the loop running, the first falling sprite has moved after 200 ms.
		Thread.sleep(200);
		assertNotEquals(y, Phone.get(sprite, "posY"));
		// A second FIRE leaves the title for the main menu on screen 1.
		this.p.key(Phone.FIRE);
		assertEquals(1, this.p.num("currentScreen"));
		assertArrayEquals(new String[] { "Start", "Instructions", "High Scores", "About", "Audio: On", "Exit" }, this.p.items());
	}

	@Test
	public void theTitleLoadsBeforeTheMidletIsMarkedCurrent() throws Exception {
		this.p = new Phone();
		// The loop is stopped so that only the thread below loads the screen.
		this.p.stopLoop();
		final Phone phone = this.p;
		// MicroEmulator marks the MIDlet current only after its constructor has started the loop.
		MIDletBridge.setCurrentMIDlet(null);
		final Exception[] error = new Exception[1];
		// loadScreen runs on its own thread, as it would from the game loop. An exception there
		// would not fail the test, so it is kept in error and checked after join.
		Thread loop = new Thread() {
			public void run() {
				try {
					phone.call("loadScreen", 0);
				} catch (Exception e) {
					error[0] = e;
				}
			}
		};
		loop.start();
		loop.join();
		assertEquals(null, error[0]);
		assertNotNull(this.p.get("fallingSprites"));
	}

	@Test
	public void aFallingSpriteShowsOnlyItsThreeFrames() throws Exception {
		this.p = new Phone();
		// FIRE leaves the language screen, so the title and its falling sprites are loaded and
		// their sheets can be borrowed.
		this.p.key(Phone.FIRE);
		this.p.stopLoop();
		Object sheets = Phone.get(((Object[]) this.p.get("fallingSprites"))[0], "sprites");
		// A new BouncingSprite is built on those sheets while the loop is stopped, so only the
		// update calls below change its phase.
		Object sprite = this.p.type("BouncingSprite").getConstructors()[0].newInstance(sheets, 100, 100000, 0);
		// 1024 steps of 15 make five whole turns of 3072
		for (int i = 0; i < 1024; i++)
			Phone.invoke(sprite, "update", 1);
		// The phase comes back to 0 instead of reaching 15360, so it wraps at each whole turn.
		assertEquals(0, Phone.get(sprite, "phase"));
	}

	@Test
	public void instructionsScrollAndTurnToTheControls() throws Exception {
		this.p = Phone.mainMenu();
		// From Start, DOWN then FIRE opens the second entry.
		this.p.keys(Phone.DOWN, Phone.FIRE);
		assertEquals("Instructions", this.p.get("menuTitle"));
		String[] lines = this.p.items();
		// More than nine lines shows the text was wrapped. Joining the lines with single spaces
		// gives back the whole text, so wrapping drops only the spaces it breaks at.
		assertTrue(lines.length > 9);
		assertEquals(this.p.text("INSTRUCTIONS_TEXT"), String.join(" ", lines));
		this.p.key(Phone.DOWN);
		// One DOWN scrolls the page, which moves the menu's first shown line past 0.
		assertTrue((Integer) Phone.get(this.p.get("menu"), "start") > 0);
		// RIGHT turns to the next page inside the same menu rather than leaving it.
		this.p.key(Phone.RIGHT);
		assertEquals("Controls", this.p.get("menuTitle"));
		assertEquals(this.p.text("CONTROLS_TEXT"), String.join(" ", this.p.items()));
		// SOFT_RIGHT backs out to the main menu, id 1.
		this.p.key(Phone.SOFT_RIGHT);
		assertEquals(1, this.p.num("menuId"));
	}

	@Test
	public void aboutShowsTheCreditsWithTheirLineBreak() throws Exception {
		this.p = Phone.mainMenu();
		// Three moves down open the fourth entry.
		this.p.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals("Credits", this.p.get("menuTitle"));
		String[] lines = this.p.items();
		// Joining with "|" shows where the lines end: one line ends right after a sentence, and
		// the next begins with "For further", where the credits break the line.
		assertTrue(String.join("|", lines).contains("1.0.23. |For further"));
		this.p.key(Phone.SOFT_RIGHT);
		assertEquals(1, this.p.num("menuId"));
	}

	@Test
	public void highScoresListEachCourse() throws Exception {
		this.p = Phone.mainMenu();
		this.p.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		// The record store is new, so each course title is followed by its placeholder line
		// instead of a score.
		assertArrayEquals(new String[] { "Full Course", "No high score yet!", "Front 3", "No high score yet!", "Back 3", "No high score yet!" }, this.p.items());
		this.p.key(Phone.SOFT_RIGHT);
		assertEquals(1, this.p.num("menuId"));
	}

	@Test
	public void audioTurnsOffAndIsSaved() throws Exception {
		this.p = Phone.mainMenu();
		// From Start, two moves up wrap past Exit to Audio, index 4 of the six entries.
		this.p.keys(Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals("Audio: Off", this.p.items()[4]);
		Object sound = this.p.sound();
		assertFalse((Boolean) Phone.get(sound, "enabled"));
		// Sound is turned back on only in memory; reloading then restores the off setting, which
		// shows it was written to the store.
		Phone.invoke(sound, "setEnabled", true);
		this.p.call("loadState", "golf", 0);
		assertFalse((Boolean) Phone.get(sound, "enabled"));
	}

	@Test
	public void exitEndsTheGameThread() throws Exception {
		this.p = Phone.mainMenu();
		// One UP from Start wraps to Exit. Raw presses are used instead of key(), so nothing waits
		// for a settled screen once the game has exited.
		this.p.call("keyPressed", Phone.UP);
		this.p.call("keyReleased", Phone.UP);
		Thread.sleep(150);
		this.p.call("keyPressed", Phone.FIRE);
		this.p.call("keyReleased", Phone.FIRE);
		// After 1.5 s the exit has had time to end the loop, and a bobTime that stays the same
		// over 300 ms shows that nothing advances it any more.
		Thread.sleep(1500);
		int time = this.p.num("bobTime");
		Thread.sleep(300);
		assertEquals(time, this.p.num("bobTime"));
	}

	@Test
	public void aRestartedLoopRunsOnOneThread() throws Exception {
		this.p = new Phone();
		// The canvas's own stopLoop and startLoop are called back to back, without the helper's
		// 200 ms wait between them.
		this.p.call("stopLoop");
		this.p.call("startLoop");
		Thread.sleep(300);
		int loops = 0;
		// Counts the threads that are running DebugLog.run, the loop's run method. Exactly one
		// means the stopped thread ended and the restart added only one.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().equals("DebugLog") && e.getMethodName().equals("run"))
					loops++;
		assertEquals(1, loops);
	}

	@Test
	public void cheatShowsTheDebugLogAndStarLogsTheScreen() throws Exception {
		this.p = Phone.mainMenu();
		// Opening Instructions first lets the logged line name screen 1 and menu 2.
		this.p.keys(Phone.DOWN, Phone.FIRE);
		Class debug = this.p.type("DebugLog");
		// The cheat is this exact sequence of key codes, each one pressed and released while the
		// loop runs.
		for (int code : new int[] { 50, 53, 50, 57, 54, 54 }) {
			this.p.call("keyPressed", code);
			this.p.call("keyReleased", code);
		}
		assertTrue((Boolean) Phone.get(debug, "debugMode"));
		// Code 42, the MIDP star key, writes the current screen and menu as the newest line,
		// debugLog[0].
		this.p.call("keyPressed", 42);
		String[] log = (String[]) Phone.get(debug, "debugLog");
		assertTrue(log[0], log[0].startsWith("screen 1 menu 2"));
		// Code 35, the MIDP pound key, makes the log visible.
		this.p.call("keyPressed", 35);
		assertTrue((Boolean) Phone.get(debug, "debugVisible"));
	}

	@Test
	public void cheatRestartsOnAWrongKeyAndTogglesBack() throws Exception {
		this.p = new Phone();
		// With the loop stopped, keyPressed calls alone are enough and no releases are needed.
		this.p.stopLoop();
		Class debug = this.p.type("DebugLog");
		// Code 48 breaks the sequence one key before its end. Matching starts over, so the five
		// codes after it only bring it within one key of the end again.
		for (int code : new int[] { 50, 53, 50, 57, 54, 48, 50, 53, 50, 57, 54 }) {
			this.p.call("keyPressed", code);
		}
		assertFalse((Boolean) Phone.get(debug, "debugMode"));
		// The sixth code completes the restarted sequence.
		this.p.call("keyPressed", 54);
		assertTrue((Boolean) Phone.get(debug, "debugMode"));
		// Entering the whole sequence again turns debug mode back off.
		for (int code : new int[] { 50, 53, 50, 57, 54, 54 }) {
			this.p.call("keyPressed", code);
		}
		assertFalse((Boolean) Phone.get(debug, "debugMode"));
	}

	@Test
	public void keysMapToTheirFlags() throws Exception {
		this.p = new Phone();
		this.p.stopLoop();
		Canvas canvas = (Canvas) this.p.canvas;
		// Each pair is a key code and the held-key flag it should set. The MIDP number keys 51 and
		// 55 and the two soft keys each map to one bit, LEFT and DOWN are looked up through
		// getKeyCode, and 48 sets nothing.
		int[][] cases = { { 51, 2 }, { 55, 64 }, { -6, 1 }, { -7, 2 }, { canvas.getKeyCode(Canvas.LEFT), 8 }, { canvas.getKeyCode(Canvas.DOWN), 32 }, { 48, 0 } };
		for (int[] c : cases) {
			// heldKeys is cleared before each press, so the check sees that key's own flag and not
			// an OR with earlier ones.
			this.p.set("heldKeys", 0);
			this.p.call("keyPressed", c[0]);
			assertEquals("key " + c[0], c[1], this.p.num("heldKeys"));
		}
	}

	@Test
	public void textsFillTheirPlaceholdersInTheChosenLanguage() throws Exception {
		this.p = new Phone();
		this.p.stopLoop();
		Class l = this.p.type("Localization");
		int strokes = ((Number) Phone.get(l, "STROKES_N")).intValue();
		// The arguments fill %1 and %2 in order.
		assertEquals("4 strokes: 120", Phone.invoke(l, "getText", strokes, 4, 120));
		// Without arguments, the placeholders stay in the text.
		assertEquals("%1 strokes: %2", Phone.invoke(l, "getText", strokes));
		// Language 1 is French, the second entry in the first-start list.
		Phone.set(l, "language", 1);
		assertEquals("Trou 3", Phone.invoke(l, "getText", ((Number) Phone.get(l, "HOLE_N")).intValue(), 3));
		// An index past the five languages gives an empty text instead of an exception.
		Phone.set(l, "language", 9);
		assertEquals("", Phone.invoke(l, "getText", strokes));
	}

	@Test
	public void menuWrapsAndReportsItsResultsAfterSliding() throws Exception {
		this.p = new Phone();
		this.p.stopLoop();
		Object menu = this.p.get("menu");
		String[] items = { "a", "b", "c" };
		// handleKey takes elapsed milliseconds and key flags, and it returns -1 while there is no
		// result yet. This first call, with 500 ms and no keys, lets the slide-in finish.
		Phone.invoke(menu, "setItems", items, 3, 3, true, 0, true, 0, false, true, false);
		assertEquals(-1, Phone.invoke(menu, "handleKey", 500, 0));
		// From index 0, flag 16 wraps to the last entry, index 2; flag 32 then moves to index 1.
		Phone.invoke(menu, "handleKey", 0, 16);
		assertEquals(2, Phone.get(menu, "sel"));
		Phone.invoke(menu, "handleKey", 0, 32);
		assertEquals(1, Phone.get(menu, "sel"));
		// back is off, so only select gives a result, once the slide-out ends
		assertEquals(-1, Phone.invoke(menu, "handleKey", 0, 2));
		assertEquals(-1, Phone.invoke(menu, "handleKey", 0, 1));
		// 100 ms does not finish the slide-out; once 500 ms more have passed it ends, and the
		// selected index 1 is returned.
		assertEquals(-1, Phone.invoke(menu, "handleKey", 100, 0));
		assertEquals(1, Phone.invoke(menu, "handleKey", 500, 0));
		// With these other options, a press of flag 4 ends as -4 once the slide-out finishes.
		Phone.invoke(menu, "setItems", items, 3, 3, false, 12, false, 0, false, true, true);
		Phone.invoke(menu, "handleKey", 500, 0);
		Phone.invoke(menu, "handleKey", 0, 4);
		assertEquals(-4, Phone.invoke(menu, "handleKey", 500, 0));
	}

	@Test
	public void aShortMenuWrapsUpAndPaintsEachLabelBelowItsBlankRows() throws Exception {
		this.p = new Phone();
		this.p.stopLoop();
		Object menu = this.p.get("menu");
		Phone.invoke(menu, "setItems", new String[] { "a", "b" }, 2, 3, true, 0, false, 1, false, false, false);
		Phone.invoke(menu, "handleKey", 500, 0);
		// From the first of two entries, flag 16 wraps to index 1. Both entries fit, so the first
		// shown line stays at 0.
		Phone.invoke(menu, "handleKey", 0, 16);
		assertEquals(1, Phone.get(menu, "sel"));
		assertEquals(0, Phone.get(menu, "start"));
		Phone.invoke(menu, "setSelectedIndex", 1);
		assertEquals(0, Phone.get(menu, "start"));
		final StringBuffer drawn = new StringBuffer();
		// This Graphics records only the text given to drawString. "a|b|" shows that each label is
		// drawn once and in order, and that the blank rows draw no text.
		Phone.invoke(menu, "paint", new Graphics() {
			public void drawString(String text, int x, int y, int anchor) {
				drawn.append(text).append('|');
			}
		});
		assertEquals("a|b|", drawn.toString());
	}

	@Test
	public void aPausedSoundPlaysAgain() throws Exception {
		this.p = new Phone();
		this.p.stopLoop();
		Object sound = this.p.sound();
		// Sound 6 is started with the loop stopped, so no screen logic stops or replaces it.
		Phone.invoke(sound, "play", 6);
		assertTrue((Boolean) Phone.invoke(sound, "isPlaying", 6));
		// pauseCurrent stops the sound and keeps it as the one that resumeSaved starts again.
		Phone.invoke(sound, "pauseCurrent");
		assertFalse((Boolean) Phone.invoke(sound, "isPlaying", 6));
		Phone.invoke(sound, "resumeSaved");
		assertTrue((Boolean) Phone.invoke(sound, "isPlaying", 6));
	}
}
