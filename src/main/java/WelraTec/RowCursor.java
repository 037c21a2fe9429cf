package WelraTec;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The result iterator of a statement: runs its source when first read (mode 1), then gives the
 * schema rows (@isschema) one by one and, for the data rows, fills the statement's RowBuffer
 * (state store "rowbuffer") one page at a time and gives the first row of that page.
 */
public class RowCursor {

	private final RequestContext context;
	private final SchemaSource source;
	private final ArrayList<String> columns = new ArrayList<String>();
	private ResultRow[] rows;
	private int position;
	private int mode;
	private int retries;

	RowCursor(RequestContext context, SchemaSource source) {
		this.context = context;
		this.source = source;
	}

	/**
	 * 1 starts the iterator; it then runs its source when first read.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * The timeout, in seconds, of the source's requests.
	 */
	public void setTimeout(int seconds) {
		context.getProperties().set("Timeout", "" + seconds);
	}

	/**
	 * How many more times the source is run when it fails.
	 */
	public void setRetries(int retries) {
		this.retries = retries;
	}

	public boolean hasNext() throws SchemaException {
		if (rows == null && mode == 1) {
			for (int attempt = 0; rows == null; attempt++) {
				try {
					source.execute(context);
					rows = context.getRows();
				} catch (SchemaException e) {
					if (attempt >= retries) throw e;
				}
			}
		}
		return rows != null && position < rows.length;
	}

	public ResultRow next() throws SchemaException {
		if (!hasNext()) throw new SchemaException("Couchbase", "No more rows");
		ResultRow row = rows[position];
		if (Strings.toBoolean(row.get("@isschema"), false)) {
			columns.add(row.get("ColumnName"));
			position++;
			return row;
		}
		RowBuffer buffer = (RowBuffer) ((StateStore) context.get("statestore")).get("rowbuffer");
		buffer.columns = columns.toArray(new String[0]);
		while (position < rows.length && !buffer.isFull()) {
			if (!Strings.toBoolean(rows[position].get("@isschema"), false)) buffer.add(rows[position].toVector());
			position++;
		}
		return row;
	}

	public void close() {
		rows = new ResultRow[0];
		position = 0;
	}

	/**
	 * True until every row of the result was read (also before the source ran).
	 */
	public boolean hasMoreRows() {
		return rows == null || position < rows.length;
	}
}
