import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

/** From the main menu through the difficulty menu, briefing and loading into a level. */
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
	public void newGameOverASaveAsksFirstAndWipesTheProgressOnlyWhenConfirmed() throws Exception {
		game = GameDriver.toMainMenu();
		// Progress as a finished first level leaves it; the main menu takes it up on its next entry.
		game.set("GameCanvas", "nextMenuA", 1);
		game.set("GameCanvas", "nextMenuB", 0);
		game.set("GameCanvas", "maxLevel", 1);
		// Going into Options and back makes the main menu open again, and that is when it reads
		// the progress set above.
		game.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 14, 5000);
		game.press(GameDriver.SOFT_RIGHT);
		game.waitForInt("GameCanvas", "mode", 13, 5000);
		assertEquals(0, game.getInt("GameCanvas", "selection"));
		game.press(GameDriver.DOWN, GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 23, 5000);
		assertEquals(4, game.getInt("GameCanvas", "stepDelay"));
		// The box's text is wrapped to 100 px and each line, the first too, centred by padding.
		String[] lines = ((String) game.get("GameCanvas", "messageText")).split("\n");
		assertEquals(3, lines.length);
		for (String line : lines) {
			String text = line.replaceFirst("^ +", "");
			// The leading spaces are half of what a line leaves of 20 characters, rounded down: a
			// line of 14 characters gets 3.
			assertEquals(line, (20 - text.length()) / 2, line.length() - text.length());
		}
		// A word wider than the box stays whole, and the line breaks at the space after it.
		Object font = game.get("GameCanvas", "font");
		java.lang.reflect.Method fitText = font.getClass().getDeclaredMethod("fitText", String.class, int.class);
		fitText.setAccessible(true);
		// The word of 26 letters overflows 100 px but is not split, and the space after it stays
		// at the end of the first line.
		assertEquals("Abcdefghijklmnopqrstuvwxyz \n          is long", fitText.invoke(font, "Abcdefghijklmnopqrstuvwxyz is long", 100));
		game.press(GameDriver.SOFT_RIGHT);
		game.waitForInt("GameCanvas", "mode", 13, 5000);
		// Declining goes back with the cursor on the box's entry (1) and leaves the progress as it
		// was.
		assertEquals(1, game.getInt("GameCanvas", "selection"));
		assertEquals(1, game.getInt("GameCanvas", "nextMenuA"));
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 23, 5000);
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 18, 5000);
		// Confirming sets nextMenuA to -1 and maxLevel to 0.
		assertEquals(-1, game.getInt("GameCanvas", "nextMenuA"));
		assertEquals(0, game.getInt("GameCanvas", "maxLevel"));
		// The wiped progress is what the record store holds for the next start.
		game = game.relaunchToMainMenu();
		assertEquals(-1, game.getInt("GameCanvas", "nextMenuA"));
		// With the progress wiped, the main menu opens on entry 1 rather than 0.
		assertEquals(1, game.getInt("GameCanvas", "selection"));
	}
}
