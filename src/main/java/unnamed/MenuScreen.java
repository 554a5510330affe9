package unnamed;

/**
 * Turns pointer presses into event codes for the next frame, and holds the one-frame wait that
 * lets the thinking spinner reach the screen before the computer's search blocks the loop.
 */
public final class MenuScreen {
    /**
     * A code that no region produces; it means the tap hit nothing.
     */
    private static final int NONE = 268435455;

    /** Rendered frames left before the search runs; -1 when not armed. */
    private static int framesUntilSearch = -1;
    /**
     * Static, like the countdown, so the wait is shared by every MenuScreen.
     */
    private static boolean searchDone;

    private final ChessCanvas owner;
    /** x, y, width, height and code of each hit region. */
    private final int[] regions = new int[8 * 5];
    private int regionCount;
    private boolean boardCells;
    private boolean tapped;
    private int tapX;
    private int tapY;

    public MenuScreen(ChessCanvas owner) {
        this.owner = owner;
    }

    /**
     * Arms the wait: after `frames` more rendered frames, `process` runs the search and
     * `isSearchDone` turns true.
     */
    public static void scheduleSearch(int frames) {
        // With frames 0, the next process call runs the search.
        framesUntilSearch = frames;
        searchDone = false;
    }

    /** True once the search of the last `scheduleSearch` has run. */
    public static boolean isSearchDone() {
        return searchDone;
    }

    public void clear() {
        regionCount = 0;
        boardCells = false;
        tapped = false;
    }

    /** Builds the hit regions of `ChessCanvas.currentState`. */
    public void rebuild() {
        // Also drops a tap not yet handled, so a press made under the old layout is not read
        // against the new one.
        clear();
        switch (ChessCanvas.currentState) {
            case 2:
                // The 8 visible rows of the main menu; codes are relative to the window.
                int pitch = ChessCanvas.cvImages.getImage(18).getHeight() / 11 + 8;
                for (int row = 0; row < 8; row++) {
                    addRegion(0, 112 + row * pitch, 240, pitch, 4096 + row);
                }
                break;
            case 17:
                for (int i = 0; i < 4; i++) {
                    addRegion(0, 130 + i * 29, 240, 29, 4096 + i);
                }
                break;
            case 6:
                boardCells = true;
                break;
            default:
                break;
        }
    }

    private void addRegion(int x, int y, int w, int h, int code) {
        int i = regionCount * 5;
        regions[i] = x;
        regions[i + 1] = y;
        regions[i + 2] = w;
        regions[i + 3] = h;
        regions[i + 4] = code;
        regionCount++;
    }

    /** Called from the event thread; only stores the point. */
    synchronized void press(int x, int y) {
        tapX = x;
        tapY = y;
        tapped = true;
    }

    /** Runs at the end of every rendered frame. */
    public void process() {
        // Example: scheduleSearch(1) counts down to 0 on the next frame and searches on the one
        // after, so the frame showing the spinner is drawn first.
        if (framesUntilSearch > 0) {
            framesUntilSearch--;
        } else if (framesUntilSearch == 0) {
            framesUntilSearch = -1;
            // Runs on the render thread and blocks it until the search ends.
            ChessCanvas.runAction(1);
            searchDone = true;
        }
        int x;
        int y;
        // Paired with press: the point is copied under the lock. A second press before this runs
        // replaces the first.
        synchronized (this) {
            if (!tapped) {
                return;
            }
            tapped = false;
            x = tapX;
            y = tapY;
        }
        // Hit-testing runs outside the lock, so press is not held up by it.
        int code = hit(x, y);
        if (code != NONE) {
            ChessCanvas3.postTouch(code);
        }
    }

    private int hit(int x, int y) {
        // An open dialog takes only its yes/no words ("是" at x 85, "否" at x 155, y 166) and the
        // soft keys.
        if (owner.dialogShown) {
            if (y >= 156 && y < 196) {
                if (x >= 55 && x < 115) {
                    return 36864;
                }
                if (x >= 125 && x < 185) {
                    return 36865;
                }
            }
            return softKey(x, y);
        }
        // Cells are 26 px around the piece centres x 15 + 26 * col, y 56 + 26 * row.
        if (boardCells && x >= 2 && x < 2 + 9 * 26 && y >= 43 && y < 43 + 10 * 26) {
            // Example: x 30, y 70 gives row 1, col 1, code 4096 + 9 + 1 = 4106.
            return 4096 + (y - 43) / 26 * 9 + (x - 2) / 26;
        }
        int code = softKey(x, y);
        if (code != NONE) {
            return code;
        }
        // Regions are tested in the order added; the first one that matches wins.
        for (int i = 0; i < regionCount * 5; i += 5) {
            if (x >= regions[i] && x < regions[i] + regions[i + 2]
                    && y >= regions[i + 1] && y < regions[i + 1] + regions[i + 3]) {
                return regions[i + 4];
            }
        }
        return NONE;
    }

    /** The soft-key labels sit in the bottom corners (y 298). */
    private static int softKey(int x, int y) {
        if (y >= 290) {
            if (x < 60) {
                return -6;
            }
            if (x >= 180) {
                return -7;
            }
        }
        return NONE;
    }
}
