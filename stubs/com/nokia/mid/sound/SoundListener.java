// Stand-in for the Nokia sound API (com.nokia.mid.sound), which no registry serves: only the
// members SoundPlayer calls.
package com.nokia.mid.sound;

public interface SoundListener {

	void soundStateChanged(Sound sound, int event);
}
