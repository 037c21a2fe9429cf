package WelraTec;

/**
 * The derived table a statement takes its rows from, and the table they are written to.
 */
public class SubqueryRef {

	private final QuerySource query;
	private final TableRef table;

	public SubqueryRef(QuerySource query, TableRef table) {
		this.query = query;
		this.table = table;
	}

	public QuerySource getQuery() {
		return query;
	}

	public TableRef getTable() {
		return table;
	}
}
