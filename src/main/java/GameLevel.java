/*
 * Runs one puzzle level: a fixed array of up to 40 Board pieces, the wires that join piece slots,
 * the camera, and the per-frame input and drawing. handleInput branches on GameScreen state bits.
 * In bit 32 it runs either the wire-laying steps (state 1 to 3) or piece selection, dragging and
 * the item menu, and then applies queued removals. paint draws the background strips, pieces, wire
 * lines and the selection outline. Wires are rows of {piece index, slot} pairs. tryCut splits a
 * row in two through insertJoint and records a link, and undoCuts merges the rows again when the
 * level is reset. Most data is static, so other classes can reach pieces, wires and the camera,
 * and a new GameLevel replaces the piece arrays of the previous one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLevel extends Actor {
    /**
     * Wire-laying step: 0 idle, 1 start a wire, 2 choose the first end, 3 choose the next end;
     * spawnPiece(15) sets 1 and handleInput advances it.
     */
    private byte state = 0;
    /**
     * Wire rows as [wire][entry][0 = index into pieces, 1 = slot on that piece]; -1 marks an
     * unused entry, and each row's used entries form a chain of joined slots.
     */
    private static int[][][] wires = null;
    /**
     * Index of the last used row in wires; -1 when there is none.
     */
    private static byte wireIndex = -1;
    /**
     * Entry of the wire row being laid by the player; -1 while no wire is being laid.
     */
    private byte wireSlot = -1;
    /**
     * Current {piece index, slot} pair while a wire is laid, as returned by findFreeSlot.
     */
    private int[] selection = null;
    /**
     * Cut records {tail row, head row, split entry, tail start}, up to 10, written by insertJoint
     * and replayed backwards by undoCuts.
     */
    private static int[][] links = null;
    /**
     * Index of the last used record in links; -1 when none.
     */
    private static byte linkCount = -1;
    /**
     * Piece currently picked or being placed; it gets input first each frame and is painted above
     * the others.
     */
    private static Board heldPiece = null;
    private InventoryMenu itemMenu;
    /**
     * Created once when state bit 1024 first appears, and painted above the wires.
     */
    private Board goalEffect = null;
    private static Board startPiece = null;
    private static Board goalPiece = null;
    /**
     * Piece the camera follows while the focus is automatic; it is checked every frame for leaving
     * the level area.
     */
    private static Board focusPiece = null;
    /**
     * Cleared by any of key bits 4, 32, 2 or 64 in state bit 128, and set again by resetLevel.
     */
    private boolean autoFocus = true;
    /**
     * One-based level number; each table below is read at levelId - 1, so it must lie in 1..15.
     */
    private static int levelId;
    private GameScreen display;
    /**
     * Live pieces occupy indices 0 to pieceCount - 1; entries below firstMovable can't be cycled
     * to by the player, and wires refer to pieces by these indices.
     */
    private static Board[] pieces;
    /**
     * Queue of pieces waiting to leave pieces; compactPieces empties it after each input frame so
     * indices stay stable until then.
     */
    private static Board[] removedPieces;
    private static int pieceCount;
    private static int removedCount;
    /**
     * Count of leading pieces that the player can't select.
     */
    private static int firstMovable;
    /**
     * Selected piece index, or -1; it wraps within firstMovable..pieceCount - 1 when cycled.
     */
    private int pieceIndex;
    private boolean dragging = false;
    private Image[] arrowImages = new Image[4];
    private static int cameraX = 0;
    private static int cameraY = 0;
    private Image loopBackground = null;
    private Image leftBackground = null;
    private Image rightBackground = null;
    private Sprite hintOverlay = null;
    private Image wareImage = null;
    private Image outletImage = null;
    private int wareX = 0;
    private int wareY = 0;
    private int outletX = 0;
    private int outletY = 0;
    /**
     * Per-level flag: a value above 0 loads the extra images placed by the two offset tables
     * below.
     */
    private static final int[] wareLevels = new int[]{0, 0, 0, 0, 1, 1, 1, 0, 1, 0, 0, 1, 0, 1, 0};
    private static final int[][] wareOffsets = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {160, 76}, {23, 124}, {217, 52}, {0, 0}, {140, 4}, {0, 0}, {0, 0}, {144, 75}, {0, 0}, {170, 28}, {0, 0}};
    private static final int[][] outletOffsets = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {65, 76}, {30, 196}, {46, 76}, {0, 0}, {20, 100}, {0, 0}, {0, 0}, {24, 76}, {0, 0}, {26, 28}, {0, 0}};
    /**
     * Level size in tiles; with 24-pixel tiles, 12 columns give 288 pixels of width and 8 rows
     * give 192 of height.
     */
    private static final int[] levelColumns = new int[]{8, 8, 8, 8, 12, 8, 12, 8, 12, 8, 12, 12, 8, 12, 12};
    private static final int[] levelRows = new int[]{8, 8, 8, 8, 8, 12, 8, 8, 8, 8, 8, 8, 12, 8, 8};
    private static int tileWidth = 24;
    private static int tileHeight = 24;

    /**
     * Resets the static piece arrays and counters, loads the shared images, and fills links with
     * -1. Wires stay as they are until initWires is called.
     */
    public GameLevel(int level) {
        this.itemMenu = new InventoryMenu(this);
        levelId = level;
        pieces = new Board[40];
        removedPieces = new Board[40];
        this.pieceIndex = -1;
        pieceCount = 0;
        removedCount = 0;
        firstMovable = 0;
        this.arrowImages[0] = PeteyAndJaydee.loadImage("/view_up.png");
        this.arrowImages[1] = PeteyAndJaydee.loadImage("/view_down.png");
        this.arrowImages[2] = PeteyAndJaydee.loadImage("/view_left.png");
        this.arrowImages[3] = PeteyAndJaydee.loadImage("/view_right.png");
        this.loopBackground = PeteyAndJaydee.loadImage("/bg_loop.png");
        this.leftBackground = PeteyAndJaydee.loadImage("/bg_left.png");
        this.rightBackground = PeteyAndJaydee.loadImage("/bg_right.png");
        // Only levels flagged here load the ware and outlet images; their positions come from the
        // two offset tables for the same level.
        if (wareLevels[level - 1] > 0) {
            this.wareImage = PeteyAndJaydee.loadImage("/bg_ware.png");
            this.outletImage = PeteyAndJaydee.loadImage("/bg_outlet.png");
            this.wareX = wareOffsets[levelId - 1][0];
            this.wareY = wareOffsets[levelId - 1][1];
            this.outletX = outletOffsets[levelId - 1][0];
            this.outletY = outletOffsets[levelId - 1][1];
        }

        links = new int[10][4];

        // Each of the 10 link records starts fully -1, which undoCuts reads as the end of the
        // records.
        for (int row = 0; row < 10; ++row) {
            for (int col = 0; col < 4; links[row][col++] = -1) {
            }
        }

    }

    /**
     * Called each frame with key bits; 4 and 32 step backward and forward, 256 acts, and 64 opens
     * the menu. In state bit 32, wire laying returns early, so pieces aren't updated during those
     * frames.
     */
    public void handleInput(int keys, int held, int ticks) {
        boolean inputConsumed = false;
        if ((GameScreen.getState() & 32) != 0) {
            // states 1..3 lay a wire from one free slot to the next
            if (this.state > 0) {
                if (this.state == 1) {
                    // spawnPiece enters state 1 only after finding free slots, so this search
                    // starts the wire at the first free slot from the selected piece forward.
                    this.selection = this.findFreeSlot(this.pieceIndex, 0, true, false);
                    this.pieceIndex = this.selection[0];
                    centerCameraOn(pieces[this.pieceIndex], false);
                    // A type-17 piece is shown at the chosen slot as a preview of the first end.
                    heldPiece = new Board(17, -1, -1, false, false, 0, 0, 1, false);
                    pieces[this.selection[0]].setHeldPiece(heldPiece, this.selection[1]);
                    // wireIndex and wireSlot are pre-incremented: a new row opens at entry 0,
                    // since wireSlot is -1 while idle.
                    wires[++wireIndex][++this.wireSlot] = this.selection;
                    ++this.state;
                    return;
                }

                // Moving back starts one slot before the current one. From slot 0 that is -1, so
                // findFreeSlot skips to the previous piece, starting at its last slot.
                if ((keys & 4) != 0) {
                    if (this.state == 2) {
                        this.selection = this.findFreeSlot(this.selection[0], this.selection[1] - 1, false, false);
                    } else {
                        // In state 3 allowEnd is true, so type-13 pieces may also be chosen as the
                        // next point of the wire.
                        this.selection = this.findFreeSlot(this.selection[0], this.selection[1] - 1, false, true);
                    }

                    this.pieceIndex = this.selection[0];
                    centerCameraOn(pieces[this.pieceIndex], false);
                    // Moving overwrites the current entry instead of adding one, so only confirmed
                    // points stay in the row.
                    wires[wireIndex][this.wireSlot] = this.selection;
                    // heldPiece is null in state 3, so the preview follows the selection only
                    // while the first end is chosen.
                    if (heldPiece != null) {
                        pieces[this.selection[0]].setHeldPiece(heldPiece, this.selection[1]);
                    }
                } else if ((keys & 32) != 0) {
                    if (this.state == 2) {
                        this.selection = this.findFreeSlot(this.selection[0], this.selection[1] + 1, true, false);
                    } else {
                        this.selection = this.findFreeSlot(this.selection[0], this.selection[1] + 1, true, true);
                    }

                    this.pieceIndex = this.selection[0];
                    centerCameraOn(pieces[this.pieceIndex], false);
                    wires[wireIndex][this.wireSlot] = this.selection;
                    if (heldPiece != null) {
                        pieces[this.selection[0]].setHeldPiece(heldPiece, this.selection[1]);
                    }
                } else if ((keys & 256) != 0) {
                    // Confirming on a type-13 piece places no end and keeps the step unchanged, so
                    // the wire passes through that slot and continues to another one.
                    if (pieces[this.selection[0]].getType() != 13) {
                        if (this.state == 2) {
                            // The preview becomes the real first end: it is put into the slot,
                            // added to pieces, and the step moves to 3.
                            pieces[this.selection[0]].setSlotPiece(heldPiece, this.selection[1]);
                            this.addPiece(heldPiece);
                            heldPiece = null;
                            ++this.state;
                        } else if (this.state == 3) {
                            // In state 3 a fresh type-17 piece becomes the last end. The step
                            // returns to 0, which finishes the wire.
                            heldPiece = new Board(17, -1, -1, false, false, 0, 0, 1, false);
                            pieces[this.selection[0]].setHeldPiece(heldPiece, this.selection[1]);
                            pieces[this.selection[0]].setSlotPiece(heldPiece, this.selection[1]);
                            this.addPiece(heldPiece);
                            heldPiece = null;
                            this.state = 0;
                        }
                    }

                    // Once there are two or more entries, the newest one is joined to the one
                    // before it; finishing also resets wireSlot and clamps the selection into the
                    // movable range.
                    if (this.wireSlot > 0) {
                        joinPieces(wires[wireIndex][this.wireSlot][0], wires[wireIndex][this.wireSlot][1], wires[wireIndex][this.wireSlot - 1][0], wires[wireIndex][this.wireSlot - 1][1]);
                        if (this.state == 0) {
                            this.wireSlot = -1;
                            if (this.pieceIndex < firstMovable) {
                                this.pieceIndex = firstMovable;
                            }
                        }
                    }

                    // While the wire is unfinished, a new entry opens at the next free slot,
                    // searching from the piece after the current one.
                    if (this.state != 0) {
                        this.selection = this.findFreeSlot(this.selection[0] + 1, 0, true, true);
                        this.pieceIndex = this.selection[0];
                        centerCameraOn(pieces[this.pieceIndex], false);
                        wires[wireIndex][++this.wireSlot] = this.selection;
                    }
                }

                return;
            }

            // A second 256 press while dragging drops the piece. If it still reports isAttached,
            // it is added to pieces and the flag is cleared; inputConsumed keeps the same press
            // from selecting below.
            if ((keys & 256) != 0 && this.dragging) {
                if (heldPiece.isAttached()) {
                    heldPiece.setMoving(false);
                    heldPiece.setAttached(false);
                    this.addPiece(heldPiece);
                } else {
                    heldPiece.setMoving(false);
                }

                this.dragging = false;
                heldPiece.snapToGrid();
                inputConsumed = true;
                if (heldPiece.hasFlag(7)) {
                    heldPiece.setAnimation(-1);
                }
            }

            // A 256 press while holding a grabbable piece starts dragging it.
            if ((keys & 256) != 0 && heldPiece != null && heldPiece.isGrabbable()) {
                this.dragging = true;
            }

            // Selection only runs with the menu closed, no drag, and no press already used; with a
            // piece held, the keys go to the item menu instead.
            if (!this.display.getMenu().isActive() && !this.dragging && pieceCount >= firstMovable && !inputConsumed) {
                if (heldPiece != null) {
                    if (this.itemMenu != null) {
                        this.itemMenu.handleKeys(keys, held);
                    }
                } else if ((keys & 4) != 0) {
                    // Stepping back wraps within the movable range: with firstMovable 3 and
                    // pieceCount 6, index 3 goes to 5.
                    this.pieceIndex = this.pieceIndex - 1 < firstMovable ? pieceCount - 1 : this.pieceIndex - 1;
                    centerCameraOn(pieces[this.pieceIndex], false);
                } else if ((keys & 32) != 0) {
                    // Stepping forward wraps the same way: with firstMovable 3 and pieceCount 6,
                    // index 5 goes to 3.
                    this.pieceIndex = this.pieceIndex + 1 >= pieceCount ? firstMovable : this.pieceIndex + 1;
                    centerCameraOn(pieces[this.pieceIndex], false);
                } else if ((keys & 64) != 0) {
                    this.display.getMenu().setActive(true);
                } else if ((keys & 256) != 0 && this.pieceIndex >= 0) {
                    heldPiece = pieces[this.pieceIndex];
                    if (heldPiece != null) {
                        this.itemMenu.setItem(heldPiece);
                        centerCameraOn(heldPiece, false);
                    }
                }
            }

            // Removals queued by removePiece and undoCuts are applied here, after this frame's
            // input. Indices in pieces and wires stay stable until then.
            this.compactPieces();
            // With no movable pieces left the menu opens; otherwise the camera keeps the selected
            // piece in view when nothing is held.
            if (pieceCount == firstMovable && !this.dragging) {
                this.display.getMenu().setActive(true);
            } else if (heldPiece == null && !this.display.getMenu().isActive() && this.pieceIndex >= 0) {
                centerCameraOn(pieces[this.pieceIndex], false);
            }
        } else if ((GameScreen.getState() & 2) != 0) {
            // State bit 2 centres the camera on the goal piece, and bit 4 frames the start piece.
            if (goalPiece != null) {
                centerCameraOn(goalPiece, true);
            }
        } else if ((GameScreen.getState() & 4) != 0) {
            if (startPiece != null) {
                focusCameraOn(startPiece);
            }
        } else if ((GameScreen.getState() & 128) != 0) {
            // In state bit 128 any of these keys turns off automatic focus until resetLevel.
            if ((keys & 4) != 0 || (keys & 32) != 0 || (keys & 2) != 0 || (keys & 64) != 0) {
                this.autoFocus = false;
            }

            if ((GameScreen.getState() & 1024) == 0 && this.autoFocus) {
                focusCameraOn(focusPiece);
            } else if ((GameScreen.getState() & 1024) != 0 && this.goalEffect == null) {
                this.goalEffect = new Board(31, -1, -1, false, false, 0, 0, 1, false);
                this.addPiece(this.goalEffect);
                heldPiece = null;
                GameLoop.getSoundManager().play(2);
            }
        }

        // The held piece updates first, and the loop skips it so it isn't updated twice in a
        // frame.
        if (heldPiece != null) {
            heldPiece.update(keys, held, ticks);
        }

        for (int i = 0; i < pieceCount; ++i) {
            if (!pieces[i].equals(heldPiece)) {
                pieces[i].update(keys, held, ticks);
            }
        }

        if (this.hintOverlay != null) {
            this.hintOverlay.update(keys, held, ticks);
        }

        // the focused piece left the level area
        if (focusPiece != null && (focusPiece.getX() + focusPiece.getWidth() < 0 || focusPiece.getX() > getLevelWidth() || focusPiece.getY() > getLevelHeight()) && (GameScreen.getState() & 512) == 0 && (GameScreen.getState() & 1024) == 0 && (GameScreen.getState() & 2048) == 0) {
            // A focus piece off the level's left, right or bottom edge starts a countdown of 20,
            // unless state bit 512, 1024 or 2048 is set.
            focusPiece.setCountdown(20);
            // If the lost piece is not type 0, each type-0 piece is set to state 6 and gets a hint
            // sprite beside it. With transform 0 the sprite sits 1.5 widths to the right, and with
            // transform 4 it sits 2.5 widths to the left. Only the last such sprite is kept.
            if (focusPiece.getType() != 0) {
                for (int i = 0; i < pieceCount; ++i) {
                    if (pieces[i].getType() == 0) {
                        pieces[i].setState(6);
                        if (pieces[i].getSprite().getTransform() == 0) {
                            this.hintOverlay = new Sprite("/jaydee_hm.png", pieces[i].getX() + pieces[i].getWidth() * 3 / 2 - cameraX, pieces[i].getY() - cameraY);
                        } else if (pieces[i].getSprite().getTransform() == 4) {
                            this.hintOverlay = new Sprite("/jaydee_hm.png", pieces[i].getX() - pieces[i].getWidth() * 5 / 2 - cameraX, pieces[i].getY() - cameraY);
                        }
                    }
                }
            }
        }

    }

    /**
     * Draws in layers: background, ware images, pieces, the held piece, the hint, wire lines, the
     * goal effect, the item menu, then the selection outline. Everything is shifted by the camera.
     */
    public void paint(Graphics g) {
        // Bottom edge of the level in pixels, for example 8 rows of 24 give 192.
        int groundY = levelRows[levelId - 1] * tileHeight;
        if (this.leftBackground != null && this.loopBackground != null && this.rightBackground != null) {
            // Each strip image hangs upward from groundY.
            g.drawImage(this.leftBackground, -cameraX, groundY - cameraY, Graphics.BOTTOM | Graphics.LEFT);

            // column is kept after the loop so the right strip lands on the last column. With 8
            // columns, the loop image covers columns 1 to 6 and the right strip starts at 7 * 24 =
            // 168.
            int column;
            for (column = 1; column < levelColumns[levelId - 1] - 1; ++column) {
                g.drawImage(this.loopBackground, column * tileWidth - cameraX, groundY - cameraY, Graphics.BOTTOM | Graphics.LEFT);
            }

            g.drawImage(this.rightBackground, column * tileWidth - cameraX, groundY - cameraY, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (this.wareImage != null && this.outletImage != null) {
            g.drawImage(this.wareImage, this.wareX - cameraX, this.wareY - cameraY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.outletImage, this.outletX - cameraX, this.outletY - cameraY, Graphics.TOP | Graphics.LEFT);
        }

        int i;
        // Type-17 pieces are never drawn here, and the held piece is skipped because it is drawn
        // after the rest.
        for (i = 0; i < pieceCount; ++i) {
            if (!pieces[i].equals(heldPiece) && pieces[i].getType() != 17) {
                pieces[i].draw(g);
            }
        }

        if (heldPiece != null) {
            heldPiece.draw(g);
        }

        if (this.hintOverlay != null) {
            this.hintOverlay.draw(g);
        }

        if (wires != null) {
            g.setColor(0, 0, 0);
            g.setStrokeStyle(0);

            // Each row is drawn as lines between consecutive entries, stopping at the first entry
            // whose slot is below 0. Slot positions are read at pinBase * 2 + slot.
            for (int wire = 0; wire <= wireIndex; ++wire) {
                int x1 = 0;
                int y1 = 0;
                int x2 = 0;
                int y2 = 0;
                int next = 1;

                for (int cur = 0; cur < wires[wire].length - 1 && wires[wire][cur][1] >= 0 && wires[wire][next][1] >= 0; ++cur) {
                    // If a lookup throws, the coordinates keep earlier values; before any lookup
                    // succeeds all four are 0.
                    try {
                        x1 = pieces[wires[wire][cur][0]].getSlotX(pieces[wires[wire][cur][0]].getPinBase() * 2 + wires[wire][cur][1]);
                        y1 = pieces[wires[wire][cur][0]].getSlotY(pieces[wires[wire][cur][0]].getPinBase() * 2 + wires[wire][cur][1]);
                        x2 = pieces[wires[wire][next][0]].getSlotX(pieces[wires[wire][next][0]].getPinBase() * 2 + wires[wire][next][1]);
                        y2 = pieces[wires[wire][next][0]].getSlotY(pieces[wires[wire][next][0]].getPinBase() * 2 + wires[wire][next][1]);
                    } catch (Exception e) {
                    }

                    // Segments whose two ends coincide are not drawn, which includes the all-zero
                    // case.
                    if (x1 != x2 || y1 != y2) {
                        g.drawLine(x1, y1, x2, y2);
                    }

                    ++next;
                }
            }
        }

        if (this.goalEffect != null) {
            this.goalEffect.draw(g);
        }

        // The item menu is shown only for a held piece that is not grabbable, and only
        // while no wire is being laid.
        if (heldPiece != null && !heldPiece.isGrabbable() && this.state == 0) {
            this.itemMenu.draw(g);
        }

        // The outline is drawn only in state bit 32 or 8, with the menu closed and no wire being
        // laid; a held piece takes priority over the selected index.
        if (!this.display.getMenu().isActive() && ((GameScreen.getState() & 32) != 0 || (GameScreen.getState() & 8) != 0) && this.state == 0) {
            if (heldPiece != null) {
                this.drawPieceOutline(g, heldPiece);
            } else if (pieceCount > firstMovable && this.pieceIndex >= 0) {
                this.drawPieceOutline(g, pieces[this.pieceIndex]);
            }
        }

    }

    /**
     * Pieces beyond the 40th are dropped without notice. In state bit 32 the new piece also
     * becomes the selected one.
     */
    public void addPiece(Board piece) {
        if (pieceCount < 40) {
            if ((GameScreen.getState() & 32) != 0) {
                this.pieceIndex = pieceCount;
            }

            pieces[pieceCount++] = piece;
        }
    }

    /**
     * Returns null for any index outside the live range instead of throwing.
     */
    public static Board pieceAt(int index) {
        return index >= 0 && index < pieceCount ? pieces[index] : null;
    }

    /**
     * Only queues the piece; compactPieces takes it out of pieces after the next input frame. The
     * selection moves back one, clamped to firstMovable. With firstMovable 2 and pieceCount 3 it
     * becomes -1, as no movable piece would remain.
     */
    public void removePiece(Board piece, boolean refund) {
        removedPieces[removedCount++] = piece;
        if (pieceCount - 1 > firstMovable) {
            this.pieceIndex = this.pieceIndex - 1 < firstMovable ? firstMovable : this.pieceIndex - 1;
        } else {
            this.pieceIndex = -1;
        }

        // Because of the else, a piece that is both the start and the goal piece only clears
        // startPiece.
        if (piece.equals(startPiece)) {
            startPiece = null;
        } else if (piece.equals(goalPiece)) {
            goalPiece = null;
        }

        if (piece.equals(focusPiece)) {
            focusPiece = null;
        }

        // With refund set, the piece type goes to display.removeItem.
        if (refund) {
            this.display.removeItem(piece.getType());
        }

        this.display.getMenu().setActive(true);
    }

    /**
     * Each queued piece is found by reference, later pieces shift down one place, and the freed
     * last entry is set to null. Wire entries are then renumbered so they still name the same
     * pieces.
     */
    private void compactPieces() {
        for (int i = 0; i < removedCount; ++i) {
            int index;
            for (index = 0; index < pieceCount && pieces[index] != removedPieces[i]; ++index) {
            }

            // A queued piece that is no longer in pieces is only dropped from the queue.
            if (index < pieceCount) {
                for (int j = index; j < pieceCount - 1; ++j) {
                    pieces[j] = pieces[j + 1];
                }

                pieces[--pieceCount] = null;
            }

            removedPieces[i] = null;
            if (wires != null && wireIndex > -1) {
                this.shiftWireIndices(index);
            }
        }

        removedCount = 0;
    }

    /**
     * Drops the level's pieces, key pieces, images and display reference, and resets the counters;
     * the display must be set again before the level is used.
     */
    public synchronized void cleanUp() {
        pieceCount = 0;
        removedCount = 0;

        for (int i = 0; i < pieceCount; ++i) {
            removedPieces[i] = pieces[i] = null;
        }

        this.pieceIndex = -1;
        if (heldPiece != null) {
            heldPiece = null;
        }

        if (startPiece != null) {
            startPiece = null;
        }

        if (goalPiece != null) {
            goalPiece = null;
        }

        if (this.goalEffect != null) {
            this.goalEffect = null;
        }

        if (this.loopBackground != null) {
            this.loopBackground = null;
        }

        if (this.leftBackground != null) {
            this.leftBackground = null;
        }

        if (this.rightBackground != null) {
            this.rightBackground = null;
        }

        if (this.hintOverlay != null) {
            this.hintOverlay = null;
        }

        if (this.wareImage != null) {
            this.wareImage = null;
        }

        if (this.outletImage != null) {
            this.outletImage = null;
        }

        this.display = null;
    }

    /**
     * Scans all 40 entries, skipping nulls, the piece itself and type-17 pieces. It returns false
     * as soon as another piece overlaps on both axes.
     */
    public boolean canPlace(Board piece) {
        int blocked = 0;

        for (int i = 0; i < pieces.length; ++i) {
            if (pieces[i] != null && !pieces[i].equals(piece) && pieces[i].getType() != 17 && piece.overlapsX(pieces[i]) && piece.overlapsY(pieces[i])) {
                blocked = 1;
                break;
            }
        }

        return !(blocked != 0);
    }

    public void setDisplay(GameScreen display) {
        this.display = display;
    }

    /**
     * Type 15 starts wire laying and creates no piece; any other type becomes a new held piece
     * shown in the item menu.
     */
    public boolean spawnPiece(int type) {
        if (type != 15) {
            heldPiece = new Board(type, -1, -1, true, true, 0, 0, 1, false);
            this.itemMenu.setItem(heldPiece);
            return true;
        } else {
            // a wire needs two free slots on different pieces
            int[] slot = this.findFreeSlot(0, 0, true, false);
            if (slot != null) {
                int firstPiece = slot[0];
                // The second search starts at the next piece, but findFreeSlot wraps around, so it
                // can come back to the first piece; the comparison below rules that out.
                slot = this.findFreeSlot(slot[0] + 1, 0, true, false);
                if (slot != null && firstPiece != slot[0]) {
                    this.state = 1;
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Removes a piece along with the wires that depend on it. A type-17 end takes its whole wire
     * and is queued by removeWire, which is why that branch returns at once. A flagged piece drops
     * the wire it belongs to.
     */
    public void detachPiece(Board piece, boolean refund) {
        if (piece.hasFlag(7) || piece.getType() == 17) {
            for (int wire = 0; wire <= wireIndex; ++wire) {
                for (int slot = 0; slot < wires[wire].length && wires[wire][slot][0] != -1; ++slot) {
                    if (piece.getType() == 17) {
                        if (!piece.equals(pieces[wires[wire][slot][0]].getSlotPiece(wires[wire][slot][1]))) {
                            continue;
                        }

                        this.removeWire(wire, refund);
                        return;
                    }

                    // A type-3 piece may sit on several wires. Each call removes one wire and
                    // starts the scan again, and the innermost call, finding no wire left, removes
                    // the piece once.
                    if (piece.equals(pieces[wires[wire][slot][0]])) {
                        this.removeWire(wire, refund);
                        if (piece.getType() == 3) {
                            this.detachPiece(piece, refund);
                            return;
                        }
                        break;
                    }
                }
            }
        }

        // A rope end is no item of its own: its wire gave the rope back.
        this.removePiece(piece, refund && piece.getType() != 17);
    }

    /**
     * Clears both connectors of every used entry, which are slot * 2 and slot * 2 + 1 as
     * joinPieces sets them. Type-17 ends are queued without refund. Later rows then move down one
     * place, the last row is blanked, and wireIndex drops by one.
     */
    private void removeWire(int wire, boolean refund) {
        for (int slot = 0; slot < wires[wire].length; ++slot) {
            if (wires[wire][slot][0] != -1) {
                pieces[wires[wire][slot][0]].attachTo(null, wires[wire][slot][1] * 2);
                pieces[wires[wire][slot][0]].attachTo(null, wires[wire][slot][1] * 2 + 1);
                Board attached = pieces[wires[wire][slot][0]].getSlotPiece(wires[wire][slot][1]);
                if (attached != null && attached.getType() == 17) {
                    this.removePiece(attached, false);
                    pieces[wires[wire][slot][0]].setSlotPiece(null, wires[wire][slot][1]);
                }
            }
        }

        for (int i = wire; i < wireIndex; ++i) {
            for (int j = 0; j < wires[i].length; ++j) {
                wires[i][j][0] = wires[i + 1][j][0];
                wires[i][j][1] = wires[i + 1][j][1];
            }
        }

        for (int i = 0; i < wires[wireIndex].length; wires[wireIndex][i++] = new int[]{-1, -1}) {
        }

        --wireIndex;
        if (refund) {
            this.display.removeItem(15);
        }

    }

    /**
     * Must run before any wire is added. It makes count rows of 12 entries, all set to -1, and
     * clears every link record.
     */
    public void initWires(int count) {
        wires = new int[count][12][2];
        wireIndex = -1;
        linkCount = -1;

        int i;
        int j;
        for (i = 0; i < count; ++i) {
            for (j = 0; j < 12; ++j) {
                for (int k = 0; k < 2; wires[i][j][k++] = -1) {
                }
            }
        }

        for (i = 0; i < 10; ++i) {
            for (j = 0; j < 4; links[i][j++] = -1) {
            }
        }

    }

    /**
     * Copies the pairs into the next free row; the arrays must be the same length and hold at most
     * 12 pairs.
     */
    public static void addWire(int[] pieceIds, int[] slotIds) {
        ++wireIndex;

        for (int i = 0; i < pieceIds.length; ++i) {
            wires[wireIndex][i][0] = pieceIds[i];
            wires[wireIndex][i][1] = slotIds[i];
        }

    }

    /**
     * After the piece at removed leaves pieces, every entry naming a higher index is lowered by
     * one to follow the shift.
     */
    private void shiftWireIndices(int removed) {
        for (int wire = 0; wire <= wireIndex; ++wire) {
            for (int slot = 0; slot < wires[wire].length; ++slot) {
                if (wires[wire][slot][0] > removed) {
                    --wires[wire][slot][0];
                }
            }
        }

    }

    /**
     * Links the two pieces through fromPiece's connector fromSlot * 2 + 1 and toPiece's connector
     * toSlot * 2. Both pieces get the fixed-point distance between the slots as their joint length
     * and limit.
     */
    public static void joinPieces(int fromPiece, int fromSlot, int toPiece, int toSlot) {
        pieces[fromPiece].attachTo(pieces[toPiece], fromSlot * 2 + 1);
        pieces[toPiece].attachTo(pieces[fromPiece], toSlot * 2);
        int fromX = PeteyAndJaydee.intToFixed(pieces[fromPiece].getSlotX(fromSlot));
        int fromY = PeteyAndJaydee.intToFixed(pieces[fromPiece].getSlotY(fromSlot));
        int toX = PeteyAndJaydee.intToFixed(pieces[toPiece].getSlotX(toSlot));
        int toY = PeteyAndJaydee.intToFixed(pieces[toPiece].getSlotY(toSlot));
        int length = PeteyAndJaydee.pointDistance(fromX, fromY, toX, toY);
        pieces[fromPiece].setJointLength(length);
        pieces[fromPiece].setJointLimit(length);
        pieces[toPiece].setJointLength(length);
        pieces[toPiece].setJointLimit(length);
    }

    /**
     * Searches pieces circularly for a slot with no slot piece and both connectors empty, on
     * pieces with flag 7. Type 13 counts only when allowEnd is set. Returns {piece, slot} or null.
     */
    private int[] findFreeSlot(int start, int slot, boolean forward, boolean allowEnd) {
        if (pieceCount == 0) {
            return null;
        } else {
            byte visited = 0;

            do {
                if (start >= pieceCount) {
                    start = 0;
                } else if (start < 0) {
                    start = pieceCount - 1;
                }

                // Only the first piece visited starts at the given slot. Later pieces start at 0
                // going forward, or at their last slot going back, and an out-of-range slot skips
                // a piece.
                if (pieces[start].hasFlag(7) && (pieces[start].getType() != 13 || allowEnd)) {
                    if (visited != 0) {
                        slot = forward ? 0 : pieces[start].getSlotCount() - 1;
                    }

                    while (slot >= 0 && slot <= pieces[start].getSlotCount() - 1) {
                        if (pieces[start].getSlotPiece(slot) == null && pieces[start].getSlotWire(slot * 2) == null && pieces[start].getSlotWire(slot * 2 + 1) == null) {
                            return new int[]{start, slot};
                        }

                        slot = forward ? slot + 1 : slot - 1;
                    }
                }

                start = forward ? start + 1 : start - 1;
            } while (++visited <= pieceCount);

            return null;
        }
    }

    public void setHeldPiece(Board piece) {
        heldPiece = piece;
    }

    /**
     * Sets both startPiece and focusPiece.
     */
    public static void setStartPiece(Board piece) {
        startPiece = piece;
        focusPiece = piece;
    }

    public static void setGoalPiece(Board piece) {
        goalPiece = piece;
    }

    /**
     * A null argument leaves the current focus unchanged.
     */
    public static void updateFocus(Board piece) {
        if (piece != null) {
            focusPiece = piece;
        }

    }

    public static Board getFocusPiece() {
        return focusPiece;
    }

    /**
     * An index outside the live range clears the start piece, and the focus follows it either way.
     */
    public static void setStartPiece(int index) {
        if (index >= 0 && index < pieceCount) {
            startPiece = pieces[index];
        } else {
            startPiece = null;
        }

        focusPiece = startPiece;
    }

    public static void setGoalPiece(int index) {
        if (index >= 0 && index < pieceCount) {
            goalPiece = pieces[index];
        } else {
            goalPiece = null;
        }

    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /**
     * Undoes cuts and puts pieces back in their reset state. The joint pieces that undoCuts queues
     * leave pieces at the next input frame.
     */
    public void resetLevel() {
        for (int i = 0; i < pieceCount; ++i) {
            pieces[i].resetState();
        }

        if (this.hintOverlay != null) {
            this.hintOverlay = null;
        }

        this.undoCuts();
        this.autoFocus = true;
        focusPiece = startPiece;
        focusCameraOn(startPiece);
    }

    public void finishLevel() {
        // Goes backward over the movable pieces with refund. removePiece only queues, so the
        // indices stay valid for the whole loop.
        for (int i = pieceCount - 1; i >= firstMovable; --i) {
            this.detachPiece(pieces[i], true);
        }

        this.resetLevel();
        GameScreen.resetTimeLimit();
    }

    /**
     * Returns the live 40-entry array itself; entries from pieceCount on are null.
     */
    public static Board[] getPieces() {
        return pieces;
    }

    public static int getPieceCount() {
        return pieceCount;
    }

    public static int getFirstMovable() {
        return firstMovable;
    }

    public void setFirstMovable(int index) {
        firstMovable = index;
    }

    /**
     * Draws the outline one pixel outside the piece as two nested rectangles, green when canPlace
     * allows the spot and red with a doubled cross when it doesn't. Grabbable pieces also get an
     * arrow on each side.
     */
    private void drawPieceOutline(Graphics g, Board piece) {
        int height = piece.getHeight();
        int width = piece.getWidth();
        int x = piece.getX() - 1 - cameraX;
        int y = piece.getY() - 1 - cameraY;
        if (piece.isGrabbable()) {
            g.drawImage(this.arrowImages[0], x + width / 2, y - 1, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(this.arrowImages[2], x - 1, y + height / 2, Graphics.VCENTER | Graphics.RIGHT);
            g.drawImage(this.arrowImages[1], x + width / 2, y + height + 2, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(this.arrowImages[3], x + width + 2, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
        }

        g.setStrokeStyle(0);
        if (!this.canPlace(piece)) {
            g.setColor(250, 0, 0);
            g.drawLine(x, y, x + width, y + height);
            g.drawLine(x, y + 1, x + width, y + height + 1);
            g.drawLine(x, y + height, x + width, y);
            g.drawLine(x, y + height + 1, x + width, y + 1);
        } else {
            g.setColor(0, 230, 0);
        }

        g.drawRect(x, y, width, height);
        g.drawRect(x - 1, y - 1, width + 2, height + 2);
    }

    /**
     * With center set, the piece is centred on screen. Otherwise the camera scrolls as little as
     * needed to show it. For example, on a 176-pixel screen with the camera at 0, a 24-wide piece
     * at x 200 moves left to 224 - 176 = 48. Every piece is repositioned afterwards.
     */
    public static void centerCameraOn(Board piece, boolean center) {
        if (piece != null) {
            int left = cameraX;
            int top = cameraY;
            int levelWidth = getLevelWidth();
            int levelHeight = getLevelHeight();
            int screenWidth = GameScreen.getScreenWidth();
            int screenHeight = GameScreen.getScreenHeight();
            int width = piece.getWidth();
            int height = piece.getHeight();
            if (center) {
                left = piece.getX() + width / 2 - screenWidth / 2;
                top = piece.getY() + height / 2 - screenHeight / 2;
                if (left < 0) {
                    left = 0;
                } else if (left + screenWidth > levelWidth) {
                    left = levelWidth - screenWidth;
                }

                if (top < 0) {
                    top = 0;
                } else if (top + screenHeight > levelHeight) {
                    top = levelHeight - screenHeight;
                }
            } else {
                int x = piece.getX();
                int y = piece.getY();
                if (x < left) {
                    left = x;
                } else if (x + width > left + screenWidth) {
                    left = x + width - screenWidth;
                }

                if (y < top) {
                    top = y;
                } else if (y + height > top + screenHeight) {
                    top = y + height - screenHeight;
                }
            }

            // Clamps to the level bounds. If the level is smaller than the screen, the camera
            // stays at 0.
            if (left < 0) {
                left = 0;
            } else if (left + screenWidth > levelWidth) {
                left = Math.max(0, levelWidth - screenWidth);
            }

            if (top < 0) {
                top = 0;
            } else if (top + screenHeight > levelHeight) {
                top = Math.max(0, levelHeight - screenHeight);
            }

            setCamera(left, top);
            updatePieces();
        }

    }

    /**
     * Does nothing if the piece is off the level's left, right or bottom. Otherwise the camera
     * moves with the piece in proportion. With a level 288 wide and a screen 176 wide, range is
     * 288 - 58 = 230, so a centre at 144 gives 144 * 230 / 288 - 58 = 57.
     */
    public static void focusCameraOn(Board piece) {
        if (piece != null) {
            if (piece.getX() + piece.getWidth() >= 0 && piece.getX() <= getLevelWidth() && piece.getY() <= getLevelHeight()) {
                int left = 0;
                int top = 0;
                int levelWidth = getLevelWidth();
                int levelHeight = getLevelHeight();
                int screenWidth = GameScreen.getScreenWidth();
                int screenHeight = GameScreen.getScreenHeight();
                int range = levelWidth - screenWidth / 3;
                left = piece.getCenterX() * range / levelWidth;
                left -= screenWidth / 3;
                range = levelHeight - screenHeight / 4;
                top = piece.getCenterY() * range / levelHeight;
                top -= screenHeight / 4;
                if (left < 0) {
                    left = 0;
                } else if (left + screenWidth > levelWidth) {
                    left = Math.max(0, levelWidth - screenWidth);
                }

                if (top < 0) {
                    top = 0;
                } else if (top + screenHeight > levelHeight) {
                    top = Math.max(0, levelHeight - screenHeight);
                }

                setCamera(left, top);
                updatePieces();
            }
        }

    }

    /**
     * Only piece types 16 and 18 cut, and type 16 only in style 0. The box corners come from the
     * bounds of the piece's last connector. Wire segments are shifted by the camera before
     * testing, and the first successful split ends the call.
     */
    public static boolean tryCut(Board piece, boolean updateFocus) {
        if (piece != null && (piece.getType() == 16 || piece.getType() == 18)) {
            int[] segmentX = new int[2];
            int[] segmentY = new int[2];
            int[] boxX = new int[4];
            int[] boxY = new int[4];
            int[] bounds = piece.getConnectorBounds(piece.getConnectorCount() - 1);
            boxX[0] = bounds[0];
            boxX[1] = bounds[0];
            boxX[2] = bounds[2];
            boxX[3] = bounds[2];
            boxY[0] = bounds[1];
            boxY[1] = bounds[3];
            boxY[2] = bounds[3];
            boxY[3] = bounds[1];
            boolean done = false;

            // The for update resets done, so each wire row is scanned from its first segment.
            for (int wire = 0; wire < wires.length; ++wire, done = false) {
                // Each wire is scanned segment by segment. The first unused entry ends that wire's
                // scan.
                for (int seg = 0; seg < wires[wire].length - 1 && !done; ++seg) {
                    if (wires[wire][seg][0] != -1 && wires[wire][seg + 1][0] != -1) {
                        segmentX[0] = pieces[wires[wire][seg][0]].getSlotX(wires[wire][seg][1]) + cameraX;
                        segmentY[0] = pieces[wires[wire][seg][0]].getSlotY(wires[wire][seg][1]) + cameraY;
                        segmentX[1] = pieces[wires[wire][seg + 1][0]].getSlotX(wires[wire][seg + 1][1]) + cameraX;
                        segmentY[1] = pieces[wires[wire][seg + 1][0]].getSlotY(wires[wire][seg + 1][1]) + cameraY;
                        int[] hit = piece.intersect(segmentX, segmentY, boxX, boxY);
                        if (hit[0] >= 0) {
                            if (piece.getType() == 16) {
                                if (piece.getStyle() == 0 && insertJoint(wire, seg, seg + 1, hit[0], hit[1], updateFocus)) {
                                    return true;
                                }
                            } else if (insertJoint(wire, seg, seg + 1, hit[0], hit[1], updateFocus)) {
                                return true;
                            }
                        }
                    } else {
                        done = true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Needs room for two more pieces, so pieceCount must be at most 38. When updateFocus is set,
     * the focus may move to a type-11 or type-12 piece near a segment end of type 13 or 14. The
     * wire is then split in two at the hit point.
     */
    public static boolean insertJoint(int wire, int from, int to, int x, int y, boolean updateFocus) {
        if (pieceCount < 39) {
            int[] start = wires[wire][from];
            int[] end = wires[wire][to];
            if (pieces[start[0]].getType() != 14 && pieces[start[0]].getType() != 13) {
                if (pieces[end[0]].getType() == 14 || pieces[end[0]].getType() == 13) {
                    if (pieces[start[0]].getType() != 11 && pieces[start[0]].getType() != 12) {
                        Board connected;
                        if ((connected = pieces[end[0]].getConnectedPiece(pieces[end[0]].getSlotWire(0), true)) == null) {
                            connected = pieces[end[0]].getConnectedPiece(pieces[end[0]].getSlotWire(1), false);
                        }

                        if (connected != null && (connected.getType() == 11 || connected.getType() == 12) && updateFocus) {
                            focusPiece = connected;
                        }
                    } else if (updateFocus) {
                        focusPiece = pieces[start[0]];
                    }
                }
            } else if (pieces[end[0]].getType() == 11 || pieces[end[0]].getType() == 12) {
                if (updateFocus) {
                    focusPiece = pieces[end[0]];
                }
            } else {
                Board connected;
                if ((connected = pieces[start[0]].getConnectedPiece(pieces[start[0]].getSlotWire(0), true)) == null) {
                    connected = pieces[start[0]].getConnectedPiece(pieces[start[0]].getSlotWire(1), false);
                }

                if (connected != null && (connected.getType() == 11 || connected.getType() == 12) && updateFocus) {
                    focusPiece = connected;
                }
            }

            // split the wire at the hit point with two joint pieces
            Board firstJoint = new Board(8, x, y, false, false, 0, 0, 1, true);
            Board secondJoint = new Board(8, x, y, false, false, 0, 0, 1, true);
            int[] firstEntry = new int[]{-1, 0};
            int[] secondEntry = new int[]{-1, 0};
            firstEntry[0] = pieceCount;
            pieces[pieceCount++] = firstJoint;
            secondEntry[0] = pieceCount;
            pieces[pieceCount++] = secondJoint;
            // For a row A, B, C, D cut between entries 1 and 2, the head becomes A, B, J1 in a new
            // row, and the tail row becomes J2, C, D with the entries after it blanked.
            int[] headPieces = new int[from + 2];
            int[] headSlots = new int[from + 2];

            int split;
            for (split = 0; split <= from; ++split) {
                headPieces[split] = wires[wire][split][0];
                headSlots[split] = wires[wire][split][1];
            }

            headPieces[split] = firstEntry[0];
            headSlots[split] = firstEntry[1];
            wires[wire][0] = secondEntry;
            int src = to;

            for (int dst = 1; src < wires[wire].length; ++dst) {
                wires[wire][dst][0] = wires[wire][src][0];
                wires[wire][dst][1] = wires[wire][src][1];
                if (dst < src) {
                    wires[wire][src][0] = -1;
                    wires[wire][src][1] = -1;
                }

                ++src;
            }

            // The tail's first real piece joins to J2, and the head's last piece joins to J1, so
            // each half stays linked.
            joinPieces(wires[wire][1][0], wires[wire][1][1], wires[wire][0][0], wires[wire][0][1]);
            addWire(headPieces, headSlots);
            joinPieces(wires[wireIndex][headPieces.length - 1][0], wires[wireIndex][headPieces.length - 1][1], wires[wireIndex][headPieces.length - 2][0], wires[wireIndex][headPieces.length - 2][1]);
            // Records the split (tail row, head row, joint position) so that undoCuts can merge
            // the wire again.
            links[++linkCount][0] = wire;
            links[linkCount][1] = wireIndex;
            links[linkCount][2] = split;
            links[linkCount][3] = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replays the cut records newest first and stops at the first blank one. Each record rebuilds
     * the tail row from the head entries before split, followed by the tail entries after start.
     * The two joint pieces are queued for removal, and the head row is deleted.
     */
    private void undoCuts() {
        for (int link = linkCount; link >= 0; --link) {
            int tailWire = links[link][0];
            int headWire = links[link][1];
            int split = links[link][2];
            int start = links[link][3];
            if (tailWire == -1 || headWire == -1 || split == -1 || start == -1) {
                break;
            }

            int end;
            // end becomes the index of the last used tail entry, the last index if the row is
            // full.
            for (end = start; end < wires[tailWire].length; ++end) {
                if (wires[tailWire][end][0] < 0) {
                    --end;
                    break;
                }
            }
            // A full row leaves the loop at its length without the break, so the index is clamped
            // to its last entry.
            end = Math.min(end, wires[tailWire].length - 1);

            // Continuing the example: split 2 and end 2 give 4 entries, A and B from the head,
            // then C and D from the tail.
            int[] mergedPieces = new int[split + end];
            int[] mergedSlots = new int[split + end];

            for (int i = 0; i < split + end; ++i) {
                if (i < split) {
                    mergedPieces[i] = wires[headWire][i][0];
                    mergedSlots[i] = wires[headWire][i][1];
                } else if (i >= split) {
                    mergedPieces[i] = wires[tailWire][i - split + 1][0];
                    mergedSlots[i] = wires[tailWire][i - split + 1][1];
                }
            }

            removedPieces[removedCount++] = pieces[wires[headWire][split][0]];
            removedPieces[removedCount++] = pieces[wires[tailWire][start][0]];

            int i;
            for (i = 0; i < mergedPieces.length; ++i) {
                wires[tailWire][i][0] = mergedPieces[i];
                wires[tailWire][i][1] = mergedSlots[i];
            }

            // Rejoins the pieces on each side of the old cut, C to B in the example.
            joinPieces(wires[tailWire][split][0], wires[tailWire][split][1], wires[tailWire][split - 1][0], wires[tailWire][split - 1][1]);

            for (i = headWire; i < wireIndex; ++i) {
                for (int j = 0; j < wires[i].length; ++j) {
                    wires[i][j][0] = wires[i + 1][j][0];
                    wires[i][j][1] = wires[i + 1][j][1];
                }
            }

            for (i = 0; i < wires[wireIndex].length; wires[wireIndex][i++] = new int[]{-1, -1}) {
            }

            --wireIndex;
            links[link][0] = -1;
            links[link][1] = -1;
            links[link][2] = -1;
            links[link][3] = -1;
            --linkCount;
        }

    }

    public void informDisplay(Board piece) {
        this.display.showProfile(piece);
    }

    /**
     * Places each sprite at the piece centre minus the camera, passes the camera offset to the
     * piece, then refreshes and settles it; it must follow any camera change.
     */
    public static void updatePieces() {
        for (int i = 0; i < pieceCount; ++i) {
            pieces[i].getSprite().setPosition(pieces[i].getCenterX() - cameraX, pieces[i].getCenterY() - cameraY);
            pieces[i].setOffset(cameraX, cameraY);
            pieces[i].refresh();
            pieces[i].settle();
        }

    }

    /**
     * Level width in pixels, for example 12 columns * 24 = 288.
     */
    public static int getLevelWidth() {
        return levelColumns[levelId - 1] * tileWidth;
    }

    public static int getLevelHeight() {
        return levelRows[levelId - 1] * tileHeight;
    }

    public static int getCameraX() {
        return cameraX;
    }

    public static int getCameraY() {
        return cameraY;
    }

    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }
}
