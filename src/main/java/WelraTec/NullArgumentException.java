package WelraTec;

/**
 * A required argument was null.
 */
public class NullArgumentException extends IllegalArgumentException {

	public NullArgumentException(String argumentName) {
		super("Argument \"" + argumentName + "\" must not be null.");
	}
}
