/*
 * Runs the library end to end through its public entry points. The command-line arguments become
 * connection properties and one CouchbaseConnection that every later step shares. The admin helper
 * creates a bucket and adds two documents before anything reads them. The table adapter then lists
 * the bucket's columns, and the query table runs a SELECT. That SELECT is built as an expression
 * tree and handed over through named context objects rather than as SQL text.
 */
package WelraTec;

import java.util.ArrayList;
import java.util.List;

/**
 * The library used as a whole against Couchbase Server (or the stand-in in stubs/) on 127.0.0.1:
 * creates a bucket, adds two documents, lists the bucket's columns and runs a SELECT with a WHERE.
 * Arguments: port user password.
 */
public class CouchbaseExample {

	public static void main(String[] args) throws SchemaException {
		// The exit happens before args is indexed, so fewer than three arguments never reach
		// args[2].
		if (args.length < 3) {
			System.err.println("usage: CouchbaseExample port user password");
			System.exit(2);
		}
		// Both WebConsolePort and N1QLPort take args[0], so here one port serves both services.
		ResultRow properties = row("Server", "127.0.0.1", "WebConsolePort", args[0], "N1QLPort", args[0],
				"User", args[1], "Password", args[2]);
		CouchbaseConnection connection = new CouchbaseConnection(properties);

		System.out.println("CreateBucket example:");
		// Inputs are name/value pairs read two at a time by row, so each name must be followed by
		// its value.
		admin(connection, "operationname", "CreateBucket", "name", "example", "authType", "none",
				"bucketType", "couchbase", "ramQuotaMB", "100");
		System.out.println("AddDocument ada and bob:");
		admin(connection, "operationname", "AddDocument", "BucketName", "example", "ID", "ada",
				"Document", "{\"name\": \"Ada\", \"city\": \"London\", \"qty\": 3}");
		admin(connection, "operationname", "AddDocument", "BucketName", "example", "ID", "bob",
				"Document", "{\"name\": \"Bob\", \"city\": \"Paris\", \"qty\": 1}");

		System.out.println("Columns of example (CouchbaseTableAdapter):");
		RequestContext columns = new RequestContext(connection, row("tablename", "example"));
		// execute fills the context's rows, one row per column, with ColumnName, DataTypeName and
		// IsKey.
		new CouchbaseTableAdapter().execute(columns);
		for (ResultRow column : columns.getRows()) {
			System.out.println("  " + column.get("ColumnName") + " " + column.get("DataTypeName")
					+ ("true".equals(column.get("IsKey")) ? " (key)" : ""));
		}

		System.out.println("SELECT * FROM example WHERE qty > 1 (CouchbaseQueryTable):");
		// The literal is kept as the text "1" typed NUMBER, so the query compares qty with a
		// number and not a string.
		SelectQuery select = new SelectQuery(new TableRef("example")).where(new ComparisonPredicate(new ColumnRef("qty"),
				CompareOp.GREATER, new FieldExpression(LiteralType.NUMBER, "1")));
		StateStore store = new StateStore();
		RequestContext query = new RequestContext(connection, new ResultRow());
		// The same StateStore is also written by the page provider below, so result pages land
		// where the query table reads its state.
		query.setObject("statestore", store);
		query.setObject("query", new ParsedQuery(null, select));
		query.setObject("statement", (StatementInfo) () -> false);
		query.setObject("behavior", 0);
		// Each page handed to the provider is stored under "rows@next", and a later page replaces
		// an earlier one.
		query.setObject("PAGEPROVIDER", (PageProvider) page -> store.put("rows@next", page));
		new CouchbaseQueryTable().execute(query);
		System.out.println("  N1QL sent: " + query.getProperties().get("query"));
		List<String> names = new ArrayList<String>();
		for (ResultRow column : query.getRows()) names.add(column.get("ColumnName"));
		System.out.println("  columns: " + names);
		// With the two documents added above, only ada (qty 3) satisfies qty > 1.
		for (RowEntry entry : query.getRowSink()) System.out.println("  row: " + entry.record.values);
	}

	/** Runs one CouchbaseAdminProcedure call and prints the rows it gives back. */
	static void admin(CouchbaseConnection connection, String... inputs) throws SchemaException {
		RequestContext context = new RequestContext(connection, row(inputs));
		new CouchbaseAdminProcedure().execute(context);
		for (ResultRow row : context.getRows()) System.out.println("  " + row);
	}

	static ResultRow row(String... pairs) {
		ResultRow row = new ResultRow();
		// For example, row("a", "1") sets a to 1; an odd count fails on the last name, which has
		// no value after it.
		for (int i = 0; i < pairs.length; i += 2) row.set(pairs[i], pairs[i + 1]);
		return row;
	}
}
