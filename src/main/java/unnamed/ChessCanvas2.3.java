package unnamed;
import javax.microedition.lcdui.Image;

public final class ChessCanvas2 implements Screen {

    private Image highlightRight;

    public ChessCanvas engine;

    PaletteImage menu2 = new PaletteImage(this);
    private Board board;

    public int state;

    private static int stateTimer = 0;

    private boolean awaitingInput;

    private boolean canMove;
    private boolean animating = false;

    private boolean canMakeMove;
    private boolean blinking;
    private boolean busy = false;

    public boolean changed;
    public boolean dirty;

    private boolean roundEnded;
    private boolean moveRecorded;
    private boolean moveReady;

    private byte[] boardData;
    private boolean[] cellSelected;
    private int[] cellScores;
    private int[] cellCounts;
    private boolean[] cellVisited;
    private int[] bombsLeft;

    private int cursorIndex;
    private int cursorDirection;

    private int cursorRow;
    private int cursorCol;

    private int captureCount;
    public int moveNumber;

    private int activeCell;
    private int activeIndex;
    public int selectedCell = -1;

    private int dirX;
    private int dirY;

    private int boardLeft3;
    private int boardTop3;

    private int pathLength;

    private int menuCount;

    public int pendingPoints;
    private int animStep;
    private int dragX;

    private int animLength;
    private int bonusScore;
    private int totalMoves;

    private int[] moveHistory;

    public Panel panel;

    public static int[] sharedBuffer;

    public static int maskHigh = 65535;


    public final void handleKey() {

        // 268435455 marks "no key". While the engine is paused, any real key only dismisses the
        // toast and never reaches the per-state handling below.
        if (Device.keyCode != 268435455 && engine.paused) {
            // stateTimer is an int, so this test only holds when it equals Integer.MAX_VALUE.
            if (stateTimer >= Integer.MAX_VALUE && !ChessCanvas.saved && ChessCanvas.gameMode == 1) {
                ChessCanvas.promptType = 1;
                changeState(101, true);
            }

            engine.hideToast();
            return;

        }

        switch (state) {
            case 2:
                switch (Device.keyCode) {

                    case -5:
                    case 53:
                    case 36866:
                        ChessCanvas.playSound("press");
                        engine.hideToast();
                        dispatchMode();
                        return;

                }
                break;

            case 3:

                switch (Device.keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // The slot is only cleared when bonusScore is zero; otherwise the key is
                        // taken and nothing changes.
                        if (bonusScore == 0) {
                            // Each slot owns a 256-byte block of boardData starting at activeIndex
                            // << 8; for slot 2 that is indices 512 to 767. Clearing must stay
                            // inside that block so neighbouring slots are untouched.
                            for (int jj = activeIndex << 8; jj < (activeIndex << 8) + 256; jj++) {
                                boardData[jj] = 0;
                            }
                            cellCounts[activeIndex] = 0;
                            cellScores[activeIndex] = 0;
                            cellVisited[activeIndex] = false;
                            cellSelected[activeIndex] = false;

                            // The cleared slot is saved before the branch below, so it is stored
                            // even when the flow turns to the prompt in state 101 instead of
                            // screen 10.
                            saveData();

                            // The flag is flipped twice, so awaitingInput ends with its value from
                            // before this step, and cellSelected[activeIndex] ends with that same
                            // value rather than the false written above.
                            awaitingInput = !awaitingInput;
                            cellSelected[activeIndex] = awaitingInput;
                            awaitingInput = !awaitingInput;
                            cellSelected[activeIndex] = awaitingInput;
                            if (!ChessCanvas.saved) {
                                ChessCanvas.promptType = 1;
                                changeState(101, true);
                            } else {
                                saveData();
                                ChessCanvas.setScreen(10);
                            }
                        }
                        return;

                }
                break;

            case 50:

                // State 50 repeats the paused-key check with its own outcome: it goes to screen 12
                // instead of the prompt state.
                if (Device.keyCode != 268435455 && engine.paused) {
                    if (stateTimer >= Integer.MAX_VALUE && !ChessCanvas.saved && ChessCanvas.gameMode == 1) {
                        ChessCanvas.setScreen(12);
                    }
                    engine.hideToast();
                } else {

                    switch (Device.keyCode) {

                        case -7:
                            ChessCanvas.playSound("press");
                            // When dirty is set, soft key -7 still plays the press sound but does
                            // not leave state 50.
                            if (dirty) {
                                return;
                            }
                            changeState(7, true);
                            break;

                        case -6:
                            ChessCanvas.playSound("press");
                            changeState(6, true);
                            break;

                        case -5:
                        case 53:
                            ChessCanvas.playSound("press");
                            onCellTapped();
                            break;
                        case 49:

                            // Keys 1, 3, 7 and 9 each need a nonzero count in bombsLeft at index 1
                            // to 4; with a zero count the key is ignored.
                            if (bombsLeft[1] != 0) {

                                // A game that is saved but not loaded asks first through prompt
                                // type 3 before any of these actions run.
                                if (ChessCanvas.saved && !ChessCanvas.loaded) {
                                    ChessCanvas.promptType = 3;
                                    changeState(101, true);
                                } else {
                                    if (ChessCanvas.gameMode == 0 || ChessCanvas.gameMode == 2 || ChessCanvas.gameMode == 1) {
                                        if (canMakeMove) {
                                            // Undo only runs while canMakeMove is set. Re-entering
                                            // state 50 afterwards resets that state with the new
                                            // position.
                                            undoMove();
                                            changeState(50, true);
                                            Device.playClip(ChessCanvas.sfxOk, false);
                                        } else {
                                            engine.showTimedMessage("现在不能悔棋！", 10);
                                            Device.playClip(ChessCanvas.sfxError, false);
                                        }
                                    }
                                }
                            }

                            break;
                        case 51:

                            if (bombsLeft[2] != 0) {

                                if (ChessCanvas.saved && !ChessCanvas.loaded) {
                                    ChessCanvas.promptType = 3;
                                    changeState(101, true);
                                } else {
                                    if (ChessCanvas.gameMode == 0 || ChessCanvas.gameMode == 2 || ChessCanvas.gameMode == 1) {
                                        changeState(60, true);
                                    }
                                }
                            }

                            break;
                        case 55:

                            if (bombsLeft[3] != 0) {
                                if (ChessCanvas.saved && !ChessCanvas.loaded) {
                                    ChessCanvas.promptType = 3;
                                    changeState(101, true);
                                } else {
                                    changeState(10, true);
                                    if (canMove) {
                                        engine.showTimedMessage("请选择要炸掉的棋子！", 15);
                                    }
                                }
                            }
                            break;
                        case 57:
                            if (bombsLeft[4] != 0) {
                                if (ChessCanvas.saved && !ChessCanvas.loaded) {
                                    ChessCanvas.promptType = 3;
                                    changeState(101, true);
                                } else {
                                    changeState(9, true);
                                }
                            }
                            break;
                    }

                    // Direction keys are checked after the action keys on every pass through state
                    // 50, so a key such as 5 can also count as a touch code below.
                    handleDirectionKeys();

                }
                break;
        }
    }


