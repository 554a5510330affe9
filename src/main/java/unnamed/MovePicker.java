/*
 * Hands out the moves of one node, one per call: the hash move, then the two killers stored for
 * the board's current ply, then every generated move in falling history order with those three
 * skipped, and 0 once nothing is left. The stage field carries progress between calls, so each
 * stage runs once; MoveStack.alphaBeta calls nextMove until it gets 0.
 */
package unnamed;

public class MovePicker
{
    private int[] moves;
    private int[] scores;
    private int moveCount;
    private int cursor;
    private int hashMove;
    private int killer1;
    private int killer2;
    private MoveStack owner;
    private int stage;

    public MovePicker(MoveStack searcher, int ttMove)
    {
        owner = searcher;
        stage = 0;
        hashMove = ttMove;
        killer1 = owner.killers[owner.board.plyCount][0];
        killer2 = owner.killers[owner.board.plyCount][1];
    }

    public final int nextMove()
    {
        if (stage == 0)
        {
            stage = 1;
            // Zero means no hash move. Unlike the killers it is not checked with isLegal; the
            // caller's makeMove returning false is what skips it.
            if (hashMove > 0)
            {
                return hashMove;
            }
        }

        if (stage == 1)
        {
            stage = 2;
            if (killer1 != hashMove && killer1 > 0 && owner.board.isLegal(killer1))
            {
                return killer1;
            }
        }

        if (stage == 2)
        {
            stage = 3;
            if (killer2 != hashMove && killer2 > 0 && owner.board.isLegal(killer2))
            {
                return killer2;
            }
        }

        if (stage == 3)
        {
            stage = 4;
            moves = new int[128];
            scores = new int[128];
            moveCount = owner.board.generateMoves(moves);

            for (int i = 0; i < moveCount; i++)
            {
                scores[i] = owner.history[owner.board.historyIndex(moves[i])];
            }

            // shellSort puts the highest score first, so moves with more or deeper cutoffs in
            // history come out earlier.
            SortUtil.shellSort(moves, scores, 0, moveCount);
            cursor = 0;
        }

        while (cursor < moveCount)
        {
            int candidate = moves[cursor++];

            if (candidate != hashMove && candidate != killer1 && candidate != killer2)
            {
                return candidate;
            }
        }

        return 0;
    }

    public MovePicker()
    {
    }
}
