package WelraTec;

import java.util.ArrayList;
import java.util.Vector;

/**
 * One page of data rows, filled by the result iterator and emptied by the reader.
 */
public class RowBuffer {

	private final int pageSize;
	private final ArrayList<Vector<Object>> rows = new ArrayList<Vector<Object>>();
	/** The names of the columns of the rows. */
	public String[] columns;

	/**
	 * A buffer of pageSize rows. The iterator fills a page while the reader waits, so the
	 * timeout needs no wait of its own here.
	 */
	public RowBuffer(int pageSize, int timeout) {
		this.pageSize = Math.max(1, pageSize);
	}

	synchronized boolean isFull() {
		return rows.size() >= pageSize;
	}

	synchronized void add(Vector<Object> row) {
		rows.add(row);
	}

	/**
	 * The rows of the page.
	 */
	public synchronized ArrayList getRows() {
		return new ArrayList<Vector<Object>>(rows);
	}

	public synchronized void clear() {
		rows.clear();
	}
}
