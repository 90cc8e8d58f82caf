/*
 * Drives the camera and much of the screen drawing through static helpers that share state in
 * GameCanvas and World. Each frame updateCamera applies any shake, moves the camera by the current
 * mode (follow, snap, scripted glide, or follow-then-release), and rebuilds three view rectangles
 * that other code reads afterwards. render then blits a wrapping 32x32 tile cache, draws a
 * segmented bar under the hero, sprites, aim lines and the hero, all offset by the camera and a
 * 12-pixel top strip. Direction helpers turn a vector into 4, 8, 16 or 32-way indices by dot
 * products against direction tables, and sin and cos come from an interpolated table. The rest
 * draws the HUD, menus, result and loading screens and handles their keys.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Camera
{

    /**
     * Draws two rows of eight 2x2 segments under the hero, lit in proportion to stats[1] against a
     * maximum looked up from stats[0]; nothing is drawn while hero flag bit 23 (8388608) is set.
     * Example: maximum 100, current 50 gives (50<<4)/100 = 8 lit segments, so the first row is lit
     * and the second is black.
     */
    private static void drawZigzagLine(final Graphics g) {
        if (GameController.hasBits(World.hero.flags, 8388608)) {
            return;
        }
        GameCanvas.gc.setClip(0, 12, 176, 167);
        // Hero positions are 24.8 fixed point, so >> 8 gives world pixels; subtracting the camera
        // gives screen pixels, and +3 places the bar just below that point.
        int x = (World.hero.pos[0] >> 8) - GameCanvas.cameraX;
        int y = (World.hero.pos[1] >> 8) - GameCanvas.cameraY + 3;
        int i = 1;
        // colorCount first holds the maximum; the zero check below returns before the division
        // that turns it into a lit-segment count.
        int colorCount = SpriteLogic.lookupTable(World.hero.stats[0], 2);
        final int current = World.hero.stats[1];

        if (colorCount == 0) return;

        // number of lit segments out of 16
        colorCount = (current << 4) / colorCount;
        for (int row = 0; row < 2; ++row) {
            for (int j = 0; j < 8; ++j) {
                // initStars is read as (dx, dy) pairs; x and y accumulate them, so each segment is
                // placed relative to the one before, and i flips the sign on the second row.
                final int pair = j << 1;
                x += i * GameCanvas.initStars[pair];
                y += i * GameCanvas.initStars[pair + 1];

                int col1, col2;

                // The counter drops by one per segment across both rows, so once it reaches zero
                // every remaining segment is drawn black.
                if (colorCount <= 0) {
                    col1 = col2 = 0x000000;
                } else {
                    col1 = 0xffd4;
                    col2 = 0x06ba9c;
                }

                g.setColor(col1);
                g.fillRect(x, y, 2, 1);
                g.setColor(col2);
                g.fillRect(x, y + 1, 2, 1);
                --colorCount;
            }
            // second row runs back the other way
            x -= 4;
            // Moving down one pixel and left four before the second row starts.
            y++;
            i = -1;
        }
    }

    /**
     * Draws the play field in layer order: cached background, the hero's bar, sprites, any timer,
     * aim lines for the companion or secondary, then the hero on top. World coordinates are
     * shifted down by 12 so the camera's top row lands at screen y 12, below the top HUD strip.
     */
    public static void render() {
        if (World.cacheActive) {
            drawScrolledCache();
        }

        drawZigzagLine(GameCanvas.gc);
        // Clip covers screen rows 12 to 179, the play area between the HUD strips.
        GameCanvas.gc.setClip(0, 12, 176, 168);
        SpriteLogic.renderSprites(GameCanvas.gc, GameCanvas.cameraX - 0, GameCanvas.cameraY - 12);
        if (Sprite.lastOwner != null) {
            SpriteLogic.drawTimer(GameCanvas.gc);
        }
        if (World.hasCompanion) {
            // The companion recentres the camera on each render pass; its aim line is drawn only
            // in sequence 12 and only when no secondary is present, so the two lines never
            // overlap.
            World.hero.companion.centerCamera();
            if (World.hero.companion.sequence == 12 && !World.hasSecondary) {
                SpriteLogic.drawTrajectory(GameCanvas.gc, World.hero.pos[0], World.hero.pos[1], World.hero.companion.pos[0], World.hero.companion.pos[1], World.hero.dir);
            }
        }
        if (World.hasSecondary) {
            // The secondary gets the same treatment, with its aim line drawn in sequence 11.
            World.secondary.centerCamera();
            if (World.secondary.sequence == 11) {
                SpriteLogic.drawTrajectory(GameCanvas.gc, World.hero.pos[0], World.hero.pos[1], World.secondary.pos[0], World.secondary.pos[1], World.hero.dir);
            }
        }
        World.hero.paintOffset(GameCanvas.gc, GameCanvas.cameraX - 0, GameCanvas.cameraY - 12);
    }

    /**
     * A duration of -1 cancels the shake. Any other value saves the current camera into
     * shockBaseX and shockBaseY so endShock can put it back. Vibration only happens when sound
     * is on.
     */
    public static void startShock(final int duration) {
        // The base camera saved here is what updateShock offsets from each frame and what endShock
        // restores, so the camera must already be where the shake should centre.
        if (duration == -1) {
            endShock();
        } else {
            GameCanvas.shockActive = true;
            GameCanvas.shockFrame = 0;
            GameCanvas.shockDuration = duration;
            if (GameCanvas.soundOn) {
                // Display.vibrate takes milliseconds, so this is a 1.5-second buzz.
                Display.getDisplay(GloftGRAW2.instance).vibrate(1500);
            }
            GameCanvas.shockBaseX = GameCanvas.cameraX;
            GameCanvas.shockBaseY = GameCanvas.cameraY;
        }
        Logger.log("StartShockCamera");
    }

    /**
     * Clears the shake counters and restores the saved camera. vibrate(0) stops any running
     * vibration, and it runs whether or not sound is on.
     */
    public static void endShock() {
        GameCanvas.shockFrame = 0;
        GameCanvas.shockDuration = 0;
        GameCanvas.shockActive = false;
        GameCanvas.cameraX = GameCanvas.shockBaseX;
        GameCanvas.cameraY = GameCanvas.shockBaseY;
        Display.getDisplay(GloftGRAW2.instance).vibrate(0);
        Logger.log("EndShockCamera");
    }

    private static void updateShock() {
        if (!GameCanvas.shockActive) {
            return;
        }
        // shockFrame counts frames, and each frame advances the phase by 90 degrees. The vertical
        // offset therefore cycles 0, +peak, 0, -peak every four frames.
        final int sin = sin(90 * GameCanvas.shockFrame);
        final int amplitude = 5;
        // remaining falls from shockDuration to 0, so the vertical swing shrinks linearly. If the
        // table peak were 256, frame 1 of an 8-frame shock would give (7*5*256>>8)/8 = 4 pixels.
        final int remaining = GameCanvas.shockDuration - GameCanvas.shockFrame;
        // vertical swing fades out as the shock runs down
        final int dampedSin = (remaining * amplitude * sin >> 8) / GameCanvas.shockDuration;
        // Horizontal jitter is a fresh random offset of -2 to 2 pixels each frame, always measured
        // from the saved base rather than accumulating.
        GameCanvas.cameraX = GameCanvas.shockBaseX + GameCanvas.randRange(-2, 2);
        GameCanvas.cameraY = dampedSin + GameCanvas.shockBaseY + GameCanvas.randRange(0, 0);
        ++GameCanvas.shockFrame;
        // The shock runs for shockDuration + 1 frames, then restores the saved camera.
        if (GameCanvas.shockFrame > GameCanvas.shockDuration) {
            endShock();
        }
    }

    /**
     * Runs once per frame and is skipped entirely while hero.phase is 1, leaving the camera and
     * all three bound arrays at their last values. The arrays are allocated on first use, and
     * shake is applied before the mode moves the camera.
     */
    public static void updateCamera() {
        if (World.hero.phase == 1) {
            return;
        }
        if (GameCanvas.fixedBounds == null) {
            GameCanvas.fixedBounds = new int[4];
        }
        if (GameCanvas.wideBounds == null) {
            GameCanvas.wideBounds = new int[4];
        }
        if (GameCanvas.insetBounds == null) {
            GameCanvas.insetBounds = new int[4];
        }
        updateShock();
        // Mode 0 follows the hero, with the move flags depending on mounted and lockState. Mode 1
        // snaps the camera. Mode 2 plays a glide set up by glideTo. Mode 3 follows with all flags
        // set and falls back to mode 0 once close enough.
        switch (GameCanvas.cameraMode) {
            case 0: {
                GameController.followHero(false);
                GameController.moveCamera(!World.hero.mounted, !World.hero.mounted, World.hero.lockState == 0);
                break;
            }
            case 1: {
                GameController.snapCamera();
                GameController.moveCamera(false, false, false);
                break;
            }
            case 2: {
                stepGlide();
                break;
            }
            case 3: {
                GameController.followHero(true);
                GameController.moveCamera(true, true, false);
                // Close enough means within 1 pixel of the target on both axes; before that, mode
                // 3 stays in force frame after frame.
                if (Math.abs(GameCanvas.cameraTargetX - GameCanvas.cameraX) <= 1 && Math.abs(GameCanvas.cameraTargetY - GameCanvas.cameraY) <= 1) {
                    GameController.setMode(0);
                    break;
                }
                break;
            }
            default: {
                Logger.log("Unknown camer mode in UpdateCamera");
                break;
            }
        }
        // insetBounds is the 176x168 view in world pixels, shrunk by 10 pixels on each side.
        GameCanvas.insetBounds[0] = GameCanvas.cameraX + 10;
        GameCanvas.insetBounds[1] = GameCanvas.cameraY + 10;
        GameCanvas.insetBounds[2] = GameCanvas.cameraX + 176 - 10;
        GameCanvas.insetBounds[3] = GameCanvas.cameraY + 168 - 10;
        // fixedBounds is the view in 24.8 fixed point to match sprite positions; because + binds
        // tighter than <<, cameraX + 176 << 8 is (cameraX + 176) << 8. Example: cameraX 100 gives
        // 25600 and 70656.
        GameCanvas.fixedBounds[0] = GameCanvas.cameraX << 8;
        GameCanvas.fixedBounds[1] = GameCanvas.cameraY << 8;
        GameCanvas.fixedBounds[2] = GameCanvas.cameraX + 176 << 8;
        GameCanvas.fixedBounds[3] = GameCanvas.cameraY + 168 << 8;
        // wideBounds grows the view by hudOffset on every side in fixed point, and its bottom edge
        // uses the full 220-pixel screen height rather than 168.
        GameCanvas.wideBounds[0] = GameCanvas.cameraX - GameCanvas.hudOffset << 8;
        GameCanvas.wideBounds[1] = GameCanvas.cameraY - GameCanvas.hudOffset << 8;
        GameCanvas.wideBounds[2] = GameCanvas.cameraX + 176 + GameCanvas.hudOffset << 8;
        GameCanvas.wideBounds[3] = GameCanvas.cameraY + 220 + GameCanvas.hudOffset << 8;
    }

    /**
     * Sets up a glide that ends with (targetX, targetY) at the view centre, so half the view size
     * (88, 84) is subtracted. Positions run in 16.16 fixed point, and a duration of zero or less
     * leaves the current glide unchanged. Example: camera 0, targetX 188, duration 4 gives delta
     * 100 and step (100<<16)/4, so after four steps cameraX is 100.
     */
    public static void glideTo(final int targetX, final int targetY, final int duration) {
        if (duration > 0) {
            GameCanvas.glideDeltaX = targetX - GameCanvas.cameraX - 88;
            GameCanvas.glideDeltaY = targetY - GameCanvas.cameraY - 84;
            GameCanvas.glideStepsLeft = duration;
            // Dividing by 2 and shifting back left rounds the step toward zero to an even value.
            GameCanvas.glideStepX = (GameCanvas.glideDeltaX << 16) / GameCanvas.glideStepsLeft / 2 << 1;
            GameCanvas.glideStepY = (GameCanvas.glideDeltaY << 16) / GameCanvas.glideStepsLeft / 2 << 1;
            GameCanvas.glideX = GameCanvas.cameraX << 16;
            GameCanvas.glideY = GameCanvas.cameraY << 16;
        }
    }

    /**
     * Advances the glide while steps remain, then clamps the camera to the map. After the last
     * step it keeps reapplying the final position, so mode 2 holds still until the mode changes.
     */
    private static void stepGlide() {
        if (GameCanvas.glideStepsLeft > 0) {
            GameCanvas.glideX += GameCanvas.glideStepX;
            GameCanvas.glideY += GameCanvas.glideStepY;
            GameCanvas.glideStepsLeft--;
        }
        GameCanvas.cameraX = (short) (GameCanvas.glideX >> 16);
        GameCanvas.cameraY = (short) (GameCanvas.glideY >> 16);
        // Map sizes are in 16-pixel tiles, so the largest cameraX is mapWidth*16 - 176; mapWidth
        // 20 gives 144. The following max against 0 wins when the map is smaller than the view.
        GameCanvas.cameraX = (short) Math.min(GameCanvas.mapWidth * 16 - 176, GameCanvas.cameraX);
        GameCanvas.cameraX = (short) Math.max(GameCanvas.cameraX, 0);
        GameCanvas.cameraY = (short) Math.min(GameCanvas.mapHeight * 16 - 168, GameCanvas.cameraY);
        GameCanvas.cameraY = (short) Math.max(GameCanvas.cameraY, 0);
    }

    /**
     * Builds one bitmask per row of keyLayouts, with bit v set when v appears in that row; only
     * values 0 to 21 are checked, so others are ignored and duplicates set the same bit. Example:
     * row {3, 5} gives mask 40. keyLayouts is released afterwards, so this must run while it is
     * still set.
     */
    public static void buildLookupMasks() {
        GameCanvas.hudBuffer = new int[GameCanvas.keyLayouts.length];
        // each layout's listed values become bits in its mask
        for (int value = 0; value < 22; ++value) {
            for (int i = 0; i < GameCanvas.keyLayouts.length; ++i) {
                boolean listed = false;
                for (int j = 0; j < GameCanvas.keyLayouts[i].length; ++j) {
                    if (value == GameCanvas.keyLayouts[i][j]) {
                        listed = true;
                        break;
                    }
                }
                if (listed) {
                    GameCanvas.hudBuffer[i] |= 1 << value;
                }
            }
        }
        GameCanvas.keyLayouts = null;
    }

    /**
     * Writes n2 as four bytes starting at index n, least significant first, and returns the index
     * just past them so calls can chain. Example: 0x12345678 writes 78 56 34 12. The array needs
     * four bytes free from n.
     */
    static int writeIntLE(final byte[] array, int n, final int n2) {
        array[n++] = (byte) (n2 & 0xFF);
        array[n++] = (byte) (n2 >>> 8 & 0xFF);
        array[n++] = (byte) (n2 >>> 16 & 0xFF);
        array[n++] = (byte) (n2 >>> 24 & 0xFF);
        return n;
    }

    public static boolean isPathClear(final int startX, final int startY, final int endX, final int endY, final int mask) {
        return isPathClearTracked(startX, startY, endX, endY, mask, null);
    }

    /**
     * Walks from start to end in 20.12 fixed point in steps of at most 16 pixels per axis and
     * tests the tile flags at each sample. The start point itself is not tested, and the last
     * sample lands on the end point. Example: (0,0) to (40,8) gives max(2,0)+1 = 3 steps, sampling
     * near x 13, 26 and 40.
     */
    public static boolean isPathClearTracked(final int startX, final int startY, final int endX, final int endY, final int mask, final int[] hit) {
        if (hit != null) {
            // When hit is given, it receives the start point for a clear path, or the
            // first blocked pixel.
            hit[0] = startX;
            hit[1] = startY;
        }
        final int dx = endX - startX;
        final int dy = endY - startY;
        // A zero-length segment still takes one step, so it tests the start point.
        final int max = Math.max(Math.abs(dx) / 16, Math.abs(dy) / 16);
        final int steps = max + 1;
        final int stepX = (dx << 12) / steps;
        final int stepY = (dy << 12) / steps;
        int x = startX << 12;
        int y = startY << 12;
        int step = 0;
        while (step < steps) {
            x += stepX;
            y += stepY;
            if (GameController.hasTileFlagAtPixel(x >> 12, y >> 12, mask)) {
                if (hit != null) {
                    hit[0] = x >> 12;
                    hit[1] = y >> 12;
                }
                return false;
            }
            ++step;
        }
        return true;
    }

    /**
     * Adds two 2D pairs component by component; each component is read before it is written, so
     * sum may be the same array as either input.
     */
    public static final void addVectors(final int[] first, final int[] second, final int[] sum) {
        sum[0] = first[0] + second[0];
        sum[1] = first[1] + second[1];
    }

    /**
     * Refines the 8-way direction into a 32-way index. The 8-way result is doubled into the
     * 16-entry table; if the vector is within 254 of that axis, it returns the axis index doubled.
     * Otherwise the better neighbour on the 16 table either matches outright or yields the 32-way
     * index halfway back toward the axis. Example: 8-way 1 gives axis 2; if neighbour 3 wins with
     * dot 250, the result is (6+31)%32 = 5, between 4 and 6.
     */
    public static int getOrientation32Way(final int[] target, final int[] origin) {
        final int orientation8Way = getOrientation8Way(target, origin);
        final int[] differenceVector = GameController.differenceVector(target, origin);
        GameController.normalizeVector(differenceVector);
        final int axis16 = orientation8Way << 1;
        if (GameController.dotVector(GameCanvas.dirTable16[axis16], differenceVector) >= 254) {
            return axis16 << 1;
        }
        // Adding 15 before the modulo wraps index 0 to 15 without a negative remainder.
        final int prev = (axis16 + 15) % 16;
        final int next = (axis16 + 1) % 16;
        final int dotPrev = GameController.dotVector(GameCanvas.dirTable16[prev], differenceVector);
        final int dotNext = GameController.dotVector(GameCanvas.dirTable16[next], differenceVector);
        int bestDot;
        int best;
        if (dotPrev > dotNext) {
            bestDot = dotPrev;
            best = prev;
        } else if (dotPrev < dotNext) {
            bestDot = dotNext;
            best = next;
        } else {
            // When both neighbours score the same, the axis itself is kept.
            return axis16 << 1;
        }
        if (bestDot >= 254) {
            return best << 1;
        }
        if (best == prev) {
            return ((best << 1) + 1) % 32;
        }
        return ((best << 1) + 31) % 32;
    }

    /**
     * Like the 32-way version but stops at the 16-entry table: it keeps the doubled 8-way axis
     * when the dot product reaches 251, otherwise it takes the better-scoring neighbour, and a tie
     * keeps the axis.
     */
    public static int getOrientation16Way(final int[] target, final int[] origin) {
        final int dir8 = getOrientation8Way(target, origin);
        final int[] differenceVector = GameController.differenceVector(target, origin);
        GameController.normalizeVector(differenceVector);
        int dir16 = dir8 << 1;
        if (GameController.dotVector(GameCanvas.dirTable16[dir16], differenceVector) >= 251) {
            return dir16;
        }
        final int prev = (dir16 + 15) % 16;
        final int next = (dir16 + 1) % 16;
        final int dotPrev = GameController.dotVector(GameCanvas.dirTable16[prev], differenceVector);
        final int dotNext = GameController.dotVector(GameCanvas.dirTable16[next], differenceVector);
        if (dotPrev > dotNext) {
            dir16 = prev;
        } else if (dotPrev < dotNext) {
            dir16 = next;
        }
        return dir16;
    }

    /**
     * With the shared zero origin, target itself is treated as the direction vector.
     */
    public static final int getOrientation8WayDefault(final int[] target) {
        return getOrientation8Way(target, GameCanvas.zeroPair);
    }

    /**
     * Tests the normalised vector against the four cardinal entries 2, 4, 6 and 0 and returns the
     * first whose dot exceeds 237. Failing that, it picks a diagonal from the signs of the dots
     * with entries 2 and 4, landing between the two cardinals the vector leans toward: 3 between 2
     * and 4, 1 between 0 and 2, 5 between 4 and 6, 7 between 6 and 0.
     */
    public static int getOrientation8Way(final int[] target, final int[] origin) {
        final int[] differenceVector = GameController.differenceVector(target, origin);
        GameController.normalizeVector(differenceVector);
        final int dotVector = GameController.dotVector(GameCanvas.dirTable8[2], differenceVector);
        final int dotVector2 = GameController.dotVector(GameCanvas.dirTable8[4], differenceVector);
        final int dotVector3 = GameController.dotVector(GameCanvas.dirTable8[6], differenceVector);
        final int dotVector4 = GameController.dotVector(GameCanvas.dirTable8[0], differenceVector);
        if (dotVector > 237) {
            return 2;
        }
        if (dotVector2 > 237) {
            return 4;
        }
        if (dotVector3 > 237) {
            return 6;
        }
        if (dotVector4 > 237) {
            return 0;
        }
        if (dotVector > 0 && dotVector2 > 0) {
            return 3;
        }
        if (dotVector > 0 && dotVector2 < 0) {
            return 1;
        }
        if (dotVector < 0 && dotVector2 > 0) {
            return 5;
        }
        if (dotVector < 0 && dotVector2 < 0) {
            return 7;
        }
        // Reached only when a cardinal check failed and the dot with entry 2 or entry 4 is exactly
        // 0.
        Logger.log("error in getOrientation8Way");
        return 2;
    }

    /**
     * Returns the first of cardinals 2, 4, 6 and 0 whose dot exceeds 181, in that order, so a
     * vector passing two thresholds takes the earlier one. Otherwise it logs and defaults to 2.
     */
    public static int getOrientation4Way(final int[] target, final int[] origin) {
        final int[] differenceVector = GameController.differenceVector(target, origin);
        GameController.normalizeVector(differenceVector);
        final int dotVector = GameController.dotVector(GameCanvas.dirTable8[2], differenceVector);
        final int dotVector2 = GameController.dotVector(GameCanvas.dirTable8[4], differenceVector);
        final int dotVector3 = GameController.dotVector(GameCanvas.dirTable8[6], differenceVector);
        final int dotVector4 = GameController.dotVector(GameCanvas.dirTable8[0], differenceVector);
        if (dotVector > 181) {
            return 2;
        }
        if (dotVector2 > 181) {
            return 4;
        }
        if (dotVector3 > 181) {
            return 6;
        }
        if (dotVector4 > 181) {
            return 0;
        }
        Logger.log("error in getOrientation4Way");
        return 2;
    }

    public static boolean isWithinRangeArrays(final int[] array, final int[] array2, final int n) {
        return isWithinRange(array[0], array[1], array2[0], array2[1], n);
    }

    /**
     * Compares approxDistance of the coordinate differences against range with strict less-than,
     * so a distance equal to range counts as out of range.
     */
    public static boolean isWithinRange(final int n, final int n2, final int n3, final int n4, final int range) {
        final int approxDistance = GameController.approxDistance(n - n3, n2 - n4);
        return approxDistance < range;
    }

    /**
     * Takes whole degrees and folds them into 0 to 90 by symmetry before the table lookup; units
     * follow easeTable. Java's % keeps the sign of a negative angle, hence the +360. Examples:
     * sin(200) returns -table(20), and sin(-30) becomes 330 and returns -table(30).
     */
    public static int sin(int i) {
        if ((i %= 360) < 0) {
            i += 360;
        }
        if (i <= 90) {
            return lookupSinTable(i);
        }
        if (i <= 180) {
            return lookupSinTable(180 - i);
        }
        if (i <= 270) {
            return -lookupSinTable(i - 180);
        }
        return -lookupSinTable(360 - i);
    }

    // table holds one entry per 9 degrees; values in between are interpolated
    private static int lookupSinTable(final int n) {
        // 90 is special-cased because 90/9 = 10 would make the interpolation read easeTable[11].
        // Example for 20: index 2, remainder 2, giving t[2] + 2*(t[3]-t[2])/9 with integer
        // division.
        if (n == 90) {
            return GameCanvas.easeTable[10];
        }
        final int n2 = n / 9;
        final int n3 = n % 9;
        return GameCanvas.easeTable[n2] + n3 * (GameCanvas.easeTable[n2 + 1] - GameCanvas.easeTable[n2]) / 9;
    }

    /**
     * Uses cos(n) = sin(90 - n); sin wraps any negative result angle.
     */
    public static int cos(final int n) {
        return sin(90 - n);
    }

    /**
     * Appends (n2, n3, n4) to one of three slot arrays chosen by n: 0 uses slotA, 3 uses slotC,
     * and any other value uses slotB. Type 3 is dropped while tempUnit is set. Element 0 counts
     * entries, triples start at index 1, and a triple is free when its third value is -1, so n4
     * must not be -1. Ten triples are scanned, so the array needs at least 31 elements, and when
     * all are taken the entry is dropped.
     */
    public static void addEntry(final int n, final int n2, final int n3, final int n4) {
        int[] array;
        if (n == 0) {
            array = GameCanvas.slotA;
        } else if (n == 3) {
            if (GameCanvas.tempUnit != null) {
                return;
            }
            array = GameCanvas.slotC;
        } else {
            array = GameCanvas.slotB;
        }
        for (int i = 0; i < 30; i += 3) {
            if (array[i + 3] == -1) {
                array[i + 1] = n2;
                array[i + 2] = n3;
                array[i + 3] = n4;
                ++array[0];
                return;
            }
        }
    }

    /**
     * Draws the HUD with redraw-on-change. firstRun repaints the static frame: the black top and
     * bottom strips, the frame graphics, and a layout that differs when mounted. The gauge and the
     * two counters are redrawn only when their value changed, on the first run, or while the gauge
     * blinks. The level-5 dialog is drawn on top.
     */
    public static void drawHud(final Graphics graphics) {
        if (GameCanvas.firstRun) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 12);
            graphics.fillRect(0, 0, 176, 12);
            graphics.setClip(0, 180, 176, 40);
            graphics.fillRect(0, 180, 176, 40);
            GameController.drawActor(graphics, 14, 70, 0, 88, 213, 0, 0);
            graphics.setClip(0, 0, 176, 220);
            GameController.drawActor(graphics, 14, 69, 0, 88, 6, 0, 0);
            graphics.setColor(2384484);
            if (World.hero.mounted) {
                // debugFlag records that the mounted layout was drawn; once the hero is no longer
                // mounted, the check at the end sets firstRun so the unmounted frame is repainted.
                GameCanvas.debugFlag = true;
                GameCanvas.fillArea(graphics, 3, 195, 170, 20);
                GameCanvas.fillArea(graphics, 49, 216, 78, 4);
            } else {
                GameCanvas.fillArea(graphics, 58, 191, 62, 26);
            }
            GameCanvas.fillArea(graphics, 3, 5, 46, 6);
            GameCanvas.fillArea(graphics, 49, 2, 78, 9);
            GameCanvas.fillArea(graphics, 127, 5, 46, 6);
        }
        if (Sprite.player == null) {
            GameCanvas.killCount = 0;
        } else if (!World.hero.mounted) {
            // Health is capped at bonus so the gauge never exceeds its full 139-pixel width; the
            // mount's health is used while mounted.
            GameCanvas.killCount = (Sprite.player.health > GameCanvas.bonus) ? GameCanvas.bonus : Sprite.player.health;
        } else {
            GameCanvas.killCount = (World.hero.mount.health > GameCanvas.bonus) ? GameCanvas.bonus : World.hero.mount.health;
        }
        GameCanvas.demoFlag = false;
        // the gauge blinks when low
        if (Sprite.player != null && ((Sprite.player.health > GameCanvas.bonus) ? GameCanvas.bonus : Sprite.player.health) <= 200) {
            // At 200 or below, demoFlag toggles on a ten-step cycle of playFrames, forcing a redraw
            // even when the value is unchanged.
            if (GameCanvas.playFrames % 10 <= 4) {
                GameCanvas.demoFlag = false;
            } else {
                GameCanvas.demoFlag = true;
            }
        }
        // nextLevel holds the last drawn value, so an unchanged gauge is not repainted.
        if (GameCanvas.firstRun || GameCanvas.nextLevel != GameCanvas.killCount || GameCanvas.demoFlag) {
            GameCanvas.nextLevel = GameCanvas.killCount;
            graphics.setClip(0, 180, 176, 40);
            graphics.setColor(0);
            graphics.fillRect(31, 182, 141, 7);
            graphics.setColor(68, 200, 208);
            graphics.drawRect(31, 182, 141, 7);
            graphics.setColor(0);
            graphics.drawRect(32, 183, 139, 5);
            // Width and percent both scale by bonus. Example: bonus 1000 and value 500 give a
            // 69-pixel bar at 50 percent, which uses colour 1.
            drawGauge(graphics, 32, 184, 139 * GameCanvas.killCount / GameCanvas.bonus, 100 * GameCanvas.killCount / GameCanvas.bonus);
        }
        if (Sprite.player != null) {
            // Treats the player as a World so it can read counters[1] and stats[1] for the two
            // corner numbers.
            final int[] stats = ((World) Sprite.player).stats;
            GameCanvas.ticks3 = ((World) Sprite.player).counters[1];
            GameCanvas.ticks4 = stats[1];
        }
        GameCanvas.font.selectPalette(0);
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 220);
        // Each number's box is cleared to black before the new value is drawn, and only when the
        // value differs from the one last drawn.
        if (GameCanvas.firstRun || GameCanvas.ticks3 != GameCanvas.ticks1) {
            GameCanvas.ticks1 = GameCanvas.ticks3;
            graphics.fillRect(8, 202, 12, 8);
            GameCanvas.font.drawText(graphics, "" + GameCanvas.ticks3, 14, 210, 1);
        }
        if (GameCanvas.firstRun || GameCanvas.ticks4 != GameCanvas.ticks2) {
            GameCanvas.ticks2 = GameCanvas.ticks4;
            graphics.fillRect(158, 202, 12, 8);
            GameCanvas.font.drawText(graphics, "" + GameCanvas.ticks4, 163, 210, 1);
        }
        if (GameCanvas.level == 5 && Dialog.sprite.active) {
            GameCanvas.font.selectPalette(0);
            GameCanvas.font.drawText(graphics, GameCanvas.resetSounds[84], 20, 23, 1);
            Dialog.drawDialog(graphics);
        }
        // The frame is fully redrawn exactly once after dismounting; otherwise later frames draw
        // only changes.
        if (GameCanvas.debugFlag && !World.hero.mounted) {
            GameCanvas.debugFlag = false;
            GameCanvas.firstRun = true;
        } else {
            GameCanvas.firstRun = false;
        }
    }

    /**
     * Draws a 4-pixel-tall bar: rows 0 and 3 in colors[0], rows 1 and 2 in colors[1]. A width of 0
     * draws nothing.
     */
    static void drawGauge(final Graphics graphics, final int x, final int y, final int width, final int percent) {
        int[] colors = null;
        boolean visible = true;
        // Above 60 percent uses colour 0, above 40 percent colour 1, and otherwise colour 2 with a
        // flash driven by playFrames.
        if (percent > 60) {
            colors = GameCanvas.colorTable[0];
        } else if (percent > 40) {
            colors = GameCanvas.colorTable[1];
        } else {
            colors = GameCanvas.colorTable[2];
            // When flashing, the bar shows only on frames where playFrames % 6 is 4 or 5, so it is
            // visible two frames out of six.
            visible = (GameCanvas.playFrames % 6 > 3);
        }
        if (visible) {
            graphics.setColor(colors[0]);
            graphics.fillRect(x, y, width, 1);
            graphics.fillRect(x, y + 3, width, 1);
            graphics.setColor(colors[1]);
            graphics.fillRect(x, y + 1, width, 2);
        }
    }

    /**
     * Draws frame 49 or 50 for boss phase 0 or 1; nothing is drawn with no active boss or from
     * phase 2 on.
     */
    static void drawPowerupIcon(final Graphics g) {
        if (World.boss != null && World.boss.active) {
            if (World.boss.phase < 2) {
                GameController.drawActor(g, 14, 49 + World.boss.phase, 0, 88, 10, 0, 0);
            }
        }
    }

    /**
     * Draws the cutscene panel and its dialog sprites; outside a cutscene it does nothing. With
     * dialogState 0 only the first layout is drawn. Otherwise the second panel appears, its text
     * shows once 10 units have passed since stageStartTime, and the closing sprite moves to (165,
     * 51).
     */
    public static void drawSlotPanel(final Graphics g) {
        if (!GameCanvas.isCutscene) {
            return;
        }

        GameController.drawActor(g, 14, 11, 0, 6, 20, 0, 0);
        drawRelative(g, GameCanvas.dialogSprites[0], 6, 20);
        drawRelative(g, GameCanvas.dialogSprites[2], 6, 20);
        if (GameCanvas.dialogState == 0) {
            drawRelative(g, GameCanvas.dialogSprites[1], 53, 20);
            return;
        }

        GameController.drawActor(g, 14, 13, 0, 53, 20, 0, 0);
        if (GameCanvas.hasElapsed(GameCanvas.stageStartTime, 10)) {
            GameCanvas.font.setLineSpacing(4);
            GameCanvas.font.selectPalette(0);
            GameController.drawText(GameCanvas.font, g, 58, 30, 0);
        }
        drawRelative(g, GameCanvas.dialogSprites[1], 165, 51);
    }

    /**
     * Runs only in mode 3. alertLevel and Dialog.timer fall by one per call, stopping at zero, and
     * an open dialog closes once its timer drops below 50. When selectedTime runs out, the
     * selected sprite and its position are cleared.
     */
    public static void updateTimers() {
        if (GameCanvas.mode == 3) {
            GameCanvas.alertLevel = ((GameCanvas.alertLevel > 0) ? --GameCanvas.alertLevel : 0);
            Dialog.timer = ((Dialog.timer > 0) ? --Dialog.timer : 0);
            if (Dialog.open && Dialog.timer < 50) {
                Dialog.open = false;
            }
            if (--Sprite.selectedTime <= 0) {
                Sprite.selectedTime = 0;
                Sprite.selectedPos = null;
                Sprite.selected = null;
            }
        }
    }

    /**
     * Joins the logged inputs into a decimal string, leaving out the last entry, then matches it
     * against the levelNames codes. Example: inputs 1, 2, 3 and inputIndex 4 give "123". Most
     * codes toggle a setting and clear the buffer so they act once. Codes 0, 9, 10 and 11 keep the
     * buffer, so their drawing repeats on every call until new input replaces it.
     */
    protected static void handleDebugCommand(final Graphics graphics) {
        if (GameCanvas.inputLogged) {
            GameCanvas.nameBuffer = "";
            for (int i = 0; i < GameCanvas.inputIndex - 1; ++i) {
                GameCanvas.nameBuffer = GameCanvas.nameBuffer + Integer.toString(GameCanvas.inputLog[i]);
            }
            GameCanvas.inputIndex = 0;
            GameCanvas.inputLogged = false;
        }
        // Keeps the buffer so the frame-rate and memory overlay stays on every frame.
        if (GameCanvas.nameBuffer.equals(GameCanvas.levelNames[0])) {
            graphics.setClip(0, 0, 176, 168);
            drawFps(graphics);
            drawMemoryStats(graphics);
        } else if (GameCanvas.nameBuffer.equals(GameCanvas.levelNames[1])) {
            GameCanvas.noClip = !GameCanvas.noClip;
            GameCanvas.nameBuffer = "";
        } else if (GameCanvas.nameBuffer.equals(GameCanvas.levelNames[2])) {
            if (World.hero != null) {
                World.hero.debugMode = !World.hero.debugMode;
            }
            GameCanvas.nameBuffer = "";
        } else if (GameCanvas.nameBuffer.equals(GameCanvas.levelNames[3])) {
            GameCanvas.maxLevel = 5;
            GameCanvas.nameBuffer = "";
        } else if (GameCanvas.nameBuffer.equals(GameCanvas.levelNames[4])) {
            if (World.hero != null) {
                if (World.cacheActive) {
                    World.hero.stopIfBlocked();
                } else {
                    World.hero.stopWhenDone();
                }
            }
            GameCanvas.nameBuffer = "";
        } else if (GameCanvas.nameBuffer.equals(GameCanvas.levelNames[5])) {
            Sprite.enabled = !Sprite.enabled;
            GameCanvas.nameBuffer = "";
        } else if (GameCanvas.nameBuffer.equals(GameCanvas.levelNames[6])) {
            if (Sprite.player != null) {
                Sprite.player.onResize(2, 2);
            }
            GameCanvas.nameBuffer = "";
        } else if (GameCanvas.nameBuffer.equals(GameCanvas.levelNames[7])) {
            if (GameCanvas.mode == 3) {
                GameCanvas.setTargetLevel(5);
            }
            GameCanvas.nameBuffer = "";
        } else if (GameCanvas.nameBuffer.equals(GameCanvas.levelNames[8])) {
            GameCanvas.isDebugMode = !GameCanvas.isDebugMode;
            GameCanvas.nameBuffer = "";
        } else {
            if (GameCanvas.nameBuffer.equals(GameCanvas.levelNames[9])) {
                // Returns without clearing the buffer, so the message is shown again on each call.
                GameCanvas.showMessage("Sun Mei Lin", graphics);
                return;
            }
            if (GameCanvas.nameBuffer.equals(GameCanvas.levelNames[10])) {
                GameCanvas.showMessage("Zhou KaiFeng", graphics);
                return;
            }
            if (GameCanvas.nameBuffer.equals(GameCanvas.levelNames[11])) {
                GameCanvas.drawCredits(graphics);
            }
        }
    }

    /**
     * Estimates frames per second from the time since lastFrameTime; the +1 avoids dividing by
     * zero. Example: 50 ms gives 1000/51 = 19.
     */
    private static void drawFps(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 40);
        graphics.setColor(16711680);
        graphics.drawString("fps: " + 1000L / (System.currentTimeMillis() - GameCanvas.lastFrameTime + 1L) + "  CGame.s_progress:" + GameCanvas.transitionOffset, 10, 25, 0);
    }

    /**
     * Reports used, total and free heap in kilobytes, with used taken as total minus free.
     */
    private static void drawMemoryStats(final Graphics graphics) {
        final long n = Runtime.getRuntime().totalMemory() / 1024L;
        final long n2 = Runtime.getRuntime().freeMemory() / 1024L;
        graphics.drawString("U:" + (n - n2) + "  T:" + n + "  F:" + n2, 10, 10, 0);
    }

    /**
     * Subtracts the code of '0', so '7' (55) gives 7; characters other than digits give values
     * outside 0 to 9.
     */
    static int charToDigit(final int n) {
        return n - 48;
    }

    /**
     * Paints the sprite with the given offsets negated.
     */
    public static void drawRelative(final Graphics graphics, final Sprite sprite, final int n, final int n2) {
        sprite.paint(graphics, 0 - n, 0 - n2);
    }

    /**
     * Unloads the level and moves to the next chapter, wrapping from 5 back to 0, then targets
     * level 1.
     */
    private static void advanceCounter() {
        GameController.unloadLevel();
        ++GameCanvas.chapter;
        if (GameCanvas.chapter >= 6) {
            GameCanvas.chapter = 0;
        }
        GameCanvas.setTargetLevel(1);
    }

    /**
     * Loads the menu package and, on first use, parses entry 2 into titleSprite and builds
     * tmpUnit2 from it; titleSprite must exist before tmpUnit2 takes its frames. Keys and
     * overlayTimer are reset.
     */
    public static void initMenu() {
        GameCanvas.loadPackage("/mm", false);
        if (GameCanvas.titleSprite == null) {
            GameCanvas.titleSprite = new SpriteFont();
            GameCanvas.titleSprite.parseData(GameCanvas.readEntry(2, false), 0, 0);
        }
        if (GameCanvas.tmpUnit2 == null) {
            GameCanvas.tmpUnit2 = new Sprite();
            GameCanvas.tmpUnit2.setFrames(GameCanvas.titleSprite, 0);
        }
        GameCanvas.resetKeys();
        GameCanvas.overlayTimer = 0;
    }

    /**
     * Fills the screen black and draws the title text. While tmpUnit3 exists, its animation plays;
     * when drawFrame reports it finished, the animation and overlaySprite are released and hint
     * texts are set. After that the title sprite and menu list are drawn.
     */
    public static void drawLoadingScreen(final Graphics graphics) {
        ++GameCanvas.overlayTimer;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        GameCanvas.font.selectPalette(0);
        GameCanvas.font.drawText(graphics, GameCanvas.resetSounds[62], 50, 40, 20);
        if (GameCanvas.tmpUnit3 != null) {
            if (GameCanvas.tmpUnit3.drawFrame(graphics, 88, 110)) {
                GameCanvas.tmpUnit3 = null;
                GameCanvas.overlaySprite = null;
                GameCanvas.setHintTexts(45, -1);
            }
        } else {
            GameCanvas.tmpUnit2.drawFrame(graphics, 88, 95);
            drawTextBox(graphics);
        }
    }

    private static void drawTextBox(final Graphics graphics) {
        GameCanvas.drawMenuList(graphics, GameCanvas.scoreIcons, GameCanvas.scoreIcons.length, GameCanvas.selection, GameCanvas.hintX, GameCanvas.hintY, GameCanvas.hintWidth, GameCanvas.hintHeight);
    }

    /**
     * Ignores input while the intro animation plays. On the confirm key, option 0 restarts the
     * level, option 1 resets the game and stats, and option 2 unloads the level and targets state
     * 13. Each option first drops the menu sprites.
     */
    public static void updateMenuInput() {
        if (GameCanvas.tmpUnit3 != null) {
            return;
        }
        switch (MenuScreens.pollKey(GameCanvas.scoreIcons.length)) {
            case 49184: {
                GameCanvas.clearBoss();
                switch (GameCanvas.selection) {
                    case 0: {
                        GameCanvas.tmpUnit2 = null;
                        GameCanvas.tempSprite = null;
                        GameCanvas.titleSprite = null;
                        GameCanvas.drawCenter();
                        GameController.restartLevel();
                        ++GameCanvas.damageTaken;
                        break;
                    }
                    case 1: {
                        GameCanvas.tmpUnit2 = null;
                        GameCanvas.tempSprite = null;
                        GameCanvas.titleSprite = null;
                        GameCanvas.drawCenter();
                        GameController.resetGame();
                        ++GameCanvas.damageTaken;
                        GameCanvas.resetStats();
                        break;
                    }
                    case 2: {
                        GameCanvas.tmpUnit2 = null;
                        GameCanvas.tempSprite = null;
                        GameCanvas.titleSprite = null;
                        GameCanvas.drawCenter();
                        GameController.unloadLevel();
                        GameCanvas.transitionOffset = 0;
                        GameCanvas.selection = 0;
                        // The return chapter and menu base are recorded only when no state is
                        // pending.
                        if (GameCanvas.pendingState == 0) {
                            GameCanvas.nextMenuA = GameCanvas.chapter;
                            GameCanvas.nextMenuB = GameCanvas.menuBase;
                        }
                        // maxLevel only ever grows, to the highest chapter reached.
                        GameCanvas.maxLevel = ((GameCanvas.maxLevel >= GameCanvas.chapter) ? GameCanvas.maxLevel : GameCanvas.chapter);
                        GameCanvas.setTargetLevel(13);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Plays the overlay animation first; when it ends, the hint texts depend on pendingState, with
     * 1 leaving the first hint empty. After that the result title and stats are drawn.
     */
    public static void drawResultScreen(final Graphics graphics) {
        graphics.setColor(-16577770);
        graphics.fillRect(0, 0, 176, 220);
        if (GameCanvas.tmpUnit3 != null) {
            if (GameCanvas.tmpUnit3.drawFrame(graphics, 84, 110)) {
                GameCanvas.tmpUnit3 = null;
                GameCanvas.overlaySprite = null;
                if (GameCanvas.pendingState == 1) {
                    GameCanvas.setHintTexts(-1, 49);
                } else {
                    GameCanvas.setHintTexts(47, 49);
                }
            }
        } else {
            GameCanvas.font.selectPalette(0);
            GameCanvas.font.drawText(graphics, GameCanvas.resetSounds[63], 40, 30, 20);
            MenuScreens.drawStats(graphics);
        }
    }

    /**
     * Frees banks, loads the menu package and, on first use, parses entries 0 and 3. It creates
     * the overlay animation at sequence 0, which the result and loading screens play before
     * accepting input, then resets keys, selection and overlayTimer.
     */
    public static void initGameScreen() {
        GameCanvas.releaseBanks();
        GameCanvas.loadPackage("/mm", false);
        if (GameCanvas.mmSprite == null) {
            GameCanvas.mmSprite = new SpriteFont();
            GameCanvas.mmSprite.parseData(GameCanvas.readEntry(0, false), 0, 0);
        }
        if (GameCanvas.overlaySprite == null) {
            GameCanvas.overlaySprite = new SpriteFont();
            GameCanvas.overlaySprite.parseData(GameCanvas.readEntry(3, false), 0, 0);
        }
        if (GameCanvas.tmpUnit3 == null) {
            GameCanvas.tmpUnit3 = new Sprite();
            GameCanvas.tmpUnit3.setFrames(GameCanvas.overlaySprite, 0);
            GameCanvas.tmpUnit3.setSequence(0);
        }
        GameCanvas.resetKeys();
        GameCanvas.selection = 0;
        GameCanvas.overlayTimer = 0;
    }

    public static void handleSoftKeys() {
        if (GameCanvas.tmpUnit3 != null) {
            return;
        }
        // Confirm is ignored when pendingState is 1. In chapter 5 it leads to state 24; otherwise
        // it advances to the next chapter.
        if (GameCanvas.isKeyPressed(49184) && GameCanvas.pendingState != 1) {
            if (GameCanvas.chapter == 5) {
                GameCanvas.tempSprite = null;
                GameCanvas.mmSprite = null;
                GameCanvas.drawCenter();
                GameController.unloadLevel();
                GameCanvas.transitionOffset = 0;
                GameCanvas.selection = 0;
                GameCanvas.setTargetLevel(24);
                return;
            }
            GameCanvas.tempSprite = null;
            GameCanvas.overlaySprite = null;
            GameController.unloadLevel();
            GameCanvas.drawCenter();
            advanceCounter();
        } else if (GameCanvas.isKeyPressed(65536)) {
            // Back is ignored in chapter 5 when nothing is pending; otherwise it unloads the level
            // and targets state 13.
            if (GameCanvas.chapter == 5 && GameCanvas.pendingState == 0) {
                return;
            }
            GameCanvas.tempSprite = null;
            GameCanvas.mmSprite = null;
            GameCanvas.overlaySprite = null;
            GameCanvas.drawCenter();
            GameController.unloadLevel();
            GameCanvas.transitionOffset = 0;
            GameCanvas.selection = 0;
            GameCanvas.setTargetLevel(13);
        }
    }

    /**
     * Mode 14 draws the option list over the menu logo and border at one layout; every other mode
     * uses prepareScene and a slightly higher list.
     */
    public static void drawHelpScreen(final Graphics g) {
        if (GameCanvas.mode == 14) {
            GameCanvas.clearScreen();
            GameCanvas.drawMenuLogo(g);
            GameCanvas.drawFrameBorder(g);
            GameCanvas.drawIcon(g, GameCanvas.optionLabels, GameCanvas.optionLabels.length, GameCanvas.selection, 88, 93, 16, 90);
            return;
        }
        prepareScene();
        GameCanvas.drawIcon(g, GameCanvas.optionLabels, GameCanvas.optionLabels.length, GameCanvas.selection, 88, 80, 15, 80);
    }

    /**
     * Polls six entries. Confirm maps them to: resume, state 10, text screen 80, state 22, text
     * screen 79 and text screen 21. Back resumes like entry 0.
     */
    public static void handleMenuKeys() {
        switch (MenuScreens.pollKey(6)) {
            case 49184: {
                switch (GameCanvas.selection) {
                    case 0: {
                        returnToMenu();
                        break;
                    }
                    case 1: {
                        GameCanvas.setTargetLevel(10);
                        break;
                    }
                    case 2: {
                        GameCanvas.openTextScreen(80, 0);
                        break;
                    }
                    case 3: {
                        GameCanvas.setTargetLevel(22);
                        break;
                    }
                    case 4: {
                        GameCanvas.openTextScreen(79, 1);
                        break;
                    }
                    case 5: {
                        GameCanvas.openTextScreen(21, 2);
                        break;
                    }
                }
                break;
            }
            case 65536: {
                returnToMenu();
                break;
            }
        }
    }

    public static void drawSelectionMenu(final Graphics graphics) {
        prepareScene();
        GameCanvas.drawMenuList(graphics, GameCanvas.resultTextIds, GameCanvas.resultTextIds.length, GameCanvas.selection, 88, 80, 15, 80);
    }

    /**
     * Clears the screen and adds the frame border except in modes 4 and 5.
     */
    private static void prepareScene() {
        GameCanvas.clearScreen();
        if (GameCanvas.mode != 5 && GameCanvas.mode != 4) {
            GameCanvas.drawFrameBorder(GameCanvas.gc);
        }
    }

    /**
     * Resumes the mode saved in modeBeforePause and resets the menu selection.
     */
    private static void returnToMenu() {
        GameCanvas.selection = 0;
        GameCanvas.drawCenter();
        GameCanvas.setTargetLevel(GameCanvas.modeBeforePause);
    }

    /**
     * Creates the 32x32 cache image and its Graphics on first use. The clip origin set here is
     * replaced by updateCache on every call.
     */
    static void initCacheImage() {
        if (GameCanvas.frameImage == null) {
            GameCanvas.frameImage = Image.createImage(32, 32);
        }
        if (GameCanvas.frameGraphics == null) {
            GameCanvas.frameGraphics = GameCanvas.frameImage.getGraphics();
        }
        GameCanvas.setFadeLevel(2);
        GameCanvas.cacheClipX = 0;
        GameCanvas.cacheClipY = 12;
        GameCanvas.cacheClipWidth = 32;
        GameCanvas.cacheClipHeight = 48;
    }

    static void updateCache() {
        if (GameCanvas.frameImage == null) {
            initCacheImage();
        }
        // The cache is centred on the hero; cacheClipWidth and cacheClipHeight give its width and
        // height.
        GameCanvas.cacheOriginX = (World.hero.pos[0] >> 8) - GameCanvas.cacheClipWidth / 2;
        GameCanvas.cacheOriginY = (World.hero.pos[1] >> 8) - GameCanvas.cacheClipHeight / 2;
        // cacheClipX and cacheClipY are the cache origin in screen pixels, which drawScrolledCache
        // uses to clip its blits.
        GameCanvas.cacheClipX = GameCanvas.cacheOriginX - GameCanvas.cameraX;
        GameCanvas.cacheClipY = GameCanvas.cacheOriginY - GameCanvas.cameraY;
        drawCacheCell(GameCanvas.cacheOriginX, GameCanvas.cacheOriginY);
    }

    /**
     * Refreshes the cache around (x, y) through moveSprite with fixed 2-tile, 16-pixel arguments.
     */
    private static void drawCacheCell(final int x, final int y) {
        MenuScreens.moveSprite(x, y, 2, 16, 16, 2, 2);
    }

    /**
     * Redraws map tiles from (startX, startY) up to but not including (endX, endY), in tile units.
     * The ends are clamped to the map size, and an empty range returns early. Example: tile column
     * 3 lands at 48 % 32 = 16, so only two tiles fit per axis.
     */
    static void redrawCache(int startX, int startY, int endX, int endY) {
        if (endX > GameCanvas.mapWidth) {
            endX = GameCanvas.mapWidth;
        }
        if (endY > GameCanvas.mapHeight) {
            endY = GameCanvas.mapHeight;
        }
        if (startX == endX || startY == endY) {
            return;
        }
        GameCanvas.frameGraphics.setClip(0, 0, 32, 32);
        for (int x = startX; x < endX; ++x) {
            for (int y = startY; y < endY; ++y) {
                final int tile = x + y * GameCanvas.mapWidth;
                // the 32x32 cache wraps around
                final int px = x * 16 % 32;
                final int py = y * 16 % 32;
                GameController.drawTile(GameCanvas.frameGraphics, tile, px, py, 2);
            }
        }
    }

    private static void drawScrolledCache() {
        // The cache origin is split at its wrap point into four quads. For example, cacheOriginX 40
        // gives wrapX = 8, so the left piece is 24 pixels wide (leftWidth) and the right piece is 8
        // (rightWidth). Each quad is blitted with its source shifted back by wrapX or wrapY.
        final int wrapX = GameCanvas.cacheOriginX % 32;
        final int wrapY = GameCanvas.cacheOriginY % 32;
        final int leftWidth = 32 - wrapX;
        final int rightWidth = 32 - leftWidth;
        final int topHeight = 32 - wrapY;
        final int bottomHeight = 32 - topHeight;
        // originX and originY are the cache origin relative to the camera; the +12 on each blit
        // below moves it under the top HUD strip.
        final int originX = GameCanvas.cacheOriginX - GameCanvas.cameraX;
        final int originY = GameCanvas.cacheOriginY - GameCanvas.cameraY;
        if (GameCanvas.frameImage == null) {
            return;
        }
        // The first quad is the top-left piece. Its source is shifted back by wrapX and wrapY so
        // the image's wrapped content lines up with world positions; the other three blits cover
        // the remaining pieces.
        GameController.drawClipped(GameCanvas.gc, GameCanvas.frameImage, GameCanvas.cacheClipX, GameCanvas.cacheClipY, GameCanvas.cacheClipWidth, GameCanvas.cacheClipHeight, 0 + originX, 12 + originY, leftWidth, topHeight, 0 + originX - wrapX, 12 + originY - wrapY);
        GameController.drawClipped(GameCanvas.gc, GameCanvas.frameImage, GameCanvas.cacheClipX, GameCanvas.cacheClipY, GameCanvas.cacheClipWidth, GameCanvas.cacheClipHeight, 0 + originX + leftWidth, 12 + originY, rightWidth, topHeight, 0 + originX + leftWidth, 12 + originY - wrapY);
        GameController.drawClipped(GameCanvas.gc, GameCanvas.frameImage, GameCanvas.cacheClipX, GameCanvas.cacheClipY, GameCanvas.cacheClipWidth, GameCanvas.cacheClipHeight, 0 + originX, 12 + originY + topHeight, leftWidth, bottomHeight, 0 + originX - wrapX, 12 + originY + topHeight);
        GameController.drawClipped(GameCanvas.gc, GameCanvas.frameImage, GameCanvas.cacheClipX, GameCanvas.cacheClipY, GameCanvas.cacheClipWidth, GameCanvas.cacheClipHeight, 0 + originX + leftWidth, 12 + originY + topHeight, rightWidth, bottomHeight, 0 + originX + leftWidth, 12 + originY + topHeight);
        // Restores the play-area clip for the drawing that follows.
        GameCanvas.gc.setClip(0, 12, 176, 168);
    }

    // draws into the wrapping 192x192 buffer, repeating across its edges
    static void addSkidMark(final int fromX, final int fromY, final int toX, final int toY, final int width, final int color) {
        // Snaps the camera to the 16-pixel tile grid. Positions in fromX and fromY are 24.8 fixed point,
        // so ">> 8" yields pixels relative to that snapped origin.
        final int snapX = GameCanvas.cameraX / 16 * 16;
        final int snapY = GameCanvas.cameraY / 16 * 16;
        final int startX = (fromX >> 8) - snapX;
        final int startY = (fromY >> 8) - snapY;
        final int bufferX = snapX % 192;
        final int bufferY = snapY % 192;
        final int x1 = startX + bufferX;
        final int y1 = startY + bufferY;
        // The end point is the start plus the fixed-point difference converted to pixels, so the
        // band keeps its world length.
        final int x2 = x1 + (toX - fromX >> 8);
        final int y2 = y1 + (toY - fromY >> 8);
        GameCanvas.logoGraphics.setColor(color);
        GameCanvas.logoGraphics.setClip(bufferX, bufferY, 192 - bufferX, 192 - bufferY);
        // Draws width parallel lines, each stepped one pixel across and half a pixel down, which
        // gives the slanted band.
        for (int i = 0; i < width; ++i) {
            GameCanvas.logoGraphics.drawLine(x1 + i, y1 + i / 2, x2 + i, y2 + i / 2);
        }
        // Crossing the right edge repeats the band shifted 192 left, clipped to the strip left of
        // bufferX.
        if (x1 > 192 - bufferX || x2 > 192 - bufferX) {
            GameCanvas.logoGraphics.setClip(0, bufferY, bufferX, 192 - bufferY);
            for (int j = 0; j < width; ++j) {
                GameCanvas.logoGraphics.drawLine(x1 + j - 192, y1 + j / 2, x2 + j - 192, y2 + j / 2);
            }
            // When it also crosses the bottom edge, the copy is shifted up as well and lands in
            // the top-left corner region.
            if (y1 > 192 - bufferY || y2 > 192 - bufferY) {
                GameCanvas.logoGraphics.setClip(0, 0, bufferX, bufferY);
                for (int k = 0; k < width; ++k) {
                    GameCanvas.logoGraphics.drawLine(x1 + k - 192, y1 + k / 2 - 192, x2 + k - 192, y2 + k / 2 - 192);
                }
            }
        }
        // Crossing the bottom edge repeats the band shifted 192 up into the strip above bufferY.
        if (y1 > 192 - bufferY || y2 > 192 - bufferY) {
            GameCanvas.logoGraphics.setClip(bufferX, 0, 192 - bufferX, bufferY);
            for (int l = 0; l < width; ++l) {
                GameCanvas.logoGraphics.drawLine(x1 + l, y1 + l / 2 - 192, x2 + l, y2 + l / 2 - 192);
            }
        }
        // Leaves the clip covering the whole 192x192 buffer for later drawing.
        GameCanvas.logoGraphics.setClip(0, 0, 192, 192);
    }
}
