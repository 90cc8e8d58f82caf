/**
 * Writes each log message to standard output as its own line.
 */
final class Logger {
	public static final void log(String message) {
		System.out.println(message);
	}
}
