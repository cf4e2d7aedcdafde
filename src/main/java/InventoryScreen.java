/*
 * Shows the bottom inventory bar: one slot per item followed by view, start and reset slots, with
 * a cursor, scroll arrows and item counts. setItems must run before handleKeys or drawMenu, since
 * it builds the slot images and visible-slot count both use. handleKeys moves the selection and,
 * on fire, changes GameScreen's state bits or asks the game to pick an item, and most fire actions
 * deactivate the bar until setActive re-enables it. drawMenu scrolls the row toward the selection
 * and draws it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InventoryScreen extends Actor
{

    // inventory
    private GameScreen game;
    private int originX, originY;
    private int[] itemIds;
    private int[] counts;
    private int visibleSlots;

    // images
    private Image arrowLeftImage, arrowRightImage;
    private static final String[] iconPaths =
    {
        "/icon_jaydee.png",
        "/icon_orange.png",
        "/icon_egg.png",
        "/icon_seesaw.png",
        "/icon_scale.png",
        "/icon_scissors.png",
        "/icon_bottle.png",
        "/icon_lighter.png",
        null, 
        "/icon_pingpong.png",
        "/icon_shelf.png",
        "/icon_weight_light.png",
        "/icon_weight_heavy.png",
        "/icon_hook.png",
        "/icon_pin.png",
        "/icon_rope.png",
        null, null, null, null,
        "/icon_petey.png",
        null, null,
        "/icon_microwave.png",
        null,
        "/icon_blender.png",
        null,
        "/icon_eknife.png",
        null,
        "/icon_toaster.png",
        null
    };
    private int gap = 1, rowPad = 2;
    private Image[] slotImages;
    private Image[] digitImages;
    private Image panelImage, startImage, stopImage, viewImage, resetImage, cursorImage;

    // interaction
    private int scrollOffset = 0;
    private int selected = 0;
    private boolean active = true;
    private int moveCooldown = 0;

    // methods

    public InventoryScreen(GameScreen aGame)
    {
        int i;
        game = aGame;

         arrowLeftImage = PeteyAndJaydee.loadImage("/arrow_left.png");
        arrowRightImage = PeteyAndJaydee.loadImage("/arrow_right.png");
             panelImage = PeteyAndJaydee.loadImage("/inventory.png");
               viewImage = PeteyAndJaydee.loadImage("/icon_view.png");
              startImage = PeteyAndJaydee.loadImage("/icon_start.png");
               stopImage = PeteyAndJaydee.loadImage("/icon_stop.png");
              resetImage = PeteyAndJaydee.loadImage("/icon_reset.png");
             cursorImage = PeteyAndJaydee.loadImage("/highlighter.png");

         digitImages = new Image[10];
        for (i = 0; i < 10; i++)
            digitImages[i] = PeteyAndJaydee.loadImage("/"+i+".png");

        originX = 0;
        // Places the panel so its bottom edge sits at y 220.
        originY = 220 - panelImage.getHeight();

        moveCooldown = 1;
    }

    public void setItems(int[] ids, int[] aCounts)
    {
        int i;
        itemIds = ids;
        slotImages = new Image[itemIds.length + 3];
        for (i = 0; i < itemIds.length; i++)
        {
            // Each item's icon is looked up by its id, and the three control slots are appended
            // after the items, so the last three slot indexes are view, start and reset.
            slotImages[i] = PeteyAndJaydee.loadImage(iconPaths[itemIds[i]]);
        }
        slotImages[i++] = viewImage;
        slotImages[i++] = startImage;
        slotImages[i] = resetImage;
        // Slots that fit between two arrows and three gaps in the 176-pixel row: arrow width 8,
        // gap 1 and slot width 20 give (176 - 19) / 21 = 7.
        visibleSlots = (176 - (2*arrowLeftImage.getWidth() + 3*gap)) / (slotImages[0].getWidth() + gap);

        // The counts array is kept by reference, so decrements here and in incrementCount change
        // the caller's array.
        counts = aCounts;

        scrollOffset = 0;
        selected = 0;
    }

    public void handleKeys(int pressed, int held, int ticks)
    {
        if (!active)
        {
            return;
        }

        // Key bits: 0x02 up, 0x04 left, 0x20 right, 0x100 fire; the first matching branch wins, so
        // one action happens per call.
        if ((pressed & 0x02) != 0) // up
        {
            // Up leaves the bar only when GameLevel.getPieceCount() exceeds getFirstMovable();
            // otherwise the bar keeps focus.
            if (GameLevel.getPieceCount() > GameLevel.getFirstMovable())
            {
                active = false;
            }
        }
        else if (((pressed|held) & 0x04) != 0 && selected > 0) // left
        {
            // A fresh press moves at once; holding moves on every second call as moveCooldown
            // alternates 1 and 0, and left and right share this counter.
            if ((pressed & 0x04) != 0)
            {
                selected--;
            }
            else if (moveCooldown <= 0)
            {
                selected--;
                moveCooldown = 1;
            }
            else
            {
                moveCooldown--;
            }
        }
        else if (((pressed|held) & 0x20) != 0 && selected < slotImages.length-1) // right
        {
            if ((pressed & 0x20) != 0)
            {
                selected++;
            }
            else if (moveCooldown <= 0)
            {
                selected++;
                moveCooldown = 1;
            }
            else
            {
                moveCooldown--;
            }
        }
        else if ((pressed & 0x100) != 0) // fire
        {
            // Without the 0x80 bit, view replaces the state with 64; with it, 0x40 is added so
            // 0x80 stays set.
            if (selected == slotImages.length-3) // view
            {
                if ((GameScreen.getState() & 0x80) != 0)
                {
                    GameScreen.setState(GameScreen.getState() | 0x40);
                }
                else
                {
                    GameScreen.setState(64);
                }
                active = false;
            }
            else if (selected == slotImages.length-2) // start/stop
            {
                // Start sets state 128 then adds 0x40, ending at 0xC0; reset sets 256 and, unlike
                // the others, leaves the bar active.
                GameScreen.setState(128);
                GameScreen.setState(GameScreen.getState() | 0x40);
                active = false;
            }
            else if (selected == slotImages.length-1) // reset
            {
                GameScreen.setState(256);
            }
            else if (counts[selected] > 0)
            {
                // With the 0x80 bit set the level view is reset before picking; the count drops
                // only when pickItem accepts, and a zero count ignores fire.
                if ((GameScreen.getState() & 0x80) != 0)
                {
                    game.getView().resetLevel();
                }

                if (game.pickItem(selected))
                {
                    counts[selected]--;
                    GameScreen.setState(32);
                    active = false;
                }
            }
        }
    }

    public void drawMenu(Graphics g)
    {
        int i;
        int ix;
        int x, slotsDrawn = 0;
        int width = gap;

        int marginY = (slotImages[0].getHeight() - arrowLeftImage.getHeight()) / 2;
        int slotGap;
        int slotInset;
        int digitWidth = digitImages[0].getWidth();

        // edge scroll
        if (selected < scrollOffset) scrollOffset--;
        else if (selected > scrollOffset + (visibleSlots-1)) scrollOffset++;

        // The edge scroll just above moves scrollOffset at most one slot per draw, so a selection
        // far outside the window is reached over several draws.
        g.drawImage(panelImage, originX, originY, Graphics.LEFT|Graphics.TOP);
        if (scrollOffset > 0)
        {
            g.drawImage(arrowLeftImage, originX + gap, originY + rowPad + marginY, Graphics.LEFT|Graphics.TOP);
        }

        // horizontally centre slots
        x = gap + (width + arrowLeftImage.getWidth());
        // ix is the right edge of the left arrow, 2 * gap + arrow width, and the right arrow
        // mirrors it from 176.
        ix = x; // right side of left arrow
        // Spreads the spare width into equal gaps and centres the rest: with ix 10, 7 slots of
        // width 20 and gap 1, slotGap is 15 / 8 = 1 and slotInset (156 - 147) / 2 = 4, so the
        // first slot starts at x 15.
        slotGap = (176 - 2*ix - (gap + visibleSlots*slotImages[0].getWidth())) / (gap + visibleSlots);
        slotInset = (176 - 2*ix - visibleSlots*(slotImages[0].getWidth() + slotGap)) / 2;
        x += slotGap + slotInset;
        for (i = scrollOffset; i < slotImages.length; i++)
        {
            // draw slot image
            if ((((GameScreen.getState() & 0x80) != 0) ||
                 ((GameScreen.getState() & 0x10) != 0)) &&
                i == (slotImages.length - 2))
            {
                // While state bit 0x80 or 0x10 is set, the start slot shows the stop icon.
                g.drawImage(stopImage, originX + x, originY + rowPad, Graphics.LEFT|Graphics.TOP);
            }
            else
            {
                g.drawImage(slotImages[i], originX + x, originY + rowPad, Graphics.LEFT|Graphics.TOP);
            }

            // draw number of slot item left
            if (i < slotImages.length-3) // don't draw counts for view/start/reset
            {
                // Counts below 10 draw one digit; larger counts draw the tens digit then the units
                // digit.
                if ((counts[i]/10) == 0)
                {
                    g.drawImage(digitImages[counts[i]], originX + x + 2, originY + rowPad + 2, Graphics.LEFT|Graphics.TOP);
                }
                else
                {
                    g.drawImage(digitImages[ counts[i]/10    ], originX + x + 2, originY + rowPad + 2, Graphics.LEFT|Graphics.TOP);
                    g.drawImage(digitImages[(counts[i] % 10) ], originX + x + 1 + digitWidth, originY + rowPad + 2, Graphics.LEFT|Graphics.TOP);
                }
            }

            x += slotImages[0].getWidth() + slotGap;
            slotsDrawn++;

            if (slotsDrawn == visibleSlots)
            {
                break;
            }
        }

        // The cursor repeats the slot layout, e.g. two slots past scrollOffset gives 15 + 2 * 21 =
        // 57; it omits originX, which the constructor sets to 0.
        width = ix + slotGap + slotInset + (slotImages[0].getWidth() + slotGap) * ((selected-scrollOffset));
        if (active)
        {
            g.drawImage(cursorImage, width, originY + rowPad, Graphics.LEFT|Graphics.TOP);
        }

        if (scrollOffset < slotImages.length - visibleSlots)
        {
            g.drawImage(arrowRightImage, (176 - ix) + 1, originY + rowPad + marginY, Graphics.LEFT|Graphics.TOP);
        }
    }

    public int getOriginX()
    {
        return(originX);
    }

    public int getOriginY()
    {
        return(originY);
    }

    public void setActive(boolean b)
    {
        active = b;
    }

    public boolean isActive()
    {
        return(active);
    }

    /**
     * The three control slots use the last three help texts in the same order; items use the text
     * at their id.
     */
    public String getSelectedHelp()
    {
        if (selected == slotImages.length-3)
        {
            return(PeteyAndJaydee.objectHelpTexts[PeteyAndJaydee.objectHelpTexts.length-3]);
        }
        else if (selected == slotImages.length-2)
        {
            return(PeteyAndJaydee.objectHelpTexts[PeteyAndJaydee.objectHelpTexts.length-2]);
        }
        else if (selected == slotImages.length-1)
        {
            return(PeteyAndJaydee.objectHelpTexts[PeteyAndJaydee.objectHelpTexts.length-1]);
        }
        else
        {
            return(PeteyAndJaydee.objectHelpTexts[itemIds[selected]]);
        }
    }

    public String getItemHelp(Board b)
    {
        return(PeteyAndJaydee.objectHelpTexts[b.getType()]);
    }

    public void incrementCount(int i)
    {
        counts[i]++;
    }

}
