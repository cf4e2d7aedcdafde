/*
 * Checks the rules behind the menus directly: ScoreStore's packing into the "Score" record,
 * SettingsStore's start values and volume limits, and MenuCursor's results for key masks given to
 * update without the game loop.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus rest on: score packing, settings defaults and limits, the cursor's results. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    @Test
    public void scoreStorePacksSevenBitsPerByteAndKeepsTheCompletedLevel() throws Exception {
        // Loads the store once before its record store is deleted.
        ScoreStore.getCompletedLevel();
        RecordStore.deleteRecordStore("Score"); // a new device, where the first score call sets one
        Emu.set(ScoreStore.class, "loaded", false);
        // With loaded false and an empty 514-byte buffer, setEntry starts from nothing.
        Emu.set(ScoreStore.class, "scores", new byte[514]);
        ScoreStore.setEntry(3, 300, "abcdefghijklmnopqrstuvwxyz0123", true);
        byte[] rec = Emu.record("Score", 1);
        // Entry 3 starts at byte 96, 32 bytes per entry; 300 takes four bytes of seven bits, 300 =
        // 2 * 128 + 44, and the fifth byte is 27, the length of the name, which is cut from 30 to
        // 27 characters.
        assertArrayEquals(new byte[] {0, 0, 2, 44, 27}, java.util.Arrays.copyOfRange(rec, 96, 101));
        assertEquals(300, ScoreStore.getValue(3));
        assertEquals("abcdefghijklmnopqrstuvwxyz0", ScoreStore.getName(3));
        // After a reload, setCompletedLevel keeps the stored score bytes, so byte 99 is still 44.
        Emu.set(ScoreStore.class, "loaded", false); // the next start sets the completed level first
        Emu.set(ScoreStore.class, "scores", new byte[514]);
        ScoreStore.setCompletedLevel(1);
        assertEquals(44, Emu.record("Score", 1)[99]);
        // Four bytes of seven bits hold 28 bits, so (1 << 28) - 1 is the largest value that comes
        // back whole; the completed level is kept at byte 512.
        ScoreStore.setEntry(3, (1 << 28) - 1, null, true);
        assertEquals((1 << 28) - 1, ScoreStore.getValue(3));
        ScoreStore.setCompletedLevel(7);
        assertEquals(7, ScoreStore.getCompletedLevel());
        assertEquals(7, Emu.record("Score", 1)[512]);
        ScoreStore.setCompletedLevel(0);
        ScoreStore.setEntry(3, 0, "", true);
    }

    @Test
    public void settingsStoreDefaultsAndVolumeLimits() throws Exception {
        assertArrayEquals(new Object[] {true, 50, true}, Emu.settingsAtStart);
        // The volume is clamped to 0 through 100, and the clamped value is what is saved in record
        // 3 of "Settings".
        SettingsStore.setVolume(150);
        assertEquals(100, SettingsStore.getVolume());
        SettingsStore.setVolume(-5);
        assertEquals(0, SettingsStore.getVolume());
        assertEquals(0, Emu.record("Settings", 3)[0]);
        SettingsStore.setVolume(50);
    }

    /**
     * Key bit masks for update; SOFT is bit 30.
     */
    static final int UP = 0x2, LEFT = 0x4, RIGHT = 0x20, DOWN = 0x40, FIRE = 0x100, SOFT = 1 << 30;

    /** One game loop cycle: the cursor gets the keys, then GameLoop reads its result. */
    static int step(MenuCursor c, int keys) {
        c.update(keys, 0, 0);
        return c.getResult();
    }

    /**
     * Builds a level-list cursor for a page: its first row is 8 * page, with 8 rows on page 0 and
     * 7 on later pages, and the given number of enabled levels out of 15.
     */
    static MenuCursor levels(int page, int enabled) {
        return new MenuCursor("/menu_marker.png", 47, 58, 12, 8 * page, page == 0 ? 8 : 7, enabled,
                4352, 4736, -1, 8 * page, 0, 0, -1, new Actor[page == 0 ? 8 : 7][1], 4602, 15);
    }

    @Test
    public void levelCursorPagesAtTheEdgesAndKeepsLockedRows() throws Exception {
        // FIRE on an enabled row gives 4352 plus the level index, e.g. 4353 for the second row and
        // 4366 for index 14; a locked row gives 0 and SOFT gives 4736.
        MenuCursor c = levels(0, 3);
        assertEquals(0, step(c, UP)); // no page before the first
        assertEquals(4352, step(c, FIRE));
        c = levels(0, 3);
        step(c, DOWN);
        assertEquals(4353, step(c, FIRE));
        c = levels(0, 3);
        step(c, DOWN);
        step(c, DOWN);
        step(c, DOWN);
        assertEquals(0, step(c, FIRE)); // row 3 is locked
        assertEquals(0, step(c, LEFT | RIGHT));
        assertEquals(4736, step(c, SOFT));
        c = levels(0, 3);
        // Seven DOWN reach row 7 with result 0; the eighth goes past the last row and yields 4602,
        // and UP off the first row of page 2 yields 4603.
        for (int i = 0; i < 7; i++) assertEquals(0, step(c, DOWN));
        assertEquals(4602, step(c, DOWN));
        c = levels(1, 15);
        assertEquals(4603, step(c, UP));
        c = levels(1, 15);
        for (int i = 0; i < 7; i++) assertEquals(0, step(c, DOWN)); // no page after the last
        assertEquals(14, Emu.get(c, "index"));
        assertEquals(4366, step(c, FIRE));
    }

    @Test
    public void settingsCursorTurnsLeftAndRightIntoResults() throws Exception {
        // On settings rows LEFT gives 8448 minus the row, while RIGHT and FIRE give 8448 plus it,
        // e.g. 8446 for LEFT on row 2; SOFT gives 0 here.
        int[][] expected = {{8448, 8448, 8448}, {8447, 8449, 8449}, {8446, 8450, 8450}};
        for (int row = 0; row < 3; row++) {
            int[] keys = {LEFT, RIGHT, FIRE};
            for (int k = 0; k < 3; k++) {
                MenuCursor c = new MenuCursor("/menu_marker.png", 47, 73, 12, 0, 3, 3, 8448, -1, -1, row, 0, 0, -1, null, 0, -1);
                assertEquals(expected[row][k], step(c, keys[k]));
            }
        }
        assertEquals(0, step(new MenuCursor("/menu_marker.png", 47, 73, 12, 0, 3, 3, 8448, -1, -1, 0, 0, 0, -1, null, 0, -1), SOFT));
    }

    @Test
    public void cursorMovesOnceWhenUpdatedTwiceInOneCycle() throws Exception {
        MenuCursor c = new MenuCursor("/menu_marker.png", 47, 73, 12, 0, 6, 6, 4096, 4736, -1, 0, 0, 0, -1, null, 0, -1);
        // A second update in the same cycle, with 100 as its last argument, does not move the
        // index again; only the next step does.
        c.update(DOWN, 0, 0);
        c.update(DOWN, 0, 100); // GameLoop's object loop in the same cycle
        assertEquals(0, c.getResult());
        assertEquals(1, Emu.get(c, "index"));
        step(c, DOWN);
        assertEquals(2, Emu.get(c, "index"));
    }

    @Test
    public void singleRowStaysShownAndGetsTheKeys() throws Exception {
        // A cursor with one row holding a text panel passes DOWN to the panel, which scrolls; FIRE
        // gives 4736, and bit 29 also gives 4736 on a new cursor.
        TextPanel table = new TextPanel("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16", 4, 55, 168, 110, 4, 0xffffff, 0, -1, 8, true);
        MenuCursor c = new MenuCursor("/menu_marker.png", 0, -100, 0, 0, 1, 1, 4736, 4736, 4736, 0, 0, 0, -1, new Actor[][] {{table}}, 0, -1);
        assertEquals(0, step(c, DOWN));
        assertEquals(1, Emu.get(table, "scrollPos"));
        assertEquals(4736, step(c, FIRE));
        c = new MenuCursor("/menu_marker.png", 0, -100, 0, 0, 1, 1, 4736, 4736, 4736, 0, 0, 0, -1, new Actor[][] {{table}}, 0, -1);
        assertEquals(4736, step(c, 1 << 29));
    }
}
