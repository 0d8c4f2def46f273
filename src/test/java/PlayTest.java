/*
 * Plays holes through the Phone helper in two ways. Whole flows are pressed through the menus with
 * the loop running, and ball rules are checked on a hole loaded by Phone.hole with the loop
 * stopped. For the rules, roll places the ball with a velocity in the ROLL state and step calls
 * the canvas's stepBall a set number of times, so the outcome depends on the hole's data and not
 * on timing. Checks read playState, the ball fields, bananas, strokes and the last sound started.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Playing: the menus from Start, the course, a shot, a won hole, the pause menu and a phone
 * pause; then the rules of rolling, stepped with fixed times.
 */
public class PlayTest {
	/**
	 * The canvas's playState values, as these tests read and set them.
	 */
	private static final int AIM = 0, POWER = 1, ROLL = 2, LOOK = 3, PAUSE = 4, WON = 5, LOST = 6;
	private Phone p;

	@After
	public void close() throws Exception {
		this.p.stopLoop();
	}

	/**
	 * The index of the sound the player started last. Each rule test reads it to see which event
	 * fired.
	 */
	private int sound() throws Exception {
		return (Integer) Phone.get(this.p.sound(), "currentSound");
	}

	/**
	 * Takes whole units. The ball fields hold fixed point with 10 fraction bits, so 60 becomes 60
	 * << 10 = 61440. ROLL is set last so that stepBall moves the ball.
	 */
	private void roll(int x, int y, int vx, int vy) throws Exception {
		this.p.set("ballX", x << 10);
		this.p.set("ballY", y << 10);
		this.p.set("ballVX", vx << 10);
		this.p.set("ballVY", vy << 10);
		this.p.set("playState", ROLL);
	}

	/**
	 * Stops as soon as the ball leaves ROLL, so no further step follows a win, a loss or a reset;
	 * each step passes 4 to stepBall.
	 */
	private void step(int times) throws Exception {
		for (int i = 0; i < times && this.p.num("playState") == ROLL; i++)
			this.p.call("stepBall", 4);
	}

	@Test
	public void startLeadsThroughCharacterCourseAndDifficultyIntoPlay() throws Exception {
		this.p = Phone.mainMenu();
		// FIRE on Start opens the character choice.
		this.p.key(Phone.FIRE);
		assertEquals("AiAi", this.p.items()[0]);
		// RIGHT changes the character shown, and the third label holds that character's
		// description.
		this.p.key(Phone.RIGHT);
		assertEquals("MeeMee", this.p.items()[0]);
		assertTrue(this.p.items()[2].startsWith("MeeMee has"));
		// FIRE picks MeeMee, and SOFT_RIGHT backs out to the same menu, which still shows the
		// chosen character.
		this.p.keys(Phone.FIRE, Phone.SOFT_RIGHT);
		assertEquals("MeeMee", this.p.items()[0]);
		this.p.keys(Phone.FIRE, Phone.UP, Phone.FIRE);
		assertArrayEquals(new String[] { "Practice", "Hole 1" }, this.p.items());
		// LEFT moves to Practice before it is picked.
		this.p.keys(Phone.LEFT, Phone.FIRE);
		assertArrayEquals(new String[] { "Normal", "Medium", "Hard" }, this.p.items());
		this.p.keys(Phone.DOWN, Phone.FIRE);
		// Picking Medium starts play with MeeMee as character 1.
		assertTrue((Boolean) this.p.get("instantSwitch"));
		assertEquals(2, this.p.num("currentScreen"));
		assertEquals(5, this.p.num("hole"));
		assertEquals(7, this.p.num("bananas"));
		assertEquals(1, this.p.num("character"));
	}

