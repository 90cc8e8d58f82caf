/*
 * Static helpers that run the menus, dialog text, credits scroll, stage loading, in-game hints and
 * result screens. They read and write shared static fields on GameCanvas, GameController,
 * SpriteFont and Sprite. The update and handle methods poll keys and change state such as
 * selection, the target level and uiMode. The draw methods render that state at fixed coordinates
 * inside a 176x220 area. pollKey is the shared list navigator for three key handlers. Several
 * screens lazily parse entries of the "/mm" package into tempSprite or mmSprite, and later screens
 * release or null those references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Has no instance state; every method is static and works through the other classes' static
 * fields.
 */
final class MenuScreens {
    /**
     * Differs from openCredits only in the target level (4 here, 5 there) and the sound index (7
     * here, 6 there); both call resetMenuState before playSound.
     */
    public static void openHelp() {
        GameCanvas.setTargetLevel(4);
        GameCanvas.resetMenuState();
        GameCanvas.playSound(7, 1);
    }

    public static void openCredits() {
        GameCanvas.setTargetLevel(5);
        GameCanvas.resetMenuState();
        GameCanvas.playSound(6, 1);
    }

    /**
     * Runs once per frame while a cutscene is active and steps through dialog text one line per
     * advanceText result of 1.
     */
    public static void updateDialog() {
        if (!GameCanvas.isCutscene) return;
        if (!GameController.hasNoText()) {
            switch (GameController.advanceText()) {
                case 1:
                    // submenuIndex is the line cursor within the current text. It is
                    // pre-incremented so that getTextLine gets the next line and the cursor stays
                    // on the line being shown.
                    if (!GameController.isLastLine(GameCanvas.submenuIndex)) {
                        GameCanvas.titleText = GameController.getTextLine(++GameCanvas.submenuIndex);
                        GameController.setTextContent(GameCanvas.titleText);
                        // This early return skips updateSprites for this frame; every other path
                        // reaches it.
                        return;
                    } else {
                        // Only a sum below 3 loads another text. For example, prevKeys -3 becomes
                        // 0 and loads entry dialogIndex*3 of the level's row, while prevKeys 0
                        // becomes 3 and ends the dialog.
                        GameCanvas.prevKeys += 3;
                        if (GameCanvas.prevKeys < 3) {
                            // Three entries per dialog in the dialogTable row, as where the dialog starts.
                            GameController.setTextSource(GameCanvas.dialogTexts[GameCanvas.dialogTable[GameCanvas.level][(GameCanvas.dialogIndex << 1) + GameCanvas.dialogIndex + GameCanvas.prevKeys + 0]], GameCanvas.font);
                            // A new text source starts again at its first line.
                            GameCanvas.submenuIndex = 0;
                            GameCanvas.titleText = GameController.getTextLine(GameCanvas.submenuIndex);
                            GameController.setTextContent(GameCanvas.titleText);
                        } else {
                            // Clearing the text and isCutscene ends the dialog; the keys are reset
                            // only when the text waited for key presses (cutsceneUpdates clear).
                            if (!GameCanvas.cutsceneUpdates) GameCanvas.resetKeys();
                            GameController.setTextContent(null);
                            GameCanvas.isCutscene = false;
                        }
                    }
                default:
                    break;
            }
        }
        // Runs on every cutscene frame that did not return above, including the frame on which the
        // dialog ended.
        GameController.updateSprites();
    }

    /**
     * Drops the references to the story text, text, aboutText, resetSounds entries 60 and 57 and
     * SpriteFont.lineOffsets, then asks both fonts to clear their buffers. Only the font checks
     * guard a call; the other checks just skip a redundant null assignment.
     */
    public static void freeResources() {
        if (GameCanvas.storyKey != null) {
            GameCanvas.storyKey = null;
        }

        if (GameCanvas.text != null) {
            GameCanvas.text = null;
        }

        if (GameCanvas.resetSounds[60] != null) {
            GameCanvas.resetSounds[60] = null;
        }

        if (GameCanvas.aboutText != null) {
            GameCanvas.aboutText = null;
        }

        if (GameCanvas.resetSounds[57] != null) {
            GameCanvas.resetSounds[57] = null;
        }

        if (SpriteFont.lineOffsets != null) {
            SpriteFont.lineOffsets = null;
        }

        if (GameCanvas.font != null) {
            GameCanvas.font.clearBuffers();
        }

        if (GameCanvas.secondFont != null) {
            GameCanvas.secondFont.clearBuffers();
        }
    }

    /**
     * Performs one loading step per call, keyed by bannerMode, which this method advances. Only
     * modes 0, 1, 2, 8, 12 and 18 load a sprite package, and every mode except 0 calls drawCenter
     * before loading. Every mode then reaches ensureSprite.
     */
    public static void loadStage() {
        Logger.log("Load sprite..." + GameCanvas.bannerMode);
        Logger.log("Free mem: " + Runtime.getRuntime().freeMemory());
        if (GameCanvas.bannerMode == 0) {
            GameCanvas.loadPackage(GameResources.sprPaths[0], false);
        } else if (GameCanvas.bannerMode == 1) {
            GameCanvas.drawCenter();
            GameCanvas.loadPackage(GameResources.sprPaths[4], false);
        } else if (GameCanvas.bannerMode == 2) {
            GameCanvas.drawCenter();
            GameCanvas.loadPackage(GameResources.sprPaths[1], false);
        } else if (GameCanvas.bannerMode == 8) {
            GameCanvas.drawCenter();
            GameCanvas.loadPackage(GameResources.sprPaths[2], false);
        } else if (GameCanvas.bannerMode == 12) {
            GameCanvas.drawCenter();
            GameCanvas.loadPackage(GameResources.sprPaths[3], false);
        } else if (GameCanvas.bannerMode == 18) {
            GameCanvas.drawCenter();
            GameCanvas.loadPackage(GameResources.sprPaths[5], false);
        }

        GameController.ensureSprite(GameCanvas.bannerMode);
        // Moves transitionOffset a fraction 1/(22 - bannerMode) of the way to 90, then
        // post-increments bannerMode. For example, offset 0 at mode 0 adds 90/22 = 4; at mode 21
        // the divisor is 1, so the offset lands exactly on 90.
        GameCanvas.transitionOffset += (90 - GameCanvas.transitionOffset) / (22 - GameCanvas.bannerMode++);
    }

