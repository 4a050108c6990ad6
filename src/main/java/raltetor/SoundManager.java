/*
 * Wraps one SoundPlayer behind static methods. start must run first, because setEnabled and play
 * use the shared instance without a null check, while stop checks it. Each play stops the current
 * sound and starts the new one only while enabled.
 */
package raltetor;

public final class SoundManager {

  public SoundPlayer player = new SoundPlayer();
  private boolean enabled;
  private static SoundManager instance;

  public static final void start(boolean enabled, String[] resources) {
    instance = new SoundManager();
    setEnabled(enabled);
    instance.player.load(resources);
  }

  public static final void setEnabled(boolean enabled) {
    instance.enabled = enabled;
    if (!instance.enabled)
      stop();
  }

  public static final void play(byte id) {
    play(id, false);
  }

  public static final void play(byte id, boolean repeat) {
    instance.player.stop();
    if (instance.enabled)
      instance.player.play(id, repeat);
  }

  public static final void stop() {
    if ((instance != null) && (instance.player != null))
      instance.player.stop();
  }
}
