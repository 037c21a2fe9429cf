package WelraTec;

/**
 * Date literal such as Dec-5 9:30.
 */
class MonDHmiDashesLiteral extends DateLiteralHandler {

	public MonDHmiDashesLiteral(SqlEnvironment env) {
		super("MMM-d H:mm");
	}
}
