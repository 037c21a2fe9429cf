package WelraTec;

/**
 * One character of a LIKE pattern: a wildcard when special and not escaped.
 */
public class LikeToken {

	private final char ch;
	private final boolean special;
	private final boolean escaped;

	public LikeToken(char ch, boolean special, boolean escaped) {
		this.ch = ch;
		this.special = special;
		this.escaped = escaped;
	}

	public char getChar() {
		return ch;
	}

	public boolean isSpecial() {
		return special;
	}

	public boolean isEscaped() {
		return escaped;
	}
}
