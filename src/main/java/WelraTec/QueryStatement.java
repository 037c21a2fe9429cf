package WelraTec;

/**
 * A statement to be rewritten: its query.
 */
public class QueryStatement {

	private final QueryNode query;

	public QueryStatement(QueryNode query) {
		this.query = query;
	}

	public QueryNode getQuery() {
		return query;
	}
}
