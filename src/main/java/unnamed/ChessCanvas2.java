package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class ChessCanvas2
  implements Screen {
	public int gameState;
	private int pendingCommand = -1;
	public int selectedIndex = -1;
	private boolean paused = false;
	/**
	 * Static fields are shared by every instance, and the constructor does not reset this one, so
	 * it keeps counting across instances.
	 */
	private static int frameCounter = 0;
	public ChessCanvas engine;
	public boolean visible = true;
	public boolean active = true;
	Ticker menu2 = new Ticker(this);
	public boolean dirty;
	public boolean changed;
	private boolean boardVisible = true;
	private boolean busy = false;
	private static int frameCounter2 = 0;
	private int cursorX;
	private int cursorY;
	private boolean cursorVisible;
	private int[] moveList;
	private byte[] boardBackup;
	private byte[] boardCopy;
	private int boardLeft;
	private int boardTop;
	private int squareSize;
	private int pieceSize;
	private int boardWidth;
	private Image boardImage;
	private Image piecesImage;
	private int level;
	private int maxLevel;
	private int menuCursor;
	private int handicap;
	private int animationOffset;
	private int[] downTimer;
	private int menuTop;
	private int menuHeight;
	private boolean menuOpen;
	private int scrollX;
	private int scrollY;
	private int scrollWidth;
	private int scrollHeight;
	private int mainMenuCursorY;
	private int gameSpeed;
	private int textX;
	private int textY;
	private int textWidth;
	private int centerFlash;
	private int timer;
	private int timerMax;
	private boolean isLocked;
	private boolean isUnlocked;
	private String[] subMenuItemsNames;
	private String[] mode;
	private int roundScore;
	private int totalScore;
	private int[] effectX;
	private int[] effectY;
	private int[] effectFrame;
	private int[] effectType;
	private int[] effectTimer;
	private int chessPieceMovementSpeed;
	private int centerFlashSpeed;
	private int[] packedSizes;
	private int chessPieceProgress;
	private int animationStep;
	private int popupWidth;
	private int popupHeight;
	private int popupFrame;
	private Image popupImage;
	private boolean popupShown;
	private String[] popupLines;
	private Panel panel;
	public GameInfo gameDescr;
	public boolean isChessMoveEnabled;
	private int hintIndex;
	private int hintLimit;
	private int difficulty;
	private static int sharedTick = 0;
	private int undoCount;
	private int bombCount;
	private static int globalMode = 0;
	private int swapCount;
	private int recommendCount;
	private int playerSide;
	private int promptTimer;
	private int promptFrame;
	private boolean gameOver;
	private boolean playerWon;
	private boolean soundOn;
	private boolean thinking;
	private boolean showHint;
	private boolean showLastMove;
	private boolean vibrateOn;
	private boolean replaying;
	private boolean bombMode;
	private boolean swapMode;
	private boolean autoSave;
	private int moveCount;
	private int halfMoveClock;
	private int lastFrom;
	private int lastTo;
	private int selectFrom;
	private int selectTo;
	private int animFrom;
	private int animTo;
	private int animX;
	private int animY;
	private int animDx;
	private int animDy;
	private int animSteps;
	private int animStep;
	private int animPiece;
	private int capturedPiece;
	private int computerMove;
	private int computerFrom;
	private int computerTo;
	private int thinkTime;
	private byte resultCode;
	private int messageTimer;
	private int messageIndex;
	private int keyCode;
	private int keyRepeat;
	private int keyTimer;
	private int screenWidth;
	private int screenOffsetX;
	private int screenOffsetY;
	private int flashTimer;
	private int flashCount;
	private int flashPeriod;
	private int scoreDelta;
	private int scoreShown;
	private int rankIndex;
	private int rankProgress;
	private int chapterIndex;
	private int pageIndex;
	private int pageCount;
	private int lineIndex;
	private int lineCount;
	private int visibleLines;
	private int lineSpacing;
	private int storyIndex;
	private int storyStep;
	private int storyPage;
	private int rewardIndex;
	private int rewardCount;
	private int bonusIndex;
	private int bonusCount;
	private boolean[] unlockedBooks;
	private boolean[] readBooks;
	private boolean[] unlockedPages;
	private boolean[] readPages;
	private boolean[] visitedRegions;
	/**
	 * 65535 sets all 16 low bits. The constructor resets both static masks to this value, so
	 * creating a new instance discards any change another instance made.
	 */
	public static int emptyMask = 65535;
	public static int maskHigh = 65535;
	private byte[] boardSnapshot;
	private int[] bookCodes;
	private byte[] startBoard;
	private byte[] savedBoard;
	private int snapshotFrom;
	private int snapshotTo;
	private Position position;
	private Search search;
	private static int thinkMillis = 500;
	private byte[] recordBuffer;
	private int rating;
	private int searchDepth;
	public int wins;
	public int losses;
	private boolean[] pageFound;
	private int[] pageX;
	private int[] pageY;
	private int pageCursor;
	private int pageTimer;
	private boolean[] pageShown;
	private static final String[] rankTitles = {"\u4e5d\u7ea7\u68cb\u58eb", "\u516b\u7ea7\u68cb\u58eb",
			"\u4e03\u7ea7\u68cb\u58eb", "\u516d\u7ea7\u68cb\u58eb", "\u4e94\u7ea7\u68cb\u58eb",
			"\u56db\u7ea7\u68cb\u58eb", "\u4e09\u7ea7\u68cb\u58eb", "\u4e8c\u7ea7\u68cb\u58eb",
			"\u4e00\u7ea7\u68cb\u58eb", "\u4e09\u7ea7\u5927\u5e08", "\u4e8c\u7ea7\u5927\u5e08",
			"\u4e00\u7ea7\u5927\u5e08", "\u7279\u7ea7\u5927\u5e08"};
	/**
	 * Ascending rating thresholds, one per entry of rankTitles and in the same order, so an index
	 * into one is valid for the other; both arrays must keep 13 entries. The first entry is 0, so
	 * every rating from 0 up matches at least the first title.
	 */
	private static final int[] rankThresholds = {0, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 2000, 2200, 2400, 2600};
	private static final String[] pageTitles;
	private static final int[] bookKeys;
	private static int[] activeBookKeys;
	private static final int[] bonusLevels;
	private static final int[] puzzleCodes;
	private static final int[][] chapterPuzzleCodes;
	private static final int[] regionOrder;
	private static final int[] regionIndex;
	private static final String[] regionNames;
	private static final int[] regionPieces;
	private static final int[] pageRewards;
	private static int unlockedCount;
	public static int[] savedData;
	public static boolean dataLoaded;
	private int repaintCount;
	private boolean fullRedraw;
	private Image offscreen;

	static {
		String[] resultMessages = {"\u606d\u559c\u4f60,\u80dc\u5229!", "\u5f88\u9057\u61be,\u4f60\u8f93\u4e86!",
				"\u606d\u559c\u4f60,\u7535\u8111\u957f\u6253\u4f5c\u8d1f!",
				"\u5f88\u9057\u61be,\u957f\u6253\u4f5c\u8d1f!",
				"\u53cc\u65b9\u90fd\u4e0d\u53d8\u5316,\u8f9b\u82e6\u4e86!",
				"\u8d85\u8fc7\u9650\u7740,\u8f9b\u82e6\u4e86!"};
		String[] bookNames = {"\u5fc3\u6b66\u6b8b\u7f16", "\u9884\u8a00\u4e66", "\u7af9\u9999\u658b",
				"\u517b\u751f\u79d8\u7c4d", "\u767e\u5c40", "\u767e\u53d8", "\u5bcc\u5bb6\u8d26\u672c",
				"\u7126\u7af9\u658b", "\u82cd\u9f99\u4e4b\u68cb", ""};
		String[] pageLabels = {"\u795e\u5c40\u6b8b\u9875 1", "", "", "\u795e\u5c40\u6b8b\u9875 2", "", "",
				"\u795e\u5c40\u6b8b\u9875 3", "", "", "\u795e\u5c40\u6b8b\u9875 4"};
		// Four titles, matching the four-element pageRewards array and the per-page arrays
		// pageFound, pageX, pageY and pageShown allocated in the constructor.
		pageTitles = new String[]{"\u795e\u5c40\u6b8b\u9875 1", "\u795e\u5c40\u6b8b\u9875 2", "\u795e\u5c40\u6b8b\u9875 3",
				"\u795e\u5c40\u6b8b\u9875 4"};
		bookKeys = new int[]{12124196, 8519749, 7667874, 9765091, 13303938, 7798797, 3670179, 4522057, 4915419, 15794232};
		int[] altBookKeys = {6225995, 8519820, 4915305, 3932190, 8847450, 6226080, 8519910, 7209160, 4587750, 8519710};
		int[] bookChecksums = {23396405, 18088041, 16711924, 19988821, 25297091, 17039380, 10813685, 12124270, 12714314, 43057529};
		// activeBookKeys starts as the same array object as bookKeys, not a copy, so a write
		// through either name is visible through the other.
		activeBookKeys = bookKeys;
		int[] extraCodes = {131285, 524358, 9699379, 7143699, 14483675};
		bonusLevels = new int[]{0, 2, 4};
		puzzleCodes = new int[]{7143517, 7012461, 7602275, 7340143, 7274591, 7471215, 7733341, 7929961, 7798877, 7602286,
				7995503, 8257635};
		chapterPuzzleCodes = new int[][]{{7996256, 7865144, 7537513, 7537465, 7668458, 8389394, 7078747, 7275243, 7340955},
				{8192736, 8323976, 8717232, 6947593, 7537433, 7406457, 7472114, 7865154, 8127298, 8717058, 7078843,
				7865195},
				{6750936, 6882208, 8848176, 8323705, 7799593, 8717249, 6882090, 8061874, 8192738, 7340923, 7603171,
				7602859},
				{6161017, 6423553, 9175801, 6030146, 7078730, 7668602, 7930650, 7341051, 8127443, 8520483, 8061603},
				{6292082, 6161378, 7471658, 8782674, 7472139, 9241563, 9110179, 6947571}};
		// regionOrder and regionIndex are inverse permutations of 0..9:
		// regionIndex[regionOrder[i]] == i for every i (for example regionOrder[2] = 4 and
		// regionIndex[4] = 2). Changing one without the other breaks that mapping.
		regionOrder = new int[]{9, 0, 4, 3, 2, 1, 5, 7, 6, 8};
		regionIndex = new int[]{0, 1, 5, 4, 3, 2, 6, 8, 7, 9};
		regionNames = new String[]{"\u85cf\u7ecf\u9601", "\u5e7d\u5dde", "\u8346\u5dde", "\u8c6b\u5dde", "\u9752\u5dde",
				"\u5156\u5dde", "\u96cd\u5dde", "\u626c\u5dde", "\u5180\u5dde", "\u5e76\u5dde"};
		regionPieces = new int[]{11, 2, 6, 12, 8, 3, 10, 9, 0, 7, 3, 11};
		pageRewards = new int[]{100, 200, 300, 300};
		unlockedCount = 0;
		dataLoaded = false;
	}

	/**
	 * Calls to the instance's board helpers depend on position, boardSnapshot, boardBackup and
	 * boardCopy, all of which are allocated here; engine is stored last.
	 */
	public ChessCanvas2(ChessCanvas engine) {
		// The StringItem is constructed and then discarded; no reference to it is kept.
		new StringItem("\u7ed3\u679c:", "");
		boardBackup = new byte[256];
		boardCopy = new byte[256];
		String[] menuItemNames = {"\u7ee7\u7eed\u6e38\u620f", "\u91cd\u65b0\u5f00\u5c40", "\u96be\u5ea6\u5fae\u8c03",
				"\u7cfb\u7edf\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e0a\u7ea7",
				"\u9000\u51fa\u6e38\u620f", "QQ\u793e\u533a"};
		level = 0;
		menuCursor = 25;
		handicap = 15;
		animationOffset = 100;
		downTimer = new int[5];
		String[] extraMenuItemsNames = {"\u67e5\u770b\u89e3\u6cd5", "\u6094\u4e00\u624b\u68cb", "\u7535\u8111\u8350\u5b50",
				"\u70b8\u6389\u68cb\u5b50", "\u4e92\u6362\u68cb\u5b50"};
		mainMenuCursorY = 0;
		gameSpeed = 3;
		centerFlash = 20;
		timer = 20;
		isLocked = false;
		isUnlocked = false;
		subMenuItemsNames = new String[]{"\u672c\u5c40\u79ef\u5206", "\u5f53\u524d\u79ef\u5206", "\u5f53\u524d\u6bb5\u4f4d",
				"\u5347\u7ea7\u8fd8\u9700"};
		// Holds the same 13 titles as rankTitles but in reverse order, so an index valid in one
		// array maps to 12 minus that index in the other.
		mode = new String[]{"\u7279\u7ea7\u5927\u5e08", "\u4e00\u7ea7\u5927\u5e08", "\u4e8c\u7ea7\u5927\u5e08",
				"\u4e09\u7ea7\u5927\u5e08", "\u4e00\u7ea7\u68cb\u58eb", "\u4e8c\u7ea7\u68cb\u58eb",
				"\u4e09\u7ea7\u68cb\u58eb", "\u56db\u7ea7\u68cb\u58eb", "\u4e94\u7ea7\u68cb\u58eb",
				"\u516d\u7ea7\u68cb\u58eb", "\u4e03\u7ea7\u68cb\u58eb", "\u516b\u7ea7\u68cb\u58eb",
				"\u4e5d\u7ea7\u68cb\u58eb"};
		chessPieceMovementSpeed = 4;
		centerFlashSpeed = 0;
		// Each value packs two 16-bit halves; 983055 is 15 << 16 | 15, 1048593 is 16 << 16 | 17,
		// and 327685 is 5 << 16 | 5.
		packedSizes = new int[]{983055, 1048593, 1048593, 327685};
		chessPieceProgress = 0;
		animationStep = 4;
		popupWidth = 50;
		popupHeight = 50;
		popupFrame = 0;
		popupShown = false;
		gameDescr = null;
		int[] pieceOrder = {2, 6, 11, 3, 8, 10, 9, 0, 7};
		isChessMoveEnabled = true;
		hintIndex = 0;
		hintLimit = 10;
		difficulty = 1;
		undoCount = 0;
		bombCount = 0;
		swapCount = 0;
		playerSide = 2;
		gameOver = false;
		playerWon = false;
		soundOn = true;
		thinking = false;
		showHint = false;
		showLastMove = false;
		vibrateOn = true;
		replaying = false;
		bombMode = false;
		swapMode = false;
		autoSave = true;
		moveCount = 0;
		halfMoveClock = 0;
		// lastFrom starts at -1, meaning no previous move, while lastTo starts at 0.
		lastFrom = -1;
		lastTo = 0;
		selectFrom = 0;
		selectTo = 0;
		animFrom = 0;
		animY = 0;
		capturedPiece = 0;
		// A value of -1 stands for no result, since resultCode is a signed byte.
		resultCode = -1;
		messageTimer = 0;
		messageIndex = 0;
		screenOffsetX = 0;
		// The vertical screen offset starts at -20, which shifts drawing 20 pixels upward.
		screenOffsetY = -20;
		flashTimer = 0;
		flashCount = 0;
		flashPeriod = 2;
		scoreDelta = 0;
		scoreShown = 0;
		rankIndex = 0;
		rankProgress = 0;
		// A chapterIndex of -1 means no chapter is selected; 0 through 4 index the rows of
		// chapterPuzzleCodes.
		chapterIndex = -1;
		pageIndex = 0;
		pageCount = 0;
		lineIndex = 0;
		lineCount = 0;
		visibleLines = 7;
		lineSpacing = 5;
		storyIndex = 0;
		storyStep = 0;
		storyPage = 1;
		rewardIndex = 0;
		rewardCount = 0;
		bonusIndex = 0;
		bonusCount = 0;
		boardSnapshot = new byte[256];
		bookCodes = new int[10];
		startBoard = new byte[256];
		savedBoard = new byte[256];
		position = new Position();
		// The Search is built around this same Position object, so board changes made through
		// position are the ones the search sees.
		search = new Search(position, 10);
		recordBuffer = new byte[1024];
		rating = 1400;
		searchDepth = 4;
		wins = 0;
		losses = 0;
		pageFound = new boolean[4];
		pageX = new int[4];
		pageY = new int[4];
		pageShown = new boolean[4];
		String[] pieceLetters = {"k", "a", "b", "n", "r", "c", "p"};
		fullRedraw = false;
		paused = false;
		emptyMask = 65535;
		maskHigh = 65535;
		this.engine = engine;
	}

	// Copies the whole 16x16 board of the position into the snapshot.
	private void copyBoard() {
		// The bound of 256 assumes position.squares holds at least 256 entries; boardSnapshot is
		// allocated at exactly 256 in the constructor, so a shorter source array would throw
		// before the copy finishes.
		for (int i = 0; i < 256; i++) {
			boardSnapshot[i] = position.squares[i];
		}
	}

	// Copies one board row (row index offset by 3) of the position into the snapshot.
	private void copyBoardRow(int row) {
		for (int col = 0; col < 16; col++) {
			// The 16-column row stride is why the index is (row + 3) << 4 plus the column; rows
			// 0..12 stay inside the 256-byte arrays, since (12 + 3) * 16 + 15 = 255. Precedence
			// matters here: the addition binds before the shift, so row 1 gives (4 << 4) = 64, not
			// 1 + (3 << 4).
			boardSnapshot[(row + 3 << 4) + col] = position.squares[(row + 3 << 4) + col];
		}
	}
}
