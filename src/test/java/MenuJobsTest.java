import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs outside a level, driven by keys through the running MIDlet, in the order a player
 * meets them; quitting comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    @Test
    public void job1StartShowsLoadingSplashThenMainMenu() throws Exception {
        // Emu records during start whether the loading screen and the splash were shown; progress
        // must have reached at least 85.
        assertTrue(Emu.sawLoading);
        assertTrue(Emu.sawSplash);
        assertTrue((Integer) Emu.get(Emu.engine, "progress") >= 85);
        Emu.menu(4096);
        // Each pixel is compared with the colour Emu takes from the named image: the background at
        // (1,1), the first entry at (64,74) and its marker at (48,74).
        assertEquals(Emu.colour("/menu_bg.png"), Emu.pixel(1, 1));
        assertEquals(Emu.colour("/menu_main.png"), Emu.pixel(64, 74));
        assertEquals(Emu.colour("/menu_marker.png"), Emu.pixel(48, 74));
    }

    @Test
    public void job2MainMenuMovesOneRowPerKey() throws Exception {
        // The index moves one row per key and stops at both ends: two DOWN give 2, three UP stop
        // at 0, and seven DOWN stop at row 5.
        Emu.keys(Emu.DOWN, 2);
        assertEquals(2, Emu.cursorInt("index"));
        Emu.keys(Emu.UP, 3);
        assertEquals(0, Emu.cursorInt("index"));
        Emu.keys(Emu.DOWN, 7);
        assertEquals(5, Emu.cursorInt("index"));
        // Rows are 12 pixels apart, so the marker of row 5 is checked at y 73 + 60 + 1 = 134.
        assertEquals(Emu.colour("/menu_marker.png"), Emu.pixel(48, 73 + 5 * 12 + 1));
        // Back on row 0 for the next job.
        Emu.keys(Emu.UP, 5);
    }

    @Test
    public void job3LevelListPagesAndLocks() throws Exception {
        // With no level completed only level 1 is enabled; the first page shows 8 rows.
        ScoreStore.setCompletedLevel(0);
        Emu.key(Emu.FIRE);
        Emu.menu(4352);
        assertEquals(8, Emu.cursorInt("count"));
        assertEquals(1, Emu.cursorInt("enabled"));
        assertEquals(Emu.colour("/menu_lvl_on.png"), Emu.pixel(68, 59));
        assertEquals(Emu.colour("/menu_lvl_off.png"), Emu.pixel(68, 71));
        // The message area at the bottom has no white pixels until the locked row is chosen.
        assertEquals(0, Emu.count(4, 182, 168, 35, 0xffffff));
        Emu.key(Emu.DOWN);
        assertTrue(Emu.count(4, 182, 168, 35, 0xffffff) > 50); // the locked message
        Emu.key(Emu.FIRE); // locked: nothing happens
        Emu.menu(4352);
        assertEquals(1, Emu.cursorInt("index"));

        Emu.keys(Emu.DOWN, 7); // past the last row: page 2, levels 9-15
        // cursorIs checks first, index and count; until polls, because the paged cursor is read
        // only once the loop is in state 0 again.
        Emu.until(() -> cursorIs(8, 8, 7));
        Emu.keys(Emu.DOWN, 8); // no page after it
        Emu.until(() -> cursorIs(8, 14, 7));
        Emu.keys(Emu.UP, 7); // before the first row: back to page 1
        Emu.until(() -> cursorIs(0, 7, 8));
        Emu.keys(Emu.UP, 8); // no page before it
        Emu.until(() -> cursorIs(0, 0, 8));

        ScoreStore.setCompletedLevel(9); // levels 1-10 unlocked from the next page built on
        Emu.keys(Emu.DOWN, 9);
        Emu.until(() -> cursorIs(8, 9, 7));
        // The page built after the change enables 10 levels: level 10, in its row at y 71, is
        // drawn on and level 11 at y 83 is drawn off.
        assertEquals(10, Emu.cursorInt("enabled"));
        assertEquals(Emu.colour("/menu_lvl_on.png"), Emu.pixel(68, 71));
        assertEquals(Emu.colour("/menu_lvl_off.png"), Emu.pixel(68, 83));
        // SOFT leaves the list for the main menu; the completed level is cleared again.
        Emu.key(Emu.SOFT);
        Emu.menu(4096);
        ScoreStore.setCompletedLevel(0);
    }

    @Test
    public void job3bFireOnAnUnlockedLevelStartsIt() throws Exception {
        Emu.key(Emu.FIRE);
        Emu.menu(4352); // the list opens where it was left: page 2
        Emu.keys(Emu.UP, 8);
        Emu.until(() -> cursorIs(0, 0, 8));
        Emu.key(Emu.FIRE);
        // Waits for state 0 on level 1; gameLevel and screen exist only from then on.
        Emu.until(() -> GameLoop.getState() == 0 && GameLoop.getLevel() == 1);
        assertNotNull(Emu.get(GameLoop.class, "gameLevel"));
        assertNotNull(Emu.get(GameLoop.class, "screen"));
        Emu.key(Emu.SOFT); // the in-game menu: Continue, Tutor, Sound, Exit
        Emu.menu(4608);
        // Three DOWN reach Exit, which drops gameLevel and returns to the main menu.
        Emu.keys(Emu.DOWN, 3);
        Emu.key(Emu.FIRE);
        Emu.menu(4096);
        assertNull(Emu.get(GameLoop.class, "gameLevel"));
    }

    /**
     * Reads the cursor's fields through Emu and answers false, instead of throwing, while they
     * cannot be read, so until keeps polling.
     */
    static boolean cursorIs(int first, int index, int count) {
        try {
            return GameLoop.getState() == 0 && Emu.cursorInt("first") == first
                    && Emu.cursorInt("index") == index && Emu.cursorInt("count") == count;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void job4SettingsToggleAndVolumePersist() throws Exception {
        // DOWN then FIRE on the main menu opens the settings (8448); the next DOWN reaches the
        // Tutor row.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.menu(8448);
        boolean tutor = SettingsStore.isTutorOn();
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE); // Tutor on/off
        Emu.menu(8448);
        assertEquals(!tutor, SettingsStore.isTutorOn());
        // The on/off image at (100,86) follows the new tutor value.
        assertEquals(Emu.colour(tutor ? "/menu_off.png" : "/menu_on.png"), Emu.pixel(100, 86));
        Emu.key(Emu.RIGHT); // toggles back
        Emu.menu(8448);
        assertEquals(tutor, SettingsStore.isTutorOn());

        // From 50, LEFT on the volume row lowers the volume by 10 to 40, and the slider is drawn
        // at x 31 + 40 * 104 / 100 + 2 = 74.
        SettingsStore.setVolume(50);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.LEFT);
        Emu.menu(8448);
        assertEquals(40, SettingsStore.getVolume());
        assertEquals(Emu.colour("/slider.png"), Emu.pixel(31 + 40 * 104 / 100 + 2, 115));
        // Four more LEFT take the volume to 0 and switch the sound off, shown at (100,98).
        Emu.keys(Emu.LEFT, 4);
        Emu.until(() -> !SettingsStore.isSoundOn() && SettingsStore.getVolume() == 0);
        Emu.menu(8448);
        assertEquals(Emu.colour("/menu_off.png"), Emu.pixel(100, 98));
        // RulesTest shows that FIRE on this row gives the same result as RIGHT, so both raise the
        // volume: 0, 10, 20, and the sound is on again.
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        Emu.until(() -> SettingsStore.getVolume() == 20);
        assertTrue(SettingsStore.isSoundOn());
        Emu.menu(8448);
        assertEquals(Emu.colour("/menu_on.png"), Emu.pixel(100, 98));

        // As after a restart: the values come back from the "Settings" record store
        assertEquals(20, Emu.record("Settings", 3)[0]);
        // Clearing the loaded flags makes the getters read the record store again instead of their
        // held values.
        for (String f : new String[] {"soundLoaded", "volumeLoaded", "tutorLoaded"}) Emu.set(SettingsStore.class, f, false);
        assertEquals(20, SettingsStore.getVolume());
        assertTrue(SettingsStore.isSoundOn());
        assertEquals(tutor, SettingsStore.isTutorOn());

        // Restores volume 50; two UP reach Back.
        SettingsStore.setVolume(50);
        Emu.keys(Emu.UP, 2);
        Emu.key(Emu.FIRE); // Back
        Emu.menu(4096);
    }

    @Test
    public void job5HighScoresShowTheStoreAndReturn() throws Exception {
        // Scores are set for levels 1 and 15; the table lists them in its third column, row 16
        // holds the total 1234 + 766 = 2000, and ScoreStore also keeps that total at index 15.
        ScoreStore.setEntry(0, 1234, null, true);
        ScoreStore.setEntry(14, 766, null, true);
        Emu.keys(Emu.DOWN, 2);
        Emu.key(Emu.FIRE);
        Emu.menu(4736);
        TextPanel table = (TextPanel) ((Actor[][]) Emu.get(Emu.cursor(), "rows"))[0][0];
        String[][] lines = (String[][]) Emu.get(table, "lines");
        assertEquals("1234", lines[2][0]);
        assertEquals("766", lines[2][14]);
        assertEquals("2000", lines[2][16]);
        assertEquals(2000, ScoreStore.getValue(15));
        assertTrue(Emu.count(4, 55, 168, 110, 0xffffff) > 100);
        // DOWN scrolls the table by one line.
        Emu.key(Emu.DOWN);
        assertEquals(1, Emu.get(table, "scrollPos"));
        // FIRE returns to the main menu on row 0, so two DOWN reach the scores again; SOFT also
        // returns.
        Emu.key(Emu.FIRE);
        Emu.menu(4096); // the main menu starts on its first row again
        Emu.keys(Emu.DOWN, 2);
        Emu.key(Emu.FIRE);
        Emu.menu(4736);
        Emu.key(Emu.SOFT);
        Emu.menu(4096);
        // Clears both scores again.
        ScoreStore.setEntry(0, 0, null, true);
        ScoreStore.setEntry(14, 0, null, true);
    }

    @Test
    public void job6HelpScrollsAndReturns() throws Exception {
        // Entry 3 shows the help text, which DOWN scrolls by one line.
        TextPanel help = open(3);
        assertTrue(((String[][]) Emu.get(help, "lines"))[0][0].startsWith("Petey and Jaydee"));
        assertTrue(Emu.count(4, 55, 168, 110, 0xffffff) > 100);
        Emu.key(Emu.DOWN);
        assertEquals(1, Emu.get(help, "scrollPos"));
        Emu.key(Emu.FIRE);
        Emu.menu(4096);
    }

    @Test
    public void job7AboutShowsTheVersion() throws Exception {
        // Entry 4 shows the title and the version.
        String[] lines = ((String[][]) Emu.get(open(4), "lines"))[0];
        assertEquals(PeteyAndJaydee.appTitle, lines[0]);
        assertEquals("Version:  1.0.0", lines[1]);
        Emu.key(Emu.SOFT);
        Emu.menu(4096);
    }

    /** Opens the main menu entry and returns the text panel it shows. */
    static TextPanel open(int entry) throws Exception {
        Emu.keys(Emu.DOWN, entry);
        Emu.key(Emu.FIRE);
        // Waits for GameLoop state -1, then finds the shown text panel through Emu.object.
        Emu.until(() -> GameLoop.getState() == -1);
        return (TextPanel) Emu.object(TextPanel.class);
    }

    @Test
    public void job8QuitEndsTheMidlet() throws Exception {
        // Five DOWN reach the last row; FIRE quits, and the test waits until gameThread is null.
        Emu.keys(Emu.DOWN, 5);
        Emu.key(Emu.FIRE);
        Emu.until(() -> {
            try {
                return Emu.get(Emu.engine, "gameThread") == null;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
