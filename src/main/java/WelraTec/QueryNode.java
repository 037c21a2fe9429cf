package WelraTec;

/**
 * A node of a parsed query: an expression, a table or a query expression.
 */
public abstract class QueryNode {

	/**
	 * True when the node may stand in an aggregate query without GROUP BY.
	 */
	public boolean isAggregate() {
		return false;
	}

	/**
	 * Offers the query expressions nested in this node to the visitor; a plain node has none.
	 */
	public void accept(NodeVisitor visitor) {
	}
}
