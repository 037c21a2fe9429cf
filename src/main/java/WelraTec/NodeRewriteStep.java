package WelraTec;

import java.util.List;

/**
 * A rewrite step over a statement: {@link #rewrite} offers the statement's query, and the step
 * rewrites it when it should; errors are collected.
 */
public abstract class NodeRewriteStep {

	private final QueryStatement statement;
	protected ExecutionContext context;
	protected List<Exception> exceptions;

	protected NodeRewriteStep(QueryStatement statement, ExecutionContext context, List<Exception> exceptions) {
		this.statement = statement;
		this.context = context;
		this.exceptions = exceptions;
	}

	public void rewrite() {
		QueryNode node = statement.getQuery();
		if (shouldRewrite(node)) rewriteNode(node);
	}

	protected abstract void rewriteNode(QueryNode node);

	protected abstract boolean shouldRewrite(QueryNode node);

	/**
	 * Only query expressions have expressions to rewrite.
	 */
	protected boolean isRewritable(QueryNode node) {
		return node instanceof QueryExpressionNode;
	}
}
