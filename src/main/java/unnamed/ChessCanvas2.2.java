package unnamed;

public final class ChessCanvas2 implements Screen {

    public int state;

    private int lastSelected = -1;

    public int selected = -1;
    private boolean paused = false;

    private static int frameCounter = 0;

    public ChessCanvas engine;

    public boolean enabled = true;
    public boolean visible = true;

    CanvasController controller = new CanvasController(this);

    public boolean dirty;

    private boolean boardVisible = true;
    private boolean locked = false;

    private static int frameCounter2 = 0;

    private int cursor;
    private boolean gameMode;
    private int[] moves;
    private byte[] boardBackup;
    private byte[] boardCopy;
    private int boardLeft;
    private int boardTop;
    private int cellHeight;
    private int cellHeight2;
    private int flashStep;
    private int difficulty;
    private int[] bombsLeft;
    private int promptStep;
    private int handicap;
    private int turnCount;
    private int replyStep;
    private int animStep;
    private int scrollOffset;
    private int scrollMax;
    private int scrollStep;
    private boolean canAdvance;
    private boolean canRetreat;

    private int[] animFrame2;

    public Popup popup;
    public boolean menuOpen;
    private int bestScore;

    private static int pendingAction = 0;

    private int animFrame;
    private int animTotal;
    private boolean awaitingInput;
    private boolean flipped;
    private boolean allowHighlight;
    private boolean canMakeMove;
    private boolean blinking;
    private boolean dirty2;
    private boolean dataDirty;
    private int moveX;
    private int moveY;
    private int dragY;
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    private int animDuration;
    private int animStep2;
    private int captureCount;
    private int pathLength;
    private byte lastKey;
    private int activeCell;
    private int sourceIndex;
    private int cellSize;
    private int offsetY;
    private int phase2Timer;
    private int bonusScore;
    private int activeIndex;
    private int currentPage;
    private int offsetY2;
    private int gridCursor;
    private int chapterCursor;

    public static int cursorColor = 65535;
    public static int selectColor = 65535;

    private byte[] boardState;
    private int hintFrom;
    private int hintTo;
    private Board board;
    private int points;

    public int menuIndex;
    public int dialogLines;

    private boolean[] cellSelected;
    private int[] cellScores;
    private int[] cellCounts;
    private int normalFrame;
    private int lossTotal;

    private static int nextGameId;

    public static int[] sharedBuffer;

