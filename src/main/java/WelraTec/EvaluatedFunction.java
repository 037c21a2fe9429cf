package WelraTec;

/**
 * A function over text arguments giving a text.
 */
public interface EvaluatedFunction {

	String evaluate(String[] args) throws SchemaException;
}
