/*
 * Rewrite step that runs a QueryTransformer, built on an ExpressionRewriter and a RewriteHandler
 * with no parent, over each node that isRewritable accepts. It passes the shared exceptions list
 * to the transformer.
 */
package WelraTec;

import java.util.List;

final class PlanRewriter
		extends NodeRewriteStep
{
	public PlanRewriter(QueryStatement statement, ExecutionContext context, List<Exception> exceptions)
	{
		super(statement, context, exceptions);
	}

	@Override
	protected void rewriteNode(QueryNode node)
	{
		RewriteHandler handler = new RewriteHandler(null, context);
		ExpressionRewriter rew = new ExpressionRewriter(handler, context);
		// The cast requires every accepted node to be a QueryExpressionNode.
		new QueryTransformer(rew, context).transform((QueryExpressionNode) node, exceptions);
	}

	@Override
	protected boolean shouldRewrite(QueryNode node)
	{
		return isRewritable(node);
	}
}
