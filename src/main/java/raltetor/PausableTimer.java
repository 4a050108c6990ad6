/*
 * A countdown clock over System.currentTimeMillis that can be paused, resumed, shifted and saved.
 * While running, elapsed and remaining time come from startTime and endTime. While paused they
 * come from the frozen pausedElapsed, and resume rebuilds both ends from it. A new timer is paused
 * with zero duration, so it reads as expired.
 */
package raltetor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PausableTimer {

	private long pausedElapsed = 0L;

	private long startTime = 0L;

	private long duration = 0L;

	private long endTime = 0L;

	private boolean paused = true;

	public final void start(long durationMs) {
		this.duration = durationMs;
		this.startTime = this.now();
		this.endTime = this.startTime + this.duration;
		this.paused = false;
	}

	/**
	 * Leaves the full duration pending but paused, so getRemaining returns durationMs until resume
	 * is called.
	 */
	public final void restart(long durationMs) {
		this.start(durationMs);
		this.paused = true;
		this.pausedElapsed = 0L;
	}

	/**
	 * Only moves a running timer; resume recomputes both ends from pausedElapsed, so a delay added
	 * while paused does not carry over.
	 */
	public final void addDelay(long delayMs) {
		this.startTime += delayMs;
		this.endTime += delayMs;
	}

	public final void pause() {
		if (!this.paused) {
			this.pausedElapsed = this.now() - this.startTime;
			this.paused = true;
		}
	}

	/**
	 * Example: a 300 ms timer paused at 120 ms elapsed and resumed at time T runs from T-120 to
	 * T+180.
	 */
	public final void resume() {
		if (this.paused) {
			this.startTime = this.now() - this.pausedElapsed;
			this.endTime = this.startTime + this.duration;
			this.paused = false;
		}
	}

	public final long getElapsed() {
		return this.paused ? this.pausedElapsed : this.now() - this.startTime;
	}

	public final long getRemaining() {
		return this.paused ? this.duration - this.pausedElapsed : this.endTime - this.now();
	}

	public final boolean isExpired() {
		if (this.paused) {
			return this.pausedElapsed >= this.duration ? true : false;
		} else {
			return this.now() > this.endTime ? true : false;
		}
	}

	public final boolean isPaused() {
		return this.paused;
	}

	public final long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Only duration and elapsed time are written; load restores them as a paused timer.
	 */
	public final void save(DataOutputStream out) throws IOException {
		out.writeLong(this.duration);
		out.writeLong(this.getElapsed());
	}

	public final void load(DataInputStream in) throws IOException {
		this.duration = in.readLong();
		this.pausedElapsed = in.readLong();
		this.paused = true;
	}
}
