package WelraTec;

/**
 * Date literal such as December-5-2020.
 */
class MonthDYyyyDashesLiteral extends DateLiteralHandler {

	public MonthDYyyyDashesLiteral(SqlEnvironment env) {
		super("MMMM-d-yyyy");
	}
}
