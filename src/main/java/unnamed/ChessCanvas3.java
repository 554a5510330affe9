package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import st.STA;

/**
 * Platform layer: the 240x320 back buffer, the frame loop, key and touch input, the save record
 * and the music player. The engine (`ChessCanvas`) draws into `graphics` and reads the frame's
 * event from `frameEvent`.
 */
public class ChessCanvas3 extends Canvas implements Runnable {
    /**
     * Equal to 0x0FFFFFFF; it marks the absence of an event.
     */
    static final int NONE = 268435455;
    private static final int FRAME_MS = 80;
    /**
     * Size of the save record and buffer; every offset from getSaveBits must stay below it.
     */
    private static final int SAVE_SIZE = 3332;
    private static final String STORE_NAME = "xiangqi";

    /** The key or touch code of the current frame, NONE when there is none or it was used. */
    public static int frameEvent = NONE;
    /** The key currently held down, NONE when none is. */
    public static int heldKey = NONE;
    /** Frames the held key has been down. */
    public static int keyRepeatCount;
    public static Graphics graphics;
    public static Font font;
    /** Volume 0, 26, 53 or 80; 0 means sound off. */
    public static int volume = 26;
    public static SoundPlayer currentMusic;
    /** Whether currentMusic was started and not stopped since; players do not all report it. */
    private static boolean musicPlaying;

    private static boolean running = true;
    private static boolean stopped;
    private static boolean notifyHandling = true;
    private static int touchEvent = NONE;
    private static byte[] saveData = new byte[SAVE_SIZE];
    private static Random random = new Random();

    private final int[] keyQueue = new int[8];
    private int queueHead;
    private int queueSize;
    private boolean paused;
    private Image buffer;
    private ChessCanvas engine;

    public ChessCanvas3() {
        setFullScreenMode(true);
    }

