package WelraTec;

/**
 * A SELECT item that calls a function: its name and parameters beside the expression.
 */
public class FunctionItem extends SelectItem {

	private final String function;
	private final ArgumentList<Expression> parameters;

	public FunctionItem(Expression expression, String alias, String function, ArgumentList<Expression> parameters) {
		super(null, expression, alias, -99);
		this.function = function;
		this.parameters = parameters;
	}

	public String getFunction() {
		return function;
	}

	public ArgumentList<Expression> getParameters() {
		return parameters;
	}
}
