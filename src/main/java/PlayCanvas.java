import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game Canvas
 *
 * This is the display we use to draw the game screen.
 */
public class PlayCanvas extends Canvas {
    // Reference to the host MIDlet
    private PeteyAndJaydee midlet;

    // Keys that are currently held down are reported in this variable.
    private int heldKeys = 0;

    // Keys that have been pressed are reported in this variable until
    // they get consumed by calling consumePressedKeys()
    private int pressedKeys = 0;

    /**
     * Initializes the canvas
     *
     * @param midlet Parent midlet object
     */
    public PlayCanvas(PeteyAndJaydee midlet) {
        // Full screen mode is requested in the constructor so the first paint already has the full
        // display size.
        super();

        // Set to full screen mode to get the maximum space available
        setFullScreenMode(true);

        // Save reference to the main midlet
        this.midlet = midlet;
    }

    /**
     * This method gets called by the device OS whenever the
     * game canvas is to be repainted on the display
     *
     * @param g Graphics object
     */
    public void paint(Graphics g) {
        // This calls the midlet repaint method and forwards the graphics
        midlet.paint(g);
    }

    /**
     * The hideNotify method is called by the system if the Canvas is
     * no longer visible. This can happen due to the application being
     * placed in the background, or due to an interruption occurring.
     */
    protected void hideNotify() {
        // Clearing both masks while hidden stops a key that was released off-screen from staying
        // held after resume.
        pressedKeys = 0;
        heldKeys = 0;
    }

    // Bit for the left soft key
    private final static int LEFT_SOFT_KEY = 1 << 29;

    // Bit for the right soft key
    private final static int RIGHT_SOFT_KEY = 1 << 30;

    // Bit for the numeric key 0; the keys 1 to 9 follow in the next bits
    private final static int NUMBER_KEY = 1 << 16;

    /**
     * The key bitmasks hold one bit per key:
     *
     * BIT INDEX          ASSOCIATED KEY
     * ---------------------------------------
     * 29                 Left soft key
     * 30                 Right soft key
     * 16                 Key 0
     * 17                 Key 1
     * 18                 Key 2
     * 19                 Key 3
     * 20                 Key 4
     * 21                 Key 5
     * 22                 Key 6
     * 23                 Key 7
     * 24                 Key 8
     * 25                 Key 9
     * 1                  Game action up
     * 2                  Game action left
     * 5                  Game action right
     * 6                  Game action down
     * 8                  Game action fire
     * 9 - 12             Game actions A - D
     */

    /**
     * This method is called by the device system if any key on the
     * device gets pressed down. We check what game key it emulates
     * and notify the midlet.
     *
     * @param key Key code
     */
    protected void keyPressed(int key) {
        // First of all, convert the key into a game action
        int action = 0;

        // Check for a soft key press
        if((key == -6) || (key == -7)) {
            // We found a soft key
            int bitmask = (key == -6) ? LEFT_SOFT_KEY : RIGHT_SOFT_KEY;

            // If the key was not down already, we add it as a single press
            pressedKeys |= (bitmask & ~heldKeys);
            // A press is recorded only when the key was not already held, so auto-repeat produces
            // one press until it is released.
            heldKeys |= bitmask;
        } else {
            // Directly convert all other keys into game actions
            action = getGameAction(key);
        }

        // Convert the game action into a bitmask
        if(action != 0) {
            // The bit index is the game action code. For example, FIRE (8) gives 0x100, the bit
            // that InventoryMenu tests for fire.
            int bitmask = (1 << action);

            // Add the game action key press
            pressedKeys |= (bitmask & ~heldKeys);
            heldKeys |= bitmask;
        }

        // Check if the key is a numeric key
        if((key >= 48) && (key <= 57)) {
            // Key codes 48 to 57 are the characters '0' to '9'. For example, '3' (51) sets bit 16
            // + 3 = 19.
            int bitmask = NUMBER_KEY << (key - 48);

            // Add the number key press
            pressedKeys |= (bitmask & ~heldKeys);
            heldKeys |= bitmask;
        }

        // Notify the midlet
        midlet.forwardKey(key, action);
    }

    /**
     * This method is called by the device system if any key on the
     * device gets released. We check what game key it emulates
     * and remove the key from our status set.
     *
     * @param key Key code
     */
    protected void keyReleased(int key) {
        // First of all, convert the key into a game action
        int action = 0;

        // Check for a soft key release
        if((key == -6) || (key == -7)) {
            // Check if we found a soft key
            int bitmask = (key == -6) ? LEFT_SOFT_KEY : RIGHT_SOFT_KEY;

            // Remove the soft key from the held keys
            heldKeys &= ~bitmask;
        } else {
            // Directly convert all other keys into game actions
            action = getGameAction(key);
        }

        // Convert the game action into a bitmask and remove it
        if(action != 0) {
            int bitmask = (1 << action);

            // Remove the game action key
            heldKeys &= ~bitmask;
        }

        // Check for a number key release and remove it
        if((key >= 48) && (key <= 57)) {
            heldKeys &= ~(NUMBER_KEY << (key - 48));
        }
    }

    /**
     * Returns the bitmask describing the current status of the input keys
     *
     * @return Current bitmask describing the input keys
     */
    public int getHeldKeys() {
        // Simply return the status-mask
        return heldKeys;
    }

    /**
     * Checks which keys have been pressed and returns them. Once returned, key
     * presses get consumed.
     *
     * @return Bitmask describing all keys that have been pressed since the
     *         last call to this method
     */
    public int consumePressedKeys() {
        // Simply return the status-mask and reset it afterwards
        int mask = pressedKeys;
        // Only the bits being returned are cleared, so presses are reported once per consume.
        pressedKeys &= ~mask;

        return mask;
    }
}
