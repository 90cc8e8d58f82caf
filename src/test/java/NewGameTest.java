import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

/** Issue 8: from the main menu through the difficulty menu, briefing and loading into a level. */
public class NewGameTest {
	private GameDriver game;

	@After
	public void stop() {
		if (game != null) game.stop();
	}

	@Test
	public void newGameOnTheFirstLevelReachesPlayWithTheHeroInPlace() {
		game = GameDriver.toPlay();
		assertEquals(0, game.getInt("GameCanvas", "chapter"));
		assertNotNull(game.get("World", "hero"));
	}

	@Test
	public void newGameOverASaveAsksFirstAndWipesTheProgressOnlyWhenConfirmed() {
		game = GameDriver.toMainMenu();
		// Progress as a finished first level leaves it; the main menu takes it up on its next entry.
		game.set("GameCanvas", "nextMenuA", 1);
		game.set("GameCanvas", "nextMenuB", 0);
		game.set("GameCanvas", "maxLevel", 1);
		game.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 14, 5000);
		game.press(GameDriver.SOFT_RIGHT);
		game.waitForInt("GameCanvas", "mode", 13, 5000);
		assertEquals(0, game.getInt("GameCanvas", "selection"));
		game.press(GameDriver.DOWN, GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 23, 5000);
		assertEquals(4, game.getInt("GameCanvas", "stepDelay"));
		game.press(GameDriver.SOFT_RIGHT);
		game.waitForInt("GameCanvas", "mode", 13, 5000);
		assertEquals(1, game.getInt("GameCanvas", "selection"));
		assertEquals(1, game.getInt("GameCanvas", "nextMenuA"));
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 23, 5000);
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 18, 5000);
		assertEquals(-1, game.getInt("GameCanvas", "nextMenuA"));
		assertEquals(0, game.getInt("GameCanvas", "maxLevel"));
		// The wiped progress is what the record store holds for the next start.
		game = game.relaunchToMainMenu();
		assertEquals(-1, game.getInt("GameCanvas", "nextMenuA"));
		assertEquals(1, game.getInt("GameCanvas", "selection"));
	}
}
