package WelraTec;

/**
 * A receiver of the columns of a row being built or written.
 */
public interface ColumnSink {
}
