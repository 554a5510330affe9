/*
 * Searches the shared Board with fail-soft negamax alpha-beta, using -10000 as "no score yet".
 * alphaBeta probes and fills a 1024-slot transposition table, tries a verified null move, extends
 * checks and re-searches zero-window misses, then hands depth 0 to quiesce, which plays only
 * high-scored moves, or all moves when in check. Every made move is unmade before the caller gets
 * a result, so board is back in its entry position. The history and killer tables that
 * recordHistory fills order the moves in MovePicker and in quiesce.
 */
package unnamed;

public class MoveStack {

    public int nodeCount;
    public Board board;
    public int[] history;
    public int[][] killers;
    public TranspositionEntry[] table;
    public int hashMask;
    public int hits;
    public int ply;
    /** The move the last search chose, read by the board screens. */
    public int bestMove;
    /** Milliseconds the search has taken so far; the board screens set it between depths. */
    public int elapsed;

    /**
     * Every table slot is filled here, so currentEntry never returns null.
     */
    public MoveStack(Board b, int ttSize) {
        history = new int[4096];
        killers = new int[64][2];
        board = b;
        hashMask = 1023;
        table = new TranspositionEntry[hashMask + 1];
        for (int i = 0; i <= hashMask; i++) {
            table[i] = new TranspositionEntry();
        }
    }

    private TranspositionEntry currentEntry() {
        // The slot is hashKey's low ten bits: hashKey 5000 maps to 5000 & 1023 = 904. Positions
        // can share a slot, hence the lock check.
        return table[hashMask & board.hashKey];
    }

    public void recordHistory(int move, int depth) {
        // Depth squared favours deep results: a depth 4 best move adds 16, a depth 1 move adds 1.
        history[board.historyIndex(move)] += depth * depth;
        int[] k = killers[board.plyCount];
        // A new killer pushes the old first one into the second slot; repeating the first killer
        // changes nothing, so two filled slots never hold the same move.
        if (k[0] != move) {
            k[1] = k[0];
            k[0] = move;
        }
    }

    private int quiesce(int alpha, int beta) {
        nodeCount++;

        // A matedScore that already reaches beta ends the node unsearched.
        int score = board.matedScore();
        if (score >= beta) {
            return score;
        }

        int repetition = board.repeatStatus();
        if (repetition > 0) {
            return board.repeatScore(repetition);
        }

        if (board.plyCount == 64) {
            return board.standPat();
        }

        int bestScore = -10000;
        int[] candidates = new int[128];
        int moveCount = 0;

        if (!board.inCheck()) {
            int standPat = board.standPat();
            if (standPat > -10000) {
                if (standPat >= beta) {
                    return standPat;
                }
                bestScore = standPat;
                alpha = Math.max(standPat, alpha);
            }

            int[] scores = new int[128];
            // After sorting highest first, the list is cut at the first score under 10, or under
            // 20 when that move lands on a square Board.isLowRisk reports for the side to move.
            // Example: scores 35, 18, 12, 8 keep three moves when neither the 18 nor the 12 move
            // lands low risk, and only one when the 18 move does.
            moveCount = board.generateMoves(candidates, scores);
            SortUtil.shellSort(candidates, scores, 0, moveCount);

            for (int i = 0; i < moveCount; i++) {
                if (scores[i] < 10) {
                    moveCount = i;
                    break;
                }
                if (scores[i] < 20 && Board.isLowRisk(Board.landingSquare(candidates[i]), board.sideToMove)) {
                    moveCount = i;
                    break;
                }
            }
        } else {
            // In check there is no stand pat and every move is tried in history order; with no
            // legal reply bestScore stays -10000.
            moveCount = board.generateMoves(candidates);
            int[] histScores = new int[128];
            for (int i = 0; i < moveCount; i++) {
                histScores[i] = history[board.historyIndex(candidates[i])];
            }
            SortUtil.shellSort(candidates, histScores, 0, moveCount);
        }

        for (int i = 0; i < moveCount; i++) {
            // A false makeMove skips the move and calls no unmakeMove.
            if (!board.makeMove(candidates[i])) {
                continue;
            }

            int childScore = -quiesce(-beta, -alpha);
            board.unmakeMove();

            if (childScore > bestScore) {
                if (childScore >= beta) {
                    return childScore;
                }
                bestScore = childScore;
                alpha = Math.max(childScore, alpha);
            }
        }

        // With no legal move and no stand pat, fall back to the mated score.
        if (bestScore == -10000) {
            return board.matedScore();
        }

        return bestScore;
    }

