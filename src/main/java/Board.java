import javax.microedition.lcdui.Graphics;

/**
 * A piece of a level: one kitchen object from the level file or the inventory. Geometry is kept
 * in world pixels. While it is grabbed it follows the arrow keys; while the simulation runs (mode
 * bit 128) it plays its part of the chain reaction, in four steps per 100 ms tick.
 */
public class Board extends Actor {
    /**
     * Item menu actions per type: 2 move, 3 flip, 4 rotate, 5 resize, 6 help.
     */
    public static final int[][] slotTypesByItem = {
        {2, 3, 6}, {2, 6}, {2, 6}, {2, 3, 6}, {2, 6}, {2, 6}, {2, 6}, {2, 6}, {}, {2, 6},
        {2, 4, 5, 6}, {2, 6}, {2, 6}, {2, 6}, {2, 6}, {}, {}, {}, {}, {},
        {2, 3, 6}, {}, {}, {6}, {}, {6}, {}, {6}, {}, {6}, {}, {}
    };

    /**
     * Flag bits per type: 0 moves in the simulation, 1 rolls, 2 is kicked by Jaydee, 3 solid box,
     * 4 appliance, 7 has rope slots.
     */
    private static final int[] FLAGS = {1, 7, 7, 128, 8, 8, 8, 8, 0, 7, 0, 133, 133, 128, 128, 0,
        0, 0, 0, 0, 1, 0, 0, 24, 0, 24, 0, 24, 0, 24, 0, 0};
    private static final int[] WIDTHS = {16, 12, 10, 72, 24, 20, 12, 8, 4, 8, 24, 12, 16, 8, 6, 0,
        8, 4, 20, 0, 12, 0, 0, 48, 0, 24, 0, 40, 0, 32, 0, 24};
    private static final int[] HEIGHTS = {24, 12, 12, 28, 16, 12, 24, 16, 4, 8, 4, 12, 16, 8, 6, 0,
        24, 4, 6, 0, 20, 0, 0, 32, 0, 40, 0, 12, 0, 24, 0, 24};

    // Simulation constants in fixed point pixels per step
    private static final int GRAVITY = 256, MAX_FALL = 8192, WALK = 1280, KICK = 3072, MAX_ROLL = 4096;
    // Egg falls higher than this many pixels break it
    private static final int EGG_BREAKS = 48;

    private int type, style, size, facing;
    private boolean attached, moving, fixed;
    private int x, y, w, h;
    /**
     * fx, fy hold x, y shifted left by FP_SHIFT. Positions must go through moveTo, or the two
     * pairs drift apart; step derives x, y from fx, fy.
     */
    private int fx, fy, vx, vy;
    private int[] start = new int[5];
    /**
     * animation -1 lets refresh pick the frame from the state. fallTop is the smallest y since the
     * piece last had support.
     */
    private int state, timer, countdown, animation = -1, fallTop;
    private Board support, child, holder;
    private int holderSlot, lastJoint, offsetX, offsetY;
    private Board[] slotPieces, joints, links = new Board[4];
    private int[] jointLengths;
    private AnimatedSprite sprite;

    /**
     * @param type  object type, an index into PeteyAndJaydee.objectHelpTexts
     * @param x     world x of the upper-left corner, -1 with y -1 for the middle of the screen
     * @param y     world y of the upper-left corner
     * @param attached true for a new piece that is not yet in the level's list
     * @param moving   true while the piece follows the arrow keys
     * @param style tilt of a shelf (-2..2); 0 for a burning flame
     * @param size  length step of a shelf (1..4)
     * @param dir   facing: 1 right, -1 left
     * @param fixed true for a piece that stays in place in the simulation (cut points)
     */
    public Board(int type, int x, int y, boolean attached, boolean moving, int style, int size, int dir, boolean fixed) {
        this.type = type;
        this.attached = attached;
        this.moving = moving;
        this.style = style;
        this.size = size < 1 ? 1 : size;
        this.fixed = fixed;
        facing = dir < 0 ? -1 : 1;
        // The see-saw (type 3) has two slots, type 8 and flag-7 types one. Each slot has two
        // joints, joints 2s and 2s+1.
        int slots = type == 3 ? 2 : (type == 8 || hasFlag(7)) ? 1 : 0;
        slotPieces = new Board[slots];
        joints = new Board[slots * 2];
        jointLengths = new int[slots * 2];
        // The camera offset must be set before the centring below, which places the piece relative
        // to it.
        setOffset(GameLevel.getCameraX(), GameLevel.getCameraY());
        measure();
        if (x == -1 && y == -1) {
            // e.g. a 240 wide screen and w 16 put x at offsetX + 112, then the grid snap below
            // rounds it.
            moveTo(offsetX + (GameScreen.getScreenWidth() - w) / 2, offsetY + (GameScreen.getScreenHeight() - h) / 2);
            snapToGrid();
        } else {
            moveTo(x, y);
        }
        saveStart();
        refresh();
    }

