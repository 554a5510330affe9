/*
 * Holds one xiangqi position with everything a search needs around it. setPiece adds or removes a
 * piece and keeps the two Zobrist hashes, the king squares and the per-side scores up to date.
 * Moves come from generate, either all of them or captures only with ordering scores, or from
 * isLegal for a single candidate. makeMove and unmakeMove keep a stack of moves, captures, locks
 * and check flags, which repStatus reads to find repetitions. The static tables are built once. A
 * game starts with loadFen, or with clear, addPiece and setIrreversible; after that, each makeMove
 * is undone by unmakeMove and each makeNullMove by unmakeNullMove, in reverse order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Xiangqi position on a 16x16 mailbox: files 3..11, ranks 3..12, black at the top (rank 3), red
 * at the bottom. A piece code is sideTag + type, type k,a,b,n,r,c,p = 0..6 (red 8..14, black
 * 16..22). A move is from + (to << 8).
 */
public class Board {

    public static final String[] startPositions = {
        "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w - - 0 1",
        // 让单马: red gives the knight on its right wing (马二)
        "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKAB1R w - - 0 1",
        // 让双马
        "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/R1BAKAB1R w - - 0 1",
        // 让九子: red gives both rooks, knights and cannons and the pawns on files 1, 5 and 9
        "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/2P3P2/9/9/2BAKAB2 w - - 0 1"
    };

    /**
     * Shared generator: the static block draws every Zobrist key and lock from it, and searchBook
     * uses it to choose among book moves.
     */
    public static KeystreamRandom random;
    /** 1 on the 90 board squares, 0 elsewhere. */
    public static byte[] squareFlags;

    /**
     * Piece types are the low three bits of a piece code; values, keys and the tables below are
     * indexed by them.
     */
    private static final int KING = 0;
    private static final int ADVISOR = 1;
    private static final int BISHOP = 2;
    private static final int KNIGHT = 3;
    private static final int ROOK = 4;
    private static final int CANNON = 5;
    private static final int PAWN = 6;

    /**
     * Offsets on the 16-wide mailbox: one row is 16, so -16 is one rank toward black and 17 is one
     * rank toward red plus one file right.
     */
    private static final int[] LINES = {-16, 16, -1, 1};
    private static final int[] DIAGONALS = {-17, -15, 15, 17};
    /**
     * The first four jumps go two ranks and one file (-33 is two up, one left), the last four one
     * rank and two files (-18 is one up, two left); each leg is the orthogonal neighbour on the
     * long side of the jump.
     */
    private static final int[] KNIGHT_DELTAS = {-33, -31, 31, 33, -18, 14, -14, 18};
    /** The leg square of each KNIGHT_DELTAS entry, relative to the knight. */
    private static final int[] KNIGHT_LEGS = {-16, -16, 16, 16, -1, -1, 1, 1};
    /**
     * Ordering classes per type; a king victim counts 5. E.g. a pawn taking a rook scores 10 * 4 +
     * 9 - 1 = 48, a rook taking a pawn 10 * 1 + 9 - 4 = 15.
     */
    private static final int[] VICTIM = {5, 1, 1, 3, 4, 3, 1};
    private static final int[] ATTACKER = {1, 1, 1, 3, 4, 3, 1};
    /**
     * moveNumber indexes the stacks directly, so the plies between two setIrreversible calls must
     * stay below 256.
     */
    private static final int STACK = 256;

    /** Board square to 0..89. */
    private static byte[] boardIndex;
    /** Zobrist key and lock per piece index 0..13 (red k..p, black k..p) and board square. */
    private static int[] pieceKeys;
    private static int[] pieceLocks;
    private static int sideKey;
    private static int sideLock;
    /** Red's piece-square values; black reads them at the flipped square. */
    private static short[] values;

    private static int[] bookLocks;
    private static int[] bookMoves;
    private static int bookCount;

    /**
     * Piece code per square, indexed col + 16 * row, 0 when empty.
     */
    public byte[] squares;
    public int sideToMove;
    /**
     * Plies since clear; unlike moveNumber it survives setIrreversible, and matedScore, repValue
     * and drawValue measure distance with it.
     */
    public int plyCount;
    public int moveNumber;
    /**
     * Two independent 32-bit hashes, changed by XOR in setPiece and toggleSide; hashLock is the
     * one kept on the stack and matched against the book.
     */
    public int hashKey;
    public int hashLock;

