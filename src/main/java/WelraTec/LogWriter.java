package WelraTec;

/**
 * Receives log messages; the message is a MessageFormat pattern over the arguments.
 */
public interface LogWriter {

	void log(int level, LogCategory category, String message, Object... args);
}
