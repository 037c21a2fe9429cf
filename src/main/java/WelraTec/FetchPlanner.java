package WelraTec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * One part of a bulk statement split over several fetchers: runs the statement in its properties
 * and gives the result rows of the keys it wrote, their values named by sources (ResultSink.getSources).
 */
public class FetchPlanner extends CouchbaseTableSupport implements SchemaSource {

	private final String docIdColumn;
	private final ArrayList<String> fieldNames;
	private final int rowCount;
	private final List sources;

	public FetchPlanner(String docIdColumn, ArrayList<String> fieldNames, int rowCount, List sources) {
		this.docIdColumn = docIdColumn;
		this.fieldNames = fieldNames;
		this.rowCount = rowCount;
		this.sources = sources;
	}

	/**
	 * The #TEMP table a bulk INSERT takes its rows from; null for other statements.
	 */
	public static TableRef findFetchTable(ParsedQuery query) {
		SelectQuery insert = query.getSelect();
		TableRef table = insert == null || insert.getSource() == null ? null : insert.getSource().getTable();
		return table != null && NameUtils.isTempTable(table.getName()) ? table : null;
	}

	/**
	 * How many fetchers share the rows of the #TEMP table, one per PageSize rows (a connection property);
	 * -1 when they fit in one page: then one statement writes them all.
	 */
	public static int getFetcherCount(ConnectionInfo connection, TableRef table) {
		try {
			int rows = connection.getResultSink().openCursor(table).getCount();
			int pageSize = Math.max(1, Strings.toInt(((ConnectionState) connection).getValue("PageSize"), 1000));
			int fetchers = (rows + pageSize - 1) / pageSize;
			return fetchers > 1 ? fetchers : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public void execute(RequestContext context) throws SchemaException {
		initialize(context, context.getProperties());
		HashMap<String, String> ids = new HashMap<String, String>();
		String error = null;
		try {
			for (ResultRow row : context.executeRows(new DataRowQuery(), properties)) {
				if (isSchemaTable(row)) ids.put(row.getValue(docIdColumn), row.getValue(docIdColumn));
			}
		} catch (SchemaException e) {
			error = Strings.errorMessage(e);
		}
		for (Vector values : buildInsertResults(true, fieldNames, rowCount, ids, error)) {
			for (int i = 0; i < values.size(); i++) context.setValue((String) sources.get(i), (String) values.get(i));
			context.commitRow();
		}
	}
}
