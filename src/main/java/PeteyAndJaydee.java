import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Petey & Jaydee Game
 */
public class PeteyAndJaydee extends MIDlet {
    // Global Strings and Labels
    public static String versionLabel = "Version: ";
    public static String backLabel = "Back";
    public static String continueLabel = "Continue";
    public static String menuLabel = "Menu";
    public static String appTitle = "Petey & Jaydee";
    public static String levelLockedMessage = "This level is locked. Complete the previous one to unlock it.";
    public static String copyrightText = "Copyright by Example Broadcast 2005, all rights reserved\nwww.broadcast.example\n\nPublished by Sample Publishing\nwww.publisher.example\n\nDeveloped by Demo Developers\nwww.developer.example\n\nOriginal characters based on animation series 'Petey & Jaydee Go Exploring' created by Placeholder Cartoons\nwww.characters.example";
    public static String levelLabel = "Level ";
    public static String wellDoneText = "Well done!";
    public static String yeahText = "Yeah!";
    public static String congratulationsText = "Congratulations!";
    public static String complimentsText = "Compliments!";
    public static String respectText = "Respect!";
    public static String levelTitlePrefix = "Level ";
    public static String completedSuffix = " completed!";
    public static String wowText = "WOW!";
    public static String unbelievableText = "Unbelievable!";
    public static String madeItText = "You made it!";
    public static String complimentsNote = "Compliments!";
    public static String goodOnYouText = "Good on you!";
    public static String scoreLabel = "Score: ";
    public static String helpIntroText = "Petey and Jaydee are on an expedition in the kitchen.\n\nIn each level, a new task is waiting to be accomplished. Arrange the objects in a way, that Jaydee or one of the objects activate the kitchen appliances in a chain reaction.\n\nJaydee runs in the direction he is facing. Objects evoke different reactions in Jaydee; e.g. shelves guide him in different directions. He will kick eggs, oranges and weights.\n\nWith 'up' and 'down' you can alternate between rink and inventory. You can place, change and delete objects with 'fire'.\n\nThe tutor explains exactly how to use these objects. The less objects and time you need, the more points you will score.\nYour best score per level will be saved in the highscore list.";
    public static String newHighscorePrefix = "New highscore for level ";
    public static String exclamationMark = "!";
    public static String timeRemainingLabel = "Time remaining: ";
    public static String itemsRemainingLabel = "Items remaining: ";
    public static String totalScoreLabel = "Total score: ";
    public static String separatorLine = "-----------------------------------------";
    /**
     * Indexed by object type, so positions matter. A null entry is a type with no help text of its
     * own, and the last three entries are the view, start and reset controls.
     */
    public static String[] objectHelpTexts = new String[] {
        "Jaydee is running in the direction that he is facing. He stops and kicks a few objects (orange, egg, ping pong ball, weights).",       // Jaydee
        "Orange. Rolls down tilted shelves. Can be used to turn on kitchen appliances.",      // Orange
        "Egg. Rolls down tilted shelves. If it falls from a great altitude it will break.",       // Egg
        "Wooden spoon. Can be used as a see-saw. You can attach a rope to both sides.",       // Wooden Spoon
        "Kitchen scales with a spring. Catapults Jaydee and objects straight up into the air.",       // Kitchen Scales
        "Scissors. Will fold up and cut through ropes, once an object falls on top of it.",       // Scissors
        "Plastic bottle. Catapults Jaydee and objects straight up into the air.",       // Plastic Bottle
        "Lighter. Ignites when touched. Will burn a rope if placed underneath.",       // Lighter
        null,
        "Ping pong ball. Rolls down tilted shelves. Weighs less than the orange and bounces higher.",       // Ping Pong Ball
        "Shelves. Can be positioned and can then be turned and extended.",       // Shelves
        "Small weight. Can be attached to a rope. Will be pulled up by the heavy weight, if both are connected via a hook.",       // Small Weight
        "Weight heavy. Can be attached to a rope. If connected with a small weight via a hook, it will pull the small weight up.",       // Heavy Weight
        "Hook. Diverts the rope.",       // Hook
        "Pin. Fastens the end of the rope to the wall.",       // Pin
        "Rope. Connects objects (weights, hooks, pins, wooden spoons).",       // Rope
        null,
        "Rope. Connects objects (weights, hooks, pins, wooden spoons).",       // Rope
        null,
        null,
        "Petey. Is waiting until he will be pushed from behind.",       // Petey
        null,
        null,
        "Microwave. Petey is standing on the rotary plate and is awaiting things to happen ...",       // Microwave
        null,
        "Blender. Particularly suitable to create Petey-Shake ...",       // Blender
        null,
        "Electrical knife.",
        null,
        "Toaster. Petey is stuck in one of the toast slots. What he does not know - it may get really hot inside ...",       // Toaster
        null,
        "In the 'VIEW' mode, you can scroll the rink.", // View mode
        "The 'START' button starts the simulation or stops a running one. You are automatically in 'VIEW' mode once the simulation runs.", // Start button
        "You reset the level to its initial situation with the 'RESET' button." // Reset button
    };
    /**
     * Entry n holds the intro for level n+1. Several levels share the same wording and differ only
     * in the heading.
     */
    public static String[] levelIntroTexts = new String[] {
        "Level 1:\nPetey wants to explore the microwave. Hot idea. Help Jaydee to turn it on.",     // Level 1
        "Level 2:\nPetey is intrigued by the blender and would like to explore it. Use Jaydee to show him that even a blender has a spin cycle.",     // Level 2
        "Level 3:\nPetey wants to explore the microwave. Hot idea. Help Jaydee to turn it on.",
        "Level 4:\nPoor Petey fell into the toaster. But Jaydee is 'burning' to free him from this awkward situation.",
        "Level 5:\nPetey is intrigued by the blender and would like to explore it. Use Jaydee to show him that even a blender has a spin cycle.",
        "Level 6:\nPetey doesn't know that an electric knife is located beneath him. Make sure that Petey will be 'doubled'... ;-)",
        "Level 7:\nPoor Petey fell into the toaster. But Jaydee is 'burning' to free him from this awkward situation.",
        "Level 8:\nPetey is intrigued by the blender and would like to explore it. Use Jaydee to show him that even a blender has a spin cycle.",
        "Level 9:\nPetey wants to explore the microwave. Hot idea. Help Jaydee to turn it on.",
        "Level 10:\nPoor Petey fell into the toaster. But Jaydee is 'burning' to free him from this awkward situation.",
        "Level 11:\nPetey doesn't know that an electric knife is located beneath him. Make sure that Petey will be 'doubled'... ;-)",
        "Level 12:\nPetey is intrigued by the blender and would like to explore it. Use Jaydee to show him that even a blender has a spin cycle.",
        "Level 13:\nPetey is intrigued by the blender and would like to explore it. Use Jaydee to show him that even a blender has a spin cycle.",
        "Level 14:\nPoor Petey fell into the toaster. But Jaydee is 'burning' to free him from this awkward situation.",
        "Level 15:\nPetey doesn't know that an electric knife is located beneath him. Make sure that Petey will be 'doubled'... ;-)"
    };
    /**
     * The texts from here down each end by asking for 'Fire', which is the key that dismisses the
     * message.
     */
    public static String jaydeeFellMessage = "Ooops ... Jaydee has run away.\nTry it again!\n\nPress 'Fire' ...";
    public static String orangeLostMessage = "Ooops ... the orange has rolled outside the level.\nTry it again!\n\nPress 'Fire' ...";
    public static String pingPongLostMessage = "Ooops ... the ping pong ball has rolled outside the level.\nTry it again!\n\nPress 'Fire' ...";
    public static String eggLostMessage = "Ooops ... the egg has rolled outside the level.\nTry it again!\n\nPress 'Fire' ...";
    public static String eggFellMessage = "Ooops ... it looks as though the egg has fallen down from a too great height.\nTry it again!\n\nPress 'Fire' ...";
    public static String inventoryHelpText = "The inventory is located at the bottom of the screen. You navigate through the slots with 'right' and 'left'. You place the current object or choose a function with 'fire'. Once you've placed objects on the field, you can change with 'up' and 'down' between the rink and the inventory.";
    public static String winMessagePrefix = "YEAH! You made it!\nYour total score for all levels is ";
    public static String winMessageSuffix = ".\n\nCan you improve your game? Play the levels again and break your own record!";

