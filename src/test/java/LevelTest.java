import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays levels through GameLoop as the MIDlet builds it: the test stops the loop's thread and
 * ticks GameLoop.update and process itself, pressing keys on the game's canvas. A solution places
 * items from the inventory ("P type x y", then r+N / r-N rotations, zN resizes, f flip), lays
 * ropes ("R piece.slot ..."), and starts the simulation.
 */
public class LevelTest {
    /**
     * Entry n - 1 solves level n.
     */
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
        "P 2 56 56; P 10 96 96 z3 r-1",
        "P 12 72 128; P 13 120 64; R 2.0 6.0 5.0",
        "P 3 160 136; P 11 216 136; P 5 128 104",
        "P 7 72 80; P 3 120 136; P 20 176 128",
    };

    static GameLoop engine;
    static GameScreen screen;
    static GameLevel level;

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        engine = (GameLoop) Emu.get(PeteyAndJaydee.class, "engine");
        // All fourteen levels are unlocked, so any of them can be started from the level list.
        ScoreStore.setCompletedLevel(14);
    }

    /** Gives the game back its own thread, in the main menu. */
    @AfterClass
    public static void resumeLoop() throws Exception {
        // 4611 leaves for the main menu, then startGame gives the loop its own thread again.
        process(4611);
        engine.startGame();
    }

    @Test
    public void everyLevelIsWonWithItsSolution() throws Exception {
        for (int n = 1; n <= SOLUTIONS.length; n++) {
            begin(n, false);
            pick(-2);
            // Starting with nothing placed must not win. Otherwise the solution check below would
            // prove nothing.
            assertTrue("level " + n + " with nothing placed", run(3000) != 1);
            begin(n, false);
            play(SOLUTIONS[n - 1]);
            assertTrue("level " + n, run(3000) == 1);
        }
    }

    @Test
    public void winningTheLastLevelShowsTheTotal() throws Exception {
        begin(15, false);
        play(SOLUTIONS[14]);
        run(3000);
        process(1);
        tick(Emu.FIRE);
        process(GameLoop.getState());
        int total = 0;
        for (int i = 0; i < 15; i++) total += ScoreStore.getValue(i);
        assertEquals(total, ScoreStore.getValue(15));
        Object[] objects = (Object[]) Emu.get(GameLoop.class, "objects");
        String text = String.join(" ", ((String[][]) Emu.get(objects[1], "lines"))[0]);
        assertTrue(text, text.contains(" " + total + "."));
        tick(Emu.FIRE);
        // Past the total, FIRE leads to state 4736.
        assertEquals(4736, GameLoop.getState());
    }

    /** Leaves whatever runs for the main menu, then starts level n as the level list does. */
    static void begin(int n, boolean tutor) throws Exception {
        set("gameThread", null);
        // The thread field is cleared and the loop gets 150 ms to notice, so no other thread calls
        // update while the test ticks.
        Thread.sleep(150);
        SettingsStore.setTutorOn(tutor);
        process(4611);
        // This is the level list's FIRE result, 4352 + index: level 1 is 4352, level 15 is 4366.
        process(4352 + n - 1);
        set("gameThread", null);
        Thread.sleep(150);
        screen = (GameScreen) Emu.get(GameLoop.class, "screen");
        level = (GameLevel) Emu.get(GameLoop.class, "gameLevel");
        if (!tutor) {
            // Without the tutor, two ticks let the opening settle before the bar takes keys.
            tick(0);
            tick(0);
        }
    }

    static void solve(String solution) throws Exception {
        for (String step : solution.split("; ")) {
            String[] a = step.split(" ");
            if (a[0].equals("P")) {
                pick(Integer.parseInt(a[1]));
                moveTo(Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                tick(Emu.FIRE);
                for (int i = 4; i < a.length; i++) {
                    // "z3" gives 3 presses, "r+2" 2 and "r-1" 1. A single letter such as "f" gives
                    // one press.
                    int times = a[i].length() > 1 ? Math.abs(Integer.parseInt(a[i].substring(1).replace("+", ""))) : 1;
                    int key = a[i].startsWith("z") ? '9' : a[i].startsWith("f") ? '7' : a[i].startsWith("r-") ? '3' : '1';
                    for (int j = 0; j < times; j++) tick(key);
                }
                // The first FIRE put the item down to edit it. This second one fixes it.
                tick(Emu.FIRE);
                assertNull("placed " + step, held());
            } else {
                // The rope item is type 15. One tick lets the first free slot be selected.
                pick(15);
                tick(0);
                for (int i = 1; i < a.length; i++) ropeTo(a[i]);
            }
        }
    }

    /** Places the items and lays the ropes of a solution, then starts the simulation. */
    static void play(String solution) throws Exception {
        solve(solution);
        pick(-2);
    }

    /** Walks the rope end to the free slot "piece.slot" and fixes it there. */
    static void ropeTo(String slot) throws Exception {
        // At most 80 RIGHT presses are tried. FIRE then ties the rope wherever the selection is.
        for (int j = 0; j < 80; j++) {
            int[] sel = (int[]) Emu.get(level, "selection");
            if ((sel[0] + "." + sel[1]).equals(slot)) break;
            tick(Emu.RIGHT);
        }
        tick(Emu.FIRE);
    }

    /** Ticks until the level is won (1), a dialog opens (16) or the ticks run out (0). */
    static int run(int ticks) throws Exception {
        // This stops as soon as GameLoop leaves state 0 or GameScreen's dialog bit 16 comes up.
        for (int t = 0; t < ticks && GameLoop.getState() == 0 && (GameScreen.getState() & 16) == 0; t++) {
            tick(0);
        }
        return GameLoop.getState() == 1 ? 1 : GameScreen.getState() & 16;
    }

    /** Goes back to the inventory bar and presses FIRE on the item of that type (-2: START, -1: RESET). */
    static void pick(int type) throws Exception {
        // Up to three DOWN presses bring the focus back to the bar.
        for (int i = 0; i < 3 && !screen.getMenu().isActive(); i++) tick(Emu.DOWN);
        int[] ids = (int[]) Emu.get(screen, "itemIds");
        // START and RESET come after the items. With four items, -2 gives slot 5 and -1 gives slot
        // 6.
        int slot = ids.length + 3 + type;
        for (int i = 0; i < ids.length; i++) if (ids[i] == type) slot = i;
        // Twenty LEFT presses reach slot 0 from anywhere in the bar.
        for (int i = 0; i < 20; i++) tick(Emu.LEFT);
        for (int i = 0; i < slot; i++) tick(Emu.RIGHT);
        tick(Emu.FIRE);
    }

    /** Moves the grabbed piece with the arrow keys, one grid step of 8 pixels a press. */
    static void moveTo(int x, int y) throws Exception {
        Board b = held();
        // The target must lie on the piece's 8-pixel grid, or the loops below would never stop.
        assertEquals("grid step", 0, (x - b.getX()) % 8 + (y - b.getY()) % 8);
        while (b.getX() != x) tick(b.getX() < x ? Emu.RIGHT : Emu.LEFT);
        while (b.getY() != y) tick(b.getY() < y ? Emu.DOWN : Emu.UP);
    }

    static Board held() throws Exception {
        return (Board) Emu.get(GameLevel.class, "heldPiece");
    }

    /** One 100 ms tick of the game loop with the key held down during it. */
    static void tick(int key) throws Exception {
        // 0 means no key. As in Emu.key, negative codes and codes from '0' up are raw. The key is
        // held for exactly one 100 ms update.
        int code = key <= 0 || key >= '0' ? key : Emu.canvas.getKeyCode(key);
        if (code != 0) Emu.canvas.keyPressed(code);
        engine.update(100);
        if (code != 0) Emu.canvas.keyReleased(code);
    }

    static void process(int status) throws Exception {
        set("status", status);
        // process acts on the status field set above. It is private and is reached through
        // reflection.
        Method m = GameLoop.class.getDeclaredMethod("process");
        m.setAccessible(true);
        m.invoke(engine);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameLoop.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(engine, value);
    }
}
