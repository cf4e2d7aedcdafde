/*
 * Runs a MIDP game on a fixed 100 ms frame loop on its own thread, with one integer status that
 * moves it through loading, splash, menus, result screens and play. run() loads resources once,
 * waits on timed screens and hands result codes to process(), which builds each menu or starts a
 * level. update() feeds keys to the open MenuCursor or to the screen, level and actors, then folds
 * their results back into status. Actors sit in a static 40-slot list; removals are queued and
 * flushed under the instance lock. Starting a level replaces gameThread, so the running loop ends
 * and a new thread carries on.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/******************************************************************************
 * GameLoop
 *
 * This class implements the game loop.
 * 
 ******************************************************************************/
class GameLoop implements Runnable {
    public static int counter = 0;

    /**
     * Stored in static fields by the constructor, so the static helpers and the loop share one
     * MIDlet and one canvas; constructing a second GameLoop replaces both.
     */
    private static PeteyAndJaydee midlet = null;
    private static PlayCanvas    canvas  = null;

    /**
     * Created during the first loading frame of run(); getSoundManager() returns null before that
     * frame.
     */
    private static SoundPlayer  soundMgr  = null;

    private static String currentLevel = null;

    /**
     * The loop in run() continues only while the thread running it is the one stored here. Setting
     * this to null, or to a newly started thread, makes the old loop stop at its next check.
     */
    private volatile Thread             gameThread  = null;
    /**
     * The frame's leftover time in milliseconds; whether it is slept or yielded away is decided in
     * run().
     */
    private volatile int                sleepTime   = 0;
    /**
     * While set, update() returns at once and run() stops advancing timed screens; only resume()
     * clears it.
     */
    private volatile boolean            paused      = false;
    /**
     * Set by update() each time it reads keys from a shown canvas, and cleared by startLevel();
     * update() pauses the game only when this is set and the canvas is hidden.
     */
    private volatile boolean            needPause   = false;

    // -3 loading, -2 splash, -1 menu, 0 playing; other values are menu and game results
    private static volatile int         status;
    private static int                  level;
    /**
     * Milliseconds spent waiting on a timed screen (splash or result), advanced by 100 per frame.
     * Reaching 3000 lets process() run. update() resets it when a result between 1 and 4095
     * appears, and checkResume() can push it past 3000 to skip the wait.
     */
    private int                         time        = 0;

    /**
     * Live actors occupy indices 0..objectCount-1 in insertion order, which is also the update and
     * draw order; the slots past objectCount are null.
     */
    private static Actor[]              objects;
    /**
     * Actors waiting for removal. They are only taken out of objects by flushDeletionQueue(), so
     * removals requested during an update pass do not shift entries under the loop that is walking
     * the array.
     */
    private static Actor[]              deletionQueue;
    private static GameScreen           screen;
    private static GameLevel            gameLevel;
    private static int                  objectCount;
    private static int                  deleteCount;

    private boolean        virtualKeyPressed    = false;
    /**
     * Page of the level-selection menu: 0 shows levels 1 to 8 and 1 shows levels 9 to 15.
     */
    private int            menuScreen           = 0;
    /**
     * Zero-based level index where the level-selection cursor starts; the paging cases set it so
     * the cursor lands next to the page boundary.
     */
    private int            menuScreenPos        = 0;
    private volatile MenuCursor cursor          = null;

    private int selected = 0; // menu item that was last selected from out-of-game menu

    private static final int[] screenLevelCount = new int[] { 4, 5, 4, 6, 5, 7, 6, 5, 4, 6, 7, 5, 5, 6, 7 };
    
    private boolean first_run;

    private Image titleImage;

    /**
     * Loading percentage from 0 to 100, read by paint() to size the loading bar.
     */
    private int progress = 0;

    /**
     * Column x offsets used by the TextPanel tables: label, name and score for high scores; label
     * and value for the level result.
     */
    static final int[] highScoreColumnX =  { 0, 20, 164 };
    static final int[] resultColumnX =     { 0, 164 };
    
    /**************************************************************************
     * Constructor.
     * 
     * @param midlet
     *            The MIDlet.
     * @param canvas
     *            The canvas.
     */
    public GameLoop(PeteyAndJaydee midlet, PlayCanvas canvas) {
        // The static fields are set here, which makes them shared by every caller of the static
        // methods.
        GameLoop.midlet = midlet;
        GameLoop.canvas = canvas;

        time           = 0;
        cursor         = null;
        objects        = new Actor[40];
        deletionQueue  = new Actor[40];
        objectCount    = 0;
        deleteCount    = 0;
        time           = 0;
        
        // Status -3 makes the first frame of run() load all resources before anything else
        // happens.
        status = -3;

        // This image appears only on the loading screen drawn by paint(); run() drops it once
        // loading ends.
        titleImage = PeteyAndJaydee.loadImage("/loading.png");

        first_run = false;
    }

