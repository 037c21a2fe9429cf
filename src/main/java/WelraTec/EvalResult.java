package WelraTec;

/**
 * The value an evaluated expression gave.
 */
public interface EvalResult {

	Object getResult();
}
