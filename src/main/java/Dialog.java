import javax.microedition.lcdui.Graphics;

/**
 * The actors that GameController.loadActors builds from sprite banks 1, 5 and 20: the units of
 * kinds 100 and up (lower kinds on these banks act as Sprite sets out). Kinds 100, 101 and 104 walk
 * the route of path points that link() finds; a unit with a weapon sees and shoots the hero and his
 * escorts; a hit engages it; at health 0 it plays its death and leaves the actor list. Kind 100
 * also throws grenades where it lost sight of its target, goes there, and runs from grenades that
 * land by it (SpriteLogic.updateKind23). A kind-105 unit with params[1] 1 rides a vehicle that
 * takes its hits. Kind 107 is the boss (World.boss). Kind 106 cannot be hurt (Sprite.canTakeDamage).
 * The kind-101 actor is the level's objective: link() makes it the one that the HUD follows,
 * and on the last level Camera.drawHud labels it with text 84 and has drawDialog show its health.
 * A hit on it starts an alert of ALERT_FRAMES frames that Camera.updateTimers counts down in
 * timer; open stays set for the first ten of them (updateTimers clears it below 50) and the gauge
 * blinks meanwhile. A new alert starts only once timer is back at 0. Unit banks lay out their
 * sequences as World's bank 0: 0 stand, 5 walk, 10 run, 15 shoot, 20 die, 25 ride, five
 * directions each (turnBy mirrors the rest).
 */
class Dialog extends Sprite {
	// The phase of a destroyed actor; GameController.applyState restores a destroyed kind-101
	// actor in it.
	static final int STATE_DESTROYED = 5;
	static final int ALERT_FRAMES = 60;
	// Unit phases: on its route or standing guard, engaged (the boss icon shows 49 + phase below
	// 2), dying (7 as for World's units, which lets go of attached icons).
	static final int PHASE_IDLE = 0;
	static final int PHASE_ALERT = 1;
	static final int PHASE_DYING = 7;

	/**
	 * Set by link() and cleared by clearAll(); drawDialog reads it without a null check.
	 */
	static Dialog sprite;
	static int timer;
	static boolean open;

	// Weapon node record (Sprite.KIND_TABLE row params[2]) and grenades (kind 100).
	int[] weapon;
	int[] grenades;
	// The vehicle of a kind-105 rider.
	Sprite mount;
	// Route: the path point walked to (Sprite.gridCells id), frames left to wait there, the goal
	// (that point, or where the target was last seen) and the cells to it.
	int point = -1;
	int wait;
	int[] goal;
	int[] route;
	int[] routeState = SpriteLogic.createMoveState();
	/**
	 * Never reassigned: setGoal(lastSeen) puts this very array in goal, and think() tells a search
	 * from a route point by goal == lastSeen.
	 */
	int[] lastSeen = new int[2];
	boolean seen;
	// The grenade this unit runs from.
	Sprite threat;

	Dialog(int type, int x, int y, int[] params) {
		super(type, x, y, params);
		if (typeParam < 100) {
			return;
		}
		// Sprite skips the record's sequence for these kinds; the stand pose also sets the bounds
		// by which the unit is found in view.
		turnBy(World.SEQ_STAND);
		// A negative params[2] leaves weapon null, so the unit never sees or shoots anyone.
		if (this.params[2] >= 0) {
			weapon = SpriteLogic.createNodeRecord(this.params[2]);
		}
		if (typeParam == 100) {
			grenades = SpriteLogic.createNodeRecord(2);
		} else if (typeParam == 105 && this.params[1] == 1) {
			// A vehicle as the hero's: the rider shares its position and it takes his hits.
			mount = SpriteLogic.createOwnedSprite(13, 0, pos[0], pos[1], 0, -1, this);
			mount.health = health;
			mount.maxHealth = health;
			// The rider now holds the vehicle's own pos array, so moving one moves both.
			pos = mount.pos;
		} else if (typeParam == 107) {
			World.boss = this;
		}
	}

	// Runs once every actor of the level exists, for kinds 100, 101 and 104: the route starts at
	// path point params[0].
	void link() {
		if (typeParam == 101) {
			sprite = this;
		}
		point = params[0];
		// With a negative params[0] the unit stands where it was placed.
		if (point >= 0) {
			setGoal(gridCells[point]);
		}
	}