    private void measure() {
        // e.g. a shelf of size 2 and style -1 is 48 wide and 4 + 6 * 2 * 1 = 16 high, with sprite
        // "/obj10_2_1"; style + 2 maps -2..2 to 0..4.
        w = type == 10 ? 24 * size : WIDTHS[type];
        h = type == 10 ? 4 + 6 * size * Math.abs(style) : HEIGHTS[type];
        sprite = new AnimatedSprite(type == 10 ? "/obj10_" + size + "_" + (style + 2) : "/obj" + type);
        sprite.setAnchor(sprite.getFrameWidth() / 2, sprite.getFrameHeight() / 2);
    }

    private void moveTo(int nx, int ny) {
        x = nx;
        y = ny;
        fx = nx << PeteyAndJaydee.FP_SHIFT;
        fy = ny << PeteyAndJaydee.FP_SHIFT;
    }

    private void saveStart() {
        start[0] = x;
        start[1] = y;
        start[2] = style;
        start[3] = size;
        start[4] = facing;
        fallTop = y;
    }

    /**
     * Puts the piece back where and as it was before START.
     */
    public void resetState() {
        style = start[2];
        size = start[3];
        facing = start[4];
        // measure comes first because the restored style and size change w, h and the sprite that
        // refresh uses.
        measure();
        moveTo(start[0], start[1]);
        vx = vy = state = timer = countdown = 0;
        support = child = null;
        saveStart();
        refresh();
    }

    public void update(int keys, int held, int ticks) {
        int mode = GameScreen.getState();
        setOffset(GameLevel.getCameraX(), GameLevel.getCameraY());
        if (moving) {
            // Bits 0x20 and 4 move right and left, 0x40 and 2 down and up, 8 pixels per cycle;
            // opposite keys cancel.
            int k = keys | held;
            int dx = ((k & 0x20) != 0 ? 8 : 0) - ((k & 4) != 0 ? 8 : 0);
            int dy = ((k & 0x40) != 0 ? 8 : 0) - ((k & 2) != 0 ? 8 : 0);
            if (dx != 0 || dy != 0) {
                moveTo(x + dx, y + dy);
                settle();
                GameLevel.centerCameraOn(this, false);
            }
        }
        if (holder != null) {
            // A held piece is put back on its holder's slot every cycle, before the simulation
            // moves anything.
            moveTo(holder.slotX(holderSlot) - w / 2, holder.slotY(holderSlot) - h / 2);
        }
        // While bit 32 is set and the simulation is not running, the current layout is saved each
        // cycle as the start that resetState returns to.
        if ((mode & 32) != 0 && (mode & 128) == 0) {
            saveStart();
        }
        if ((mode & 128) != 0) {
            simulate(mode);
        }
        // countdown 0 is idle. The pre-decrement shows the dialog on the tenth update after
        // setCountdown(10). For an egg, state 3 means it broke.
        if (countdown > 0 && --countdown == 0) {
            GameScreen.showDialog(type == 2 ? (state == 3 ? PeteyAndJaydee.eggFellMessage : PeteyAndJaydee.eggLostMessage)
                    : type == 1 ? PeteyAndJaydee.orangeLostMessage
                    : type == 9 ? PeteyAndJaydee.pingPongLostMessage : PeteyAndJaydee.jaydeeFellMessage);
        }
        refresh();
        if (child != null) {
            child.update(keys, held, ticks);
        }
    }

