import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound player
 *
 * Methods to play sound
 */
public class SoundPlayer {
    // Flag indicating if sound is enabled or not
    private boolean enabled = false;

    // Index of the current track playing
    private int currentIndex = -1;

    // MIDI/WAV players
    private Player[] players;

    // Array of sound priorities
    private int[] priorities;

    // Resource names and types ...
    static String[] trackSpecs = {
        "/fanfare.mid", "audio/midi", // fanfare.mid
        "/p_smashed.mid", "audio/midi", // p_smashed.mid
        "/j_laugh.wav", "audio/x-wav", // j_laugh.wav
        "/bg_loop_01.mid", "audio/midi", // bg_loop_01.mid
        "/microwave.mid", "audio/midi", // microwave.mid
        "/blender.mid", "audio/midi", // blender.mid
        "/toaster.mid", "audio/midi", // toaster.mid
        "/eknife.mid", "audio/midi", // eknife.mid
        "/theme.mid", "audio/midi", // theme.mid
        "/game_won.mid", "audio/midi" // game_won.mid
    };

    /**
     * Constructor
     *
     * @param  midlet     Reference to the MIDlet object
     * @param  loader     Reference to the game loop that displays the loading progress
     * @param  progressMin Percentage value of the processed loading progress that will be
     *                     considered at the start of this method
     * @param  progressMax Percentage value of the processed loading progress that should be
     *                     considered at the end of this method (e.g. 100)
     */
    public SoundPlayer(PeteyAndJaydee midlet, GameLoop loader, int progressMin, int progressMax) {
        // Init vars && constants
        int volume = SettingsStore.getVolume();
        // Sound is assumed available until a player fails to set up. After that, play() does
        // nothing for the rest of the run.
        enabled = true;

        // Check if we can play sound
        try {
            // Prepare the MIDI objects prior to playback
            players = new Player[trackSpecs.length / 2];
            // trackSpecs holds pairs of resource name and MIME type, so there is one player per
            // pair.
            priorities = new int[trackSpecs.length / 2];

            // Players are realized up front so that later playback only needs prefetch. A failure
            // on any track disables all sound.
            for(int i = 0; i < players.length; i++) {
                // Create player and set desired volume level
                players[i] = Manager.createPlayer(
                                 this.getClass().getResourceAsStream(trackSpecs[i * 2]),
                                 trackSpecs[1 + i * 2]
                             );
                // A player that lacks a VolumeControl throws here, and that also disables sound.
                players[i].realize();
                ((VolumeControl)players[i].getControl("VolumeControl")).setLevel(volume);

                // Store the current progress
                loader.setLoadProgress(progressMin + (((i + 1) * (progressMax - progressMin)) / players.length));
            }

            // Sound clip priorities (higher value = more important)
            priorities[9] = 8;
            // These indices follow the order of trackSpecs. The last track has the highest
            // priority and track 8 the lowest. Tracks 4 to 7 share one level, so they cannot
            // interrupt each other.
            priorities[0] = 7;
            priorities[2] = 6;
            priorities[1] = 5;
            priorities[4] = 4;
            priorities[5] = 4;
            priorities[6] = 4;
            priorities[7] = 4;
            priorities[3] = 2;
            priorities[8] = 1;
        } catch(Exception exc) {
            // Players created before the failure are kept. findPlayingIndex and stopAll skip only
            // null entries.
            enabled = false;
        }
    }

    /**
     * Plays an audio stream available in the JAR archive
     *
     * @param index Index of the sound to be played; must be smaller than the number of tracks
     */
    public void play(int index) {
        // Play sound only in master sound mode
        if(!SettingsStore.isSoundOn()) {
            // The master sound setting is checked on every call, so switching it off takes effect
            // at once.
            return;
        }

        // Check if all resources were loaded properly
        if(!enabled) {
            return;
        }

        try {
            // Find out whether a sound is being played right now. If it is another one,
            // it only gets replaced by a sound of higher priority.
            int playingTrack = findPlayingIndex();

            // Another track is playing. The new one starts only if its priority is strictly
            // higher, otherwise the request is dropped.
            if((playingTrack != -1) && (index != currentIndex)) {
                // There already is a sound playing and the current index is of another one; Consider priorities
                if(priorities[playingTrack] < priorities[index]) {
                    // Stop the clip currently playing and reset the player object
                    if(index != currentIndex) {
                        // All tracks are stopped and deallocated first, so only one track is held
                        // in device resources at a time.
                        stopAll();
                        players[index].prefetch();

                        // Set the new track as the currently playing one
                        currentIndex = index;
                    }

                    // Play the sound clip of higher priority
                    players[index].start();
                }
            } else {
                // Nothing is playing, or the same track is requested again. A repeated index skips
                // the stop and prefetch and only calls start again.
                if(index != currentIndex) {
                    stopAll();
                    players[index].prefetch();

                    // Set the new track as the currently playing one
                    currentIndex = index;
                }

                // Play the sound clip
                players[index].start();
            }
        } catch(Exception exc) {
        }
    }

    /**
     * Stops playing the sound immediately
     */
    public void stop() {
        // Stop all sound clips
        stopAll();
    }

    /**
     * Does nothing
     */
    public void release() {
    }

    /**
     * Checks if one of the audio tracks is currently playing;
     * If so, the resource ID of the currently active track is returned
     *
     * @return The resource ID of the currently playing clip or -1, if no
     *         sound clip is currently playing
     */
    public int findPlayingIndex() {
        // Check all clips and return the first currently playing one
        for(int i = 0; i < players.length; i++) {
            // Check if the player object was instantiated; if not, the resource was
            // not valid and sound is probably disabled
            if(players[i] != null) {
                // If we found an active track, return the clip ID
                if(players[i].getState() == Player.STARTED) {
                    // The first started player in index order is reported. It is not necessarily
                    // currentIndex.
                    return i;
                }
            }
        }

        // No tracks currently playing
        return -1;
    }

    /**
     * Stop all sound clips currently playing immediately
     */
    private void stopAll() {
        // Stop all MIDIs and deallocate the resources
        for(int i = 0; i < players.length; i++) {
            // Each player is handled in its own try block, so one failing player does not keep the
            // others from being stopped.
            try {
                if(players[i] != null) {
                    players[i].stop();
                    players[i].deallocate();
                }
            } catch(Exception exc) {
                // Simply ignore any exceptions
            }
        }

        // No track is the current one any more
        currentIndex = -1;
    }

    /**
     * Sets the volume level for all available audio tracks
     *
     * @param vol New volume level in percent; value will be limited to the range [0, 100]
     */
    public void setVolume(int vol) {
        // Limit the given volume setting
        if(vol < 0) {
            // Values below 0 are clamped to 0 before being passed to VolumeControl.
            vol = 0;
        }

        if(vol > 100) {
            // Values above 100 are clamped to 100.
            vol = 100;
        }

        // Set the volume level of all currently initialized clips
        for(int i = 0; i < players.length; i++) {
            // The volume is applied only to the players in this instance. It is not written back
            // to SettingsStore.
            if(players[i] != null) {
                ((VolumeControl)players[i].getControl("VolumeControl")).setLevel(vol);
            }
        }
    }
}
