import javax.microedition.lcdui.Graphics;

/**
 * Base class of everything the game loop updates and draws
 */
public class Actor {
    /**
     * Updates the actor once per game loop cycle
     *
     * @param keys Bitmask of the keys pressed since the last cycle
     * @param held Bitmask of the keys currently held down
     * @param ticks Milliseconds passed in this cycle
     */
    public void update(int keys, int held, int ticks) {
    }

    /**
     * Draws the actor
     *
     * @param g Graphics object
     */
    public void draw(Graphics g) {
    }

    /**
     * Returns the result code of this actor. -1 is "no result": GameLoop keeps the highest result
     * of all actors, so this value never lifts the status above -1.
     */
    public int getResult() {
        return -1;
    }

    /**
     * Drops what the actor holds
     */
    public void cleanUp() {
    }
}
