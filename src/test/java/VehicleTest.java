import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The 4th mission (level 3) starts the hero in a vehicle (his record's params[4] >= 0),
 * with his health scaled by the chosen difficulty (GameController.loadActors); up drives, left and
 * right steer within three steps of straight up (World.drive), and driving up the road into the goal
 * zone ends the level into the results.
 */
public class VehicleTest {
	private GameDriver game;

	@After
	public void stop() {
		if (game != null) game.stop();
	}

	@Test
	public void onEasyTheFourthMissionStartsMountedWithDoubleHealthSteersAndDrivesUpToTheResults() throws Exception {
		game = GameDriver.toMainMenu();
		// The typed code 14 unlocks every level; Select level (entry 2), the 4th mission, Easy (entry 0).
		game.press(GameDriver.POUND, GameDriver.digit(1), GameDriver.digit(4), GameDriver.POUND);
		game.press(GameDriver.DOWN);
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 7, 5000);
		// Three downs from the first entry select index 3, the 4th mission.
		game.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 18, 5000);
		assertEquals(3, game.getInt("GameCanvas", "chapter"));
		assertEquals(0, game.getInt("GameCanvas", "selection"));
		game.press(GameDriver.FIRE);
		game.waitForInt("GameCanvas", "mode", 1, 5000);
		game.briefingToPlay();
		assertEquals(3, game.getInt("GameCanvas", "level"));

		// Mounted, with the record's health doubled on Easy, shared with the vehicle.
		final Object hero = game.get("World", "hero");
		final Object mount = GameDriver.field(hero, "mount");
		assertNotNull(mount);
		assertTrue((Boolean) GameDriver.field(hero, "mounted"));
		byte[] record = (byte[]) game.get("GameCanvas", "actorData");
		// Byte 13: one count byte, then type, id, x, y, kind and flags as little-endian u16 at
		// bytes 1..12; the short cast keeps the sign.
		int base = (short) ((record[13] & 255) | (record[14] & 255) << 8); // record 0 (the hero): health
		assertEquals(2 * base, GameDriver.intField(hero, "maxHealth"));
		assertEquals(GameDriver.intField(hero, "health"), GameDriver.intField(mount, "health"));
		assertEquals(GameDriver.intField(hero, "maxHealth"), GameDriver.intField(mount, "maxHealth"));
		assertEquals(0, heading(mount));

		// Up drives the vehicle (and the hero on it) straight up.
		int[] start = ((int[]) GameDriver.field(mount, "pos")).clone();
		game.keyDown(GameDriver.UP);
		game.frames(8);
		game.keyUp(GameDriver.UP);
		int[] pos = (int[]) GameDriver.field(mount, "pos");
		// Eight frames must cover more than 8 px; pos is in 1/256 pixel.
		assertTrue("the vehicle did not move up: " + start[1] + " -> " + pos[1], pos[1] < start[1] - (8 << 8));
		assertEquals(start[0] >> 8, pos[0] >> 8);
		// One shared pos array: moving the vehicle moves the hero.
		assertSame(pos, GameDriver.field(hero, "pos"));

		// Left turns it anticlockwise, right clockwise, each at most three steps from straight up.
		steerUntil(GameDriver.LEFT, 13);
		steerUntil(GameDriver.RIGHT, 3);
		// Headings above 8 lie left of up, so right turns them back; ten tries bound the loop.
		for (int i = 0; i < 10 && heading(mount) != 0; i++) {
			steerUntil(heading(mount) > 8 ? GameDriver.RIGHT : GameDriver.LEFT, -1);
		}
		assertEquals(0, heading(mount));

		// Driving up the road reaches the goal zone at the top: the level ends into the results.
		game.keyDown(GameDriver.UP);
		game.waitForInt("GameCanvas", "mode", 5, 30000);
		game.keyUp(GameDriver.UP);
	}

	/**
	 * Holds a steering key until the vehicle's heading (16 steps, 0 = up) is `to` and stays there
	 * (the limit) for three more frames; with `to` -1, only until the heading changes once.
	 */
	private void steerUntil(int key, final int to) throws Exception {
		final Object mount = GameDriver.field(game.get("World", "hero"), "mount");
		final int from = heading(mount);
		game.keyDown(key);
		game.waitFor("heading " + (to < 0 ? "changes from " + from : "reaches " + to), 5000, new GameDriver.Check() {
			public boolean ok() throws Exception {
				return to < 0 ? heading(mount) != from : heading(mount) == to;
			}
		});
		if (to >= 0) {
			game.frames(3);
			assertEquals(to, heading(mount));
		}
		game.keyUp(key);
		// Two frames with no key held before the next read of the heading.
		game.frames(2);
	}

	private static int heading(Object vehicle) throws Exception {
		// dir is in 1/256 steps; >> 8 gives the heading 0..15.
		return GameDriver.intField(vehicle, "dir") >> 8;
	}
}