    public int searchWithoutNullMove(int alpha, int beta, int depth) {
        return alphaBeta(alpha, beta, depth, true);
    }

    public int searchAllowingNullMove(int alpha, int beta, int depth) {
        return alphaBeta(alpha, beta, depth, false);
    }

    /**
     * nullForbidden forbids a null move here. The null move's child is searched with it set, so two
     * null moves never follow each other.
     */
    private int alphaBeta(int alpha, int beta, int depth, boolean nullForbidden) {
        int currentAlpha;
        TranspositionEntry ttEntry;
        boolean isMateScore;
        int childDepth;

        currentAlpha = alpha;

        // quiesce counts its own node, so nodeCount is raised only past this point.
        if (depth <= 0) {
            return quiesce(alpha, beta);
        }

        nodeCount++;

        int score = board.matedScore();
        if (score >= beta) {
            return score;
        }

        int repetition = board.repeatStatus();
        if (repetition > 0) {
            return board.repeatScore(repetition);
        }

        score = -10000;

        int[] hashMove = new int[1];
        ttEntry = currentEntry();

        // An entry of another position (its lock differs) gives neither a hash move nor a score.
        if (ttEntry.lock != board.hashLock) {
            hashMove[0] = 0;
        } else {
            hashMove[0] = ttEntry.bestMove;
            isMateScore = false;
            // mate scores close to the bound and draw scores are not reused
            boolean unusable = false;

            // Mate scores are stored offset by ply and turned back here, in a copy, so the entry
            // keeps its stored value. Example: found 9947 at ply 3, stored as 9950, read at ply 3
            // as 9947. Scores from 9800 to 9900, and scores equal to drawValue, are not reused.
            int ttScore = ttEntry.score;
            if (ttScore > 9800) {
                if (ttScore > 9900) {
                    ttScore -= board.plyCount;
                    isMateScore = true;
                } else {
                    unusable = true;
                }
            } else if (ttScore < -9800) {
                if (ttScore < -9900) {
                    ttScore += board.plyCount;
                    isMateScore = true;
                } else {
                    unusable = true;
                }
            } else if (ttScore == board.drawValue()) {
                unusable = true;
            }

            // Bound 2 is a lower bound from a cutoff, bound 1 an upper bound from a node where no
            // move raised alpha, 3 exact, as the store below sets them. A bound entry ends the
            // node only if it settles the window: a bound 2 score of 150 returns at beta 100, but
            // at beta 200 the search runs with the stored move first. Mate scores are reused at
            // any stored depth.
            if (!unusable && (ttEntry.depth >= depth || isMateScore)) {
                if (ttEntry.bound == 2) {
                    score = ttScore >= beta ? ttScore : -10000;
                } else if (ttEntry.bound == 1) {
                    score = ttScore <= alpha ? ttScore : -10000;
                } else {
                    score = ttScore;
                }
            } else {
                score = -10000;
            }
        }

        if (score > -10000) {
            return score;
        }

        // This check comes before MovePicker reads killers[plyCount], whose first dimension is 64.
        if (board.plyCount == 64) {
            return board.standPat();
        }

        // Null move: the side passes and a zero-window search at depth - 3, two plies below a
        // normal child, tests whether the position still reaches beta.
        if (!nullForbidden && !board.inCheck() && board.canNull()) {
            board.makeNullMove();
            int nullScore = -searchWithoutNullMove(-beta, 1 - beta, depth - 3);
            board.unmakeNullMove();

            // The cutoff needs board.isNullSafe and a full-depth search of this position with null
            // moves forbidden that also reaches beta; && short-circuits, so that verification runs
            // only after the first two pass. The null-move score is what is returned.
            if (nullScore >= beta && board.isNullSafe() && searchWithoutNullMove(alpha, beta, depth) >= beta) {
                return nullScore;
            }
        }

        int bound = 1;
        int bestScore = -10000;
        int bestMove = 0;

        MovePicker picker = new MovePicker(this, hashMove[0]);
        int move;

        while ((move = picker.nextMove()) > 0) {
            if (!board.makeMove(move)) {
                continue;
            }

            // Check extension: when board.inCheck() holds after the move, the child keeps the full
            // depth.
            childDepth = board.inCheck() ? depth : depth - 1;
            int childScore;

            // The first legal move gets the full window, later ones a zero window at alpha,
            // re-searched only when the result lies strictly between alpha and beta. Example:
            // alpha 50, beta 100: 70 triggers a re-search, 40 or 120 does not.
            if (bestScore == -10000) {
                childScore = -searchAllowingNullMove(-beta, -currentAlpha, childDepth);
            } else {
                childScore = -searchAllowingNullMove(-currentAlpha - 1, -currentAlpha, childDepth);
                if (childScore > currentAlpha && childScore < beta) {
                    childScore = -searchAllowingNullMove(-beta, -currentAlpha, childDepth);
                }
            }

            board.unmakeMove();

            // bound ends as 2 on a cutoff, 3 once a move raised alpha, else 1 with bestMove 0, so
            // fail-low entries store no move.
            if (childScore > bestScore) {
                bestScore = childScore;

                if (childScore >= beta) {
                    bound = 2;
                    bestMove = move;
                    break;
                }

                if (childScore > currentAlpha) {
                    currentAlpha = childScore;
                    bound = 3;
                    bestMove = move;
                }
            }
        }

        if (bestScore == -10000) {
            return board.matedScore();
        }

        int finalMove = bestMove;
        int finalDepth = depth;
        int finalScore = bestScore;
        int finalBound = bound;

        ttEntry = currentEntry();

        // A shallower result never overwrites a deeper entry. Mate scores near 9800 to 9900
        // without a move, and drawValue results without a move, are not stored, and then the
        // entry keeps its own depth and bound too.
        if (ttEntry.depth <= finalDepth) {
            if (finalScore > 9800) {
                if (finalMove != 0 || finalScore > 9900) {
                    ttEntry.bound = (byte) finalBound;
                    ttEntry.depth = (byte) finalDepth;
                    ttEntry.score = (short) (finalScore + board.plyCount);
                    ttEntry.bestMove = finalMove;
                    ttEntry.lock = board.hashLock;
                }
            } else if (finalScore < -9800) {
                if (finalMove != 0 || finalScore < -9900) {
                    ttEntry.bound = (byte) finalBound;
                    ttEntry.depth = (byte) finalDepth;
                    // Losing mate scores shift the other way: -9947 found at ply 3 is stored as
                    // -9950.
                    ttEntry.score = (short) (finalScore - board.plyCount);
                    ttEntry.bestMove = finalMove;
                    ttEntry.lock = board.hashLock;
                }
            } else if (finalScore != board.drawValue() || finalMove != 0) {
                ttEntry.bound = (byte) finalBound;
                ttEntry.depth = (byte) finalDepth;
                ttEntry.score = (short) finalScore;
                ttEntry.bestMove = finalMove;
                ttEntry.lock = board.hashLock;
            }
        }

        // Only a move that raised alpha or cut off feeds history and killers, weighted by this
        // node's depth.
        if (bestMove > 0) {
            recordHistory(bestMove, depth);
        }

        return bestScore;
    }

    public MoveStack() {
    }
}