    /**
     * King square per side, 0 while that side has no king, which isAttacked reads as not in check.
     */
    private int[] kingSquares;
    /**
     * Sum of piece values per side; a full side in the start position totals 968 (advisors 80,
     * bishops 80, knights 164, rooks 360, cannons 184, pawns 100, king 0).
     */
    private int[] sideScores;
    /** Entry i is the position after the i-th move since the last irreversible point. */
    private int[] moveStack;
    /**
     * Entry i holds the piece taken by move i (0 if none), whether the side to move after move i
     * is in check, and the hashLock after move i.
     */
    private byte[] captureStack;
    private boolean[] checkStack;
    private int[] lockStack;

    static {
        // Seeded from fixed bytes; the order of the draws in this block fixes which key each piece
        // and square gets.
        random = new KeystreamRandom(new byte[] {'x', 'i', 'a', 'n', 'g', 'q', 'i'});
        squareFlags = new byte[256];
        boardIndex = new byte[256];
        values = new short[7 * 90];
        // index runs 0..89 from black's back rank (row 3), left to right, down to red's back rank
        // (row 12).
        int index = 0;
        for (int row = 3; row <= 12; row++) {
            for (int col = 3; col <= 11; col++) {
                int sq = squareAt(col, row);
                squareFlags[sq] = 1;
                boardIndex[sq] = (byte) index;
                for (int type = 0; type < 7; type++) {
                    // rr counts ranks up from red's back rank and the last argument is the
                    // distance from the central file 7, so row 12, col 3 gives pieceValue(type, 0,
                    // 4).
                    values[type * 90 + index] = (short) pieceValue(type, 12 - row, col < 7 ? 7 - col : col - 7);
                }
                index++;
            }
        }
        // Each of the 14 piece indices gets its own key and lock for each of the 90 squares.
        pieceKeys = new int[14 * 90];
        pieceLocks = new int[14 * 90];
        for (int i = 0; i < 14 * 90; i++) {
            pieceKeys[i] = random.nextInt();
            pieceLocks[i] = random.nextInt();
        }
        sideKey = random.nextInt();
        sideLock = random.nextInt();
    }

    /** Red's value of a piece at rank rr (0 = red's back rank) and file distance fc from the centre. */
    private static int pieceValue(int type, int rr, int fc) {
        switch (type) {
            case KING:
                // The king loses 3 for each rank it stands away from its back rank.
                return -3 * rr;
            case ADVISOR:
                return rr == 1 && fc == 0 ? 42 : 40;
            case BISHOP:
                return rr == 2 && fc == 0 ? 43 : 40;
            case KNIGHT:
                // 80, plus 2 per file nearer the centre, plus 4 from rank 3 or 8 from rank 5,
                // minus 10 on the far back rank; a starting knight (rr 0, fc 3) is 82.
                return 80 + 2 * (4 - fc) + (rr >= 5 ? 8 : rr >= 3 ? 4 : 0) - (rr == 9 ? 10 : 0);
            case ROOK:
                return 180 + (rr >= 5 ? 6 : 0) + (fc <= 1 ? 2 : 0);
            case CANNON:
                return 90 + (fc == 0 ? 5 : 0) + (rr == 2 ? 2 : 0);
            default:
                // Pawns before the river (rr 3 or 4) are worth 20 or 22 and on the enemy back rank
                // 30; other crossed pawns get 40, plus 6 within two files of the centre and 6 on
                // ranks 6..8, e.g. 52 on the central file at rr 6.
                if (rr <= 4) {
                    return rr == 4 ? 22 : 20;
                }
                if (rr == 9) {
                    return 30;
                }
                return 40 + (fc <= 2 ? 6 : 0) + (rr >= 6 && rr <= 8 ? 6 : 0);
        }
    }

    public Board() {
        squares = new byte[256];
        kingSquares = new int[2];
        sideScores = new int[2];
        moveStack = new int[STACK];
        captureStack = new byte[STACK];
        checkStack = new boolean[STACK];
        lockStack = new int[STACK];
    }

    /**
     * 16 squares per row, so squareAt(3, 3) = 51 is black's left corner and squareAt(11, 12) = 203
     * is red's right corner.
     */
    public static int squareAt(int x, int y) {
        return x + (y << 4);
    }

    public static int rowOf(int sq) {
        return sq >> 4;
    }

    public static int columnOf(int sq) {
        return sq & 15;
    }