    /**
     * The sprite index doubles as the redraw target. Type 0 repaints through GameController, type
     * 2 redraws the Camera cache, and type 1 or any other value draws nothing. Callers pass end
     * cell coordinates, not sizes, in the last two arguments.
     */
    private static void drawByType(int type, int x, int y, int w, int h) {
        if (type == 0) {
            GameController.repaintRegion(x, y, w, h);
        } else if (type == 1) {
            return;
        } else if (type == 2) {
            Camera.redrawCache(x, y, w, h);
        }
    }

    // Redraws only the cell strips uncovered when the view moves by less than its size
    static void moveSprite(int x, int y, int idx, int cellW, int cellH, int w, int h) {
        // Cells are the pixel position divided by the cell size. For each idx, tmpX/tmpY hold the
        // last pixel position and tmpSpeedX/tmpSpeedY hold the last cell, with -1,-1 meaning none
        // has been recorded yet.
        int cellX = x / cellW;
        int cellY = y / cellH;
        int oldCellX = GameCanvas.tmpX[idx] / cellW;
        int oldCellY = GameCanvas.tmpY[idx] / cellH;
        // Staying in the same cell needs no redraw; only the pixel position is recorded.
        if (cellX == GameCanvas.tmpSpeedX[idx] && cellY == GameCanvas.tmpSpeedY[idx]) {
            GameCanvas.tmpX[idx] = x;
            GameCanvas.tmpY[idx] = y;
        } else {
            // The incremental path needs a recorded cell and a move shorter than the view (w by h
            // cells). Otherwise the whole view is redrawn at the new cell.
            if ((GameCanvas.tmpSpeedX[idx] != -1 || GameCanvas.tmpSpeedY[idx] != -1) && GameCanvas.abs(cellX - oldCellX) < w && GameCanvas.abs(cellY - oldCellY) < h) {
                // minX/minY take the smaller of the old and new cell, and maxX/maxY the other,
                // because the sum minus the minimum leaves the larger one. For example, old cell 3
                // and new cell 5 give minX 3 and maxX 5.
                int minX = x >= GameCanvas.tmpX[idx] ? oldCellX : cellX;
                int minY = y >= GameCanvas.tmpY[idx] ? oldCellY : cellY;
                int maxX = cellX + oldCellX - minX;
                int maxY = cellY + oldCellY - minY;
                // Moving right, the newly exposed columns start at the old view's right edge (minX
                // + w); moving left, they start at the new left cell. With w 10 and a move from
                // cell 3 to 5 this gives columns 13 to 15; a move from 3 to 1 gives columns 1 to
                // 3.
                int left = GameCanvas.tmpX[idx] < x ? minX + w : minX;
                int right = left - minX + maxX;
                // When the cell column did not change but the pixels did, the strip would have no
                // width, so it is widened by one cell toward the movement.
                if (left == right) {
                    if (x > GameCanvas.tmpX[idx]) {
                        --left;
                    } else if (x < GameCanvas.tmpX[idx]) {
                        ++right;
                    }
                }

                // The column strip spans h rows starting at the lower cell row when moving down or
                // not at all, and at the upper one when moving up.
                int top = GameCanvas.tmpY[idx] <= y ? maxY : minY;
                drawByType(idx, left, top, right, top + h);
                // The row strip covers the columns shared by the old and new views. Its rows are
                // the newly exposed ones: with h 8 and a move from row 2 to 4, it covers rows 10
                // to 12.
                int stripLeft = maxX;
                int stripRight = minX + w;
                int stripTop = GameCanvas.tmpY[idx] < y ? minY + h : minY;
                int stripBottom = GameCanvas.tmpY[idx] < y ? maxY + h : maxY;
                // This widening applies the same one-cell rule as the column strip, for a pixel
                // move within the same cell row.
                if (stripTop == stripBottom) {
                    if (y > GameCanvas.tmpY[idx]) {
                        --stripTop;
                    } else if (y < GameCanvas.tmpY[idx]) {
                        ++stripBottom;
                    }
                }

                drawByType(idx, stripLeft, stripTop, stripRight, stripBottom);
            } else {
                drawByType(idx, cellX, cellY, cellX + w, cellY + h);
            }

            // Records the new cell and pixel position so the next call diffs against them.
            GameCanvas.tmpSpeedX[idx] = cellX;
            GameCanvas.tmpSpeedY[idx] = cellY;
            GameCanvas.tmpX[idx] = x;
            GameCanvas.tmpY[idx] = y;
        }
    }

    private static int getPlayerStat() {
        // Requires Sprite.player to be a World; any other type throws ClassCastException here.
        return ((World)Sprite.player).stats[1];
    }

    /**
     * Runs a two-step hint sequence on level 0 only. A positive player stat shows the first hint,
     * one key group moves to the second hint, and another key group ends both hints and turns the
     * HUD off. Clearing targetUnit and tempUnit makes drawOverlay build its sprite again the next
     * time that hint is shown.
     */
    public static void updateOverlay() {
        if (GameCanvas.level != 0) return;
        if (!GameCanvas.showHud) return;
        if (GameCanvas.hintsSuppressed) return;
        if (GameCanvas.firstHintShown) {
            if (GameCanvas.isKeyPressed(262144)) {
                GameCanvas.firstHintShown = false;
                GameCanvas.secondHintShown = true;
                GameCanvas.targetUnit = null;
            }
            return;
        }
        if (GameCanvas.secondHintShown) {
            if (GameCanvas.isKeyPressed(32)) {
                GameCanvas.firstHintShown = false;
                GameCanvas.secondHintShown = false;
                GameCanvas.showHud = false;
                GameCanvas.tempUnit = null;
                GameCanvas.targetUnit = null;
            }
            return;
        }
        int stat = getPlayerStat();
        if (stat > 0) {
            GameCanvas.firstHintShown = true;
        }
    }

