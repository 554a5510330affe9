/*
 * Walks the title menu's entries (free mode, settings with reset, help, the system menu, about,
 * more games and the game centre) and checks the state, fields and saved records each one reaches.
 * Before each test the records are wiped and a fresh Phone is started. The settings test stops and
 * restarts within one test, and because the record store is kept between starts, the restart shows
 * what was saved. Entries that leave the game are checked through Phone.requests and the destroyed
 * flag instead of a screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 6 to 11: free mode, settings, help, about, more games and the QQ game centre. */
public class MenuEntriesTest {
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

    @Test
    public void freeModeIsLockedUntilPaid() {
        // Entry 2 while unpaid leaves the menu in state 2 and shows only a toast.
        phone.menu(2);
        assertEquals(2, phone.state());
        assertEquals("请先到“段位认证”或“残局模式”熟悉下游戏吧。", phone.get("ChessCanvas.boardRenderer.engine.toastText"));
        phone.closeToast();

        phone.set("ChessCanvas.paid", true); // the test's own call: the billing stand-in never sells
        // Once paid, fire on the same entry opens the setup screen, state 9.
        phone.key(-5);
        assertEquals(9, phone.state());
        phone.key(-4); // 玩家执子: 黑后
        // Up from 让子 (handicap 1) to 难度 takes 难度's own value one step on
        phone.keys(-2, -2, -1, -4);
        assertEquals(1, phone.get("ChessCanvas.boardRenderer.engine.levelSetting"));
        assertEquals(1, phone.get("ChessCanvas.boardRenderer.engine.handicapSetting"));
        phone.key(-1);
        phone.key(-6);
        // The left soft key starts the game; state 6 arrives on a later frame, hence waitFor.
        phone.waitFor("ChessCanvas.currentState", 6);
        assertEquals(true, phone.get("ChessCanvas.boardRenderer.playerBlack"));
    }

    @Test
    public void settingsChangeAndAreBackAfterARestart() {
        phone.menu(3);
        assertEquals(8, phone.state());
        // In settings, right (-4) changes the focused row and down moves to the next row.
        phone.key(-4); // 移动提示 off
        phone.key(-2);
        phone.key(-4); // 游戏特效 off
        phone.key(-2);
        phone.keys(-4, -4); // 音量 3
        // Two right steps put the volume at level 3, which is stored as 80.
        assertEquals(80, phone.get("ChessCanvas3.volume"));
        phone.key(-2);
        phone.key(-4); // 棋盘 1
        // The records are not cleared here, so the next start reads back the four changed
        // settings.
        phone.stop();

        phone = Phone.start();
        assertEquals(false, phone.get("ChessCanvas.boardRenderer.moveHints"));
        assertEquals(false, phone.get("ChessCanvas.boardRenderer.effects"));
        assertEquals(80, phone.get("ChessCanvas3.volume"));
        assertEquals(1, phone.get("ChessCanvas.boardRenderer.mode"));
    }

    @Test
    public void resetAsksFirstAndSetsTheRatingBack() {
        // Seeds a saved rating of 1500, so the reset's change to 1400 can be seen.
        phone.call("ChessCanvas3", "setSaveBits", 1500, 16404, 0);
        phone.set("ChessCanvas.paid", true);
        phone.menu(3);
        phone.keys(-1, -5); // 复位游戏
        assertEquals("确定复位段位积分？", phone.get("ChessCanvas.boardRenderer.engine.dialogText"));
        // Left then fire choose 是 in the confirmation dialog.
        phone.keys(-3, -5); // 是
        assertEquals(1400, phone.call("ChessCanvas3", "getSaveBits", 16404, 0));
        // Fire closes the dialog, and the result toast follows.
        phone.keys(-5);
        assertEquals("积分已初始化！", phone.get("ChessCanvas.boardRenderer.engine.toastText"));
    }

    @Test
    public void helpHasSixTitledPagesThatTurnAndScroll() {
        phone.menu(7);
        assertEquals(3, phone.state());
        // Left from the first of six pages wraps to index 5; three rights then go 5→0→1→2.
        phone.key(-3);
        assertEquals(5, phone.get("ChessCanvas.boardRenderer.engine.pageIndex"));
        phone.keys(-4, -4, -4);
        assertEquals(2, phone.get("ChessCanvas.boardRenderer.engine.pageIndex")); // 行棋规则, longer than a screen
        assertEquals(true, (Integer) phone.get("ChessCanvas.boardRenderer.engine.pageCount") > 10);
        // Held for four frames rather than tapped, since key() releases at once and would not
        // scroll.
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(Canvas.KEY_NUM8);
        phone.frames(4);
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyReleased(Canvas.KEY_NUM8);
        assertTrue((Integer) phone.get("ChessCanvas.boardRenderer.engine.pageScroll") > 0);
        phone.key(-7);
        assertEquals(2, phone.state());
    }

    /** The four-entry system menu (state 17), which no screen opens today. */
    @Test
    public void systemMenuWaitsForAChoiceAndOpensIt() {
        // Entered directly, because no screen leads to state 17.
        phone.call("ChessCanvas", "requestState", 17);
        phone.frames(4);
        assertEquals(17, phone.state());
        // Down then fire picks the second entry, which opens the same help state 3 as the title
        // menu.
        phone.keys(-2, -5); // 游戏帮助
        assertEquals(3, phone.state());
    }

    @Test
    public void aboutShowsTheBuiltInText() {
        phone.menu(8);
        assertEquals(19, phone.state());
        Object page = phone.get("ChessCanvas.boardRenderer.engine.pages");
        // pages[6] holds the about text; its class comes from the game's class loader, so it is
        // read by reflection instead of a cast.
        TextLinesView about = new TextLinesView(((Object[]) page)[6]);
        assertEquals("版本：V2.0.1", about.line(1));
        assertEquals(about.count(), phone.get("ChessCanvas.boardRenderer.engine.pageCount"));
    }

    @Test
    public void moreGamesOpensTheChosenGamesPageAndExits() {
        // Fire on the title, then the right soft key, opens more games directly as state 30.
        phone.key(-5);
        phone.key(-7);
        assertEquals(30, phone.state());
        phone.key(-4);
        assertEquals(2, phone.get("ChessCanvas.boardRenderer.engine.gameChoice"));
        phone.key(-5);
        // Phone.start clears requests, so index 0 is the first page asked for; fire both opens it
        // and ends the MIDlet.
        assertEquals("http://localhost:8080/more/2", Phone.requests.get(0));
        assertTrue(Phone.destroyed);
    }

    @Test
    public void gameCentreOpensItsPageAndExits() {
        // Entry 4 opens its page on selection without a further key.
        phone.menu(4);
        assertEquals("http://localhost:8080/gamecenter", Phone.requests.get(0));
        assertTrue(Phone.destroyed);
    }

    /** Reads a TextLines of the game's class loader. */
    private static final class TextLinesView {
        private final Object lines;

        TextLinesView(Object lines) {
            this.lines = lines;
        }

        String line(int i) {
            try {
                return (String) lines.getClass().getMethod("getLine", int.class).invoke(lines, i);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        int count() {
            try {
                return lines.getClass().getField("lineCount").getInt(lines);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
