package WelraTec;

import java.util.Arrays;
import java.util.List;

/**
 * A parsed call {@code name(arguments)}. The engine evaluates the node it builds from the call
 * (e.g. a {@link WindowFunction}); the call itself binds nothing and evaluates to NULL.
 */
public class FunctionCall extends Expression {

	private final String name;
	private final ArgumentList<Expression> arguments = new ArgumentList<Expression>();

	public FunctionCall(String name, Expression... arguments) {
		this.name = name;
		this.arguments.addAll(Arrays.asList(arguments));
	}

	public String getName() {
		return name;
	}

	public ArgumentList<Expression> getArguments() {
		return arguments;
	}

	@Override
	public String getDisplayName() {
		return AliasBuilder.buildAlias(this);
	}

	@Override
	public Value evaluate(Row row) {
		return new Value(null);
	}

	@Override
	public List<Expression> getChildren() {
		return arguments;
	}

	@Override
	public void setChild(Expression current, Expression replacement) {
		if (current == null) arguments.add(replacement);
		else arguments.set(arguments.indexOf(current), replacement);
	}
}
