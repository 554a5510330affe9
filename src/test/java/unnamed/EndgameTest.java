package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 5: 残局模式, the story, the city map, a puzzle from the pack and the progress it saves. */
public class EndgameTest {
    private Phone phone;

    /**
     * Records are wiped, but the game is not started here. Each test starts it itself, some after
     * writing save bits, and must assign phone before the shared stop runs.
     */
    @Before
    public void firstStart() {
        Phone.clearRecords();
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** Title, 残局模式, the intro toast, then the right soft key skips the story to the map. */
    private void openMap() {
        phone = Phone.start();
        phone.menu(1);
        assertEquals(13, phone.state());
        assertEquals(0, phone.get("ChessCanvas.boardRenderer.hud.part"));
        phone.closeToast();
        phone.key(-7);
        phone.waitFor("ChessCanvas.currentState", 12);
    }

    @Test
    public void storyIsSkippedToTheFirstCityWithSixteenPuzzlesOpen() {
        openMap();
        assertEquals(1, phone.get("ChessCanvas.boardRenderer.currentPage"));
        boolean[] open = (boolean[]) phone.get("ChessCanvas.boardRenderer.bookFlags");
        for (int i = 0; i < 16; i++) {
            assertTrue(open[i]);
        }
        assertFalse(open[16]);
        phone.frames(10);
        assertEquals(12, phone.state()); // the map does not ask for the story again
    }

    @Test
    public void winningAPuzzleMarksItSolvedKeepsItAndOffersTheUpload() {
        openMap();
        phone.key(-5);
        // The board state is waited for rather than read right after the key.
        phone.waitFor("ChessCanvas.boardRenderer.state", 50);
        phone.closeToast();
        assertEquals(12, phone.piece(0, 2)); // the pack's first puzzle: 3k5/9/R2a5/.../4K4
        // Moves the rook on file 0 to file 3 of the same rank, the move that wins this puzzle.
        phone.play(0, 2, 3, 2);
        phone.waitFor("ChessCanvas.boardRenderer.state", 2);
        phone.frames(20);
        phone.key(-5);
        phone.waitFor("ChessCanvas.currentState", 60001);
        // Stopped without clearing records, so the next start is a restart that must read the
        // solved flag back.
        phone.stop();

        phone = Phone.start();
        phone.menu(1);
        assertTrue(((boolean[]) phone.get("ChessCanvas.boardRenderer.cellSolved"))[0]);
    }

    @Test
    public void keyThreeCyclesThroughEveryAchievedCityToTheLast() {
        phone = Phone.start();
        for (int i = 0; i < 9; i++) { // all nine chapters achieved in an earlier session
            phone.call("ChessCanvas3", "setSaveBits", 1, 17153, i);
        }
        phone.call("ChessCanvas3", "setSaveBits", 65535, 17316, 0); // and their stories seen
        phone.menu(1);
        phone.waitFor("ChessCanvas.currentState", 12);
        java.util.Set<Object> visited = new java.util.HashSet<Object>();
        // Ten presses are one more than the nine cities, so the cycle must wrap. Exactly nine
        // distinct pages show that none is skipped.
        for (int i = 0; i < 10; i++) {
            phone.key(51);
            visited.add(phone.get("ChessCanvas.boardRenderer.currentPage"));
        }
        assertEquals(9, visited.size());
        assertTrue(visited.contains(9));
    }

    @Test
    public void unpaidPlayerWithThreeSolvedPuzzlesMeetsThePurchasePrompt() {
        phone = Phone.start();
        for (int i = 0; i < 3; i++) { // puzzles solved in an earlier session
            phone.call("ChessCanvas3", "setSaveBits", 3, 17665, i);
        }
        phone.menu(1);
        phone.closeToast();
        phone.key(-7);
        phone.waitFor("ChessCanvas.currentState", 12);
        phone.key(-5);
        // Fire on the map gives board state 101, while the game state stays 12 and nothing is
        // bought.
        assertEquals(101, phone.boardState());
        assertEquals(12, phone.state());
        assertEquals(false, phone.get("ChessCanvas.paid"));
    }
}
