/**
 * Event step that GameCanvas.setTargetLevel zeroes on entering the main menu (mode 13). No code
 * in this tree reads it back.
 */
final class Events {
	/**
	 * No shown code depends on the value this holds.
	 */
	static int step;
}
