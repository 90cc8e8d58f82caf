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
	public void newGameOnTheFirstLevelReachesPlayWithTheHeroInPlace() throws Exception {
		game = GameDriver.toMainMenu();
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 18, 5000);
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 1, 5000);
		game.saveScreen(new java.io.File("/tmp/shot_brief.png"));
		game.press(GameDriver.FIRE);
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 2, 5000);
		game.waitForInt("GameCanvas", "mode", 3, 30000);
		game.frames(10);
		game.saveScreen(new java.io.File("/tmp/shot_play.png"));
		assertEquals(0, game.getInt("GameCanvas", "chapter"));
		assertNotNull(game.get("World", "hero"));
	}
}
