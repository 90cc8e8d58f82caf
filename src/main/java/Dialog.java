import javax.microedition.lcdui.Graphics;

/**
 * The actors that GameController.loadActors builds from sprite banks 1, 5 and 20 (kinds 100 and
 * up). The kind-101 actor is the level's objective: link() makes it the one that the HUD follows,
 * and on the last level Camera.drawHud labels it with text 84 and has drawDialog show its health.
 * A hit on it starts an alert of ALERT_FRAMES frames that Camera.updateTimers counts down in
 * timer; open stays set for the first ten of them (updateTimers clears it below 50) and the gauge
 * blinks meanwhile. A new alert starts only once timer is back at 0.
 */
class Dialog extends Sprite {
	// The phase of a destroyed actor; GameController.applyState restores a destroyed kind-101
	// actor in it.
	static final int STATE_DESTROYED = 5;
	static final int ALERT_FRAMES = 60;

	static Dialog sprite;
	static int timer;
	static boolean open;

	Dialog(int type, int x, int y, int[] params) {
		super(type, x, y, params);
	}

	// Runs once every actor of the level exists, for kinds 100, 101 and 104.
	void link() {
		if (typeParam == 101) {
			sprite = this;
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

	public void takeDamage(int d) {
		int before = health;
		super.takeDamage(d);
		if (this != sprite || health >= before) {
			return;
		}
		if (timer == 0) {
			timer = ALERT_FRAMES;
			open = true;
		}
		if (health <= 0) {
			setState(STATE_DESTROYED);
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
