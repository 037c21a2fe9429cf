package WelraTec;

/**
 * The kinds of literal tokens, as java.sql.Types codes.
 */
public final class LiteralType {

	public static final int NUMBER = 4;
	public static final int STRING = 12;
	public static final int NULL = 0;
	public static final int BOOLEAN = 16;
	public static final int DATE = 91;

	private LiteralType() {
	}
}