    private void simulate(int mode) {
        if (type == 31) {
            // the goal effect ends the level a second after the goal was reached
            if ((mode & 1024) != 0 && ++timer == 10) {
                GameScreen.setState(GameScreen.getState() | 2048);
            }
        } else if (type == 8) {
            // a cut rope end hangs on from the piece that still moves
            Board n = joints[0] != null ? joints[0] : joints[1];
            if (n != null && n.hasFlag(0)) {
                // Joints come in pairs per slot, so e.g. joint 3 belongs to slot 1.
                int s = n.jointTo(this) / 2;
                moveTo(n.slotX(s) - w / 2, n.slotY(s) - h / 2);
            }
        } else if ((type == 7 || type == 5) && child != null) {
            // the flame and the blades cut one rope each; the blades close within five ticks
            if (child.style == 0 && (type == 7 || ++timer <= 5) && GameLevel.tryCut(child, true)) {
                child.style = 1;
            }
        } else if (hasFlag(3) && timer > 0) {
            timer--;
        } else if (hasFlag(0) && state != 3 && !fixed) {
            for (int i = 0; i < 4; i++) {
                step();
            }
        }
    }

    /**
     * One simulation step of a moving piece: walking, rolling, gravity, the rope, landing and
     * contacts.
     */
    private void step() {
        // Type 0 walks in state 0 and type 20 once it has been pushed into state 1.
        boolean walker = type == 0 ? state == 0 : type == 20 && state == 1;
        if (support != null) {
            if (walker) {
                vx = facing * WALK;
            } else if (type == 0 || type == 20) {
                vx = 0;
            } else if (hasFlag(1)) {
                int t = support.type == 10 ? support.style : 0;
                // On a shelf of tilt 2, vx gains 128 per step and loses vx/64, and the cap of 4096
                // is reached before the balance point of 8192. On flat ground only the loss acts.
                vx += GRAVITY * t / 4 - vx / 64;
                vx = Math.max(-MAX_ROLL, Math.min(MAX_ROLL, vx));
            } else {
                vx = vx * 7 / 8;
            }
            if (walker) {
                meet();
            }
        }
        int oldBottom = y + h;
        // Gravity acts even on a supported piece; land pulls it back onto the surface each step,
        // which is how it stays supported.
        vy = Math.min(vy + GRAVITY, MAX_FALL);
        fx += vx;
        fy += vy;
        x = fx >> PeteyAndJaydee.FP_SHIFT;
        y = fy >> PeteyAndJaydee.FP_SHIFT;
        if (type == 11 || type == 12) {
            // The rope is applied before landing, so a landing can still stop a pulled weight.
            hang();
        }
        land(oldBottom);
        touch();
        fallTop = support == null ? Math.min(fallTop, y) : y;
    }

    /**
     * Jaydee meets what is in front of him: he kicks oranges, eggs, ping pong balls and weights,
     * and pushes Petey from behind.
     */
    private void meet() {
        Board[] pieces = GameLevel.getPieces();
        // The loop runs only for type 0, so a walking type 20 never kicks or pushes.
        for (int i = 0; i < GameLevel.getPieceCount() && type == 0; i++) {
            Board p = pieces[i];
            // Only the first touching piece ahead in the facing direction counts; the margin of 1
            // includes pieces just adjacent.
            if (p != this && (p.hasFlag(2) || p.type == 20) && touches(p, 1) && (p.getCenterX() - getCenterX()) * facing > 0) {
                if (p.type != 20) {
                    p.vx = facing * KICK;
                    p.vy = -2048;
                    p.support = null;
                    state = 2;
                    GameLevel.updateFocus(p);
                } else if (p.facing == facing) {
                    if (p.state == 0) {
                        p.state = 1;
                        state = 2;
                        GameLevel.updateFocus(p);
                    }
                } else {
                    facing = -facing;
                }
                return;
            }
        }
    }

    /**
     * e.g. this at x 0, w 10 and p at x 10: margin 0 is false, because no pixel column is shared,
     * and margin 1 is true.
     */
    private boolean touches(Board p, int margin) {
        return x <= p.x + p.w + margin - 1 && p.x <= x + w + margin - 1 && y <= p.y + p.h + margin - 1 && p.y <= y + h + margin - 1;
    }

