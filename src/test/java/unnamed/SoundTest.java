package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Job 17: music and effects play through SoundPlayer at the chosen volume; volume 0 is silent.
 * MicroEmulator's players ignore the volume level, so the test follows what plays.
 */
public class SoundTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    private boolean music() {
        return Phone.playing(phone.get("ChessCanvas3.currentMusic.player"));
    }

    @Test
    public void musicAndEffectsFollowTheVolumeSetting() {
        Phone.clearRecords();
        phone = Phone.start();
        assertTrue(music());
        // 26 is the volume that a first start over cleared records begins with.
        assertEquals(26, phone.get("ChessCanvas3.volume"));

        phone.menu(3);
        phone.keys(-2, -2); // 音量
        phone.keys(-3);     // level 0
        assertEquals(0, phone.get("ChessCanvas3.volume"));
        assertTrue(!music());
        // activeSound is cleared first, so a null after the call shows that no effect was started
        // at volume 0.
        phone.set("ChessCanvas.activeSound", null);
        phone.call("ChessCanvas", "playEffect", "move", false);
        assertEquals(null, phone.get("ChessCanvas.activeSound"));

        // Left from level 0 wraps round to the top level, 3 (volume 80), which starts the music
        // again.
        phone.keys(-3);     // level 3
        assertTrue(music());
        assertEquals(80, phone.get("ChessCanvas3.volume"));
        phone.call("ChessCanvas", "playEffect", "move", false);
        assertTrue(phone.get("ChessCanvas.activeSound") != null);
    }
}
