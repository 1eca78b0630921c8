package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// ----------------------------------------------------------------------------
//  Loads sound resources into players and plays one of them at a time.
// ----------------------------------------------------------------------------

final class SoundPlayer implements PlayerListener {
    // ---- Fields ----
    volatile boolean enabled = true;              // player audio enabled (simple flag)
    /**
     * Holds the resource path until a Player is built from it; stays a String if the resource is
     * missing or creation fails, and play() then starts nothing.
     */
    Object[] players; // loaded players by index
    /**
     * A player may start only when every bit it needs is also set in mask.
     */
    byte[] channelMasks;      // channel mask per player index
    byte mask; // channel mask filter
    /**
     * Recorded by play() but never read back in this class.
     */
    int currentIndex;        // currently playing index
    /**
     * Shared by load(), play() and stop(), so each call overwrites whatever the previous call left
     * here.
     */
    Player player;      // active player (cached reference)
    /**
     * Set and cleared only from player events, never by play() itself, so there is a lag between
     * start() and this turning true.
     */
    volatile boolean playing = false;  // playback state flag

    // ---- Constructor ----
    /**
     * Constructor for SoundPlayer.
     * @param channelMask the channel mask to use for filtering.
     * @param capacity    the initial capacity of the player array.
     */
    public SoundPlayer(byte channelMask, byte capacity) {
        // All players are filtered against this single mask; a zero mask blocks every player that
        // needs any channel.
        this.mask = channelMask;
        // Valid indexes run from 0 to capacity - 1, and capacity is a byte, so at most 127 slots.
        this.players = new Object[capacity];
        this.channelMasks = new byte[capacity];
    }

    // ---- Public API ----
    /**
     * Load a player from a resource path and type.
     * (If type is null or unsupported, behavior is up to JavaME implementation.)
     */
    public final synchronized void load(byte index, String path, String type, byte channels) {
        // Any failure, including a bad index or an unsupported type, leaves the slot holding the
        // path and its channel mask unchanged.
        try {
            // Store the path as the player placeholder (we convert to real Player later)
            players[index] = path;
            InputStream is;

            // Try to open resource stream
            if ((is = getClass().getResourceAsStream(path)) == null) return;

            // Create player from stream and register listener
            player = Manager.createPlayer(is, type);
            // The listener is added before realize() so events raised during realization reach
            // playerUpdate.
            player.addPlayerListener(this);
            player.realize(); // bring to Realized state
            // store actual Player object, replacing placeholder
            players[index] = player;
            channelMasks[index] = channels;       // remember channels for this index
        } catch (Exception e) {
            // fail silently
        }
    }

    /**
     * Play the player at given index with loopCount.
     * Does nothing while a player is playing; otherwise stops all players first.
     */
    public final synchronized void play(byte index, int loopCount) {
        // Only MediaException is caught; any index past capacity throws out of this method.
        try {
            if (index == -1) return;
            // Only play if channel mask allows it
            if ((mask & channelMasks[index]) != channelMasks[index]) return;
            // While a device-unavailable event has forced playing to true, every request is
            // ignored until a later event clears it.
            if (playing) return;
            // Stop any currently playing player
            stopAll();
            // Set current index and cache Player object
            currentIndex = index;
            // A slot still holding its path string has no player to start.
            player = players[index] instanceof Player ? (Player) players[index] : null;
            // Only play if enabled and player non-null
            if (player != null && enabled) {
                // prefetch() comes before setLoopCount() and start() so the clip is ready when
                // start() is called.
                player.prefetch();
                player.setLoopCount(loopCount);
                player.start();
            }
        } catch (MediaException m) {
            // swallow
        }
    }

    /**
     * Stop a specific player by index.
     * Will call stop(), deallocate() and set cached player to null.
     */
    public final synchronized void stop(byte index) {
        // Cleared before the index is checked, so even stop(-1) resets the playback flag.
        playing = false;
        if (index == -1) {
            return;
        }
        try {
            // A slot still holding a path string throws a ClassCastException here, which is
            // swallowed, so that slot is skipped.
            player = (Player) players[index];
            // If a player is loaded, stop and release it
            if (player != null) {
                player.stop();
                // The player goes back to its realized state, so the next play() must prefetch
                // again.
                player.deallocate();                  // release device resources
                player = null;                  // clear cached reference
            }
        } catch (Exception e) {
            // swallow
        }
    }

    /**
     * Stop all loaded players.
     */
    public final synchronized void stopAll() {
        // Every slot is stopped, and play() calls this before each start, so starting one player
        // always silences the rest.
        for (byte i = 0; i < players.length; i++) stop(i);
    }

    /**
     * PlayerListener callback: called on state updates from any Player.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // Any event re-enables audio, including the DEVICE_UNAVAILABLE event that disables it
        // again a few lines below.
        enabled = true;                                   // re-enabled on any event
        // Events are compared with == against the PlayerListener constants, which relies on
        // players passing those exact String instances.
        if (event == PlayerListener.STARTED) playing = true;
        if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA) {
            playing = false;         // reset playing flag
        }
        if (event == PlayerListener.DEVICE_AVAILABLE) {        // device available again
            playing = false;
        }
        if (event == PlayerListener.DEVICE_UNAVAILABLE) {      // device lost
            enabled = false;
            // Marking playing true makes play() refuse new requests until DEVICE_AVAILABLE or a
            // stop event clears the flag.
            playing = true;
        }
    }
}