    /**
     * Lands on the highest surface under the piece's middle, or loses the ground.
     */
    private void land(int oldBottom) {
        Board[] pieces = GameLevel.getPieces();
        int cx = x + w / 2, best = -1;
        Board on = null;
        for (int i = 0; i < GameLevel.getPieceCount(); i++) {
            int s = pieces[i].surfaceAt(cx);
            // A surface counts if the bottom was at most 3 pixels below it before the step and
            // reaches it now. A supported piece also catches surfaces up to 6 pixels lower, so it
            // follows a slope down. The highest one wins.
            if (pieces[i] != this && s >= 0 && oldBottom <= s + 3 && y + h >= s - (support != null ? 6 : 0) && (on == null || s < best)) {
                on = pieces[i];
                best = s;
            }
        }
        if (on == null) {
            support = null;
            return;
        }
        int impact = vy;
        fy = (best - h) << PeteyAndJaydee.FP_SHIFT;
        y = best - h;
        vy = 0;
        Board before = support;
        support = on;
        // The landing reactions fire only on the first contact after a fall, not on every
        // supported step.
        if (before == null) {
            landed(on, impact);
        }
    }

    private void landed(Board on, int impact) {
        // e.g. an egg that left its support 50 pixels above where it lands breaks. State 3 stops
        // its simulation.
        if (type == 2 && y - fallTop > EGG_BREAKS) {
            state = 3;
            vx = 0;
            setCountdown(10);
        } else if (impact > PeteyAndJaydee.FP_ONE && (on.type == 4 || on.type == 6)) {
            // the scales throw higher than the bottle
            vy = on.type == 4 ? -7094 : -6144;
            // The pressed frame shows for 3 ticks; simulate counts timer down for solid boxes.
            on.timer = 3;
            support = null;
            GameLevel.updateFocus(this);
        } else if (impact > PeteyAndJaydee.FP_ONE && on.type == 5 && on.state == 0) {
            on.state = 1;
            on.child = new Board(18, on.x, on.y + 3, false, false, 0, 0, 1, false);
        } else if (impact > PeteyAndJaydee.FP_ONE && on.type == 3 && (x + w / 2 - on.getCenterX()) * on.facing < 0) {
            on.tip();
        } else if (impact > 2048 && hasFlag(1) && type != 2) {
            // the ping pong ball is light and bounces higher than the orange
            vy = -impact * (type == 9 ? 3 : 1) / 4;
            support = null;
        }
        fallTop = y;
    }

    /**
     * The see-saw turns over and throws what lies on its rising end.
     */
    private void tip() {
        // facing flips first, so the test below picks the pieces on the end that now rises.
        facing = -facing;
        Board[] pieces = GameLevel.getPieces();
        for (int i = 0; i < GameLevel.getPieceCount(); i++) {
            Board p = pieces[i];
            if (p.support == this && (p.getCenterX() - getCenterX()) * facing < 0) {
                p.vy = -6144;
                p.support = null;
                GameLevel.updateFocus(p);
            }
        }
    }

    /**
     * Solid boxes stop what runs into their sides; lighters ignite and appliances switch on when
     * they are touched.
     */
    private void touch() {
        Board[] pieces = GameLevel.getPieces();
        for (int i = 0; i < GameLevel.getPieceCount(); i++) {
            Board p = pieces[i];
            // Any touch switches; the sideways push below needs real overlap and more than 3
            // pixels of vertical overlap, so a piece standing on top is not pushed.
            if (p == this || !p.hasFlag(3) || !touches(p, 1)) {
                continue;
            }
            p.switchOn();
            if (p.type == 7 && p.child == null) {
                p.child = new Board(16, p.x, p.y - 24, false, false, 0, 0, 1, false);
            }
            if (touches(p, 0) && y + h > p.y + 3 && y < p.y + p.h - 3) {
                // The piece is moved out to the nearer side: walkers turn round, other pieces
                // bounce back at half speed.
                moveTo(getCenterX() < p.getCenterX() ? p.x - w : p.x + p.w, y);
                if (type == 0 || type == 20) {
                    facing = -facing;
                } else {
                    vx = -vx / 2;
                }
            }
        }
    }

