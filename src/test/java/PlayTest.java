import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/** Playing level 1 (chapter 0) through the game's own loop. */
public class PlayTest {
	private GameDriver game;

	@After
	public void stop() {
		if (game != null) game.stop();
	}

	/** Main menu -> New game -> difficulty -> briefing -> loading -> play (mode 3). */
	private void startLevel() {
		game = GameDriver.toPlay();
		game.frames(2);
	}

	private Object hero() {
		return game.get("World", "hero");
	}

	private Object actor(int id) {
		// Actors are indexed by id, and a slot becomes null when its actor is removed.
		return ((Object[]) game.get("Sprite", "listB"))[id];
	}

	/** The hero's position in pixels. */
	private int heroX() {
		// pos is in 1/256 pixel: 14336 >> 8 = 56, which is the centre of column 3 (3 * 16 + 8).
		return ((int[]) GameDriver.field(hero(), "pos"))[0] >> 8;
	}

	private int heroY() {
		return ((int[]) GameDriver.field(hero(), "pos"))[1] >> 8;
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Wrapped so that callers need not declare the checked exception.
			throw new IllegalStateException(e);
		}
	}

	private static Object call(Object o, String name) {
		// The loop climbs the superclasses, because getDeclaredMethods sees only the methods a
		// class declares itself. The first method with the name and no parameters wins.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == 0) {
					m.setAccessible(true);
					try {
						return m.invoke(o);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException("no method " + name);
	}

	/** Holds a key while waiting for check (what) and lets it up. */
	private void hold(int key, String what, long timeoutMs, GameDriver.Check check) {
		game.keyDown(key);
		try {
			game.waitFor(what, timeoutMs, check);
		} finally {
			// Let up in finally, so a check that times out does not leave the key down; the two
			// frames let the release reach the game.
			game.keyUp(key);
			game.frames(2);
		}
	}

	/** Holds a key until the hero stops moving (a wall), then lets it up. */
	private void holdIntoWall(int key) {
		game.keyDown(key);
		try {
			int lastX = -1, lastY = -1, still = 0;
			// Stops once the position has been the same for 6 frames in a row, or after 150
			// frames. Starting at -1 means the first frame never counts as still.
			for (int i = 0; i < 150 && still < 6; i++) {
				game.frames(1);
				int x = heroX(), y = heroY();
				still = x == lastX && y == lastY ? still + 1 : 0;
				lastX = x;
				lastY = y;
			}
		} finally {
			game.keyUp(key);
			game.frames(2);
		}
	}

	/**
	 * The centre of column 16 in pixels: 264.
	 */
	private static final int GUARD_X = 16 * 16 + 8;

	/** From the start, right along row 10 (through the gap in the wall at column 12) below the guard. */
	private void walkBelowTheGuard() {
		hold(GameDriver.RIGHT, "the hero walks right below the guard", 10000, new GameDriver.Check() {
			public boolean ok() {
				return heroX() >= GUARD_X;
			}
		});
	}

	/**
	 * Keeps under the guard (who patrols along row 5), faces up and fires until the guard is gone;
	 * returns whether a shot was seen lowering its health before that.
	 */
	private boolean shootTheGuardDead() {
		final Object guard = actor(1);
		final boolean[] hurt = new boolean[1];
		// At most 40 rounds, and it ends early once slot 1 is empty.
		for (int i = 0; i < 40 && actor(1) != null; i++) {
			int gx = ((int[]) GameDriver.field(guard, "pos"))[0] >> 8;
			// A margin of 3 px keeps the hero from stepping back and forth under the guard.
			if (gx > heroX() + 3) game.press(GameDriver.RIGHT);
			else if (gx < heroX() - 3) game.press(GameDriver.LEFT);
			// A single frame of UP turns the hero to face up.
			game.keyDown(GameDriver.UP);
			game.frames(1);
			game.keyUp(GameDriver.UP);
			game.keyDown(GameDriver.FIRE);
			// FIRE is held for 6 frames of time, with polls every 5 ms, so a health value between
			// shots is seen before the guard is removed.
			long end = System.currentTimeMillis() + 6 * GameDriver.FRAME_MS;
			while (System.currentTimeMillis() < end && actor(1) != null) {
				int h = GameDriver.intField(guard, "health");
				// Only a value strictly between 0 and full (100) counts, so a kill by one shot
				// would not count as hurt.
				hurt[0] |= h > 0 && h < 100;
				pause(5);
			}
			game.keyUp(GameDriver.FIRE);
			game.frames(2);
		}
		assertNull("the guard is removed from the actor list", actor(1));
		return hurt[0];
	}

	@Test
	public void heroWalksByTheKeysAndShootsTheGuardDead() {
		startLevel();
		int x0 = heroX(), y0 = heroY();
		// The start point is the centre of column 3 and the bottom row of pixels of row 10, so y
		// is 175.
		assertEquals(3 * 16 + 8, x0);
		assertEquals(10 * 16 + 15, y0);
		game.press(GameDriver.RIGHT);
		assertTrue("RIGHT moves the hero right", heroX() > x0);
		assertEquals(y0, heroY());
		int x1 = heroX();
		game.press(GameDriver.UP);
		int y1 = heroY();
		assertTrue("UP moves the hero up", y1 < y0);
		assertEquals(x1, heroX());
		game.press(GameDriver.digit(8));
		assertTrue("8 moves the hero down", heroY() > y1);
		assertEquals(x1, heroX());

		walkBelowTheGuard();
		// The camera keeps the hero in its 176x168 view and stays within the 384x320 map.
		int cx = game.getInt("GameCanvas", "cameraX"), cy = game.getInt("GameCanvas", "cameraY");
		// Both axes stay inside the map: at most 384 - 176 = 208 for x and 320 - 168 = 152 for y.
		assertTrue("camera x " + cx, cx >= 0 && cx + 176 <= 384);
		assertTrue("camera y " + cy, cy >= 0 && cy + 168 <= 320);
		assertTrue("hero in view", heroX() > cx && heroX() < cx + 176 && heroY() > cy && heroY() < cy + 168);

		Object guard = actor(1);
		assertEquals(100, GameDriver.intField(guard, "health"));
		assertTrue("a shot lowers the guard's health", shootTheGuardDead());
		assertEquals(1, game.getInt("GameCanvas", "smallKills"));
	}

	@Test
	public void wallsStopTheHeroButTheRoofDoesNot() {
		startLevel();
		// Up column 3 under the roof tiles (rows 2-3, attribute 1) to the border wall (row 0).
		holdIntoWall(GameDriver.UP);
		// getBounds uses the same 1/256 pixel unit as pos. Index 1 is the top, and 16 is just
		// below row 0.
		int top = (int) ((int[]) call(hero(), "getBounds"))[1] >> 8;
		assertEquals("the hero's top stops at the border wall", 16, top);
		// The roof is drawn over him (the empty cells of its layer hold map value 255): his colour
		// shows above it (world y 16..31) and not on it (32..47).
		game.frames(2);
		assertTrue(pixels(0x20C020, 16, 32) > 0);
		assertEquals(0, pixels(0x20C020, 32, 48));
		// Right along row 1 to the wall at column 12 (x 192..207).
		holdIntoWall(GameDriver.RIGHT);
		int right = ((int[]) call(hero(), "getBounds"))[2] >> 8;
		// The range of 188 to 192 allows the last step to stop short of the wall.
		assertTrue("the hero stops at the wall at column 12, right edge " + right, right <= 192 && right >= 188);
		// Left back to the border wall at column 0.
		holdIntoWall(GameDriver.LEFT);
		int left = ((int[]) call(hero(), "getBounds"))[0] >> 8;
		assertTrue("the hero stops at the left border, left edge " + left, left >= 16 && left <= 20);
	}

	@Test
	public void retryFromACheckpointRestoresWhatItStored() {
		startLevel();
		// A grenade (*) leaves 9 of 10.
		game.press(GameDriver.STAR);
		// counters[1] is the grenade count, which starts at 10.
		assertEquals(9, ((int[]) GameDriver.field(hero(), "counters"))[1]);
		assertNull(game.get("GameCanvas", "saveBuffer"));
		// On the way the hero crosses the checkpoint zone (kind 13, mode 9, actor 9) in the gap
		// at tile (12,10): it stores the level's state there.
		walkBelowTheGuard();
		int[] stored = (int[]) game.get("GameCanvas", "saveBuffer");
		assertNotNull("the checkpoint zone stored the state", stored);
		// The first two stored values are the hero's x and y in 1/256 pixel.
		final int x = stored[0] >> 8, y = stored[1] >> 8;
		assertTrue("stored in the gap, x " + x, x >= 11 * 16 && x < 14 * 16);
		assertEquals(10 * 16 + 15, y);
		assertTrue(shootTheGuardDead());
		assertEquals(1, game.getInt("GameCanvas", "smallKills"));
		assertTrue("the watcher turns on the bonus when the guard dies", (Boolean) GameDriver.field(actor(3), "active"));
		// Into the mortar's zone around the guard: a shell falls by the hero and kills him.
		hold(GameDriver.UP, "the hero is in the mortar's zone", 5000, new GameDriver.Check() {
			public boolean ok() {
				// The bottom of row 6 plus 20 px: the hero's y is at most 131.
				return heroY() <= 6 * 16 + 15 + 20;
			}
		});
		game.waitFor("the hero dies", 15000, new GameDriver.Check() {
			public boolean ok() {
				return GameDriver.intField(hero(), "phase") == 7;
			}
		});
		int died = game.getInt("GameCanvas", "playFrames");
		game.waitForInt("GameCanvas", "mode", 4, 10000);
		// The death plays its 8 one-frame animation steps before the retry menu opens.
		int shown = game.getInt("GameCanvas", "playFrames") - died;
		assertTrue("the retry menu opened " + shown + " frames after the hero died", shown >= 7);
		game.waitFor("the retry menu", 5000, new GameDriver.Check() {
			public boolean ok() {
				return game.get("GameCanvas", "tmpUnit3") == null;
			}
		});
		assertEquals("Retry checkpoint is selected", 0, game.getInt("GameCanvas", "selection"));
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 3, 10000);
		// Position and camera are read only after the fade, once play has settled.
		game.waitForFadeIn();
		game.frames(2);
		assertEquals(x, heroX());
		assertEquals(y, heroY());
		assertEquals(0, game.getInt("GameCanvas", "smallKills"));
		assertEquals(9, ((int[]) GameDriver.field(hero(), "counters"))[1]);
		Object guard = actor(1);
		assertNotNull("the guard is back", guard);
		assertEquals(100, GameDriver.intField(guard, "health"));
		assertTrue((Boolean) GameDriver.field(guard, "active"));
		assertNotNull(actor(3));
		assertTrue("the bonus is off again", !(Boolean) GameDriver.field(actor(3), "active"));
		// The checkpoint zone is not restored, so it cannot store the state a second time.
		assertNull("the spent checkpoint zone stays spent", actor(9));
		int cx = game.getInt("GameCanvas", "cameraX"), cy = game.getInt("GameCanvas", "cameraY");
		assertTrue("the camera is back on the hero", heroX() > cx && heroX() < cx + 176 && heroY() > cy && heroY() < cy + 168);
	}

	@Test
	public void zonesFireTheirEventsWhenTheHeroEntersThem() {
		startLevel();
		// Down column 3, then right onto the supplies: the radio zone opens dialog 0.
		hold(GameDriver.DOWN, "the hero walks down to row 16", 5000, new GameDriver.Check() {
			public boolean ok() {
				return heroY() >= 16 * 16 + 15;
			}
		});
		assertTrue(!game.getBool("GameCanvas", "isCutscene"));
		hold(GameDriver.RIGHT, "the radio dialog opens", 5000, new GameDriver.Check() {
			public boolean ok() {
				return game.getBool("GameCanvas", "isCutscene");
			}
		});
		// At most 10 presses with 4 frames each, enough to go through the dialog.
		for (int i = 0; i < 10 && game.getBool("GameCanvas", "isCutscene"); i++) {
			game.press(GameDriver.FIRE);
			game.frames(4);
		}
		assertTrue("keys close the dialog", !game.getBool("GameCanvas", "isCutscene"));
		// Back up to row 10 and right into the goal zone at (20,10): its task (0) waits 4 frames
		// and turns on the exit (actor 5) around the hero, which ends the level.
		hold(GameDriver.UP, "the hero walks up to row 10", 5000, new GameDriver.Check() {
			public boolean ok() {
				return heroY() <= 10 * 16 + 15;
			}
		});
		assertTrue(!(Boolean) GameDriver.field(actor(5), "active"));
		assertTrue(!game.getBool("GameCanvas", "taskRunning"));
		// The array lets the anonymous check write to it. The task may start and finish between
		// polls, so the flag is ORed across them.
		final boolean[] task = new boolean[1];
		hold(GameDriver.RIGHT, "the level ends", 15000, new GameDriver.Check() {
			public boolean ok() {
				task[0] |= game.getBool("GameCanvas", "taskRunning");
				return game.getInt("GameCanvas", "mode") == 5;
			}
		});
		assertTrue("the goal zone started the task", task[0]);
	}

	@Test
	public void lostHealthRefillsAfterTheDelayUpToTheMaximum() throws Exception {
		startLevel();
		final Object hero = hero();
		final int max = (Integer) GameDriver.field(hero, "maxHealth");
		assertEquals("the HUD gauge's maximum is the hero's health", max, game.getInt("GameCanvas", "bonus"));
		// 300 is taken so that health ends below the maximum.
		hero.getClass().getMethod("takeDamage", int.class).invoke(hero, 300);
		final int hurt = (Integer) GameDriver.field(hero, "health");
		assertTrue(hurt < max);
		// Easy waits 50 frames before the refill starts.
		game.frames(20);
		// After 20 frames, still inside the delay, health is unchanged.
		assertEquals(hurt, ((Integer) GameDriver.field(hero, "health")).intValue());
		game.waitFor("the health is refilled", 15000, new GameDriver.Check() {
			public boolean ok() {
				return (Integer) GameDriver.field(hero, "health") == max;
			}
		});
		game.frames(10);
		// Health stays at the maximum and does not go past it.
		assertEquals(max, ((Integer) GameDriver.field(hero, "health")).intValue());
	}

	/**
	 * In the target zone on the route (kind 50, actor 10) the guard is the hero's target:
	 * an arc runs from the hero towards him and, the guard being out of view, an arrow at the right
	 * edge of the view points at him (World.paintOffset, World.draw); out of the zone, neither.
	 */
	@Test
	public void inTheTargetZoneAnArcAndAnEdgeArrowMarkTheGuard() {
		startLevel();
		hold(GameDriver.RIGHT, "the hero enters the target zone", 5000, new GameDriver.Check() {
			public boolean ok() {
				return game.get("World", "secondaryTarget") != null;
			}
		});
		assertSame(actor(1), game.get("World", "secondaryTarget"));
		int[] marks = marks();
		assertTrue("arc dots right of and above the hero: " + marks[0], marks[0] > 0);
		assertTrue("arrow pixels at the right edge: " + marks[1], marks[1] > 0);
		hold(GameDriver.RIGHT, "the hero leaves the target zone", 5000, new GameDriver.Check() {
			public boolean ok() {
				return game.get("World", "secondaryTarget") == null;
			}
		});
		marks = marks();
		assertEquals(0, marks[0] + marks[1]);
	}

	/** Pixels of one colour on the screen between two world y coordinates. */
	private int pixels(int colour, int top, int bottom) {
		BufferedImage screen = game.screen();
		// The view starts 12 px down the screen, so world y 16 with the camera at 0 is screen y
		// 28.
		int dy = 12 - game.getInt("GameCanvas", "cameraY");
		int n = 0;
		for (int x = 0; x < 176; x++) {
			for (int y = top + dy; y < bottom + dy; y++) {
				if ((screen.getRGB(x, y) & 0xFFFFFF) == colour) n++;
			}
		}
		return n;
	}

	/** Arc-coloured pixels right of and above the hero, and yellow (sprite set 2) ones at the right edge. */
	private int[] marks() {
		BufferedImage screen = game.screen();
		int hx = heroX() - game.getInt("GameCanvas", "cameraX");
		int hy = heroY() - game.getInt("GameCanvas", "cameraY") + 12;
		int[] marks = new int[2];
		for (int x = 0; x < 176; x++) {
			for (int y = 12; y < 180; y++) {
				int c = screen.getRGB(x, y) & 0xFFFFFF;
				// The margins of 16 px keep the hero's own sprite out of the count.
				if (c == 0x00FFD4 && x > hx + 16 && y < hy - 16) marks[0]++;
				// Only the 20 columns at the right edge of the view, from x 156 to 175, count.
				if (c == 0xFFFF00 && x >= 156) marks[1]++;
			}
		}
		return marks;
	}
}
