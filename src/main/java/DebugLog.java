/*
 * Runs a fixed-rate game loop on its own thread and drives abstract screen hooks through screen
 * changes that are hidden behind a sliding wipe image. It also turns key events into bit masks,
 * saves and loads state in record stores, and keeps a debug log that it can draw over the screen.
 * startLoop starts the thread running run(); each frame run advances transitionState, calls update
 * only in STATE_RUNNING, then repaints, and paint calls drawScreen before adding the wipe and log.
 * Key callbacks arrive on the event thread and reach update only through heldKeys and
 * justPressedKeys, which share the object lock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class DebugLog extends Canvas implements Runnable {
	/**
	 * Gates logging, the debug overlay and the pound and star debug keys; completing cheatSequence
	 * toggles it.
	 */
	public static boolean debugMode = false;
	
	public static boolean developerMode = false;
	
	// digit keys that toggle debugMode when typed in order
	public int[] cheatSequence = new int[] { 2, 5, 2, 9, 6, 6 };
	
	/**
	 * Position reached in cheatSequence; any press that does not match the next digit resets it to
	 * 0.
	 */
	public int cheatIndex = 0;
	
	/**
	 * When set, the next key press calls onAction once, on the event thread, and then clears it.
	 */
	public volatile boolean actionPending = false;
	
	/**
	 * KEY_* bits now held. A press sets its bit at once, but a release is only recorded in
	 * releasedKeys and applied after the frame's update.
	 */
	public int heldKeys;

	
	/**
	 * Bits that became held since the previous running frame, computed once per frame before
	 * update.
	 */
	public int justPressedKeys;
	
	private int prevHeldKeys;
	
	/**
	 * Releases gathered between frames and cleared from heldKeys after update, so a key pressed
	 * and released within one frame still counts as held for that frame.
	 */
	private int releasedKeys;
	
	public static int screenWidth;
	
	public static int screenHeight;
	
	/**
	 * The loop runs only while this equals the thread executing run; volatile so that a change
	 * made on another thread reaches the loop.
	 */
	private volatile Thread gameThread;
	
	public MonkeyBallMiniGolfMidlet midlet;
	
	private static Random random;
	
	/**
	 * Stays -1 until the first screen loads; a requestedScreen that differs from it starts a
	 * transition.
	 */
	public int currentScreen;
	
	private int requestedScreen;
	
	private int fps;

	/**
	 * When set, paint shows the loading text while the wipe fully covers the screen.
	 */
	private boolean instantSwitch;

	public SoundPlayer soundPlayer;
	
	private Image wipeImage;
	
	public int transitionState;
	
	/**
	 * Wipe position in fixed point with 10 fraction bits; the high bits index WIPE_OFFSETS, so the
	 * value runs from 0 to 7168, that is 7 << 10, fully covering.
	 */
	public int transitionProgress;
	
	public static final int KEY_SELECT = 1;
	
	public static final int KEY_BACK = 2;
	
	public static final int KEY_RIGHT = 4;
	
	public static final int KEY_LEFT = 8;
	
	public static final int KEY_UP = 16;
	
	public static final int KEY_DOWN = 32;
	
	public static final int KEY_SPECIAL = 64;
	
	public static final int STATE_TRANSITION_OUT = 0;
	
	public static final int STATE_TRANSITION_IN = 1;
	
	public static final int STATE_RUNNING = 2;
	
	/**
	 * Top-left draw positions for the wipe image; index 0 is the furthest up and the last entry
	 * sits at the origin.
	 */
	public static final int[][] WIPE_OFFSETS = new int[][] { { 0, -206 }, { 0, -146 }, { 0, -86 }, { 0, -36 }, { 0, -6 }, { 0, -3 }, { 0, -1 }, { 0, 0 } };
	
	public static boolean debugVisible = false;
	
	public static String[] debugLog;
	
	public static int debugScroll = 0;
	
	public static int debugOffsetX = 3;
	
	/**
	 * A width or height of zero or less falls back to the canvas size. The wipe starts fully
	 * covering in STATE_TRANSITION_IN, so the loop loads requestedScreen as soon as one is set and
	 * stays covered until then. If the image fails to load, wipeImage stays null and transitions
	 * run without drawing it.
	 */
	public DebugLog(MonkeyBallMiniGolfMidlet midlet, int width, int height) {
		Runtime.getRuntime().gc();
		random = new Random();
		random.setSeed(System.currentTimeMillis());
		
		gameThread = null;
		this.midlet = midlet;
		
		screenWidth = width > 0 ? width : getWidth();
		screenHeight = height > 0 ? height : getHeight();
		
		currentScreen = -1;
		requestedScreen = -1;
		instantSwitch = false;
		fps = 25;
		try {
			wipeImage = Image.createImage("/wipe.png");
		} catch (IOException imageLoadException) {}
		
		transitionProgress = ( WIPE_OFFSETS.length - 1 ) << 10;
		transitionState = STATE_TRANSITION_IN;
	}
	
	/**
	 * Starts at most one loop thread; calling it again while the loop runs does nothing.
	 */
	public final synchronized void startLoop() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}
	
	/**
	 * The loop sees the null at its next check and ends after the current frame.
	 */
	public final synchronized void stopLoop() {
		gameThread = null;
	}
	
	/**
	 * Clears both key masks so that keys held while hidden do not stay set.
	 */
	public final void showNotify() {
		try {
			midlet.startApp();
		} catch (MIDletStateChangeException ex) {}
		heldKeys = 0;
		justPressedKeys = 0;
		logDebug("Called showNotify()");
	}
	
	public final void hideNotify() {
		logDebug("Called hideNotify()");
		onPause();
		midlet.pauseApp();
	}
	
	/**
	 * Each pass measures elapsed time, steps the state machine, repaints synchronously, then spins
	 * until the frame has lasted 1000 / fps ms, which is 40 ms at 25 fps. Any Throwable is printed
	 * and ends the loop.
	 */
	public final void run() {
		
		long lastTime = System.currentTimeMillis();
		try {
			setFullScreenMode(true);
			sizeChanged(getWidth(), getHeight());
			// stopLoop clears gameThread and startLoop replaces it; either ends this loop.
			while (gameThread == Thread.currentThread()) {
				long frameStart = System.currentTimeMillis();
				int deltaTime = (int) (frameStart - lastTime);
				lastTime = frameStart;
				// Capping at 100 ms keeps one long frame from moving the wipe or the game by a
				// large step.
				if (deltaTime > 100)
					deltaTime = 100;
				if (!midlet.paused) {
					switch (transitionState) {
						case STATE_TRANSITION_OUT: {
							if (transitionProgress > 0) {
								// Each millisecond moves 25 units, so a 40 ms frame moves 1000,
								// just under one WIPE_OFFSETS step of 1024, and the full 7168
								// takes about 287 ms.
								transitionProgress -= deltaTime * 25;
								if (transitionProgress < 0)
									transitionProgress = 0;
							} else {
								transitionState = STATE_RUNNING;
							}
							break;
						}
						case STATE_TRANSITION_IN: {
							if (transitionProgress < 7168) {
								transitionProgress += deltaTime * 25;
								if (transitionProgress > 7168)
									transitionProgress = 7168;
							} else {
								// The wipe now covers the screen, so the old screen is unloaded
								// and gc runs before the new one loads.
								if (currentScreen != -1) {
									unloadScreen(currentScreen);
									Runtime.getRuntime().gc();
								}
								if (requestedScreen != -1) {
									try {
										loadScreen(requestedScreen);
									} catch (IOException ex) {
										ex.printStackTrace();
									}
									// Set even when loading throws, so the loop does not retry the
									// load.
									currentScreen = requestedScreen;
									transitionState = STATE_TRANSITION_OUT;
								}
							}
							break;
						}
						case STATE_RUNNING: {
							// For example, held 0b0110 with previous 0b0010 gives justPressed
							// 0b0100.
							justPressedKeys = heldKeys & (~prevHeldKeys);
							prevHeldKeys = heldKeys;
							update(deltaTime);
							// Key events set these masks on the event thread; the lock keeps a change
							// from being lost.
							synchronized (this) {
								heldKeys &= (~releasedKeys);
								releasedKeys = 0;
							}
							
							// A requestScreen call made during update starts the covering wipe on
							// the next frame.
							if (requestedScreen != currentScreen)
								transitionState = STATE_TRANSITION_IN;
							break;
						}
						default: {
							break;
						}
					}
					
					repaint();
					serviceRepaints();
				} else {
					// Called on every frame while paused; no update or repaint happens then.
					onPause();
				}
				
				Thread.yield();
				
				while (System.currentTimeMillis() - frameStart < 1000 / fps) {
					Thread.yield();
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	public void onPause() {}
	
	public void onAction() {}
	
	/**
	 * A press sets its bit immediately; a release only records it, and run clears it after update
	 * under the same lock.
	 */
	private final synchronized void updateKeyState(int key, boolean state) {
		if (state) {
			heldKeys |= key;
			if (actionPending) {
				onAction();
				actionPending = false;
			}
		} else {
			releasedKeys |= key;
		}
	}
	
	/**
	 * While the overlay is visible, all keys go to handleDebugKey. Otherwise digit keys and game
	 * actions map to KEY_* bits, with keys 1 and 5 both giving KEY_SELECT, and each press is
	 * checked against the cheat sequence.
	 */
	private final void processKey(int keyCode, boolean state) {
		if (debugVisible) {
			handleDebugKey(keyCode, state);
		} else {
			// The digit typed; it stays -1 for other keys, which resets cheat progress.
			int digit = -1;
			switch (keyCode) {
				case Canvas.KEY_NUM0: {
					digit = 0;
					break;
				}
				case Canvas.KEY_NUM1: {
					digit = 1;
					updateKeyState(KEY_SELECT, state);
					break;
				}
				case Canvas.KEY_NUM2: {
					digit = 2;
					updateKeyState(KEY_UP, state);
					break;
				}
				case Canvas.KEY_NUM3: {
					digit = 3;
					updateKeyState(KEY_BACK, state);
					break;
				}
				case Canvas.KEY_NUM4: {
					digit = 4;
					updateKeyState(KEY_LEFT, state);
					break;
				}
				case Canvas.KEY_NUM5: {
					digit = 5;
					updateKeyState(KEY_SELECT, state);
					break;
				}
				case Canvas.KEY_NUM6: {
					digit = 6;
					updateKeyState(KEY_RIGHT, state);
					break;
				}
				case Canvas.KEY_NUM7: {
					digit = 7;
					updateKeyState(KEY_SPECIAL, state);
					break;
				}
				case Canvas.KEY_NUM8: {
					digit = 8;
					updateKeyState(KEY_DOWN, state);
					break;
				}
				case Canvas.KEY_NUM9: {
					digit = 9;
					break;
				}
				case Canvas.KEY_POUND: {
					if (debugMode && state) {
						debugVisible = !debugVisible;
						keyReleased(keyCode);
					}
					break;
				}
				case Canvas.KEY_STAR: {
					if (debugMode && state) {
						onDebugKey();
						keyReleased(keyCode);
					}
					break;
				}
				default: {
					int gameAction = getGameAction(keyCode);
					switch (keyCode) {
						// Codes -7 and -6 press and release in a single call, so each press
						// registers as held for exactly one running frame.
						case -7: {
							updateKeyState(KEY_BACK, state);
							if (state)
								updateKeyState(KEY_BACK, false);
							return;
						}
						case -6: {
							updateKeyState(KEY_SELECT, state);
							if (state)
								updateKeyState(KEY_SELECT, false);
							return;
						}
						default: {
							// Mapped game actions return before the cheat check and leave cheat
							// progress alone; an unmapped key keeps digit at -1, and a press of it
							// resets the progress.
							switch (gameAction) {
								case Canvas.UP: {
									updateKeyState(KEY_UP, state);
									return;
								}
								case Canvas.LEFT: {
									updateKeyState(KEY_LEFT, state);
									return;
								}
								case Canvas.RIGHT: {
									updateKeyState(KEY_RIGHT, state);
									return;
								}
								case Canvas.DOWN: {
									updateKeyState(KEY_DOWN, state);
									return;
								}
								case Canvas.FIRE:
								case Canvas.GAME_A: {
									updateKeyState(KEY_SELECT, state);
									return;
								}
								case Canvas.GAME_B: {
									updateKeyState(KEY_BACK, state);
									return;
								}
								case Canvas.GAME_C: {
									updateKeyState(KEY_SPECIAL, state);
									return;
								}
							}
							break;
						}
					}
					break;
				}
			}
			
			// Only presses count. Matching all six digits toggles debugMode and starts the
			// sequence over.
			if (state) {
				if (digit == this.cheatSequence[this.cheatIndex]) {
					this.cheatIndex++;
					if (this.cheatIndex >= this.cheatSequence.length) {
						debugMode = !debugMode;
						this.cheatIndex = 0;
					}
				} else {
					this.cheatIndex = 0;
				}
			}
		}
	}
	
	public final void keyPressed(int keyCode) {
		processKey(keyCode, true);
	}
	
	public final void keyReleased(int keyCode) {
		processKey(keyCode, false);
	}
	
	public final void keyRepeated(int keyCode) {
		// Repeats count as fresh presses, and only on devices that report them.
		if (hasRepeatEvents())
			keyPressed(keyCode);
	}
	
	/**
	 * Only records the target; run starts the transition on a later running frame.
	 */
	public final void requestScreen(int screenID, boolean instant) {
		requestedScreen = screenID;
		instantSwitch = instant;
	}
	
	/**
	 * The store name is name followed by slot, so "save" and 2 give "save2"; the state is read
	 * from record 1. Opening with create set makes an empty store when none exists, so getRecord
	 * then throws and the method returns false, as it does for any exception from opening, reading
	 * or readState.
	 */
	public final boolean loadState(String name, int slot) {
		boolean exception = false;
		RecordStore recordStore = null;
		DataInputStream dataInputStream = null;
		ByteArrayInputStream byteArrayInputStream = null;
		byte[] buffer = null;
		
		try {
			recordStore = RecordStore.openRecordStore(name + slot, true);
			buffer = recordStore.getRecord(1);
			
			byteArrayInputStream = new ByteArrayInputStream(buffer);
			dataInputStream = new DataInputStream(byteArrayInputStream);
			
			readState(dataInputStream);
		} catch (Exception ex) {
			exception = true;
			ex.printStackTrace();
		} finally {
			try {
				if (dataInputStream != null)
					dataInputStream.close();
				if (byteArrayInputStream != null)
					byteArrayInputStream.close();
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		if (exception)
			return false;
		return true;
	}
	
	public final void saveState(String name, int slot) {
		RecordStore recordStore = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			// Deleting first leaves the new store with only the record added below, which becomes
			// record 1 as loadState expects; a failed delete, for example when no store exists, is
			// ignored.
			RecordStore.deleteRecordStore(name + slot);
		} catch (RecordStoreException ex) {}
		try {
			recordStore = RecordStore.openRecordStore(name + slot, true);
			byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			
			writeState(dataOutputStream);
			
			recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
		} catch (Exception stateWriteException) {
		} finally {
			try {
				if (dataOutputStream != null)
					dataOutputStream.close();
				if (byteArrayOutputStream != null)
					byteArrayOutputStream.close();
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public abstract void loadScreen(int screenID) throws IOException;
	
	public abstract void unloadScreen(int screenID);
	
	public abstract void update(int deltaTime);
	
	public abstract void drawScreen(Graphics g);
	
	public abstract void readState(DataInputStream dataInputStream) throws IOException;
	
	public abstract void writeState(DataOutputStream dataOutputStream) throws IOException;
	
	/**
	 * i is 0 to 7 because run clamps transitionProgress to 7168. The wipe is skipped in
	 * STATE_RUNNING, and the loading text appears only at full cover, the point where run unloads
	 * and loads.
	 */
	public final void paint(Graphics g) {
		int i;
		drawScreen(g);
		if (debugMode && debugVisible)
			drawDebugLog(g);
		if (transitionState == STATE_RUNNING)
			return;
		try {
			i = transitionProgress >> 10;
			g.setClip(0, 0, screenWidth, screenHeight);
			if (wipeImage != null) {
				g.drawImage(wipeImage, WIPE_OFFSETS[i][0], WIPE_OFFSETS[i][1], Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception ex) {}
		
		if (instantSwitch && transitionProgress == 7168) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.setColor(0xffffff);
			g.drawString(Localization.getText(Localization.LOADING), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
		}
	}
	
	/**
	 * Reduces a random int from the generator seeded in the constructor modulo maxValue.
	 */
	public static int nextRandom(int maxValue) {
		return Math.abs(random.nextInt()) % maxValue;
	}
	
	public void onDebugKey() {}
	
	/**
	 * Up shows older entries and down newer ones, bounded by the log length and 0. Right moves the
	 * text 15 px left to reveal long lines; left moves it back only while the offset is below 3,
	 * so -12 returns to 3. Fire clears the log.
	 */
	public final void handleDebugKey(int keyCode, boolean state) {
		if (!debugVisible)
			return;
		int action;
		switch (keyCode) {
			case Canvas.KEY_POUND: {
				if (debugMode && state)
					debugVisible = !debugVisible; 
				break;
			}
			default: {
				action = getGameAction(keyCode);
				switch (action) {
					case Canvas.UP: {
						if (state) {
							if (debugScroll + 1 < debugLog.length) {
								debugScroll++;
							}
						}
						break;
					}
					case Canvas.LEFT: {
						if (state)
							if (debugOffsetX < 3) {
								debugOffsetX += 15;
							}
						break;
					}
					case Canvas.RIGHT: {
						if (state)
							debugOffsetX -= 15;
						break;
					}
					case Canvas.DOWN: {
						if (state) {
							if (debugScroll - 1 >= 0) {
								debugScroll--;
							}
						}
						break;
					}
					case Canvas.FIRE: {
						clearDebugLog();
						debugScroll = 0;
						break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * The newest message goes to index 0. Each call copies the whole array to grow it by one, and
	 * nothing is kept while debugMode is off.
	 */
	public static void logDebug(String message) {
		if (!debugMode)
			return;
		if (debugLog == null)
			clearDebugLog();
			
		String[] temp = new String[debugLog.length + 1];
		temp[0] = message;
		for (int i = 0; i < debugLog.length; i++) {
			temp[i + 1] = debugLog[i];
		}
		
		debugLog = temp;
	}
	
	/**
	 * Leaves a single header entry and resets scroll and offset; it does nothing when debugMode is
	 * off.
	 */
	public static void clearDebugLog() {
		if (!debugMode)
			return;
		debugLog = null;
		System.gc();
		debugScroll = 0;
		debugOffsetX = 3;
		debugLog = new String[1];
		debugLog[0] = "== DEBUG LOG ==";
	}
	
	/**
	 * Draws entries from the bottom up, each on a black bar, starting at entry debugScroll. It
	 * stops at a null entry, at the end of the log, or when a line would fall in the upper half.
	 * Numbers count from the oldest: with 5 entries and scroll 0, the bottom line is "5: " plus
	 * the newest message, and the header is 1.
	 */
	public final void drawDebugLog(Graphics g) {
		int logHeight, canvasHeight, canvasWidth, y;
		boolean done = false;
		logHeight = g.getFont().getHeight();
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		if (debugLog == null)
			DebugLog.clearDebugLog();
			
		for (int i = 0; i < debugLog.length && !done; i++) {
			y = canvasHeight - (i * logHeight + 2);
			if (debugLog.length > i + debugScroll) {
				if (debugLog[i + debugScroll] != null && y > canvasHeight / 2) {
					g.setClip(2, y - logHeight - 2, canvasWidth - 4, logHeight + 2);
					g.setColor(0x000000);
					g.fillRect(2, y - logHeight - 2, canvasWidth - 4, logHeight + 2);
					g.setColor(0xffffff);
					g.drawString((debugLog.length - (i + debugScroll)) + ": " + debugLog[i + debugScroll], debugOffsetX, y, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					done = true;
				}
			} else {
				done = true;
			}
		}
	}
}