	// A destroyed actor stops acting and no longer counts as active, so the HUD drops it; its
	// health is left to the caller (-1 keeps it in the actor list).
	void setState(int state) {
		phase = state;
		if (state == STATE_DESTROYED) {
			active = false;
		}
	}

	public void think() {
		if (typeParam < 100) {
			super.think();
			return;
		}
		if (mount != null) {
			mount.updateVehicleState();
			if (mount.health <= 0) {
				health = 0;
			}
		}
		// An actor with maxHealth 0 or below never dies here.
		if (health <= 0 && maxHealth > 0) {
			die();
			return;
		}
		if (hit) {
			phase = PHASE_ALERT;
		}
		if (SpriteLogic.isSpriteActive(threat)) {
			// away from the grenade until it has gone off
			dir = (sampleCell(threat.pos[0], threat.pos[1], true) + 4) % 8;
			setScale(World.RUN_SPEED);
			turnBy(World.SEQ_RUN);
			return;
		}
		Sprite target = findTarget();
		if (target != null) {
			fire(target);
			return;
		}
		if (weapon != null && SpriteLogic.isNodeHorizontalDone(weapon)) {
			// reloads while not shooting
			SpriteLogic.resetNodeTimer(weapon);
		}
		if (seen) {
			// out of sight: a soldier throws a grenade where the target was and goes there
			seen = false;
			if (typeParam == 100) {
				// The throw needs lastSeen within the grenade range (column 4) and updateNodeState
				// on the grenade record to allow it; the walk to lastSeen follows either way.
				if (isNear(lastSeen[0], lastSeen[1], SpriteLogic.readNodeField(grenades, 4))
						&& SpriteLogic.updateNodeState(grenades)) {
					SpriteLogic.spawnShot(pos[0], pos[1], lastSeen[0], lastSeen[1], dir, this);
				}
				wait = 0;
				setGoal(lastSeen);
			}
		} else if (goal == null || wait > 0) {
			wait--;
			halt();
			turnBy(mount != null ? World.SEQ_RIDE : World.SEQ_STAND);
		} else if (walk(phase == PHASE_ALERT ? World.RUN_SPEED : World.WALK_SPEED)) {
			if (goal == lastSeen) {
				// point is left as it was, so after the search the unit heads back to the route
				// point it had.
				phase = PHASE_IDLE;
			} else {
				// Column 3 of a path point is the wait there, column 2 the next point; a negative
				// next point ends the route.
				wait = gridCells[point][3];
				point = gridCells[point][2];
			}
			goal = null;
			if (point >= 0) {
				setGoal(gridCells[point]);
			}
		}
	}

	// The hero or an escort within weapon range, on the same layer, not hidden and in a clear line;
	// a unit not engaged sees only 45 degrees either side of its facing.
	private Sprite findTarget() {
		if (weapon == null || SpriteLogic.isNodeVerticalDone(weapon)) {
			return null;
		}
		for (int i = 0; i < 3; i++) {
			Sprite s = i == 0 ? World.hero : i == 1 ? World.companion : World.secondary;
			// Tried in the order hero, companion, secondary. In the angle test the +9 keeps the
			// sum positive: with dir 0, targets in directions 7, 0 and 1 give 0, 1 and 2 and are
			// seen, while direction 2 gives 3 and is not.
			if (s != null && s.active && s.health > 0 && s.colorKey == colorKey && (s.flags & 0x800000) == 0
					&& isNear(s.pos[0], s.pos[1], SpriteLogic.readNodeField(weapon, 4))
					&& (phase == PHASE_ALERT || (sampleCell(s.pos[0], s.pos[1], true) - dir + 9) % 8 <= 2)
					&& Camera.isPathClear(pos[0] >> 8, pos[1] >> 8, s.pos[0] >> 8, s.pos[1] >> 8, 12)) {
				return s;
			}
		}
		return null;
	}

	// Faces the target and shoots at the weapon's pace; a shot hits with the chance in percent in
	// the weapon row's column 7 and deals column 1.
	private void fire(Sprite target) {
		phase = PHASE_ALERT;
		seen = true;
		GameController.copyVector(lastSeen, target.pos);
		halt();
		dir = sampleCell(target.pos[0], target.pos[1], true);
		turnBy(mount != null ? World.SEQ_RIDE : World.SEQ_SHOOT);
		if (SpriteLogic.updateNodeState(weapon)
				&& GameCanvas.randRange(1, 100) <= SpriteLogic.readNodeField(weapon, 7)) {
			target.onHit(this, SpriteLogic.readNodeField(weapon, 1));
			target.spawnEffect(0);
		}
	}

