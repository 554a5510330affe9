/*
 * Loads a sound resource "/<name>.b" and wraps it in a media Player. The first byte picks the
 * audio type and the rest is the audio data. Callers realizeAndPrefetch before play, and stop
 * halts playback. Checked exceptions from I/O and the media API are rethrown undeclared through
 * sneakyThrow.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    public Player player;
    private byte[] data;
    
    public SoundPlayer(String name) {
        try {
            InputStream in = "".getClass().getResourceAsStream("/" + name + ".b");
            int type = in.read();
            // The buffer is sized after the type byte has been read, so it holds only the audio
            // data.
            data = new byte[in.available()];
            in.read(data);
            in.close();
            ByteArrayInputStream b = new ByteArrayInputStream(data);
            // Types 0 to 3 map to WAV, MIDI, AMR and MP3. Any other value leaves player null, and
            // stop and realizeAndPrefetch return early on that.
            switch (type) {
                case 0:
                    player = Manager.createPlayer(b, "audio/x-wav");
                    break;
                case 1:
                    player = Manager.createPlayer(b, "audio/midi");
                    break;
                case 2:
                    player = Manager.createPlayer(b, "audio/amr");
                    break;
                case 3:
                    player = Manager.createPlayer(b, "audio/mpeg");
                    break;
            }
        } catch (Exception ex) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler.
            throw sneakyThrow(ex);
        }
    }
    /**
     * Returns false without a player. Afterwards the volume is set from ChessCanvas3.volume
     * when the player has a volume control.
     */
    public final boolean realizeAndPrefetch() {
        if (player == null)
            return false;
        try {
            player.realize();
            player.prefetch();
        } catch (Exception ex) {
            throw sneakyThrow(ex);
        }
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null)
            vc.setLevel(ChessCanvas3.volume);
        
        return true;
    }
    public final void stop() {
        if (player == null) return;
        try {
            player.stop();
        } catch (Exception ex) {
            throw sneakyThrow(ex);
        }
    }
    public final boolean play() {
        // A loop count of 1 plays the clip once per start.
        player.setLoopCount(1);
        try {
            player.start();
        } catch (Exception ex) {
            throw sneakyThrow(ex);
        }
        return true;
    }
    
    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so this cast does no check and the original Throwable propagates unchanged.
        throw (T) thrown;
    }
}