    // Game Canvas Surface
    private PlayCanvas canvas = new PlayCanvas(this);
   
    // Game Engine Object
    private static GameLoop engine = null;
   
    // Hashtable for all used Images
    private static Hashtable imageCache = new Hashtable();
   
    // Hashtable for all sprites
    private static Hashtable spriteCache = new Hashtable();
   
    // Single instances for currently loaded image/sprite bundles
    private static String loadedImageBundle = "";
    /**
     * Names of the bundles whose contents are already cached. The load methods compare against
     * these to skip reloading the same bundle.
     */
    private static String loadedSpriteBundle = "";
   
    // Random number generator
    private static Random random = new Random();
   
    /**
     * Startup Method
     */
    public PeteyAndJaydee() {
        // Read the stored settings
        SettingsStore.isSoundOn();
        // Both calls are made only for their side effect of reading the stored settings early.
        // Their return values are discarded.
        SettingsStore.isTutorOn();
    }
   
    /**
     * We override the start method
     *
     * @throws javax.microedition.midlet.MIDletStateChangeException If the Midlet cannot start because it is in a wrong state
     */
    protected void startApp() throws MIDletStateChangeException {
        // If our display doesn't have a screen set yet, it means that the MIDlet
        // is actually starting from scratch and not resuming from pause mode
        if(Display.getDisplay( this ).getCurrent() == null) {         
            // Create a new game engine
            engine = new GameLoop(this, canvas);
           
            // Set our canvas as the display screen
            Display.getDisplay( this ).setCurrent(canvas);
           
            // Now it is safe to set the game running
            engine.startGame();
        } else {           
            // Reset the current display screen to our canvas
            Display.getDisplay( this ).setCurrent(canvas);
        }
    }
   
