import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the built game in MicroEmulator for tests: starts target/GloftGRAW2.jad the way
 * MicroEmulator's Headless launcher does (no window, record stores in memory), inside the test
 * JVM; presses keys on the game's canvas the way MicroEmulator's keyboard does; reads and sets the
 * game's static fields.
 *
 * The game's classes are loaded by MicroEmulator's MIDlet class loader (which is also what serves
 * the game's resource reads), not by the test's class loader, so tests reach them by name only:
 * {@code driver.getInt("GameCanvas", "mode")} (the pom keeps them off the test class path: naming
 * GameCanvas in a test fails with NoClassDefFoundError). The game keeps running in its own thread
 * (about 16 frames a second) while a test looks: wait for what it must reach with {@link #waitFor}.
 *
 * MicroEmulator keeps its state in static fields, so every test class runs in a JVM of its own
 * (surefire reuseForks=false); within a class, launch the game in @Before and stop it in @After.
 * Each launch loads the game's classes afresh (fresh static fields) with empty record stores;
 * {@link #relaunch} keeps the record stores.
 */
public final class GameDriver {
	/** Key codes the phone's keys send (MicroEmulator's default device). */
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5;
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/**
	 * The ASCII codes of * and #, as the phone sends them.
	 */
	public static final int STAR = 42, POUND = 35;

	/** The key code of digit key n (0..9). */
	public static int digit(int n) {
		// Also ASCII: digit(0) is 48, digit(9) is 57.
		return '0' + n;
	}

	/** One frame of the game's loop, in milliseconds. */
	public static final long FRAME_MS = 62;
	/** How long {@link #press} holds a key down. */
	public static final long HOLD_MS = 3 * FRAME_MS;

	/** A condition to wait for. */
	public interface Check {
		boolean ok() throws Exception;
	}

	static {
		// MicroEmulator logs each step and warns about every class it loads (they are Java 8
		// bytecode); keep its other warnings, its errors and the game's exceptions, but not the
		// ThreadDeath of a game thread that stop() ends.
		Logger.removeAllAppenders();
		Logger.addAppender(new LoggerAppender() {
			public void append(LoggingEvent event) {
				Throwable thrown = event.getThrowable();
				if (thrown instanceof ThreadDeath) return;
				// Messages below WARN still pass when they carry a throwable.
				if (event.getLevel() < LoggingEvent.WARN && thrown == null) return;
				if (String.valueOf(event.getMessage()).startsWith("Loading MIDlet class")) return;
				System.err.println("MicroEmulator: " + event.getMessage());
				if (thrown != null) thrown.printStackTrace();
			}
		});
	}

	private final Common emulator;
	private final MIDlet midlet;

	private GameDriver(Common emulator, MIDlet midlet) {
		this.emulator = emulator;
		this.midlet = midlet;
	}

	/**
	 * Starts the JAD named by the system property gamedriver.jad (the pom sets it to
	 * target/GloftGRAW2.jad), with empty record stores, and waits until its canvas is shown.
	 */
	public static GameDriver launch() {
		return launch(null);
	}

	/** Stops this game and starts it again with the same record stores, as a phone keeps them. */
	public GameDriver relaunch() {
		// Taken before stop(), which disposes of the emulator that holds it.
		RecordStoreManager records = emulator.getRecordStoreManager();
		stop();
		return launch(records);
	}

	private static GameDriver launch(RecordStoreManager records) {
		String jad = System.getProperty("gamedriver.jad", "target/GloftGRAW2.jad");
		if (!new File(jad).isFile()) throw new IllegalStateException("no JAD at " + jad + ": run mvn verify");
		try {
			// What org.microemu.app.Headless.main does, with the record stores kept on a relaunch.
			Headless headless = new Headless();
			// Headless keeps its Common in a private field; the launch reuses it so the record
			// stores can be swapped in.
			Common emulator = (Common) field(Headless.class, "emulator").get(headless);
			List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", new File(jad).getAbsolutePath()));
			emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			// Set before initMIDlet, so the started MIDlet opens the kept stores instead of fresh
			// in-memory ones.
			if (records != null) emulator.setRecordStoreManager(records);
			emulator.initMIDlet(true);
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			// The type, get and call helpers need the game's own loader, so a MIDlet from any
			// other loader is refused here.
			if (midlet == null || !(midlet.getClass().getClassLoader() instanceof MIDletClassLoader))
				throw new IllegalStateException("MicroEmulator did not start the MIDlet of " + jad + " (see the log above)");
			final GameDriver driver = new GameDriver(emulator, midlet);
			driver.waitFor("the MIDlet shows its canvas", 10000, new Check() {
				public boolean ok() {
					return driver.display().getCurrent() != null;
				}
			});
			return driver;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("cannot start " + jad, e);
		}
	}

	/**
	 * Carries a fresh launch through the intro, answers the sound prompt with sound off and leaves
	 * the title screen: the game is then in its main menu (mode 13).
	 */
	public static GameDriver toMainMenu() {
		return launch().introToMainMenu();
	}

	/** Relaunches (record stores kept) and goes on as {@link #toMainMenu} does to the main menu. */
	public GameDriver relaunchToMainMenu() {
		return relaunch().introToMainMenu();
	}

	private GameDriver introToMainMenu() {
		// The intro may take up to a minute; each later step gets five seconds.
		waitForInt("GameCanvas", "mode", 11, 60000);
		press(SOFT_RIGHT);
		waitForInt("GameCanvas", "mode", 12, 5000);
		press(FIRE);
		waitForInt("GameCanvas", "mode", 13, 5000);
		return this;
	}

	/** From a fresh launch: New game, the first difficulty (Easy), to the first level's briefing (mode 1). */
	public static GameDriver toBriefing() {
		GameDriver game = toMainMenu();
		game.press(FIRE);
		game.waitForInt("GameCanvas", "mode", 18, 5000);
		game.press(FIRE);
		game.waitForInt("GameCanvas", "mode", 1, 5000);
		return game;
	}

	/** From a fresh launch to play (mode 3) on the first level, Easy, as {@link #toBriefing} and {@link #briefingToPlay}. */
	public static GameDriver toPlay() {
		GameDriver game = toBriefing();
		game.briefingToPlay();
		return game;
	}

	/** From a briefing (mode 1): leaves it, waits for the load (mode 2), play (mode 3) and the end of the fade-in. */
	public void briefingToPlay() {
		press(FIRE);
		press(FIRE);
		waitForInt("GameCanvas", "mode", 2, 5000);
		waitForInt("GameCanvas", "mode", 3, 30000);
		waitForFadeIn();
	}

	/** Waits until a level's fade-in has ended (transitionOffset counts down) and the world and the keys run. */
	public void waitForFadeIn() {
		waitFor("the fade-in ends", 5000, new Check() {
			public boolean ok() {
				return getInt("GameCanvas", "transitionOffset") <= 0 && !getBool("GameCanvas", "keyDirty");
			}
		});
	}

	public MIDlet midlet() {
		return midlet;
	}

	/** MicroEmulator's MIDlet class loader, which holds the game's classes. */
	public ClassLoader loader() {
		return midlet.getClass().getClassLoader();
	}

	/** A game class by name. */
	public Class<?> type(String name) {
		try {
			// Initializes the class if needed, so its static initializers run on the test thread.
			return Class.forName(name, true, loader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no game class " + name, e);
		}
	}

	/** The value of a static field of a game class (boxed). */
	public Object get(String cls, String name) {
		try {
			// Static fields only: the field is read with no instance.
			return field(type(cls), name).get(null);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getInt(String cls, String name) {
		// Any numeric field type works; a long is cut to int.
		return ((Number) get(cls, name)).intValue();
	}

	public boolean getBool(String cls, String name) {
		return ((Boolean) get(cls, name)).booleanValue();
	}

	/** Sets a static field of a game class (from the test thread, while the game runs). */
	public void set(String cls, String name, Object value) {
		try {
			// No locking: the game thread may be in the middle of a frame when the value changes.
			field(type(cls), name).set(null, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Calls a static method of a game class, chosen by name and argument count, on the test thread
	 * (the game thread runs on meanwhile).
	 */
	public Object call(String cls, String name, Object... args) {
		for (Class<?> c = type(cls); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// The first method with that name and argument count wins, the class searched
				// before its superclasses; among overloads of equal count, the order of
				// getDeclaredMethods is unspecified.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					try {
						// Static methods only (no instance); primitive parameters take boxed
						// arguments, and an exception the method throws arrives wrapped twice, in
						// InvocationTargetException and then IllegalStateException.
						return m.invoke(null, args);
					} catch (Exception e) {
						throw new IllegalStateException("calling " + cls + "." + name, e);
					}
				}
			}
		}
		throw new IllegalArgumentException("no method " + cls + "." + name + " with " + args.length + " arguments");
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * Puts a key down on the shown canvas, as MicroEmulator does for a keyboard key press. Once
	 * the MIDlet has ended, keys go nowhere, as on a phone.
	 */
	public void keyDown(int keyCode) {
		if (running()) display().keyPressed(keyCode);
	}

	/** Lets a key up, as MicroEmulator does for a keyboard key release. */
	public void keyUp(int keyCode) {
		if (running()) display().keyReleased(keyCode);
	}

	/** Presses a key for {@link #HOLD_MS}, lets it up, and lets two frames pass. */
	public void press(int keyCode) {
		keyDown(keyCode);
		sleep(HOLD_MS);
		keyUp(keyCode);
		// The two frames after release let the game act on the key before the next step.
		frames(2);
	}

	/** Presses each key in turn. */
	public void press(int... keyCodes) {
		for (int key : keyCodes) press(key);
	}

	/** Lets n frames of the game pass. */
	public void frames(int n) {
		sleep(n * FRAME_MS);
	}

	/** Waits until check is true, checking every 20 ms; fails naming what was awaited. */
	public void waitFor(String what, long timeoutMs, Check check) {
		long end = System.currentTimeMillis() + timeoutMs;
		Exception last = null;
		while (true) {
			try {
				// An exception from the check counts as not yet and is kept as the cause of the
				// timeout. The check runs at least once, even with a timeout of 0.
				if (check.ok()) return;
			} catch (Exception e) {
				last = e;
			}
			if (System.currentTimeMillis() > end) {
				AssertionError failure = new AssertionError("timed out after " + timeoutMs + " ms waiting until " + what);
				if (last != null) failure.initCause(last);
				throw failure;
			}
			sleep(20);
		}
	}

	/** Waits until a static int field of a game class holds value. */
	public void waitForInt(final String cls, final String name, final int value, long timeoutMs) {
		final int[] seen = new int[1];
		try {
			waitFor(cls + "." + name + " == " + value, timeoutMs, new Check() {
				public boolean ok() {
					// Keeps each value read, so the timeout message shows the last one; if every
					// read threw, it shows 0.
					return (seen[0] = getInt(cls, name)) == value;
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " (it is " + seen[0] + ")");
		}
	}

	/** A copy of the phone's screen as MicroEmulator last painted it. */
	public BufferedImage screen() {
		// The device display paints through the context of the launch that made it, maybe an earlier one.
		EmulatorContext painted = (EmulatorContext) field(DeviceFactory.getDevice().getDeviceDisplay(), "context");
		J2SEMutableImage shown = (J2SEMutableImage) painted.getDisplayComponent().getDisplayImage();
		// The copy is detached from the live display image, which MicroEmulator keeps painting,
		// and has no alpha.
		BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(shown.getImage(), 0, 0, null);
		g.dispose();
		return copy;
	}

	/** Writes the screen to a PNG file (to look at while writing a test). */
	public void saveScreen(File png) throws IOException {
		ImageIO.write(screen(), "png", png);
	}

	/** Whether the MIDlet is still the one running (false once it has called notifyDestroyed). */
	public boolean running() {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	/**
	 * Ends the MIDlet as MicroEmulator does when it closes it (destroyApp, then its context and
	 * threads); a game thread still running after that is stopped, so it does not slow the next
	 * launch.
	 */
	public void stop() {
		if (running()) {
			MIDletContext context = MIDletBridge.getMIDletContext(midlet);
			Common.dispose();
			MIDletBridge.destroyMIDletContext(context);
		}
		// MicroEmulator only interrupts the MIDlet's threads; the game's loop runs on until its
		// mode is -1, so it is stopped here.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only MIDlet threads are waited for and stopped; each gets 200 ms to end on its own.
			if (!(t instanceof MIDletThread)) continue;
			try {
				t.join(200);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and goes on stopping the other threads.
				Thread.currentThread().interrupt();
			}
			if (t.isAlive()) stopThread(t);
		}
	}

	@SuppressWarnings("deprecation")
	private static void stopThread(Thread t) {
		t.stop();
	}

	/** A field declared in class c or a superclass, made accessible. */
	public static Field field(Class<?> c, String name) {
		// Searches c first, so a field redeclared in a subclass hides the superclass one.
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("no field " + c.getName() + "." + name);
	}

	/** The value of a field of a game object (an instance field, declared in its class or a superclass). */
	public static Object field(Object o, String name) {
		try {
			// Reads the field on o; a static field found by the name is read too, with o ignored.
			return field(o.getClass(), name).get(o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The value of an int (or other number) field of a game object. */
	public static int intField(Object o, String name) {
		return ((Number) field(o, name)).intValue();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the test stops with an exception rather than
			// going on early.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}
}
