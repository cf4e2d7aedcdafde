import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays levels through GameLoop as the MIDlet builds it: the test stops the loop's thread and
 * ticks GameLoop.update itself, pressing keys on the game's canvas. A solution places items from
 * the inventory ("P type x y", then r+N / r-N rotations, zN resizes, f flip), lays ropes
 * ("R piece.slot ..."), and starts the simulation.
 */
public class LevelTest {
    static final String[] SOLUTIONS = {
        "P 10 96 120",
        "P 1 56 80",
        "P 10 48 72 z3 r+2",
        "P 7 72 104",
        "P 4 88 152",
        "P 0 8 48",
        "R 2.0 3.0 5.0",
        "P 3 56 136; P 1 112 136",
        "P 9 56 88; P 6 136 144",
        "P 5 128 104",
        "P 6 96 144",
        "P 2 56 56; P 10 96 96 z3 r+1",
        "P 12 72 128; P 13 120 64; R 2.0 6.0 5.0",
        "P 3 160 136; P 11 216 136; P 5 128 104",
        "P 7 72 80; P 3 120 136; P 20 176 128",
    };

    static GameLoop engine;

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        engine = (GameLoop) Emu.get(PeteyAndJaydee.class, "engine");
        ScoreStore.setFlags(14);
        SettingsStore.setVibrationOn(false);
    }

    @Test
    public void everyLevelIsWonWithItsSolution() throws Exception {
        String only = System.getProperty("level");
        for (int n = 1; n <= SOLUTIONS.length; n++) {
            if (only == null || only.equals("" + n)) {
                assertTrue("level " + n, play(n, SOLUTIONS[n - 1]));
            }
        }
    }

    /** Starts level n as the level list does, plays the solution and tells whether it was won. */
    static boolean play(int n, String solution) throws Exception {
        stopThread();
        set("status", 4611);
        call("process");
        set("status", 4352 + n - 1);
        call("process");
        stopThread();
        tick(0);
        tick(0);
        GameScreen screen = (GameScreen) Emu.get(GameLoop.class, "screen");
        GameLevel level = (GameLevel) Emu.get(GameLoop.class, "gameLevel");
        for (String step : solution.split(";")) {
            String[] a = step.trim().split(" ");
            if (a[0].equals("P")) {
                pick(screen, Integer.parseInt(a[1]));
                Board b = (Board) Emu.get(GameLevel.class, "heldPiece");
                move(Integer.parseInt(a[2]) - b.getX(), Emu.RIGHT, Emu.LEFT);
                move(Integer.parseInt(a[3]) - b.getY(), Emu.DOWN, Emu.UP);
                tick(Emu.FIRE);
                for (int i = 4; i < a.length; i++) {
                    int times = a[i].length() > 1 ? Math.abs(Integer.parseInt(a[i].substring(1).replace("+", ""))) : 1;
                    int key = a[i].startsWith("z") ? '9' : a[i].startsWith("f") ? '7' : a[i].startsWith("r-") ? '3' : '1';
                    for (int j = 0; j < times; j++) tick(key);
                }
                tick(Emu.FIRE);
                assertNull("placed " + step, Emu.get(GameLevel.class, "heldPiece"));
            } else {
                pick(screen, 15);
                tick(0);
                for (int i = 1; i < a.length; i++) {
                    String[] ps = a[i].split("\\.");
                    for (int j = 0; j < 80; j++) {
                        int[] sel = (int[]) Emu.get(level, "selection");
                        if (sel[0] == Integer.parseInt(ps[0]) && sel[1] == Integer.parseInt(ps[1])) break;
                        tick(Emu.RIGHT);
                    }
                    tick(Emu.FIRE);
                }
            }
        }
        pick(screen, -2);
        for (int t = 0; t < 3000 && GameLoop.getState() == 0 && (GameScreen.getState() & 16) == 0; t++) {
            tick(0);
            if (System.getProperty("trace") != null) trace(t);
        }
        return GameLoop.getState() == 1;
    }

    static void trace(int t) throws Exception {
        StringBuilder s = new StringBuilder("t" + t + " mode " + GameScreen.getState());
        Board[] pieces = GameLevel.getPieces();
        for (int i = 0; i < GameLevel.getPieceCount(); i++) {
            if (pieces[i].hasFlag(0)) s.append(" [" + pieces[i].getType() + " " + pieces[i].getX() + "," + pieces[i].getY() + "]");
        }
        System.out.println(s);
    }

    /** Goes back to the inventory bar and presses FIRE on the item of that type (-2: START). */
    static void pick(GameScreen screen, int type) throws Exception {
        for (int i = 0; i < 3 && !screen.getMenu().isActive(); i++) tick(Emu.DOWN);
        int[] ids = (int[]) Emu.get(screen, "itemIds");
        int slot = ids.length + 3 + type;
        for (int i = 0; i < ids.length; i++) if (ids[i] == type) slot = i;
        for (int i = 0; i < 20; i++) tick(Emu.LEFT);
        for (int i = 0; i < slot; i++) tick(Emu.RIGHT);
        tick(Emu.FIRE);
    }

    static void move(int d, int plus, int minus) throws Exception {
        assertEquals("grid step", 0, d % 8);
        for (int i = 0; i < Math.abs(d) / 8; i++) tick(d > 0 ? plus : minus);
    }

    /** One 100 ms tick of the game loop with the key held down during it. */
    static void tick(int key) throws Exception {
        int code = key == 0 ? 0 : key >= '0' ? key : Emu.canvas.getKeyCode(key);
        if (code != 0) Emu.canvas.keyPressed(code);
        engine.update(100);
        if (code != 0) Emu.canvas.keyReleased(code);
    }

    static void stopThread() throws Exception {
        set("gameThread", null);
        Thread.sleep(150);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameLoop.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(engine, value);
    }

    static void call(String name) throws Exception {
        Method m = GameLoop.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(engine);
    }
}
