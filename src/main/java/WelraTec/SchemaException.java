package WelraTec;

/**
 * An error with a message meant for the user, raised by the component named as its source.
 */
public class SchemaException extends Exception {

	public SchemaException(String source, String message) {
		super(message);
	}

	public SchemaException(String source, String message, Throwable cause) {
		super(message, cause);
	}
}