	// The cells to the goal when the level has a path grid and the goal lies within its reach;
	// otherwise walk() goes straight.
	private void setGoal(int[] to) {
		goal = to;
		route = null;
		if (flagX && SpriteLogic.findPathLength(pos, to) == 1) {
			route = SpriteLogic.takePathResult();
			SpriteLogic.initMoveState(routeState, pos, to);
		}
	}

	// One step toward the goal; true once there.
	private boolean walk(int speed) {
		int[] to = goal;
		if (route != null) {
			int[] next = GameController.newVector();
			int step = SpriteLogic.advanceAlongPath(route, speed, routeState, next);
			// A step of 0 or more puts the next cell in next; any nonzero step ends the route, and
			// the rest is walked straight.
			if (step >= 0) {
				to = next;
			}
			if (step != 0) {
				route = null;
			}
		}
		if (route == null && isNear(goal[0], goal[1], speed)) {
			halt();
			return true;
		}
		dir = sampleCell(to[0], to[1], true);
		if (route != null) {
			velX = to[0] - pos[0];
			velY = to[1] - pos[1];
		} else {
			setScale(speed);
		}
		turnBy(speed == World.RUN_SPEED ? World.SEQ_RUN : World.SEQ_WALK);
		return false;
	}

	// Bank-1 units count as small kills, the others as big ones (GameCanvas.computeScore). A
	// destroyed unit may still be updated until the visible list is next rebuilt.
	private void die() {
		// The kill is counted on the first call only, since phase is 7 from then on; later calls
		// wait for animDone.
		if (phase == PHASE_DYING && animDone) {
			setState(STATE_DESTROYED);
		} else if (phase != PHASE_DYING && phase != STATE_DESTROYED) {
			phase = PHASE_DYING;
			if (type == 1) {
				GameCanvas.smallKills++;
			} else {
				GameCanvas.bigKills++;
			}
			halt();
			MASK |= 0x10;
			turnBy(World.SEQ_DIE);
		}
	}

	// A grenade landed by this kind-100 unit.
	public void onTouch(Sprite shot) {
		threat = shot;
	}

	// Back on its feet after an explosion's knockback (SpriteLogic.applyKnockback).
	public void onSpawn() {
		phase = PHASE_ALERT;
	}

	// Engaged units are framed by the camera (the boss 105 px up).
	public boolean isLocked() {
		return phase == PHASE_ALERT;
	}

	Sprite getExtra() {
		return mount;
	}

	// The boss is drawn 105 px above its position (GameController.followHero).
	int getOffsetY() {
		return typeParam == 107 ? -105 << 8 : super.getOffsetY();
	}

	public void paint(Graphics g, int cameraX, int cameraY) {
		if (mount != null) {
			mount.paint(g, cameraX, cameraY);
		}
		super.paint(g, cameraX, cameraY);
	}

	// Hits on a rider go to the vehicle.
	public void takeDamage(int d) {
		if (mount != null) {
			mount.takeDamage(d);
			// The vehicle's hit flag is copied, so think() still engages the rider.
			hit = mount.hit;
			return;
		}
		int before = health;
		super.takeDamage(d);
		// Only the followed actor alerts, and only when this hit lowered its health.
		if (this != sprite || health >= before) {
			return;
		}
		if (timer == 0) {
			timer = ALERT_FRAMES;
			open = true;
		}
	}

	// Health gauge of the followed actor, right of the text-84 label at 20,23.
	static void drawDialog(Graphics g) {
		if (sprite.maxHealth <= 0) {
			return;
		}
		int shown = sprite.health > 0 ? sprite.health : 0;
		g.setColor(68, 200, 208);
		g.drawRect(35, 16, 51, 5);
		if (!open || GameCanvas.frameIndex % 2 == 0) {
			// 30 of 60 health gives a 25 px fill and 50. While open it is drawn on even frames
			// only, so it blinks.
			Camera.drawGauge(g, 36, 17, 50 * shown / sprite.maxHealth, 100 * shown / sprite.maxHealth);
		}
	}

	// Per life, after the actors are rebuilt and linked: no alert is running.
	static void resetAll() {
		timer = 0;
		open = false;
	}

	// On unloading the level: the followed actor goes with it.
	static void clearAll() {
		sprite = null;
	}
}
