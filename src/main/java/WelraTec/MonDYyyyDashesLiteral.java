package WelraTec;

/**
 * Date literal such as Dec-5-2020.
 */
class MonDYyyyDashesLiteral extends DateLiteralHandler {

	public MonDYyyyDashesLiteral(SqlEnvironment env) {
		super("MMM-d-yyyy");
	}
}
