package WelraTec;

/**
 * What is known of a table, by attribute name (see MetadataLookup and KeyspaceInfo).
 */
public class TableMetadata extends ResultRow {

	public String getAttribute(String name) {
		return get(name);
	}
}
