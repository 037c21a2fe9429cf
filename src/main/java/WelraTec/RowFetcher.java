package WelraTec;

/**
 * Runs a source for a statement and hands its rows over one by one.
 */
public interface RowFetcher {

	void setPageCount(int count);

	void setPageSize(int size);

	void setTimeout(int seconds);

	/**
	 * True when a row is ready; waits up to the given milliseconds for one.
	 */
	boolean poll(int timeout);

	/**
	 * True when the source has finished and every row was taken.
	 */
	boolean isDone();

	ResultRow nextRow();

	void close();
}
