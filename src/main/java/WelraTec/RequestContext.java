package WelraTec;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The context of one call: named objects (connection, statestore, PAGEPROVIDER, ...), the call's
 * inputs (which are also its properties), and the rows it outputs. Nested sources run in a child
 * context that shares the named objects and the row sink.
 */
public class RequestContext implements ExecutionContext {

	private final HashMap<String, Object> objects;
	private final ResultRow properties;
	private final RowSink rowSink;
	private final ArrayList<ResultRow> rows = new ArrayList<ResultRow>();
	private final ResultRow options = new ResultRow();
	private ResultRow current = new ResultRow();
	private ResultRow detached;
	private ResultRow outputs = new ResultRow();

	/**
	 * A call on the connection with the given inputs.
	 */
	public RequestContext(DriverConnection connection, ResultRow inputs) {
		this(new HashMap<String, Object>(), inputs, new RowSink());
		objects.put("connection", connection);
	}

	private RequestContext(HashMap<String, Object> objects, ResultRow properties, RowSink rowSink) {
		this.objects = objects;
		this.properties = properties;
		this.rowSink = rowSink;
	}

	/**
	 * Sets a named object of the context (and of its children).
	 */
	public void setObject(String name, Object value) {
		objects.put(name, value);
	}

	public Object get(String name) {
		return objects.get(name);
	}

	public Object getObject(String name) {
		return get(name);
	}

	public Object getAttribute(String name) {
		return get(name);
	}

	public ResultRow getProperties() {
		return properties;
	}

	public String getParameter(String name) {
		return properties.get(name);
	}

	public String getInput(String name) {
		return getParameter(name);
	}

	/**
	 * Options of the list item being handled (see ListParser).
	 */
	public ResultRow getOptions() {
		return options;
	}

	/**
	 * Runs the source in a child context with the given inputs and properties; returns its output rows.
	 */
	public ResultRow[] query(SchemaSource source, ResultRow properties) throws SchemaException {
		RequestContext child = new RequestContext(objects, properties, rowSink);
		source.execute(child);
		return child.getRows();
	}

	public ResultRow[] fetchRows(SchemaSource source, ResultRow properties) throws SchemaException {
		return query(source, properties);
	}

	public ResultRow[] executeRows(SchemaSource source, ResultRow properties) throws SchemaException {
		return query(source, properties);
	}

	public ResultRow[] executeUpdate(SchemaSource source, ResultRow properties) throws SchemaException {
		return query(source, properties);
	}

	/**
	 * Runs the source like query() and adds its rows to this call's output.
	 */
	public void executeQuery(SchemaSource source, ResultRow properties) throws SchemaException {
		for (ResultRow row : query(source, properties)) rows.add(row);
	}

	/**
	 * A cursor that runs the source in a child context when first read.
	 */
	public RowCursor createCursor(SchemaSource source, ResultRow properties) {
		return new RowCursor(new RequestContext(objects, properties, rowSink), source);
	}

	/**
	 * A new row, outside the output until emitRow().
	 */
	public ResultRow newRow() {
		detached = new ResultRow();
		return detached;
	}

	/**
	 * Outputs the row newRow() made last.
	 */
	public void emitRow() {
		rows.add(detached);
	}

	public void setValue(String name, String value) {
		current.set(name, value);
	}

	/**
	 * Outputs the current row and starts an empty one.
	 */
	public void commitRow() {
		rows.add(current);
		current = new ResultRow();
	}

	public ResultRow currentRow() {
		return current;
	}

	public ResultRow getCurrentRow() {
		return current;
	}

	/**
	 * Outputs the current row if it is marked valid, and starts an empty one.
	 */
	public void nextRow() {
		if (current.isValid()) rows.add(current);
		current = new ResultRow();
	}

	public void setOutput(String name, String value) {
		outputs.set(name, value);
	}

	/**
	 * Outputs the values set by setOutput as one row.
	 */
	public void commitOutput() {
		rows.add(outputs);
		outputs = new ResultRow();
	}

	public void finish() {
		commitOutput();
	}

	/**
	 * The rows this call has output so far.
	 */
	public ResultRow[] getRows() {
		return rows.toArray(new ResultRow[0]);
	}

	@Override
	public RowSink getRowSink() {
		return rowSink;
	}

	/**
	 * The value the statement's state store keeps under the name, as text; null when none.
	 */
	public String getState(String name) {
		Object value = ((StateStore) get("statestore")).get(name);
		return value == null ? null : value.toString();
	}

	/**
	 * An empty properties row for a nested source.
	 */
	public ResultRow createProperties() {
		return new ResultRow();
	}

	/**
	 * The value set by setOutput and not yet output.
	 */
	public String getOutput(String name) {
		return outputs.get(name);
	}

	/**
	 * Runs the source like query() when first polled, then hands its rows over one by one.
	 */
	public RowFetcher startFetcher(SchemaSource source, ResultRow properties) {
		return new RowFetcher() {
			private ResultRow[] fetched;
			private int next;

			public void setPageCount(int count) {
			}

			public void setPageSize(int size) {
			}

			public void setTimeout(int seconds) {
				properties.set("Timeout", "" + seconds);
			}

			public boolean poll(int timeout) {
				if (fetched == null) {
					try {
						fetched = query(source, properties);
					} catch (SchemaException e) {
						ResultRow failure = new ResultRow();
						failure.set("error", Strings.errorMessage(e));
						fetched = new ResultRow[] { failure };
					}
				}
				return next < fetched.length;
			}

			public boolean isDone() {
				return fetched != null && next >= fetched.length;
			}

			public ResultRow nextRow() {
				return fetched[next++];
			}

			public void close() {
				fetched = new ResultRow[0];
			}
		};
	}
}
