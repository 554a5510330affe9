/*
 * Runs the playing screens of a Chinese chess game on a 240x320 display. It covers free play
 * against the computer, rated play over four saved-game slots, and a chapter-based endgame puzzle
 * mode with a scrolling city map, story text, solution replay and purchase pages. Screen flow is a
 * state machine: setPendingState or requestState stores the next state number in selected, and
 * processState later swaps it into state, running the leaving actions of the old state and the
 * entry actions of the new one. handleKey, onAnimationStep and render each branch on state, and
 * render often reads ChessCanvas3.frameEvent and queues the next state while it draws. The live
 * position is in board, while boardState is a 256-byte snapshot that drawing reads; copyBoard
 * refreshes it at fixed points, so a moving piece is drawn from the old layout until it lands.
 * Ratings, saved games, puzzle progress and settings pass through ChessCanvas3 save bits in the
 * load and save method pairs near the end.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class ChessCanvas2
  implements Screen {
	/**
	 * The active state number, which handleKey, onAnimationStep and render all branch on. In this
	 * class only processState and drawPayScreen write it; drawPayScreen sets it to -1 when a
	 * purchase page is left outside ChessCanvas state 6.
	 */
	public int state;
	/**
	 * The state that was active before the last switch. processState picks its leaving actions
	 * from it, and the one-time tips of state 50 fire only when it is 49.
	 */
	private int lastSelected = -1;
	/**
	 * Pending state number, -1 when nothing is queued. processState reads it once and resets it,
	 * so only the last value written before that call takes effect.
	 */
	public int selected = -1;
	/**
	 * Set by dispatchMode when a won puzzle returns to the map screens. paintChapters clears it
	 * once engine.overlay exists, recomputes puzzlePoints and opens the upload, so this happens
	 * once per win.
	 */
	private boolean paused = false;
	/**
	 * Static fields are shared by every instance, and the constructor does not reset this one, so
	 * it keeps its value across instances.
	 */
	private static int puzzlePoints = 0;
	/**
	 * The owning canvas. Dialogs, toasts, page text, settings values and image release all go
	 * through it, so it must be set before any state runs.
	 */
	public ChessCanvas engine;
	/**
	 * When true, drawBoardPieces marks every legal destination of the selected piece.
	 */
	public boolean moveHints = true;
	/**
	 * When false, the capture burst after a move, the landing frames in drawMoveAnimation and the
	 * bomb flash in drawScene are all left out.
	 */
	public boolean effects = true;
	PaletteImage btPeer = new PaletteImage(this);
	/**
	 * In a Bluetooth game the first-game tips of state 50 are not shown, the right soft key in
	 * state 50 does not open the tool list, and leaving through the menu or the result dialogs
	 * sends status 6 through btPeer.
	 */
	public boolean bluetoothGame;
	/**
	 * Set to true by key 1 and to false by key 2 in state 100, which also draws a matching line of
	 * text.
	 */
	public boolean changed;
	private boolean boardVisible = true;
	private boolean busy = false;
	private static int frameCounter2 = 0;
	/**
	 * Replay bar slot 0 to 3 in state 76. Slots 0 to 2 call applyStep with slot + 1, and slot 3
	 * toggles autoPlay.
	 */
	private int replayButton;
	/**
	 * Frames counted while autoPlay is on; a forward step runs each time this count is 14 modulo
	 * 15.
	 */
	private int autoPlayTicks;
	private boolean autoPlay;
	/**
	 * Solution moves for the replay, read by loadLevelData, or null when reading failed. stepIndex
	 * points at the last move applied, -1 before the first.
	 */
	private int[] moves;
	/**
	 * Puzzle start position stored by loadPuzzle. State 76 and applyStep copy it into boardCopy
	 * before replaying moves, so loadPuzzle must have run before the replay opens.
	 */
	private byte[] boardBackup;
	/**
	 * Working board of the replay. drawPieces(g, 1) and drawCell with source 1 read this array
	 * instead of boardState.
	 */
	private byte[] boardCopy;
	private int stepIndex;
	/**
	 * Zoom step of the loss image in state 2. The scale argument is 50 + 10 * resultZoomStep, so
	 * growth stops after five frames at 100.
	 */
	private int resultZoomStep;
	/**
	 * Width of the reveal clip in units of 10 pixels, grown once the loss image is full size.
	 */
	private int resultRevealStep;
	/**
	 * Fade step of the win image in drawCountdown, which passes 50 + 10 * fadeFrame as the alpha
	 * argument.
	 */
	private int fadeFrame;
	/**
	 * Frame counter of the win banner, which starts once fadeFrame reaches 5 and the alpha
	 * argument is 100.
	 */
	private int flashStep;
	/**
	 * Row frame and highlight images of the pause menu, fetched again on every drawCursor call.
	 */
	private Image backdrop;
	private Image highlightRight;
	/**
	 * Raised by 2 on each drawCursor call up to 100, and set to 0 whenever the pause menu cursor
	 * moves.
	 */
	private int level;
	private int maxLevel;
	/**
	 * Vertical pitch of pause menu rows in drawCursor: row r is centred at y = 80 + 25 * r.
	 */
	private int menuCursor;
	/**
	 * Horizontal offset of pause menu rows: drawCursor centres them at x = 108 + 15 = 123.
	 */
	private int moveDelay;
	/**
	 * Frame counter of the pause menu in state 6: set to 0 on entry, raised each frame and capped
	 * at 2000. render shows one more row per frame once it passes 8.
	 */
	private int difficulty;
	/**
	 * Five enable flags, 0 or 1, for the tool entries: 0 shows the solution, 1 undoes, 2 asks for
	 * a hint (state 60), 3 bombs a piece (state 10) and 4 swaps sides (state 9).
	 * updateEnabledFlags sets them from ChessCanvas.currentState; the digit shortcuts of state 50
	 * test the same flags.
	 */
	private int[] bombsLeft;
	/**
	 * Frames since state 7 opened. Each frame shows one more row of the tool list, and the count
	 * is capped at 100.
	 */
	private int promptStep;
	/**
	 * Highlighted entry 0 to 4 of the state 7 tool list. The arrow keys step it over entries whose
	 * bombsLeft flag is 0, and handleSelect acts on it.
	 */
	private int handicap;
	/**
	 * Set by tryCapture. drawScene then plays the seven-frame explosion at the cursor and clears
	 * the flag at the end.
	 */
	private boolean flashing;
	/**
	 * Pixel offsets of the board nudge. drawScene adds them to the background and cellScreenPos
	 * adds them to every square, so the whole board moves by one pixel.
	 */
	private int nudgeX;
	private int nudgeY;
	/**
	 * Nudge frame counter, 0 when idle. handleResult starts it at 1; drawScene steps it up to 8
	 * and then clears both offsets.
	 */
	private int nudgeStep;
	/**
	 * Explosion frame 0 to 6, shown with eeImages 42 + flashFrame.
	 */
	private int flashFrame;
	/**
	 * Frame counter of the check or capture effect in states 52 and 73; handleResult resets it.
	 */
	private int animStep;
	/**
	 * Length of each of the four check-effect stages, so the whole check effect lasts 4 * 3 = 12
	 * frames.
	 */
	private int animLength;
	private int hintIconFrame;
	/**
	 * Frame 0 to 2 of the animated legal-move dots. markerTicks counts calls and advances the
	 * frame every third tick.
	 */
	private int markerFrame;
	private int markerTicks;
	/**
	 * Alpha of the pulsing capture-target icon (drawHintIcon type 3). Each call adds sparkStep,
	 * which flips sign near the ends.
	 */
	private int sparkAlpha;
	private int sparkStep;
	/**
	 * Blink counter of the cursor icon: frame 1 for six ticks, then frame 0 for six. Cursor keys
	 * reset it, so the cursor is visible right after a move.
	 */
	private int hintBlinkTicks;
	/**
	 * Set on entering state 3 from the sign of pendingPoints; the rank-up test in state 3 needs
	 * it, and canRetreat plays the same part for the rank-down test.
	 */
	private boolean canAdvance;
	private boolean canRetreat;
	/**
	 * Row captions of the rating panel in state 3.
	 */
	private String[] labels;
	/**
	 * Rank names in the reverse order of rankTitles: labelValues[12 - r] is the same string as
	 * rankTitles[r], which is how state 3 reads it.
	 */
	private String[] labelValues;
	/**
	 * Frame 0 to 2 of the marker drawn on the origin square of the last move in drawPieces.
	 * rowCount is its tick counter and advances columnCount every third tick, wrapping at 100.
	 */
	private int columnCount;
	private int rowCount;
	/**
	 * Particle arrays of the side-swap effect, each of length 20 * particleRows, built by
	 * initParticles. A particleY of 160 means the particle has not started moving and is not
	 * drawn.
	 */
	private int[] particleX;
	private int[] particleY;
	private int[] particleFrame;
	private int[] particleDir;
	private int[] particleStartX;
	/**
	 * Number of sprite frames per particle and also of particle groups. initParticles sets it to
	 * 6, which gives 120 particles.
	 */
	private int particleRows;
	/**
	 * Selects the particle image eeImages 35 + animIndex and its frame size in colorScheme.
	 */
	private int animIndex;
	/**
	 * Packed frame sizes of the particle images: the low 16 bits are the frame width and the high
	 * bits the height, as state 9 unpacks them. For example 983055 is 15 * 65536 + 15, a 15 by 15
	 * frame.
	 */
	private int[] colorScheme;
	/**
	 * Frame counter shared by the opening transition (state 8 with drawTransition) and the swap
	 * effect (state 9). Both rebuild the board two rows at a time at frames 4, 6, 8, 10 and 12.
	 */
	private int transitionFrame;
	/**
	 * Frames per phase of drawTransition. With 4, its nine phases take 36 frames before state 8
	 * calls startTurn.
	 */
	private int transitionPhase;
	private int transitionOffset;
	/**
	 * Darkness of the overlay in drawTransition: raised by 10 per frame in phase two and lowered
	 * again in phase six.
	 */
	private int transitionAlpha;
	/**
	 * Slide position 0 to 2 of the transition images; each step moves them 40 pixels.
	 */
	private int transitionStep;
	private Image currentImage;
	/**
	 * While true, paintChapters shows the chapter-complete lines from menuLabels and skips the
	 * rest of its work until key 48 (the 0 key) is held.
	 */
	private boolean isWaiting;
	private String[] menuLabels;
	private TextLines menu;
	/**
	 * Story player of the chapter map. initPuzzle creates it and releasePuzzle drops it;
	 * paintScreen and loadProgress call it without a null check, so initPuzzle must run before
	 * them.
	 */
	public TextScroller hud;
	/**
	 * Guards the welcome toast of paintScreen so it shows once per instance, and only while unpaid
	 * and on story part 0.
	 */
	public boolean dirty2;
	/**
	 * Selects the puzzle source in play: 0 is a chapter page (currentPage and puzzleIndex), 1 the
	 * book list (chapterCursor and gridCursor), 2 the single extra puzzle. enterSection sets it;
	 * readPuzzleFen, drawScene, dispatchMode and the return dialogs read it.
	 */
	private int bestScore;
	private int hintLimit;
	/**
	 * Static counter that is reset to 0 whenever the puzzle selection changes.
	 */
	private static int scrollTick = 0;
	private int undoCount;
	private int bombCount;
	/**
	 * Static count of solved puzzles. handleKeys recounts it from reached chapters before an
	 * unpaid player starts a puzzle.
	 */
	private static int solvedCount = 0;
	/**
	 * Used twice: it is the phase of the result banners in states 4 and 5 and the marquee offset
	 * of drawScrollingText, 4 pixels per step. processState resets it on every state switch.
	 */
	private int slidePhase;
	/**
	 * Used twice: hold timer of the banners in states 4 and 5 and frame counter of the city marker
	 * in drawMap. processState and selectPage reset it.
	 */
	private int animTick;
	/**
	 * Frames each of the three city-marker images stays on screen in drawMap.
	 */
	private int animPeriod;
	private int promptTimer;
	private int promptFrame;
	/**
	 * Set when the last move or bomb removed a piece. handleResult then plays the capture effect
	 * instead of moving on at once.
	 */
	private boolean captureMade;
	/**
	 * Set only in states 60 and 61, where the search plays for the player. cellPackedPos and
	 * cellScreenPos then flip squares the other way, and processState clears it on every switch.
	 */
	private boolean flipped;
	/**
	 * When false, drawPieces leaves out the piece on activeCell, so only drawMoveAnimation draws
	 * it while it slides.
	 */
	private boolean allowHighlight;
	private boolean gameOver;
	/**
	 * True once a player move was accepted or a hint move was found. State 71 only goes straight
	 * to the result screen on a finished game when it is set.
	 */
	private boolean moved;
	/**
	 * Whether undo is allowed. It is set when a stored move follows a player move or when a bomb
	 * is used, and cleared by undoMove, by side swaps and by reset.
	 */
	private boolean canUndo;
	/**
	 * One bomb per turn: tryCapture clears it, and state 70, undoMove and reset set it again.
	 */
	private boolean bombAvailable;
	/**
	 * True when the player has moved this turn; checkGameEnd only enables undo when it is set.
	 */
	private boolean playerMoved;
	private boolean chapterSelected;
	/**
	 * True when the player takes side 1. Squares are then passed through Board.flipSquare, so the
	 * player's pieces stay at the bottom of the screen.
	 */
	private boolean playerBlack;
	private boolean keepState;
	/**
	 * Screen point of the hint marker's destination, set by initMovePath from the origin square of
	 * the move.
	 */
	private int moveX;
	private int moveY;
	/**
	 * Direction of a cursor slide in progress: -1 none, 0 right, 1 down, 2 left, 3 up. While it is
	 * 0 or more, new arrow keys are dropped.
	 */
	private int cursorDirection;
	private int shakeY;
	/**
	 * Which confirmation the state 6 dialog answers; render acts on it when the player accepts.
	 */
	private int pendingConfirm;
	/**
	 * Frame 0 to 3 of the thinking spinner shown in states 61 and 71.
	 */
	private int spinnerFrame;
	/**
	 * Screen point of the board cursor. drawBoardPieces moves it 8 pixels per frame during a
	 * slide, and advanceCursor snaps it to its square.
	 */
	private int cursorPixelX;
	private int cursorPixelY;
	/**
	 * Frames of the current cursor slide; on the fourth frame the slide ends and the cursor snaps
	 * to its square.
	 */
	private int idleTicks;
	/**
	 * Start and end screen points of the sliding piece, taken from cellScreenPos by startMove.
	 */
	private int fromX;
	private int fromY;
	private int toX;
	private int toY;
	/**
	 * Number of frames a slide takes; startMove and initMovePath keep it at 1 or more because the
	 * slide code divides by it.
	 */
	private int animDuration;
	/**
	 * Frame counter of the current slide, reset to 0 by startMove and initMovePath.
	 */
	private int slideStep;
	/**
	 * Cursor column 0 to 8 and row 0 to 9 in screen terms. The board square is found by adding 3
	 * to each and flipping when playerBlack is set.
	 */
	private int cursorCol;
	private int cursorRow;
	/**
	 * Square of the selected piece, 0 when nothing is selected; entering state 10 sets it to -1.
	 */
	private int selectedSquare;
	/**
	 * Holds a packed move, not a length: either the accepted player move or the move found by
	 * searchBestMove. It is decoded with Board.moveFrom and Board.moveTo.
	 */
	private int pathLength;
	/**
	 * -1 while a game runs, then 0 to 5, which indexes resultMessages. 0 and 2 are wins, 1 and 3
	 * losses, 4 and 5 the remaining endings.
	 */
	private byte gameResult;
	/**
	 * Square of the piece being animated. drawPieces hides it while allowHighlight is false.
	 */
	private int activeCell;
	private int targetSquare;
	/**
	 * Size of a board square in pixels; reset picks it from the screen size.
	 */
	private int cellSize;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Left edge of the board image, (240 - width) / 2, so the image is centred.
	 */
	private int boardImageX;
	/**
	 * Horizontal position of the banner in state 4, moved 30 pixels per frame.
	 */
	private int slideX;
	/**
	 * Vertical position of the banner in state 5. It starts at -20, above the screen, and moves 21
	 * pixels per frame.
	 */
	private int slideY;
	/**
	 * Shared counter. In state 3 it runs the point-counting phases: 0 to 9 pause, 10 counting, 12
	 * rank up, 13 rank down, 14 idle. In drawPieces it is the 0 to 100 blink counter of the
	 * last-move line.
	 */
	private int rankPhase;
	/**
	 * Tick counter of the rank change animations. The rank-up animation shows each frame for
	 * rankFrameLength ticks.
	 */
	private int rankAnimTick;
	private int rankFrameLength;
	private int listTop;
	private int listCursor;
	private int gridTop;
	private int listGridCursor;
	private int selectedChapter;
	/**
	 * 0 to 3 pick one of Board.startPositions; 4 makes reset build the opening from the handicap
	 * slot settings.
	 */
	private int openingIndex;
	private int pageCount;
	/**
	 * First visible row of the book list; adjustScroll keeps the cursor row on screen.
	 */
	private int scrollTop;
	/**
	 * Row count of the book list: 99 entries over columns, which is 20 rows with 5 columns.
	 */
	private int gridRows;
	private int visibleRows;
	private int columns;
	/**
	 * Rating points still to count on the panel, positive for a gain. dispatchMode sets it, and
	 * state 3 moves it into points one at a time.
	 */
	private int pendingPoints;
	/**
	 * Highlighted pause menu entry, 0 to 6.
	 */
	private int cursorIndex;
	/**
	 * Selected saved-game slot 0 to 3. It indexes the slot arrays and the slot's 256 bytes in
	 * boardData.
	 */
	private int activeIndex;
	/**
	 * Puzzle page: 0 is the row of books, 1 and up are chapter pages. Page p's chapter data starts
	 * at offset (p - 1) * 110 in the progress arrays.
	 */
	private int currentPage;
	/**
	 * Puzzle 0 to 79 on the current chapter page.
	 */
	private int puzzleIndex;
	/**
	 * Cursor 0 to 98 in the book list; the puzzle it points at is cell gridCursor + 10 of the
	 * chapter.
	 */
	private int gridCursor;
	/**
	 * Book 0 to 9 in the book row; book b > 0 opens chapter b - 1.
	 */
	private int chapterCursor;
	/**
	 * Fourteen unlock flags: chapter books by chapter index, and entries 10 to 13 for the extra
	 * books listed by drawItems.
	 */
	private boolean[] chapterUnlocked;
	/**
	 * Solved flags, 110 per chapter, with the extra puzzles from index 1100 on. Cells 0 to 15 of a
	 * chapter are the story puzzles; the book list reaches cells 10 to 108.
	 */
	private boolean[] cellSolved;
	/**
	 * Opened flags with the same layout as cellSolved; loadProgress opens the first 16 cells of
	 * every chapter.
	 */
	private boolean[] bookFlags;
	/**
	 * One flag per chapter reached. drawMap shows a lock for chapters not reached, and the page
	 * keys skip them.
	 */
	private boolean[] achievedFlags;
	/**
	 * Flags for puzzles whose solution has been bought, indexed puzzleIndex + 1 + (currentPage -
	 * 1) * 80. loadProgress reads them from the save only when paid and sets them false otherwise.
	 */
	private boolean[] endgameFlags;
	/**
	 * The chapter just completed and the one just opened, 65535 while unset. The constructor resets
	 * both to 65535, so creating a new instance discards any change another instance made.
	 */
	public static int completedChapter = 65535;
	public static int openedChapter = 65535;
	/**
	 * Display snapshot of board.squares: 16 by 16, with the 9 by 10 playing area starting at row
	 * and column 3. Drawing, checkPieceCounts and tryCapture read this array, not board.
	 */
	private byte[] boardState;
	/**
	 * State of each map slot: 99 locked, 100 open, and 1 once the map has scrolled to it.
	 */
	private int[] chapterStates;
	/**
	 * Undo history: currentSquares is the position after the last stored move and previousSquares
	 * the one before it. undoMove goes back one step.
	 */
	private byte[] previousSquares;
	private byte[] currentSquares;
	/**
	 * Last move shown on the board as two points packed by cellPackedPos (row low, column high),
	 * -1 when no move is shown.
	 */
	private int hintFrom;
	private int hintTo;
	private Board board;
	private MoveStack search;
	/**
	 * Time limit in milliseconds for the iterative deepening in searchBestMove, set from
	 * thinkTimes.
	 */
	private static int thinkTime = 500;
	/**
	 * Four saved positions of 256 bytes each; slot s starts at s << 8.
	 */
	private byte[] boardData;
	/**
	 * Rating points, 1400 for a new save. rank is their title index 0 to 12.
	 */
	private int points;
	private int rank;
	/**
	 * Board style 0 to 2. It picks the background rsrImages 4 + mode and the piece sheet in
	 * drawCell.
	 */
	public int mode;
	/**
	 * Difficulty 0 to 3, which indexes thinkTimes. In saved-game mode it follows the chosen slot.
	 */
	public int levelIndex;
	/**
	 * Per-slot side, move counters and saved flag of the four saved games.
	 */
	private boolean[] slotPlayerBlack;
	private int[] slotPlayerMoves;
	private int[] slotComputerMoves;
	/**
	 * Move counters used outside saved-game mode; state 9 swaps them when the sides are swapped.
	 */
	private int computerMoves;
	private int playerMoves;
	private boolean[] slotSaved;
	/**
	 * Thirteen rank names from the lowest (index 0) to the highest (12).
	 */
	private static final String[] rankTitles = {"\u4e5d\u7ea7\u68cb\u58eb", "\u516b\u7ea7\u68cb\u58eb",
			"\u4e03\u7ea7\u68cb\u58eb", "\u516d\u7ea7\u68cb\u58eb", "\u4e94\u7ea7\u68cb\u58eb",
			"\u56db\u7ea7\u68cb\u58eb", "\u4e09\u7ea7\u68cb\u58eb", "\u4e8c\u7ea7\u68cb\u58eb",
			"\u4e00\u7ea7\u68cb\u58eb", "\u4e09\u7ea7\u5927\u5e08", "\u4e8c\u7ea7\u5927\u5e08",
			"\u4e00\u7ea7\u5927\u5e08", "\u7279\u7ea7\u5927\u5e08"};
	/**
	 * Points at which each rank starts. Rank r covers levelThresholds[r] to levelThresholds[r + 1]
	 * - 1, so rank 4 covers 1400 to 1499.
	 */
	private static final int[] levelThresholds = {0, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 2000, 2200, 2400, 2600};
	/**
	 * Outcome messages indexed by gameResult; state 2 shows entries 4 and 5 as toasts.
	 */
	private static final String[] resultMessages;
	private static final String[] bookTitles;
	private static final int[] bookKeys;
	/**
	 * Packed map points, one per map slot: the low 16 bits are x and the high bits y on map image
	 * 42. loadPosition and drawMap read it through levelOrder.
	 */
	private static int[] cellPositions;
	/**
	 * First tick of each of the three rank-down sparkle groups; each group plays for six ticks.
	 */
	private static final int[] animStarts;
	/**
	 * Twelve packed sparkle positions, four per group. The low 16 bits are x before the 30 added
	 * when drawing, and the high bits are y before the 50 added.
	 */
	private static final int[] animOffsets;
	/**
	 * Five frames of the rank-up animation. Each entry packs a sprite frame in bits 0 to 2 (17
	 * pixels wide each), an x in bits 3 to 15 and a y in the high bits; drawing adds 25 to x and
	 * 50 to y.
	 */
	private static final int[][] animFrames;
	/**
	 * Maps a page number to a map slot, which is both a cellPositions index and an image strip
	 * index in drawMap.
	 */
	private static final int[] levelOrder;
	private static final int[] rankOrderInverse;
	/**
	 * Ten city names. Map touch codes 20480 to 20489 pick a city by index.
	 */
	private static final String[] cityNames;
	/**
	 * Label images for drawScene in puzzle mode, read at currentPage, chapterCursor or 10.
	 * drawLabel is given the value + 1.
	 */
	private static final int[] levelCells;
	/**
	 * Search time in milliseconds for each difficulty; puzzles use index 3.
	 */
	private static final int[] thinkTimes;
	/**
	 * Counts entries into state 50 from state 49 since the last reset. processState picks a tip by
	 * its value.
	 */
	private static int nextGameId;
	/**
	 * Static flags 0 to 3 recording which first-game tips have been shown.
	 */
	public static int[] sharedBuffer;
	public static boolean inputReady;
	/**
	 * Dot counter of the sending page: dotCount / 2 dots are drawn, so 0 to 5.
	 */
	private int dotCount;
	/**
	 * Set when /feetip.png cannot be loaded, so drawPayScreen stops trying and draws a text title
	 * instead.
	 */
	private boolean loadFailed;
	private Image backgroundImage;
	private int cursorTick;
    /**
     * Set to 1 when a bomb target is confirmed in onCellTapped.
     */
    private int selectionMode;
    private int chapterScroll;
    private int cursorFrame;
    private int blinkFrame;
	private int puzzleCursorFrame;
	private int blinkTimer;
	private int scrollX;
	/**
	 * Side margin of the puzzle row; slot c is centred at pageMarginX + (2c + 1) * (240 - 2 *
	 * pageMarginX) / 16.
	 */
	private int pageMarginX;
	/**
	 * Number of chapters beyond the first nine that the chapter loops also cover.
	 */
	private int extraChapters;
	/**
	 * Row 0 to 9 of eight puzzles shown on a chapter page.
	 */
	private int puzzleRow;
	/**
	 * True while the map moves toward mapTargetX and mapTargetY. When it arrives, drawMap clears
	 * it and sets chapterStates[activeSlot] to 1.
	 */
	private boolean scrolling;
	/**
	 * Current position of the map image on screen; drawMap moves it toward the target each frame.
	 */
	private int mapX;
	private int mapY;
	/**
	 * Map position that puts the chosen city at (120, 80), set by loadPosition.
	 */
	private int mapTargetX;
	private int mapTargetY;
	/**
	 * Map slot last chosen by loadPosition.
	 */
	private int activeSlot;

	static {
		// Result captions indexed by gameResult 0 to 5.
		resultMessages = new String[]{"\u606d\u559c\u4f60,\u80dc\u5229!", "\u5f88\u9057\u61be,\u4f60\u8f93\u4e86!",
				"\u606d\u559c\u4f60,\u7535\u8111\u957f\u6253\u4f5c\u8d1f!",
				"\u5f88\u9057\u61be,\u957f\u6253\u4f5c\u8d1f!",
				"\u53cc\u65b9\u90fd\u4e0d\u53d8\u5316,\u8f9b\u82e6\u4e86!",
				"\u8d85\u8fc7\u9650\u7740,\u8f9b\u82e6\u4e86!"};
		String[] bookNames = {"\u5fc3\u6b66\u6b8b\u7f16", "\u9884\u8a00\u4e66", "\u7af9\u9999\u658b",
				"\u517b\u751f\u79d8\u7c4d", "\u767e\u5c40", "\u767e\u53d8", "\u5bcc\u5bb6\u8d26\u672c",
				"\u7126\u7af9\u658b", "\u82cd\u9f99\u4e4b\u68cb", ""};
		String[] pageLabels = {"\u795e\u5c40\u6b8b\u9875 1", "", "", "\u795e\u5c40\u6b8b\u9875 2", "", "",
				"\u795e\u5c40\u6b8b\u9875 3", "", "", "\u795e\u5c40\u6b8b\u9875 4"};
		// Four titles, matching the four-element thinkTimes array and the per-page arrays
		// slotPlayerBlack, slotPlayerMoves, slotComputerMoves and slotSaved allocated in the constructor.
		bookTitles = new String[]{"\u795e\u5c40\u6b8b\u9875 1", "\u795e\u5c40\u6b8b\u9875 2", "\u795e\u5c40\u6b8b\u9875 3",
				"\u795e\u5c40\u6b8b\u9875 4"};
		bookKeys = new int[]{12124196, 8519749, 7667874, 9765091, 13303938, 7798797, 3670179, 4522057, 4915419, 15794232};
		int[] altBookKeys = {6225995, 8519820, 4915305, 3932190, 8847450, 6226080, 8519910, 7209160, 4587750, 8519710};
		int[] bookChecksums = {23396405, 18088041, 16711924, 19988821, 25297091, 17039380, 10813685, 12124270, 12714314, 43057529};
		// cellPositions starts as the same array object as bookKeys, not a copy, so a write
		// through either name is visible through the other.
		cellPositions = bookKeys;
		int[] extraCodes = {131285, 524358, 9699379, 7143699, 14483675};
		animStarts = new int[]{0, 2, 4};
		animOffsets = new int[]{7143517, 7012461, 7602275, 7340143, 7274591, 7471215, 7733341, 7929961, 7798877, 7602286,
				7995503, 8257635};
		animFrames = new int[][]{{7996256, 7865144, 7537513, 7537465, 7668458, 8389394, 7078747, 7275243, 7340955},
				{8192736, 8323976, 8717232, 6947593, 7537433, 7406457, 7472114, 7865154, 8127298, 8717058, 7078843,
				7865195},
				{6750936, 6882208, 8848176, 8323705, 7799593, 8717249, 6882090, 8061874, 8192738, 7340923, 7603171,
				7602859},
				{6161017, 6423553, 9175801, 6030146, 7078730, 7668602, 7930650, 7341051, 8127443, 8520483, 8061603},
				{6292082, 6161378, 7471658, 8782674, 7472139, 9241563, 9110179, 6947571}};
		// levelOrder and rankOrderInverse are inverse permutations of 0..9:
		// rankOrderInverse[levelOrder[i]] == i for every i (for example levelOrder[2] = 4 and
		// rankOrderInverse[4] = 2). Changing one without the other breaks that mapping.
		levelOrder = new int[]{9, 0, 4, 3, 2, 1, 5, 7, 6, 8};
		rankOrderInverse = new int[]{0, 1, 5, 4, 3, 2, 6, 8, 7, 9};
		cityNames = new String[]{"\u85cf\u7ecf\u9601", "\u5e7d\u5dde", "\u8346\u5dde", "\u8c6b\u5dde", "\u9752\u5dde",
				"\u5156\u5dde", "\u96cd\u5dde", "\u626c\u5dde", "\u5180\u5dde", "\u5e76\u5dde"};
		// Twelve entries. drawScene passes an entry + 1 to drawLabel, which loads rlImages image
		// with that entry's index.
		levelCells = new int[]{11, 2, 6, 12, 8, 3, 10, 9, 0, 7, 3, 11};
		// Milliseconds for difficulties 0 to 3; the last two share 300.
		thinkTimes = new int[]{100, 200, 300, 300};
		nextGameId = 0;
		inputReady = false;
	}

	/**
	 * Calls to the instance's board helpers depend on position, boardState, boardBackup and
	 * boardCopy, all of which are allocated here; engine is stored last.
	 */
	public ChessCanvas2(ChessCanvas engine) {
		new StringItem("\u7ed3\u679c:", "");
		// Replay boards: boardBackup keeps the puzzle start, and boardCopy holds the position
		// shown during the replay.
		boardBackup = new byte[256];
		boardCopy = new byte[256];
		String[] menuItemNames = {"\u7ee7\u7eed\u6e38\u620f", "\u91cd\u65b0\u5f00\u5c40", "\u96be\u5ea6\u5fae\u8c03",
				"\u7cfb\u7edf\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e0a\u7ea7",
				"\u9000\u51fa\u6e38\u620f", "QQ\u793e\u533a"};
		level = 0;
		// Row pitch and x offset of the pause menu rows in drawCursor.
		menuCursor = 25;
		moveDelay = 15;
		// Starts at 100, past the 15 frames the menu reveal needs; entering state 6 sets it back
		// to 0.
		difficulty = 100;
		// All tool entries start disabled until updateEnabledFlags runs.
		bombsLeft = new int[5];
		String[] extraMenuItemsNames = {"\u67e5\u770b\u89e3\u6cd5", "\u6094\u4e00\u624b\u68cb", "\u7535\u8111\u8350\u5b50",
				"\u70b8\u6389\u68cb\u5b50", "\u4e92\u6362\u68cb\u5b50"};
		animStep = 0;
		animLength = 3;
		sparkAlpha = 20;
		sparkStep = 20;
		canAdvance = false;
		canRetreat = false;
		labels = new String[]{"\u672c\u5c40\u79ef\u5206", "\u5f53\u524d\u79ef\u5206", "\u5f53\u524d\u6bb5\u4f4d",
				"\u5347\u7ea7\u8fd8\u9700"};
		labelValues = new String[]{"\u7279\u7ea7\u5927\u5e08", "\u4e00\u7ea7\u5927\u5e08", "\u4e8c\u7ea7\u5927\u5e08",
				"\u4e09\u7ea7\u5927\u5e08", "\u4e00\u7ea7\u68cb\u58eb", "\u4e8c\u7ea7\u68cb\u58eb",
				"\u4e09\u7ea7\u68cb\u58eb", "\u56db\u7ea7\u68cb\u58eb", "\u4e94\u7ea7\u68cb\u58eb",
				"\u516d\u7ea7\u68cb\u58eb", "\u4e03\u7ea7\u68cb\u58eb", "\u516b\u7ea7\u68cb\u58eb",
				"\u4e5d\u7ea7\u68cb\u58eb"};
		// Stays 4 until initParticles sets it to 6.
		particleRows = 4;
		animIndex = 0;
		colorScheme = new int[]{983055, 1048593, 1048593, 327685};
		transitionFrame = 0;
		// Four frames per transition phase, 36 frames for all nine phases.
		transitionPhase = 4;
		transitionOffset = 50;
		transitionAlpha = 50;
		transitionStep = 0;
		isWaiting = false;
		hud = null;
		int[] pieceOrder = {2, 6, 11, 3, 8, 10, 9, 0, 7};
		dirty2 = true;
		bestScore = 0;
		hintLimit = 10;
		undoCount = 0;
		bombCount = 0;
		slidePhase = 0;
		animPeriod = 2;
		captureMade = false;
		flipped = false;
		allowHighlight = true;
		gameOver = false;
		moved = false;
		canUndo = false;
		bombAvailable = true;
		playerMoved = false;
		chapterSelected = false;
		playerBlack = false;
		keepState = true;
		moveX = 0;
		moveY = 0;
		// cursorDirection starts at -1, meaning no previous move, while shakeY starts at 0.
		cursorDirection = -1;
		shakeY = 0;
		pendingConfirm = 0;
		spinnerFrame = 0;
		cursorPixelX = 0;
		fromX = 0;
		cursorCol = 0;
		// A value of -1 stands for no result, since gameResult is a signed byte.
		gameResult = -1;
		activeCell = 0;
		targetSquare = 0;
		slideX = 0;
		// The state 5 banner starts 20 pixels above the screen.
		slideY = -20;
		rankPhase = 0;
		rankAnimTick = 0;
		rankFrameLength = 2;
		listTop = 0;
		listCursor = 0;
		gridTop = 0;
		listGridCursor = 0;
		// A selectedChapter of -1 means no chapter is selected; 0 through 4 index the rows of
		// animFrames.
		selectedChapter = -1;
		openingIndex = 0;
		pageCount = 0;
		scrollTop = 0;
		gridRows = 0;
		// The book list shows 7 rows of 5 puzzles.
		visibleRows = 7;
		columns = 5;
		pendingPoints = 0;
		cursorIndex = 0;
		activeIndex = 1;
		currentPage = 0;
		puzzleIndex = 0;
		gridCursor = 0;
		chapterCursor = 0;
		// Display snapshot and undo snapshots, each sized for the 16 by 16 board.
		boardState = new byte[256];
		chapterStates = new int[10];
		previousSquares = new byte[256];
		currentSquares = new byte[256];
		board = new Board();
		// The MoveStack is built around this same Board object, so board changes made through
		// board are the ones the search sees.
		search = new MoveStack(board, 10);
		// Four save slots of 256 bytes.
		boardData = new byte[1024];
		// A fresh rating of 1400 lies in rank 4.
		points = 1400;
		rank = 4;
		mode = 0;
		levelIndex = 0;
		// Per-slot arrays for the four saved games.
		slotPlayerBlack = new boolean[4];
		slotPlayerMoves = new int[4];
		slotComputerMoves = new int[4];
		slotSaved = new boolean[4];
		String[] pieceLetters = {"k", "a", "b", "n", "r", "c", "p"};
		loadFailed = false;
		paused = false;
		completedChapter = 65535;
		openedChapter = 65535;
		this.engine = engine;
	}

	// Copies the whole 16x16 board of the position into the snapshot.
	private void copyBoard() {
		// The bound of 256 assumes board.squares holds at least 256 entries; boardState is
		// allocated at exactly 256 in the constructor, so a shorter source array would throw
		// before the copy finishes.
		for (int i = 0; i < 256; i++) {
			boardState[i] = board.squares[i];
		}
	}

	// Copies one board row (row index offset by 3) of the position into the snapshot.
	private void copyBoardRow(int row) {
		for (int col = 0; col < 16; col++) {
			// Display row r is board row r + 3, so its 16 bytes start at (r + 3) * 16; for example
			// row 4 covers indexes 112 to 127.
			boardState[(row + 3 << 4) + col] = board.squares[(row + 3 << 4) + col];
		}
	}


    // Switches to the pending state: runs the leaving actions of the old state, then the entry actions of the new one.
    public final void processState() {
        // Nothing queued, so the current state stays.
        if (selected < 0) {
            return;
        }

        // The old state is kept before the swap so the leaving switch below can act on it.
        lastSelected = state;

        state = selected;
        // Cleared at once, so a state that an entry action below queues survives until the next
        // call.
        selected = -1;

        // A switch queued with visible false changes the state only: leaving and entry actions are
        // skipped, and the flag is set back to true for later switches.
        if (!boardVisible) {
            boardVisible = true;
            return;
        }

        // Both counters are shared by several animations, so each state starts them from zero.
        slidePhase = 0;
        animTick = 0;

        // Leaving the move animation states restores allowHighlight so the moved piece is drawn in
        // place again. Leaving states 3, 6, 7 or 8 releases their images through
        // engine.disposeImages.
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

        // Only states 60 and 61 set flipped again below, so every other state maps squares the
        // normal way.
        flipped = false;

        switch (state) {
            case 2:
                // The final position is frozen into the snapshot for the result screen.
                copyBoard();
                // gameResult holds the result that checkPieceCounts set before queuing state 2.
                // Values 0 and 2 play the win sound and 1 and 3 play the lose sound. The draws 4
                // and 5 play no sound and show their message until a key closes it.
                switch (gameResult) {
                    case 0:
                    case 2:
                        // solvedCount is static, so this count is shared by every instance and
                        // is never reset here.
                        if (ChessCanvas.pendingPage == 2 && !ChessCanvas.paid) {
                            solvedCount++;
                        }

                        ChessCanvas3.stopMusic();
                        ChessCanvas3.playSoundLoop(ChessCanvas.soundD, false);
                        break;
                    case 1:
                    case 3:
                        ChessCanvas3.stopMusic();
                        ChessCanvas3.playSoundLoop(ChessCanvas.soundE, false);
                        slideY = -20;
                        break;
                    case 4:
                    case 5:
                        engine.showToastTimed(resultMessages[gameResult], -1);
                        break;
                }

                // Start the win fade and banner and the loss zoom from their first frames.
                fadeFrame = 0;
                flashStep = 0;
                resultZoomStep = 0;
                resultRevealStep = 0;
                break;

            case 5:
                break;

            case 3:
                // Restart the point counting at phase 0.
                rankPhase = 0;
                engine.disposeImages();
                // A positive pendingPoints from dispatchMode enables canAdvance and a negative one
                // enables canRetreat. A zero bonus leaves both false.
                canAdvance = pendingPoints > 0;
                canRetreat = pendingPoints < 0;
                break;

            case 4:
                break;

            case 8:
                engine.disposeImages();
                // Opening transition: the board is rebuilt under drawTransition, and startTurn
                // runs after 36 frames.
                ChessCanvas3.playSoundLoop(ChessCanvas.soundF, false);
                initParticles(20, 0);
                break;

            case 6:
                // Restart the staged reveal of the pause menu rows.
                difficulty = 0;
                engine.disposeImages();
                break;

            case 7:
                promptStep = 0;

                // Highlight the first enabled tool: entry 0 when the solution tool is on,
                // otherwise entry 1.
                if (bombsLeft[0] == 1) {
                    handicap = 0;
                } else {
                    handicap = 1;
                }

                break;

            case 9:
                // Entering state 9 swaps sides. playerBlack, the selected flag for entry
                // levelIndex, and the computerMoves/playerMoves pair are all toggled or exchanged, so
                // entering it twice restores them. slotPlayerBlack must have more than levelIndex
                // entries.
                playerBlack = !playerBlack;
                slotPlayerBlack[levelIndex] = !slotPlayerBlack[levelIndex];

                int temp = computerMoves;

                computerMoves = playerMoves;
                playerMoves = temp;
                playerMoved = false;
                canUndo = false;
                // The particles cover the swap; render state 9 rebuilds the snapshot and requests
                // state 70 at frame 15.
                initParticles(20, 0);
                // The snapshot is emptied here and refilled two rows at a time by render state 9.
                clearDisplayBoard();

                hintFrom = hintTo = -1;
                break;

            case 10:
                // If bombAvailable is false, a message is shown and state 50 is queued straight away.
                // selectedSquare is still set to -1 before that switch happens.
                if (!bombAvailable) {
                    engine.showToastTimed("\u4e0d\u80fd\u8fde\u7eed\u70b8\u5b50", 15);
                    setPendingState(50, true);
                }

                selectedSquare = -1;
                break;

            // Purchase pages 101 to 106 fill engine.currentPage with text wrapped to 228 pixels
            // and reset pageScroll, so drawPayScreen shows the first five lines.
            case 103:
                ChessCanvas3.stopMusic();
                ChessCanvas.purchasing = true;

                // currentPage is created lazily. Every branch that fills it first creates it if
                // null, except state 102, which relies on an earlier state having created it.
                if (engine.currentPage == null) {
                    engine.currentPage = new TextLines();
                }

                engine.currentPage.setSingleLine("\u4f60\u5df2\u7ecf\u6210\u529f\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u8bf7\u786e\u5b9a\u3002"
                );
                engine.currentPage.wrapLines(228, '|');
                engine.pageCount = engine.currentPage.lineCount;
                engine.pageScroll = 0;
                break;

            case 102:
                ChessCanvas3.stopMusic();
                ChessCanvas.purchasing = true;
                engine.currentPage.setSingleLine("\u53d1\u9001\u4e2d..."
                );
                engine.currentPage.wrapLines(228, '|');
                engine.pageCount = engine.currentPage.lineCount;
                engine.pageScroll = 0;
                break;

            case 105:
                ChessCanvas3.stopMusic();
                ChessCanvas.purchasing = true;

                if (engine.currentPage == null) {
                    engine.currentPage = new TextLines();
                }

                engine.currentPage.setSingleLine("\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u91cd\u8bd5\uff1f||\u8bf7\u68c0\u67e5\u624b\u673a\uff0c\u8bbe\u7f6e\u672c\u7a0b\u5e8f\u5141\u8bb8\u53d1\u9001\u77ed\u4fe1\u3002"
                );
                engine.currentPage.wrapLines(228, '|');
                engine.pageCount = engine.currentPage.lineCount;
                engine.pageScroll = 0;
                break;

            // This page passes '/' to wrapLines, while the other purchase pages pass '|'.
            case 106:
                ChessCanvas3.stopMusic();

                if (engine.currentPage == null) {
                    engine.currentPage = new TextLines();
                }

                engine.currentPage.setSingleLine("\u60a8\u53ef\u4ee5\u5c1d\u8bd5\u6311\u6218\u4e00\u4e0b\u5176\u4ed6\u6a21\u5f0f\u3002"
                );
                engine.currentPage.wrapLines(228, '/');
                engine.pageCount = engine.currentPage.lineCount;
                engine.pageScroll = 0;
                break;

            case 49:
                // State 49 only hands over to 50, so state 50 can tell that it follows 49.
                setPendingState(50, true);
                break;

            case 50:
                // A new turn starts with no capture and nothing selected.
                captureMade = false;
                selectedSquare = 0;

                if (!ChessCanvas.paid) {
                    if (ChessCanvas.pendingPage == 1) {
                        // frameCounter2 counts entries into state 50 during unpaid rated play;
                        // reset sets it back to 0.
                        frameCounter2++;

                        if (frameCounter2 >= 2147483647) {
                            engine.showToastTimed("\u201c\u6bb5\u4f4d\u8ba4\u8bc1\u201d\u7684\u4f53\u9a8c\u6682\u65f6\u544a\u4e00\u6bb5\u843d\uff0c\u63a5\u4e0b\u6765\u5c06\u5e26\u4f60\u8fdb\u5165\u66f4\u52a0\u7cbe\u5f69\u7684\u201c\u6b8b\u5c40\u6a21\u5f0f\u201d\u3002",
                                    -1);
                        }
                    }
                }

                // The one-time tips run only on the step from state 49 to 50 and only while bluetoothGame
                // is false. nextGameId is static and goes up once per such entry, so each case
                // fires on its own count: 0, 1, 3, 5 or 7. Other counts show nothing.
                if (lastSelected == 49 && (!bluetoothGame)) {
                    switch (nextGameId) {
                        case 0:
                            if (ChessCanvas.pendingPage == 2 && !ChessCanvas.paid) {
                                engine.showToastTimed(
                                        "\u60a8\u53ef\u4ee5\u4f7f\u7528\u5929\u4e66\u67e5\u770b\u89e3\u6cd5\u30021\u4e2a\u68cb\u8c31\u53ef\u5f00\u542f1\u4e2a\u6b8b\u5c40\u89e3\u6cd5\uff0c\u60a8\u53ef\u968f\u65f6\u67e5\u770b\u4f7f\u7528\u8fc7\u68cb\u8c31\u7684\u6b8b\u5c40\u89e3\u6cd5\uff0c\u4e14\u4e0d\u518d\u6d88\u8017\u68cb\u8c31\u54e6\uff01",
                                        -1);
                            }
                            break;

                        case 1:
                            // A sharedBuffer slot at 0 means the tip has not been shown yet. The
                            // slot is set and the record written only when paid, so
                            // unregistered players see the tip again on each matching count.
                            if (sharedBuffer[0] == 0 && ChessCanvas.pendingPage != 2) {
                                engine.showToastTimed("\u63093\u53ef\u4f7f\u7528\u7535\u8111\u8350\u5b50", -1);

                                if (ChessCanvas.paid) {
                                    sharedBuffer[0] = 1;
                                }

                                if (ChessCanvas.paid) {
                                    ChessCanvas3.setSaveBits(0x00000001, 0x00008A01, 0);
                                    ChessCanvas3.saveGame();
                                }
                            }
                            break;

                        case 3:
                            if (sharedBuffer[1] == 0) {
                                engine.showToastTimed("\u63091\u952e\u53ef\u6094\u68cb\u54e6", -1);

                                if (ChessCanvas.paid) {
                                    sharedBuffer[1] = 1;
                                }

                                if (ChessCanvas.paid) {
                                    ChessCanvas3.setSaveBits(0x00000001, 0x00008A01, 1);
                                    ChessCanvas3.saveGame();
                                }
                            }
                            break;

                        case 5:
                            if (sharedBuffer[2] == 0) {
                                engine.showToastTimed("\u6e38\u620f\u8bbe\u7f6e\u4e2d\u4e09\u79cd\u4e3b\u9898\u968f\u4f60\u6362", -1);

                                if (ChessCanvas.paid) {
                                    sharedBuffer[2] = 1;
                                }

                                if (ChessCanvas.paid) {
                                    ChessCanvas3.setSaveBits(0x00000001, 0x00008A01, 2);
                                    ChessCanvas3.saveGame();
                                }
                            }
                            break;

                        case 7:
                            if (sharedBuffer[3] == 0) {
                                engine.showToastTimed("\u66f4\u591a\u529f\u80fd\u8bf7\u6309\u53f3\u8f6f\u952e", -1);

                                if (ChessCanvas.paid) {
                                    sharedBuffer[3] = 1;
                                }

                                if (ChessCanvas.paid) {
                                    ChessCanvas3.setSaveBits(0x00000001, 0x00008A01, 3);
                                    ChessCanvas3.saveGame();
                                }
                            }
                            break;
                    }

                    nextGameId++;
                }

                break;

            case 52:
                // After the player's move lands: the check or capture effect plays, or state 70
                // follows at once.
                handleResult(0);
                break;

            case 51:
                // Slide the player's accepted move, which is held in pathLength.
                startMove(0);
                break;

            case 71:
                // The computer's turn: clear the capture flag, start the spinner and schedule the
                // search. onAnimationStep plays the move once MenuScreen reports the search done.
                captureMade = false;
                spinnerFrame = 0;
                MenuScreen.scheduleSearch(1);
                break;

            case 70:
                bombAvailable = true;

                // If checkPieceCounts finds a finished game, it has already queued state 2 or 101,
                // and checkGameEnd must not run. Otherwise the result of checkGameEnd picks state 2 or
                // 71.
                if (checkPieceCounts()) {
                    break;
                }

                setPendingState(checkGameEnd(-1) ? 2 : 71, true);
                break;

            case 60:
                // Hint: swap sides so the search plays for the player. State 75 swaps them back.
                flipped = true;
                playerBlack = !playerBlack;
                setPendingState(61, true);
                break;

            case 61:
                captureMade = false;
                flipped = true;
                spinnerFrame = 0;
                MenuScreen.scheduleSearch(1);
                break;

            case 62:
                // A hint move counts as the player's move for undo.
                playerMoved = true;
                startMove(0);
                break;

            case 74:
                // Slide the marker in from above to the computer's piece.
                initMovePath(1);
                break;

            case 75:
                playerBlack = !playerBlack;
                // Undo the swap made in state 60, then slide the marker in from below.
                initMovePath(0);
                break;

            case 76:
                // Restore the 256-byte saved board into the working copy before reloading the
                // level moves for puzzleIndex. boardBackup and boardCopy must each hold at least 256
                // bytes.
                System.arraycopy(boardBackup, 0, boardCopy, 0, 256);
                hintFrom = hintTo = -1;
                autoPlay = false;
                stepIndex = -1;
                moves = loadLevelData(puzzleIndex);
                break;

            case 72:
                // Slide the computer's move; startMove(1) also records it as the last move.
                startMove(1);
                break;

            case 73:
                // After the computer's move lands: the effect plays, then state 49.
                handleResult(1);
                break;

            case 90:
                // States 90, 91 and 92 only open dialogs; render reads their answers.
                engine.showDialog("\u518d\u6765\u4e00\u5c40\uff1f", true);
                break;

            case 91:
                engine.showDialog("\u662f\u5426\u91cd\u8bd5\uff1f", true);
                break;

            case 92:
                engine.showDialogNoChoice("\u60a8\u53ef\u4ee5\u4f7f\u7528\u5929\u4e66\u67e5\u770b\u89e3\u6cd5", -1);
                break;

            case 101:
                // Entering state 101 sets the same timeout and purchasing flag as setPendingState
                // does when queuing 101, so entering it from either path leaves them equal.
                ChessCanvas3.frameEvent = ChessCanvas3.NONE;

                ChessCanvas.purchasing = true;

                if (engine.currentPage == null) {
                    engine.currentPage = new TextLines();
                }

                // The prompt text is chosen by payType. For type 1, the part that counts
                // remaining sends, 2 - sentCount, is used only when singleMessage is false. Any
                // payType other than 1, 2 or 3 leaves the earlier dialog text in place.
                switch (ChessCanvas.payType) {
                    case 1:
                        engine.currentPage.setSingleLine("\u5f00\u542f\u5168\u90e8\u6a21\u5f0f\uff0c\u53ea\u97004\u5143\uff0c\u9700\u53d1\u9001" +
                                (ChessCanvas.feeMode ? 1 : 2) + "\u6761\u77ed\u4fe1\uff0c" +
                                (ChessCanvas.feeMode ? 4 : 2) + "\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09" +

                                (ChessCanvas.feeMode ? "\u3002" :
                                        (
                                                "\uff0c\u60a8\u5df2\u6210\u529f\u53d1\u9001" +
                                                        ChessCanvas.payAttempts +
                                                        "\u6761\uff0c\u8fd8\u9700\u53d1\u9001" +
                                                        (2 - ChessCanvas.payAttempts) + "\u6761\u77ed\u4fe1" +
                                                        ("" + "\u3002")
                                        ))
                        );

                        break;

                    case 2:
                        engine.currentPage.setSingleLine("\u60a8\u7684\u201c\u68cb\u8c31\u201d\u5df2\u7528\u5149\uff0c\u4f7f\u7528\u201c\u68cb\u8c31\u201d\u53ef\u4ee5\u67e5\u770b\u6b8b\u5c40\u89e3\u6cd5\u54e6\uff0c\u8d2d\u4e7010\u4e2a\u201c\u68cb\u8c31\u201d\uff0c\u53ea\u97002\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002");
                        break;

                    case 3:
                        engine.currentPage.setSingleLine("\u60a8\u7684\u5929\u4e66\u5c1a\u672a\u89e3\u5c01\uff0c\u60f3\u8981\u4f7f\u7528\u6094\u68cb\u3001\u8350\u5b50\u3001\u70b8\u5b50\u548c\u6362\u5b50\u8fd9\u56db\u79cd\u5f3a\u5927\u79d8\u7c4d\u5417\uff0c\u53ea\u97002\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002"
                        );
                        break;
                }

                ChessCanvas3.stopMusic();
                engine.currentPage.wrapLines(228, '|');
                engine.pageCount = engine.currentPage.lineCount;
                engine.pageScroll = 0;
                break;

            case 104:
                ChessCanvas3.stopMusic();
                // Success page whose text depends on payType.
                ChessCanvas.purchasing = true;

                if (engine.currentPage == null) {
                    engine.currentPage = new TextLines();
                }

                engine.currentPage.setSingleLine(
                        ((ChessCanvas.payType == 1) ?
                                "|\u606d\u559c\u60a8\uff0c\u8d2d\u4e70\u6210\u529f\uff01\u6240\u6709\u6a21\u5f0f\u5df2\u5168\u90e8\u5f00\u901a\uff0c\u5e76\u83b7\u8d603\u4e2a\u201c\u68cb\u8c31\u201d\u3002" : ((ChessCanvas.payType ==
                                        2) ?
                                "\u606d\u559c\u60a8\uff0c\u8d2d\u4e70\u6210\u529f\uff01\u5df2\u83b7\u5f9710\u4e2a\u68cb\u8c31\u3002|\u6e29\u99a8\u63d0\u793a: 1\u4e2a\u68cb\u8c31\u53ef\u5f00\u542f1\u4e2a\u6b8b\u5c40\u7684\u89e3\u6cd5,\u60a8\u53ef\u968f\u65f6\u67e5\u770b\u5df2\u4f7f\u7528\u8fc7\u68cb\u8c31\u7684\u6b8b\u5c40\u89e3\u6cd5\uff0c\u4e14\u4e0d\u518d\u6d88\u8017\u68cb\u8c31\u54e6\uff01"

                                :

                                "\u606d\u559c\u60a8\uff0c\u8d2d\u4e70\u6210\u529f\uff01\u60a8\u5df2\u89e3\u9501\u6094\u68cb\u3001\u8350\u5b50\u3001\u70b8\u5b50\u548c\u6362\u5b50\u529f\u80fd\u3002"))
                );
                engine.currentPage.wrapLines(228, '|');
                engine.pageCount = engine.currentPage.lineCount;
                engine.pageScroll = 0;
                break;
        }
    }

    /**
     * Counts cells holding the values 8 and 16 and records whether each value is present. Fewer
     * than two such cells ends the game: gameResult is set to 1 or 0, and state 101 or 2 is queued.
     * Returns true only in that case.
     */
    private boolean checkPieceCounts() {
        // Flags rather than counts: each becomes 1 when its piece is found. total counts how many
        // pieces with code 8 or 16 are on the board.
        int enemyCount = 0;
        int friendlyCount = 0;
        int total = 0;

        // Codes 8 and 16 are the type 0 pieces of the two sides: drawCell uses code % 8 as the
        // type, and callers treat codes below 16 as the first side. tryCapture refuses to bomb
        // them.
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

        // Which side loses depends on playerBlack. When it is false, the remaining 16 piece means
        // gameResult 1. When it is true, the remaining 8 piece means gameResult 1. If both are gone,
        // gameResult is 0.
        if (total < 2) {
            if (!playerBlack) {
                if (friendlyCount == 1) {
                    gameResult = 1;

                    // In unpaid rated play (pendingPage 1) the purchase page with payType 1 opens
                    // instead of the result screen.
                    if (!ChessCanvas.paid && (ChessCanvas.pendingPage == 1)) {
                        ChessCanvas.payType = 1;

                        setPendingState(101, true);
                    } else {
                        setPendingState(2, true);
                    }
                } else {
                    gameResult = 0;

                    if (!ChessCanvas.paid && (ChessCanvas.pendingPage == 1)) {
                        ChessCanvas.payType = 1;

                        setPendingState(101, true);
                    } else {
                        setPendingState(2, true);
                    }
                }
            } else {
                if (enemyCount == 1) {
                    gameResult = 1;

                    if (!ChessCanvas.paid && (ChessCanvas.pendingPage == 1)) {
                        ChessCanvas.payType = 1;

                        setPendingState(101, true);
                    } else {
                        setPendingState(2, true);
                    }
                } else {
                    gameResult = 0;

                    if (!ChessCanvas.paid && (ChessCanvas.pendingPage == 1)) {
                        ChessCanvas.payType = 1;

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
     * Prepares drawSlideIn's marker slide to the square the move in pathLength starts from. Mode 1
     * starts above the screen at (120, -10) and mode 0 below it at (120, 330); animDuration is the
     * larger axis distance in whole squares, at least 1.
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

        moveX = packed & 0xFFFF;
        moveY = packed >> 16;

        // Example: a destination at (119, 82) from (120, -10) with cellSize 26 gives max(0, 92 /
        // 26) = 3 frames.
        animDuration = Math.max(Math.abs(moveX - targetX) / cellSize,
                Math.abs(moveY - targetY) / cellSize);

        if (animDuration <= 0) {
            animDuration = 1;
        }

        slideStep = 0;
    }

    /**
     * kind 1 continues to state 49 and kind 0 to state 70. Those states are queued only when there
     * is no check and no capture; otherwise a sound plays and nudgeStep is set to 1.
     */
    private void handleResult(int kind) {
        int nextState = (kind == 1) ? 49 : 70;

        if (board.inCheck()) {
            playSound(kind, 0);
            nudgeStep = 1;
        } else if (captureMade) {
            playSound(kind, 1);
            nudgeStep = 1;
        } else {
            setPendingState(nextState, true);
        }

        // The effect in render states 52 and 73 restarts at frame 0 and queues the next state
        // itself when it ends.
        animStep = 0;
    }

    /**
     * variant 0 plays soundG, used for a check, and any other variant plays soundH, used for a
     * capture.
     */
    private void playSound(int kind, int variant) {
        ChessCanvas3.playSoundLoop((variant == 0) ? ChessCanvas.soundG : ChessCanvas.soundH, false);
    }

    /**
     * Prepares the slide of the move in pathLength for drawMoveAnimation: counts the move, hides
     * the piece at its origin in drawPieces, and stores the start point, end point and duration.
     * Nothing happens when pathLength is 0 or less.
     */
    private void startMove(int kind) {
        allowHighlight = false;

        if (pathLength > 0) {
            // Mode 1 counts each move per cell at activeIndex. Other modes keep running totals
            // instead: kind 0 adds to playerMoves and kind 1 adds to computerMoves. Kinds other than 0
            // and 1 count nothing.
            if (kind == 0) {
                if (ChessCanvas.pendingPage == 1) {
                    slotPlayerMoves[activeIndex]++;
                } else {
                    playerMoves++;
                }
            } else if (kind == 1) {
                if (ChessCanvas.pendingPage == 1) {
                    slotComputerMoves[activeIndex]++;
                } else {
                    computerMoves++;
                }
            }

            activeCell = Board.moveFrom(pathLength);
            targetSquare = Board.moveTo(pathLength);

            int packedFrom = cellPackedPos(activeCell);
            int packedTo = cellPackedPos(targetSquare);

            // Only the computer's move is marked as the last move; the player's own move is not.
            if (kind == 1) {
                hintFrom = packedFrom;
                hintTo = packedTo;
            }

            int fromScreen = cellScreenPos(activeCell);

            fromX = fromScreen & 0xFFFF;
            fromY = fromScreen >> 16;

            int toScreen = cellScreenPos(targetSquare);

            toX = toScreen & 0xFFFF;
            toY = toScreen >> 16;

            // Example: a move four columns across with cellSize 26 spans 104 pixels, so
            // animDuration is 4.
            animDuration = Math.max(Math.abs(toX - fromX) / cellSize, Math.abs(toY - fromY) / cellSize);

            if (animDuration <= 0) {
                animDuration = 1;
            }

            slideStep = 0;
        }
    }

    /**
     * Entry for other screens; the switch happens at the next processState call.
     */
    public final void requestState(int nextState) {
        setPendingState(nextState, true);
    }

    private void setPendingState(int pendingState, boolean visible) {
        // Queuing the purchase page also drops the key that led to it and marks ChessCanvas as
        // purchasing.
        if (pendingState == 101) {
            ChessCanvas3.frameEvent = ChessCanvas3.NONE;

            ChessCanvas.purchasing = true;
        }

        this.boardVisible = visible;
        selected = pendingState;
    }

    /**
     * Decides where play goes after a finished game. Free play asks whether to play again (state
     * 90); rated play computes the rating change and opens the rating panel (state 3) or, while
     * unpaid, the purchase page; puzzle mode records a win and returns to the puzzle screens, or
     * offers a retry after a loss.
     */
    private void dispatchMode() {
        switch (ChessCanvas.pendingPage) {
            case 0:
                setPendingState(90, true);
                break;
            case 1:
                // The rating change is factor * base * delta / 100 in integer arithmetic, where
                // base comes from the difficulty, delta from the result and factor from the
                // current points.
                int base = 10;

                // levelIndex selects the base weight: 0 gives 10, 1 gives 11, 2 gives 14 and 3
                // gives 16. Any other value keeps 10.
                switch (levelIndex) {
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

                switch (gameResult) {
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

                if (points < 2000) {
                    factor = 32;
                } else if (points < 2400) {
                    factor = 24;
                } else if (points < 2800) {
                    factor = 16;
                } else {
                    factor = 8;
                }

                // Example: difficulty 2 (base 14), a win (delta 10) at 1400 points (factor 32)
                // gives 32 * 14 * 10 / 100 = 44; a loss gives -44 and a draw 22.
                pendingPoints = factor * base * delta / 100;

                if (!ChessCanvas.paid) {
                    ChessCanvas.payType = 1;
                    setPendingState(101, true);
                } else {
                    setPendingState(3, true);
                }

                break;

            case 2:
                // Results 4 and 5 match neither case, so in puzzle mode a drawn game queues
                // nothing here.
                switch (gameResult) {
                    case 0:
                    case 2:
                        // Record the solved puzzle under its source: cell puzzleIndex of the
                        // chapter page, cell gridCursor + 10 from the book list, or extra puzzle
                        // 0, which is cellSolved[1100].
                        switch (bestScore) {
                            case 0:
                                checkCell(0,
                                        currentPage - 1,
                                        puzzleIndex);
                                break;

                            case 1:
                                checkCell(0,
                                        chapterCursor - 1, gridCursor + 10);
                                break;

                            case 2:
                                checkCell(1, -1, 0);
                                break;
                        }

                        // paused = true makes paintChapters recompute and upload the puzzle points
                        // when the map is shown.
                        switch (bestScore) {
                            case 0:
                                paused = true;
                                ChessCanvas.setPendingState(12, false);

                                ChessCanvas3.playMusic(ChessCanvas.soundA);
                                break;

                            case 1:
                                paused = true;
                                ChessCanvas.setPendingState(15, false);
                                break;

                            case 2:
                                paused = true;
                                ChessCanvas.setPendingState(14, false);
                                break;
                        }

                        break;

                    case 1:
                    // A lost puzzle shows a message (state 92), and closing it leads to the retry
                    // dialog (state 91).
                    case 3:
                        paused = false;
                        setPendingState(92, true);
                        break;
                }
                break;
        }
    }



    /**
     * Key handling for states 2, 3 and 50; many other states read their keys inside render
     * instead.
     */
    public final void handleKey() {

        // NONE marks "no key". While a toast is up, any real key only dismisses the toast:
        // it is consumed, so neither the per-state handling below nor render sees it.
        if (ChessCanvas3.frameEvent != ChessCanvas3.NONE && engine.toastShown) {
            // frameCounter2 is an int, so this test only holds when it equals Integer.MAX_VALUE.
            if (frameCounter2 >= Integer.MAX_VALUE && !ChessCanvas.paid && ChessCanvas.pendingPage == 1) {
                ChessCanvas.payType = 1;
                setPendingState(101, true);
            }

            engine.hideToast();
            ChessCanvas3.frameEvent = ChessCanvas3.NONE;
            return;

        }

        switch (state) {
            // Result screen: OK (-5), the 5 key or touch code 36866 moves on through dispatchMode.
            case 2:
                switch (ChessCanvas3.frameEvent) {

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

                switch (ChessCanvas3.frameEvent) {
                    case -6:
                    case -5:
                    case 53:
                        // The slot is only cleared when pendingPoints is zero; otherwise the key is
                        // taken and nothing changes.
                        if (pendingPoints == 0) {
                            // Clears the slot's 256 bytes; slot 2, for example, covers
                            // boardData[512] to boardData[767].
                            for (int jj = activeIndex << 8; jj < (activeIndex << 8) + 256; jj++) {
                                boardData[jj] = 0;
                            }
                            slotComputerMoves[activeIndex] = 0;
                            slotPlayerMoves[activeIndex] = 0;
                            slotSaved[activeIndex] = false;
                            slotPlayerBlack[activeIndex] = false;

                            saveData();

                            // The flag is flipped twice, so playerBlack ends with its value from
                            // before this step, and slotPlayerBlack[activeIndex] ends with that same
                            // value rather than the false written above.
                            playerBlack = !playerBlack;
                            slotPlayerBlack[activeIndex] = playerBlack;
                            playerBlack = !playerBlack;
                            slotPlayerBlack[activeIndex] = playerBlack;
                            if (!ChessCanvas.paid) {
                                ChessCanvas.payType = 1;
                                setPendingState(101, true);
                            } else {
                                saveData();
                                ChessCanvas.requestState(10);
                            }
                        }
                        return;

                }
                break;

            case 50:

                if (ChessCanvas3.frameEvent != ChessCanvas3.NONE && engine.toastShown) {
                    if (frameCounter2 >= Integer.MAX_VALUE && !ChessCanvas.paid && ChessCanvas.pendingPage == 1) {
                        ChessCanvas.requestState(12);
                    }
                    engine.hideToast();
                } else {

                    switch (ChessCanvas3.frameEvent) {

                        // Right soft key opens the tool list (state 7), left soft key the pause
                        // menu (state 6), and OK or 5 acts on the square under the cursor.
                        case -7:
                            ChessCanvas.playSound("press");
                            // When bluetoothGame is set, soft key -7 still plays the press sound but does
                            // not leave state 50.
                            if (bluetoothGame) {
                                return;
                            }
                            setPendingState(7, true);
                            break;

                        case -6:
                            ChessCanvas.playSound("press");
                            setPendingState(6, true);
                            break;

                        case -5:
                        case 53:
                            ChessCanvas.playSound("press");
                            onCellTapped();
                            break;
                        // Digit shortcuts for the tools: 1 undo, 3 hint, 7 bomb, 9 swap, each only
                        // while its bombsLeft flag is set. When paid but bonusUnlocked is false,
                        // the purchase page with payType 3 opens instead.
                        case 49:

                            if (bombsLeft[1] != 0) {

                                if (ChessCanvas.paid && !ChessCanvas.bonusUnlocked) {
                                    ChessCanvas.payType = 3;
                                    setPendingState(101, true);
                                } else {
                                    if (ChessCanvas.pendingPage == 0 || ChessCanvas.pendingPage == 2 || ChessCanvas.pendingPage == 1) {
                                        if (canUndo) {
                                            // Undo only runs while canUndo is set. Re-entering
                                            // state 50 afterwards resets that state with the new
                                            // position.
                                            undoMove();
                                            setPendingState(50, true);
                                            ChessCanvas3.playSoundLoop(ChessCanvas.soundHuiQi, false);
                                        } else {
                                            engine.showToastTimed("现在不能悔棋！", 10);
                                            ChessCanvas3.playSoundLoop(ChessCanvas.soundJ, false);
                                        }
                                    }
                                }
                            }

                            break;
                        case 51:

                            if (bombsLeft[2] != 0) {

                                if (ChessCanvas.paid && !ChessCanvas.bonusUnlocked) {
                                    ChessCanvas.payType = 3;
                                    setPendingState(101, true);
                                } else {
                                    if (ChessCanvas.pendingPage == 0 || ChessCanvas.pendingPage == 2 || ChessCanvas.pendingPage == 1) {
                                        setPendingState(60, true);
                                    }
                                }
                            }

                            break;
                        case 55:

                            if (bombsLeft[3] != 0) {
                                if (ChessCanvas.paid && !ChessCanvas.bonusUnlocked) {
                                    ChessCanvas.payType = 3;
                                    setPendingState(101, true);
                                } else {
                                    setPendingState(10, true);
                                    if (bombAvailable) {
                                        engine.showToastTimed("请选择要炸掉的棋子！", 15);
                                    }
                                }
                            }
                            break;
                        case 57:
                            if (bombsLeft[4] != 0) {
                                if (ChessCanvas.paid && !ChessCanvas.bonusUnlocked) {
                                    ChessCanvas.payType = 3;
                                    setPendingState(101, true);
                                } else {
                                    setPendingState(9, true);
                                }
                            }
                            break;
                    }

                    // Arrow and touch handling runs after the tool keys on every call in state 50.
                    handleDirectionKeys();

                }
                break;
        }
    }


    /**
     * Moves the board cursor one square with wrap-around and starts its slide, or turns a board
     * touch into a cursor position. Example: column 0 moving left gives (0 - 1 + 9) % 9 = 8.
     */
    private void handleDirectionKeys() {
        int key = ChessCanvas3.frameEvent;
        // After more than four repeats the held key is taken from heldKey instead of the
        // current key code.
        if (ChessCanvas3.keyRepeatCount > 4) {
            key = ChessCanvas3.heldKey;
        }

        switch (key) {

            case -4:
            case 54:
                // A key is only taken when no slide is running; drawBoardPieces ends the slide
                // after four frames.
                if (cursorDirection < 0) {
                    cursorDirection = 0;
                    cursorCol = ((cursorCol + 1) + 9) % 9;
                    cursorRow = (((cursorRow + 0) + 10) % 10);

                }
                hintBlinkTicks = 0;
                break;

            case -3:
            case 52:
                if (cursorDirection < 0) {
                    cursorDirection = 2;
                    cursorCol = ((cursorCol - 1) + 9) % 9;
                    cursorRow = (((cursorRow + 0) + 10) % 10);

                }
                hintBlinkTicks = 0;
                break;

            case -2:
            case 56:
                if (cursorDirection < 0) {
                    cursorDirection = 1;
                    cursorCol = ((cursorCol + 0) + 9) % 9;
                    cursorRow = (((cursorRow + 1) + 10) % 10);

                }
                hintBlinkTicks = 0;
                break;

            case -1:
            case 50:
                if (cursorDirection < 0) {
                    cursorDirection = 3;
                    cursorCol = ((cursorCol + 0) + 9) % 9;
                    cursorRow = (((cursorRow - 1) + 10) % 10);

                }
                hintBlinkTicks = 0;
                break;
        }


        // a touch on the board arrives as 4096 + row * 9 + col
        if ((ChessCanvas3.frameEvent) >= 4096 && (ChessCanvas3.frameEvent) <= (4096 + 256)) {
            int cell = (ChessCanvas3.frameEvent - 4096);
            cursorRow = cell / 9;
            cursorCol = cell % 9;
            // In state 10 a touch only moves the cursor; the bomb is confirmed with OK in render.
            if (state != 10) {
                onCellTapped();
            }
        }
    }

    /**
     * Pause menu of free play (pendingPage 0): entry 0 resumes, 1 asks to restart, 2 to 4 request
     * ChessCanvas states 18, 8 and 3, 5 leaves, and 6 opens option 1 of engine.overlay.
     */
    private void handleRestartMenu() {
        ChessCanvas.playSound("press");
        switch (cursorIndex) {
            case 0:
                setPendingState(50, true);
                break;

            case 1:
                // pendingConfirm records which confirmation is pending: 4 is restart, 3 and 1 are leave, 31
                // and 32 are used by the difficulty menu. The answer to the confirmation dialog is
                // handled by this code.
                pendingConfirm = 4;
                engine.showDialog("重新开局，继续？", false);
                break;

            case 2:
                ChessCanvas.requestState(18);
                break;
            case 3:
                ChessCanvas.requestState(8);
                break;

            case 4:
                ChessCanvas.requestState(3);
                break;
            case 5:
                pendingConfirm = 3;
                // A Bluetooth game reports status 6 and goes straight to screen 2 without asking.
                if (bluetoothGame) {
                    btPeer.sendStatus(6);
                    ChessCanvas.requestState(2);
                } else {
                    engine.showDialog("不保存，继续？", false);
                }
                break;
            case 6:
                engine.overlay.onPayOption(1);
                System.out.println("联网挑战");
                break;
        }
    }

    /**
     * Pause menu of rated play. It matches the free-play menu except entry 5, which sets
     * pendingConfirm 1; accepting that saves and requests ChessCanvas state 10. The prompt text
     * differs when unpaid.
     */
    private void handleExitMenu() {
        ChessCanvas.playSound("press");
        switch (cursorIndex) {
            case 0:
                setPendingState(50, true);
                break;

            case 1:
                pendingConfirm = 4;
                engine.showDialog("重新开局，继续？", false);
                break;

            case 2:
                ChessCanvas.requestState(18);
                break;

            case 3:
                ChessCanvas.requestState(8);
                break;

            case 4:
                ChessCanvas.requestState(3);
                break;

            case 5:
                pendingConfirm = 1;
                if (!ChessCanvas.paid) {
                    engine.showDialog("退出游戏？", false);
                } else {
                    engine.showDialog("已保存，继续？", false);
                }
                break;
            case 6:
                engine.overlay.onPayOption(1);
                System.out.println("联网挑战");
                break;
        }
    }

    /**
     * Pause menu of puzzle mode. Entry 1 restarts the puzzle after confirmation 31, entry 2 only
     * shows a toast, entry 4 resumes and requests ChessCanvas state 3, and entry 5 returns to the
     * screen of the current section after confirmation 32.
     */
    private void handleDifficultyMenu() {
        ChessCanvas.playSound("press");
        switch (cursorIndex) {
            case 0:
                setPendingState(50, true);
                break;

            case 1:
                pendingConfirm = 31;
                engine.showDialog("重新开始，继续？", false);
                break;

            case 2:
                engine.showToast("残局模式下不能调节难度!");
                break;

            case 3:
                ChessCanvas.requestState(8);
                break;

            case 4:
                setPendingState(50, true);
                ChessCanvas.requestState(3);
                break;

            case 5:
                pendingConfirm = 32;
                engine.showDialog("不保存，继续？", false);
                break;

            case 6:
                engine.overlay.onPayOption(1);
                System.out.println("联网挑战");
                break;
        }
    }

    /**
     * Completes a search once MenuScreen reports it done: state 61 plays the hint move for the
     * player, and state 71 plays the computer's move and checks whether the game has ended.
     */
    public final void onAnimationStep() {
        int moveKind = 0;
        switch (state) {

            case 61:
                // Both search states wait until MenuScreen.isSearchDone() returns true and only then
                // search once; on other frames they do nothing.
                if (!MenuScreen.isSearchDone()) {
                    return;
                }
                // The move found by the search is made on board at once, while boardState keeps
                // the old layout until the slide ends.
                board.makeMove(pathLength);
                // A capture sets captureMade and resets the move history before the result is evaluated.
                if (board.captured()) {
                    captureMade = true;
                    board.setIrreversible();
                }
                activeCell = Board.moveFrom(pathLength);
                // The selection moves to the hint move's origin square.
                selectedSquare = activeCell;
                moved = false;
                // The marker only runs when the move has a real origin square.
                if (selectedSquare > 0) {
                    moved = true;
                    setPendingState(75, true);
                }
                return;


            case 71:

                if (!MenuScreen.isSearchDone()) {
                    return;
                }
                board.makeMove(pathLength);
                // The move kind is 7 for a check, 5 for a capture and 3 otherwise. It is worked out
                // before any reset, because the capture check below resets the move history.
                if (board.inCheck()) {
                    moveKind = 7;
                } else {
                    if (board.captured()) {
                        moveKind = 5;
                    } else {
                        moveKind = 3;
                    }
                }
                if (board.captured()) {
                    captureMade = true;
                    board.setIrreversible();
                }
                // checkGameEnd only tests whether its argument is negative, so 3, 5 and 7 all
                // store the position and judge the result as after the computer's move.
                gameOver = checkGameEnd(moveKind);
                if (gameOver && moved) {
                    startMove(1);
                    setPendingState(2, true);
                } else {
                    setPendingState(74, true);
                    return;
                }
                return;

        }
    }


    /**
     * Draws the current state and, for many states, also reads ChessCanvas3.frameEvent and queues
     * the next state. Image anchors are MIDP Graphics flags: 3 centres, 17 is top centre, 20 top
     * left, 24 top right, 33 bottom centre, 36 bottom left and 40 bottom right.
     */
    public final void render(Graphics g){
        switch(state)
        {
        default:
            break;

        case 76: // 'L'
            // While autoPlay is on, the selection is applied on its own every 15 frames, when
            // autoPlayTicks reaches 14, 29, 44 and so on.
            if(autoPlay)
            {
                if(autoPlayTicks % 15 == 14)
                    applyStep(3);
                autoPlayTicks++;
            }
            // Replay screen: title image, the replay board from boardCopy, the image over the
            // selected slot and the four button strips.
            currentImage = ChessCanvas.mpImages.getImage(39);
            g.drawImage(currentImage, 120, 0, 17);
            g.translate(0, 0);
            drawPieces(g, 1);
            g.translate(0, 0);
            currentImage = ChessCanvas.mpImages.getImage(44);
            // Column centres come from 240 * (2k + 1) / 8 for k = replayButton, which splits the
            // width into four equal slots: k = 0 gives 30, k = 3 gives 210.
            g.drawImage(currentImage, 240 * ((1 + replayButton << 1) - 1) / 8, 320 - currentImage.getHeight(), 17);
            currentImage = ChessCanvas.mpImages.getImage(48);
            // Image 48 holds four button strips stacked vertically. Strip i is cut out and drawn
            // in slot i, with its top one strip height above the screen bottom, so it sits on the
            // bottom edge.
            for(int i = 0; i < 4; i++)
                ChessCanvas.drawClippedImage(g, currentImage, 240 * ((1 + i << 1) - 1) / 8, 320 - currentImage.getHeight() / 4, 0, i * currentImage.getHeight() / 4, currentImage.getWidth(), currentImage.getHeight() / 4, 17);

            switch(ChessCanvas3.frameEvent)
            {
            // Right soft key leaves the replay for ChessCanvas state 12 and restarts its music.
            case -7: // -7
                ChessCanvas.setPendingState(12, false);
                ChessCanvas3.playMusic(ChessCanvas.soundA);
                ChessCanvas.playSound("press");
                break;

            case -6: // -6
            case -5: // -5
            case 53: // '5'
                // Slots 0 to 2 apply step slot + 1 at once and stop autoPlay; slot 3 toggles
                // autoPlay and restarts its 15-frame count.
                if(replayButton != 3)
                {
                    applyStep(replayButton + 1);
                    autoPlay = false;
                }
                else
                {
                    autoPlay = !autoPlay;
                    autoPlayTicks = 0;
                }
                ChessCanvas.playSound("press");
                break;

            // Left and right keys move the slot by one; wrapReplayButton is called right after, so the
            // index is brought back into range before the next frame uses it.
            case -4: // -4
                replayButton++;
                wrapReplayButton();
                ChessCanvas.playSound("move");
                break;

            case 54: // '6'
                replayButton++;
                wrapReplayButton();
                ChessCanvas.playSound("move");
                break;

            case -3: // -3
                replayButton--;
                wrapReplayButton();
                ChessCanvas.playSound("move");
                break;

            case 52: // '4'
                replayButton--;
                wrapReplayButton();
                ChessCanvas.playSound("move");
                break;
            }
            break;

        // Result screen: the board first, then the win or loss animation on top.
        case 2: // '\002'
            drawScene(g);
            switch(gameResult)
            {
            case 0: // '\0'
            case 2: // '\002'
                drawCountdown(g);
                break;

            case 1: // '\001'
            case 3: // '\003'
                // Scales the image from 50 to 100 in steps of 10, one step per frame while
                // resultZoomStep grows: resultZoomStep 0 gives 50, resultZoomStep 5 gives 100 and the growth stops.
                currentImage = Draw.scaleImage(ChessCanvas.eeImages.getImage(10), 50+10*resultZoomStep);

                g.drawImage(currentImage, 120, 160, 3);
                if(50+10*resultZoomStep != 100){
                	resultZoomStep += 1;
                }else {
                    // Once the image is full size, a second image is revealed left to right
                    // through a clip 10 * resultRevealStep wide; the clip is set back to the full screen
                    // right after. resultRevealStep is capped at 240, so the clip stops at the screen
                    // width.
                    g.setClip(0, 0, 10*resultRevealStep, 320);
                    g.drawImage(ChessCanvas.eeImages.getImage(17), 120, 160, 3);
                    g.setClip(0, 0, 240, 320);
                    resultRevealStep += 1;
                    if(resultRevealStep>240)
                        resultRevealStep=240;
				}
                break;

            case 4: // '\004'
            case 5: // '\005'
                // The draw outcomes use the toast opened on entry and only reset its offset here.
                engine.resetToastOffset(0);
                break;
            }
            break;

        // Rating panel: points move one at a time toward the new total, and a rank change plays
        // its own animation.
        case 3: // '\003'
        {
            // score is counted up or down one point per step until the pending points are used up
            if(rankPhase < 10)
            {
                // For the first frames only phase 9 moves a point, so counting begins after a
                // short pause and then runs one point per frame in phase 10.
                rankPhase++;
                if(rankPhase == 9)
                {
                    if(pendingPoints > 0)
                    {
                        pendingPoints--;
                        points++;
                    }
                    else if(pendingPoints < 0)
                    {
                        pendingPoints++;
                        points--;
                    }
                }
            }
            if(rankPhase >= 10 && rankPhase < 11)
            {
                // Rank up when a gain brings the points exactly onto the next threshold; for
                // example rank 4 at 1499 gaining one point reaches levelThresholds[5] = 1500.
                if(rank < 12 && levelThresholds[rank + 1] - points == 0 && canAdvance)
                {
                    rankPhase = 12;
                    ChessCanvas3.playSoundLoop(ChessCanvas.soundM, false);
                    rankAnimTick = 0;
                }
                // Rank down when a loss leaves the points one below this rank's threshold; for
                // example rank 5 at 1499 with levelThresholds[5] = 1500.
                if(rank > 0 && rank <= 12 && levelThresholds[rank] == points + 1 && canRetreat)
                {
                    rankPhase = 13;
                    rankAnimTick = 0;
                    ChessCanvas3.playSoundLoop(ChessCanvas.soundN, false);
                }
                if(pendingPoints > 0)
                {
                    pendingPoints--;
                    points++;
                }
                else if(pendingPoints < 0)
                {
                    pendingPoints++;
                    points--;
                }
            }
            // Points are floored at 0.
            if(points < 0)
                points = 0;
            drawScene(g);
            if(!engine.toastSticky)
            {
                // Dark panel over the board; the OK label appears only when all points are
                // counted.
                ChessCanvas.drawTiledImage(0, 0, 240, 320, 0, 196);
                if(pendingPoints == 0)
                    ChessCanvas.drawFooterText("\u786e\u5b9a", 16777215);
                g.setColor(16777215);
                for(int i = 0; i < 4; i++)
                {
                    g.drawString(labels[i], 78, 112 + i * 26, 17);
                    switch(i)
                    {
                    case 0:
                        drawScore(126, 112 + i * 26, pendingPoints);
                        break;

                    case 1:
                        drawScore(126, 112 + i * 26, points);
                        break;

                    case 2:
                        // Example: rank 4 reads labelValues[8], the same name as rankTitles[4].
                        g.drawString(labelValues[12 - rank], 126, 112 + i * 26, 20);
                        break;

                    case 3:
                        // Points still needed, shown as 0 at the top rank or when the points
                        // already pass the threshold.
                        int remaining = rank >= 12 ? 0 : levelThresholds[rank + 1] - points;
                        if(remaining < 0)
                            remaining = 0;
                        drawScore(126, 112 + i * 26, remaining);
                        break;
                    }
                }
                if(rankPhase == 12)
                {
                    // Rank up lasts 5 frames of rankFrameLength ticks each, 10 ticks in all. Then
                    // the rank rises and counting resumes at phase 10, or moves to 14 when nothing
                    // is left to count.
                    if(rankAnimTick >= rankFrameLength * 5)
                    {
                        rank++;
                        rankPhase = pendingPoints == 0 ? 14 : 10;
                    }
                    if(rankAnimTick / rankFrameLength < 5)
                    {
                        ChessCanvas.eeImages.getImage(36);
                        // The burst frame is animFrames[rankAnimTick / rankFrameLength], so with 2
                        // ticks per frame ticks 0 and 1 show frame 0.
                        int[] frame = animFrames[rankAnimTick / rankFrameLength];
                        for(int i = 0; i < frame.length; i++)
                            ChessCanvas.drawClippedImage(g, ChessCanvas.eeImages.image, (frame[i] >> 3 & 0x1fff) + 25, (frame[i] >> 16) + 50, (frame[i] & 7) * 17, 0, 17, 16, 3);
                        ChessCanvas.eeImages.getImage(6);
                        // The side arrows are drawn only on even ticks, so they blink.
                        if(rankAnimTick % 2 == 0 && ChessCanvas.eeImages.image != null)
                        {
                            ChessCanvas.drawClippedImage(g, ChessCanvas.eeImages.image, 35, 164, 0, 0, 10, 11, 20);
                            ChessCanvas.drawClippedImage(g, ChessCanvas.eeImages.image, 205, 164, 0, 0, 10, 11, 24);
                        }
                        rankAnimTick++;
                    }
                }
                if(rankPhase == 13)
                {
                    // Rank down lasts 12 ticks. The three sparkle groups start at ticks 0, 2 and
                    // 4, and each steps through six 5-pixel frames.
                    if(rankAnimTick >= 12)
                    {
                        rank--;
                        rankPhase = pendingPoints == 0 ? 14 : 10;
                    }
                    ChessCanvas.eeImages.getImage(38);
                    for(int i = 0; i < 3; i++)
                    {
                        if(rankAnimTick >= animStarts[i] && rankAnimTick <= animStarts[i] + 5)
                        {
                            for(int j = 0; j < 4; j++)
                            {
                                int offset = animOffsets[(i << 2) + j];
                                ChessCanvas.drawClippedImage(g, ChessCanvas.eeImages.image, (offset & 0xffff) + 30, (offset >> 16) + 50, (rankAnimTick - animStarts[i]) * 5, 0, 5, 5, 3);
                            }
                        }
                    }
                    ChessCanvas.eeImages.getImage(6);
                    if(rankAnimTick % 2 == 0 && ChessCanvas.eeImages.image != null)
                    {
                        ChessCanvas.drawClippedImage(g, ChessCanvas.eeImages.image, 35, 164, 10, 0, 10, 11, 20);
                        ChessCanvas.drawClippedImage(g, ChessCanvas.eeImages.image, 205, 164, 10, 0, 10, 11, 24);
                    }
                    rankAnimTick++;
                }
            }
            break;
        }

        // Banner slides left 30 pixels per frame to x 120, holds for 21 frames, then slides on.
        // dispatchMode is called on every frame of this state.
        case 4: // '\004'
            drawScene(g);
            if(slidePhase == 0 || slidePhase == 2)
                slideX -= 30;
            g.drawImage(ChessCanvas.smlImages.image, slideX, 162, 17);
            if((slidePhase == 0 || slidePhase == 1) && slideX <= 120)
            {
                ChessCanvas.drawClippedImage(g, ChessCanvas.smlImages.getImage(-2), slideX, 162, 0, 88, 121, 22, 17);
                slideX = 120;
                animTick++;
                slidePhase = 1;
                if(animTick > 20)
                {
                    animTick = 0;
                    slidePhase = 2;
                }
            }
            dispatchMode();
            break;

        // Banner drops 21 pixels per frame to y 160, holds for 21 frames, then falls on;
        // dispatchMode runs once it is below 340.
        case 5: // '\005'
            drawScene(g);
            if(slidePhase == 0 || slidePhase == 2)
                slideY += 21;
            ChessCanvas.drawClippedImage(g, ChessCanvas.smlImages.getImage(-2), 120, slideY, 0, 110, 121, 22, 17);
            if((slidePhase == 0 || slidePhase == 1) && slideY >= 160)
            {
                slideY = 160;
                animTick++;
                slidePhase = 1;
                if(animTick > 20)
                {
                    animTick = 0;
                    slidePhase = 2;
                }
            }
            if(slideY > 340)
                dispatchMode();
            break;

        // States 31 and 32 are drawn by engine.overlay.
        case 31: // '\037'
            engine.overlay.drawPayResult(g);
            break;

        case 32: // ' '
            engine.overlay.drawPaySelect(g);
            break;

        // These states are passed through quickly and only draw the board.
        case 70: // 'F'
        case 49: // '1'
        case 60: // '<'
            drawScene(g);
            break;

        case 50: // '2'
            drawScene(g);
            drawBoardPieces(g);
            break;

        // Tool list: the board underneath, up and down move the highlight over enabled entries,
        // and OK, 5 or the left soft key applies it.
        case 7: // '\007'
            drawScene(g);
            drawBoardPieces(g);
            switch(ChessCanvas3.frameEvent)
            {
            case -7: // -7
                ChessCanvas.playSound("press");
                requestState(50);
                break;

            case 53: // '5'
            case -6: // -6
            case -5: // -5
                handleSelect();
                break;

            case -2: // -2
                ChessCanvas.playSound("move");
                // wrapIncrement steps over the 5 entries, and the loop keeps stepping past entries
                // whose flag is 0.
                handicap = ChessCanvas3.wrapIncrement(handicap, 5, true);
                while(bombsLeft[handicap] == 0) 
                    handicap = ChessCanvas3.wrapIncrement(handicap, 5, true);
                break;

            case 56: // '8'
                ChessCanvas.playSound("move");
                handicap = ChessCanvas3.wrapIncrement(handicap, 5, true);
                while(bombsLeft[handicap] == 0) 
                    handicap = ChessCanvas3.wrapIncrement(handicap, 5, true);
                break;

            case -1: // -1
                ChessCanvas.playSound("move");
                handicap = ChessCanvas3.wrapDecrement(handicap, 5, true);
                while(bombsLeft[handicap] == 0) 
                    handicap = ChessCanvas3.wrapDecrement(handicap, 5, true);
                break;

            case 50: // '2'
                ChessCanvas.playSound("move");
                handicap = ChessCanvas3.wrapDecrement(handicap, 5, true);
                while(bombsLeft[handicap] == 0) 
                    handicap = ChessCanvas3.wrapDecrement(handicap, 5, true);
                break;
            }
            // Touch codes 20480 + n highlight entry n when it is enabled; touching the highlighted
            // entry again applies it.
            if(ChessCanvas3.frameEvent >= 20480 & ChessCanvas3.frameEvent <= 20496 && bombsLeft[ChessCanvas3.frameEvent - 0x5000] == 1) 
                if(ChessCanvas3.frameEvent - 0x5000 != handicap)
                    handicap = ChessCanvas3.frameEvent - 0x5000;
                else 
                    handleSelect();
            promptStep++;
            ChessCanvas.drawTiledImage(0, 0, 240, 320, 0, 150);
            // Rows are drawn bottom-up from entry 4, and row r appears once promptStep exceeds 5 -
            // r. Entry 4 therefore shows on the second frame and entry 0 on the sixth.
            for(int row = 4; row >= 0 && 5 - row < promptStep; row--)
            {
                boolean isCurrent = handicap == row;
                boolean isAvailable = bombsLeft[row] == 1;
                Image image = ChessCanvas.smlImages.getImage(isCurrent ? 38 : 37);
                // Entry r is centred half its width from the right edge and (4 - r) + 0.5 heights
                // above the bottom, so entry 4 sits on the bottom edge. Its label is strip r of 5
                // from image 39, or from image 40 when disabled.
                ChessCanvas3.graphics.drawImage(image, 240 - image.getWidth() / 2, 320 - (4 - row) * image.getHeight() - image.getHeight() / 2, 3);
                Image label = ChessCanvas.smlImages.getImage(isAvailable ? 39 : 40);
                ChessCanvas.drawClippedImage(ChessCanvas3.graphics, label, 240 - image.getWidth() / 2, 320 - (4 - row) * image.getHeight() - image.getHeight() / 2, 0, row * label.getHeight() / 5, label.getWidth(), label.getHeight() / 5, 3);
            }

            if(promptStep > 100)
                promptStep = 100;
            break;

        // Swap effect: 120 particles flicker, the groups start falling one frame apart, the
        // snapshot is rebuilt from the centre rows outward, and state 70 follows at frame 15.
        case 9: // '\t'
            drawScene(g);
            ChessCanvas.eeImages.getImage(35 + animIndex);
            for(int i = 0; i < particleX.length; i++)
            {
                if(particleY[i] != 160)
                    ChessCanvas.drawClippedImage(g, ChessCanvas.eeImages.image, particleX[i], particleY[i], (colorScheme[animIndex] & 0xffff) * particleFrame[i], 0, colorScheme[animIndex] & 0xffff, colorScheme[animIndex] >> 16, 3);
                particleFrame[i]++;
                particleFrame[i] %= particleRows;
                // Each frame a particle jumps 10 pixels left or right of its column at random.
                particleX[i] = particleStartX[i] + (ChessCanvas3.randomRange(0, 1) != 0 ? 10 : -10);
                // Particles start falling in groups, one group per frame of transitionFrame, so later
                // groups start later.
                if(transitionFrame >= i / (particleX.length / particleRows))
                    particleY[i] += particleDir[i] * ChessCanvas3.randomRange(10, 15);
            }

            transitionFrame++;
            switch(transitionFrame)
            {
            case 4: // '\004'
                // Rows 4 and 5 first, then pairs moving outward every two frames, ending with rows
                // 0 and 9 at frame 12.
                copyBoardRow(4);
                copyBoardRow(5);
                break;

            case 6: // '\006'
                copyBoardRow(3);
                copyBoardRow(6);
                break;

            case 8: // '\b'
                copyBoardRow(2);
                copyBoardRow(7);
                break;

            case 10: // '\n'
                copyBoardRow(1);
                copyBoardRow(8);
                break;

            case 12: // '\f'
                copyBoardRow(0);
                copyBoardRow(9);
                break;
            }
            if(transitionFrame >= 15) requestState(70);
            break;

        // Opening transition over the board, with the same centre-out row rebuild as state 9.
        case 8: // '\b'
            drawScene(g);
            drawTransition(g);
            switch(transitionFrame)
            {
            case 4: // '\004'
                copyBoardRow(4);
                copyBoardRow(5);
                break;

            case 6: // '\006'
                copyBoardRow(3);
                copyBoardRow(6);
                break;

            case 8: // '\b'
                copyBoardRow(2);
                copyBoardRow(7);
                break;

            case 10: // '\n'
                copyBoardRow(1);
                copyBoardRow(8);
                break;

            case 12: // '\f'
                copyBoardRow(0);
                copyBoardRow(9);
                break;
            }
            // Unlike state 9, transitionFrame is not advanced here, so drawTransition is expected to
            // move it; the game-over check runs after 9 * transitionPhase frames.
            if(transitionFrame >= 9*transitionPhase) startTurn();
            break;

        // Bomb selection: the cursor moves as usual, and OK on a piece removes it through
        // tryCapture.
        case 10: // '\n'
            drawScene(g);
            // With a menu or toast shown, the first key only closes it and is consumed, by setting
            // the code to NONE, so it does not also act on the board.
            if(ChessCanvas3.frameEvent != ChessCanvas3.NONE && (engine.toastSticky || engine.toastShown))
            {
                engine.hideToast();
                ChessCanvas3.frameEvent = ChessCanvas3.NONE;
                break;
            }
            drawBoardPieces(g);
            handleDirectionKeys();
            switch(ChessCanvas3.frameEvent)
            {
            case -7: // -7
                requestState(50);
                break;

            case 53: // '5'
            case -5: // -5
                tryCapture();
                // A successful bomb sets captureMade and queues state 50; the return ends this
                // frame's drawing.
                if(captureMade) 
                {
                    ChessCanvas3.playSoundLoop(ChessCanvas.soundBoom, false);
                    return;
                }
                break;
            }
            break;

        // Pause menu: with a confirmation dialog open, keys answer it; otherwise keys move through
        // and choose menu entries.
        case 6: // '\006'
            drawScene(g);
            if(engine.dialogShown)
            {
                switch(ChessCanvas3.frameEvent)
                {
                case -7: // -7
                    ChessCanvas.playSound("press");
                    engine.hideDialog();
                    requestState(50);
                    break;

                case -5: // -5
                case 53: // '5'
                case -6: // -6
                    ChessCanvas.playSound("press");
                    engine.hideDialog();
                    // dialogChoice 0 is the accepting answer; any other answer returns to the
                    // game.
                    if(engine.dialogChoice == 0) 
                    {
                        // pendingConfirm picks which confirmed action runs. The same table is repeated
                        // below for the 36864/36865 touch codes, so both copies need to change
                        // together.
                        switch(pendingConfirm)
                        {
                        case 3: // '\003'
                            ChessCanvas.requestState(2);
                            break;

                        case 0: // '\0'
                            // pendingConfirm 0 counts as giving up, so gameResult 1 goes through
                            // dispatchMode.
                            gameResult = 1;
                            dispatchMode();
                            break;
                        
                        case 2: // '\002'
                            saveData();
                            ChessCanvas3.requestStop();
                            break;

                        case 1: // '\001'
                            saveData();
                            ChessCanvas.requestState(10);
                            break;

                        case 31: // '\037'
                            reset(false, true);
                            break;

                        case 32: // ' '
                            switch(bestScore)
                            {
                            case 2: // '\002'
                                ChessCanvas.setPendingState(14, false);
                                break;

                            case 1: // '\001'
                                ChessCanvas.setPendingState(15, false);
                                break;

                            case 0: // '\0'
                                ChessCanvas.setPendingState(12, false);
                                ChessCanvas3.playMusic(ChessCanvas.soundA);
                                break;
                            }
                            break;

                        case 33: // '!'
                            engine.overlay.onPayOption(1); // "联网挑战" clicked
                            System.out.println("联网挑战");
                            break;

                        case 4: // '\004'
                            // In unpaid rated play each restart also raises payStage, capped at 16
                            // and shared with slot starts in drawMain. Once it passes 3, the
                            // purchase page opens instead of restarting.
                            if(!ChessCanvas.paid && ChessCanvas.pendingPage==1){
								if(ChessCanvas.payStage < 16)
									ChessCanvas.payStage+=1;
								System.out.println(ChessCanvas.payStage);
								saveSettings();
								if(ChessCanvas.payStage>3){
									ChessCanvas.payType = 1;
									requestState(101);
									break;
								}
                            }
                            // Restarting a rated game discards the slot's saved position.
                            slotSaved[activeIndex] = false;
                            saveData();
                            reset(false, true);
                            break;
                        }
                    } else{
                    	requestState(50);
					}
					
                    break;

                case 36864:
                case 36865:
                    engine.hideDialog();
                    // Touch codes 36864 and 36865 are the two dialog buttons, and 36864 accepts.
                    if((ChessCanvas3.frameEvent - 36864) == 0) {
                        ChessCanvas.playSound("press");
                        switch(pendingConfirm)
                        {
                        case 3: // '\003'
                            ChessCanvas.requestState(2);
                            break;

                        case 0: // '\0'
                            gameResult = 1;
                            dispatchMode();
                            break;
                        
                        case 2: // '\002'
                            saveData();
                            ChessCanvas3.requestStop();
                            break;

                        case 1: // '\001'
                            saveData();
                            ChessCanvas.requestState(10);
                            break;

                        case 31: // '\037'
                            reset(false, true);
                            break;

                        case 32: // ' '
                            switch(bestScore)
                            {
                            case 2: // '\002'
                                ChessCanvas.setPendingState(14, false);
                                break;

                            case 1: // '\001'
                                ChessCanvas.setPendingState(15, false);
                                break;

                            case 0: // '\0'
                                ChessCanvas.setPendingState(12, false);
                                ChessCanvas3.playMusic(ChessCanvas.soundA);
                                break;
                            }
                            break;

                        case 33: // '!'
                            engine.overlay.onPayOption(1); // "联网挑战" clicked
                            System.out.println("联网挑战");
                            break;

                        case 4: // '\004'
                            if(!ChessCanvas.paid && ChessCanvas.pendingPage==1){
                                if(ChessCanvas.payStage < 16)
                                    ChessCanvas.payStage+=1;
                                System.out.println(ChessCanvas.payStage);
                                saveSettings();
                                if(ChessCanvas.payStage>3){
                                    ChessCanvas.payType = 1;
                                    requestState(101);
                                    break;
                                }
                            }
                            slotSaved[activeIndex] = false;
                            saveData();
                            reset(false, true);
                            break;
                        }
                        break;
                    } else{
                    	requestState(50);
						break;
                    }

                default:    
                  break;
                  }
            } else
            {
                switch(ChessCanvas3.frameEvent)
                {
                case -7:
                    ChessCanvas.playSound("press");
                    requestState(50);
                    break;

                case -5:
                case 53:
                case -6:
                    switch ( ChessCanvas.pendingPage ) {
                    case 0:
                            handleRestartMenu();
                            break;
                    case 1:
                            handleExitMenu();
                            break;
                    case 2:
                            handleDifficultyMenu();
                            break;
                    }
                    break;

                case -2: // -2
                case 56: // '8'
                    level = 0;
                    // The cursor moves over 7 entries with wrap. Entry 2 is skipped at skill level
                    // 2, and in a Bluetooth game both 1 and 2 are skipped.
                    cursorIndex = ChessCanvas3.wrapIncrement(cursorIndex, 7, true);
                    // In puzzle mode entry 2, which only shows a toast, is stepped over.
                    if(ChessCanvas.pendingPage==2 && cursorIndex==2)
                        cursorIndex = ChessCanvas3.wrapIncrement(cursorIndex, 7, true);
                    if(bluetoothGame) {
	                    if(cursorIndex==1)
	                        cursorIndex = 2;
	                    if(cursorIndex==2)
	                        cursorIndex = ChessCanvas3.wrapIncrement(cursorIndex, 7, true);
                    }
                    ChessCanvas.playSound("move");
                    break;
                case -1: // -1
                case 50: // '2'
                    level = 0;
                    ChessCanvas.playSound("move");
                    cursorIndex = ChessCanvas3.wrapDecrement(cursorIndex, 7, true);
                    if(ChessCanvas.pendingPage==2 && cursorIndex==2)
                        cursorIndex = ChessCanvas3.wrapDecrement(cursorIndex, 7, true);
                    if(bluetoothGame) {
	                    if(cursorIndex==2)
	                        cursorIndex = 1;
	                    if(cursorIndex==1)
	                        cursorIndex = ChessCanvas3.wrapDecrement(cursorIndex, 7, true);
					}
                    break;
                }
                // Touch codes 4096 + n highlight entry n; touching the highlighted entry again
                // chooses it.
                if(ChessCanvas3.frameEvent >= 0x1000 && ChessCanvas3.frameEvent <= 4352)
                {
                    level = 0;
                    int previousIndex = cursorIndex;
                    cursorIndex = ChessCanvas3.frameEvent - 0x1000;
                    if(previousIndex == cursorIndex ) 
                    {
                        ChessCanvas.playSound("press");
                        switch ( ChessCanvas.pendingPage ) {
                        case 0:
                                handleRestartMenu();
                                break;
                        case 1:
                                handleExitMenu();
			        			break;
                        case 2:
                                handleDifficultyMenu();
                                break;
                        }

                    } else{
                        ChessCanvas.playSound("move");
                    }
                }
            }
            // Rows are drawn while no dialog is open and no state other than 6 is queued.
            if(!engine.dialogShown && (selected<0 || selected==6 )){
            	difficulty += 1;
            	ChessCanvas.drawTiledImage(0, 0, 240, 320, 0x323232, 120);
            	// each frame reveals one more menu cursor
            	int step = 1;
            	// The chain leaves step = min(difficulty, 8). Row 0 is drawn once difficulty
            	// reaches 9, each later row one frame after, and entry 6 (drawn as strip 7) at 15,
            	// so starting from 0 the menu fills over 15 frames.
            	if(difficulty>1)
            		step++;
            	if(difficulty>step)
            		step++;
            	if(difficulty>step)
            		step++;
            	if(difficulty>step)
            		step++;
            	if(difficulty>step)
            		step++;
            	if(difficulty>step)
            		step++;
            	if(difficulty>step)
            		step++;
            	
            	Image ii = ChessCanvas.smlImages.getImage(61);
            	if(difficulty>step) {
            		step++;
            		drawCursor(0, ii);
            	}
            	
            	if(difficulty>step) {
            		step++;
            		drawCursor(1, ii);
            	}
            	
            	if(difficulty>step) {
            		step++;
            		drawCursor(2, ii);
            	}
            	
            	if(difficulty>step) {
            		step++;
            		drawCursor(3, ii);
            	}
            	
            	if(difficulty>step) {
            		step++;
            		drawCursor(4, ii);
            	}
            	
            	if(difficulty>step) {
            		step++;
            		drawCursor(5, ii);
            	}
            	
            	if(difficulty>step)
            		drawCursor(7, ii);
            	
            	if(difficulty>2000 )
            		difficulty = 2000;
            }
            break;
        // The computer's piece slides with the marker above it, then state 73 follows.
        case 72:
            drawScene(g);
            drawMoveAnimation(g,true,1);
            break;
        // Thinking spinner while the search runs.
        case 61:
        case 71:
            drawScene(g);
            spinnerFrame++;
            spinnerFrame %= 4;
            g.drawImage(ChessCanvas.smlImages.getImage(111 + spinnerFrame), 120, 160, 3);
            break;
        // The player's piece slides without a marker, then state 52 follows.
        case 51:
        	drawScene(g);
            drawMoveAnimation(g,false,0);
            break;
    	// The marker slides in: state 74 from above for the computer, state 75 from below for a
    	// hint.
    	case 74:
    		drawScene(g);
            drawSlideIn(g,1);
            break;
    	case 75:
    		drawScene(g);
            drawSlideIn(g,0);
            break;
        // The hint move slides with the marker, then state 52 follows.
        case 62:
            drawScene(g);
            drawMoveAnimation(g,true,0);
    	    break;
        // After a move: a check plays the check effect in four stages of animLength frames, a
        // capture plays the burst, and otherwise nothing is drawn because handleResult has already
        // queued the next state.
        case 52: // '4'
        case 73: // 'I'
        	drawScene(g);
            if(board.inCheck()) {
            	if(animStep < animLength) {
                    // Stage one zooms the check image with scale arguments 50, 60 and 70.
                    g.drawImage(Draw.scaleImage(ChessCanvas.eeImages.getImage(32), (50 + 10*animStep)), 120, 160, 3);
                } else if(animStep < 2*animLength) {
                	if(animStep % 3 == 0) {
                    	g.setColor(16187136);
                    	g.fillRect(0, 0, 240, 320);
                	}
                	g.drawImage(ChessCanvas.eeImages.getImage(32), 120, 160, 3);
                	currentImage = ChessCanvas.eeImages.getImage(34);
                	g.drawImage(currentImage, 120-currentImage.getWidth()/2, 160, 3);
                	shakeY = 0;
                	// shakeY shakes by +4 and -4 on alternate frames during the flash stages.
                	switch(animStep % 4) {
                		case 0:
                			shakeY = 4;
                		break;
                		case 1:
                			shakeY = -4;
                		break;
                	}

                } else if(animStep < 3*animLength) {
                	if(animStep % 3 == 0) {
                		g.setColor(16187136);
                		g.fillRect(0, 0, 240, 320);
                	}
                	g.drawImage(ChessCanvas.eeImages.getImage(32), 120, 160, 3);
                	currentImage = ChessCanvas.eeImages.getImage(34);
                	g.drawImage(currentImage, 120-currentImage.getWidth()/2, 160, 3);
                	currentImage = ChessCanvas.eeImages.getImage(31);
                	g.drawImage(currentImage, 120+currentImage.getWidth()/2, 160, 3);
                	shakeY = 0;
                	
                	switch(animStep % 4) {
                		case 0:
                			shakeY = 4;
                		break;
                		case 1:
                			shakeY = -4;
                		break;
                	}
                } else if(animStep < 4*animLength) {
                	// Stage four passes 100 - (animStep - 14) * 10, so animStep 9, 10 and 11 give
                	// 150, 140 and 130.
                	g.drawImage(Draw.scaleImage(ChessCanvas.eeImages.getImage(32), (100-(animStep - 14)*10)), 120, 160, 3);
                	if(animStep == 9) {
                		g.drawImage(ChessCanvas.eeImages.getImage(33), 120, 160, 3);
                	}
                	else if(animStep == 10) {
                		g.drawImage(ChessCanvas.eeImages.getImage(29), 120, 160, 3);
                	}
                    else if(animStep == 11) {
            			g.drawImage(ChessCanvas.eeImages.getImage(30), 120, 160, 3);
            		}
                	switch(animStep % 4) {
            			case 0:
            				shakeY = 0;
            			break;
            			case 1:
            				shakeY = 0;
            			break;
            		}
                }
                	
                animStep++;
                if(animStep >= 4 * animLength) {
                	// After 12 frames play moves on: state 49 after the computer's move, 70 after
                	// the player's.
                	requestState(state == 73 ? 49 : 70);
                }
            }
            else if(captureMade) {
            		// With effects off, the capture effect is skipped and play
            		// moves straight to the next state.
            		if(!effects) {
            			requestState(state == 73 ? 49 : 70);
            			break;
            		}
                	// Capture burst: images 3, 4 and 5 above the target for frames 0 to 5, with a
                	// white wash on frames 0 and 1. The next state is queued once animStep passes
                	// 10.
                	if(animStep < 0) {
                		g.drawImage(ChessCanvas.eeImages.getImage(3), toX + 2, toY - 75, 17);
                	}
                	else if(animStep < 2) {
                		g.setColor(0xffffff);
                		g.drawImage(ChessCanvas.eeImages.getImage(3), toX + 2, toY - 75, 17);      		        		
                		ChessCanvas.drawTiledImage(0, 0, 240, 320, 0xffffff, 50);
                	}
                	else if(animStep < 4) {
                		g.drawImage(ChessCanvas.eeImages.getImage(4), toX + 2, toY - 75, 17);
                	}
                	else if(animStep < 6) {
                		g.drawImage(ChessCanvas.eeImages.getImage(5), toX + 2, toY - 75, 3);
                	}
                    animStep++;
                    if(animStep > 10){
                    	requestState(state == 73 ? 49 : 70);
                    }
            }
            break;
        // State 100: key 1 sets changed to true, key 2 to false, and key 3 clears the screen.
        case 100:
            switch(ChessCanvas3.frameEvent)
            {
            case 49: // '1'
            	changed = true;
            	g.setColor(0xffffff);
            	g.drawString("设置为服务器",120,160,20);
                break;
            case 50: // '2'
            	changed = false;
            	g.setColor(0xffffff);
            	g.drawString("设置为客户端",120,160,20);
                break;

            case 51: // '3'
            	g.setColor(0);
            	g.fillRect(0, 0, 240, 320);
            	break;
            }
        	
        	break;
        // Play-again dialog: accepting restarts with the opening transition, any other answer
        // requests ChessCanvas state 2, and in a Bluetooth game the right soft key also sends
        // status 6.
        case 90: // 'Z'
            drawScene(g);
            if(engine.dialogShown)
            {
                switch(ChessCanvas3.frameEvent)
                {
                default:
                    break;

                case -5: // -5
                case -6: // -6
                case 53: // '5'
                    engine.hideDialog();
                    if(engine.dialogChoice == 0) reset(true, true); 
                    else ChessCanvas.requestState(2);
                    break;

                case -7: // -7
                    engine.hideDialog();
                    ChessCanvas.requestState(2); 
                    if(bluetoothGame) {
                        btPeer.sendStatus(6); 
                        ChessCanvas.requestState(2);
                    }
                    break;
                
                case 36864:
                case 36865:
                        engine.hideDialog();
                        if((ChessCanvas3.frameEvent - 36864) == 0){
                        	reset(true,true);
                            break;
                        }
                        ChessCanvas.requestState(2);
                        break;
                    }

            }
            break;
        // All purchase pages share drawPayScreen.
        case 101: // 'e'
        case 102: // 'f'
        case 103: // 'g'
        case 104: // 'h'
        case 105: // 'i'
        case 106: // 'j'
        	drawPayScreen(g);
        	break;
        // Retry dialog of puzzle mode: accepting restarts the puzzle through enterSection(0);
        // otherwise play returns to the screen of the current section.
        case 91: // '['
        drawScene(g);
        if(engine.dialogShown)
        {
            switch(ChessCanvas3.frameEvent)
            {
            default: 
                break;

            case -7:
            	engine.hideDialog();
            	ChessCanvas.requestState(2);
                if(bluetoothGame) {
                    btPeer.sendStatus(6); 
                    ChessCanvas.requestState(2);
                }
                break;

            case -6:
            case -5: 
            case 53: // '5'
            	engine.hideDialog();
                if(engine.dialogChoice==0) {
                    enterSection(0);
                    break;
                } else{
                    switch(bestScore)
                    {
                    case 2: // '\002'
                        ChessCanvas.setPendingState(14, false);
                        break;

                    case 1: // '\001'
                        ChessCanvas.setPendingState(15, false);
                        break;

                    case 0: // '\0'
                        ChessCanvas.setPendingState(12, false);
                        ChessCanvas3.playMusic(ChessCanvas.soundA);
                        break;
                    }
                    break;
                }
            case 36864:
            case 36865:
                engine.hideDialog();
                if((ChessCanvas3.frameEvent - 36864) == 0){
                    enterSection(0);
                    break;
                }else{
                    switch(bestScore)
                    {
                    case 2: // '\002'
                        ChessCanvas.setPendingState(14, false);
                        break;

                    case 1: // '\001'
                        ChessCanvas.setPendingState(15, false);
                        break;

                    case 0: // '\0'
                        ChessCanvas.setPendingState(12, false);
                        ChessCanvas3.playMusic(ChessCanvas.soundA);
                        break;
                    }
                    break;
                }
            }
        }
        break;
        // Message after a lost puzzle; any of these keys leads to the retry dialog.
        case 92: // '\\'
        drawScene(g);
        if(engine.dialogShown)
        {
            switch(ChessCanvas3.frameEvent)
            {
            default:    
                break;

            case -7: // -7
            case -6: // -6
            case -5: // -5
            case 53: // '5'
                engine.hideDialog();
                requestState(91);
                break;
            
            case 36864:
            case 36865:
                engine.hideDialog();
                requestState(91);
                break;
            }
        }
        break;

        }
    }


	/**
	 * Wraps the replay slot into 0 to 3: -1 becomes 3 and 4 becomes 0.
	 */
	private void wrapReplayButton() {
		if (replayButton < 0) {
			this.replayButton = 3;
		}
		if (this.replayButton > 3) {
			this.replayButton = 0;
		}
	}

	/**
	 * Replay control: 1 restarts, 2 steps back, 3 steps forward. Stepping back rebuilds boardCopy
	 * from boardBackup and plays moves 0 to stepIndex again, since single moves cannot be taken
	 * back.
	 */
	private void applyStep(final int n) {
	    switch (n) {
	        case 1: {
	            // Re-entering state 76 restores the start position and reloads the moves.
	            stepIndex = -1;
	            setPendingState(76, true);
	            return;
	        }
	        case 3: {
	            ++stepIndex;
	            break;
	        }
	        case 2: {
	            System.arraycopy(boardBackup, 0, boardCopy, 0, 256);
	            --stepIndex;
	            // Back before the first move: the start position with no last-move line.
	            if (stepIndex == -1) {
	                hintFrom = -1;
	                hintTo = -1;
	                return;
	            }
	            // Already at the start, so stepIndex stays at -1.
	            if (stepIndex == -2) {
	                stepIndex = -1;
	                return;
	            }
	            int i = 0;
	            // Example: stepIndex 3 becomes 2; the loop plays moves 0 and 1, and the call below
	            // plays move 2.
	            while (i < stepIndex) {
	                movePiece(moves[i]);
	                ++i;
	            }
	            break;
	        }
	    }
	    // Forward stops before the last entry of moves: with 5 entries moves 0 to 3 are played,
	    // and the next forward press puts stepIndex back to 3, shows the message and stops
	    // autoPlay.
	    if (stepIndex >= -1 + moves.length) {
	        stepIndex = -2 + moves.length;
	        engine.showToastTimed("胜利", 10);
	        autoPlay = false;
	        return;
	    }
	    movePiece(moves[stepIndex]);
	}

	private void movePiece(final int n) {
	    // each square of the move is stored as a pair of nibbles
	    final int fromSquare = ((n >> 4 & 0xF) << 4) + (n & 0xF);
	    final int toSquare = ((n >> 12 & 0xF) << 4) + (n >> 8 & 0xF);
	    final int source = Board.moveFrom(n);
	    final int target = Board.moveTo(n);
	    final int fromCell = cellPackedPos(source);
	    final int toCell = cellPackedPos(target);
	    hintFrom = fromCell;
	    hintTo = toCell;
	    boardCopy[toSquare] = boardCopy[fromSquare];
	    boardCopy[fromSquare] = 0;
	}

	
	private int[] loadLevelData(final int n) {
	    try {
	        final int page = currentPage - 1;
	        final ResourceLoader loader = new ResourceLoader("cj", 0, 0);
	        final DataInputStream stream = loader.open(page + 12);
	        final int entryCount = stream.readInt();
	        int i = 0;
	        int offset = 0;
	        while (i < n) {
	            offset += stream.readInt();
	            ++i;
	        }
	        final int length = stream.readInt();
	        // skip the rest of the length table and the entries before this one
	        stream.skip(entryCount - n - 1 + offset << 2);
	        final int[] array = new int[length];
	        for (int k = 0; k < length; ++k) {
	            array[k] = stream.readInt();
	        }
	        stream.close();
	        loader.close();
	        return array;
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    }
	}

	
	private void drawCountdown(final Graphics graphics) {
		currentImage = Draw.withAlpha(ChessCanvas.eeImages.getImage(9), 50 + fadeFrame * 10);
		graphics.drawImage(currentImage, 120, 160, 3);
		if (50 + fadeFrame * 10 == 100) {
			if (flashStep <= 0) {
				graphics.drawImage(ChessCanvas.eeImages.getImage(14), 120, 160, 3);
			} else if (flashStep < 2) {
				graphics.drawImage(ChessCanvas.eeImages.getImage(15), 120, 160, 3);
			} else if (flashStep < 4) {
				graphics.drawImage(ChessCanvas.eeImages.getImage(16), 120, 160, 3);
			} else if (flashStep < 6) {
				graphics.drawImage(ChessCanvas.eeImages.getImage(16), 120, 160, 3);
			} else if (flashStep < 7) {
				graphics.drawImage(ChessCanvas.eeImages.getImage(15), 120, 160, 3);
			} else if (flashStep < 8) {
				graphics.drawImage(ChessCanvas.eeImages.getImage(14), 120, 160, 3);
			} else if (flashStep < 9) {
				graphics.drawImage(ChessCanvas.eeImages.getImage(11), 120, 160, 3);
			} else if (flashStep < 10) {
				graphics.drawImage(ChessCanvas.eeImages.getImage(12), 120, 160, 3);
			} else {
				graphics.drawImage(ChessCanvas.eeImages.getImage(13), 120, 160, 3);
			}
			++flashStep;
		} else {
			++fadeFrame;
		}
	}

	private void drawCursor(int i, Image image) {
		this.backdrop = ChessCanvas.cvImages.getImage(38);
		this.highlightRight = ChessCanvas.cvImages.getImage(39);
		if (this.cursorIndex == ((i == 7) ? 6 : i)) {
			image = ChessCanvas.smlImages.getImage(60);
			ChessCanvas3.graphics.drawImage(this.backdrop, 108 + this.moveDelay, 80 + this.menuCursor * ((i == 7) ? 6 : i) - 2, 3);
			ChessCanvas3.graphics.drawImage(this.highlightRight, 240 - (this.backdrop.getWidth() + this.highlightRight.getWidth() >> 1) - 24 >> 1, 76 + this.menuCursor * ((i == 7) ? 6 : i) + 2, 3);
		} else {
			ChessCanvas3.graphics.drawImage(this.backdrop, 108 + this.moveDelay, 80 + this.menuCursor * ((i == 7) ? 6 : i) - 2, 3);
		}
		if (this.level < 100) {
			this.level += 2;
		}
		ChessCanvas.drawClippedImage(ChessCanvas3.graphics, image, 108 + this.moveDelay, 80 + this.menuCursor * ((i == 7) ? 6 : i), 0, i * image.getHeight() / 8, image.getWidth(), image.getHeight() / 8, 3);
		if (ChessCanvas3.frameEvent >= 20480 && ChessCanvas3.frameEvent <= 20496) {
			this.cursorIndex = ChessCanvas3.frameEvent - 20480;
		}
	}

    public final void updateEnabledFlags() {
        switch (ChessCanvas.currentState) {
            default: {
                return;
            }
            case 12: {
                for (int i = 0; i < 5; ++i) {
                    bombsLeft[i] = 0;
                    if (i <= 1)
                        bombsLeft[i] = 1;
                }
                break;
            }
            case 9:
            case 10: {
                for (int i = 0; i < 5; ++i) {
                    bombsLeft[i] = 0;
                    if (i != 0)
                        bombsLeft[i] = 1;
                }
                break;
            }
        }
    }

    
	private void tryCapture() {
	    int cell = Board.squareAt(cursorCol + 3, cursorRow + 3);
	    if (playerBlack) {
	        cell = Board.flipSquare(cell);
	    }
	    if (bombAvailable && this.boardState[cell] != 0) {
	        if (this.boardState[cell] == 8 || this.boardState[cell] == 16) {
	            this.engine.showToastTimed("不能炸掉此棋子!", -1);
	            return;
	        }
	        this.flashing = true;
	        this.selectedSquare = 0;
	        this.boardState[cell] = 0;
	        this.board.squares[cell] = 0;
	        // Like a capture, the bomb starts a new repetition window.
	        this.board.setIrreversible();
	        this.bombAvailable = false;
	        this.canUndo = true;
	        this.captureMade = true;
	        // The previous backup is moved into previousSquares before the current board becomes the
	        // backup. This keeps one older position for undo; doing the copies the other way round
	        // would lose it.
	        System.arraycopy(this.currentSquares, 0, this.previousSquares, 0, 256);
	        System.arraycopy(this.board.squares, 0, this.currentSquares, 0, 256);
	        setPendingState(50, true);
	    }
	}

	private void handleSelect() {
	    ChessCanvas.playSound("press");
	    switch (this.handicap) {
	        case 0: {
	            if (this.endgameFlags[this.puzzleIndex + 1 + (this.currentPage - 1) * 80]) {
	                setPendingState(76, true);
	                return;
	            }
	            if (ChessCanvas.payLevel > 0) {
	                --ChessCanvas.payLevel;
	                this.endgameFlags[this.puzzleIndex + 1 + (this.currentPage - 1) * 80] = true;
	                this.saveExtras();
	                this.saveSettings();
	                setPendingState(76, true);
	                return;
	            }
	            if (ChessCanvas.paid) {
	                ChessCanvas.payType = 2;
	                setPendingState(101, true);
	                return;
	            }
	            this.engine.queueToasts(new String[] { "", "您的棋谱数量不够", "游戏激活后可通过购买棋谱来查看解法" });
	            setPendingState(50, true);
	            return;
	        }
	        case 3: {
	            if (bombsLeft[3] != 0) {
	                if (ChessCanvas.paid && !ChessCanvas.bonusUnlocked) {
	                    ChessCanvas.payType = 3;
	                    setPendingState(101, true);
	                    return;
	                }
	                setPendingState(10, true);
	                return;
	            }
	            break;
	        }
	        case 2: {
	            if (ChessCanvas.paid && !ChessCanvas.bonusUnlocked) {
	                ChessCanvas.payType = 3;
	                setPendingState(101, true);
	                return;
	            }
	            if (ChessCanvas.pendingPage == 0 || ChessCanvas.pendingPage == 2 || ChessCanvas.pendingPage == 1) {
	                setPendingState(60, true);
	                ChessCanvas3.playSoundLoop(ChessCanvas.soundTuijian, false);
	                return;
	            }
	            break;
	        }
	        case 4: {
	            if (ChessCanvas.paid && !ChessCanvas.bonusUnlocked) {
	                ChessCanvas.payType = 3;
	                setPendingState(101, true);
	                return;
	            }
	            setPendingState(9, true);
	            ChessCanvas3.playSoundLoop(ChessCanvas.soundChange, false);
	            break;
	        }
	        case 1: {
	            if (ChessCanvas.paid && !ChessCanvas.bonusUnlocked) {
	                ChessCanvas.payType = 3;
	                setPendingState(101, true);
	                return;
	            }
	            if (ChessCanvas.pendingPage == 0 || ChessCanvas.pendingPage == 2 || ChessCanvas.pendingPage == 1) {
	                if (this.canUndo) {
	                    this.undoMove();
	                    this.setPendingState(50, true);
	                    ChessCanvas3.playSoundLoop(ChessCanvas.soundHuiQi, false);
	                    return;
	                }
	                this.engine.showToastTimed("现在不能悔棋！", 10);
	            }
	            break;
	        }
	    }
	}

	private void drawScene(final Graphics graphics) {
	    graphics.drawImage(ChessCanvas.rsrImages.getImage(4 + mode), screenWidth / 2 + nudgeX, 0 + shakeY + nudgeY, 17);
	    if (bluetoothGame) {
	        graphics.drawImage(ChessCanvas.rsrImages.getImage(0 + ((mode == 2) ? 3 : mode)), 240, 320, 40);
	    }
	    if (ChessCanvas.pendingPage == 2) {
	        int labelIndex = 0;
	        switch (bestScore) {
	            case 0: {
	                labelIndex = levelCells[currentPage];
	                break;
	            }
	            case 1: {
	                labelIndex = levelCells[chapterCursor];
	                break;
	            }
	            case 2: {
	                labelIndex = levelCells[10];
	                break;
	            }
	        }
	        this.drawLabel((this.currentPage < 5) ? 12 : 6, true);
	        this.drawLabel(labelIndex + 1, false);
	    }
	    else {
	        this.drawLabel(6, true);
	        this.drawLabel(this.levelIndex % 13 + 1, false);
	    }
	    boolean side = this.playerBlack;
	    if (this.state == 60 || this.state == 61) {
	        side = !side;
	    }
	    switch (this.state) {
	        case 70:
	        case 71:
	        case 72:
	        case 73:
	        case 74: {
	            if (ChessCanvas.pendingPage == 1) {
	                this.drawNumber(this.slotComputerMoves[this.levelIndex], side);
	                break;
	            }
	            this.drawNumber(this.computerMoves, side);
	            break;
	        }
	        default: {
	            if (ChessCanvas.pendingPage == 1) {
	                this.drawNumber(this.slotPlayerMoves[this.levelIndex], !side);
	                break;
	            }
	            this.drawNumber(this.playerMoves, !side);
	            break;
	        }
	    }
	    this.drawPieces(graphics, 0);
	    if (this.effects && this.flashing) {
	        if (this.flashFrame % 2 == 0) {
	            graphics.setColor(16777215);
	            graphics.fillRect(0, 0, 240, 320);
	        }
	        ChessCanvas.eeImages.getImage(42 + this.flashFrame);
	        graphics.drawImage(ChessCanvas.eeImages.image, this.cursorPixelX, this.cursorPixelY - 15, 3);
	        ++this.flashFrame;
	        if (this.flashFrame == 7) {
	            this.flashing = false;
	            this.flashFrame = 0;
	        }
	    }
	    // shake the board for a few frames
	    if (this.nudgeStep != 0) {
	        if (this.nudgeStep % 4 == 0) {
	            this.nudgeX = 1;
	        }
	        if (this.nudgeStep % 4 == 1) {
	            this.nudgeX = -1;
	        }
	        if (this.nudgeStep % 4 == 2) {
	            this.nudgeY = -1;
	        }
	        if (this.nudgeStep % 4 == 3) {
	            this.nudgeY = 1;
	        }
	        ++this.nudgeStep;
	        if (this.nudgeStep >= 8) {
	            this.nudgeX = 0;
	            this.nudgeY = 0;
	            this.nudgeStep = 0;
	        }
	    }
	    if (ChessCanvas.pendingPage == 2) {
	        if (ChessCanvas.smlImages.getImage(70) != null) {
	            graphics.drawImage(ChessCanvas.smlImages.image, (240 - ChessCanvas.smlImages.image.getWidth()) / 2 - ((ChessCanvas.payLevel < 10) ? 6 : 12), 302, 20);
	            if (ChessCanvas.paid) {
	                drawNumber(65, ChessCanvas.payLevel, 136, 303, 20);
	            }
	            else {
	                final Image digits = ChessCanvas.smlImages.getImage(65);
	                ChessCanvas.drawClippedImage(graphics, digits, 136, 303, digits.getWidth() / 11 * 10, 0, digits.getWidth() / 11, digits.getHeight(), 20);
	                ChessCanvas.drawClippedImage(graphics, digits, 126, 303, digits.getWidth() / 11 * 10, 0, digits.getWidth() / 11, digits.getHeight(), 20);
	            }
	        }
	        else {
	            graphics.setColor(16711680);
	            graphics.drawString("棋谱:" + (ChessCanvas.paid ? (ChessCanvas.payLevel + "") : "??"), 120, 320 - graphics.getFont().getHeight(), 17);
	        }
	    }
	}

	private void drawMoveAnimation(final Graphics graphics, final boolean withMarker, final int n) {
	    if (slideStep > animDuration) {
	        if (slideStep - animDuration > 0 && slideStep - animDuration < 4 && effects) {
	            ChessCanvas.eeImages.getImage(slideStep - animDuration + 0 - 1);
	            graphics.drawImage(ChessCanvas.eeImages.image, toX, toY, 24);
	        }
	        drawCell(activeCell, true, boardState[activeCell] < 16, fromX + (toX - fromX), fromY + (toY - fromY), 0);
	        if (withMarker) {
	            ChessCanvas.smlImages.getImage(85);
	            graphics.drawImage(ChessCanvas.smlImages.image, fromX + (toX - fromX), fromY + (toY - fromY) - 20, 3);
	        }
	    }
	    else {
	        drawCell(activeCell, true, boardState[activeCell] < 16, fromX + (toX - fromX) * slideStep / animDuration, fromY + (toY - fromY) * slideStep / animDuration, 0);
	        if (withMarker) {
	            ChessCanvas.smlImages.getImage(85);
	            graphics.drawImage(ChessCanvas.smlImages.image, fromX + (toX - fromX) * slideStep / animDuration, fromY + (toY - fromY) * slideStep / animDuration - 20, 3);
	        }
	    }
	    ++slideStep;
	    if (slideStep == animDuration + 2) {
	        ChessCanvas3.playSoundLoop(ChessCanvas.soundK, false);
	    }
	    if (slideStep > animDuration + 8) {
	        copyBoard();
	        switch (n) {
	            case 0: {
	                setPendingState(52, true);
	                break;
	            }
	            case 1: {
	                setPendingState(73, true);
	                break;
	            }
	        }
	    }
	}

	private void drawSlideIn(final Graphics graphics, final int n) {
	    int startX = 0;
	    int startY = 0;
	    int nextState = 0;
	    switch (n) {
	        case 1: {
	            startX = 120;
	            startY = -10;
	            nextState = 72;
	            break;
	        }
	        case 0: {
	            startX = 120;
	            startY = 330;
	            nextState = 62;
	            break;
	        }
	    }
	    ChessCanvas.smlImages.getImage(85);
	    if (slideStep > animDuration) {
	        graphics.drawImage(ChessCanvas.smlImages.image, startX + (moveX - startX), startY + (moveY - startY) - 20, 3);
	    }
	    else {
	        graphics.drawImage(ChessCanvas.smlImages.image, startX + (moveX - startX) * slideStep / animDuration, startY + (moveY - startY) * slideStep / animDuration - 20, 3);
	    }
	    ++slideStep;
	    if (slideStep > animDuration + 8) {
	        setPendingState(nextState, true);
	    }
	}

	private void drawBoardPieces(final Graphics graphics) {
	    if (this.selectedSquare > 0) {
	        drawCellAt(this.selectedSquare, true, this.boardState[this.selectedSquare] < 16, 0);
	        final int cursorSquare = this.advanceCursor();
	        if (this.selectedSquare != cursorSquare) {
	            drawHintIcon(this.cellScreenPos(this.selectedSquare) & 0xFFFF, this.cellScreenPos(this.selectedSquare) >> 16, 2, 0);
	        }
	        if (this.moveHints) {
	            // mark every square the selected piece may move to
	        	for (int i = 0; i < 256; i++) {
	                if (Board.squareFlags[i] == 1 && this.board.isLegal(Board.moveOf(this.selectedSquare, i))) {
	                    if (this.board.squares[i] > 0) {
	                        drawHintIcon(this.cellScreenPos(i) & 0xFFFF, this.cellScreenPos(i) >> 16, 3, 0);
	                    }
	                    else {
	                        graphics.drawImage(ChessCanvas.smlImages.getImage(0 + this.markerFrame), this.cellScreenPos(i) & 0xFFFF, this.cellScreenPos(i) >> 16, 3);
	                    }
	                }
	            }
	            ++this.markerTicks;
	            if (this.markerTicks % 3 == 1) {
	                ++this.markerFrame;
	            }
	            if (this.markerTicks == 100) {
	                this.markerTicks = 0;
	            }
	            if (this.markerFrame > 2) {
	                this.markerFrame = 0;
	            }
	        }
	    }
	    if (this.cursorDirection >= 0) {
	        switch (this.cursorDirection) {
	            case 0: {
	                this.cursorPixelX += 8;
	                break;
	            }
	            case 1: {
	                this.cursorPixelY += 8;
	                break;
	            }
	            case 2: {
	                this.cursorPixelX -= 8;
	                break;
	            }
	            case 3: {
	                this.cursorPixelY -= 8;
	                break;
	            }
	        }
	        ++this.idleTicks;
	        if (this.idleTicks > 3) {
	            this.advanceCursor();
	            this.cursorDirection = -1;
	            this.idleTicks = 0;
	        }
	    }
	    else {
	        final int cursorSquare = this.advanceCursor();
	        final byte piece;
	        if ((piece = this.boardState[cursorSquare]) > 0) {
	            this.drawCellAt(cursorSquare, true, piece < 16, 0);
	        }
	    }
	    final int cursorSquare = this.advanceCursor();
	    final byte piece2 = this.boardState[cursorSquare];
	    this.drawHintIcon(this.cursorPixelX - 1, this.cursorPixelY, (piece2 > 0) ? 0 : 1, ((piece2 & Board.sideTag(this.board.sideToMove)) != 0x0) ? 2 : 1);
	}

	
	private void drawHintIcon(final int x, final int y, final int type, final int blinkMode) {
		this.currentImage = ChessCanvas.smlImages.getImage(19 + ((type == 0) ? 0 : ((type == 1 || type == 2) ? 1 : 2)));
		final int frameWidth = this.currentImage.getWidth() / 2;
		switch (blinkMode) {
			case 0: {
				this.hintIconFrame = 0;
				break;
			}
			case 1: {
				this.hintIconFrame = 1;
				break;
			}
			case 2: {
				this.advanceCursor();
				++this.hintBlinkTicks;
				this.hintIconFrame = ((this.hintBlinkTicks % 12 < 6) ? 1 : 0);
				break;
			}
		}
		switch (type) {
			case 0: {
				ChessCanvas.drawClippedImage(ChessCanvas3.graphics, ChessCanvas.smlImages.image, x, y, this.hintIconFrame * frameWidth, 0, frameWidth, this.currentImage.getHeight(), 3);
				break;
			}
			case 1: {
				ChessCanvas.drawClippedImage(ChessCanvas3.graphics, ChessCanvas.smlImages.image, x, y, 0, 0, frameWidth, this.currentImage.getHeight(), 3);
				break;
			}
			case 2: {
				ChessCanvas.drawClippedImage(ChessCanvas3.graphics, ChessCanvas.smlImages.image, x, y, frameWidth, 0, frameWidth, this.currentImage.getHeight(), 3);
				break;
			}
			case 3: {
				// pulse the alpha between 20 and 80
				ChessCanvas3.graphics.drawImage(Draw.withAlpha(this.currentImage, this.sparkAlpha), x, y, 3);
				this.sparkAlpha += this.sparkStep;
				if (this.sparkAlpha > 80) {
					this.sparkStep = -20;
				}
				else if (this.sparkAlpha < 20) {
					this.sparkStep = 20;
				}
				break;
			}
		}
	}

	
	private int advanceCursor() {
		int n = Board.squareAt(this.cursorCol + 3, this.cursorRow + 3);
		if (this.playerBlack) {
			n = Board.flipSquare(n);
		}
		final int cellScreenPos = this.cellScreenPos(n);
		// While the cursor slides, only the last of its four ticks snaps it to the square.
		if (this.cursorDirection < 0 || this.idleTicks > 3) {
			this.cursorPixelX = (cellScreenPos & 0xFFFF);
			this.cursorPixelY = cellScreenPos >> 16;
		}
		++this.cursorTick;
		// cursorTick counts 0 to 3 and advances on every call, including calls made only for drawing.
		this.cursorTick %= 4;
		return n;
	}

	private static void drawScore(final int x, final int y, final int value) {
		ChessCanvas3.graphics.drawString("" + value, 126, y, 20);
	}

	private void drawNumber(int value, final boolean upperRow) {
	    if (value > 999) {
	        value = 999;
	    }
	    if (value < 0) {
	        value = 0;
	    }
	    ChessCanvas.smlImages.getImage(67);
	    final int digitWidth = ChessCanvas.smlImages.image.getWidth() / 10;
	    final int digitHeight = ChessCanvas.smlImages.image.getHeight() / 2;
	    ChessCanvas.drawClippedImage(ChessCanvas3.graphics, ChessCanvas.smlImages.image, 120 - digitWidth, 20, value / 100 * digitWidth, upperRow ? 0 : digitHeight, digitWidth, digitHeight, 17);
	    ChessCanvas.drawClippedImage(ChessCanvas3.graphics, ChessCanvas.smlImages.image, 120, 20, value % 100 / 10 * digitWidth, upperRow ? 0 : digitHeight, digitWidth, digitHeight, 17);
	    ChessCanvas.drawClippedImage(ChessCanvas3.graphics, ChessCanvas.smlImages.image, 120 + digitWidth, 20, value % 10 * digitWidth, upperRow ? 0 : digitHeight, digitWidth, digitHeight, 17);
	}

	private void drawPieces(final Graphics graphics, final int n) {
	    if (this.hintFrom != -1 && this.hintTo != -1 && (((this.state >= 49 && this.state <= 76) || this.state == 2) && this.state != 72 && this.state != 74)) {
	        final int fromPos = this.cellPosition(this.hintFrom & 0xFFFF, this.hintFrom >> 16);
	        final int toPos = this.cellPosition(this.hintTo & 0xFFFF, this.hintTo >> 16);
	        graphics.setColor(16711680);
	        final int toY = toPos >> 16;
	        final int toX = toPos & 0xFFFF;
	        final int fromY = fromPos >> 16;
	        final int fromX = fromPos & 0xFFFF;
	        ++this.rankPhase;
	        if (this.rankPhase > 100) {
	            this.rankPhase = 0;
	        }
	        if (this.rankPhase % 10 != 0) {
	            this.currentImage = ChessCanvas.smlImages.getImage(0 + this.columnCount);
	            ChessCanvas3.graphics.drawImage(this.currentImage, fromX, fromY, 3);
	            ++this.rowCount;
	            if (this.rowCount % 3 == 1) {
	                ++this.columnCount;
	            }
	            if (this.rowCount == 100) {
	                this.rowCount = 0;
	            }
	            if (this.columnCount > 2) {
	                this.columnCount = 0;
	            }
	            ChessCanvas3.graphics.setColor(3891308);
	            ChessCanvas3.graphics.drawLine(fromX - 1, fromY - 1, toX - 1, toY - 1);
	            ChessCanvas3.graphics.drawLine(fromX, fromY, toX, toY);
	            ChessCanvas3.graphics.drawLine(fromX + 1, fromY + 1, toX + 1, toY + 1);
	        }
	    }
	    for (int cell = 0; cell < 256; ++cell) {
	        byte piece;
	        if (Board.isOnBoard(cell) && (piece = ((n == 0) ? boardState[cell] : boardCopy[cell])) > 0 && (this.allowHighlight || cell != this.activeCell)) {
	            this.drawCellAt(cell, false, piece < 16, n);
	        }
	    }
	}

	
	private void drawCell(final int square, final boolean highlighted, final boolean red, final int x, final int y, final int source) {
		int imageOffset = 0;
		switch (mode) {
			case 0: {
				imageOffset = 0 + (highlighted ? 2 : 0);
				break;
			}
			case 1:
			case 2: {
				imageOffset = 1 + (highlighted ? 2 : 0);
				break;
			}
		}
		this.currentImage = ChessCanvas.rsrImages.getImage(imageOffset + 7);
		final int pieceType = ((source == 0) ? boardState[square] : boardCopy[square]) % 8;
		final int frameWidth = this.currentImage.getWidth() / 7;
		final int frameHeight = this.currentImage.getHeight() / 2;
		ChessCanvas.drawClippedImage(ChessCanvas3.graphics, this.currentImage, x, y + shakeY, pieceType * frameWidth, (red ? 0 : frameHeight), frameWidth, frameHeight, 3);
	}

	
	private void drawCellAt(final int cell, final boolean highlighted, final boolean red, final int source) {
	    final int cellScreenPos = this.cellScreenPos(cell);
	    // The y passed here already includes shakeY, and drawCell adds shakeY again.
	    this.drawCell(cell, highlighted, red, cellScreenPos & 0xFFFF, (cellScreenPos >> 16) + shakeY, source);
	}

	
	// row in the low half, column in the high half
	private int cellPackedPos(final int n) {
	    int d = playerBlack ? Board.flipSquare(n) : n;
	    if (flipped) {
	        d = (playerBlack ? n : Board.flipSquare(n));
	    }
	    final int col = Board.columnOf(d) - 3;
	    final int row = Board.rowOf(d) - 3;
	    return row + (col << 16);
	}

    // x in the low half, y in the high half
    private int cellScreenPos(final int n) {
        int d = playerBlack ? Board.flipSquare(n) : n;
        if (flipped) {
            d = (playerBlack ? n : Board.flipSquare(n));
        }
        final int col = Board.columnOf(d) - 3;
        final int row = Board.rowOf(d) - 3;
        final int x = boardImageX + col * cellSize + 11 + 4;
        final int y = 2 + row * cellSize + 2 + 10 + 42;
        return x + nudgeX + ((y + nudgeY + ((state == 76) ? -20 : 0)) << 16);
    }


    // 返回格子的屏幕坐标，低 16 位与高 16 位各存一个分量
    private int cellPosition(int row, int col) {
        int low = 0 + col * cellSize + 11 + 4;
        int high = 2 + row * cellSize + 2 + 10 + 42;
        // In state 76 the row-derived half (the screen y) is moved 20 pixels up.
        if (state == 76) {
            high -= 20;
        }
        return low + (high << 16);
    }

    private void initParticles(int column, int row) {
        animIndex = 0;
        particleRows = 6;
        particleX = new int[20 * particleRows];
        particleY = new int[20 * particleRows];
        particleFrame = new int[20 * particleRows];
        particleDir = new int[20 * particleRows];
        particleStartX = new int[20 * particleRows];
        transitionFrame = 0;
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < particleRows; j++) {
                particleFrame[i + j * 20] = ChessCanvas3.randomRange(0, particleRows - 1);
                particleX[i + j * 20] = 10 + i * 220 / 20;
                particleStartX[i + j * 20] = 10 + i * 220 / 20;
                particleDir[i + j * 20] = (i + j * 20) % 2 == 0 ? 1 : -1;
                particleY[i + j * 20] = 160;
            }
        }
    }

    private void drawTransition(Graphics tg) {
        if (transitionStep > 2) {
            transitionStep = 2;
        }
        if (transitionStep < 0) {
            transitionStep = 0;
        }
        if (transitionFrame < transitionPhase) {
            transitionOffset += 10;
        } else if (transitionFrame < 2 * transitionPhase) {
            ChessCanvas.drawTiledImage(0, 0, 240, 320, 0, transitionAlpha);
            transitionAlpha += 10;
        } else if (transitionFrame < 3 * transitionPhase) {
            tg.drawImage(ChessCanvas.eeImages.getImage(26 + transitionStep), transitionStep * 40, 80, 3);
            tg.drawImage(ChessCanvas.eeImages.getImage(20 + transitionStep), 240 - transitionStep * 40, 240, 3);
            transitionStep++;
        } else if (transitionFrame < 4 * transitionPhase) {
            tg.drawImage(ChessCanvas.eeImages.getImage(28), transitionStep * 40, 80, 3);
            tg.drawImage(ChessCanvas.eeImages.getImage(22), 240 - transitionStep * 40, 240, 3);
        } else if (transitionFrame < 5 * transitionPhase) {
            transitionStep--;
            tg.drawImage(ChessCanvas.eeImages.getImage(26 + transitionStep), transitionStep * 40, 80, 3);
            tg.drawImage(ChessCanvas.eeImages.getImage(20 + transitionStep), 240 - transitionStep * 40, 240, 3);
        } else if (transitionFrame < 6 * transitionPhase) {
            transitionOffset -= 10;
            transitionAlpha -= 10;
            ChessCanvas.drawTiledImage(0, 0, 240, 320, 0, transitionAlpha);
        } else if (transitionFrame < 7 * transitionPhase) {
            tg.drawImage(ChessCanvas.eeImages.getImage(19), transitionStep * 40, 160, 3);
            tg.drawImage(ChessCanvas.eeImages.getImage(25), 240 - transitionStep * 40, 160, 3);
            transitionStep++;
        } else if (transitionFrame < 8 * transitionPhase) {
            if (transitionFrame % 3 == 0) {
                tg.setColor(16777215);
                tg.fillRect(0, 0, 240, 320);
            }
            tg.drawImage(ChessCanvas.eeImages.getImage(19), 70, 160, 3);
            tg.drawImage(ChessCanvas.eeImages.getImage(25), 170, 160, 3);
            tg.drawImage(ChessCanvas.eeImages.getImage(24), 120, 160, 3);
        } else if (transitionFrame < 9 * transitionPhase) {
            transitionStep--;
            tg.drawImage(ChessCanvas.eeImages.getImage(19), transitionStep * 40, 160, 3);
            tg.drawImage(ChessCanvas.eeImages.getImage(25), 240 - transitionStep * 40, 160, 3);
            tg.drawImage(ChessCanvas.eeImages.getImage(24), 120, 160, 3);
        }
        transitionFrame++;
    }

    private void clearDisplayBoard() {
        for (int i = 0; i < 256; i++) {
            boardState[i] = 0;
        }
    }

    protected final void reset(boolean keepState, boolean autoStart) {
        frameCounter2 = 0;
        this.keepState = keepState;
        cursorFrame = 0;
        blinkFrame = 0;
        flipped = false;
        boardVisible = true;
        nudgeX = 0;
        moveX = 0;
        moveY = 0;
        captureMade = false;
        cursorDirection = -1;
        shakeY = 0;
        pendingConfirm = 0;
        cursorIndex = 0;
        spinnerFrame = 0;
        idleTicks = 0;
        cursorPixelX = 0;
        cursorPixelY = 0;
        idleTicks = 0;
        fromX = 0;
        fromY = 0;
        toX = 0;
        toY = 0;
        animDuration = 0;
        slideStep = 0;
        allowHighlight = true;
        gameResult = -1;
        activeCell = 0;
        targetSquare = 0;
        gameOver = false;
        moved = false;
        slideX = 0;
        slideY = -20;
        rankPhase = 0;
        rankAnimTick = 0;
        rankFrameLength = 2;
        canUndo = false;
        playerMoved = false;
        pageCount = 0;
        hintFrom = -1;
        hintTo = -1;
        cursorCol = 7;
        cursorRow = 7;
        selectedSquare = 0;
        pathLength = 0;
        bombAvailable = true;
        int packed = cellPosition(cursorCol, cursorRow);
        // The low 16 bits come from the col term and the high bits from the row term, so cursorPixelX
        // here holds the cursorRow-based value; keep this pairing in step with cellPosition.
        cursorPixelX = packed & 0xffff;
        cursorPixelY = packed >> 16;
        slotComputerMoves[activeIndex] = 0;
        slotPlayerMoves[activeIndex] = 0;
        computerMoves = 0;
        playerMoves = 0;
        screenWidth = 240;
        screenHeight = 320;
        // 从资源 4 的 PNG 文件头读取图片宽度
        ResourceLoader loader = ChessCanvas.rsrImages;
        int imageWidth;
        if (4 >= loader.count) {
            imageWidth = 0;
        } else {
            int offset = loader.offsets[4];
            imageWidth = 0xff & loader.data[offset + 19] | (0xff & loader.data[offset + 18]) << 8
                    | (0xff & loader.data[offset + 17]) << 16 | (0xff & loader.data[offset + 16]) << 24;
        }
        boardImageX = (screenWidth - imageWidth) / 2;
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
        switch (ChessCanvas.pendingPage) {
            case 0:
                {
                    if (ChessCanvas.pendingPage == 0) {
                        levelIndex = engine.levelSetting;
                        thinkTime = thinkTimes[levelIndex];
                        switch (engine.handicapSetting) {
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
                    playerBlack = engine.sideSetting == 1;
                    clearDisplayBoard();
                    if (openingIndex < 4) {
                        board.loadFen(Board.startPositions[openingIndex]);
                    } else {
                        // 按让子设置拼出开局局面
                        String left = "";
                        String right = "";
                        switch (engine.slotValues[0]) {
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
                        switch (engine.slotValues[1]) {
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
                        String cannonRow = "";
                        switch (engine.slotValues[2]) {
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
                    for (int i = 0; i < 256; i++) {
                        currentSquares[i] = board.squares[i];
                        previousSquares[i] = board.squares[i];
                    }
                    computerMoves = 0;
                    playerMoves = 0;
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
        if (engine.boardStyleSetting == 3) {
            mode = ChessCanvas3.randomRange(0, 2);
        }
        nextGameId = 0;
        if (!autoStart) {
            startTurn();
        }
    }

    private void loadSavedGame() {
        loadData();
        levelIndex = activeIndex;
        thinkTime = thinkTimes[levelIndex];
        playerBlack = slotPlayerBlack[activeIndex];
        if (slotSaved[activeIndex]) {
            clearDisplayBoard();
            board.clear();
            for (int i = 0; i < 256; i++) {
                byte piece;
                if ((piece = boardData[256 * activeIndex + i]) > 0) {
                    board.addPiece(i, piece);
                }
            }
            board.setIrreversible();
            slotComputerMoves[activeIndex] = ChessCanvas3.getSaveBits(16836, activeIndex);
            slotPlayerMoves[activeIndex] = ChessCanvas3.getSaveBits(16580, activeIndex);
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
        new StringBuffer().append("fen:").append(fenContent).toString();
        board.loadFen(fenContent);
        playerBlack = false;
        syncSide();
        for (int i = 0; i < 256; i++) {
            currentSquares[i] = board.squares[i];
            previousSquares[i] = board.squares[i];
        }
        slotPlayerMoves[levelIndex] = 0;
        slotComputerMoves[levelIndex] = 0;
        thinkTime = thinkTimes[3];
        computerMoves = 0;
        playerMoves = 0;
        System.arraycopy(board.squares, 0, boardBackup, 0, 256);
    }

    private String readPuzzleFen() {
        try {
            ResourceLoader rl = new ResourceLoader("cj", 0, 0);
            String result = "";
            switch (bestScore) {
                case 0:
                    {
                        if (puzzleIndex < 10) {
                            TextLines lines = new TextLines(rl.open(11));
                            rl.release();
                            result = lines.getLine((currentPage - 1) * 10 + puzzleIndex);
                            break;
                        }
                        TextLines lines = new TextLines(rl.open(0 + (currentPage - 1)));
                        rl.release();
                        result = lines.getLine(puzzleIndex);
                        break;
                    }
                case 1:
                    {
                        TextLines lines = new TextLines(rl.open(0 + (chapterCursor - 1)));
                        rl.release();
                        result = lines.getLine(gridCursor);
                        break;
                    }
                case 2:
                    {
                        TextLines lines = new TextLines(rl.open(10));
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
        copyBoard();
        if (ChessCanvas.pendingPage == 1 && slotSaved[activeIndex] || (board.sideToMove == 0 ? !playerBlack : playerBlack)) {
            setPendingState(49, true);
            return;
        }
        setPendingState(70, true);
    }

    private void onCellTapped() {
        int square = Board.squareAt(cursorCol + 3, cursorRow + 3);
        if (playerBlack) {
            square = Board.flipSquare(square);
        }
        byte piece = boardState[square];
        moved = false;
        if (state == 10) {
            if ((piece & Board.sideTag(board.sideToMove)) != 0) {
                if (selectedSquare == square) {
                    tryCapture();
                    ChessCanvas3.playSoundLoop(ChessCanvas.soundI, false);
                    selectionMode = 1;
                    return;
                }
                pathLength = 0;
                selectedSquare = square;
                ChessCanvas3.playSoundLoop(null, false);
                return;
            }
        } else {
            if ((piece & Board.sideTag(board.sideToMove)) != 0) {
                pathLength = 0;
                selectedSquare = square;
                ChessCanvas3.playSoundLoop(null, false);
                return;
            }
            if (selectedSquare > 0) {
                int move = Board.moveOf(selectedSquare, square);
                boolean accepted;
                if (board.isLegal(move)) {
                    if (board.makeMove(move)) {
                        if (board.captured()) {
                            captureMade = true;
                            board.setIrreversible();
                        }
                        selectedSquare = 0;
                        pathLength = move;
                        playerMoved = true;
                        accepted = true;
                    } else {
                        engine.showToastTimed("对方将军！", 10);
                        ChessCanvas3.playSoundLoop(ChessCanvas.soundJ, false);
                        accepted = false;
                    }
                } else {
                    engine.showToastTimed("不能这么走棋！", 10);
                    ChessCanvas3.playSoundLoop(ChessCanvas.soundJ, false);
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
            gameResult = mover < 0 ? (byte) 0 : (byte) 1;
            return true;
        }
        int repetition;
        if ((repetition = board.repStatus(3)) > 0) {
            int score = mover < 0 ? board.repValue(repetition) : -board.repValue(repetition);
            gameResult = score > 9800 ? (byte) 3 : score < -9800 ? (byte) 2 : (byte) 4;
            return true;
        }
        // A game ends with result 5 once more than 100 plies have been played since the last
        // capture.
        if (board.moveNumber > 100) {
            gameResult = 5;
            return true;
        }
        if (mover >= 0) {
            switch (ChessCanvas.pendingPage) {
                case 0:
                    System.arraycopy(currentSquares, 0, previousSquares, 0, 256);
                    System.arraycopy(board.squares, 0, currentSquares, 0, 256);
                    if (playerMoved) {
                        canUndo = true;
                    }
                    break;
                case 1:
                    // In saved-game mode the board is also written to this slot's 256-byte area in
                    // boardData (slot << 8 is slot * 256).
                    System.arraycopy(board.squares, 0, boardData, activeIndex << 8, 256);
                    System.arraycopy(currentSquares, 0, previousSquares, 0, 256);
                    System.arraycopy(board.squares, 0, currentSquares, 0, 256);
                    slotSaved[activeIndex] = true;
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

    // AI 搜索最佳着法，结果存入 pathLength
    public final void searchBestMove() {
        MoveStack search = this.search;
        int timeLimit = thinkTime;
        search.bestMove = search.board.searchBook();
        if (search.bestMove > 0) {
            search.board.makeMove(search.bestMove);
            if (search.board.repStatus(3) == 0) {
                search.board.unmakeMove();
                pathLength = search.bestMove;
                return;
            }
            search.board.unmakeMove();
        }
        int legalCount = 0;
        int[] moves = new int[128];
        int count = search.board.generateMoves(moves);
        for (int i = 0; i < count; i++) {
            if (search.board.makeMove(moves[i])) {
                search.board.unmakeMove();
                search.bestMove = moves[i];
                legalCount++;
            }
        }
        if (legalCount != 1) {
            for (int i = 0; i <= search.hashMask; i++) {
                TranspositionEntry item = search.table[i];
                item.bound = 0;
                item.depth = 0;
                item.score = 0;
                item.lock = 0;
                item.bestMove = 0;
            }
            for (int i = 0; i < 64; i++) {
                search.killers[i][1] = 0;
                search.killers[i][0] = 0;
            }
            for (int i = 0; i < 4096; i++) {
                search.history[i] = 0;
            }
            search.bestMove = 0;
            search.nodeCount = 0;
            search.board.plyCount = 0;
            long startTime = System.currentTimeMillis();
            for (int depth = 1; depth <= 64; depth++) {
                int bestValue = -10000;
                MovePicker sorter = new MovePicker(search, search.bestMove);
                int move;
                while ((move = sorter.nextMove()) > 0) {
                    if (search.board.makeMove(move)) {
                        int nextDepth = search.board.inCheck() ? depth : depth - 1;
                        int value;
                        if (bestValue == -10000) {
                            value = -search.searchWithoutNullMove(-10000, 10000, nextDepth);
                        } else if ((value = -search.searchAllowingNullMove(-bestValue - 1, -bestValue, nextDepth)) > bestValue) {
                            value = -search.searchWithoutNullMove(-10000, -bestValue, nextDepth);
                        }
                        search.board.unmakeMove();
                        if (value > bestValue) {
                            bestValue = value;
                            search.bestMove = move;
                            if (bestValue > -9800 && bestValue < 9800) {
                                // 加入少量随机，并避开和棋分值
                                int randomized;
                                bestValue = (randomized = bestValue + ((Board.random.nextInt() & 7) - (Board.random.nextInt() & 7))) == search.board.drawValue() ? randomized - 1 : randomized;
                            }
                        }
                    }
                }
                search.recordHistory(search.bestMove, depth);
                if (bestValue > 9800 || bestValue < -9800) {
                    break;
                }
                search.elapsed = (int) (System.currentTimeMillis() - startTime);
                if (search.elapsed > timeLimit) {
                    break;
                }
            }
        }
        pathLength = search.bestMove;
    }

    private void syncSide() {
        if (!playerBlack && board.sideToMove != 0) {
            board.changeSide();
        }
        if (playerBlack && board.sideToMove == 0) {
            board.changeSide();
        }
    }

    private void undoMove() {
        bombAvailable = true;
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
        copyBoard();
        canUndo = false;
        playerMoved = false;
        computerMoves--;
        playerMoves--;
        hintFrom = -1;
        hintTo = -1;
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
        listGridCursor = 0;
        activeIndex = ChessCanvas3.getSaveBits(16497, 0);
        chapterScroll = 0;
    }

    public final void loadProgress() {
        if (chapterUnlocked == null) {
            chapterUnlocked = new boolean[14];
        }
        if (cellSolved == null) {
            cellSolved = new boolean[1104];
        }
        if (bookFlags == null) {
            bookFlags = new boolean[1104];
        }
        if (endgameFlags == null) {
            endgameFlags = new boolean[1104];
        }
        if (achievedFlags == null) {
            achievedFlags = new boolean[10];
        }
        for (int i = 0; i < chapterUnlocked.length; i++) {
            chapterUnlocked[i] = ChessCanvas3.getSaveBits(17441, i) == 1;
        }
        for (int i = 0; i < cellSolved.length; i++) {
            cellSolved[i] = (ChessCanvas3.getSaveBits(17665, i) >> 1 & 1) == 1;
        }
        for (int i = 0; i < bookFlags.length; i++) {
            bookFlags[i] = i % 110 < 16 ? true : (ChessCanvas3.getSaveBits(17665, i) & 1) == 1;
        }
        for (int i = 0; i < endgameFlags.length; i++) {
            endgameFlags[i] = ChessCanvas.paid ? (ChessCanvas3.getSaveBits(35649, i) & 1) == 1 : false;
        }
        for (int i = 0; i < 10; i++) {
            achievedFlags[i] = ChessCanvas3.getSaveBits(17153, i) == 1;
        }
        openedChapter = ChessCanvas3.getSaveBits(17316, 0);
        // 100 marks a chapter as open and 99 as locked; the first chapter in levelOrder starts
        // open.
        chapterStates[levelOrder[0]] = 100;
        int firstOpen = 0;
        for (int i = 1; i < chapterStates.length; i++) {
            if (achievedFlags[i - 1]) {
                if (firstOpen == 0) {
                    firstOpen = i;
                }
                chapterStates[levelOrder[i]] = achievedFlags[i - 1] ? 100 : 99;
            } else {
                chapterStates[levelOrder[i]] = 99;
            }
        }
        selectedChapter = -1;
        chapterSelected = false;
        listTop = 0;
        listCursor = 0;
        gridTop = 0;
        listGridCursor = 0;
        chapterScroll = 0;
        if (!achievedFlags[0]) {
            completedChapter = 65535;
            chapterStates[levelOrder[0]] = 99;
            openChapter(0, true);
            ChessCanvas.requestState(13);
            engine.applyPendingState();
            this.hud.showPart(0);
            ChessCanvas.requestState(13);
            engine.applyPendingState();
            this.hud.showPart(0);
            return;
        }
        openChapter(firstOpen, true);
    }


	private void drawMap(Graphics g) {
		currentImage = ChessCanvas.mpImages.getImage(42);
		g.drawImage(this.currentImage, this.mapX, this.mapY, 20);
		if (currentPage != 0 && (ChessCanvas.currentState == 12 || ChessCanvas.currentState == 10 || ChessCanvas.currentState == 13)) {
			if (this.animTick < this.animPeriod) {
				this.currentImage = ChessCanvas.mpImages.getImage(45);
			} else if (this.animTick < 2 * this.animPeriod) {
				this.currentImage = ChessCanvas.mpImages.getImage(46);
			} else if (this.animTick < 3 * this.animPeriod) {
				this.currentImage = ChessCanvas.mpImages.getImage(47);
			}
			if (this.animTick < 3 * this.animPeriod) {
				g.drawImage(this.currentImage, this.mapX + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[this.currentPage]] & 0xFFFF), this.mapY + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[this.currentPage]] >> 16), 3);
			} else if (this.animTick > 4 * this.animPeriod) {
				this.animTick = 0;
			}
		}

		if (ChessCanvas.currentState == 12 || ChessCanvas.currentState == 13) {
			this.currentImage = ChessCanvas.mpImages.getImage(43);
			for (int chapter = 1; chapter < 10; chapter++) {
				if (!this.achievedFlags[chapter - 1]) {
					g.drawImage(ChessCanvas.mpImages.getImage(41), this.mapX + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[chapter]] & 0xFFFF), this.mapY + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[chapter]] >> 16), 3);
				} else if (chapter == this.currentPage) {
					ChessCanvas.drawClippedImage(g, this.currentImage, this.mapX + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[chapter]] & 0xFFFF), this.mapY + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[chapter]] >> 16) - 18, this.currentImage.getWidth() >> 1, ChessCanvas2.levelOrder[chapter] * this.currentImage.getHeight() / 9, this.currentImage.getWidth() >> 1, this.currentImage.getHeight() / 9, 3);
				} else if (ChessCanvas.currentState != 13) {
					ChessCanvas.drawClippedImage(g, this.currentImage, this.mapX + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[chapter]] & 0xFFFF), this.mapY + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[chapter]] >> 16) - 18, 0, ChessCanvas2.levelOrder[chapter] * this.currentImage.getHeight() / 9, this.currentImage.getWidth() >> 1, this.currentImage.getHeight() / 9, 3);
				}
			}

		} else if (ChessCanvas.currentState == 10) {
			this.currentImage = ChessCanvas.smlImages.getImage(92 + this.activeIndex);
			g.drawImage(this.currentImage, this.mapX + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[this.currentPage]] & 0xFFFF), this.mapY + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[this.currentPage]] >> 16), 3);
		}

		// Once the city just completed or just opened is the one on screen,
		// the map switches to state 13 so the story part for it can play. Both chapters hold 65535
		// while unset.
		if (ChessCanvas.currentState == 12 && (ChessCanvas2.completedChapter == this.currentPage - 1 || ChessCanvas2.openedChapter == this.currentPage - 1)) {
			ChessCanvas.requestState(13);
			this.engine.applyPendingState();

		}

		// key codes 20480.. select a city directly
		if (ChessCanvas3.frameEvent >= 20480 && ChessCanvas3.frameEvent <= 20480 + ChessCanvas2.cityNames.length - 1) {
			this.currentPage = ChessCanvas3.frameEvent - 20480;
			this.selectPage(this.currentPage);
			ChessCanvas.playSound("move");

		}

		this.animTick++;
		if (this.animTick > 100) {
			this.animTick = 50;
		}
		// scroll the map toward its target position
		currentImage = ChessCanvas.mpImages.getImage(42);
		if (this.currentImage != null) {
			if (this.mapX == this.mapTargetX && this.mapY == this.mapTargetY) {
				if (this.scrolling) {
					this.scrolling = false;
					this.chapterStates[this.activeSlot] = 1;
				}
			} else {
				if (this.mapX != this.mapTargetX) {
					this.scrolling = true;
					// The map moves at most 15 pixels a frame toward mapTargetX/mapTargetY and
					// snaps once within 15. It is then clamped so a 240x320 screen never shows
					// past the image edge, with 0 as the top-left limit.
					if (Math.abs(this.mapTargetX - this.mapX) > 15) {
						this.mapX += this.mapTargetX > this.mapX ? 15 : -15;
					} else {
						this.mapX += this.mapTargetX - this.mapX;
					}
					if (Math.abs(this.mapX) > this.currentImage.getWidth() - 240) {
						this.mapX = -(this.currentImage.getWidth() - 240);
					}
					if (this.mapX > 0) {
						this.mapX = 0;
					}
				}
				if (this.mapY != this.mapTargetY) {
					this.scrolling = true;
					if (Math.abs(this.mapTargetY - this.mapY) > 15) {
						this.mapY += this.mapTargetY > this.mapY ? 15 : -15;
					} else {
						this.mapY += this.mapTargetY - this.mapY;
					}
					if (Math.abs(this.mapY) > this.currentImage.getHeight() - 320) {
						this.mapY = -(this.currentImage.getHeight() - 320);
					}
					if (this.mapY > 0) {
						this.mapY = 0;
					}
				}
			}
		}
	}

	public final void initPuzzle() {
        try {
            if (this.hud == null) {
                this.hud = new TextScroller(ChessCanvas.rsrImages.getData(11), this.engine);
                ChessCanvas.rsrImages.release();
            }
            if (this.hud != null) {
                // These chapters choose the story part. A newly completed chapter c starts part 2c+2, a
                // newly opened chapter c shows part 2c+1, and with neither set part 0 is shown.
                // For example, completedChapter 3 starts part 8.
                if (ChessCanvas2.completedChapter != 65535) {
                    this.hud.startPart((ChessCanvas2.completedChapter << 1) + 1 + 1, true);
                } else if (ChessCanvas2.openedChapter != 65535) {
                    this.hud.showPart((ChessCanvas2.openedChapter << 1) + 1);
                } else {
                    this.hud.showPart(0);
                }
            } else {
                setPendingState(12, false);
            }
        } catch (Exception ex) {
        }
    }
	public final void suspendPuzzle() {
		if (this.hud != null) {
			this.hud.reset();
		}
	}
	public final void releasePuzzle() {
		if (this.hud != null) {
			this.hud.release();
			this.hud = null;
			System.gc();
		}
	}

	private void checkCell(int kind, int group, int cell) {
		if (kind == 0) {
			int allSolved = 1;
			if (cell < 16 && !this.achievedFlags[group + 1]) {
				cellSolved[group * 110 + cell] = true;

				for (int j = group * 110; j < group * 110 + 16; j++) {
					if (!this.cellSolved[j]) {
						allSolved = 0;
						break;
					}
				}
				if (allSolved != 0) {

					for (int j = 0; j < 80; j++) {
						bookFlags[group * 110 + j] = true;
					}
					int chapter = group;
					if (this.menu == null) {
						this.menu = new TextLines();
						this.menu.setLineHeight(8);
					}
					ChessCanvas2.completedChapter = chapter;
					this.chapterUnlocked[chapter] = true;
					if (chapter % 3 == 0) {
						this.chapterUnlocked[10 + chapter / 3] = true;
					}
					String[] numerals = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
					if (chapter < 8) {
						String nextCityLabel = new StringBuffer().append("【").append(ChessCanvas2.cityNames[ChessCanvas2.rankOrderInverse[chapter + 2]]).append("】").toString();
						String currentCityLabel = new StringBuffer().append("【").append(ChessCanvas2.cityNames[ChessCanvas2.rankOrderInverse[chapter + 1]]).append("】").toString();
						String rewardLine = new StringBuffer().append("得到【上古残篇").append(numerals[chapter + 1]).append("之卷】").toString();
						String remainLine = new StringBuffer().append(currentCityLabel).append("剩余").append(64).append("个残局解锁").toString();
						String openLine = new StringBuffer().append("新场景").append(nextCityLabel).append("开启!").toString();
						this.menuLabels = new String[] { rewardLine, remainLine, openLine };
						this.isWaiting = true;
						ChessCanvas3.playSoundLoop(ChessCanvas.soundL, false);
					} else {
						this.menuLabels = new String[] { "恭喜您打通全关", "本模式共720个残局", "您可以随时挑战剩余的残局。" };
						this.isWaiting = true;
						ChessCanvas3.playSoundLoop(ChessCanvas.soundL, false);
					}
					ChessCanvas.requestState(13);
					this.engine.applyPendingState();
					// open the next city
					if (chapter < 8) {
						chapter++;
						ChessCanvas2.openedChapter = chapter;
						this.openChapter(chapter, false);
					}

					selectCell(group, 16);
					this.saveExtras();
					ChessCanvas3.saveGame();

				} else if (cell < 15) {
					selectCell(group, cell + 1);
				}
			} else if (cell >= 16) {
				cellSolved[group * 110 + cell] = true;
				if (cell < 108) {
					selectCell(group, cell + 1);
				}
			} else if (cell < 108) {
				cellSolved[group * 110 + cell] = true;
			}
			saveExtras();

			ChessCanvas3.saveGame();
		} else {
			cellSolved[cell + 1100] = true;
			saveExtras();
			ChessCanvas3.saveGame();
		}
	}

	public final void openChapter(int chapter, boolean advance) {
			achievedFlags[chapter] = true;
			bookFlags[chapter * 110] = true;
			currentPage = advance ? chapter + 1 : chapter;
			if (advance) {
				puzzleIndex = 0;
				ChessCanvas2.scrollTick = 0;
				puzzleRow = 0;
			}
			chapterCursor = chapter + 1;
			puzzleIndex = 0;
			ChessCanvas2.scrollTick = 0;
			setSlot(advance ? chapter + 1 : chapter);
			saveExtras();
			ChessCanvas3.saveGame();

	}

	private void selectCell(int group, int offset) {
		if (offset >= 80) {
			return;
		}
		bookFlags[group * 110 + offset] = true;
		this.puzzleIndex = offset;
		// puzzleRow is the row of eight puzzles shown on the page. Offset 19 puts the view on row
		// 2.
		this.puzzleRow = this.puzzleIndex / 8;
		saveExtras();
		ChessCanvas3.saveGame();
	}

	private void drawNumber(int imageId, int number, int x, int posY, int anchor) {
		ChessCanvas.smlImages.getImage(65);
		if (number == 0) {
			ChessCanvas.drawClippedImage(ChessCanvas3.graphics, ChessCanvas.smlImages.image, x, posY, 0, 0, ChessCanvas.smlImages.image.getWidth() / 11, ChessCanvas.smlImages.image.getHeight(), anchor);
			return;
		}
		for (; number > 0; number /= 10) {
			if (number > 9) {
				x += ChessCanvas.smlImages.image.getWidth() / 11 / 3;
			}
			ChessCanvas.drawClippedImage(ChessCanvas3.graphics, ChessCanvas.smlImages.image, x, posY, number % 10 * ChessCanvas.smlImages.image.getWidth() / 11, 0, ChessCanvas.smlImages.image.getWidth() / 11, ChessCanvas.smlImages.image.getHeight(), anchor);
			x -= ChessCanvas.smlImages.image.getWidth() * 2 / 11 / 3;
		}
	}

	public final void paintScreen(Graphics graphics) {
		drawMap(graphics);
		String hint = "按右软键可跳过剧情。 ";
		int textWidth = graphics.getFont().stringWidth(hint);
		int posX = (240 - textWidth) >> 1;
		int y = 0;
		drawScrollingText(graphics, hint, posX, y, 240, 26, 1);

		if (hud.leftHead != -1) {
			drawButton(0, 254, hud.leftHead, true);
		}
		if (hud.rightHead != -1) {
			drawButton(240, 254, hud.rightHead, false);
		}
		hud.update();
		// NONE means no key was pressed. Any key press closes an open toast and uses up that
		// frame's input.
		if (ChessCanvas3.frameEvent != ChessCanvas3.NONE && engine.toastShown) {
			engine.hideToast();
			return;
		}
		if (dirty2 && !ChessCanvas.paid && hud.part == 0) {
			dirty2 = false;
			engine.showToastTimed("欢迎来到“残局模式”，在这个模式中，除了多达720个经典残局供您破解之外，还有一段扣人心弦的精彩剧情等待您体验。", -1);
			return;
		}
		hud.onHeldKey(ChessCanvas3.heldKey);
		hud.onKey(ChessCanvas3.frameEvent);
	}

	public final void paintChapters(Graphics graphics) {
		drawMap(graphics);
		if (this.currentPage == 0) {
			Graphics g = graphics;
			ChessCanvas.drawBackground(ChessCanvas3.graphics);
			this.scrollX = 0;
			while (0 + this.scrollX + this.chapterCursor * 21 < 0) {
				this.scrollX += 21;
			}
			while (0 + this.scrollX + this.chapterCursor * 21 > 219) {
				this.scrollX -= 21;
			}

			for (int col = 0; col < 10; col++) {
					this.currentImage = ChessCanvas.eeImages.getImage(7);
					g.drawImage(this.currentImage, (col * 240 / 10) + 12, 320, 33);
					if (col == 0) {
						this.currentImage = ChessCanvas.smlImages.getImage(17);
						ChessCanvas.drawClippedImage(g, this.currentImage, (col * 240 / 10) + 12, 287, 9 * this.currentImage.getWidth() / 10, 0, this.currentImage.getWidth() / 10, this.currentImage.getHeight(), 3);
					} else if (!this.chapterUnlocked[col - 1]) {
						this.currentImage = ChessCanvas.smlImages.getImage(34);
						ChessCanvas.drawClippedImage(g, this.currentImage, (col * 240 / 10) + 12, 287, (col - 1) * this.currentImage.getWidth() / 10, 0, this.currentImage.getWidth() / 10, this.currentImage.getHeight(), 3);
					} else {
						this.currentImage = ChessCanvas.smlImages.getImage(17);

						ChessCanvas.drawClippedImage(g, this.currentImage, (col * 240 / 10) + 12, 287, (col - 1) * this.currentImage.getWidth() / 10, 0, this.currentImage.getWidth() / 10, this.currentImage.getHeight(), 3);
					}
				}
			this.currentImage = ChessCanvas.smlImages.getImage(33);
			if (this.chapterCursor == 0) {
				ChessCanvas.drawClippedImage(g, this.currentImage, (this.chapterCursor * 240 / 10) + 12, 287, 9 * this.currentImage.getWidth() / 10, 0, this.currentImage.getWidth() / 10, this.currentImage.getHeight(), 3);
			} else {
				ChessCanvas.drawClippedImage(g, this.currentImage, (this.chapterCursor * 240 / 10) + 12, 287, (this.chapterCursor - 1) * this.currentImage.getWidth() / 10, 0, this.currentImage.getWidth() / 10, this.currentImage.getHeight(), 3);
			}
		} else if (this.currentPage > 0) {
			Graphics g = graphics;
			ChessCanvas.drawBackground(ChessCanvas3.graphics);
			this.scrollX = 0;
			while (5 + this.scrollX + this.puzzleIndex * 30 < 5) {
				this.scrollX += 30;
			}
			while (5 + this.scrollX + this.puzzleIndex * 30 > 205) {
				this.scrollX -= 30;
			}

			// animated cursor above the selected puzzle
			g.drawImage(ChessCanvas.smlImages.getImage(0 + this.puzzleCursorFrame), this.pageMarginX + ((this.puzzleIndex % 8 + 1) * 2 - 1) * (240 - 2 * this.pageMarginX) / 16, 272, 3);
			this.blinkTimer++;
			if (this.blinkTimer % 3 == 1) {
				this.puzzleCursorFrame++;
			}
			if (this.blinkTimer == 100) {
				this.blinkTimer = 0;
			}
			if (this.puzzleCursorFrame > 2) {
				this.puzzleCursorFrame = 0;
			}

			this.currentImage = ChessCanvas.smlImages.getImage(65);
			int base = this.puzzleRow << 3;
			for (int col = 0; col < 8; col++) {
				if (!this.bookFlags[(this.currentPage - 1) * 110 + base + col]) {
					ChessCanvas.drawClippedImage(g, this.currentImage, this.pageMarginX + ((col + 1) * 2 - 1) * (240 - 2 * this.pageMarginX) / 16, 287, this.currentImage.getWidth() / 11 * 10, 0, this.currentImage.getWidth() / 11, this.currentImage.getHeight(), 3);
				} else {

					drawNumber(65, col + base + 1, this.pageMarginX + ((col + 1) * 2 - 1) * (240 - 2 * this.pageMarginX) / 16, 287, 3);
				}
				if (this.cellSolved[(this.currentPage - 1) * 110 + col + base]) {
					 g.drawImage ( ChessCanvas.smlImages.getImage ( 69 ), this.pageMarginX + ( ( col + 1 ) * 2 - 1 ) * ( 240 - 2 * this.pageMarginX ) / 16, 287, 17 );
				}
			}
			this.engine.drawSideArrows( 120, 263, 295, 17, 17 );
		}

		drawScrollingText(graphics, "按4/6键选择关卡，按2/8键可翻页，按1/3键可切换解锁后的城池，按右软键返回主菜单。", 0, 0, 240, 26, 1);
		ChessCanvas.smlImages.getImage(90);
		graphics.drawImage(ChessCanvas.smlImages.image, 240 -  ChessCanvas.smlImages.image.getWidth() - 2, 260 - ( ChessCanvas.smlImages.image.getHeight() << 1), 20 );
		if (this.isWaiting && ChessCanvas.currentState != 13) {
			ChessCanvas.drawDimBacking();
			int point = 100 + ((120 - (this.menuLabels.length + 2) * 20) / 2) ;
			graphics.setColor(0xffff00);
			for (int line = 0; line < menuLabels.length ; line++) {
				graphics.drawString(menuLabels[line], 120, point, 17);
				point += 20;
			}
			point += 20;
			graphics.drawString("按0键继续", 120, point, 17);
			if (ChessCanvas3.heldKey == 48) {
				this.isWaiting = false;
				this.menuLabels = null;
			}
			return;
		}
		if (ChessCanvas.currentState != 13)
		{
			String pointString = "当前积分:" + ChessCanvas2.puzzlePoints;
			ChessCanvas.drawOutlinedText(graphics, pointString, 12, 34, 20, 0xffffff, 0);
			if ( engine.overlay != null && paused ) {
				paused = false;
				int mark = 0;
				for (int c = 0; c < 9 + extraChapters; c++) {
					if (achievedFlags[c]) {
						for (int j = c * 110; j < c * 110 + 80; j++) {
							if (cellSolved[j]) {
								// Each solved puzzle in an achieved chapter c scores c + 1 points
								// times 10 for the first 16 cells of the chapter and times 11 for
								// the rest.
								mark += (c + 1) * (j % 110 < 16 ? 10 : 11);
							}
						}
					}
				}
				puzzlePoints = mark;
				if (ChessCanvas.paid) {
					ChessCanvas3.setSaveBits(puzzlePoints, 35588, 0);
					ChessCanvas3.saveGame();
				}
				System.out .println ( "上传QQ积分: " + mark );
				engine.overlay.openUpload(mark);

				return;
			}

		}
		this.handleKeys();
	}

	private void handleKeys() {
		if (ChessCanvas3.frameEvent != ChessCanvas3.NONE && engine.toastShown) {
			engine.hideToast();
			return;
		}
		if (ChessCanvas.purchasing)
			return;
		switch (ChessCanvas3.frameEvent) {
		case -7:
			puzzleIndex = 0;
			ChessCanvas2.scrollTick = 0;
			puzzleRow = 0;
			ChessCanvas2.solvedCount = 0;
			ChessCanvas.playSound("press");
			ChessCanvas.requestState(2);
			return;
		case -6:
		case -5:
		case 53:
			ChessCanvas3.frameEvent = ChessCanvas3.NONE;
			if (!ChessCanvas.paid) {
				ChessCanvas2.solvedCount = 0;
				for (int col = 0; col < 9 + extraChapters; col++) {
					if (this.achievedFlags[col]) {
						for (int j = col * 110; j < col * 110 + 80; j++) {
							if (this.cellSolved[j]) {
								ChessCanvas2.solvedCount++;
							}
						}
					}

				}
				System.out.println(ChessCanvas2.solvedCount + " akljdflk;ajsdlkfjflksjldk");
				if ( ! ChessCanvas.paid && ChessCanvas2.solvedCount > 2) {
					ChessCanvas.purchasing = true;
					ChessCanvas.payType = 1;
					setPendingState(101, true);
					return;
				}

			}
			if (currentPage == 0) {
				if (chapterCursor == 0) {
					ChessCanvas.requestState(14);
					return;
				}

				if ( ! this.chapterUnlocked[chapterCursor - 1] ) {
					engine.showToastTimed("尚未获得这本棋书！", 20);
					ChessCanvas.playSound("press");
					return;
				} else {
					ChessCanvas.requestState(15);
					return;
				}
			}
	            enterSection ( 0 );
		    break;
		case -4:
		case 54:
			if (currentPage == 0) {
				chapterCursor = ChessCanvas3.wrapIncrement(chapterCursor, 10, true);
			} else {
				puzzleIndex = ChessCanvas3.wrapIncrement(puzzleIndex, 80, true);
				puzzleRow = puzzleIndex / 8;
			}
			ChessCanvas.playSound("move");
			return;
		case -3:
		case 52:
			if (currentPage == 0) {
				chapterCursor = ChessCanvas3.wrapDecrement(chapterCursor, 10, true);
			} else {
				puzzleIndex = ChessCanvas3.wrapDecrement(puzzleIndex, 80, true);
				puzzleRow = puzzleIndex / 8;
			}
			ChessCanvas.playSound("move");
			return;
		case -2:
		case 56:
			puzzleRow = ChessCanvas3.wrapIncrement(puzzleRow, 10, true);
			puzzleIndex = puzzleRow << 3;
			ChessCanvas2.scrollTick = 0;
			ChessCanvas.playSound("move");
			return;
		case -1:
		case 50:
			puzzleRow = ChessCanvas3.wrapDecrement(puzzleRow, 10, true);
			puzzleIndex = puzzleRow << 3;
			ChessCanvas2.scrollTick = 0;
			ChessCanvas.playSound("move");
			return;
		case 49: {
			puzzleIndex = 0;
			ChessCanvas2.scrollTick = 0;
			puzzleRow = 0;
			int first = 1;
			boolean found = true;
			for (int idx = 0; idx < 9 + extraChapters; idx++) {
				if (!this.achievedFlags[idx]) {
					first = idx;
					found = false;
					break;
				}
			}
			if (found) {
				first = 9;
			}
			do {
				this.currentPage = ChessCanvas3.wrapDecrement(this.currentPage, 10 + extraChapters, true);
			} while (this.currentPage > 0 && !this.achievedFlags[this.currentPage - 1]);
			if (this.currentPage == 0) {
				this.currentPage = first;
			}
			selectPage(currentPage);
			ChessCanvas.playSound("move");
		    return;
		}
		case 51:
			puzzleIndex = 0;
			ChessCanvas2.scrollTick = 0;
			puzzleRow = 0;
			do {
				this.currentPage = ChessCanvas3.wrapIncrement(this.currentPage, 10 + extraChapters, true);
			} while (this.currentPage > 0 && !this.achievedFlags[this.currentPage - 1]);
			if (this.currentPage == 0) {
				this.currentPage = 1;
			}
			selectPage(currentPage);
			ChessCanvas.playSound("move");
			return;
		default:
			break;
		}
	}

	private void enterSection(int section) {
		bestScore = section;
		switch (bestScore) {
		case 0:
			if (this.currentPage == 0) {
				this.currentPage = 1;
			}
			if (!bookFlags[(currentPage - 1) * 110 + puzzleIndex]) {
				engine.showToastTimed("该残局尚未开启!", 20);
				ChessCanvas.playSound("press");
				return;
			}
			break;
		case 2:
			if (!chapterUnlocked[10]) {
				engine.showToastTimed("尚未获得该残局！", 20);
				ChessCanvas.playSound("press");
				return;
			}
			break;
		default:
			break;
		}
		engine.showPage(2);
	}




    public final void drawMain( Graphics g )
    {
        if ( ChessCanvas.cvImages.getImage( 0 ) != null )
        {
            g.drawImage( ChessCanvas.cvImages.image, 0, 0, 20 );
        }
        else
        {
            g.setColor( 13492703 );
            g.fillRect( 0, 0, 240, 320 );
        }

        String header = "";
        g.setColor( 16777215 );
        // Shows the rank name and points, then the gap to the next threshold in levelThresholds;
        // rank indexes both rankTitles and levelThresholds.
        header = new StringBuffer().append( rankTitles[ rank ] ).append( " 当前积分：" ).append( points ).append( " 升级还差：" ).toString();
        // Rank 12 is the last entry of levelThresholds, so rank + 1 would run past the array;
        // the top rank shows a gap of zero instead.
        if ( rank >= 12 )
        {
            header = new StringBuffer().append( header ).append( "0分" ).toString();
        }
        else
        {
            // Example: rank 4 with 1400 points reads levelThresholds[5] = 1500, so the gap shown
            // is 100.
            header = new StringBuffer().append( header ).append( levelThresholds[ rank + 1 ] - points ).toString();
        }

        drawScrollingText( g, header, 0, 0, 240, 26, 1 );

        ChessCanvas2 am1 = this;

        // A visible toast takes the key press: any key, where NONE means no key, only hides
        // it.
        if ( ChessCanvas3.frameEvent != ChessCanvas3.NONE && am1.engine.toastShown )
        {
            am1.engine.hideToast();
            return;
        }

        if ( ChessCanvas.purchasing )
        {
            return;
        }

        // ChessCanvas3.frameEvent holds the last key code here; negative values are soft keys and
        // arrows, 48 to 57 are the digit keys, and 4096 to 4099 pick one of the four items
        // directly.
        switch ( ChessCanvas3.frameEvent )
        {
            case -7:
                ChessCanvas.playSound( "press" );
                ChessCanvas.requestState( 2 );
                return;

            case -6:
            case -5:
            case 53: // '5'
                am1.levelIndex = am1.activeIndex;
                ChessCanvas.playSound( "press" );

                if ( !ChessCanvas.paid )
                {
                    if ( ChessCanvas.payStage < 16 )
                    {
                        ChessCanvas.payStage++;
                    }
                    System.out.println( ChessCanvas.payStage );
                    am1.saveSettings();
                    if ( ChessCanvas.payStage > 3 )
                    {
                        ChessCanvas.payType = 1;
                        int value = 101;
                        ChessCanvas2 other = am1;
                        am1.setPendingState( value, true );
                        return;
                    }
                }

                // The chosen index is written to save field 16497, the same field loadData reads
                // back into levelIndex, and stored before the page opens.
                ChessCanvas3.setSaveBits( am1.activeIndex, 16497, 0 );
                ChessCanvas3.saveGame();
                am1.engine.showPage( 1 );
                return;

            case -4:
            case -2:
            case 54: // '6'
            case 56: // '8'
                ChessCanvas.playSound( "move" );
                am1.activeIndex = ChessCanvas3.wrapIncrement( am1.activeIndex, 4, true );
                am1.selectItem( am1.activeIndex );
                return;

            case -3:
            case -1:
            case 50: // '2'
            case 52: // '4'
                int nextItem = ChessCanvas3.wrapDecrement( am1.activeIndex, 4, true );
                am1.activeIndex = nextItem;
                break;

            case 4096:
            case 4097:
            case 4098:
            case 4099:
                int prevItem = am1.activeIndex;
                am1.activeIndex = ChessCanvas3.frameEvent - 4096;
                if ( prevItem == am1.activeIndex )
                {
                    am1.levelIndex = am1.activeIndex;
                    ChessCanvas.playSound( "press" );

                    if ( !ChessCanvas.paid )
                    {
                        if ( ChessCanvas.payStage < 16 )
                        {
                            ChessCanvas.payStage++;
                        }
                        System.out.println( ChessCanvas.payStage );
                        am1.saveSettings();
                        if ( ChessCanvas.payStage > 3 )
                        {
                            ChessCanvas.payType = 1;
                            int value = 101;
                            ChessCanvas2 other = am1;
                            am1.setPendingState( value, true );
                            return;
                        }
                    }

                    ChessCanvas3.setSaveBits( am1.activeIndex, 16497, 0 );
                    ChessCanvas3.saveGame();
                    am1.engine.showPage( 1 );
                    return;
                }
                break;

            default:
                return;
        }

        am1.selectItem( am1.activeIndex );
        ChessCanvas.playSound( "move" );
    }


    protected final void drawItems( Graphics g )
    {
        ChessCanvas.drawBackground( g );
        ChessCanvas.drawLeftCorner( ChessCanvas3.graphics );
        ChessCanvas.drawRightCorner( ChessCanvas3.graphics );

        switch ( ChessCanvas3.frameEvent )
        {
            case -7:
            case -6:
                ChessCanvas.setPendingState( 12, false );
                ChessCanvas3.playMusic( ChessCanvas.soundA );
                break;
        }

        int y = 60;

        for ( int i = 0; i < 4; i++ )
        {
            currentImage = ChessCanvas.smlImages.getImage( ( chapterUnlocked[ i + 10 ] ) ? 28 : 27 );
            g.drawImage( currentImage, 55, y, 20 );
            g.setColor( 0 );
            g.drawString( ( chapterUnlocked[ i + 10 ] ) ? bookTitles[ i ] : "尚未获得", 105, y + 2, 20 );
            y += 40;
        }
    }


    protected final void reset()
    {
        scrollTop = 0;
        gridRows = 0;
        gridCursor = 0;
    }

    /**
     * Keeps the cursor row inside the visible rows [scrollTop, scrollTop + visibleRows). Moving up
     * jumps straight to the row; moving down scrolls one row, which is enough because the cursor
     * moves at most one row per key.
     */
    private void adjustScroll()
    {
        int rowIndex;
        if ( ( rowIndex = gridCursor / columns ) < scrollTop )
        {
            scrollTop = rowIndex;
        }
        if ( rowIndex >= scrollTop + visibleRows )
        {
            scrollTop++;
        }
    }

    protected final void drawList( Graphics g )
    {
        ChessCanvas.drawBackground( g );
        ChessCanvas.drawLeftCorner( ChessCanvas3.graphics );
        ChessCanvas.drawRightCorner( ChessCanvas3.graphics );
        gridRows = 99 / columns;
        if ( 99 % columns != 0 )
        {
            gridRows++;
        }
        switch ( ChessCanvas3.frameEvent )
        {
            case -7:
                ChessCanvas.setPendingState( 12, false );
                ChessCanvas3.playMusic( ChessCanvas.soundA );
                break;

            case -6:
            case -5:
            case 53: // '5'
                enterSection( 1 );
                break;
        }

        switch ( ChessCanvas3.frameEvent )
        {
            case 54: // '6'
            case -4:
                if ( gridCursor < 99 - 1 )
                {
                    gridCursor++;
                    adjustScroll();
                }
                break;

            case 52: // '4'
            case -3:
                if ( gridCursor > 0 )
                {
                    gridCursor--;
                    adjustScroll();
                }
                break;

            case 56: // '8'
            case -2:
                if ( gridCursor + columns <= 99 - 1 )
                {
                    gridCursor += columns;
                    adjustScroll();
                }
                break;

            case 50: // '2'
            case -1:
                if ( gridCursor - columns >= 0 )
                {
                    gridCursor -= columns;
                    adjustScroll();
                }
                break;
        }

        ChessCanvas.smlImages.getImage( 32 );

        ChessCanvas.drawClippedImage( g, ChessCanvas.smlImages.image, 120, 20, 0, 20 * levelOrder[ chapterCursor ], 79, 20, 17 );
        int y = 60;

        g.setColor( 11501077 );

        g.setColor( 11501077 );

        g.setColor( 8212525 );
        for ( int row = scrollTop; row < scrollTop + visibleRows && row < gridRows; row++ )
        {
            for ( int col = 0; col < columns && ( row * columns + col ) < 99; col++ )
            {
                int cell = ( chapterCursor - 1 ) * 110 + 10 + row * columns + col;
                // Centres cell col in equal column slots across 240 pixels: the x position is
                // (2k+1)/(2*columns) of the width, so with 4 columns column 0 is at 30.
                int cellX = ( ( col + 1 << 1 ) - 1 ) * 240 / ( columns << 1 );

                if ( cellSolved[ cell ] )
                {
                    ChessCanvas.smlImages.getImage( 11 );
                    ChessCanvas3.graphics.drawImage( ChessCanvas.smlImages.image, cellX, y, 3 );
                }

                int num = cell % 110 - 10 + 1;
                int py = y - 10;
                int px = cellX - 10;

                currentImage = ChessCanvas.smlImages.getImage( 64 );
                if ( num / 10 > 0 )
                {
                    ChessCanvas.drawClippedImage( ChessCanvas3.graphics, ChessCanvas.smlImages.image, px + 12, py + 12, num / 10 * this.currentImage.getWidth() / 10, 0, this.currentImage.getWidth() / 10, this.currentImage.getHeight(), 10 );
                }

                ChessCanvas.drawClippedImage( ChessCanvas3.graphics, ChessCanvas.smlImages.image, px + 11, py + 12, ( num % 10 * this.currentImage.getWidth() / 10 ), 0, this.currentImage.getWidth() / 10, this.currentImage.getHeight(), 6 );
            }

            y += 30;
        }

        int cursorX = ( ( gridCursor % columns + 1 << 1 ) - 1 ) * 240 / ( columns << 1 );
        int cursorY = 60 + ( gridCursor / columns - scrollTop ) * 30 + 12;

        ChessCanvas.smlImages.getImage( 22 );
        ChessCanvas3.graphics.drawImage( ChessCanvas.smlImages.image, cursorX, cursorY, 3 );
    }

    public static void drawShadowText( Graphics g, String text, int x, int y, int anchor, int color, int outlineColor )
    {
        if ( color != outlineColor )
        {
            g.setColor( outlineColor );
            g.drawString( text, x + 1, y + 1, 17 );
            g.setColor( outlineColor );
            g.drawString( text, x - 1, y + 1, 17 );
            g.setColor( outlineColor );
            g.drawString( text, x + 1, y - 1, 17 );
            g.setColor( outlineColor );
            g.drawString( text, x - 1, y - 1, 17 );
        }

        g.setColor( color );
        g.drawString( text, x, y, 17 );
    }

    public static void drawBorderedText( Graphics g, String text, int x, int y, int anchor, int color, int outlineColor )
    {
        g.setColor( 0 );
        g.drawString( text, x + 1, y, anchor );
        g.setColor( 0 );
        g.drawString( text, x, y + 1, anchor );
        g.setColor( 0 );
        g.drawString( text, x, y - 1, anchor );
        g.setColor( 0 );
        g.drawString( text, x - 1, y, anchor );
        g.setColor( 16777215 );
        g.drawString( text, x, y, anchor );
    }

    private void drawScrollingText( Graphics g, String text, int x, int y, int width, int height, int unused )
    {
        ChessCanvas.drawTiledImage( 0, 0, 240, 27, 0, 160 );

        if ( ChessCanvas3.font.stringWidth( text ) <= 240 )
        {
            drawBorderedText( g, text, x + 5, 7, 20, 16777215, 0 );
        }
        else
        {
            g.setClip( x, 0, 240, 29 );
            g.setColor( 16777215 );
            g.drawString( text, x + 240 - ( slidePhase << 2 ), 4, 20 );

            slidePhase++;

            // restart the marquee once the text has scrolled fully out of view
            if ( ( slidePhase << 2 ) > ( 240 + ChessCanvas3.font.stringWidth( text ) ) )
            {
                slidePhase = 0;
            }
            g.setClip( 0, 0, 240, 320 );
        }

    }

    private void loadPosition( int slot )
    {
        this.activeSlot = slot;
        this.mapTargetX = 120 - ( cellPositions[ slot ] & 0xFFFF );
        this.mapTargetY = 80 - ( cellPositions[ slot ] >> 16 );
    }

    public final void drawOptions( Graphics g )
    {
        for ( int i = 0; i < 4; i++ )
        {
            if ( activeIndex == i )
            {
                engine.drawBlinkArrow( g, 96, 144, 132 + i * 24, 3, 3 );
            }
            engine.drawRowIcon( g, i + 3, 120, 136 + i * 24, 3 );
        }

        ChessCanvas.drawLeftCorner( g );
        ChessCanvas.drawRightCorner( g );
    }

    private void selectPage( int page )
    {
        this.currentPage = page;
        loadPosition( levelOrder[ this.currentPage ] );
        animTick = 0;
    }

    private void selectItem( int index )
    {
        this.activeIndex = index;
        this.currentPage = index;
        loadPosition( levelOrder[ this.currentPage ] );

    }

    private void setSlot( int page )
    {
        this.currentPage = page;
        loadPosition( levelOrder[ this.currentPage ] );
    }

    public final void drawIcon( int x, int y )
    {
        currentImage = ChessCanvas.smlImages.getImage( 10 );
        ChessCanvas3.graphics.drawImage( currentImage, x, y, 20 );
    }

    public final void loadData()
    {
        boolean freshSave = false;
        // Save bit 1 unset means no save exists yet: it seeds 1400 points at rank 4, which sits
        // between levelThresholds 1400 and 1500, and marks the save as created.
        if ( ChessCanvas3.getSaveBits( 1, 0 ) == 0 )
        {
            freshSave = true;
            ChessCanvas3.setSaveBits( 1, 1, 0 );
            points = 1400;
            rank = 4;
            ChessCanvas3.setSaveBits( points, 16404, 0 );
            ChessCanvas3.setSaveBits( rank, 16465, 0 );
            ChessCanvas3.saveGame();
        }

        if ( !freshSave )
        {
            for ( int i = 0; i < 1024; i++ )
            {
                boardData[ i ] = ( byte )ChessCanvas3.getSaveBits( 17, i );
            }

            for ( int i = 0; i < 4; i++ )
            {
                slotPlayerBlack[ i ] = ( ChessCanvas3.getSaveBits( 16513, i ) == 1 );
                slotComputerMoves[ i ] = ChessCanvas3.getSaveBits( 16836, i );
                slotPlayerMoves[ i ] = ChessCanvas3.getSaveBits( 16580, i );
            }

            points = ChessCanvas3.getSaveBits( 16404, 0 );
            rank = ChessCanvas3.getSaveBits( 16465, 0 );
            levelIndex = ChessCanvas3.getSaveBits( 16497, 0 );

            // This allocates a new slotSaved array on every load, so any earlier reference to
            // the old array no longer sees the loaded flags.
            slotSaved = new boolean[ 4 ];
            for ( int i = 0; i < 4; i++ )
            {
                slotSaved[ i ] = ( ChessCanvas3.getSaveBits( 17089, i ) == 1 );
            }
        }
    }

    public final void saveData()
    {
        if ( !ChessCanvas.paid )
        {
            return;
        }

        for ( int i = 0; i < 1024; i++ )
        {
            ChessCanvas3.setSaveBits( boardData[ i ], 17, i );
        }

        ChessCanvas3.setSaveBits( points, 16404, 0 );
        ChessCanvas3.setSaveBits( rank, 16465, 0 );
        ChessCanvas3.setSaveBits( levelIndex, 16497, 0 );

        for ( int i = 0; i < 4; i++ )
        {
            ChessCanvas3.setSaveBits( slotComputerMoves[ i ], 16836, i );
            ChessCanvas3.setSaveBits( slotPlayerMoves[ i ], 16580, i );
        }

        for ( int i = 0; i < 4; i++ )
        {
            ChessCanvas3.setSaveBits( ( slotPlayerBlack[ i ] ) ? 1 : 0, 16513, i );
        }

        for ( int i = 0; i < 4; i++ )
        {
            ChessCanvas3.setSaveBits( ( slotSaved[ i ] ) ? 1 : 0, 17089, i );
        }

        ChessCanvas3.saveGame();
    }

    public final void saveExtras()
    {
        if ( chapterUnlocked == null || cellSolved == null )
        {
            return;
        }

        if ( ChessCanvas.paid )
        {
            for ( int i = 0; i < chapterUnlocked.length; i++ )
            {
                ChessCanvas3.setSaveBits( chapterUnlocked[ i ] ? 1 : 0, 17441, i );
            }

            for ( int i = 0; i < endgameFlags.length; i++ )
            {
                ChessCanvas3.setSaveBits( endgameFlags[ i ] ? 1 : 0, 35649, i );
            }
        }

        for ( int i = 0; i < cellSolved.length; i++ )
        {
            ChessCanvas3.setSaveBits( ( ( cellSolved[ i ] ? 1 : 0 ) << 1 ) | ( bookFlags[ i ] ? 1 : 0 ), 17665, i );
        }

        if ( ChessCanvas.paid )
        {
            for ( int i = 0; i < 10; i++ )
            {
                ChessCanvas3.setSaveBits( achievedFlags[ i ] ? 1 : 0, 17153, i );
            }
            ChessCanvas3.setSaveBits( openedChapter, 17316, 0 );
            ChessCanvas3.setSaveBits( completedChapter, 17380, 0 );
        }

        ChessCanvas3.saveGame();
    }

    public final void resetData()
    {
        for ( int i = 0; i < 1024; i++ )
        {
            this.boardData[ i ] = 0;
        }

        this.slotComputerMoves[ this.activeIndex ] = 0;
        this.slotPlayerMoves[ this.activeIndex ] = 0;

        for ( int i = 0; i < 4; i++ )
        {
            this.slotSaved[ i ] = false;
        }

        points = 1400;
        rank = 4;
        levelIndex = 0;
        playerBlack = false;

        for ( int i = 0; i < 4; i++ )
        {
            slotPlayerBlack[ i ] = false;
        }

        for ( int i = 0; i < 4; i++ )
        {
            slotSaved[ i ] = false;
        }

        for ( int i = 0; i < 4; i++ )
        {
            slotComputerMoves[ i ] = 0;
            slotPlayerMoves[ i ] = 0;
        }
    }

    private void drawLabel( int label, boolean leftSide )
    {
        currentImage = ChessCanvas.rlImages.getImage( 0 + ( label - 1 ) );

        if ( leftSide )
        {
            ChessCanvas3.graphics.drawImage( currentImage, 0, 2 + shakeY, 20 );
            if ( ChessCanvas.pendingPage == 2 && label == 12 )
            {
                label = 6;
            }
            engine.drawCounter( ChessCanvas3.graphics, label, currentImage.getWidth() / 2 + 30, -1 + shakeY, 17 );
        }
        else
        {
            ChessCanvas3.drawSpriteMirrored( currentImage, 240, 2 + shakeY, 24 );
            engine.drawCounter( ChessCanvas3.graphics, label, 240 - ( currentImage.getWidth() / 2 + 30 ), -1 + shakeY, 17 );
        }
    }

    public final void drawButton( int x, int y, int imageId, boolean leftSide )
    {
        currentImage = ChessCanvas.rlImages.getImage( 13 );

        if ( leftSide )
        {
            ChessCanvas3.graphics.drawImage( currentImage, x, y, 36 );
        }
        else
        {
            ChessCanvas3.drawSpriteMirrored( currentImage, x, y, 40 );
        }

        currentImage = ChessCanvas.rlImages.getImage( imageId + 0 );

        if ( leftSide )
        {
            ChessCanvas3.graphics.drawImage( currentImage, x, y - 5, 36 );
        }
        else
        {
            ChessCanvas3.drawSpriteMirrored( currentImage, x, y - 5, 40 );
        }
    }

    public final void loadFlag()
    {
        if ( ChessCanvas.paid )
        {
            puzzlePoints = ChessCanvas3.getSaveBits( 35588, 0 );
        }
    }

    public final void saveSettings()
    {
        if ( ChessCanvas.paid )
        {
            ChessCanvas3.setSaveBits( ChessCanvas.payLevel, 35460, 0 );
        }

        ChessCanvas3.setSaveInt( ChessCanvas.payStage, 35393 );
        ChessCanvas3.setSaveByte( ( byte )( ChessCanvas.bonusUnlocked ? 1 : 0 ), 35441 );
        ChessCanvas3.setSaveByte( ( byte )( ChessCanvas.paid ? 1 : 0 ), 35409 );
        ChessCanvas3.setSaveInt( ChessCanvas.payAttempts, 35425 );
        // The system settings: move hints and effects (0 = on), volume level + 1, board style.
        ChessCanvas3.setSaveByte( ( byte )( moveHints ? 0 : 1 ), 35521 );
        ChessCanvas3.setSaveByte( ( byte )( effects ? 0 : 1 ), 35537 );
        ChessCanvas3.setSaveByte( ( byte )( ( ChessCanvas3.volume + 10 ) * 3 / 80 + 1 ), 35553 );
        ChessCanvas3.setSaveByte( ( byte )engine.boardStyleSetting, 35569 );

        ChessCanvas3.saveGame();
    }

    public final void loadSettings()
    {
        ChessCanvas.payStage = ChessCanvas3.getSaveByte( 35393 );
        // Without saving, the move limit falls back to 99. paid is read here before it is
        // reloaded two lines below, so this choice uses the value from before the load.
        ChessCanvas.payLevel = ChessCanvas.paid ? ChessCanvas3.getSaveBits( 35460, 0 ) : 99;
        ChessCanvas.bonusUnlocked = ChessCanvas3.getSaveByte( 35441 ) > 0;
        ChessCanvas.paid = ChessCanvas3.getSaveByte( 35409 ) > 0;
        ChessCanvas.payAttempts = ChessCanvas3.getSaveByte( 35425 );
        moveHints = ChessCanvas3.getSaveByte( 35521 ) == 0;
        effects = ChessCanvas3.getSaveByte( 35537 ) == 0;
        if ( ChessCanvas3.getSaveByte( 35553 ) > 0 )
        {
            ChessCanvas3.volume = 80 * ( ChessCanvas3.getSaveByte( 35553 ) - 1 ) / 3;
        }
        engine.boardStyleSetting = ChessCanvas3.getSaveByte( 35569 );
        mode = engine.boardStyleSetting == 3 ? ChessCanvas3.randomRange( 0, 2 ) : engine.boardStyleSetting;
    }

    private void drawPayScreen( Graphics aG )
    {
        if ( !loadFailed && backgroundImage == null )
        {
            try
            {
                backgroundImage = Image.createImage( "/feetip.png" );
            }
            catch ( IOException aN )
            {
                loadFailed = true;
            }
        }

        ChessCanvas.drawBackground( aG );

        if ( ChessCanvas.cvImages.getImage( 0 ) == null )
        {
            aG.setColor( 0 );
            aG.fillRect( 0, 0, 240, 320 );
        }

        ChessCanvas.drawDimBacking();
        ChessCanvas3.font.getHeight();
        int i = 70;

        if ( backgroundImage != null )
        {
            aG.drawImage( backgroundImage, 120, 15 + ( backgroundImage.getHeight() >> 1 ), 17 );
        }
        else
        {
            ChessCanvas.drawOutlinedText( aG, "资费提示", 120, 25, 17, 16777215, 0 );
        }

        i += 20;

        if ( state == 102 )
        {
            String aJ = "发送中";
            for ( int j = 0 ; j < dotCount / 2 ; j++ )
            {
                aJ = new StringBuffer().append( aJ ).append( "." ).toString();
            }

            ChessCanvas.drawOutlinedText( aG, aJ, 84, 120, 20, 16777215, 0 );
            dotCount++;
            if ( dotCount > 10 )
            {
                dotCount = 0;
            }
        }
        else
        {
            aG.setColor( 11501077 );

            if ( engine.pageCount > 5 )
            {
                TextLines.drawScrollbar( 233, 109, engine.pageScroll, 5, engine.pageCount, 6, 100 );
            }

            for ( int i2 = engine.pageScroll ; i2 < engine.pageScroll + 5 && i2 < engine.pageCount ; i2++ )
            {
                ChessCanvas.drawOutlinedText( aG, engine.currentPage.getLine( i2 ), 5, i + 40 - 19 - 2, 20, 16777215, 0 );
                i += 19;
            }
        }

        boolean remove = ChessCanvas.smlImages.getImage( 62 ) == null;

        if ( state == 106 )
        {
            if ( remove )
            {
                ChessCanvas.drawFooterText( "确定", 16777215 );
            }
            else
            {
                ChessCanvas.drawLeftCorner( aG );
            }
        }
        else if ( state == 101 || state == 103 || state == 104 || state == 105 )
        {
            if ( engine.pageCount > 5 )
            {
                if ( engine.pageScroll + 5 >= engine.pageCount )
                {
                    if ( remove )
                    {
                        ChessCanvas.drawFooterText( ( state == 105 ) ? "重试" : "确定", 16777215 );
                    }
                    else
                    {
                        ChessCanvas.drawLeftCorner( aG );
                    }
                }
            }
            else
            {
                if ( remove )
                {
                    ChessCanvas.drawFooterText( ( state == 105 ) ? "重试" : "确定", 16777215 );
                }
                else
                {
                    ChessCanvas.drawLeftCorner( aG );
                }
            }

            if ( state != 104 )
            {
                if ( remove )
                {
                    ChessCanvas.drawRightText( "返回", 16777215, 0 );
                }
                else
                {
                    ChessCanvas.drawRightCorner( aG );
                }
            }
        }

        switch ( ChessCanvas3.frameEvent )
        {
            case -4:
            case -1:
            case 50: // '2'
            case 54: // '6'
                if ( engine.pageScroll > 0 )
                {
                    int nextScroll = ChessCanvas3.wrapDecrement( engine.pageScroll, engine.pageCount, false );
                    engine.pageScroll = nextScroll;
                }
                return;

            case -3:
            case -2:
            case 52: // '4'
            case 56: // '8'
                if ( engine.pageScroll + 5 < engine.pageCount )
                {
                    int nextScroll = ChessCanvas3.wrapIncrement( engine.pageScroll, engine.pageCount, false );
                    engine.pageScroll = nextScroll;
                }
                return;

            case -7:
                switch ( state )
                {
                    // Backing out of 101 after too many attempts, where payType is 1, leads to
                    // state 106 instead of leaving the prompt.
                    case 101: // 'e'
                        if ( ChessCanvas.payType == 1 )
                        {
                            int value = 106;
                            ChessCanvas2 am1 = this;
                            am1.setPendingState( value, true );
                            break;
                        }

                        ChessCanvas.purchasing = false;
                        if ( ChessCanvas.currentState != 6 )
                        {
                            state = -1;
                        }

                        ChessCanvas3.setPaused( true );

                        if ( ChessCanvas.payType == 1 )
                        {
                            solvedCount = 0;
                            ChessCanvas.requestState( ( ChessCanvas.currentState != 6 ) ? -1 : 2 );
                            if ( ChessCanvas.currentState != 6 )
                            {
                                ChessCanvas.setPendingState( ChessCanvas.currentState, false );
                            }
                        }
                        else
                        {
                            int value = ( ChessCanvas.currentState != 6 ) ? -1 : 50;
                            ChessCanvas2 am1 = this;
                            am1.setPendingState( value, true );

                            if ( ChessCanvas.currentState != 6 )
                            {
                                ChessCanvas.setPendingState( ChessCanvas.currentState, false );
                            }
                        }
                        break;

                    case 103: // 'g'
                    case 105: // 'i'
                        ChessCanvas.purchasing = false;
                        if ( ChessCanvas.currentState != 6 )
                        {
                            state = -1;
                        }

                        ChessCanvas3.setPaused( true );

                        if ( ChessCanvas.payType == 1 )
                        {
                            solvedCount = 0;
                            ChessCanvas.requestState( ( ChessCanvas.currentState != 6 ) ? -1 : 2 );
                            if ( ChessCanvas.currentState != 6 )
                            {
                                ChessCanvas.setPendingState( ChessCanvas.currentState, false );
                            }
                        }
                        else
                        {
                            int value = ( ChessCanvas.currentState != 6 ) ? -1 : 50;
                            ChessCanvas2 am1 = this;
                            am1.setPendingState( value, true );

                            if ( ChessCanvas.currentState != 6 )
                            {
                                ChessCanvas.setPendingState( ChessCanvas.currentState, false );
                            }
                        }
                        break;
                }
                break;

            case -6:
                ChessCanvas3.setPaused( true );

                switch ( state )
                {
                    case 101: // 'e'
                    case 103: // 'g'
                    case 105: // 'i'
                        if ( engine.pageCount > 5 && engine.pageScroll + 5 < engine.pageCount )
                        {
                            return;
                        }
                        if ( engine.pageCount > 5 )
                        {
                            if ( engine.pageScroll + 5 >= engine.pageCount )
                            {
                                int value = 102;
                                ChessCanvas2 am1 = this;
                                am1.setPendingState( value, true );
                                engine.onPaymentCheck();
                            }
                        }
                        else
                        {
                            int value = 102;
                            ChessCanvas2 am1 = this;
                            am1.setPendingState( value, true );
                            engine.onPaymentCheck();
                        }
                        break;

                    case 106: // 'j'
                        ChessCanvas.purchasing = false;
                        if ( ChessCanvas.currentState != 6 )
                        {
                            state = -1;
                        }

                        if ( ChessCanvas.payType == 1 )
                        {
                            solvedCount = 0;
                            ChessCanvas.requestState( ( ChessCanvas.currentState != 6 ) ? -1 : 2 );
                            if ( ChessCanvas.currentState != 6 )
                            {
                                ChessCanvas.setPendingState( ChessCanvas.currentState, false );
                            }
                        }
                        else
                        {
                            int value = ( ChessCanvas.currentState != 6 ) ? -1 : 50;
                            ChessCanvas2 am1 = this;
                            am1.setPendingState( value, true );
                            if ( ChessCanvas.currentState != 6 )
                            {
                                ChessCanvas.setPendingState( ChessCanvas.currentState, false );
                            }
                        }
                        break;

                    // State 104 clears purchasing but does not set state to -1 itself; the new state
                    // comes from setPendingState.
                    case 104: // 'h'
                        ChessCanvas.purchasing = false;
                        if ( ChessCanvas.payType == 1 )
                        {
                            int value = ( ChessCanvas.currentState != 6 ) ? -1 : 2;
                            ChessCanvas2 am1 = this;
                            am1.setPendingState( value, true );
                            if ( ChessCanvas.currentState != 6 )
                            {
                                ChessCanvas.setPendingState( ChessCanvas.currentState, false );
                            }
                            ChessCanvas3.setPaused( true );
                        }
                        else
                        {
                            int value = ( ChessCanvas.currentState != 6 ) ? -1 : 50;
                            ChessCanvas2 am1 = this;
                            am1.setPendingState( value, true );
                            if ( ChessCanvas.currentState != 6 )
                            {
                                ChessCanvas.setPendingState( ChessCanvas.currentState, false );
                            }
                        }
                        break;
                }
                break;
        }
    }

    public final void handleKey( int keyCode )
    {
    }


}
