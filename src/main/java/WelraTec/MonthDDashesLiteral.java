package WelraTec;

/**
 * Date literal such as December-5.
 */
class MonthDDashesLiteral extends DateLiteralHandler {

	public MonthDDashesLiteral(SqlEnvironment env) {
		super("MMMM-d");
	}
}
