/*
 * Plays single jobs inside a level through LevelTest's helpers, which stop the loop's own thread
 * and drive GameLoop.update one 100 ms tick at a time with a key held down. Each test first calls
 * LevelTest.begin to open a level. It then places or edits items from the inventory bar, or starts
 * the simulation, and checks positions, counts, camera and screen states read by reflection
 * through Emu.get. The engine, screen and level live in LevelTest's static fields and are shared
 * by all tests, so every test begins its own level instead of relying on the one before.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of a level, edit mode and simulation, played as in LevelTest through GameLoop, GameScreen,
 * GameLevel, InventoryScreen and InventoryMenu as the game joins them.
 */
public class GameplayTest {
    /**
     * Reuses LevelTest's setup: the emulator is started and the completed level is set to 14, so
     * begin can open any level.
     */
    @BeforeClass
    public static void start() throws Exception {
        LevelTest.start();
    }

    /**
     * Hands the loop back its own thread in the main menu, so other test classes can run after
     * these.
     */
    @AfterClass
    public static void resumeLoop() throws Exception {
        LevelTest.resumeLoop();
    }

    /**
     * One 100 ms engine update with the key pressed before it and released after it; 0 presses
     * nothing.
     */
    static void tick(int key) throws Exception {
        LevelTest.tick(key);
    }

