/*
 * Draws a framed, optionally scrolling menu that slides in from the right, tracks a selected row
 * and turns key bits into result codes. setItems sets rows and layout and restarts the slide-in.
 * The owner then calls handleKey every frame with elapsed time: it advances the slide and, once
 * the menu is idle, handles keys, while paint draws the frame, labels, pointer and arrows at the
 * current slide offset. A chosen result is held until the slide-out ends and is then returned by
 * handleKey.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMenu {
	
	// key bits as delivered by DebugLog
	public final static int KEY_SELECT = 1;
	public final static int KEY_BACK = 2;
	public final static int KEY_RIGHT = 4;
	public final static int KEY_LEFT = 8;
	public final static int KEY_UP = 16;
	public final static int KEY_DOWN = 32;
	
	// bits of the arrow mask
	public final static int ARROW_UP = 1;
	public final static int ARROW_DOWN = 2;
	public final static int ARROW_LEFT = 4;
	public final static int ARROW_RIGHT = 8;
	
	/**
	 * Row r is drawn in slot r - start + blankRows; null entries stay blank.
	 */
	private String[] labels = null;
	private String labelL;
	private String labelR;
	/**
	 * Row count used for navigation; paint checks labels.length separately.
	 */
	private int rows;			
	private int page;			
	private int x;				
	public int y;				
	private int screenW;		
	private int screenH;		
	/**
	 * Empty slots above the labels that still add frame height.
	 */
	private int blankRows;			
	/**
	 * First visible row; handleKey keeps sel between start and start + page - 1 while scrolling.
	 */
	private int start;			
	public int sel;				
	public int capH;			
	public int bodyH;			
	public int szW;				
	public int arrW;			
	public int arrH;			
	/**
	 * Lowest selectable row: 1 when row 0 is reserved, otherwise 0.
	 */
	public int firstLabel;		
	public Image top;	
	public Image body;
	public Image bottom;
	public Image pointer;
	/**
	 * Strip of four equal frames used by drawArrow; paint uses 0 for up, 1 for down, 2 for left
	 * and 3 for right.
	 */
	private Image arrow;			
	private boolean editable;		
	private boolean greyLastRow;			
	private boolean showR;		
	private boolean showL;		
	private int dirs;			
	private GolfCanvas owner;
	/**
	 * 0 means sliding in, 1 sliding out, and 2 idle and accepting keys.
	 */
	private int anim;			
	/**
	 * Fixed point with 10 fraction bits; animStep >> 10 indexes ANIM_TABLE, so it stays within 0
	 * to 11264, that is 11 << 10.
	 */
	private int animStep;		
	/**
	 * Result waiting for the slide-out: a row index on select, -2 back, -3 left, -4 right, -5 up,
	 * -6 down; -1 means none.
	 */
	private int continueResult; 
	
	// horizontal slide-in offsets, indexed by animStep >> 10
	private static final int[] ANIM_TABLE = new int[] { 248, 120, 56, 24, 8, 0, -4, -6, -8, -6, -4, 0 };
	
	/**
	 * If any image load fails, the three sizes stay 0, and a failure on the first image also
	 * leaves top null, so paint draws nothing.
	 */
	public ScrollMenu(GolfCanvas parent, Image arrowImage, String labelLeft, String labelRight) {
		clearImages();
		owner = parent;
		screenW = DebugLog.screenWidth;
		screenH = DebugLog.screenHeight;
		labelL = labelLeft;
		labelR = labelRight;
		
		arrow = arrowImage;
		arrW = arrow.getWidth() / 4;
		arrH = arrow.getHeight();
		
		try {
			top = Image.createImage("/m/canvas_top.png");
			body = Image.createImage("/m/canvas_center.png");
			bottom = Image.createImage("/m/canvas_bottom.png");
			pointer = Image.createImage("/m/pointer.png");
			szW = top.getWidth();
			capH = top.getHeight();
			bodyH = body.getHeight();
		} catch (IOException imageLoadException) {}
	}
	
	/**
	 * x and y are derived from these only in setItems, so the menu re-centres only after the next
	 * setItems.
	 */
	public final void refreshScreenSize() {
		screenW = DebugLog.screenWidth;
		screenH = DebugLog.screenHeight;
	}
	
	public final void setLabels(String left, String right) {
		labelL = left;
		labelR = right;
	}
	
	private void clearImages() {
		labels = null;
		top = null;
		body = null;
		bottom = null;
		pointer = null;
	}
	
	/**
	 * Selection resets to the top and the slide-in restarts. reserveZeroRow starts the selection
	 * at row 1 and keeps up-navigation from going above it.
	 */
	public final void setItems(String[] itemList, int itemCount, int visibleRows, boolean editableMenu, int arrowMask, boolean reserveZeroRow, int fixedRows, boolean lastRowGrey, boolean showLabelLeft, boolean showLabelRight) {
		labels = itemList;
		rows = itemCount;
		page = visibleRows;
		sel = 0;
		start = 0;
		editable = editableMenu;
		dirs = arrowMask;
		firstLabel = 0;
		greyLastRow = lastRowGrey;
		showR = showLabelRight;
		showL = showLabelLeft;
		if (reserveZeroRow) {
			sel = 1;
			firstLabel = 1;
		}
		blankRows = fixedRows;
		x = (screenW - szW) / 2;
		// This centres the whole frame vertically. For example, page 4, blankRows 1, bodyH 20 and
		// capH 10 give a height of 120.
		y = (screenH - ((page + blankRows) * bodyH + capH * 2)) / 2;
		anim = animStep = 0;
	}
	
	public final void setSelectedIndex(int s) {
		sel = s;
		
		// Centres the selection, then clamps: with page 4 and rows 10, s = 5 gives start 3, and s
		// = 9 gives 7, clamped to 6.
		start = sel - page / 2;
		if (start < 0) {
			start = 0;
		} else if (start + page > rows) {
			start = rows > page ? rows - page : 0;
		}
	}
	
	/**
	 * Must be called every frame with elapsed milliseconds; keys are ignored until the slide-in
	 * ends. It returns -1 except when the slide-out completes, when it returns the stored result.
	 * A 40 ms frame moves 1000 units, so the 11264-unit slide takes about 451 ms.
	 */
	public final int handleKey(int deltaTime, int key) {
		switch (anim) {
			case 0: {
				animStep += deltaTime * 25;
				if (animStep > 11264) {
					animStep = 11264;
					anim = 2;
				}
				return -1;
			}
			case 1: {
				animStep -= deltaTime * 25;
				if (animStep < 0) {
					animStep = 0;
					return continueResult;
				}
				return -1;
			}
		}
		
		if (editable) {
			if (key == KEY_UP) {
				if (sel > firstLabel) {
					sel--;
					if (sel < start) {
						start--;
					}
				} else {
					// Moving up from the first selectable row wraps to the last row and shows the
					// last page, or the only one when every row fits.
					sel = rows - 1;
					start = rows > page ? rows - page : 0;
				}
			}
			
			if (key == KEY_DOWN) {
				if (sel < rows - 1) {
					sel++;
					// Scrolls one row when the selection passes the bottom of the page.
					if (sel - start >= page) {
						start++;
					}
				} else {
					// Wraps to the first selectable row and the first page.
					sel = firstLabel;
					start = 0;
				}
			}
		}
		
		continueResult = -1;
		
		if (key == KEY_SELECT && showL)
			continueResult = sel;
		if (key == KEY_BACK && showR)
			continueResult = -2;
		// When greyLastRow is set, left and right do nothing while the last row is selected.
		if (key == KEY_RIGHT && (dirs & ARROW_RIGHT) > 0 && (!greyLastRow || sel != rows - 1))
			continueResult = -4;
		if (key == KEY_LEFT && (dirs & ARROW_LEFT) > 0 && (!greyLastRow || sel != rows - 1))
			continueResult = -3;
		
		// Up and down yield results only in non-editable menus, where they do not move the
		// selection.
		if (key == KEY_DOWN && (dirs & ARROW_DOWN) > 0 && !editable)
			continueResult = -6;
		
		if (key == KEY_UP && (dirs & ARROW_UP) > 0 && !editable)
			continueResult = -5;
		
		// Any result starts the slide-out; handleKey returns it when the slide reaches 0.
		if (continueResult != -1)
			anim = 1;
		
		return -1;
	}
	
	/**
	 * Draws the frame as a top cap, page + blankRows body tiles and a bottom cap, then labels,
	 * pointer and arrows, all shifted by ANIM_TABLE until the menu is idle.
	 */
	public final void paint(Graphics g) {
		if (top == null)
			return;
		int curX = x;
		int curY = y;
		int totalRows = page + blankRows;
		if (anim != 2)
			curX += ANIM_TABLE[animStep >> 10];
		
		g.setColor(0xffffff);
		g.setClip(0, 0, screenW, screenH);
		
		if (showL) {
			g.setColor(0xcccccc);
			// Each corner label is drawn grey one pixel down and right, then black, giving a
			// shadow.
			g.drawString(labelL, 3, screenH - 2 + 1, Graphics.BOTTOM | Graphics.LEFT);
			g.setColor(0);
			g.drawString(labelL, 2, screenH - 2, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (showR) {
			g.setColor(0xcccccc);
			g.drawString(labelR, screenW - 2 + 1, screenH - 2 + 1, Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(0);
			g.drawString(labelR, screenW - 2, screenH - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
		
		g.setColor(0xffffff);
		g.drawImage(top, curX, curY, Graphics.TOP | Graphics.LEFT);
		curY += capH;
		
		for (int i = 0; i < totalRows; i++) {
			g.drawImage(body, curX, curY, Graphics.TOP | Graphics.LEFT);
			curY += bodyH;
		}
		
		g.drawImage(bottom, curX, curY, Graphics.TOP | Graphics.LEFT);
		
		curY = y + capH;
		
		for (int i = 0; i < totalRows; i++) {
			if (i >= blankRows) {
				// The last row is greyed when greyLastRow is set. Rows below blankRows stay blank, and
				// labels are offset by blankRows.
				if (greyLastRow && i + start - blankRows == rows - 1)
					g.setColor(0xcccccc);
				if (i + start - blankRows < labels.length && labels[i + start - blankRows] != null)
					g.drawString(labels[i + start - blankRows], curX + (szW >> 1), curY + 2, Graphics.TOP | Graphics.HCENTER);
			}
			
			curY += bodyH;
		}
		
		if (editable) {
			// The pointer sits in the slot of sel, counted from start and below the blank rows.
			g.drawImage(pointer, curX + 2, y + 11 + (sel - start + blankRows) * bodyH, Graphics.TOP | Graphics.LEFT);
		}
		// The owner's bobOffset moves each arrow away from the frame by the same amount when
		// positive.
		int animY = owner.bobOffset();
		// The up arrow shows when the menu is scrolled down or is not editable; the down arrow
		// uses the same rule for rows below the page.
		if ((start > 0 || !editable) && (dirs & ARROW_UP) > 0) {
			drawArrow(g, 0, curX + (szW - arrW) / 2, y + capH - arrH - animY, Graphics.TOP | Graphics.LEFT);
		}
		if ((start + page < rows || !editable) && (dirs & ARROW_DOWN) > 0) {
			drawArrow(g, 1, curX + (szW - arrW) / 2, curY + animY, Graphics.TOP | Graphics.LEFT);
		}
		if ((dirs & ARROW_LEFT) > 0) {
			drawArrow(g, 2, curX - arrW / 2 - animY, y + ((curY - y) / 2), Graphics.TOP | Graphics.LEFT);
		}
		if ((dirs & ARROW_RIGHT) > 0 && (!greyLastRow || sel != rows - 1)) {
			drawArrow(g, 3, curX - arrW / 2 + szW + animY, y + ((curY - y) / 2), Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, screenW, screenH);
	}
	
	/**
	 * Horizontal centre of the frame, including the slide offset while animating.
	 */
	public final int getSelectionCenterX() {
		if (anim == 2)
			return x + szW / 2;
		return x + (szW / 2) + ANIM_TABLE[animStep >> 10];
	}
	
	/**
	 * Clips to one arrW by arrH cell and shifts the strip left by frame * arrW, so only that frame
	 * shows; with arrW 10, frame 2 is drawn 20 px left of x. Anchor bits are resolved here because
	 * the strip is always drawn top-left, and the old clip is restored afterwards.
	 */
	public final void drawArrow(Graphics g, int frame, int x, int y, int anchor) {
		int[] oldClip = new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
		
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= arrW / 2;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= arrH / 2;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= arrW;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= arrH;
		}
		
		g.setClip(x, y, arrW, arrH);
		g.drawImage(arrow, x - frame * arrW, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(oldClip[0], oldClip[1], oldClip[2], oldClip[3]);
	}
}