    /**
     * Point reflection through the board centre: 254 - (c + 16r) = (14 - c) + 16(15 - r), so 51
     * and 203 swap; it matches the 89 - index flip used for black's values.
     */
    public static int flipSquare(int sq) {
        return 254 - sq;
    }

    public static boolean isOnBoard(int sq) {
        return squareFlags[sq] != 0;
    }

    public static int moveFrom(int m) {
        return m & 255;
    }

    public static int moveTo(int m) {
        return m >> 8;
    }

    public static int moveOf(int from, int to) {
        return from + (to << 8);
    }

    /**
     * 8 for red, 16 for black; piece & sideTag(sd) is non-zero just for sd's pieces, as red codes
     * 8..14 have bit 3 and black codes 16..22 have bit 4 without bit 3.
     */
    public static int sideTag(int sd) {
        return 8 + (sd << 3);
    }

    /** The square a move lands on. */
    public static int landingSquare(int m) {
        return (m >> 8) & 255;
    }

    /**
     * True when sq lies across the river from sd: a pawn, advisor or elephant standing there is
     * no threat to sd, so quiescence skips its capture.
     */
    public static boolean isLowRisk(int sq, int sd) {
        return ((sq ^ (sd << 7)) & 0x80) == 0;
    }

    /**
     * Bit 7 of a square is set on rows 8..12, red's half; XOR with sd << 7 turns the test to rows
     * 3..7 for black. E.g. squareAt(7, 8) = 135 is home for red, not for black.
     */
    private static boolean isHomeHalf(int sq, int sd) {
        return ((sq ^ (sd << 7)) & 0x80) != 0;
    }

    /**
     * Both palaces lie on files 6..8, black's on rows 3..5 and red's on rows 10..12; one step from
     * inside a palace cannot reach the other one.
     */
    private static boolean inPalace(int sq) {
        int col = sq & 15;
        int row = sq >> 4;
        return col >= 6 && col <= 8 && (row >= 3 && row <= 5 || row >= 10 && row <= 12);
    }

    /** Book format (dt entry 0): int count, then count pairs {int lock; int move} sorted by lock. */
    public static void loadBook(DataInputStream in) {
        // The data goes into local arrays first, so a read that fails midway sets bookCount to 0
        // and searchBook sees an empty book.
        try {
            int n = in.readInt();
            int[] locks = new int[n];
            int[] moves = new int[n];
            for (int i = 0; i < n; i++) {
                locks[i] = in.readInt();
                moves[i] = in.readInt();
            }
            bookLocks = locks;
            bookMoves = moves;
            bookCount = n;
        } catch (IOException e) {
            bookCount = 0;
        }
    }

    /**
     * Leaves an empty board with red to move and a new repetition window; kings at 0 keep
     * isAttacked false until kings are added.
     */
    public void clear() {
        for (int i = 0; i < 256; i++) {
            squares[i] = 0;
        }
        sideToMove = 0;
        plyCount = 0;
        hashKey = 0;
        hashLock = 0;
        kingSquares[0] = kingSquares[1] = 0;
        sideScores[0] = sideScores[1] = 0;
        setIrreversible();
    }

    public void addPiece(int sq, byte piece) {
        setPiece(sq, piece, true);
    }

    /** Puts a piece on sq, or takes it off, keeping keys, king squares and scores in step. */
    private void setPiece(int sq, int piece, boolean add) {
        // piece >> 4 is 0 for red codes 8..14 and 1 for black codes 16..22.
        int side = piece >> 4;
        int type = piece & 7;
        int index = boardIndex[sq];
        squares[sq] = add ? (byte) piece : 0;
        // XOR makes removal the same step as addition, so a call with add false undoes an add; a
        // black cannon uses key row (5 + 7) * 90 + index.
        hashKey ^= pieceKeys[(type + side * 7) * 90 + index];
        hashLock ^= pieceLocks[(type + side * 7) * 90 + index];
        // Black reads red's table at 89 - index, the mirrored square.
        int value = values[type * 90 + (side == 0 ? index : 89 - index)];
        if (add) {
            sideScores[side] += value;
        } else {
            sideScores[side] -= value;
        }
        if (type == KING) {
            kingSquares[side] = add ? sq : 0;
        }
    }

    private void toggleSide() {
        sideToMove ^= 1;
        hashKey ^= sideKey;
        hashLock ^= sideLock;
    }

