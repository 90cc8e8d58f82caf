import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; holds the single canvas and instance so static quit() can reach the running
 * MIDlet.
 */
public class GloftGRAW2 extends MIDlet {
	public static GameCanvas canvas = null;
	public static GloftGRAW2 instance;
	private Display display = null;

	public GloftGRAW2() {
		instance = this;
		display = Display.getDisplay(this);
	}

	public final void startApp() {
		// The canvas is built once, so resuming after pauseApp reuses it instead of losing game
		// state.
		if (canvas == null) {
			canvas = new GameCanvas();
			canvas.enterFullScreen();
		}
		// MicroEmulator hides a Displayable set current again right after showing it, so on a
		// resume the canvas that is still current is shown directly.
		if (display.getCurrent() == canvas) canvas.showNotify();
		else display.setCurrent(canvas);
	}

	public final void pauseApp() {
		// Pausing delegates to GameCanvas.pauseGame().
		GameCanvas.pauseGame();
	}

	public final void destroyApp(boolean ruthless) {
		notifyDestroyed();
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
