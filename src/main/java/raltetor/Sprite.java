/*
 * A drawable that is either a standalone image or a frame or composite of a SpriteSheet. bind
 * switches it to the sheet and setImage switches it back to the image. Size and drawing follow
 * whichever source is active.
 */
package raltetor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	private Image image;

	private SpriteSheet owner;

	private short frame;

	private boolean bound;

	public final void setImage(Image newImage) {
		this.image = newImage;
		this.bound = false;
	}

	public static final Sprite load(String imagePath) {
		try {
			Sprite sprite = new Sprite();
			sprite.setImage(Image.createImage(imagePath));
			return sprite;
		} catch (Exception e) {
			return null;
		}
	}

	public final void bind(SpriteSheet sheet, short frameIndex) {
		this.owner = sheet;
		this.frame = frameIndex;
		this.bound = true;
	}

	public final int getWidth() {
		return this.bound ? this.owner.getFrameWidth(this.frame) : this.image.getWidth();
	}

	public final int getHeight() {
		return this.bound ? this.owner.getFrameHeight(this.frame) : this.image.getHeight();
	}

	public final void draw(Graphics g, int x, int y) {
		if (this.bound) {
			this.owner.draw(g, this.frame, x, y, true);
		} else {
			// Anchor 20 puts x, y at the image's top-left.
			g.drawImage(this.image, x, y, 20);
		}
	}

	/**
	 * Flags follow Graphics: 1 is HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM; otherwise x, y is the
	 * top-left. A 40×20 sprite drawn with 1|32 at (88,100) starts at (68,80).
	 */
	public final void drawAligned(Graphics g, int x, int y, int align) {
		if ((align & 1) != 0) {
			x -= this.getWidth() / 2;
		} else if ((align & 8) != 0) {
			x -= this.getWidth();
		}

		if ((align & 2) != 0) {
			y -= this.getHeight() / 2;
		} else if ((align & 32) != 0) {
			y -= this.getHeight();
		}

		this.drawOffset(g, x, y, 0, 0, this.getWidth(), this.getHeight());
	}

	/**
	 * Only the offset is applied; width and height do not crop.
	 */
	public final void drawOffset(Graphics g, int x, int y, int offsetX, int offsetY, int width, int height) {
		this.draw(g, x - offsetX, y - offsetY);
	}
}
