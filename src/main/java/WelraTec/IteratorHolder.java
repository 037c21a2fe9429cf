package WelraTec;

/**
 * Keeps the result iterator of a statement in the state store; empty after an error.
 */
public class IteratorHolder {

	public RowCursor cursor;
}
