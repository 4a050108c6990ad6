/*
 * Animates one ball shot in fixed-point screen coordinates with 8 fractional bits; update advances
 * it each tick and render draws it. launch starts a 300 ms rise, then a 300 ms fall to targetRow.
 * A made shot then drops 20 pixels over 300 ms, while a miss bounces sideways until it falls below
 * targetRow. Either ending clears state and reports the result through the match screen's onShot.
 * The timer resumes whenever the match clock runs, and save and load handle the same fields in the
 * same order.
 */
package raltetor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ShotAnimation implements GameConfig {

	static final short[] frameIdsAway = new short[]{31, 38, 44};

	static final short[] frameIdsHome = new short[]{40, 34, 29};

	boolean home = false;

	int xPos;

	int yPos;

	byte frameIndex;

	/**
	 * 0 idle, 1 started, 2 rising or falling, 3 made-shot drop, 4 miss bounce.
	 */
	int state = 0;

	boolean made = false;

	PausableTimer timer = new PausableTimer();

	boolean paused;

	boolean visible = false;

	boolean soundPlayed;

	short targetRow;

	int startY;

	int endY;

	int velocity;

	MatchScreen match;

	GameMidlet midlet;

	public final void init(MatchScreen screen, GameMidlet midletRef, short shotRow) {
		this.match = screen;
		this.midlet = midletRef;
		this.targetRow = shotRow;
		this.state = 0;
	}

	public final void start(boolean isHome) {
		this.home = isHome;
		this.frameIndex = 0;
		this.state = 1;
		this.visible = false;
	}

	public final void setPosition(short col, short row) {
		// Row 50 becomes 12800.
		this.xPos = col << 8;
		this.yPos = row << 8;
	}

	public final void update() {
		// A remaining time above 10 seconds resets the timer to a zero-length run.
		if (this.timer.getRemaining() > 10000L) {
			this.timer.start(0L);
		}

		if (this.match != null && this.timer.isPaused() && !this.match.matchClock.isPaused()) {
			this.timer.resume();
		}

		if (!this.paused) {
			if (this.state != 0) {
				switch (this.state) {
				case 1:
					break;
				case 2:
					int deltaY = this.endY - this.startY;
					if (this.timer.isExpired()) {
						this.yPos = this.endY;
						// Rising when startY > endY, since y grows downward; at the peak the fall
						// runs to targetRow over another 300 ms.
						if (this.startY > this.endY) {
							this.startY = this.yPos;
							this.endY = this.targetRow << 8;
							this.timer.start(300L);
							this.updateFrame();
						} else {
							this.frameIndex = 2;
							if (this.made) {
								this.state = 3;
								this.startY = this.yPos;
								this.endY = this.yPos + 5120;
								this.timer.start(300L);
							} else {
								// Miss: lift the ball 10 pixels and move it up 6 pixels per tick.
								this.velocity = -1536;
								this.yPos -= 2560;
								this.state = 4;
							}

							if (!this.soundPlayed) {
								this.playSound();
								this.soundPlayed = true;
							}
						}
					} else {
						// Linear interpolation: with deltaY -10240 and 150 ms elapsed, yPos sits
						// 20 pixels above the start.
						this.yPos = this.startY + GameMidlet.divide(GameMidlet.multiply(deltaY, (int)this.timer.getElapsed()), 300);
						this.updateFrame();
						long remainingTime = this.timer.getRemaining();
						if (this.startY > this.endY) {
							// While rising, the fall's 300 ms are added, so the check only fires
							// near the end of the fall.
							remainingTime += 300L;
						}

						if (!this.soundPlayed && remainingTime < 0L) {
							this.playSound();
							this.soundPlayed = true;
						}
					}
					break;
				case 3:
					if (this.timer.isExpired()) {
						this.state = 0;
						this.visible = false;
						this.match.onShot(true, this.home);
					} else {
						this.yPos = this.startY + GameMidlet.divide(GameMidlet.multiply(5120, (int)this.timer.getElapsed()), 300);
					}
					break;
				case 4:
					// Each tick moves the ball 3 pixels right; the speed shrinks by 16 per tick
					// but never below 8, which is 1/32 of a pixel.
					this.xPos += 768;
					this.yPos += this.velocity;
					if (this.velocity < 0) {
						this.velocity += 16;
						if (this.velocity > -8) {
							this.velocity = -8;
						}
					} else {
						this.velocity -= 16;
						if (this.velocity < 8) {
							this.velocity = 8;
						}
					}

					// 15 pixels above targetRow the ball turns and falls at 6 pixels per tick.
					if (this.velocity < 0 && this.yPos < (this.targetRow << 8) - 3840) {
						this.velocity = 1536;
						break;
					}

					if (this.velocity > 0 && this.yPos > this.targetRow << 8) {
						this.state = 0;
						this.visible = false;
						this.match.onShot(false, this.home);
					}
				}
			}

		}
	}

	public final void playSound() {
		if (this.made) {
			if (this.home) {
				SoundManager.play((byte)3);
			} else {
				SoundManager.play((byte)0);
			}
		} else {
			SoundManager.play((byte)2);
		}

	}

	public final void render(Graphics g) {
		if (this.visible && this.state != 0) {
			// The sprite shifts 2 pixels right per frame.
			int shotX = this.frameIndex << 1;
			if (this.home) {
				this.midlet.sheets[0].draw(g, frameIdsHome[this.frameIndex], (this.xPos >> 8) + shotX, this.yPos >> 8, true);
			} else {
				this.midlet.sheets[0].draw(g, frameIdsAway[this.frameIndex], (this.xPos >> 8) + shotX, this.yPos >> 8, true);
			}

			if (this.state == 3) {
				// targetRow is used here as a plain pixel row, without the 8-bit shift.
				if (this.match.shotLevel == 0 || this.match.shotLevel == 4) {
					this.midlet.sheets[0].draw(g, (short)58, (this.xPos >> 8) + 2, this.targetRow + 1, true);
				} else {
					this.midlet.sheets[0].draw(g, (short)57, (this.xPos >> 8) + 2, this.targetRow + 1, true);
				}
			}

		}
	}

	public final void launch(boolean wasMade) {
		this.made = wasMade;
		this.state = 2;
		this.startY = this.yPos;
		// The peak is 40 pixels above targetRow but at least 20 pixels above the start: with yPos
		// 12800 and targetRow 60 (15360), endY is 5120.
		this.endY = (this.targetRow << 8) - 10240;
		if (this.startY - 5120 < this.endY) {
			this.endY = this.startY - 5120;
		}

		this.timer.start(300L);
		this.soundPlayed = false;
	}

	/**
	 * targetRow and soundPlayed are not written; load must read the fields in exactly this order.
	 */
	public final void save(DataOutputStream out) throws IOException {
		out.writeBoolean(this.home);
		out.writeInt(this.xPos);
		out.writeInt(this.yPos);
		out.writeByte(this.frameIndex);
		out.writeInt(this.state);
		out.writeBoolean(this.made);
		out.writeBoolean(this.paused);
		out.writeBoolean(this.visible);
		out.writeInt(this.startY);
		out.writeInt(this.endY);
		out.writeInt(this.velocity);
		this.timer.save(out);
	}

	public final void load(DataInputStream in) throws IOException {
		this.home = in.readBoolean();
		this.xPos = in.readInt();
		this.yPos = in.readInt();
		this.frameIndex = in.readByte();
		this.state = in.readInt();
		this.made = in.readBoolean();
		this.paused = in.readBoolean();
		this.visible = in.readBoolean();
		this.startY = in.readInt();
		this.endY = in.readInt();
		this.velocity = in.readInt();
		this.timer.load(in);
	}

	/**
	 * Picks frame 0 to 2 across the 600 ms flight: 150 ms into the rise gives 0, and 100 ms into
	 * the fall (counted as 400) gives 2.
	 */
	private final void updateFrame() {
		long elapsed = this.timer.getElapsed();
		if (this.startY < this.endY) {
			elapsed += 300L;
		}

		this.frameIndex = (byte)((int)(elapsed * 3L / 600L));
		if (this.frameIndex >= 3) {
			this.frameIndex = 2;
		}

	}
}
