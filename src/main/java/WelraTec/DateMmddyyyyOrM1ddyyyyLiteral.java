package WelraTec;

/**
 * Date literal such as 12312020 or 1312020.
 */
class DateMmddyyyyOrM1ddyyyyLiteral extends DateLiteralHandler {

	public DateMmddyyyyOrM1ddyyyyLiteral(SqlEnvironment env) {
		super("MMddyyyy|Mddyyyy");
	}
}
