package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts st.STA on MicroEmulator's headless device with the project's JAD, as a user starts it,
 * and feeds it key codes. Every start loads the game in a fresh MIDlet class loader, so its static
 * state begins anew; the record store is kept between starts, so a second start is a restart.
 * Game fields are read by reflection through that class loader.
 */
final class Phone {
    static final int NONE = 268435455;
    /**
     * Static, so the records outlive a start. Only clearRecords replaces them.
     */
    static MemoryRecordStoreManager records = new MemoryRecordStoreManager();
    /**
     * Cleared on every start, so index 0 is the first request of the current run.
     */
    static final List<String> requests = new ArrayList<String>();
    /** Set when the MIDlet called notifyDestroyed. */
    static boolean destroyed;

    MIDlet midlet;

    /**
     * MicroEmulator keeps the players of every MIDlet in one unlocked static list, which a WAV
     * player leaves from the sound thread once it stops, while closing a MIDlet walks the list.
     * This list is locked and keeps each player until then; closing a player twice does nothing.
     */
    static final class Players extends ArrayList<Object> {
        public synchronized boolean add(Object player) {
            return super.add(player);
        }

        public boolean remove(Object player) {
            return false;
        }

        public synchronized Object get(int index) {
            return super.get(index);
        }

        public synchronized int size() {
            return super.size();
        }

        public synchronized void clear() {
            super.clear();
        }
    }

    static Phone start() {
        requests.clear();
        try {
            // The static list lives for the whole JVM. It is swapped once, and later starts find a
            // Players already in place.
            java.lang.reflect.Field players = field(MIDletBridge.class, "players");
            if (!(players.get(null) instanceof Players)) {
                players.set(null, new Players());
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent display = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources load through the MIDlet's own class, and so through its class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Returning false tells the MIDlet it need not exit for the request. Tests read
                // the URL from requests.
                requests.add(url);
                return false;
            }
        };
        Common common = new Common(context) {
            public void notifyDestroyed(MIDletContext midletContext) {
                destroyed = true;
                super.notifyDestroyed(midletContext);
            }

            /** The game ends here; MicroEmulator's launcher would take the next game's display. */
            protected void startLauncher(MIDletContext midletContext) {
                try {
                    midletContext.getMIDletAccess().destroyApp(true);
                } catch (Exception e) {
                    // MicroEmulator's own launcher ignores this too
                }
            }
        };
        // Reset before init, so a destroy from an earlier start does not count for this one.
        destroyed = false;
        List<String> params = new ArrayList<String>();
        // 240 by 320 is also the size that screenshot copies.
        params.add("--resizableDevice");
        params.add("240");
        params.add("320");
        params.add("--propertiesjad");
        params.add("chess.jad");
        params.add("st.STA");
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/resizable/device.xml", true, false), J2SEDevice.class);
        // Every start gets the same static manager, which is what makes a second start a restart.
        common.setRecordStoreManager(records);
        common.initMIDlet(true);
        Phone phone = new Phone();
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        // start returns only once the title is up, so every test begins in state 0.
        phone.waitForTitle();
        return phone;
    }

    /** Waits until every loading slice has run and the title screen is on. */
    private void waitForTitle() {
        // Loading gets ten seconds. A slower load ends in the AssertionError below.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                Object canvas = field(midlet.getClass(), "canvas").get(null);
                Object engine = canvas == null ? null : field(canvas.getClass(), "engine").get(canvas);
                if (engine != null && field(engine.getClass(), "overlay").get(engine) != null && state() == 0) {
                    frames(1);
                    return;
                }
                frames(1);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("the title screen did not come");
    }

    /** Wipes the saved records, for a first start. */
    static void clearRecords() {
        records = new MemoryRecordStoreManager();
    }

