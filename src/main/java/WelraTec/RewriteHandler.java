package WelraTec;

/**
 * Replaces a reference to a parameter of the call ({@code @name}) with a text literal of the
 * parameter's value from the context; other nodes go to the parent handler, if any.
 */
public class RewriteHandler {

	private final RewriteHandler parent;
	private final ExecutionContext context;

	public RewriteHandler(RewriteHandler parent, ExecutionContext context) {
		this.parent = parent;
		this.context = context;
	}

	/**
	 * The replacement of the node, or the node itself.
	 */
	public Expression rewrite(Expression expr) {
		if (expr instanceof ColumnReference && Strings.startsWith(((ColumnReference) expr).getColumnName(), "@")) {
			String value = context.getParameter(((ColumnReference) expr).getColumnName().substring(1));
			if (value != null)
				return new LiteralExpression(new FieldExpression(LiteralType.STRING, value), expr.getParent(), expr.getAlias());
		}
		return parent == null ? expr : parent.rewrite(expr);
	}
}
