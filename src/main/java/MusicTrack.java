/*
 * Loads one music track from a resource named by the track number, as MIDI below 100 and WAV from
 * 100 up. A single static reference to the playing track means that starting one track stops the
 * other. A track whose player could not be created stays silent, and musicVolume acts only as on
 * when nonzero and off when zero.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicTrack {
    private Player player;
    private static Player currentPlayer;
    public static int musicVolume = 255;

    public MusicTrack(int trackId) {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/a" + trackId));
            if (trackId < 100) {
                this.player = Manager.createPlayer(in, "audio/midi");
            } else {
                this.player = Manager.createPlayer(in, "audio/x-wav");
            }
        } catch (Exception e) {
            this.player = null;
        }
    }

    public static void stopCurrent() {
        if (currentPlayer == null) {
            return;
        }
        // Stop and deallocate are tried separately, so a failing stop still lets the player
        // release its resources; the reference is cleared only when deallocate throws.
        try {
            currentPlayer.stop();
        } catch (Exception e) {
        }
        try {
            currentPlayer.deallocate();
        } catch (Exception e2) {
            currentPlayer = null;
        }
    }

    private boolean canPlay() {
        if (player == null) {
            return false;
        }
        if (musicVolume <= 0) {
            return false;
        }
        stopCurrent();
        return true;
    }

    public final void play() {
        if (musicVolume == 0) {
            return;
        }
        if (!canPlay()) {
            return;
        }
        try {
            // Loops the track up to 10000 times, then realizes, prefetches and starts it; the
            // track becomes current only if all of these succeed.
            player.setLoopCount(10000);
            player.realize();
            player.prefetch();
            player.start();
            currentPlayer = player;
        } catch (Exception e) {
        }
    }
}