    private void handleDirectionKeys() {
        int key = Device.keyCode;
        // After more than four repeats the held key is taken from pendingKey instead of the
        // current key code.
        if (Device.keyRepeatCount > 4) {
            key = Device.pendingKey;
        }

        switch (key) {

            case -4:
            case 54:
                // The cursor only moves while cursorDirection is negative, so one step is taken
                // until something resets the direction. Columns wrap over 9 and rows over 10; for
                // example col 8 moving right becomes (9 + 9) % 9 = 0.
                if (cursorDirection < 0) {
                    cursorDirection = 0;
                    cursorCol = ((cursorCol + 1) + 9) % 9;
                    cursorRow = (((cursorRow + 0) + 10) % 10);

                }
                menuCount = 0;
                break;

            case -3:
            case 52:
                if (cursorDirection < 0) {
                    cursorDirection = 2;
                    cursorCol = ((cursorCol - 1) + 9) % 9;
                    cursorRow = (((cursorRow + 0) + 10) % 10);

                }
                menuCount = 0;
                break;

            case -2:
            case 56:
                if (cursorDirection < 0) {
                    cursorDirection = 1;
                    cursorCol = ((cursorCol + 0) + 9) % 9;
                    cursorRow = (((cursorRow + 1) + 10) % 10);

                }
                menuCount = 0;
                break;

            case -1:
            case 50:
                if (cursorDirection < 0) {
                    cursorDirection = 3;
                    cursorCol = ((cursorCol + 0) + 9) % 9;
                    cursorRow = (((cursorRow - 1) + 10) % 10);

                }
                menuCount = 0;
                break;
        }


        // a touch on the board arrives as 4096 + row * 9 + col
        if ((Device.keyCode) >= 4096 && (Device.keyCode) <= (4096 + 256)) {
            // With the offset removed, 4096 + 40 gives row 40 / 9 = 4 and col 40 % 9 = 4. The
            // upper bound allows offsets up to 256, which is more than 90 cells, so a large offset
            // gives a row past 9.
            int kkRow = (Device.keyCode - 4096);
            cursorRow = kkRow / 9;
            cursorCol = kkRow % 9;
            // In state 10, the bomb-target state, a touch only moves the cursor and does not pick
            // the cell.
            if (state != 10) {
                onCellTapped();
            }
        }
    }

