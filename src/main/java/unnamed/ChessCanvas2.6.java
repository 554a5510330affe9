package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 主要的游戏画布类，负责处理游戏界面和逻辑
public final class ChessCanvas2 implements Screen {

    public int state;   // 当前状态
    public int lastState = -1;
    private static int frameTick = 0;
    public ChessCanvas canvas;  // 主画布
    public boolean visible = true;
    public boolean active = true;
    Ticker ticker = new Ticker(this);
    public boolean dirty;
    public boolean changed;
    private boolean redrawAll = true;
    private boolean busy = false;
    private static int animStep = 0;
    private int offsetX;
    private int offsetY;
    private boolean paused;
    private byte[] puzzleStart;  // 残局初始局面
    private int menuIndex;
    private int menuTop;
    private int menuCount;
    private int menuOffset;
    private Image backgroundImage;
    private Image frameImage;
    private int textX;
    private int textY;
    private int selectionMode;
    private int hintCount;
    private int[] particleX;
    private int[] particleY;
    private int[] particleType;
    private int[] particleDir;
    private int[] particleStartX;
    private int particleRows;
    private int particleTick;
    private int transitionFrame;   // 过场动画帧数
    private int transitionPhase;   // 过场动画每段长度
    private int transitionOffset;
    private int transitionAlpha;
    private int transitionStep;
    public Menu menu;
    public boolean menuShown;
    private int puzzleSource;
    private int chapterScroll;
    private int cursorFrame;
    private int blinkFrame;
    private boolean pieceCaptured;
    private boolean showHint;
    private boolean humanTurn;
    private boolean thinking;
    private boolean moved;
    private boolean canUndo;
    private boolean needRedraw;
    private boolean playerMoved;
    private boolean chapterSelected;
    private boolean flipped;   // 棋盘是否翻转
    private boolean keepState;
    private int messageTimer;
    private int messageY;
    private int lastMoveIndex;
    private int checkFrame;
    private int checkTimer;
    private int winFrame;
    private int cursorPixelX;
    private int cursorPixelY;
    private int targetPixelX;
    private int targetPixelY;
    private int slideX;
    private int slideY;
    private int slideStepX;
    private int slideStepY;
    private int slideFrame;
    private int cursorX;   // 光标所在格
    private int cursorY;
    private int selectedSquare;  // 选中的棋子位置
    private int currentMove;
    private byte gameResult;     // 对局结果
    private int resultTimer;
    private int resultFrame;
    private int cellSize;        // 棋盘格子大小
    private int screenWidth;
    private int screenHeight;
    private int boardImageX;
    private int bannerX;
    private int bannerY;
    private int bannerFrame;
    private int bannerTimer;
    private int bannerSpeed;
    private int listTop;
    private int listCursor;
    private int gridTop;
    private int gridCursor;
    private int selectedChapter;
    private int openingIndex;    // 开局局面编号
    private int undoCount;
    private int hintFrame;
    private int slot;            // 存档位置
    private int puzzleChapter;
    private int puzzleNumber;
    private int endgameIndex;
    private int endgameChapter;
    private boolean[] achievements;
    private boolean[] puzzleSolved;
    private boolean[] puzzleOpened;
    private boolean[] chapterComplete;
    private boolean[] bonusSolved;
    public static int availableLevel = 65535;
    public static int internalVersion = 65535;
    private byte[] displaySquares;
    private int[] chapterStates;
    private byte[] previousSquares;
    private byte[] currentSquares;
    private int lastFrom;
    private int lastTo;
    private Board board;        // 棋盘游戏逻辑
    private MoveStack engine;
    private static int thinkTime = 500;  // AI 思考时间
    private byte[] savedBoards;
    public int opponentStyle;
    public int level;
    private boolean[] slotFlipped;
    private int[] slotSteps;
    private int[] slotMoves;
    private int moveCount;
    private int stepCount;
    private boolean[] slotSaved;
    private static final int[] chapterOrder; // 章节顺序
    private static final int[] thinkTimes;
    private static int idleFrames;
    public static int[] openCards;

