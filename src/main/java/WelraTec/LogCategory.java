package WelraTec;

/**
 * The area a log message comes from.
 */
public class LogCategory {

	public static final LogCategory DRIVER = new LogCategory("Driver");
	public static final LogCategory PROTOCOL = new LogCategory("Protocol");

	private final String name;

	private LogCategory(String name) {
		this.name = name;
	}

	/**
	 * This category narrowed to a named part, e.g. Driver/H2.
	 */
	public LogCategory withName(String name) {
		return new LogCategory(this.name + "/" + name);
	}

	@Override
	public String toString() {
		return name;
	}
}
