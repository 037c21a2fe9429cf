package WelraTec;

/**
 * Something a query reads rows from: a table, a join or a query.
 */
public abstract class TableSource {

	/**
	 * The table of this level (not of nested queries) known by the given name: its alias, or its name
	 * when it has none (case-insensitive); null when there is none.
	 */
	public abstract TableRef findTable(String name);

	/**
	 * True when the source joins keyspaces, which the service runs over an index of the joined keyspace.
	 */
	public boolean usesJoinIndexes() {
		return false;
	}
}
