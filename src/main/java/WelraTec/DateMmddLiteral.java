package WelraTec;

/**
 * Date literal such as 1231.
 */
class DateMmddLiteral extends DateLiteralHandler {

	public DateMmddLiteral(SqlEnvironment env) {
		super("MMdd");
	}
}