    /**************************************************************************
     * The game loop.
     */
    public void run() {
        Thread currThread = Thread.currentThread();
        long   start;

        try {
            // Comparing the current thread with gameThread makes an old loop stop after its
            // current frame once startGame() or stopGame() replaces gameThread.
            while (currThread == gameThread) {
                start = System.currentTimeMillis();

                // Loading runs once, in the first frame. It ends by switching to status -2
                // (splash), so this block never runs again unless status is set back to -3.
                if ( status == -3 ) {
                    
                    clearObjects();
                    
                    // The index ranges passed to the bundle loaders and the SoundPlayer abut one
                    // another: 0–22, 22–38, 38–45, 45–50, 50–85 and 85–100.
                    PeteyAndJaydee.loadImageBundle("/gfx.set", 0, 22);
                    PeteyAndJaydee.loadImageBundle("/inventory.set", 22, 38);
                    PeteyAndJaydee.loadImageBundle("/menu.set", 38, 45);
                    PeteyAndJaydee.loadImageBundle("/lang_en_GB.set", 45, 50);
                    PeteyAndJaydee.loadSpriteBundle("/sprites.set", 50, 85);
                    soundMgr = new SoundPlayer(midlet, this, 85, 100);
                    
                    // The title image is needed only by paint()'s loading branch, so it is
                    // released once loading is done.
                    titleImage = null;

                    // The splash sprite is the only actor, and status -2 starts the 3-second
                    // splash wait handled below.
                    addObject(new Sprite("/splash.png", 0, 0));

                    soundMgr.play(8);
                    status = -2;
                }

                // Statuses 0 (playing) and -1 (menu) are driven by input in update(). Every other
                // status is a timed screen or a pending menu command that needs process().
                if (!paused && status != 0 && status != -1) {
                    // Codes of 4096 and above are menu commands and are handled on the next frame
                    // with no wait. Lower codes, such as a level result of 1, wait 30 frames (3000
                    // ms) first.
                    if ( status >= 4096 ) {
                        process();
                    }
                    else if (time < 3000) {
                        time += 100;
                    }
                    else {
                        process();
                    }
                }
                
                // update() runs every frame, including during timed waits, but it does nothing
                // unless status is -1 or 0 or a cursor is open.
                update(100);

                if ( canvas.isShown() ) {
                    canvas.repaint();
                    canvas.serviceRepaints();

                    // update() does nothing while paused, so a game paused at the main menu
                    // resumes on its own once the canvas is shown again.
                    if (paused && status == -1) {
                        resume();
                    }
                }

                // The target is one frame per 100 ms. Work taking 30 ms leads to a 70 ms sleep;
                // work taking 94 ms or more only yields, and the frame then runs late.
                sleepTime = (int) (100 - (System.currentTimeMillis() - start));

                if (sleepTime > 6)
                    PeteyAndJaydee.sleep(sleepTime);
                else
                    Thread.yield();
            }
        }
        catch (Exception e) {
        }
    }

