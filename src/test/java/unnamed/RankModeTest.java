/*
 * Plays 段位认证 against the computer through Phone. It covers refused and legal moves with the
 * computer's reply, the limit on unpaid starts, a saved slot surviving restarts, a mate that ends
 * the game and raises the stored rating, the move limit, the numbered tools and the in-game
 * restart. Records are cleared before each test so every test begins as a first launch. Board
 * state 50 is the point each test waits for before the player moves again.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 3 and 4: 段位认证 against the computer, and the in-game tools. */
public class RankModeTest {
    private Phone phone;

    @Before
    public void firstStart() {
        Phone.clearRecords();
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** Title, 段位认证, the intro toast, level 0: the board waits for red's first move. */
    private void startGame(boolean paid) {
        phone = Phone.start();
        phone.set("ChessCanvas.paid", paid);
        phone.menu(0);
        phone.closeToast();
        phone.key(-5);
        phone.waitFor("ChessCanvas.boardRenderer.state", 50);
        // The toast shown as the level opens is closed so that the next key reaches the board.
        phone.closeToast();
    }

    private Object text() {
        return phone.get("ChessCanvas.boardRenderer.engine.toastText");
    }

    @Test
    public void illegalMoveIsRefusedAndTheComputerAnswersALegalMove() {
        startGame(false);
        phone.play(7, 7, 5, 6); // a cannon cannot move diagonally
        assertEquals("不能这么走棋！", text());
        assertEquals(13, phone.piece(7, 7));
        phone.closeToast();

        phone.play(7, 7, 4, 7); // 炮二平五
        assertEquals(13, phone.piece(4, 7));
        phone.waitFor("ChessCanvas.boardRenderer.state", 50);
        assertEquals(0, phone.get("ChessCanvas.boardRenderer.board.sideToMove"));
        // The test reads pathLength as the computer's last move; bits 8 and up give its target as
        // an index on a 16-wide board with a three-square border. For target 0x73, x = 115 % 16 -
        // 3 = 0 and y = 115 / 16 - 3 = 4.
        int move = (Integer) phone.get("ChessCanvas.boardRenderer.pathLength");
        int to = phone.piece((move >> 8) % 16 - 3, (move >> 8) / 16 - 3);
        assertTrue("a black piece stands on the computer's target", to >= 16);
    }

    @Test
    public void unpaidPlayerGetsThreeStartsThenThePurchasePrompt() {
        // Each pass is a fresh launch on the same records. Passes one to three reach state 6 and
        // are stopped; the fourth is left running, so its state is checked after the loop and
        // @After stops it.
        for (int start = 1; start <= 4; start++) {
            phone = Phone.start();
            phone.menu(0);
            phone.closeToast();
            phone.key(-5);
            phone.frames(3);
            if (start < 4) {
                assertEquals(6, phone.state());
                phone.stop();
            }
        }
        assertEquals(10, phone.state());
        assertEquals(101, phone.boardState());
    }

    @Test
    public void savedGameContinuesAfterARestart() {
        startGame(true);
        phone.play(7, 7, 4, 7);
        phone.waitFor("ChessCanvas.boardRenderer.state", 50);
        // Copied so the expected values stay fixed even if get hands back the game's own arrays.
        byte[] position = ((byte[]) phone.get("ChessCanvas.boardRenderer.board.squares")).clone();
        int[] moveCounts = ((int[]) phone.get("ChessCanvas.boardRenderer.slotPlayerMoves")).clone();
        assertEquals(1, moveCounts[0]);
        phone.closeToast();
        // in-game menu: 返回上级 (row 5) asks 已保存，继续？; yes saves the slot and returns to the list
        phone.key(-6);
        for (int i = 0; i < 5; i++) {
            phone.key(-2);
        }
        phone.key(-5);
        assertEquals("已保存，继续？", phone.get("ChessCanvas.boardRenderer.engine.dialogText"));
        // -3 moves the dialog to 是 before fire confirms it, saving the slot.
        phone.key(-3);
        phone.key(-5);
        phone.waitFor("ChessCanvas.currentState", 10);
        phone.stop();

        // the slot list reads every slot's move counts back, so saving another slot keeps them
        phone = Phone.start();
        phone.menu(0);
        assertArrayEquals(moveCounts, (int[]) phone.get("ChessCanvas.boardRenderer.slotPlayerMoves"));
        phone.stop();

        // A third launch enters the same slot, and the board matches the position after the
        // computer's reply, not the opening one.
        startGame(true);
        assertArrayEquals(position, (byte[]) phone.get("ChessCanvas.boardRenderer.board.squares"));
    }

    @Test
    public void mateEndsTheGameAndRaisesTheSavedRating() {
        phone = Phone.start();
        phone.set("ChessCanvas.paid", true);
        // slot 0 holds a saved game in which red mates with Rxa (3k5/9/R2a5/.../4K4)
        Board board = new Board();
        board.loadFen("3k5/9/R2a5/9/9/9/9/9/9/4K4 w - - 0 1");
        for (int i = 0; i < 256; i++) {
            phone.call("ChessCanvas3", "setSaveBits", (int) board.squares[i], 17, i);
        }
        phone.call("ChessCanvas3", "setSaveBits", 1, 17089, 0);
        phone.menu(0);
        phone.closeToast();
        phone.key(-5);
        phone.waitFor("ChessCanvas.boardRenderer.state", 50);
        phone.closeToast();
        // The rook goes from (0,2) to (3,2), taking the advisor on row 2 of the FEN (R2a5) and
        // giving mate.
        phone.play(0, 2, 3, 2);
        phone.waitFor("ChessCanvas.boardRenderer.state", 2);
        assertEquals((byte) 0, phone.get("ChessCanvas.boardRenderer.gameResult"));
        // Frames and fire keys step through the end screens; the saved rating is read only after
        // them.
        phone.frames(20);
        phone.key(-5);
        phone.waitFor("ChessCanvas.boardRenderer.state", 3);
        phone.frames(40);
        phone.key(-5);
        phone.frames(5);
        assertTrue((Integer) phone.call("ChessCanvas3", "getSaveBits", 16404, 0) > 1400);
    }

    @Test
    public void moveLimitEndsTheGameWithItsMessage() {
        startGame(false);
        // moveNumber is raised so that the one move played next reaches the limit.
        phone.set("ChessCanvas.boardRenderer.board.moveNumber", 100);
        phone.play(7, 7, 4, 7);
        phone.waitFor("ChessCanvas.boardRenderer.state", 2);
        phone.frames(15);
        assertEquals(true, phone.get("ChessCanvas.boardRenderer.engine.toastShown"));
        assertEquals("超过限着,辛苦了!", text());
        phone.key(-1); // any key closes the message and is used up
        assertEquals(false, phone.get("ChessCanvas.boardRenderer.engine.toastShown"));
        assertEquals(2, phone.boardState());
        phone.key(-5); // fire goes on: unpaid, the purchase prompt
        phone.frames(3);
        assertEquals(101, phone.boardState());
    }

    @Test
    public void toolsUndoRecommendBombAndSwap() {
        startGame(false);
        // Copied before the first move so that undo can be compared with the opening position.
        byte[] start = ((byte[]) phone.get("ChessCanvas.boardRenderer.board.squares")).clone();
        phone.play(7, 7, 4, 7);
        phone.waitFor("ChessCanvas.boardRenderer.state", 50);
        phone.closeToast();
        phone.key(49); // 1: 悔棋
        phone.frames(3);
        // One undo brings back the opening position, so it takes back both the player's move and
        // the computer's reply.
        assertArrayEquals(start, (byte[]) phone.get("ChessCanvas.boardRenderer.board.squares"));

        phone.key(51); // 3: 荐子, the computer plays red's move and then answers it
        phone.waitFor("ChessCanvas.boardRenderer.state", 50);
        assertTrue(!java.util.Arrays.equals(start, (byte[]) phone.get("ChessCanvas.boardRenderer.board.squares")));
        phone.closeToast();

        phone.key(55); // 7: 炸子
        assertEquals(10, phone.boardState());
        phone.closeToast();
        // The first target is refused and its piece stays. The bomb is still active afterwards, so
        // a second fire on (0,9) removes that piece without pressing 7 again.
        phone.cursorTo(4, 9);
        phone.key(-5);
        assertEquals("不能炸掉此棋子!", text());
        assertEquals(8, phone.piece(4, 9));
        phone.closeToast();
        phone.cursorTo(0, 9);
        phone.key(-5);
        assertEquals(0, phone.piece(0, 9));
        phone.waitFor("ChessCanvas.boardRenderer.state", 50);

        phone.key(57); // 9: 换子, the player takes black and the computer moves for red
        phone.waitFor("ChessCanvas.boardRenderer.state", 50);
        assertEquals(true, phone.get("ChessCanvas.boardRenderer.playerBlack"));
        // Once state 50 returns, sideToMove 1 means black, now the player's side, is to move.
        // After the computer's reply in the first test it was 0.
        assertEquals(1, phone.get("ChessCanvas.boardRenderer.board.sideToMove"));
    }

    @Test
    public void inGameMenuRestartsAfterItsDialog() {
        startGame(false);
        phone.play(7, 7, 4, 7);
        phone.waitFor("ChessCanvas.boardRenderer.state", 50);
        phone.closeToast();
        // -6 opens the in-game menu (board state 6); one step down and fire pick 重新开局.
        phone.key(-6);
        assertEquals(6, phone.boardState());
        phone.keys(-2, -5); // 重新开局
        assertEquals("重新开局，继续？", phone.get("ChessCanvas.boardRenderer.engine.dialogText"));
        phone.keys(-3, -5); // 是
        phone.waitFor("ChessCanvas.boardRenderer.state", 50);
        assertEquals(13, phone.piece(7, 7));
    }
}
