package WelraTec;

import java.util.List;

/**
 * Passes each SELECT-list expression of a query expression (both sides of a UNION) through an
 * {@link ExpressionRewriter}; errors are collected, not thrown.
 */
public class QueryTransformer {

	private final ExpressionRewriter rewriter;

	/**
	 * @param context the context of the rewriter
	 */
	public QueryTransformer(ExpressionRewriter rewriter, ExecutionContext context) {
		this.rewriter = rewriter;
	}

	public void transform(QueryExpressionNode node, List<Exception> exceptions) {
		try {
			if (node instanceof UnionNode) {
				for (QueryNode side : new QueryNode[] { ((UnionNode) node).getLeft(), ((UnionNode) node).getRight() })
					if (side instanceof QueryExpressionNode) transform((QueryExpressionNode) side, exceptions);
			} else if (node instanceof SelectNode) {
				for (SelectItem item : ((SelectNode) node).getSelectList())
					if (item.getExpression() != null) item.setExpression(rewriter.rewrite(item.getExpression()));
			}
		} catch (RuntimeException e) {
			exceptions.add(e);
		}
	}
}