    /**************************************************************************
     * Handles input and updates the game objects.
     */
    public void update(int delta) {
        int pressed;
        int held;
        
        // A paused game ignores input and keeps its status until resume() is called.
        if (paused)
            return;

        // Input is read only in the menu (-1), during play (0) or while a cursor is open; on timed
        // screens keys reach checkResume() instead.
        if (status == -1 || status == 0 || cursor != null) {
            if ( canvas.isShown() ) {
                // Pressed keys are consumed, so each press is seen in one frame only; held keys
                // are read without being cleared.
                pressed = canvas.consumePressedKeys();
                held    = canvas.getHeldKeys();
                
                // Marks that the canvas was seen shown, so a later hidden canvas leads to pause()
                // below.
                needPause = true;

                if (cursor != null) {
                    // An open cursor gets the keys with a delta of 0.
                    cursor.update(pressed, held, 0);
                }
                else if ((pressed & 0x60000000) != 0) { // open the menu
                    // With no cursor open, either key bit in 0x60000000 opens a menu; returning
                    // skips the rest of this frame's updates and the status recomputation.
                    showOutOfGameMenu();
                    return;
                }

                // Holds the same lock as flushDeletionQueue() and clearObjects(), so the actor
                // list cannot be cleared or compacted from another thread in the middle of this
                // pass.
                synchronized (this) {
                    try {
                        // During play (status 0), an open in-game menu freezes the screen, the
                        // level and the actors. In the main menus (status -1), actors keep
                        // updating under the cursor.
                        if (cursor == null || status == -1) {
                            if (screen != null) {
                                screen.update(pressed, held, delta);
                            }

                            if (gameLevel != null) {
                                gameLevel.handleInput(pressed, held, delta);
                            }

                            for (int i = 0; i < objectCount; i++) {
                                objects[i].update(pressed, held, delta);
                            }

                            // The background tune restarts only when nothing plays, a level runs,
                            // and the screen's mode bits are below 512.
                            if (getSoundManager().findPlayingIndex() < 0
                                    && status == 0
                                    && screen != null
                                    && gameLevel != null
                                    && GameScreen.getState() < 512) {
                                getSoundManager().play(3);
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Queued removals are applied only after the full pass over objects, so the
                    // loop above never sees the array shift.
                    flushDeletionQueue();

                    // An open cursor decides status alone; otherwise the highest of the screen's
                    // level result and all actors' results wins, so any actor can end the level.
                    if (cursor != null) {
                        status = cursor.getResult();
                    }
                    else {
                        if (screen != null) {
                            status = screen.getResult();
                        }
                        
                        for (int i = 0; i < objectCount; i++) {
                            status = Math.max(status, objects[i].getResult());
                        }
                    }

                    // A second flush empties anything queued after the first one, before the lock
                    // is released.
                    flushDeletionQueue();
                }
                
                // A result code from 1 to 4095 starts a fresh 3-second wait in run() before
                // process() handles it.
                if (status > 0 && status < 4096) time = 0;
            }
            else if ( needPause ) {
                // Pausing happens only after the canvas has been seen shown since the last level
                // start, because startLevel() clears needPause.
                pause();
            }
        }
    }

    private void process() {
        // When no cursor is open, statuses below 1 lead to a menu. Coming from run(), that is the
        // splash status -2 after its wait has ended.
        if (cursor == null && status < 1) {
            showOutOfGameMenu();
        }
        else {
            switch ( status ) {
                case 1: { // level finished
                    int remaining_items = 0;
                    int seconds_remaining = 0;
                    int score = 0;
                    int is_new_highscore = 0;
                    
                    if (cursor != null) cursor.cleanUp();

                    clearObjects();
                    cursor = null;
                    
                    if (screen != null) { 
                        remaining_items = screen.getRemaining();
                        
                        int timeLeft = screen.getTimeLeft();
                        // Seconds are rounded up: a timeLeft of 12345 ms gives 12 + 1 = 13, while
                        // a timeLeft of 12000 gives exactly 12.
                        seconds_remaining = timeLeft / 1000 + ( (timeLeft % 1000) == 0 ? 0 : 1 );
                        // Score example: 13 seconds left and 2 remaining items give 1000 + 1300 +
                        // 1000 = 3300.
                        score = (1000 + seconds_remaining * 100 + remaining_items * 500);
                        
                        screen.release(); screen = null;
                    }
                    
                    // gameLevel is set to null whether or not it was non-null; only the cleanUp()
                    // call depends on the check.
                    if ( gameLevel != null ) gameLevel.cleanUp(); gameLevel = null;
                    System.gc();

                    // ScoreStore slots are zero-based by level, so level 1 is slot 0. A score
                    // equal to the stored one is not a new high score.
                    if (score > ScoreStore.getValue(level - 1)) {
                        // user score > stored score of current level (highscore)
                        is_new_highscore = 1;

                        ScoreStore.setEntry(level - 1, score, null, true);
                    }
                    
                    // The stored value is the highest completed level; it only grows, and 15 is
                    // never stored because no level follows it.
                    if ( level < 15 && (level > ScoreStore.getCompletedLevel()) )
                        ScoreStore.setCompletedLevel(level);

                    // Two columns by six rows. Column 0 holds labels and column 1 holds
                    // right-aligned values; the empty strings leave the first three value cells
                    // blank.
                    String text[][] = new String[2][6];
                    int[] align = { Graphics.LEFT, Graphics.RIGHT };
                    String well_done = PeteyAndJaydee.wellDoneText;
                    
                    // The random number picks one of five praise lines, taken from the high-score
                    // set or from the ordinary set.
                    int rnd = PeteyAndJaydee.randomInt(1, 5);
                    
                    if (is_new_highscore != 0) {
                            if (rnd == 1)
                                    well_done = PeteyAndJaydee.wowText;
                            else {
                                    if (rnd == 2) {
                                            well_done = PeteyAndJaydee.unbelievableText;
                                    } else {
                                            if (rnd == 3) {
                                                    well_done = PeteyAndJaydee.madeItText;
                                            } else if (rnd == 4)
                                                    well_done = PeteyAndJaydee.complimentsNote;
                                            else {
                                                    if (rnd == 5) {
                                                            well_done = PeteyAndJaydee.goodOnYouText;
                                                    }
                                            }
                                    }
                            }
                    } else if (rnd == 1)
                            well_done = PeteyAndJaydee.wellDoneText;
                    else if (rnd == 2)
                            well_done = PeteyAndJaydee.yeahText;
                    else if (rnd == 3)
                            well_done = PeteyAndJaydee.congratulationsText;
                    else if (rnd == 4)
                            well_done = PeteyAndJaydee.complimentsText;
                    else if (rnd == 5)
                            well_done = PeteyAndJaydee.respectText;

                    text[0][0] = well_done;

                    text[0][1] = is_new_highscore != 0 ? (PeteyAndJaydee.newHighscorePrefix + level + PeteyAndJaydee.exclamationMark)
                                   : (PeteyAndJaydee.levelTitlePrefix + level + PeteyAndJaydee.completedSuffix);

                    text[0][2] = "";
                    text[0][3] = PeteyAndJaydee.timeRemainingLabel;
                    text[0][4] = PeteyAndJaydee.itemsRemainingLabel;
                    text[0][5] = PeteyAndJaydee.scoreLabel;
                    text[1][0] = "";
                    text[1][1] = "";
                    text[1][2] = "";
                    // Splits the rounded seconds into minutes and seconds: 75 becomes "1 min 15
                    // s".
                    text[1][3] = new StringBuffer().append(seconds_remaining / 60).append(" min ").append(seconds_remaining % 60).append(" s").toString(); 
                    text[1][4] = String.valueOf(remaining_items);
                    text[1][5] = String.valueOf(score);

                    addObject(new Sprite("/menu_bg.png", 0, 0));
                    // The final level passes 3 instead of 2 in the same TextPanel argument; the
                    // other arguments are the same.
                    if ( level < 15 ) 
                        addObject(new TextPanel(text, 4, 55, 168, 110, resultColumnX, align, 0xFFFFFF, 2, -1, Font.SIZE_SMALL, true));
                    else
                        addObject(new TextPanel(text, 4, 55, 168, 110, resultColumnX, align, 0xFFFFFF, 3, -1, Font.SIZE_SMALL, true));
                    
                    // The result screen then sits at status -1, where update() lets the panel's
                    // result drive the next status.
                    getSoundManager().play(0);

                    status = -1;
                    break;
                }

                // Menu shown between levels. Its cursor carries 4864, which the close-menu case
                // turns into the next level, and 4736, which returns to the main menu.
                case 2: {
                    clearObjects();
                    cursor = null;

                    addObject(new Sprite("/menu_bg.png", 0, 0));
                    addObject(new Sprite("/menu_interlvl.png", 46, 95));

                    cursor = new MenuCursor("/menu_marker_xxl.png", 30, 95, 12,
                            0, 2, 2, 4864, 4736,
                            -1, 0, 0, 0,
                            -1, null, 0, -1);
                    addObject(cursor);

                    status = -1;
                    break;
                }

                case 3: { // all levels finished
                    if (cursor != null) cursor.cleanUp(); 

                    clearObjects();
                    cursor = null;

                    if (screen != null) screen.release(); screen = null;
                    if ( gameLevel != null ) gameLevel.cleanUp(); gameLevel = null;
                    System.gc();

                    String winString;
                    int totalScore = 0;

                    // The total is the sum of the 15 per-level stored scores and is saved in slot
                    // 15, the slot the high-score table shows as the total.
                    for (int i = 0; i < 15; ++i) {
                        totalScore += ScoreStore.getValue(i);
                    }

                    ScoreStore.setEntry(15, totalScore, null, true);

                    winString = PeteyAndJaydee.winMessagePrefix + String.valueOf(totalScore) + PeteyAndJaydee.winMessageSuffix;

                    addObject(new Sprite("/menu_bg.png", 0, 0));
                    addObject(new TextPanel(winString, 4, 55, 168, 110,
                            Graphics.LEFT, 0xFFFFFF,
                            4736, -1, Font.SIZE_SMALL, true));
                    getSoundManager().play(9);

                    status = -1;

                    break;
                }

                case 4096: { // level selection, 8 levels per page
                    if (cursor != null) cursor.cleanUp();
                    clearObjects();
                    cursor = null;
                    
                    addObject(new Sprite("/menu_bg.png", 0, 0));

                    // The up arrow appears when the cursor starts on the second page, because the
                    // paging cases set menuScreenPos to 8 or more only there.
                    if ( menuScreenPos >= 8 ) {
                        addObject(new Sprite("/view_up.png", 85, 50));
                    }

                    // The down arrow appears only when levels remain after this page: on page 0,
                    // 15 - 0 = 15 > 8; on page 1, 15 - 8 = 7.
                    if ( (15 - menuScreen * 8) > 8 ) {
                        addObject(new Sprite("/view_down.png", 85, 153));
                    }

                    int j = 1;

                    int tens;

                    // Levels up to the highest completed level plus one can be played; the others
                    // are drawn locked.
                    int progress = ScoreStore.getCompletedLevel() + 1; // levels the user can play
                    // end_index becomes the number of entries on this page. Page 0 gives 0 + 8 =
                    // 8, which is kept. Page 1 gives 16, which is over 15, so the result is 8 - 16
                    // % 15 = 7.
                    int start_index = 8 * menuScreen;
                    int end_index = start_index + 8;
                    if ( end_index > 15 ) { // less than a full page
                        end_index = 8 - end_index % 15;
                    }

                    while ( end_index > 8 ) end_index -= 8;

                    // row counts only the entries drawn, so each page starts at y = 58 and steps
                    // 12 pixels per level.
                    int row = 0;
                    // The bound converts the page count back to an absolute index: page 1 walks i
                    // from 8 to 14, and page 0 walks i from 0 to 7.
                    for ( int i = start_index; i < end_index + 8 * menuScreen; ++i ) {
                        if ( i < 15 ) {
                            // Two-digit levels are drawn as two digit images. Level 12 (i = 11)
                            // gives tens = 1 and a ones digit of 11 - 10 + 1 = 2; one-digit levels
                            // get a blank tens slot.
                            tens = (i+1) / 10;

                            int y = 58 + row * 12;

                            // i is zero-based, so with a completed level of 3, progress is 4 and
                            // levels 1 to 4 are drawn as available.
                            if (i < progress ) {
                                addObject(new Sprite("/menu_lvl_on.png", 67, y));
                                
                                if ( tens == 0 )
                                {
                                        addObject(new Sprite("/menu_space.png", 99, y));
                                        addObject(new Sprite("/menu_"
                                                +(i + 1)+"_on.png",105, y));
                                }
                                else
                                {
                                        addObject(new Sprite("/menu_"+(tens)+"_on.png",
                                                99, y));
                                        addObject(new Sprite("/menu_"+(i-tens*10+1)+"_on.png",
                                                105, y));
                                }

                            } else {
                                addObject(new Sprite("/menu_lvl_off.png", 67, y));
                                
                                if ( tens == 0 )
                                {
                                        addObject(new Sprite("/menu_space.png", 99, y));
                                        addObject(new Sprite("/menu_"+(i + 1)+"_off.png",
                                                105, y));
                                }
                                else
                                {
                                        addObject(new Sprite("/menu_"+(tens)+"_off.png",
                                                99, y));
                                        addObject(new Sprite("/menu_"+(i-tens*10+1)+"_off.png",
                                                105, y));
                                }
                            }

                            ++row;
                        }
                    }

                    // One description per entry on this page. The index is page-relative, so
                    // progress is shifted by 8 per page before it is compared: on page 1 with
                    // progress 10, entries 0 and 1 (levels 9 and 10) show no lock message.
                    Actor[][] dsc = new Actor[end_index][1];

                    for ( int i = 0; i < end_index; ++i ) {
                        dsc[i][0] = new TextPanel(( (i < progress - menuScreen * 8 ) ? "" : PeteyAndJaydee.levelLockedMessage), 4, 182, 168, 35, Graphics.LEFT, 0xFFFFFF, 0, -1, Font.SIZE_SMALL, false);
                    }

                    // The cursor gets the page's first absolute index, the entry count and
                    // progress, together with the level base 4352 used by the level cases, and
                    // 4602, the code of the next-page case.
                    cursor = new MenuCursor("/menu_marker.png", 47, 58, 12, 8 * menuScreen, end_index, progress,
                            4352, 4736, -1, menuScreenPos, 0, 0,
                            -1, dsc, 4602, 15);

                    addObject(cursor);

                    status = -1;

                    break;
                }

                // Settings menu. It is rebuilt from scratch after every change, so the on/off
                // sprites and the slider always show the values read from SettingsStore at that
                // moment.
                case 4097: {
                    if (cursor != null) cursor.cleanUp();
                    clearObjects();
                    cursor = null;

                    addObject(new Sprite("/menu_bg.png", 0, 0));
                    addObject(new Sprite("/menu_back.png", 63, 73));
                    addObject(new Sprite("/menu_tutor.png", 63, 85));

                    if ( SettingsStore.isTutorOn() ) {
                        addObject(new Sprite("/menu_on.png", 99, 85));
                    }
                    else {
                        addObject(new Sprite("/menu_off.png", 99, 85));
                    }

                    addObject(new Sprite("/menu_sound.png", 63, 97));

                    // Sound is shown as on only when it is enabled and the volume is above zero.
                    if ( SettingsStore.getVolume() > 0 && SettingsStore.isSoundOn() ) {
                        addObject(new Sprite("/menu_on.png", 99, 97));
                    }
                    else {
                        addObject(new Sprite("/menu_off.png", 99, 97));
                    }

                    // selected sets the cursor's starting row, so after a toggle or a volume step
                    // the menu reopens on the row that was changed.
                    cursor = new MenuCursor("/menu_marker.png", 47, 73, 12, 0, 3, 3,
                            8448, -1,
                            -1, selected, 0, 0,
                            -1, null, 0, -1);
                    addObject(cursor);

                    // volume bar
                    Image bg = Image.createImage( 105, 2 );
                    Graphics g = bg.getGraphics();

                    // The volume bar is a 105×2 image with a light top line over a darker bottom
                    // line. The slider added next sits at x = 31 + volume * 104 / 100, so a volume
                    // of 50 puts it at 83.
                    g.setColor(0x82BEEF);
                    g.drawLine( 0, 0, 105, 0 );
                    g.setColor(0x257FDC);
                    g.drawLine( 0, 1, 105, 1 );
                    addObject(new Sprite( bg, 36, 120 ));
                    // volume slider
                    addObject(new Sprite( "/slider.png", 31 + SettingsStore.getVolume() * 104 / 100, 113 ));

                    status = -1;
                    break;
                }

                case 4098: { // high scores
                    if (cursor != null) cursor.cleanUp();
                    clearObjects();
                    cursor = null;
                    
                    addObject(new Sprite("/menu_bg.png", 0, 0));

                    // Three columns by 17 rows: 15 level rows, a separator row and a total row.
                    String text[][] = new String[3][17];
                    int[] align = { Graphics.LEFT, Graphics.LEFT, Graphics.RIGHT };

                    int total = 0;
                    
                    for (int i = 0; i < 15; ++i) {
                        text[0][i] = new StringBuffer().append(PeteyAndJaydee.levelLabel).append(String.valueOf(i+1)).append(": ").toString();

                        text[1][i] = ScoreStore.getName(i);
                        text[2][i] = String.valueOf(ScoreStore.getValue(i));
                        
                        // Slot 15 is overwritten with the fresh sum before it is read back for the
                        // total row, so the total always matches the per-level rows shown.
                        total += ScoreStore.getValue(i); // recomputed every time the table is shown
                    }
                    ScoreStore.setEntry(15, total, null, true);
                    
                    text[0][15] = PeteyAndJaydee.separatorLine;
                    text[1][15] = "";
                    text[2][15] = "";                    

                    text[0][16] = PeteyAndJaydee.totalScoreLabel;
                    text[1][16] = "";
                    text[2][16] = String.valueOf(ScoreStore.getValue(15));
                    
                    Actor[][] obj = new Actor[1][1];
                    obj[0][0] = new TextPanel(text, 4, 55, 168, 110, highScoreColumnX, align, 0xFFFFFF, 0, -1, Font.SIZE_SMALL, true);

                    // The marker is placed at y = -100, above the visible area. The one-entry
                    // cursor carries the score table as its description, and each of its three
                    // result codes is 4736, the back-to-main-menu case.
                    cursor = new MenuCursor("/menu_marker.png", 0, -100, 0, 0, 1, 1,
                                    4736, 4736, 4736, 0, 0, 0,
                                    -1, obj, 0, -1);
                    addObject(cursor);

                    status = -1;

                    break;
                }

                case 4099: { // help
                    if (cursor != null) cursor.cleanUp();
                    clearObjects();
                    cursor = null;
                    
                    addObject(new Sprite("/menu_bg.png", 0, 0));
                    addObject(new TextPanel(PeteyAndJaydee.helpIntroText, 4, 55, 168, 110, Graphics.LEFT, 0xFFFFFF, 4736, -1, Font.SIZE_SMALL, true));

                    status = -1;

                    break;
                }

                case 4100: { // about
                    if (cursor != null) cursor.cleanUp();
                    clearObjects();
                    cursor = null;
                    
                    addObject(new Sprite("/menu_bg.png", 0, 0));
                    
                    // The version comes from the MIDlet-Version application property.
                    String aboutString = "\n" + PeteyAndJaydee.versionLabel + " " + midlet.getAppProperty("MIDlet-Version");
                    String fullString = PeteyAndJaydee.appTitle + aboutString + "\n\n" + PeteyAndJaydee.copyrightText;

                    addObject(new TextPanel(fullString, 4, 55, 168, 110, Graphics.LEFT, 0xFFFFFF, 4736, -1, Font.SIZE_SMALL, true));

                    status = -1;

                    break;
                }
                    
                case 4101: { // quit
                    if (cursor != null) cursor.cleanUp();
                    clearObjects();
                    cursor = null;
                    // Returns straight after asking the MIDlet to quit, without setting a new
                    // status.
                    midlet.quit();
                    return;
                }

                case 4352:
                case 4353:
                case 4354:
                case 4355:
                case 4356:
                case 4357:
                case 4358:
                case 4359:
                case 4360:
                case 4361:
                case 4362:
                case 4363:
                case 4364:
                case 4365:
                case 4366: { // Level 1..15 selected
                    menuScreenPos = 0;
                    menuScreen = 0;

                    // Converts the code to a 1-based level: 4352 gives level 1 and 4366 gives
                    // level 15.
                    level = status - 4352 + 1;

                    if (cursor != null) cursor.cleanUp();

                    clearObjects();
                    cursor = null;
                    currentLevel = null;

                    flushDeletionQueue();
                    // The menu actors have just been released, so a collection here frees their
                    // images before the level loads.
                    Runtime.getRuntime().gc();

                    if (!first_run)
                        first_run = true;

                    // The level and the screen are created only if they do not exist yet, and are
                    // then linked both ways before startLevel() loads the level file into them.
                    if ( gameLevel == null ) {
                        gameLevel = new GameLevel(level);
                    }

                    if (screen == null) {
                        screen = new GameScreen();
                        screen.setView(gameLevel);

                        gameLevel.setDisplay(screen);
                    }

                    // startLevel() starts a new game thread, so the loop that called process()
                    // ends after this frame. It also sets status to -1, which the next line
                    // overrides with 0 (playing).
                    startLevel();
                    status = 0;
                    break;
                }

                case 4602: { // next page of levels
                    if (cursor != null) cursor.cleanUp();
                    clearObjects();
                    cursor = null;

                    addObject(new Sprite("/menu_bg.png", 0, 0));
                    
                    // Moving forward from page 0 puts the cursor on index 8 (level 9) of page 1.
                    // On the last page, the position is 14, the final level.
                    menuScreenPos = 14;
                   
                    if (menuScreen < 1) {
                        ++menuScreen;
                        menuScreenPos = menuScreen * 8;
                    }

                    // Status 4096 makes run() rebuild the level-selection menu on the next frame,
                    // using the new page and position.
                    status = 4096;

                    break;
                }

                case 4603: { // previous page of levels
                    if (cursor != null) cursor.cleanUp();
                    clearObjects();
                    cursor = null;

                    addObject(new Sprite("/menu_bg.png", 0, 0));

                    // Moving back from page 1 puts the cursor on index 7 (level 8), the last entry
                    // of page 0; on page 0 it starts at index 0.
                    menuScreenPos = 0;

                    if (menuScreen > 0) {
                        menuScreenPos = menuScreen * 8 - 1;
                        --menuScreen;
                    }

                    status = 4096;

                    break;
                }

                case 4607: {
                    // The level is told to finish and the screen's state is set to 32, while
                    // status returns to 0 so that play continues.
                    if (gameLevel != null) {
                        gameLevel.finishLevel();
                    }
                    
                    if (screen != null) {
                        GameScreen.setState(32);
                    }
                    
                    status = 0;
                    break;
                }

                case 4608:
                case 4864: { // close the menu
                    if (cursor != null) cursor.cleanUp();
                    // The cursor is queued for removal and the queue is flushed at once, so the
                    // menu is gone before play resumes.
                    removeObject(cursor);
                    cursor = null;
                    flushDeletionQueue();

                    // 4864 comes from the between-levels menu: after level 3, it becomes 4352 + 3
                    // = 4355, which the level case reads as level 4. 4608 resumes play with status
                    // 0.
                    status = status == 4864 ? (4352 + level) : 0;
                    break;
                }
                    
                case 4609:
                case 8447:
                case 8449: { // toggle the first setting
                    if (cursor != null) cursor.cleanUp();
                    cursor = null;

                    // Reopens the menu on row 1, the tutor row.
                    selected = 1;
                    SettingsStore.setTutorOn(!SettingsStore.isTutorOn());

                    // From the in-game menu, status 0 with a null cursor makes showOutOfGameMenu()
                    // take its in-game branch again. The settings-menu codes redraw the settings
                    // screen through 4097.
                    if (status == 4609) {
                        status = 0;
                        showOutOfGameMenu();
                    }
                    else
                        status = 4097;
                    break;
                }

                case 4610: { // toggle sound
                    if (cursor != null) cursor.cleanUp();
                    cursor = null;

                    selected = 2;
                    SettingsStore.setSoundOn(!SettingsStore.isSoundOn());
                    // Playback is stopped immediately when sound is turned off, rather than on the
                    // next tune.
                    if (!SettingsStore.isSoundOn()) soundMgr.stop();

                    status = 0;
                    showOutOfGameMenu();
                    break;
                }

                case 4611:
                case 4736:
                case 4865: { // back to the main menu
                    // Both sides of the screen–level link are cleared before the references are
                    // dropped.
                    if  (gameLevel != null) { gameLevel.cleanUp(); gameLevel.setDisplay(null); }
                    if  (screen != null) { screen.release(); screen.setView(null); }

                    if  (cursor != null)
                        cursor.cleanUp();

                    soundMgr.stop();

                    clearObjects();
                    cursor = null;
                    screen = null;
                    gameLevel = null;

                    flushDeletionQueue();

                    // Status -1 makes showOutOfGameMenu() take its main-menu branch.
                    status = -1;
                    showOutOfGameMenu();
                    break;
                }

                case 8446: // lower
                    try {
                        if (cursor != null) cursor.cleanUp();
                        cursor = null;
                        
                        selected = 2;
                        // Example: a volume of 10 drops to 0, which turns sound off and stores 0.
                        // The player is then set to whatever SettingsStore reports back.
                        int vol = SettingsStore.getVolume() - 10;
                        if (vol <= 0)
                            SettingsStore.setSoundOn(false);

                        SettingsStore.setVolume(vol);

                        if (soundMgr != null)
                            soundMgr.setVolume(SettingsStore.getVolume());
                    }
                    catch (Exception e) {}

                    status = 4097;
                    break;

                // Back from settings to the main menu, with the next settings visit starting on
                // row 0.
                case 8448: {
                    selected = 0;
                    status = -1;

                    showOutOfGameMenu();
                    break;
                }

                case 8450: // louder
                    try {
                        if (cursor != null) cursor.cleanUp();
                        cursor = null;

                        selected = 2;

                        int vol = SettingsStore.getVolume();
                        // Turning the volume up turns sound on when it was off.
                        if (vol >= 0 && !SettingsStore.isSoundOn()) SettingsStore.setSoundOn(true);

                        // Example: a volume of 40 is stored as 50, and the player is set to the
                        // value read back from SettingsStore.
                        SettingsStore.setVolume(vol + 10);
                        if (soundMgr != null) soundMgr.setVolume(SettingsStore.getVolume());
                    }
                    catch (Exception e) {}

                    status = 4097;
                    break;

                // Unknown codes leave status unchanged, so codes of 4096 and above reach this
                // switch again on the next frame.
                default:
                    break;
            }
        }
    }
        
    /**
     * Loads the level file into the gameLevel and screen created by the caller, then sets status
     * to -1 and starts a new loop thread. Clearing needPause means the game pauses for a hidden
     * canvas only after input has been read again.
     */
    private synchronized void startLevel() {
        loadLevel("lvl_" + level + ".pjl");
        needPause = false;
        status = -1;
        startGame();
    }

    /**************************************************************************
     * Do not allow two threads to run at the same time. Start thread and also
     * the sound.
     */
    public synchronized void startGame() {
        resume();

        // Keys pressed before the new thread starts are discarded.
        canvas.consumePressedKeys();
        
        // Replacing gameThread makes any loop already running stop at its next check, so only this
        // new thread keeps producing frames.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**************************************************************************
     * Stop game thread and sound.
     */
    public synchronized void stopGame() {
        // Setting gameThread to null ends the running loop at its next check; the actor arrays are
        // then emptied in the same way as in clearObjects().
        gameThread = null;

        soundMgr.stop();

        cursor      = null;
        objectCount = 0;
        deleteCount = 0;

        for (int i = 0; i < objects.length; i++) {
            objects[i]       = null;
            deletionQueue[i] = null;
        }
    }

    /**************************************************************************
     * Draws the current frame.
     */
    public void paint(Graphics g) {
        // Drawing is clipped to a 176×220 area, and the whole canvas is filled with the background
        // colour first.
        g.setClip(0, 0, 176, 220);
        g.setColor(0x2d78);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        if (status != -3) 
        {
            // Draw order is level, screen, in-game cursor, then actors, so actors and menus appear
            // on top of the level.
            if ( gameLevel != null ) gameLevel.paint(g);
            
            if (screen != null) {
                screen.render(g);

                // The in-game menu cursor is not in the actor list, so it is drawn here and only
                // when a screen exists. Menu cursors added with addObject are drawn in the loop
                // below.
                if (cursor != null) cursor.draw(g);
            }

            for (int i = 0; i < objectCount; ++i) {
                objects[i].draw(g);
            }
        }
        else {
            // loading screen with progress bar
            Image splash = titleImage;

            if (splash != null) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

                g.drawImage(splash, 38, 40, Graphics.LEFT | Graphics.TOP);

                g.setColor(0xAAAAAA);
                g.fillRect(48, 135, 80, 3);
                g.setColor(0x000000);
                // The bar is 80 pixels wide at 100 percent: a progress of 50 fills 40 pixels.
                g.fillRect(48, 135, 80 * progress / 100, 3);
            }
        }
    }

    /**
     * Stores the percentage and forces an immediate repaint, so the loading bar updates even while
     * run() is still busy loading.
     */
    public void setLoadProgress(int progress) {
        this.progress = progress;

        if ( canvas.isShown() ) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**************************************************************************
     * Call this when a key is pressed to support menu and pause
     */
    public void checkResume(int key, int action) {
        // Any key resumes a paused game if the canvas is visible.
        if (paused && canvas.isShown()) {
            resume();
        }

        // On a timed screen, a key after 1500 ms sets time far beyond 3000, so run() calls
        // process() on the next frame. A key at 1200 ms does nothing.
        if (status != 0 && status != -1 && time > 1500) {
            time = 1000000;
        }
    }

    /**************************************************************************
     * Shows the main menu, or the in-game menu while a level is running.
     */
    private void showOutOfGameMenu() {
        // At the splash screen (-2) or in a menu (-1), any level is torn down and the main menu is
        // built. During play with no cursor open, the in-game menu is opened instead.
        if ((status == -2) || (status == -1)) {
            clearObjects();
            if (screen != null) screen.release();

            if ( gameLevel != null ) gameLevel.cleanUp();

            screen = null;
            gameLevel = null;
            addObject(new Sprite("/menu_bg.png", 0, 0));

            // Six entries. The first result code, 4096, is where the main-menu cases of process()
            // begin: 4096 for level selection through 4101 for quit.
            cursor = new MenuCursor("/menu_marker.png", 47, 73, 12, 0, 6, 6,
                    4096, 4736,
                    -1, 0, 0, 0,
                    -1, null, 0, -1);

            addObject(cursor);
            
            addObject(new Sprite("/menu_main.png", 63, 73));

            canvas.consumePressedKeys();

            status = -1;
        }
        else if (cursor == null) {
            // The in-game menu's background, labels and on/off indicators go to the cursor as one
            // description row, not into the actor list.
            Actor[][] dsc = new Actor[1][7];

            dsc[0][0] = new Sprite("/menu_ingame_bg.png", 0, 62);
            dsc[0][1] = new Sprite("/menu_continue.png", 63, 73);
            dsc[0][2] = new Sprite("/menu_tutor.png", 63, 85);

            if ( SettingsStore.isTutorOn() ) {
                dsc[0][3] = new Sprite("/menu_on.png", 99, 85);
            }
            else {
                dsc[0][3] = new Sprite("/menu_off.png", 99, 85);
            }

            dsc[0][4] = new Sprite("/menu_sound.png", 63, 97);

            if ( SettingsStore.isSoundOn() ) {
                dsc[0][5] = new Sprite("/menu_on.png", 99, 97);
            }
            else {
                dsc[0][5] = new Sprite("/menu_off.png", 99, 97);
            }
            
            dsc[0][6] = new Sprite("/menu_exit.png", 63, 109);

            // The cursor starts on the row held in selected, which is then reset to 0 so that the
            // next opening starts at the top.
            cursor = new MenuCursor("/menu_marker.png", 47, 73, 12, 0, 4, 4,
                    4608,
                    4608, -1, selected, 0, 0,
                    -1, dsc, 0, -1);

            selected = 0;
            status = 0;
        }
        
        // Keys are consumed again, so the press that opened the menu does not also move the new
        // cursor.
        canvas.consumePressedKeys();
    }

    /**
     * Sound stops together with the pause; only resume() lets update() run again.
     */
    public void pause() {
        paused = true;
        soundMgr.stop();
    }

    public void resume() {
        if  (soundMgr != null) {
            soundMgr.release();
        }
        
        paused = false;
    }

    /**
     * Holds at most 40 actors. When the list is full, the actor is not stored and null is
     * returned.
     */
    public static Actor addObject(Actor obj) {
        if (objectCount < 40) {
            objects[objectCount++] = obj;
            return obj;
        }
        else {
            return null;
        }
    }

    /**
     * Removal is deferred until the next flushDeletionQueue(), and at most 40 removals can be
     * queued between flushes.
     */
    public static void removeObject(Actor obj) {
        deletionQueue[deleteCount++] = obj;
    }

    /**
     * Each queued actor is found by identity and the later entries are shifted left, so draw order
     * is kept: [A, B, C] with B queued becomes [A, C]. An actor that is already gone, or that was
     * queued twice, is skipped when it is not found.
     */
    private synchronized void flushDeletionQueue() {
        for (int i = 0; i < deleteCount; i++) {
            int j;

            for (j = 0; j < objectCount
                    && objects[j] != deletionQueue[i]; j++) {
                /* Find it */
            }

            if (j < objectCount) {
                for (int k = j; k < objectCount - 1; k++) {
                    objects[k] = objects[k + 1];
                }

                objects[--objectCount] = null;
            }

            deletionQueue[i] = null;
        }

        deleteCount = 0;
    }

    /**
     * Drops every actor and every queued removal, and also the cursor reference, which callers
     * therefore do not need to clear again.
     */
    public synchronized void clearObjects() {
        objectCount = 0;
        deleteCount = 0;
        cursor      = null;

        for (int i = 0; i < objects.length; i++) {
            objects[i]       = null;
            deletionQueue[i] = null;
        }
    }

    public static SoundPlayer getSoundManager() {
        return soundMgr;
    }

    /**
     * status is volatile, so other threads read the latest value set by the loop.
     */
    public static int getState() {
        return status;
    }

    public static int getLevel() {
        return level;
    }
    
    /**
     * Reads a binary level in this order: an item table, the pieces, the joins, the wires, then
     * the start piece and the goal piece, all into the existing gameLevel. Any read error stops
     * parsing at that point without a message.
     */
    private void loadLevel(String filename) {
        InputStream instream = getClass().getResourceAsStream(filename);
        DataInputStream stream;

        int[] itemIds = null, itemCounts = null;
        int ropeCount = 0;

        byte nItems;
        byte nLevelPieces;
        byte nJoins;
        byte nWires;

        if (instream != null) {
            stream = new DataInputStream(instream);

            try {
                // Counts and item ids are signed bytes, so each count is at most 127.
                nItems = stream.readByte();
                // One entry per item id and count pair, in file order, passed to screen.start() at
                // the end.
                itemIds = new int[nItems];
                itemCounts = new int[nItems];

                for (int i = 0; i < nItems; i++) {
                    itemIds[i] = stream.readByte();
                    itemCounts[i] = stream.readByte();

                    // The count of item 15, the rope, sets ropeCount, which sizes the wire storage.
                    if (itemIds[i] == 15) ropeCount = itemCounts[i];
                }

                nLevelPieces = stream.readByte();

                // The piece count from the file is passed to the level before any piece is added.
                gameLevel.setFirstMovable(nLevelPieces);

                // Each piece record is type, x and y as shorts, then four bytes: t, pos, dir and a
                // flag that is true when nonzero.
                for (int i = 0; i < nLevelPieces; i++) {
                    byte type   = stream.readByte();
                    short mx    = stream.readShort();
                    short my    = stream.readShort();
                    byte t      = stream.readByte();
                    byte pos    = stream.readByte();
                    byte dir    = stream.readByte();
                    boolean f   = stream.readByte() != 0;

                    // A piece that fails to build is skipped with a stack trace, and reading
                    // continues with the next record.
                    try {
                        gameLevel.addPiece(new Board(type, mx, my, false, false,
                                t, pos, dir, f));
                    }
                    catch ( Exception e ) {
                        e.printStackTrace();
                    }
                }

                // Each join record names a piece and a slot count; slot j of that piece is then
                // linked to the listed piece on both its left and its right side.
                nJoins = stream.readByte();

                for (int i = 0; i < nJoins; i++) {
                    byte piece   = stream.readByte();
                    byte nPieces = stream.readByte();

                    for (int j = 0; j < nPieces; j++) {
                        byte other = stream.readByte();

                        // -1 marks an empty slot, which is left unconnected.
                        if (other != -1) {
                            gameLevel.pieceAt( piece )
                                     .connectLeft ( gameLevel.pieceAt( other ), j );

                            gameLevel.pieceAt( piece )
                                     .connectRight( gameLevel.pieceAt( other ), j );
                        }
                    }
                }

                // The wire storage must be sized from this count before any wire is added.
                nWires = stream.readByte();
                
                // Each wire and each rope reserves 4 slots; example: 3 wires and ropeCount 5
                // gives 32.
                gameLevel.initWires( nWires * 4 + ropeCount * 4 );

                // Each wire is a list of byte coordinate pairs, so the coordinates range from -128
                // to 127.
                for (int i = 0; i < nWires; i++) {
                    byte wireLen = stream.readByte();

                    int wireX[] = new int[wireLen];
                    int wireY[] = new int[wireLen];

                    for (int j = 0; j < wireLen; j++) {
                        wireX[j] = stream.readByte();
                        wireY[j] = stream.readByte();
                    }

                    gameLevel.addWire( wireX, wireY );

                    // Consecutive points are joined: a wire of 3 points makes 2 joins, and a wire
                    // of 0 or 1 points makes none.
                    for (int j = 1; j < wireLen; j++) {
                        gameLevel.joinPieces( wireX[j], wireY[j], wireX[j-1], wireY[j-1] );
                    }

                }

                // The start piece and goal piece indices are the last two bytes of the file.
                gameLevel.setStartPiece( stream.readByte() );
                gameLevel.setGoalPiece( stream.readByte() );
            } catch (Exception e) {
            } finally {
                try {
                    // The stream is closed whether parsing succeeded or stopped early.
                    instream.close();
                } catch (Exception e) {
                }
            }
        }

        // Runs even when the resource is missing or parsing failed; with no file found, itemIds
        // and itemCounts are still null here.
        screen.start(itemIds, itemCounts);
    }
}
