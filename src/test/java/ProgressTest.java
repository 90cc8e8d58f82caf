import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * A level's end into the results, the next level and the ending; a death into the retry
 * menu; progress kept over a new start. Select level into an unlocked level.
 */
public class ProgressTest {
	private GameDriver game;

	@After
	public void stop() {
		if (game != null) game.stop();
	}

	private int hero(String name) throws Exception {
		return GameDriver.intField(game.get("World", "hero"), name);
	}

	private int heroPos(int axis) throws Exception {
		// pos is in 1/256 pixel; >> 8 drops the fraction, so 0x1A80 gives 26.
		return ((int[]) GameDriver.field(game.get("World", "hero"), "pos"))[axis] >> 8;
	}

	private int highScore(int difficulty, int level) {
		return ((int[][]) game.get("GameCanvas", "highScores"))[difficulty][level];
	}

	/** From the difficulty menu (mode 18): confirm the selected one, leave the briefing, load, play. */
	private void difficultyToPlay() {
		// FIRE confirms the highlighted difficulty; mode 1 is the briefing that briefingToPlay
		// leaves.
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 1, 5000);
		game.briefingToPlay();
	}

	/** Holds RIGHT: the hero walks into the goal zone, the exit opens, the results show. */
	private void walkToResults() {
		game.keyDown(GameDriver.RIGHT);
		try {
			game.waitForInt("GameCanvas", "mode", 5, 40000);
		} finally {
			// Released in finally so a timeout does not leave RIGHT held for the later steps.
			game.keyUp(GameDriver.RIGHT);
		}
		// Keys are read only once the results animation has ended.
		game.waitFor("the results animation ends", 10000, new GameDriver.Check() {
			public boolean ok() {
				return game.get("GameCanvas", "tmpUnit3") == null;
			}
		});
	}

	/** Kills the hero (as the mortar does) and waits for the retry menu. */
	private void dieIntoRetryMenu() throws Exception {
		// Sets the field directly; the game itself then sees the death and opens the retry menu
		// (mode 4).
		GameDriver.field(game.type("World"), "health").setInt(game.get("World", "hero"), 0);
		game.waitForInt("GameCanvas", "mode", 4, 10000);
		// The retry menu opens on entry 0, Retry checkpoint.
		assertEquals(0, game.getInt("GameCanvas", "selection"));
	}

	@Test
	public void finishedLevelShowsItsScoreAndGoesOnToTheNextLevelAndAfterTheLastToTheEnding() throws Exception {
		game = GameDriver.toPlay();
		walkToResults();
		// Easy, level 0, no kills and no retry: time part + retry bonus 500; under 250 s
		// without retries gives rank 3.
		long played = ((Number) game.get("GameCanvas", "playTimeMs")).longValue();
		// played / 1000 drops the milliseconds: 30 700 ms gives 5000 - 300 + 500 = 5200.
		assertEquals(5000 - 10 * (played / 1000) + 500, highScore(0, 0));
		assertEquals(3, game.getInt("GameCanvas", "rank"));
		// nextMenuA holds the level Continue starts: level 1, the one after the finished level.
		assertEquals(1, game.getInt("GameCanvas", "nextMenuA"));
		// Twenty frames would move the score if the clock still ran.
		game.frames(20);
		// The results stop the clock: the score shown stays the score saved.
		assertEquals((long) highScore(0, 0), ((Number) game.call("GameCanvas", "computeScore")).longValue());

		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 1, 5000);
		// chapter is the level about to load; level follows it only once play has begun.
		assertEquals(1, game.getInt("GameCanvas", "chapter"));
		game.briefingToPlay();
		assertEquals(1, game.getInt("GameCanvas", "level"));

		// Levels 1 to 4 are played the same way; this one is finished as the last level (5),
		// whose earlier high score was better.
		game.set("GameCanvas", "chapter", 5);
		// This writes straight into the game's score table, so the lower new score must leave
		// 99999 there.
		highScoreRow(0)[5] = 99999;
		walkToResults();
		assertEquals(99999, highScore(0, 5));
		assertEquals(5, game.getInt("GameCanvas", "maxLevel"));
		assertEquals("Expert unlocked", 4, game.getInt("GameCanvas", "difficulty"));
		game.press(GameDriver.SOFT_RIGHT);
		assertEquals("back is ignored after the last level", 5, game.getInt("GameCanvas", "mode"));
		game.press(GameDriver.FIRE);
		// Mode 24 follows the last level's results; one more FIRE leads to the main menu (13).
		game.waitForInt("GameCanvas", "mode", 24, 5000);
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 13, 5000);
	}

	private int[] highScoreRow(int difficulty) {
		return ((int[][]) game.get("GameCanvas", "highScores"))[difficulty];
	}

	@Test
	public void deathOpensTheRetryMenuWhoseEntriesRestartOrQuit() throws Exception {
		game = GameDriver.toPlay();
		// Level 0 starts at tile (3, 10): pixel 56 across, feet at 175.
		int startX = heroPos(0), startY = heroPos(1);
		// Through the gap in the middle wall and up into the mortar's zone by the guard.
		game.keyDown(GameDriver.RIGHT);
		game.waitFor("the hero east of the wall", 20000, new GameDriver.Check() {
			public boolean ok() throws Exception {
				// 248 px lies past the middle wall, whose column 12 covers pixels 192..207.
				return heroPos(0) >= 248;
			}
		});
		game.keyUp(GameDriver.RIGHT);
		game.keyDown(GameDriver.UP);
		game.waitFor("the hero in the mortar zone", 20000, new GameDriver.Check() {
			public boolean ok() throws Exception {
				// 100 px or less brings the hero level with the guard, whose feet are at pixel 95
				// on level 0.
				return heroPos(1) <= 100;
			}
		});
		game.keyUp(GameDriver.UP);
		// No key is held here: the mortar alone must kill the hero within 30 s.
		game.waitForInt("GameCanvas", "mode", 4, 30000);
		assertTrue(hero("health") <= 0);
		// The gap in the wall holds the level's checkpoint zone, which stored the hero there.
		int[] stored = (int[]) game.get("GameCanvas", "saveBuffer");
		int checkpointX = stored[0] >> 8, checkpointY = stored[1] >> 8;
		// saveBuffer holds 1/256-pixel values like pos; the x must fall between start + 100 and
		// 248.
		assertTrue("checkpoint x " + checkpointX, checkpointX > startX + 100 && checkpointX < 248);

		// Retry checkpoint: back at the checkpoint, counted as a retry.
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 3, 10000);
		// Every retry gives back the full 1000 health of the hero's record.
		assertEquals(1000, hero("health"));
		assertEquals(checkpointX, heroPos(0));
		assertEquals(checkpointY, heroPos(1));
		// damageTaken counts retries here: one per retry menu choice, not one per hit.
		assertEquals(1, game.getInt("GameCanvas", "damageTaken"));

		// Restart the level: back at its start, the checkpoint dropped.
		dieIntoRetryMenu();
		// Down to entry 1, Restart the level.
		game.press(GameDriver.DOWN, GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 3, 10000);
		assertEquals(1000, hero("health"));
		assertEquals(startX, heroPos(0));
		assertEquals(startY, heroPos(1));
		assertNull(game.get("GameCanvas", "saveBuffer"));
		assertEquals(2, game.getInt("GameCanvas", "damageTaken"));

		// Quit: the main menu, whose Continue now starts this level.
		dieIntoRetryMenu();
		// Up from entry 0 wraps to the last entry, Quit.
		game.press(GameDriver.UP, GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 13, 10000);
		// nextMenuA 0: Continue now starts level 0.
		assertEquals(0, game.getInt("GameCanvas", "nextMenuA"));
		assertEquals(0, game.getInt("GameCanvas", "selection"));
	}

	@Test
	public void progressIsThereAgainAfterANewStart() throws Exception {
		game = GameDriver.toMainMenu();
		// Options: vibration off.
		game.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 14, 5000);
		game.press(GameDriver.UP, GameDriver.FIRE);
		// soundOn must read false here and again after the relaunch.
		assertFalse(game.getBool("GameCanvas", "soundOn"));
		game.press(GameDriver.SOFT_RIGHT);
		game.waitForInt("GameCanvas", "mode", 13, 5000);
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 18, 5000);
		// Down picks Normal (1), so this run's scores go to row 1.
		game.press(GameDriver.DOWN);
		difficultyToPlay();
		walkToResults();
		int score = highScore(1, 0);
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 1, 5000);
		// Entering level 1 raises maxLevel, which gives Select level its second entry after the
		// relaunch.
		game.briefingToPlay();

		game = game.relaunchToMainMenu();
		assertEquals(score, highScore(1, 0));
		// -9999 stays as the score of a level not finished on that difficulty.
		assertEquals(-9999, highScore(0, 0));
		assertFalse(game.getBool("GameCanvas", "soundOn"));
		// Continue is shown and selected.
		assertEquals(0, game.getInt("GameCanvas", "selection"));
		// Select level lists the two levels started: down twice wraps to the first.
		game.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 7, 5000);
		game.press(GameDriver.DOWN);
		assertEquals(1, game.getInt("GameCanvas", "selection"));
		game.press(GameDriver.DOWN);
		assertEquals(0, game.getInt("GameCanvas", "selection"));
		game.press(GameDriver.SOFT_RIGHT);
		game.waitForInt("GameCanvas", "mode", 13, 5000);
		// Continue starts the saved level on the saved difficulty.
		assertEquals(0, game.getInt("GameCanvas", "selection"));
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 1, 5000);
		assertEquals(1, game.getInt("GameCanvas", "chapter"));
		// menuBase holds the chosen difficulty: 1, Normal, as saved.
		assertEquals(1, game.getInt("GameCanvas", "menuBase"));
	}

	@Test
	public void selectLevelStartsTheChosenUnlockedLevelOnTheChosenDifficulty() throws Exception {
		game = GameDriver.toMainMenu();
		// Two levels started before (progressIsThereAgainAfterANewStart reaches this by play).
		game.set("GameCanvas", "maxLevel", 1);
		game.press(GameDriver.DOWN, GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 7, 5000);
		// Two entries: up from the first wraps to the second.
		game.press(GameDriver.UP, GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 18, 5000);
		// Back returns to the level list.
		game.press(GameDriver.SOFT_RIGHT);
		game.waitForInt("GameCanvas", "mode", 7, 5000);
		game.press(GameDriver.DOWN, GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 18, 5000);
		// Three difficulties until Expert is unlocked: up from Easy wraps to Hard.
		game.press(GameDriver.UP);
		// Entry 2 is Hard, the last of three.
		assertEquals(2, game.getInt("GameCanvas", "selection"));
		difficultyToPlay();
		assertEquals(1, game.getInt("GameCanvas", "chapter"));
		assertEquals(1, game.getInt("GameCanvas", "level"));
		// menuBase 2: Hard, as chosen in the menu.
		assertEquals(2, game.getInt("GameCanvas", "menuBase"));
		// On foot the difficulty leaves the hero's health as the level sets it (loadActors
		// scales only a hero who starts in a vehicle).
		assertEquals(1000, hero("health"));
		assertEquals(1000, hero("maxHealth"));
		// A level played from Select level does not become the level to continue.
		assertEquals(-1, game.getInt("GameCanvas", "nextMenuA"));
	}
}