    /**
     * Presses and releases a key, then waits until a frame has taken it and the next one ran.
     * MicroEmulator hands the key to the canvas on its own thread, so the press is awaited first.
     */
    void key(int code) {
        try {
            Object canvas = field(midlet.getClass(), "canvas").get(null);
            // queueSize belongs to the canvas but heldKey is static, hence get(canvas) and
            // get(null) below.
            java.lang.reflect.Field queued = field(canvas.getClass(), "queueSize");
            java.lang.reflect.Field held = field(canvas.getClass(), "heldKey");
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
            long end = System.currentTimeMillis() + 5000;
            // Releasing before the canvas has seen the press could lose the key. Both waits share
            // one 5 s deadline, and neither throws when it passes.
            while ((Integer) held.get(null) != code && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
            while ((Integer) queued.get(canvas) > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Two more frames let the screen act on the key before the test reads anything.
        frames(2);
    }

    void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** Lets the game run for n frames of its loop. */
    void frames(int n) {
        try {
            // One frame is taken as 90 ms; for example, frames(30) sleeps 2.7 s.
            Thread.sleep(90L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to 10 s until the static or instance field path reaches the value. */
    void waitFor(String path, Object value) {
        // value must have the field's boxed type: an Integer never equals a Byte or a Long, so the
        // wait would only time out.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (value.equals(get(path))) {
                return;
            }
            frames(1);
        }
        throw new AssertionError(path + " is " + get(path) + ", expected " + value);
    }

    /**
     * Reads a dotted path that starts with a class of package unnamed, for example
     * "ChessCanvas.boardRenderer.state".
     */
    Object get(String path) {
        try {
            String[] parts = path.split("\\.");
            // Loaded through the MIDlet's class loader. The test's own copy of the class would be
            // a different class with its own statics.
            Class<?> type = midlet.getClass().getClassLoader().loadClass("unnamed." + parts[0]);
            Object target = null;
            for (int i = 1; i < parts.length; i++) {
                // The first field is static on the named class. Later ones are looked up on the
                // runtime class of the value reached so far.
                java.lang.reflect.Field field = field(target == null ? type : target.getClass(), parts[i]);
                target = field.get(target);
            }
            return target;
        } catch (Exception e) {
            throw new RuntimeException(path, e);
        }
    }

    void set(String path, Object value) {
        try {
            int dot = path.lastIndexOf('.');
            String owner = path.substring(0, dot);
            String name = path.substring(dot + 1);
            Class<?> type = midlet.getClass().getClassLoader().loadClass("unnamed." + owner.split("\\.")[0]);
            // A one-part owner names a static field. A longer owner is resolved with get to the
            // object that holds the field.
            Object target = owner.indexOf('.') < 0 ? null : get(owner);
            field(target == null ? type : target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(path, e);
        }
    }

    /** Calls a static method of a game class, e.g. call("Launcher", "answerPaid", true). */
    Object call(String className, String method, Object... args) {
        try {
            Class<?> type = midlet.getClass().getClassLoader().loadClass("unnamed." + className);
            for (java.lang.reflect.Method m : type.getDeclaredMethods()) {
                // Matched by name and argument count only, and the first declared match wins. The
                // method must be static, and boxed arguments are unboxed by reflection.
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (Exception e) {
            throw new RuntimeException(method, e);
        }
    }

    /** Calls a method of the game object at a dotted path, e.g. invoke("ChessCanvas.boardRenderer", "reset"). */
    Object invoke(String path, String method, Object... args) {
        try {
            Object target = get(path);
            // getMethods lists public methods only, inherited ones included, so no setAccessible
            // is needed.
            for (java.lang.reflect.Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    return m.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (Exception e) {
            throw new RuntimeException(method, e);
        }
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up the superclasses so that fields declared in a parent are found too, private
        // ones included.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Whether a sound player is playing. */
    static boolean playing(Object player) {
        return ((javax.microedition.media.Player) player).getState() == javax.microedition.media.Player.STARTED;
    }

    /** Writes the frame the game last drew to a PNG file, for looking at a screen. */
    void screenshot(String file) {
        try {
            Object canvas = field(midlet.getClass(), "canvas").get(null);
            javax.microedition.lcdui.Image buffer =
                    (javax.microedition.lcdui.Image) field(canvas.getClass(), "buffer").get(canvas);
            // The buffer is read at the 240 by 320 size the device is started with.
            int[] rgb = new int[240 * 320];
            buffer.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            java.awt.image.BufferedImage out =
                    new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
            out.setRGB(0, 0, 240, 320, rgb, 0, 240);
            javax.imageio.ImageIO.write(out, "png", new java.io.File(file));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** From the title: opens the main menu entry at list index n (0 = 段位认证). */
    void menu(int n) {
        // The first fire leaves the title for the menu, whose cursor starts on entry 0.
        key(-5);
        for (int i = 0; i < n; i++) {
            key(-2);
        }
        key(-5);
        frames(3);
    }

    /** A key on a toast only closes it; this closes one if it is up. */
    void closeToast() {
        if ((Boolean) get("ChessCanvas.boardRenderer.engine.toastShown")) {
            key(-5);
        }
    }

    /** Moves the board cursor with the arrow keys; each step slides for four frames. */
    void cursorTo(int col, int row) {
        // Columns first, then rows. Each key plus three frames is five frames, more than the
        // four-frame slide, so the next read sees the cursor at rest.
        while ((Integer) get("ChessCanvas.boardRenderer.cursorCol") != col) {
            key(col < (Integer) get("ChessCanvas.boardRenderer.cursorCol") ? -3 : -4);
            frames(3);
        }
        while ((Integer) get("ChessCanvas.boardRenderer.cursorRow") != row) {
            key(row < (Integer) get("ChessCanvas.boardRenderer.cursorRow") ? -1 : -2);
            frames(3);
        }
    }

    /** Plays a move with the cursor and fire: the piece on (col, row), then the target. */
    void play(int fromCol, int fromRow, int toCol, int toRow) {
        cursorTo(fromCol, fromRow);
        key(-5);
        cursorTo(toCol, toRow);
        key(-5);
    }

    /** The piece code on the board at file col, rank row (rank 0 is the top of the FEN). */
    int piece(int col, int row) {
        // squares is 16 wide with a three-square border; for example, col 0, row 2 reads index
        // (2+3)*16+0+3 = 83.
        return ((byte[]) get("ChessCanvas.boardRenderer.board.squares"))[(row + 3) * 16 + col + 3];
    }

    int state() {
        return (Integer) get("ChessCanvas.currentState");
    }

    int boardState() {
        return (Integer) get("ChessCanvas.boardRenderer.state");
    }

    /** Ends the game the way the menu's exit does. */
    void stop() {
        // A game that already ended itself, as after a platformRequest exit, is not stopped again.
        if (destroyed) {
            return;
        }
        call("ChessCanvas3", "requestStop");
        // Three frames give the stop time to run before the next start.
        frames(3);
    }
}
