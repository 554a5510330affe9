/*
 * Runs the opening of a launch through Phone. Loading ends on the title with a moving sprite, and
 * a key opens the main menu and its ticker. The menu wraps over its ten entries and opens settings
 * and the page behind -7, the exit entry ends the MIDlet, and pausing and resuming stop and
 * restart the music. Records are cleared before each test so each begins as a first launch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2 and 16: start, the main menu, exit, pause and resume. */
public class StartMenuTest {
    private Phone phone;

    @org.junit.Before
    public void firstStart() {
        Phone.clearRecords();
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void loadingEndsOnTheWalkingTitleAndAnyKeyOpensTheMenu() {
        phone = Phone.start();
        // the last loading slices made the sounds and the overlay, slice 8 the shared tip flags
        assertNotNull(phone.get("ChessCanvas.soundA"));
        assertNotNull(phone.get("ChessCanvas2.sharedBuffer"));
        int x = (Integer) phone.get("ChessCanvas.boardRenderer.engine.spriteX");
        // Six frames are enough for the sprite's x to change, which shows the title is animating.
        phone.frames(6);
        assertNotEquals(x, phone.get("ChessCanvas.boardRenderer.engine.spriteX"));
        assertEquals(0, phone.state());

        phone.key(-4);
        assertEquals(2, phone.state());
        int ticker = (Integer) phone.get("ChessCanvas.boardRenderer.engine.overlay.tickerX");
        phone.frames(3);
        // The ticker's x falls as frames pass, so it scrolls leftward.
        assertTrue((Integer) phone.get("ChessCanvas.boardRenderer.engine.overlay.tickerX") < ticker);
    }

    @Test
    public void menuWrapsOverTenEntriesAndOpensThem() {
        phone = Phone.start();
        phone.key(-5);
        // Up from entry 0 wraps to entry 9 with the list scrolled to row 2; down from there wraps
        // back to 0.
        phone.key(-1);
        assertEquals(9, phone.get("ChessCanvas.boardRenderer.engine.selectedIndex"));
        assertEquals(2, phone.get("ChessCanvas.boardRenderer.engine.scrollRow"));
        phone.key(-2);
        assertEquals(0, phone.get("ChessCanvas.boardRenderer.engine.selectedIndex"));
        phone.keys(-2, -2, -2, -5); // 系统设置
        assertEquals(8, phone.state());
        // -7 leaves settings for the menu, and -7 on the menu itself opens state 30.
        phone.key(-7);
        assertEquals(2, phone.state());
        phone.key(-7); // 更多精彩
        assertEquals(30, phone.state());
    }

    @Test
    public void exitEntryEndsTheMidlet() {
        phone = Phone.start();
        phone.key(-5);
        phone.key(-1); // 退出游戏
        phone.key(-5);
        assertEquals(30, phone.state());
        phone.key(-7);
        // The MIDlet ends a few frames after -7 on state 30, which is checked through
        // Phone.destroyed.
        phone.frames(5);
        assertTrue(Phone.destroyed);
    }

    @Test
    public void pauseStopsTheMusicAndResumeRestartsIt() throws Exception {
        phone = Phone.start();
        Object music = phone.get("ChessCanvas3.currentMusic.player");
        assertTrue(Phone.playing(music));
        // Pause and start go through MIDletBridge's MIDlet access, as the platform would call
        // them, not through keys.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        phone.frames(3);
        assertFalse(Phone.playing(music));
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        phone.frames(3);
        assertTrue(Phone.playing(music));
    }
}