	@Test
	public void theCourseHoldsEveryKindOfPart() throws Exception {
		this.p = Phone.hole(0, 0);
		Class c = this.p.canvas.getClass();
		int[] kinds = new int[4];
		for (int h = 0; h < 6; h++) {
			// Each hole is started in turn on the same canvas.
			this.p.call("startHole", h);
			// The wall table holds four ints per wall, like WallSegment's start and end
			// coordinates, so its length divided by 4 is the number of walls.
			assertEquals(((int[][]) Phone.get(c, "HOLE_WALLS"))[h].length / 4, ((Object[]) this.p.get("walls")).length);
			int[] tee = ((int[][]) Phone.get(c, "HOLE_TEES"))[h];
			// The tee, the first two values of its entry, must lie on the floor.
			assertTrue((Boolean) this.p.call("onFloor", tee[0], tee[1]));
			String[] parts = { "HOLE_BUMPERS", "HOLE_PADS", "HOLE_BANANAS", "HOLE_TARGETS" };
			for (int k = 0; k < 4; k++)
				kinds[k] += ((int[][]) Phone.get(c, parts[k]))[h].length;
		}
		// Every kind of part appears in at least one hole.
		for (int k = 0; k < 4; k++)
			assertTrue(kinds[k] > 0);
		int[] two = ((int[][]) Phone.get(c, "HOLE_TARGETS"))[3];
		// Hole 3's first two target entries differ in their fourth value;
		// eachTargetWinsWithItsPoints shows that hole's two targets paying 100 and 50.
		assertNotEquals(two[3], two[7]);
	}

	@Test
	public void aShotIsAimedPoweredAndCostsABanana() throws Exception {
		this.p = Phone.mainMenu();
		// Four FIREs pick Start, the first character, the first course and the first difficulty.
		this.p.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		assertEquals(2, this.p.num("currentScreen"));
		// RIGHT turns the aim up from its start, and LEFT turns it back.
		this.p.key(Phone.RIGHT);
		assertTrue(this.p.num("aim") > 0);
		this.p.key(Phone.LEFT);
		// Aimed past the banana, so the shot's cost stays in the count.
		this.p.set("aim", 2 << 10);
		this.p.key(Phone.FIRE);
		assertEquals(POWER, this.p.num("playState"));
		// Full power plays its sound.
		boolean played = false;
		// Polls for up to about 2.5 s for sound 7, which plays when the meter reaches full power.
		for (int i = 0; i < 500 && !played; i++, Thread.sleep(5))
			played = (Boolean) Phone.invoke(this.p.sound(), "isPlaying", 7);
		assertTrue(played);
		// Once full, the meter turns downward, so 100 ms later power is below full, which is 1024.
		assertEquals(-1, this.p.get("powerDir"));
		Thread.sleep(100);
		assertTrue(this.p.num("power") < 1024);
		this.p.key(Phone.FIRE);
		assertEquals(1, this.p.num("strokes"));
		assertEquals(9, this.p.num("bananas"));
		// Sampling the ball sprite's source x over six frames catches more than one frame while
		// the ball rolls.
		java.util.Set<Object> frames = new java.util.HashSet<Object>();
		for (int i = 0; i < 6; i++, Thread.sleep(40))
			frames.add(Phone.get(this.p.get("ballSprite"), "srcX"));
		assertTrue(frames.size() > 1);
		assertTrue(this.p.num("ballY") < 270 << 10);
	}

	@Test
	public void aWonHoleShowsItsScoreAndOkPlaysTheNext() throws Exception {
		this.p = Phone.mainMenu();
		this.p.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		// The meter runs for 600 ms before the next FIRE shoots.
		Thread.sleep(600);
		this.p.key(Phone.FIRE);
		// Waits up to 5 s for the ball to reach a target, then for the score menu to slide in.
		long end = System.currentTimeMillis() + 5000;
		while (this.p.num("playState") != WON && System.currentTimeMillis() < end)
			Thread.sleep(50);
		this.p.settle();
		// 100 for one stroke, 100 for 10 bananas and 50 for the target add up to 250.
		assertArrayEquals(new String[] { "Congratulations!", "1 stroke: 100", "10 bananas: 100", "Target: 50", "Total: 250" }, this.p.items());
		// OK plays the next hole, index 1, and carries 250 into the total.
		this.p.key(Phone.FIRE);
		assertEquals(1, this.p.num("hole"));
		assertEquals(AIM, this.p.num("playState"));
		assertEquals(250, this.p.num("total"));
	}

