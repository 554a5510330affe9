/*
 * Checks the xiangqi rules of Board on small FEN positions: palace, elephant eye, knight leg,
 * cannon screen, pawn river, facing kings and refused moves that leave check. It also covers mate
 * and stalemate, repetition scoring, book answers read from dt.pak, and MoveStack search through a
 * local copy of the computer's move loop. Moves are built from board columns 3..11 and rows 3..12;
 * in a FEN the first rank is row 3 and the first file is column 3. Table entries are written by
 * hand to test how stored scores are read back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class BoardTest {

    private final Board board = new Board();

    /**
     * Only the side field varies; castling, en passant and counters are fixed, so the side to move
     * is the only extra state a test sets.
     */
    private void load(String placement, boolean blackToMove) {
        board.loadFen(placement + (blackToMove ? " b - - 0 1" : " w - - 0 1"));
    }

    /** A move between (column, row) squares, columns 3..11 and rows 3..12 as on the board. */
    private static int move(int fromCol, int fromRow, int toCol, int toRow) {
        // Both squares go through squareAt and moveOf, so a move built here compares equal to one
        // the board generates.
        return Board.moveOf(Board.squareAt(fromCol, fromRow), Board.squareAt(toCol, toRow));
    }

    /**
     * Counts moves that makeMove accepts; a refused move is not undone because makeMove already
     * left the board unchanged, as moveLeavingCheckIsRefused shows with hashLock.
     */
    private int legalMoves() {
        int[] mv = new int[128];
        int n = board.generateMoves(mv);
        int legal = 0;
        for (int i = 0; i < n; i++) {
            if (board.makeMove(mv[i])) {
                board.unmakeMove();
                legal++;
            }
        }
        return legal;
    }

    private void play(int m) {
        assertTrue(board.makeMove(m));
    }

    /** Puts an exact score for the current position into the engine's table. */
    private TranspositionEntry storeExact(MoveStack engine, int score, int depth) {
        // The slot is chosen by hashMask & hashKey, and the lock marks it as this position's;
        // bound 3 is what the search reads as exact.
        TranspositionEntry entry = engine.table[engine.hashMask & board.hashKey];
        entry.lock = board.hashLock;
        entry.score = (short) score;
        entry.bound = 3;
        entry.depth = (byte) depth;
        return entry;
    }

    @Test
    public void startAndHandicapFen() {
        board.loadFen(Board.startPositions[0]);
        assertEquals(0, board.sideToMove);
        assertEquals(8, board.squares[Board.squareAt(7, 12)]);
        assertEquals(16, board.squares[Board.squareAt(7, 3)]);
        assertEquals(13, board.squares[Board.squareAt(4, 10)]);
        assertEquals(44, legalMoves());
        // The squares and the lock are kept so the ten-file FEN below can be compared with the
        // standard start square by square.
        byte[] start = new byte[256];
        System.arraycopy(board.squares, 0, start, 0, 256);
        int lock = board.hashLock;

        // The UI's handicap FEN has a 10-file black pawn rank; the extra file is ignored.
        board.loadFen("rnbakabnr/9/1c5c1/p1p1p1p1p1/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w - - 0 1");
        for (int i = 0; i < 256; i++) {
            assertEquals(start[i], board.squares[i]);
        }
        assertEquals(lock, board.hashLock);

        // Counts red pieces, those with codes 1..15; startPositions[3] leaves red 7.
        board.loadFen(Board.startPositions[3]);
        int red = 0;
        for (int i = 0; i < 256; i++) {
            red += board.squares[i] > 0 && board.squares[i] < 16 ? 1 : 0;
        }
        assertEquals(7, red);
    }

    @Test
    public void kingAndAdvisorStayInPalace() {
        // King (6,12) may step orthogonally within columns 6..8; (7,11) is its own advisor. The
        // advisor moves diagonally only.
        load("5k3/9/9/9/9/9/9/9/4A4/3K5", false);
        assertTrue(board.isLegal(move(6, 12, 6, 11)));
        assertTrue(board.isLegal(move(6, 12, 7, 12)));
        assertFalse(board.isLegal(move(6, 12, 5, 12)));
        assertFalse(board.isLegal(move(6, 12, 7, 11)));
        assertTrue(board.isLegal(move(7, 11, 6, 10)));
        assertTrue(board.isLegal(move(7, 11, 8, 12)));
        assertFalse(board.isLegal(move(7, 11, 7, 10)));
        // The advisor on (6,10) may not step diagonally out to column 5.
        board.loadFen("5k3/9/9/9/9/9/9/3A5/9/3K5 w - - 0 1");
        assertFalse(board.isLegal(move(6, 10, 5, 9)));
    }

    @Test
    public void elephantKeepsToItsHalfAndNeedsAFreeEye() {
        // Elephant on (5,8) goes two squares diagonally but not to row 6, which is across the
        // river; the pawn on (6,9) blocks the eye toward (7,10).
        load("5k3/9/9/9/9/2B6/9/9/9/4K4", false);
        assertTrue(board.isLegal(move(5, 8, 7, 10)));
        assertTrue(board.isLegal(move(5, 8, 3, 10)));
        assertFalse(board.isLegal(move(5, 8, 7, 6)));
        assertFalse(board.isLegal(move(5, 8, 3, 6)));
        load("5k3/9/9/9/9/2B6/3P5/9/9/4K4", false);
        assertFalse(board.isLegal(move(5, 8, 7, 10)));
        assertTrue(board.isLegal(move(5, 8, 3, 10)));
    }

    @Test
    public void knightLegBlocks() {
        // The pawn on (7,9) blocks the knight's leg toward both row-8 targets, while the legs
        // (6,10) and (7,11) are free.
        load("5k3/9/9/9/9/9/4P4/4N4/9/3K5", false);
        assertFalse(board.isLegal(move(7, 10, 6, 8)));
        assertFalse(board.isLegal(move(7, 10, 8, 8)));
        assertTrue(board.isLegal(move(7, 10, 5, 9)));
        assertTrue(board.isLegal(move(7, 10, 8, 12)));
        assertFalse(board.isLegal(move(7, 10, 7, 8)));
    }

    @Test
    public void rookSlidesAndCannonNeedsAScreen() {
        // The rook on (3,10) can take the pawn on (3,6) but not pass it; the cannon on (11,10)
        // needs the pawn on (11,8) as a screen to take the knight on (11,5), and it cannot take
        // the adjacent pawn on (11,12).
        load("5k3/9/8n/p8/9/8P/9/R7C/9/4K3p", false);
        assertTrue(board.isLegal(move(3, 10, 3, 7)));
        assertTrue(board.isLegal(move(3, 10, 3, 6)));
        assertFalse(board.isLegal(move(3, 10, 3, 5)));
        assertTrue(board.isLegal(move(3, 10, 10, 10)));
        assertFalse(board.isLegal(move(3, 10, 11, 10)));
        assertTrue(board.isLegal(move(11, 10, 11, 9)));
        assertFalse(board.isLegal(move(11, 10, 11, 7)));
        assertTrue(board.isLegal(move(11, 10, 11, 5)));
        assertFalse(board.isLegal(move(11, 10, 11, 12)));
        // With a score array only the two captures come back here: rook takes pawn and cannon
        // takes knight.
        int[] mv = new int[128];
        int[] score = new int[128];
        int n = board.generateMoves(mv, score);
        assertEquals(2, n);
        for (int i = 0; i < n; i++) {
            // the knight is worth a deep look, the unadvanced pawn only a cheap one
            assertTrue(mv[i] == move(3, 10, 3, 6) ? score[i] >= 10 && score[i] < 20 : score[i] >= 20);
        }
    }

    @Test
    public void pawnTurnsSidewaysOnlyAcrossTheRiver() {
        // The pawn on (5,9) has not crossed and moves only forward; the one on (7,7) has crossed
        // and may also turn sideways, never back; after changeSide the black pawn on (3,8) follows
        // the same rules downward.
        load("5k3/9/9/9/4P4/p8/2P6/9/9/3K5", false);
        assertTrue(board.isLegal(move(5, 9, 5, 8)));
        assertFalse(board.isLegal(move(5, 9, 4, 9)));
        assertFalse(board.isLegal(move(5, 9, 5, 10)));
        assertTrue(board.isLegal(move(7, 7, 7, 6)));
        assertTrue(board.isLegal(move(7, 7, 6, 7)));
        assertFalse(board.isLegal(move(7, 7, 7, 8)));
        board.changeSide();
        assertTrue(board.isLegal(move(3, 8, 3, 9)));
        assertTrue(board.isLegal(move(3, 8, 4, 8)));
        assertFalse(board.isLegal(move(3, 8, 3, 7)));
    }

    @Test
    public void kingsMayNotFaceEachOther() {
        // The knight on (7,8) is all that separates the kings on column 7, so moving it is
        // generated as legal but makeMove refuses it and the side to move stays 0.
        load("4k4/9/9/9/9/4N4/9/9/9/4K4", false);
        assertTrue(board.isLegal(move(7, 8, 5, 7)));
        assertFalse(board.makeMove(move(7, 8, 5, 7)));
        assertEquals(0, board.sideToMove);
        play(move(7, 12, 6, 12));
        load("4k4/9/9/9/9/9/9/9/9/3K5", false);
        assertFalse(board.makeMove(move(6, 12, 7, 12)));
        play(move(6, 12, 6, 11));
    }

    @Test
    public void moveLeavingCheckIsRefused() {
        // The black rook on (7,6) checks; a rook move to (3,9) does not block it and is refused
        // without changing hashLock, while the block on (7,10) is accepted.
        load("5k3/9/9/4r4/9/9/9/R8/9/4K4", false);
        assertTrue(board.inCheck());
        int lock = board.hashLock;
        assertFalse(board.makeMove(move(3, 10, 3, 9)));
        assertEquals(lock, board.hashLock);
        // a garbage hash move: empty from-square, enemy piece
        assertFalse(board.makeMove(move(4, 4, 4, 5)));
        assertFalse(board.makeMove(move(7, 6, 7, 7)));
        play(move(3, 10, 7, 10));
        board.unmakeMove();
        play(move(7, 12, 6, 12));
        assertFalse(board.captured());
    }

    @Test
    public void mateAndStalemate() {
        // After the rook reaches (11,3), the other rook covers row 4. In the second position black
        // is not in check but has no legal move, and isMate still reports true.
        load("3k5/R8/9/9/9/9/9/9/8R/5K3", false);
        assertFalse(board.isMate());
        play(move(11, 11, 11, 3));
        assertTrue(board.inCheck());
        assertTrue(board.isMate());
        load("3k5/R8/9/9/9/9/9/9/9/4K4", true);
        assertFalse(board.inCheck());
        assertTrue(board.isMate());
    }

    @Test
    public void perpetualCheckLoses() {
        // Red's rook checks on every move of the cycle, so once the start repeats after four moves
        // the status is positive. The value is below -9800 for red to move, and above 9800 after
        // red's next check, with black to move.
        load("3k5/8R/9/9/9/9/9/9/9/5K3", false);
        int[] cycle = {move(11, 4, 11, 3), move(6, 3, 6, 4), move(11, 3, 11, 4), move(6, 4, 6, 3)};
        for (int i = 0; i < 4; i++) {
            assertEquals(0, board.repStatus(1));
            play(cycle[i]);
        }
        int status = board.repStatus(1);
        assertTrue(status > 0);
        assertTrue(board.repValue(status) < -9800);
        play(cycle[0]);
        assertTrue(board.repValue(board.repStatus(1)) > 9800);
        // repStatus(3) stays 0 through twelve moves minus one and turns positive only at the third
        // repetition, after the twelfth move.
        for (int i = 1; i < 8; i++) {
            assertEquals(0, board.repStatus(3));
            play(cycle[i % 4]);
        }
        assertTrue(board.repStatus(3) > 0);

        // The same cycle without checks scores between -9800 and 9800.
        load("3k5/9/9/9/9/9/9/9/9/4K4", false);
        play(move(7, 12, 7, 11));
        play(move(6, 3, 6, 4));
        play(move(7, 11, 7, 12));
        play(move(6, 4, 6, 3));
        int value = board.repValue(board.repStatus(1));
        assertTrue(value > -9800 && value < 9800);
    }

    @Test
    public void bookAnswersFromThePack() throws IOException {
        // The pack header is a count of 1 and one length; loadBook reads the book from the entry
        // that follows.
        DataInputStream in = new DataInputStream(BoardTest.class.getResourceAsStream("/dt.pak"));
        assertEquals(1, in.readInt());
        in.readInt();
        Board.loadBook(in);
        board.loadFen(Board.startPositions[0]);
        int m = board.searchBook();
        assertTrue(m == move(10, 10, 7, 10) || m == move(10, 12, 9, 10) || m == move(5, 9, 5, 8));
        play(move(10, 10, 7, 10));
        m = board.searchBook();
        assertTrue(m == move(10, 3, 9, 5) || m == move(10, 5, 7, 5));
        play(move(3, 3, 3, 4));
        // After red's cannon move and the unbooked (3,3) to (3,4), the book has no answer and
        // returns 0.
        assertEquals(0, board.searchBook());
    }

    /** The computer's move as ChessCanvas2 searchBestMove finds it, without the time limit. */
    private int searchBestMove(MoveStack engine, int maxDepth) {
        // A book move is returned as is; otherwise the table, killers and history are reset before
        // iterative deepening.
        int best = board.searchBook();
        if (best > 0) {
            return best;
        }
        for (int i = 0; i <= engine.hashMask; i++) {
            engine.table[i] = new TranspositionEntry();
        }
        engine.killers = new int[64][2];
        engine.history = new int[4096];
        board.plyCount = 0;
        for (int depth = 1; depth <= maxDepth; depth++) {
            int bestValue = -10000;
            MovePicker picker = new MovePicker(engine, best);
            int move;
            while ((move = picker.nextMove()) > 0) {
                if (board.makeMove(move)) {
                    // A move that gives check keeps the same depth, so checks are searched one ply
                    // deeper.
                    int nextDepth = board.inCheck() ? depth : depth - 1;
                    int value;
                    // The first legal move gets the full window. Later moves get a null window
                    // first and a full re-search only when they beat bestValue.
                    if (bestValue == -10000) {
                        value = -engine.searchWithoutNullMove(-10000, 10000, nextDepth);
                    } else if ((value = -engine.searchAllowingNullMove(-bestValue - 1, -bestValue, nextDepth)) > bestValue) {
                        value = -engine.searchWithoutNullMove(-10000, -bestValue, nextDepth);
                    }
                    board.unmakeMove();
                    if (value > bestValue) {
                        bestValue = value;
                        best = move;
                    }
                }
            }
            engine.recordHistory(best, depth);
            // A score beyond ±9800 is a mate, and deeper iterations cannot improve on it.
            if (bestValue > 9800 || bestValue < -9800) {
                break;
            }
        }
        return best;
    }

    @Test
    public void computerFindsMateInOne() {
        MoveStack engine = new MoveStack(board, 10);
        load("3k5/R8/9/9/9/9/9/9/8R/5K3", false);
        play(searchBestMove(engine, 4));
        assertTrue(board.isMate());

        // Black to move with the rook on (3,5) against the red king on (6,12).
        load("4k4/9/r8/9/9/9/9/9/9/3K5", true);
        play(searchBestMove(engine, 4));
        assertTrue(board.isMate());
    }

    @Test
    public void tableMateScoreReadsTheSameAtEachProbe() {
        MoveStack engine = new MoveStack(board, 10);
        board.loadFen(Board.startPositions[0]);
        play(move(4, 10, 7, 10));
        // a mate stored as 9950 reads as 9949 one ply from the root, however often it is probed
        TranspositionEntry entry = storeExact(engine, 9950, 1);
        // The stored 9950 reads one less at this ply on both probes, and the entry keeps 9950, so
        // reading does not adjust the stored score.
        assertEquals(9949, engine.searchAllowingNullMove(-10000, 10000, 2));
        assertEquals(9949, engine.searchAllowingNullMove(-10000, 10000, 2));
        assertEquals(9950, entry.score);
    }

    @Test
    public void resultLeftOutOfTheTableLeavesItsEntryAsItWas() {
        MoveStack engine = new MoveStack(board, 10);
        load("3k5/8R/9/9/9/9/9/9/9/5K3", false);
        play(move(11, 4, 11, 3));
        play(move(6, 3, 6, 4));
        play(move(11, 3, 11, 4));
        // black's way back repeats red's perpetual check: a fail low near 9900 with no move, which
        // is not stored, so the shallower entry must not pass for a searched one
        storeExact(engine, 0, 0);
        // The same probe gives the same score twice, so the first search left the depth-0 entry
        // unchanged.
        int first = engine.searchAllowingNullMove(9950, 9951, 2);
        assertTrue(first > 9800);
        assertEquals(first, engine.searchAllowingNullMove(9950, 9951, 2));
    }
}
