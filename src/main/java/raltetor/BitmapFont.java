/*
 * Lays out and draws word-wrapped text with the device's small proportional system font, using
 * line metrics read from a packed font resource. load builds the resource names, loadFont parses
 * the header and per-character records, and init keeps the line height, line gap and extra
 * advance. The measure and draw methods all pass their work to layoutText. layoutText walks the
 * string and breaks a line at a space, or mid-word, when the next character would cross the
 * container's right edge. It then either counts the lines or draws them. Character widths come
 * from the system font, not from the parsed records.
 */
package raltetor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	private byte gapX;

	private byte lineGap;

	private byte lineHeight;

	/**
	 * Scratch slots shared across calls; slot 2 holds the width of the character being placed.
	 */
	private int[] layoutState = new int[3];

	/**
	 * Reads a header of three bytes and a short count, then for each character a code byte, two
	 * shorts and a byte. Returns null if any read fails, since the font is only created after
	 * every record is parsed.
	 */
	static final BitmapFont loadFont(Image fontImage, String dataFile) {
		BitmapFont font = null;
		DataInputStream in = null;

		try {
			byte cellW = (in = new DataInputStream(fontImage.getClass().getResourceAsStream(dataFile))).readByte();
			byte cellH = in.readByte();
			byte extraAdvance = in.readByte();
			short charCount = in.readShort();
			int i = 0;
			short curIndex = -1;
			short[][] charData = new short[charCount][3];
			short[] charMap = new short[256];

			// Codes with no record stay -1.
			for (i = 0; i < 256; ++i) {
				charMap[i] = -1;
			}

			for (i = 0; i < charCount; ++i) {
				curIndex = (short)in.readByte();
				// Code bytes are signed in the stream; adding 256 turns, for example, -23 into 233
				// so it can index the 256-entry table.
				if (curIndex < 0) {
					curIndex = (short)(curIndex + 256);
				}

				charMap[curIndex] = (short)i;
				charData[i][0] = in.readShort();
				charData[i][1] = in.readShort();
				charData[i][2] = (short)in.readByte();
			}

			font = new BitmapFont();
			// The line height is always 14. The file's second byte becomes lineGap.
			font.init(fontImage, (byte)14, cellW, cellH, extraAdvance, charMap, charData);
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}

		return font;
	}

	/**
	 * Reads "/<path>.png" and "/<path>.font"; a missing image or bad data yields null.
	 */
	public static final BitmapFont load(String path) {
		BitmapFont font = null;

		try {
			Image img = Image.createImage("/" + path + ".png");
			font = loadFont(img, "/" + path + ".font");
		} catch (Exception e) {
		}

		return font;
	}

	/**
	 * Keeps only the line metrics that layoutText reads; gapX takes extraAdvance.
	 */
	public final void init(Image fontImage, byte lineHeight, byte cellW, byte lineGap, byte extraAdvance, short[] charMap, short[][] charData) {
		this.lineGap = lineGap;
		this.gapX = extraAdvance;
		this.lineHeight = lineHeight;
	}

	public final short getLineGap() {
		return (short)this.lineGap;
	}

	public final short getLineHeight() {
		return (short)this.lineHeight;
	}

	/**
	 * Measures with the device default font, which may differ from the small proportional font
	 * that layoutText draws with.
	 */
	public final int stringWidth(String text) {
		Font font = Font.getDefaultFont();
		return font.stringWidth(text);
	}

	public final int measureWrapped(String text, int containerW) {
		// Runs the layout with no Graphics, no scroll and a 256-pixel clip height, so the result
		// is the wrapped line count times the line pitch.
		return this.layoutText((Graphics)null, text, 0, 0, containerW, (short)1, 256, 0, true);
	}

	public final int drawWrapped(Graphics g, String text, int x, int y, int containerW) {
		return this.layoutText(g, text, x, y, containerW, (short)1, 256, 0, false);
	}

	public final int drawWrappedSpaced(Graphics g, String text, int x, int y, int containerW, short letterSpacing) {
		return this.layoutText(g, text, x, y, containerW, letterSpacing, 256, 0, false);
	}

	/**
	 * Returns the height used in pixels. Empty text returns 1. Measuring returns lines ×
	 * (lineHeight + lineGap).
	 */
	public final int layoutText(Graphics g, String text, int x, int y, int containerW, short letterSpacing, int clipH, int scrollOffset, boolean measureOnly) {
		if (text.length() == 0) {
			return 1;
		} else {
			int origClipX = 0;
			int origClipY = 0;
			int origClipW = 0;
			int origClipH = 0;
			if (g != null) {
				origClipX = g.getClipX();
				origClipY = g.getClipY();
				origClipW = g.getClipWidth();
				origClipH = g.getClipHeight();
			}

			int lineIndex = 0;
			int textLen = text.length();
			int startX = x;
			int containerR = x + containerW;
			int limitY;
			int scrolledY;
			if (measureOnly) {
				limitY = y;
				scrolledY = y;
			} else {
				limitY = y + clipH;
				scrolledY = y;
				// Scrolling starts the pen that many line pitches above the box; lines above the
				// original top are skipped but still advance the pen.
				y -= scrollOffset * (this.lineHeight + this.lineGap);
			}

			int nextPos = 0;
			boolean isTextEnd = false;
			boolean fontPending = true;
			String line = null;
			int lineEnd = 0;

			while (!isTextEnd) {
				int pos = nextPos;
				boolean fitLine = false;

				// Each line drops its leading spaces. If only spaces remain, the inner loop never
				// runs and no extra line is counted, so "ab\n" measures as one line.
				while (pos < textLen && text.charAt(pos) == ' ') {
					++pos;
				}

				if (pos == textLen) {
					fitLine = true;
					isTextEnd = true;
				}

				int lineStart = pos;
				nextPos = pos;

				while (!fitLine) {
					if (text.charAt(pos) == '\n') {
						fitLine = true;
						lineEnd = pos;
						nextPos = pos + 1;
					}

					if (!fitLine) {
						// The width of the character at pos, in the font that draws it.
						this.layoutState[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(text.charAt(pos));
						if (x + this.layoutState[2] > containerR) {
							int wordEnd = pos;
							boolean wordBreak = false;

							// Walks back from the overflowing character to the line start, looking
							// for a space. With 6-pixel characters in a 20-pixel box, "ab cd"
							// overflows at 'c' (18 + 6 > 20), breaks at the space at index 2, and
							// "cd" starts the next line.
							while (wordEnd != nextPos && !wordBreak) {
								if (text.charAt(wordEnd) == ' ') {
									lineEnd = wordEnd;
									nextPos = wordEnd;
									fitLine = true;
									wordBreak = true;
								} else {
									--wordEnd;
								}
							}

							// No space on the line: break mid-word, before the character that did
							// not fit.
							if (!wordBreak) {
								lineEnd = pos;
								nextPos = pos;
								fitLine = true;
							}
						} else {
							x += this.layoutState[2];
							++pos;
							if (pos >= text.length()) {
								lineEnd = pos;
								fitLine = true;
								isTextEnd = true;
							}
						}
					}

					if (fitLine) {
						// Lines above the scroll origin are laid out but not drawn.
						if (y >= scrolledY) {
							for (int charIndex = lineStart; charIndex < lineEnd; ++charIndex) {
								layoutState[0] = -1;
							}

							for (int charIndex = lineStart; charIndex < lineEnd; ++charIndex) {
								layoutState[0] = -1;
								if (!measureOnly) {
									// Font and white colour are set once per call, on the first
									// drawn character.
									if (fontPending) {
										g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
										g.setColor(255, 255, 255);
										fontPending = false;
									}

									line = line + text.charAt(charIndex);
									if (charIndex == lineEnd - 1) {
										// Each line is clipped to a 20-pixel-high strip starting
										// at startX; anchor 20 is Graphics.TOP | Graphics.LEFT.
										g.setClip(startX, y, 176 - startX, 20);
										// the buffer starts as "null" after appending to a null string; skip it
										g.drawString(line.substring(4, line.length()), startX + 2, y, 20);
										line = null;
									}
								}
							}
						}

						y += this.lineHeight + this.lineGap;
						x = startX;
						++lineIndex;
						if (!measureOnly) {
							// Drawing stops once the next line would pass the bottom of the clipH
							// window.
							if (y + (this.lineHeight + this.lineGap) > limitY) {
								isTextEnd = true;
							}
						}
					}
				}
			}

			if (measureOnly) {
				return lineIndex * (this.lineHeight + this.lineGap);
			} else {
				if (g != null) {
					// Restores the caller's clip, which the per-line setClip calls replaced.
					g.setClip(origClipX, origClipY, origClipW, origClipH);
				}

				// Height from the box top to the pen, that is (lines laid out minus scrollOffset)
				// times the line pitch.
				return y - scrolledY;
			}
		}
	}
}
