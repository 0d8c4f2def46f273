/*
 * Moves one of several shared TiledSprites: launched at a random column, it drifts with random
 * sideways jitter, falls under gravity, wraps horizontally and relaunches above the top after
 * leaving the bottom.
 */
import javax.microedition.lcdui.Graphics;

public final class BouncingSprite {
	private TiledSprite[] sprites;
	private int width, height;
	// Position, velocity and phase are in 10-bit fixed point.
	private int posX, posY;
	private int velX, velY;
	private int phase, spriteIndex;

	public BouncingSprite(TiledSprite[] sprites, int width, int height, int startY) {
		this.sprites = sprites;
		this.width = width;
		this.height = height;
		this.launch(startY);
	}

	private void launch(int startY) {
		int r, s;
		r = DebugLog.nextRandom(this.width);
		this.posX = r << 10;
		this.posY = startY << 10;
		// For r = 10, spriteIndex is 1 and s is 10 % 7 - 4 = -1, giving velX of -1024 and velY of
		// 49 << 10.
		this.spriteIndex = r % 3;
		s = r % 7 - 4;
		this.velX = s << 10;
		this.velY = (50 + s) << 10;
		this.phase = 0;
	}

	public final void update(int slice) {
		int jitter;
		jitter = DebugLog.nextRandom(256);
		this.posX += this.velX * slice >> 10;
		this.posY += this.velY * slice >> 10;
		this.velX += jitter - 128;
		if (this.posY > 0) {
			this.velY += 10 * slice;
		}
		if (this.posY >> 10 > this.height) {
			this.launch(-8);
		}
		// The wrap keeps 8 pixels of margin beyond each side; -8192 is -8 << 10.
		if (this.posX >> 10 > this.width + 8) {
			this.posX = -8192;
		} else if (this.posX >> 10 < -8) {
			this.posX = this.width + 8 << 10;
		}
		this.phase += 15 * slice;
		// 3072 spans three animation frames, so phase >> 10 stays within 0 to 2.
		if (this.phase >= 3072) {
			this.phase -= 3072;
		}
	}

	public final void draw(Graphics g) {
		this.sprites[this.spriteIndex].setFrame(this.phase >> 10);
		this.sprites[this.spriteIndex].draw(g, -this.posX >> 10, -this.posY >> 10);
	}
}
