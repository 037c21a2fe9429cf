package WelraTec;

/**
 * An expression that is true, false or unknown.
 */
public abstract class Predicate extends Expression {
}
