/*
 * Checks what the canvas writes to its record store and reads back: the high scores kept when a
 * course is cleared, and the saved game that a won hole or a quit leaves for Continue. Hole
 * results are driven with update calls on a Phone.hole whose loop is stopped. restart builds a
 * second GolfCanvas on the same MIDlet to see what a new start would read. The Continue and New
 * Game flows run through the menus with the loop running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Course clear, high scores and the saved game: Continue, New Game and a restart on the same
 * record store.
 */
public class SavedGameTest {
	private static final int AIM = 0, WON = 5, CLEAR = 7;
	private Phone p;

	@After
	public void close() throws Exception {
		this.p.stopLoop();
	}

	/** Lets the menu slide in, presses the keys and lets it slide out, as the loop would. */
	private void press(int... keys) throws Exception {
		// The flags are the canvas's just-pressed bits: 1 selects, 2 is the SOFT_RIGHT flag, which
		// opens the pause menu in play, and 32 is the DOWN flag.
		this.p.call("update", 500);
		for (int key : keys) {
			this.p.set("justPressedKeys", key);
			this.p.call("update", 40);
		}
		this.p.set("justPressedKeys", 0);
		this.p.call("update", 500);
	}

	/** Wins the last hole of the front course with the given total before it. */
	private String[] clearFrontCourse(int total) throws Exception {
		// Course 1 is the three-hole front course, so hole 2 is its last.
		this.p.set("course", 1);
		this.p.call("startHole", 2);
		this.p.set("total", total);
		this.p.set("strokes", 1);
		this.p.set("bananas", 0);
		// One stroke scores 100, no bananas score 0 and the target adds 70, so the hole adds 170
		// to the given total.
		this.p.call("winHole", 70);
		// Selecting on the won-hole menu finishes the course.
		this.press(1);
		assertEquals(CLEAR, this.p.num("playState"));
		return this.p.items();
	}

	@Test
	public void courseClearComparesAndKeepsTheHighScore() throws Exception {
		this.p = Phone.hole(0, 0);
		// 200 + 170 = 370 is the first score for course 1.
		assertArrayEquals(new String[] { "Course Clear!", "Current Score", "370", "No high score yet!" }, this.clearFrontCourse(200));
		assertEquals(370, ((int[]) this.p.get("highScores"))[1]);
		// Clearing a course leaves no game to continue.
		assertFalse((Boolean) this.p.get("gameSaved"));
		this.press(1);
		assertEquals(1, this.p.get("requestedScreen"));
		// Opens the high-score list, where the score now sits under the Front 3 title.
		this.p.call("openMenu", 4);
		assertEquals("Score 370", this.p.items()[3]);
	}

	@Test
	public void aTotalIsAboveBelowOrSameAsTheHighScore() throws Exception {
		this.p = Phone.hole(0, 0);
		this.clearFrontCourse(200);
		// 201 + 170 = 371 beats 370 and replaces it. 100 + 170 = 270 leaves it unchanged, and 371
		// again ties.
		assertEquals("Above High score", this.clearFrontCourse(201)[3]);
		assertEquals(371, ((int[]) this.p.get("highScores"))[1]);
		assertEquals("Below High score", this.clearFrontCourse(100)[3]);
		assertEquals(371, ((int[]) this.p.get("highScores"))[1]);
		assertEquals("Same As High score", this.clearFrontCourse(201)[3]);
	}

	@Test
	public void aWonHoleAndQuitSaveTheGameThatARestartReads() throws Exception {
		this.p = Phone.hole(0, 2);
		// These settings differ from the defaults, so the restart shows that each one was read
		// back.
		Phone.set(this.p.type("Localization"), "language", 3);
		Phone.invoke(this.p.sound(), "setEnabled", false);
		this.p.set("difficulty", 1);
		this.p.set("strokes", 1);
		this.p.set("bananas", 2);
		// 100 for one stroke, 20 for two bananas and 50 for the target make 170.
		this.p.call("winHole", 50);
		assertEquals(WON, this.p.num("playState"));
		Object restarted = this.restart();
		assertTrue((Boolean) Phone.get(restarted, "gameSaved"));
		assertEquals(2, Phone.get(restarted, "character"));
		assertEquals(1, Phone.get(restarted, "difficulty"));
		assertEquals(1, Phone.get(restarted, "nextHole"));
		assertEquals(170, Phone.get(restarted, "total"));
		assertEquals(3, Phone.get(this.p.type("Localization"), "language"));
		assertFalse((Boolean) Phone.get(Phone.get(restarted, "soundPlayer"), "enabled"));
		// Quitting from the pause menu saves the hole in play, with the total before it.
		this.p.call("startHole", 4);
		this.press(2);
		// Two DOWN moves and a select reach Exit in the pause menu.
		this.press(32, 32, 1);
		assertEquals(1, this.p.get("requestedScreen"));
		assertEquals(4, Phone.get(this.restart(), "nextHole"));
	}

	/** A new canvas on the same record store, as the MIDlet builds it at a start. */
	private Object restart() throws Exception {
		// The language field is static, so it is reset first; a restored 3 must then come from the
		// store.
		Phone.set(this.p.type("Localization"), "language", 0);
		// The MIDlet builds its canvas with this same constructor, here on the emulator's existing
		// record store.
		return this.p.type("GolfCanvas").getConstructors()[0].newInstance(this.p.midlet, -1, -1);
	}

	@Test
	public void continueResumesTheSavedHoleWithItsTotal() throws Exception {
		this.p = Phone.mainMenu();
		this.saveGame();
		// With a saved game present, Start offers Continue first.
		this.p.key(Phone.FIRE);
		assertArrayEquals(new String[] { "Continue", "New Game" }, this.p.items());
		this.p.key(Phone.FIRE);
		assertEquals(2, this.p.num("currentScreen"));
		assertEquals(3, this.p.num("hole"));
		assertEquals(420, this.p.num("total"));
		assertEquals(AIM, this.p.num("playState"));
	}

	private void saveGame() throws Exception {
		// The fields are set on the running canvas and then saved under "golf".
		this.p.set("gameSaved", true);
		this.p.set("course", 0);
		this.p.set("nextHole", 3);
		this.p.set("total", 420);
		this.p.call("saveState", "golf", 0);
	}

	@Test
	public void newGameAsksFirstAndNoKeepsTheSavedGame() throws Exception {
		this.p = Phone.mainMenu();
		this.saveGame();
		// Start, then New Game, which asks before dropping the saved game.
		this.p.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertArrayEquals(new String[] { "Are you sure?", "Yes", "No" }, this.p.items());
		// No returns to the Continue and New Game menu, id 5.
		this.p.keys(Phone.DOWN, Phone.FIRE);
		assertEquals(5, this.p.num("menuId"));
		// New Game again and then Yes lead to menu 7, and the saved game is still kept at that
		// point.
		this.p.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
		assertEquals(7, this.p.num("menuId"));
		assertTrue((Boolean) this.p.get("gameSaved"));
		// Three FIREs start play with a total of 0, and only after that does a restart find no
		// saved game.
		this.p.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		assertEquals(2, this.p.num("currentScreen"));
		assertEquals(0, this.p.num("total"));
		assertFalse((Boolean) Phone.get(this.restart(), "gameSaved"));
	}
}
