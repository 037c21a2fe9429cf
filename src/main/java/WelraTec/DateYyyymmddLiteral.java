package WelraTec;

/**
 * Date literal such as 20201231.
 */
class DateYyyymmddLiteral extends DateLiteralHandler {

	public DateYyyymmddLiteral(SqlEnvironment env) {
		super("yyyyMMdd");
	}
}
