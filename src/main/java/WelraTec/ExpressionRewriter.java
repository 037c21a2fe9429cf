package WelraTec;

import java.util.ArrayList;

/**
 * Passes an expression tree through a {@link RewriteHandler}, top down: a replaced node is not
 * entered, and changed children are set back into their parent.
 */
public class ExpressionRewriter {

	private final RewriteHandler handler;

	/**
	 * @param context the context of the handler
	 */
	public ExpressionRewriter(RewriteHandler handler, ExecutionContext context) {
		this.handler = handler;
	}

	public Expression rewrite(Expression expr) {
		Expression replacement = handler.rewrite(expr);
		if (replacement != expr || expr.getChildren() == null) return replacement;
		for (Expression child : new ArrayList<Expression>(expr.getChildren())) {
			Expression rewritten = child == null ? null : rewrite(child);
			if (rewritten != child) expr.setChild(child, rewritten);
		}
		return expr;
	}
}