    private void switchOn() {
        if (hasFlag(4) && state == 0) {
            state = 1;
            GameScreen.setState(GameScreen.getState() | 1024);
            // e.g. types 23 and 25 play sounds 4 and 5.
            GameLoop.getSoundManager().play(type == 27 ? 7 : type == 29 ? 6 : (type - 15) / 2);
        }
        for (int i = 0; i < links.length; i++) {
            // The state check stops the switching at appliances already on, so linked cycles end.
            if (links[i] != null && links[i].hasFlag(4) && links[i].state == 0) {
                links[i].switchOn();
            }
        }
    }

    /**
     * Keeps a weight within its rope: to its anchor, or over hooks against the weight on the other
     * end, the heavier one winning. A cut rope holds nothing.
     */
    private void hang() {
        int j = joints[0] != null ? 0 : 1;
        Board prev = this, cur = joints[j], first = cur, last = this;
        int total = jointLengths[j], between = 0, k = 0;
        while (cur != null && cur.type == 13) {
            // XOR 1 picks the other joint of the same slot pair, 0 and 1 or 2 and 3, to go on
            // along the rope.
            k = cur.jointTo(prev) ^ 1;
            if (cur.joints[k] == null) {
                return;
            }
            if (cur.joints[k].type == 13) {
                between += cur.jointLengths[k];
            }
            total += cur.jointLengths[k];
            last = cur;
            prev = cur;
            cur = cur.joints[k];
        }
        if (cur == null || cur.type == 8) {
            return;
        }
        int end = cur.jointTo(prev) / 2;
        if (last == this) {
            last = cur;
        }
        int mx = fx + (w << 9), my = fy;
        int ax = first.slotX(first == cur ? end : 0) << PeteyAndJaydee.FP_SHIFT;
        int ay = first.slotY(first == cur ? end : 0) << PeteyAndJaydee.FP_SHIFT;
        int dA = PeteyAndJaydee.pointDistance(mx, my, ax, ay);
        int dE = PeteyAndJaydee.pointDistance(cur.slotX(end) << PeteyAndJaydee.FP_SHIFT, cur.slotY(end) << PeteyAndJaydee.FP_SHIFT,
                last.slotX(0) << PeteyAndJaydee.FP_SHIFT, last.slotY(0) << PeteyAndJaydee.FP_SHIFT);
        int excess = dA + dE - (total - between);
        // A slack rope does nothing, and dA 0 also keeps the division below from dividing by zero.
        if (excess <= 0 || dA == 0) {
            return;
        }
        if (cur.type == 3 && cur.pull(end, last == cur ? this : last)) {
            return;
        }
        int share = support != null ? 0 : excess;
        if (cur.type == 11 || cur.type == 12) {
            // a resting weight holds one that is not heavier, and is lifted by one that is
            boolean held = support != null && (mass(this) >= mass(cur) || cur.support != null);
            // e.g. a free weight of mass 1 against a free heavy one of mass 3 takes 3/4 of the
            // excess.
            share = held ? 0 : cur.support != null && mass(cur) >= mass(this) ? excess : excess * mass(cur) / (mass(this) + mass(cur));
        }
        if (share > 0) {
            support = null;
        }
        // The products are taken in long, since fixed point coordinates times share can pass the
        // int range.
        int dx = (int) ((long) (ax - mx) * share / dA);
        int dy = (int) ((long) (ay - my) * share / dA);
        fx += dx;
        fy += dy;
        // The correction also goes into the velocity, so the pull carries on into the next steps.
        vx += dx;
        vy += dy;
        x = fx >> PeteyAndJaydee.FP_SHIFT;
        y = fy >> PeteyAndJaydee.FP_SHIFT;
    }

    private static int mass(Board b) {
        return b.type == 12 ? 3 : 1;
    }

    /**
     * A rope pulls on an end of the see-saw; it turns over when the pull goes against the end's
     * side.
     */
    private boolean pull(int slot, Board towards) {
        boolean down = (slot == 1) == (facing > 0);
        if ((towards.getCenterY() > slotY(slot)) != down) {
            tip();
            return true;
        }
        return false;
    }

    private int jointTo(Board b) {
        for (int i = 0; i < joints.length; i++) {
            if (joints[i] == b) {
                return i;
            }
        }
        // A board that is not joined gives 0, like joint 0.
        return 0;
    }

