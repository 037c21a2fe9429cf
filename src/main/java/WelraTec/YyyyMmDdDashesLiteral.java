package WelraTec;

/**
 * Date literal such as 2020-12-31.
 */
class YyyyMmDdDashesLiteral extends DateLiteralHandler {

	public YyyyMmDdDashesLiteral(SqlEnvironment env) {
		super("yyyy-MM-dd");
	}
}
