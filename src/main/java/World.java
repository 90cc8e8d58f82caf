import javax.microedition.lcdui.Graphics;

// The hero (kind 1) and the escorts (kind 9), and the state of the world around them.
public class World extends Sprite {
	// Hero animations, five sequences each (turnBy mirrors directions 5..7).
	static final int SEQ_STAND = 0;
	static final int SEQ_WALK = 5;
	static final int SEQ_RUN = 10;
	static final int SEQ_SHOOT = 15;
	static final int SEQ_DIE = 20;
	static final int SEQ_RIDE = 25;
	/**
	 * Positions are in 1/256 pixel (pos >> 8 gives pixels), so 768 is 3 px and 1280 is 5 px.
	 */
	static final int WALK_SPEED = 768;
	static final int RUN_SPEED = 1280;
	// Direction key masks: arrows or 2/4/6/8, with 1/3/7/9 for the diagonals.
	static final int KEYS_UP = 1038;
	static final int KEYS_DOWN = 2944;
	static final int KEYS_LEFT = 4242;
	static final int KEYS_RIGHT = 8776;
	// 8-way direction by (dy + 1) * 3 + dx + 1.
	static final int[] KEY_DIRS = { 7, 0, 1, 6, -1, 2, 5, 4, 3 };
	// Escort orders.
	static final int ORDER_STAY = 0;
	static final int ORDER_FOLLOW = 1;
	static final int ORDER_GO = 2;

	static World hero;
	static World companion;
	static World secondary;
	static Sprite boss;
	// Camera offsets (x, y) looking up, right, down and left.
	static final int[] cameraOffsets = { -88, -116, -48, -84, -88, -52, -128, -84 };
	// Bit 4: hero in a zone-12 area, 8: in a zone-13 area, 16: in a target zone (kind 50).
	static int stateFlags;
	// Layer 2 is shown around the hero and the overlay is not drawn over him.
	static boolean cacheActive;
	// 3 draws the letterbox bars.
	static int cinemaMode;
	static Sprite[] nearby = new Sprite[80];
	static int nearbyCount;
	static Sprite selectedTarget;
	static Sprite secondaryTarget;
	static int targetCount;
	static int hitsThisFrame;
	static int hitsLastFrame;
	static int scrollOffset;
	static boolean specialMode;
	static boolean mountActive;
	static boolean hasCompanion;
	static boolean hasSecondary;
	static boolean altLayer;
	static boolean nearPlayer;
	// Icon shown over the hero's head by script event 20.
	static Sprite icon;

	Sprite mount;
	boolean mounted;
	// 0 on foot, 1 camera locked on the hero, 2 riding.
	int moveMode;
	// Weapon node record and grenade node record (SpriteLogic.createNodeRecord).
	int[] stats;
	int[] counters;
	int cameraSpeed;
	boolean running;
	boolean aiming;
	int aimDirection;
	// 0 while a script holds the hero (no control, camera still).
	int lockState;
	boolean debugMode;
	Sprite activeTrigger;
	int linkedValue;
	Sprite nearTarget;
	int scrollLimit;
	// Escort state: order, goal point, path cells and walk state.
	int order;
	int[] goal;
	int[] route;
	int[] routeState;

	World(int type, int x, int y, int[] params) {
		super(type, x, y, params);
		lockState = 1;
		if (typeParam == 1) {
			hero = this;
			stats = SpriteLogic.createNodeRecord(0);
			counters = SpriteLogic.createNodeRecord(2);
			scrollLimit = 160;
		} else if (isLoaded(companion)) {
			secondary = this;
		} else {
			companion = this;
		}
	}

	// A reference left from an earlier load is not in the new actor list.
	private static boolean isLoaded(Sprite s) {
		for (int i = 0; s != null && i < listB.length; i++) {
			if (listB[i] == s) {
				return true;
			}
		}
		return false;
	}

	public void think() {
		if (this != hero) {
			escort();
			return;
		}
		// Cleared every frame, dead or not, before the hero is handled.
		nearbyCount = 0;
		hasCompanion = companion != null && companion.active;
		hasSecondary = secondary != null && secondary.active;
		if (health <= 0) {
			die();
			return;
		}
		boolean control = lockState != 0 && !GameCanvas.heroFrozen;
		if (mount != null) {
			// Once the vehicle's health reaches 0, mountActive is false and the keys no longer
			// drive.
			drive(control && mountActive);
		} else {
			walk(control);
		}
	}

