package WelraTec;

/**
 * A query expression (SELECT or UNION); it names no table itself but reads those of its sources.
 */
public abstract class QueryExpressionNode extends TableNode {

	protected QueryExpressionNode() {
		super(null);
	}
}
