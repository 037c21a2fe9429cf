package WelraTec;

/**
 * Renames sampled columns that take the name of a reserved column (key, parent or TTL; null reserves
 * nothing) from inside a document field (a non-empty other:PathSpec): "_1" is appended. A top-level
 * column of that name is the query's own projection (META().id ...) and keeps it.
 */
public class ColumnRenamer {

	private final String[] reserved;

	public ColumnRenamer(String keyColumn, String parentColumn, String ttlColumn) {
		reserved = new String[] { keyColumn, parentColumn, ttlColumn };
	}

	void rename(ResultRow column) {
		String name = column.get("ColumnName");
		for (String r : reserved) {
			if (r != null && r.equalsIgnoreCase(name) && !Strings.isNullOrEmpty(column.get("other:PathSpec"))) {
				column.set("ColumnName", name + "_1");
			}
		}
	}
}