	private static int keyDirection() {
		int dx = 0;
		int dy = 0;
		if (GameCanvas.isKeyDown(KEYS_UP)) {
			dy = -1;
		} else if (GameCanvas.isKeyDown(KEYS_DOWN)) {
			dy = 1;
		}
		if (GameCanvas.isKeyDown(KEYS_LEFT)) {
			dx = -1;
		} else if (GameCanvas.isKeyDown(KEYS_RIGHT)) {
			dx = 1;
		}
		return KEY_DIRS[(dy + 1) * 3 + dx + 1];
	}

	// On foot: move by the keys, hold fire to shoot (the aim stays where it was when fire went
	// down), double-tap a direction to run, * throws a grenade.
	private void walk(boolean control) {
		int d = control ? keyDirection() : -1;
		boolean firing = control && GameCanvas.isKeyDown(16416);
		if (firing && !aiming) {
			aimDirection = dir;
		}
		aiming = firing;
		// A run starts when a direction key repeats (keyRepeat above 1) and lasts while a
		// direction is held and fire is up; letting go of the direction ends it.
		running = d >= 0 && !aiming && (running
				|| GameCanvas.keyRepeat > 1 && (GameCanvas.lastKey & (KEYS_UP | KEYS_DOWN | KEYS_LEFT | KEYS_RIGHT)) != 0);
		if (d >= 0) {
			dir = d;
			setScale(running ? RUN_SPEED : WALK_SPEED);
			cameraSpeed = running ? 5 : 2;
		} else {
			halt();
		}
		if (aiming) {
			dir = aimDirection;
			turnBy(SEQ_SHOOT);
			if (SpriteLogic.updateNodeState(stats)) {
				fire(aimDirection);
			}
		} else {
			turnBy(d < 0 ? SEQ_STAND : running ? SEQ_RUN : SEQ_WALK);
			if (SpriteLogic.isNodeHorizontalDone(stats)) {
				// reloads while not shooting
				SpriteLogic.resetNodeTimer(stats);
			}
		}
		if (control && GameCanvas.isKeyPressed(262144) && SpriteLogic.updateNodeState(counters)) {
			// range is in pixels and dirTable8 steps are scaled by 256 (fire() divides by it), so
			// the throw point lies range pixels away, in position units.
			int range = SpriteLogic.readNodeField(counters, 4) >> 8;
			SpriteLogic.spawnShot(pos[0], pos[1], pos[0] + GameCanvas.dirTable8[dir][0] * range,
					pos[1] + GameCanvas.dirTable8[dir][1] * range, dir, this);
		}
	}

	// Riding: up/down drive and brake, left/right steer, fire shoots ahead.
	private void drive(boolean control) {
		int throttle = 0;
		int turn = 0;
		if (control) {
			if (GameCanvas.isKeyDown(KEYS_UP)) {
				throttle = 1;
			} else if (GameCanvas.isKeyDown(KEYS_DOWN)) {
				throttle = -1;
			}
			if (GameCanvas.isKeyDown(KEYS_LEFT)) {
				turn = 1;
			} else if (GameCanvas.isKeyDown(KEYS_RIGHT)) {
				turn = -1;
			}
		}
		// The vehicle keeps within three steps of straight up; the drive code divides by zero at
		// headings 4 and 12.
		int heading = mount.dir >> 8;
		// Turning is refused at the limits, so the headings stay among 13, 14, 15, 0, 1, 2 and 3.
		if (turn > 0 && heading == 13 || turn < 0 && heading == 3) {
			turn = 0;
		}
		if (throttle != 0) {
			mount.accelerate(throttle);
		}
		mount.steer(turn);
		mount.updateVehicle();
		heading = mount.dir >> 8;
		// Headings the update moved past the limits snap back: 4..8 to 3, 9..12 to 13.
		if (heading >= 4 && heading <= 8) {
			mount.dir = 3 << 8;
		} else if (heading > 8 && heading <= 12) {
			mount.dir = 13 << 8;
		}
		if (mount.health <= 0) {
			mountActive = false;
		}
		// Sixteen headings to eight directions: heading 15 gives (16 / 2) % 8 = 0, heading 3 gives
		// 2, heading 13 gives 7.
		dir = ((mount.dir >> 8) + 1) / 2 % 8;
		aiming = control && GameCanvas.isKeyDown(16416);
		aimDirection = dir;
		turnBy(SEQ_RIDE);
		if (aiming && SpriteLogic.updateNodeState(stats)) {
			fire(aimDirection);
		} else if (!aiming && SpriteLogic.isNodeHorizontalDone(stats)) {
			SpriteLogic.resetNodeTimer(stats);
		}
	}

