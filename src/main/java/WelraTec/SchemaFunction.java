/*
 * Implements the one-argument SCHEMA builtin, typed VARCHAR: it looks the given name up in the
 * registry and returns that schema's own name, or null when the argument is absent, null or
 * unknown.
 */
package WelraTec;

import java.sql.Types;

class SchemaFunction extends BuiltinFunction {
	public SchemaFunction(FunctionRegistry registry) {
		super(registry, "SCHEMA", Types.VARCHAR, 1, 1);
	} // SchemaFunction()

	@Override
	public Object execute(ExecutionContext c, Object [] argVals)
			throws Exception {
		String name = null;

	   if (argVals != null && argVals.length > 0) {
		 name = (String) argVals[0];

		 if (name != null) {
			 final SchemaInfo schema = registry.findSchema(name);

			 if (schema != null)
				return schema.getName();
		}
      }

	  return null;
	} // execute()
}
