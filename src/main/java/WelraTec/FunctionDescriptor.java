package WelraTec;

/**
 * The description of a function, operator or expression of a database system.
 */
public interface FunctionDescriptor {
}
