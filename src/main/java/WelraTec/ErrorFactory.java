package WelraTec;

import java.text.MessageFormat;

/**
 * Makes the errors of the engine's functions.
 */
public final class ErrorFactory {

	private ErrorFactory() {
	}

	/**
	 * An error of the given area; the message is a MessageFormat pattern over the arguments.
	 */
	public static SchemaException create(String area, String message, Object[] args) {
		return new SchemaException(area, args.length == 0 ? message : MessageFormat.format(message, args));
	}

	public static String message(String text) {
		return Messages.get(text);
	}
}