    /**
     * Method to signal pause to the game engine
     */
    protected void pauseApp() {
        // pauseApp can be called before startApp has created the engine, so the null check is
        // needed.
        if(engine != null) {
            engine.pause();
        }
    }
   
    /**
     * Method that shuts down the application.
     *
     * @param unconditional If true when this method is called
     * the MIDlet must cleanup and release all resources.
     * If false the MIDlet may throw MIDletStateChangeException to indicate it
     * does not want to be destroyed at this time.
     */
    protected void destroyApp(boolean unconditional) {
        // Stop the game engine
        if(engine != null) {
            engine.stopGame();
        }
    }
   
    /**
     * This method is called by the game-canvas directly and will then get forwarded
     * to the game engine, if currently set
     *
     * @param key    Code of the received key
     * @param action Game action code of the received input
     */
    public void forwardKey(int key, int action) {
        // Don't do anything if the engine is not yet initialized
        if(engine == null) {
            // Keys can arrive from the canvas before startApp has built the engine.
            return;
        }
       
        // Handle the key
        engine.checkResume(key, action);
    }
   
    /**
     * Closing the game midlet
     */   
    public void quit() {
        // destroyApp must run first so the engine is stopped before the platform is told the
        // MIDlet is gone.
        destroyApp(false);
        notifyDestroyed();
    }
   
    /**
     * This paints the root, forwards it to the game manager.
     *
     * @param g Graphics
     */
    public void paint(Graphics g) {
        // Don't do anything if the engine is not yet initialized
        if(engine == null) {
            // The canvas may be painted before the engine exists, so this returns early.
            return;
        }
       
        // Let the engine paint the screen
        engine.paint( g );
    }
   
    /**
     * Returns the cached image of the given resource or loads it from the JAR
     *
     * @param resourceName Resource name of the image
     * @return The image, or null if it could not be loaded
     */
    public static Image loadImage(String resourceName) {
        // Try to get the image from the cache first
        // A cache hit avoids decoding the PNG again. A miss is loaded from the JAR but is not
        // stored in the cache here.
        Image img = (Image) imageCache.get(resourceName);
                        
        if(img == null) {
            try {
                // If the image was not in the cache, try to load it directly
                img = Image.createImage(resourceName); 
            } catch(IOException ioe) { 
                // On failure the error is only logged and null is returned. Callers drawing the
                // image must cope with null.
                System.err.println("ERROR: could not load " + resourceName);
            }
        }            

        // Return the image reference
        return img;
    }
   
    /**
     * Static method to cache an image
     *
     * @param resourceName Resource name of the image
     * @param img Image reference
     */
    public static void cacheImage(String resourceName, Image img) {
        // A later entry with the same name replaces the earlier one.
        imageCache.put(resourceName, img);
    }
   
