package WelraTec;

/**
 * Checks of conditions the code relies on.
 */
public final class Assert {

	private Assert() {
	}

	public static void isTrue(boolean condition) {
		if (!condition) throw new IllegalStateException("Assertion failed.");
	}
}