    /**
     * Passes the turn outside makeMove: the current stack entry gets the new lock and check flag,
     * and no entry is pushed.
     */
    public void changeSide() {
        toggleSide();
        lockStack[moveNumber] = hashLock;
        checkStack[moveNumber] = isAttacked(sideToMove);
    }

    /** Starts a new repetition window at the current position. */
    public void setIrreversible() {
        // moveStack[0] = 0 stops repStatus here, so positions before this point never count as
        // repeats.
        moveNumber = 0;
        moveStack[0] = 0;
        captureStack[0] = 0;
        lockStack[0] = hashLock;
        checkStack[0] = isAttacked(sideToMove);
    }

    public void loadFen(String fen) {
        clear();
        // The first FEN rank is black's back rank, placed at row 3.
        int row = 3;
        int col = 3;
        int i = 0;
        for (; i < fen.length(); i++) {
            char c = fen.charAt(i);
            if (c == ' ') {
                break;
            } else if (c == '/') {
                row++;
                col = 3;
            } else if (c >= '1' && c <= '9') {
                col += c - '0';
            } else {
                // Lower-case letters become black codes type + 16, upper-case ones type + 1 =
                // 8..14 ('K', at index 7, becomes 8); squares past col 11 or row 12 are skipped,
                // but col still advances.
                int type = "kabnrcpKABNRCP".indexOf(c);
                if (type >= 0 && row <= 12 && col <= 11) {
                    addPiece(squareAt(col, row), (byte) (type < 7 ? type + 16 : type + 1));
                }
                col++;
            }
        }
        // Only the character after the first space is read: 'b' gives black the move, anything
        // else leaves red; later fields are ignored.
        if (i + 1 < fen.length() && fen.charAt(i + 1) == 'b') {
            toggleSide();
        }
        setIrreversible();
    }

    /**
     * All pseudo-legal moves of the side to move, quiet ones included; king safety is left to
     * makeMove.
     */
    public int generateMoves(int[] mv) {
        return generate(mv, null);
    }

    /**
     * Captures only, scored 10 * victim class + 9 - attacker class: pawns, advisors and elephants
     * 15..18, knights and cannons 35..38, rooks 45..48.
     */
    public int generateMoves(int[] mv, int[] score) {
        return generate(mv, score);
    }

    private int generate(int[] mv, int[] score) {
        int self = sideTag(sideToMove);
        int n = 0;
        // 51..203 spans squareAt(3, 3)..squareAt(11, 12); the off-board squares in between stay
        // empty and are skipped. The margin of at least three rows and columns keeps every offset
        // below inside the 256-entry arrays.
        for (int from = 51; from <= 203; from++) {
            int piece = squares[from];
            if ((piece & self) == 0) {
                continue;
            }
            int to;
            switch (piece & 7) {
                case KING:
                    for (int i = 0; i < 4; i++) {
                        to = from + LINES[i];
                        if (inPalace(to)) {
                            n = add(mv, score, n, from, to, self);
                        }
                    }
                    break;
                case ADVISOR:
                    for (int i = 0; i < 4; i++) {
                        to = from + DIAGONALS[i];
                        if (inPalace(to)) {
                            n = add(mv, score, n, from, to, self);
                        }
                    }
                    break;
                case BISHOP:
                    for (int i = 0; i < 4; i++) {
                        to = from + DIAGONALS[i] * 2;
                        // Two diagonal steps, only on its own half, and the square between (the
                        // eye) must be empty.
                        if (squareFlags[to] != 0 && isHomeHalf(to, sideToMove) && squares[from + DIAGONALS[i]] == 0) {
                            n = add(mv, score, n, from, to, self);
                        }
                    }
                    break;
                case KNIGHT:
                    for (int i = 0; i < 8; i++) {
                        to = from + KNIGHT_DELTAS[i];
                        if (squareFlags[to] != 0 && squares[from + KNIGHT_LEGS[i]] == 0) {
                            n = add(mv, score, n, from, to, self);
                        }
                    }
                    break;
                case ROOK:
                case CANNON:
                    for (int i = 0; i < 4; i++) {
                        int d = LINES[i];
                        to = from + d;
                        // Quiet slides are stored directly, without add, and only in full
                        // generation, since these squares are known empty.
                        while (squareFlags[to] != 0 && squares[to] == 0) {
                            if (score == null) {
                                mv[n++] = from + (to << 8);
                            }
                            to += d;
                        }
                        // A cannon jumps the first blocker, its screen, and slides on to the next
                        // piece, its only capture in this direction; a rook's capture is the first
                        // blocker itself.
                        if ((piece & 7) == CANNON) {
                            to += d;
                            while (squareFlags[to] != 0 && squares[to] == 0) {
                                to += d;
                            }
                        }
                        if (squareFlags[to] != 0) {
                            n = add(mv, score, n, from, to, self);
                        }
                    }
                    break;
                default:
                    // Forward is -16 for red and +16 for black; sideways steps come only once the
                    // pawn stands beyond its own half.
                    to = from + (sideToMove == 0 ? -16 : 16);
                    if (squareFlags[to] != 0) {
                        n = add(mv, score, n, from, to, self);
                    }
                    if (!isHomeHalf(from, sideToMove)) {
                        if (squareFlags[from - 1] != 0) {
                            n = add(mv, score, n, from, from - 1, self);
                        }
                        if (squareFlags[from + 1] != 0) {
                            n = add(mv, score, n, from, from + 1, self);
                        }
                    }
                    break;
            }
        }
        return n;
    }

