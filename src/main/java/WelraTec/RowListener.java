package WelraTec;

/**
 * Told of the rows a cursor reads.
 */
public interface RowListener {
}
