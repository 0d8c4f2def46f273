/*
 * Runs a mini golf game with three screens: a title with falling sprites, a chain of ScrollMenu
 * menus, and the play of one hole at a time. Each screen has a branch in loadScreen, update and
 * drawScreen. Menu results set the language, character, course, practice hole and difficulty, then
 * start a game at nextHole. Each hole is read by index from the static HOLE_ tables; startHole
 * copies it into fields, and updateGame drives aim, power and a roll made of 4 ms stepBall slices.
 * Positions and speeds are 10-bit fixed point, and the settings, high scores and the game in
 * progress go through readState and writeState into one record store.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas. It joins the menus, texts, sounds and sprites, holds the course as int arrays,
 * plays the holes and keeps settings, high scores and the game in progress in one record store.
 */
public final class GolfCanvas extends DebugLog {
	/**
	 * Values of currentScreen, as passed to requestScreen, loadScreen and unloadScreen.
	 */
	public static final int SCREEN_TITLE = 0;
	public static final int SCREEN_MENU = 1;
	public static final int SCREEN_GAME = 2;

	// menus shown on SCREEN_MENU
	public static final int MENU_LANGUAGE = 0;
	public static final int MENU_MAIN = 1;
	public static final int MENU_INSTRUCTIONS = 2;
	public static final int MENU_ABOUT = 3;
	public static final int MENU_SCORES = 4;
	public static final int MENU_CONTINUE = 5;
	public static final int MENU_SURE = 6;
	public static final int MENU_CHARACTER = 7;
	public static final int MENU_COURSE = 8;
	public static final int MENU_HOLE = 9;
	public static final int MENU_DIFFICULTY = 10;

	// states of SCREEN_GAME; the first three are play, the rest show the menu
	public static final int PLAY_AIM = 0;
	public static final int PLAY_POWER = 1;
	public static final int PLAY_ROLL = 2;
	public static final int PLAY_LOOK = 3;
	public static final int PLAY_PAUSE = 4;
	public static final int PLAY_WON = 5;
	public static final int PLAY_LOST = 6;
	public static final int PLAY_CLEAR = 7;

	// SoundPlayer's slots
	public static final int SOUND_THEME = 0;
	public static final int SOUND_HITGROUND = 1;
	public static final int SOUND_SPEEDUP = 2;
	public static final int SOUND_GOTBANANA = 3;
	public static final int SOUND_HITBUMPER = 4;
	public static final int SOUND_LOSS = 5;
	public static final int SOUND_VICTORY = 6;
	public static final int SOUND_FULLSPEED = 7;

	public static final int CHAR_AIAI = 0;
	public static final int CHAR_MEEMEE = 1;
	public static final int CHAR_BABY = 2;
	public static final int CHAR_GONGON = 3;

	public static final int COURSE_FULL = 0;
	public static final int COURSE_FRONT = 1;
	public static final int COURSE_BACK = 2;
	public static final int COURSE_PRACTICE = 3;

	public static final String STORE_NAME = "golf";

	// first hole and hole count of the full, front and back course
	public static final int[] COURSE_FIRST = new int[] { 0, 0, 3 };
	/**
	 * With COURSE_FIRST, the front course plays holes 0 to 2 and the back course plays holes 3 to
	 * 5.
	 */
	public static final int[] COURSE_LENGTH = new int[] { 6, 3, 3 };

	// bananas at the start of each hole, by difficulty
	public static final int[] BANANAS_PER_HOLE = new int[] { 10, 7, 5 };

	/**
	 * Pixels, used for wall and bumper contact, for bumper reach and to centre the 8x8 ball
	 * sprite.
	 */
	public static final int BALL_RADIUS = 4;
	// Speeds are 10-bit fixed point pixels per 1024 ms, so pos += vel * ms >> 10.
	public static final int MAX_SPEED = 400 << 10;
	/**
	 * The roll ends once the sum of the absolute speeds on both axes drops below 6 pixels per 1024
	 * ms.
	 */
	public static final int STOP_SPEED = 6 << 10;
	// share of the speed lost per 1024 ms, in 1/1024
	public static final int FRICTION = 1024;
	/**
	 * Added along the bumper's normal on every step the ball overlaps it.
	 */
	public static final int BUMPER_KICK = 60 << 10;
	// speed a pad adds per ms
	public static final int PAD_PUSH = 1024;
	/**
	 * Pixels between the ball's centre and a banana; the test is strict, so the squared distance
	 * must be under 64.
	 */
	public static final int BANANA_REACH = 8;
	// Rolling is stepped in slices this short, so the ball can't pass through a wall.
	public static final int STEP_MS = 4;
	// aim turn per ms, in 1/1024 of one of the 64 directions
	public static final int AIM_RATE = 24;
	/**
	 * Rows the menu window shows, and the page size in showItems.
	 */
	public static final int MENU_ROWS = 9;
	/**
	 * Height of the black bar at the top of the game screen; the view may scroll up by this much,
	 * so the hole's top edge shows below the bar.
	 */
	public static final int HUD_HEIGHT = 14;

	// sin of directions 0 to 16 of 64, in 10-bit fixed point
	public static final int[] SINE = new int[] { 0, 100, 200, 297, 392, 483, 569, 650, 724, 792, 851, 903, 946, 980, 1004, 1019, 1024 };

