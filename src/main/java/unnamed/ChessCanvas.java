/*
 * Acts as the top-level screen controller of a 240×320 chess game. A numeric state in
 * `currentState` picks which splash, menu, help page, Bluetooth setup, other-games page or game
 * view `render` draws each frame, and each screen reads and consumes the single event in
 * `ChessCanvas3.frameEvent`. Screens never switch directly: they stage a target with
 * `requestState` or `setPendingState`, and `applyPendingState` later releases what the old state
 * loaded and prepares the new one, so a switch takes effect between frames. Start-up is split into
 * `loadStage` slices that fill the static resource loaders, sound players, the shared
 * `boardRenderer` and the payment and overlay objects the rest of the class expects to exist.
 * Toasts, yes/no dialogs and the board's purchase screens are drawn over whichever screen is
 * active, and the Bluetooth and payment callbacks at the end write their results back into the
 * same state fields.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import st.STA;

public final class ChessCanvas implements ConnectionListener, ScreenListener, Screen {
    public MenuScreen touchHandler;
    /**
     * Screen id that `render` switches on. It is -1 from construction until the first staged state
     * is applied, and no screen case matches -1, so nothing screen-specific is drawn before then.
     */
    public static int currentState;
    /**
     * -1 means no switch is staged. `applyPendingState` consumes any other value and resets it to
     * -1, so only the last request made before that call takes effect.
     */
    private static int pendingState = -1;
    /**
     * Copied from `currentState` at each applied switch. Back keys on the help, about, settings
     * and slider screens return to it, and several one-shot hints fire only when it is 2, that is,
     * on arrival from the main menu.
     */
    public static int previousState = -1;
    /**
     * Reset to 0 on each full switch. The splash keeps it in 0..7 and shows its prompt image for
     * values 0 to 3, giving a four-frames-on, four-frames-off blink.
     */
    public static int blinkFrame;
    /**
     * Reset to 0 on each full switch. The other-games page adds 2 per frame and uses it to shrink
     * the mosaic cells that cover the preview image.
     */
    public static int slideOffset;
    /**
     * Cursor of the main menu (0..9) and of the system menu (0..3). Both screens share it, and
     * entering state 2 or 17 resets it to 0.
     */
    private int selectedIndex;
    private ChessCanvas3 display;
    private Image tmpImage;
    public static ChessCanvas2 boardRenderer;
    public static ResourceLoader rsrImages;
    public static ResourceLoader smlImages;
    public static ResourceLoader mpImages;
    public static ResourceLoader eeImages;
    public static ResourceLoader cvImages;
    public static ResourceLoader rlImages;
    private String heapLog = "";
    /**
     * True for an ordinary switch. It is false only between `setPendingState(s, false)` and the
     * next `applyPendingState`, which sets it back to true before doing the light switch.
     */
    private static boolean pendingFullSwitch = true;
    /**
     * Number of text pages read from `rsrImages` entry 12. It also bounds help-page paging and the
     * loop that drops the pages on leaving state 3.
     */
    private int pageTotal = 7;
    /**
     * Splash sprite position and width. The x value starts at 106 and moves by `animStep` each
     * frame, and the width feeds the edge tests that turn the sprite around.
     */
    private int spriteX = 106;
    private int spriteY = 240;
    private int spriteWidth = 54;
    private SpriteAnimation animSprite;
    /**
     * Pixels per frame the splash sprite moves: -2 leftward, +2 rightward, and 0 while a turn
     * animation plays.
     */
    private int animStep = -2;
    private int animDirection = 0;
    /**
     * Travel direction of the splash sprite: 0 is leftward and 1 is rightward. It picks the step
     * sign and the animation that follows a turn.
     */
    private int animPhase = 0;
    /**
     * Tick count at which the splash sprite next turns on its own. The initial MAX_VALUE keeps it
     * from firing until a switch into state 0 or 11 draws a random value.
     */
    private int nextAnimAt = Integer.MAX_VALUE;
    /**
     * Frames since the last turn, compared against `nextAnimAt` each splash frame.
     */
    private int animTicks = 0;
    public TextLines currentPage;
    /**
     * Help and about texts, one object per page, loaded by `loadTexts`. Leaving state 3 sets every
     * entry and the array itself to null.
     */
    private TextLines[] pages;
    /**
     * Line count of the page being shown. Together with `pageScroll` it bounds the ten-line
     * window.
     */
    public int pageCount;
    /**
     * Index of the first line drawn. Scrolling down only advances it while more than ten lines
     * remain from it, so it never exceeds `pageCount - 10` through the keys.
     */
    public int pageScroll;
    /**
     * Page shown in state 3, in 0..pageTotal-1. Entering state 19 pins it to the last page.
     */
    private int pageIndex;
    /**
     * Extra 10 px offsets for the up and down scroll arrows while the matching key is held. They
     * are cleared at the start of every help frame.
     */
    private int upArrowShift;
    private int downArrowShift;
    /**
     * Row under the cursor in the settings, free-mode and Bluetooth menus. Each menu gives its own
     * meaning to the rows, and entering state 8, 9 or 16 resets it to 0.
     */
    private int settingCursor;
    /**
     * Working value of the cursor row. Left and right keys change it within the row's range, and
     * it is then written back to the setting it mirrors.
     */
    private int settingValue;
    /**
     * Counts frames since a value was loaded or restored. The free-mode and Bluetooth menus cap it
     * at 3.
     */
    private int valueTicks;
    /**
     * Knob x on the difficulty slider screen (state 18). That screen clamps it to the track every
     * frame.
     */
    private int sliderX;
    /**
     * One-shot flag for the state-10 introduction toast. It is set again for unpaid players on
     * each entry into state 10 and cleared the first frame it is checked.
     */
    private boolean introPending;
    /**
     * One-shot flag for the state-9 introduction toast. It is set on entering state 9 while unpaid
     * and cleared once the toast is shown.
     */
    private boolean freeModeHint;
    /**
     * Blink counter 0..7 for the hint image on the free-mode level row; the image is visible for
     * values 0 to 3.
     */
    private int noteBlink;
    /**
     * Shared bounce offset for side arrows. Each arrow-drawing call moves it by `bobStep` and
     * reverses the step once it leaves its 0..5 range, so screens that draw several arrow pairs
     * per frame bounce faster.
     */
    private int bobOffset;
    private int bobStep;
    /**
     * Cycles 0..3 each main-menu frame and shifts both colours of the right soft-key label.
     */
    private int glowFrame;
    /**
     * Left and right pieces of the main-menu highlight bar (cvImages 38 and 39), fetched again
     * each menu frame.
     */
    private Image arrowRight;
    private Image arrowLeft;
    /**
     * Rises by 2 for every main-menu row drawn until it reaches 100, and is reset to 0 whenever
     * the cursor moves.
     */
    private int glowTicks;
    /**
     * First menu entry shown in the eight-row main-menu window. With ten entries it ranges 0..2.
     */
    private int scrollRow;
    /**
     * Badge image loaded from /hotG.png on first need. `hotLoadFailed` stops further load attempts
     * after a failure, and `hotFrame` cycles 0..49 to drive the badge's two-frame flicker.
     */
    private Image hotImage;
    private boolean hotLoadFailed;
    private int hotFrame;
    /**
     * Effect players indexed like `soundNames` and built by `loadSoundClips`. `activeSound` is the
     * clip last started, which `playEffect` stops before starting another.
     */
    private static SoundPlayer[] soundPool;
    private static String[] soundNames = new String[]{"move", "press"};
    private static SoundPlayer activeSound;
    /**
     * Single background worker, created on the first `playSound` call and reused for every later
     * sound.
     */
    private static SoundThread soundThread = null;
    /**
     * Progress of the selection highlight animation; 0 means the highlight is drawn complete. The
     * main menu counts it up from 26, and the system menu counts it down from 120.
     */
    private int highlightAnim;
    /**
     * Yes/no dialog state. `dialogChoice` is 0 when yes is highlighted, 1 for no, and -1 for a
     * message-only dialog without buttons.
     */
    public boolean dialogShown;
    public int dialogChoice;
    private String dialogText;
    /**
     * Toast state. `toastAge` counts frames from 1 while shown (0 means hidden), `toastTimeout` is
     * the age at which it hides or -1 for never, and `toastLines` holds the line count followed by
     * each line's length.
     */
    private int toastAge;
    private String toastText;
    private byte[] toastLines;
    private int toastTimeout;
    public boolean toastSticky;
    /**
     * Vertical shift added to the toast box; every toast entry point resets it to 0.
     */
    private int toastOffset;
    public boolean toastShown;
    /**
     * Scrolling-toast queue. `queueIndex` indexes `toastQueue`, `scrollX` is the slide-in offset,
     * and `scrollingText` stays true until the last queued text is dismissed.
     */
    private int queueIndex;
    private String[] toastQueue;
    private int scrollX;
    private boolean scrollingText;
    /**
     * Volume level 0..3 shown in the settings menu. `ChessCanvas3.volume` holds `80 * level / 3`
     * for it.
     */
    private int soundLevel;
    /**
     * Board style chosen in settings, 0..3; style 3 makes `applySettingValue` pick a random board
     * mode.
     */
    public int boardStyleSetting;
    /**
     * Free-mode and Bluetooth menu choices: side, level (0..3, copied to
     * `boardRenderer.levelIndex`), handicap, and three handicap slot values. The slots are shown
     * only while `handicapSetting` is 0, and any non-zero handicap clears them.
     */
    public int sideSetting;
    public int levelSetting;
    public int handicapSetting;
    public int[] slotValues;
    /**
     * Page index handed to the game through `showPage`.
     */
    public static int pendingPage = 0;
    /**
     * Cycles 0..7; `drawHeartIcon` uses values above 3 for its second frame.
     */
    private int iconFrame;
    /**
     * Cache of up to ten 30×30 translucent tiles. `tileColors` and `tileAlphas` hold each slot's
     * key (-1 when the slot is free), and `tilePixels` is the shared 900-pixel build buffer.
     */
    private static Image[] tileImages = null;
    private static int[] tilePixels = null;
    private static int[] tileColors = null;
    private static int[] tileAlphas = null;
    /**
     * Slot used by the next tile drawing and slot last rebuilt. `drawTiledImage` always sets both
     * to the same value.
     */
    private static int drawSlot = -1;
    private static int lastSlot = -1;
    /**
     * Next slot to overwrite once all ten slots are taken. It advances round-robin and wraps after
     * 9.
     */
    private static int replaceSlot = 0;
    /**
     * Five colour schemes. The first four share the same first array and differ only in the
     * second.
     */
    public static ColorScheme[] colorSchemes = {new ColorScheme(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
            new ColorScheme(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
            new ColorScheme(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
            new ColorScheme(new int[]{10812, 4892}, new int[]{10812, 4892}),
            new ColorScheme(new int[]{3699636, 4226239, 4752840, 13556460, 14214649},
                    new int[]{14378272, 14378272, 15890737, 16773854, 16777194})};
    /**
     * Sound players created in `loadStage` slice 10. A player whose constructor was never reached,
     * because an earlier one threw, stays null.
     */
    public static SoundPlayer soundA;
    private static SoundPlayer soundB;
    private static SoundPlayer soundC;
    public static SoundPlayer soundD;
    public static SoundPlayer soundE;
    public static SoundPlayer soundF;
    public static SoundPlayer soundH;
    public static SoundPlayer soundI;
    public static SoundPlayer soundG;
    public static SoundPlayer soundO;
    public static SoundPlayer soundJ;
    public static SoundPlayer soundBoom;
    public static SoundPlayer soundHuiQi;
    public static SoundPlayer soundTuijian;
    public static SoundPlayer soundChange;
    public static SoundPlayer soundK;
    public static SoundPlayer soundL;
    public static SoundPlayer soundM;
    public static SoundPlayer soundN;
    /**
     * Set when a Bluetooth message arrives. Bluetooth wait sub-state 5 polls it to start the game.
     */
    public boolean messageReceived;
    /**
     * Sub-state of state 16, as handled in `render`: 0 role choice, 1 server game settings, 4
     * number picker, 5 waiting for the peer, 6 connection progress.
     */
    private static byte btState;
    private boolean btHintPending;
    /**
     * Number-picker value 1..13 for Bluetooth sub-state 4.
     */
    private int btCursor;
    private static int btRole = 0;
    /**
     * Highlighted row on the role screen: 0 is the server (upper image) and 1 the client (lower
     * image).
     */
    private int btRoleCursor;
    /**
     * Current Bluetooth session. Entering the main menu disconnects it and sets this to null.
     */
    public static BluetoothConnector btSession = null;
    /**
     * True when the app property FeeMode is "1". It adds a contact line to the about text and
     * makes a single successful type-1 payment count as complete.
     */
    public static boolean feeMode = false;
    private static PaymentProvider payment;
    /**
     * Purchase state. `paid` unlocks the gated modes, `purchasing` blocks menu keys while a
     * purchase screen runs, `payType` selects the item (1 sets `paid`, 2 adds 10 to `payLevel`, 3
     * sets `bonusUnlocked`), and `payAttempts` counts type-1 successes, two of which complete it.
     */
    public static int payLevel = 2;
    public static byte payStage = 0;
    public static boolean paid = false;
    public static boolean bonusUnlocked = false;
    public static boolean purchasing = false;
    public static byte payType = -1;
    public static byte payAttempts;
    /**
     * X of the scrolling banner on the other-games page. It moves 2 px left per frame and restarts
     * at 240 once the banner is fully off the left edge.
     */
    private int bannerX;
    /**
     * Set when the other-games page was opened through main-menu code 7. It picks which half of
     * the soft-key image is shown and makes back leave the app.
     */
    private boolean openedFromExit;
    private ResourceLoader moreGameImages;
    /**
     * Game shown on the other-games page, 1..3. It indexes `gameTitles` and `gameTaglines` with an
     * offset of one and picks preview images 4..6.
     */
    private int gameChoice;
    /**
     * Frame counter for the two-half header image on the other-games page; it runs 1..11 and then
     * resets to 0.
     */
    private int headerFrame;
    private String[][] gameTaglines;
    private static String[] gameTitles = {"明星拖拉机2011", "是男人就盖100层", "新明星斗地主2010"};
    /**
     * Box around the preview image on the other-games page, set on the first frame; the trail runs
     * around it.
     */
    private int frameLeft;
    private int frameTop;
    private int frameRight;
    private int frameBottom;
    /**
     * Trail of 16 points running around the preview box. Index 0 is the head, and on each step
     * every point takes its predecessor's position; `trailStepX` and `trailStepY` are the head's
     * step.
     */
    private int[][] trailPoints;
    private int trailStepX;
    private int trailStepY;
    /**
     * Panel for popups, the marquee, rank screens and pay options, created in load slice 11. While
     * its popup is visible it replaces all other drawing.
     */
    public OverlayPanel overlay;

    /**
     * Runs one slice of start-up loading. The caller passes a progress value, and `stage / 10`
     * picks the slice, so values 0–9 run case 0 and 80–89 run case 8. Values whose tens digit has
     * no case (3, 5, 7) do nothing. Each slice appends the free heap to `heapLog` after a
     * `System.gc()`, giving a comma-separated memory trace.
     */
    public final void loadStage(int stage) {
        switch (stage / 10) {
            case 0:
                System.gc();
                this.heapLog = this.heapLog + Runtime.getRuntime().freeMemory() + ",";
                // The board renderer is created in the first slice because slices 8 and 9 and most
                // screens call into it.
                boardRenderer = new ChessCanvas2(this);
                System.gc();
                this.heapLog = this.heapLog + Runtime.getRuntime().freeMemory() + ",";
                rsrImages = new ResourceLoader("rsr", 12, 10);
                rsrImages.close();
                // `initImageCache` sizes the tile cache used by `drawTiledImage`, which the
                // scrolling toast needs.
                Draw.init();
                initImageCache();
                System.gc();
                this.heapLog = this.heapLog + Runtime.getRuntime().freeMemory() + ",";
                break;
            case 1:
                // Slice 1 passes the data read from the `dt` resource to `Board.loadBook` and
                // closes the loader right after.
                ResourceLoader loader = new ResourceLoader("dt", 0, 0);
                Board.loadBook(loader.read());
                loader.close();
                System.gc();
                this.heapLog = this.heapLog + Runtime.getRuntime().freeMemory() + ",";
                break;
            case 2:
                smlImages = new ResourceLoader("sml", 125, 125);
                smlImages.close();
                mpImages = new ResourceLoader("mp", 49, 49);
                mpImages.close();
                System.gc();
                this.heapLog = this.heapLog + Runtime.getRuntime().freeMemory() + ",";
                break;
            case 4:
                eeImages = new ResourceLoader("ee", 49, 49);
                eeImages.close();
                rlImages = new ResourceLoader("rl", 15, 15);
                rlImages.close();
                System.gc();
                this.heapLog = this.heapLog + Runtime.getRuntime().freeMemory() + ",";
                break;
            case 6:
                cvImages = new ResourceLoader("cv", 43, 43);
                cvImages.close();
                System.gc();
                this.heapLog = this.heapLog + Runtime.getRuntime().freeMemory() + ",";
                break;
            case 8:
                // Needs `boardRenderer` from slice 0, so the slices must run in rising order.
                ChessCanvas3.loadRecords();
                boardRenderer.loadSettings();
                // The shared buffer is built only once, from the saved bits of its four tips.
                if (ChessCanvas2.sharedBuffer == null) {
                    ChessCanvas2.sharedBuffer = new int[4];

                    for (int i = 0; i < 4; ++i) {
                        ChessCanvas2.sharedBuffer[i] = ChessCanvas3.getSaveBits(35329, i);
                    }
                }

                System.gc();
                this.heapLog = this.heapLog + Runtime.getRuntime().freeMemory() + ",";
                break;
            case 9:
                boardRenderer.setSelected();
                boardRenderer.loadFlag();
                break;
            case 10:
                try {
                    // One try block covers every constructor, so the first one that throws skips
                    // all assignments after it and leaves those fields null. The heap is logged
                    // either way.
                    soundA = new SoundPlayer("s_a");
                    soundC = new SoundPlayer("s_c");
                    soundB = new SoundPlayer("s_b");
                    soundD = new SoundPlayer("s_d");
                    soundE = new SoundPlayer("s_e");
                    soundF = new SoundPlayer("s_f");
                    soundJ = new SoundPlayer("s_j");
                    soundK = new SoundPlayer("s_k");
                    soundL = new SoundPlayer("s_l");
                    soundM = new SoundPlayer("s_m");
                    soundN = new SoundPlayer("s_n");
                    soundO = new SoundPlayer("s_o");
                    // The two effect clips are built here, between the named players;
                    // `loadSoundClips` catches its own errors.
                    loadSoundClips();
                    soundBoom = new SoundPlayer("boom");
                    soundHuiQi = new SoundPlayer("huiQi");
                    soundTuijian = new SoundPlayer("tuijian");
                    soundChange = new SoundPlayer("change");
                    soundG = new SoundPlayer("s_g");
                    soundH = new SoundPlayer("s_h");
                    soundI = new SoundPlayer("s_i");
                } catch (Exception e) {
                }

                System.gc();
                this.heapLog = this.heapLog + Runtime.getRuntime().freeMemory() + ",";
                break;
            case 11:
                // Payment and overlay are each created only once, so running slice 11 again keeps
                // the existing objects.
                if (payment == null) {
                    int mode = 3;
                    payment = new Launcher(this);
                    payment.start(STA.instance);
                    String feeProperty = STA.instance.getAppProperty("FeeMode");
                    // A missing property means false; otherwise the trimmed value must equal "1".
                    feeMode = feeProperty == null ? false : feeProperty.trim().equals("1");
                }

                if (overlay == null) {
                    overlay = new OverlayPanel(STA.instance, STA.display, STA.canvas, -6, -7, 240, 320, 29, 64, this);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Restarts the background music for the menu-like states listed, except while a purchase is in
     * progress. Every other state keeps whatever is playing.
     */
    public final void playPendingMusic() {
        switch (currentState) {
            case 0:
            case 2:
            case 3:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 16:
            case 19:
            case 30:
                if (!purchasing) {
                    ChessCanvas3.playMusic(soundA);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Releases the cached images of every shared loader, and of the other-games loader when it
     * exists, then requests a collection. `rsrImages`, `cvImages`, `eeImages`, `mpImages` and
     * `smlImages` must all exist (load slices 0, 2, 4 and 6 done), or this throws
     * NullPointerException.
     */
    public final void disposeImages() {
        rsrImages.release();
        cvImages.release();
        eeImages.release();
        mpImages.release();
        smlImages.release();
        if (moreGameImages != null) {
            moreGameImages.release();
        }

        System.gc();
    }

    /**
     * Applies a staged switch, doing nothing while `pendingState` is -1, so it can run every
     * frame. A full switch releases what the old state loaded, clears touch areas and the toast,
     * prepares the new state, tells the overlay and rebuilds touch areas.
     */
    public final void applyPendingState() {
        if (pendingState < 0) {
            return;
        }

        // The old state is saved before the new one replaces it, so the teardown switch and later
        // back keys see the screen being left.
        previousState = currentState;
        currentState = pendingState;
        // Clearing here means a request made while the new screen is being set up waits for the
        // next call instead of being lost.
        pendingState = -1;
        // With `pendingFullSwitch` false (set by `resumeGame`), the switch skips all teardown and setup.
        // It only frees images, clears the toast and resumes music, so the returning screen keeps
        // its cursor and page state.
        if (!pendingFullSwitch) {
            pendingFullSwitch = true;
            disposeImages();
            switch (currentState) {
                case 0:
                case 2:
                case 3:
                case 8:
                case 9:
                case 10:
                case 13:
                case 16:
                case 19:
                case 30:
                    hideToast();
                    ChessCanvas3.playMusic(soundA);
                    return;
                case 12:
                    hideToast();
                    boardRenderer.loadFlag();
                    ChessCanvas3.playMusic(soundA);
                    break;
                default:
                    break;
            }
            return;
        }

        // Full switch: the frame counters shared by the screens start again from 0.
        blinkFrame = 0;
        slideOffset = 0;
        // Teardown is keyed on the screen being left.
        switch (previousState) {
            case 0:
                disposeImages();
                // The splash sprite is released and dropped when leaving state 0.
                animSprite.release();
                animSprite = null;
                break;
            case 2:
                disposeImages();
                break;
            case 3:
                // Help pages are dropped on leaving state 3. Entering state 3 or 19 loads them
                // again.
                for (int i = 0; i < pageTotal; ++i) {
                    pages[i] = null;
                }

                pages = null;
                break;
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 17:
                disposeImages();
                break;
            case 13:
                boardRenderer.releasePuzzle();
                break;
            default:
                break;
        }

        // Touch areas are cleared before setup and rebuilt at the end, once `currentState` and the
        // screen fields are final.
        touchHandler.clear();
        hideToast();
        switch (currentState) {
            case 0:
            case 11:
                disposeImages();
                animStep = -2;
                animDirection = 0;
                animPhase = 0;
                nextAnimAt = Integer.MAX_VALUE;
                animTicks = 0;
                // The turn timer gets its threshold from `randomRange(30, 60)`; `animTicks` was
                // already reset above.
                nextAnimAt = ChessCanvas3.randomRange(30, 60);
                // Sprite frames come from `cvImages` entries 5..14 and the animation data from
                // entry 4. A read failure is only printed and leaves `animSprite` unchanged.
                Image[] images = new Image[10];

                for (int i = 0; i < 10; i++) {
                    images[i] = cvImages.getImage(i + 5);
                }

                try {
                    animSprite = SpriteAnimation.read(cvImages.open(4), images);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ChessCanvas3.playMusic(soundA);
                break;
            case 2:
                hotLoadFailed = false;
                // Entering the main menu ends any Bluetooth game: the puzzle is suspended, the
                // session disconnected and dropped, and the cursor and window reset to the first
                // entry.
                boardRenderer.suspendPuzzle();
                if (btSession != null) {
                    btSession.disconnect();
                    btSession = null;
                }

                ChessCanvas3.playMusic(soundA);
                disposeImages();
                boardRenderer.setSelected();
                boardRenderer.loadFlag();
                boardRenderer.bluetoothGame = false;
                selectedIndex = 0;
                scrollRow = 0;
                boardRenderer.state = 0;
                break;
            case 3:
                disposeImages();
                pageScroll = 0;
                pageIndex = 0;
                loadTexts();
                pageCount = pages[pageIndex].lineCount;
                ChessCanvas3.playMusic(soundA);
                break;
            case 6:
                ChessCanvas3.stopMusic();
                disposeImages();
                break;
            case 8:
                disposeImages();
                settingCursor = 0;
                // The level is derived back from the stored volume. `applySettingValue` sets the
                // volume to `80 * level / 3`, giving 26, 53 or 80, and adding 10 before `* 3 / 80`
                // maps these back exactly; for example (53 + 10) * 3 / 80 = 189 / 80 = 2.
                if (ChessCanvas3.volume == 0) {
                    soundLevel = 0;
                } else {
                    soundLevel = (ChessCanvas3.volume + 10) * 3 / 80;
                }

                this.loadSettingValue();
                ChessCanvas3.playMusic(soundA);
                break;
            case 9:
                // Unpaid players get the introduction toast again on each visit;
                // `drawFreeModeMenu` shows it only when arriving from the main menu.
                if (!paid) {
                    freeModeHint = true;
                }

                boardRenderer.updateEnabledFlags();
                disposeImages();
                settingCursor = 0;
                // Loads the value for row 0, since the cursor was just reset.
                this.restoreSettingValue();
                ChessCanvas3.playMusic(soundA);
                break;
            case 10:
                boardRenderer.setSelected();
                boardRenderer.updateEnabledFlags();
                if (!paid) {
                    introPending = true;
                }

                disposeImages();
                boardRenderer.loadData();
                ChessCanvas3.playMusic(soundA);
                break;
            case 12:
                boardRenderer.updateEnabledFlags();
                disposeImages();
                boardRenderer.loadProgress();
                ChessCanvas3.playMusic(soundA);
                break;
            case 13:
                if (!paid) {
                    boardRenderer.dirty2 = true;
                }

                boardRenderer.initPuzzle();
                ChessCanvas3.playMusic(soundA);
                break;
            case 15:
                boardRenderer.reset();
                ChessCanvas3.playMusic(soundA);
                break;
            case 16:
                if (!paid) {
                    btHintPending = true;
                }

                ChessCanvas3.setPaused(false);
                boardRenderer.bluetoothGame = true;
                btState = 0;
                disposeImages();
                // The side row starts at 0 when the board's `changed` flag is set, otherwise at 1.
                if (boardRenderer.changed) {
                    sideSetting = 0;
                } else {
                    sideSetting = 1;
                }

                settingCursor = 0;
                ChessCanvas3.playMusic(soundA);
                break;
            case 17:
                disposeImages();
                selectedIndex = 0;
                break;
            case 19:
                pageScroll = 0;
                pageIndex = 0;
                loadTexts();
                // The about screen reuses the loaded help text and shows only its last page.
                pageIndex = pages.length - 1;
                pageCount = pages[pageIndex].lineCount;
                ChessCanvas3.playMusic(soundA);
                break;
            case 30:
                ChessCanvas3.stopMusic();
                try {
                    moreGameImages = new ResourceLoader("moregame", 10, 10);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                moreGameImages.close();
                // The other-games page always opens on the first game.
                gameChoice = 1;
                break;
            // States 60000 and 60001 only stop the music here; `render` has no case for them.
            case 60000:
            case 60001:
                ChessCanvas3.stopMusic();
                break;
            default:
                break;
        }

        // The overlay learns each new state after the setup above.
        if (overlay != null) {
            overlay.handleAction(currentState);
        }

        touchHandler.rebuild();
    }

    /**
     * Reads `pageTotal` texts in sequence from `rsrImages` entry 12 into `pages`. A page whose
     * first line starts with the fixed version marker is replaced with a built about text, whose
     * '/' characters separate lines, wrapped at 225 px. On any exception the loader is closed and
     * the message printed; pages read before the failure stay filled and the rest stay null.
     */
    private void loadTexts() {
        try {
            pages = new TextLines[pageTotal];
            rsrImages.open(12);
            for (int i = 0; i < pageTotal; i++) {
                pages[i] = new TextLines(rsrImages.read());

                if (pages[i].getLine(0).startsWith("版本：V1.0")) {
                    // The extra contact line is appended only when `feeMode` is set.
                    pages[i].setSingleLine("极品象棋2011水墨风情/版本：V2.0.1//发行商：/示例软件2011//客服电话：/000-00000000" + (feeMode ? "//客服邮箱：/help@mail.example" : ""));
                    pages[i].wrapLines(225, '/');
                    // `pageCount` is set here as a side effect; callers set it again for the page
                    // they actually show.
                    pageCount = pages[i].lineCount;
                }
            }

            rsrImages.close();
        } catch (Exception e) {
            rsrImages.close();
            System.out.println(new StringBuffer().append("load txt err @:").append(e.getMessage()).toString());
        }

    }

    /**
     * Stages a full switch. Requesting state 5 paints the whole screen white at once, before the
     * switch is applied.
     */
    public static void requestState(int state) {
        if (state == 5) {
            ChessCanvas3.graphics.setColor(16777215);
            ChessCanvas3.graphics.fillRect(0, 0, 240, 320);
        }
        setPendingState(state, true);
    }

    /**
     * Stages a switch without applying it; a later call before `applyPendingState` overwrites both
     * the target and the full/light choice. Passing false makes the next switch light, so the
     * target screen keeps its cursor and page fields.
     */
    public static void setPendingState(int state, boolean fullSwitch) {
        pendingFullSwitch = fullSwitch;
        pendingState = state;
    }

    /**
     * Left soft-key label at (3, 298), anchored top-left, always outlined in black.
     */
    public static void drawLeftText(String text, int color, int outline) {
        drawOutlinedText(ChessCanvas3.graphics, text, 3, 298, 20, color, 0);
    }

    /**
     * Right soft-key label, anchored top-right at (237, 298) with the given outline colour.
     */
    public static void drawRightText(String text, int color, int outline) {
        drawOutlinedText(ChessCanvas3.graphics, text, 237, 298, 24, color, outline);
    }

    /**
     * Draws the text from (50, 160) in lines of `charsPerWidth(140)` characters, 30 px apart; text
     * that fits on one line goes through a single drawString. For example, with 10 characters per
     * line, a 25-character text draws 10, 10 and 5 characters on three lines.
     */
    private void drawWrappedText(Graphics g, String text, int x, int y, int width, int lineHeight) {
        if (text.length() <= charsPerWidth(140)) {
            g.drawString(text, 50, 160, 20);
            return;
        }
        for (int line = 0; line < text.length() / charsPerWidth(140) + 1; line++) {
            // The last line takes the remainder, which has zero characters when the length is an
            // exact multiple of the line length.
            if (line == text.length() / charsPerWidth(140)) {
                g.drawSubstring(text, line * charsPerWidth(140), text.length() - line * charsPerWidth(140), 50,
                        160 + line * 30, 20);
            } else {
                g.drawSubstring(text, line * charsPerWidth(140), charsPerWidth(140), 50, 160 + line * 30, 20);
            }
        }
    }

    /**
     * Number of characters as wide as one CJK glyph that fit in `width` pixels, by integer
     * division; for a 14 px glyph, 140 gives 10.
     */
    private static int charsPerWidth(int width) {
        return width / ChessCanvas3.font.charWidth('哈');
    }

    /**
     * Sets the initial menu, toast and setting defaults, stores the display, and builds the touch
     * handler last, passing this canvas. `currentState` stays -1 until a staged state is applied.
     */
    public ChessCanvas(ChessCanvas3 display) {
        String[] helpTitles = {"游戏简介", "操作指引", "行棋规则", "自由模式", "段位认证", "残局模式"};
        Calendar.getInstance();
        this.valueTicks = 0;
        this.introPending = true;
        String[] settingNames = {"移动提示", "游戏特效", "音量", "棋盘", "复位游戏"};
        String[] boardNames = {"苍龙", "秋风", "荷塘", "经典", "随机"};
        String[] optionNames = {"玩家执子", "难度选择", "先走让子"};
        String[] optionValues = {"红先", "黑后", "随机", "初级", "中级", "高级", "特级", "是", "否", "让九子"};
        this.freeModeHint = true;
        this.bobOffset = 0;
        this.bobStep = 1;
        String[] systemNames = {"设置", "帮助", "关于", "退出"};
        this.glowFrame = 0;
        String[] menuNames = {"自由模式", "段位认证", "残局模式", "蓝牙对战", "系统设置", "游戏帮助", "关于游戏", "退出游戏",
                "QQ游戏中心", "QQ社区", "积分榜单"};
        this.glowTicks = 0;
        this.highlightAnim = 26;
        int[] tipColors = new int[]{15855318, 16775624, 15719332, 15855318};
        this.dialogShown = false;
        this.dialogChoice = 0;
        this.dialogText = "";
        this.toastAge = 0;
        this.toastText = "";
        this.toastTimeout = 10;
        this.toastSticky = false;
        this.toastOffset = 0;
        this.queueIndex = 0;
        this.toastQueue = null;
        this.scrollX = 0;
        this.scrollingText = false;
        this.soundLevel = 1;
        this.boardStyleSetting = 0;
        this.sideSetting = 0;
        this.levelSetting = 0;
        this.handicapSetting = 1;
        this.slotValues = new int[3];
        this.btHintPending = true;
        this.bannerX = 206;
        this.openedFromExit = false;
        this.gameChoice = 1;
        this.gameTaglines = new String[][]{{"明星面对面！", "火拼拖拉机！", "想做明星就来吧！"},
                {"是男人就别蜗居", "是男人就给她建", "大楼、筑爱巢！"},
                {"明星面对面火拼", "斗地主！上手一", "试你也是明星！"}};
        this.frameLeft = 0;
        this.frameTop = 0;
        this.frameRight = 0;
        this.frameBottom = 0;
        this.trailStepX = 0;
        this.trailStepY = 0;
        this.display = display;
        currentState = -1;
        this.touchHandler = new MenuScreen(this);
    }

    /**
     * Draws one frame and also handles the key or touch event stored in
     * `ChessCanvas3.frameEvent`. Handlers write `ChessCanvas3.NONE` back to mark the event as used, so
     * later code in the same frame ignores it.
     */
    public final void render(Graphics g) {
        // While the overlay popup is visible it is the only thing drawn: no screen, touch
        // processing, toast, dialog or purchase screen runs, and this method does not look at the
        // frame's event.
        if (overlay != null && overlay.popupVisible) {
            overlay.drawPopup(g);

        } else {
            switch (currentState) {
                case 0:
                case 11:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);

                    // Any event leaves the splash for the main menu. The switch is only staged, so
                    // this frame still draws the splash.
                    if (ChessCanvas3.frameEvent != ChessCanvas3.NONE) {
                        requestState(2);
                    }

                    this.drawFrame(g);

                    // Splash sprite cycle, traced from the start: animation 0 moves left 2 px per
                    // frame; once x < 47 (x − 27 < 20) it plays 1, then 2 while moving right, then
                    // loops 3 moving right; once x > 146 (x + 54 > 200) it plays 4 and returns to
                    // 0 moving left. Each change waits for `isFrameStart()`.
                    this.spriteX += this.animStep;
                    ++this.animTicks;
                    // Random turn: once `animTicks` passes `nextAnimAt` in animation 0 or 4 at a
                    // frame start, the sprite starts animation 1 with transform 0 or 3 according
                    // to `animPhase`, flips `animPhase`, stops, and draws a new threshold from
                    // `randomRange(20, 60)`.
                    if (this.nextAnimAt < this.animTicks && (this.animSprite.getAnimIndex() == 0 || this.animSprite.getAnimIndex() == 4) && this.animSprite.isFrameStart()) {
                        this.animTicks = 0;
                        this.nextAnimAt = ChessCanvas3.randomRange(20, 60);
                        this.animSprite.setAnim(1);
                        this.animSprite.setTransform(this.animPhase == 0 ? 0 : 3);
                        this.animPhase = this.animPhase == 0 ? 1 : 0;
                        this.animStep = 0;
                    }

                    if ((this.spriteX - this.spriteWidth / 2) < 20 && this.animSprite.getAnimIndex() == 0 && this.animSprite.isFrameStart()) {
                        this.animSprite.setAnim(1);
                        this.animSprite.setTransform(0);
                        this.animPhase = 1;
                        this.animTicks = 0;
                        this.animStep = 0;
                    }

                    if ((this.spriteX + this.spriteWidth) > 200 && this.animSprite.getAnimIndex() == 3 && this.animSprite.isFrameStart()) {
                        this.animSprite.setAnim(4);
                        this.animPhase = 0;
                        this.animTicks = 0;
                        this.animStep = 0;
                    }

                    this.animSprite.advance();
                    // Transitions after a frame start: 2 or 5 continue in 3 or 0 by direction, 1
                    // continues in 2, and 4 continues in 0. Each sets the step sign from
                    // `animPhase`.
                    if (this.animSprite.isFrameStart() && (this.animSprite.getAnimIndex() == 2 || this.animSprite.getAnimIndex() == 5)) {
                        this.animSprite.setAnim(this.animPhase == 1 ? 3 : 0);
                        this.animStep = this.animPhase == 1 ? 2 : -2;
                    }

                    if (this.animSprite.isFrameStart() && this.animSprite.getAnimIndex() == 1) {
                        this.animSprite.setAnim(2);
                        this.animStep = this.animPhase == 1 ? 2 : -2;
                    }

                    if (this.animSprite.isFrameStart() && this.animSprite.getAnimIndex() == 4) {
                        this.animSprite.setAnim(0);
                        this.animStep = this.animPhase == 1 ? 2 : -2;
                    }

                    this.animSprite.draw(g, this.spriteX, this.spriteY);
                    // Incrementing and masking in one expression keeps the counter in 0..7.
                    if (((blinkFrame = ++blinkFrame & 7) & 7) < 4) {
                        cvImages.getImage(17);
                        ChessCanvas3.graphics.drawImage(cvImages.image, 120, 280, 17);
                    }
                    break;
                case 2:
                    this.drawScrollingMenu(g);
                    if (this.overlay != null) {
                        this.overlay.drawMarquee("强烈推荐进入[残局模式]与其他玩家联网挑战", 0, 0, 240, 30);
                    }
                    break;
                case 3:
                    this.drawHelpPages(g);
                    break;
                case 6:
                    // Game screen: the board advances its state, its animation and its input
                    // before it draws, in that order.
                    boardRenderer.processState();
                    boardRenderer.onAnimationStep();
                    boardRenderer.handleKey();
                    boardRenderer.render(g);
                    break;
                case 8:
                    this.drawSettingsMenu(g);
                    break;
                case 9:
                    this.drawFreeModeMenu(g);
                    break;
                case 10:
                    boardRenderer.drawMain(g);
                    boardRenderer.drawOptions(g);
                    if (this.introPending) {
                        // Shown only on arrival from the main menu while unpaid. The flag clears
                        // either way, so the toast appears at most once per entry.
                        if (!paid && previousState == 2) {
                            this.showToastTimed("欢迎来到“段位认证”，段位认证难度可以微调，独特的称号系统使您在稳步提升棋艺的同时可以清楚的体验到自己的进步。", -1);
                        }

                        this.introPending = false;
                    }
                    break;
                case 12:
                    boardRenderer.paintChapters(g);
                    break;
                case 13:
                    boardRenderer.paintScreen(g);
                    break;
                case 14:
                    boardRenderer.drawItems(g);
                    break;
                case 15:
                    boardRenderer.drawList(g);
                    break;
                case 16:
                    // While a toast is up, the next event only dismisses it, and the rest of this
                    // frame's Bluetooth screen is skipped.
                    if (ChessCanvas3.frameEvent != ChessCanvas3.NONE && this.toastShown) {
                        this.hideToast();
                        break;
                    }
                    drawBackground(g);
                    drawLeftCorner(g);
                    drawRightCorner(g);
                    g.setColor(0);
                    switch (btState) {
                        case 0:
                            // The introduction toast takes this frame in place of the role
                            // screen's input and drawing, and clears its flag.
                            if (this.btHintPending && previousState == 2 && !paid) {
                                this.showToastTimed("蓝牙模式可以让您和好友展开激烈的对战，感受真人对弈的爽快感觉。", -1);
                                this.btHintPending = false;
                                break;
                            }
                            // Touch events 4096 and 4097 address the server and client rows. The
                            // first touch highlights a row, and a second touch on the highlighted
                            // row confirms it like the fire key.
                            if (ChessCanvas3.frameEvent == 4096 || ChessCanvas3.frameEvent == 4097) {
                                if (btRoleCursor == ChessCanvas3.frameEvent - 4096) {
                                    // Unpaid players confirming a role are sent to the purchase
                                    // screen (board state 101) with `payType` 1, and the event is
                                    // consumed.
                                    if (!paid && !purchasing) {
                                        payType = 1;
                                        boardRenderer.requestState(101);
                                        ChessCanvas3.frameEvent = ChessCanvas3.NONE;
                                    } else {
                                        // The server (row 0) creates a session and moves to
                                        // sub-state 1 to choose game settings, starting the
                                        // session from there. The client (row 1) creates and
                                        // starts its session at once and ends up in sub-state 6.
                                        if (btRoleCursor == 0) {
                                            btState = 1;
                                            btSession = new BluetoothConnector(-1, this, 0);
                                            boardRenderer.btPeer.isServer = true;
                                        } else {
                                            btState = 5;
                                            btSession = new BluetoothConnector(-2, this, 1);
                                            btState = 6;
                                            btSession.start();
                                            boardRenderer.btPeer.isServer = false;
                                        }

                                        // `btRole` records the chosen role (1 = server, 2 =
                                        // client). State 6 uses it once the session reports status
                                        // 1.
                                        btRole = btRoleCursor + 1;
                                    }
                                } else {
                                    btRoleCursor = ChessCanvas3.frameEvent - 4096;
                                }
                            }

                            // Keys are ignored while a purchase is in progress.
                            if (!purchasing) {
                                switch (ChessCanvas3.frameEvent) {
                                    case -7:
                                        playSound("press");
                                        requestState(2);
                                        break;
                                    case -6:
                                    case -5:
                                        playSound("press");
                                        if (!paid && !purchasing) {
                                            payType = 1;
                                            boardRenderer.requestState(101);
                                            ChessCanvas3.frameEvent = ChessCanvas3.NONE;
                                            break;
                                        }
                                        if (btRoleCursor == 0) {
                                            btState = 1;
                                            btSession = new BluetoothConnector(-1, this, 0);
                                            boardRenderer.btPeer.isServer = true;
                                        } else {
                                            btState = 5;
                                            btSession = new BluetoothConnector(-2, this, 1);
                                            btState = 6;
                                            btSession.start();
                                            boardRenderer.btPeer.isServer = false;
                                        }

                                        btRole = btRoleCursor + 1;
                                        break;
                                    case -2:
                                    case 56:
                                        btRoleCursor = 1;
                                        playSound("move");
                                        break;
                                    case -1:
                                    case 50:
                                        btRoleCursor = 0;
                                        playSound("move");
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Role images are drawn at y 106 and 213, with the cursor arrow at the
                            // y of the highlighted one.
                            g.drawImage(smlImages.getImage(72), 120, 106, 3);
                            g.drawImage(smlImages.getImage(35), 120, 213, 3);
                            tmpImage = smlImages.getImage(7);
                            ChessCanvas3.drawSpriteMirrored(smlImages.image, 60, btRoleCursor == 0 ? 106 : 213, 10);
                            break;
                        case 1:
                            drawBluetoothMenu(g);
                            break;
                        case 4:
                            // Number picker: right and left cycle `btCursor` through 1..13 with
                            // wraparound (14 becomes 1, 0 becomes 13). Confirm moves on to the
                            // waiting sub-state, and back returns to state 16.
                            switch (ChessCanvas3.frameEvent) {
                                case -7:
                                    playSound("press");
                                    requestState(16);
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    playSound("press");
                                    ChessCanvas3.frameEvent = ChessCanvas3.NONE;
                                    btState = 5;
                                    break;
                                case -4:
                                case 54:
                                    playSound("move");
                                    ++btCursor;
                                    if (btCursor == 14) {
                                        btCursor = 1;
                                    }
                                    break;
                                case -3:
                                case 52:
                                    --btCursor;
                                    if (btCursor == 0) {
                                        btCursor = 13;
                                    }
                                    playSound("move");
                                    break;
                                default:
                                    break;
                            }

                            boardRenderer.drawButton(120, 160, btCursor, true);
                            break;
                        case 5:
                            // Once a message has arrived, the game page opens (state 6) and status
                            // 2 is sent to the peer, twice.
                            if (this.messageReceived) {
                                this.showPage(0);
                                boardRenderer.btPeer.sendStatus(2);
                                boardRenderer.btPeer.sendStatus(2);
                            }
                            g.drawString("等待开始", 120, 160, 17);
                            break;
                        case 6:
                            BluetoothConnector session;
                            // A non-negative `connectState` is a status the session posted. It is
                            // moved into `status` once and cleared to -1, and the old value is
                            // kept in `previousStatus`; status 0 also resets the session.
                            if ((session = btSession).connectState >= 0) {
                                session.previousStatus = session.status;
                                session.status = session.connectState;
                                session.connectState = -1;
                                switch (session.status) {
                                    case 0:
                                        session.reset();
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // For each status, the session's listener is asked to draw a progress
                            // screen. Status 0 shows ready text and starts the session on -6,
                            // status 2 disconnects on -7, status 3 disconnects on -6, and status 4
                            // shows the device list with a title chosen from the search phase and
                            // the device count.
                            switch ((session = btSession).status) {
                                case 0:
                                    session.listener.onMessage(session.mode == -1 ? "服务器就绪" : "客户端就绪");
                                    switch (ChessCanvas3.frameEvent) {
                                        case -6:
                                            session.start();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    session.listener.onMessage(session.statusText);
                                    break;
                                case 2:
                                    session.listener.onMessage(session.statusText);
                                    switch (ChessCanvas3.frameEvent) {
                                        case -7:
                                            session.disconnect();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    session.listener.onMessage(session.statusText);
                                    switch (ChessCanvas3.frameEvent) {
                                        case -6:
                                            session.disconnect();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 4:
                                    String title;
                                    if (session.phase == 1) {
                                        title = "正在搜索设备";
                                    } else if (session.devices.size() == 0) {
                                        title = "没有发现蓝牙设备";
                                    } else {
                                        title = "设备列表";
                                    }

                                    if (session.phase == 0) {
                                        session.devices.size();
                                    }

                                    session.listener.onServices(title, session.deviceNames, session.selectedIndex);
                                    // Once service URLs are known, the listener's ready screen is
                                    // drawn, and the session then takes the frame's keys.
                                    if (session.serviceUrls != null && session.serviceUrls.length > 0) {
                                        session.listener.onReady();
                                    }

                                    session.handleKey();
                                    break;
                                default:
                                    break;
                            }

                            // Status 1 has a server send its game setup; then the server and the
                            // client both wait at the waiting screen (state 5) for the peer.
                            if (btSession.status == 1) {
                                switch (btRole) {
                                    case 1:
                                        boardRenderer.btPeer.sendStatus(2);
                                        btState = 5;
                                        break;
                                    case 2:
                                        btState = 5;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 17:
                    drawSystemMenu(g);
                    // System menu plus an icon in the bottom-right corner, placed using the size
                    // of smlImages 10.
                    boardRenderer.drawIcon(240 - smlImages.getImage(10).getWidth(), 320 - smlImages.getImage(10).getHeight());
                    break;
                case 18:
                    drawBackground(g);
                    drawLeftCorner(ChessCanvas3.graphics);
                    drawRightCorner(ChessCanvas3.graphics);
                    // Difficulty slider: title smlImages 43 and track smlImages 97, both centred.
                    // `sliderWidth` keeps the track width for the arrows drawn at the end.
                    tmpImage = smlImages.getImage(43);
                    g.drawImage(tmpImage, 120, 22, 3);
                    tmpImage = smlImages.getImage(97);
                    g.drawImage(tmpImage, 120, 160, 3);
                    int sliderWidth = tmpImage.getWidth();
                    // The slider moves with held keys (`heldKey`), 5 px per frame. It is then
                    // kept within 10 px of each end of the track image.
                    switch (ChessCanvas3.heldKey) {
                        case -4:
                        case 54:
                            sliderX += 5;
                            break;
                        case -3:
                        case 52:
                            sliderX -= 5;
                            break;
                        default:
                            break;
                    }
                    // Any confirm or back key returns to the screen that opened the slider.
                    switch (ChessCanvas3.frameEvent) {
                        case -7:
                        case -6:
                        case -5:
                        case 53:
                            requestState(previousState);
                            break;
                        default:
                            break;
                    }
                    if (sliderX < 120 - tmpImage.getWidth() / 2 + 10) {
                        sliderX = 120 - tmpImage.getWidth() / 2 + 10;
                    }
                    if (sliderX > 120 + tmpImage.getWidth() / 2 - 10) {
                        sliderX = 120 + tmpImage.getWidth() / 2 - 10;
                    }
                    // Track end caps, then the level image for `boardRenderer.levelIndex`
                    // (smlImages 92 onward), then the knob at `sliderX`.
                    g.drawImage(smlImages.getImage(96), 120 - tmpImage.getWidth() / 2 + 10, 160, 10);
                    g.drawImage(smlImages.getImage(96), 120 + tmpImage.getWidth() / 2 - 13, 160, 6);
                    g.drawImage(smlImages.getImage(92 + boardRenderer.levelIndex), 120, 130, 33);
                    g.drawImage(smlImages.getImage(98), sliderX, 160, 3);
                    drawBlinkArrow(g, 120 - sliderWidth / 2 - 20, 120 + sliderWidth / 2 + 10, 150, 20, 20);
                    break;
                case 19:
                    drawAboutPage(g);
                    break;
                case 20:
                    drawBackground(g);
                    drawLeftCorner(g);
                    drawRightCorner(g);
                    cvImages.getImage(18);
                    // Draws row 4 of an 11-row title strip from the left half of cvImages 18.
                    // `getHeight() / 11 << 2` is (height / 11) * 4, since division binds before
                    // the shift.
                    drawClippedImage(g, cvImages.image, 120, 15, 0, cvImages.image.getHeight() / 11 << 2, cvImages.image.getWidth() >> 1, cvImages.image.getHeight() / 11, 17);
                    break;
                case 30:
                    ChessCanvas3.fillScreen(0);
                    // Top and bottom bars
                    g.setColor(0x666666);
                    g.fillRect(0, 0, 240, 22);
                    g.fillRect(0, 298, 240, 22);
                    g.setColor(3355443);
                    g.fillRect(1, 1, 238, 20);
                    g.fillRect(1, 299, 238, 20);

                    // The banner is clipped to its own height. It re-enters from x 240 once its
                    // right edge has passed x 0.
                    Image banner = moreGameImages.getImage(9);
                    g.setClip(0, 5, 240, banner.getHeight());
                    g.setColor(16777215);
                    g.drawImage(banner, bannerX, 5, 20);
                    bannerX -= 2;

                    if (bannerX < (-banner.getWidth())) bannerX = 240;
                    g.setClip(0, 0, 240, 320);

                    // The header image halves alternate: `headerFrame` runs 1..4 for the top half
                    // and 5..11 for the bottom half before resetting, so each cycle shows 4 frames
                    // of the top half and 7 of the bottom.
                    headerFrame++;
                    banner = moreGameImages.getImage(2);
                    if (headerFrame < 5) {
                        g.drawRegion(banner,
                                0, 0,
                                banner.getWidth(), banner.getHeight() / 2,
                                0, 4, 316, 36);
                    } else {
                        g.drawRegion(banner,
                                0, banner.getHeight() / 2,
                                banner.getWidth(), banner.getHeight() / 2,
                                0, 4, 316, 36);
                    }

                    if (headerFrame > 10) {
                        headerFrame = 0;
                    }

                    banner = moreGameImages.getImage(7);
                    // Soft-key image: the left half normally, the right half when the page was
                    // opened from the exit entry.
                    g.drawRegion(banner, openedFromExit ? banner.getWidth() / 2 : 0, 0, banner.getWidth() / 2, banner.getHeight(), 0, 236, 316, 40);
                    drawEdgedText(gameTitles[gameChoice - 1], 120, 37, 17, 16777215, 16711680);
                    Image preview;
                    g.drawImage(preview = moreGameImages.getImage(4 + gameChoice - 1), 120, 70, 17);
                    g.setColor(0);
                    // Mosaic reveal of the preview image
                    for (int col = 0; col < 11; col++) {
                        for (int row = 0; row < 7; row++) {
                            // Each 16 px cell of the preview is covered by a centred black square
                            // of side `col + row + 19 - slideOffset`, capped at 16, and negative
                            // sizes are skipped. With `slideOffset` rising 2 per frame, cell (0,
                            // 0) starts shrinking at offset 4 and is gone by 20, and cell (10, 6)
                            // at 20 and by 36, so the picture uncovers from the top-left.
                            if (((col + row + 16 - slideOffset + 3) >= 0) && ((col + row + 16 - slideOffset + 3) >= 0)) {
                                int cellWidth = col + row + 16 - slideOffset + 3;
                                int cellHeight = col + row + 16 - slideOffset + 3;
                                if (cellWidth > 16) {
                                    cellWidth = 16;
                                }

                                if (cellHeight > 16) {
                                    cellHeight = 16;
                                }

                                g.fillRect(
                                        (240 - preview.getWidth()) / 2 + (col << 4) + ((16 - cellWidth) >> 1),
                                        70 + (row << 4) + ((16 - cellHeight) >> 1),
                                        cellWidth,
                                        cellHeight);
                            }
                        }
                    }

                    slideOffset += 2;
                    // The trail and box are set up on the first frame only, with every point at
                    // the box's top-left corner and the head stepping down.
                    if (trailPoints == null) {
                        trailPoints = new int[16][2];
                        trailStepX = 0;
                        trailStepY = 2;
                        frameLeft = (240 - preview.getWidth()) / 2 - 3;
                        frameTop = 67;
                        frameRight = (240 + preview.getWidth()) / 2;
                        frameBottom = 70 + preview.getHeight();
                        for (int i = 0; i < trailPoints.length; i++) {
                            trailPoints[i][0] = (240 - preview.getWidth()) / 2 - 3;
                            trailPoints[i][1] = 67;
                        }
                    }
                    // Trail running around the preview frame
                    for (int step = 0; step < 3; step++) {
                        if (trailPoints[0][0] < frameLeft + 2
                                && trailPoints[0][1] < frameTop + 10) {
                            trailStepX = 0;
                            trailStepY = 2;
                        }
                        else if (trailPoints[0][1] <= frameTop
                                && trailPoints[0][0] < frameRight + 10) {
                            trailStepX = -2;
                            trailStepY = 0;
                        }
                        if (trailPoints[0][0] >= frameRight
                                && trailPoints[0][1] > frameBottom - 10) {
                            trailStepX = 0;
                            trailStepY = -2;
                        }
                        else if (trailPoints[0][1] >= frameBottom
                                && trailPoints[0][0] > frameLeft - 10) {
                            trailStepX = 2;
                            trailStepY = 0;
                        }

                        trailPoints[0][0] += trailStepX;
                        trailPoints[0][1] += trailStepY;

                        // On each step every point takes its predecessor's place, so the 16 points
                        // follow the head.
                        for (int i = trailPoints.length - 1; i > 0; i--) {
                            trailPoints[i][0] = trailPoints[i - 1][0];
                            trailPoints[i][1] = trailPoints[i - 1][1];
                        }

                        // Completed sides are drawn solid from the tail's position. With the tail
                        // on the left side, the left side is drawn down to it; on the bottom, the
                        // whole left side plus the bottom up to it; on the right, also the right
                        // side below it; on the top, all four sides with the top from its x.
                        int tail = trailPoints.length - 1;

                        if (trailPoints[tail][0] == frameLeft) {
                            g.setColor(0xFF6633);
                            g.fillRect(frameLeft, frameTop, 2,
                                    trailPoints[tail][1] - frameTop);
                        } else if (trailPoints[tail][1] == frameBottom + 1) {
                            g.setColor(0xFF6633);
                            g.fillRect(frameLeft, frameTop, 2,
                                    frameBottom + 1 - frameTop);
                            g.fillRect(frameLeft, frameBottom + 1,
                                    trailPoints[tail][0] - frameLeft, 2);
                        } else if (trailPoints[tail][0] == frameRight + 1) {
                            g.setColor(0xFF6633);
                            g.fillRect(frameLeft, frameTop, 2,
                                    frameBottom + 1 - frameTop);
                            g.fillRect(frameLeft, frameBottom + 1,
                                    frameRight + 3 - frameLeft, 2);
                            g.fillRect(frameRight + 1, trailPoints[tail][1], 2,
                                    frameBottom + 1 - trailPoints[tail][1]);
                        } else if (trailPoints[tail][1] == frameTop) {
                            g.setColor(0xFF6633);
                            g.fillRect(frameLeft, frameTop, 2,
                                    frameBottom + 1 - frameTop);
                            g.fillRect(frameLeft, frameBottom + 1,
                                    frameRight + 3 - frameLeft, 2);
                            g.fillRect(frameRight + 1, frameTop, 2,
                                    frameBottom + 1 - frameTop);
                            g.fillRect(trailPoints[tail][0], frameTop,
                                    frameRight + 3 - trailPoints[tail][0], 2);
                        }
                        // Point colours brighten towards the head: point i gets `(16 - i) / 2 *
                        // 0x1300` added, so the head gets 8 × 0x1300 and the tail nothing.
                        for (int i = 0; i < trailPoints.length; i++) {
                            g.setColor(0xFF6633 + (trailPoints.length - i) / 2 * 0x1300);
                            g.fillRect(trailPoints[i][0], trailPoints[i][1], 2, 2);
                        }

                        // While the head covers the last stretch of the top edge (x from frameLeft
                        // + 2 to frameLeft + 20), a white double frame flashes around the preview.
                        if (trailPoints[0][0] >= frameLeft + 2
                                && trailPoints[0][0] <= frameLeft + 20
                                && trailPoints[0][1] < frameTop + 10) {
                            g.setColor(16777215);
                            g.drawRect((240 - preview.getWidth()) / 2 - 2, 68, preview.getWidth() + 1 + 2,
                                    preview.getHeight() + 1 + 2);
                            g.drawRect((240 - preview.getWidth()) / 2 - 3, 67, preview.getWidth() + 5,
                                    preview.getHeight() + 5);
                        }
                        // Reaching frameLeft + 2 near the top ends a lap: the next game is shown
                        // and its mosaic restarts, so the games rotate once per lap without input.
                        if (trailPoints[0][0] == frameLeft + 2
                                && trailPoints[0][1] < frameTop + 10) {
                            gameChoice = gameChoice == 3 ? 1 : gameChoice + 1;
                            slideOffset = 0;
                        }

                    }
                    // Page indicator: three 17 px boxes, 18 px apart, on a white strip at the
                    // box's bottom-left. The current game's box is red with marker image 8 above
                    // it, and each box is labelled with its 4×5 digit glyph from image 3.
                    g.setColor(16777215);
                    g.fillRect(frameLeft + 2, frameBottom - 10, 56, 10);

                    Image digits = moreGameImages.getImage(3);
                    for (int i = 0; i < 3; i++) {
                        if (gameChoice - 1 == i) {
                            g.setColor(0xff0000);
                        } else {
                            g.setColor(3355443);
                        }
                        g.fillRect(frameLeft + 2 + i * 18 + 2, frameBottom - 9, 17, 8);
                        if (gameChoice - 1 == i) {
                            g.drawImage(moreGameImages.getImage(8),
                                    frameLeft + 2 + i * 18 + 8, frameBottom - 9,
                                    36);
                        }
                        drawClippedImage(g, digits,
                                frameLeft + 2 + i * 18 + 8,
                                frameBottom - 7,
                                i * 4, 0, 4, 5, 20);
                    }
                    g.setColor(16777215);
                    g.drawRect((240 - preview.getWidth()) / 2 - 1, 69, preview.getWidth() + 1, preview.getHeight() + 1);
                    g.drawRect((240 - preview.getWidth()) / 2 - 4, 66, preview.getWidth() + 7, preview.getHeight() + 7);
                    int leftX = (240 - preview.getWidth()) / 2 - 20;
                    int rightX = (240 + preview.getWidth()) / 2 + 20;
                    int arrowY = 70 + preview.getHeight() / 2;

                    Image arrow;
                    // Arrows either side of the preview bounce outward by `bobOffset`; here the
                    // step reverses at 5 and at 0.
                    g.drawImage(arrow = moreGameImages.getImage(0), leftX - bobOffset, arrowY, 6);
                    g.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(),
                            3, rightX + bobOffset, arrowY, 10);

                    bobOffset += bobStep;
                    if (bobOffset >= 5 || bobOffset <= 0) bobStep = -bobStep;

                    // Three tagline rows, 23 px apart, starting 15 px below the preview.
                    int lineY = 70 + moreGameImages.getImage(4).getHeight() + 15;
                    for (int line = 0; line < 3; line++) {
                        drawEdgedText(gameTaglines[gameChoice - 1][line], 120, lineY, 17, 16777215, 0x6699);
                        lineY += 18 + 5;
                    }
                    switch (ChessCanvas3.frameEvent) {
                        case -7:
                            // `openedFromExit` is set when this screen was opened from the menu's
                            // exit entry, so back exits the app from here.
                            if (openedFromExit) {
                                STA.instance.notifyDestroyed();
                            } else {
                                requestState(2);
                                moreGameImages.release();
                            }
                            break;
                        // Both confirm keys open the link stored in the app property `Tj<n>Url`,
                        // where n is `gameChoice`.
                        case -6:
                            STA.launchUrl(
                                    STA.instance.getAppProperty(new StringBuffer().append("Tj").append(gameChoice).append("Url").toString()));
                            break;
                        case -5:
                        case 53:
                            STA.launchUrl(
                                    STA.instance.getAppProperty(new StringBuffer().append("Tj").append(gameChoice).append("Url").toString()));
                            break;
                        case -4:
                        case 54:
                        case -2:
                        case 56:
                            gameChoice = gameChoice == 3 ? 1 : gameChoice + 1;
                            // Changing games by key restarts the trail at the top-left corner.
                            // This also resets `gameChoice` to its 1..3 wrap.
                            trailPoints[0][0] = (240 - preview.getWidth()) / 2 - 3;
                            trailPoints[0][1] = frameTop;
                            trailStepX = 0;
                            trailStepY = 2;
                            slideOffset = 0;
                            break;
                        case -3:
                        case 52:
                        case -1:
                        case 50:
                            // Left and up step back with wraparound from 1 to 3, and restart the
                            // trail in the same way as the forward keys.
                            gameChoice = gameChoice == 1 ? 3 : gameChoice - 1;
                            trailPoints[0][0] = (240 - preview.getWidth()) / 2 - 3;
                            trailPoints[0][1] = frameTop;
                            trailStepX = 0;
                            trailStepY = 2;
                            slideOffset = 0;
                            break;
                        default:
                            break;
                    }
                    break;

                // Bluetooth error notice. Any confirm or back key resets the role screen and
                // returns to state 16.
                case 99:
                    drawBackground(g);
                    drawLeftCorner(g);
                    drawRightCorner(g);
                    drawWrappedText(g, "请确认已开启蓝牙功能后重新连接！", 50, 160, 140, 30);

                    switch (ChessCanvas3.frameEvent) {
                        case -7:
                        case -6:
                        case -5:
                        case 53:
                            btState = 0;
                            requestState(16);
                            ChessCanvas3.frameEvent = ChessCanvas3.NONE;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            // Touch processing runs after the screen, whatever the state.
            touchHandler.process();
            // While queued texts scroll, any event advances the queue and is consumed; after the
            // last text the queue stops.
            if (scrollingText && ChessCanvas3.frameEvent != ChessCanvas3.NONE) {
                scrollX = 120;
                if (queueIndex < toastQueue.length - 1) {
                    queueIndex++;
                    queueToast(toastQueue[queueIndex]);
                } else {
                    scrollingText = false;
                }
                ChessCanvas3.frameEvent = ChessCanvas3.NONE;
            }

            // For as long as it runs, the scrolling text replaces the overlay's rank screen, the
            // dialog and the toast.
            if (scrollingText) {
                drawScrollingToast(g);
            } else {
                if (overlay != null) {
                    overlay.drawRankScreen(currentState, g);
                }

                if (this.dialogShown) {
                    // Left and right toggle between yes (0) and no (1); message-only dialogs (-1)
                    // ignore them. Confirmation is handled by each screen, which has already run
                    // this frame.
                    switch (ChessCanvas3.frameEvent) {
                        case -4:
                        case -3:
                        case 52:
                        case 54:
                            if (this.dialogChoice >= 0) {
                                playSound("move");
                                this.dialogChoice = this.dialogChoice == 0 ? 1 : 0;
                            }
                            break;
                        default:
                            break;
                    }

                    drawDimBacking();
                    g.setColor(16181684);
                    // The text moves up 21 px when buttons are shown below it.
                    ChessCanvas2
                            .drawShadowText(g, this.dialogText, 120, 160 - (this.dialogChoice >= 0 ? 21 : 0), 17,
                                    0xFFFFFF, 2039583);
                    // The highlighted button is drawn yellow: with choice 0 the yes label is
                    // yellow, with choice 1 the no label.
                    if (this.dialogChoice >= 0) {
                        if (this.dialogChoice == 1) {
                            ChessCanvas2.drawShadowText(g, "是", 85, 166, 17, 0xFFFFFF, 0);
                            ChessCanvas2.drawShadowText(g, "否", 155, 166, 17, 0xFFFF00, 0);
                        } else {
                            ChessCanvas2.drawShadowText(g, "是", 85, 166, 17, 0xFFFF00, 0);
                            ChessCanvas2.drawShadowText(g, "否", 155, 166, 17, 0xFFFFFF, 0);
                        }
                    }
                }

                this.drawToastBox(g);
            }

            // Purchase-related board states run over any screen except the game. Processing is
            // keyed on `boardRenderer.selected` being 101..106, 31 or 32; animation, input and
            // drawing are keyed on `purchasing` and on `boardRenderer.state` being in the same
            // set.
            if (boardRenderer != null) {
                if (currentState != 6 && (boardRenderer.selected >= 101 && boardRenderer.selected <= 106 || boardRenderer.selected == 31 || boardRenderer.selected == 32)) {
                    boardRenderer.processState();
                }

                if (purchasing && currentState != 6 && (boardRenderer.state >= 101 && boardRenderer.state <= 106 || boardRenderer.state == 31 || boardRenderer.state == 32)) {
                    boardRenderer.onAnimationStep();
                    boardRenderer.handleKey();
                    boardRenderer.render(g);
                }
            }

        }
    }

    /**
     * Splash and main-menu frame: the backdrop, then cvImages 31 at the top-left, then cvImages 42
     * bottom-centred, except on the main menu.
     */
    private void drawFrame(Graphics g) {
        drawBackdrop(ChessCanvas3.graphics);
        g.drawImage(cvImages.getImage(31), 0, 0, 20);
        if (currentState != 2) {
            tmpImage = cvImages.getImage(42);
            g.drawImage(tmpImage, 120, 319, 33);
        }

    }

    /**
     * Draws cvImages 0 centred at the top, or a plain fill when it is missing, then cvImages 42 at
     * the bottom centre outside the main menu. The draw reads `cvImages.image`, which this class
     * expects to hold the image just fetched by `getImage`; the same pattern recurs throughout the
     * class.
     */
    private void drawBackdrop(Graphics g) {
        if (cvImages.getImage(0) != null) {
            g.drawImage(cvImages.image, 120, 0, 17);
        } else {
            g.setColor(13492703);
            g.fillRect(0, 0, 240, 320);
        }
        if (currentState == 2) {
            return;
        }
        tmpImage = cvImages.getImage(42);
        if (currentState != 2) {
            g.drawImage(tmpImage, 120, 319, 33);
        }
        g.setColor(16777215);

    }

    /**
     * Help screen: back keys return to `previousState`; left and right change page with wraparound
     * and rewind to the top; held up or down scroll one line per frame through a ten-line window.
     */
    private void drawHelpPages(Graphics g) {
        this.upArrowShift = 0;
        this.downArrowShift = 0;
        switch (ChessCanvas3.frameEvent) {
            case -7:
            case -6:
                playSound("press");
                requestState(previousState);
                break;
            case -4:
            case 54:
                playSound("move");
                this.pageIndex = ChessCanvas3.wrapIncrement(this.pageIndex, this.pageTotal - 1, true);
                this.pageScroll = 0;
                this.pageCount = this.pages[this.pageIndex].lineCount;
                break;
            case -3:
            case 52:
                playSound("move");
                this.pageIndex = ChessCanvas3.wrapDecrement(this.pageIndex, this.pageTotal - 1, true);
                this.pageScroll = 0;
                this.pageCount = this.pages[this.pageIndex].lineCount;
                break;
            default:
                break;
        }

        switch (ChessCanvas3.heldKey) {
            case -2:
            case 56:
                if (this.pageScroll + 10 < this.pageCount) {
                    this.pageScroll = ChessCanvas3.wrapIncrement(this.pageScroll, this.pageCount, false);
                }

                this.downArrowShift = 10;
                break;
            case -1:
            case 50:
                if (this.pageScroll > 0) {
                    this.pageScroll = ChessCanvas3.wrapDecrement(this.pageScroll, this.pageCount, false);
                }

                this.upArrowShift = 10;
                break;
            default:
                break;
        }

        drawBackground(g);
        drawLeftCorner(g);
        drawRightCorner(g);
        smlImages.getImage(41);
        // Page title: row `pageIndex` of smlImages 41, which is split into seven equal rows.
        drawClippedImage(g, smlImages.image, 120, 15, 0, this.pageIndex * (smlImages.image.getHeight() / 7),
                smlImages.image.getWidth(), smlImages.image.getHeight() / 7, 17);
        int lineY = 65;
        g.setColor(11501077);
        g.setColor(11501077);
        tmpImage = smlImages.getImage(3);
        // Scroll arrows: the upper one is nudged up and the lower one down by 10 px while the
        // matching key is held.
        g.drawImage(tmpImage, 240 - (tmpImage.getWidth() << 1), 63 - this.upArrowShift, 20);
        ChessCanvas3.drawSpriteRotated(tmpImage, 240 - (tmpImage.getWidth() << 1), 250 + this.downArrowShift,
                20);

        g.setColor(8212525);
        // Up to ten lines, 20 px apart from y 65, stopping early at the end of the page.
        for (int line = this.pageScroll; line < this.pageScroll + 10 && line < this.pageCount; ++line) {
            g.drawString(this.pages[this.pageIndex].getLine(line), 46, lineY, 20);
            lineY += 20;
        }

        drawBlinkArrow(g, 75, 165, 20, 10, 6);
    }

    /**
     * About screen: like the help screen without paging, and the scroll arrows appear only when
     * the page has more than ten lines.
     */
    private void drawAboutPage(Graphics g) {
        switch (ChessCanvas3.frameEvent) {
            case -7:
            case -6:
                playSound("press");
                requestState(previousState);
                break;
            default:
                break;
        }

        switch (ChessCanvas3.heldKey) {
            case -2:
            case 56:
                if (this.pageScroll + 10 < this.pageCount) {
                    this.pageScroll = ChessCanvas3.wrapIncrement(this.pageScroll, this.pageCount, false);
                }
                break;
            case -1:
            case 50:
                if (this.pageScroll > 0) {
                    this.pageScroll = ChessCanvas3.wrapDecrement(this.pageScroll, this.pageCount, false);
                }
                break;
            default:
                break;
        }

        drawBackground(g);
        drawLeftCorner(g);
        drawRightCorner(g);
        smlImages.getImage(41);
        drawClippedImage(g, smlImages.image, 120, 15, 0, this.pageIndex * (smlImages.image.getHeight() / 7),
                smlImages.image.getWidth(), smlImages.image.getHeight() / 7, 17);
        int lineY = 65;
        if (this.pageCount > 10) {
            tmpImage = smlImages.getImage(3);
            g.drawImage(tmpImage, 240 - (tmpImage.getWidth() << 1), 53, 20);
            ChessCanvas3.drawSpriteRotated(tmpImage, 240 - (tmpImage.getWidth() << 1), 266, 20);
        }

        g.setColor(11501077);
        g.setColor(8212525);
        for (int line = this.pageScroll; line < this.pageScroll + 10 && line < this.pageCount; ++line) {
            g.drawString(this.pages[this.pageIndex].getLine(line), 46, lineY, 20);
            lineY += 20;
        }

    }

    /**
     * Writes `settingValue` into the setting for the cursor row. Rows 0 and 1 store true for value
     * 0. Row 2 sets the volume to `80 * level / 3` (1 → 26, 2 → 53, 3 → 80) and stops the music at
     * 0 or restarts it otherwise. Row 3 sets the board mode, choosing `randomRange(0, 2)` for
     * style 3. Other rows change nothing and play no sound.
     */
    private void applySettingValue() {
        switch (this.settingCursor) {
            case 0:
                boardRenderer.moveHints = this.settingValue == 0;
                break;
            case 1:
                boardRenderer.effects = this.settingValue == 0;
                break;
            case 2:
                this.soundLevel = this.settingValue;
                ChessCanvas3.volume = 80 * this.soundLevel / 3;
                playSound("move");
                if (ChessCanvas3.volume == 0) {
                    ChessCanvas3.stopMusic();
                    return;
                }
                ChessCanvas3.playMusic(soundA);
                return;
            case 3:
                this.boardStyleSetting = this.settingValue;
                switch (this.boardStyleSetting) {
                    case 3:
                        boardRenderer.mode = ChessCanvas3.randomRange(0, 2);
                        playSound("move");
                        return;
                    default:
                        boardRenderer.mode = this.boardStyleSetting;
                        playSound("move");
                        return;
                }
            default:
                return;
        }

        playSound("move");
    }

    /**
     * Copies the stored value for the row under the cursor into `settingValue`. Rows 0 and 1 give
     * 0 for on and 1 for off.
     */
    private void loadSettingValue() {
        switch (this.settingCursor) {
            case 0:
                this.settingValue = boardRenderer.moveHints ? 0 : 1;
                break;
            case 1:
                this.settingValue = boardRenderer.effects ? 0 : 1;
                break;
            case 2:
                this.settingValue = this.soundLevel;
                break;
            case 3:
                this.settingValue = this.boardStyleSetting;
                break;
            default:
                break;
        }

        this.valueTicks = 0;
    }

    /**
     * Outline made of four copies offset 1 px left, right, up and down in `outlineColor`, then the
     * text drawn on top.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * On/off toggle drawn centred at x 156: the left half of smlImages 123 for on, the right half
     * for off.
     */
    private void drawSwitch(int x, int y, boolean on) {
        tmpImage = smlImages.getImage(123);
        drawClippedImage(ChessCanvas3.graphics, tmpImage, 156, y, tmpImage.getWidth() / 2 * (on ? 0 : 1), 0,
                tmpImage.getWidth() / 2, tmpImage.getHeight(), 3);
    }

    /**
     * Corner ornaments from the two halves of smlImages 62. The left half goes at x 5 and the
     * right half 5 px from the right edge, both with their bottom at y 317.
     */
    public static void drawLeftCorner(Graphics g) {
        drawClippedImage(g, smlImages.getImage(62), 5, 317 - smlImages.image.getHeight(), 0, 0,
                smlImages.image.getWidth() >> 1, smlImages.image.getHeight(), 20);
    }

    public static void drawRightCorner(Graphics g) {
        drawClippedImage(g, smlImages.getImage(62), 240 - (smlImages.image.getWidth() >> 1) - 5, 317 - smlImages.image.getHeight(),
                smlImages.image.getWidth() >> 1, 0, smlImages.image.getWidth() >> 1, smlImages.image.getHeight(), 20);
    }

    /**
     * Settings screen with five rows 41 px apart: move hints, effects, volume, board style and a
     * reset entry. While the dialog is shown it takes all keys; otherwise keys change the value,
     * move the cursor or leave.
     */
    private void drawSettingsMenu(Graphics g) {
        drawBackground(g);
        drawLeftCorner(g);
        drawRightCorner(g);
        tmpImage = cvImages.getImage(18);
        // Title: row 4 of the 11-row strip in cvImages 18, the same row screen 20 shows.
        drawClippedImage(g, tmpImage, 120, 25, 0, tmpImage.getHeight() / 11 << 2, tmpImage.getWidth() >> 1,
                tmpImage.getHeight() / 11, 17);
        int row = 0;
        for (int item = 0; item < 5; ++item) {
            int arrowY = 88 + row * 41 - 5;
            int left = 240 - tmpImage.getWidth() >> 1;
            if (this.settingCursor == item) {
                drawBlinkArrow(g, item == 4 ? left - 50 - 10 : 120, 190 - smlImages.getImage(7).getWidth(), arrowY,
                        20, 20);
            }

            tmpImage = smlImages.getImage(71);
            // Row labels come from the five rows of smlImages 71. The reset entry is centred; the
            // others are left-aligned at x 43.
            drawClippedImage(g, tmpImage, item == 4 ? 120 : 43, 81 + row * 41, 0,
                    tmpImage.getHeight() / 5 * item, tmpImage.getWidth(), tmpImage.getHeight() / 5,
                    item == 4 ? 17 : 20);
            switch (item) {
                case 0:
                    this.drawSwitch(156, 88 + row * 41, boardRenderer.moveHints);
                    break;
                case 1:
                    this.drawSwitch(156, 88 + row * 41, boardRenderer.effects);
                    break;
                case 2:
                    tmpImage = smlImages.getImage(106);
                    // Volume bar: the bottom half of smlImages 106 is the empty bar, and the
                    // leftmost `soundLevel` thirds of the top half are drawn over it.
                    drawClippedImage(g, tmpImage, 136, 75 + row * 41, 0, tmpImage.getHeight() / 2,
                            tmpImage.getWidth(), tmpImage.getHeight() / 2, 20);
                    drawClippedImage(g, tmpImage, 136, 75 + row * 41, 0, 0,
                            tmpImage.getWidth() / 3 * this.soundLevel, tmpImage.getHeight() / 2, 20);
                    break;
                case 3:
                    // The board style picks a frame of smlImages 73: 0 → 2, 1 → 1, 2 → 3, 3 → 4.
                    int style = this.boardStyleSetting % 4;
                    int frame;
                    if (style == 0) {
                        frame = 2;
                    } else if (style == 1) {
                        frame = 1;
                    } else if (style == 2) {
                        frame = 3;
                    } else {
                        frame = 4;
                    }

                    tmpImage = smlImages.getImage(73);
                    drawClippedImage(g, tmpImage, 156, 88 + row * 41, 0, tmpImage.getHeight() / 5 * frame,
                            tmpImage.getWidth(), tmpImage.getHeight() / 5, 3);
                    break;
                default:
                    break;
            }

            ++row;
        }

        // While the reset dialog is shown it consumes every key. Back closes it; confirm closes it
        // and resets and saves only when yes (0) is highlighted; touch events 36864 (yes) and
        // 36865 (no) act directly.
        if (this.dialogShown) {
            switch (ChessCanvas3.frameEvent) {
                case -7:
                    playSound("press");
                    this.hideDialog();
                    break;
                case -6:
                case -5:
                case 53:
                    playSound("press");
                    this.hideDialog();
                    if (this.dialogChoice == 0) {
                        boardRenderer.resetData();
                        boardRenderer.saveData();
                    }

                    this.hideDialog();
                    return;
                case 36864:
                case 36865:
                    this.hideDialog();
                    if (ChessCanvas3.frameEvent - 36864 == 0) {
                        boardRenderer.resetData();
                        boardRenderer.saveData();
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // Values per row: two for the switches and four for volume and board style; the reset row
        // has no value.
        int maxValue = 0;
        switch (this.settingCursor) {
            case 0:
            case 4:
                maxValue = 2;
                break;
            case 1:
                maxValue = 2;
                break;
            case 2:
                maxValue = 4;
                break;
            case 3:
                maxValue = 4;
                break;
            default:
                break;
        }

        switch (ChessCanvas3.frameEvent) {
            case -7:
                playSound("press");
                requestState(previousState);
                break;
            case -6:
            case -5:
            case 53:
                // Confirm on the reset row is refused during a game. Otherwise a confirmation
                // dialog, with no highlighted, is shown first, unless the saved value at key
                // 16404, slot 0, equals 1400, in which case the reset happens at once.
                if (this.settingCursor == 4) {
                    if (previousState == 6) {
                        this.showToast("请先退出棋局！");
                        playSound("press");
                        return;
                    }

                    if (ChessCanvas3.getSaveBits(16404, 0) != 1400) {
                        this.showDialog("确定复位段位积分？", false);
                        return;
                    }

                    this.showToastTimed("积分已初始化！", 10);
                    boardRenderer.resetData();
                    boardRenderer.saveData();
                    playSound("press");
                    return;
                }

                playSound("press");
                requestState(previousState);
                return;
            // Left and right change the value, apply it and save the settings at once.
            case -4:
            case 54:
                this.settingValue = ChessCanvas3.wrapIncrement(this.settingValue, maxValue, true);
                this.applySettingValue();
                boardRenderer.saveSettings();
                return;
            case -3:
            case 52:
                this.settingValue = ChessCanvas3.wrapDecrement(this.settingValue, maxValue, true);
                this.applySettingValue();
                boardRenderer.saveSettings();
                return;
            case -2:
            case 56:
                // Up and down move through the five rows with wraparound and load the new row's
                // value.
                this.settingCursor = ChessCanvas3.wrapIncrement(this.settingCursor, 5, true);
                this.loadSettingValue();
                playSound("move");
                return;
            case -1:
            case 50:
                this.settingCursor = ChessCanvas3.wrapDecrement(this.settingCursor, 5, true);
                this.loadSettingValue();
                playSound("move");
                return;
            default:
                break;
        }
    }

    /**
     * Writes `settingValue` back for the free-mode or Bluetooth menu row, and row 1 also sets the
     * board's level. In row 2, a handicap of 0 moves the cursor to the first slot row and stores
     * the value (0) into slot 0, while any other handicap clears all three slots. Rows 3..5 store
     * into `slotValues[row - 3]`.
     */
    private void storeSettingValue() {
        switch (this.settingCursor) {
            case 0:
                this.sideSetting = this.settingValue;
                return;
            case 1:
                this.levelSetting = this.settingValue;
                boardRenderer.levelIndex = this.levelSetting;
                return;
            case 2:
                this.handicapSetting = this.settingValue;
                if (this.handicapSetting == 0) {
                    this.settingCursor = 3;
                    this.storeSettingValue();
                    return;
                }
                for (int i = 0; i < this.slotValues.length; ++i) {
                    this.slotValues[i] = 0;
                }
                return;
            case 3:
            case 4:
            case 5:
                this.slotValues[this.settingCursor - 3] = this.settingValue;
                break;
            default:
                break;
        }

    }

    /**
     * Loads the row's stored value into `settingValue`. Slot rows 3..5 exist only while
     * `handicapSetting` is 0; otherwise the cursor falls back to row 0 and that row's value is
     * loaded.
     */
    private void restoreSettingValue() {
        switch (this.settingCursor) {
            case 0:
                this.settingValue = this.sideSetting;
                break;
            case 1:
                this.settingValue = this.levelSetting;
                break;
            case 2:
                this.settingValue = this.handicapSetting;
                break;
            case 3:
            case 4:
            case 5:
                if (this.handicapSetting != 0) {
                    this.settingCursor = 0;
                    this.restoreSettingValue();
                    break;
                }
                this.settingValue = this.slotValues[this.settingCursor - 3];
                break;
            default:
                break;
        }

        this.valueTicks = 0;
    }

    /**
     * Free-mode setup: rows 0..2 set side, level and handicap, and slot rows 3..5 appear below the
     * handicap row. Confirm starts the game through `showPage(0)`, or opens the purchase screen
     * for unpaid players.
     */
    private void drawFreeModeMenu(Graphics g) {
        // An event while a toast is shown only dismisses it.
        if (ChessCanvas3.frameEvent != ChessCanvas3.NONE && this.toastShown) {
            this.hideToast();
            return;
        }
        // Introduction toast, shown once per entry from the main menu while unpaid; this frame
        // draws nothing else.
        if (this.freeModeHint && previousState == 2 && !paid) {
            this.showToastTimed("自由模式让您可以任意设定棋局，通过各种搭配来磨练棋艺。", -1);
            this.freeModeHint = false;
            return;
        }
        // Value counts per row: 2 sides, 4 levels, 3 handicap choices and 3 values per slot.
        int maxValue = 0;
        switch (this.settingCursor) {
            case 0:
                maxValue = 2;
                break;
            case 1:
                maxValue = 4;
                break;
            case 2:
                maxValue = 3;
                break;
            case 3:
            case 4:
            case 5:
                maxValue = 3;
                break;
            default:
                break;
        }

        if (!purchasing) {
            switch (ChessCanvas3.frameEvent) {
                case -7:
                    playSound("press");
                    requestState(2);
                    break;
                case -6:
                    ChessCanvas3.frameEvent = ChessCanvas3.NONE;
                    playSound("press");
                    // On the level row the left soft key opens the difficulty slider screen (state
                    // 18) instead of starting the game.
                    if (this.settingCursor != 1) {
                        if (!paid && !purchasing) {
                            ChessCanvas3.frameEvent = ChessCanvas3.NONE;
                            purchasing = true;
                            payType = 1;
                            boardRenderer.requestState(101);
                        } else {
                            this.showPage(0);
                        }
                    } else {
                        requestState(18);
                    }
                    break;
                case -5:
                case 53:
                    ChessCanvas3.frameEvent = ChessCanvas3.NONE;
                    playSound("press");
                    if (!paid && !purchasing) {
                        ChessCanvas3.frameEvent = ChessCanvas3.NONE;
                        purchasing = true;
                        payType = 1;
                        boardRenderer.requestState(101);
                    } else {
                        this.showPage(0);
                    }
                    break;
                case -4:
                case 54:
                    this.settingValue = ChessCanvas3.wrapIncrement(this.settingValue, maxValue, true);
                    this.storeSettingValue();
                    playSound("move");
                    break;
                case -3:
                case 52:
                    this.settingValue = ChessCanvas3.wrapDecrement(this.settingValue, maxValue, true);
                    this.storeSettingValue();
                    playSound("move");
                    break;
                case -2:
                case 56:
                    // Down always counts six rows; `restoreSettingValue` sends the cursor back to
                    // row 0 when slot rows are hidden.
                    this.settingCursor = ChessCanvas3.wrapIncrement(this.settingCursor, 6, true);
                    this.restoreSettingValue();
                    playSound("move");
                    break;
                case -1:
                case 50:
                    // Up moves over all six rows when the handicap is 0, otherwise only over rows
                    // 0..2.
                    if (this.handicapSetting == 0) {
                        this.settingCursor = ChessCanvas3.wrapDecrement(this.settingCursor, 6, true);
                        this.restoreSettingValue();
                    } else {
                        this.settingCursor = ChessCanvas3.wrapDecrement(this.settingCursor, 3, true);
                        this.restoreSettingValue();
                    }

                    playSound("move");
                    break;
                // Touch events 4096..4101 select rows 0..5 directly.
                case 4096:
                case 4097:
                case 4098:
                case 4099:
                case 4100:
                case 4101:
                    this.settingCursor = ChessCanvas3.frameEvent - 4096;
                    this.restoreSettingValue();
                    playSound("move");
                    break;
                default:
                    break;
            }
        }

        drawBackground(g);
        // The left corner is left out on the level row, where the blinking hint image takes that
        // corner.
        if (this.settingCursor != 1) {
            drawLeftCorner(ChessCanvas3.graphics);
        }

        drawRightCorner(ChessCanvas3.graphics);
        g.setColor(0);
        tmpImage = smlImages.getImage(80);
        drawClippedImage(g, tmpImage, 120, 25, 0, 0, tmpImage.getWidth(), tmpImage.getHeight() / 2, 17);
        ++this.valueTicks;
        if (this.valueTicks > 3) {
            this.valueTicks = 3;
        }

        // Row labels, then the icons for the current values: side uses frames 0..2, level frames
        // 3..6 and handicap frames 7..9 of smlImages 68.
        for (int i = 0; i < 3; ++i) {
            this.drawOptionRow(g, i, 43, 80 + i * 35, 20);
        }

        for (int i = 0; i < 3; ++i) {
            switch (i) {
                case 0:
                    this.drawRowIcon(g, this.sideSetting, 170, 80 + i * 35 - 2, 17);
                    break;
                case 1:
                    this.drawRowIcon(g, 3 + this.levelSetting, 170, 80 + i * 35 - 2, 17);
                    break;
                case 2:
                    this.drawRowIcon(g, 7 + this.handicapSetting, 170, 80 + i * 35 - 2, 17);

                    for (int slot = 0; slot < this.slotValues.length; ++slot) {
                        // Slot rows sit 35 px apart below the handicap row. Positive values use
                        // the digit image's top row and zero its bottom row.
                        int slotY = 80 + i * 35 + slot * 35 + 35;
                        tmpImage = smlImages.getImage(104);
                        drawClippedImage(g, tmpImage, 70, slotY, 0, tmpImage.getHeight() / 3 * slot,
                                tmpImage.getWidth(), tmpImage.getHeight() / 3, 20);
                        if (this.settingCursor >= 2 && this.settingCursor != slot + 3) {
                            tmpImage.getHeight();
                        }

                        if (this.settingCursor == slot + 3) {
                            this.drawBlinkArrow(g, 156, 190, slotY, 24, 20);
                        }

                        if (this.slotValues[slot] > 0) {
                            this.drawDigits(67, this.slotValues[slot], 0, 167, slotY + 3, 20);
                        } else {
                            this.drawDigits(67, this.slotValues[slot], 1, 167, slotY + 3, 20);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Rows 0..2 get their cursor arrows here; slot rows drew theirs in the loop above.
        if (this.settingCursor <= 2) {
            this.drawBlinkArrow(g, 144, 196, 80 + 35 * this.settingCursor, 24, 20);
            tmpImage.getHeight();
            tmpImage.getHeight();
        }

        // On the level row a hint image blinks at the bottom-left, four frames on and four off.
        if (this.settingCursor == 1) {
            tmpImage = smlImages.getImage(122);
            if (tmpImage != null && this.noteBlink < 4) {
                g.drawImage(tmpImage, 5, 315, 36);
            }
        }

        ++this.noteBlink;
        this.noteBlink &= 7;
    }

    /**
     * Draws frame `index` of smlImages 68, which is cut into ten equal rows.
     */
    public final void drawRowIcon(Graphics g, int index, int x, int y, int anchor) {
        tmpImage = smlImages.getImage(68);
        int width = tmpImage.getWidth();
        int frameHeight = tmpImage.getHeight() / 10;
        drawClippedImage(g, tmpImage, x, y, 0, index * frameHeight, width, frameHeight, anchor);
    }

    /**
     * Pair of arrows 5 px below `y`: smlImages 7 at `leftX` and its mirrored copy at `rightX`,
     * each pushed outward by `bobOffset`. Each call advances the shared bounce by `bobStep`.
     */
    public final void drawBlinkArrow(Graphics g, int leftX, int rightX, int y, int leftAnchor, int rightAnchor) {
        y = y + 5;
        tmpImage = smlImages.getImage(7);
        g.drawImage(tmpImage, leftX - this.bobOffset, y, leftAnchor);
        ChessCanvas3.drawSpriteMirrored(smlImages.image, rightX + this.bobOffset, y, rightAnchor);
        this.bobOffset += this.bobStep;
        if (this.bobOffset > 5 || this.bobOffset < 0) {
            this.bobStep = -this.bobStep;
        }

    }

    /**
     * Draws smlImages 7 twice at x 120, above at y 263 and below at y 300, moving the two apart
     * and together through `bobOffset`.
     */
    public final void drawSideArrows(int x, int y, int width, int height, int anchor) {
        tmpImage = smlImages.getImage(7);
        ChessCanvas3.drawSprite(tmpImage, 120, 263 - this.bobOffset, 17, 5);
        ChessCanvas3.drawSprite(smlImages.image, 120, 300 + this.bobOffset, 17, 7);
        this.bobOffset += this.bobStep;
        if (this.bobOffset > 5 || this.bobOffset < 0) {
            this.bobStep = -this.bobStep;
        }

    }

    /**
     * Draws `value` right to left from the ten-glyph strip smlImages 67: the units digit at x and
     * each higher digit one glyph width further left; for example, 12 with 8 px glyphs draws 2 at
     * x and 1 at x − 8. Zero draws a single 0 at x 167. `row` 0 uses the strip's top half, any
     * other value its bottom half.
     */
    private void drawDigits(int imageIndex, int value, int row, int x, int y, int anchor) {
        smlImages.getImage(67);
        int rowIndex = row == 0 ? 0 : 1;
        int rowOffset = (smlImages.image.getHeight() >> 1) * rowIndex;
        if (value == 0) {
            drawClippedImage(ChessCanvas3.graphics, smlImages.image, 167, y, 0, rowOffset, smlImages.image.getWidth() / 10, smlImages.image.getHeight() >> 1, 20);
            return;
        }

        while (value > 0) {
            drawClippedImage(ChessCanvas3.graphics, smlImages.image, x, y, value % 10 * smlImages.image.getWidth() / 10, rowOffset, smlImages.image.getWidth() / 10, smlImages.image.getHeight() >> 1, 20);
            value /= 10;
            x -= smlImages.image.getWidth() / 10;
        }

    }

    /**
     * Starts a game: records the page, resets the board and stages state 6.
     */
    public final void showPage(int page) {
        pendingPage = page;
        boardRenderer.reset(true, true);
        requestState(6);
    }

    /**
     * System menu with 4 entries. A newly selected entry slides in from both sides: `highlightAnim`
     * goes 120 → 80 → 40 → 0, and then the highlighted image is drawn.
     */
    private void drawSystemMenu(Graphics g) {
        this.drawBackdrop(ChessCanvas3.graphics);
        g.drawImage(cvImages.getImage(31), 120, 40, 3);
        cvImages.getImage(16);
        drawClippedImage(g, cvImages.image, 120, 100, 0, cvImages.image.getHeight() / 6 << 2, cvImages.image.getWidth(), cvImages.image.getHeight() / 6, 17);
        for (int i = 0; i < 4; ++i) {
            cvImages.getImage(40);
            // Unselected entries are drawn from the four rows of cvImages 40. While the slide-in
            // runs, the selected row is drawn twice from cvImages 40, offset left and right; the
            // finished highlight comes from cvImages 41.
            if (this.selectedIndex != i) {
                drawClippedImage(g, cvImages.image, 120, 130 + i * 29 + 5, 0, cvImages.image.getHeight() / 4 * i,
                        cvImages.image.getWidth(), cvImages.image.getHeight() / 4, 17);
            }

            if (this.selectedIndex == i && this.highlightAnim != 0) {
                drawClippedImage(g, cvImages.image, 120 + this.highlightAnim, 130 + i * 29 - 1, 0, cvImages.image.getHeight() / 4 * i, cvImages.image.getWidth(), cvImages.image.getHeight() / 4, 17);
                drawClippedImage(g, cvImages.image, 120 - this.highlightAnim, 130 + i * 29 - 1, 0, cvImages.image.getHeight() / 4 * i, cvImages.image.getWidth(), cvImages.image.getHeight() / 4, 17);
                this.highlightAnim -= 40;
                if (this.highlightAnim < 0) {
                    this.highlightAnim = 0;
                }
            }

            if (this.highlightAnim == 0 && this.selectedIndex == i) {
                cvImages.getImage(41);
                drawClippedImage(g, cvImages.image, 120, 130 + i * 29 + 2, 0, cvImages.image.getHeight() / 4 * i, cvImages.image.getWidth(), cvImages.image.getHeight() / 4, 17);
            }
        }

        // Exit dialog: confirm with yes (0), or touch event 36864, calls
        // `ChessCanvas3.requestStop()`; back or no only closes it.
        if (this.dialogShown) {
            switch (ChessCanvas3.frameEvent) {
                case -7:
                    ChessCanvas3.playSoundLoop(soundC, false);
                    this.hideDialog();
                    break;
                case -6:
                case -5:
                case 53:
                    ChessCanvas3.playSoundLoop(soundC, false);
                    this.hideDialog();
                    if (this.dialogChoice == 0) {
                        ChessCanvas3.requestStop();
                        return;
                    }

                    this.hideDialog();
                    return;
                case 36864:
                case 36865:
                    this.hideDialog();
                    if (ChessCanvas3.frameEvent - 36864 == 0) {
                        ChessCanvas3.requestStop();
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        int chosen = -1;
        switch (ChessCanvas3.frameEvent) {
            case -7:
                requestState(2);
                break;
            case -6:
            case -5:
            case 53:
                ChessCanvas3.playSoundLoop(soundC, false);
                chosen = this.selectedIndex;
                break;
            case -2:
            case 56:
                ChessCanvas3.playSoundLoop(soundB, false);
                this.selectedIndex = ChessCanvas3.wrapIncrement(this.selectedIndex, 4, true);
                this.highlightAnim = 120;
                break;
            case -1:
            case 50:
                ChessCanvas3.playSoundLoop(soundB, false);
                this.selectedIndex = ChessCanvas3.wrapDecrement(this.selectedIndex, 4, true);
                this.highlightAnim = 120;
                break;
            default:
                break;
        }

        // Touch events 4096..4112 set the cursor; touching the entry that is already selected
        // chooses it.
        if (ChessCanvas3.frameEvent >= 4096 && ChessCanvas3.frameEvent <= 4112) {
            int oldIndex = this.selectedIndex;
            this.selectedIndex = ChessCanvas3.frameEvent - 4096;
            if (this.selectedIndex == oldIndex) {
                chosen = this.selectedIndex;
            } else {
                ChessCanvas3.playSoundLoop(soundB, false);
            }
        }

        // Offset by 4, so entries 0–3 map to the main menu's codes 4–7 (settings, help, about,
        // exit); −1 (no choice) falls to the default case.
        switch (chosen + 4) {
            case 4:
                requestState(8);
                return;
            case 5:
                requestState(3);
                return;
            case 6:
                requestState(19);
                return;
            case 7:
                ChessCanvas3.playSoundLoop(soundC, false);
                this.showDialog("确定退出？", false);
                break;
            default:
                break;
        }
    }

    /**
     * Main menu: an eight-row window over ten entries, each row's entry code taken from a packed
     * constant. Keys move the cursor and the window, touch selects or chooses, and a chosen
     * entry's code decides the next state or action.
     */
    private void drawScrollingMenu(Graphics g) {
        // The dismissing event is consumed so it does not also move the cursor.
        if (ChessCanvas3.frameEvent != ChessCanvas3.NONE && toastShown) {
            hideToast();
            ChessCanvas3.frameEvent = ChessCanvas3.NONE;
        }

        drawFrame(g);
        arrowLeft = cvImages.getImage(38);
        arrowRight = cvImages.getImage(39);

        for (int row = 0; row < 8; ++row) {
            // Menu entries are packed as 4-bit codes in this constant
            int entry = (int) (508326068257L >> (this.scrollRow + row << 2) & 0xfL);
            int kind = this.scrollRow + row >= 0 ? entry : 0;
            tmpImage = cvImages.getImage(18);
            int rowHeight = tmpImage.getHeight() / 11 + 8;

            // The top ornament goes above the first row and the bottom ornament below the last.
            // The bottom position reads `smlImages.image` as left by row 0's lookup of smlImages
            // 4, so the two lookups must stay in this order.
            if (row == 0) {
                smlImages.getImage(4);
                int top = 112 + row * rowHeight - 4 - smlImages.image.getHeight();
                g.drawImage(smlImages.image, 120, top, 17);
            } else if (row == 7) {
                int bottom = 112 + row * rowHeight + 10 + smlImages.image.getHeight();
                g.drawImage(smlImages.getImage(6), 120, bottom, 17);
            }

            // Unselected rows show the left half of the row's strip image; the right half holds
            // the highlighted version.
            if (this.selectedIndex != this.scrollRow + row) {
                drawClippedImage(g, tmpImage, 120, 112 + row * (8 + tmpImage.getHeight() / 11) + 5, 0,
                        tmpImage.getHeight() / 11 * entry, tmpImage.getWidth() >> 1,
                        tmpImage.getHeight() / 11, 17);
            }

            // The selected row's highlight is revealed left to right through a growing clip.
            // `highlightAnim` rises 26 → 46 → … → 126, then becomes 0 and the row is drawn complete.
            if (this.selectedIndex == this.scrollRow + row && this.highlightAnim != 0) {
                int clipX = 240 - arrowLeft.getWidth() - arrowRight.getWidth() >> 1;
                g.setClip(clipX, 112 + row * (8 + tmpImage.getHeight() / 11) - 2, this.highlightAnim, arrowLeft.getHeight() + 8);
                g.drawImage(arrowLeft, 120, 112 + row * (8 + tmpImage.getHeight() / 11) - 2, 17);
                g.drawImage(arrowRight, 240 - arrowLeft.getWidth() + (arrowRight.getWidth() >> 1) >> 1,
                        112 + row * (8 + tmpImage.getHeight() / 11) + 2, 17);

                int reveal = this.highlightAnim > tmpImage.getWidth() >> 1 ? tmpImage.getWidth() >> 1 : this.highlightAnim;
                int textX = 240 - (tmpImage.getWidth() >> 1) >> 1;
                int split = reveal - (textX - clipX);
                drawClippedImage(g, tmpImage, textX, 112 + row * (8 + tmpImage.getHeight() / 11) + 2, tmpImage.getWidth() >> 1,
                        tmpImage.getHeight() / 11 * entry, split,
                        tmpImage.getHeight() / 11, 20);
                drawClippedImage(g, tmpImage, textX + split, 112 + row * (8 + tmpImage.getHeight() / 11) + 2, split,
                        tmpImage.getHeight() / 11 * entry,
                        (tmpImage.getWidth() >> 1) - split, tmpImage.getHeight() / 11, 20);

                this.highlightAnim += 20;
                if (this.highlightAnim > 120) {
                    this.highlightAnim = 0;
                }
            }

            if (this.highlightAnim == 0 && this.selectedIndex == this.scrollRow + row) {
                g.drawImage(arrowLeft, 120, 112 + row * (8 + tmpImage.getHeight() / 11) - 2, 17);
                g.drawImage(arrowRight, 240 - arrowLeft.getWidth() + (arrowRight.getWidth() >> 1) >> 1,
                        112 + row * (8 + tmpImage.getHeight() / 11) + 2, 17);
                drawClippedImage(g, tmpImage, 120, 112 + row * (8 + tmpImage.getHeight() / 11) + 2, tmpImage.getWidth() >> 1,
                        tmpImage.getHeight() / 11 * entry, tmpImage.getWidth() >> 1,
                        tmpImage.getHeight() / 11, 17);
            }

            // Entries with codes 1 and 2 carry a flickering badge to the right of the row.
            if (kind == 1 || kind == 2) {
                int hotY = 112 + row * rowHeight + (rowHeight >> 2);
                int hotX = 240 + rowHeight * 5 >> 1;

                if (hotImage == null && !this.hotLoadFailed) {
                    try {
                        hotImage = Image.createImage("/hotG.png");
                    } catch (Exception e) {
                        this.hotLoadFailed = true;
                        e.printStackTrace();
                    }
                }

                if (this.hotImage != null) {
                    // The source offset passed alternates between 0 (hotFrame % 5 of 0..2) and 10
                    // (3..4), so one frame shows for three ticks and the other for two.
                    ChessCanvas3.drawClipped(this.hotImage,
                            hotX,
                            hotY,
                            0,
                            this.hotFrame % 5 / 3 * 10, 22,
                            10);
                    this.hotFrame = (this.hotFrame + 1) % 50;
                }
            }

            if (glowTicks < 100) {
                glowTicks += 2;
            }
        }

        ++this.glowFrame;
        this.glowFrame &= 3;
        // Right soft-key colours step with `glowFrame`; for example, frame 3 subtracts 65280 from
        // the main colour and 5357028 from the outline.
        drawLeftText("确定", -1, 0);
        drawRightText("更多精彩", 16776010 - 21760 * this.glowFrame,
                11419930 - 1785676 * this.glowFrame);

        // Exit dialog, handled the same way as in the system menu.
        if (this.dialogShown) {
            switch (ChessCanvas3.frameEvent) {
                case -7:
                    playSound("press");
                    this.hideDialog();
                    break;
                case -6:
                case -5:
                case 53:
                    playSound("press");
                    this.hideDialog();
                    if (this.dialogChoice == 0) {
                        ChessCanvas3.requestStop();
                        return;
                    }

                    this.hideDialog();
                    return;
                case 36864:
                case 36865:
                    this.hideDialog();
                    if (ChessCanvas3.frameEvent - 36864 == 0) {
                        ChessCanvas3.requestStop();
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        int chosen = -1;
        switch (ChessCanvas3.frameEvent) {
            // The right soft key opens the other-games page without setting `openedFromExit`.
            case -7:
                requestState(30);
                break;
            case -6:
            case -5:
            case 53:
                playSound("press");
                chosen = this.selectedIndex;
                break;
            case -2:
            case 56:
                playSound("move");
                // Down wraps over ten entries. Wrapping to entry 0 rewinds the window, and passing
                // the window's bottom scrolls it down one row.
                this.selectedIndex = ChessCanvas3.wrapIncrement(this.selectedIndex, 10, true);
                this.glowTicks = 0;
                this.highlightAnim = 26;
                if (this.selectedIndex == 0) {
                    this.scrollRow = 0;
                } else if (this.selectedIndex >= this.scrollRow + 8) {
                    ++this.scrollRow;
                }
                break;
            case -1:
            case 50:
                playSound("move");
                this.selectedIndex = ChessCanvas3.wrapDecrement(this.selectedIndex, 10, true);
                this.glowTicks = 0;
                this.highlightAnim = 26;
                // Up wrapping to entry 9 sets the window to entries 2..9; moving above the
                // window's top scrolls it up one row.
                if (this.selectedIndex == 9) {
                    this.scrollRow = 2;
                } else if (this.scrollRow > 0
                        && this.scrollRow > this.selectedIndex) {
                    --this.scrollRow;
                }
                break;
            default:
                break;
        }

        // Touch events 4096..4127 address visible rows, so `scrollRow` is added. A second touch on
        // the selected entry chooses it.
        if (ChessCanvas3.frameEvent >= 4096 && ChessCanvas3.frameEvent <= 4127) {
            int oldIndex = this.selectedIndex;
            this.selectedIndex = ChessCanvas3.frameEvent - 4096 + this.scrollRow;
            this.highlightAnim = 26;
            this.glowTicks = 0;
            if (this.selectedIndex == oldIndex) {
                chosen = this.selectedIndex;
            } else {
                playSound("move");
            }
        }

        // The chosen index is turned into its code through the same packed constant, so the
        // actions below follow the code, not the position.
        if (chosen >= 0) {
            chosen = (int) ((508326068257L >> (chosen << 2)) & 15L);
        }

        switch (chosen) {
            // Code 0 is gated: unpaid players get a toast pointing them to other modes instead of
            // state 9.
            case 0:
                if (!paid) {
                    showToastTimed("请先到“段位认证”或“残局模式”熟悉下游戏吧。", -1);
                    return;
                }
                requestState(9);
                return;
            case 1:
                requestState(10);
                return;
            case 2:
                // Code 2 uses `setPendingState` with a full switch, which is what `requestState`
                // does for any state but 5.
                setPendingState(12, true);
                return;
            // Code 3 does nothing here.
            case 3:
                return;
            case 4:
                requestState(8);
                return;
            case 5:
                requestState(3);
                return;
            case 6:
                requestState(19);
                return;
            // Code 7 opens the other-games page marked as reached from exit, so back there leaves
            // the app. The flag can be set after the request because the switch applies later.
            case 7:
                playSound("press");
                requestState(30);
                openedFromExit = true;
                break;
            case 8:
                // Code 8 stops the music, notifies the display, asks the platform to open the URL
                // from the app property GameCenterUrl, and then exits.
                ChessCanvas3.stopMusic();
                display.hideNotify();
                String url = STA.instance.getAppProperty("GameCenterUrl");
                try {
                    STA.instance.platformRequest(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                STA.instance.notifyDestroyed();
                return;
            // Codes 9 and 10 hand over to the overlay panel.
            case 9:
                overlay.onPayOption(0);
                System.out.println("联网挑战");
                return;
            case 10:
                overlay.openRank(0);
                System.out.println("积分榜单");
                return;
            default:
                break;
        }
    }

    /**
     * Builds one player per entry of `soundNames`. A failure is printed and leaves that entry and
     * later ones null, which `playEffect` fills in on demand.
     */
    private static void loadSoundClips() {
        soundPool = new SoundPlayer[soundNames.length];

        try {
            for (int i = 0; i < soundNames.length; ++i) {
                soundPool[i] = new SoundPlayer(soundNames[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Queues a sound by name for the background `SoundThread`, starting that thread on the first
     * call. Only one name is held, so a second call made before the thread picks up the first
     * replaces it.
     */
    public static void playSound(String name) {
        if (soundThread == null) {
            soundThread = new SoundThread();
            Thread thread = new Thread(soundThread);
            thread.start();
        }
        soundThread.pendingSound = name;
        soundThread.hasPending = true;
    }

    /**
     * Plays the clip named `name` from the pool at once, stopping the previous clip. It returns
     * without playing when the volume is 0 or the name is not in `soundNames`, builds a missing
     * pool or entry first, and starts play only when `realizeAndPrefetch` reports success.
     */
    public static void playEffect(String name, boolean loop) {
        if (ChessCanvas3.volume == 0) {
            return;
        }

        try {
            if (soundPool == null) {
                loadSoundClips();
            }

            // The old clip is stopped before the name is checked, so an unknown name still
            // silences it.
            if (activeSound != null) {
                activeSound.stop();
            }

            int index = -1;
            for (int i = 0; i < soundNames.length; ++i) {
                if (name.equals(soundNames[i])) {
                    index = i;
                    break;
                }
            }

            if (index < 0) {
                return;
            }

            if (soundPool[index] == null) {
                soundPool[index] = new SoundPlayer(name);
            }
            activeSound = soundPool[index];
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (activeSound == null) {
                return;
            }

            if (activeSound.realizeAndPrefetch()) {
                activeSound.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws the `width × height` region at (`srcX`, `srcY`) of `image` at (x, y), placed by the
     * MIDP anchor bits: RIGHT (8) and BOTTOM (32) subtract the full size, HCENTER (1) and VCENTER
     * (2) half of it. For example, a 100×20 region at srcY 80 drawn at (120, 15) with anchor 17
     * clips to (70, 15) and draws the image at (70, -65). The clip is then reset to the full
     * screen.
     */
    public static void drawClippedImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
        int drawX = x;
        int drawY = y;
        if ((anchor & 8) == 8) {
            drawX = x - width;
        }

        if ((anchor & 32) == 32) {
            drawY = y - height;
        }

        if ((anchor & 1) == 1) {
            drawX -= width >> 1;
        }

        if ((anchor & 2) == 2) {
            drawY -= height >> 1;
        }

        g.setClip(drawX, drawY, width, height);
        g.drawImage(image, drawX - srcX, drawY - srcY, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Opens a yes/no dialog; `yesSelected` true highlights yes (choice 0), false highlights no
     * (1).
     */
    public final void showDialog(String text, boolean yesSelected) {
        this.dialogShown = true;
        this.dialogChoice = yesSelected ? 0 : 1;
        this.dialogText = text;
    }

    /**
     * Opens a message dialog without buttons (choice -1), so the toggle keys in `render` do
     * nothing.
     */
    public final void showDialogNoChoice(String text, int unused) {
        this.dialogShown = true;
        this.dialogChoice = -1;
        this.dialogText = text;
    }

    /**
     * Closes the dialog but leaves `dialogChoice`, which the key handlers read right after calling
     * this.
     */
    public final void hideDialog() {
        this.dialogShown = false;
        this.dialogText = "";
    }

    /**
     * Full-screen background: cvImages 0 at the top-left, or a plain fill when it is not
     * available.
     */
    public static void drawBackground(Graphics g) {
        cvImages.getImage(0);
        if (cvImages.image != null) {
            g.drawImage(cvImages.image, 0, 0, 20);
            return;
        }
        g.setColor(13492703);
        g.fillRect(0, 0, 240, 320);
    }

    public final void resetToastOffset(int unused) {
        this.toastOffset = 0;
    }

    /**
     * Shows a toast that hides once its age reaches `timeout` frames, or never with -1. The
     * timeout is set before `showToast`, which reads it to decide stickiness.
     */
    public final void showToastTimed(String text, int timeout) {
        this.toastTimeout = timeout;
        this.showToast(text);
        this.toastOffset = 0;
    }

    /**
     * Shows the text in the toast box, split by `TextLines.splitByWidth` for a 200 px width. The
     * current `toastTimeout` is kept, so a plain call uses 10 after `hideToast`, or whatever the
     * last timed toast left.
     */
    public final void showToast(String text) {
        this.toastShown = true;
        this.toastOffset = 0;
        this.toastAge = 1;
        this.toastText = text;
        this.toastLines = TextLines.splitByWidth(this.toastText, 200, 6);
        if (this.toastTimeout == -1) {
            this.toastSticky = true;
        }

    }

    /**
     * Hides the toast and restores the default timeout of 10 frames and non-sticky mode.
     */
    public final void hideToast() {
        this.toastShown = false;
        this.toastAge = 0;
        this.toastTimeout = 10;
        this.toastSticky = false;
    }

    /**
     * Starts a queue of scrolling texts with the first one, so `texts` must have at least one
     * entry. `render` advances the queue on each event.
     */
    public final void queueToasts(String[] texts) {
        this.toastQueue = texts;
        this.queueIndex = 0;
        this.queueToast(texts[this.queueIndex]);
    }

    /**
     * Each queued text starts 120 px right of centre and slides in.
     */
    private void queueToast(String text) {
        this.toastText = text;
        this.toastLines = TextLines.splitByWidth(this.toastText, 200, 6);
        this.scrollX = 120;
        this.scrollingText = true;
    }

    /**
     * Draws the current queued text on a translucent 240×80 band at y 120 with a white border,
     * showing at most the first two lines. `scrollX` falls 10 px per frame from 120 to 0, so the
     * text settles at the centre after 12 frames.
     */
    private void drawScrollingToast(Graphics g) {
        if (!this.scrollingText) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        int offsetX = this.scrollX;
        int boxHeight = 20 * this.toastLines[0] + 2;
        drawTiledImage(0, 120, 240, 80, 0, 100);
        g.setColor(16777215);
        g.drawRect(0, 119, 240, 81);
        int top = 160 - boxHeight / 2;
        if (this.toastLines[0] == 1) {
            g.setColor(16777215);
            g.drawString(this.toastText, offsetX + 120, top + 2, 17);
        } else {
            int start = 0;

            // Line k spans from the sum of the earlier line lengths to that sum plus `toastLines[k
            // + 1]`; the text's last line runs to its end.
            for (int line = 0; line < 2 && line < this.toastLines[0]; ++line) {
                if (line == 0) {
                    start = 0;
                } else {
                    start += this.toastLines[line];
                }

                int end;
                if (line + 1 >= this.toastLines[0]) {
                    end = this.toastText.length();
                } else {
                    end = start + this.toastLines[line + 1];
                }

                if (end >= this.toastText.length()) {
                    end = this.toastText.length();
                }

                g.setColor(16777215);
                g.drawString(this.toastText.substring(start, end), offsetX + 120, top + 2 + line * 20, 17);
            }
        }

        this.scrollX -= 10;
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }

    }

    /**
     * Draws smlImages 118 at alpha 80 through `Draw.withAlpha`, centred, as the panel behind
     * dialogs and toasts. Nothing is drawn when the image is missing.
     */
    public static void drawDimBacking() {
        if (smlImages.getImage(118) != null) {
            Image faded = Draw.withAlpha(smlImages.image, 80);
            ChessCanvas3.graphics.drawImage(faded, 120, 160, 3);
            ChessCanvas3.graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Draws the toast centred vertically around y 160 in bordered white text, then ages it. With
     * the default timeout of 10 it is drawn at ages 1..9 and hidden once age 10 is reached; -1
     * keeps it until `hideToast`.
     */
    private void drawToastBox(Graphics g) {
        if (this.toastAge <= 0) {
            return;
        }

        // `toastLines[0]` is the line count and `toastLines[k + 1]` the length of line k; a
        // 16-character text split 10 + 6 begins {2, 10, 6}, and its box is 42 px high.
        int boxHeight = 20 * this.toastLines[0] + 2;

        drawDimBacking();

        int top = 160 - boxHeight / 2 + this.toastOffset;
        if (this.toastLines[0] == 1) {
            ChessCanvas2.drawBorderedText(g, this.toastText, 120, top + 2, 17, 0xFFFFFF, 0);
        } else {
            int start = 0;

            for (int line = 0; line < this.toastLines[0]; ++line) {
                if (line == 0) {
                    start = 0;
                } else {
                    start += this.toastLines[line];
                }

                int end;
                if (line + 1 >= this.toastLines[0]) {
                    end = this.toastText.length();
                } else {
                    end = start + this.toastLines[line + 1];
                }

                if (end >= this.toastText.length()) {
                    end = this.toastText.length();
                }

                ChessCanvas2.drawBorderedText(g, this.toastText.substring(start, end), 120, top + 2 + line * 20, 17, 0xFFFFFF, 0);
            }
        }

        ++this.toastAge;
        if (this.toastTimeout == -1) {
            return;
        }

        if (this.toastAge >= this.toastTimeout) {
            this.hideToast();
        }

    }

    /**
     * Action 1 starts the board's best-move search; other values do nothing.
     */
    public static void runAction(int action) {
        switch (action) {
            case 1:
                boardRenderer.searchBestMove();
                break;
            default:
                break;
        }
    }

    /**
     * Draws mpImages 40 at the bottom centre and, above it, an icon from the two halves of
     * smlImages 91, switching half every four frames. The badge on top, smlImages 89 in state 13
     * and 88 otherwise, drops 2 px during the second half.
     */
    final void drawHeartIcon() {
        tmpImage = mpImages.getImage(40);
        ChessCanvas3.graphics.drawImage(tmpImage, 120, 320, 33);
        Image iconStrip = smlImages.getImage(91);
        Image overlayImage = currentState == 13 ? smlImages.getImage(89) : smlImages.getImage(88);

        ChessCanvas3.drawClipped(iconStrip, 240 - (iconStrip.getWidth() >> 1) - 2 >> 1, 320 - iconStrip.getHeight() - 3 - 66, (iconFrame > 3 ? 1 : 0) * (iconStrip.getWidth() >> 1), 0, iconStrip.getWidth() >> 1, iconStrip.getHeight());
        ChessCanvas3.graphics.drawImage(overlayImage, 240 - (iconStrip.getWidth() >> 1) + 4 >> 1, 320 - iconStrip.getHeight() - 3 + (iconFrame > 3 ? 2 : 0) - 66, 20);
        ++iconFrame;
        iconFrame &= 7;
    }

    /**
     * Allocates the 30×30 pixel buffer and ten empty slots (-1) once; later calls keep the
     * existing cache.
     */
    private static void initImageCache() {
        if (tilePixels == null) {
            tilePixels = new int[900];
        }

        if (tileImages == null) {
            tileImages = new Image[10];
            tileColors = new int[10];
            tileAlphas = new int[10];

            for (int i = 0; i < 10; ++i) {
                tileColors[i] = -1;
                tileAlphas[i] = -1;
            }
        }

    }

    /**
     * Rebuilds the tile in slot `lastSlot` as ARGB with alpha in the top byte. For example, colour 0
     * with alpha 100 gives 0x64000000 for all 900 pixels.
     */
    private static void flushImageCache() {
        for (int i = 0; i < tilePixels.length; ++i) {
            tilePixels[i] = tileColors[lastSlot] | tileAlphas[lastSlot] << 24;
        }

        try {
            tileImages[lastSlot] = Image.createRGBImage(tilePixels, 30, 30, true);
        } catch (Exception e) {
            (new StringBuffer()).append("create rgb img error : ").append(e.getMessage()).toString();
        }

    }

    /**
     * Fills the area with the translucent tile for this colour and alpha. Order of lookup: an
     * existing matching slot, then an empty slot, then round-robin replacement through
     * `replaceSlot`.
     */
    public static void drawTiledImage(int x, int y, int width, int height, int color, int alpha) {
        // Compares against `lastSlot` and `drawSlot`, which hold slot indices. Matching colour and
        // alpha therefore still go through the search each call.
        if (color != lastSlot || alpha != drawSlot) {
            int i = 0;

            search:
            while (true) {
                // Reached after all ten slots were checked without a match: the first free slot is
                // used, or else `replaceSlot` is overwritten and advanced, wrapping after 9.
                if (i >= 10) {
                    for (int slot = 0; slot < 10; ++slot) {
                        if (tileColors[slot] == -1) {
                            tileAlphas[slot] = alpha;
                            tileColors[slot] = color;
                            lastSlot = slot;
                            drawSlot = slot;
                            flushImageCache();
                            break search;
                        }
                    }

                    tileAlphas[replaceSlot] = alpha;
                    tileColors[replaceSlot] = color;
                    lastSlot = replaceSlot;
                    drawSlot = replaceSlot;
                    flushImageCache();
                    replaceSlot = ++replaceSlot % 10;
                    break;
                }

                if (tileColors[i] == color && tileAlphas[i] == alpha) {
                    lastSlot = i;
                    drawSlot = i;
                    break;
                }

                ++i;
            }
        }

        ChessCanvas3.graphics.setClip(x, y, width, height);
        // Tile counts are `width / 30`, plus one whenever that count is not a multiple of 30, and
        // at least one. For the 240×80 toast band this gives 8 + 1 = 9 columns and 2 + 1 = 3 rows,
        // and the clip trims the overflow.
        int columns = width / 30;
        if (columns % 30 != 0) {
            ++columns;
        }

        int rows = height / 30;
        if (rows % 30 != 0) {
            ++rows;
        }

        if (columns <= 0) {
            columns = 1;
        }

        if (rows <= 0) {
            rows = 1;
        }

        for (int col = 0; col < columns; ++col) {
            for (int row = 0; row < rows; ++row) {
                ChessCanvas3.graphics.drawImage(tileImages[drawSlot], x + col * 30, y + row * 30, 20);
            }
        }

        ChessCanvas3.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Server-side game settings for a Bluetooth match. The rows are those of free mode, except
     * that every key and touch skips the level row (1) and the rows sit 15 px apart. Confirm
     * starts the session and moves to connection progress (sub-state 6).
     */
    private void drawBluetoothMenu(Graphics g) {
        int maxValue = 0;
        switch (this.settingCursor) {
            case 0:
                maxValue = 2;
                break;
            case 1:
                maxValue = 2;
                break;
            case 2:
                maxValue = 3;
                break;
            case 3:
            case 4:
            case 5:
                maxValue = 3;
                break;
            default:
                break;
        }

        switch (ChessCanvas3.frameEvent) {
            case -7:
                playSound("press");
                requestState(2);
                break;
            case -6:
            case -5:
            case 53:
                playSound("press");
                // The session was created when the server role was chosen, before this sub-state
                // was entered.
                btSession.start();
                btState = 6;
                break;
            case -4:
            case 54:
                this.settingValue = ChessCanvas3.wrapIncrement(this.settingValue, maxValue, true);
                this.storeSettingValue();
                playSound("move");
                break;
            case -3:
            case 52:
                this.settingValue = ChessCanvas3.wrapDecrement(this.settingValue, maxValue, true);
                this.storeSettingValue();
                playSound("move");
                break;
            case -2:
            case 56:
                this.settingCursor = ChessCanvas3.wrapIncrement(this.settingCursor, 6, true);
                if (this.settingCursor == 1) {
                    this.settingCursor = ChessCanvas3.wrapIncrement(this.settingCursor, 6, true);
                }

                this.restoreSettingValue();
                playSound("move");
                break;
            case -1:
            case 50:
                if (this.handicapSetting == 0) {
                    this.settingCursor = ChessCanvas3.wrapDecrement(this.settingCursor, 6, true);
                    if (this.settingCursor == 1) {
                        this.settingCursor = ChessCanvas3.wrapDecrement(this.settingCursor, 6, true);
                    }

                    this.restoreSettingValue();
                } else {
                    this.settingCursor = ChessCanvas3.wrapDecrement(this.settingCursor, 3, true);
                    if (this.settingCursor == 1) {
                        this.settingCursor = ChessCanvas3.wrapDecrement(this.settingCursor, 3, true);
                    }

                    this.restoreSettingValue();
                }

                playSound("move");
                break;
            case 4096:
            case 4097:
            case 4098:
            case 4099:
            case 4100:
            case 4101:
                int picked = ChessCanvas3.frameEvent - 4096;
                // Touching row 1 leaves the cursor where it is but reloads its value.
                if (picked != 1) {
                    this.settingCursor = picked;
                }

                this.restoreSettingValue();
                playSound("move");
                break;
            default:
                break;
        }

        drawBackground(g);
        drawLeftCorner(g);
        drawRightCorner(g);
        tmpImage = smlImages.getImage(80);
        drawClippedImage(g, tmpImage, 120, 25, 0, 0, tmpImage.getWidth(), tmpImage.getHeight() / 2, 17);
        ++this.valueTicks;
        if (this.valueTicks > 3) {
            this.valueTicks = 3;
        }

        for (int i = 0; i < 3; ++i) {
            switch (i) {
                case 0:
                    this.drawOptionRow(g, 0, 43, 80 + i * 15, 20);
                    break;
                case 2:
                    this.drawOptionRow(g, 2, 43, 80 + i * 15, 20);
                    break;
                default:
                    break;
            }

            if (this.settingCursor != i) {
                tmpImage.getHeight();
            }
        }

        for (int i = 0; i < 3; ++i) {
            switch (i) {
                case 0:
                    this.drawRowIcon(g, this.sideSetting, 170, 80 + i * 15 - 2, 17);
                    break;
                case 2:
                    drawClippedImage(g, smlImages.getImage(68), 170, 80 + i * 15 - 2, 0, smlImages.image.getHeight() / 10 * (7 + this.handicapSetting), smlImages.image.getWidth(), smlImages.image.getHeight() / 10, 17);

                    for (int slot = 0; slot < this.slotValues.length; ++slot) {
                        int slotY = 80 + i * 15 + slot * 35 + 35;
                        tmpImage = smlImages.getImage(104);
                        drawClippedImage(g, tmpImage, 70, slotY, 0, tmpImage.getHeight() / 3 * slot, tmpImage.getWidth(), tmpImage.getHeight() / 3, 20);
                        if (this.settingCursor >= 2 && this.settingCursor != slot + 3) {
                            tmpImage.getHeight();
                        }

                        if (this.settingCursor == slot + 3) {
                            this.drawBlinkArrow(g, 156, 190, slotY, 24, 20);
                        }

                        if (this.slotValues[slot] > 0) {
                            this.drawDigits(67, this.slotValues[slot], 0, 167, slotY + 3, 20);
                        } else {
                            this.drawDigits(67, this.slotValues[slot], 1, 167, slotY + 3, 20);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        if (this.settingCursor <= 2) {
            this.drawBlinkArrow(g, 144, 196, 80 + 15 * this.settingCursor, 24, 20);
            tmpImage.getHeight();
            tmpImage.getHeight();
        }

    }

    /**
     * Draws label frame `index + 2` of the five-row smlImages 63 at x 43 and `y`.
     */
    private void drawOptionRow(Graphics g, int index, int x, int y, int anchor) {
        tmpImage = smlImages.getImage(63);
        drawClippedImage(g, tmpImage, 43, y, 0, tmpImage.getHeight() / 5 * (index + 2), tmpImage.getWidth(), tmpImage.getHeight() / 5, 20);
    }

    /**
     * Draws frame `value - 1` of the 13-frame strip rlImages 14, centred at x; frames exist for
     * values 1..13.
     */
    final void drawCounter(Graphics g, int value, int x, int y, int anchor) {
        tmpImage = rlImages.getImage(14);
        drawClippedImage(g, tmpImage, x, y, (value - 1) * tmpImage.getWidth() / 13 - 1, 0, tmpImage.getWidth() / 13, tmpImage.getHeight(), 17);
    }

    /**
     * Draws a device or service list: the title in red at the top, a white rule at y 20, and one
     * 20 px row per non-null name from y 30, with the selected row on a blue bar. Null names leave
     * their row empty. The back key returns to the main menu.
     */
    public final void onServices(String title, String[] names, int selected) {
        ChessCanvas3.fillScreen(0);
        drawBackground(ChessCanvas3.graphics);
        drawLeftCorner(ChessCanvas3.graphics);
        drawRightCorner(ChessCanvas3.graphics);
        ChessCanvas3.graphics.setColor(16711680);
        ChessCanvas3.graphics.drawString(title, 120, 0, 17);
        ChessCanvas3.graphics.setColor(16777215);
        ChessCanvas3.graphics.drawLine(0, 20, 240, 20);
        if (names != null && names.length > 0) {
            for (int i = 0; i < names.length; ++i) {
                if (names[i] != null) {
                    if (i == selected) {
                        ChessCanvas3.graphics.setColor(255);
                        ChessCanvas3.graphics.fillRect(0, 30 + i * 20 - 1, 240, 19);
                    }

                    ChessCanvas3.graphics.setColor(16711680);
                    ChessCanvas3.graphics.drawString(names[i], 10, 30 + i * 20, 20);
                }
            }
        }

        this.returnOnBackKey();
    }

    /**
     * Parses a Bluetooth message of comma-terminated fields, field 0 being the type. The comma
     * count sets the field count, so text after the last comma is dropped; for "2,1,0,3.4.5," the
     * fields are 2, 1, 0 and 3.4.5. Type 2 on a client with four fields stores dotted field 3 as
     * the peer's counters, and type 6 returns to the main menu.
     */
    public final void onData(String message, int length) {
        PaletteImage game = boardRenderer.btPeer;
        String rest = message;
        int count = 0;

        for (int i = 0; i < rest.length(); ++i) {
            if (rest.charAt(i) == ',') {
                ++count;
            }
        }

        String[] fields = new String[count];

        for (int i = 0; i < count; ++i) {
            fields[i] = rest.substring(0, rest.indexOf(","));
            // `PaletteImage.skipToken` supplies the remainder from which the next field is cut.
            rest = PaletteImage.skipToken(0, rest);
        }

        if (fields != null && fields.length > 0) {
            int type;
            try {
                // A non-numeric type becomes -1, and only the bookkeeping below runs.
                type = Integer.parseInt(fields[0].trim());
            } catch (NumberFormatException e) {
                type = -1;
            }
            switch (type) {
                case 2:
                    if (!game.isServer && fields.length > 3) {
                        try {
                            Integer.parseInt(fields[1]);
                            Integer.parseInt(fields[2]);
                            int[] parsed = game.parseDotted(fields[3]);
                            game.counters = parsed;
                            System.arraycopy(game.parseDotted(fields[3]), 0, game.counters, 0, parsed.length);

                            for (int i = 0; i < game.counters.length; ++i) {
                                System.out.println(new StringBuffer().append("msg_rangArry======").append(game.counters[i]).toString());
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 5:
                    if (fields.length > 1) {
                        try {
                            Integer.parseInt(fields[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 6:
                    requestState(2);
                    break;
                default:
                    break;
            }

            // Any non-empty message marks a message as received and flips the peer's `idle` flag,
            // whatever its type.
            game.owner.engine.messageReceived = true;
            game.idle = !game.idle;
        } else {
            // A message without commas gives no fields and is only reported.
            System.out.println("空数据！！！！！！！！！！！！！");
        }

        this.returnOnBackKey();
    }

    /**
     * Draws a status screen: background, corners, and `text` in red across the top above a white
     * rule at y 20.
     */
    public final void onMessage(String text) {
        ChessCanvas3.fillScreen(0);
        drawBackground(ChessCanvas3.graphics);
        drawLeftCorner(ChessCanvas3.graphics);
        drawRightCorner(ChessCanvas3.graphics);
        ChessCanvas3.graphics.setColor(16711680);
        ChessCanvas3.graphics.drawString(text, 120, 0, 17);
        ChessCanvas3.graphics.setColor(16777215);
        ChessCanvas3.graphics.drawLine(0, 20, 240, 20);
        this.returnOnBackKey();
    }

    public final void onReady() {
        drawBackground(ChessCanvas3.graphics);
        drawRightCorner(ChessCanvas3.graphics);
        this.returnOnBackKey();
    }

    private void returnOnBackKey() {
        if (ChessCanvas3.frameEvent == -7) {
            requestState(2);
        }
    }

    /**
     * Unpauses and starts the payment for `payType`. With pay option 0 the payment provider is
     * asked with the item's codes; otherwise the request goes through the overlay's canvas. For
     * type 1 the amount sent is `(2 - payAttempts) * 20`: 40 on the first attempt and 20 on the
     * second.
     */
    public final void onPaymentCheck() {
        ChessCanvas3.setPaused(false);
        switch (payType) {
            case 1:
                if (overlay.getSelectedPay() == 0) {
                    payment.requestPayment(2, "01", "01");
                    break;
                }
                overlay.canvas.send("02", new StringBuffer().append((2 - payAttempts) * 20).append("").toString());
                return;
            case 2:
                if (overlay.getSelectedPay() == 0) {
                    payment.requestPayment(2, "03", "03");
                    return;
                }
                overlay.canvas.send("03", "20");
                break;
            case 3:
                if (overlay.getSelectedPay() == 0) {
                    payment.requestPayment(2, "10", "02");
                    break;
                }
                overlay.canvas.send("02", "20");
                return;
            default:
                break;
        }
    }

    /**
     * Handles a payment outcome after pausing: -1 opens board state 105, 1 counts as a success for
     * `payType`, and other results are ignored.
     */
    public final void onPayResult(int result) {
        ChessCanvas3.setPaused(true);
        switch (result) {
            case -1:
                boardRenderer.requestState(105);
                return;
            case 1:
                switch (payType) {
                    case 1:
                        // Type 1 needs two successes, unless pay option 1 or fee mode is active,
                        // in which case one success counts as both. The first of two goes to board
                        // state 103, and completion goes to 104.
                        ++payAttempts;
                        if (overlay.getSelectedPay() == 1 || feeMode) payAttempts = 2;
                        if (payAttempts < 2) {
                            boardRenderer.requestState(103);
                            break;
                        }
                        boardRenderer.requestState(104);
                        break;
                    case 2:
                        boardRenderer.requestState(104);
                        break;
                    case 3:
                        boardRenderer.requestState(104);
                        break;
                    default:
                        break;
                }

                // Rewards: type 1 sets `paid` and `payLevel` 3 once complete, type 2 adds 10 to
                // `payLevel`, and type 3 sets `bonusUnlocked`. The settings are saved after every
                // success.
                switch (payType) {
                    case 1:
                        if (payAttempts >= 2) {
                            paid = true;
                            payLevel = 3;
                        }
                        break;
                    case 2:
                        payLevel += 10;
                        break;
                    case 3:
                        bonusUnlocked = true;
                        break;
                    default:
                        break;
                }

                boardRenderer.saveSettings();
                break;
            default:
                break;
        }
    }

    public final void beginDraw() {
        ChessCanvas3.fillScreen(0);
    }

    public final void setLeftSoftKey(String text) {
        drawLeftText(text, 16777215, 0);
    }

    public final void setRightSoftKey(String text) {
        drawRightText(text, 16777215, 0);
    }

    public final void setActive(boolean enabled) {
        ChessCanvas3.setPaused(enabled);
    }

    /**
     * Returns to the previous screen with a light switch, so its cursor and page state survive,
     * and restarts the music.
     */
    public final void refreshUser() {
        setPendingState(previousState, false);
        ChessCanvas3.playMusic(soundA);
    }

    public final void openRankZone() {
        requestState(2);
    }

    /**
     * Opens the game screen and puts the board in its state 6.
     */
    public final void openMyRank() {
        requestState(6);
        boardRenderer.requestState(6);
    }

    /**
     * Option 0 shows board state 102 and starts the payment; option 1 shows a progress text in the
     * overlay and board state 31, then starts it. Other values do nothing.
     */
    public final void selectPay(int result) {
        if (result == 0) {
            boardRenderer.requestState(102);
            this.onPaymentCheck();
            return;
        }
        if (result == 1) {
            overlay.setInfoText(0, "Q币支付中...");
            boardRenderer.requestState(31);
            this.onPaymentCheck();
        }

    }

    public final void goBackToGame() {
        boardRenderer.requestState(101);
    }

    /**
     * Treats the call as a successful payment, then forces board state 104.
     */
    public final void openRankList() {
        this.onPayResult(1);
        boardRenderer.requestState(104);
    }

    public final void requestAction(int state) {
        requestState(state);
    }

    /**
     * Outlined text on the shared graphics. Null text is skipped, and the outline is left out when
     * both colours are equal.
     */
    public static void drawEdgedText(String text, int x, int y, int anchor, int color, int edgeColor) {
        if (text == null) return;
        if (edgeColor != color) {
            ChessCanvas3.graphics.setColor(edgeColor);
            ChessCanvas3.graphics.drawString(text, x - 1, y, anchor);
            ChessCanvas3.graphics.drawString(text, x + 1, y, anchor);
            ChessCanvas3.graphics.drawString(text, x, y - 1, anchor);
            ChessCanvas3.graphics.drawString(text, x, y + 1, anchor);
        }

        ChessCanvas3.graphics.setColor(color);
        ChessCanvas3.graphics.drawString(text, x, y, anchor);
    }

    /**
     * White text at the left soft-key position (3, 298), without an outline.
     */
    public static void drawFooterText(String text, int unused) {
        ChessCanvas3.graphics.setColor(16777215);
        ChessCanvas3.graphics.drawString(text, 3, 298, 20);
    }
}
