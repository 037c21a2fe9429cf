package WelraTec;

/**
 * A function of the engine that reads the registry it is registered in.
 */
public abstract class BuiltinFunction {

	protected final FunctionRegistry registry;
	protected final String name;
	protected final int sqlType;
	protected final int minArgs;
	protected final int maxArgs;

	protected BuiltinFunction(FunctionRegistry registry, String name, int sqlType, int minArgs, int maxArgs) {
		this.registry = registry;
		this.name = name;
		this.sqlType = sqlType;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}

	public abstract Object execute(ExecutionContext context, Object[] args) throws Exception;
}