	// One shot along direction d: the nearest unit in range and in the line of fire is hit.
	// Worked in pixels.
	private void fire(int d) {
		// Directions 5..7 mirror 3..1 (6 gives 2) and share their y offset from the odd entries of
		// ANIM_DATA.
		int m = d < 5 ? d : 8 - d;
		int x = pos[0] >> 8;
		int y = (pos[1] >> 8) + ANIM_DATA[(m << 1) + 1];
		int range = SpriteLogic.readNodeField(stats, 4) >> 8;
		int endX = x + GameCanvas.dirTable8[d][0] * range / 256;
		int endY = y + GameCanvas.dirTable8[d][1] * range / 256;
		int[] box = new int[4];
		Sprite target = null;
		// Only units nearer than range count; the nearest one whose bounds the shot line crosses,
		// with a clear path, is hit.
		int best = range;
		for (int i = 0; i < count; i++) {
			Sprite s = all[i];
			// Skips the hero and escorts (any World), the hero's own vehicle, the dead, the
			// frameless and other layers.
			if (s == null || s instanceof World || s == mount || !s.active || s.health <= 0 || s.frames == null
					|| s.colorKey != colorKey) {
				continue;
			}
			int[] b = s.getBounds();
			for (int k = 0; k < 4; k++) {
				box[k] = b[k] >> 8;
			}
			int dist = GameController.approxDistance((s.pos[0] >> 8) - x, (s.pos[1] >> 8) - y);
			if (dist < best && SpriteLogic.clipSegmentToRect(box, x, y, endX, endY)
					&& Camera.isPathClear(x, y, s.pos[0] >> 8, s.pos[1] >> 8, 12)) {
				best = dist;
				target = s;
			}
		}
		if (target != null) {
			target.onHit(this, SpriteLogic.readNodeField(stats, 1));
			target.spawnEffect(0);
			hitsThisFrame++;
		}
	}

	private void die() {
		// The first call starts the death; once the animation is done, every later frame calls
		// openHelp.
		if (phase != 7) {
			// phase 7 also lets go of the icons attached to the hero
			phase = 7;
			moveMode = 1;
			aiming = false;
			running = false;
			halt();
			MASK |= 0x10;
			turnBy(SEQ_DIE);
		} else if (animDone) {
			MenuScreens.openHelp();
		}
	}

	// Escorts stay, follow the hero, or walk to a path point, by script order.
	private void escort() {
		if (health <= 0 && maxHealth > 0) {
			// Escorts die as units do, then stop() once the death animation ends.
			if (phase != 7) {
				phase = 7;
				halt();
				MASK |= 0x10;
				turnBy(SEQ_DIE);
			} else if (animDone) {
				stop();
			}
			return;
		}
		int[] to = null;
		// Follows only beyond 8192 (32 px) of the hero and stands when nearer.
		if (order == ORDER_FOLLOW && hero != null && !isNear(hero.pos[0], hero.pos[1], 8192)) {
			to = hero.pos;
		} else if (order == ORDER_GO) {
			to = goal;
			if (route != null) {
				int[] next = GameController.newVector();
				int step = SpriteLogic.advanceAlongPath(route, WALK_SPEED, routeState, next);
				if (step >= 0) {
					to = next;
				}
				if (step != 0) {
					route = null;
				}
			}
			if (route == null && isNear(goal[0], goal[1], WALK_SPEED)) {
				order = ORDER_STAY;
				to = null;
			}
		}
		if (to == null) {
			halt();
			turnBy(SEQ_STAND);
			return;
		}
		dir = sampleCell(to[0], to[1], true);
		if (route != null) {
			velX = to[0] - pos[0];
			velY = to[1] - pos[1];
		} else {
			setScale(WALK_SPEED);
		}
		turnBy(SEQ_WALK);
	}

	private void goTo(int[] point) {
		goal = point;
		route = null;
		if (flagX && SpriteLogic.findPathLength(pos, point) == 1) {
			route = SpriteLogic.takePathResult();
			// Escorts start without a walk state; it is made on the first path found and reused
			// after that.
			if (routeState == null) {
				routeState = SpriteLogic.createMoveState();
			}
			SpriteLogic.initMoveState(routeState, pos, point);
		}
		// The order is set even with no path, in which case the escort walks straight.
		order = ORDER_GO;
	}

	boolean isMoving() {
		return velX != 0 || velY != 0;
	}

	// Escorts are framed by the camera.
	public boolean isLocked() {
		return this != hero;
	}

	Sprite getExtra() {
		return mount;
	}

	public void paint(Graphics g, int cameraX, int cameraY) {
		if (mount != null && !GameController.hasBits(flags, 0x800000)) {
			mount.paint(g, cameraX, cameraY);
		}
		super.paint(g, cameraX, cameraY);
	}

