// Stand-in for the Nokia sound API (com.nokia.mid.sound), which no registry serves: only the
// members SoundPlayer calls. Sound output is a device, so nothing is heard; the stand-in keeps
// whether the sound plays and tells its listener.
package com.nokia.mid.sound;

public class Sound {

	public static final int SOUND_PLAYING = 0;

	public static final int SOUND_STOPPED = 1;

	private SoundListener listener;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	/** A loop count of 0 repeats until stop(). */
	public void play(int loop) {
		// The loop count is ignored: unlike a device sound, this one never stops by itself after a
		// finite loop count.
		setState(SOUND_PLAYING);
	}

	public void stop() {
		setState(SOUND_STOPPED);
	}

	private void setState(int newState) {
		if (state != newState) {
			state = newState;
			if (listener != null) {
				listener.soundStateChanged(this, newState);
			}
		}
	}
}
