import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full play screen: scrolls the level view, runs the level clock, draws the timer and arrows, and
 * owns the inventory menu and the popup and dialog panels. s_state holds one bit flag per screen
 * mode.
 */
public class GameScreen extends Actor {

   //--- consts ---
   //--- scroll distance per frame, growing while a direction is held
   public static final int[] steps = {1, 1, 2, 4, 6, 9};

   /**
    * Static, so every GameScreen shares one mode value, and static callers such as showDialog can
    * change it.
    */
   private static int s_state = 0;

   private GameLevel view;
   private InventoryScreen menu = null;
   private static TextPanel popup = null;
   private static TextPanel dialog = null; //special for dialogs
   private int[] itemIds;
   private Image[] arrowImages = new Image[4]; //up/down/left/right arrows
   private Image[] digitImages = new Image[10]; //digit images 0-9
   private Image pointsImage;
   private static int screenWidth, screenHeight; //board-viewer dimensions (to be determined)
   private int view_cx, view_cy; //center of the viewer's window
   private int view_dist; //distance of arrows from center during scrolling
   private static int timeLeft;
   private int placed, total;
   private int stepIndex;

   //--- per level time limits in milliseconds ---
   private static final int[] times = {
      //1    2      3      4      5      6       7       8
      60000, 45000, 80000, 80000, 60000, 80000, 100000, 120000,
      //9       10      11      12      13      14      15
      120000, 120000, 150000, 160000, 180000, 210000, 180000
   };

   public GameScreen() {
      //images
      menu = new InventoryScreen(this);
      arrowImages[0] = PeteyAndJaydee.loadImage("/view_up.png");
      arrowImages[1] = PeteyAndJaydee.loadImage("/view_down.png");
      arrowImages[2] = PeteyAndJaydee.loadImage("/view_left.png");
      arrowImages[3] = PeteyAndJaydee.loadImage("/view_right.png");
      //load in digit images
      for (int i = 0; i < 10; i++)
         digitImages[i] = PeteyAndJaydee.loadImage("/" + i + ".png");
      pointsImage = PeteyAndJaydee.loadImage("/points.png");
      //get used canvas dimensions and put the viewer up against them
      //(menu is already set up by now)
      if (menu.getOriginX() > 0)
         screenWidth = menu.getOriginX();
      else
         screenWidth = 176;
      if (menu.getOriginY() > 0)
         screenHeight = menu.getOriginY();
      else
         screenHeight = 220;
      // Screen-space center of the viewer. During scrolling it is recomputed in level coordinates
      // from the camera.
      view_cx = screenWidth / 2;
      view_cy = screenHeight / 2;
      view_dist = 3;
      stepIndex = 0;
   }

   /**
    * itemIds and itemNums are parallel arrays. total is the sum of itemNums, so getRemaining
    * starts at that sum.
    */
   public void start(int[] itemIds, int[] itemNums) {
      menu.setItems(itemIds, itemNums);
      this.itemIds = itemIds;
      // - "total" is the count of all items in the list
      if (GameLoop.getLevel() <= times.length)
         timeLeft = times[GameLoop.getLevel() - 1];
      else
         timeLeft = times[0];
      placed = 0;
      total = 0;
      for (int i = 0; i < itemIds.length; i++)
         total += itemNums[i];
      if (popup != null)
         popup = null;
      // Opens on the level intro state (bit 2).
      setState(2);
      menu.setActive(false);
   }

   public int getResult() {
      if ((s_state & 0x800) == 0)
         return (s_state & 0x100) == 0 ? 0 : 4607;
      else
         return 1;
   }

