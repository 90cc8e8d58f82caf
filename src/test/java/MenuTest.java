/*
 * Tests the pause menu, Options, Help, About and the message boxes by driving the running game
 * through GameDriver with key presses. They check the state of GameCanvas, World and SpriteFont by
 * reading its fields by name, and they sample pixels on the screen. The `game` field holds the
 * driver that each test creates, and the @After method stops it. The `mode` helper waits for
 * GameCanvas.mode to reach a value, so each key press that changes screens is followed by a wait
 * before anything is asserted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Test;

/** The pause menu, options, help, about and the message boxes. */
public class MenuTest {
	private GameDriver game;

	@After
	public void stop() {
		// A test can fail before it assigns the driver, so stop only what exists.
		if (game != null) game.stop();
	}

	private void mode(int mode) {
		// Waits up to 5000 ms for the canvas to reach the given mode.
		game.waitForInt("GameCanvas", "mode", mode, 5000);
	}

	private String option(int index) {
		return ((String[]) game.get("GameCanvas", "optionLabels"))[index];
	}

	private int[] heroPos() throws Exception {
		Object hero = game.get("World", "hero");
		// Copies the array, so the snapshot keeps its values when the hero's pos is written to
		// later.
		return ((int[]) game.type("Sprite").getDeclaredField("pos").get(hero)).clone();
	}

	/** Whether the pixel at x, y of the screen is lit (the arrows are light on a black screen). */
	private boolean lit(int x, int y) {
		BufferedImage screen = game.screen();
		// Masks off alpha, so any non-black RGB counts as lit.
		return (screen.getRGB(x, y) & 0xffffff) != 0;
	}

	@Test
	public void pauseStopsPlayItsEntriesComeBackAndResumeReturnsToTheSameLevel() throws Exception {
		game = GameDriver.toPlay();
		game.frames(10);
		Object hero = game.get("World", "hero");
		int[] pos = heroPos();

		game.press(GameDriver.SOFT_LEFT);
		mode(9);
		// modeBeforePause records play (mode 3), which Resume later returns to.
		assertEquals(3, game.getInt("GameCanvas", "modeBeforePause"));
		int played = game.getInt("GameCanvas", "playFrames");
		game.frames(8);
		// playFrames counts only played frames, so eight more frames must leave it unchanged.
		assertEquals("play is frozen while paused", played, game.getInt("GameCanvas", "playFrames"));

		// Options, About and the restart box each come back to the pause menu.
		game.press(GameDriver.DOWN, GameDriver.FIRE);
		mode(10);
		game.press(GameDriver.SOFT_RIGHT);
		mode(9);
		// Back from Options leaves the cursor on entry 0.
		assertEquals(0, game.getInt("GameCanvas", "selection"));
		// From entry 0, three downs reach entry 3.
		game.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		mode(22);
		game.press(GameDriver.SOFT_RIGHT);
		mode(9);
		game.press(GameDriver.UP, GameDriver.FIRE);
		mode(23);
		// stepDelay tells the boxes apart: 0 for this restart box, 3 for the quit box in the main
		// menu.
		assertEquals(0, game.getInt("GameCanvas", "stepDelay"));
		game.press(GameDriver.SOFT_RIGHT);
		mode(9);
		// Back from the box leaves the selection on entry 2, the entry that opened it.
		assertEquals(2, game.getInt("GameCanvas", "selection"));

		// Resume (entry 0) goes back to the same level, hero where he was, and play runs on.
		game.press(GameDriver.UP, GameDriver.UP, GameDriver.FIRE);
		mode(3);
		// Checks for the same hero object, not a reloaded level.
		assertSame(hero, game.get("World", "hero"));
		assertArrayEquals(pos, heroPos());
		assertEquals(0, game.getInt("GameCanvas", "chapter"));
		game.frames(5);
		assertTrue("play runs again", game.getInt("GameCanvas", "playFrames") > played);

		// Another screen hiding the game (as a call would) pauses it when it comes back.
		Display display = Display.getDisplay(game.midlet());
		// Showing another Displayable hides the canvas, as an incoming call would.
		display.setCurrent(new Form("call"));
		game.waitFor("the game is hidden", 5000, () -> game.getBool("GameCanvas", "isHidden"));
		// Showing the canvas again opens the pause menu (mode 9) instead of resuming play.
		display.setCurrent((Displayable) game.get("GloftGRAW2", "canvas"));
		mode(9);
		assertEquals(3, game.getInt("GameCanvas", "modeBeforePause"));
	}

