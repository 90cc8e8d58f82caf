/**
 * Console logging helper.
 */
final class Logger {
	public static final void log(String only_one_message) {
		// Writes to standard output.
		System.out.println(only_one_message);
	}
}
