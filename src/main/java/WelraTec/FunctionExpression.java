/*
 * Base for engine nodes that compute a function over rows: evaluate passes each row to the
 * subclass's evaluateWindow. Subclasses also report traits such as whether the node is an
 * existence test, is deterministic, or is a sum or a count.
 */
package WelraTec;

/**
 * An engine node computing a function over rows; evaluating it evaluates its window.
 */
public abstract class FunctionExpression extends Expression {

	private final String functionName;

	protected FunctionExpression(String functionName, QueryNode parent) {
		super(parent);
		this.functionName = functionName;
	}

	public String getFunctionName() {
		return functionName;
	}

	@Override
	public Value evaluate(Row row) throws Exception {
		// Exceptions from evaluateWindow pass through to the caller unchanged.
		return evaluateWindow(row);
	}

	protected abstract Value evaluateWindow(Row row) throws Exception;

	public abstract boolean isExists();

	public abstract boolean isDeterministic();

	public abstract boolean isSumLike();

	public abstract boolean isCountFunction();

	public abstract QueryNode[] asArray();
}
