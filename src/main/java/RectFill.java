import javax.microedition.lcdui.Graphics;

public class RectFill {
    int lookupTable[] = { 0, 6, 3, 5, 2, 7, 1, 4, 1, 4, 2, 7, 3, 6, 0, 5 };

    /**
     * Draws a rectangle filled with the given ARGB color, honouring its alpha channel
     */
    public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
        // A full width * height pixel buffer is built on every call, so memory use grows with the
        // rectangle area.
        int[] pixels = new int[width * height];
        for (int i = 0; i < width * height; i++) {
            pixels[i] = color;
        }

        // Passing true makes drawRGB blend using the alpha byte of color.
        g.drawRGB(pixels, 0, width, x, y, width, height, true);
    }
}
