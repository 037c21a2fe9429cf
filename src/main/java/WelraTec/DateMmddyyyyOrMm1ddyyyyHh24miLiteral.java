package WelraTec;

/**
 * Date literal such as 12312020 23:59 or 1312020 23:59.
 */
class DateMmddyyyyOrMm1ddyyyyHh24miLiteral extends DateLiteralHandler {

	public DateMmddyyyyOrMm1ddyyyyHh24miLiteral(SqlEnvironment env) {
		super("MMddyyyy HH:mm|Mddyyyy HH:mm");
	}
}
