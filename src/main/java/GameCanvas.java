/*
 * Runs the game as a full-screen canvas whose own thread steps a paced loop. Each pass turns key
 * events gathered on the UI thread into per-frame bit masks, advances the state picked by the
 * static mode value, then repaints and draws that same state. Nearly all state is static and
 * shared with the other game classes; setTargetLevel prepares each screen's texts, hints and data
 * before it switches mode. Packed resources must be opened with loadPackage, read with readEntry
 * and closed with drawCenter, in that order, and strings follow the same pattern through
 * loadGameText, getText and releaseText. The class also keeps the record store save, the
 * end-of-stage score and rank, and a cache of sound clips with one current effect and one current
 * music track.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * The thread starts last, after the input log fields are set, so the loop never sees them
	 * unset.
	 */
	GameCanvas() {
		inputLog = new int[16];
		inputLogged = false;
		nameBuffer = "";
		new Thread(this).start();
	}

	public final void enterFullScreen() {
		setFullScreenMode(true);
		if (isPaused) isPaused = false;
	}

	/**
	 * Marks the game paused and runs the canvas's hideNotify, so the loop stops updating and held
	 * keys are dropped.
	 */
	public static void pauseGame() {
		isPaused = true;
		GloftGRAW2.canvas.hideNotify();
	}

	/**
	 * Setting isHidden makes run skip updates and painting. Clearing keys stops a key that was
	 * down when the canvas was hidden from staying down.
	 */
	protected final void hideNotify() {
		isHidden = true;
		resetKeys();
	}

	/**
	 * Also called from run after a stall of 5 s or more. Setting resumed makes a level load in
	 * mode 2 start over. Title music restarts only if clip 5 was the current music, and gameplay
	 * (mode 3) is forced into the pause menu with its first entry selected.
	 */
	protected final void showNotify() {
		isHidden = false;
		resumed = true;
		if (musicOn && currentMusic == 5) playSound(5, 1);
		if (mode == 3) {
			selection = 0;
			tryPause(true);
		}
		Display.getDisplay(GloftGRAW2.instance).vibrate(0);
	}

	public static void exitGame() {
		saveGame();
		GloftGRAW2.quit();
	}

	/**
	 * Counts frames, not milliseconds: since 100, frameIndex 130 and limit 30 give true.
	 */
	public static boolean hasElapsed(int since, int limit) {
		return (frameIndex - since) >= limit;
	}

	public static int elapsedFrom(int since) {
		return frameIndex - since;
	}

	/**
	 * Each pass shifts keys, updates, repaints and waits for the paint to finish, then spins until
	 * 62 ms have passed since the end of painting, so a frame lasts its work time plus about 62
	 * ms. Exceptions in update or paint are dropped and the loop carries on with the next frame.
	 * Once mode is -1 the loop ends and the game is saved once more.
	 */
	public final void run() {
		frameIndex = 0;
		lastFrameTime = System.currentTimeMillis();
		while (mode != -1) {
			// While hidden the loop only spins, skipping updates, timing and painting.
			if (isHidden) continue;
			prevTime = nowTime;
			nowTime = System.currentTimeMillis();
			// a long stall is handled like a return from the background
			if (nowTime - prevTime >= 5000) showNotify();
			try {
				shiftKeys();
				// shiftKeys must run before updateState so that isKeyPressed sees this frame's new
				// presses.
				updateState();
			} catch (Exception e) {
			}
			try {
				repaint();
				// serviceRepaints blocks until paint has run, so the timing below covers the whole
				// frame.
				serviceRepaints();
				long now;
				int elapsed = (int) ((now = System.currentTimeMillis()) - lastFrameTime);
				// elapsedFrames adds up milliseconds between frames, not a count of frames.
				elapsedFrames += elapsed;
				lastFrameTime = now;
				// Play time grows only while both the current mode and prevStateCopy, the mode
				// before the last setTargetLevel, are 3.
				if (prevStateCopy == mode && prevStateCopy == 3) playTimeMs += elapsed;
				while (lastFrameTime + 62L > System.currentTimeMillis())
					Thread.yield();
				// Holding either soft-key bit (32768 or 65536) for 300 ms or more clears all key
				// state, so a held soft key does not keep acting.
				if (isKeyHeldFor(32768, 300) || isKeyHeldFor(65536, 300)) resetKeys();
				continue;
			} catch (Exception e) {
			}
		}
		saveGame();
	}

	/**
	 * The painting flag drops a nested paint call. The first Graphics is kept in gc, and the draw
	 * helpers in this class draw on that object rather than on the argument.
	 */
	public final void paint(Graphics graphics) {
		if (painting) return;
		painting = true;
		if (gc == null) gc = graphics;
		try {
			renderFrame();
			Camera.handleDebugCommand(graphics);
		} catch (Exception e) {
		}
		painting = false;
	}

	/**
	 * Alternates between two actor frames as tickCounter changes parity, at screen position 14,57.
	 */
	private static void drawIcon(Graphics graphics) {
		GameController.drawActor(graphics, 14, 57, tickCounter % 2, 10, 20, 0, 0);
	}

	/**
	 * Dispatches on mode in step with updateState. drawHints runs after every mode, so the
	 * soft-key labels land on top.
	 */
	private void renderFrame() throws Exception {
		switch (mode) {
			case 0:
				if (!drawIntroStep(gc)) {
					clearScreen();
					// Anchor 20 is Graphics.TOP | Graphics.LEFT.
					if (logoPic != null) gc.drawImage(logoPic, 18, 92, 20);
				}
				break;
			case 1:
				GameController.drawDialog(gc);
				break;
			case 2:
				// After a showNotify during loading, the partly loaded level is unloaded and
				// loading starts over at transitionOffset 0 through setTargetLevel(2).
				if (resumed) {
					resumed = false;
					GameController.unloadLevel();
					setTargetLevel(2);
					return;
				}
				MenuScreens.drawCurrentScreen(gc, transitionOffset);
				break;
			case 3:
				GameController.drawViewport();
				gc.setClip(0, 12, 176, 168);
				Camera.render();
				// Black bars grow from the top and bottom of the play area (y 12 to 179), each
				// transitionOffset pixels high. At 84 they meet and cover it.
				if (transitionOffset > 0) {
					gc.setClip(0, 12, 176, 168);
					gc.setColor(0);
					gc.fillRect(0, 12, 176, transitionOffset);
					gc.fillRect(0, 180 - transitionOffset, 176, transitionOffset);
				}
				if (mode != 6 && !isCutscene) drawPreview(gc);
				Camera.drawHud(gc);
				World.hero.draw(gc);
				// cinemaMode 3 adds 20-pixel black bands at the top and bottom of the screen.
				if (World.cinemaMode == 3) {
					gc.setColor(0);
					gc.fillRect(0, 0, 176, 20);
					gc.fillRect(0, 200, 176, 20);
				}
				// The hint cursor shows only in level 0, with no task running and hintVisible set.
				if (hintsEnabled && level == 0 && !taskRunning && hintVisible) MenuScreens.drawCursor(gc);
				if (saveMessageShown) drawFlashMessage(gc);
				Camera.drawSlotPanel(gc);
				drawIntroLogo(gc);
				drawHero(gc);
				if (showHud) MenuScreens.drawOverlay(gc);
				Camera.drawPowerupIcon(gc);
				if (taskRunning && taskEventFlag) drawIcon(gc);
				// The border is drawn last so that it covers sprites spilling past the play area.
				drawFrameBorder(gc);
				break;
			case 4:
				Camera.drawLoadingScreen(gc);
				break;
			case 5:
				Camera.drawResultScreen(gc);
				break;
			case 6:
				// Mode 6 draws the world and its panels without the HUD, hero or overlays.
				clearScreen();
				GameController.drawViewport();
				gc.setClip(0, 12, 176, 168);
				Camera.render();
				drawFrameBorder(gc);
				Camera.drawSlotPanel(gc);
				Camera.drawPowerupIcon(gc);
				drawFrameBorder(gc);
				break;
			case 7:
				MenuScreens.drawStageMenu(gc);
				break;
			case 9:
				Camera.drawSelectionMenu(gc);
				break;
			case 10:
			case 14:
				Camera.drawHelpScreen(gc);
				break;
			case 11:
				drawLogoScreen(gc);
				break;
			case 12:
				MenuScreens.drawSplash(gc);
				break;
			case 13:
				drawMenuScreen(gc);
				break;
			case 17:
				MenuScreens.drawCursor(gc);
				break;
			case 18:
				MenuScreens.drawSubMenu(gc);
				break;
			case 19:
				MenuScreens.drawCredits(gc);
				break;
			case 20:
				MenuScreens.drawItemList(gc);
				break;
			case 21:
				drawLevelIntro(gc);
				break;
			case 22:
				MenuScreens.drawItemList(gc);
				break;
			case 23:
				MenuScreens.drawMessageBox(gc);
				break;
			case 24:
				MenuScreens.drawIntro(gc);
				break;
			default:
				clearScreen();
		}
		drawHints(gc);
	}

	public static void clearScreen() {
		if (gc == null) return;
		gc.setClip(0, 0, 176, 220);
		gc.setColor(0);
		gc.fillRect(0, 0, 176, 220);
	}

	/**
	 * frameIndex counts every update. tickCounter wraps to 0 after 10000, so animations based on
	 * its remainder keep cycling.
	 */
	private void updateState() throws Exception {
		frameIndex++;
		tickCounter++;
		if (tickCounter > 10000) tickCounter = 0;
		switch (mode) {
			case -1:
				exitGame();
				return;
			case 0:
				// introStep grows by one per frame. Step -1 loads the logo images and lookup
				// masks, step 21 allocates buffers, and the step after 21 loads the font, sets up
				// mode 21 and loads the sounds. The star animation in drawIntroStep runs in
				// between, at steps 10 to 19.
				if (introStep == -1) {
					loadLogos();
					Camera.buildLookupMasks();
				} else if (introStep == 21) {
					if (slotA == null) {
						slotA = new int[31];
						slotB = new int[31];
						slotC = new int[31];
					}
					int index = 0;
					// The index is raised before use, so only entries 3, 6, ..., 30 are set to -1.
					// The arrays hold 31 entries so that index 30 fits.
					while (index < 30) {
						index += 3;
						slotA[index] = -1;
						slotB[index] = -1;
						slotC[index] = -1;
					}
					bigBuffer = new int[8192];
				} else if (introStep > 21) {
					font = loadFont(0);
					logoPic = null;
					setTargetLevel(21);
					bigBuffer = null;
					GameController.unloadLevel();
					System.gc();
					loadSounds();
				}
				introStep++;
				return;
			case 1:
				// uiMode 0 or 3 waits for any key (mask -1 matches every bit), then switches to
				// the scrolling view.
				if (uiMode == 0 || uiMode == 3) {
					if (isKeyPressed(-1)) uiMode = 1;
				} else {
					// 16416 is the bit of codes -5 and 20 plus the bit of key 5, so either starts
					// loading in mode 2.
					if (isKeyPressed(16416)) {
						setTargetLevel(2);
						MenuScreens.resetCounters();
					}
					// 15700 is the union of 5140 (codes -1, -3, 1, 2 and keys 2, 4), which moves
					// the line cursor back, and 10560 (codes -2, -4, 5, 6 and keys 6, 8), which
					// moves it forward. The cursor is kept between 0 and totalLines - 1.
					if (isKeyPressed(15700)) {
						if (isKeyPressed(5140) && SpriteFont.lineCursor > 0) SpriteFont.lineCursor--;
						if (isKeyPressed(10560) && SpriteFont.lineCursor < SpriteFont.totalLines - 1) SpriteFont.lineCursor++;
						uiMode = 1;
					}
				}
				// Keys are cleared every frame in this mode, so each press acts only once.
				resetKeys();
				return;
			case 2:
				// Waits while resumed is set, until renderFrame restarts the load.
				if (resumed) return;
				// Offsets below 100 mean level loading is still in progress; GameController.loadLevel
				// is expected to advance transitionOffset.
				if (transitionOffset < 100) {
					GameController.loadLevel(chapter);
					return;
				} else {
					// Past 100 the offset rises by 4 per frame: 100, 104, 108. At 108 the menu
					// logo is freed, the level is initialised and gameplay is entered, and the
					// offset still rises once more to 112.
					if (transitionOffset == 108) {
						mmSprite = null;
						GameController.initLevel();
						setTargetLevel(3);
					}
					transitionOffset = transitionOffset + 4;
					return;
				}
			case 3:
				// The pause check comes first. A pause returns before anything else updates this
				// frame.
				if (tryPause(false)) return;
				if (showHud) MenuScreens.updateOverlay();
				// A running task whose event flag is set waits for fire (16416). Fire runs the
				// task, releases the hero and resets the controller mode.
				if (taskRunning && taskEventFlag && isKeyPressed(16416)) {
					GameController.runTask();
					World.releaseHero();
					GameController.setMode(0);
					resetKeys();
				}
				MenuScreens.updateDialog();
				Camera.updateTimers();
				// In a cutscene, dialog and timers keep running, but the world advances only when
				// cutsceneUpdates is set.
				if (isCutscene && !cutsceneUpdates) return;
				GameController.updateFrame();
				Camera.updateCamera();
				GameController.updateTriggers();
				if (World.cacheActive) Camera.updateCache();
				updatePreview();
				MenuScreens.updateProgress();
				playFrames++;
				return;
			case 4:
				Camera.updateMenuInput();
				return;
			case 5:
				Camera.handleSoftKeys();
				return;
			case 6:
				MenuScreens.updateDialog();
				return;
			case 7:
				handleMenuAction();
				return;
			case 9:
				Camera.handleMenuKeys();
				return;
			case 10:
			case 14:
				MenuScreens.handleSettingsKeys();
				return;
			case 11:
				handleSplashInput();
				return;
			case 12:
				handleSelect();
				return;
			case 13:
				MenuScreens.handleOptionsKeys();
				return;
			case 17:
				return;
			case 18:
				MenuScreens.handleMenuSelect();
				return;
			case 19:
				MenuScreens.handleScrollKeys();
				return;
			case 20:
			case 22:
				MenuScreens.handleListKeys();
				return;
			case 21:
				updateLevelIntro();
				return;
			case 23:
				MenuScreens.handleActionKey();
				return;
			case 24:
				handleGameOver();
				break;
		}
	}

	/**
	 * Counts presses of the same key bit that follow each other within 300 ms. Three presses of
	 * key 5, each within 300 ms of the last, leave keyRepeat at 3; another key or a longer gap
	 * restarts it at 1.
	 */
	private static void recordTap(int key) {
		if (lastKey == key && System.currentTimeMillis() <= 300 + lastKeyTime) keyRepeat++;
		else {
			lastKey = key;
			keyRepeat = 1;
		}
		lastKeyTime = System.currentTimeMillis();
	}

	/**
	 * True while a bit of mask is still pending and keyStamp, the time of the last press or
	 * markTime call, is at least duration ms old.
	 */
	public static boolean isKeyHeldFor(int mask, long duration) {
		return (pendingKeys & mask) != 0 && (System.currentTimeMillis() - keyStamp >= duration);
	}

	public static void markTime() {
		keyStamp = System.currentTimeMillis();
	}

	private static void setPendingKeys(int keys) {
		pendingKeys = keys;
		keyStamp = System.currentTimeMillis();
	}

	/**
	 * Releasing any key that is in pendingKeys clears the whole pending set, not only that bit.
	 */
	private static void clearPendingKey(int mask) {
		if ((pendingKeys & mask) != 0) {
			pendingKeys = 0;
		}
	}

	public static void setKeyMask(int mask) {
		keyMask = mask;
	}

	/**
	 * Runs once per frame. keysEdge gets the bits that are down now but were not held last frame,
	 * and keysHeld becomes the current set. Releases deferred in keysUp take effect only after
	 * this frame has seen the key, so a tap shorter than a frame still gives one pressed frame.
	 * Example: key 5 pressed and released between two frames leaves bit 32 in keysDown and keysUp;
	 * this call puts it in keysEdge and keysHeld, then clears it from keysDown.
	 */
	private static void shiftKeys() {
		if (keyBlockTimer > 0) keyBlockTimer--;
		keysEdge = ~keysHeld & keysDown;
		keysHeld = keysDown;
		keysDown &= ~keysUp;
		keysUp = 0;
	}

	/**
	 * Both tests are also filtered by keyMask, which is -1 (every key) unless setKeyMask narrows
	 * it.
	 */
	public static boolean isKeyPressed(int mask) {
		return (keysEdge & keyMask & mask) != 0;
	}

	public static boolean isKeyDown(int mask) {
		return (keysHeld & keyMask & mask) != 0;
	}

	/**
	 * keyPressed and keyReleased ignore events while the counter is above zero, and shiftKeys
	 * lowers it by one per frame.
	 */
	static void setKeyBlock(int frames) {
		keyBlockTimer = frames;
		resetKeys();
	}

	public static void resetKeys() {
		keysHeld = 0;
		keysEdge = 0;
		keysDown = 0;
		keysPressed = 0;
		pendingKeys = 0;
	}

	// clears the number and direction keys, keeping 0, 5 and select
	public static void clearActionKeys() {
		keysHeld &= ~0x3fde;
		keysEdge &= ~0x3fde;
		keysDown &= ~0x3fde;
		keysPressed &= ~0x3fde;
	}

	public static void unblockKeys() {
		setKeyBlock(0);
	}

	private static void blockKeys() {
		// A counter this large does not run out in play, so input stays off until unblockKeys or
		// another setKeyBlock call.
		setKeyBlock(268435455);
	}

	/**
	 * Runs on the UI thread and only sets bits, which the frame loop reads in shiftKeys.
	 * keysPressed keeps the raw code of the last key pressed.
	 */
	protected final void keyPressed(int keyCode) {
		if (keyBlockTimer > 0) return;
		keysPressed = keyCode;
		int bit = keyToBit(keyCode);
		keysDown |= bit;
		recordTap(bit);
		setPendingKeys(bit);
	}

	protected final void keyReleased(int keyCode) {
		if (keyBlockTimer > 0) return;
		int bit = keyToBit(keyCode);
		keysPressed = 0;
		// If the frame loop has already seen the key as held, the bit is cleared at once.
		// Otherwise the release waits in keysUp for the next shiftKeys.
		if ((keysHeld & bit) != 0) keysDown &= ~bit;
		else keysUp |= bit;
		clearPendingKey(bit);
		// inputLog is a 16-entry ring of released keys, stored as digits from Camera.charToDigit.
		// Releasing key 0 (code 48) or # (code 35) sets inputLogged.
		inputLog[inputIndex] = Camera.charToDigit(keyCode);
		if (keyCode == 48 || keyCode == 35) inputLogged = true;
		inputIndex++;
		if (inputIndex >= inputLog.length) inputIndex = 0;
	}

	// maps device key codes to input bits
	private static int keyToBit(int keyCode) {
		// Negative codes and small positive codes map to the same bits; for example, -1 and 1 both
		// give 1024. Digit keys 0 to 9 (Canvas codes 48 to 57) take bits 1 to 512, star takes
		// 262144 and pound takes 524288. Unknown codes give 0 and so change nothing.
		switch (keyCode) {
		case -7: return 65536;
		case -6: return 32768;
		case -5: return 16384;
		case -4: return 8192;
		case -3: return 4096;
		case -2: return 2048;
		case -1: return 1024;
		case 35: return 524288;
		case 42: return 262144;
		default:
			switch (keyCode) {
			case 1: return 1024;
			case 2: return 4096;
			case 5: return 8192;
			case 6: return 2048;
			case 10: return 1048576;
			case 11: return 2097152;
			case 20: return 16384;
			case 21: return 32768;
			case 22: return 65536;
			case 23: return 131072;
			case 35: return 524288;
			case 42: return 262144;
			case 48: return 1;
			case 49: return 2;
			case 50: return 4;
			case 51: return 8;
			case 52: return 16;
			case 53: return 32;
			case 54: return 64;
			case 55: return 128;
			case 56: return 256;
			case 57: return 512;
			default: return 0;
			}
		}
	}

	/**
	 * A package holds a 16-bit little-endian entry count, then that many 32-bit little-endian
	 * offsets, then the entry data. Entry i spans offsets[i] to offsets[i+1], so a count of n
	 * holds n - 1 entries. With loadAll every entry is read into libData and the stream is closed.
	 * Otherwise the stream stays open at entry 0 for readEntry.
	 */
	static void loadPackage(String path, boolean loadAll) {
		// Any package still open is closed first and its tables are dropped.
		drawCenter();
		lastLib = path;
		try {
			libStream = "".getClass().getResourceAsStream(path);
			libCount = libStream.read() & 255;
			libCount += (libStream.read() & 255) << 8;
			libOffsets = new int[libCount];
			for (int entry = 0; entry < libCount; entry++) {
				libOffsets[entry] = libStream.read() & 255;
				libOffsets[entry] += (libStream.read() & 255) << 8;
				libOffsets[entry] += (libStream.read() & 255) << 16;
				libOffsets[entry] += (libStream.read() & 255) << 24;
			}
			if (loadAll) {
				libData = new byte[libCount][];
				for (int entry = 0; entry < libCount - 1; entry++) {
					int size;
					// Offsets 0, 10, 25 give entries of 10 and 15 bytes. A zero size leaves that
					// slot null.
					if ((size = libOffsets[entry + 1] - libOffsets[entry]) > 0) {
						libData[entry] = new byte[size];
						new DataInputStream(libStream).readFully(libData[entry]);
					}
				}
				libStream.close();
				libStream = null;
				System.gc();
			} else libReadPos = 0;
		}
		catch (Exception e) {
			new StringBuffer().append("CGame.Lib_Open(").append(path).append(")").toString();
		}
		System.gc();
	}

	/**
	 * Closes the open package stream and clears its name, offsets, cached data and count. Each
	 * loadPackage is followed by this call once reading is done.
	 */
	static void drawCenter() {
		if (libStream != null) {
			try {
				libStream.close();
				libStream = null;
			}
			catch (Exception e) {
			}
		}
		lastLib = null;
		libOffsets = null;
		libData = null;
		libCount = 0;
		System.gc();
	}

	/**
	 * Returns null for an index outside 0 to libCount - 2, or for an empty entry. With cached data
	 * it returns the stored array. With an open stream it skips forward from libReadPos and reads
	 * the entry, so entries must be requested in ascending order. Example: with libReadPos 0,
	 * asking for entry 2 skips offsets[2] - offsets[0] bytes, reads the entry and sets libReadPos
	 * to 3.
	 */
	static byte[] readEntry(int index, boolean loadAll) {
		byte[] data = null;
		if (index >= 0 && index < libCount - 1) {
			int size;
			if ((size = libOffsets[index + 1] - libOffsets[index]) == 0) return null;
			if (libData == null) {
				try {
					// entries of an open stream can only be read in ascending order
					if (index < libReadPos) return null;
					// skip may move fewer bytes than asked, so the loop repeats until the whole
					// gap is used up.
					for (long skip = libOffsets[index] - libOffsets[libReadPos]; skip > 0L; skip -= libStream.skip(skip))
						;
					data = new byte[size];
					new DataInputStream(libStream).readFully(data);
					libReadPos = index + 1;
				} catch (Exception e) {
					new StringBuffer().append("Lib[").append(lastLib).append("]->GetData(").append(index).append(", ").append(loadAll).append(")").toString();
				}
				System.gc();
				return data;
			}
			data = libData[index];
			return data;
		}
		return null;
	}

	/**
	 * Stops the camera from following the hero and moves it to the stored target.
	 */
	static void refreshCamera() {
		GameController.followHero(false);
		GameController.setCamera(cameraTargetX, cameraTargetY);
	}

	/**
	 * Banks 0 and 1 are released without a null check, so they must be loaded. The other banks
	 * listed are released only if present.
	 */
	static void releaseBanks() {
		if (Sprite.listB != null) {
			Sprite.listB = null;
		}
		if (Sprite.listC != null) {
			Sprite.listC = null;
		}
		spriteBank[0].release();
		spriteBank[0] = null;
		spriteBank[1].release();
		spriteBank[1] = null;
		if (spriteBank[13] != null) {
			spriteBank[13].release();
			spriteBank[13] = null;
		}
		if (spriteBank[3] != null) {
			spriteBank[3].release();
			spriteBank[3] = null;
		}
		if (spriteBank[9] != null) {
			spriteBank[9].release();
			spriteBank[9] = null;
		}
		if (spriteBank[16] != null) {
			spriteBank[16].release();
			spriteBank[16] = null;
		}
		if (spriteBank[17] != null) {
			spriteBank[17].release();
			spriteBank[17] = null;
		}
		if (spriteBank[18] != null) {
			spriteBank[18].release();
			spriteBank[18] = null;
		}
		if (spriteBank[19] != null) {
			spriteBank[19].release();
			spriteBank[19] = null;
		}
		System.gc();
		try {
			Thread.sleep(30);
		} catch (Exception e) {
		}
	}

	/**
	 * Releases clips 5 to 7, the three music tracks.
	 */
	public static void clearBoss() {
		releaseSound(5);
		releaseSound(6);
		releaseSound(7);
		System.gc();
	}

	/**
	 * Fonts are cached in a two-slot array. A font is read once from entry index of "/font_spr",
	 * and the package is closed again right after.
	 */
	private static SpriteFont loadFont(int index) {
		if (fonts == null) fonts = new SpriteFont[2];
		if (fonts[index] == null) {
			loadPackage("/font_spr", false);
			fonts[index] = new SpriteFont(index);
			fonts[index].load(readEntry(index, false), 0);
			drawCenter();
		}
		return fonts[index];
	}

	/**
	 * Matches by reference against banks 16, 3, 8 and 4.
	 */
	static boolean usesPalette(SpriteFont sprite) {
		if (sprite == spriteBank[16] || sprite == spriteBank[3] || sprite == spriteBank[8] || sprite == spriteBank[4]) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Coordinates outside the map are ignored. Cells are stored row by row: with mapWidth 40, cell
	 * (3, 2) is index 83.
	 */
	public static void clearTileFlag(int x, int y, int flags) {
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			int cell = x + y * mapWidth;
			collisionMap[cell] &= ~flags;
		}
	}

	/**
	 * Sets slot 0, 1 or 2 of the four temporary arrays to -1.
	 */
	static void setFadeLevel(int slot) {
		tmpSpeedX[slot] = -1;
		tmpSpeedY[slot] = -1;
		tmpX[slot] = -1;
		tmpY[slot] = -1;
	}

	static final int abs(int value) {
		if (value > 0) {
			return value;
		} else {
			return -value;
		}
	}

	/**
	 * Both bounds are inclusive: randRange(0, 49) gives 0 to 49. The generator is created on first
	 * use, seeded from the clock.
	 */
	public static final int randRange(int min, int max) {
		if (rng == null) {
			rng = new Random(System.currentTimeMillis());
		}
		return Math.abs(rng.nextInt()) % (max - min + 1) + min;
	}

	private static void loadLogos() {
		try {
			logoPic = Image.createImage("/logo.png");
			publisherLogo = Image.createImage("/ubi.png");
		} catch (Exception e) {
			Logger.log("load Brightworks logo fail");
		}
	}

	/**
	 * Builds 8 bands of 20 rows, each row storing a left and a right inset. Each inset is a random
	 * 0 to 49 plus band * 20 plus (row - 10) squared, so rows near row 10 get the smallest insets
	 * and the widest lines. Example: band 1, row 7 and random 5 give 5 + 20 + 9 = 34.
	 */
	private static void initStarField() {
		starField = new int[320];
		int pos = 0;
		for (int band = 0; band < 8; band++) {
			for (int row = 0; row < 20; row++) {
				int distance;
				if ((distance = row - 10) < 0) {
					distance = -distance;
				}
				int curve = distance * distance;
				starField[pos++] =
						(int) Math.abs(randRange(0, 49)) + band * 20 + curve;
				starField[pos++] =
						(int) Math.abs(randRange(0, 49)) + band * 20 + curve;
			}
		}
	}

	/**
	 * Draws bands 0 to bands - 1 over rows 100 to 119, each in its introColors colour, with later
	 * bands over earlier ones. spread * 10 widens every line on both sides, and a row whose left
	 * end is not left of its right end is skipped. Example: insets 34 and 40 with spread 2 give a
	 * line from 14 to 156.
	 */
	private static void drawStarField(Graphics graphics, int bands, int spread) {
		int pos = 0;
		for (int band = 0; band < bands; band++) {
			graphics.setColor(introColors[band]);
			for (int row = 0; row < 20; row++) {
				int left = starField[pos++] - spread * 10;
				int right = 176 - starField[pos++] + spread * 10;
				if (left < right) {
					graphics.drawLine(left, 100 + row,
							right, 100 + row);
				}
			}
		}
	}

	/**
	 * Steps 11 to 14 draw 2, 4, 6 and 8 bands with spread 14, 10, 6 and 2, so the lines narrow.
	 * Steps 15 to 18 draw 2, 4, 6 and 8 bands with spread 2, 4, 6 and 8, so they widen again. It
	 * returns false only after step 19, and renderFrame then draws the logo. Before step 10 it
	 * draws nothing.
	 */
	private static boolean drawIntroStep(Graphics graphics) {
		if (introStep == 10) {
			clearScreen();
		}
		if (introStep == 10) {
			initStarField();
		}
		if (introStep >= 11 && introStep <= 19) {
			clearScreen();
		}
		if (introStep >= 11 && introStep <= 14) {
			int bands = (introStep - 10) * 2;
			drawStarField(graphics, bands, 2 * (9 - bands));
		}
		if (introStep >= 15 && introStep <= 18) {
			int bands = (introStep - 14) * 2;
			drawStarField(graphics, bands, bands);
		}
		if (introStep > 19) {
			starField = null;
			clearScreen();
			return false;
		}
		return true;
	}

	/**
	 * Scans actorData the way GameController.loadActors reads it (a parameter count byte, then
	 * that many 16-bit little-endian values: type, id, x, y and extra parameters) so that
	 * actorCount is one past the highest actor id and maxActorParams the most extra parameters of
	 * any record. Type 100 records go to Sprite.gridCells and are not counted as actors.
	 */
	static void countActors() {
		actorCount = 0;
		maxActorParams = 0;
		int pos = 0;
		while (pos < actorData.length) {
			int count = actorData[pos] & 255;
			// count - 4 is the number of values after type, id, x and y.
			if (count - 4 > maxActorParams) maxActorParams = count - 4;
			if (count >= 2) {
				int type = (short) ((actorData[pos + 1] & 255) + ((actorData[pos + 2] & 255) << 8));
				int id = (short) ((actorData[pos + 3] & 255) + ((actorData[pos + 4] & 255) << 8));
				if (type != 100 && id >= actorCount) actorCount = id + 1;
			}
			// A count of 5 makes an 11-byte record: the count byte and five 16-bit values.
			pos += 1 + count * 2;
		}
	}

	/**
	 * Buffer words: 0-1 player position, 2-3 hero counters (-1 without counters), 4 player flags,
	 * 5-7 companion marker and position (-1 when absent), 8 paused, 9 mounted, 10-11 kill counts,
	 * 12 special mode, and from 13 on sixteen Sprite.listB entries per word. A fresh buffer is
	 * built each time, so bits from an older checkpoint never carry over. With 40 sprites it holds
	 * 13 + 2 + 1 = 16 words. Sets saveMessageShown so the save notice flashes.
	 */
	public static void storeCheckpoint() {
		saveBuffer = null;
		saveBuffer = new int[13 + Sprite.listB.length / 16 + 1];
		saveBuffer[0] = World.player.pos[0];
		saveBuffer[1] = World.player.pos[1];
		saveBuffer[2] = -1;
		saveBuffer[3] = -1;
		saveBuffer[4] = World.player.flags;
		saveBuffer[8] = Sprite.paused ? 1 : 0;
		saveBuffer[9] = World.hero.mounted ? 1 : 0;
		saveBuffer[12] = World.specialMode ? 1 : 0;
		if (World.companion != null && World.companion.active) {
			saveBuffer[5] = 1;
			saveBuffer[6] = World.companion.pos[0];
			saveBuffer[7] = World.companion.pos[1];
		} else {
			saveBuffer[5] = -1;
			saveBuffer[6] = -1;
			saveBuffer[7] = -1;
		}
		if (World.hero.counters != null) {
			saveBuffer[2] = World.hero.counters[0];
			saveBuffer[3] = World.hero.counters[1];
		}
		saveBuffer[10] = smallKills;
		saveBuffer[11] = bigKills;
		// two bits per sprite: health left and active
		for (int index = 0; index < Sprite.listB.length; index++) {
			int word = 13 + index / 16;
			// Sprite 17 lands in word 14 at shift 2; bit 0 of its pair is health left and bit
			// 1 is active.
			int shift = index * 2 % 32;
			Sprite sprite;
			if ((sprite = Sprite.listB[index]) == null) continue;
			if (sprite.health > 0) saveBuffer[word] |= 1 << shift;
			if (sprite.active) saveBuffer[word] |= 2 << shift;
		}
		saveMessageShown = true;
	}

	/**
	 * Counts frames while the notice is shown. Text 61 is drawn during the first 5 of every 10
	 * frames, and after 30 frames (three blinks, at least about 1.9 s at the loop's pacing) the
	 * notice ends.
	 */
	private static void drawFlashMessage(Graphics graphics) {
		if (!saveMessageShown) return;
		saveMessageTimer++;
		if (saveMessageTimer % 10 < 5) {
			font.selectPalette(0);
			font.drawText(graphics, resetSounds[61], saveMessageX, saveMessageY, 24);
		}
		if (saveMessageTimer >= 30) {
			saveMessageTimer = 0;
			saveMessageShown = false;
		}
	}

	/**
	 * Reads the same two-bit sprite pair written by storeCheckpoint; mask 1 tests the health-left bit
	 * and mask 2 the active bit.
	 */
	public static boolean hasActorFlag(int index, int mask) {
		int word = 13 + index / 16;
		int shift = index * 2 % 32;
		if ((saveBuffer[word] >> shift & mask) != 0) return true;
		else return false;
	}

	/**
	 * Draws a two-tone outline around the screen, with notches at the sides and tabs at the top
	 * and bottom. It uses the second palettePair row while alertLevel is positive, except in mode
	 * 9, and the first row otherwise. The clip is reset to the full 176 x 220 screen first so an
	 * earlier clip cannot cut the border.
	 */
	static void drawFrameBorder(Graphics graphics) {
		int color = 0;
		graphics.setClip(0, 0, 176, 220);
		if (alertLevel > 0 && mode != 9) color = palettePair[1][0];
		else color = palettePair[0][0];
		graphics.setColor(color);
		graphics.fillRect(2, 4, 46, 1);
		graphics.fillRect(48, 1, 80, 1);
		graphics.fillRect(128, 4, 46, 1);
		graphics.fillRect(2, 214, 46, 1);
		graphics.fillRect(48, 217, 80, 1);
		graphics.fillRect(128, 214, 46, 1);
		graphics.fillRect(2, 4, 1, 84);
		graphics.fillRect(6, 87, 1, 43);
		graphics.fillRect(2, 131, 1, 84);
		graphics.fillRect(173, 5, 1, 83);
		graphics.fillRect(169, 87, 1, 43);
		graphics.fillRect(173, 131, 1, 85);
		graphics.fillRect(2, 87, 4, 1);
		graphics.fillRect(2, 130, 5, 1);
		graphics.fillRect(169, 87, 4, 1);
		graphics.fillRect(169, 130, 5, 1);
		graphics.fillRect(47, 1, 1, 3);
		graphics.fillRect(128, 1, 1, 3);
		graphics.fillRect(48, 214, 1, 3);
		graphics.fillRect(127, 214, 1, 3);
		if (alertLevel > 0 && mode != 9) color = palettePair[1][1];
		else color = palettePair[0][1];
		graphics.setColor(color);
		graphics.fillRect(3, 5, 46, 1);
		graphics.fillRect(49, 2, 78, 1);
		graphics.fillRect(127, 5, 46, 1);
		graphics.fillRect(2, 215, 46, 1);
		graphics.fillRect(48, 218, 80, 1);
		graphics.fillRect(128, 215, 46, 1);
		graphics.fillRect(3, 5, 1, 82);
		graphics.fillRect(7, 87, 1, 44);
		graphics.fillRect(3, 132, 1, 82);
		graphics.fillRect(172, 5, 1, 82);
		graphics.fillRect(168, 87, 1, 44);
		graphics.fillRect(172, 131, 1, 83);
		graphics.fillRect(2, 88, 4, 1);
		graphics.fillRect(3, 131, 5, 1);
		graphics.fillRect(170, 88, 4, 1);
		graphics.fillRect(168, 131, 4, 1);
		graphics.fillRect(48, 2, 1, 3);
		graphics.fillRect(127, 2, 1, 3);
		graphics.fillRect(47, 216, 1, 3);
		graphics.fillRect(128, 216, 1, 3);
	}

	/**
	 * repaintAll is set by every setTargetLevel, so this draws frame 61 of bank 14 once after each
	 * mode change.
	 */
	private static void drawIntroLogo(Graphics graphics) {
		if (!repaintAll) return;
		repaintAll = false;
		spriteBank[14].drawFrame(graphics, 61, 0, 10, 217, 0, 0, 0);
	}

	// fills every second pixel, shifting the pattern on alternate columns
	public static void fillArea(Graphics graphics, int x, int y, int width, int height) {
		// Example from y 10: the first column gets rows 10, 12, ... and the next rows 9, 11, ...,
		// so the pattern can reach one row above y.
		int shifted = 0;
		for (int column = x; column < x + width; column++) {
			int row;
			if (shifted != 0) {
				row = y - 1;
			} else {
				row = y;
			}
			for (; row < y + height; row = row + 1 + 1) {
				graphics.fillRect(column, row, 1, 1);
			}
			shifted = shifted == 0 ? 1 : 0;
		}
	}

	/**
	 * Builds tempUnit from sprite bank 2, which must already be loaded when drawHero first needs
	 * it.
	 */
	private static void initSprite() {
		tempUnit = new Sprite();
		tempUnit.setFrames(spriteBank[2], 50);
	}

	/**
	 * Player coordinates carry 8 fraction bits, so >> 8 gives pixels. The camera position is
	 * subtracted, and offsets of +20 in x and -17 in y place the sprite.
	 */
	private static void drawHero(Graphics graphics) {
		if (!isHeroVisible()) return;
		if (tempUnit == null) initSprite();
		int heroX = Sprite.player.pos[0];
		int heroY = Sprite.player.pos[1];
		int screenX = (heroX >> 8) - cameraX - 0 + 20;
		int screenY = (heroY >> 8) - cameraY - 12 - 5;
		gc.setClip(0, 12, 176, 168);
		tempUnit.drawFrame(graphics, screenX, screenY);
	}

	/**
	 * Visible only in level 0, while heroDead is not 1 and the hero is inside hitZones.
	 */
	private static boolean isHeroVisible() {
		if (level != 0) return false;
		if (heroDead == 1) return false;
		if (!isHeroInRect(hitZones)) return false;
		return true;
	}

	/**
	 * rect[0] is the top-left corner and rect[1] the bottom-right. Both edges are inclusive and
	 * are compared with the raw fixed-point position.
	 */
	private static boolean isHeroInRect(int[][] rect) {
		int heroX = Sprite.player.pos[0];
		int heroY = Sprite.player.pos[1];
		int left = rect[0][0];
		int top = rect[0][1];
		int right = rect[1][0];
		int bottom = rect[1][1];
		if (heroX >= left && heroX <= right && heroY >= top && heroY <= bottom) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Paints the text 22 times in random colours at random x positions, in rows 10 px apart from
	 * the top, using a new Random on each call.
	 */
	static void showMessage(String text, Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 176, 220);
		Random random = new Random();
		for (int line = scrollPos; line < scrollPos + 22; line++) {
			graphics.setColor(Math.abs(random.nextInt()) % 256, Math.abs(random.nextInt()) % 256, Math.abs(random.nextInt()) % 256);
			graphics.drawString(text, Math.abs(random.nextInt()) % 176, (line - scrollPos) * 10, 0);
		}
		scrollPos++;
		scrollPos %= 220;
	}

	/**
	 * Cuts SpriteFont.asciiChars into 25-character lines and draws each twice, in the system font
	 * from y 5 and in the game font from y 110, 25 px apart. The rest after the last full line
	 * goes on the next row. Example: 60 characters give lines of 25, 25 and 10, while a string
	 * shorter than 25 draws nothing.
	 */
	public static void drawCredits(Graphics graphics) {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		graphics.setColor(16711680);
		String text;
		int length = (text = SpriteFont.asciiChars).length();
		for (int line = 0; line < length / 25; ++line) {
			graphics.drawString(text.substring(line * 25, line * 25 + 25), 5, line * 25 + 5, 0);
			font.drawText(graphics, text.substring(line * 25, line * 25 + 25), 5, line * 25 + 110, 36);
			if (line == length / 25 - 1) {
				graphics.drawString(text.substring((line + 1) * 25), 5, (line + 1) * 25 + 5, 0);
				font.drawText(graphics, text.substring((line + 1) * 25), 5, (line + 1) * 25 + 110, 36);
			}
		}
	}

	/**
	 * Both values are indices into resetSounds for the left and right soft-key labels; -1 hides a
	 * label.
	 */
	public static void setHintTexts(int left, int right) {
		hintA = left;
		hintB = right;
	}

	/**
	 * Labels sit at the bottom corners (x 5 and 171, y 220) in palette 2. Nothing is drawn until
	 * the font is loaded.
	 */
	private static void drawHints(Graphics graphics) {
		if (font == null) return;
		font.selectPalette(2);
		if (hintA != -1) font.drawText(graphics, resetSounds[hintA], 5, 220, 36);
		if (hintB != -1) font.drawText(graphics, resetSounds[hintB], 171, 220, 40);
	}

	private static void handleMenuAction() {
		int action;
		// 49184 is bits 32768, 16384 and 32 (codes -6 or 21, -5 or 20, and key 5); it takes the
		// highlighted chapter and opens mode 18. 65536 (codes -7 and 22) returns to the main menu
		// in mode 13 with entry 1 highlighted.
		switch (action = MenuScreens.pollKey(maxLevel + 1)) {
			case 49184:
				chapter = selection;
				setTargetLevel(18);
				return;
			case 65536:
				selection = 1;
				resetKeys();
				setTargetLevel(13);
			default:
				break;
		}
	}

	/**
	 * Every call marks the screen for a full redraw, clears enabledMask and newModeUnlocked, and
	 * stops vibration. It runs the new mode's setup before mode changes, so the setup still sees
	 * the old mode, which prevStateCopy then keeps. Modes -1, 0, 3 and 12, and modes without a
	 * case, only reset the hint labels.
	 */
	public static void setTargetLevel(int newMode) {
		repaintAll = true;
		firstRun = true;
		enabledMask = null;
		newModeUnlocked = false;
		Display.getDisplay(GloftGRAW2.instance).vibrate(0);
		switch (newMode) {
			case -1:
			setHintTexts(-1, -1);
			break;
			case 0:
			setHintTexts(-1, -1);
			break;
			case 1:
			stageStartTime = frameIndex;
			uiMode = 3;
			setHintTexts(-1, -1);
			break;
			case 2:
			resetMenuState();
			transitionOffset = 0;
			uiMode = 3;
			bannerMode = 0;
			setHintTexts(-1, -1);
			// Keys stay blocked during loading until unblockKeys is called.
			blockKeys();
			Sprite.showHidden = false;
			System.gc();
			break;
			case 3:
			setHintTexts(-1, -1);
			break;
			case 4:
			Sprite.listB = null;
			Sprite.count = 0;
			System.gc();
			Camera.initMenu();
			selection = 0;
			overlayTimer = 0;
			setHintTexts(45, -1);
			break;
			case 5:
			if (pendingState == 0) {
				// With no pending state, the next chapter is offered unless chapter 5 was just
				// played. nextMenuB keeps menuBase.
				nextMenuA = chapter < 5 ? chapter + 1 : -1;
				nextMenuB = menuBase;
			}

			// maxLevel only grows.
			maxLevel = maxLevel >= chapter ? maxLevel : chapter;
			if (chapter == 5) {
				// Finishing chapter 5 sets difficulty 4. newModeUnlocked is true only when
				// difficulty was not already 4.
				if (difficulty == 4) newModeUnlocked = false;
				else newModeUnlocked = true;
				difficulty = 4;
			}
			setHintTexts(-1, -1);
			// highScores is indexed [menuBase][chapter] (4 by 6). The better score is kept and
			// saved at once, and computeScore also sets rank.
			if (highScores[menuBase][chapter] < computeScore()) highScores[menuBase][chapter] = (int) computeScore();
			saveGame();
			Sprite.listB = null;
			Sprite.count = 0;
			System.gc();
			Camera.initGameScreen();
			break;
			case 6:
			break;
			case 7:
			setHintTexts(45, 46);
			selection = 0;
			break;
			case 9:
			alertLevel = 0;
			setHintTexts(45, 46);
			break;
			case 10:
			selection = 0;
			if (optionLabels == null) optionLabels = new String[3];
			// Each option label joins the setting name, two spaces, and text 32 when the flag is
			// set or 33 when it is not.
			optionLabels[0] = new StringBuffer().append(resetSounds[31]).append(musicOn ? new StringBuffer().append("  ").append(resetSounds[32]).toString() : new StringBuffer().append("  ").append(resetSounds[33]).toString()).toString();
			optionLabels[1] = new StringBuffer().append(resetSounds[30]).append(sfxOn ? new StringBuffer().append("  ").append(resetSounds[32]).toString() : new StringBuffer().append("  ").append(resetSounds[33]).toString()).toString();
			optionLabels[2] = new StringBuffer().append(resetSounds[24]).append(soundOn ? new StringBuffer().append("  ").append(resetSounds[32]).toString() : new StringBuffer().append("  ").append(resetSounds[33]).toString()).toString();
			setHintTexts(45, 46);
			break;
			case 11:
			setHintTexts(17, 18);
			break;
			case 12:
			setHintTexts(-1, -1);
			break;
			case 13:
			Events.step = 0;
			alertLevel = 0;
			setHintTexts(45, -1);
			selection = 1;
			// The first main-menu entry is shown and selected only when a next chapter is pending
			// (nextMenuA >= 0). Otherwise it is hidden and selection starts on entry 1, and
			// enabledMask makes drawMenuList skip the hidden entry.
			if (nextMenuA >= 0) {
				mainMenuVisible[0] = true;
				selection = 0;
			} else {
				mainMenuVisible[0] = false;
				selection = 1;
			}
			enabledMask = mainMenuVisible;
			saveGame();
			// menuMusicStarted starts true, so this plays the title clip only after something
			// clears the flag.
			if (!menuMusicStarted) {
				playSound(5, 1);
				menuMusicStarted = true;
			}
			break;
			case 14:
			if (optionLabels == null) optionLabels = new String[3];
			optionLabels[0] = new StringBuffer().append(resetSounds[31]).append(musicOn ? new StringBuffer().append("  ").append(resetSounds[32]).toString() : new StringBuffer().append("  ").append(resetSounds[33]).toString()).toString();
			optionLabels[1] = new StringBuffer().append(resetSounds[30]).append(sfxOn ? new StringBuffer().append("  ").append(resetSounds[32]).toString() : new StringBuffer().append("  ").append(resetSounds[33]).toString()).toString();
			optionLabels[2] = new StringBuffer().append(resetSounds[24]).append(soundOn ? new StringBuffer().append("  ").append(resetSounds[32]).toString() : new StringBuffer().append("  ").append(resetSounds[33]).toString()).toString();
			setHintTexts(45, 46);
			selection = 0;
			break;
			case 18:
			setHintTexts(45, 46);
			selection = 0;
			break;
			case 19:
			storyPos = 0;
			storyMode = 1;
			setHintTexts(-1, 46);
			MenuScreens.loadVersionText();
			// Text 57 is loaded once on its own and kept in storyKey.
			if (storyKey == null) {
				loadGameText(0);
				storyKey = getText(57);
				releaseText();
			}
			helpLines = MenuScreens.countLines(storyKey);
			break;
			case 20:
			case 22:
			setHintTexts(-1, 46);
			aboutText = resetSounds[58];
			SpriteFont.splitLines(aboutText, 9);
			break;
			case 21:
			loadGameText(0);
			// Text entries 0 to 84 become the shared resetSounds table; entry 57 is dropped here
			// because the help screen loads it on its own.
			resetSounds = getTextRange(0, 84);
			releaseText();
			introText = resetSounds[59];
			resetSounds[57] = null;
			font.setLineSpacing(5);
			break;
			case 23:
			setHintTexts(17, 18);
			break;
			case 24:
			uiMode = 3;
			// Text 83 is wrapped to 166 px width.
			resetSounds[83] = font.wrap(resetSounds[83], 166);
			setHintTexts(47, -1);
			break;
			default:
			setHintTexts(-1, -1);
			break;
		}
		prevStateCopy = mode;
		mode = newMode;
	}

	private static void handleSelect() {
		// The fire bits 16416 open the main menu.
		if (isKeyPressed(16416)) setTargetLevel(13);
	}

	/**
	 * Draws a filled triangle, one row per step, whose width is 2 * row + 1 at distance row from
	 * the tip. Example: base 50 and tip 54 give rows at 54 (width 1), 53 (3), 52 (5) and 51 (7),
	 * so the point is at the bottom.
	 */
	public static void drawArrow(Graphics graphics, int base, int centerX, int tip) {
		if (tip > base) {
			int height = tip - base;
			for (int row = 0; row < height; ++row) {
				graphics.drawRect(centerX - row, tip - row, (row << 1) + 1, 1);
			}
		} else {
			int height = base - tip;
			for (int row = 0; row < height; ++row) {
				graphics.drawRect(centerX - row, tip + row, (row << 1) + 1, 1);
			}
		}
	}

	/**
	 * Below introTimer 40, text 60 and the publisher image are shown centred. At 40, introText is
	 * wrapped to the screen width, split into lines and the image is dropped. After that, the one
	 * line at SpriteFont.lineCursor is drawn centred at y 115 until the cursor passes the last
	 * line.
	 */
	private static void drawLevelIntro(Graphics graphics) {
		if (introTimer == 40) {
			clearScreen();
			graphics.setClip(0, 0, 176, 220);
			introText = font.wrap(introText, 176);
			SpriteFont.splitLines(introText, 16);
			publisherLogo = null;
		} else if (introTimer == 0) {
			clearScreen();
			graphics.setClip(0, 0, 176, 220);
			font.setLineSpacing(5);
		}
		if (introTimer < 40) {
			clearScreen();
			graphics.setClip(0, 0, 176, 220);
			font.drawWrapped(gc, resetSounds[60], 0, resetSounds[60].length(), 88, 115, 17, false);
			gc.setClip(0, 0, 176, 220);
			gc.drawImage(publisherLogo, 88, 50, 17);
			return;
		}
		if (SpriteFont.lineCursor >= SpriteFont.totalLines) return;
		clearScreen();
		graphics.setClip(0, 0, 176, 220);
		font.drawLineAt(gc, introText,
				SpriteFont.lineCursor, 88, 115, 3);
	}

	/**
	 * From frame 80 on, the line cursor advances every 40 frames. Once introTimer passes
	 * (totalLines + 1) * 40, the intro strings and image are freed and mode 11 opens. Example: 3
	 * lines advance at 80, 120 and 160, and the intro ends at 161.
	 */
	private static void updateLevelIntro() {
		introTimer++;
		if (introTimer > 40 && introTimer % 40 == 0) SpriteFont.lineCursor++;
		if (introTimer > (SpriteFont.totalLines + 1) * 40) {
			setTargetLevel(11);
			publisherLogo = null;
			introText = null;
			resetSounds[60] = null;
			resetSounds[59] = null;
			System.gc();
		}
	}

	private static void drawLogoScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		graphics.setColor(16777215);
		font.drawText(graphics, resetSounds[2], 88, 110, 17);
	}

	/**
	 * Fire (49184) loads the save and turns effects and music on, starting the title clip. Soft
	 * key 65536 stops any clip, loads the save and leaves both off. Either path then opens mode
	 * 12. loadData does not restore these two flags, so this choice stands.
	 */
	private static void handleSplashInput() throws Exception {
		if (isKeyPressed(49184)) {
			loadData();
			sfxOn = true;
			musicOn = true;
			playSound(5, 1);
			setTargetLevel(12);
		} else if (isKeyPressed(65536)) {
			resetMenuState();
			loadData();
			sfxOn = false;
			musicOn = false;
			setTargetLevel(12);
		}
	}

	/**
	 * The menu graphic is loaded lazily from entry 0 of "/mm" and the package is closed right
	 * after. Mode 2 drops it again when a level starts.
	 */
	public static void drawMenuLogo(Graphics graphics) {
		if (mmSprite == null) {
			loadPackage("/mm", false);
			mmSprite = new SpriteFont();
			mmSprite.parseData(readEntry(0, false), 0, 0);
			drawCenter();
		}
		mmSprite.drawAllParts(graphics, 5, 88, 24, 0, 0, 0);
	}

	public static void drawMenuScreen(Graphics graphics) {
		clearScreen();
		drawMenuLogo(graphics);
		drawFrameBorder(graphics);
		drawMenuItems(graphics, selection);
	}

	private static void drawMenuItems(Graphics graphics, int selected) {
		int count = mainMenuItems.length;
		drawMenuList(graphics, mainMenuItems, count, selected, 88, 93, 16, 90);
	}

	/**
	 * Hidden entries (enabledMask false) are skipped without taking a row, so the visible ones
	 * stay packed; selected is compared with the original index. The highlighted entry moves 10 px
	 * right. Example: top 93, spacing 16, entry 0 hidden: entry 1 lands at y 93 and entry 2 at y
	 * 109.
	 */
	public static void drawMenuList(Graphics graphics, int[] textIds, int count, int selected, int centerX, int top, int spacing, int width) {
		int total = count;
		int y = top;
		for (int item = 0; item < total; item++) {
			if (enabledMask != null && item < enabledMask.length && !enabledMask[item]) continue;
			String label = resetSounds[textIds[item]];
			int x = centerX;
			boolean highlighted = false;
			if (selected == item) {
				x += 10;
				highlighted = true;
			}
			drawMenuEntry(graphics, label, x - (width >> 1), y, width, highlighted);
			y += spacing;
		}
	}

	/**
	 * Same layout as drawMenuList, but for plain strings and with no enabledMask.
	 */
	public static void drawIcon(Graphics graphics, String[] labels, int count, int selected, int centerX, int top, int spacing, int width) {
		int total = count;
		int y = top;
		for (int item = 0; item < total; item++) {
			String label = labels[item];
			int x = centerX;
			boolean highlighted = false;
			if (selected == item) {
				x += 10;
				highlighted = true;
			}
			drawMenuEntry(graphics, label, x - (width >> 1), y, width, highlighted);
			y += spacing;
		}
	}

	/**
	 * The highlighted entry uses colour 16711680 and palette 1, the others colour 35020 and
	 * palette 2. The label is centred across width, 11 px below the top.
	 */
	public static void drawMenuEntry(Graphics graphics, String label, int x, int y, int width, boolean highlighted) {
		drawEntryFrame(graphics, x, y, width, highlighted);
		if (highlighted) {
			font.selectPalette(1);
			graphics.setColor(16711680);
		} else {
			font.selectPalette(2);
			graphics.setColor(35020);
		}
		font.drawText(graphics, label, x + (width >> 1),
				y + 11, 17);
	}

	/**
	 * Outlines a 14-pixel-high box from x to x + width - 1, leaving out its four corner pixels.
	 */
	private static void drawEntryFrame(Graphics graphics, int x, int y, int width, boolean highlighted) {
		int color = 0;
		if (highlighted) color = 16711680;
		else {
			color = 35020;
		}
		graphics.setColor(color);
		graphics.drawLine(x, y + 1, x, y + 14 - 2);
		graphics.drawLine(x + 1, y, x + width - 2, y);
		graphics.drawLine(x + 1, y + 14 - 1, x + width - 2, y + 14 - 1);
		graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + 14 - 2);
	}

	/**
	 * value 0 to 108 maps onto a 116-px line starting at x 30, so 54 draws to x 88. The caller's
	 * colour is restored afterwards.
	 */
	public static void drawPowerBar(Graphics graphics, int value) {
		int oldColor = graphics.getColor();
		graphics.setColor(1143664);
		graphics.drawRect(29, 200, 118, 7);
		graphics.setColor(735562);
		graphics.drawRect(29, 201, 118, 5);
		graphics.setColor(2579513);
		graphics.drawRect(29, 202, 118, 3);
		graphics.setColor(881515);
		graphics.drawLine(30, 203, 146, 203);
		graphics.setColor(8713708);
		graphics.drawLine(30, 203, 30 + 116 * value / 108, 203);
		graphics.setColor(oldColor);
	}

	/**
	 * Draws five grids of 3-px cells. Each case changes only some settings, so the rest carry
	 * over: (2,35) 26 x 32 cells, (62,62) 26 x 32 and (95,107) 26 x 30 in colour 17425, then
	 * (62,62) 6 x 23 and (95,107) 12 x 27 in colour 21760. A 26-column grid spans 78 px and draws
	 * 27 vertical lines.
	 */
	static final void drawBackdrop(Graphics graphics) {
		int left = 2;
		int top = 35;
		int columns = 26;
		int rows = 32;
		graphics.setColor(17425);
		for (int grid = 0; grid < 5; grid++) {
			int x = left;
			int y = top;
			int width = columns * 3;
			int height = rows * 3;
			for (int line = 0; line <= columns; line++) {
				graphics.drawLine(x, y, x, y + height);
				x += 3;
			}
			x = left;
			for (int line = 0; line <= rows; line++) {
				graphics.drawLine(x, y,
						x + width, y);
				y += 3;
			}
			switch (grid) {
				case 0:
					left = 62;
					top = 62;
					break;
				case 1:
					left = 95;
					top = 107;
					rows = 30;
					break;
				case 2:
					graphics.setColor(21760);
					left = 62;
					top = 62;
					columns = 6;
					rows = 23;
					break;
				case 3:
					left = 95;
					top = 107;
					columns = 12;
					rows = 27;
			}
		}
	}

	public static void resetRound() {
		dropTimer = 0;
		ammoFlag = false;
		reloadFlag = false;
		roundValue = bonus;
	}

	/**
	 * The soft-key bit 32768, or force, opens mode 9 and keeps the interrupted mode in
	 * modeBeforePause. Returning true tells the caller to stop this frame's update.
	 */
	private static boolean tryPause(boolean force) {
		if (!isKeyPressed(32768) && !force) return false;
		selection = 0;
		modeBeforePause = mode;
		setTargetLevel(9);
		resetKeys();
		return true;
	}

	/**
	 * Reads text entry index of "/Game_text" and closes the package at once, keeping the bytes in
	 * textData. textOffsets[0] is 0, textOffsets[k] is the position of the k-th zero byte, and the
	 * data length is appended last. Example: "AB\0CDE\0" gives offsets 0, 2, 6, 7.
	 */
	static void loadGameText(int index) {
		textCount = 0;
		textOffsets = null;
		textData = null;
		loadPackage("/Game_text", false);
		textData = readEntry(index, false);
		if (textData == null) {
			drawCenter();
			return;
		}
		// strings are separated by zero bytes
		for (int pos = 0; pos < textData.length; pos++) {
			if (textData[pos] == 0) {
				textCount++;
			}
		}
		if (textOffsets != null) {
			textOffsets = null;
		}
		textOffsets = new short[textCount + 2];
		int found = 0;
		for (short pos = 0; pos < textData.length; pos++) {
			if (textData[pos] == 0) {
				found++;
				textOffsets[found] = pos;
			}
		}
		textOffsets[textCount + 1] = (short) textData.length;
		drawCenter();
	}

	/**
	 * Text i runs from just after separator i (or from 0 for i = 0) up to separator i + 1. Offsets
	 * are read back unsigned through the 0xffff mask. With the example above, 0 gives "AB", 1
	 * gives "CDE" and 2 an empty string. Returns an empty string when no text is loaded.
	 */
	static String getText(int index) {
		if (textData == null) {
			return "";
		}
		if (index < 0 ||
				index >= textOffsets.length) {
			return "";
		}
		int start;
		if ((start = textOffsets[index] & 0xffff) != 0) {
			start++;
		}
		int length = (textOffsets[index + 1] & 0xffff) - start;
		if (length == 0) {
			return "";
		}
		return new String(textData, start, length);
	}

	/**
	 * Both ends are inclusive, so (0, 84) gives 85 strings.
	 */
	static String[] getTextRange(int first, int last) {
		int count = last - first + 1;
		String[] texts = new String[count];
		for (int index = first; index <= last; index++) {
			texts[index - first] = getText(index);
		}
		return texts;
	}

	/**
	 * Drops the loaded text data; strings already returned by getText stay in use.
	 */
	static void releaseText() {
		if (textCache != null) {
			for (int index = 0; index < textCount; index++) {
				textCache[index] = null;
			}
		}
		textCache = null;
		textCount = 0;
		textData = null;
		textOffsets = null;
		System.gc();
	}

	/**
	 * Uses the first record of store "m", creating the store if it is missing. The 105-byte record
	 * holds nine one-byte fields (save flag, effects, music, sound, maxLevel, the next-chapter
	 * pair, tutorial, difficulty) and then the 24 high scores as 4-byte ints: 9 + 96 = 105.
	 * Loading resets sound and menu state first, so these defaults stand when no record exists.
	 * Errors are ignored.
	 */
	private static void saveRecords(boolean save) {
		if (!save) {
			soundOn = true;
			MenuScreens.resetState();
		}
		try {
			RecordStore store = RecordStore.openRecordStore("m", true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (save) {
				byte[] data = new byte[105];
				int pos = 0;
				data[pos++] = hasSave ? (byte) 1 : (byte) 0;
				data[pos++] = sfxOn ? (byte) 1 : (byte) 0;
				data[pos++] = musicOn ? (byte) 1 : (byte) 0;
				data[pos++] = soundOn ? (byte) 1 : (byte) 0;
				data[pos++] = (byte) maxLevel;
				data[pos++] = (byte) nextMenuA;
				data[pos++] = (byte) nextMenuB;
				data[pos++] = tutorialDone ? (byte) 1 : (byte) 0;
				data[pos++] = (byte) difficulty;
				for (int row = 0; row < highScores.length; row++) {
					for (int column = 0; column < highScores[row].length; column++) {
						pos = Camera.writeIntLE(data, pos, highScores[row][column]);
					}
				}
				if (records.hasNextElement()) {
					store.setRecord(records.nextRecordId(), data, 0, 105);
				} else {
					store.addRecord(data, 0, 105);
				}
			} else if (records.hasNextElement()) {
				byte[] record = store.getRecord(records.nextRecordId());
				int pos = 0;
				hasSave = record[pos++] != 0;
				// the sound flags at 1 and 2 are not restored
				pos++;
				pos++;
				soundOn = record[pos++] != 0;
				maxLevel = record[pos++];
				nextMenuA = record[pos++];
				nextMenuB = record[pos++];
				tutorialDone = record[pos++] != 0;
				difficulty = record[pos++];
				for (int row = 0; row < highScores.length; row++) {
					for (int column = 0; column < highScores[row].length; column++) {
						highScores[row][column] =
								GameController.readInt(record, pos);
						pos += 4;
					}
				}
			}
			records.destroy();
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Marks a save as present before writing.
	 */
	static void saveGame() {
		hasSave = true;
		saveRecords(true);
	}

	private static void loadData() throws Exception {
		saveRecords(false);
	}

	/**
	 * Removes the store, then writes a fresh record with hasSave false and menu state reset.
	 */
	static void deleteRecords() {
		try {
			RecordStore.deleteRecordStore("m");
			MenuScreens.resetState();
			hasSave = false;
			saveRecords(true);
		} catch (Exception e) {
		}
	}

	public static void resetStats() {
		smallKills = 0;
		bigKills = 0;
	}

	/**
	 * The sum of four parts, never below 0; it also stores rank. Example: menuBase 1, 123 s, 4
	 * small kills, 2 big kills and 3 hits give 3770 + 400 + 400 + 350 = 4920, with rank 3.
	 */
	public static long computeScore() {
		rank = rankValueOf();
		long total;
		return Math.max(total = baseScore() + ammoBonus() + speedBonus() + comboBonus(), 0L);
	}

	/**
	 * 5000 minus 10 per whole second played, floored at 0: 123456 ms gives 3770, and it reaches 0
	 * at 500 s.
	 */
	public static long baseScore() {
		return Math.max(5000L - 10 * (playTimeMs / 1000), 0L);
	}

	/**
	 * Each small kill is worth 50, 100, 150 or 200 for menuBase 0 to 3, and 100 for any other
	 * value.
	 */
	public static int ammoBonus() {
		int points = 100;
		if (menuBase == 0) points = 50;
		else if (menuBase == 1) points = 100;
		else if (menuBase == 2) points = 150;
		else if (menuBase == 3) points = 200;
		return points * smallKills;
	}

	/**
	 * Each big kill is worth 100, 200, 300 or 400 for menuBase 0 to 3, and 200 for any other
	 * value.
	 */
	public static int speedBonus() {
		int points = 200;
		if (menuBase == 0) points = 100;
		else if (menuBase == 1) points = 200;
		else if (menuBase == 2) points = 300;
		else if (menuBase == 3) points = 400;
		return points * bigKills;
	}

	/**
	 * 500 less 50 per hit taken, reaching 0 at 10 hits.
	 */
	public static int comboBonus() {
		return Math.max(500 - 50 * damageTaken, 0);
	}

	/**
	 * The first rule that matches wins. Rank 5 needs under 200 s, no damage and more than 3 big
	 * kills; 4 needs under 250 s, fewer than 3 hits and more than 1 big kill; 3 needs under 250 s
	 * and fewer than 5 hits; 2 needs under 300 s and fewer than 10 hits; anything else is 1.
	 */
	public static int rankValueOf() {
		long seconds;
		if ((seconds = playTimeMs / 1000) < 200L && damageTaken == 0 && bigKills > 3) return 5;
		if (seconds < 250L && damageTaken < 3 && bigKills > 1) return 4;
		if (seconds < 250L && damageTaken < 5) return 3;
		if (seconds < 300L && damageTaken < 10) return 2;
		return 1;
	}

	/**
	 * Ranks 1 and 2 (and below) give 0, ranks 3 and 4 give 1, and rank 5 or more gives 2.
	 */
	public static int rankIndex() {
		if (rank <= 1 || rank == 2) return 0;
		if (rank == 3 || rank == 4) return 1;
		if (rank >= 5) return 2;
		return 0;
	}

	/**
	 * Opens mode 23 with the text fitted to 100 px and stores action in stepDelay.
	 */
	public static void openTextScreen(int textId, int action) {
		setTargetLevel(23);
		messageText = font.fitText(resetSounds[textId], 100);
		stepDelay = action;
	}

	/**
	 * Runs once, since clips is non-null afterwards. Reads soundCount (8) entries from "/sound" in
	 * ascending order into soundData; clips are built later on demand. All start times are zeroed,
	 * with sfxLoops used as the loop counter before it is set to -1.
	 */
	private static void loadSounds() {
		if (clips != null) return;
		clipCount = soundCount;
		soundData = new byte[clipCount][];
		clips = new AudioClip[clipCount];
		loadPackage("/sound", false);
		for (int index = 0; index < clipCount; index++) {
			byte[] data = readEntry(index, false);
			soundData[index] = data;
			clips[index] = null;
		}
		System.gc();
		currentMusic = -1;
		currentSfx = -1;
		sfxStartTimes = new long[clipCount];
		for (sfxLoops = 0; sfxLoops < clipCount; sfxStartTimes[sfxLoops++] = 0L)
			;
		sfxLoops = -1;
	}

	// clips from index 5 on are music files, the others are built from the sound library
	private static void createClip(byte[] data, int index) {
		// Does nothing for an out-of-range index or a clip that is already built. Example: index 6
		// opens musicFiles[1].
		if (index >= clipCount || index < 0) return;
		if (clips[index] != null) return;
		try {
			if (index >= 5) clips[index] = new AudioClip(1, musicFiles[index - 5]);
			else {
				clips[index] = new AudioClip(1, data, 0, data.length);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops and drops the cached clip, so the next play builds it again.
	 */
	private static void stopSound(int index) {
		if (index < 0 || index >= clipCount || clips == null) return;
		try {
			if (clips[index] != null) {
				clips[index].stop();
				clips[index] = null;
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Indices 5 and up are music, gated by musicOn; lower indices are effects, gated by sfxOn. The
	 * current track or effect is released before the new one plays. releaseSound resets the
	 * current index to -1, so the clip is rebuilt on every call; replaying track 5 stops it and
	 * builds it anew.
	 */
	static void playSound(int index, int loops) {
		try {
			if (index < 0 || index >= clipCount) return;
			if (index >= 5) {
				if (!musicOn) return;
			} else if (!sfxOn) return;
			if (index > 4) {
				releaseSound(currentMusic);
				if (currentMusic != index) createClip(soundData[index], index);
				clips[index].play(loops, 5);
				currentMusic = index;
				return;
			}
			// the same effect is not restarted before its duration has passed
			if (currentSfx != -1 && currentSfx == index && System.currentTimeMillis() -
					sfxStartTimes[currentSfx] < GameResources.sizes[currentSfx]) return;
			// Effect 4 does not start while effect 4 or effect 1 is current.
			if (index == 4 && currentSfx == 4 || index == 4 && currentSfx == 1) return;
			releaseSound(currentSfx);
			sfxStartTimes[index] = System.currentTimeMillis();
			if (currentSfx >= 0 && currentSfx < clipCount || currentSfx == -1) {
				if (currentSfx != index) createClip(soundData[index], index);
			}
			clips[index].play(loops, 5);
			currentSfx = index;
			sfxLoops = loops;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void playSoundIndex(int index) {
		playSound(index, 1);
	}

	/**
	 * Stops a built clip. Releasing any effect index clears currentSfx, even if a different effect
	 * is current.
	 */
	static void releaseSound(int index) {
		try {
			if (index < 0 || index >= clipCount || clips[index] == null) return;
			stopSound(index);
			if (index > 4) {
				currentMusic = -1;
			} else {
				sfxLoops = -1;
				currentSfx = -1;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases every built clip; clips must already exist, as they do after loadSounds.
	 */
	static void resetMenuState() {
		for (int index = 0; index < clipCount; index++) {
			if (clips[index] != null) releaseSound(index);
		}
	}

	private static void handleGameOver() {
		// Fire releases the music clips, unloads the level and returns to the main menu.
		if (isKeyPressed(49184)) {
			tempSprite = null;
			clearBoss();
			GameController.unloadLevel();
			setTargetLevel(13);
		}
	}

	/**
	 * Drawn only in chapter 2 when hasExtra is set and the preview sprite exists: a 40 x 40 box at
	 * (128,14) framed in both palette colours.
	 */
	private static void drawPreview(Graphics graphics) {
		if (chapter != 2) return;
		if (hasExtra && previewSprite != null) {
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(palettePair[0][1]);
			graphics.fillRect(128, 14, 40, 40);
			Camera.drawRelative(graphics, previewSprite, 129, 34);
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(palettePair[0][0]);
			graphics.drawRect(127, 13, 42, 42);
			graphics.setColor(palettePair[0][1]);
			graphics.drawRect(128, 14, 40, 40);
		}
	}

	private static void updatePreview() {
		if (chapter != 2) return;
		if (hasExtra) {
			// The preview sprite is created on first use and then updated every gameplay frame.
			if (previewSprite == null) previewSprite = new Sprite(14, 0, 0, 0, 0, 53);
			previewSprite.update();
		}
	}

	// animation sequences as triples of frame, duration and flag
	public static final byte[] animSeq8 = {0, 16, 1, 1, 16, 1, 2, 16, 1, 3, 16, 1, 4, 16, 1, 5, 16, 1, 6, 16, 1, 7, 16, 1};
	public static final byte[] animSeq6 = {0, 16, 1, 1, 16, 1, 2, 16, 1, 3, 16, 1, 4, 16, 1, 5, 16, 1};
	public static final byte[] animSeq1 = {0, 16, 1};
	public static final byte[] animSeqNone = new byte[0];
	public static final byte[] animSeq4 = {0, 16, 1, 1, 16, 1, 2, 16, 1, 3, 16, 1};
	public static final byte[] animSeqBlank = new byte[0];
	public static final byte[][] dialogTable = {animSeq8, animSeq6, animSeq1, animSeqNone, animSeq4, animSeqBlank};
	public static int[] hudBuffer;
	public static byte[][] keyLayouts = {{20, 0, 1, 2, 12, 14, 6, 7, 4, 16, 8, 3, 9},
			{0, 1, 2, 12, 14, 6, 7, 4, 10, 3, 17, 16, 8, 5, 9}, {0, 1, 2, 12, 14, 6, 7, 16, 4, 10, 3, 5, 8, 17, 9},
			{0, 17, 8, 16, 1, 2, 12, 14, 13, 6, 18, 7, 4, 3, 5, 9},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13, 14, 17, 18, 20}, {20, 0, 1, 2, 12, 14, 6, 7, 4, 10, 3, 17, 9}};
	static SpriteFont[] fonts = null;
	static SpriteFont font = null;
	static SpriteFont secondFont = null;
	public static boolean started;
	public static String[] dialogTexts;
	public static int selectedSlot = -1;
	public static int pendingSlot = -1;
	public static Sprite[] dialogSprites = null;
	public static String[] resetSounds;
	static boolean isPaused;
	// volatile: the frame loop spins on it while hidden, and must see showNotify clear it
	static volatile boolean isHidden;
	static int tickCounter;
	static int[] bigBuffer = null;
	public static int playFrames;
	static boolean resumed;
	public static int elapsedFrames;
	public static long lastFrameTime;
	/**
	 * Counts updates since run started; hasElapsed and elapsedFrom measure from stored values of
	 * it.
	 */
	public static int frameIndex;
	static long prevTime;
	static long nowTime;
	public static boolean painting = false;
	public static Graphics gc;
	static final byte[] initStars = new byte[] {0, 0, 4, 1, 4, 2, 3, 2, 1, 3, -1, 3, -3, 2, -4, 1};
	/**
	 * The loop in run ends once this becomes -1.
	 */
	public static int mode = 0;
	public static int modeBeforePause;
	public static int prevStateCopy = mode;
	public static int pendingState = -1;
	public static int maxLevel = 0;
	public static boolean keyDirty;
	/**
	 * Key sets use keyToBit's bits. keysHeld is the set the current frame sees, keysEdge the bits
	 * newly down this frame, keysDown the bits set from the UI thread, and keysUp the releases
	 * waiting for the next shiftKeys.
	 */
	public static int keysHeld;
	public static int keysPressed;
	public static int keysEdge;
	public static int keysDown;
	public static int keysUp;
	public static int keyBlockTimer;
	public static int keyMask = -1;
	public static int lastKey;
	public static int keyRepeat;
	public static long lastKeyTime;
	public static int pendingKeys;
	public static long keyStamp;
	public static long timeoutMs = 300L;

	static String lastLib;
	/**
	 * State of the single open package: loadPackage and drawCenter manage it and readEntry reads
	 * it. libReadPos is the next entry an open stream can deliver.
	 */
	static int libCount;
	static int libReadPos;
	static int[] libOffsets;
	static byte[][] libData;
	static InputStream libStream;

	public static int screenTop = 20;
	public static int screenHeight = 370;
	public static int rowHeight = 22;
	public static int cameraMode;
	public static int cameraX;
	public static int cameraY;
	public static int prevCameraX;
	public static int prevCameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int cameraStepX;
	public static int cameraStepY;
	public static int level;
	public static boolean soundOn = true;
	public static int shockFrame;
	public static int shockDuration;
	public static boolean shockActive;
	public static int shockBaseX;
	public static int shockBaseY;
	public static int cameraOffsetY = 134;
	public static int hudOffset = 52;
	static int[] fixedBounds = null;
	static int[] wideBounds = null;
	static int[] insetBounds = null;
	static int glideX;
	static int glideY;
	public static int glideDeltaX;
	public static int glideDeltaY;
	public static int glideStepX;
	public static int glideStepY;
	public static int glideStepsLeft;
	public static byte[] actorData;
	public static byte[] scriptData;
	public static int transitionOffset;
	public static int actorCount;
	public static int maxActorParams;
	public static boolean levelReady;
	public static Sprite pendingScreen;

	static final int[] tileSetEntries = {0, 6, 12, 0, 6, 12, 0, 6, 12, 4, 10, 14, 2, 8, 14, 2, 8, 14};
	static final int[] tileAttributeEntries = {1, 7, -1, 1, 7, -1, 1, 7, -1, 5, 11, 15, 3, 9, 15, 3, 9, 15};
	static final int[] levelPalettes = {0, 0, 1, 0, 0, 0};
	// sprite set slots 0 to 21: MenuScreens.loadStage calls GameController.ensureSprite for each
	public static int spriteSetCount = 22;
	public static int layerCount;
	public static SpriteFont[] tileSets;
	public static byte[][] tileMaps;
	public static short[][] tileIds;
	public static byte[][] tileAttributes;
	public static Image[][] tileImages;
	public static int[] layerWidths;
	public static int[] layerHeights;
	public static int[] layerSizes;
	public static byte[] tileTransforms;
	public static byte[] collisionMap;
	public static byte[] baseCollision;
	public static byte[] altCollision;
	public static int mapWidth;
	public static int mapHeight;

	/**
	 * Three temporary slots, indexed 0 to 2 by setFadeLevel.
	 */
	static int[] tmpX = new int[3];
	static int[] tmpY = new int[3];
	static int[] tmpSpeedX = new int[3];
	static int[] tmpSpeedY = new int[3];
	static int viewX;
	static int viewY;
	static int viewWidth;
	static int viewHeight;

	static Image tileBuffer;
	static Graphics logoGraphics;
	public static SpriteFont[] spriteBank;

	static String textBuffer;
	static int textLineCount;

	static boolean taskRunning;
	static boolean taskEventFlag;
	static boolean taskFinished;
	static int taskIndex;
	static int taskStart;
	static int taskEnd;
	static int taskPos;
	static int taskInstrCount;
	static int taskWait;
	static int taskCameraTargetX;
	static int taskCameraTargetY;
	static int taskCameraSteps;
	static int taskCameraX;
	static int taskCameraY;
	static Sprite[] taskSprites;
	static int[] taskAnimBase;
	/**
	 * Eight directions clockwise from (0,-256), as x,y steps with 256 for one unit; diagonals use
	 * 181, about 256 divided by the square root of 2.
	 */
	public static final int[][] dirTable8 = {{0, -256}, {181, -181}, {256, 0},{181, 181}, {0, 256}, {-181, 181}, {-256, 0}, {-181, -181}};
	/**
	 * Sixteen directions on the same scale, 22.5 degrees apart.
	 */
	public static final int[][] dirTable16 = {{0, -256}, {98, -237}, {181, -181},{237, -98}, {256, 0}, {237, 98}, {181, 181},{98, 237}, {0, 256}, {-98, 237}, {-181, 181},{-237, 98}, {-256, 0}, {-237, -98}, {-181, -181},{-98, -237}};
	public static final int[] zeroPair = {0, 0};
	/**
	 * Eleven steps from 0 to 256 that rise more slowly towards the end.
	 */
	public static final int[] easeTable = {0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
	public static Random rng = null;
	static int introStep = -1;
	static int[] introColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
	static int[] starField;
	public static Image logoPic;
	static Sprite cursorSprite;
	static int[] slotA = null;
	static int[] slotB = null;
	static int[] slotC = null;
	public static int[] saveBuffer;
	public static boolean saveMessageShown = false;
	public static int saveMessageTimer = 0;
	public static int saveMessageX = 166;
	public static int saveMessageY = 60;
	/**
	 * Row 0 holds the normal colours and row 1 the alert colours; drawFrameBorder uses column 0
	 * for the outer line and column 1 for the inner one.
	 */
	static final int[][] palettePair = {{8713708, 5480088}, {16719904, 14684176}};
	static int alertLevel = 0;
	public static int bonus = 0;
	public static boolean repaintAll = true;
	static int nextLevel = -1;
	static int killCount = 0;
	static boolean demoFlag;
	static boolean firstRun = true;
	static int ticks1;
	static int ticks2;
	static int ticks3;
	static int ticks4;
	static boolean debugFlag = false;
	public static final int[][] colorTable = {{1543424, 2817792}, {8928512, 16740864}, {6750208, 16711680}};
	public static boolean isCutscene = false;
	public static int dialogState = -1;
	public static int stageStartTime = 0;
	public static byte[] dialogFrames;
	public static String titleText;
	public static String speakerName;
	public static Sprite speaker;
	public static String message;
	public static int prevKeys;
	public static int submenuIndex;
	public static SpriteFont textFont = null;
	public static byte heroDead = 0;
	public static Sprite tempUnit = null;
	public static int[][] hitZones = {{103167, 290921}, {133887, 334441}};
	public static Sprite targetUnit = null;
	public static boolean firstHintShown = false;
	public static boolean secondHintShown = false;
	public static boolean showHud = true;
	public static boolean hintsSuppressed = false;
	public static boolean heroFrozen;
	public static boolean menuOpen;
	public static boolean confirmOpen;
	static int textStart = 0;
	static int textEnd = 0;
	static int textDelay = 0;
	static int textTime = 0;
	static int textRows = 0;
	static boolean cutsceneUpdates = false;
	static String text = null;
	static int textDoneTime;
	static boolean textFast = false;
	public static boolean hasExtra = false;
	public static Sprite extraUnit = null;
	public static final String[] levelNames = {"11", "12", "13","14", "15", "16", "17", "18", "19","9426496649464", "5498269426", "21"};
	public static String nameBuffer;
	public static int[] inputLog;
	public static boolean inputLogged;
	public static int inputIndex;
	public static boolean isDebugMode;
	public static boolean noClip;
	static int scrollPos;
	static int hintA = -1;
	static int hintB = -1;
	public static int selection;
	public static int chapter;
	public static boolean menuMusicStarted = true;
	public static int[] menuIds = {36, 37, 38, 39, 40, 41};
	public static boolean newModeUnlocked = false;
	public static int difficulty = 3;
	public static int menuBase = 0;
	public static int[] menuIdsStatus = new int[] {52, 53, 54, 55};
	/**
	 * Stored in the save as 24 four-byte ints, 96 bytes.
	 */
	public static int[][] highScores = new int[4][6];
	public static SpriteFont overlaySprite = null;
	public static int markerBlink = 0;
	public static String storyKey;
	public static int helpLines = 0;
	public static int storyPos = 0;
	public static int storyMode = 2;
	public static String aboutText;
	public static String introText = null;
	public static int introTimer = 0;
	public static Image publisherLogo = null;
	/**
	 * Used as enabledMask for the main menu; entry 0 is set each time mode 13 opens.
	 */
	public static boolean[] mainMenuVisible = new boolean[] {false, true, true, true, true, true, true, true};
	/**
	 * Text ids of the main-menu entries, in display order.
	 */
	public static final int[] mainMenuItems = new int[] {0x5, 0x4, 0x6, 0x7, 0x8, 0x9, 0xA};
	public static String[] optionLabels = null;
	static boolean[] enabledMask = null;
	public static boolean hintsEnabled = true;
	public static boolean hintVisible = false;
	public static SpriteFont titleSprite = null;
	public static Sprite tmpUnit2 = null;
	public static Sprite tmpUnit3 = null;
	public static SpriteFont tempSprite = null;
	public static int overlayTimer = 0;
	public static final int[] scoreIcons = new int[] {15, 12, 13};
	public static int hintX = 88;
	public static int hintY = 150;
	public static int hintWidth = 15;
	public static int hintHeight = 120;
	public static SpriteFont mmSprite;
	public static int uiMode = 2;
	public static int uiFlag;
	public static int uiTimer;
	public static int uiCounter;
	public static int dialogIndex = 0;
	public static String briefingText;
	public static String hiText;
	public static final short[] markerPositions = new short[] {0xF, 0x15, 0x5A, 0x2D,0xF, 0x15, 0x61, 0xB,0x57, 0x15, 0x38, 0x26,0x57, 0x15, 0x2F, 0x1D,0x57, 0x15, 0x1A, 0x9,0x57, 0x15, 0x10, 0x11};
	public static int bannerMode = 0;
	static final int[] resultTextIds = new int[] {0xB, 0x7, 0xC, 0x8, 0xD, 0xE};
	public static int nextMenuA = -1;
	public static int nextMenuB = -1;
	public static short barCount = 2;
	public static short[] barLayout = new short[] {50, 50, 100, 50, 150, 50, 1,-1};
	public static int dropTimer = 0;
	public static boolean ammoFlag = false;
	public static boolean reloadFlag = false;
	public static int roundValue;
	static Image frameImage;
	static Graphics frameGraphics;
	static int cacheClipX;
	static int cacheClipY;
	static int cacheClipWidth;
	static int cacheClipHeight;
	public static int cacheOriginX;
	public static int cacheOriginY;
	/**
	 * Number of zero separators in textData; textOffsets holds textCount + 2 entries.
	 */
	static short textCount;
	static byte[] textData;
	static short[] textOffsets;
	public static String[] textCache;
	public static boolean tutorialDone;
	public static boolean hasSave;
	public static long playTimeMs = 0L;
	public static int smallKills = 0;
	public static int bigKills = 0;
	public static int bonusCount = 0;
	public static int damageTaken = 0;
	public static int rank = 0;
	public static final int[] rankTextIds = {0x41, 0x42, 0x43};
	public static final int[] levelTable = {3211008, 8, 2475264, 16, 1940480, 28, 1538560, 40, 1070080, 48, 668672, 66};
	public static int stepDelay;
	public static String messageText;
	/**
	 * Backing files for clips 5, 6 and 7.
	 */
	public static final String[] musicFiles = {"/m_title.mmf", "/m_win.mmf", "/m_lose.mmf"};
	/**
	 * Eight clips: five effects read from the sound package and three music files.
	 */
	public static final int soundCount = 5 + musicFiles.length;
	static boolean sfxOn;
	static boolean musicOn;
	static AudioClip[] clips;
	static byte[][] soundData;
	/**
	 * -1 means no current music track; currentSfx uses -1 the same way for effects.
	 */
	static int currentMusic = -1;
	static int currentSfx = -1;
	static int sfxLoops = -1;
	static int clipCount;
	/**
	 * Start time of each effect, used to keep the same effect from restarting within its duration.
	 */
	static long[] sfxStartTimes = null;
	public static Sprite previewSprite = null;
}