    private void handleRestartMenu() {
        ChessCanvas.playSound("press");
        switch (cursorIndex) {
            case 0:
                changeState(50, true);
                break;

            case 1:
                // dragX records which confirmation is pending: 4 is restart, 3 and 1 are leave, 31
                // and 32 are used by the difficulty menu. The answer to the confirmation dialog is
                // handled by this code.
                dragX = 4;
                engine.playEffect("重新开局，继续？", false);
                break;

            case 2:
                ChessCanvas.setScreen(18);
                break;
            case 3:
                ChessCanvas.setScreen(8);
                break;

            case 4:
                ChessCanvas.setScreen(3);
                break;
            case 5:
                dragX = 3;
                // A dirty game reports status 6 and goes straight to screen 2 without asking.
                if (dirty) {
                    menu2.sendStatus(6);
                    ChessCanvas.setScreen(2);
                } else {
                    engine.playEffect("不保存，继续？", false);
                }
                break;
            case 6:
                engine.overlay.show(1);
                System.out.println("联网挑战");
                break;
        }
    }

    private void handleExitMenu() {
        ChessCanvas.playSound("press");
        switch (cursorIndex) {
            case 0:
                changeState(50, true);
                break;

            case 1:
                dragX = 4;
                engine.playEffect("重新开局，继续？", false);
                break;

            case 2:
                ChessCanvas.setScreen(18);
                break;

            case 3:
                ChessCanvas.setScreen(8);
                break;

            case 4:
                ChessCanvas.setScreen(3);
                break;

            case 5:
                dragX = 1;
                if (!ChessCanvas.saved) {
                    engine.playEffect("退出游戏？", false);
                } else {
                    engine.playEffect("已保存，继续？", false);
                }
                break;
            case 6:
                engine.overlay.show(1);
                System.out.println("联网挑战");
                break;
        }
    }

    private void handleDifficultyMenu() {
        ChessCanvas.playSound("press");
        switch (cursorIndex) {
            case 0:
                changeState(50, true);
                break;

            case 1:
                dragX = 31;
                engine.playEffect("重新开始，继续？", false);
                break;

            case 2:
                engine.showMessage("残局模式下不能调节难度!");
                break;

            case 3:
                ChessCanvas.setScreen(8);
                break;

            case 4:
                changeState(50, true);
                ChessCanvas.setScreen(3);
                break;

            case 5:
                dragX = 32;
                engine.playEffect("不保存，继续？", false);
                break;

            case 6:
                engine.overlay.show(1);
                System.out.println("联网挑战");
                break;
        }
    }

    public final void onAnimationStep() {
        int kk3 = 0;
        switch (state) {

            case 61:
                // Both search states wait until MenuScreen.isLoading() returns true and only then
                // search once; on other frames they do nothing.
                if (!MenuScreen.isLoading()) {
                    return;
                }
                board.search(pathLength);
                // A drawn board sets roundEnded and is reset before the result is evaluated.
                if (board.isDraw()) {
                    roundEnded = true;
                    board.reset();
                }
                activeCell = Board.evaluate(pathLength);
                captureCount = activeCell;
                moveReady = false;
                // A positive evaluation marks a move ready and moves on to state 75; otherwise the
                // state stays 61.
                if (captureCount > 0) {
                    moveReady = true;
                    changeState(75, true);
                }
                return;


            case 71:

                if (!MenuScreen.isLoading()) {
                    return;
                }
                board.search(pathLength);
                // The result code is 7 for a win, 5 for a draw and 3 otherwise. It is worked out
                // before any reset, because the draw check below may reset the board.
                if (board.isWin()) {
                    kk3 = 7;
                } else {
                    if (board.isDraw()) {
                        kk3 = 5;
                    } else {
                        kk3 = 3;
                    }
                }
                if (board.isDraw()) {
                    roundEnded = true;
                    board.reset();
                }
                moveRecorded = recordMove(kk3);
                // The game only goes to state 2 when the move was recorded and state 61 had marked
                // a move ready; otherwise it falls to state 74.
                if (moveRecorded && moveReady) {
                    startMove(1);
                    changeState(2, true);
                } else {
                    changeState(74, true);
                    return;
                }
                return;

        }
    }
}