    /**
     * Load all images of a specified image bundle into the image cache
     *
     * @param bundleName  Name of the JAR resource that contains the image bundle
     * @param progressMin Percentage value of the processed loading progress that will be
     *                    considered at the start of this method (e.g. 50)
     * @param progressMax Percentage value of the processed loading progress that should be
     *                    considered at the end of this method (e.g. 100)
     */
    public static void loadImageBundle(String bundleName, int progressMin, int progressMax) {
        // First, check if the image bundle we should load is already loaded
        if( loadedImageBundle.equals(bundleName) ) {
            // Asking again for the bundle that is already loaded costs nothing and leaves the
            // cache untouched.
            return;
        }    

        // Open the image bundle file from JAR
        // The resource is looked up relative to the engine's class, so the engine must exist
        // before any bundle is loaded.
        DataInputStream dis = new DataInputStream( engine.getClass().getResourceAsStream(bundleName) );
       
        // Layout: image count (u16), largest image size (u16), then per image a UTF name, its
        // length (u16) and the PNG bytes. One buffer sized from the header is reused for every
        // image.
        try {
            // Read the 2-byte count-field for the number of embedded images
            int count = dis.readUnsignedShort();
           
            // Initialize the byte buffer to read the image data to
            byte[] buffer = new byte[dis.readUnsignedShort()];
           
            // Create a single image instance for every image in the bundle
            for(int i = 0; i < count; i++) {
                // First, read the resource name
                String resourceName = dis.readUTF();
               
                // Now read the image data field
                int dataLength = dis.readUnsignedShort();
                // dataLength must not exceed the buffer size from the header, or the read fails
                // and the loop is abandoned by the catch below.
                dis.readFully(buffer, 0, dataLength);
               
                // Add the image instance to the cache
                cacheImage(resourceName, Image.createImage(buffer, 0, dataLength));
               
                // Store the current progress
                engine.setLoadProgress(progressMin + (((i + 1) * (progressMax - progressMin)) / count));
            }           
        } catch(Exception e) {
        }
        try {
            dis.close();
        } catch(Exception e) {
        }
       
        // Store the name of the loaded bundle for performance reasons
        loadedImageBundle = bundleName;
    }
   
    /**
     * Load all sprites of a specified sprite bundle into the sprite cache
     *
     * @param bundleName  Name of the JAR resource that contains the sprite bundle
     * @param progressMin Percentage value of the processed loading progress that will be
     *                    considered at the start of this method (e.g. 0)
     * @param progressMax Percentage value of the processed loading progress that should be
     *                    considered at the end of this method (e.g. 50)
     */
    public static void loadSpriteBundle(String bundleName, int progressMin, int progressMax) {
        // First, check if the sprite bundle we should load is already loaded
        if( loadedSpriteBundle.equals(bundleName) ) {
            // Same skip rule as for image bundles.
            return;
        }    

        // Open the sprite bundle file from JAR
        // As with images, the engine must already exist before this is called.
        DataInputStream dis = new DataInputStream( engine.getClass().getResourceAsStream(bundleName) );

        // Layout: sprite count as a signed short, then per sprite a UTF name followed by the data
        // that AnimatedSprite reads from the same stream.
        try {
            // Read the 2-byte count-field for the number of embedded sprites
            short count = dis.readShort();

            // Instantiate and store each sprite
            for(int i = 0; i < count; i++) {
                // First, read the sprite name
                String spriteName = dis.readUTF();

                // Next, read the construction data of the sprite
                AnimatedSprite sprite = new AnimatedSprite(dis);

                // Store the current progress
                engine.setLoadProgress(progressMin + (((i + 1) * (progressMax - progressMin)) / count));
               
                // Cache the sprite
                cacheSprite(spriteName, sprite);
            }
        } catch(Exception e) {
        }
        try {
            dis.close();
        } catch(Exception e) {
        }

        // Store the name of the loaded bundle for performance reasons
        loadedSpriteBundle = bundleName;
    }
   
    /**
     * Put a sprite into the cache
     *
     * @param spriteName A valid Name of the sprite
     * @param sprite The sprite instance
     */
    public static void cacheSprite(String spriteName, AnimatedSprite sprite) {
      // Sprites are keyed by the name read from the bundle. Duplicate names keep the last one
      // loaded.
      spriteCache.put(spriteName, sprite);
    }
   
    /**
     * Return a reference to a cached sprite
     *
     * @param spriteName A valid Name of the sprite
     * @return The sprite instance
     */
    public static AnimatedSprite getCachedSprite(String spriteName) {
      // Returns null for a name that has not been cached.
      return (AnimatedSprite) spriteCache.get(spriteName);
    }
   
