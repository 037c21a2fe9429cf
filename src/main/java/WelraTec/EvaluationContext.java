package WelraTec;

/**
 * The context a scalar function is evaluated in.
 */
public interface EvaluationContext {
}
