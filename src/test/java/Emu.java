import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in this JVM on MicroEmulator with no window: the MIDlet's classes come from the
 * system class loader (so tests see the same statics), RMS is kept in memory, and keys go straight
 * to the game's PlayCanvas.
 */
class Emu {
    static final int SOFT = -6, UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, FIRE = 8;

    static PeteyAndJaydee midlet;
    static PlayCanvas canvas;
    static int minStatus = 0;

    /** Starts the MIDlet once and waits for the main menu. */
    static synchronized void start() throws Exception {
        if (midlet != null) return;
        File jad = File.createTempFile("petey", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: Petey & Jaydee, /icon.png, PeteyAndJaydee\nMIDlet-Name: Petey & Jaydee\n"
                    + "MIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\n");
        }
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "PeteyAndJaydee"});
        midlet = (PeteyAndJaydee) MIDletBridge.getCurrentMIDlet();
        canvas = (PlayCanvas) get(midlet, "canvas");
        for (int i = 0; i < 2000 && (get(PeteyAndJaydee.class, "engine") == null || cursor() == null); i++) {
            minStatus = Math.min(minStatus, GameLoop.getState());
            Thread.sleep(10);
        }
    }

    /** Presses and releases a game action (or a raw key code if negative or a digit) and lets two ticks pass. */
    static void key(int action) throws Exception {
        int code = (action < 0 || action >= '0') ? action : canvas.getKeyCode(action);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        Thread.sleep(250);
    }

    static void keys(int action, int times) throws Exception {
        for (int i = 0; i < times; i++) key(action);
    }

    /** Waits up to 5 s for the given status. */
    static boolean waitFor(int status) throws Exception {
        for (int i = 0; i < 500 && GameLoop.getState() != status; i++) Thread.sleep(10);
        return GameLoop.getState() == status;
    }

    /** The current frame as the canvas shows it. */
    static int pixel(int x, int y) {
        Image img = Image.createImage(176, 220);
        midlet.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static int colour(String image) {
        int[] rgb = new int[1];
        PeteyAndJaydee.loadImage(image).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Object get(Object o, String name) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    static Object cursor() throws Exception {
        return get(get(PeteyAndJaydee.class, "engine"), "cursor");
    }

    static int cursorInt(String name) throws Exception {
        return ((Integer) get(cursor(), name)).intValue();
    }
}