	// width, height of each hole
	public static final int[][] HOLE_SIZES = new int[][] { { 176, 312 }, { 176, 292 }, { 176, 372 }, { 176, 332 }, { 176, 316 }, { 176, 432 } };
	// x, y, width, height of each floor rectangle
	public static final int[][] HOLE_FLOORS = new int[][] {
		{ 48, 16, 80, 280 },
		{ 16, 16, 60, 260, 76, 16, 84, 60 },
		{ 40, 16, 96, 340 },
		{ 16, 16, 144, 300 },
		{ 16, 240, 144, 60, 100, 16, 60, 224 },
		{ 16, 16, 144, 400 } };
	// x, y of the tee
	public static final int[][] HOLE_TEES = new int[][] { { 88, 270 }, { 46, 250 }, { 88, 330 }, { 88, 280 }, { 40, 270 }, { 88, 390 } };
	// x1, y1, x2, y2 of each wall; walls are horizontal or vertical
	public static final int[][] HOLE_WALLS = new int[][] {
		{ 48, 16, 48, 296, 128, 16, 128, 296, 48, 16, 128, 16, 48, 296, 128, 296 },
		{ 16, 16, 16, 276, 16, 276, 76, 276, 76, 76, 76, 276, 76, 76, 160, 76, 16, 16, 160, 16, 160, 16, 160, 76 },
		// the lower left edge has no wall
		{ 40, 16, 40, 200, 136, 16, 136, 356, 40, 16, 136, 16, 40, 356, 136, 356 },
		{ 16, 16, 16, 316, 160, 16, 160, 316, 16, 16, 160, 16, 16, 316, 160, 316 },
		{ 16, 240, 100, 240, 16, 300, 160, 300, 16, 240, 16, 300, 160, 16, 160, 300, 100, 16, 100, 240, 100, 16, 160, 16 },
		// the top edge has a gap behind the target
		{ 16, 16, 16, 416, 160, 16, 160, 416, 16, 416, 160, 416, 16, 16, 60, 16, 116, 16, 160, 16 } };
	// x, y, radius of each bumper
	public static final int[][] HOLE_BUMPERS = new int[][] { {}, { 34, 140, 6 }, {}, { 88, 140, 10 }, {}, { 60, 250, 8, 116, 200, 8 } };
	// x, y, width, height, push x, push y of each speed pad
	public static final int[][] HOLE_PADS = new int[][] { {}, {}, { 68, 180, 40, 30, 0, -1 }, {}, { 60, 250, 30, 40, 1, 0 }, { 72, 300, 32, 30, 0, -1 } };
	// x, y of each banana
	public static final int[][] HOLE_BANANAS = new int[][] { { 88, 160 }, { 46, 180, 120, 46 }, { 60, 260 }, { 40, 200, 136, 200 }, { 130, 140 }, { 40, 100, 136, 330 } };
	// x, y, radius, points of each target
	public static final int[][] HOLE_TARGETS = new int[][] { { 88, 50, 10, 50 }, { 46, 40, 10, 60 }, { 88, 40, 10, 70 }, { 50, 50, 10, 100, 126, 50, 10, 50 }, { 130, 40, 10, 80 }, { 88, 60, 12, 90 } };

	public ScrollMenu menu;
	/**
	 * Which MENU_ constant is shown; menuResult switches on it to read the result.
	 */
	public int menuId;
	private String menuTitle;
	private Font font;
	private Image arrowImage;
	private BouncingSprite[] fallingSprites;
	public TiledSprite ballSprite;
	/**
	 * Milliseconds since start, grown in update and read by bobOffset.
	 */
	public int bobTime;

	// text pages
	private int textPage;
	/**
	 * First text line shown on the instructions and about pages, clamped in openMenu.
	 */
	private int textScroll;

	// saved settings and game
	public int[] highScores = new int[3];
	/**
	 * True while a course game can be continued from the main menu.
	 */
	public boolean gameSaved;
	public int character;
	public int course;
	public int difficulty;
	/**
	 * Hole that SCREEN_GAME starts on; startHole sets it to the hole in play, so quitting saves
	 * the current hole.
	 */
	public int nextHole;
	public int total;
	/**
	 * Hole index 0 to 5 chosen for practice.
	 */
	public int practiceHole;

	// the hole in play
	public int hole;
	public int playState;
	/**
	 * Play state to return to when Continue is picked in the pause menu.
	 */
	private int pausedState;
	/**
	 * Shots left on this hole: each shot takes one, each banana gives one, and reaching zero when
	 * the ball stops loses the game.
	 */
	public int bananas;
	public int strokes;
	/**
	 * Aim in 1/1024 of a direction, kept in 0 to 65535, so aim >> 10 is one of the 64 directions.
	 */
	public int aim;
	/**
	 * Power bar from 0 to 1024, swept up and down in PLAY_POWER.
	 */
	public int power;
	private int powerDir;
	public int ballX, ballY, ballVX, ballVY;
	/**
	 * Where the last shot was taken; a ball off the floor is put back here.
	 */
	public int shotX, shotY;
	public int viewX, viewY;
	public WallSegment[] walls;
	public boolean[] bananaTaken;
	/**
	 * Offset into the hole's pad array of the pad under the ball, or -1, so the speed-up sound
	 * plays only on entering a pad.
	 */
	private int onPad;
	public int holeScore;
	public int targetPoints;
	/**
	 * Milliseconds left to show the off-course message.
	 */
	private int messageTime;

	public GolfCanvas(MonkeyBallMiniGolfMidlet midlet, int width, int height) {
		super(midlet, width, height);
		this.soundPlayer = new SoundPlayer();
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		try {
			// If the image can't be read, arrowImage stays null and is passed to ScrollMenu as is.
			this.arrowImage = Image.createImage("/m/arrows.png");
		} catch (IOException ex) {}
		this.menu = new ScrollMenu(this, this.arrowImage, "", "");
		// No saved store means a first start, which asks for the language.
		if (this.loadState(STORE_NAME, 0)) {
			this.requestScreen(SCREEN_TITLE, false);
		} else {
			this.menuId = MENU_LANGUAGE;
			this.requestScreen(SCREEN_MENU, false);
		}
	}