    public void run() {
        buffer = Image.createImage(240, 320);
        graphics = buffer.getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        engine = new ChessCanvas(this);
        // One slice per frame; the cv images do not exist yet, so the loading screen is plain.
        for (int progress = 0; progress <= 110 && running; progress += 10) {
            // 12 slices run, from 0 to 110 in steps of 10.
            drawLoading(progress);
            flush();
            engine.loadStage(progress);
        }
        ChessCanvas.requestState(0);
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                // The event is taken before a pending state is applied, so the new state's first
                // frame already sees it.
                frameEvent = nextEvent();
                engine.applyPendingState();
                engine.render(graphics);
                // render may call requestStop; the loop then ends without another flush.
                if (!running) {
                    break;
                }
                flush();
                // Cleared after the frame so that each event is acted on once.
                frameEvent = NONE;
                if (heldKey != NONE) {
                    keyRepeatCount++;
                }
            }
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                // 80 ms gives 12.5 frames a second. The sleep is at least 10 ms even when a frame
                // overruns, so other threads still get time.
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    private void drawLoading(int progress) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        // Anchor 17 is TOP | HCENTER, centring the text on x 120.
        graphics.drawString("正在加载...", 120, 170, 17);
        graphics.drawRect(40, 200, 160, 8);
        // The bar grows to 156 pixels; at progress 55 it is 156 * 55 / 110 = 78 wide.
        graphics.fillRect(42, 202, 156 * progress / 110, 5);
    }

    private void flush() {
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            // Anchor 20 is TOP | LEFT.
            g.drawImage(buffer, 0, 0, 20);
        }
    }

    /**
     * A touch code posted by MenuScreen comes first; otherwise the oldest queued key, one per
     * frame.
     */
    private synchronized int nextEvent() {
        // Synchronized with keyPressed, which runs on the platform's event thread.
        int event = touchEvent;
        touchEvent = NONE;
        if (event == NONE && queueSize > 0) {
            event = keyQueue[queueHead];
            queueHead = (queueHead + 1) % keyQueue.length;
            queueSize--;
        }
        return event;
    }

    /** Makes `code` the next frame's event. */
    static void postTouch(int code) {
        touchEvent = code;
    }

    protected synchronized void keyPressed(int keyCode) {
        // At most 8 keys wait; further presses are dropped but still become heldKey.
        if (queueSize < keyQueue.length) {
            keyQueue[(queueHead + queueSize) % keyQueue.length] = keyCode;
            queueSize++;
        }
        heldKey = keyCode;
        keyRepeatCount = 0;
    }

    protected void keyReleased(int keyCode) {
        heldKey = NONE;
        keyRepeatCount = 0;
    }

    protected void pointerPressed(int x, int y) {
        if (engine != null && engine.touchHandler != null) {
            engine.touchHandler.press(x, y);
        }
    }

    /** Ignored while a system prompt is expected (see `setPaused`). */
    public void showNotify() {
        if (!notifyHandling) {
            return;
        }
        paused = false;
        if (engine != null) {
            engine.playPendingMusic();
        }
    }

    public void hideNotify() {
        if (!notifyHandling) {
            return;
        }
        paused = true;
        stopMusic();
    }

    /**
     * True is the normal case. False announces a system prompt (SMS, Bluetooth, network), during
     * which hideNotify and showNotify leave the game running and the music alone.
     */
    public static void setPaused(boolean handleNotify) {
        notifyHandling = handleNotify;
    }

    /** Ends the loop and the MIDlet; later calls do nothing. */
    public static void requestStop() {
        // running is cleared on every call, while stopped lets notifyDestroyed run only once.
        running = false;
        if (stopped) {
            return;
        }
        stopped = true;
        stopMusic();
        STA.instance.notifyDestroyed();
    }

    /** Starts looping music; the clip already playing is kept and only gets the current volume. */
    public static void playMusic(SoundPlayer music) {
        try {
            if (music != null && music == currentMusic && musicPlaying) {
                music.realizeAndPrefetch();
                return;
            }
            if (volume == 0 || music == null) {
                return;
            }
            stopMusic();
            if (music.realizeAndPrefetch()) {
                music.player.setLoopCount(-1);
                music.player.start();
                musicPlaying = true;
            }
            // currentMusic is set even when the clip could not be prepared, so stopMusic still
            // reaches it.
            currentMusic = music;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Plays a sound effect from its start; null is allowed. */
    public static void playSoundLoop(SoundPlayer sp, boolean loop) {
        if (volume == 0 || sp == null || sp.player == null) {
            return;
        }
        try {
            // A finished clip starts again from the beginning; one still playing is rewound.
            if (sp.player.getState() == Player.STARTED) {
                sp.player.stop();
                sp.player.setMediaTime(0);
            }
            sp.realizeAndPrefetch();
            // A loop count of -1 repeats forever.
            sp.player.setLoopCount(loop ? -1 : 1);
            sp.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopMusic() {
        musicPlaying = false;
        if (currentMusic == null) {
            return;
        }
        try {
            currentMusic.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Uniform in min..max, both included. */
    public static int randomRange(int min, int max) {
        // Example: (3, 5) gives 3, 4 or 5. A max below min throws from Random.nextInt.
        return min + random.nextInt(max - min + 1);
    }

    /** Next of `n` entries; past the last it wraps to 0, or stays at n-1 without wrap. */
    public static int wrapIncrement(int v, int n, boolean wrap) {
        v++;
        if (v >= n) {
            v = wrap ? 0 : n - 1;
        }
        return v;
    }

    public static int wrapDecrement(int v, int n, boolean wrap) {
        v--;
        if (v < 0) {
            v = wrap ? n - 1 : 0;
        }
        return v;
    }

    public static void fillScreen(int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(0, 0, 240, 320);
    }

    /** Draws the w x h part at (srcX,srcY) of the image with its top-left corner at (x,y). */
    public static void drawClipped(Image img, int x, int y, int srcX, int srcY, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(img, x - srcX, y - srcY, 20);
        // The full-screen clip is restored so later drawing is not cut off.
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawSprite(Image img, int x, int y, int anchor, int transform) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Despite the name, draws the image mirrored left to right. */
    public static void drawSpriteMirrored(Image img, int x, int y, int anchor) {
        drawSprite(img, x, y, anchor, Sprite.TRANS_MIRROR);
    }

    public static void drawSpriteRotated(Image img, int x, int y, int anchor) {
        drawSprite(img, x, y, anchor, Sprite.TRANS_ROT180);
    }

    /**
     * Reads record 1 into the save buffer. A missing or shorter record leaves the rest zero, so
     * byte 0 (the "save exists" flag) is 0 on a first run.
     */
    public static void loadRecords() {
        // A fresh buffer drops changes made since the last saveGame. Record ids start at 1, and a
        // longer record is cut to SAVE_SIZE.
        saveData = new byte[SAVE_SIZE];
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() > 0) {
                byte[] record = rs.getRecord(1);
                if (record != null) {
                    System.arraycopy(record, 0, saveData, 0, Math.min(record.length, SAVE_SIZE));
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Writes the whole save buffer as record 1. */
    public static void saveGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() > 0) {
                // Replaces record 1 whole.
                rs.setRecord(1, saveData, 0, SAVE_SIZE);
            } else {
                rs.addRecord(saveData, 0, SAVE_SIZE);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * `addr` is byteOffset << 4 | width, width 1 or 4 bytes (4 is big-endian); element `index`
     * starts at byteOffset + index * width. 1-byte elements read as 0..255.
     */
    public static int getSaveBits(int addr, int index) {
        int width = addr & 15;
        // Example: addr (100 << 4) | 4 with index 2 reads bytes 108..111. Any width other than 4
        // reads a single byte.
        int off = (addr >>> 4) + index * width;
        if (width == 4) {
            return (saveData[off] & 255) << 24 | (saveData[off + 1] & 255) << 16
                    | (saveData[off + 2] & 255) << 8 | saveData[off + 3] & 255;
        }
        return saveData[off] & 255;
    }

    /** Changes the buffer only; `saveGame` stores it. */
    public static void setSaveBits(int value, int addr, int index) {
        int width = addr & 15;
        int off = (addr >>> 4) + index * width;
        if (width == 4) {
            saveData[off] = (byte) (value >> 24);
            saveData[off + 1] = (byte) (value >> 16);
            saveData[off + 2] = (byte) (value >> 8);
            saveData[off + 3] = (byte) value;
        } else {
            saveData[off] = (byte) value;
        }
    }

    public static byte getSaveByte(int addr) {
        // The cast turns 128..255 into negative values, so 255 becomes -1.
        return (byte) getSaveBits(addr, 0);
    }

    public static void setSaveByte(byte value, int addr) {
        setSaveBits(value, addr, 0);
    }

    /** The width still comes from the address, so a 1-byte field keeps only the low byte. */
    public static void setSaveInt(int value, int addr) {
        setSaveBits(value, addr, 0);
    }
}
