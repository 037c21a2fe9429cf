package WelraTec;

/**
 * This interface represents the specification of a function (or operator/expression)
 * of an RDBMS system.
 *
 */
public interface SqlFunctionSpec extends FunctionDescriptor {

}
