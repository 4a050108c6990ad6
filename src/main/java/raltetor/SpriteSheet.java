/*
 * Crops frames out of one image and builds composites from several frames, with the layout read
 * from a binary file next to the image. Frame ids from 0 up index frameRects; a negative id -n
 * names composite n-1. draw expands a composite into its parts recursively, and computeBounds
 * derives its size from those parts. For a single frame, draw sets a clip around the frame and
 * draws the whole image offset so only that region shows, then restores the caller's clip.
 * clipRect is static scratch space that intersectClip fills.
 */
package raltetor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	/** Scratch clipping rect {x, y, w, h, visible} for draw(). */
	private static int[] clipRect = new int[5];

	/** The single underlying bitmap that all frames are cropped from. */
	private Image image;

	/** One rectangle per frame: {srcX, srcY, w, h, anchorX, anchorY}, followed by four values per part. */
	private short[][] frameRects;

	/** One pre-bound Sprite per frame (parallel to frameRects). */
	private Sprite[] frameSprites;

	/** One pre-bound Sprite per composite (parallel to compositeParts). */
	private Sprite[] compositeSprites;

	/** Index tables read from the data file; each is an array of shorts. */
	private short[][] indexTable;

	/** Composite definitions: {frameId, offX, offY} repeated per part. */
	private short[][] compositeParts;

	public SpriteSheet(String path) {
		try {
			this.image = Image.createImage("/" + path + ".png");
		} catch (Exception e) {
			// Without the image, every table stays null.
			return;
		}

		try {
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/" + path + ".bin"));
			short numFrames = in.readShort();
			int f = 0;
			this.frameRects = new short[numFrames][];
			this.frameSprites = new Sprite[numFrames];

			Sprite s;
			for (; f < numFrames; ++f) {
				byte parts = in.readByte();
				// Six fixed values plus four per part.
				this.frameRects[f] = new short[parts * 4 + 6];
				int i = 0;

				while (i < this.frameRects[f].length) {
					this.frameRects[f][i] = in.readShort();
					++i;
				}

				s = new Sprite();
				s.bind(this, (short)f);
				this.frameSprites[f] = s;
			}

			short numSequences = in.readShort();
			this.indexTable = new short[numSequences][];
			int seq = 0;

			short numFrames2;
			int i;
			while (seq < numSequences) {
				numFrames2 = in.readShort();
				this.indexTable[seq] = new short[numFrames2];
				// One header byte per sequence is skipped.
				in.readByte();
				i = 0;

				while (i < numFrames2) {
					this.indexTable[seq][i] = in.readShort();
					++i;
				}

				++seq;
			}

			short numComposites = in.readShort();
			this.compositeParts = new short[numComposites][];
			this.compositeSprites = new Sprite[numComposites];
			seq = 0;

			while (true) {
				if (seq >= numComposites) {
					in.close();
					break;
				}

				byte numParts = in.readByte();
				// A negative part count stops parsing; the tables filled so far are kept and the
				// rest stay null.
				if (numParts < 0) {
					throw new Exception();
				}

				this.compositeParts[seq] = new short[numParts * 3];

				// The two increments inside the body plus the loop's own increment advance i by
				// three per part.
				for (i = 0; i < this.compositeParts[seq].length; ++i) {
					// positive frame ids are stored one-based in the file
					numFrames2 = in.readShort();
					if (numFrames2 > 0) {
						this.compositeParts[seq][i++] = (short)(numFrames2 - 1);
					} else {
						this.compositeParts[seq][i++] = numFrames2;
					}

					this.compositeParts[seq][i++] = in.readShort();
					this.compositeParts[seq][i] = in.readShort();
				}

				s = new Sprite();
				// Composite sprites carry the negative id, so draw and the size getters route them
				// to compositeParts.
				s.bind(this, (short)(-(seq + 1)));
				this.compositeSprites[seq] = s;
				++seq;
			}
		} catch (Exception e) {
		}

	}

	public final void draw(Graphics g, short seqIndex, int x, int y, boolean applyAnchor) {
		if (seqIndex < 0) {
			if (this.compositeParts == null) {
				return;
			}

			int seq = -seqIndex - 1;
			int length = this.compositeParts[seq].length;
			// a single-part composite drawn without anchoring ignores its offset
			boolean skipOffsets = !applyAnchor && length == 3;

			int i = 0;
			while (i < length) {
				short id = this.compositeParts[seq][i++];
				short dx = this.compositeParts[seq][i++];
				short dy = this.compositeParts[seq][i++];
				if (skipOffsets) {
					dx = 0;
					dy = 0;
				}
				// Each part is drawn unanchored at the composite's position plus its offset; a
				// part id may itself be negative, which nests composites.
				this.draw(g, id, x + dx, y + dy, false);
			}
			return;
		}

		int origClipX = g.getClipX();
		int origClipY = g.getClipY();
		int origClipW = g.getClipWidth();
		int origClipH = g.getClipHeight();
		short[] rect = this.frameRects[seqIndex];
		short srcX = rect[0];
		short srcY = rect[1];
		short w = rect[2];
		short h = rect[3];
		short anchorX = rect[4];
		short anchorY = rect[5];
		int excessLeft = 0;
		int excessTop = 0;

		int finalX;
		int finalY;
		if (applyAnchor) {
			// The frame's top-left lands at x + srcX - anchorX, so the image origin sits at x -
			// anchorX. Example: srcX 32, anchorX 36, x 10 puts the frame at 6 and the image at
			// -26, and for w 16 the clip shows image columns 32 to 47.
			finalX = x + (srcX - anchorX);
			finalY = y + (srcY - anchorY);
			if (finalX < 0) {
				excessLeft = -finalX;
			}

			if (finalY < 0) {
				excessTop = -finalY;
			}

			// A frame that runs off the top or left edge is trimmed, so the clip starts at 0.
			intersectClip(finalX + excessLeft, finalY + excessTop, w - excessLeft, h - excessTop, origClipX, origClipY, origClipW, origClipH);
			if (clipRect[4] != 0) {
				g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				g.drawImage(this.image, finalX - srcX, finalY - srcY, 20);
			}
		} else {
			finalX = x;
			finalY = y;
			// Unanchored: the frame's top-left is (x, y).
			if (x < 0) {
				excessLeft = -x;
			}

			if (y < 0) {
				excessTop = -y;
			}

			intersectClip(finalX + excessLeft, finalY + excessTop, w - excessLeft, h - excessTop, origClipX, origClipY, origClipW, origClipH);
			if (clipRect[4] != 0) {
				g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				g.drawImage(this.image, finalX - srcX, finalY - srcY, 20);
			}
		}

		// Restores the caller's clip after a single-frame draw; composites return earlier and rely
		// on each part doing this.
		g.setClip(origClipX, origClipY, origClipW, origClipH);
	}

	/**
	 * Intersects rectangle a with clip b and stores the result in clipRect as x, y, w, h, with
	 * clipRect[4] set to 0 when they do not overlap. Example: a (10,10,20,20) and b (0,0,176,15)
	 * give (10,10,20,5). Touching edges still count as visible, with zero size.
	 */
	private static void intersectClip(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		int ar = ax + aw;
		int ab = ay + ah;
		int br = bx + bw;
		int bb = by + bh;
		clipRect[0] = ax;
		if (bx > ax) {
			clipRect[0] = bx;
		}

		clipRect[1] = ay;
		if (by > ay) {
			clipRect[1] = by;
		}

		clipRect[2] = ar;
		if (ar > br) {
			clipRect[2] = br;
		}

		clipRect[3] = ab;
		if (ab > bb) {
			clipRect[3] = bb;
		}

		clipRect[4] = 1;
		if (clipRect[0] > clipRect[2]) {
			clipRect[4] = 0;
		} else if (clipRect[1] > clipRect[3]) {
			clipRect[4] = 0;
		} else {
			clipRect[2] -= clipRect[0];
			clipRect[3] -= clipRect[1];
		}
	}

	public final short getFrameWidth(short seqIndex) {
		return seqIndex >= 0 ? this.frameRects[seqIndex][2] : (short)this.measure(seqIndex, 2);
	}

	public final short getFrameHeight(short seqIndex) {
		return seqIndex >= 0 ? this.frameRects[seqIndex][3] : (short)this.measure(seqIndex, 3);
	}

	/**
	 * Modes 2 and 3 give width and height; modes 4 and 5 give the distance from the leftmost or
	 * topmost edge back to the origin.
	 */
	private int measure(short seqIndex, int mode) {
		int[] bounds = this.getBounds(seqIndex);
		switch (mode) {
		case 2:
			return bounds[2] - bounds[0] + 1;
		case 3:
			return bounds[3] - bounds[1] + 1;
		case 4:
			return -bounds[0];
		case 5:
			return -bounds[1];
		default:
			return 0;
		}
	}

	private int[] getBounds(short seqIndex) {
		int[] bounds = new int[4];
		this.computeBounds(seqIndex, bounds);
		return bounds;
	}

	private void computeBounds(short seqIndex, int[] bounds) {
		int seq = -seqIndex - 1;
		// Bounds start at 0, so the box always contains the composite's origin, and an empty
		// composite measures 1×1.
		int minL = 0;
		int maxR = 0;
		int minT = 0;
		int maxB = 0;
		int i = 0;

		while (i < this.compositeParts[seq].length) {
			short partFrame = this.compositeParts[seq][i++];
			short partX = this.compositeParts[seq][i++];
			short partY = this.compositeParts[seq][i++];
			// Nested composites are measured recursively.
			short partW = this.getFrameWidth(partFrame);
			short partH = this.getFrameHeight(partFrame);
			int l = partX;
			int t = partY;
			// Parts at (-4,2) sized 10×6 and at (8,0) sized 5×5 give left -4, right 12, top 0 and
			// bottom 7, so the width is 17 and the height 8.
			int r = partX + partW - 1;
			int b = partY + partH - 1;
			if (l < minL) {
				minL = l;
			}

			if (t < minT) {
				minT = t;
			}

			if (r > maxR) {
				maxR = r;
			}

			if (b > maxB) {
				maxB = b;
			}
		}

		bounds[0] = minL;
		bounds[1] = minT;
		bounds[2] = maxR;
		bounds[3] = maxB;
	}
}
