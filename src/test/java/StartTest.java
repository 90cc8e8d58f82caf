import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

/** From the MIDlet's start through the intro and the sound prompt to the main menu. */
public class StartTest {
	private GameDriver game;

	@After
	public void stop() {
		if (game != null) game.stop();
	}

	@Test
	public void launchReachesMainMenuWithSoundOffAndTheSelectionMoves() {
		game = GameDriver.launch();
		// Mode 21 must come before 11; the long timeout below covers the intro.
		game.waitForInt("GameCanvas", "mode", 21, 20000);
		game.waitForInt("GameCanvas", "mode", 11, 60000);
		// The right soft key answers the sound prompt with No, so both flags stay off.
		game.press(GameDriver.SOFT_RIGHT);
		game.waitForInt("GameCanvas", "mode", 12, 5000);
		assertFalse(game.getBool("GameCanvas", "musicOn"));
		assertFalse(game.getBool("GameCanvas", "sfxOn"));
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 13, 5000);
		// No level is unlocked yet, so Continue (entry 0) is hidden and New game is selected.
		assertEquals(1, game.getInt("GameCanvas", "selection"));
		game.press(GameDriver.DOWN);
		assertEquals(2, game.getInt("GameCanvas", "selection"));
		game.press(GameDriver.UP);
		assertEquals(1, game.getInt("GameCanvas", "selection"));
		// Moving up past New game skips the hidden Continue and wraps to the last entry.
		game.press(GameDriver.UP);
		assertEquals(6, game.getInt("GameCanvas", "selection"));
	}
}