    /**
     * Keeps the same guards as updateOverlay, so it draws only the hint that updateOverlay has
     * set. Each hint sprite is created on first use, with frame 52 or 50 of spriteBank[2].
     */
    public static void drawOverlay(Graphics g) {
        if (GameCanvas.level != 0) return;
        if (!GameCanvas.showHud) return;
        if (GameCanvas.hintsSuppressed) return;
        if (GameCanvas.firstHintShown) {
            if (GameCanvas.targetUnit == null) {
                GameCanvas.targetUnit = new Sprite();
                GameCanvas.targetUnit.setFrames(GameCanvas.spriteBank[2], 52);
            }
            int x = Sprite.player.pos[0];
            int y = Sprite.player.pos[1];
            // The player position is shifted right by 8 to get the pixel value that is compared
            // against the camera. For example, pos 12800,25600 with camera 10,40 draws at 50-10+20
            // = 60 and 100-40-17 = 43.
            int drawX = (x >> 8) - GameCanvas.cameraX - 0 + 20;
            int drawY = (y >> 8) - GameCanvas.cameraY - 12 - 5;
            GameCanvas.targetUnit.drawFrame(g, drawX, drawY);
        } else if (GameCanvas.secondHintShown) {
            if (GameCanvas.tempUnit == null) {
                GameCanvas.tempUnit = new Sprite();
                GameCanvas.tempUnit.setFrames(GameCanvas.spriteBank[2], 50);
            }
            int x = Sprite.player.pos[0];
            int y = Sprite.player.pos[1];
            int drawX = (x >> 8) - GameCanvas.cameraX - 0 + 20;
            int drawY = (y >> 8) - GameCanvas.cameraY - 12 - 5;
            GameCanvas.tempUnit.drawFrame(g, drawX, drawY);
        }
    }

    /**
     * Checks the key groups in a fixed order and returns the first one pressed, or 0 if none is.
     * The first two groups move selection by one with wraparound over count entries. For example,
     * with count 3, moving from 0 goes to -1, which becomes 2; moving from 2 goes to 3, which
     * becomes 3 % 3 = 0.
     */
    public static final int pollKey(int count) {
        if (GameCanvas.isKeyPressed(1028)) {
            GameCanvas.selection--;
            GameCanvas.selection = GameCanvas.selection < 0 ? count - 1 : GameCanvas.selection % count;
            // An entry marked false in enabledMask is stepped over once more, so at most one
            // disabled entry is skipped per press. Indices past the mask's length count as
            // enabled.
            if (GameCanvas.enabledMask != null
                && GameCanvas.selection < GameCanvas.enabledMask.length
                && !GameCanvas.enabledMask[GameCanvas.selection]) {
                GameCanvas.selection--;
                GameCanvas.selection = GameCanvas.selection < 0 ? count - 1 : GameCanvas.selection % count;
            }
            return 1028;
        }
        if (GameCanvas.isKeyPressed(2304)) {
            GameCanvas.selection++;
            GameCanvas.selection = GameCanvas.selection < 0 ? count - 1 : GameCanvas.selection % count;
            if (GameCanvas.enabledMask != null
                && GameCanvas.selection < GameCanvas.enabledMask.length
                && !GameCanvas.enabledMask[GameCanvas.selection]) {
                GameCanvas.selection++;
                GameCanvas.selection = GameCanvas.selection < 0 ? count - 1 : GameCanvas.selection % count;
            }
            return 2304;
        }
        if (GameCanvas.isKeyPressed(4112)) {
            return 4112;
        } else if (GameCanvas.isKeyPressed(8256)) {
            return 8256;
        } else if (GameCanvas.isKeyPressed(49184)) {
            // Both of the last two groups set uiMode 3 before returning, which drawCurrentScreen
            // treats as a request to rebuild its screen.
            GameCanvas.uiMode = 3;
            return 49184;
        } else if (GameCanvas.isKeyPressed(65536)) {
            GameCanvas.uiMode = 3;
            return 65536;
        }
        return 0;
    }

    public static void drawStageMenu(Graphics g) {
        GameCanvas.clearScreen();
        GameCanvas.drawMenuLogo(g);
        GameCanvas.drawFrameBorder(g);
        // Shows maxLevel + 1 entries, so every stage up to the highest one reached can be chosen.
        GameCanvas.drawMenuList(g, GameCanvas.menuIds, GameCanvas.maxLevel + 1, GameCanvas.selection, 88, 80, 16, 100);
    }

    public static void drawSubMenu(Graphics g) {
        GameCanvas.clearScreen();
        GameCanvas.drawMenuLogo(g);
        GameCanvas.drawFrameBorder(g);
        GameCanvas.drawMenuEntry(g, GameCanvas.resetSounds[77], 13, 80, 150, false);
        // The list length is difficulty, matching the count that handleMenuSelect passes to
        // pollKey.
        GameCanvas.drawMenuList(g, GameCanvas.menuIdsStatus, GameCanvas.difficulty, GameCanvas.selection, 88, 110, 16, 100);
    }

    /**
     * On the confirm group, the chosen entry is stored in menuBase and level 1 is targeted. On the
     * back group, level 7 is targeted when pendingState is 1 (as set by options entry 2), and
     * otherwise level 13 with selection preset to 1.
     */
    public static void handleMenuSelect() {
        int key = pollKey(GameCanvas.difficulty);
        switch (key) {
            case 49184:
                GameCanvas.menuBase = GameCanvas.selection;
                GameCanvas.setTargetLevel(1);
                break;
            case 65536:
                if (GameCanvas.pendingState == 1) {
                    GameCanvas.setTargetLevel(7);
                } else {
                    GameCanvas.setTargetLevel(13); GameCanvas.selection = 1;
                }
                GameCanvas.resetKeys();
            default:
        }
    }

    /**
     * Parses entry 1 of "/mm" into tempSprite only when it is absent. It then draws every part at
     * 86,110 with the requested palette.
     */
    private static void drawBackground(Graphics g, int palette) {
        if (GameCanvas.tempSprite == null) {
            GameCanvas.loadPackage("/mm", false);
            GameCanvas.tempSprite = new SpriteFont();
            GameCanvas.tempSprite.parseData(GameCanvas.readEntry(1, false), 0, 0);
            GameCanvas.drawCenter();
        }

        GameCanvas.tempSprite.selectPalette(palette);
        GameCanvas.tempSprite.drawAllParts(g, 0, 86, 110, 0, 0, 0);
    }