    // 返回格子的屏幕坐标，低 16 位与高 16 位各存一个分量
    private int cellPosition(int x, int y) {
        // Worked example at cellSize 26: cursor (7,7) gives low = 7*26 + 15 = 197 and high = 7*26
        // + 56 = 238, packed as 197 + (238 << 16).
        int low = 0 + y * cellSize + 11 + 4;
        int high = 2 + x * cellSize + 2 + 10 + 42;
        // In state 76 the x-derived half is moved 20 pixels to the left.
        if (state == 76) {
            high -= 20;
        }
        // Both parts must stay below 65536 and be non-negative, or the low half spills into the
        // high half when it is unpacked with & 0xffff and >> 16.
        return low + (high << 16);
    }

    private void initParticles(int column, int row) {
        particleTick = 0;
        particleRows = 6;
        particleX = new int[20 * particleRows];
        particleY = new int[20 * particleRows];
        particleType = new int[20 * particleRows];
        particleDir = new int[20 * particleRows];
        particleStartX = new int[20 * particleRows];
        transitionFrame = 0;
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < particleRows; j++) {
                particleType[i + j * 20] = ChessCanvas3.randomRange(0, particleRows - 1);
                particleX[i + j * 20] = 10 + i * 220 / 20;
                particleStartX[i + j * 20] = 10 + i * 220 / 20;
                // Particles with even and odd indices get opposite directions; the 20 columns are
                // spaced 11 pixels apart, starting at x = 10.
                particleDir[i + j * 20] = (i + j * 20) % 2 == 0 ? 1 : -1;
                particleY[i + j * 20] = 160;
            }
        }
    }

    private void drawTransition(Graphics tg) {
        // transitionStep is clamped to 0..2 because it picks one of three images (20..22 and
        // 26..28).
        if (transitionStep > 2) {
            transitionStep = 2;
        }
        if (transitionStep < 0) {
            transitionStep = 0;
        }
        // The transition runs in nine phases of transitionPhase frames each, split at multiples of
        // transitionPhase; after 9 * transitionPhase frames it draws nothing but keeps counting.
        if (transitionFrame < transitionPhase) {
            transitionOffset += 10;
        } else if (transitionFrame < 2 * transitionPhase) {
            ChessCanvas.fillAlpha(0, 0, 240, 320, 0, transitionAlpha);
            transitionAlpha += 10;
        } else if (transitionFrame < 3 * transitionPhase) {
            tg.drawImage(ChessCanvas.images.getImage(26 + transitionStep), transitionStep * 40, 80, 3);
            tg.drawImage(ChessCanvas.images.getImage(20 + transitionStep), 240 - transitionStep * 40, 240, 3);
            transitionStep++;
        } else if (transitionFrame < 4 * transitionPhase) {
            tg.drawImage(ChessCanvas.images.getImage(28), transitionStep * 40, 80, 3);
            tg.drawImage(ChessCanvas.images.getImage(22), 240 - transitionStep * 40, 240, 3);
        } else if (transitionFrame < 5 * transitionPhase) {
            transitionStep--;
            tg.drawImage(ChessCanvas.images.getImage(26 + transitionStep), transitionStep * 40, 80, 3);
            tg.drawImage(ChessCanvas.images.getImage(20 + transitionStep), 240 - transitionStep * 40, 240, 3);
        } else if (transitionFrame < 6 * transitionPhase) {
            transitionOffset -= 10;
            transitionAlpha -= 10;
            ChessCanvas.fillAlpha(0, 0, 240, 320, 0, transitionAlpha);
        } else if (transitionFrame < 7 * transitionPhase) {
            tg.drawImage(ChessCanvas.images.getImage(19), transitionStep * 40, 160, 3);
            tg.drawImage(ChessCanvas.images.getImage(25), 240 - transitionStep * 40, 160, 3);
            transitionStep++;
        } else if (transitionFrame < 8 * transitionPhase) {
            // During this phase the screen flashes white on every third frame.
            if (transitionFrame % 3 == 0) {
                tg.setColor(16777215);
                tg.fillRect(0, 0, 240, 320);
            }
            tg.drawImage(ChessCanvas.images.getImage(19), 70, 160, 3);
            tg.drawImage(ChessCanvas.images.getImage(25), 170, 160, 3);
            tg.drawImage(ChessCanvas.images.getImage(24), 120, 160, 3);
        } else if (transitionFrame < 9 * transitionPhase) {
            transitionStep--;
            tg.drawImage(ChessCanvas.images.getImage(19), transitionStep * 40, 160, 3);
            tg.drawImage(ChessCanvas.images.getImage(25), 240 - transitionStep * 40, 160, 3);
            tg.drawImage(ChessCanvas.images.getImage(24), 120, 160, 3);
        }
        transitionFrame++;
    }

    private void clearDisplayBoard() {
        for (int i = 0; i < 256; i++) {
            displaySquares[i] = 0;
        }
    }

    protected final void reset(boolean keepState, boolean autoStart) {
        animStep = 0;
        this.keepState = keepState;
        cursorFrame = 0;
        blinkFrame = 0;
        showHint = false;
        redrawAll = true;
        hintCount = 0;
        messageTimer = 0;
        messageY = 0;
        pieceCaptured = false;
        lastMoveIndex = -1;
        checkFrame = 0;
        checkTimer = 0;
        hintFrame = 0;
        winFrame = 0;
        targetPixelX = 0;
        cursorPixelX = 0;
        cursorPixelY = 0;
        targetPixelX = 0;
        targetPixelY = 0;
        slideX = 0;
        slideY = 0;
        slideStepX = 0;
        slideStepY = 0;
        slideFrame = 0;
        humanTurn = true;
        gameResult = -1;
        resultTimer = 0;
        resultFrame = 0;
        thinking = false;
        moved = false;
        bannerX = 0;
        bannerY = -20;
        bannerFrame = 0;
        bannerTimer = 0;
        bannerSpeed = 2;
        canUndo = false;
        playerMoved = false;
        undoCount = 0;
        lastFrom = -1;
        lastTo = -1;
        cursorX = 7;
        cursorY = 7;
        selectedSquare = 0;
        currentMove = 0;
        needRedraw = true;
        int packed = cellPosition(cursorX, cursorY);
        // The low 16 bits come from the y term and the high bits from the x term, so cursorPixelX
        // here holds the y-based value; keep this pairing in step with cellPosition.
        cursorPixelX = packed & 0xffff;
        cursorPixelY = packed >> 16;
        slotMoves[slot] = 0;
        slotSteps[slot] = 0;
        moveCount = 0;
        stepCount = 0;
        screenWidth = 240;
        screenHeight = 320;
        // 从资源 4 的 PNG 文件头读取图片宽度
        ResourceLoader loader = ChessCanvas.resources;
        int imageWidth;
        // If resource 4 does not exist the width is taken as 0, which centres a zero-width image,
        // so boardImageX becomes 120.
        if (4 >= loader.count) {
            imageWidth = 0;
        } else {
            int offset = loader.offsets[4];
            // Reads bytes 16..19 of resource 4 as a big-endian int; in a PNG file this is the IHDR
            // width field, so the resource must be a PNG for the value to mean anything.
            imageWidth = 0xff & loader.data[offset + 19] | (0xff & loader.data[offset + 18]) << 8
                    | (0xff & loader.data[offset + 17]) << 16 | (0xff & loader.data[offset + 16]) << 24;
        }
        boardImageX = (screenWidth - imageWidth) / 2;
        // Picks the largest cell that fits 9 columns and 10 rows, then snaps it down to a fixed
        // size; at 240x320 this gives min(26, 32) = 26, so cellSize is 26.
        cellSize = Math.min(screenWidth / 9, screenHeight / 10);
        if (cellSize >= 40) {
            cellSize = 40;
        } else if (cellSize >= 36) {
            cellSize = 36;
        } else if (cellSize >= 26) {
            cellSize = 26;
        } else if (cellSize >= 19) {
            cellSize = 19;
        } else {
            cellSize = 14;
        }
        switch (ChessCanvas.gameMode) {
            case 0:
                {
                    if (ChessCanvas.gameMode == 0) {
                        level = canvas.difficulty;
                        thinkTime = thinkTimes[level];
                        switch (canvas.openingType) {
                            case 0:
                                openingIndex = 4;
                                break;
                            case 1:
                                openingIndex = 0;
                                break;
                            case 2:
                                openingIndex = 3;
                                break;
                            default:
                                break;
                        }
                    }
                    flipped = canvas.playerSide == 1;
                    clearDisplayBoard();
                    // openingIndex 4 means the handicap set-up, while 0..3 index the fixed start
                    // positions; canvas.openingType values other than 0..2 keep the previous
                    // openingIndex.
                    if (openingIndex < 4) {
                        board.loadFen(Board.startPositions[openingIndex]);
                    } else {
                        // 按让子设置拼出开局局面
                        String left = "";
                        String right = "";
                        switch (canvas.handicap[0]) {
                            case 0:
                                left = "R";
                                right = "R";
                                break;
                            case 1:
                                left = "R";
                                right = "1";
                                break;
                            case 2:
                                left = "1";
                                right = "1";
                                break;
                            default:
                                break;
                        }
                        switch (canvas.handicap[1]) {
                            case 0:
                                left = new StringBuffer().append(left).append("N").toString();
                                right = new StringBuffer().append("N").append(right).toString();
                                break;
                            case 1:
                                left = new StringBuffer().append(left).append("1").toString();
                                right = new StringBuffer().append("N").append(right).toString();
                                break;
                            case 2:
                                left = new StringBuffer().append(left).append("1").toString();
                                right = new StringBuffer().append("1").append(right).toString();
                                break;
                            default:
                                break;
                        }
                        // The cannon row stays empty if handicap[2] is outside 0..2, and that
                        // leaves an empty rank field in the FEN.
                        String cannonRow = "";
                        switch (canvas.handicap[2]) {
                            case 0:
                                cannonRow = "1C5C1";
                                break;
                            case 1:
                                cannonRow = "1C7";
                                break;
                            case 2:
                                cannonRow = "9";
                                break;
                            default:
                                break;
                        }
                        StringBuffer buffer;
                        (buffer = new StringBuffer()).append("rnbakabnr/9/1c5c1/p1p1p1p1p1/9/9/P1P1P1P1P/");
                        buffer.append(cannonRow);
                        buffer.append("/9/");
                        // Two empty squares in a row must be written as "2", since FEN does not
                        // allow two adjacent digits; "11" is the only such case that can occur
                        // here.
                        if (left.equals("11")) {
                            left = "2";
                        }
                        buffer.append(left);
                        buffer.append("BAKAB");
                        if (right.equals("11")) {
                            right = "2";
                        }
                        buffer.append(right);
                        buffer.append(" w - - 0 1");
                        String fen = buffer.toString();
                        board.loadFen(fen);
                    }
                    // Both snapshots start equal to the loaded position, so an undo before any
                    // move gives back the same board.
                    for (int i = 0; i < 256; i++) {
                        currentSquares[i] = board.squares[i];
                        previousSquares[i] = board.squares[i];
                    }
                    moveCount = 0;
                    stepCount = 0;
                    break;
                }
            case 1:
                loadSavedGame();
                break;
            case 2:
                loadPuzzle();
                break;
            default:
                break;
        }
        gameResult = -1;
        if (autoStart) {
            setPendingState(8, true);
        }
        if (canvas.opponentMode == 3) {
            opponentStyle = ChessCanvas3.randomRange(0, 2);
        }
        idleFrames = 0;
        if (!autoStart) {
            startTurn();
        }
    }

    private void loadSavedGame() {
        loadData();
        level = slot;
        thinkTime = thinkTimes[level];
        flipped = slotFlipped[slot];
        if (slotSaved[slot]) {
            clearDisplayBoard();
            board.clear();
            for (int i = 0; i < 256; i++) {
                byte piece;
                // Only positive bytes are pieces; zero and negative bytes in the saved board are
                // skipped.
                if ((piece = savedBoards[256 * slot + i]) > 0) {
                    board.addPiece(i, piece);
                }
            }
            board.setIrreversible();
            slotMoves[slot] = ChessCanvas3.getSaveBits(16836, slot);
            slotSteps[slot] = ChessCanvas3.getSaveBits(16580, slot);
            syncSide();
        } else {
            syncSide();
            clearDisplayBoard();
            board.loadFen(Board.startPositions[0]);
        }
        for (int i = 0; i < 256; i++) {
            currentSquares[i] = board.squares[i];
            previousSquares[i] = board.squares[i];
        }
    }

    private void loadPuzzle() {
        clearDisplayBoard();
        String fenContent = readPuzzleFen();
        // This builds a string and throws it away; only fenContent is loaded.
        new StringBuffer().append("fen:").append(fenContent).toString();
        board.loadFen(fenContent);
        flipped = false;
        syncSide();
        for (int i = 0; i < 256; i++) {
            currentSquares[i] = board.squares[i];
            previousSquares[i] = board.squares[i];
        }
        slotSteps[level] = 0;
        slotMoves[level] = 0;
        thinkTime = thinkTimes[3];
        moveCount = 0;
        stepCount = 0;
        System.arraycopy(board.squares, 0, puzzleStart, 0, 256);
    }

    private String readPuzzleFen() {
        try {
            ResourceLoader rl = new ResourceLoader("cj", 0, 0);
            String result = "";
            switch (puzzleSource) {
                case 0:
                    {
                        // Puzzles 0..9 of every chapter come from resource 11, at line (chapter -
                        // 1) * 10 + number; later numbers come from that chapter's own resource.
                        if (puzzleNumber < 10) {
                            TextLines lines = new TextLines(rl.load(11));
                            rl.release();
                            result = lines.getLine((puzzleChapter - 1) * 10 + puzzleNumber);
                            break;
                        }
                        TextLines lines = new TextLines(rl.load(0 + (puzzleChapter - 1)));
                        rl.release();
                        result = lines.getLine(puzzleNumber);
                        break;
                    }
                case 1:
                    {
                        TextLines lines = new TextLines(rl.load(0 + (endgameChapter - 1)));
                        rl.release();
                        result = lines.getLine(endgameIndex);
                        break;
                    }
                case 2:
                    {
                        TextLines lines = new TextLines(rl.load(10));
                        rl.release();
                        result = lines.getLine(0);
                        break;
                    }
                default:
                    break;
            }
            return result;
        } catch (Exception e) {
            return "";
        }
    }

    private void startTurn() {
        refreshBoard();
        // The player waits for input (state 49) when resuming a saved slot or when the side to
        // move matches the player's colour; in any other case control goes to state 70.
        if (ChessCanvas.gameMode == 1 && slotSaved[slot] || (board.sideToMove == 0 ? !flipped : flipped)) {
            setPendingState(49, true);
            return;
        }
        setPendingState(70, true);
    }

    private void handleSelect() {
        int square = Board.squareAt(cursorX + 3, cursorY + 3);
        if (flipped) {
            square = Board.flipSquare(square);
        }
        byte piece = displaySquares[square];
        moved = false;
        if (state == 10) {
            // In state 10, pressing again on the already selected own piece confirms it; pressing
            // on another own piece only moves the selection.
            if ((piece & Board.sideTag(board.sideToMove)) != 0) {
                if (selectedSquare == square) {
                    confirmSelection();
                    ChessCanvas3.playSoundLoop(ChessCanvas.selectSound, false);
                    selectionMode = 1;
                    return;
                }
                currentMove = 0;
                selectedSquare = square;
                ChessCanvas3.playSoundLoop(null, false);
                return;
            }
        } else {
            if ((piece & Board.sideTag(board.sideToMove)) != 0) {
                currentMove = 0;
                selectedSquare = square;
                ChessCanvas3.playSoundLoop(null, false);
                return;
            }
            // selectedSquare 0 means no selection; square indices come from Board.squareAt with a
            // +3 offset, so a real board square is never 0.
            if (selectedSquare > 0) {
                int move = Board.moveOf(selectedSquare, square);
                boolean accepted;
                // A move that is pseudo-legal but rejected by makeMove leaves the own king in
                // check, which is why that branch shows the "in check" message.
                if (board.isLegal(move)) {
                    if (board.makeMove(move)) {
                        // A capture sets the irreversible mark, so earlier positions are not
                        // counted when repetition is checked.
                        if (board.captured()) {
                            pieceCaptured = true;
                            board.setIrreversible();
                        }
                        selectedSquare = 0;
                        currentMove = move;
                        playerMoved = true;
                        accepted = true;
                    } else {
                        canvas.showMessage("对方将军！", 10);
                        ChessCanvas3.playSoundLoop(ChessCanvas.errorSound, false);
                        accepted = false;
                    }
                } else {
                    canvas.showMessage("不能这么走棋！", 10);
                    ChessCanvas3.playSoundLoop(ChessCanvas.errorSound, false);
                    accepted = false;
                }
                if (accepted) {
                    moved = true;
                    setPendingState(51, true);
                }
            }
        }
    }

    // 判断对局是否结束；未结束且 mover >= 0 时保存当前局面
    private boolean checkGameEnd(int mover) {
        if (board.isMate()) {
            // mover < 0 marks the side that just got mated as the player's, so the result is 0;
            // otherwise the result is 1.
            gameResult = mover < 0 ? (byte) 0 : (byte) 1;
            return true;
        }
        int repetition;
        if ((repetition = board.repStatus(3)) > 0) {
            // The repetition value is negated for the mover so the score is read from one fixed
            // side; a score beyond ±9800 is a decisive result, and anything else is result 4.
            int score = mover < 0 ? board.repValue(repetition) : -board.repValue(repetition);
            gameResult = score > 9800 ? (byte) 3 : score < -9800 ? (byte) 2 : (byte) 4;
            return true;
        }
        // A game ends with result 5 once more than 100 plies have been played.
        if (board.plyCount > 100) {
            gameResult = 5;
            return true;
        }
        // Snapshots are taken only when the game goes on, so previousSquares always holds the
        // position one move back, which is what undoMove restores.
        if (mover >= 0) {
            switch (ChessCanvas.gameMode) {
                case 0:
                    System.arraycopy(currentSquares, 0, previousSquares, 0, 256);
                    System.arraycopy(board.squares, 0, currentSquares, 0, 256);
                    if (playerMoved) {
                        canUndo = true;
                    }
                    break;
                case 1:
                    // In saved-game mode the board is also written to this slot's 256-byte area in
                    // savedBoards (slot << 8 is slot * 256).
                    System.arraycopy(board.squares, 0, savedBoards, slot << 8, 256);
                    System.arraycopy(currentSquares, 0, previousSquares, 0, 256);
                    System.arraycopy(board.squares, 0, currentSquares, 0, 256);
                    slotSaved[slot] = true;
                    if (playerMoved) {
                        canUndo = true;
                    }
                    break;
                case 2:
                    System.arraycopy(currentSquares, 0, previousSquares, 0, 256);
                    System.arraycopy(board.squares, 0, currentSquares, 0, 256);
                    if (playerMoved) {
                        canUndo = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    // AI 搜索最佳着法，结果存入 currentMove
    public final void searchBestMove() {
        MoveStack engine = this.engine;
        int timeLimit = thinkTime;
        // A book move is used only if playing it does not cause a repetition; the trial move is
        // always undone before returning.
        engine.bestMove = engine.position.searchBook();
        if (engine.bestMove > 0) {
            engine.position.makeMove(engine.bestMove);
            if (engine.position.repStatus(3) == 0) {
                engine.position.undoMakeMove();
                currentMove = engine.bestMove;
                return;
            }
            engine.position.undoMakeMove();
        }
        int legalCount = 0;
        int[] moves = new int[128];
        int count = engine.position.generateMoves(moves);
        // The loop counts the legal replies; if there is exactly one, bestMove already holds it
        // and the search is skipped.
        for (int i = 0; i < count; i++) {
            if (engine.position.makeMove(moves[i])) {
                engine.position.undoMakeMove();
                engine.bestMove = moves[i];
                legalCount++;
            }
        }
        if (legalCount != 1) {
            // The hash, killer and history tables are cleared before every search so that results
            // from an older position cannot mislead this one.
            for (int i = 0; i <= engine.hashMask; i++) {
                HashItem item = engine.hashTable[i];
                item.flag = 0;
                item.depth = 0;
                item.value = 0;
                item.zobristLock = 0;
                item.move = 0;
            }
            for (int i = 0; i < 64; i++) {
                engine.killers[i][1] = 0;
                engine.killers[i][0] = 0;
            }
            for (int i = 0; i < 4096; i++) {
                engine.history[i] = 0;
            }
            engine.bestMove = 0;
            engine.allNodes = 0;
            engine.position.distance = 0;
            long startTime = System.currentTimeMillis();
            for (int depth = 1; depth <= 64; depth++) {
                int bestValue = -10000;
                MoveSorter sorter = new MoveSorter(engine, engine.bestMove);
                int move;
                while ((move = sorter.next()) > 0) {
                    if (engine.position.makeMove(move)) {
                        // Giving check does not cost a ply, so forcing lines are searched deeper.
                        int nextDepth = engine.position.inCheck() ? depth : depth - 1;
                        int value;
                        // The first move is searched with the full window; later moves get a
                        // null-window test first and are re-searched fully only if they beat
                        // bestValue.
                        if (bestValue == -10000) {
                            value = -engine.searchFull(-10000, 10000, nextDepth);
                        } else if ((value = -engine.searchNarrow(-bestValue - 1, -bestValue, nextDepth)) > bestValue) {
                            value = -engine.searchFull(-10000, -bestValue, nextDepth);
                        }
                        engine.position.undoMakeMove();
                        if (value > bestValue) {
                            bestValue = value;
                            engine.bestMove = move;
                            // Only non-mate scores get noise; the noise ranges over -7..+7, and a
                            // result equal to drawValue is moved down by 1 so it never reads as
                            // exactly a draw.
                            if (bestValue > -9800 && bestValue < 9800) {
                                // 加入少量随机，并避开和棋分值
                                int randomized;
                                bestValue = (randomized = bestValue + ((Board.random.nextInt() & 7) - (Board.random.nextInt() & 7))) == engine.position.drawValue() ? randomized - 1 : randomized;
                            }
                        }
                    }
                }
                engine.setBestMove(engine.bestMove, depth);
                // The deepening stops on a found mate score, or once the elapsed time is past
                // thinkTime after a whole depth has finished.
                if (bestValue > 9800 || bestValue < -9800) {
                    break;
                }
                engine.elapsed = (int) (System.currentTimeMillis() - startTime);
                if (engine.elapsed > timeLimit) {
                    break;
                }
            }
        }
        currentMove = engine.bestMove;
    }

    /**
     * Makes the side to move agree with the board orientation: white to move when not flipped,
     * black when flipped.
     */
    private void syncSide() {
        if (!flipped && board.sideToMove != 0) {
            board.changeSide();
        }
        if (flipped && board.sideToMove == 0) {
            board.changeSide();
        }
    }

    /**
     * Undo goes back one stored snapshot only; after it previousSquares equals currentSquares, so
     * a second undo has no effect until another move is made.
     */
    private void undoMove() {
        needRedraw = true;
        System.arraycopy(previousSquares, 0, currentSquares, 0, 256);
        board.clear();
        for (int i = 0; i < 256; i++) {
            byte piece;
            if ((piece = currentSquares[i]) > 0) {
                board.addPiece(i, piece);
            }
        }
        syncSide();
        board.setIrreversible();
        System.arraycopy(currentSquares, 0, previousSquares, 0, 256);
        refreshBoard();
        canUndo = false;
        playerMoved = false;
        // These counters are decremented with no lower bound check; canUndo is cleared so the UI
        // can block repeated undo.
        moveCount--;
        stepCount--;
        lastFrom = -1;
        lastTo = -1;
    }

    public final void setSelected() {
        for (int i = 0; i < chapterStates.length; i++) {
            chapterStates[i] = 99;
        }
        selectedChapter = -1;
        chapterSelected = false;
        listTop = 0;
        listCursor = 0;
        gridTop = 0;
        gridCursor = 0;
        slot = ChessCanvas3.getSaveBits(16497, 0);
        chapterScroll = 0;
    }

    public final void loadProgress() {
        if (achievements == null) {
            achievements = new boolean[14];
        }
        if (puzzleSolved == null) {
            puzzleSolved = new boolean[1104];
        }
        if (puzzleOpened == null) {
            puzzleOpened = new boolean[1104];
        }
        if (bonusSolved == null) {
            bonusSolved = new boolean[1104];
        }
        if (chapterComplete == null) {
            chapterComplete = new boolean[10];
        }
        for (int i = 0; i < achievements.length; i++) {
            achievements[i] = ChessCanvas3.getSaveBits(17441, i) == 1;
        }
        for (int i = 0; i < puzzleSolved.length; i++) {
            puzzleSolved[i] = (ChessCanvas3.getSaveBits(17665, i) >> 1 & 1) == 1;
        }
        for (int i = 0; i < puzzleOpened.length; i++) {
            // In every block of 110 puzzles the first 16 are always open; for the rest, bit 0 of
            // the saved value is the opened flag and bit 1 is the solved flag.
            puzzleOpened[i] = i % 110 < 16 ? true : (ChessCanvas3.getSaveBits(17665, i) & 1) == 1;
        }
        for (int i = 0; i < bonusSolved.length; i++) {
            bonusSolved[i] = ChessCanvas.bonusEnabled ? (ChessCanvas3.getSaveBits(35649, i) & 1) == 1 : false;
        }
        for (int i = 0; i < 10; i++) {
            chapterComplete[i] = ChessCanvas3.getSaveBits(17153, i) == 1;
        }
        internalVersion = ChessCanvas3.getSaveBits(17316, 0);
        // 100 marks a chapter as open and 99 as locked; the first chapter in chapterOrder starts
        // open.
        chapterStates[chapterOrder[0]] = 100;
        int firstOpen = 0;
        for (int i = 1; i < chapterStates.length; i++) {
            // Chapter i opens when chapter i-1 is complete; firstOpen records the first chapter
            // opened this way, and stays 0 if none is.
            if (chapterComplete[i - 1]) {
                if (firstOpen == 0) {
                    firstOpen = i;
                }
                chapterStates[chapterOrder[i]] = chapterComplete[i - 1] ? 100 : 99;
            } else {
                chapterStates[chapterOrder[i]] = 99;
            }
        }
        selectedChapter = -1;
        chapterSelected = false;
        listTop = 0;
        listCursor = 0;
        gridTop = 0;
        gridCursor = 0;
        chapterScroll = 0;
        // If chapter 0 is not complete, the first chapter is locked again, chapter 0 is opened and
        // screen 13 is shown.
        if (!chapterComplete[0]) {
            availableLevel = 65535;
            chapterStates[chapterOrder[0]] = 99;
            openChapter(0);
            ChessCanvas.changeScreen(13);
            canvas.repaintAll();
            this.menu.select(0);
            ChessCanvas.changeScreen(13);
            canvas.repaintAll();
            this.menu.select(0);
            return;
        }
        openChapter(firstOpen);
    }
}
