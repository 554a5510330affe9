package unnamed;

/**
 * Transposition table slot, filled and read by MoveStack.alphaBeta.
 */
public final class TranspositionEntry {

    public byte depth;
    /**
     * 1 is an upper bound (fail-low), 2 is a lower bound (cutoff), 3 is an exact score.
     */
    public byte bound;
    public short score;
    public int bestMove;
    /**
     * Valid only while it equals board.hashLock.
     */
    public int lock;

    public TranspositionEntry() {
    }
}
