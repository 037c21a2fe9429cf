package WelraTec;

/**
 * A component could not do what it was asked.
 */
public class ComponentException extends Exception {

	public ComponentException(String message) {
		super(message);
	}
}
