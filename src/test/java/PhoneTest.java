import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Exit, the phone pausing the game, and the typed codes. The pause is driven the way
 * MicroEmulator's window does when it is minimised and restored: MIDletAccess.pauseApp, then
 * MIDletAccess.startApp (whose Display.setCurrent brings the canvas's showNotify/hideNotify).
 */
public class PhoneTest {
	private GameDriver game;

	@After
	public void stop() {
		if (game != null) game.stop();
	}

	@Test
	public void exitInTheMainMenuSavesAndEndsTheMIDlet() {
		game = GameDriver.toMainMenu();
		// As if the first two levels had been cleared since the main menu last saved.
		game.set("GameCanvas", "maxLevel", Integer.valueOf(2));
		game.press(GameDriver.UP);
		assertEquals(6, game.getInt("GameCanvas", "selection"));
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 23, 5000);
		assertEquals(3, game.getInt("GameCanvas", "stepDelay"));
		// Confirming the quit box saves before the MIDlet ends.
		game.press(GameDriver.FIRE);
		game.waitFor("the MIDlet has ended", 5000, new GameDriver.Check() {
			public boolean ok() {
				return !game.running();
			}
		});
		game = game.relaunch();
		// A full start takes far longer than a menu step, hence the wait of 60 s.
		game.waitForInt("GameCanvas", "mode", 11, 60000);
		game.press(GameDriver.SOFT_RIGHT);
		game.waitForInt("GameCanvas", "mode", 12, 5000);
		// 2 is the value set before the exit, so it was read back from the save.
		assertEquals(2, game.getInt("GameCanvas", "maxLevel"));
	}

	@Test
	public void aPauseRestartsTheLoadAndInPlayStopsTheLoopThenOpensThePauseMenuWithThePlayKept() throws Exception {
		game = GameDriver.toBriefing();
		game.press(GameDriver.FIRE);
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 2, 5000);
		// A pause during the loading starts the load again.
		MIDletAccess phone = MIDletBridge.getMIDletAccess(game.midlet());
		// The offset must first reach 40, so that a later drop below 20 can only mean the load
		// began again.
		game.waitFor("the load is under way", 10000, new GameDriver.Check() {
			public boolean ok() {
				return game.getInt("GameCanvas", "transitionOffset") >= 40;
			}
		});
		// This pair is what minimising and restoring the emulator window does.
		phone.pauseApp();
		phone.startApp();
		game.waitFor("the load starts again", 2000, new GameDriver.Check() {
			public boolean ok() {
				return game.getInt("GameCanvas", "transitionOffset") < 20;
			}
		});
		game.waitForInt("GameCanvas", "mode", 3, 30000);
		game.frames(10);
		Object canvas = game.get("GloftGRAW2", "canvas");
		Object hero = game.get("World", "hero");

		// The key is held when the pause comes, to check that pauseApp clears the held keys.
		game.keyDown(GameDriver.RIGHT);
		game.frames(2);
		phone.pauseApp();
		// The position is copied at the pause and compared after the resume.
		int[] pos = ((int[]) GameDriver.field(hero, "pos")).clone();
		int frame = game.getInt("GameCanvas", "frameIndex");
		game.frames(5);
		// frameIndex stays the same over 5 frames, so the loop has stopped.
		assertEquals("frames run while paused", frame, game.getInt("GameCanvas", "frameIndex"));
		assertEquals(0, game.getInt("GameCanvas", "keysHeld"));
		assertEquals(0, game.getInt("GameCanvas", "keysDown"));
		// The key is let up while paused, as a hidden window would.
		game.keyUp(GameDriver.RIGHT);

		phone.startApp();
		// The resume opens the pause menu instead of going straight back to play.
		game.waitForInt("GameCanvas", "mode", 9, 2000);
		game.frames(5);
		// The loop runs again once the game is resumed.
		assertFalse("frames stopped after the resume", frame == game.getInt("GameCanvas", "frameIndex"));
		assertEquals(3, game.getInt("GameCanvas", "modeBeforePause"));
		assertSame(canvas, game.get("GloftGRAW2", "canvas"));
		assertSame(hero, game.get("World", "hero"));
		// The held RIGHT did not move the hero during the pause.
		assertArrayEquals(pos, (int[]) GameDriver.field(hero, "pos"));
		assertEquals(0, game.getInt("GameCanvas", "chapter"));
		// Back from the pause menu, play goes on where it stopped.
		game.press(GameDriver.SOFT_RIGHT);
		game.waitForInt("GameCanvas", "mode", 3, 2000);
		assertArrayEquals(pos, (int[]) GameDriver.field(hero, "pos"));
	}

	@Test
	public void theUnlockAllCodeOpensEveryLevelInTheLevelMenu() {
		game = GameDriver.toMainMenu();
		// A code is the digits since the last 0 or #, ended by 0 or #: 14 unlocks every level.
		game.press(GameDriver.POUND, GameDriver.digit(1), GameDriver.digit(4), GameDriver.POUND);
		// 5 is the last index of the six levels.
		assertEquals(5, game.getInt("GameCanvas", "maxLevel"));
		// The level menu (main menu entry 2) now lists all six levels: up from the first wraps to
		// the last, and it can be chosen.
		game.press(GameDriver.DOWN);
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 7, 5000);
		// Up from the first level wraps to the last, index 5.
		game.press(GameDriver.UP);
		assertEquals(5, game.getInt("GameCanvas", "selection"));
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 18, 5000);
		assertEquals(5, game.getInt("GameCanvas", "chapter"));
	}
}
