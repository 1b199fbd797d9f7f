package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// The music player: one tune at a time, read from /music/<slot>.mid. The second number of a
// track is the MMAPI loop count (-1 loops for ever, 1 plays once).
public final class MusicPlayer {
    public int slot = -1;
    public int index = -1;
    public boolean muted = false;
    private int volume;
    private Player player;

    /**
     * Keeps (slot, index) as the current track even while muted, so it can be played again once
     * sound is back. A negative slot only stops the music.
     */
    public final void playAt(int slot, int index) {
        // stopAll also clears slot and index, which are set again below.
        stopAll();
        if (!muted && slot >= 0) {
            try {
                player = Manager.createPlayer(getClass().getResourceAsStream("/music/" + slot + ".mid"), "audio/midi");
                player.realize();
                player.prefetch();
                // Set after realize, so the player can offer its VolumeControl.
                setVolume(volume);
                // index is the loop count.
                player.setLoopCount(index);
                player.start();
            } catch (Exception e) {
                // On any failure no player is left, but the track is still remembered below.
                stopAll();
            }
        }
        this.slot = slot;
        this.index = index;
    }

    /**
     * Closes the player, which frees it, and forgets the current track.
     */
    public final void stopAll() {
        if (player != null)
            player.close();
        player = null;
        slot = -1;
        index = -1;
    }

    // level 0..100; the menus pass the volume setting 0..9 times 10
    public final void setVolume(int level) {
        volume = level;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            // Without a VolumeControl the level is only kept, for the next tune.
            if (control != null)
                control.setLevel(level);
        }
    }

    public final void setMuted(boolean muted) {
        this.muted = muted;
    }

    public final boolean isActive() {
        return player != null && player.getState() == Player.STARTED;
    }

    // true when the volume is 0: the title screen then starts no music
    public final boolean isEmpty() {
        return volume == 0;
    }
}
