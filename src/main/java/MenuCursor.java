import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu cursor: a marker that moves over the rows of a menu with up and down, and turns the
 * key presses into the result codes that GameLoop handles
 */
public class MenuCursor extends Actor {
    // Marker image and the screen position of the first row
    private Image marker;
    private int x, y, lineHeight;

    // Absolute index of the first row, number of rows; rows below enabled can be chosen
    private int first, count, enabled;

    // Result codes: FIRE gives selectBase + index, the soft keys backResult (unless -1), down
    // past the last row pageResult and up past the first one pageResult + 1 (unless 0)
    private int selectBase, backResult, pageResult, total;

    // Current absolute row index and the chosen result, 0 while nothing is chosen
    private int index, result = 0;

    // Actors shown with each row; a single row is shown at every index
    private Actor[][] rows;

    // Set by update and cleared by getResult, so a second update in the same cycle is ignored
    private boolean updated = false;

    /**
     * start is the first index and is absolute, like index, so it should lie in first .. first +
     * count - 1. rows needs either one entry or count entries, one per visible row.
     */
    public MenuCursor(String marker, int x, int y, int lineHeight, int first, int count, int enabled,
                      int selectBase, int backResult, int p10, int start, int p12, int p13, int p14,
                      Actor[][] rows, int pageResult, int total) {
        this.marker = PeteyAndJaydee.loadImage(marker);
        this.x = x;
        this.y = y;
        this.lineHeight = lineHeight;
        this.first = first;
        this.count = count;
        this.enabled = enabled;
        this.selectBase = selectBase;
        this.backResult = backResult;
        this.index = start;
        this.rows = rows;
        this.pageResult = pageResult;
        this.total = total;
    }

    /**
     * This runs at most once between two getResult calls. A second call in the same cycle returns
     * before the keys are read again.
     */
    public void update(int keys, int held, int ticks) {
        if (updated) {
            return;
        }
        updated = true;

        // The shown row gets the keys too (the high-score table scrolls)
        Actor[] row = getRow();
        for (int i = 0; row != null && i < row.length; i++) {
            if (row[i] != null) row[i].update(keys, held, ticks);
        }

        // Only one key group counts per call, in this order: up, down, fire, soft keys,
        // left/right. result is set only when the cursor cannot move, or on fire and the soft
        // keys.
        if ((keys & 0x02) != 0) { // up
            if (index > first) index--;
            else if (pageResult != 0 && first > 0) result = pageResult + 1;
        }
        else if ((keys & 0x40) != 0) { // down
            if (index < first + count - 1) index++;
            else if (pageResult != 0 && first + count < total) result = pageResult;
        }
        else if ((keys & 0x100) != 0) { // fire
            // index is absolute. With selectBase 4352 and index 2, fire gives 4354, but only if
            // enabled is above 2.
            if (index < enabled) result = selectBase + index;
        }
        else if ((keys & 0x60000000) != 0) { // soft keys
            if (backResult != -1) result = backResult;
        }
        else if ((keys & 0x24) != 0 && backResult == -1) { // left / right on the settings screen
            // This is reached only when backResult is -1, so the soft keys do nothing here. With
            // selectBase 8448 and index 1, left gives 8447 and right gives 8449.
            result = ((keys & 0x04) != 0) ? selectBase - index : selectBase + index;
        }
    }

    public void draw(Graphics g) {
        Actor[] row = getRow();
        for (int i = 0; row != null && i < row.length; i++) {
            if (row[i] != null) row[i].draw(g);
        }
        // The marker sits one lineHeight per row below y. With first 3, index 5 and lineHeight 20
        // it is drawn at y + 40.
        g.drawImage(marker, x, y + (index - first) * lineHeight, Graphics.LEFT | Graphics.TOP);
    }

    public int getResult() {
        // result is not reset here, so a chosen result is returned again by later calls.
        updated = false;
        return result;
    }

    public void cleanUp() {
        rows = null;
    }

    private Actor[] getRow() {
        // rows is read once into a local. A cleanUp between the null check and the indexing cannot
        // change the array used here.
        Actor[][] r = rows;
        if (r == null) return null;
        return (r.length == 1) ? r[0] : r[index - first];
    }
}
