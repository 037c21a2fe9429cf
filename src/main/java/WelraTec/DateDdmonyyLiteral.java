package WelraTec;

/**
 * Date literal such as 31DEC20.
 */
class DateDdmonyyLiteral extends DateLiteralHandler {

	public DateDdmonyyLiteral(SqlEnvironment env) {
		super("ddMMMyy");
	}
}