	@Test
	public void optionsToggleWithTheirLabelsAndVibrationIsKeptAfterARestart() {
		game = GameDriver.toMainMenu();
		// Main menu entry 2 opens Options (mode 14).
		game.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		mode(14);
		assertEquals("Music  Off", option(0));
		assertEquals("Sound FX  Off", option(1));
		assertEquals("Vibration  On", option(2));

		// Music on plays the menu music (clip 5) at once; off stops it.
		game.press(GameDriver.FIRE);
		assertTrue(game.getBool("GameCanvas", "musicOn"));
		assertEquals("Music  On", option(0));
		assertEquals(5, game.getInt("GameCanvas", "currentMusic"));
		game.press(GameDriver.FIRE);
		assertFalse(game.getBool("GameCanvas", "musicOn"));
		assertEquals(-1, game.getInt("GameCanvas", "currentMusic"));

		game.press(GameDriver.DOWN, GameDriver.FIRE);
		assertTrue(game.getBool("GameCanvas", "sfxOn"));
		assertEquals("Sound FX  On", option(1));
		game.press(GameDriver.DOWN, GameDriver.FIRE);
		// The third toggle clears soundOn, and the Vibration label follows that field.
		assertFalse(game.getBool("GameCanvas", "soundOn"));
		assertEquals("Vibration  Off", option(2));
		game.press(GameDriver.SOFT_RIGHT);
		mode(13);

		// The record store keeps vibration off (the sound flags are asked again at each start).
		game = game.relaunchToMainMenu();
		assertFalse(game.getBool("GameCanvas", "soundOn"));
		game.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		mode(14);
		assertEquals("Vibration  Off", option(2));
	}

	@Test
	public void helpShowsTheVersionScrollsAtTheChosenSpeedAndGoesBack() {
		game = GameDriver.toMainMenu();
		game.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		mode(19);
		String help = (String) game.get("GameCanvas", "storyKey");
		// The %V token in the help text is replaced by the version.
		assertTrue(help, help.contains("version 1.0.0\n"));
		assertFalse(help.contains("%V"));
		int pos = game.getInt("GameCanvas", "storyPos");
		game.frames(5);
		assertTrue("the help text scrolls", game.getInt("GameCanvas", "storyPos") > pos);

		// Down speeds the text up, up slows it down.
		assertEquals(1, game.getInt("GameCanvas", "storyMode"));
		// storyMode starts at 1; two downs raise it to 3, and one up lowers it to 2.
		game.press(GameDriver.DOWN, GameDriver.DOWN);
		assertEquals(3, game.getInt("GameCanvas", "storyMode"));
		game.press(GameDriver.UP);
		assertEquals(2, game.getInt("GameCanvas", "storyMode"));

		game.press(GameDriver.SOFT_RIGHT);
		mode(13);
	}

	@Test
	public void aboutTurnsItsPagesWithArrowsWhereMoreFollowsAndGoesBack() {
		game = GameDriver.toMainMenu();
		game.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		mode(20);
		// About has two pages, and lineCursor is the current page index.
		assertEquals(2, game.getInt("SpriteFont", "totalLines"));
		assertEquals(0, game.getInt("SpriteFont", "lineCursor"));
		// Lets a frame paint before the pixels are sampled.
		game.frames(2);
		assertTrue("a down arrow on the first page", lit(118, 209));
		assertFalse("no up arrow on the first page", lit(58, 207));

		// UP on the first page and DOWN on the last leave lineCursor unchanged.
		game.press(GameDriver.UP);
		assertEquals(0, game.getInt("SpriteFont", "lineCursor"));
		game.press(GameDriver.DOWN);
		assertEquals(1, game.getInt("SpriteFont", "lineCursor"));
		game.press(GameDriver.DOWN);
		assertEquals("no page past the last", 1, game.getInt("SpriteFont", "lineCursor"));
		game.frames(2);
		assertFalse("no down arrow on the last page", lit(118, 209));
		assertTrue("an up arrow on the last page", lit(58, 207));
		game.press(GameDriver.UP);
		assertEquals(0, game.getInt("SpriteFont", "lineCursor"));

		game.press(GameDriver.SOFT_RIGHT);
		mode(13);
	}

	@Test
	public void theQuitBoxGoesBackToItsEntryOrEndsTheGame() {
		game = GameDriver.toMainMenu();
		// UP from entry 0 wraps to the last entry, 6.
		game.press(GameDriver.UP);
		assertEquals(6, game.getInt("GameCanvas", "selection"));
		game.press(GameDriver.FIRE);
		mode(23);
		assertEquals(3, game.getInt("GameCanvas", "stepDelay"));

		game.press(GameDriver.SOFT_RIGHT);
		mode(13);
		assertEquals("back selects Quit again", 6, game.getInt("GameCanvas", "selection"));
		assertTrue(game.running());

		game.press(GameDriver.FIRE);
		mode(23);
		game.press(GameDriver.FIRE);
		// Passes when running() turns false within 5000 ms.
		game.waitFor("the MIDlet ends", 5000, new GameDriver.Check() {
			public boolean ok() {
				return !game.running();
			}
		});
	}
}
