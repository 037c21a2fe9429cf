package WelraTec;

/**
 * The text of a statement being written.
 */
public class SqlStatement {

	private final StringBuilder text = new StringBuilder();

	public SqlStatement append(String part) {
		text.append(part);
		return this;
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
