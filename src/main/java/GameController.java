/*
 * Runs a J2ME game's level lifecycle and per-frame play logic, with state shared mostly through
 * static fields of GameCanvas, World and Sprite. loadLevel is called repeatedly and runs one
 * loading step per call, keyed by transitionOffset, to read tile sets, maps, actor records and
 * script bytes. initLevel and resetGame then build the collision maps and spawn actors, and
 * restartLevel does the same from a checkpoint array. On each frame updateFrame counts down the
 * fade-in and then steps the script interpreter in executeScript, while followHero and moveCamera
 * ease the camera toward a target clamped to the map. The class also holds the wrapping
 * tile-buffer renderer, the dialog and briefing typewriter text, and 8.8 fixed-point vector and
 * collision helpers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameController {
    /**
     * Opens dialog entry dialogIndex of the current level through loadStageChunk. It sets
     * isCutscene only when that call succeeds, so an index past the level's dialog table leaves
     * the cutscene state unchanged. A nonzero byte in bits 8 to 15 of flags makes the text advance
     * on its own.
     */
    public static void loadStage(int dialogIndex, int flags) {
        if (!loadStageChunk(dialogIndex, flags)) {
            return;
        }
        GameCanvas.isCutscene = true;
    }

    /**
     * Restarts the current level with no checkpoint. It clears World state and then rebuilds
     * everything through resetLevel, which also discards saveBuffer, before resetting the stats.
     */
    static void resetGame() {
        World.clearAll();
        resetLevel(3);
        GameCanvas.resetStats();
    }

    /**
     * Order matters here. resetState already sets the target level to 3, so setTargetLevel has to
     * run after it for targetLevel to end up as the argument. The UI flags are cleared last so
     * that no menu or confirm dialog survives the reset.
     */
    private static void resetLevel(int targetLevel) {
        resetState(null);
        GameCanvas.setTargetLevel(targetLevel);
        GameCanvas.unblockKeys();
        GameCanvas.hintVisible = true;
        GameCanvas.heroFrozen = false;
        GameCanvas.menuOpen = false;
        GameCanvas.confirmOpen = false;
    }

    /**
     * Restarts from the last checkpoint. Passing saveBuffer makes resetState keep the array, and
     * applyState then restores the hero, kill counts, mount, companion and actor flags from it. A
     * null saveBuffer makes this a plain reset.
     */
    static void restartLevel() {
        resetState(GameCanvas.saveBuffer);
        GameCanvas.unblockKeys();
        GameCanvas.hintVisible = true;
        GameCanvas.heroFrozen = false;
        GameCanvas.menuOpen = false;
        GameCanvas.confirmOpen = false;
    }

    /**
     * Tears down and rebuilds the play state. stopTask runs first so that the running script
     * releases its task sprites. The sprite arrays are released and reset before buildTileLayers
     * and applyState, because applyState spawns the actors into them. A null checkpoint also drops
     * saveBuffer, so a later restartLevel starts fresh.
     */
    private static void resetState(int[] checkpoint) {
        stopTask();
        if (checkpoint == null) {
            GameCanvas.saveBuffer = null;
        }
        GameCanvas.saveMessageTimer = 0;
        GameCanvas.saveMessageShown = false;
        SpriteLogic.releaseSpriteArrays();
        SpriteLogic.resetSpriteArrays();
        GameCanvas.cameraTargetX = 0;
        GameCanvas.cameraTargetX = 0;
        buildTileLayers();
        applyState(checkpoint);
        GameCanvas.setFadeLevel(0);
        // Starts the fade-in countdown that updateFrame lowers by 5 per frame. Going from 104 down
        // through 4 takes 21 frames, and the script task does not step during them.
        GameCanvas.transitionOffset = 104;
        GameCanvas.setTargetLevel(3);
        Dialog.resetAll();
        GameCanvas.playFrames = 0;
        World.resetState();
        SpriteLogic.enableTargeting();
        GameCanvas.keyDirty = false;
        GameCanvas.taskEventFlag = false;
        GameCanvas.message = null;
        GameCanvas.isCutscene = false;
        GameCanvas.resetRound();
        Camera.endShock();
    }

    /**
     * Runs once per play frame. While transitionOffset is above zero it only counts down by 5 and
     * sets keyDirty. After that it advances a running script task by one executeScript call
     * without skip and clears keyDirty. Example: starting from the 104 set by resetState, the task
     * first steps on frame 22.
     */
    public static void updateFrame() {
        drawIndicator(GameCanvas.cameraX, GameCanvas.cameraY);
        if (GameCanvas.transitionOffset > 0) {
            GameCanvas.transitionOffset -= 5;
            GameCanvas.setFadeLevel(0);
            GameCanvas.keyDirty = true;
        } else {
            if (GameCanvas.taskRunning) {
                runTaskStep();
            }
            GameCanvas.keyDirty = false;
        }
        SpriteLogic.updateVisibleSprites();
    }

    /**
     * followHero with instant set puts the target on the hero, offset by half the view (88, 84)
     * and clamped to the map. setCamera then snaps the current and previous positions there, so
     * the view does not scroll in.
     */
    static void centerCamera() {
        followHero(true);
        setCamera(GameCanvas.cameraTargetX, GameCanvas.cameraTargetY);
    }

    /**
     * Moves the camera with no easing. The current, previous and target coordinates all get the
     * same value, so the next delta in moveCamera is zero.
     */
    public static void setCamera(int cameraX, int cameraY) {
        GameCanvas.cameraX = cameraX;
        GameCanvas.prevCameraX = cameraX;
        GameCanvas.cameraY = cameraY;
        GameCanvas.prevCameraY = cameraY;
        GameCanvas.cameraTargetX = cameraX;
        GameCanvas.cameraTargetY = cameraY;
        GameCanvas.tmpSpeedX[0] = -1;
        GameCanvas.tmpSpeedY[0] = -1;
        Logger.log("SetCamera called");
    }

    public static void setMode(int mode) {
        GameCanvas.cameraMode = mode;
    }

    /**
     * Copies the script camera, held in 8.8 fixed point, into the follow target as whole pixels.
     * cameraX and cameraY themselves are not changed here.
     */
    public static void snapCamera() {
        GameCanvas.cameraTargetX = fromFixed(GameCanvas.taskCameraX);
        GameCanvas.cameraTargetY = fromFixed(GameCanvas.taskCameraY);
    }

    /**
     * Computes cameraTargetX and cameraTargetY in pixels for a 176 by 168 view. When locked,
     * living sprites are near the player, the target blends toward them. Otherwise, in moveMode 0,
     * it leads the hero by a direction offset. moveMode 2, moveMode 1 or instant centre the hero.
     * Finally the target is clamped to the map at 16 pixels per tile.
     */
    public static void followHero(boolean instant) {
        int sx = 0;
        int sy = 0;
        int n = 0;
        // Sums the pixel positions of living sprites for which isLocked holds and whose
        // approximate distance from the player, after shifting out the 8 fraction bits, is under
        // 151 pixels. Each y is raised by 24, and typeParam 107 raises it by a further 105.
        for (int i = 0; i < Sprite.count; i++) {
            Sprite sp;
            if ((sp = Sprite.all[i]).health > 0 && sp.isLocked()) {
                int[] df;
                int d;
                if ((d = manhattanLength(df = differenceVector(Sprite.player.pos, sp.pos)) >> 8) < 126 + 25) {
                    sx += sp.pos[0] >> 8;
                    sy += (sp.pos[1] >> 8) - 24;
                    if (sp.typeParam == 107) {
                        sy -= 105;
                    }
                    n++;
                }
            }
        }
        // cameraSpeed plus one, capped at 7, is the easing numerator out of 8 that moveMode 0
        // uses. Example: a cameraSpeed of 3 closes 4/8 of the gap per call.
        int dspd = World.hero.cameraSpeed;
        if (++dspd >= 8) {
            dspd = 7;
        }
        if (World.hero.moveMode != 2 && n > 0) {
            int hx = Sprite.player.pos[0] >> 8;
            int hy = Sprite.player.pos[1] >> 8;
            // The target is 60% of the hero's position plus 40% of the locked sprites' average,
            // minus half the view. Example: hero x 400 and average 600 give 240 + 240 - 88 = 392.
            int tx = hx * 60
                    / 100
                    + sx
                    / n
                    * 40
                    / 100
                    - 88;
            int ty = hy * 60
                    / 100
                    + sy
                    / n
                    * 40
                    / 100
                    - 84;
            // The target jumps straight to tx when it is more than one view width (176) from the
            // hero. Otherwise it moves a quarter of the gap. Example: target 300 and tx 392 add 92
            // * 2 / 8 = 23.
            if (GameCanvas.abs(GameCanvas.cameraTargetX - (Sprite.player.pos[0] >> 8)) > 176) {
                GameCanvas.cameraTargetX = tx;
            } else {
                GameCanvas.cameraTargetX += (tx - GameCanvas.cameraTargetX) * 2 / 8;
            }
            if (GameCanvas.abs(GameCanvas.cameraTargetY - (Sprite.player.pos[1] >> 8)) > 168) {
                GameCanvas.cameraTargetY = ty;
            } else {
                GameCanvas.cameraTargetY += (ty - GameCanvas.cameraTargetY) * 2 / 8;
            }
            // Only this branch calls moveCamera; the other branches only set the target.
            moveCamera(true, true, false);
        } else if (World.hero.moveMode == 0) {
            // Picks a lead offset pair from World.cameraOffsets. The direction is halved while
            // running and then rounded down to an even index, so each two directions share one x,y
            // pair. Example: dir 5 uses entries 4 and 5, or entries 2 and 3 while running.
            int dir = Sprite.player.dir;
            if (World.hero.running) {
                dir /= 2;
            }
            int tx2 = World.cameraOffsets[dir / 2 * 2];
            int ty2 = World.cameraOffsets[dir / 2 * 2 + 1];
            // While aiming, any aim direction other than 0 and 4 takes x from the aim's pair and y
            // from cameraOffsets[3]. Aim 0 or 4 takes y from the aim's pair and x from
            // cameraOffsets[0].
            if (World.hero.aiming) {
                if (World.hero.aimDirection != 4 && World.hero.aimDirection != 0) {
                    ty2 = World.cameraOffsets[3];
                    tx2 = World.cameraOffsets[World.hero.aimDirection / 2 * 2];
                } else {
                    ty2 = World.cameraOffsets[World.hero.aimDirection / 2 * 2 + 1];
                    tx2 = World.cameraOffsets[0];
                }
            }
            // The far-jump check works as above. Otherwise the target eases only while the hero is
            // moving, so a standing hero keeps the current target.
            if (GameCanvas.abs(GameCanvas.cameraTargetX - (Sprite.player.pos[0] >> 8)) > 176) {
                GameCanvas.cameraTargetX = tx2 + (Sprite.player.pos[0] >> 8);
            } else if (World.hero.isMoving()) {
                int tx = tx2 + (Sprite.player.pos[0] >> 8);
                GameCanvas.cameraTargetX += (tx - GameCanvas.cameraTargetX) * dspd / 8;
            }
            if (GameCanvas.abs(GameCanvas.cameraTargetY - (Sprite.player.pos[1] >> 8)) > 168) {
                GameCanvas.cameraTargetY = ty2 + (Sprite.player.pos[1] >> 8);
            } else if (World.hero.isMoving()) {
                int ty = ty2 + (Sprite.player.pos[1] >> 8);
                GameCanvas.cameraTargetY += (ty - GameCanvas.cameraTargetY) * dspd / 8;
            }
        } else if (World.hero.moveMode == 2) {
            GameCanvas.cameraTargetY = (World.hero.pos[1] >> 8) - GameCanvas.cameraOffsetY;
            GameCanvas.cameraTargetX = (World.hero.pos[0] >> 8) - 88;
            GameCanvas.cameraTargetY = (World.hero.pos[1] >> 8) - 84;
            GameCanvas.cameraOffsetY = 134;
        }
        // This runs after every branch, so an instant call or moveMode 1 always ends with the hero
        // at the view centre before the clamping.
        if (World.hero.moveMode == 1 || instant) {
            GameCanvas.cameraTargetX = (World.hero.pos[0] >> 8) - 88;
            GameCanvas.cameraTargetY = (World.hero.pos[1] >> 8) - 84;
        }
        // Keeps the view inside the map. Example: a map 40 tiles wide (640 pixels) limits
        // cameraTargetX to 0 through 464.
        if (GameCanvas.cameraTargetX < 0) {
            GameCanvas.cameraTargetX = 0;
        } else if (GameCanvas.cameraTargetX + 176 > GameCanvas.mapWidth * 16) {
            GameCanvas.cameraTargetX = GameCanvas.mapWidth * 16 - 176;
        }
        if (GameCanvas.cameraTargetY < 0) {
            GameCanvas.cameraTargetY = 0;
        } else if (GameCanvas.cameraTargetY + 168 > GameCanvas.mapHeight * 16) {
            GameCanvas.cameraTargetY = GameCanvas.mapHeight * 16 - 168;
        }
    }

    /**
     * Returns the per-frame step for one axis gap, or 0 when disabled. moveCamera passes its
     * instantX flag here for both axes, so a true instantX gives zero steps on both.
     */
    private static int scaleDelta(int delta, boolean disabled) {
        if (disabled) {
            return 0;
        }
        return limitDelta(delta);
    }

    /**
     * Maps a gap to a step of the same sign. A gap of 20 or more gives 9, a gap of 5 to 19 gives
     * 30% plus 1, a gap of 2 to 4 gives 1, and 0 or 1 pass through unchanged. Example: -12 becomes
     * -(12 * 30 / 100 + 1) = -4.
     */
    private static int limitDelta(int delta) {
        int sign;
        if (delta > 0) {
            sign = 1;
        } else if (delta == 0) {
            sign = 0;
        } else {
            sign = -1;
        }
        if ((delta *= sign) >= 20) {
            delta = 9;
        } else if (delta >= 5) {
            delta = delta * 30 / 100 + 1;
        } else if (delta > 1) {
            delta = 1;
        }
        return delta * sign;
    }

    /**
     * Moves cameraX and cameraY one step toward the target. Both steps come from limitDelta, and
     * then the step on the shorter axis is scaled by the ratio of the gaps so the path stays
     * straight. An axis that is not flagged smooth jumps to its target. Example: dx 40 and dy 10
     * give steps 9 and 4 * 10 / 40 = 1.
     */
    public static void moveCamera(boolean smoothX, boolean smoothY, boolean instantX) {
        if (smoothX || smoothY) {
            int dx = GameCanvas.cameraTargetX - GameCanvas.cameraX;
            int dy = GameCanvas.cameraTargetY - GameCanvas.cameraY;
            GameCanvas.cameraStepX = scaleDelta(dx, instantX);
            GameCanvas.cameraStepY = scaleDelta(dy, instantX);
            // On a tie the else branch runs. The dy != 0 check avoids dividing by zero when both
            // gaps are zero.
            if (GameCanvas.abs(dx) > GameCanvas.abs(dy)) {
                GameCanvas.cameraStepY = GameCanvas.cameraStepY
                        * GameCanvas.abs(dy)
                        / GameCanvas.abs(dx);
            } else if (dy != 0) {
                GameCanvas.cameraStepX = GameCanvas.cameraStepX
                        * GameCanvas.abs(dx)
                        / GameCanvas.abs(dy);
            }
            if (smoothX) {
                GameCanvas.cameraX += GameCanvas.cameraStepX;
            } else {
                GameCanvas.cameraX = GameCanvas.cameraTargetX;
            }
            if (smoothY) {
                GameCanvas.cameraY += GameCanvas.cameraStepY;
            } else {
                GameCanvas.cameraY = GameCanvas.cameraTargetY;
            }
        } else {
            GameCanvas.cameraX = GameCanvas.cameraTargetX;
            GameCanvas.cameraY = GameCanvas.cameraTargetY;
        }
        // Clamps the camera itself the same way followHero clamps the target, so a target outside
        // the map cannot pull the view off it.
        if (GameCanvas.cameraX < 0) {
            GameCanvas.cameraX = 0;
        } else if (GameCanvas.cameraX > GameCanvas.mapWidth * 16 - 176) {
            GameCanvas.cameraX = GameCanvas.mapWidth * 16 - 176;
        }
        if (GameCanvas.cameraY < 0) {
            GameCanvas.cameraY = 0;
        } else if (GameCanvas.cameraY > GameCanvas.mapHeight * 16 - 168) {
            GameCanvas.cameraY = GameCanvas.mapHeight * 16 - 168;
        }
    }

    // Loads the level in steps; transitionOffset tells which step runs next.
    public static void loadLevel(int levelIndex) {
        // levelReady goes false on every call, and nothing in this method sets it back.
        GameCanvas.levelReady = false;
        // A pending screen gets one final update and is dropped before loading. System.gc runs so
        // that its memory can be reclaimed before the packs are read.
        if (GameCanvas.pendingScreen != null) {
            GameCanvas.pendingScreen.update();
            GameCanvas.pendingScreen = null;
            System.gc();
        }
        GameCanvas.level = levelIndex;
        // transitionOffset picks the step to run: 0, 4 and 8 load packs, values below 90 belong to
        // MenuScreens.loadStage, and 90 and 95 finish up. Each call runs one step, so the caller
        // must keep calling until transitionOffset reaches 100.
        if (GameCanvas.transitionOffset == 0) {
            MenuScreens.freeResources();
            GameCanvas.clearBoss();
            // When pendingState is 0, the current chapter and menuBase are recorded as the next
            // menu selection. maxLevel is raised to at least the chapter before saveGame, so the
            // save holds the furthest chapter reached.
            if (GameCanvas.pendingState == 0) {
                GameCanvas.nextMenuA = GameCanvas.chapter;
                GameCanvas.nextMenuB = GameCanvas.menuBase;
            }
            GameCanvas.maxLevel = (GameCanvas.maxLevel >= GameCanvas.chapter) ? GameCanvas.maxLevel : GameCanvas.chapter;
            GameCanvas.saveGame();
            GameCanvas.loadPackage("/c", false);
            // Level 2 has two layers and every other level has three. Tile set and attribute
            // entries come from tables with three slots per level, one per layer, at levelIndex *
            // 3 + i. Example: level 1, layer 2 reads slot 5.
            if (GameCanvas.level == 2) {
                GameCanvas.layerCount = 2;
            } else {
                GameCanvas.layerCount = 3;
            }
            GameCanvas.tileSets = new SpriteFont[GameCanvas.layerCount];
            GameCanvas.tileAttributes = new byte[GameCanvas.layerCount][];
            for (int i = 0; i < GameCanvas.layerCount; ++i) {
                GameCanvas.tileSets[i] = new SpriteFont();
                GameCanvas.tileSets[i].parseData(GameCanvas.readEntry(GameCanvas.tileSetEntries[levelIndex * 3 + i], false), 0, 0);
                // Only layers 0 and 1 get the level palette; layer 2's tile set keeps its own.
                if (i == 0 || i == 1) {
                    GameCanvas.tileSets[i].selectPalette(GameCanvas.levelPalettes[levelIndex]);
                }
                byte[] d;
                // A missing attribute entry leaves that layer's attributes null.
                if ((d = GameCanvas.readEntry(GameCanvas.tileAttributeEntries[levelIndex * 3 + i], false)) != null) {
                    GameCanvas.tileAttributes[i] = d;
                }
            }
            GameCanvas.drawCenter();
            // Each of the first three steps adds 4, so the calls run 0, 4, 8 and then 12.
            GameCanvas.transitionOffset += 4;
        } else if (GameCanvas.transitionOffset == 4) {
            GameCanvas.loadPackage("/b", false);
            // Actor records and script bytes are stored as an entry pair per level: entry 2 *
            // levelIndex holds the actors and the next entry holds the script.
            GameCanvas.actorData = GameCanvas.readEntry(levelIndex * 2, false);
            GameCanvas.scriptData = GameCanvas.readEntry(levelIndex * 2 + 1, false);
            GameCanvas.countActors();
            GameCanvas.drawCenter();
            GameCanvas.transitionOffset += 4;
        } else if (GameCanvas.transitionOffset == 8) {
            GameCanvas.tileMaps = new byte[GameCanvas.layerCount][];
            GameCanvas.tileIds = new short[GameCanvas.layerCount][];
            GameCanvas.layerWidths = new int[GameCanvas.layerCount];
            GameCanvas.layerHeights = new int[GameCanvas.layerCount];
            GameCanvas.layerSizes = new int[GameCanvas.layerCount];
            // In the level's map pack each layer has three entries: i * 3 is a header, i * 3 + 1
            // is the cell map, and i * 3 + 2 holds the transform bits.
            GameCanvas.loadPackage(GameResources.animPaths[levelIndex], false);
            for (int i = 0; i < GameCanvas.layerCount; ++i) {
                byte[] d;
                if ((d = GameCanvas.readEntry(i * 3, false)) != null) {
                    GameCanvas.tileMaps[i] = GameCanvas.readEntry(i * 3 + 1, false);
                    // The header is little-endian: width (2 bytes), height (2 bytes), tile count
                    // (1 byte), then that many 16-bit tile ids. Example: a count byte of 3 reads
                    // ids at offsets 5, 7 and 9.
                    GameCanvas.layerWidths[i] = readShort(d, 0);
                    GameCanvas.layerHeights[i] = readShort(d, 2);
                    GameCanvas.layerSizes[i] = GameCanvas.layerWidths[i] * GameCanvas.layerHeights[i];
                    int mn = d[4] & 255;
                    GameCanvas.tileIds[i] = new short[mn];
                    int ni = 0;
                    int nn = 5;
                    while (ni < mn) {
                        GameCanvas.tileIds[i][ni] = readShort(d, nn);
                        ++ni;
                        nn += 2;
                    }
                    if (i == 0) {
                        // Layer 0's transform bytes become the shared array, using the low nibble.
                        // Layer 1 OR-s its bits into that same array, so layer 0 must be read
                        // first.
                        GameCanvas.tileTransforms = GameCanvas.readEntry(i * 3 + 2, false);
                    } else if (i == 1) {
                        // The second layer's transform bits go into the high nibble
                        d = GameCanvas.readEntry(i * 3 + 2, false);
                        for (int ai = 0; ai < GameCanvas.tileTransforms.length; ++ai) {
                            GameCanvas.tileTransforms[ai] |= (byte) (d[ai] << 4);
                        }
                    }
                }
            }
            GameCanvas.drawCenter();
            System.gc();
            // The map size in tiles is taken from layer 0. drawTile and the collision code index
            // every layer with layer 0's cell numbers.
            GameCanvas.mapWidth = GameCanvas.layerWidths[0];
            GameCanvas.mapHeight = GameCanvas.layerHeights[0];
            // The sprite bank slots start empty; ensureSprite fills them on first use.
            GameCanvas.spriteBank = new SpriteFont[GameCanvas.spriteSetCount];
            GameCanvas.transitionOffset += 4;
            GameCanvas.bannerMode = 0;
            // buildTileImages needs the tileIds from this step and the tileSets from step 0, and
            // it drops tileSets once the images exist.
            buildTileImages();
            createBuffer();
        } else if (GameCanvas.transitionOffset < 90) {
            // Every offset from 12 up to 89 goes to MenuScreens.loadStage. This method only
            // resumes once the offset is exactly 90.
            MenuScreens.loadStage();
        } else if (GameCanvas.transitionOffset == 90) {
            GameCanvas.drawCenter();
            GameCanvas.transitionOffset += 5;
        } else if (GameCanvas.transitionOffset == 95) {
            // Level 5 gets no path grid and leaves flagX false. Every other level builds a grid
            // from collisionMap with 16 by 16 pixel cells.
            Sprite.flagX = false;
            if (GameCanvas.level != 5) {
                SpriteLogic.initPathGrid(GameCanvas.mapWidth, GameCanvas.mapHeight, 16, 16, GameCanvas.collisionMap);
                Sprite.flagX = true;
            }
            GameCanvas.transitionOffset += 5;
        }
    }

    /**
     * Runs after loading has finished. It drops any loaded text, zeroes the camera and resets the
     * level, which spawns the actors. It then loads text set 2 + level and keeps all of its
     * strings as dialogTexts before releasing the text again. bonus records the player's starting
     * health.
     */
    public static void initLevel() {
        GameCanvas.releaseText();
        GameCanvas.dialogIndex = -1;
        GameCanvas.cameraX = 0;
        GameCanvas.cameraY = 0;
        resetGame();
        GameCanvas.loadGameText(2 + GameCanvas.level);
        GameCanvas.dialogTexts = GameCanvas.getTextRange(0, GameCanvas.textCount - 1);
        GameCanvas.releaseText();
        GameCanvas.bonus = Sprite.player.health;
    }

    /**
     * Frees the level's data: the script and running task first, then the tile and collision
     * arrays, the sprite and actor references, and the frame cache. It finishes with a redraw and
     * a garbage collection.
     */
    public static void unloadLevel() {
        GameCanvas.scriptData = null;
        stopTask();
        clearArrays();
        clearRefs();
        clearCache();
        GameCanvas.drawCenter();
        System.gc();
    }

    /**
     * Nulls the tile, collision and buffer arrays. Because tileBuffer and logoGraphics go too,
     * createBuffer allocates a new 192 by 192 buffer on the next load.
     */
    private static void clearArrays() {
        GameCanvas.tileSets = null;
        GameCanvas.tileAttributes = null;
        GameCanvas.tileIds = null;
        GameCanvas.tileMaps = null;
        GameCanvas.tileImages = null;
        GameCanvas.layerWidths = null;
        GameCanvas.layerHeights = null;
        GameCanvas.layerSizes = null;
        GameCanvas.tileTransforms = null;
        GameCanvas.collisionMap = null;
        GameCanvas.baseCollision = null;
        GameCanvas.altCollision = null;
        Sprite.tileBytesA = null;
        GameCanvas.saveBuffer = null;
        GameCanvas.tileBuffer = null;
        GameCanvas.logoGraphics = null;
    }

    private static void clearRefs() {
        World.companion = null;
        World.hero = null;
        Sprite.player = null;
        Sprite.listB = null;
        SpriteLogic.releaseSpriteArrays();
        World.clearAll();
        Dialog.clearAll();
        GameCanvas.spriteBank = null;
        GameCanvas.speakerName = null;
        GameCanvas.speaker = null;
        GameCanvas.textFont = null;
        GameCanvas.dialogSprites = null;
        GameCanvas.message = null;
        GameCanvas.taskSprites = null;
        GameCanvas.taskAnimBase = null;
        GameCanvas.previewSprite = null;
        GameCanvas.actorData = null;
        GameCanvas.saveBuffer = null;
        GameCanvas.dialogTexts = null;
        SpriteLogic.releasePathGrid();
    }

    /**
     * Decodes GameCanvas.actorData into Sprite.listB, indexed by each record's actor id. A record
     * is one count byte followed by that many signed little-endian 16-bit values: type, id, x, y,
     * and then count - 4 extra parameters. Example: bytes 05 02 00 03 00 ... give type 2, id 3 and
     * one extra parameter.
     */
    private static void loadActors() {
        if (GameCanvas.dialogSprites == null) {
            GameCanvas.dialogSprites = new Sprite[3];
        }
        String log = null;
        int k = 0;
        int no = 0;
        int tmpType = 0;
        int tmpActorID = 0;
        int tmpX = 0;
        int tmpY = 0;
        // params is zeroed before every record, so values from a longer previous record never
        // carry into a shorter one.
        int[] params = new int[GameCanvas.maxActorParams + 4];
        int[] actorData = null;
        final byte[] attr = GameCanvas.actorData;
        int ai = 0;
        Sprite.listB = new Sprite[GameCanvas.actorCount];
        if (Sprite.gridCells == null) {
            Sprite.gridCells = new int[255][];
        }
        // Each record: parameter count, then 16-bit type, id, x, y and extra parameters
        while (ai < attr.length) {
            for (int i = 0; i < GameCanvas.maxActorParams + 4; ++i) {
                params[i] = 0;
            }
            no = (attr[ai++] & 255);
            for (int ni = 0; ni < no; ++ni) {
                // The cast to short sign-extends, so coordinates and parameters can be negative.
                // Example: bytes FF FF give -1.
                params[ni] = (short) ((attr[ai++] & 255) + ((attr[ai++] & 255) << 8));
            }
            tmpType = params[0];
            tmpActorID = params[1];
            tmpX = params[2];
            tmpY = params[3];
            actorData = new int[no - 4];
            for (int oi = 0; oi < no - 4; ++oi) {
                actorData[oi] = params[oi + 4];
            }
            log = "actorID:" + tmpActorID;
            Logger.log("actorID:" + tmpActorID);
            try {
                // A type 0 record is first built as a plain Sprite so its typeParam can be read.
                // typeParam 1 (the hero) and typeParam 9 are then rebuilt as World objects in the
                // same slot.
                if (tmpType == 0) {
                    Sprite.listB[tmpActorID] = new Sprite(tmpType, tmpX, tmpY, actorData);
                    if (1 == Sprite.listB[tmpActorID].typeParam) {
                        // The hero becomes Sprite.player. If params[4] is not negative he starts
                        // mounted on a type 13 sprite that he owns, placed at his position in 8.8
                        // fixed point. Health is doubled when menuBase is 0 and halved when it is
                        // 2 or 3, and then becomes the maximum for both hero and mount.
                        World hero = new World(tmpType, tmpX, tmpY, actorData);
                        Sprite.listB[tmpActorID] = hero;
                        Sprite.player = Sprite.listB[tmpActorID];
                        if (Sprite.listB[tmpActorID].params[4] >= 0) {
                            hero.mounted = true;
                            hero.mount = SpriteLogic.createOwnedSprite(13, 0, tmpX << 8, tmpY << 8, 0, -1, hero);
                            if (GameCanvas.menuBase == 0) {
                                hero.health <<= 1;
                            } else if (GameCanvas.menuBase == 2 || GameCanvas.menuBase == 3) {
                                hero.health >>= 1;
                            }
                            hero.maxHealth = hero.health;
                            hero.mount.maxHealth = hero.maxHealth;
                            hero.mount.health = hero.health;
                            hero.moveMode = 2;
                            // The hero shares the mount's pos array and so moves with it;
                            // applyState sets up the same sharing when it restores a mounted hero.
                            hero.pos = hero.mount.pos;
                            hero.refresh();
                            hero.stats = SpriteLogic.createNodeRecord(6);
                            hero.attachMount();
                        }
                        World.hero.refresh();
                        // centerCamera snaps the view onto the hero as soon as he exists, before
                        // the remaining records are read.
                        centerCamera();
                    } else if (9 == Sprite.listB[tmpActorID].typeParam) {
                        Sprite.listB[tmpActorID] = new World(tmpType, tmpX, tmpY, actorData);
                    }
                } else if (tmpType == 1 || tmpType == 5 || tmpType == 20) {
                    Sprite.listB[tmpActorID] = new Dialog(tmpType, tmpX, tmpY, actorData);
                } else if (tmpType == 100) {
                    // Type 100 records create no actor. They fill Sprite.gridCells[id], which has
                    // 255 slots; an id of 255 or more is logged and skipped.
                    if (tmpActorID < Sprite.gridCells.length) {
                        Sprite.gridCells[tmpActorID] = SpriteLogic.createStateArray(tmpX, tmpY, actorData);
                    } else {
                        Logger.log("PP out of bounds" + tmpActorID);
                    }
                } else {
                    Sprite.listB[tmpActorID] = new Sprite(tmpType, tmpX, tmpY, actorData);
                }
            } catch (Exception e) {
                // A record that throws is logged and skipped. Its bytes were already consumed, so
                // parsing continues with the next record.
                Logger.log("Actor '" + tmpActorID + "' Error");
            }
        }
        // Dialogs with typeParam 100, 101 or 104 are linked only after every record has been read,
        // so a link can refer to an actor that appears later in the data.
        if (Sprite.listB != null) {
            for (int j = 0; j < Sprite.listB.length; ++j) {
                if (Sprite.listB[j] != null && (Sprite.listB[j].typeParam == 100 || Sprite.listB[j].typeParam == 101 || Sprite.listB[j].typeParam == 104)) {
                    final Dialog dialog = (Dialog) Sprite.listB[j];
                    Logger.log("id:" + j);
                    dialog.link();
                }
            }
        }
        if (GameCanvas.dialogSprites == null) {
            GameCanvas.dialogSprites = new Sprite[3];
        }
        if (GameCanvas.dialogSprites != null) {
            // Three indicator sprites of type 14 are created, with last arguments 33, 34 and 35.
            // They start inactive, and setSpriteMode shows them while a dialog runs.
            GameCanvas.dialogSprites[0] = new Sprite(14, 0, 0, 0, 0, 33);
            GameCanvas.dialogSprites[1] = new Sprite(14, 0, 0, 0, 0, 34);
            GameCanvas.dialogSprites[2] = new Sprite(14, 0, 0, 0, 0, 35);
            for (int ai2 = 0; ai2 < 3; ++ai2) {
                GameCanvas.dialogSprites[ai2].active = false;
            }
        }
        new Sprite(14, 0, 0, 0, 0, 0);
    }

    /**
     * Maps a sprite index to a bank slot by index % 100. Index 20 is returned directly. Negative
     * indices, indices 100 to 199 and slots beyond the bank give null. Example: 215 gives slot 15,
     * while 115 gives null.
     */
    public static SpriteFont getSprite(final int index) {
        if (index == 20) {
            return GameCanvas.spriteBank[20];
        }
        if (index < 0 || index % 100 >= GameCanvas.spriteBank.length || (index > 99 && index < 200)) {
            return null;
        }
        final int i = index % 100;
        return GameCanvas.spriteBank[i];
    }

    private static boolean isBitSet(final int mask, final int bit) {
        return (mask & 1 << bit) != 0x0;
    }

    /**
     * Loads a bank slot on first use, but only if the slot's bit is set in hudBuffer[level]. Each
     * slot maps to an entry number within its group: slots 0 and 1 use entry 0, 2 to 7 subtract 2,
     * 8 to 11 subtract 8, 12 to 17 subtract 12, and 18 and up subtract 18. Example: slot 10 reads
     * entry 2.
     */
    static void ensureSprite(final int slot) {
        if (GameCanvas.spriteBank[slot] == null) {
            if (!isBitSet(GameCanvas.hudBuffer[GameCanvas.level], slot)) {
                return;
            }
            int resourceIndex = slot;
            if (slot < 2) {
                resourceIndex = 0;
            }
            else if (resourceIndex < 8) {
                resourceIndex -= 2;
            }
            else if (resourceIndex < 12) {
                resourceIndex -= 8;
            }
            else if (resourceIndex < 18) {
                resourceIndex -= 12;
            }
            else {
                resourceIndex -= 18;
            }
            (GameCanvas.spriteBank[slot] = new SpriteFont(resourceIndex)).load(GameCanvas.readEntry(resourceIndex, false), 0);
            if (GameCanvas.usesPalette(GameCanvas.spriteBank[slot])) {
                GameCanvas.spriteBank[slot].selectPalette(GameCanvas.levelPalettes[GameCanvas.level]);
            }
            if (GameCanvas.chapter == 5 && slot == 20) {
                GameCanvas.spriteBank[slot].cacheFrames(1, 0, -1, -1);
            }
            // Slot 0 passes 120 as the third cacheFrames argument and every other slot passes -1.
            // In chapter 5, slot 20 also caches first with a first argument of 1.
            if (slot == 0) {
                GameCanvas.spriteBank[slot].cacheFrames(0, 0, 120, -1);
            }
            else {
                GameCanvas.spriteBank[slot].cacheFrames(0, 0, -1, -1);
            }
            GameCanvas.spriteBank[slot].clearBuffers();
        }
    }

    /**
     * Reads a signed 16-bit little-endian value. Example: bytes 34 12 give 0x1234, and FF FF give
     * -1.
     */
    private static short readShort(final byte[] data, int offset) {
        return (short)((data[offset++] & 0xFF) | (data[offset] & 0xFF) << 8);
    }

    /**
     * Reads a 32-bit little-endian value from four bytes, with the lowest byte first.
     */
    static int readInt(final byte[] data, int offset) {
        return (data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8 | (data[offset++] & 0xFF) << 16 | (data[offset] & 0xFF) << 24;
    }

    /**
     * Builds baseCollision cell by cell: layer 0's attribute byte is assigned and layer 1's is
     * OR-ed in, with empty cells adding nothing. If the level has a third attribute entry,
     * altCollision is built from layer 2. selectTileLayer then chooses the active map.
     * buildTileImages has already re-indexed tileAttributes by map value, which is the index used
     * here.
     */
    private static void buildTileLayers() {
        int i = 0;
        GameCanvas.baseCollision = new byte[GameCanvas.tileMaps[0].length];
        while (i < GameCanvas.tileMaps[0].length) {
            // A negative tile id, or map value 255 (an empty cell), means no image, so it adds no
            // collision bits.
            if ((GameCanvas.tileMaps[0][i] & 0xFF) != 255 && GameCanvas.tileIds[0][GameCanvas.tileMaps[0][i] & 0xFF] >= 0) {
                GameCanvas.baseCollision[i] = GameCanvas.tileAttributes[0][GameCanvas.tileMaps[0][i] & 0xFF];
            }
            else {
                GameCanvas.baseCollision[i] = 0;
            }
            ++i;
        }
        for (int j = 0; j < GameCanvas.tileMaps[1].length; ++j) {
            if ((GameCanvas.tileMaps[1][j] & 0xFF) != 255 && GameCanvas.tileIds[1][GameCanvas.tileMaps[1][j] & 0xFF] >= 0) {
                GameCanvas.baseCollision[j] |= GameCanvas.tileAttributes[1][GameCanvas.tileMaps[1][j] & 0xFF];
            }
        }
        if (GameCanvas.tileAttributeEntries[GameCanvas.level * 3 + 2] >= 0) {
            GameCanvas.altCollision = new byte[GameCanvas.tileMaps[0].length];
            if (GameCanvas.tileAttributes[2] == null) {
                return;
            }
            for (int k = 0; k < GameCanvas.tileMaps[2].length; ++k) {
                if ((GameCanvas.tileMaps[2][k] & 0xFF) != 255 && GameCanvas.tileIds[2][GameCanvas.tileMaps[2][k] & 0xFF] >= 0) {
                    GameCanvas.altCollision[k] |= GameCanvas.tileAttributes[2][GameCanvas.tileMaps[2][k] & 0xFF];
                }
                else {
                    // Empty cells of layer 2 get the bits 0xC, which are the same bits hasTileFlag
                    // reports for cells outside the map.
                    GameCanvas.altCollision[k] |= 12;
                }
            }
        }
        selectTileLayer();
    }

    /**
     * collisionMap refers to altCollision while World.altLayer is set and to baseCollision
     * otherwise, and Sprite.tileBytesA always gets baseCollision. The arrays are shared rather
     * than copied, so setTileFlag writes into whichever one is selected.
     */
    static void selectTileLayer() {
        if (World.altLayer) {
            GameCanvas.collisionMap = GameCanvas.altCollision;
        }
        else {
            GameCanvas.collisionMap = GameCanvas.baseCollision;
        }
        Sprite.tileBytesA = GameCanvas.baseCollision;
    }

    /**
     * Creates one Image per local tile number of each layer from its tile set. It also rewrites
     * tileAttributes[i] so it is indexed by local number instead of by tile-set frame. Example: if
     * tileIds[0][3] is 17, image 3 is frame 17 and attribute 3 takes the old attribute 17. A
     * negative id keeps a null image and a zero attribute.
     */
    private static void buildTileImages() {
        GameCanvas.tileImages = new Image[GameCanvas.layerCount][];
        for (int i = 0; i < GameCanvas.layerCount; ++i) {
            GameCanvas.tileImages[i] = new Image[GameCanvas.tileIds[i].length];
            if (GameCanvas.tileSets[i].frameCount > 0) {
                final byte[] array = GameCanvas.tileAttributes[i];
                GameCanvas.tileAttributes[i] = new byte[GameCanvas.tileIds[i].length];
                for (int numi = 0; numi < GameCanvas.tileIds[i].length; ++numi) {
                    if (GameCanvas.tileIds[i][numi] >= 0) {
                        GameCanvas.tileImages[i][numi] = GameCanvas.tileSets[i].createFrameImage(GameCanvas.tileIds[i][numi]);
                        GameCanvas.tileAttributes[i][numi] = array[GameCanvas.tileIds[i][numi]];
                    }
                }
                GameCanvas.tileSets[i].clearBuffers();
            }
        }
        GameCanvas.tileSets = null;
        System.gc();
    }

    /**
     * Draws one 16 by 16 cell of a layer with its top-left at screen x, y. tile is a cell index at
     * layer 0's width, split back into column and row and re-indexed for the given layer. Layers 0
     * and 1 read their flip bits from the shared transform byte, in the low and high nibble
     * respectively; layer 2 uses mask 0 and is always drawn unflipped.
     */
    static void drawTile(final Graphics graphics, final int tile, final int x, final int y, final int layer) {
        if (tile < 0) {
            return;
        }
        final int column = tile % GameCanvas.mapWidth;
        final int row = tile / GameCanvas.mapWidth;
        int transformMask = 0;
        int flipXBit = 0;
        int flipYBit = 0;
        if (layer == 0) {
            transformMask = 15;
            flipXBit = 1;
            flipYBit = 2;
        }
        else if (layer == 1) {
            transformMask = 240;
            flipXBit = 16;
            flipYBit = 32;
        }
        final int index = tileIndex(layer, column, row);
        if (index < 0) {
            return;
        }
        final int image = GameCanvas.tileMaps[layer][index] & 0xFF;
        if (image >= 0 && image != 255 && GameCanvas.tileImages[layer][image] != null) {
            // Within each nibble, the lower bit mirrors horizontally (transform 2) and the next
            // bit flips vertically (transform 1). Both bits together give transform 3, a 180
            // degree rotation. Anchor 20 is top-left.
            if ((GameCanvas.tileTransforms[index] & transformMask) == 0x0) {
                graphics.drawImage(GameCanvas.tileImages[layer][image], x, y, 20);
            }
            else if ((GameCanvas.tileTransforms[index] & flipXBit) == flipXBit) {
                if ((GameCanvas.tileTransforms[index] & flipYBit) == flipYBit) {
                    graphics.drawRegion(GameCanvas.tileImages[layer][image], 0, 0, 16, 16, 3, x, y, 20);
                }
                else {
                    graphics.drawRegion(GameCanvas.tileImages[layer][image], 0, 0, 16, 16, 2, x, y, 20);
                }
            }
            else if ((GameCanvas.tileTransforms[index] & flipYBit) == flipYBit) {
                graphics.drawRegion(GameCanvas.tileImages[layer][image], 0, 0, 16, 16, 1, x, y, 20);
            }
            else {
                graphics.drawRegion(GameCanvas.tileImages[layer][image], 0, 0, 16, 16, 0, x, y, 20);
            }
        }
    }

    /**
     * Paints every layer except layer 2 into one cell; repaintRegion uses it to fill the tile
     * buffer.
     */
    private static void drawLayers(final Graphics graphics, final int tile, final int x, final int y) {
        if (tile < 0) {
            return;
        }
        for (int i = 0; i < GameCanvas.layerCount; ++i) {
            if (i != 2) {
                drawTile(graphics, tile, x, y, i);
            }
        }
    }

    /**
     * ORs flag into the active collision map at an in-map tile and ignores coordinates outside the
     * map. updateTileFlags rebuilds a cell from layers 0 and 1, which removes flags added here.
     */
    public static void setTileFlag(final int x, final int y, final int flag) {
        if (x < 0 || y < 0 || x >= GameCanvas.mapWidth || y >= GameCanvas.mapHeight) {
            return;
        }
        final int index = x + y * GameCanvas.mapWidth;
        GameCanvas.collisionMap[index] |= flag;
    }

    /**
     * Recomputes one cell of collisionMap from layers 0 and 1 in the same way buildTileLayers
     * does, even when collisionMap currently refers to altCollision.
     */
    public static void updateTileFlags(final int x, final int y) {
        if (x < 0 || y < 0 || x >= GameCanvas.mapWidth || y >= GameCanvas.mapHeight) {
            return;
        }
        final int index = x + y * GameCanvas.mapWidth;
        // As in buildTileLayers: map value 255 is an empty cell and a negative tile id has no image.
        if ((GameCanvas.tileMaps[0][index] & 0xFF) != 255 && GameCanvas.tileIds[0][GameCanvas.tileMaps[0][index] & 0xFF] >= 0) {
            GameCanvas.collisionMap[index] = GameCanvas.tileAttributes[0][GameCanvas.tileMaps[0][index] & 0xFF];
        }
        else {
            GameCanvas.collisionMap[index] = 0;
        }
        if ((GameCanvas.tileMaps[1][index] & 0xFF) != 255 && GameCanvas.tileIds[1][GameCanvas.tileMaps[1][index] & 0xFF] >= 0) {
            GameCanvas.collisionMap[index] |= GameCanvas.tileAttributes[1][GameCanvas.tileMaps[1][index] & 0xFF];
        }
    }

    // Tiles outside the map count as blocked for the 0xC flags
    public static boolean hasTileFlag(final int x, final int y, final int mask) {
        // Coordinates are in tiles. Negative ones, and ones past layer 0's size, use the outside
        // rule. Example: at x = -1 a mask of 8 gives true while a mask of 1 gives false.
        if (x < 0 || y < 0) {
            if ((0xC & mask) != 0x0) {
                return true;
            }
            return false;
        }
        else {
            final int index;
            if ((index = tileIndex(0, x, y)) < 0) {
                if ((0xC & mask) != 0x0) {
                    return true;
                }
                return false;
            }
            else {
                if ((GameCanvas.collisionMap[index] & mask) != 0x0) {
                    return true;
                }
                return false;
            }
        }
    }

    public static boolean hasTileFlagAtPixel(final int x, final int y, final int mask) {
        // Converts pixels to tiles by dividing by 16. Example: pixel 40 is tile 2.
        return hasTileFlag(x / 16, y / 16, mask);
    }

    /**
     * Works in tile coordinates. A tile is passable unless flag bit 8 is set, so any tile outside
     * the map is not passable.
     */
    public static boolean isPassable(final int x, final int y) {
        return !hasTileFlag(x, y, 8);
    }

    /**
     * Draws, over a pixel rectangle, the layer 1 cells whose attribute has bit 1 set. Each cell is
     * placed on screen relative to the camera with a 12 pixel top offset.
     */
    public static void drawVisibleTiles(final Graphics graphics, final int left, final int top, final int right, final int bottom) {
        int startCol = left / 16;
        int startRow = top / 16;
        int endCol = right / 16;
        int endRow = bottom / 16;
        if (startCol < 0) {
            startCol = 0;
        }
        if (endCol >= GameCanvas.mapWidth) {
            endCol = GameCanvas.mapWidth - 1;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        else if (endRow >= GameCanvas.mapHeight) {
            endRow = GameCanvas.mapHeight - 1;
        }
        for (int i = startCol; i <= endCol; ++i) {
            for (int j = startRow; j <= endRow; ++j) {
                final int index;
                // The cell index comes from layer 0 and is checked against layer 1's length before
                // it is used there.
                if ((index = tileIndex(0, i, j)) >= 0 && GameCanvas.tileMaps[1] != null && index < GameCanvas.tileMaps[1].length) {
                    final int b = GameCanvas.tileMaps[1][index] & 0xFF;
                    if (b != 255 && GameCanvas.tileIds[1][b] >= 0) {
                        if ((GameCanvas.tileAttributes[1][b] & 0x1) != 0x0) {
                            drawTile(graphics, index, i * 16 - GameCanvas.cameraX + 0, j * 16 - GameCanvas.cameraY + 12, 1);
                        }
                    }
                }
            }
        }
    }

    private static void createBuffer() {
        if (GameCanvas.tileBuffer == null) {
            // The 192 by 192 buffer holds 12 by 12 tiles and is reused while it exists. The view
            // is the 176 by 168 play area placed 12 pixels down.
            GameCanvas.tileBuffer = Image.createImage(192, 192);
            GameCanvas.logoGraphics = GameCanvas.tileBuffer.getGraphics();
        }
        GameCanvas.setFadeLevel(0);
        GameCanvas.viewX = 0;
        GameCanvas.viewY = 12;
        GameCanvas.viewWidth = 176;
        GameCanvas.viewHeight = 168;
    }

    private static void drawIndicator(final int x, final int y) {
        MenuScreens.moveSprite(x, y, 0, 16, 16, 12, 12);
    }

    /**
     * Paints tile columns startX to endX - 1 and rows startY to endY - 1 into the wrapping tile
     * buffer, with the end values clamped to the map. Each tile lands at its map pixel position
     * modulo 192. Example: column 13 goes to x 13 * 16 % 192 = 16.
     */
    static void repaintRegion(final int startX, final int startY, int endX, int endY) {
        if (endX > GameCanvas.mapWidth) {
            endX = GameCanvas.mapWidth;
        }
        if (endY > GameCanvas.mapHeight) {
            endY = GameCanvas.mapHeight;
        }
        if (startX == endX || startY == endY) {
            return;
        }
        GameCanvas.logoGraphics.setClip(0, 0, 192, 192);
        for (int i = startX; i < endX; ++i) {
            for (int j = startY; j < endY; ++j) {
                final int tile = i + j * GameCanvas.mapWidth;
                final int numi = i * 16 % 192;
                final int noj = j * 16 % 192;
                drawLayers(GameCanvas.logoGraphics, tile, numi, noj);
            }
        }
    }

    // The tile buffer wraps around, so it is drawn as four parts
    static void drawViewport() {
        // kx, ky is where the camera's top-left falls inside the buffer. Example: cameraX 292
        // gives kx 100, so screen x 0 to 91 shows buffer columns 100 to 191 and screen x 92 to 175
        // shows columns 0 to 83.
        final int kx = GameCanvas.cameraX % 192;
        final int ky = GameCanvas.cameraY % 192;
        final int cxi = 192 - kx;
        final int cwi = kx;
        final int cxj = 192 - ky;
        final int cwj = ky;
        drawCachePart(0, 12, cxi, cxj, 0 - kx, 12 - ky);
        drawCachePart(0 + cxi, 12, cwi, cxj, 0 + cxi, 12 - ky);
        drawCachePart(0, 12 + cxj, cxi, cwj, 0 - kx, 12 + cxj);
        drawCachePart(0 + cxi, 12 + cxj, cwi, cwj, 0 + cxi, 12 + cxj);
    }

    private static void drawCachePart(final int areaX, final int areaY, final int width, final int height, final int imageX, final int imageY) {
        drawClipped(GameCanvas.gc, GameCanvas.tileBuffer, GameCanvas.viewX, GameCanvas.viewY, GameCanvas.viewWidth, GameCanvas.viewHeight, areaX, areaY, width, height, imageX, imageY);
    }

    /**
     * Draws the image at imageX, imageY, but only inside the intersection of the area with the
     * clip rectangle, and leaves graphics clipped to that intersection. When the intersection is
     * empty nothing is drawn. Example: area x -8, width 184 against clip x 0, width 176 becomes x
     * 0, width 176.
     */
    public static void drawClipped(final Graphics graphics, final Image image, final int clipX, final int clipY, final int clipWidth, final int clipHeight, int areaX, int areaY, int width, int height, int imageX, int imageY) {
        if (image == null) {
            return;
        }
        if (areaX < clipX) {
            width = width - clipX + areaX;
            areaX = clipX;
        }
        if (areaY < clipY) {
            height = height - clipY + areaY;
            areaY = clipY;
        }
        if (areaX + width > clipX + clipWidth) {
            width = clipX + clipWidth - areaX;
        }
        if (areaY + height > clipY + clipHeight) {
            height = clipY + clipHeight - areaY;
        }
        if (width > 0 && height > 0) {
            graphics.setClip(areaX, areaY, width, height);
            graphics.drawImage(image, imageX, imageY, 20);
        }
    }

    private static void log(final String s) {
        Logger.log(s);
    }

    /**
     * Points the interpreter at the given task in scriptData and resets its per-task state. The
     * first byte of scriptData is skipped; after it each task is a 16-bit length followed by that
     * many bytes. Example: with lengths 10 and 6, task 1 spans bytes 15 through 20.
     */
    static boolean startTask(final int task) {
        log("CGame1.StartTask(" + task + ")");
        if (!GameCanvas.taskRunning) {
            GameCanvas.taskRunning = true;
        }
        // A negative task still leaves taskRunning set. It only clears the task index and script
        // camera motion and returns false.
        if (task < 0) {
            GameCanvas.taskIndex = -1;
            GameCanvas.taskCameraTargetX = 0;
            GameCanvas.taskCameraTargetY = 0;
            GameCanvas.taskCameraSteps = 0;
            return false;
        }
        // Tasks are stored one after another, each behind its 16-bit length
        GameCanvas.taskIndex = 0;
        GameCanvas.taskStart = 1;
        GameCanvas.taskEnd = readShort(GameCanvas.scriptData, GameCanvas.taskStart);
        while (GameCanvas.taskIndex < task) {
            ++GameCanvas.taskIndex;
            GameCanvas.taskStart += 2 + GameCanvas.taskEnd;
            GameCanvas.taskEnd = readShort(GameCanvas.scriptData, GameCanvas.taskStart);
        }
        GameCanvas.taskStart += 2;
        log("TaskLength: " + GameCanvas.taskEnd + " bytes");
        GameCanvas.taskEnd += GameCanvas.taskStart;
        GameCanvas.taskPos = GameCanvas.taskStart;
        GameCanvas.taskInstrCount = 0;
        GameCanvas.taskWait = 0;
        GameCanvas.taskCameraTargetX = 0;
        GameCanvas.taskCameraTargetY = 0;
        GameCanvas.taskCameraSteps = 0;
        // These arrays are replaced on every start, including a switch by opcode 44 or event 5, so
        // the previous task's sprites are dropped.
        GameCanvas.taskSprites = new Sprite[150];
        GameCanvas.taskAnimBase = new int[32];
        // The script camera starts at the real camera, in 8.8 fixed point, so a MoveTo eases from
        // the current view.
        GameCanvas.taskCameraX = toFixed(GameCanvas.cameraX);
        GameCanvas.taskCameraY = toFixed(GameCanvas.cameraY);
        GameCanvas.taskEventFlag = false;
        return true;
    }

    /**
     * Calls executeScript with skip set until taskPos reaches taskEnd. skip cancels waits and lets
     * WaitEndAnim pass, so a whole task can run in one call.
     */
    static void runTask() {
        do {
            executeScript(true);
            if (GameCanvas.taskPos >= GameCanvas.taskEnd) {
                return;
            }
        } while (GameCanvas.taskInstrCount != 0);
    }

    /**
     * Does nothing unless a task is running. Otherwise it drops the task's sprites and animation
     * bases and sets taskFinished, which updateTriggers picks up.
     */
    static void stopTask() {
        if (!GameCanvas.taskRunning) {
            return;
        }
        log("CGame1.StopTask()");
        GameCanvas.taskRunning = false;
        GameCanvas.taskSprites = null;
        GameCanvas.taskAnimBase = null;
        GameCanvas.taskFinished = true;
    }

    // Runs every play frame after the actors and the camera have moved. Once the task has stopped
    // (its end reached, skipped, or stopped by a trigger), play is handed back: the skip prompt
    // that the task raised (event 14) is dropped and a hero that it left frozen is released.
    static void updateTriggers() {
        if (!GameCanvas.taskFinished) {
            return;
        }
        // taskFinished is cleared first, so the hand-back runs once for each stop.
        GameCanvas.taskFinished = false;
        GameCanvas.taskEventFlag = false;
        World.releaseHero();
    }

    /**
     * Called once per play frame without skip, so waits count down one frame at a time.
     */
    private static void runTaskStep() {
        executeScript(false);
    }

    // Runs script opcodes until a wait, a task switch or the end of the task
    private static void executeScript(final boolean skip) {
        // A task stops here on the call after its last opcode ran, and only once any wait is over.
        // This means a trailing Wait still holds the task for its frames.
        if (GameCanvas.taskPos == GameCanvas.taskEnd && GameCanvas.taskWait == 0) {
            stopTask();
            return;
        }
        // Eases the script camera by 1/steps of the remaining way on each call, so it reaches the
        // target exactly when steps hits zero. Example: from 0 to 300 over 3 steps gives 100, then
        // 200, then 300. snapCamera copies the result into the follow target.
        if (GameCanvas.taskCameraSteps > 0) {
            GameCanvas.taskCameraX = ((GameCanvas.taskCameraSteps - 1) * GameCanvas.taskCameraX + GameCanvas.taskCameraTargetX) / GameCanvas.taskCameraSteps;
            GameCanvas.taskCameraY = ((GameCanvas.taskCameraSteps - 1) * GameCanvas.taskCameraY + GameCanvas.taskCameraTargetY) / GameCanvas.taskCameraSteps;
            --GameCanvas.taskCameraSteps;
        }
        // Task sprites move by their velocity on every call, even while waiting, unless flag
        // 0x20000000 is set.
        for (int i = 0; i < 150; ++i) {
            Sprite sprite;
            if ((sprite = GameCanvas.taskSprites[i]) != null && (sprite.flags & 0x20000000) == 0x0) {
                sprite.applyVelocity();
            }
        }
        do {
            // A pending wait uses up one call. With skip the wait is dropped, but the call still
            // returns, so runTask resumes the opcodes on its next pass.
            if (GameCanvas.taskWait > 0) {
                --GameCanvas.taskWait;
                if (skip) {
                    GameCanvas.taskWait = 0;
                    return;
                }
                return;
            }
            if (GameCanvas.taskPos >= GameCanvas.taskEnd) {
                return;
            }
            // Each opcode is one byte followed by fixed-size operands: single bytes for slots and
            // small values, signed 16-bit little-endian values for coordinates, and 32 bits for
            // flags.
            final int opStart = GameCanvas.taskPos;
            final byte opCode = GameCanvas.scriptData[GameCanvas.taskPos++];
            ++GameCanvas.taskInstrCount;
            switch (opCode) {
                case 11: {
                    final short x = readShort(GameCanvas.scriptData, GameCanvas.taskPos);
                    GameCanvas.taskPos += 2;
                    final short y = readShort(GameCanvas.scriptData, GameCanvas.taskPos);
                    GameCanvas.taskPos += 2;
                    // MoveTo coordinates are in pixels and are stored in 8.8 fixed point. A steps
                    // value of 0 jumps, setting both the script camera and the real camera at
                    // once.
                    final int steps = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    log("Camera.MoveTo(" + x + ", " + y + ", " + steps + ");");
                    GameCanvas.taskCameraTargetX = toFixed(x);
                    GameCanvas.taskCameraTargetY = toFixed(y);
                    if (steps == 0) {
                        GameCanvas.taskCameraX = GameCanvas.taskCameraTargetX;
                        GameCanvas.taskCameraY = GameCanvas.taskCameraTargetY;
                    }
                    GameCanvas.taskCameraSteps = steps;
                    if (steps == 0) {
                        setCamera(fromFixed(GameCanvas.taskCameraX), fromFixed(GameCanvas.taskCameraY));
                    }
                    break;
                }
                case 21: {
                    final int slot = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    final int kind = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    final int spriteType = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    final short x = readShort(GameCanvas.scriptData, GameCanvas.taskPos);
                    GameCanvas.taskPos += 2;
                    final short y = readShort(GameCanvas.scriptData, GameCanvas.taskPos);
                    GameCanvas.taskPos += 2;
                    final int extra = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    log("Sprite[" + slot + "].New(" + kind + ", " + spriteType + ", " + x + ", " + y + ", " + extra + ");");
                    // Replaces any sprite already in that slot.
                    GameCanvas.taskSprites[slot] = new Sprite(spriteType, x, y);
                    break;
                }
                case 22: {
                    final int slot = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    log("Sprite[" + slot + "].Delete();");
                    GameCanvas.taskSprites[slot] = null;
                    break;
                }
                case 23: {
                    final int slot = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    final int flags = readInt(GameCanvas.scriptData, GameCanvas.taskPos);
                    GameCanvas.taskPos += 4;
                    log("Sprite[" + slot + "].AddFlags(0x" + Integer.toHexString(flags) + ");");
                    // AddFlags and RemoveFlags take a 32-bit little-endian mask. Setting
                    // 0x20000000 stops the sprite from moving with its velocity in this
                    // interpreter.
                    GameCanvas.taskSprites[slot].flags |= flags;
                    break;
                }
                case 24: {
                    final int slot = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    final int flags = readInt(GameCanvas.scriptData, GameCanvas.taskPos);
                    GameCanvas.taskPos += 4;
                    log("Sprite[" + slot + "].RemoveFlags(0x" + Integer.toHexString(flags) + ");");
                    GameCanvas.taskSprites[slot].flags &= ~flags;
                    break;
                }
                case 26: {
                    final int slot = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    final int anim = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    log("Sprite[" + slot + "].SetAnim(" + anim + ");");
                    GameCanvas.taskSprites[slot].setSequence(anim);
                    break;
                }
                case 27: {
                    final int slot = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    final int anim = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    final int baseSlot = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    log("Sprite[" + slot + "].SetAnimEx(" + anim + ", " + baseSlot + ");");
                    // SetAnimEx adds the base that SetAnimBase (opcode 46) stored in
                    // taskAnimBase[baseSlot]. Example: base 10 and anim 2 play sequence 12.
                    GameCanvas.taskSprites[slot].setSequence(anim + GameCanvas.taskAnimBase[baseSlot]);
                    break;
                }
                case 29: {
                    // Reads its slot byte so the next opcode starts at the right position; no
                    // sprite state changes.
                    final int slot = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    log("Sprite[" + slot + "].ApplyAnimOff();");
                    break;
                }
                case 30: {
                    final int slot = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    final short x = readShort(GameCanvas.scriptData, GameCanvas.taskPos);
                    GameCanvas.taskPos += 2;
                    final short y = readShort(GameCanvas.scriptData, GameCanvas.taskPos);
                    GameCanvas.taskPos += 2;
                    log("Sprite[" + slot + "].SetPos(" + x + ", " + y + ");");
                    // Positions and speeds are given in pixels and stored in 8.8 fixed point.
                    // Example: SetPos x 5 stores 1280.
                    GameCanvas.taskSprites[slot].pos[0] = x << 8;
                    GameCanvas.taskSprites[slot].pos[1] = y << 8;
                    break;
                }
                case 31: {
                    final int slot = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    final short x = readShort(GameCanvas.scriptData, GameCanvas.taskPos);
                    GameCanvas.taskPos += 2;
                    final short y = readShort(GameCanvas.scriptData, GameCanvas.taskPos);
                    GameCanvas.taskPos += 2;
                    GameCanvas.taskSprites[slot].velX = x << 8;
                    GameCanvas.taskSprites[slot].velY = y << 8;
                    log("Sprite[" + slot + "].SetSpeed(" + x + ", " + y + ");");
                    break;
                }
                case 33: {
                    final int slot = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    final int palette = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    log("Sprite[" + slot + "].SetPalette(" + palette + ");");
                    GameCanvas.taskSprites[slot].palette = palette;
                    break;
                }
                case 41: {
                    final int slot = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    log("WaitEndAnim(" + slot + ");");
                    // Without skip, this rewinds taskPos to the opcode and undoes the instruction
                    // count, so the same check repeats on the next frame until the sprite's
                    // animation is done.
                    if (!skip && !GameCanvas.taskSprites[slot].animDone) {
                        GameCanvas.taskPos = opStart;
                        --GameCanvas.taskInstrCount;
                        return;
                    }
                    break;
                }
                case 42: {
                    final int frames = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    log("Wait(" + frames + ");");
                    // The wait is counted down at the top of the loop, starting within this same
                    // call, so opcodes resume on the n-th following call. Wait(0) does not pause.
                    GameCanvas.taskWait = frames;
                    break;
                }
                case 43: {
                    final int event = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    final int param = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    log("Event(" + event + ", " + param + ");");
                    triggerEvent(event, param);
                    break;
                }
                case 44: {
                    // Switches task. startTask moves taskPos to the new task's first byte, and the
                    // return stops this call there.
                    startTask(GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF);
                    return;
                }
                case 46: {
                    final int baseSlot = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    final int base = GameCanvas.scriptData[GameCanvas.taskPos++] & 0xFF;
                    log("SetAnimBase(" + baseSlot + ", " + base + ");");
                    GameCanvas.taskAnimBase[baseSlot] = base;
                    break;
                }
                default: {
                    // An unknown opcode is logged and consumed as one byte only, so any operands
                    // after it would be read as opcodes.
                    log("ERROR !!! (Instr: " + GameCanvas.taskInstrCount + ",  OpCodePos: " + GameCanvas.taskPos + "/" + GameCanvas.taskEnd + ")");
                    break;
                }
            }
        } while (GameCanvas.taskPos != GameCanvas.taskEnd);
        // The loop also exits after an opcode that lands exactly on taskEnd; the task then stops
        // on a later call through the check at the top.
        log("--- END ---");
    }

    private static void logDebug(final String s) {
        Logger.log(s);
    }

    /**
     * Dispatches script events by number. Event 5 starts another task, events 0 and 2 switch on
     * param for hero control and camera mode, and most others pass param to World or SpriteLogic.
     * An event with no branch does nothing.
     */
    private static void triggerEvent(final int event, final int param) {
        logDebug("CGame1.TriggerEvent(" + event + ", " + param + ")...");
        if (event == -1) {
            return;
        }
        if (event == 5) {
            startTask(param);
            return;
        }
        if (event == 0) {
            switch (param) {
                // For event 0, param 0 freezes the hero and raises heroFrozen, param 1 releases
                // him, and params 2 and 3 clear and set player flag 0x800000.
                case 0: {
                    World.freezeHero();
                    GameCanvas.heroFrozen = true;
                    return;
                }
                case 1: {
                    World.releaseHero();
                    return;
                }
                case 2: {
                    Sprite.player.flags = clearBits(Sprite.player.flags, 8388608);
                    return;
                }
                case 3: {
                    Sprite.player.flags = orBits(Sprite.player.flags, 8388608);
                    return;
                }
                default: {
                    logDebug("Unknown param in CGame.EVENT_HERO" + param);
                    return;
                }
            }
        }
        else if (event == 2) {
            switch (param) {
                case 0: {
                    // For event 2, param 0 selects camera mode 3, param 1 selects mode 1, and
                    // param 2 selects mode 0.
                    setMode(3);
                    return;
                }
                case 1: {
                    setMode(1);
                    return;
                }
                case 2: {
                    setMode(0);
                    return;
                }
                default: {
                    logDebug("Unknown param in CGame.EVENT_CAMERA_MODE" + param);
                    return;
                }
            }
        }
        else {
            if (event == 3) {
                SpriteLogic.activateSprite(param);
                return;
            }
            if (event == 15) {
                SpriteLogic.activateSpriteFlagged(param, true);
                return;
            }
            if (event == 7) {
                SpriteLogic.deactivateSprite(param);
                return;
            }
            if (event == 8) {
                SpriteLogic.copySpritePosition(param);
                return;
            }
            if (event == 6) {
                return;
            }
            if (event == 9) {
                // Event 9 sets keyDirty and event 10 clears it.
                GameCanvas.keyDirty = true;
                return;
            }
            if (event == 10) {
                GameCanvas.keyDirty = false;
                return;
            }
            if (event == 11) {
                GameCanvas.playSoundIndex(param);
                return;
            }
            if (event == 12) {
                GameCanvas.releaseSound(param);
                return;
            }
            if (event == 13) {
                GameCanvas.playSound(param, 1);
                return;
            }
            if (event == 14) {
                // Event 14 raises taskEventFlag, which updateTriggers and resetState clear again.
                GameCanvas.taskEventFlag = true;
                return;
            }
            if (event == 20) {
                World.showIcon(param);
                return;
            }
            if (event == 21) {
                World.hideIcon();
                return;
            }
            if (event == 23) {
                World.startEffect(param);
                return;
            }
            if (event == 24) {
                return;
            }
            if (event == 25) {
                World.setEffect(param);
                return;
            }
            if (event == 22) {
                World.hero.stopAction();
                return;
            }
            if (event == 30) {
                // Companion events 30 to 32 are ignored on a level without a companion.
                if (World.companion != null) {
                    World.companion.appear();
                }
            }
            else if (event == 31) {
                if (World.companion != null) {
                    World.companionFollow();
                }
            }
            else if (event == 32) {
                if (World.companion != null) {
                    World.companionMoveTo(param);
                }
            }
            else {
                if (event == 33) {
                    SpriteLogic.showSprite(param);
                    return;
                }
                if (event == 34) {
                    SpriteLogic.hideSprite(param);
                    return;
                }
                if (event == 35) {
                    World.hero.resumeAction();
                }
            }
        }
    }

    /**
     * Multiplies in 8.8 fixed point. Example: 384 (1.5) times 512 (2.0) gives 768 (3.0).
     */
    private static int mulFixed(final int value, final int factor) {
        return value * factor >> 8;
    }

    /**
     * Divides in 8.8 fixed point, shifting the dividend first. Example: 256 / 512 gives 128 (0.5).
     * The dividend has to stay within about 2^23 for the shift to fit in an int.
     */
    private static int divFixed(final int value, final int divisor) {
        return (value << 8) / divisor;
    }

    public static final int toFixed(final int value) {
        return value << 8;
    }

    public static final int fromFixed(final int value) {
        return value >> 8;
    }

    /**
     * 16.16 fixed point, used by sweepBox for its time range: 1 becomes 65536.
     */
    private static int toFixed16(final int value) {
        return value << 16;
    }

    public static final int[] newVector() {
        return new int[2];
    }

    public static final int[] makeVector(final int x, final int y) {
        final int[] vec;
        setVector(vec = newVector(), x, y);
        return vec;
    }

    private static void setVector(final int[] vector, final int x, final int y) {
        vector[0] = x;
        vector[1] = y;
    }

    public static final void copyVector(final int[] target, final int[] source) {
        target[0] = source[0];
        target[1] = source[1];
    }

    public static int[] cloneVector(final int[] source) {
        final int[] vec;
        copyVector(vec = newVector(), source);
        return vec;
    }

    public static final void subtractVector(final int[] first, final int[] second, final int[] result) {
        result[0] = first[0] - second[0];
        result[1] = first[1] - second[1];
    }

    public static final int[] differenceVector(final int[] first, final int[] second) {
        final int[] vec;
        (vec = newVector())[0] = first[0] - second[0];
        vec[1] = first[1] - second[1];
        return vec;
    }

    /**
     * factor is 8.8 fixed point, so 128 halves both components.
     */
    public static final void scaleVector(final int factor, final int[] vector) {
        vector[0] = mulFixed(factor, vector[0]);
        vector[1] = mulFixed(factor, vector[1]);
    }

    /**
     * Each product is shifted back by 8, so the sum stays in 8.8.
     */
    public static final int dotVector(final int[] first, final int[] second) {
        return mulFixed(first[0], second[0]) + mulFixed(first[1], second[1]);
    }

    /**
     * Returns approxDistance of the two components. Example: (768, 1024), which is 3 by 4 pixels
     * in 8.8, gives 1264 against a true length of 1280.
     */
    public static final int manhattanLength(final int[] vector) {
        return approxDistance(vector[0], vector[1]);
    }

    /**
     * Scales the vector to a length of about 256 (1.0 in 8.8). Lengths under 4 are left alone,
     * which avoids dividing by a near-zero value. Example: (768, 1024) becomes (155, 207).
     */
    public static final void normalizeVector(final int[] vector) {
        final int dist;
        if ((dist = approxDistance(vector[0], vector[1])) < 4) {
            return;
        }
        vector[0] = divFixed(vector[0], dist);
        vector[1] = divFixed(vector[1], dist);
    }

    // Approximates the vector length without a square root
    public static int approxDistance(int x, int y) {
        x = Math.abs(x);
        y = Math.abs(y);
        // Computes max + 0.3125 * min using shifts. Example: (100, 100) gives 100 + 100 - 50 - 25
        // + 6 = 131, against a true 141.
        final int min = Math.min(x, y);
        return x + y - (min >> 1) - (min >> 2) + (min >> 4);
    }

    /**
     * Under 4 in 8.8 is less than 1/64 pixel, the same cutoff that normalizeVector uses.
     */
    public static boolean isNearZero(final int value) {
        return Math.abs(value) < 4;
    }

    // Returns the entry time of the moving box into the other box, or -1 when they do not meet
    public static int sweepBox(final int[] box, final int[] other, final int[] velocity) {
        // Boxes are [left, top, right, bottom] in 8.8 pixels. Time runs from 0 to 65536 in 16.16,
        // and the result is shifted down to 8.8, so it lies between 0 and 256.
        long imin = toFixed16(0);
        long imax = toFixed16(1);
        // With zero velocity on an axis, the boxes must already overlap on that axis; edges that
        // only touch count as apart.
        if (velocity[0] == 0) {
            if (box[0] >= other[2] || box[2] <= other[0]) {
                return -1;
            }
        }
        else {
            // Computes the entry and exit times on this axis, with the box offset by 256 (one
            // pixel) against the sign of the velocity. The swap keeps entry before exit when the
            // velocity is negative.
            long imini = ((long)(box[0] - ((velocity[0] > 0) ? 256 : -256) - other[2]) << 16) / velocity[0];
            long imaxi = ((long)(box[2] - ((velocity[0] > 0) ? 256 : -256) - other[0]) << 16) / velocity[0];
            if (imini > imaxi) {
                final long isw = imini;
                imini = imaxi;
                imaxi = isw;
            }
            // This is a slab test: it keeps the latest entry and the earliest exit across both
            // axes. If entry comes after exit, the boxes do not meet within the step.
            if (imini > imin) {
                imin = imini;
            }
            if (imaxi < imax) {
                imax = imaxi;
            }
            if (imin > imax) {
                return -1;
            }
        }
        if (velocity[1] == 0) {
            if (box[1] >= other[3] || box[3] <= other[1]) {
                return -1;
            }
        }
        else {
            long imini = ((long)(box[1] - ((velocity[1] > 0) ? 256 : -256) - other[3]) << 16) / velocity[1];
            long imaxi = ((long)(box[3] - ((velocity[1] > 0) ? 256 : -256) - other[1]) << 16) / velocity[1];
            if (imini > imaxi) {
                final long isw = imini;
                imini = imaxi;
                imaxi = isw;
            }
            if (imini > imin) {
                imin = imini;
            }
            if (imaxi < imax) {
                imax = imaxi;
            }
            if (imin > imax) {
                return -1;
            }
        }
        return (int)(imin >> 8);
    }

    public static final boolean hasBits(
            final int value,
            final int mask) {
        return (value & mask) != 0;
    }

    public static final int orBits(final int value, final int mask) {
        return value | mask;
    }

    public static final int clearBits(final int value, final int mask) {
        return value & ~mask;
    }

    /**
     * All four edges are inclusive. Example: rect [0, 0, 10, 10] contains (10, 10).
     */
    public static boolean pointInRect(final int[] rect, final int x, final int y) {
        if (x < rect[0]) {
            return false;
        }
        if (x > rect[2]) {
            return false;
        }
        if (y < rect[1]) {
            return false;
        }
        if (y > rect[3]) {
            return false;
        }
        return true;
    }

    /**
     * Spawns the actors. When a checkpoint is given, it then restores the saved hero and level
     * state over them and keeps only the actors whose saved flags say they remain. Checkpoint
     * slots used: 0 and 1 for hero position, 2 and 3 for a counter adjustment, 4 for hero flags, 5
     * to 7 for the companion, 8 for paused, 9 for mounted, 10 and 11 for kill counts, and 12 for
     * special mode.
     */
    private static void applyState(final int[] checkpoint) {
        loadActors();
        if (checkpoint != null) {
            World.hero.pos[0] = checkpoint[0];
            World.hero.pos[1] = checkpoint[1];
            World.hero.setPosition(World.hero.pos[0], World.hero.pos[1]);
            World.specialMode = (checkpoint[12] != 0);
            GameCanvas.smallKills = checkpoint[10];
            GameCanvas.bigKills = checkpoint[11];
            // Reads GameCanvas.saveBuffer rather than the parameter. restartLevel passes that same
            // array.
            Sprite.paused = (GameCanvas.saveBuffer[8] != 0);
            World.hero.mounted = (GameCanvas.saveBuffer[9] != 0);
            if (World.hero.mounted) {
                // A mounted hero shares his position array with the mount again, as in loadActors.
                // Otherwise the mount is dropped and stats are rebuilt from node record 0.
                World.hero.mount.pos = World.hero.pos;
            }
            else {
                World.hero.mount = null;
                World.mountActive = false;
                World.hero.stats = SpriteLogic.createNodeRecord(0);
            }
            if (GameCanvas.saveBuffer[5] > 0 && World.companion != null) {
                World.companion.active = true;
                World.companion.pos[0] = GameCanvas.saveBuffer[6];
                World.companion.pos[1] = GameCanvas.saveBuffer[7];
            }
            World.hero.flags = GameCanvas.saveBuffer[4];
            if (checkpoint[2] >= 0) {
                // Applies only when checkpoint[2] is not negative, and passes the difference
                // between checkpoint[3] and counters[1].
                SpriteLogic.adjustNodeValues(World.hero.counters, checkpoint[3] - World.hero.counters[1], 2);
            }
            centerCamera();
            World.hero.refresh();
            // Actors with typeParam 101 or 28, and typeParam 55 on level 5, always stay and take
            // their active state from actor flag 2. A 101 without flag 1 is also given health -1
            // and put into state 5. Every other actor is removed unless flag 1 is set.
            for (int i = 0; i < GameCanvas.actorCount; ++i) {
                if (Sprite.listB[i] != null && (Sprite.listB[i].typeParam == 101 || (Sprite.listB[i].typeParam == 55 && GameCanvas.level == 5) || Sprite.listB[i].typeParam == 28)) {
                    if (Sprite.listB[i].typeParam == 101 && !GameCanvas.hasActorFlag(i, 1)) {
                        Sprite.listB[i].health = -1;
                        ((Dialog) Sprite.listB[i]).setState(5);
                    }
                    Sprite.listB[i].active = GameCanvas.hasActorFlag(i, 2);
                }
                else if (!GameCanvas.hasActorFlag(i, 1)) {
                    Sprite.listB[i] = null;
                }
                else {
                    Sprite.listB[i].active = GameCanvas.hasActorFlag(i, 2);
                }
            }
        }
        // onAwake runs for each active actor after all restoring, whether or not a checkpoint was
        // applied.
        for (int j = 0; j < GameCanvas.actorCount; ++j) {
            if (Sprite.listB[j] != null && Sprite.listB[j].active) {
                Sprite.listB[j].onAwake();
            }
        }
    }

    /**
     * Drives the three dialog indicator sprites from the text state. From state 0 it goes to 1
     * once sprite 1 is no longer on sequence 12 or has finished it. Later, finished text gives
     * state 2, or state 3 when there is no text at all, and unfinished text gives 1. The active
     * sprites are then updated.
     */
    public static void updateSprites() {
        if (GameCanvas.dialogState == 0) {
            if (isSpriteReady()) {
                setSpriteMode(1);
            }
        }
        else if (isTextDone()) {
            if (hasNoText()) {
                setSpriteMode(3);
            }
            else {
                setSpriteMode(2);
            }
        }
        else {
            setSpriteMode(1);
        }
        if (GameCanvas.dialogSprites != null) {
            for (int i = 0; i < 3; ++i) {
                if (GameCanvas.dialogSprites[i] != null && GameCanvas.dialogSprites[i].active) {
                    GameCanvas.dialogSprites[i].update();
                }
            }
        }
    }

    /**
     * Starts the indicators in state 0, with sequence 12 for sprite 1 and sequence 9 for sprite 2.
     * Sprite 0's sequence comes from dialogFrames[prevKeys + 1], which loadStageChunk fills from
     * the dialog table.
     */
    private static void setupSprites() {
        setSpriteMode(0);
        GameCanvas.dialogSprites[1].setSequence(12);
        GameCanvas.dialogSprites[0].setSequence(GameCanvas.dialogFrames[GameCanvas.prevKeys + 1] + 0);
        GameCanvas.dialogSprites[2].setSequence(9);
    }

    /**
     * Sets dialogState and each sprite's phase. Modes 0 to 2 show the sprites, and mode 0 also
     * stamps stageStartTime by falling through; any other mode hides them. drawDialog waits 10
     * frames after stageStartTime before typing.
     */
    private static void setSpriteMode(int mode) {
        GameCanvas.dialogState = mode;
        for (int i = 0; i < 3; ++i) {
            GameCanvas.dialogSprites[i].setPhaseIndex(mode);
            switch (mode) {
                case 0:
                    GameCanvas.stageStartTime = GameCanvas.frameIndex;
                case 1:
                case 2: {
                    GameCanvas.dialogSprites[i].active = true;
                    break;
                }
                default: {
                    GameCanvas.dialogSprites[i].active = false;
                    break;
                }
            }
        }
    }

    /**
     * A level's dialog table row holds three bytes per dialog, starting at index * 3. The first
     * byte selects the text in dialogTexts, and all three are copied into dialogFrames. Example:
     * index 2 uses bytes 6, 7 and 8. The method returns false without changing state when index *
     * 3 exceeds the row length.
     */
    private static boolean loadStageChunk(final int index, final int flags) {
        int offset;
        if ((offset = (index << 1) + index) > GameCanvas.dialogTable[GameCanvas.level].length) {
            return false;
        }
        GameCanvas.dialogIndex = index;
        GameCanvas.prevKeys = 0;
        boolean auto = false;
        // Any nonzero value in bits 8 to 15 of flags makes the text automatic. advanceText then
        // moves on 10 frames after the text ends instead of waiting for a key. Example: flags
        // 0x100.
        if ((flags >> 8 & 0xFF) > 0) {
            auto = true;
        }
        setTextSource(GameCanvas.dialogTexts[GameCanvas.dialogTable[GameCanvas.level][(GameCanvas.dialogIndex << 1) + GameCanvas.dialogIndex + GameCanvas.prevKeys + 0]], GameCanvas.font);
        GameCanvas.submenuIndex = 0;
        GameCanvas.titleText = getTextLine(GameCanvas.submenuIndex);
        setText(GameCanvas.titleText, auto);
        if (GameCanvas.dialogFrames == null) {
            GameCanvas.dialogFrames = new byte[3];
        }
        for (int i = 0; i < 3; ++i) {
            GameCanvas.dialogFrames[i] = GameCanvas.dialogTable[GameCanvas.level][offset + i];
        }
        setupSprites();
        return true;
    }

    /**
     * Wraps text at 100 pixels. splitLines then fills SpriteFont.lineOffsets with the start and
     * end pairs that getTextLine reads, and textLineCount takes SpriteFont.totalLines.
     */
    public static void setTextSource(final String text, final SpriteFont font) {
        GameCanvas.textFont = font;
        GameCanvas.textBuffer = font.wrap(text, 100);
        SpriteFont.splitLines(GameCanvas.textBuffer, 3);
        GameCanvas.textLineCount = SpriteFont.totalLines;
    }

    public static String getTextLine(final int line) {
        final SpriteFont font;
        if ((font = GameCanvas.textFont) != null && GameCanvas.textLineCount >= line + 1) {
            return GameCanvas.textBuffer.substring(SpriteFont.lineOffsets[line * 2], SpriteFont.lineOffsets[line * 2 + 1]);
        }
        Logger.log("Mstring is over");
        return null;
    }

    public static boolean isLastLine(final int line) {
        return GameCanvas.textLineCount == line + 1;
    }

    private static boolean isSpriteReady() {
        if (GameCanvas.dialogSprites[1].sequence != 12) {
            return true;
        }
        return GameCanvas.dialogSprites[1].animDone;
    }

    /**
     * The bank slot has to be loaded already, for example by ensureSprite.
     */
    public static final void drawActor(
            final Graphics graphics,
            final int slot,
            final int x,
            final int y,
            final int frame,
            final int transform,
            final int palette,
            final int anchor) {
        GameCanvas.spriteBank[slot].selectPalette(palette);
        GameCanvas.spriteBank[slot].drawFrame(graphics, x, y, frame, transform, anchor,
                0, 0);
    }

    // Steps along the line and reports where it crosses the rectangle's border
    public static boolean raycast(
            final int startX,
            final int startY,
            final int endX,
            final int endY,
            final int[] rect,
            final int[] hit) {
        // hit defaults to the start point, so it still holds the start when no crossing is found.
        if (hit != null) {
            hit[0] = startX;
            hit[1] = startY;
        }
        final int dx = endX - startX;
        final int dy = endY - startY;
        final int max;
        // Samples twice per 16 pixels of the longer axis, plus once more, in 20.12 fixed point.
        // Example: dx 64 and dy 16 give max 4, so there are 9 steps of 64 * 4096 / 9 each.
        int steps = (max = Math.max(Math.abs(dx) / 16, Math.abs(dy) / 16)) << 1;
        steps++;
        final int stepX = (dx << 12) / steps;
        final int stepY = (dy << 12) / steps;
        int posX = startX << 12;
        int posY = startY << 12;
        // The test looks for a change between inside and outside. A ray that starts inside reports
        // where it leaves, one that starts outside reports where it enters, and the start point
        // itself is never a hit.
        final boolean inside = pointInRect(rect, posX >> 12, posY >> 12);
        for (int i = 0; i < steps; i++) {
            posX += stepX;
            posY += stepY;
            if (pointInRect(rect, posX >> 12, posY >> 12) != inside) {
                if (hit != null) {
                    hit[0] = posX >> 12;
                    hit[1] = posY >> 12;
                    final int left = Math.abs(hit[0] - rect[0]);
                    final int right = Math.abs(hit[0] - rect[2]);
                    final int top = Math.abs(hit[1] - rect[1]);
                    final int bottom = Math.abs(hit[1] - rect[3]);
                    // Snaps the hit onto the nearest edge of the rectangle, on the axis whose edge
                    // is closer. Example: a hit at (3, 50) in [0, 0, 100, 100] becomes (0, 50).
                    if (Math.min(left, right) < Math.min(top, bottom)) {
                        hit[0] = left < right ? rect[0] : rect[2];
                    }
                    else {
                        hit[1] = top < bottom ? rect[1] : rect[3];
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Typewriter drawing of GameCanvas.text from textStart through textEnd inclusive. Whenever
     * hasElapsed(textTime, textDelay) holds, up to two more characters appear, stopping early at a
     * space or a line break. Reaching the last character stamps textDoneTime, and running past it
     * pins textEnd to the last index.
     */
    public static void drawText(final SpriteFont spriteFont, final Graphics graphics, final int x, final int y, final int anchor) {
        if (GameCanvas.text == null) {
            return;
        }
        final String cg = GameCanvas.text;
        if (GameCanvas.hasElapsed(GameCanvas.textTime, GameCanvas.textDelay)) {
            GameCanvas.textTime = GameCanvas.frameIndex;
            // Reveals up to two more characters, stopping at a space or line break
            int dfi = 0;
            while (dfi < 2) {
                ++GameCanvas.textEnd;
                if (GameCanvas.textEnd < cg.length() - 1) {
                    final char next = cg.charAt(GameCanvas.textEnd);
                    if (next == ' ' || next == '\n') {
                        break;
                    }
                    ++dfi;
                }
                else if (GameCanvas.textEnd == cg.length() - 1) {
                    GameCanvas.textDoneTime = GameCanvas.frameIndex;
                    ++dfi;
                }
                else {
                    GameCanvas.textEnd = cg.length() - 1;
                    break;
                }
            }
            final char char1;
            if ((char1 = cg.charAt(GameCanvas.textEnd)) == ' ') {
                GameCanvas.textDelay = 0;
            }
            else if (char1 == '\n') {
                GameCanvas.textDelay = 0;
            }
            else {
                GameCanvas.textDelay = 0;
            }
        }
        spriteFont.drawWrapped(graphics, cg, GameCanvas.textStart, GameCanvas.textEnd + 1, x, y, anchor, false);
    }

    /**
     * Works like drawText, but shows one more character per tick, or up to eight with textFast,
     * stopping at a line break. It returns false when a line break brings the visible rows to
     * maxRows; in that case the first row is dropped, nothing is drawn, and drawDialog clears the
     * text box.
     */
    private static boolean drawTextLine(final SpriteFont spriteFont, final Graphics graphics, final int x, final int y, final int maxRows, final int anchor) {
        if (GameCanvas.text == null) {
            return true;
        }
        final String cg = GameCanvas.text;
        if (GameCanvas.hasElapsed(GameCanvas.textTime, 0)) {
            GameCanvas.textTime = GameCanvas.frameIndex;
            if (GameCanvas.textEnd < cg.length() - 1) {
                ++GameCanvas.textEnd;
                if (GameCanvas.textFast) {
                    for (int dci = 0; cg.charAt(GameCanvas.textEnd) != '\n' && GameCanvas.textEnd < cg.length() - 2 && dci < 7; ++dci) {
                        ++GameCanvas.textEnd;
                    }
                }
            }
            else {
                GameCanvas.textEnd = cg.length() - 1;
                GameCanvas.textDoneTime = GameCanvas.frameIndex;
            }
            final char char1;
            if ((char1 = cg.charAt(GameCanvas.textEnd)) == ' ') {
                GameCanvas.textDelay = 0;
            }
            else if (char1 == '\n') {
                GameCanvas.textDelay = 0;
                ++GameCanvas.textRows;
                // Example with maxRows 6: the sixth line break moves textStart past the first '\n'
                // at or after it, and textRows goes back to 5.
                if (GameCanvas.textRows >= maxRows) {
                    // Scrolls the first visible row away
                    int lineStart;
                    for (lineStart = GameCanvas.textStart; cg.charAt(lineStart) != '\n'; ++lineStart) {}
                    GameCanvas.textStart = lineStart + 1;
                    --GameCanvas.textRows;
                    return false;
                }
            }
            else {
                GameCanvas.textDelay = 0;
            }
        }
        spriteFont.drawWrapped(graphics, cg, GameCanvas.textStart, GameCanvas.textEnd + 1, x, y, anchor, false);
        return true;
    }

    /**
     * auto decides whether advanceText waits for a key (false) or advances after a delay (true).
     */
    private static void setText(final String text, final boolean auto) {
        GameCanvas.cutsceneUpdates = auto;
        setTextContent(text);
    }

    /**
     * Resets the typewriter position, timing and row count for a new text.
     */
    public static void setTextContent(final String st) {
        GameCanvas.text = st;
        GameCanvas.textStart = 0;
        GameCanvas.textEnd = 0;
        GameCanvas.textDelay = 0;
        GameCanvas.textTime = 0;
        GameCanvas.textRows = 0;
    }

    /**
     * Reveals the whole text at once, after which isTextDone holds.
     */
    private static void moveToEnd() {
        if (GameCanvas.text == null) {
            return;
        }
        GameCanvas.textEnd = GameCanvas.text.length() - 1;
    }

    /**
     * The text is done when textEnd reaches the last index, or when there is no text.
     */
    private static boolean isTextDone() {
        if (GameCanvas.text == null) {
            return true;
        }
        if (GameCanvas.textEnd + 1 >= GameCanvas.text.length()) {
            return true;
        }
        return false;
    }

    public static boolean hasNoText() {
        return GameCanvas.text == null;
    }

    /**
     * Returns 1 to move on when the text is fully shown and either the 16416 key mask is pressed
     * (manual text) or 10 frames have passed since textDoneTime (automatic text). Returns 2 when a
     * key press reveals the rest of unfinished text, and 0 otherwise. Automatic text ignores keys.
     */
    public static int advanceText() {
        if (isTextDone()) {
            if (!GameCanvas.cutsceneUpdates && GameCanvas.isKeyPressed(16416) || (GameCanvas.cutsceneUpdates && GameCanvas.hasElapsed(GameCanvas.textDoneTime, 10))) {
                return 1;
            }
        }
        else if (!GameCanvas.cutsceneUpdates && GameCanvas.isKeyPressed(16416)) {
            moveToEnd();
            return 2;
        }
        return 0;
    }

    /**
     * Runs the chapter briefing screen as a state machine in uiMode. State 3 redraws the backdrop,
     * loads text set 1, wraps the chapter's briefing at 136 pixels, places the marker at the
     * chapter's first point and moves to 0. State 0 types the text after a 10 frame delay and
     * moves to 1 when it is done. State 1 draws the page with its line cursor and arrows, uses the
     * chapter's second point and moves to 2.
     */
    public static void drawDialog(final Graphics graphics) {
        if (GameCanvas.repaintAll) {
            graphics.setClip(0, 0, 176, 220);
            MenuScreens.drawDetail(graphics);
        }
        if (GameCanvas.uiMode == 3) {
            graphics.setClip(0, 0, 176, 220);
            MenuScreens.drawDetail(graphics);
            GameCanvas.loadGameText(1);
            GameCanvas.briefingText = GameCanvas.font.wrap(GameCanvas.getText(GameCanvas.chapter + 0), 136);
            setText(GameCanvas.briefingText, true);
            SpriteFont.splitLines(GameCanvas.briefingText, 6);
            GameCanvas.font.selectPalette(2);
            GameCanvas.font.drawText(graphics, GameCanvas.resetSounds[51], 88, 218, 33);
            GameCanvas.uiTimer = GameCanvas.markerPositions[GameCanvas.chapter * 4];
            GameCanvas.uiCounter = GameCanvas.markerPositions[GameCanvas.chapter * 4 + 1];
            GameCanvas.markerBlink = 0;
            GameCanvas.uiMode = 0;
        }
        else if (GameCanvas.uiMode == 0) {
            if (GameCanvas.hasElapsed(GameCanvas.stageStartTime, 10)) {
                GameCanvas.font.setLineSpacing(4);
                GameCanvas.textFast = true;
                // textFast is raised only around this call. A false return means a row scrolled
                // away, so the text box area is redrawn from the backdrop.
                if (!drawTextLine(GameCanvas.font, graphics, 20, 122, 6, 0)) {
                    graphics.setClip(18, 113, 140, 67);
                    MenuScreens.drawDetail(graphics);
                }
                GameCanvas.textFast = false;
            }
            if (isTextDone()) {
                GameCanvas.uiMode = 1;
            }
        }
        else if (GameCanvas.uiMode == 1 || GameCanvas.repaintAll) {
            // repaintAll also brings state 2 back into this branch, which redraws the finished
            // page.
            graphics.setClip(0, 0, 176, 220);
            MenuScreens.drawDetail(graphics);
            GameCanvas.uiTimer = GameCanvas.markerPositions[GameCanvas.chapter * 4 + 2];
            GameCanvas.uiCounter = GameCanvas.markerPositions[GameCanvas.chapter * 4 + 3];
            GameCanvas.markerBlink = 8;
            graphics.setColor(107508);
            // Shows the up marker when lineCursor is past the first line, and the down arrow while
            // lines remain below.
            if (SpriteFont.lineCursor > 0) {
                graphics.fillTriangle(84, 108, 92, 108, 88, 104);
            }
            if (SpriteFont.lineCursor < SpriteFont.totalLines - 1) {
                GameCanvas.drawArrow(graphics, 187, 88, 191);
            }
            GameCanvas.font.setLineSpacing(4);
            GameCanvas.font.drawLineAt(graphics, GameCanvas.briefingText, SpriteFont.lineCursor, 20, 122, 0);
            GameCanvas.font.drawText(graphics, GameCanvas.resetSounds[82], 88, 218, 33);
            GameCanvas.uiMode = 2;
            GameCanvas.repaintAll = false;
        }
        drawCursor(graphics);
        if (GameCanvas.repaintAll) {
            GameCanvas.repaintAll = false;
        }
    }

    /**
     * Draws the chapter map and a crosshair inside a fixed map box, then restores the caller's
     * colour and clip. While markerBlink is under 8, the crosshair is drawn at (uiTimer,
     * uiCounter) relative to the map. Once MenuScreens.stepTowards returns true, the crosshair
     * alternates between frames 3 and 4, two calls each, until markerBlink reaches 8.
     */
    private static void drawCursor(final Graphics graphics) {
        final int color = graphics.getColor();
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(33, 25, 110, 60);
        GameCanvas.mmSprite.drawAllParts(graphics, 0, 33, 25, 0, 0, 0);
        if (GameCanvas.markerBlink >= 8) {
            if (GameCanvas.markerBlink % 4 < 2) {
                ++GameCanvas.markerBlink;
            }
        }
        else if (!MenuScreens.stepTowards(GameCanvas.markerPositions[GameCanvas.chapter * 4], GameCanvas.markerPositions[GameCanvas.chapter * 4 + 1], GameCanvas.markerPositions[GameCanvas.chapter * 4 + 2], GameCanvas.markerPositions[GameCanvas.chapter * 4 + 3], 8)) {
            graphics.setColor(65526);
            graphics.setClip(33, 25, 109, 59);
            graphics.drawLine(33, GameCanvas.uiCounter + 25, 143, GameCanvas.uiCounter + 25);
            graphics.drawLine(GameCanvas.uiTimer + 33, 25, GameCanvas.uiTimer + 33, 85);
            GameCanvas.mmSprite.drawAllParts(graphics, 3, 33 + GameCanvas.uiTimer, GameCanvas.uiCounter + 25, 0, 0, 0);
        }
        else {
            graphics.setColor(65526);
            graphics.setClip(33, 25, 109, 59);
            graphics.drawLine(33, GameCanvas.uiCounter + 25, 143, GameCanvas.uiCounter + 25);
            graphics.drawLine(GameCanvas.uiTimer + 33, 25, GameCanvas.uiTimer + 33, 85);
            GameCanvas.mmSprite.drawAllParts(graphics, 3 + ((GameCanvas.markerBlink % 4 < 2) ? 0 : 1), GameCanvas.uiTimer + 33, GameCanvas.uiCounter + 25, 0, 0, 0);
            ++GameCanvas.markerBlink;
        }
        graphics.setColor(color);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void clearCache() {
        GameCanvas.frameImage = null;
        GameCanvas.frameGraphics = null;
    }

    /**
     * Returns the cell index for column x, row y of a layer, or -1 outside it. Example: x 3, y 2
     * on a layer 40 wide gives 83. Negative coordinates are rejected by computeTileIndex.
     */
    public static int tileIndex(final int layer, final int x, final int y) {
        int computedIndex = 0;
        if (x >= GameCanvas.layerWidths[layer]) {
            return -1;
        }
        if (y < GameCanvas.layerHeights[layer]) {
            computedIndex = computeTileIndex(layer, x, y);
        }
        else {
            computedIndex = -1;
        }
        return computedIndex;
    }

    private static int computeTileIndex(final int layer, final int x, final int y) {
        if (x < 0 || x >= GameCanvas.layerWidths[layer] || y < 0 || y >= GameCanvas.layerHeights[layer]) {
            return -1;
        }
        return x + y * GameCanvas.layerWidths[layer];
    }
}