	// World space, after the sorted sprites and the escorts: in a target zone (kind 50), the arc
	// from the hero to the target it names, and the target's icon while it is in view.
	final void paintOffset(Graphics g, int cameraX, int cameraY) {
		if (!GameController.hasBits(stateFlags, 16) || secondaryTarget == null) {
			return;
		}
		SpriteLogic.drawTrajectory(g, pos[0], pos[1], secondaryTarget.pos[0], secondaryTarget.pos[1], dir);
		if (SpriteLogic.spriteOverlaps(secondaryTarget, GameCanvas.fixedBounds)) {
			secondaryTarget.drawStatusIcon(g, cameraX, cameraY, 1);
		}
	}

	// Screen space, over the HUD: out of view, that target gets a pointer at the edge of the view.
	final void draw(Graphics g) {
		if (GameController.hasBits(stateFlags, 16) && secondaryTarget != null
				&& !SpriteLogic.spriteOverlaps(secondaryTarget, GameCanvas.fixedBounds)) {
			secondaryTarget.drawPointer(g, GameCanvas.cameraX - 0, GameCanvas.cameraY - 12, 1);
		}
	}

	// Hits on a riding hero go to the vehicle; debug mode makes the hero unhurt.
	public void takeDamage(int d) {
		if (debugMode) {
			return;
		}
		if (mount != null) {
			mount.takeDamage(d);
			return;
		}
		super.takeDamage(d);
		// Only a hit that set hit raises the alert level, and only for the hero.
		if (hit && this == hero) {
			GameCanvas.alertLevel = 7;
		}
	}

	// Pickups add grenades (adjustNodeValues mode 2 is the grenade row).
	public void onResize(int amount, int mode) {
		SpriteLogic.adjustNodeValues(counters, amount, mode);
	}

	// Bounds of the hero and his vehicle after a move or a mount change.
	final void refresh() {
		syncBounds();
		if (mount != null) {
			mount.syncBounds();
		}
		moveMode = mount != null ? 2 : 0;
	}

	final void attachMount() {
		mount.setPose(0);
		mountActive = true;
		turnBy(SEQ_RIDE);
	}

	final void stopAction() {
		lockState = 0;
		freezeHero();
	}

	final void resumeAction() {
		lockState = 1;
	}

	// Cheat 4: layer 2 around the hero on / off.
	final void stopWhenDone() {
		cacheActive = true;
	}

	final void stopIfBlocked() {
		cacheActive = false;
	}

	final void appear() {
		SpriteLogic.setSpriteActiveFlag(this, true);
		initBehavior();
	}

	static void freezeHero() {
		hero.halt();
		hero.aiming = false;
		hero.running = false;
		if (hero.mount != null) {
			hero.mount.speed = 0;
			hero.mount.path[6] = 0;
		}
	}

	static void releaseHero() {
		GameCanvas.heroFrozen = false;
	}

	static void showIcon(int seq) {
		// One icon at a time: the previous one is deactivated first.
		hideIcon();
		icon = new Sprite(2, seq, hero, 0, 37);
		SpriteLogic.addExtraSprite(icon);
	}

	static void hideIcon() {
		if (icon != null) {
			icon.active = false;
			icon = null;
		}
	}

	static void startEffect(int mode) {
		cinemaMode = mode;
	}

	static void setEffect(int on) {
		specialMode = on != 0;
	}

	static void companionFollow() {
		companion.order = ORDER_FOLLOW;
	}

	static void companionMoveTo(int point) {
		companion.goTo(gridCells[point]);
	}

	static void resetSelection() {
		stateFlags = GameController.clearBits(stateFlags, 16);
		selectedTarget = null;
		secondaryTarget = null;
		targetCount = 0;
	}

	// Per life: zones, targets and counters start clear.
	static void resetState() {
		resetSelection();
		stateFlags = 0;
		nearbyCount = 0;
		nearPlayer = false;
		hitsThisFrame = 0;
		hitsLastFrame = 0;
		scrollOffset = 0;
		cinemaMode = 0;
		// Drops the reference only; unlike hideIcon, the icon's active flag is left as it is.
		icon = null;
	}

	static void clearAll() {
		hero = null;
		companion = null;
		secondary = null;
		boss = null;
		// Emptied so the array holds no actors of the unloaded level.
		for (int i = 0; i < nearby.length; i++) {
			nearby[i] = null;
		}
		cacheActive = false;
		specialMode = false;
		mountActive = false;
		hasCompanion = false;
		hasSecondary = false;
		altLayer = false;
		resetState();
	}
}
