/*
 * Draws one cell of a grid-shaped sprite sheet, choosing the cell by index directly or by stepping
 * through a frame list in fixed point, and places it at a world position offset by a view origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledSprite {
	private Image image;
	private int imageWidth, imageHeight;

	public int posX = 0;
	public int posY = 0;
	public int offsetY = 0;

	private int[] frames;
	private int frameStep;
	// Animation position, in 10-bit fixed point.
	private int frameLimit;
	private int framePos;

	private int cellWidth, cellHeight;
	private int columns, rows;
	private int srcX, srcY;

	public TiledSprite(Image spriteImage, int tileWidth, int tileHeight) {
		this.image = spriteImage;
		this.imageWidth = spriteImage.getWidth();
		this.imageHeight = spriteImage.getHeight();
		this.cellWidth = tileWidth;
		this.cellHeight = tileHeight;
		this.frames = null;
		this.columns = this.imageWidth / this.cellWidth;
		this.rows = this.imageHeight / this.cellHeight;
		this.setFrame(0);
	}

	public final void dispose() {
		this.image = null;
	}

	public final void setPosition(int x, int y, int offsetY) {
		this.posX = x;
		this.posY = y;
		this.offsetY = offsetY;
	}

	public final void setFrames(int[] frameList, int stepSize) {
		this.frames = frameList;
		this.frameStep = stepSize;
		this.frameLimit = frameList.length << 10;
		this.framePos = 0;
		// The list's first frame shows before the first advance.
		this.setFrame(frameList[0]);
	}

	public final void setFrame(int frameToShow) {
		// A single-row sheet skips the modulo; otherwise, with 4 columns, frame 6 maps to column
		// 2, row 1.
		if (this.rows == 1) {
			this.srcX = frameToShow * this.cellWidth;
			this.srcY = 0;
		} else {
			this.srcX = (frameToShow % this.columns) * this.cellWidth;
			this.srcY = (frameToShow / this.columns) * this.cellHeight;
		}
	}

	public final void advance(int slice) {
		if (this.frames != null) {
			this.framePos += slice * this.frameStep;
			// One subtraction wraps only while slice * frameStep is at most frameLimit; 3 frames
			// give 3072, and step 256 at slice 4 moves one frame per call.
			if (this.framePos >= this.frameLimit) {
				this.framePos -= this.frameLimit;
			}
			this.setFrame(this.frames[this.framePos >> 10]);
		}
	}

	public final void draw(Graphics g, int viewX, int viewY) {
		int x, y;
		x = this.posX - viewX;
		y = this.posY + this.offsetY - viewY;
		// The clip shows just one cell and replaces the caller's clip; shifting the whole image by
		// srcX and srcY puts the chosen cell at x, y.
		g.setClip(x, y, this.cellWidth, this.cellHeight);
		g.drawImage(this.image, x - this.srcX, y - this.srcY, Graphics.TOP | Graphics.LEFT);
	}
}