   /**
    * pressed and held are key bitmasks. 0x100 is the confirm key, 0x10000 switches between menu
    * and scrolling, and 4, 0x20, 2 and 0x40 are left, right, up and down. Each call is one 100 ms
    * tick of the clock.
    */
   public void update(int pressed, int held, int ticks) {

      //run the clock in the timed states
      if ((s_state & 0x20) != 0 ||
            ((s_state & 0x80) != 0 && (s_state & 0x400) == 0) ||
            (s_state & 0x40) != 0) {
         if (timeLeft > 0)
            timeLeft -= 100;
         else
            timeLeft = 0;
      }

      if (menu.isActive()) {
         //--- menu screen is active ---
         menu.handleKeys(pressed, held, ticks);
         // The menu shows the selected slot's help in the lower band only while the tutor
         // setting is on. With it off, any leftover popup is cleared.
         if (SettingsStore.isTutorOn())
            showPopup(menu.getSelectedHelp(), (byte) 2);
         else if (popup != null)
            popup = null;
         //switch to scrolling when the level is larger than the viewer
         if ((pressed & 0x10000) != 0 &&
               (GameLevel.getLevelWidth() > screenWidth || GameLevel.getLevelHeight() > screenHeight)) {
            s_state = 64;
            menu.setActive(false);
            if (popup != null)
               popup = null;
         }
      } else { //--- non-menu states ---
         if ((s_state & 0x40) != 0) {
            if (popup != null)
               popup = null;
            //transfer from scrollscreen to menu screen
            if ((pressed & 0x10000) != 0 && (s_state & 0x80) == 0) {
               s_state = 32;
               menu.setActive(true);
            }

            //this is some stepped thing to move the view
            int scrollDir = 0;
            int cameraDist = steps[stepIndex];
            int width = GameLevel.getLevelWidth();
            int height = GameLevel.getLevelHeight();

            int camX = GameLevel.getCameraX();
            int camY = GameLevel.getCameraY();

            // The checks are else-if, so only one direction applies per frame: left wins over
            // right, then up, then down. pressed is or-ed with the held keys so the first press
            // moves immediately.
            if (((pressed | held) & 4) != 0) {
               scrollDir = 1;
               camX -= cameraDist;
               if (camX < 0) {
                  camX = 0;
               }
               view_cx = camX + screenWidth / 2;
            } else if (((pressed | held) & 0x20) != 0) {
               scrollDir = 1;
               camX += cameraDist;
               // The upper clamp is width - screenWidth, the last camera position that still fills
               // the viewer. A level narrower than the viewer (but taller) keeps the camera at 0.
               if (camX > width - screenWidth)
                  camX = Math.max(0, width - screenWidth);
               view_cx = camX + screenWidth / 2;
            } else if (((pressed | held) & 2) != 0) {
               scrollDir = 1;
               camY -= cameraDist;
               if (camY < 0)
                  camY = 0;
               view_cy = camY + screenHeight / 2;
            } else if (((pressed | held) & 0x40) != 0) {
               scrollDir = 1;
               camY += cameraDist;
               if (camY > height - screenHeight)
                  camY = Math.max(0, height - screenHeight);
               view_cy = camY + screenHeight / 2;
            } else if ((pressed & 0x100) != 0 &&
                  (s_state & 0x200) == 0) {
               if ((s_state & 0x80) != 0)
                  view.resetLevel();
               s_state = 32;
               menu.setActive(true);
            }

            // Pieces are repositioned only when the camera actually moved this frame.
            if (scrollDir != 0) {
               GameLevel.setCamera(camX, camY);
               GameLevel.updatePieces();
            }

            //update stepIndex
            if (scrollDir == 0) {
               stepIndex = 0;
            } else if (stepIndex < steps.length - 1)
               stepIndex++;
         } else if ((s_state & 0x20) != 0) {
            if (popup != null)
               popup = null;
            if (dialog != null)
               dialog = null;
         } else {
            //--- the rest are interactive game screens which you have to click out of ---
            if ((s_state & 0x80) == 0 &&
                  (s_state & 0x100) == 0)
               if ((s_state & 2) != 0) {
                  if (SettingsStore.isTutorOn()) {
                     if (popup == null)
                        showPopup(PeteyAndJaydee.levelIntroTexts[GameLoop.getLevel() - 1], (byte) 1);
                     if ((pressed & 0x100) != 0) {
                        popup = null;
                        s_state = 4;
                     }
                  } else {
                     if (popup != null)
                        popup = null;
                     s_state = 4;
                  }
               } else if ((s_state & 4) != 0) {
                  if (SettingsStore.isTutorOn()) {
                     if (popup == null)
                        showPopup(PeteyAndJaydee.inventoryHelpText, (byte) 2);
                     if ((pressed & 0x100) != 0) {
                        popup = null;
                        menu.setActive(true);
                        s_state = 32;
                     }
                  } else {
                     if (popup != null)
                        popup = null;
                     menu.setActive(true);
                     s_state = 32;
                  }
               } else if ((s_state & 8) != 0) {
                  if ((pressed & 0x100) != 0) {
                     s_state = 32;
                  }
               } else if ((s_state & 0x10) != 0) {
                  if ((pressed & 0x100) != 0) {
                     view.resetLevel();
                     s_state = 32;
                     if (dialog != null)
                        dialog = null;
                     menu.setActive(true);
                  }
               }
         }
      }

      // Panels get input after the state logic, so a panel cleared above this frame gets no keys.
      if (popup != null)
         popup.update(pressed, held, ticks);
      if (dialog != null)
         dialog.update(pressed, held, ticks);
   }

