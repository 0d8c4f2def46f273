/*
 * Plays eight MIDI sounds through MIDP media Players, loading each lazily from the resource path
 * at the same index in soundFiles. At most one sound is tracked as current: play stops it before
 * starting the next, and currentSound is -1 when none is tracked. pauseCurrent saves the current
 * index and releases its player, so resumeSaved's play reloads it from its resource. Disabling
 * through setEnabled stops every loaded player and makes play return at once.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    /**
     * Indexed by sound id in soundFiles order; a null slot means not loaded or released, and play
     * loads it on demand.
     */
    private Player[] players = new Player[8];
    /**
     * Set on a successful start and cleared by every stop or release path; isPlaying also checks
     * the player's state.
     */
    private boolean playing[] = new boolean[8];
    public boolean enabled;
    private int currentSound;
    /**
     * -1 means no sound is saved for resumeSaved.
     */
    private int pausedSound = -1;
    private String[] soundFiles = {
        "/a/theme.mid" /*SOUND_THEME*/, "/a/hitground.mid" /*SOUND_HITGROUND*/,
        "/a/speedup.mid" /*SOUND_SPEEDUP*/, "/a/getbanana.mid" /*SOUND_GOTBANANA*/,
        "/a/hitbumper.mid" /*SOUND_HITBUMPER*/, "/a/loss.mid" /*SOUND_LOSS*/,
        "/a/victory.mid" /*SOUND_VICTORY*/, "/a/maxpower.mid" /*SOUND_FULLSPEED*/};

    public SoundPlayer() {
        enabled = true;
    }

    public final void releaseAll() {
        // Release all resources
        for (int f = 0; f < players.length; f++) {
            this.releaseSound(f);
        }
        System.gc();
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) {
            stopAll();
        }
    }

    public final void loadPlayer(int createThis) {
        Player p = null;
        InputStream is = null;
        try {
            is = new Object().getClass().getResourceAsStream(soundFiles[createThis]);
            p = Manager.createPlayer(is, "audio/midi");
            // realize then prefetch move the player to PREFETCHED, so its data is already acquired
            // when start is called.
            p.realize();
            p.prefetch();
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                // VolumeControl levels run 0 to 100.
                vc.setLevel(80);
            }
        } catch (final Exception e) {
            DebugLog.logDebug(e.toString());
            DebugLog.logDebug("Loading Error!! (" + createThis + "): " + soundFiles[createThis]);
        } finally {
            // Closed after a failed load too; a missing resource leaves is null.
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        // Stored even when a later step threw; the slot becomes null only if the player was never
        // created.
        players[createThis] = p;
    }

    public final void play(int index) {
        playSound(index, 1);
    }

    private void playSound(int i, int repeat) {
        if (!enabled) {
            return;
        }
        if (players == null || (i < 0)) {
            return;
        }
        // Stopping first keeps only one sound tracked and audible at a time.
        stopCurrent();
        // If it isn't loaded - load it. A player that closed itself at its end, as
        // MicroEmulator's MIDI player does, is loaded again.
        if ((players[i] == null || players[i].getState() == Player.CLOSED) && soundFiles[i] != null) {
            DebugLog.logDebug("Player Null! Loading file");
            loadPlayer(i);
        }
        currentSound = i;
        try {
            // Rewinds so a replayed sound starts from the beginning; a player that rejects seeking
            // still starts.
            players[i].setMediaTime(0);
        } catch (Exception e) {
        }
        // A repeat count of 0 means loop forever
        if (repeat == 0) {
            // setLoopCount rejects 0 and takes -1 for endless looping.
            repeat = -1;
        }
        try {
            players[i].setLoopCount(repeat);
        } catch (Exception e) {
        }
        try {
            DebugLog.logDebug("Sound State = " + players[i].getState());
            players[i].start();
            playing[i] = true;
            DebugLog.logDebug("Playing sound " + i);
        } catch (Exception e) {
            // A failed start leaves no current sound, so stopCurrent will not touch this player.
            currentSound = -1;
            DebugLog.logDebug(e.toString());
            DebugLog.logDebug("Error Playing sound " + i);
        }
    }

    public final void releaseSound(int soundid) {
        // The -1 check lets callers pass currentSound even when nothing is playing.
        if (soundid == -1 || players[soundid] == null) {
            return;
        }
        try {
            playing[soundid] = false;
            players[soundid].stop();
            players[soundid].deallocate();
            players[soundid].close();
            if (soundid == currentSound) {
                currentSound = -1;
            }
            // Clearing the slot makes the next play load a fresh player.
            players[soundid] = null;
            DebugLog.logDebug("Killed sound " + soundid);
        } catch (final Exception e) {
            DebugLog.logDebug(e.toString());
            DebugLog.logDebug("Error Killing sound " + soundid);
        }
    }

    private void stopCurrent() {
        if (currentSound != -1) {
            try {
                if (players != null && players[currentSound] != null) {
                    players[currentSound].stop();
                    playing[currentSound] = false;
                    DebugLog.logDebug("Stopped sound " + currentSound);
                }
            } catch (Exception e) {
            }
            // Reset even if stop threw, so a broken player is not retried.
            currentSound = -1;
        }
    }

    private void stopAll() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players != null && players[i] != null) {
                    players[i].stop();
                    playing[i] = false;
                }
            } catch (Exception e) {
            }
        }
        DebugLog.logDebug("Stopped All sound");
        currentSound = -1;
    }

    public final void pauseCurrent() {
        if (currentSound != -1) {
            pausedSound = currentSound;
            // Releases the player rather than only stopping it, freeing its resources while
            // paused.
            releaseSound(currentSound);
        }
    }

    public final void resumeSaved() {
        // pauseCurrent released the sound, so play reloads it and starts it again.
        if (pausedSound != -1) {
            play(pausedSound);
            // Cleared after play, so calling resumeSaved again does nothing.
            pausedSound = -1;
        }
    }

    public final boolean isPlaying(int sound) {
        if ((sound < 0) || sound >= players.length) {
            return false;
        }
        if (players[sound] == null) {
            return false;
        }
        // A sound that reached its end leaves STARTED while its flag may still be true, so this
        // check reports it as not playing.
        if (players[sound].getState() != Player.STARTED) {
            return false;
        }
        return playing[sound];
    }
}
