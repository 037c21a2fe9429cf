package WelraTec;

/**
 * A {@code *} or {@code table.*} SELECT item.
 */
public class WildcardItem extends SelectItem {

	public WildcardItem(String tableName) {
		// Only the table name varies; every wildcard passes the same remaining arguments.
		super(tableName, null, null, -99);
	}
}
