/*
 * Draws a block of text inside a rectangle, with an optional filled background, scroll arrows and
 * a selection result. The string constructor word-wraps the text into a single column; the array
 * constructor takes ready-made columns, each with its own x offset and alignment. update moves
 * scrollPos on up and down presses and records selectionCode on a confirm, left or right press.
 * draw then paints lines from scrollPos downward until the panel height is filled.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPanel extends Actor {

   private Font font;
   private String[][] lines;
   private int columns;
   private int lineCount;
   private int scrollPos;

   private int x, y, width, height;
   private int[] columnX;
   private int[] columnAlign;

   private int textColor, highlightColor = -1342165895;
   /**
    * selected stays -1 until update sees an accepting key, and nothing here resets it afterwards.
    */
   private int selectionCode, selected = -1;
   private boolean scrollable;
   private int padding = 3;

   /**
    * Caps the wrapped output: any text past 64 lines is dropped.
    */
   private final int MAX_LINES = 64;

   public TextPanel(String text, int x, int y, int width, int height, int alignment, int color, int selectionCode, int leftRightPad, int fontSize, boolean scrollable) {
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);

      padding = leftRightPad;
      lines = new String[1][MAX_LINES];
      scrollPos = 0;

      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;

      columnX = new int[1];
      columnX[0] = 0;
      columns = 1;

      columnAlign = new int[1];
      columnAlign[0] = alignment;

      textColor = color;
      this.selectionCode = selectionCode;

      this.scrollable = scrollable;

      // A centered column is anchored at the panel's midpoint; draw adds a positive padding back.
      if (columnAlign[0] == Graphics.HCENTER)
         columnX[0] = width / 2 - Math.max(0, padding);

      //aight wordwrap time
      wrapText(text);
   }

   //multi-column constructor
   public TextPanel(String[][] columns, int x, int y, int width, int height, int[] columnX,
                    int[] columnAlign, int textColor, int selectionCode, int padding, int fontSize, boolean scrollable) {

      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
      this.padding = padding;

      lines = columns;
      // lineCount comes from column 0 only. Every other column needs at least that many entries,
      // because draw reads lines[i][j] for each column.
      lineCount = lines[0].length;
      scrollPos = 0;

      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;

      this.columnX = columnX;
      this.columns = columnX.length;

      this.columnAlign = columnAlign;

      this.textColor = textColor;
      this.selectionCode = selectionCode;

      this.scrollable = scrollable;
   }

   public int getResult() {
      return selected;
   }

   public void update(int pressed, int held, int ticks) {
      if (selectionCode != 0 || scrollable) {
         if (scrollable) {
            if ((pressed & 2) != 0) {
               if (scrollPos > 0) {
                  scrollPos--;
               }
            } //move _cursor_ up
            if ((pressed & 0x40) != 0) {
               // Scrolls down only while the lines from scrollPos onward still fill the inner
               // height. Example: 10 lines of 12 px, with height 80 and padding 4, give an inner
               // height of 72. At scrollPos 4, 6*12=72, so it moves to 5; at 5, 60 < 72 and it
               // stops.
               if (((lineCount - scrollPos) * font.getHeight()) >= height - (2 * padding)) {
                  scrollPos++;
               }
            } //move _cursor_ down
         }

         if (selectionCode != 0) {
            if (((pressed & 0x100) != 0) || ((pressed & 4) != 0) || ((pressed & 0x20) != 0)) {
               selected = selectionCode;
            }
         }
      }
   }

   public void draw(Graphics g) {

      int xpos = 0, ypos = 0;
      // A padding of -1 turns off the background fill and draws the arrows in the text color
      // instead of highlightColor.
      if (padding != -1) {
         RectFill.fillRect(g, x, y, width, height - 1, highlightColor);
      }
      if (padding != -1) {
         g.setColor(highlightColor);
      } else {
         g.setColor(textColor);
      }
      if (scrollable) {
         // Each arrow is pad rows high and sits just outside the panel, above y or below y +
         // height. Its wide side faces the panel and its tip points away.
         int pad = Math.max(4, font.getHeight() / 4);
         if (scrollPos > 0) { // triangle at top
            for (int i = 0; i < pad; i++) {
               g.drawLine(x + (width / 2) - i, (y - pad - 1) + i, (x + (width / 2) + i), (y - pad - 1) + i);
            }
         }
         // This test uses the full height, while update's scroll test uses the padded inner
         // height.
         if (((lineCount - scrollPos) * font.getHeight()) >= height) {
            //triangle at bottom
            for (int i = 0; i < pad; i++) {
               g.drawLine(x + (width / 2) - i, y + height + pad - i, (x + (width / 2) + i), y + height + pad - i);
            }
         }
      }
      g.setColor(textColor);

      g.setFont(font);

      int startLine = scrollPos;
      // With a positive padding, the clip, the first line and each column's x are all inset by
      // padding. The loop stops once ypos passes height, so the last line drawn may be partly
      // clipped.
      if (padding > 0) {
         g.setClip(x + padding, y + padding, width - 2 * padding, height - 2 * padding);
         ypos += padding;
         //draw the list of onscreen lines
         for (int j = startLine; ypos <= height && j < lineCount; ypos += font.getHeight(), j++)
            for (int i = 0; i < columns; i++) {
               xpos = x + columnX[i] + padding;
               if (columnAlign[i] == Graphics.RIGHT)
                  xpos -= font.stringWidth(lines[i][j]);
               else
                  if (columnAlign[i] == Graphics.HCENTER)
                  xpos -= font.stringWidth(lines[i][j]) / 2;
               // Alignment is done by moving xpos, so drawString is always anchored TOP|LEFT.
               g.drawString(lines[i][j], xpos, y + ypos, Graphics.TOP | Graphics.LEFT);
            }
      } else { //non-padded
         g.setClip(x, y, width, height);
         for (int j = startLine; ypos <= height && j < lineCount; ypos += font.getHeight(), j++)
            for (int i = 0; i < columns; i++) {
               xpos = x + columnX[i];
               if (columnAlign[i] == Graphics.RIGHT)
                  xpos -= font.stringWidth(lines[i][j]);
               else
                  if (columnAlign[i] == Graphics.HCENTER)
                  xpos -= font.stringWidth(lines[i][j]) / 2;
               g.drawString(lines[i][j], xpos, y + ypos, Graphics.TOP | Graphics.LEFT);
            }
      }
      // Sets the clip to a fixed full-canvas size instead of restoring the caller's clip.
      g.setClip(0, 0, 176, 220); //reset clip to the full canvas
   }

   //word-wrap the text into lines[0], breaking at the last space when a line gets too wide
   private void wrapText(String text) {
      int index = 0, li = 0, line = 0;

      // Each pass builds one line. index is reset to end + 1, so any characters scanned past the
      // break are read again on the next pass.
      for (; index < text.length() && line < MAX_LINES; line++) {
         int offset = -1;
         int ci = 0;
         int pad = 0;
         if (padding > 0)
            pad = 2 * padding;
         char p;
         do {
            p = text.charAt(index);
            if (p == ' ')
               offset = index;
            ci += font.charWidth(p);
            index++;
         } while (index < text.length() && p != '\n' && (ci <= width - pad || p == ' '));

         int end;
         // Example with a 30 px limit and 10 px characters: "ab cd" scans a, b, space (offset 2)
         // and c, which reaches 40 px, so end is 2 and the line is "ab "; the next pass starts at
         // c. If the line has no space, index - 2 ends it just before the character that
         // overflowed.
         if (ci > width - pad && p != ' ' && p != '\n')
            end = (offset != -1) ? offset : index - 2;
         else
            end = index - 1;

         // A newline ends the line but is left out of the substring.
         lines[0][line] = text.substring(li, p == '\n' ? end : end + 1);

         li = index = end + 1;
      }
      // Empty text gives zero lines.
      lineCount = line;
   }
}
