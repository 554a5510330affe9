/*
 * Walks one refused purchase through two launches: the first saves a count of earlier trial
 * starts, the second enters 段位认证, meets the purchase prompt, sends, sees the failure popup,
 * retries once and backs out. The closing checks find the purchasing and paid flags false and the
 * saved byte at 35409 still 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 15: the purchase prompt goes through the billing stand-in, which never sells. */
public class PurchaseTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    private String text() {
        phone.frames(1); // the popup's text is written just after its state
        return (String) phone.invoke("ChessCanvas.boardRenderer.engine.currentPage", "getLine", 0);
    }

    @Test
    public void refusedPurchaseOffersRetryAndUnlocksNothing() {
        Phone.clearRecords();
        phone = Phone.start();
        phone.call("ChessCanvas3", "setSaveInt", 3, 35393); // three trial starts in earlier sessions
        phone.call("ChessCanvas3", "saveGame");
        phone.stop();

        phone = Phone.start();
        phone.menu(0);
        phone.closeToast();
        phone.key(-5);
        assertEquals(101, phone.boardState());
        assertTrue(text().startsWith("开启全部模式"));
        phone.key(-6);
        assertEquals(102, phone.boardState());
        // Launcher answers from its own thread about a second after the request, so the test waits
        // for the state instead of counting frames.
        phone.waitFor("ChessCanvas.boardRenderer.state", 105);
        assertTrue(text().startsWith("发送失败，是否重试？"));
        phone.key(-6); // 重试
        assertEquals(102, phone.boardState());
        phone.waitFor("ChessCanvas.boardRenderer.state", 105);
        phone.key(-7);
        assertEquals(10, phone.state());
        assertEquals(false, phone.get("ChessCanvas.purchasing"));
        assertEquals(false, phone.get("ChessCanvas.paid"));
        assertEquals((byte) 0, phone.call("ChessCanvas3", "getSaveByte", 35409));
    }
}
