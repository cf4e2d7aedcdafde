import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class implements a game actor that displays the action menu of a placed item
 */
public class InventoryMenu extends Actor {
   // Images for every slot-type
   private Image icons[] = null;
  
   // List of available slots
   private int slotTypes[];
  
   // Reference to the currently edited item
   private Board item;
  
   // Reference to the edited level
   private GameLevel editor;
  
   // Index of the currently selected slot
   private int selectedSlot = 0;
  
   /**
    * Creates the inventory menu
    *
    * @param levelInstance Level whose items are edited by the menu
    */
   public InventoryMenu(GameLevel levelInstance) {
       // Link the levels
       editor = levelInstance;
      
       // Init array of icons
       icons = new Image[7];
      
       // Load the menu icons
       icons[0] = PeteyAndJaydee.loadImage("/item_okay.png");
       icons[1] = PeteyAndJaydee.loadImage("/item_delete.png");
       icons[2] = PeteyAndJaydee.loadImage("/item_move.png");
       icons[3] = PeteyAndJaydee.loadImage("/item_flip.png");
       icons[4] = PeteyAndJaydee.loadImage("/item_rotate.png");
       icons[5] = PeteyAndJaydee.loadImage("/item_resize.png");
       icons[6] = PeteyAndJaydee.loadImage("/item_help.png");
   }
  
   /**
    * Sets the controlled sprite
    *
    * @param obj The sprite to be controlled by this inventory
    */
   public void setItem(Board obj) {
       // Remember the sprite
       item = obj;
       // The selection is reset for every new item, so it always starts on the okay slot.
       selectedSlot = 0;
      
       // Initialize the array of slot types, depending
       // on the given sprite type
       int nrSlots = Board.slotTypesByItem[item.getType()].length;
      
       // Reduce the total number of slots if slot types 7, 8 or 9 are included
       for(int i = 0; i < Board.slotTypesByItem[item.getType()].length; i++) {
           if((Board.slotTypesByItem[item.getType()][i] == 7) ||
              (Board.slotTypesByItem[item.getType()][i] == 8) ||
              (Board.slotTypesByItem[item.getType()][i] == 9)) {
             nrSlots--;
           }
       }
      
       // Unfilled trailing entries keep the value 0.
       slotTypes = new int[2 + nrSlots];
       int ctr = 0;
      
       // Add the okay slot at start
       slotTypes[ctr++] = 0;
      
       // Move
       if(item.supportsAction(2)) {
           slotTypes[ctr++] = 2;
       }
      
       // Flip
       if(item.supportsAction(3)) {
           slotTypes[ctr++] = 3;
       }
      
       // Rotate
       if(item.supportsAction(4)) {
           slotTypes[ctr++] = 4;
       }
      
       // Resize
       if(item.supportsAction(5)) {
           slotTypes[ctr++] = 5;
       }
      
       // Help
       if(item.supportsAction(6)) {
           slotTypes[ctr++] = 6;
       }
      
       // Add the delete slot at the end
       slotTypes[ctr++] = 1;
   }
  
   /**
    * Handles user input
    *
    * @param keys Bitmask describing all keys that have been pressed since the last call to this method
    * @param held Bitmask of the keys held down; not used
    */
   public void handleKeys(int keys, int held) {
       // Handle basic menu navigating (up and down)
       if((keys & 2) != 0) {
           // Bit 1 is the UP game action. Index 0 is drawn lowest, so UP moves the selection
           // visually upward, wrapping to the bottom.
           selectedSlot++;
           if(selectedSlot > (slotTypes.length - 1)) {
               selectedSlot = 0;
           }
       }
      
       // Bit 6 is the DOWN game action, which wraps from the bottom slot to the top.
       if((keys & 0x40) != 0) {
           selectedSlot--;
           if(selectedSlot < 0) {
               selectedSlot = (slotTypes.length - 1);
           }
       }
      
       // Handle quick action keys (number keys 1, 3, 7 and 9)
       if(((keys & 0x20000) != 0) && item.supportsAction(4)) {
           item.rotate(true);
       }

       if(((keys & 0x80000) != 0) && item.supportsAction(4)) {
           item.rotate(false);
       }

       // 0x800000 is key 7 (flip) and 0x2000000 is key 9 (resize). Each works only if the item
       // supports the action.
       if(((keys & 0x800000) != 0) && item.supportsAction(3)) {
           item.flip();
       }

       if(((keys & 0x2000000) != 0) && item.supportsAction(5)) {
           item.resize();       
       }
      
       // Perform item-specific action on the checked slot (fire)
       if((keys & 0x100) != 0) {
           // Get the type of the selected slot
           int slotType = slotTypes[selectedSlot];
          
           // Now, perform the according action
           if(slotType == 0) {
               // Try to close the inventory and to place the piece
               if(editor.canPlace(item)) {
                 // The menu closes only when the level accepts the current position. Otherwise the
                 // item stays selected.
                 editor.setHeldPiece(null);
               }
           } else if(slotType == 2) {
               // Start dragging the item
               editor.setDragging(true);
               item.setMoving(true);
              
               // Re-set the last selected slot
               selectedSlot = 0;
           } else if((slotType == 1) || (slotType == 7)) {
               // Delete the item and the inventory menu itself
               editor.detachPiece(item, true);
               editor.setHeldPiece(null);
               // After a delete the item is cleared, so setItem must be called again before the
               // next key handling or draw.
               item = null;
              
               // Re-set the last selected slot
               selectedSlot = 0;
           } else if(slotType == 3) {
               // Flip the item horizontally
               item.flip();
           } else if(slotType == 4) {
               // Rotate the item
               item.rotate(true);
           } else if(slotType == 5) {
               // Resize the item
               item.resize();
           } else if(slotType == 6) {
               // Show the help for this sprite
               editor.informDisplay(item);
           } else if(slotType == 8) {
               // Make the item the start piece
               GameLevel.setStartPiece(item);
           } else if(slotType == 9) {
               // Make the item the goal piece
               GameLevel.setGoalPiece(item);
           } else if(slotType == 10) {
               // Fixate or unfixate the current game piece
               item.setFixed(!item.isMoving());
           }
       }
   }
  