    public static void drawSplash(Graphics g) {
        // Creates tempSprite before loading, so after an exception the reference is still set and
        // drawBackground skips its own load.
        if (GameCanvas.tempSprite == null) {
            try {
                GameCanvas.tempSprite = new SpriteFont();
                GameCanvas.loadPackage("/mm", false);
                GameCanvas.tempSprite.load(GameCanvas.readEntry(1, false), 0);
                GameCanvas.tempSprite.selectPalette(0);
                GameCanvas.drawCenter();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        drawBackground(g, 0);
        // The prompt shows on 5 frames of every 10: frameIndex 13 gives 3 and draws, 17 gives 7
        // and hides. The lower bound also excludes the negative remainders that Java gives for a
        // negative frameIndex.
        int blink = GameCanvas.frameIndex % 10;
        if (blink >= 0 && blink < 5) {
            GameCanvas.font.selectPalette(2);
            GameCanvas.font.drawText(g, GameCanvas.resetSounds[3], 88, 200, 17);
        }

        GameCanvas.frameIndex++;
    }

    /**
     * The text starts at y = 220 - storyPos and rises by storyMode pixels per frame, so storyMode
     * 0 freezes it. The black bands drawn last mask the top and bottom 20 pixels.
     */
    public static void drawCredits(Graphics g) {
        GameCanvas.clearScreen();
        g.setClip(0, 0, 176, 220);
        GameCanvas.font.setLineSpacing(4);
        GameCanvas.font.selectPalette(2);
        GameCanvas.font.drawWrapped(g, GameCanvas.storyKey, 0, GameCanvas.storyKey.length(), 88, 220 - GameCanvas.storyPos, 1, true);
        GameCanvas.storyPos += GameCanvas.storyMode;
        // Scrolling restarts once storyPos passes 220 pixels plus 10 pixels per line of helpLines.
        if (GameCanvas.storyPos - 220 >= GameCanvas.helpLines * 10) {
            GameCanvas.storyPos = 0;
        }

        g.setColor(0);
        g.fillRect(0, 0, 176, 20);
        g.fillRect(0, 200, 176, 20);
    }

    /**
     * Returns the number of newline characters plus one: an empty string counts as 1 line, and a
     * trailing newline adds an empty last line.
     */
    static int countLines(String text) {
        int lines = 0;

        for(int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
                ++lines;
            }
        }

        return lines + 1;
    }

    /**
     * Back leaves for level 13 and drops storyKey. The other two groups cycle the scroll speed.
     * One maps 0..4 to 1,2,3,4,1 and so never gives 0; the other maps 0..4 to 3,0,1,2,3 and so
     * never gives 4.
     */
    public static void handleScrollKeys() {
        if (GameCanvas.isKeyPressed(65536)) {
            GameCanvas.setTargetLevel(13);
            GameCanvas.storyKey = null;
        } else if (GameCanvas.isKeyPressed(2304)) {
            GameCanvas.storyMode = GameCanvas.storyMode % 4 + 1;
        } else if (GameCanvas.isKeyPressed(1028)) {
            GameCanvas.storyMode = (GameCanvas.storyMode + 3) % 4;
        }
    }

    /**
     * Text 57 of bank 0 is taken and the bank is released before editing. The first
     * seven-character "%VVVVVV" marker is replaced by the application's MIDlet-Version property,
     * so text 57 must contain that marker or substring throws.
     */
    public static void loadVersionText() {
        GameCanvas.loadGameText(0);
        GameCanvas.storyKey = GameCanvas.getText(57);
        GameCanvas.releaseText();
        String version = ((MIDlet)GloftGRAW2.instance).getAppProperty("MIDlet-Version");
        int start = GameCanvas.storyKey.indexOf("%VVVVVV");
        int end = start + 7;
        GameCanvas.storyKey = (new StringBuffer()).append(GameCanvas.storyKey.substring(0, start)).append(version).append(GameCanvas.storyKey.substring(end)).toString();
    }

    /**
     * Draws only the line at lineCursor. An arrow is shown above when earlier lines exist and
     * below when later ones do, matching the bounds that handleListKeys enforces.
     */
    public static void drawItemList(Graphics g) {
        GameCanvas.clearScreen();
        GameCanvas.font.setLineSpacing(4);
        GameCanvas.font.selectPalette(2);
        GameCanvas.font.drawLineAt(g, GameCanvas.aboutText, SpriteFont.lineCursor, 88, 110, 3);
        g.setColor(8713708);
        if (SpriteFont.lineCursor > 0) {
            GameCanvas.drawArrow(g, 210, 58, 206);
        }

        if (SpriteFont.lineCursor < SpriteFont.totalLines - 1) {
            GameCanvas.drawArrow(g, 206, 118, 210);
        }

    }

    public static void handleListKeys() {
        if (GameCanvas.isKeyPressed(65536)) {
            // Back returns to the screen that opened the list, 13 when mode is 20 and 9
            // otherwise.
            if (GameCanvas.mode == 20) {
                GameCanvas.setTargetLevel(13);
            } else {
                GameCanvas.setTargetLevel(9);
            }
        } else if (GameCanvas.isKeyPressed(2304) && SpriteFont.lineCursor < SpriteFont.totalLines - 1) {
            ++SpriteFont.lineCursor;
        } else if (GameCanvas.isKeyPressed(1028) && SpriteFont.lineCursor > 0) {
            --SpriteFont.lineCursor;
        }

    }

    /**
     * Uses the same projection as drawOverlay but without the 20-pixel x shift and with the marker
     * 10 pixels higher.
     */
    public static void drawCursor(Graphics g) {
        int x = Sprite.player.pos[0];
        int y = Sprite.player.pos[1];
        int drawX = (x >> 8) - GameCanvas.cameraX - 0;
        int drawY = (y >> 8) - GameCanvas.cameraY - 12 - 15;
        // The marker is drawn only while cameraY is at least 1450; above that it clears hintVisible
        // and draws nothing.
        if (GameCanvas.cameraY < 1450) {
            GameCanvas.hintVisible = false;
        } else {
            GameCanvas.spriteBank[2].drawFrame(g, 56, 0, drawX, drawY, 0, 0, 0);
        }
    }

    /**
     * Works in two phases. uiMode 3 does a one-time setup that fills the screen, draws the frame
     * and wraps the chapter text, then switches to uiMode 1. uiMode 1 draws that chapter's text
     * and sprites only once every sprite bank it uses is loaded, so it simply retries on later
     * calls. Only chapter 1 moves on to uiMode 2 after drawing. The power bar is drawn on every
     * call.
     */
    public static void drawCurrentScreen(Graphics g, int progress) {
        if (GameCanvas.uiMode == 3) {
            if (GameCanvas.mmSprite == null) {
                GameCanvas.loadPackage("/mm", false);
                GameCanvas.mmSprite = new SpriteFont();
                GameCanvas.mmSprite.parseData(GameCanvas.readEntry(0, false), 0, 0);
                GameCanvas.drawCenter();
            }

            if (GameCanvas.tempSprite != null) {
                GameCanvas.tempSprite.release();
                GameCanvas.tempSprite = null;
                System.gc();
            }

            // The caller's clip is saved so that the full-screen fill can ignore it, and it is
            // restored before the backdrop and the frame are drawn.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.setColor(-16577770);
            g.setClip(0, 0, 176, 220);
            g.fillRect(0, 0, 176, 220);
            g.setClip(clipX, clipY, clipW, clipH);
            GameCanvas.drawBackdrop(g);
            g.setColor(4882827);
            g.drawRect(17, 24, 137, 153);
            GameCanvas.font.selectPalette(1);
            GameCanvas.font.drawText(g, GameCanvas.resetSounds[0], 88, 200, 33);
            GameCanvas.uiFlag = GameCanvas.chapter;
            // Chapter texts start at id 7, so chapter 2 wraps text 9 to a width of 131 pixels.
            GameCanvas.hiText = GameCanvas.font.wrap(GameCanvas.getText(GameCanvas.uiFlag + 7), 131);
            GameCanvas.font.selectPalette(2);
            GameCanvas.uiMode = 1;
            GameCanvas.mmSprite = null;
            GameCanvas.tempSprite = null;
        } else if (GameCanvas.uiMode == 1 && GameCanvas.spriteBank != null) {
            if (GameCanvas.chapter == 0) {
                if (GameCanvas.spriteBank[0] != null && GameCanvas.spriteBank[2] != null) {
                    GameCanvas.font.drawText(g, GameCanvas.hiText, 20, 139, 0);
                    GameCanvas.spriteBank[2].drawFrame(g, 47, 0, 85, 74, 0, 0, 0);
                    GameCanvas.spriteBank[0].drawFrame(g, 3, 1, 85, 89, 0, 0, 0);
                }
            } else if (GameCanvas.chapter == 1) {
                if (GameCanvas.spriteBank[1] != null && GameCanvas.spriteBank[6] != null && GameCanvas.spriteBank[0] != null && GameCanvas.spriteBank[3] != null) {
                    GameCanvas.font.drawText(g, GameCanvas.hiText, 20, 139, 0);
                    GameCanvas.spriteBank[1].drawFrame(g, 78, 4, 92, 94, 0, 0, 0);
                    GameCanvas.spriteBank[1].drawFrame(g, 76, 4, 77, 79, 0, 0, 0);
                    GameCanvas.spriteBank[6].drawFrame(g, 1, 4, 87, 64, 0, 0, 0);
                    GameCanvas.spriteBank[3].drawFrame(g, 0, 0, 102, 121, 0, 0, 0);
                    GameCanvas.spriteBank[0].drawFrame(g, 5, 2, 102, 124, 0, 0, 0);
                    GameCanvas.uiMode = 2;
                }
            } else if (GameCanvas.chapter == 4) {
                if (GameCanvas.spriteBank[1] != null && GameCanvas.spriteBank[13] != null && GameCanvas.spriteBank[0] != null && GameCanvas.spriteBank[9] != null && GameCanvas.spriteBank[2] != null) {
                    GameCanvas.font.drawText(g, GameCanvas.hiText, 20, 139, 0);
                    GameCanvas.spriteBank[1].drawFrame(g, 18, 2, 117, 59, 1, 0, 0);
                    GameCanvas.spriteBank[13].drawFrame(g, 0, 0, 62, 109, 0, 0, 0);
                    GameCanvas.spriteBank[9].drawFrame(g, 36, 0, 62, 94, 0, 0, 0);
                    GameCanvas.spriteBank[0].drawFrame(g, 80, 0, 62, 94, 0, 0, 0);
                    GameCanvas.spriteBank[2].drawFrame(g, 5, 0, 90, 109, 0, 0, 0);
                    GameCanvas.spriteBank[2].drawFrame(g, 9, 0, 37, 109, 0, 0, 0);
                    GameCanvas.spriteBank[2].drawFrame(g, 51, 0, 47, 59, 0, 0, 0);
                }
            } else if (GameCanvas.chapter == 2) {
                if (GameCanvas.spriteBank[0] != null && GameCanvas.spriteBank[3] != null && GameCanvas.spriteBank[2] != null) {
                    GameCanvas.font.drawText(g, GameCanvas.hiText, 23, 139, 0);
                    GameCanvas.spriteBank[2].drawFrame(g, 3, 0, 87, 104, 0, 0, 0);
                    GameCanvas.spriteBank[3].drawFrame(g, 20, 0, 87, 89, 0, 0, 0);
                    GameCanvas.spriteBank[0].drawFrame(g, 36, 2, 87, 84, 0, 0, 0);
                }
            } else if (GameCanvas.chapter == 3) {
                if (GameCanvas.spriteBank[1] != null && GameCanvas.spriteBank[0] != null && GameCanvas.spriteBank[3] != null) {
                    GameCanvas.font.drawText(g, GameCanvas.hiText, 23, 139, 0);
                    GameCanvas.spriteBank[1].drawFrame(g, 18, 2, 47, 59, 0, 0, 0);
                    GameCanvas.spriteBank[1].drawFrame(g, 18, 2, 127, 59, 1, 0, 0);
                    GameCanvas.spriteBank[3].drawFrame(g, 21, 2, 87, 109, 0, 0, 0);
                    GameCanvas.spriteBank[0].drawFrame(g, 23, 0, 87, 119, 0, 0, 0);
                }
            } else if (GameCanvas.chapter == 5 && GameCanvas.spriteBank[3] != null && GameCanvas.spriteBank[0] != null && GameCanvas.spriteBank[9] != null && GameCanvas.spriteBank[2] != null) {
                GameCanvas.font.drawText(g, GameCanvas.hiText, 20, 139, 0);
                GameCanvas.spriteBank[2].drawFrame(g, 51, 0, 87, 74, 0, 0, 0);
                GameCanvas.spriteBank[0].drawFrame(g, 2, 1, 57, 94, 0, 0, 0);
                GameCanvas.spriteBank[3].drawFrame(g, 59, 0, 87, 114, 0, 0, 0);
                GameCanvas.spriteBank[9].drawFrame(g, 16, 0, 87, 104, 0, 0, 0);
            }
        }

        GameCanvas.drawPowerBar(g, progress);
    }

    public static void drawDetail(Graphics g) {
        GameCanvas.clearScreen();
        GameCanvas.drawBackdrop(g);
        GameCanvas.font.selectPalette(0);
        // The title string index comes from menuIds for the current chapter.
        GameCanvas.font.drawText(g, GameCanvas.resetSounds[GameCanvas.menuIds[GameCanvas.chapter]], 65, 16, 20);
        g.setColor(4882827);
        g.drawRect(18, 113, 140, 67);
    }

    /**
     * Moves the point held in uiTimer (x) and uiCounter (y) along the line from cur to target.
     * Callers must seed those two fields, because cur is the line's start and not the moving
     * point. The axis with the larger distance steps by speed, and the other axis is derived from
     * slope, which is absDy*100/absDx.
     */
    public static boolean stepTowards(int curX, int curY, int targetX, int targetY, int speed) {
        int dx = targetX - curX;
        int dy = targetY - curY;
        int absDx = GameCanvas.abs(dx);
        int absDy = GameCanvas.abs(dy);
        int slope = absDy * 100 / absDx;
        int stepX = 0;
        int stepY = 0;
        if (absDx <= absDy) {
            // Y-major case. For example, from 0,0 to 50,100 with speed 10 and uiCounter seeded at
            // 0, uiCounter becomes 10 and the x offset is 10*100/200 = 5.
            GameCanvas.uiCounter += dy > 0 ? speed : -speed;
            // Passing the target in the direction of travel snaps both coordinates onto it, so the
            // point never overshoots.
            if (GameCanvas.uiCounter >= targetY && curY < targetY || GameCanvas.uiCounter <= targetY && curY > targetY) {
                GameCanvas.uiCounter = targetY;
                GameCanvas.uiTimer = targetX;
            } else {
                int offset = GameCanvas.abs((GameCanvas.uiCounter - curY) * 100 / slope);
                GameCanvas.uiTimer = dx > 0 ? curX + offset : curX - offset;
            }
        } else {
            // X-major case. For example, toward 100,50 (slope 50), uiTimer 10 gives a y offset of
            // 10*50/100 = 5.
            GameCanvas.uiTimer += dx > 0 ? speed : 0 - speed;
            if (GameCanvas.uiTimer >= targetX && curX < targetX || GameCanvas.uiTimer <= targetX && curX > targetX) {
                GameCanvas.uiTimer = targetX;
                GameCanvas.uiCounter = targetY;
            } else {
                int offset = GameCanvas.abs((GameCanvas.uiTimer - curX) * slope / 100);
                GameCanvas.uiCounter = dy > 0 ? curY + offset : curY - offset;
            }
        }

        // Arrival is reported once both coordinates are at their targets.
        return GameCanvas.uiTimer == targetX && GameCanvas.uiCounter == targetY;
    }

    /**
     * Confirm acts on seven entries. Entry 0 resumes the saved chapter and menuBase when nextMenuA
     * is 0 or more (resetState sets it to -1 for none) and otherwise goes to level 7. Entry 1
     * opens a text screen when there is a saved point and otherwise starts a new game at chapter
     * 0, level 18. Entry 2 sets pendingState 1, which handleMenuSelect and handleActionKey check.
     */
    public static void handleOptionsKeys() {
        int key = pollKey(7);
        switch (key) {
            case 49184:
                switch (GameCanvas.selection) {
                    case 0:
                        if (GameCanvas.nextMenuA >= 0) {
                            GameCanvas.chapter = GameCanvas.nextMenuA;
                            GameCanvas.menuBase = GameCanvas.nextMenuB >= 0 ? GameCanvas.nextMenuB : 0;
                            GameCanvas.setTargetLevel(1);
                        } else {
                            GameCanvas.setTargetLevel(7);
                        }
                        GameCanvas.pendingState = 0;
                        GameCanvas.resetKeys();
                        break;
                    case 1:
                        GameCanvas.resetKeys();
                        if (GameCanvas.nextMenuA >= 0) {
                            GameCanvas.openTextScreen(76, 4);
                        } else {
                            GameCanvas.pendingState = 0;
                            GameCanvas.chapter = 0;
                            GameCanvas.setTargetLevel(18);
                        }
                        break;
                    case 2:
                        GameCanvas.resetKeys();
                        GameCanvas.pendingState = 1;
                        GameCanvas.setTargetLevel(7);
                        break;
                    case 3:
                        GameCanvas.resetKeys();
                        GameCanvas.setTargetLevel(14);
                        break;
                    case 4:
                        GameCanvas.setTargetLevel(20);
                        break;
                    case 5:
                        GameCanvas.setTargetLevel(19);
                        break;
                    case 6:
                        GameCanvas.openTextScreen(21, 3);
                }
            default:
        }
    }

    /**
     * Toggles music, sound effects and vibration, then rebuilds all three labels after any confirm
     * so they show the current state. Back returns to level 13 from mode 14 and to level 9
     * otherwise.
     */
    public static void handleSettingsKeys() {
        int key = pollKey(3);
        switch (key) {
            case 49184:
                switch (GameCanvas.selection) {
                    case 0:
                        GameCanvas.resetKeys();
                        GameCanvas.musicOn = !GameCanvas.musicOn;
                        if (!GameCanvas.musicOn) {
                            GameCanvas.releaseSound(GameCanvas.currentMusic);
                        } else if (GameCanvas.mode == 14) {
                            GameCanvas.resetMenuState();
                            GameCanvas.playSound(5, 1);
                        } else if (GameCanvas.mode == 10) {
                            // sfxOn is forced on so that playSoundIndex runs, then restored, so
                            // the music toggle never changes the effects setting.
                            boolean savedSfx = GameCanvas.sfxOn;
                            GameCanvas.sfxOn = true;
                            GameCanvas.resetMenuState();
                            GameCanvas.playSoundIndex(3);
                            GameCanvas.sfxOn = savedSfx;
                        }
                        break;
                    case 1:
                        GameCanvas.resetKeys();
                        GameCanvas.sfxOn = !GameCanvas.sfxOn;
                        if (!GameCanvas.sfxOn) {
                            GameCanvas.releaseSound(GameCanvas.currentSfx);
                        } else {
                            GameCanvas.resetMenuState();
                            GameCanvas.playSoundIndex(3);
                        }
                        break;
                    case 2:
                        GameCanvas.soundOn = !GameCanvas.soundOn;
                        if (!GameCanvas.soundOn) {
                            // MIDP's vibrate takes a duration in milliseconds: 0 stops vibration
                            // and 1500 gives a 1.5-second buzz as feedback when it is enabled.
                            Display.getDisplay(GloftGRAW2.instance).vibrate(0);
                        } else {
                            Display.getDisplay(GloftGRAW2.instance).vibrate(1500);
                        }
                }

                // Each label is its name, two spaces, then resetSounds[32] when the setting is on
                // or resetSounds[33] when it is off.
                GameCanvas.optionLabels[0] = (new StringBuffer()).append(GameCanvas.resetSounds[31]).append(GameCanvas.musicOn ? (new StringBuffer()).append("  ").append(GameCanvas.resetSounds[32]).toString() : (new StringBuffer()).append("  ").append(GameCanvas.resetSounds[33]).toString()).toString();
                GameCanvas.optionLabels[1] = (new StringBuffer()).append(GameCanvas.resetSounds[30]).append(GameCanvas.sfxOn ? (new StringBuffer()).append("  ").append(GameCanvas.resetSounds[32]).toString() : (new StringBuffer()).append("  ").append(GameCanvas.resetSounds[33]).toString()).toString();
                GameCanvas.optionLabels[2] = (new StringBuffer()).append(GameCanvas.resetSounds[24]).append(GameCanvas.soundOn ? (new StringBuffer()).append("  ").append(GameCanvas.resetSounds[32]).toString() : (new StringBuffer()).append("  ").append(GameCanvas.resetSounds[33]).toString()).toString();
                break;
            case 65536:
                if (GameCanvas.mode == 14) {
                    GameCanvas.setTargetLevel(13);
                } else {
                    GameCanvas.setTargetLevel(9);
                }
            default:
        }
    }

    public static void updateProgress() {
        if (Sprite.player != null) {
            // A player sequence outside 0 to 4 that is also not 22 or 23 resets the round and
            // skips the energy logic this frame.
            if ((Sprite.player.sequence < 0 || Sprite.player.sequence > 4) && Sprite.player.sequence != 22 && Sprite.player.sequence != 23) {
                GameCanvas.resetRound();
                return;
            }
            // A health drop since the last frame cancels any pending delay or refill, so the third
            // branch restarts the cycle on the next frame if energy is short.
            if (GameCanvas.roundValue > Sprite.player.health) {
                GameCanvas.dropTimer = 0;
                GameCanvas.ammoFlag = false;
                GameCanvas.reloadFlag = false;
            }
            GameCanvas.roundValue = Sprite.player.health;
        }
        // The cycle is: energy below bonus starts a delay (ammoFlag), after barLayout[row + 1]
        // frames refill begins (reloadFlag), and refill stops once the player has the energy. A
        // delay of 0 or less never ends.
        if (GameCanvas.ammoFlag) {
            GameCanvas.dropTimer++;
            // barLayout is row-major with barCount entries per row and menuBase selecting the row:
            // entry 0 is the refill divisor and entry 1 is the delay in frames.
            if (GameCanvas.dropTimer >= GameCanvas.barLayout[GameCanvas.menuBase * GameCanvas.barCount + 1] && GameCanvas.barLayout[GameCanvas.menuBase * GameCanvas.barCount + 1] > 0) {
                GameCanvas.ammoFlag = false;
                GameCanvas.dropTimer = 0;
                GameCanvas.reloadFlag = true;
            }
        } else if (GameCanvas.reloadFlag) {
            // The refill step is bonus divided by the stage's barLayout entry, at least 1; that
            // entry must not be 0.
            int rate = GameCanvas.bonus / GameCanvas.barLayout[GameCanvas.menuBase * GameCanvas.barCount];
            // For example, bonus 30 with a divisor of 4 refills by 7 per frame, while bonus 3 with
            // a divisor of 4 gives 0, which is raised to 1.
            if (rate == 0) {
                rate = 1;
            }
            if (Sprite.player != null) {
                if (!Sprite.player.hasEnergy(GameCanvas.bonus)) {
                    Sprite.player.damageBy(GameCanvas.bonus, rate);
                } else {
                    GameCanvas.reloadFlag = false;
                }
            }
        } else if (Sprite.player != null && !Sprite.player.hasEnergy(GameCanvas.bonus)) {
            GameCanvas.ammoFlag = true;
            GameCanvas.dropTimer = 0;
            GameCanvas.reloadFlag = false;
        }
    }

    /**
     * -1 in nextMenuA and nextMenuB means there is no saved resume point. Every high score slot is
     * filled with -9999.
     */
    static void resetState() {
        GameCanvas.nextMenuA = -1;
        GameCanvas.nextMenuB = -1;
        GameCanvas.maxLevel = 0;

        for(int i = 0; i < GameCanvas.highScores.length; i++) {
            for(int j = 0; j < GameCanvas.highScores[i].length; j++) {
                GameCanvas.highScores[i][j] = -9999;
            }
        }

    }

    /**
     * Zeroes the per-run statistics. damageTaken is also incremented when handleActionKey restarts
     * a game.
     */
    public static void resetCounters() {
        GameCanvas.playTimeMs = 0L;
        GameCanvas.smallKills = 0;
        GameCanvas.bigKills = 0;
        GameCanvas.bonusCount = 0;
        GameCanvas.damageTaken = 0;
        GameCanvas.rank = 0;
    }

    public static void drawStats(Graphics g) {
        // rank is computed before drawing because the loop at the end draws one star per rank
        // point.
        GameCanvas.rank = GameCanvas.rankValueOf();
        GameCanvas.font.selectPalette(2);
        int rankIndex = GameCanvas.rankIndex();
        GameCanvas.font.drawText(g, GameCanvas.resetSounds[64], 20, 55, 20);
        GameCanvas.font.selectPalette(1);
        GameCanvas.font.drawText(g, GameCanvas.resetSounds[GameCanvas.rankTextIds[rankIndex]], 110, 55, 20);
        drawLineStrip(g, GameCanvas.levelTable, 88, 62);
        GameCanvas.font.selectPalette(2);
        GameCanvas.font.drawText(g, GameCanvas.resetSounds[68], 20, 77, 20);
        GameCanvas.font.drawText(g, GameCanvas.resetSounds[69], 155, 77, 24);
        GameCanvas.font.selectPalette(2);
        GameCanvas.font.drawText(g, GameCanvas.resetSounds[70], 20, 92, 20);
        GameCanvas.font.drawText(g, GameCanvas.resetSounds[71], 20, 110, 20);
        GameCanvas.font.drawText(g, GameCanvas.resetSounds[72], 20, 128, 20);
        GameCanvas.font.drawText(g, GameCanvas.resetSounds[81], 20, 146, 20);
        GameCanvas.font.drawText(g, (new StringBuffer()).append("").append(GameCanvas.baseScore()).toString(), 155, 92, 24);
        GameCanvas.font.drawText(g, (new StringBuffer()).append("").append(GameCanvas.ammoBonus()).toString(), 155, 110, 24);
        GameCanvas.font.drawText(g, (new StringBuffer()).append("").append(GameCanvas.speedBonus()).toString(), 155, 128, 24);
        GameCanvas.font.drawText(g, (new StringBuffer()).append("").append(GameCanvas.comboBonus()).toString(), 155, 146, 24);
        drawLineStrip(g, GameCanvas.levelTable, 88, 154);
        GameCanvas.font.drawText(g, GameCanvas.resetSounds[74], 20, 169, 20);
        GameCanvas.font.drawText(g, (new StringBuffer()).append("").append(GameCanvas.computeScore()).toString(), 155, 169, 24);
        GameCanvas.font.drawText(g, GameCanvas.resetSounds[75], 20, 184, 20);
        // The unlock notice appears only on chapter 5, and shows on 3 of every 6 ticks (remainders
        // 3 to 5).
        if (GameCanvas.chapter == 5 && GameCanvas.newModeUnlocked) {
            GameCanvas.font.selectPalette(1);
            if (GameCanvas.tickCounter % 6 > 2) {
                GameCanvas.font.drawText(g, GameCanvas.resetSounds[78], 88, 199, 17);
            }
        }

        for(int i = 0; i < GameCanvas.rank; ++i) {
            // Stars are frame 64 of spriteBank[2], placed 15 pixels apart starting at x 85.
            GameCanvas.spriteBank[2].drawFrame(g, 64, 0, 85 + i * 15, 181, 0, 0, 0);
        }

    }

    /**
     * Back clears the message and returns to prevStateCopy. For stepDelay 3 and 4 it restores
     * selection 6 and 1, which are the options entries that call openTextScreen with 3 and 4 as
     * second argument. Keys are reset on every call, whether or not a key was pressed.
     */
    static void handleActionKey() {
        if (GameCanvas.isKeyPressed(65536)) {
            GameCanvas.messageText = null;
            GameCanvas.setTargetLevel(GameCanvas.prevStateCopy);
            switch (GameCanvas.stepDelay) {
                case 3:
                    GameCanvas.selection = 6;
                    break;
                case 4:
                    GameCanvas.selection = 1;
            }
        } else if (GameCanvas.isKeyPressed(49184)) {
            switch (GameCanvas.stepDelay) {
                case 0:
                    GameCanvas.resetKeys();
                    GameController.resetGame();
                    GameCanvas.damageTaken++;
                    break;
                case 1:
                    // The resume point is saved only when pendingState is 0, and maxLevel is
                    // raised to the chapter so that drawStageMenu lists it.
                    GameController.unloadLevel();
                    GameCanvas.transitionOffset = 0;
                    GameCanvas.selection = 0;
                    if (GameCanvas.pendingState == 0) {
                        GameCanvas.nextMenuA = GameCanvas.chapter;
                        GameCanvas.nextMenuB = GameCanvas.menuBase;
                    }
                    GameCanvas.maxLevel = GameCanvas.maxLevel >= GameCanvas.chapter ? GameCanvas.maxLevel : GameCanvas.chapter;
                    GameCanvas.setTargetLevel(13);
                    break;
                case 2:
                    if (GameCanvas.pendingState == 0) {
                        GameCanvas.nextMenuA = GameCanvas.chapter;
                        GameCanvas.nextMenuB = GameCanvas.menuBase;
                    }
                    GameCanvas.maxLevel = GameCanvas.maxLevel >= GameCanvas.chapter ? GameCanvas.maxLevel : GameCanvas.chapter;
                    GameCanvas.exitGame();
                    break;
                case 3:
                    GameCanvas.exitGame();
                    break;
                // Starts over completely: deletes the saved records, clears the progress fields,
                // targets level 18 and unloads the level.
                case 4:
                    GameCanvas.deleteRecords();
                    GameCanvas.pendingState = 0;
                    GameCanvas.chapter = 0;
                    GameCanvas.maxLevel = 0;
                    GameCanvas.setTargetLevel(18);
                    GameController.unloadLevel();
                    break;
            }

            GameCanvas.messageText = null;
        }

        GameCanvas.resetKeys();
    }

    /**
     * Redraws the screen underneath first: the help screen for steps 0 to 2 and the menu screen
     * for steps 3 and 4. It then draws a filled, outlined box with the message centered at 88,122.
     */
    static void drawMessageBox(Graphics g) {
        switch (GameCanvas.stepDelay) {
            case 0:
            case 1:
            case 2:
                Camera.drawHelpScreen(GameCanvas.gc);
                break;
            case 3:
            case 4:
                GameCanvas.drawMenuScreen(GameCanvas.gc);
        }

        g.setColor(-16577770);
        g.fillRect(26, 80, 123, 83);
        g.setColor(4882827);
        g.drawRect(26, 80, 123, 83);
        GameCanvas.font.setLineSpacing(4);
        GameCanvas.font.selectPalette(2);
        GameCanvas.font.drawText(g, GameCanvas.messageText, 88, 122, 3);
    }

    static void drawIntro(Graphics g) {
        // The intro is drawn once on entering uiMode 2 and again only when resumed is set.
        if (GameCanvas.uiMode != 2 || GameCanvas.resumed) {
            // If either sprite is missing, "/mm" is reloaded, but only tempSprite is created here;
            // drawCenter follows the load.
            if (GameCanvas.tempSprite == null || GameCanvas.mmSprite == null) {
                GameCanvas.loadPackage("/mm", false);
                if (GameCanvas.tempSprite == null) {
                    GameCanvas.tempSprite = new SpriteFont();
                    GameCanvas.tempSprite.parseData(GameCanvas.readEntry(1, false), 0, 0);
                    GameCanvas.tempSprite.selectPalette(1);
                }

                GameCanvas.drawCenter();
            }

            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            // The wrapped text goes to GameCanvas.gc while the sprite frame goes to g.
            GameCanvas.font.drawWrapped(GameCanvas.gc, GameCanvas.resetSounds[83], 0, GameCanvas.resetSounds[83].length(), 88, 58, 3, false);
            GameCanvas.gc.setClip(0, 0, 176, 220);
            GameCanvas.tempSprite.drawFrame(g, 1, 7, 88, 150, 0, 0, 0);
            if (GameCanvas.uiMode != 2) {
                GameCanvas.uiMode = 2;
            }

            if (GameCanvas.resumed) {
                GameCanvas.resumed = false;
            }
        }

    }

    // The table holds (color, half-width) pairs; pair 0 is not drawn
    private static void drawLineStrip(Graphics g, int[] colorWidths, int centerX, int y) {
        int last = (colorWidths.length >> 1) - 1;

        for(int i = last; i > 0; --i) {
            g.setColor(colorWidths[i * 2]);
            g.drawLine(centerX - colorWidths[i * 2 + 1], y, centerX + colorWidths[i * 2 + 1], y);
        }

    }
}
