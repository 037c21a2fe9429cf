package WelraTec;

/**
 * Date literal such as 12/31/2020 9:30 PM.
 */
class TimestampMmddyyyyHmiaSlashLiteral extends DateLiteralHandler {

	public TimestampMmddyyyyHmiaSlashLiteral(SqlEnvironment env) {
		super("MM/dd/yyyy h:mm a");
	}
}
