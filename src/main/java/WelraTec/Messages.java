package WelraTec;

/**
 * The texts of user messages. They are not translated, so a message is its own text.
 */
public final class Messages {

	private Messages() {
	}

	public static String get(String text) {
		return text;
	}
}
