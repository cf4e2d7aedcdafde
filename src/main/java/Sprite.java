import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class implements a single sprite whose image can be loaded from
 * a resource
 */
public class Sprite extends Actor {
    // Image to be displayed with this sprite
    private Image image;

    // Current position of the sprite's upper-left corner
    private int x, y;

    // The origin of the sprite is defined as the starting coordinates of the upper-left corner
    private int originX, originY;

    // Camera position during the last cycle to detect scrolling
    private int lastCameraX = 0, lastCameraY = 0;

    /**
     * Creates a new sprite instance by providing the resource name to load the image from
     *
     * @param imageFile Resource name of the PNG image file to load
     * @param startX Starting x-coordinate
     * @param startY Starting y-coordinate
     */
    public Sprite(String imageFile, int startX, int startY) {
        // Load the image
        image = PeteyAndJaydee.loadImage(imageFile);

        // Save the starting coordinates of the sprite
        x = startX;
        y = startY;
        originX = startX;
        originY = startY;

        // Initialize the last camera position
        lastCameraX = GameLevel.getCameraX();
        // The camera position at creation is recorded so update() can shift the sprite by later
        // scrolling only.
        lastCameraY = GameLevel.getCameraY();
    }

    /**
     * Creates a new sprite instance by providing one image instance
     *
     * @param img The image to be displayed for this sprite
     * @param startX Starting x-coordinate
     * @param startY Starting y-coordinate
     */
    public Sprite(Image img, int startX, int startY) {
        // Use the image
        image = img;

        // Save the starting coordinates of the sprite
        x = startX;
        y = startY;
        originX = startX;
        originY = startY;

        // Initialize the last camera position
        lastCameraX = GameLevel.getCameraX();
        lastCameraY = GameLevel.getCameraY();
    }

    /**
     * Updates the screen position of this sprite
     *
     * @param keys Bitmask describing all keys that have been pressed since the last call to this method
     * @param held Bitmask describing all keys that are currently held down
     * @param ticks Milliseconds passed in this cycle
     */
    public void update(int keys, int held, int ticks) {
        // If the camera has moved, re-adjust the coordinates of this sprite
        if((GameLevel.getCameraX() != lastCameraX) || (GameLevel.getCameraY() != lastCameraY)) {
            // Set the new coordinates and store the camera position for this cycle
            x -= GameLevel.getCameraX() - lastCameraX;
            // x and y are screen coordinates. They move opposite to the camera, so a camera step
            // of +5 in x shifts the sprite -5.
            y -= GameLevel.getCameraY() - lastCameraY;

            lastCameraX = GameLevel.getCameraX();
            lastCameraY = GameLevel.getCameraY();
        }
    }

    /**
     * Draws the sprite image at its current screen coordinates
     *
     * @param g Graphics object
     */
    public void draw(Graphics g) {
        // Draw the image at the specified location
        g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }
}