    /**
     * Returns a random integer value between specified lower and
     * upper bounds (including both bounds)
     *
     * @param lower Lower bound integer value
     * @param upper Upper bound integer value
     */
    public static int randomInt(int lower, int upper) {
        // The range size is upper - lower + 1, so both bounds can be returned. For randomInt(1,
        // 6), the value is taken modulo 6, giving 0..5, then shifted to 1..6.
        return Math.abs(random.nextInt()) % (upper - lower + 1) + lower;
    }
   
    /**
     * Suspends the execution of the current thread for the
     * specified number of milliseconds
     *
     * @param ms Number of milliseconds to sleep
     */
    public static void sleep(int ms) {
        // An interrupted sleep simply returns early.
        try {
            // Zero or negative durations return at once without calling Thread.sleep.
            if(ms > 0) {
              Thread.sleep(ms);
            }
        } catch(InterruptedException e) {         
        }
    }
   
    /**********************************************************************************************
     *   Additional Static Fixed Point Calculation Methods
     **********************************************************************************************/
   
    public static final int fixedSquare(long value) {
        // Squaring doubles the scale, so one shift by FP_SHIFT brings it back. For example, 2048
        // (2.0) gives 4194304 >> 10 = 4096 (4.0).
        return (int) ((value * value) >> FP_SHIFT);
    }
   
    /**
     * Takes a fixed point value and returns its root in the same scale. Zero and negative input
     * give 0.
     */
    public static final int fixedSqrt(long num) {
        if (num <= 0) return 0;
        long result, t;
       
        // The starting guess is (num + 1.0) / 2, which is then refined by a fixed eight Newton
        // steps.
        t = num + FP_ONE;
        result = (t >> 1);
       
        // Newton iterations on the fixed point value
        for(int i = 0; i < 8; i++) {
            // Each step averages the estimate with num divided by it, with the scale adjusted by
            // the shifts.
            t = ((num << 20) / result) >> FP_SHIFT;
            result = ((result + t) >> 1);
        }
        return (int) result;
    }
   
    /**
     * Plain integer root, rounded down. Zero and negative input give 0.
     */
    public static final int integerSqrt (long num) {
        long result = 0;       
        if(num > 0) {
                long guess = 1;
            // Newton steps are taken until guess squared no longer exceeds num. For num = 10: the
            // first guess is 5, 25 > 10 gives 3, and 9 <= 10 stops with 3.
            guess = (guess + num / guess) / 2;
            while(guess * guess > num) {
                guess = (guess + num / guess) / 2;
            }
            result = guess;
        }
        return (int) result;
    }
   
    /**
     * For example, 3 becomes 3072.
     */
    public static final int intToFixed(int x) {
        return(x << FP_SHIFT);
    }
   
    /**
     * The shift rounds toward negative infinity, so -1 (just below 0.0) gives -1, not 0.
     */
    public static final long fixedToIntLong(long x) {
        return(x >> FP_SHIFT);
    }
   
    /**
     * Truncates the fraction, with the same floor behaviour for negative values.
     */
    public static final int fixedToInt(int x) {
        return(x >> FP_SHIFT);
    }
   
    /**
     * Only a fraction strictly above one half rounds up. 1536 (1.5) gives 1, while 1537 gives 2.
     */
    public static final int fixedToRounded(int x) {
        if ((x % FP_ONE) > (FP_ONE >> 1)) return((x >> FP_SHIFT) + 1);
        else return(x >> FP_SHIFT);
    }
   
    /**
     * The product is taken in int before shifting. For example, 1536 * 2048 = 3145728, and >> 10
     * gives 3072 (1.5 * 2.0 = 3.0).
     */
    public static final int fixedMul(int x, int y) {
        return((x * y) >> FP_SHIFT);
    }
   
    /**********************************************************************************************
     *   Additional Static Geometrical Helper Methods
     **********************************************************************************************/
   
    public static final int pointDistance(int x1, int y1, int x2, int y2) {
        // Returns the distance in fixed point. The inputs must be fixed point coordinates as well.
        return(PeteyAndJaydee.hypotFixed(x1 - x2, y1 - y2));
    }
   
    /**
     * The sum of squares is passed as a long, and the root comes back in the same fixed point
     * scale.
     */
    public static final int hypotFixed(int x, int y) {
        return(fixedSqrt(fixedSquare(x) + fixedSquare(y)));
    }
   
    /**********************************************************************************************
     *   Additional Static Constants
     **********************************************************************************************/

    public static final int FP_ONE = 1024;
    /**
     * FP_SHIFT must stay equal to log2 of FP_ONE, because both are used together throughout.
     */
    public static final int FP_SHIFT = 10;
}
