/*
 * Drives the running game from its title menu into the community entry, the ranking list and the
 * score upload screen, and checks the screen state each step reaches. Before each test the record
 * store is wiped and a fresh Phone is started, so uploaded scores exist only within one test. The
 * Phone is stopped after each test. Asynchronous answers are awaited with waitFor on reflected
 * field paths, while Alert hand-overs are given fixed frame counts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 12, 13 and 14: QQ社区, 积分榜单 and 上传积分 through OverlayPanel and the stand-in. */
public class CommunityTest {
    private Phone phone;

    @Before
    public void firstStart() {
        Phone.clearRecords();
        phone = Phone.start();
    }

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * The Displayable MicroEmulator currently shows, used to tell an LCDUI Alert apart from the
     * game's own display object.
     */
    private Object display() {
        return MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().getCurrent();
    }

    @Test
    public void communityHandsOverAndReturnsToTheMenu() {
        // Fire on the title, five downs and fire open menu entry 5; while its Alert is up the game
        // stays in menu state 2.
        phone.menu(5);
        assertTrue(display() instanceof Alert);
        assertEquals(2, phone.state());
        // At 90 ms a frame, 30 frames is about 2.7 s, by which time the Alert is expected to have
        // handed the screen back to the game's display.
        phone.frames(30);
        assertTrue(display() == phone.get("ChessCanvas.boardRenderer.engine.display"));
    }

    @Test
    public void rankingShowsNoDataWithoutScoresAndGoesBack() {
        // Fire leaves the title, six downs (-2, as in Phone.menu) reach the ranking entry and fire
        // opens it, giving overlay state 60000 at once, before any answer.
        phone.key(-5);
        for (int i = 0; i < 6; i++) {
            phone.key(-2);
        }
        phone.key(-5);
        assertEquals(60000, phone.state());
        // 正在获取积分... stays until the stand-in's answer; with no scores it is 无排行榜数据
        phone.waitFor("ChessCanvas.boardRenderer.engine.overlay.listMode", 3);
        // The right soft key leaves the list and returns to menu state 2.
        phone.key(-7);
        assertEquals(2, phone.state());
    }

    @Test
    public void uploadedScoresAreListedBestFirst() {
        phone.key(-5);
        // Eleven uploads, with the two largest first, so the list must be sorted and ends up
        // longer than one screen.
        for (int points : new int[] {30, 70, 1, 2, 3, 4, 5, 6, 7, 8, 9}) {
            // as the endgame does after a won puzzle, with the mode's score
            phone.invoke("ChessCanvas.boardRenderer.engine.overlay", "openUpload", points);
            // openUpload switches to state 60001 on the game's own loop, so the soft key must wait
            // for it.
            phone.waitFor("ChessCanvas.currentState", 60001);
            phone.key(-6); // 上传
            assertEquals(3, phone.get("ChessCanvas.boardRenderer.engine.overlay.state")); // success
            phone.key(-7); // 返回游戏
            assertEquals(2, phone.state());
        }
        for (int i = 0; i < 6; i++) {
            phone.key(-2);
        }
        phone.key(-5); // 积分榜单
        // With scores present the list reaches listMode 2, against 3 when there are none.
        phone.waitFor("ChessCanvas.boardRenderer.engine.overlay.listMode", 2);
        String[] rows = (String[]) phone.get("ChessCanvas.boardRenderer.engine.overlay.lines");
        assertEquals(11, rows.length);
        assertEquals("70|本机玩家", rows[0]);
        assertEquals("30|本机玩家", rows[1]);
        // the eleventh row is scrolled into view; the upload screen then starts at its first line
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(-2); // held
        phone.frames(2);
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyReleased(-2);
        assertEquals(1, phone.get("ChessCanvas.boardRenderer.engine.overlay.scrollOffset"));
        phone.key(-7);
        phone.invoke("ChessCanvas.boardRenderer.engine.overlay", "openUpload", 10);
        phone.waitFor("ChessCanvas.currentState", 60001);
        phone.frames(2);
        // The upload screen shares scrollOffset with the list, so 0 here shows that opening it
        // resets the 1 left behind.
        assertEquals(0, phone.get("ChessCanvas.boardRenderer.engine.overlay.scrollOffset"));
    }
}
