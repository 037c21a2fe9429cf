package WelraTec;

/**
 * A function of the engine that reads the registry it is registered in.
 */
public abstract class BuiltinFunction {

	protected final FunctionRegistry registry;

	/**
	 * Only the registry is kept; name, SQL type and argument bounds are not stored here.
	 */
	protected BuiltinFunction(FunctionRegistry registry, String name, int sqlType, int minArgs, int maxArgs) {
		this.registry = registry;
	}

	public abstract Object execute(ExecutionContext context, Object[] args) throws Exception;
}