    static void ticks(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) tick(key);
    }

    /**
     * Reads the inventory menu's remaining count per slot by reflection.
     */
    static int[] counts() throws Exception {
        return (int[]) Emu.get(LevelTest.screen.getMenu(), "counts");
    }

    static Board piece(int i) {
        return GameLevel.pieceAt(i);
    }

    @Test
    public void levelStartsWithItsIntroThenTheInventoryHelp() throws Exception {
        // With the tutor on, begin skips its two idle ticks, so the intro popup is still up on the
        // first tick.
        LevelTest.begin(1, true);
        tick(0);
        assertEquals(2, GameScreen.getState());
        // During the intro the camera sits at x 16; once the help follows, it is back at 0.
        assertEquals(16, GameLevel.getCameraX());
        assertTrue(Emu.get(GameScreen.class, "popup") != null);
        tick(Emu.FIRE);
        tick(0);
        assertEquals(4, GameScreen.getState());
        assertEquals(0, GameLevel.getCameraX());
        tick(Emu.FIRE);
        assertEquals(32, GameScreen.getState());
        assertTrue(LevelTest.screen.getMenu().isActive());
        // Ten ticks are 1000 ms, after which the clock reads 59000 while the bar is active.
        ticks(0, 10);
        assertEquals(59000, LevelTest.screen.getTimeLeft());
        assertTrue(String.join(" ", (String[]) ((String[][]) Emu.get(Emu.get(GameScreen.class, "popup"), "lines"))[0]).startsWith("Shelves."));
    }

    @Test
    public void aPickedItemFollowsTheKeysAndItsMenuEditsIt() throws Exception {
        // Level 3 with the tutor off; pick(10) grabs an item of type 10 from the bar, and each
        // arrow press moves it 8 pixels.
        LevelTest.begin(3, false);
        LevelTest.pick(10);
        Board b = LevelTest.held();
        int x = b.getX(), y = b.getY();
        tick(Emu.RIGHT);
        tick(Emu.DOWN);
        assertEquals(x + 8, b.getX());
        assertEquals(y + 8, b.getY());
        // The slot's count is already 0 while the item is held; it comes back to 1 once the item
        // is returned below.
        assertEquals(0, counts()[0]);
        // FIRE sets the piece into the level at index getFirstMovable; the only item of that type
        // is used, so picking it again leaves nothing held.
        tick(Emu.FIRE);
        assertSame(b, GameLevel.pieceAt(GameLevel.getFirstMovable()));
        tick(Emu.FIRE);
        LevelTest.pick(10);
        assertNull("none left", LevelTest.held());
        tick(Emu.UP);
        tick(Emu.FIRE);
        assertFalse(b.isGrabbable());
        // In LevelTest's solutions '1' is the r+ key and '3' the r- key; here the style ends at 2
        // and then at -2.
        ticks('1', 3);
        assertEquals(2, b.getStyle());
        ticks('3', 5);
        assertEquals(-2, b.getStyle());
        // '9' is the resize key, written z in solutions.
        tick('9');
        assertEquals(48, b.getWidth());
        ticks('9', 3);
        assertEquals(24, b.getWidth());
        // Four UP presses and FIRE give screen state 8; a second FIRE returns to state 32, the
        // state the bar shows in.
        ticks(Emu.UP, 4);
        tick(Emu.FIRE);
        assertEquals(8, GameScreen.getState());
        tick(Emu.FIRE);
        assertEquals(32, GameScreen.getState());
        // Taking the placed piece back empties the hand, restores its count to 1 and, after one
        // tick, removes it from the level, so no movable piece is left.
        tick(Emu.UP);
        tick(Emu.FIRE);
        assertNull(LevelTest.held());
        assertEquals(1, counts()[0]);
        tick(0);
        assertEquals(GameLevel.getFirstMovable(), GameLevel.getPieceCount());
    }

    @Test
    public void anItemIsOnlyPlacedWhereNothingElseIs() throws Exception {
        // The same item is tried at three places: at (8,72) and at (8,48) FIRE leaves it held, and
        // at (8,24) it is placed.
        LevelTest.begin(3, false);
        LevelTest.pick(10);
        LevelTest.moveTo(8, 72);
        tick(Emu.FIRE);
        tick(Emu.FIRE);
        assertNotNull("on the shelf", LevelTest.held());
        tick(Emu.UP);
        tick(Emu.FIRE);
        LevelTest.moveTo(8, 48);
        tick(Emu.FIRE);
        tick(Emu.FIRE);
        assertNotNull("on Jaydee", LevelTest.held());
        tick(Emu.UP);
        tick(Emu.FIRE);
        LevelTest.moveTo(8, 24);
        tick(Emu.FIRE);
        tick(Emu.FIRE);
        assertNull("above him", LevelTest.held());
    }

    @Test
    public void placedPiecesAreChosenFromTheBar() throws Exception {
        // solve places the solution without pressing START, so the level stays in edit mode.
        LevelTest.begin(1, false);
        LevelTest.solve("P 10 96 120");
        // UP leaves the bar for the placed pieces, and FIRE grabs the first one selected, which is
        // piece 4.
        tick(Emu.UP);
        assertFalse(LevelTest.screen.getMenu().isActive());
        tick(Emu.FIRE);
        assertSame(piece(4), LevelTest.held());
    }

    @Test
    public void ropesNeedTwoFreeSlotsAndComeBackWithTheirPieces() throws Exception {
        // With nothing placed, picking the rope item (type 15) leaves its count at 2, so no rope
        // end is taken.
        LevelTest.begin(13, false);
        LevelTest.pick(15);
        tick(0);
        assertEquals(2, counts()[2]);
        // After three more pieces are placed, RIGHT walks the rope start through the free slots;
        // none of the first eight belongs to a piece of type 13.
        LevelTest.solve("P 12 72 128; P 13 120 64; P 3 104 200");
        LevelTest.pick(15);
        tick(0);
        for (int i = 0; i < 8; i++) {
            assertNotEquals("a hook takes no start", 13, piece(((int[]) Emu.get(LevelTest.level, "selection"))[0]).getType());
            tick(Emu.RIGHT);
        }
        // Lays one rope from 7.0 to 2.0 and a second from 7.1; both ropes are then used, so the
        // count is 0.
        LevelTest.ropeTo("7.0");
        LevelTest.ropeTo("2.0");
        LevelTest.solve("R 7.1 6.0 5.0");
        assertEquals(0, counts()[2]);
        // DOWN then UP returns to the placed pieces, and RIGHT moves pieceIndex to 7, the piece
        // both ropes start from.
        tick(Emu.DOWN);
        tick(Emu.UP);
        while (((Integer) Emu.get(LevelTest.level, "pieceIndex")).intValue() != 7) tick(Emu.RIGHT);
        tick(Emu.FIRE);
        // Removing piece 7 through its menu gives back the piece and both ropes tied to it: rope
        // count 2, its own count 1, wireIndex -1, and two of the three placed pieces remain.
        ticks(Emu.UP, 4);
        tick(Emu.FIRE);
        tick(0);
        assertArrayEquals(new int[] {0, 0, 2, 1}, counts());
        assertEquals(-1, ((Byte) Emu.get(GameLevel.class, "wireIndex")).intValue());
        assertEquals(GameLevel.getFirstMovable() + 2, GameLevel.getPieceCount());
    }

    @Test
    public void viewModeScrollsWhileKeysAreHeld() throws Exception {
        // '0' switches to view mode, screen state 64; while no key is down the camera stays still.
        LevelTest.begin(5, false);
        tick('0');
        assertEquals(64, GameScreen.getState());
        int x = GameLevel.getCameraX();
        ticks(0, 3);
        assertEquals(x, GameLevel.getCameraX());
        // keyPressed is called directly, so RIGHT stays down over five ticks instead of being
        // released after each; the camera moves 1, 1, 2, 4 and 6 pixels, faster the longer the key
        // is held.
        Emu.canvas.keyPressed(Emu.canvas.getKeyCode(Emu.RIGHT));
        ticks(0, 5);
        Emu.canvas.keyReleased(Emu.canvas.getKeyCode(Emu.RIGHT));
        assertEquals(x + 1 + 1 + 2 + 4 + 6, GameLevel.getCameraX());
        // FIRE leaves view mode for state 32 with the bar active again.
        tick(Emu.FIRE);
        assertEquals(32, GameScreen.getState());
        assertTrue(LevelTest.screen.getMenu().isActive());
    }

    @Test
    public void resetGivesEveryItemBackAndRestartsTheClock() throws Exception {
        // Runs level 7's rope for five ticks, FIRE stops the run, and pick(-1) presses RESET,
        // which sets GameLoop state 4607 for process to carry out.
        LevelTest.begin(7, false);
        LevelTest.play("R 2.0 3.0 5.0");
        LevelTest.run(5);
        tick(Emu.FIRE);
        LevelTest.pick(-1);
        assertEquals(4607, GameLoop.getState());
        LevelTest.process(4607);
        tick(0);
        // Both items are back, 2 remain to place, no movable piece is in the level, and the clock
        // is at 100000 less the one tick that followed.
        assertArrayEquals(new int[] {1, 1}, counts());
        assertEquals(LevelTest.screen.getRemaining(), 2);
        assertEquals(GameLevel.getFirstMovable(), GameLevel.getPieceCount());
        assertEquals(100000 - 100, LevelTest.screen.getTimeLeft());
    }

    @Test
    public void theInGameMenuFreezesTheLevel() throws Exception {
        LevelTest.begin(1, false);
        boolean tutor = SettingsStore.isTutorOn();
        // SOFT opens the in-game menu; the clock does not move over the five ticks that follow.
        tick(Emu.SOFT);
        int time = LevelTest.screen.getTimeLeft();
        ticks(0, 5);
        assertEquals(time, LevelTest.screen.getTimeLeft());
        tick(Emu.DOWN);
        // DOWN and FIRE on the second entry flip the tutor setting; process applies the state the
        // menu set, as the loop's own thread would.
        tick(Emu.FIRE);
        LevelTest.process(GameLoop.getState());
        assertEquals(!tutor, SettingsStore.isTutorOn());
        // UP and FIRE continue the level: the menu cursor is gone and the next tick takes 100 ms
        // off the clock again.
        tick(Emu.UP);
        tick(Emu.FIRE);
        LevelTest.process(GameLoop.getState());
        assertNull(Emu.get(LevelTest.engine, "cursor"));
        tick(0);
        assertEquals(time - 100, LevelTest.screen.getTimeLeft());
        // Three DOWN reach the last entry; it drops the level and leaves GameLoop in state -1.
        tick(Emu.SOFT);
        ticks(Emu.DOWN, 3);
        tick(Emu.FIRE);
        LevelTest.process(GameLoop.getState());
        assertNull(Emu.get(GameLoop.class, "gameLevel"));
        assertEquals(-1, GameLoop.getState());
    }

    @Test
    public void jaydeeKicksWhatStandsInHisWay() throws Exception {
        // After eight ticks of level 2 the pieces are read; over three more ticks Jaydee (piece 0)
        // keeps his x, while the orange (piece 4) moves more than 20 pixels and becomes the focus.
        LevelTest.begin(2, false);
        LevelTest.play("P 1 56 80");
        LevelTest.run(8);
        Board jaydee = piece(0), orange = piece(4);
        int x = jaydee.getX(), ox = orange.getX();
        LevelTest.run(3);
        assertEquals(x, jaydee.getX());
        assertTrue(orange.getX() > ox + 20);
        assertSame(orange, GameLevel.getFocusPiece());
    }

    @Test
    public void roundThingsRollDownTiltedShelves() throws Exception {
        LevelTest.begin(12, false);
        // The shelf is resized once (z1) and tilted once the other way (r-1); over five more ticks
        // the egg, piece 5, moves more than 10 pixels to the left.
        LevelTest.play("P 10 200 96 z1 r-1; P 2 232 80");
        Board egg = piece(5);
        LevelTest.run(10);
        int x = egg.getX();
        LevelTest.run(5);
        assertTrue(egg.getX() < x - 10);
    }

    @Test
    public void theScalesThrowUpWhatFallsOnThem() throws Exception {
        LevelTest.begin(5, false);
        LevelTest.play(LevelTest.SOLUTIONS[4]);
        int top = 999;
        // Over 30 ticks, y plus 24 is tracked for piece 0 only while it is left of x 130; its
        // smallest value must be under 72, which is 80 above 152.
        for (int i = 0; i < 30; i++) {
            LevelTest.run(1);
            if (piece(0).getX() < 130) top = Math.min(top, piece(0).getY() + 24);
        }
        assertTrue("apex " + top, top < 152 - 80);
    }

    @Test
    public void theHeavyWeightPullsTheSmallOneUpOverTheHook() throws Exception {
        LevelTest.begin(7, false);
        LevelTest.play(LevelTest.SOLUTIONS[6]);
        // After 16 ticks piece 2 has gone below y 96 and piece 5 has risen above y 146.
        LevelTest.run(16);
        assertTrue(piece(2).getY() > 96);
        assertTrue(piece(5).getY() < 156 - 10);
    }

    @Test
    public void aBurntRopeIsWholeAgainWhenTheRunStops() throws Exception {
        LevelTest.begin(4, false);
        LevelTest.play(LevelTest.SOLUTIONS[3]);
        int pieces = GameLevel.getPieceCount();
        // Twelve ticks into level 4's solution the rope has burnt: two pieces are added, wireIndex
        // is 1, and the focus piece 5 has fallen below y 60.
        LevelTest.run(12);
        assertEquals(pieces + 2, GameLevel.getPieceCount());
        assertEquals(1, ((Byte) Emu.get(GameLevel.class, "wireIndex")).intValue());
        assertSame(piece(5), GameLevel.getFocusPiece());
        assertTrue(piece(5).getY() > 60);
        // FIRE stops the run; one tick later the added pieces and the second wire are gone, and
        // piece 5 is back at y 60.
        tick(Emu.FIRE);
        tick(0);
        assertEquals(pieces, GameLevel.getPieceCount());
        assertEquals(0, ((Byte) Emu.get(GameLevel.class, "wireIndex")).intValue());
        assertEquals(60, piece(5).getY());
        // Starting again still wins within 100 ticks, and a new begin of level 4 leaves linkCount
        // at -1.
        LevelTest.pick(-2);
        assertEquals(1, LevelTest.run(100));
        LevelTest.begin(4, false);
        assertEquals(-1, ((Byte) Emu.get(GameLevel.class, "linkCount")).intValue());

        // blades cut the second rope too; a rope of twelve points is drawn, cut and made whole
        LevelTest.begin(13, false);
        LevelTest.solve("P 12 72 128; P 13 120 64; P 3 104 200; R 7.0 2.0; R 7.1 6.0 5.0");
        // The cut point is halfway between slot 0 of pieces 6 and 5, shifted by the camera into
        // level coordinates, e.g. slots at x 100 and 140 with camera 16 give 136; a type 18 board
        // placed there cuts.
        int x = (piece(6).getSlotX(0) + piece(5).getSlotX(0)) / 2 + GameLevel.getCameraX();
        int y = (piece(6).getSlotY(0) + piece(5).getSlotY(0)) / 2 + GameLevel.getCameraY();
        assertTrue(GameLevel.tryCut(new Board(18, x, y, false, false, 0, 0, 1, false), false));
        int[][][] wires = (int[][][]) Emu.get(GameLevel.class, "wires");
        // After the cut, wire 1 starts at a piece of type 8.
        assertEquals(8, piece(wires[1][0][0]).getType());
        int[] ids = {5, 2, 5, 2, 5, 2, 5, 2, 5, 2, 5, 2};
        // Adds a third wire of twelve points, alternating pieces 5 and 2.
        GameLevel.addWire(ids, new int[12]);
        // Paints once into a 176 by 220 image so the new wire is drawn before a joint is inserted
        // into it.
        LevelTest.level.paint(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
        assertTrue(GameLevel.insertJoint(3, 0, 1, x, y, false));
        // resetLevel makes the ropes whole: wireIndex is 2, the twelve-point wire keeps its piece
        // ids, and wire 1's second point is piece 6 again.
        LevelTest.level.resetLevel();
        assertEquals(2, ((Byte) Emu.get(GameLevel.class, "wireIndex")).intValue());
        for (int i = 0; i < 12; i++) assertEquals(ids[i], wires[2][i][0]);
        assertEquals(6, wires[1][1][0]);
    }

    @Test
    public void anEggBreaksFromTooHighAndIsLostOutsideTheLevel() throws Exception {
        LevelTest.begin(12, false);
        // The egg, with a shelf of type 10 resized three times below it, ends the run with a
        // dialog (16) naming the height; without the shelf the dialog says it rolled outside.
        LevelTest.play("P 2 56 56; P 10 96 168 z3");
        assertEquals(16, LevelTest.run(100));
        assertTrue(dialogText(), dialogText().contains("too great height"));
        LevelTest.begin(12, false);
        LevelTest.play("P 2 56 56");
        assertEquals(16, LevelTest.run(100));
        assertTrue(dialogText().contains("egg has rolled outside"));
    }

    static String dialogText() throws Exception {
        // Joins the first column of the dialog's lines and collapses whitespace so that phrases
        // can be matched across line breaks.
        return String.join(" ", ((String[][]) Emu.get(Emu.get(GameScreen.class, "dialog"), "lines"))[0]).replaceAll("\\s+", " ");
    }

    @Test
    public void aLostFocusPieceCountsDownToItsDialogAndFireResets() throws Exception {
        LevelTest.begin(9, false);
        LevelTest.play("P 9 56 88");
        // Ticks, at most 80, until screen state bit 512 is set; the hint overlay is then shown.
        for (int i = 0; i < 80 && (GameScreen.getState() & 512) == 0; i++) tick(0);
        assertNotNull(Emu.get(LevelTest.level, "hintOverlay"));
        // The dialog bit 16 stays clear for 19 more ticks and is set on the 20th, which is 2000 ms
        // after the countdown began.
        ticks(0, 19);
        assertEquals(0, GameScreen.getState() & 16);
        tick(0);
        assertEquals(16, GameScreen.getState() & 16);
        assertTrue(dialogText().contains("ping pong ball has rolled outside"));
        // FIRE closes the dialog and resets the level: state 32, piece 0 back at x 8.
        tick(Emu.FIRE);
        assertEquals(32, GameScreen.getState());
        assertEquals(8, piece(0).getX());
        // A second run ends in the same dialog; process(4611) leaves for the main menu and clears
        // the dialog.
        LevelTest.pick(-2);
        assertEquals(16, LevelTest.run(100));
        LevelTest.process(4611);
        assertNull(Emu.get(GameScreen.class, "dialog"));
    }

    @Test
    public void peteyOnlyGoesWhenPushedFromBehind() throws Exception {
        LevelTest.begin(6, false);
        // Flipped (f) at (72,48), the piece pushes piece 4 past x 72, while Petey, piece 0, stays
        // at x 40.
        LevelTest.play("P 0 72 48 f");
        LevelTest.run(20);
        assertEquals(40, piece(0).getX());
        assertTrue(piece(4).getX() > 72);
        LevelTest.begin(6, false);
        // With level 6's own solution Petey moves past x 50 and is the focus.
        LevelTest.play(LevelTest.SOLUTIONS[5]);
        LevelTest.run(12);
        assertTrue(piece(0).getX() > 50);
        assertSame(piece(0), GameLevel.getFocusPiece());
    }

    @Test
    public void theCameraFollowsTheFocusUntilAKeyIsPressed() throws Exception {
        // After 12 ticks the camera has followed the focus past x 0; one LEFT tick moves it back
        // by 1, and over five more ticks it stays there.
        LevelTest.begin(7, false);
        LevelTest.play(LevelTest.SOLUTIONS[6]);
        LevelTest.run(12);
        int x = GameLevel.getCameraX();
        assertTrue(x > 0);
        tick(Emu.LEFT);
        LevelTest.run(5);
        assertEquals(x - 1, GameLevel.getCameraX());
    }

    @Test
    public void aWonLevelIsScoredUnlocksTheNextAndLeadsToIt() throws Exception {
        // Clears the completed level and the level 1 score so that the win sets both anew.
        ScoreStore.setCompletedLevel(0);
        ScoreStore.setEntry(0, 0, null, true);
        LevelTest.begin(1, false);
        LevelTest.play(LevelTest.SOLUTIONS[0]);
        assertEquals(1, LevelTest.run(200));
        int time = LevelTest.screen.getTimeLeft();
        // process(1) scores the win: 1000 plus 100 for each started second left, e.g. 4500 ms left
        // gives (4500 + 999) / 1000 = 5, so 1500.
        LevelTest.process(1);
        assertEquals(1000 + (time + 999) / 1000 * 100, ScoreStore.getValue(0));
        assertEquals(1, ScoreStore.getCompletedLevel());
        Object[] objects = (Object[]) Emu.get(GameLoop.class, "objects");
        assertEquals("New highscore for level 1!", ((String[][]) Emu.get(objects[1], "lines"))[0][1]);
        tick(Emu.FIRE);
        LevelTest.process(GameLoop.getState());
        tick(Emu.FIRE);
        LevelTest.process(GameLoop.getState());
        // As in LevelTest.begin, gameThread is cleared after process so the test keeps driving the
        // loop by hand; the game ends in state 0 on level 2.
        LevelTest.set("gameThread", null);
        LevelTest.process(GameLoop.getState());
        LevelTest.set("gameThread", null);
        assertEquals(2, GameLoop.getLevel());
        assertEquals(0, GameLoop.getState());
        // Puts the completed level back to 14, as LevelTest.start set it.
        ScoreStore.setCompletedLevel(14);
    }
}