    // Switches to the pending state: runs the leaving actions of the old state, then the entry actions of the new one.
    public final void processState() {
        if (selected < 0) {
            return;
        }

        // Remember the state being left so the exit switch below and later checks (such as
        // lastSelected == 49 in state 50) can see where the screen came from.
        lastSelected = state;

        state = selected;
        // Clearing the request makes a second call do nothing until setPendingState or
        // requestState queues another state.
        selected = -1;

        // A request made with visible false still changes state here, but skips every exit and
        // entry action below; the flag is set back to true so the next switch runs them.
        if (!boardVisible) {
            boardVisible = true;
            return;
        }

        // Animation counters restart on every real switch, so entry code that starts an animation
        // always begins from frame zero.
        animFrame = 0;
        animTotal = 0;

        // Exit actions depend on the state being left. States 51, 62 and 72 clear allowHighlight
        // on entry in startMove and turn it back on here when left. States 3, 6, 7 and 8 free the
        // engine images they used.
        switch (lastSelected) {
            case 51:
                allowHighlight = true;
                break;

            case 62:
                allowHighlight = true;
                break;

            case 72:
                allowHighlight = true;
                break;

            case 6:
                engine.disposeImages();
                break;

            case 7:
                engine.disposeImages();
                break;

            case 8:
                engine.disposeImages();
                break;

            case 3:
                engine.disposeImages();
                break;
        }

        // Only states 60 and 61 set flipped again on entry, so every other state is entered with
        // it false.
        flipped = false;

        switch (state) {
            case 2:
                resetBoardState();
                // lastKey holds the result that checkPieceCounts set before queuing state 2.
                // Values 0 and 2 play the win sound and 1 and 3 play the lose sound. Other values
                // play no sound and leave offsetY unchanged.
                switch (lastKey) {
                    case 0:
                    case 2:
                        // pendingAction is static, so this count is shared by every instance and
                        // is never reset here.
                        if (ChessCanvas.mode == 2 && !ChessCanvas.registered) {
                            pendingAction++;
                        }

                        ChessCanvas3.stopMusic();
                        ChessCanvas3.playSound(ChessCanvas.winSound, false);
                        break;
                    case 1:
                    case 3:
                        ChessCanvas3.stopMusic();
                        ChessCanvas3.playSound(ChessCanvas.loseSound, false);
                        offsetY = -20;
                        break;
                }

                cellHeight2 = 0;
                flashStep = 0;
                boardTop = 0;
                cellHeight = 0;
                break;

            case 5:
                break;

            case 3:
                phase2Timer = 0;
                engine.disposeImages();
                // A positive bonusScore from dispatchMode enables canAdvance and a negative one
                // enables canRetreat. A zero bonus leaves both false.
                canAdvance = bonusScore > 0;
                canRetreat = bonusScore < 0;
                break;

            case 4:
                break;

            case 8:
                engine.disposeImages();
                ChessCanvas3.playSound(ChessCanvas.effectSound, false);
                initAnimation(20, 0);
                break;

            case 6:
                difficulty = 0;
                engine.disposeImages();
                break;

            case 7:
                promptStep = 0;

                // The handicap depends only on whether the first element of bombsLeft is exactly
                // 1. Any other value, including 0, gives handicap 1.
                if (bombsLeft[0] == 1) {
                    handicap = 0;
                } else {
                    handicap = 1;
                }

                break;

            case 9:
                // Entering state 9 swaps sides. dataDirty, the selected flag for entry
                // dialogLines, and the normalFrame/lossTotal pair are all toggled or exchanged, so
                // entering it twice restores them. cellSelected must have more than dialogLines
                // entries.
                dataDirty = !dataDirty;
                cellSelected[dialogLines] = !cellSelected[dialogLines];

                int temp = normalFrame;

                normalFrame = lossTotal;
                lossTotal = temp;
                dirty2 = false;
                canMakeMove = false;
                initAnimation(20, 0);
                clearBoardFlags();

                // Clearing both hint cells to -1 stops the previous side's last move from being
                // marked after the swap.
                hintFrom = hintTo = -1;
                break;

            case 10:
                // If blinking is false, a message is shown and state 50 is queued straight away.
                // captureCount is still set to -1 before that switch happens.
                if (!blinking) {
                    engine.showMessage("\u4e0d\u80fd\u8fde\u7eed\u70b8\u5b50", 15);
                    setPendingState(50, true);
                }

                captureCount = -1;
                break;

            case 103:
                ChessCanvas3.stopMusic();
                ChessCanvas.smsPending = true;

                // dialogText is created lazily. Every branch that fills it first creates it if
                // null, except state 102, which relies on an earlier state having created it.
                if (engine.dialogText == null) {
                    engine.dialogText = new TextLines();
                }

                engine.dialogText.setSingleLine("\u4f60\u5df2\u7ecf\u6210\u529f\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u8bf7\u786e\u5b9a\u3002"
                );
                // Text is wrapped to a width of 228 with '|' as the forced line break. After
                // wrapping, the line count is copied and the scroll is reset so the dialog opens
                // at the top.
                engine.dialogText.wrapLines(228, '|');
                engine.dialogLineCount = engine.dialogText.lineCount;
                engine.dialogScroll = 0;
                break;

            case 102:
                ChessCanvas3.stopMusic();
                ChessCanvas.smsPending = true;
                engine.dialogText.setSingleLine("\u53d1\u9001\u4e2d..."
                );
                engine.dialogText.wrapLines(228, '|');
                engine.dialogLineCount = engine.dialogText.lineCount;
                engine.dialogScroll = 0;
                break;

            case 105:
                ChessCanvas3.stopMusic();
                ChessCanvas.smsPending = true;

                if (engine.dialogText == null) {
                    engine.dialogText = new TextLines();
                }

                engine.dialogText.setSingleLine("\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u91cd\u8bd5\uff1f||\u8bf7\u68c0\u67e5\u624b\u673a\uff0c\u8bbe\u7f6e\u672c\u7a0b\u5e8f\u5141\u8bb8\u53d1\u9001\u77ed\u4fe1\u3002"
                );
                engine.dialogText.wrapLines(228, '|');
                engine.dialogLineCount = engine.dialogText.lineCount;
                engine.dialogScroll = 0;
                break;

            case 106:
                ChessCanvas3.stopMusic();

                if (engine.dialogText == null) {
                    engine.dialogText = new TextLines();
                }

                engine.dialogText.setSingleLine("\u60a8\u53ef\u4ee5\u5c1d\u8bd5\u6311\u6218\u4e00\u4e0b\u5176\u4ed6\u6a21\u5f0f\u3002"
                );
                // This dialog uses '/' as the break character, so any '|' in its text is not
                // treated as a line break.
                engine.dialogText.wrapLines(228, '/');
                engine.dialogLineCount = engine.dialogText.lineCount;
                engine.dialogScroll = 0;
                break;

            case 49:
                setPendingState(50, true);
                break;

            case 50:
                awaitingInput = false;
                captureCount = 0;

                if (!ChessCanvas.registered) {
                    if (ChessCanvas.mode == 1) {
                        frameCounter2++;

                        // frameCounter2 is an int and is only incremented by one, so this check is
                        // reached only when it reaches Integer.MAX_VALUE, which is 2147483647. One
                        // more increment after that wraps it to a negative value.
                        if (frameCounter2 >= 2147483647) {
                            engine.showMessage("\u201c\u6bb5\u4f4d\u8ba4\u8bc1\u201d\u7684\u4f53\u9a8c\u6682\u65f6\u544a\u4e00\u6bb5\u843d\uff0c\u63a5\u4e0b\u6765\u5c06\u5e26\u4f60\u8fdb\u5165\u66f4\u52a0\u7cbe\u5f69\u7684\u201c\u6b8b\u5c40\u6a21\u5f0f\u201d\u3002",
                                    -1);
                        }
                    }
                }

                // The one-time tips run only on the step from state 49 to 50 and only while dirty
                // is false. nextGameId is static and goes up once per such entry, so each case
                // fires on its own count: 0, 1, 3, 5 or 7. Other counts show nothing.
                if (lastSelected == 49 && (!dirty)) {
                    switch (nextGameId) {
                        case 0:
                            if (ChessCanvas.mode == 2 && !ChessCanvas.registered) {
                                engine.showMessage(
                                        "\u60a8\u53ef\u4ee5\u4f7f\u7528\u5929\u4e66\u67e5\u770b\u89e3\u6cd5\u30021\u4e2a\u68cb\u8c31\u53ef\u5f00\u542f1\u4e2a\u6b8b\u5c40\u89e3\u6cd5\uff0c\u60a8\u53ef\u968f\u65f6\u67e5\u770b\u4f7f\u7528\u8fc7\u68cb\u8c31\u7684\u6b8b\u5c40\u89e3\u6cd5\uff0c\u4e14\u4e0d\u518d\u6d88\u8017\u68cb\u8c31\u54e6\uff01",
                                        -1);
                            }
                            break;

                        case 1:
                            // A sharedBuffer slot at 0 means the tip has not been shown yet. The
                            // slot is set and the record written only when registered, so
                            // unregistered players see the tip again on each matching count.
                            if (sharedBuffer[0] == 0 && ChessCanvas.mode != 2) {
                                engine.showMessage("\u63093\u53ef\u4f7f\u7528\u7535\u8111\u8350\u5b50", -1);

                                if (ChessCanvas.registered) {
                                    sharedBuffer[0] = 1;
                                }

                                if (ChessCanvas.registered) {
                                    // The third argument picks which flag in the record is
                                    // written. It matches the sharedBuffer slot set just above.
                                    ChessCanvas3.writeRecord(0x00000001, 0x00008A01, 0);
                                    ChessCanvas3.saveRecords();
                                }
                            }
                            break;

                        case 3:
                            if (sharedBuffer[1] == 0) {
                                engine.showMessage("\u63091\u952e\u53ef\u6094\u68cb\u54e6", -1);

                                if (ChessCanvas.registered) {
                                    sharedBuffer[1] = 1;
                                }

                                if (ChessCanvas.registered) {
                                    ChessCanvas3.writeRecord(0x00000001, 0x00008A01, 1);
                                    ChessCanvas3.saveRecords();
                                }
                            }
                            break;

                        case 5:
                            if (sharedBuffer[2] == 0) {
                                engine.showMessage("\u6e38\u620f\u8bbe\u7f6e\u4e2d\u4e09\u79cd\u4e3b\u9898\u968f\u4f60\u6362", -1);

                                if (ChessCanvas.registered) {
                                    sharedBuffer[2] = 1;
                                }

                                if (ChessCanvas.registered) {
                                    ChessCanvas3.writeRecord(0x00000001, 0x00008A01, 2);
                                    ChessCanvas3.saveRecords();
                                }
                            }
                            break;

                        case 7:
                            if (sharedBuffer[3] == 0) {
                                engine.showMessage("\u66f4\u591a\u529f\u80fd\u8bf7\u6309\u53f3\u8f6f\u952e", -1);

                                if (ChessCanvas.registered) {
                                    // This tip checks slot 3 but sets slot 2 and writes record
                                    // index 2, so slot 3 stays 0 after the tip is shown.
                                    sharedBuffer[2] = 1;
                                }

                                if (ChessCanvas.registered) {
                                    ChessCanvas3.writeRecord(0x00000001, 0x00008A01, 2);
                                    ChessCanvas3.saveRecords();
                                }
                            }
                            break;
                    }

                    nextGameId++;
                }

                break;

            case 52:
                handleResult(0);
                break;

            case 51:
                startMove(0);
                break;

            case 71:
                awaitingInput = false;
                dragY = 0;
                MenuScreen.startLoading(1);
                break;

            case 70:
                blinking = true;

                // If checkPieceCounts finds a finished game, it has already queued state 2 or 101,
                // and recordMove must not run. Otherwise the result of recordMove picks state 2 or
                // 71.
                if (checkPieceCounts()) {
                    break;
                }

                setPendingState(recordMove(-1) ? 2 : 71, true);
                break;

            case 60:
                flipped = true;
                dataDirty = !dataDirty;
                setPendingState(61, true);
                break;

            case 61:
                awaitingInput = false;
                flipped = true;
                dragY = 0;
                MenuScreen.startLoading(1);
                break;

            case 62:
                dirty2 = true;
                startMove(0);
                break;

            case 74:
                initMovePath(1);
                break;

            case 75:
                dataDirty = !dataDirty;
                initMovePath(0);
                break;

            case 76:
                // Restore the 256-byte saved board into the working copy before reloading the
                // level moves for offsetY2. boardBackup and boardCopy must each hold at least 256
                // bytes.
                System.arraycopy(boardBackup, 0, boardCopy, 0, 256);
                hintFrom = hintTo = -1;
                gameMode = false;
                boardLeft = -1;
                moves = loadLevelData(offsetY2);
                break;

            case 72:
                startMove(1);
                break;

            case 73:
                handleResult(1);
                break;

            case 90:
                engine.showConfirm("\u518d\u6765\u4e00\u5c40\uff1f", true);
                break;

            case 91:
                engine.showConfirm("\u662f\u5426\u91cd\u8bd5\uff1f", true);
                break;

            case 92:
                engine.showNotice("\u60a8\u53ef\u4ee5\u4f7f\u7528\u5929\u4e66\u67e5\u770b\u89e3\u6cd5", -1);
                break;

            case 101:
                // Entering state 101 sets the same timeout and smsPending flag as setPendingState
                // does when queuing 101, so entering it from either path leaves them equal.
                ChessCanvas3.timeout = 268435455;

                ChessCanvas.smsPending = true;

                if (engine.dialogText == null) {
                    engine.dialogText = new TextLines();
                }

                // The prompt text is chosen by purchaseType. For type 1, the part that counts
                // remaining sends, 2 - sentCount, is used only when singleMessage is false. Any
                // purchaseType other than 1, 2 or 3 leaves the earlier dialog text in place.
                switch (ChessCanvas.purchaseType) {
                    case 1:
                        engine.dialogText.setSingleLine("\u5f00\u542f\u5168\u90e8\u6a21\u5f0f\uff0c\u53ea\u97004\u5143\uff0c\u9700\u53d1\u9001" +
                                (ChessCanvas.singleMessage ? 1 : 2) + "\u6761\u77ed\u4fe1\uff0c" +
                                (ChessCanvas.singleMessage ? 4 : 2) + "\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09" +

                                (ChessCanvas.singleMessage ? "\u3002" :
                                        (
                                                "\uff0c\u60a8\u5df2\u6210\u529f\u53d1\u9001" +
                                                        ChessCanvas.sentCount +
                                                        "\u6761\uff0c\u8fd8\u9700\u53d1\u9001" +
                                                        (2 - ChessCanvas.sentCount) + "\u6761\u77ed\u4fe1" +
                                                        ("" + "\u3002")
                                        ))
                        );

                        break;

                    case 2:
                        engine.dialogText.setSingleLine("\u60a8\u7684\u201c\u68cb\u8c31\u201d\u5df2\u7528\u5149\uff0c\u4f7f\u7528\u201c\u68cb\u8c31\u201d\u53ef\u4ee5\u67e5\u770b\u6b8b\u5c40\u89e3\u6cd5\u54e6\uff0c\u8d2d\u4e7010\u4e2a\u201c\u68cb\u8c31\u201d\uff0c\u53ea\u97002\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002");
                        break;

                    case 3:
                        engine.dialogText.setSingleLine("\u60a8\u7684\u5929\u4e66\u5c1a\u672a\u89e3\u5c01\uff0c\u60f3\u8981\u4f7f\u7528\u6094\u68cb\u3001\u8350\u5b50\u3001\u70b8\u5b50\u548c\u6362\u5b50\u8fd9\u56db\u79cd\u5f3a\u5927\u79d8\u7c4d\u5417\uff0c\u53ea\u97002\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002"
                        );
                        break;
                }

                ChessCanvas3.stopMusic();
                engine.dialogText.wrapLines(228, '|');
                engine.dialogLineCount = engine.dialogText.lineCount;
                engine.dialogScroll = 0;
                break;

            case 104:
                ChessCanvas3.stopMusic();
                ChessCanvas.smsPending = true;

                if (engine.dialogText == null) {
                    engine.dialogText = new TextLines();
                }

                engine.dialogText.setSingleLine(
                        ((ChessCanvas.purchaseType == 1) ?
                                "|\u606d\u559c\u60a8\uff0c\u8d2d\u4e70\u6210\u529f\uff01\u6240\u6709\u6a21\u5f0f\u5df2\u5168\u90e8\u5f00\u901a\uff0c\u5e76\u83b7\u8d603\u4e2a\u201c\u68cb\u8c31\u201d\u3002" : ((ChessCanvas.purchaseType ==
                                        2) ?
                                "\u606d\u559c\u60a8\uff0c\u8d2d\u4e70\u6210\u529f\uff01\u5df2\u83b7\u5f9710\u4e2a\u68cb\u8c31\u3002|\u6e29\u99a8\u63d0\u793a: 1\u4e2a\u68cb\u8c31\u53ef\u5f00\u542f1\u4e2a\u6b8b\u5c40\u7684\u89e3\u6cd5,\u60a8\u53ef\u968f\u65f6\u67e5\u770b\u5df2\u4f7f\u7528\u8fc7\u68cb\u8c31\u7684\u6b8b\u5c40\u89e3\u6cd5\uff0c\u4e14\u4e0d\u518d\u6d88\u8017\u68cb\u8c31\u54e6\uff01"

                                :

                                "\u606d\u559c\u60a8\uff0c\u8d2d\u4e70\u6210\u529f\uff01\u60a8\u5df2\u89e3\u9501\u6094\u68cb\u3001\u8350\u5b50\u3001\u70b8\u5b50\u548c\u6362\u5b50\u529f\u80fd\u3002"))
                );
                engine.dialogText.wrapLines(228, '|');
                engine.dialogLineCount = engine.dialogText.lineCount;
                engine.dialogScroll = 0;
                break;
        }
    }