    /**
     * Returns n when the move is rejected and n + 1 once it is stored; in capture mode score[n] is
     * filled at the same index as mv[n].
     */
    private int add(int[] mv, int[] score, int n, int from, int to, int self) {
        int target = squares[to];
        if ((target & self) != 0) {
            return n;
        }
        if (score != null) {
            if (target == 0) {
                return n;
            }
            score[n] = 10 * VICTIM[target & 7] + 9 - ATTACKER[squares[from] & 7];
        }
        mv[n] = from + (to << 8);
        return n + 1;
    }

    /** Pseudo-legal test of any int; whether the own king is left in check is makeMove's part. */
    public boolean isLegal(int m) {
        // Rejects anything above 16 bits, negatives included, so from and to below both lie in
        // 0..255.
        if ((m & ~0xFFFF) != 0) {
            return false;
        }
        int from = m & 255;
        int to = m >> 8;
        int self = sideTag(sideToMove);
        int piece = squares[from];
        if (squareFlags[from] == 0 || squareFlags[to] == 0 || (piece & self) == 0 || (squares[to] & self) != 0) {
            return false;
        }
        int d = to - from;
        switch (piece & 7) {
            case KING:
                return inPalace(to) && (d == 1 || d == -1 || d == 16 || d == -16);
            case ADVISOR:
                return inPalace(to) && (d == 15 || d == -15 || d == 17 || d == -17);
            case BISHOP:
                // ±30 and ±34 are twice the diagonal steps ±15 and ±17, so d / 2 is the eye.
                return (d == 30 || d == -30 || d == 34 || d == -34) && isHomeHalf(to, sideToMove)
                        && squares[from + d / 2] == 0;
            case KNIGHT:
                for (int i = 0; i < 8; i++) {
                    if (KNIGHT_DELTAS[i] == d) {
                        return squares[from + KNIGHT_LEGS[i]] == 0;
                    }
                }
                return false;
            case ROOK:
            case CANNON:
                int step;
                // Rank moves step by ±1 and file moves by ±16; the loop counts the pieces strictly
                // between from and to.
                if ((from >> 4) == (to >> 4)) {
                    step = d > 0 ? 1 : -1;
                } else if ((from & 15) == (to & 15)) {
                    step = d > 0 ? 16 : -16;
                } else {
                    return false;
                }
                int between = 0;
                for (int sq = from + step; sq != to; sq += step) {
                    if (squares[sq] != 0) {
                        between++;
                    }
                }
                if ((piece & 7) == ROOK) {
                    return between == 0;
                }
                // A cannon moves onto an empty square over nothing and captures over exactly one
                // screen.
                return squares[to] == 0 ? between == 0 : between == 1;
            default:
                if (d == (sideToMove == 0 ? -16 : 16)) {
                    return true;
                }
                return (d == 1 || d == -1) && !isHomeHalf(from, sideToMove);
        }
    }