   /**
    * Draws the current state of the inventory
    *
    * @param g Graphics object
    */
   public void draw(Graphics g) {
       // Get the current screen position on the rink
       int screenX = GameLevel.getCameraX();
       int screenY = GameLevel.getCameraY();
      
       // Get the actual display dimensions
       int screenWidth = GameScreen.getScreenWidth();
       int screenHeight = GameScreen.getScreenHeight();
      
       // Get the size of the inventory
       int space = 4;
       // All icons are assumed to be the size of the first one, both for the slot height and for
       // the width.
       int slotDim = icons[0].getHeight();
       int invDim = slotTypes.length * slotDim;
       int slotWidth = icons[0].getWidth();
      
       int sx = 0;
       int sy = 0;
      
       // Find out where to place the menu in relation
       // to the selected object
       int optLeft = (item.getX() - slotWidth - screenX);
       // Free pixels on each side of the item inside the visible screen, after leaving room for
       // the menu. A negative value means the menu would not fit on that side.
       int optRight = (screenX + screenWidth - (item.getX() + item.getWidth() + slotWidth));
       int optTop = (item.getY() - invDim - screenY);
       int optBottom = (screenY + screenHeight - (item.getY() + item.getHeight() + invDim));
      
       // Find an optimum place for the menu
       int maxH = Math.max(optLeft, optRight);
       int maxV = Math.max(optTop, optBottom);
       // If two sides tie, the checks below prefer left, then right, then top, then bottom.
       int maxVal = Math.max(maxH, maxV);
      
       // Use this optimal area
       if(maxVal == optLeft) {
           // Place the inventory on the left of the object
           sx = item.getX() - slotWidth - screenX - 2;
          
           // Find out which vertical value looks better
           if(maxV == optTop) {
               // With more room above, the menu's bottom edge is aligned with the item's bottom
               // edge, so it grows upward.
               sy = item.getY() + item.getHeight() - invDim - screenY;
           } else {
               sy = item.getY() - screenY;
           }
       } else if(maxVal == optRight) {
           // Place the inventory on the right of the object
           sx = item.getX() + item.getWidth() + 2 - screenX;
          
           // Find out which vertical value looks better
           if(maxV == optTop) {
               sy = item.getY() + item.getHeight() - invDim - screenY;
           } else {
               sy = item.getY() - screenY;
           }
       } else if(maxVal == optTop) {
           // Place the inventory on the top of the object
           sy = item.getY() - invDim - 2 - screenY;
          
           // Above or below the item, the menu is aligned to one edge of the item, chosen by which
           // side has more room and by whether the item is wider than a slot.
           if(maxH == optLeft) {
               // Compare the lateral dimensions of
               // the object and the inventory menu
               if(item.getWidth() > slotWidth) {
                   sx = item.getX() - 2 - screenX;
               } else {
                   sx = item.getX() + item.getWidth() - 2 - slotWidth - screenX;
               }
           } else {
               // Compare the lateral dimensions of
               // the object and the inventory menu
               if(item.getWidth() > slotWidth) {
                   sx = item.getX() + item.getWidth() - 2 - slotWidth - screenX;
               } else {
                   sx = item.getX() - 2 - screenX;
               }
           }
       } else if(maxVal == optBottom) {
           // Place the inventory on the bottom of the object
           sy = item.getY() + item.getHeight() + 2 - screenY;
          
           if(maxH == optLeft) {
               // Compare the lateral dimensions of
               // the object and the inventory menu
               if(item.getWidth() > slotWidth) {
                   sx = item.getX() - 2 - screenX;
               } else {
                   sx = item.getX() + item.getWidth() - 2 - slotWidth - screenX;
               }
           } else {
               // Compare the lateral dimensions of
               // the object and the inventory menu
               if(item.getWidth() > slotWidth) {
                   sx = item.getX() + item.getWidth() - 2 - slotWidth - screenX;
               } else {
                   sx = item.getX() - 2 - screenX;
               }
           }
       }
      
       // Draw the slots, with a background rectangle for the currently selected slot
       for(int i = (slotTypes.length - 1); i >= 0; i--) {
           // Slot i is drawn (length - 1 - i) slots down from sy, so slot 0 ends up at the bottom
           // and the delete slot at the top.
           if(selectedSlot == i) {
               g.setColor(0, 235, 0);
               g.fillRect(sx, sy + (slotTypes.length - 1 - i) * slotDim, slotWidth, slotDim);
           }
           g.drawImage(icons[slotTypes[i]], sx + 1, sy + (slotTypes.length - (i + 1)) * slotDim, Graphics.LEFT | Graphics.TOP);
       }
   }
}
