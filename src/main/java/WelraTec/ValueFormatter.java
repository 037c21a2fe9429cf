package WelraTec;

/**
 * Turns a value into its display text, given the formatter's arguments.
 */
public interface ValueFormatter {
}