   public void render(Graphics g) {
      //--- render game ---

      if ((s_state & 0x40) != 0 && (s_state & 0x80) == 0) {
         int view_x = GameLevel.getCameraX(), view_y = GameLevel.getCameraY();
         int drawWidth = GameLevel.getLevelWidth(), drawHeight = GameLevel.getLevelHeight();

         view_cx = view_x + screenWidth / 2;
         view_cy = view_y + screenHeight / 2;
         if (view_y > 0)
            g.drawImage(arrowImages[0], view_cx - view_x, view_cy - view_dist - view_y - 1, Graphics.BOTTOM | Graphics.HCENTER);
         if (view_y < drawHeight - screenHeight)
            g.drawImage(arrowImages[1], view_cx - view_x, view_cy + view_dist - view_y + 1, Graphics.TOP | Graphics.HCENTER);
         if (view_x > 0)
            g.drawImage(arrowImages[2], view_cx - view_dist - view_x - 1, view_cy - view_y, Graphics.VCENTER | Graphics.RIGHT);
         if (view_x < drawWidth - screenWidth)
            g.drawImage(arrowImages[3], view_cx + view_dist - view_x + 1, view_cy - view_y, Graphics.VCENTER | Graphics.LEFT);
      }

      //timer drawn
      int xpos = 5;
      // Shown as M:SS. For example, timeLeft 45000 becomes 45999, drawn as 0, 4, 5. The start
      // value 60000 is drawn as 1:00. The minutes digit indexes digitImages, so it needs less than
      // 10 minutes, and the table's largest limit, 210000, gives 3.
      int timerMillis = timeLeft + 999; //round up to whole seconds
      g.drawImage(digitImages[timerMillis / 60000], xpos, 5, Graphics.TOP | Graphics.LEFT);
      xpos += digitImages[timerMillis / 60000].getWidth() + 1;
      timerMillis %= 60000;
      // The separator image is bottom-aligned to the digit height, so it sits on the digit
      // baseline.
      g.drawImage(pointsImage, xpos, 5 + digitImages[0].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
      xpos += pointsImage.getWidth() + 1;
      g.drawImage(digitImages[timerMillis / 10000], xpos, 5, Graphics.TOP | Graphics.LEFT);
      xpos += digitImages[timerMillis / 10000].getWidth() + 1;
      timerMillis %= 10000;
      g.drawImage(digitImages[timerMillis / 1000], xpos, 5, Graphics.TOP | Graphics.LEFT);

      if (menu != null)
         menu.drawMenu(g);

      // The popup is hidden in the 0x80 and 0x800 states and while a dialog (0x10) is up, even if
      // one exists.
      if ((popup != null) && ((s_state & 0x80) == 0) && ((s_state & 0x800) == 0) && ((s_state & 0x10) == 0))
         popup.draw(g);
      if ((dialog != null) && ((s_state & 0x10) != 0))
         dialog.draw(g);
   }

   public int getRemaining() {
      return total - placed;
   }

   public int getTimeLeft() {
      return timeLeft;
   }

   public static void resetTimeLimit() {
      if (GameLoop.getLevel() <= times.length)
         timeLeft = times[GameLoop.getLevel() - 1];
      else
         timeLeft = times[0];
   }

   public void release() {
      arrowImages = null;
      digitImages = null;
      pointsImage = null;
      popup = null;
      dialog = null;
      menu = null;
      view = null;
   }

   /**
    * id is an index into itemIds, not an item id. placed counts only successful spawns.
    */
   public boolean pickItem(int id) {
      boolean isDropped;
      isDropped = view.spawnPiece(itemIds[id]);
      if (isDropped)
         ++placed;
      return isDropped;
   }

   public InventoryScreen getMenu() {
      return menu;
   }

   public static void setState(int state) {
      s_state = state;
   }

   public static int getState() {
      return s_state;
   }

   public void setView(GameLevel view) {
      this.view = view;
   }

   public GameLevel getView() {
      return view;
   }

   public static int getScreenWidth() {
      return screenWidth;
   }

   public static int getScreenHeight() {
      return screenHeight;
   }

   /**
    * Type 0 fills the screen inside a 4 px side and 6 px top margin. Type 1 uses the top half of
    * that area. Type 2 is a fixed band 80 px tall starting at y 104. A null text just clears the
    * popup.
    */
   public void showPopup(String s, byte type) {
      int sx = 4;
      int sy = 6;
      int swidth = getScreenWidth() - 8;
      int sheight = getScreenHeight() - 12;
      if (s == null) {
         popup = null;
         return;
      }
      if (type != 0) {
         if (type == 1) {
            sheight /= 2;
         } else if (type == 2) {
            sy = 104;
            sheight = 80;
         }
      }
      popup = new TextPanel(s, sx, sy, swidth, sheight, Graphics.LEFT, 0xeeeeee, 0, 4, Font.SIZE_SMALL, true);

   }

   public void showProfile(Board item) {
      // Only one profile at a time. It does nothing while a popup is open or the profile state is
      // already set.
      if ((popup == null) && ((s_state & 8) == 0)) {
         String s = menu.getItemHelp(item);
         if (s == null) {
            popup = null;
            return;
         }
         int swidth = getScreenWidth() - 8;
         int sheight = (getScreenHeight() - 12) / 2;
         int sx = 4;
         int sy = 6;
         popup = new TextPanel(s, sx, sy, swidth, sheight, Graphics.LEFT, 0xeeeeee, 0, 4, Font.SIZE_SMALL, true);
         setState(8);
      }
   }

   /**
    * The dialog is centered vertically at half the usable height, and only opens when none is
    * showing. Setting state 16 makes update close it with a level reset.
    */
   public static void showDialog(String s) {
      int swidth = getScreenWidth() - 8;
      int sheight = (getScreenHeight() - 12) / 2;
      int sx = 4;
      int sy = getScreenHeight() / 2 - sheight / 2;
      if (dialog == null && (s_state & 0x10) == 0) {
        dialog = new TextPanel(s, sx, sy, swidth, sheight, Graphics.LEFT, 0xeeeeee, 0, 4, Font.SIZE_SMALL, true);
        setState(16);
      }
   }

   /**
    * Takes an item id, unlike pickItem. It gives one back to the first menu slot with that id.
    */
   public void removeItem(int id) {
      --placed;
      for (int i = 0; i < itemIds.length; i++)
         if (itemIds[i] == id) {
            menu.incrementCount(i);
            return;
         }
   }
}
