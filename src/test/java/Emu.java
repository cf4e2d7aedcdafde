import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in this JVM on MicroEmulator with no window: the MIDlet's classes come from the
 * system class loader (so tests see the same statics), RMS is kept in memory, and keys go to the
 * game's own PlayCanvas while GameLoop's thread runs as in the emulator.
 */
class Emu {
    /**
     * SOFT is a raw key code. The others are MIDP Canvas game actions that key and LevelTest.tick
     * turn into key codes.
     */
    static final int SOFT = -6, UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;

    static PeteyAndJaydee midlet;
    static PlayCanvas canvas;
    static GameLoop engine;
    static boolean sawLoading, sawSplash;
    static Object[] settingsAtStart;

    /** Starts the MIDlet once and waits for the main menu. */
    static synchronized void start() throws Exception {
        // The MIDlet is started only once per JVM. The lock keeps two test classes from starting
        // it twice.
        if (midlet != null) return;
        File jad = File.createTempFile("petey", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: Petey & Jaydee, /icon.png, PeteyAndJaydee\nMIDlet-Name: Petey & Jaydee\n"
                    + "MIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\n");
        }
        // The emulator runs without a window. With the system class loader, the statics read
        // through reflection are the game's own.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "PeteyAndJaydee"});
        midlet = (PeteyAndJaydee) MIDletBridge.getCurrentMIDlet();
        canvas = (PlayCanvas) get(midlet, "canvas");
        // The settings are saved before any test changes them.
        settingsAtStart = new Object[] {SettingsStore.isSoundOn(), SettingsStore.getVolume(), SettingsStore.isTutorOn()};
        // This waits up to 3000 × 5 ms = 15 s for the engine and the main-menu cursor. Meanwhile
        // it notes whether the loading (-3) and splash (-2) states showed their placeholder
        // colours.
        for (int i = 0; i < 3000 && (engine == null || cursor() == null); i++) {
            engine = (GameLoop) get(PeteyAndJaydee.class, "engine");
            sawLoading |= GameLoop.getState() == -3 && pixel(40, 42) == colour("/loading.png");
            sawSplash |= GameLoop.getState() == -2 && pixel(88, 110) == colour("/splash.png");
            Thread.sleep(5);
        }
    }

    /** Presses and releases a game action (or a raw key code) and waits until the game read it. */
    static void key(int action) throws Exception {
        // Negative codes and codes from '0' (48) up are sent unchanged. The smaller positive
        // values are game actions, mapped through getKeyCode.
        int code = (action < 0 || action >= '0') ? action : canvas.getKeyCode(action);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        // This waits up to 200 × 5 ms for the game to clear pressedKeys, then 250 ms more so the
        // result can be handled.
        for (int i = 0; i < 200 && (Integer) get(canvas, "pressedKeys") != 0; i++) Thread.sleep(5);
        Thread.sleep(250);
    }

    static void keys(int action, int times) throws Exception {
        for (int i = 0; i < times; i++) key(action);
    }

    /** Waits up to 5 s for the condition. */
    static void until(BooleanSupplier c) throws Exception {
        // The condition is checked once more after the loop, so the assert fails only if it is
        // still false after 500 × 10 ms.
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(c.getAsBoolean());
    }

    /** Colour of a pixel of the frame the canvas shows now. */
    static int pixel(int x, int y) {
        // The frame is painted off screen at the 176 × 220 canvas size.
        Image img = Image.createImage(176, 220);
        midlet.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so the value compares with colour().
        return rgb[0] & 0xffffff;
    }

    /** Colour of a one-colour placeholder image. */
    static int colour(String image) {
        int[] rgb = new int[1];
        PeteyAndJaydee.loadImage(image).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Object get(Object o, String name) throws Exception {
        // The walk goes up through the superclasses so fields declared in Actor are found. A Class
        // argument reads a static field.
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /**
     * Unlike get, this only reaches static fields declared on c itself.
     */
    static void set(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static MenuCursor cursor() throws Exception {
        return engine == null ? null : (MenuCursor) get(engine, "cursor");
    }

    static int cursorInt(String name) throws Exception {
        MenuCursor c = cursor();
        // Integer.MIN_VALUE stands for no cursor yet and never equals a selectBase.
        return c == null ? Integer.MIN_VALUE : (Integer) get(c, name);
    }

    /** Waits for the menu whose FIRE results start at selectBase (4096 main, 4352 levels, 8448 settings). */
    static void menu(int selectBase) throws Exception {
        until(() -> {
            try {
                // Reflection errors while the menu is being rebuilt count as not ready yet.
                return cursorInt("selectBase") == selectBase && GameLoop.getState() == 0;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The actor of the given class that GameLoop shows now, or null. */
    static Actor object(Class type) throws Exception {
        Actor[] objects = (Actor[]) get(GameLoop.class, "objects");
        for (int i = 0; i < objects.length; i++) {
            if (type.isInstance(objects[i])) return objects[i];
        }
        return null;
    }

    /** Number of pixels of the given colour in a rectangle of the frame shown now. */
    static int count(int x, int y, int w, int h, int rgb) {
        Image img = Image.createImage(176, 220);
        midlet.paint(img.getGraphics());
        int[] px = new int[w * h];
        // The scan length is w, so px holds the rectangle row by row.
        img.getRGB(px, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) == rgb) n++;
        }
        return n;
    }

    static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }
}
