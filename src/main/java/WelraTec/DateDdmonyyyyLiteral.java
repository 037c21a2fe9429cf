package WelraTec;

/**
 * Date literal such as 31DEC2020.
 */
class DateDdmonyyyyLiteral extends DateLiteralHandler {

	public DateDdmonyyyyLiteral(SqlEnvironment env) {
		super("ddMMMyyyy");
	}
}
