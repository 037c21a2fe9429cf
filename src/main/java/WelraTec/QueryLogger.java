package WelraTec;

/**
 * Receives the driver's log messages about statements; the message is a MessageFormat pattern ({0}, {1}, ...) over the arguments.
 */
public interface QueryLogger {

	void log(int level, String prefix, String message, String... args);
}
