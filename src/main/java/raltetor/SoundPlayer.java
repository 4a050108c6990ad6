/*
 * Plays short clips by index through the Nokia sound API; load reads the whole clip table before
 * any play.
 */
package raltetor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;

/**
 * Loads all sounds from one packed resource and tracks the last one played so stop can stop it.
 */
public final class SoundPlayer implements SoundListener {

	private Sound[] sounds;

	private byte current;

	public final void load(String[] paths) {
		// -1 means nothing has been played yet, so stop does nothing.
		this.current = -1;
		DataInputStream in = null;

		try {
			System.out.println("^^^^^^^" + paths[0]);
			in = new DataInputStream(this.getClass().getResourceAsStream(paths[0]));
			// A short count, then for each clip a short byte length and that many bytes; a failed
			// read keeps the clips built so far.
			short count = in.readShort();
			this.sounds = new Sound[count];

			for (int i = 0; i < count; ++i) {
				short size = in.readShort();
				byte[] data = new byte[size];
				in.readFully(data);
				this.sounds[i] = new Sound(data, 1);
				this.sounds[i].setSoundListener(this);
			}
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}

		}

	}

	/**
	 * This listener is registered on every clip; state changes are ignored.
	 */
	public final void soundStateChanged(Sound sound, int event) {
	}

	public final void play(byte index, boolean loop) {
		this.current = index;
		// The Nokia play call takes a loop count, where 0 repeats until stopped.
		this.sounds[index].play(loop ? 0 : 1);
	}

	public final void stop() {
		if (this.sounds != null && this.current >= 0 && this.sounds[this.current] != null) {
			this.sounds[this.current].stop();
		}

	}
}