    /**
     * Top of the solid surface at world x, or -1 where the piece holds nothing up. Shelves with a
     * positive tilt and the see-saw facing right go down to the right.
     */
    private int surfaceAt(int px) {
        if (px < x || px > x + w) {
            return -1;
        }
        if (type == 10 || type == 3) {
            int t = type == 10 ? style : facing;
            // e.g. a shelf at x 0, 48 wide and 16 high with style 1 has its top at y + 6 at px 24.
            // The last 4 pixels of h are the plank's thickness, which bottom adds back.
            return y + (h - 4) * (t >= 0 ? px - x : x + w - px) / w;
        }
        return hasFlag(3) ? y : -1;
    }

    private int slotX(int slot) {
        return type == 3 ? (slot == 0 ? x : x + w) : x + w / 2;
    }

    private int slotY(int slot) {
        return type == 3 ? surfaceAt(slotX(slot)) : type == 11 || type == 12 ? y : y + h / 2;
    }

    public void draw(Graphics g) {
        if (type != 31 || (GameScreen.getState() & 1024) != 0) {
            sprite.render(g);
        }
        if (child != null) {
            child.draw(g);
        }
    }

    /**
     * Applies the camera, the facing and the frame of the current state to the sprite.
     */
    public void refresh() {
        // Petey shows 6 in state 6, 1 while kicking, 3 while falling in the simulation, and 0
        // otherwise.
        int f = type == 0 ? (state == 6 ? 6 : state == 2 ? 1 : support == null && (GameScreen.getState() & 128) != 0 ? 3 : 0)
                : type == 3 ? (facing > 0 ? 1 : 0) : state != 0 || timer > 0 ? 1 : 0;
        // Facing left needs an animation with id 4 in the sprite; otherwise setTransform keeps the
        // old transform.
        sprite.setTransform(facing < 0 ? 4 : 0);
        sprite.setFrameOrder(new int[] {animation >= 0 ? animation : sprite.getTotalFrames() == 1 ? 0 : f});
        // World minus camera gives screen coordinates; the anchor is the sprite's middle, so the
        // centre is passed.
        sprite.setPosition(getCenterX() - offsetX, getCenterY() - offsetY);
    }

    /**
     * Keeps a grabbed piece inside the level.
     */
    public void settle() {
        if (moving) {
            moveTo(Math.max(0, Math.min(GameLevel.getLevelWidth() - w, x)), Math.max(0, Math.min(GameLevel.getLevelHeight() - h, y)));
        }
    }

    public void snapToGrid() {
        // Rounds to the nearest multiple of 8, e.g. 11 gives 8 and 13 gives 16.
        moveTo((x + 4) / 8 * 8, (y + 4) / 8 * 8);
    }

    public void flip() {
        facing = -facing;
    }

    public void rotate(boolean clockwise) {
        style = Math.max(-2, Math.min(2, style + (clockwise ? 1 : -1)));
        measure();
    }

    public void resize() {
        // Cycles 1, 2, 3, 4, then back to 1.
        size = size % 4 + 1;
        measure();
    }

    public boolean supportsAction(int action) {
        for (int i = 0; i < slotTypesByItem[type].length; i++) {
            if (slotTypesByItem[type][i] == action) {
                return true;
            }
        }
        return false;
    }

    public boolean hasFlag(int bit) {
        return (FLAGS[type] >> bit & 1) != 0;
    }

    public boolean overlapsX(Board o) {
        return x < o.x + o.w && o.x < x + w;
    }

    public boolean overlapsY(Board o) {
        // Tops and bottoms are compared only over the shared x range, so sloped pieces use their
        // real height there.
        int a = Math.max(x, o.x), b = Math.min(x + w, o.x + o.w);
        return top(a, b) < o.bottom(a, b) && o.top(a, b) < bottom(a, b);
    }

    private int top(int a, int b) {
        return type == 10 || type == 3 ? Math.min(surfaceAt(a), surfaceAt(b)) : y;
    }

    private int bottom(int a, int b) {
        return type == 10 || type == 3 ? Math.max(surfaceAt(a), surfaceAt(b)) + 4 : y + h;
    }