    /** True when side sd's king is attacked, or faces the other king on an open file. */
    private boolean isAttacked(int sd) {
        int king = kingSquares[sd];
        if (king == 0) {
            return false;
        }
        int opp = sideTag(sd ^ 1);
        int pawn = opp + PAWN;
        // Enemy pawns attack from the square in front of the king, toward the enemy, and from
        // either side.
        if (squares[king + (sd == 0 ? -16 : 16)] == pawn || squares[king - 1] == pawn || squares[king + 1] == pawn) {
            return true;
        }
        for (int i = 0; i < 8; i++) {
            // The search runs backward from the king: a knight at king - delta reaches it, and the
            // square that blocks it is that knight's own leg, sq + KNIGHT_LEGS[i].
            int sq = king - KNIGHT_DELTAS[i];
            if (squares[sq] == opp + KNIGHT && squares[sq + KNIGHT_LEGS[i]] == 0) {
                return true;
            }
        }
        for (int i = 0; i < 4; i++) {
            int d = LINES[i];
            int sq = king + d;
            while (squareFlags[sq] != 0 && squares[sq] == 0) {
                sq += d;
            }
            if (squareFlags[sq] == 0) {
                continue;
            }
            // The first piece on a line attacks if it is a rook or the enemy king, which covers
            // kings facing each other, e.g. red king on 199 and black king on 55 with file 7 empty
            // between them.
            if (squares[sq] == opp + ROOK || squares[sq] == opp + KING) {
                return true;
            }
            // With that first piece as a screen, the next piece along the line attacks if it is a
            // cannon.
            sq += d;
            while (squareFlags[sq] != 0 && squares[sq] == 0) {
                sq += d;
            }
            if (squareFlags[sq] != 0 && squares[sq] == opp + CANNON) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false, with the position unchanged, for a move that does not start on an own piece,
     * lands on an own piece or off the board, or leaves the mover's king attacked.
     */
    public boolean makeMove(int m) {
        // Does not check how the piece moves; isMate passes generated moves and searchBook tests
        // isLegal first.
        int from = m & 255;
        int to = (m >> 8) & 255;
        int piece = squares[from];
        int captured = squares[to];
        int self = sideTag(sideToMove);
        if ((piece & self) == 0 || (captured & self) != 0 || squareFlags[to] == 0) {
            return false;
        }
        // The victim comes off first, so its keys and score leave before the mover's are added on
        // the same square.
        if (captured != 0) {
            setPiece(to, captured, false);
        }
        setPiece(from, piece, false);
        setPiece(to, piece, true);
        // The test runs on the real board; on failure the three steps are reversed in the opposite
        // order, which restores keys and scores exactly.
        if (isAttacked(sideToMove)) {
            setPiece(to, piece, false);
            setPiece(from, piece, true);
            if (captured != 0) {
                setPiece(to, captured, true);
            }
            return false;
        }
        toggleSide();
        moveNumber++;
        plyCount++;
        moveStack[moveNumber] = m;
        captureStack[moveNumber] = (byte) captured;
        lockStack[moveNumber] = hashLock;
        // Stored after toggleSide, so the flag tells whether the move just made gives check;
        // repStatus reads it.
        checkStack[moveNumber] = isAttacked(sideToMove);
        return true;
    }

    public void unmakeMove() {
        int m = moveStack[moveNumber];
        int captured = captureStack[moveNumber];
        moveNumber--;
        plyCount--;
        // The side flips back first; then the piece on to goes home and any captured piece
        // returns, the reverse of makeMove.
        toggleSide();
        int from = m & 255;
        int to = (m >> 8) & 255;
        int piece = squares[to];
        setPiece(to, piece, false);
        setPiece(from, piece, true);
        if (captured != 0) {
            setPiece(to, captured, true);
        }
    }

    /**
     * moveStack entry 0 makes repStatus stop here, so no repetition is counted across a pass, and
     * a pass never gives check.
     */
    public void makeNullMove() {
        toggleSide();
        moveNumber++;
        plyCount++;
        moveStack[moveNumber] = 0;
        captureStack[moveNumber] = 0;
        lockStack[moveNumber] = hashLock;
        checkStack[moveNumber] = false;
    }

    public void unmakeNullMove() {
        moveNumber--;
        plyCount--;
        toggleSide();
    }

    /** Enough own material that passing is unlikely to be the best move. */
    public boolean canNull() {
        // sideScores include positional bonuses; a full start-side of 968 passes both thresholds,
        // while two rooks and a knight, 180 + 180 + 82 = 442, pass only this one.
        return sideScores[sideToMove] > 400;
    }

    /** So much own material that a null-move cutoff needs no doubt. */
    public boolean isNullSafe() {
        return sideScores[sideToMove] > 600;
    }

    public boolean inCheck() {
        // This is the flag stored when the position was reached; no new test is made.
        return checkStack[moveNumber];
    }

    public boolean captured() {
        return captureStack[moveNumber] != 0;
    }

    /** No legal move: mate or stalemate, both a loss for the side to move. */
    public boolean isMate() {
        // The first generated move that makeMove accepts is undone at once; mate or stalemate
        // remains only when none is accepted.
        int[] mv = new int[128];
        int n = generateMoves(mv);
        for (int i = 0; i < n; i++) {
            if (makeMove(mv[i])) {
                unmakeMove();
                return false;
            }
        }
        return true;
    }

    public int repeatStatus() {
        return repStatus(1);
    }

    public int repeatScore(int status) {
        return repValue(status);
    }

    /**
     * 0 unless the current position occurred n times before since the last capture, null move or
     * irreversible point. Otherwise 1, plus 2 if every move of the side to move in that stretch
     * gave check, plus 4 if every move of the other side did.
     */
    public int repStatus(int n) {
        boolean selfChecks = true;
        boolean otherChecks = true;
        int count = 0;
        // Walks back from the latest move; a capture or null move, or entry 0 at the window start,
        // ends the stretch.
        for (int i = moveNumber; i > 0; i--) {
            if (moveStack[i] == 0 || captureStack[i] != 0) {
                break;
            }
            // Move moveNumber was made by the side not now to move, so even distances are the
            // other side's moves and odd ones the current side's.
            if (((moveNumber - i) & 1) == 0) {
                otherChecks &= checkStack[i];
            } else {
                selfChecks &= checkStack[i];
                // Before each of the current side's moves the same side was to move, so that lock
                // can equal hashLock. E.g. with moveNumber 4 and the position from before move 1
                // back again, the match comes at i = 1 against lockStack[0].
                if (lockStack[i - 1] == hashLock && ++count >= n) {
                    return 1 + (selfChecks ? 2 : 0) + (otherChecks ? 4 : 0);
                }
            }
        }
        return 0;
    }

    /** Perpetual check loses (9800 < |v| <= 9900); anything else is a draw. */
    public int repValue(int status) {
        // At plyCount 6, status 3 (only the side to move kept checking) gives -9894, status 5
        // gives 9894, and status 7 sums to 0, a draw.
        int v = ((status & 2) != 0 ? plyCount - 9900 : 0) + ((status & 4) != 0 ? 9900 - plyCount : 0);
        return v == 0 ? drawValue() : v;
    }

    /** The score for being mated at this ply. */
    public int matedScore() {
        // A later mate scores higher for the mated side: -9995 at ply 5, -9991 at ply 9.
        return plyCount - 10000;
    }

    public int standPat() {
        // Score balance for the side to move plus 3 for having the move; the start position gives
        // 3.
        return sideScores[sideToMove] - sideScores[sideToMove ^ 1] + 3;
    }

    /** Draw score; the side to move at the search root counts a draw as slightly bad. */
    public int drawValue() {
        return (plyCount & 1) == 0 ? -20 : 20;
    }

    public int historyIndex(int m) {
        // Row from piece code & 15 (red 8..14, black 0..6), column from the landing square, so
        // results lie in 0..3839; a red rook (12) moving to 199 gives 12 * 256 + 199 = 3271.
        return ((squares[m & 255] & 15) << 8) + ((m >> 8) & 255);
    }

    public int searchBook() {
        int i = SortUtil.binarySearch(hashLock, bookLocks, 0, bookCount);
        if (i < 0) {
            // 0 is never a move, as square 0 is off the board, so it stands for no book move.
            return 0;
        }
        // Entries with the same lock are adjacent; step back to the first of them.
        while (i > 0 && bookLocks[i - 1] == hashLock) {
            i--;
        }
        // Room for every remaining entry, more than the run of equal locks can need.
        int[] found = new int[bookCount - i];
        int n = 0;
        for (; i < bookCount && bookLocks[i] == hashLock; i++) {
            int m = bookMoves[i];
            // isLegal checks how the piece moves and makeMove checks king safety; only moves that
            // pass both are kept.
            if (isLegal(m) && makeMove(m)) {
                unmakeMove();
                found[n++] = m;
            }
        }
        // The mask clears the sign bit so the remainder falls in 0..n-1.
        return n == 0 ? 0 : found[(random.nextInt() & 0x7FFFFFFF) % n];
    }
}