	/**
	 * The menu is told of the new size only once it exists.
	 */
	public final void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		if (this.menu != null)
			this.menu.refreshScreenSize();
	}

	/**
	 * Pixels by which the menu arrows bob, 0 to 3 and back.
	 */
	public final int bobOffset() {
		// Steps every 128 ms through an 8-step cycle; for example t = 5 gives 7 - 5 = 2, so the
		// offset runs 0, 1, 2, 3, 3, 2, 1, 0.
		int t = this.bobTime >> 7 & 7;
		return t < 4 ? t : 7 - t;
	}

	public final void loadScreen(int screenID) throws IOException {
		switch (screenID) {
			case SCREEN_TITLE: {
				// Three sheets of 8x8 tiles are shared by all six falling sprites.
				TiledSprite[] sheets = new TiledSprite[3];
				for (int i = 0; i < 3; i++) {
					// Read through this class: on MicroEmulator the first frame can come before the
					// MIDlet is marked current, and a bare name is then looked up in another jar.
					sheets[i] = new TiledSprite(Image.createImage(this.getClass().getResourceAsStream("/t/fall" + i + ".png")), 8, 8);
				}
				// The last argument, -40 times the index, gives each sprite a different start.
				this.fallingSprites = new BouncingSprite[6];
				for (int i = 0; i < this.fallingSprites.length; i++) {
					this.fallingSprites[i] = new BouncingSprite(sheets, screenWidth, screenHeight, -40 * i);
				}
				this.soundPlayer.play(SOUND_THEME);
				break;
			}
			case SCREEN_MENU: {
				this.openMenu(this.menuId);
				break;
			}
			case SCREEN_GAME: {
				// The ball sheet is loaded before startHole, which sets its frames.
				this.ballSprite = new TiledSprite(Image.createImage("/g/ball.png"), 8, 8);
				this.startHole(this.nextHole);
				break;
			}
		}
	}

	/**
	 * Only the title holds screen-specific objects; loadScreen builds them again on the next
	 * visit.
	 */
	public final void unloadScreen(int screenID) {
		if (screenID == SCREEN_TITLE)
			this.fallingSprites = null;
	}

	/**
	 * Reads the fields in exactly the order writeState writes them; any change to one must be made
	 * to the other, or older stores are read out of step.
	 */
	public final void readState(DataInputStream in) throws IOException {
		Localization.language = in.readInt();
		this.soundPlayer.setEnabled(in.readBoolean());
		for (int i = 0; i < this.highScores.length; i++) {
			this.highScores[i] = in.readInt();
		}
		this.gameSaved = in.readBoolean();
		this.character = in.readInt();
		this.course = in.readInt();
		this.difficulty = in.readInt();
		this.nextHole = in.readInt();
		this.total = in.readInt();
	}

	/**
	 * Writes language, audio flag, the three high scores, the saved flag, character, course,
	 * difficulty, next hole and total; strokes and bananas of a hole in progress aren't stored.
	 */
	public final void writeState(DataOutputStream out) throws IOException {
		out.writeInt(Localization.language);
		out.writeBoolean(this.soundPlayer.enabled);
		for (int i = 0; i < this.highScores.length; i++) {
			out.writeInt(this.highScores[i]);
		}
		out.writeBoolean(this.gameSaved);
		out.writeInt(this.character);
		out.writeInt(this.course);
		out.writeInt(this.difficulty);
		out.writeInt(this.nextHole);
		out.writeInt(this.total);
	}

	public final void onPause() {
		this.soundPlayer.pauseCurrent();
		this.actionPending = true;
		// Only aim, power and roll are paused; the menu states already show a menu.
		if (this.currentScreen == SCREEN_GAME && this.playState <= PLAY_ROLL)
			this.openGameMenu(PLAY_PAUSE);
	}

	public final void onAction() {
		this.soundPlayer.resumeSaved();
	}

	public final void onDebugKey() {
		logDebug("screen " + this.currentScreen + " menu " + this.menuId + " hole " + (this.hole + 1) + " ball " + (this.ballX >> 10) + "," + (this.ballY >> 10));
	}

	public final void update(int deltaTime) {
		// justPressedKeys is used for single presses, while heldKeys is read in updateGame for
		// turning and scrolling.
		int keys = this.justPressedKeys;
		this.bobTime += deltaTime;
		switch (this.currentScreen) {
			case SCREEN_TITLE: {
				for (int i = 0; i < this.fallingSprites.length; i++) {
					this.fallingSprites[i].update(deltaTime);
				}
				if ((keys & KEY_SELECT) != 0) {
					this.menuId = MENU_MAIN;
					this.requestScreen(SCREEN_MENU, false);
				}
				break;
			}
			case SCREEN_MENU: {
				int result = this.menu.handleKey(deltaTime, keys);
				if (result != -1)
					this.menuResult(result);
				break;
			}
			case SCREEN_GAME: {
				this.updateGame(deltaTime, keys);
				break;
			}
		}
	}

	/**
	 * Shows items in the menu frame; pages longer than MENU_ROWS scroll.
	 */
	private void showItems(String[] items, boolean editable, int arrows, boolean reserveZeroRow, boolean back) {
		// Short lists show all their rows, and longer ones show MENU_ROWS at a time.
		int page = items.length < MENU_ROWS ? items.length : MENU_ROWS;
		this.menu.setLabels(Localization.getText(Localization.OK), Localization.getText(Localization.BACK));
		this.menu.setItems(items, items.length, page, editable, arrows, reserveZeroRow, 0, false, true, back);
	}

	/**
	 * Reads count consecutive text ids from first, so the menus built with it rely on those
	 * entries being in order.
	 */
	private String[] texts(int first, int count) {
		String[] items = new String[count];
		for (int i = 0; i < count; i++) {
			items[i] = Localization.getText(first + i);
		}
		return items;
	}

	public final void openMenu(int id) {
		this.menuId = id;
		this.menuTitle = null;
		switch (id) {
			case MENU_LANGUAGE: {
				// The chosen row is stored as the language number, so the five entries must be in
				// the language order.
				this.showItems(this.texts(Localization.LANG_ENGLISH, 5), true, 0, false, false);
				break;
			}
			case MENU_MAIN: {
				// Row 4 shows the current audio state and row 5 quits, matching the cases in
				// menuResult.
				String[] items = new String[] { Localization.getText(Localization.START), Localization.getText(Localization.INSTRUCTIONS), Localization.getText(Localization.HIGH_SCORES), Localization.getText(Localization.ABOUT), Localization.getText(this.soundPlayer.enabled ? Localization.AUDIO_ON : Localization.AUDIO_OFF), Localization.getText(Localization.EXIT) };
				this.showItems(items, true, 0, false, false);
				break;
			}
			case MENU_INSTRUCTIONS:
			case MENU_ABOUT: {
				// The instructions page is titled by the entry before its text.
				int text = id == MENU_ABOUT ? Localization.CREDITS_TEXT : this.textPage == 0 ? Localization.INSTRUCTIONS_TEXT : Localization.CONTROLS_TEXT;
				this.menuTitle = Localization.getText(id == MENU_ABOUT ? Localization.CREDITS : this.textPage == 0 ? Localization.INSTRUCTIONS_TEXT - 1 : Localization.CONTROLS);
				String[] lines = this.wrapText(Localization.getText(text), this.menu.szW - 8);
				int arrows = ScrollMenu.ARROW_UP | ScrollMenu.ARROW_DOWN | (id == MENU_INSTRUCTIONS ? ScrollMenu.ARROW_LEFT | ScrollMenu.ARROW_RIGHT : 0);
				// For example, 15 wrapped lines give a last first row of 6.
				int last = lines.length > MENU_ROWS ? lines.length - MENU_ROWS : 0;
				// Keeps paging from running past either end of the text.
				this.textScroll = this.textScroll < 0 ? 0 : this.textScroll > last ? last : this.textScroll;
				this.showItems(lines, false, arrows, false, true);
				// setSelectedIndex puts the window's first row at textScroll.
				this.menu.setSelectedIndex(this.textScroll + MENU_ROWS / 2);
				break;
			}
			case MENU_SCORES: {
				this.menuTitle = Localization.getText(Localization.HIGH_SCORES);
				// Six rows: for each of the three courses, its name and then its best score, or
				// the no-score text while the score is 0.
				String[] items = new String[6];
				for (int i = 0; i < 3; i++) {
					items[i * 2] = this.courseName(i);
					items[i * 2 + 1] = this.highScores[i] > 0 ? Localization.getText(Localization.SCORE_LABEL, this.highScores[i]) : Localization.getText(Localization.NO_HIGH_SCORE);
				}
				this.showItems(items, false, 0, false, true);
				break;
			}
			case MENU_CONTINUE: {
				this.showItems(this.texts(Localization.CONTINUE, 2), true, 0, false, true);
				break;
			}
			case MENU_SURE: {
				// Row 0 holds the question and can't be chosen.
				this.showItems(this.texts(Localization.ARE_YOU_SURE, 3), true, 0, true, true);
				break;
			}
			case MENU_CHARACTER: {
				// Relies on the AIAI and AIAI_DESC entries being consecutive in CHAR_ order; row 0
				// is the name, row 1 is blank and the description follows.
				String[] desc = this.wrapText(Localization.getText(Localization.AIAI_DESC + this.character), this.menu.szW - 8);
				String[] items = new String[desc.length + 2];
				items[0] = Localization.getText(Localization.AIAI + this.character);
				items[1] = "";
				System.arraycopy(desc, 0, items, 2, desc.length);
				this.showItems(items, false, ScrollMenu.ARROW_LEFT | ScrollMenu.ARROW_RIGHT, false, true);
				break;
			}
			case MENU_COURSE: {
				this.showItems(new String[] { this.courseName(COURSE_FULL), this.courseName(COURSE_FRONT), this.courseName(COURSE_BACK), Localization.getText(Localization.PRACTICE) }, true, 0, false, true);
				break;
			}
			case MENU_HOLE: {
				// Row 1 shows the practice hole one-based; left and right change it in menuResult.
				this.showItems(new String[] { Localization.getText(Localization.PRACTICE), Localization.getText(Localization.HOLE_N, this.practiceHole + 1) }, false, ScrollMenu.ARROW_LEFT | ScrollMenu.ARROW_RIGHT, false, true);
				break;
			}
			case MENU_DIFFICULTY: {
				// The row picked becomes difficulty, which indexes BANANAS_PER_HOLE.
				this.showItems(this.texts(Localization.NORMAL, 3), true, 0, false, true);
				break;
			}
		}
	}

	private String courseName(int course) {
		// The front and back names are given the hole count 3 as their argument.
		return course == COURSE_FULL ? Localization.getText(Localization.FULL_COURSE) : Localization.getText(course == COURSE_FRONT ? Localization.FRONT_N : Localization.BACK_N, 3);
	}

	/**
	 * Acts on a ScrollMenu result: the row, -2 back, -3 left, -4 right, -5 up, -6 down.
	 */
	private void menuResult(int result) {
		switch (this.menuId) {
			case MENU_LANGUAGE: {
				// The language is saved at once, so later starts skip this menu.
				Localization.language = result;
				this.saveState(STORE_NAME, 0);
				this.requestScreen(SCREEN_TITLE, false);
				return;
			}
			case MENU_MAIN: {
				if (result == 0) {
					// A saved game asks first whether to continue; otherwise a new game starts at
					// the character menu.
					this.openMenu(this.gameSaved ? MENU_CONTINUE : MENU_CHARACTER);
				} else if (result == 1) {
					this.textPage = 0;
					this.textScroll = 0;
					this.openMenu(MENU_INSTRUCTIONS);
				} else if (result == 2) {
					this.openMenu(MENU_SCORES);
				} else if (result == 3) {
					this.textScroll = 0;
					this.openMenu(MENU_ABOUT);
				} else if (result == 4) {
					// Saving keeps the choice across starts, and reopening the menu swaps the
					// label to the new state.
					this.soundPlayer.setEnabled(!this.soundPlayer.enabled);
					this.saveState(STORE_NAME, 0);
					this.openMenu(MENU_MAIN);
					// Keeps the cursor on the audio row after the menu is rebuilt.
					this.menu.setSelectedIndex(4);
				} else {
					// Any other result, the Exit row, ends the MIDlet.
					this.midlet.quit();
				}
				return;
			}
			case MENU_INSTRUCTIONS:
			case MENU_ABOUT: {
				// A row or Back leaves the text; only arrows, -3 to -6, stay on the page.
				if (result >= -2) {
					this.openMenu(MENU_MAIN);
					return;
				}
				if (result == -3 || result == -4) {
					// Left and right swap the instructions between the two pages and start the new
					// page from its top.
					this.textPage ^= 1;
					this.textScroll = 0;
				} else {
					// Pages move by 8 lines, so one line of the last page stays in view; openMenu
					// clamps the result.
					this.textScroll += result == -5 ? 1 - MENU_ROWS : MENU_ROWS - 1;
				}
				this.openMenu(this.menuId);
				return;
			}
			case MENU_SCORES: {
				this.openMenu(MENU_MAIN);
				return;
			}
			case MENU_CONTINUE: {
				// Continuing reads the saved game again, in case the menus changed it since.
				if (result == 0 && this.loadState(STORE_NAME, 0))
					this.requestScreen(SCREEN_GAME, true);
				else
					this.openMenu(result == 1 ? MENU_SURE : MENU_MAIN);
				return;
			}
			case MENU_SURE: {
				// Row 0 is the question, row 1 confirms a new game, and anything else returns to
				// the continue menu.
				this.openMenu(result == 1 ? MENU_CHARACTER : MENU_CONTINUE);
				return;
			}
			case MENU_CHARACTER: {
				// Left adds 3 and right adds 1, modulo 4, so from AiAi (0) left wraps to GonGon
				// (3).
				if (result == -3 || result == -4)
					this.character = (this.character + (result == -3 ? 3 : 1)) % 4;
				// Arrows redraw this menu with the new character, a row moves on, and Back goes
				// wherever Start came from.
				this.openMenu(result == -2 ? (this.gameSaved ? MENU_CONTINUE : MENU_MAIN) : result >= 0 ? MENU_COURSE : MENU_CHARACTER);
				return;
			}
			case MENU_COURSE: {
				if (result >= 0)
					this.course = result;
				// Only a row sets course; row 3 is COURSE_PRACTICE, which asks for the hole first.
				this.openMenu(result == -2 ? MENU_CHARACTER : result == COURSE_PRACTICE ? MENU_HOLE : MENU_DIFFICULTY);
				return;
			}
			case MENU_HOLE: {
				// Adding 5 modulo 6 steps back one hole, so from hole 0 left goes to hole 5.
				if (result == -3 || result == -4)
					this.practiceHole = (this.practiceHole + (result == -3 ? 5 : 1)) % 6;
				this.openMenu(result == -2 ? MENU_COURSE : result >= 0 ? MENU_DIFFICULTY : MENU_HOLE);
				return;
			}
			case MENU_DIFFICULTY: {
				if (result == -2) {
					this.openMenu(this.course == COURSE_PRACTICE ? MENU_HOLE : MENU_COURSE);
					return;
				}
				// A new game drops the saved one.
				this.difficulty = result;
				this.total = 0;
				// Practice starts on the chosen hole, while a course starts on its first hole from
				// COURSE_FIRST.
				this.nextHole = this.course == COURSE_PRACTICE ? this.practiceHole : COURSE_FIRST[this.course];
				this.gameSaved = false;
				this.saveState(STORE_NAME, 0);
				this.requestScreen(SCREEN_GAME, true);
				return;
			}
		}
	}

	/**
	 * Splits text into lines no wider than width; a "\n" starts a new line.
	 */
	public final String[] wrapText(String text, int width) {
		// Greedy line filling; a single word wider than width still gets a line to itself rather
		// than being split.
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int start = 0;
		int length = text.length();
		while (start < length) {
			int end = start;
			// A word ends at the next space or newline; two spaces in a row give an empty word.
			while (end < length && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
				end++;
			}
			String word = text.substring(start, end);
			// The current line is closed only if it already holds a word and the next word would
			// overflow it.
			if (line.length() > 0 && this.font.stringWidth(line.toString() + " " + word) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0)
				line.append(' ');
			line.append(word);
			// A newline closes the line after its word, so "\n\n" leaves an empty line between the
			// two parts.
			if (end < length && text.charAt(end) == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			// Skips the space or newline that ended the word; at the end of the text this steps
			// past length and ends the loop.
			start = end + 1;
		}
		// Empty text gives an empty array, and a trailing newline adds no extra line.
		if (line.length() > 0)
			lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public final void startHole(int number) {
		this.hole = number;
		this.nextHole = number;
		int[] tee = HOLE_TEES[number];
		// The tee becomes both the ball and the last shot position, so a first shot off the floor
		// returns here.
		this.ballX = this.shotX = tee[0] << 10;
		this.ballY = this.shotY = tee[1] << 10;
		this.ballVX = this.ballVY = 0;
		this.aim = 0;
		this.strokes = 0;
		this.bananas = BANANAS_PER_HOLE[this.difficulty];
		// One flag for each x, y pair in HOLE_BANANAS; bananas come back on every start of a hole.
		this.bananaTaken = new boolean[HOLE_BANANAS[number].length / 2];
		this.onPad = -1;
		this.messageTime = 0;
		int[] w = HOLE_WALLS[number];
		// Each four ints in HOLE_WALLS become one segment, kept in pixels.
		this.walls = new WallSegment[w.length / 4];
		for (int i = 0; i < this.walls.length; i++) {
			this.walls[i] = new WallSegment(this, null);
			this.walls[i].startX = w[i * 4];
			this.walls[i].startY = w[i * 4 + 1];
			this.walls[i].endX = w[i * 4 + 2];
			this.walls[i].endY = w[i * 4 + 3];
		}
		// The character picks the row of the ball sheet.
		int c = this.character * 4;
		// Character c uses frames 4c to 4c + 3; Baby (2) uses frames 8 to 11.
		this.ballSprite.setFrames(new int[] { c, c + 1, c + 2, c + 3 }, 12);
		this.playState = PLAY_AIM;
		// Centres the view on the tee before the first frame is drawn.
		this.followBall();
	}

	private void openGameMenu(int state) {
		// Look returns to the pause menu, which keeps the state it paused.
		if (state == PLAY_PAUSE && this.playState != PLAY_LOOK)
			this.pausedState = this.playState;
		// Every state from PLAY_PAUSE up makes updateGame hand keys to the menu and drawScreen
		// paint it over the hole.
		this.playState = state;
		switch (state) {
			case PLAY_PAUSE: {
				this.showItems(new String[] { Localization.getText(Localization.PAUSE), Localization.getText(Localization.CONTINUE_GAME), Localization.getText(Localization.LOOK), Localization.getText(Localization.QUIT) }, true, 0, true, true);
				break;
			}
			case PLAY_WON: {
				// winHole has already set strokes, bananas, targetPoints and total, so these rows
				// only read them.
				String[] items = new String[] { Localization.getText(Localization.CONGRATULATIONS),
					Localization.getText(this.strokes == 1 ? Localization.STROKE_1 : Localization.STROKES_N, this.strokes, this.strokePoints()),
					Localization.getText(this.bananas == 1 ? Localization.BANANA_1 : Localization.BANANAS_VALUE_N, this.bananas, this.bananas * 10),
					Localization.getText(Localization.TARGET, this.targetPoints),
					Localization.getText(Localization.TOTAL, this.total) };
				this.showItems(items, false, 0, false, false);
				break;
			}
			case PLAY_LOST: {
				this.showItems(new String[] { Localization.getText(Localization.TOO_BAD) }, false, 0, false, false);
				break;
			}
			case PLAY_CLEAR: {
				int best = this.highScores[this.course];
				// The total is compared with the old best before it is replaced; a best of 0
				// counts as no score.
				int verdict = best == 0 ? Localization.NO_HIGH_SCORE : this.total > best ? Localization.ABOVE_HIGH_SCORE : this.total < best ? Localization.BELOW_HIGH_SCORE : Localization.SAME_AS_HIGH_SCORE;
				// Only a higher total is kept, in the slot of the course that was played.
				if (this.total > best)
					this.highScores[this.course] = this.total;
				// A cleared course can no longer be continued.
				this.gameSaved = false;
				this.saveState(STORE_NAME, 0);
				this.showItems(new String[] { Localization.getText(Localization.COURSE_CLEAR), Localization.getText(Localization.CURRENT_SCORE), Integer.toString(this.total), Localization.getText(verdict) }, false, 0, false, false);
				break;
			}
		}
	}

	private void toMainMenu() {
		this.menuId = MENU_MAIN;
		this.requestScreen(SCREEN_MENU, false);
	}

	private void updateGame(int deltaTime, int keys) {
		// Counts down the off-course message in every state.
		if (this.messageTime > 0)
			this.messageTime -= deltaTime;
		// Menu states only read the menu, and play is frozen until a row or Back is returned.
		if (this.playState >= PLAY_PAUSE) {
			int result = this.menu.handleKey(deltaTime, keys);
			if (result == -1)
				return;
			// Menus of a hole are left at once, so their result isn't seen twice.
			int state = this.playState;
			this.playState = PLAY_AIM;
			// The pause menu rows are 0 title (reserved), 1 continue, 2 look and 3 quit.
			if (state == PLAY_PAUSE) {
				// Look lets the view scroll while pausedState keeps the state to resume.
				if (result == 2) {
					this.playState = PLAY_LOOK;
				} else if (result == 3) {
					// Quitting saves the game at the start of this hole.
					this.gameSaved = true;
					this.saveState(STORE_NAME, 0);
					this.toMainMenu();
				} else {
					// Continue or Back resumes the paused state, which may be PLAY_ROLL mid-roll.
					this.playState = this.pausedState;
				}
			} else if (state == PLAY_WON) {
				// winHole keeps the game saved only while holes are left.
				if (this.gameSaved)
					this.startHole(this.nextHole);
				else if (this.course == COURSE_PRACTICE)
					this.toMainMenu();
				else
					this.openGameMenu(PLAY_CLEAR);
			} else {
				// After a loss or a course clear, any key that closes the menu goes to the main
				// menu.
				this.toMainMenu();
			}
			return;
		}
		// Back pauses from aim, power or roll.
		if ((keys & KEY_BACK) != 0) {
			this.openGameMenu(PLAY_PAUSE);
			return;
		}
		switch (this.playState) {
			case PLAY_AIM: {
				// Turning uses held keys, so the aim keeps moving while a key is down; one
				// direction takes about 43 ms.
				if ((this.heldKeys & KEY_LEFT) != 0)
					this.aim -= deltaTime * AIM_RATE;
				if ((this.heldKeys & KEY_RIGHT) != 0)
					this.aim += deltaTime * AIM_RATE;
				// The mask wraps both ways: -24 becomes 65512, which is direction 63.
				this.aim &= (64 << 10) - 1;
				if ((keys & KEY_SELECT) != 0) {
					this.power = 0;
					this.powerDir = 1;
					this.playState = PLAY_POWER;
				}
				break;
			}
			case PLAY_POWER: {
				if ((keys & KEY_SELECT) != 0) {
					this.shoot();
					break;
				}
				// MeeMee's bar moves at half speed.
				this.power += this.powerDir * (this.character == CHAR_MEEMEE ? deltaTime >> 1 : deltaTime);
				// The bar takes 1024 ms to fill, or 2048 ms for MeeMee, then falls back; the sound
				// marks each time it reaches full.
				if (this.power >= 1024) {
					this.power = 1024;
					this.powerDir = -1;
					this.soundPlayer.play(SOUND_FULLSPEED);
				} else if (this.power <= 0) {
					this.power = 0;
					this.powerDir = 1;
				}
				break;
			}
			case PLAY_ROLL: {
				int left = deltaTime;
				// A 10 ms frame is stepped as 4, 4 and 2 ms; the loop stops early when a step wins
				// the hole or stops the ball.
				while (left > 0 && this.playState == PLAY_ROLL) {
					int ms = left < STEP_MS ? left : STEP_MS;
					left -= ms;
					this.stepBall(ms);
				}
				// The ball only animates while rolling.
				this.ballSprite.advance(deltaTime);
				break;
			}
			case PLAY_LOOK: {
				// 160 pixels per 1024 ms, so a 16 ms frame moves the view 2 pixels.
				int move = deltaTime * 160 >> 10;
				this.viewX += ((this.heldKeys & KEY_RIGHT) != 0 ? move : 0) - ((this.heldKeys & KEY_LEFT) != 0 ? move : 0);
				this.viewY += ((this.heldKeys & KEY_DOWN) != 0 ? move : 0) - ((this.heldKeys & KEY_UP) != 0 ? move : 0);
				this.clampView();
				return;
			}
		}
		// Every state except look keeps the view on the ball.
		this.followBall();
	}

	public static int sin(int direction) {
		// Works from the quarter table by symmetry; direction 16 gives SINE[16] = 1024, and
		// direction 40 gives -SINE[8] = -724.
		direction &= 63;
		if (direction < 16)
			return SINE[direction];
		if (direction < 32)
			return SINE[32 - direction];
		if (direction < 48)
			return -SINE[direction - 32];
		return -SINE[64 - direction];
	}

	public static int sqrt(int n) {
		// Integer Newton's method that returns the floor of the root; 100 goes through 50, 26, 14,
		// 10 and returns 10, and 0 returns 0.
		int x = n;
		int y = (x + 1) >> 1;
		while (y < x) {
			x = y;
			y = (x + n / x) >> 1;
		}
		return x;
	}

	/**
	 * Shoots at the set power along the aim; direction 0 is up, and directions turn clockwise.
	 */
	public final void shoot() {
		// Equals MAX_SPEED times power / 1024 without overflow; full power gives 409600 and half
		// power 204800.
		int speed = MAX_SPEED * (this.power >> 2) >> 8;
		// GonGon's top speed is a quarter higher.
		if (this.character == CHAR_GONGON)
			speed += speed >> 2;
		// Direction 0 has sin 0 and cos 1024, so the ball goes straight up, and direction 16 goes
		// right.
		int direction = this.aim >> 10;
		// speed >> 10 is whole pixels per 1024 ms, and the 10-bit sine scales it back to fixed
		// point; at full power straight up, ballVY is -409600.
		this.ballVX = (speed >> 10) * sin(direction);
		this.ballVY = -(speed >> 10) * sin(direction + 16);
		this.shotX = this.ballX;
		this.shotY = this.ballY;
		this.bananas--;
		this.strokes++;
		this.playState = PLAY_ROLL;
	}

	/**
	 * Moves the ball by ms and applies friction, walls, bumpers, pads, bananas, targets and the
	 * floor's edge.
	 */
	public final void stepBall(int ms) {
		// Speed is per 1024 ms, so ms milliseconds move vel * ms / 1024.
		this.ballX += this.ballVX * ms >> 10;
		this.ballY += this.ballVY * ms >> 10;
		// Baby loses speed at three quarters of the rate.
		int friction = this.character == CHAR_BABY ? FRICTION * 3 >> 2 : FRICTION;
		// Each step removes speed * friction * ms / 2^20; a 4 ms step at full friction takes off
		// 4/1024 of the speed, so speed decays rather than stopping at once.
		this.ballVX -= (this.ballVX >> 10) * friction * ms >> 10;
		this.ballVY -= (this.ballVY >> 10) * friction * ms >> 10;
		int r = BALL_RADIUS << 10;
		for (int i = 0; i < this.walls.length; i++) {
			WallSegment w = this.walls[i];
			// Walls are axis-aligned, so equal y marks a horizontal wall.
			if (w.startY == w.endY) {
				int d = this.ballY - (w.startY << 10);
				// Bounces only when the ball is within the wall's span, closer than its radius,
				// and moving toward the wall; a ball already moving away isn't bounced twice.
				if (this.ballX >> 10 >= Math.min(w.startX, w.endX) && this.ballX >> 10 <= Math.max(w.startX, w.endX) && Math.abs(d) < r && (d <= 0) == (this.ballVY > 0)) {
					this.ballVY = -this.ballVY;
					// Puts the ball one radius from the wall on the side it came from; a ball at y
					// 18 under a wall at 16 moving up ends at y 20, moving down.
					this.ballY = (w.startY << 10) + (d <= 0 ? -r : r);
				}
			} else {
				// The same test on the x axis for vertical walls.
				int d = this.ballX - (w.startX << 10);
				if (this.ballY >> 10 >= Math.min(w.startY, w.endY) && this.ballY >> 10 <= Math.max(w.startY, w.endY) && Math.abs(d) < r && (d <= 0) == (this.ballVX > 0)) {
					this.ballVX = -this.ballVX;
					this.ballX = (w.startX << 10) + (d <= 0 ? -r : r);
				}
			}
		}
		int[] b = HOLE_BUMPERS[this.hole];
		for (int i = 0; i < b.length; i += 3) {
			// Distances are in 1/16 pixel, so their squares fit an int.
			int dx = this.ballX - (b[i] << 10) >> 6;
			int dy = this.ballY - (b[i + 1] << 10) >> 6;
			int reach = b[i + 2] + BALL_RADIUS;
			// Compares squares in 1/16 pixel: reach squared shifted by 8 equals (reach * 16)
			// squared.
			if (dx * dx + dy * dy < (reach * reach << 8)) {
				// d is the centre distance in 1/16 pixel, which sqrt makes exact enough for the
				// normal.
				int d = sqrt(dx * dx + dy * dy);
				// A ball exactly on the centre is pushed straight up, with a normal of (0, -1).
				if (d == 0) {
					dy = -16;
					d = 16;
				}
				// The normal from the bumper's centre, in 10-bit fixed point.
				int nx = (dx << 10) / d;
				int ny = (dy << 10) / d;
				// The ball's speed along the normal: (v / 16) * n * 1024 / 64 = v * n, back in
				// speed units.
				int dot = ((this.ballVX >> 4) * nx + (this.ballVY >> 4) * ny) >> 6;
				if (dot < 0) {
					// Subtracts twice the inward part of the speed, since shifting by 9 instead of
					// 10 doubles it, which mirrors the ball off the bumper.
					this.ballVX -= dot * nx >> 9;
					this.ballVY -= dot * ny >> 9;
				}
				// Adds 60 pixels per 1024 ms along the normal even when the ball was moving away.
				this.ballVX += (BUMPER_KICK >> 10) * nx;
				this.ballVY += (BUMPER_KICK >> 10) * ny;
				// Moves the ball to exactly reach pixels from the centre, so the next step doesn't
				// see the same contact.
				this.ballX = (b[i] << 10) + reach * nx;
				this.ballY = (b[i + 1] << 10) + reach * ny;
				this.soundPlayer.play(SOUND_HITBUMPER);
			}
		}
		int x = this.ballX >> 10;
		int y = this.ballY >> 10;
		int[] p = HOLE_PADS[this.hole];
		int pad = -1;
		for (int i = 0; i < p.length; i += 6) {
			// Pads use half-open rectangles in pixels, like the floor test.
			if (x >= p[i] && x < p[i] + p[i + 2] && y >= p[i + 1] && y < p[i + 1] + p[i + 3]) {
				pad = i;
				// Push is -1, 0 or 1 per axis, so a 4 ms step adds 4096, which is 4 pixels per
				// 1024 ms.
				this.ballVX += p[i + 4] * PAD_PUSH * ms;
				this.ballVY += p[i + 5] * PAD_PUSH * ms;
			}
		}
		// The sound plays only when the pad differs from the one in the last step.
		if (pad != -1 && pad != this.onPad)
			this.soundPlayer.play(SOUND_SPEEDUP);
		// Leaving all pads sets -1, so coming back plays the sound again.
		this.onPad = pad;
		int[] n = HOLE_BANANAS[this.hole];
		for (int i = 0; i < this.bananaTaken.length; i++) {
			int dx = x - n[i * 2];
			int dy = y - n[i * 2 + 1];
			// A banana is taken once; its shot is returned to bananas, which the shot had taken.
			if (!this.bananaTaken[i] && dx * dx + dy * dy < BANANA_REACH * BANANA_REACH) {
				this.bananaTaken[i] = true;
				this.bananas++;
				this.soundPlayer.play(SOUND_GOTBANANA);
			}
		}
		int[] t = HOLE_TARGETS[this.hole];
		for (int i = 0; i < t.length; i += 4) {
			int dx = x - t[i];
			int dy = y - t[i + 1];
			// The ball's centre inside or on the target's circle wins; the return skips the floor
			// and stop tests for this step.
			if (dx * dx + dy * dy <= t[i + 2] * t[i + 2]) {
				this.winHole(t[i + 3]);
				return;
			}
		}
		// Off the floor the ball goes back to the shot position and the stroke stays counted; with
		// no bananas left this loses the game.
		if (!this.onFloor(x, y)) {
			this.messageTime = 1500;
			this.ballX = this.shotX;
			this.ballY = this.shotY;
			this.soundPlayer.play(SOUND_HITGROUND);
			this.ballStopped();
		} else if (Math.abs(this.ballVX) + Math.abs(this.ballVY) < STOP_SPEED) {
			this.ballStopped();
		}
	}

	public final boolean onFloor(int x, int y) {
		int[] f = HOLE_FLOORS[this.hole];
		// Holes 1 and 4 have two floor rectangles, and a point in either counts.
		for (int i = 0; i < f.length; i += 4) {
			if (x >= f[i] && x < f[i] + f[i + 2] && y >= f[i + 1] && y < f[i + 1] + f[i + 3])
				return true;
		}
		return false;
	}

	private void ballStopped() {
		this.ballVX = this.ballVY = 0;
		this.onPad = -1;
		this.playState = PLAY_AIM;
		// Bananas run out only after a shot, so the loss is checked once the ball has settled.
		if (this.bananas <= 0) {
			this.soundPlayer.play(SOUND_LOSS);
			this.gameSaved = false;
			this.saveState(STORE_NAME, 0);
			this.openGameMenu(PLAY_LOST);
		}
	}

	/**
	 * The hole's score is the target's points, 100 for one stroke and 10 less for each further
	 * stroke, and 10 for each banana left.
	 */
	public final void winHole(int points) {
		this.targetPoints = points;
		// For example, a 50-point target hit in 3 strokes with 4 bananas left scores 50 + 80 + 40
		// = 170.
		this.holeScore = points + this.strokePoints() + this.bananas * 10;
		this.total += this.holeScore;
		this.ballVX = this.ballVY = 0;
		this.soundPlayer.play(SOUND_VICTORY);
		this.nextHole = this.hole + 1;
		// Practice and the last hole end the game, which the course clear saves.
		this.gameSaved = this.course != COURSE_PRACTICE && this.nextHole < COURSE_FIRST[this.course] + COURSE_LENGTH[this.course];
		// Saved at the end of each hole, so quitting later resumes at nextHole with this total.
		this.saveState(STORE_NAME, 0);
		this.openGameMenu(PLAY_WON);
	}

	public final int strokePoints() {
		// One stroke gives 100, 11 strokes give 0, and from 12 on the value is held at 0.
		int points = 100 - 10 * (this.strokes - 1);
		return points < 0 ? 0 : points;
	}

	private void followBall() {
		// Puts the ball in the middle of the screen before clamping.
		this.viewX = (this.ballX >> 10) - (screenWidth >> 1);
		this.viewY = (this.ballY >> 10) - (screenHeight >> 1);
		this.clampView();
	}

	private void clampView() {
		int[] size = HOLE_SIZES[this.hole];
		// With a 176-pixel-wide hole and screen, viewX is always 0; a wider screen also gives 0,
		// because max is taken last.
		this.viewX = Math.max(0, Math.min(this.viewX, size[0] - screenWidth));
		// For hole 0 (height 312) on a 208-pixel screen with the ball at y 270, 270 - 104 = 166 is
		// clamped to 104.
		this.viewY = Math.max(-HUD_HEIGHT, Math.min(this.viewY, size[1] - screenHeight));
	}

	public final void drawScreen(Graphics g) {
		// The clip is reset every frame so that whatever the last draw left doesn't cut this one.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(this.font);
		switch (this.currentScreen) {
			case SCREEN_TITLE: {
				g.setColor(0x3080d0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				for (int i = 0; i < this.fallingSprites.length; i++) {
					this.fallingSprites[i].draw(g);
				}
				// Clips again after the sprites so the prompt can be drawn anywhere on the screen.
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.drawString(Localization.getText(Localization.PRESS_5), screenWidth >> 1, screenHeight * 3 / 4, Graphics.HCENTER | Graphics.BASELINE);
				break;
			}
			case SCREEN_MENU: {
				g.setColor(0xf0d060);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (this.menuTitle != null) {
					g.setColor(0);
					// The title sits 2 pixels above the menu frame's top edge.
					g.drawString(this.menuTitle, screenWidth >> 1, this.menu.y - 2, Graphics.HCENTER | Graphics.BOTTOM);
				}
				this.menu.paint(g);
				break;
			}
			case SCREEN_GAME: {
				this.drawHole(g);
				// The menu in the pause, won, lost and clear states is drawn over the hole, which
				// stays visible behind it.
				if (this.playState >= PLAY_PAUSE)
					this.menu.paint(g);
				break;
			}
			default: {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
		}
	}

	private void drawHole(Graphics g) {
		// Every hole coordinate is drawn less the view, so hole point (vx, vy) lands at the
		// screen's top left.
		int vx = this.viewX;
		int vy = this.viewY;
		g.setColor(0x104010);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int[] a = HOLE_FLOORS[this.hole];
		g.setColor(0x30a030);
		// Floors go on first, then pads, targets, bumpers, bananas and walls, so later layers
		// cover earlier ones.
		for (int i = 0; i < a.length; i += 4) {
			g.fillRect(a[i] - vx, a[i + 1] - vy, a[i + 2], a[i + 3]);
		}
		a = HOLE_PADS[this.hole];
		for (int i = 0; i < a.length; i += 6) {
			g.setColor(0xe0e040);
			g.fillRect(a[i] - vx, a[i + 1] - vy, a[i + 2], a[i + 3]);
			int cx = a[i] + (a[i + 2] >> 1) - vx;
			int cy = a[i + 1] + (a[i + 3] >> 1) - vy;
			g.setColor(0x806000);
			g.drawLine(cx - a[i + 4] * 8, cy - a[i + 5] * 8, cx + a[i + 4] * 8, cy + a[i + 5] * 8);
			g.fillRect(cx + a[i + 4] * 8 - 1, cy + a[i + 5] * 8 - 1, 3, 3);
		}
		a = HOLE_TARGETS[this.hole];
		for (int i = 0; i < a.length; i += 4) {
			g.setColor(0xd03030);
			// The target circle is drawn from the bounding box of its centre and radius.
			g.fillArc(a[i] - a[i + 2] - vx, a[i + 1] - a[i + 2] - vy, a[i + 2] * 2, a[i + 2] * 2, 0, 360);
			g.setColor(0xffffff);
			// The points sit just above the circle.
			g.drawString(Integer.toString(a[i + 3]), a[i] - vx, a[i + 1] - vy - a[i + 2], Graphics.HCENTER | Graphics.BOTTOM);
		}
		a = HOLE_BUMPERS[this.hole];
		g.setColor(0x6060ff);
		for (int i = 0; i < a.length; i += 3) {
			g.fillArc(a[i] - a[i + 2] - vx, a[i + 1] - a[i + 2] - vy, a[i + 2] * 2, a[i + 2] * 2, 0, 360);
		}
		a = HOLE_BANANAS[this.hole];
		g.setColor(0xffe000);
		// Only bananas not yet taken are drawn, as 6-pixel dots.
		for (int i = 0; i < this.bananaTaken.length; i++) {
			if (!this.bananaTaken[i])
				g.fillArc(a[i * 2] - 3 - vx, a[i * 2 + 1] - 3 - vy, 6, 6, 0, 360);
		}
		g.setColor(0xffffff);
		for (int i = 0; i < this.walls.length; i++) {
			WallSegment w = this.walls[i];
			// A 2-pixel-thick bar covering the segment, one pixel past each side and end.
			g.fillRect(Math.min(w.startX, w.endX) - 1 - vx, Math.min(w.startY, w.endY) - 1 - vy, Math.abs(w.endX - w.startX) + 2, Math.abs(w.endY - w.startY) + 2);
		}
		int bx = (this.ballX >> 10) - vx;
		int by = (this.ballY >> 10) - vy;
		if (this.playState == PLAY_AIM || this.playState == PLAY_POWER) {
			int direction = this.aim >> 10;
			g.setColor(0xffffff);
			// Five dots, 14 to 42 pixels out from the ball along the aim, using the same sine and
			// cosine as shoot.
			for (int i = 2; i < 7; i++) {
				g.fillRect(bx + (sin(direction) * i * 7 >> 10) - 1, by - (sin(direction + 16) * i * 7 >> 10) - 1, 2, 2);
			}
		}
		// The sprite's top left is the ball's centre less the radius.
		this.ballSprite.setPosition((this.ballX >> 10) - BALL_RADIUS, (this.ballY >> 10) - BALL_RADIUS, 0);
		this.ballSprite.draw(g, vx, vy);
		// Clips again after the ball so the bar and HUD can use the whole screen.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (this.playState == PLAY_POWER) {
			g.setColor(0);
			g.fillRect(screenWidth - 14, screenHeight - 112, 10, 104);
			g.setColor(0xff4000);
			// Power 0 to 1024 maps to a bar 0 to 100 pixels high, growing up from 10 pixels above
			// the bottom.
			int h = this.power * 100 >> 10;
			g.fillRect(screenWidth - 12, screenHeight - 10 - h, 6, h);
		}
		g.setColor(0);
		// The HUD is drawn last, so the hole never covers it.
		g.fillRect(0, 0, screenWidth, HUD_HEIGHT);
		g.setColor(0xffffff);
		g.drawString(Localization.getText(Localization.HOLE_LABEL, this.hole + 1), 2, 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(Localization.getText(Localization.BANANAS_N, this.bananas), screenWidth >> 1, 1, Graphics.HCENTER | Graphics.TOP);
		g.drawString(Localization.getText(Localization.TOTAL_LABEL, this.total), screenWidth - 2, 1, Graphics.RIGHT | Graphics.TOP);
		// messageTime was set by stepBall when the ball left the floor.
		if (this.messageTime > 0)
			g.drawString(Localization.getText(Localization.OFF_COURSE), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
	}
}