    /**
     * Point where the segment crosses an edge of the box, or x -1 where it does not.
     */
    public int[] intersect(int[] sx, int[] sy, int[] bx, int[] by) {
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            long d = (long) (sx[1] - sx[0]) * (by[j] - by[i]) - (long) (sy[1] - sy[0]) * (bx[j] - bx[i]);
            long t = (long) (bx[i] - sx[0]) * (by[j] - by[i]) - (long) (by[i] - sy[0]) * (bx[j] - bx[i]);
            long u = (long) (bx[i] - sx[0]) * (sy[1] - sy[0]) - (long) (by[i] - sy[0]) * (sx[1] - sx[0]);
            if (d < 0) {
                d = -d;
                t = -t;
                u = -u;
            }
            // t/d is the fraction along the segment. Edges run between consecutive corners, and
            // the first edge hit in corner order is returned, not the nearest. Parallel edges give
            // d 0 and are skipped.
            if (d != 0 && t >= 0 && t <= d && u >= 0 && u <= d) {
                return new int[] {(int) (sx[0] + (sx[1] - sx[0]) * t / d), (int) (sy[0] + (sy[1] - sy[0]) * t / d)};
            }
        }
        return new int[] {-1, -1};
    }

    public int getConnectorCount() {
        return type == 16 || type == 18 ? 1 : 0;
    }

    /**
     * The flame burns up to a tile above itself; the blades cut a little above and below.
     */
    public int[] getConnectorBounds(int i) {
        return type == 16 ? new int[] {x - 4, y - 24, x + w + 4, y + h} : new int[] {x - 2, y - 8, x + w + 2, y + h + 8};
    }

    public Board getConnectedPiece(Board neighbour, boolean left) {
        while (neighbour != null && neighbour.type == 13) {
            neighbour = neighbour.joints[left ? 0 : 1];
        }
        return neighbour;
    }

    public void connectLeft(Board other, int j) {
        links[j % links.length] = other;
    }

    public void connectRight(Board other, int j) {
        other.links[j % links.length] = this;
    }

    public void setCountdown(int ticks) {
        countdown = ticks;
        GameScreen.setState(GameScreen.getState() | 512);
    }

    public void setState(int s) {
        state = s;
    }

    public void setAnimation(int frame) {
        animation = frame;
    }

    public void setOffset(int camX, int camY) {
        offsetX = camX;
        offsetY = camY;
    }

    public void setHeldPiece(Board piece, int slot) {
        piece.holder = this;
        piece.holderSlot = slot;
        piece.moveTo(slotX(slot) - piece.w / 2, slotY(slot) - piece.h / 2);
        piece.refresh();
    }

    public void setSlotPiece(Board piece, int slot) {
        slotPieces[slot] = piece;
    }

    public Board getSlotPiece(int slot) {
        return slotPieces[slot];
    }

    public void attachTo(Board board, int joint) {
        joints[joint] = board;
        lastJoint = joint;
    }

    public Board getSlotWire(int joint) {
        return joints[joint];
    }

    public void setJointLength(int length) {
        jointLengths[lastJoint] = length;
    }

    /**
     * A rope does not stretch: the limit caps its length.
     */
    public void setJointLimit(int limit) {
        jointLengths[lastJoint] = Math.min(jointLengths[lastJoint], limit);
    }

    public int getSlotCount() {
        return slotPieces.length;
    }

    public int getSlotX(int i) {
        // Screen coordinates. The index wraps over the slots, and a piece without slots divides by
        // zero here.
        return slotX(i % slotPieces.length) - offsetX;
    }

    public int getSlotY(int i) {
        return slotY(i % slotPieces.length) - offsetY;
    }

    /**
     * All poses share one slot pair; the slots follow the piece's geometry.
     */
    public int getPinBase() {
        return 0;
    }

    public void setMoving(boolean b) {
        moving = b;
    }

    public void setAttached(boolean b) {
        attached = b;
    }

    public void setFixed(boolean b) {
        fixed = b;
    }

    public boolean isMoving() {
        return moving;
    }

    public boolean isAttached() {
        return attached;
    }

    public boolean isGrabbable() {
        return moving;
    }

    public AnimatedSprite getSprite() {
        return sprite;
    }

    public int getType() {
        return type;
    }

    public int getStyle() {
        return style;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return w;
    }

    public int getHeight() {
        return h;
    }

    public int getCenterX() {
        return x + w / 2;
    }

    public int getCenterY() {
        return y + h / 2;
    }
}