    /**
     * Counts cells holding the values 8 and 16 and records whether each value is present. Fewer
     * than two such cells ends the game: lastKey is set to 1 or 0, and state 101 or 2 is queued.
     * Returns true only in that case.
     */
    private boolean checkPieceCounts() {
        int enemyCount = 0;
        int friendlyCount = 0;
        int total = 0;

        for (int i = 0; i < boardState.length; i++) {
            if (boardState[i] == 8) {
                total++;
                enemyCount = 1;
            }

            if (boardState[i] == 16) {
                total++;
                friendlyCount = 1;
            }
        }

        // Which side loses depends on dataDirty. When it is false, the remaining 16 piece means
        // lastKey 1. When it is true, the remaining 8 piece means lastKey 1. If both are gone,
        // lastKey is 0.
        if (total < 2) {
            if (!dataDirty) {
                if (friendlyCount == 1) {
                    lastKey = 1;

                    // Unregistered players in mode 1 are sent to the type 1 purchase prompt, state
                    // 101, instead of the result screen, state 2.
                    if (!ChessCanvas.registered && (ChessCanvas.mode == 1)) {
                        ChessCanvas.purchaseType = 1;

                        setPendingState(101, true);
                    } else {
                        setPendingState(2, true);
                    }
                } else {
                    lastKey = 0;

                    if (!ChessCanvas.registered && (ChessCanvas.mode == 1)) {
                        ChessCanvas.purchaseType = 1;

                        setPendingState(101, true);
                    } else {
                        setPendingState(2, true);
                    }
                }
            } else {
                if (enemyCount == 1) {
                    lastKey = 1;

                    if (!ChessCanvas.registered && (ChessCanvas.mode == 1)) {
                        ChessCanvas.purchaseType = 1;

                        setPendingState(101, true);
                    } else {
                        setPendingState(2, true);
                    }
                } else {
                    lastKey = 0;

                    if (!ChessCanvas.registered && (ChessCanvas.mode == 1)) {
                        ChessCanvas.purchaseType = 1;

                        setPendingState(101, true);
                    } else {
                        setPendingState(2, true);
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Sets up the animation from the current move's from-cell to a fixed point off the board. Mode
     * 0 uses (120, 330) and mode 1 uses (120, -10). Any other mode aims at (0, 0).
     */
    private void initMovePath(int mode) {
        int targetX = 0;
        int targetY = 0;

        switch (mode) {
            case 0:
                targetX = 120;
                targetY = 330;
                break;

            case 1:
                targetX = 120;
                targetY = -10;
                break;
        }

        activeCell = Board.moveFrom(pathLength);

        int packed = cellScreenPos(activeCell);

        // cellScreenPos packs x in the low 16 bits and y in the high bits. The arithmetic shift
        // keeps a negative y's sign, while the mask always gives a non-negative x.
        moveX = packed & 0xFFFF;
        moveY = packed >> 16;

        // The duration is the larger distance along x or y, in whole cells. For example, a move of
        // 90 by 20 pixels with cellSize 30 gives max(3, 0) = 3 steps. cellSize must not be zero.
        animDuration = Math.max(Math.abs(moveX - targetX) / cellSize,
                Math.abs(moveY - targetY) / cellSize);

        // A distance shorter than one cell divides down to 0. The duration is forced to at least 1
        // so the animation always takes a step and never divides by zero.
        if (animDuration <= 0) {
            animDuration = 1;
        }

        animStep2 = 0;
    }

    /**
     * kind 1 continues to state 49 and kind 0 to state 70. Those states are queued only when there
     * is no check and no pending input; otherwise a sound plays and replyStep is set to 1.
     */
    private void handleResult(int kind) {
        int nextState = (kind == 1) ? 49 : 70;

        if (board.isCheck()) {
            playSound(kind, 0);
            replyStep = 1;
        } else if (awaitingInput) {
            playSound(kind, 1);
            replyStep = 1;
        } else {
            setPendingState(nextState, true);
        }

        animStep = 0;
    }

    /**
     * kind is unused here. variant 0 plays the alert sound and any other value plays the move
     * sound.
     */
    private void playSound(int kind, int variant) {
        ChessCanvas3.playSound((variant == 0) ? ChessCanvas.alertSound : ChessCanvas.moveSound, false);
    }

    private void startMove(int kind) {
        allowHighlight = false;

        // With pathLength 0 there is no move, so only allowHighlight changes and the animation
        // fields keep their old values.
        if (pathLength > 0) {
            // Mode 1 counts each move per cell at activeIndex. Other modes keep running totals
            // instead: kind 0 adds to lossTotal and kind 1 adds to normalFrame. Kinds other than 0
            // and 1 count nothing.
            if (kind == 0) {
                if (ChessCanvas.mode == 1) {
                    cellScores[activeIndex]++;
                } else {
                    lossTotal++;
                }
            } else if (kind == 1) {
                if (ChessCanvas.mode == 1) {
                    cellCounts[activeIndex]++;
                } else {
                    normalFrame++;
                }
            }

            activeCell = Board.moveFrom(pathLength);
            sourceIndex = Board.moveTo(pathLength);

            int packedFrom = cellPackedPos(activeCell);
            int packedTo = cellPackedPos(sourceIndex);

            // The from and to hint cells are saved only for kind 1, so the move shown is the one
            // reached through state 72.
            if (kind == 1) {
                hintFrom = packedFrom;
                hintTo = packedTo;
            }

            int fromScreen = cellScreenPos(activeCell);

            fromX = fromScreen & 0xFFFF;
            fromY = fromScreen >> 16;

            int toScreen = cellScreenPos(sourceIndex);

            toX = toScreen & 0xFFFF;
            toY = toScreen >> 16;

            animDuration = Math.max(Math.abs(toX - fromX) / cellSize, Math.abs(toY - fromY) / cellSize);

            if (animDuration <= 0) {
                animDuration = 1;
            }

            animStep2 = 0;
        }
    }

    public final void requestState(int nextState) {
        setPendingState(nextState, true);
    }

    /**
     * This only queues the state; processState applies it later. visible false makes that next
     * switch skip the exit and entry actions.
     */
    private void setPendingState(int pendingState, boolean visible) {
        if (pendingState == 101) {
            ChessCanvas3.timeout = 268435455;

            ChessCanvas.smsPending = true;
        }

        this.boardVisible = visible;
        selected = pendingState;
    }

    /**
     * Picks the follow-up state after a game by mode. Mode 0 offers a rematch. Mode 1 applies a
     * rating change and then goes to the result or purchase screen. Mode 2 records the level
     * outcome and changes screens, or shows the hint notice.
     */
    private void dispatchMode() {
        switch (ChessCanvas.mode) {
            case 0:
                setPendingState(90, true);
                break;
            case 1:
                int base = 10;

                // dialogLines selects the base weight: 0 gives 10, 1 gives 11, 2 gives 14 and 3
                // gives 16. Any other value keeps 10.
                switch (dialogLines) {
                    case 0:
                        base = 10;
                        break;

                    case 1:
                        base = 11;
                        break;

                    case 2:
                        base = 14;
                        break;

                    case 3:
                        base = 16;
                        break;
                }

                int delta = 0;

                switch (lastKey) {
                    case 0:
                    case 2:
                        delta = 10;
                        break;

                    case 1:
                    case 3:
                        delta = -10;
                        break;

                    case 4:
                    case 5:
                        delta = 5;
                        break;
                }

                int factor;

                // The factor falls as points rise: 32 below 2000, 24 below 2400, 16 below 2800,
                // and 8 from 2800 up.
                if (points < 2000) {
                    factor = 32;
                } else if (points < 2400) {
                    factor = 24;
                } else if (points < 2800) {
                    factor = 16;
                } else {
                    factor = 8;
                }

                // The bonus is factor times base times delta, divided by 100, with integer
                // division truncating toward zero. For example, 32 × 16 × 10 / 100 = 51, and 8 ×
                // 10 × -10 / 100 = -8.
                bonusScore = factor * base * delta / 100;

                if (!ChessCanvas.registered) {
                    ChessCanvas.purchaseType = 1;
                    setPendingState(101, true);
                } else {
                    setPendingState(3, true);
                }

                break;

            case 2:
                switch (lastKey) {
                    case 0:
                    case 2:
                        // bestScore chooses which cell is checked and which screen opens next.
                        // Values 0 and 2 have no other effect here.
                        switch (bestScore) {
                            case 0:
                                checkCell(0,
                                        currentPage - 1,
                                        offsetY2);
                                break;

                            case 1:
                                checkCell(0,
                                        chapterCursor - 1, gridCursor + 10);
                                break;

                            case 2:
                                checkCell(1, -1, 0);
                                break;
                        }

                        switch (bestScore) {
                            case 0:
                                paused = true;
                                ChessCanvas.switchScreen(12, false);

                                ChessCanvas3.playMusic(ChessCanvas.levelMusic);
                                break;

                            case 1:
                                paused = true;
                                ChessCanvas.switchScreen(15, false);
                                break;

                            case 2:
                                paused = true;
                                ChessCanvas.switchScreen(14, false);
                                break;
                        }

                        break;

                    case 1:
                    case 3:
                        paused = false;
                        setPendingState(92, true);
                        break;
                }
                break;
        }
    }
}
