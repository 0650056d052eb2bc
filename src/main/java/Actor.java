/*
 * Holds one scripted game object: position in fixed point (draw shifts by 10 to get pixels),
 * collision half extents, hit points, flags and sprite frames. A small bytecode drives it, loaded
 * once into static tables by loadScripts. init seeds the state and calls setAction, which picks a
 * script (given, or the type's default from entryParams) and starts it through startScript and
 * runScript. runScript executes one chain of ops and then refuses to run again until draw clears
 * the executing flag, so each draw call re-arms one script step. Ops move the actor, set frames
 * and flags, and call back into GameLevel through handleCue and onSpriteEvent.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int spawnEvent;
    /**
     * Either 4 or 6 once op 17 sets it; heading - 5 turns it into a -1 or +1 horizontal sign, and
     * draw uses framePrimary only for 4.
     */
    public byte heading;
    /**
     * Fixed point with 10 fractional bits: draw shifts right by 10 for pixels, and ops 8, 9, 13
     * and 14 shift their arguments left by 10.
     */
    public int posY;
    public int posX;
    public int speed;
    public int angle;
    /**
     * Half extents in the same fixed point, set by ops 22 and 23; the box spans position plus or
     * minus half on each axis.
     */
    public int halfWidth;
    public int halfHeight;
    /**
     * Added to the base frame in draw; ops 19, 20 and 21 set, cycle or advance it.
     */
    public byte frameOffset;
    public int followUpEvent;
    public int type;
    /**
     * Base sprite frames per type, chosen in setAction; framePrimary is drawn when heading is 4,
     * frameSecondary otherwise.
     */
    private int framePrimary;
    private int frameSecondary;
    public byte hitPoints;
    public byte points;
    public byte damage;
    /**
     * Bit 0x4 hides the actor in draw; ops 26 to 29 set or clear one bit each, and op 30 replaces
     * the whole byte.
     */
    public byte flags;
    /**
     * Script position of the op-2 marker, -1 when no loop is active; loopCount holds the passes
     * that remain.
     */
    private int loopStart;
    private int loopCount;
    public int tag;
    public int spawnInterval;
    public int nextScript;
    public GameLevel game;
    public int scriptIndex;
    public int scriptPos;
    /**
     * Set once runScript has run a step; only draw and init clear it, which limits each actor to
     * one script step per draw.
     */
    public boolean executing = false;
    /**
     * posX captured at the start of a script step, -1 between steps.
     */
    public int startX;
    // Ticks counted by GameLevel for a flag-8 actor, wrapping at spawnInterval.
    public int elapsed;
    /**
     * Table sizes read by loadScripts: entries are indexed by actor type, blocks by script index,
     * and ops by scriptStart plus position.
     */
    public static short entryCount;
    public static short blockCount;
    public static short opcodeCount;
    private static byte[] entryFlags;
    private static byte[] entryParams;
    private static short[] entryIndex;
    /**
     * Per script: offset of its first op, the script to chain to when it ends, and its op count (a
     * signed byte, so at most 127).
     */
    private static short[] scriptStart;
    private static byte[] scriptDefault;
    private static byte[] scriptLength;
    /**
     * Parallel arrays where opcodes[i] and opArgs[i] form one op; a negative opcode means the next
     * op runs in the same step.
     */
    private static byte[] opcodes;
    private static byte[] opArgs;

    /**
     * Starts with type -1, the same value clearAction writes.
     */
    public Actor(GameLevel g) {
        this.game = g;
        this.type = -1;
    }

    /**
     * Resets the frame offset, flags and damage, then runs the first frame of the action's script.
     * A negative script uses the type's default script from entryParams.
     */
    public final void setAction(int type, int script) {
        this.type = type;
        frameOffset = 0;
        flags = 0;
        damage = 0;
        // The script starts before the frame bases are set, and its first step may already change
        // frameOffset. If executing is already set, only the script position is reset, and its ops
        // wait for the next step.
        startScript(script >= 0 ? script : entryParams[type]);
        // Cleared so that type 2 and types without a case draw from base frame 0 when heading is
        // 4; in those cases frameSecondary keeps its earlier value.
        framePrimary = 0;
        switch (type) {
            case 1:
                framePrimary = 3;
                frameSecondary = 3;
                return;
            case 2:
                // Type 2 only flags the level as complete; framePrimary stays 0.
                game.levelComplete = true;
                break;
            case 3:
                framePrimary = 63;
                frameSecondary = 63;
                return;
            case 4:
                framePrimary = 61;
                frameSecondary = 41;
                return;
            case 5:
                framePrimary = 60;
                frameSecondary = 40;
                return;
            case 6:
                framePrimary = 62;
                frameSecondary = 42;
                return;
            case 7:
                framePrimary = 56;
                frameSecondary = 56;
                return;
            case 8:
                framePrimary = 68;
                frameSecondary = 68;
                return;
            case 9:
                framePrimary = 58;
                frameSecondary = 38;
                return;
            case 10:
                framePrimary = 43;
                frameSecondary = 43;
                return;
            case 11:
                framePrimary = 53;
                frameSecondary = 53;
                return;
            case 12:
                framePrimary = 21;
                frameSecondary = 35;
                return;
            case 13:
                framePrimary = 22;
                frameSecondary = 22;
                return;
            case 14:
                framePrimary = 28;
                frameSecondary = 36;
                return;
            case 15:
                framePrimary = 29;
                frameSecondary = 37;
                return;
            case 16:
                framePrimary = 30;
                frameSecondary = 30;
                return;
            case 17:
                framePrimary = 0;
                frameSecondary = 0;
                return;
            case 18:
                framePrimary = 69;
                frameSecondary = 69;
                return;
            case 19:
                framePrimary = 3;
                frameSecondary = 3;
                return;
            case 20:
                framePrimary = 7;
                frameSecondary = 7;
                return;
            case 21:
                framePrimary = 16;
                frameSecondary = 32;
                return;
            case 22:
                framePrimary = 19;
                frameSecondary = 19;
                return;
            default:
                break;
        }
    }

    /**
     * Resets per-spawn state before setAction, so the first script step sees the new position,
     * angle and speed, hit points of 1, no points, no follow-up event, no loop and no queued
     * script; clearing executing lets that step run at once.
     */
    public final void init(int type, int event, int script, int x, int y, int dir, int ang, int spd) {
        spawnEvent = event;
        hitPoints = 1;
        followUpEvent = -1;
        points = 0;
        posX = x;
        posY = y;
        heading = (byte) dir;
        angle = AngleTable.normalize(ang);
        speed = spd;
        executing = false;
        startX = -1;
        loopStart = -1;
        loopCount = 0;
        nextScript = -1;
        setAction(type, script);
    }

    public final void clearAction() {
        type = -1;
    }

    /**
     * Clearing executing lets runScript run one more step, even when flag 0x4 skips drawing. The
     * sprite is centred (anchor 3) at posX >> 10 and 68 pixels below posY >> 10.
     */
    public final void draw(Graphics g) {
        executing = false;
        if ((flags & 0x4) != 0) {
            return;
        }
        game.spriteSheet.setFrame((heading == 4 ? framePrimary : frameSecondary) + frameOffset);
        g.drawImage(game.spriteSheet.currentImage, posX >> 10, (posY >> 10) + 68, 3);
    }

    /**
     * Restarting a script also cancels any pending loop and next script.
     */
    public final void startScript(int index) {
        scriptIndex = index;
        scriptPos = 0;
        loopStart = -1;
        nextScript = -1;
        loopCount = 0;
        // Runs the first step at once unless executing is already set.
        runScript();
    }

    // Executes script ops of the current frame; a negative opcode chains on to the next op.
    public final void runScript() {
        // Allows one step per draw and stops nested runs started from inside this step.
        if (executing) {
            return;
        }
        // When the script ends, it restarts with nextScript if one is set, otherwise with the
        // script's default follow-up.
        if (scriptPos >= scriptLength[scriptIndex]) {
            // The follow-up script runs its first step straight away, because executing is still
            // false at this point.
            startScript(nextScript < 0 ? scriptDefault[scriptIndex] : nextScript);
            return;
        }
        executing = true;
        int ptr = scriptStart[scriptIndex];
        // startX keeps the position from before this step's moves; it goes back to -1 after the
        // step.
        if (startX < 0) {
            startX = posX;
        }
        // execute becomes false when handleCue (op 4) returns false, and the following ops are
        // skipped until an op 5 turns it back on. radius lives only for this step, so op 12 needs
        // op 6 earlier in the same chain.
        boolean execute = true;
        int radius = 0;
        int op;
        do {
            // Ops are chosen by absolute value, and the sign only marks continuation; the step
            // ends after the first non-negative opcode, which still runs.
            op = opcodes[ptr + scriptPos];
            byte arg = opArgs[ptr + scriptPos];
            if (execute) {
                switch (Math.abs(op)) {
                    case 2:
                        // Op 2 records its own position and a pass count; op 3 decrements it and,
                        // while passes remain, jumps back to that position, and scriptPos++ below
                        // resumes just after op 2. With arg 3 the ops between them run three
                        // times.
                        loopStart = scriptPos;
                        loopCount = arg;
                        break;
                    case 3:
                        loopCount--;
                        if (loopCount > 0) {
                            scriptPos = loopStart;
                        }
                        break;
                    case 4:
                        execute = game.handleCue(this, arg);
                        break;
                    case 6:
                        radius = arg;
                        break;
                    case 8:
                        // heading - 5 is -1 for 4 and +1 for 6, so the actor moves arg pixels left
                        // or right; arg 2 with heading 6 adds 2048.
                        posX += (arg << 10) * (heading - 5);
                        break;
                    case 9:
                        posY += arg << 10;
                        break;
                    case 10:
                        posX += AngleTable.cosOf(angle) * speed;
                        posY += AngleTable.sinOf(angle) * speed;
                        break;
                    case 11:
                        posX += (arg << 10) * (heading - 5);
                        break;
                    case 12:
                        angle = AngleTable.normalize(angle + arg);
                        // Places the actor on a circle of the radius set by op 6 around fixed
                        // point (90112, 65536), which is pixel (88, 64).
                        posX = (radius * AngleTable.cosOf(angle)) + 90112;
                        posY = (radius * AngleTable.sinOf(angle)) + 65536;
                        break;
                    case 13:
                        posX = arg << 10;
                        break;
                    case 14:
                        posY = arg << 10;
                        break;
                    case 15:
                        // Sets the angle from the argument in units of 3.
                        angle = arg * 3;
                        break;
                    case 16:
                        speed = arg;
                        break;
                    case 17:
                        // Arguments 4 and 6 set the heading directly; any other value flips
                        // between 4 and 6 through 10 - heading.
                        switch (arg) {
                            case 4:
                            case 6:
                                heading = arg;
                                break;
                            default:
                                heading = (byte) (10 - heading);
                                break;
                        }
                        break;
                    case 19:
                        frameOffset = arg;
                        break;
                    case 20:
                        // The argument packs two bounds: its upper four bits give low and its
                        // lower four give high. An offset outside [low, high] jumps to low;
                        // inside, it advances and wraps. For arg 0x25 (low 2, high 5), offset 5
                        // becomes wrapIncrement(3, 4, true) + 2 = 2, and offset 3 becomes 4.
                        int low = arg >> 4;
                        int high = arg & 0xf;
                        if (!inRange(frameOffset, low, high)) {
                            frameOffset = (byte) low;
                        } else {
                            frameOffset = (byte) (SceneManager.wrapIncrement(frameOffset - low, high - low + 1, true) + low);
                        }
                        break;
                    case 21:
                        frameOffset += arg;
                        break;
                    case 22:
                        halfWidth = arg << 10;
                        break;
                    case 23:
                        halfHeight = arg << 10;
                        break;
                    case 24:
                        hitPoints = arg;
                        break;
                    case 25:
                        points = arg;
                        break;
                    case 26:
                        // Ops 26 to 29 share one pattern: set the bit, then subtract it again when
                        // arg is 0, so arg 0 clears the bit and any other value sets it.
                        flags = (byte) (flags | 0x4);
                        if (arg == 0) {
                            flags -= 4;
                        }
                        break;
                    case 27:
                        flags = (byte) (flags | 0x2);
                        if (arg == 0) {
                            flags -= 2;
                        }
                        break;
                    case 28:
                        flags = (byte) (flags | 0x1);
                        if (arg == 0) {
                            flags--;
                        }
                        break;
                    case 29:
                        flags = (byte) (flags | 0x8);
                        if (arg == 0) {
                            flags -= 8;
                        }
                        break;
                    case 30:
                        flags = (byte) arg;
                        break;
                    case 31:
                        type = -type;
                        break;
                    case 33:
                        // The interval shrinks by one for each world after the first and is
                        // clamped at 1: arg 5 in world 3 gives 3, and arg 2 in world 4 gives 1.
                        spawnInterval = arg;
                        spawnInterval -= game.world - 1;
                        if (spawnInterval <= 0) {
                            spawnInterval = 1;
                        }
                        break;
                    case 35:
                        damage = arg;
                        break;
                    case 37:
                        game.onSpriteEvent(this, arg);
                        break;
                    default:
                        break;
                }
            } else if (Math.abs(op) == 5) {
                execute = true;
            }
            scriptPos++;
        } while (op < 0);
        startX = -1;
    }

    /**
     * Reads, in order: three signed counts; entryCount records of flag byte, default-script byte
     * and index short; blockCount records of start short, follow-up byte and length byte; then all
     * opcode bytes followed by all argument bytes. Any exception ends loading without notice,
     * leaving the arrays not yet filled zeroed.
     */
    public static void loadScripts(DataInputStream in) {
        try {
            entryCount = in.readShort();
            blockCount = in.readShort();
            opcodeCount = in.readShort();
            entryFlags = new byte[entryCount];
            entryParams = new byte[entryCount];
            entryIndex = new short[entryCount];
            scriptStart = new short[blockCount];
            scriptDefault = new byte[blockCount];
            scriptLength = new byte[blockCount];
            opcodes = new byte[opcodeCount];
            opArgs = new byte[opcodeCount];
            for (int i = 0; i < entryCount; i++) {
                entryFlags[i] = in.readByte();
                entryParams[i] = in.readByte();
                entryIndex[i] = in.readShort();
            }
            for (int i = 0; i < blockCount; i++) {
                scriptStart[i] = in.readShort();
                scriptDefault[i] = in.readByte();
                scriptLength[i] = in.readByte();
            }
            in.readFully(opcodes);
            in.readFully(opArgs);
        } catch (Exception e) {
        }
    }

    /**
     * Inclusive point-in-rectangle test with (rx, ry) as the top-left corner and rw, rh as
     * extents; points on an edge count as inside.
     */
    public static boolean overlaps(int x, int y, int rx, int ry, int rw, int rh) {
        if (x < rx) {
            return false;
        }
        if (y < ry) {
            return false;
        }
        if (x > rx + rw) {
            return false;
        }
        if (y > ry + rh) {
            return false;
        }
        return true;
    }

    /**
     * Inclusive at both ends.
     */
    private static boolean inRange(int value, int min, int max) {
        if (value < min) {
            return false;
        }
        if (value > max) {
            return false;
        }
        return true;
    }

    /**
     * Box test on centres and half extents; boxes that only touch count as colliding. posX 0 with
     * halfWidth 1024 and o.posX 2048 with o.halfWidth 1024 meet at 1024 and collide.
     */
    public final boolean collidesWith(Actor o) {
        if (o.posX + o.halfWidth < posX - halfWidth) {
            return false;
        }
        if (o.posX - o.halfWidth > posX + halfWidth) {
            return false;
        }
        if (o.posY + o.halfHeight < posY - halfHeight) {
            return false;
        }
        if (o.posY - o.halfHeight > posY + halfHeight) {
            return false;
        }
        return true;
    }

    /**
     * The same test against a box given by its centre (x, y) and half extents w, h.
     */
    public final boolean overlapsBox(int x, int y, int w, int h) {
        if (x + w < posX - halfWidth) {
            return false;
        }
        if (x - w > posX + halfWidth) {
            return false;
        }
        if (y + h < posY - halfHeight) {
            return false;
        }
        if (y - h > posY + halfHeight) {
            return false;
        }
        return true;
    }

}
