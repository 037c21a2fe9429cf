/*
 * Holds the two sides of a UNION and reports as its tables those of whichever sides are
 * TableNodes, left side first.
 */
package WelraTec;

import java.util.ArrayList;
import java.util.List;

/**
 * A UNION of two query expressions.
 */
public class UnionNode extends QueryExpressionNode {

	private final QueryNode left;
	private final QueryNode right;

	public UnionNode(QueryNode left, QueryNode right) {
		this.left = left;
		this.right = right;
	}

	public QueryNode getLeft() {
		return left;
	}

	public QueryNode getRight() {
		return right;
	}

	@Override
	protected List<TableRef> getTables() {
		List<TableRef> tables = new ArrayList<TableRef>();
		// A side that is not a TableNode adds no tables, so the result can be empty.
		for (QueryNode side : new QueryNode[] { left, right })
			if (side instanceof TableNode) tables.addAll(((TableNode) side).getTables());
		return tables;
	}
}
