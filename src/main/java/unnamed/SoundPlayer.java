/*
 * Plays MIDI music through the Mobile Media API. play opens a player on /music<track>.mid and
 * starts it, looping without end when mode is 0 and playing once otherwise. stop closes the
 * player.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The music: a MIDI track looped in the menu (mode 0), played once after a death (mode 1). */
public final class SoundPlayer {
    public static int volume = 255;
    public static int mode = 0;
    private static Player player = null;

    public static void play(final int track) {
        // A volume of 0 mutes the music by never creating a player.
        if (volume == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/music" + track + ".mid"), "audio/midi");
            // In this API, -1 means loop without end.
            player.setLoopCount(mode == 0 ? -1 : 1);
            player.start();
        } catch (Exception exception) { System.out.println(exception.toString()); }
    }

    public static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