	@Test
	public void pauseMenuContinuesLooksAndQuits() throws Exception {
		this.p = Phone.mainMenu();
		// SOFT_RIGHT during play opens the pause menu, whose first label is its title.
		this.p.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT);
		assertArrayEquals(new String[] { "Pause", "Continue", "Look", "Exit" }, this.p.items());
		this.p.key(Phone.FIRE);
		assertEquals(AIM, this.p.num("playState"));
		// Back in the pause menu, the cursor moves down to Look.
		this.p.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
		assertEquals(LOOK, this.p.num("playState"));
		int view = this.p.num("viewY");
		// UP is held for 300 ms with raw calls, since key() would release it at once. The view
		// scrolls up while the key is held.
		this.p.call("keyPressed", Phone.UP);
		Thread.sleep(300);
		this.p.call("keyReleased", Phone.UP);
		assertTrue(this.p.num("viewY") < view);
		// SOFT_RIGHT leaves Look and returns to the pause menu.
		this.p.key(Phone.SOFT_RIGHT);
		assertEquals(PAUSE, this.p.num("playState"));
		// Exit takes the game back to the main menu, id 1.
		this.p.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(1, this.p.num("currentScreen"));
		assertEquals(1, this.p.num("menuId"));
	}

	@Test
	public void aPhonePauseOpensThePauseMenuAndAKeyResumesTheSound() throws Exception {
		this.p = Phone.mainMenu();
		this.p.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		Object sound = this.p.sound();
		// Sound 0 is started so the pause has something to stop.
		Phone.invoke(sound, "play", 0);
		// The platform calls hideNotify and then showNotify around an interruption of the
		// application.
		this.p.call("hideNotify");
		this.p.call("showNotify");
		this.p.settle();
		assertEquals(PAUSE, this.p.num("playState"));
		assertFalse((Boolean) Phone.invoke(sound, "isPlaying", 0));
		// Any key in the pause menu, DOWN here, starts the saved sound again.
		this.p.key(Phone.DOWN);
		assertTrue((Boolean) Phone.invoke(sound, "isPlaying", 0));
	}

	@Test
	public void wallsReflectTheBall() throws Exception {
		this.p = Phone.hole(0, 0);
		// On hole 0 the ball rolls up at 200 from y 30 into a wall. It must come back down and not
		// pass y 20.
		this.roll(60, 30, 0, -200);
		this.step(30);
		assertTrue(this.p.num("ballVY") > 0);
		assertTrue(this.p.num("ballY") >= 20 << 10);
		// It then rolls left from x 55 into a wall on that side.
		this.roll(55, 200, -200, 0);
		this.step(30);
		assertTrue(this.p.num("ballVX") > 0);
	}

	@Test
	public void aBumperKicksTheBallBack() throws Exception {
		this.p = Phone.hole(1, 0);
		// The ball rolls up at 100 from (34, 156) on hole 1 into a bumper. It comes back faster
		// than 130, so the bumper adds speed, and sound 4 plays.
		this.roll(34, 156, 0, -100);
		this.step(20);
		assertTrue(this.p.num("ballVY") > 130 << 10);
		assertEquals(4, this.sound());
	}

	@Test
	public void aSpeedPadPushesAlongItsDirection() throws Exception {
		this.p = Phone.hole(2, 0);
		// The ball rolls slowly up at 50 onto hole 2's pad at (88, 205). It leaves faster than 60
		// upward, so the pad adds speed in its direction, and sound 2 plays.
		this.roll(88, 205, 0, -50);
		this.step(10);
		assertTrue(this.p.num("ballVY") < -60 << 10);
		assertEquals(2, this.sound());
	}

	@Test
	public void aBananaIsTakenOnce() throws Exception {
		this.p = Phone.hole(0, 0);
		// Starting from 5 means that one pickup gives exactly 6.
		this.p.set("bananas", 5);
		this.roll(88, 158, 0, 20);
		this.p.call("stepBall", 4);
		// The ball is put back on the same spot and stepped again, yet the count rises by only
		// one, with sound 3.
		this.roll(88, 160, 0, 20);
		this.p.call("stepBall", 4);
		assertEquals(6, this.p.num("bananas"));
		assertEquals(3, this.sound());
	}

	@Test
	public void eachTargetWinsWithItsPoints() throws Exception {
		this.p = Phone.hole(3, 0);
		// The ball rolls up at 100 into hole 3's target at x 50. The hole is won with 100 points
		// and sound 6.
		this.roll(50, 62, 0, -100);
		this.step(20);
		assertEquals(WON, this.p.num("playState"));
		assertEquals(100, this.p.num("targetPoints"));
		assertEquals(6, this.sound());
		// A second roll, which also sets the state from WON back to ROLL, hits the target at x 126
		// and wins with 50.
		this.roll(126, 62, 0, -100);
		this.step(20);
		assertEquals(50, this.p.num("targetPoints"));
	}

	@Test
	public void offTheFloorTheBallGoesBackWhereTheShotBegan() throws Exception {
		this.p = Phone.hole(2, 0);
		// The shot start is set by hand, since this ball is placed without a shot.
		this.p.set("shotX", 88 << 10);
		this.p.set("shotY", 330 << 10);
		// The ball rolls left at 200 from (44, 300) off the floor of hole 2. It goes back to the
		// shot start in state AIM, with a message timer and sound 1.
		this.roll(44, 300, -200, 0);
		this.step(20);
		assertEquals(AIM, this.p.num("playState"));
		assertEquals(88 << 10, this.p.num("ballX"));
		assertTrue(this.p.num("messageTime") > 0);
		assertEquals(1, this.sound());
	}

	@Test
	public void outOfBananasAtRestIsTooBadAndOkGoesToTheMainMenu() throws Exception {
		this.p = Phone.hole(0, 0);
		this.p.set("bananas", 0);
		// With a speed of 1, a single step brings the ball to rest, and with no bananas left that
		// loses the hole, with sound 5.
		this.roll(60, 200, 0, 1);
		this.step(1);
		assertEquals(LOST, this.p.num("playState"));
		assertArrayEquals(new String[] { "Too bad!" }, this.p.items());
		assertEquals(5, this.sound());
		// These calls stand in for the loop: 500 ms for the menu to slide in, a press of flag 1
		// for one 40 ms update, then 500 ms for it to slide out. After that, the main menu is
		// requested.
		this.p.call("update", 500);
		this.p.set("justPressedKeys", 1);
		this.p.call("update", 40);
		this.p.set("justPressedKeys", 0);
		this.p.call("update", 500);
		assertEquals(1, this.p.get("requestedScreen"));
		assertEquals(1, this.p.num("menuId"));
	}

	@Test
	public void eachCharacterPlaysDifferently() throws Exception {
		int[] power = new int[4], loss = new int[4], speed = new int[4];
		// Each character gets a new Phone with a fresh hole 0. The loop is stopped at the end of
		// each pass because the @After method only stops the last one.
		for (int c = 0; c < 4; c++) {
			this.p = Phone.hole(0, c);
			// Each character's ball frames sit at source y c * 8.
			assertEquals(c * 8, Phone.get(this.p.get("ballSprite"), "srcY"));
			this.p.set("playState", POWER);
			this.p.set("power", 0);
			this.p.set("powerDir", 1);
			// The meter starts at 0, rises and runs for 100 ms, so power[c] measures how fast it
			// fills.
			this.p.call("update", 100);
			power[c] = this.p.num("power");
			this.p.set("power", 1024);
			// This is a full-power shot, and its upward speed is the negation of ballVY.
			this.p.call("shoot");
			speed[c] = -this.p.num("ballVY");
			// One step from an upward speed of 100; loss is how much speed that step removed, less
			// 4.
			this.roll(88, 200, 0, -100);
			this.p.call("stepBall", 4);
			loss[c] = (100 << 10) + this.p.num("ballVY") - 4;
			this.p.stopLoop();
		}
		// Character 1 fills the meter at half the rate and shoots as fast as character 0.
		// Character 2 loses three quarters as much speed per step, to within 4, and character 3
		// shoots a quarter faster.
		assertEquals(power[0] / 2, power[1]);
		assertEquals(loss[0] * 3 / 4, loss[2], 4);
		assertEquals(speed[0] * 5 / 4, speed[3]);
		assertEquals(speed[0], speed[1]);
	}

	@Test
	public void aHolesScoreCountsTargetStrokesAndBananas() throws Exception {
		this.p = Phone.hole(0, 0);
		this.p.set("strokes", 3);
		this.p.set("bananas", 4);
		// 3 strokes score 80, 4 bananas at 10 each score 40, and the target adds 70, for 190.
		this.p.call("winHole", 70);
		assertEquals(190, this.p.num("holeScore"));
		assertArrayEquals(new String[] { "Congratulations!", "3 strokes: 80", "4 bananas: 40", "Target: 70", "Total: 190" }, this.p.items());
		this.p.set("strokes", 1);
		this.p.set("bananas", 1);
		// With counts of 1, the singular label is used.
		this.p.call("winHole", 50);
		assertEquals("1 stroke: 100", this.p.items()[1]);
		assertEquals("1 banana: 10", this.p.items()[2]);
		this.p.set("strokes", 14);
		// With 1 banana and a 50 target, a total of 60 leaves 0 for 14 strokes, so those strokes
		// earn no points.
		this.p.call("winHole", 50);
		assertEquals(60, this.p.num("holeScore"));
	}
}
