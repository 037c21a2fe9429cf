package WelraTec;

/**
 * Base of the functions that work on text arguments and give a text.
 */
public abstract class BaseFunction {
}
