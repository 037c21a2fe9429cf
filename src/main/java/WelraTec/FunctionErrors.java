package WelraTec;

/**
 * Makes the errors of the text-based functions.
 */
public final class FunctionErrors {

	private FunctionErrors() {
	}

	public static SchemaException create(String function, String message, Object[] args) {
		return ErrorFactory.create(function, ErrorFactory.message(message), args);
	}
}
