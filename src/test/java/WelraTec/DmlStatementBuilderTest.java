/*
 * Runs INSERT, UPDATE and DELETE trees on child tables, the arrays nested in bucket documents such
 * as items and the tags inside each item, and bulk statements fed from #TEMP tables, through
 * CouchbaseQueryTable.execute. Each test goes through run, which fills a RequestContext and
 * executes it. The assertions then read the last statement the server received, the @affectedrows
 * output, the RESULTS table and the stored documents. One server is started for the class and
 * assigned to the static fields of CouchbaseAdminProcedureTest and CouchbaseQueryTableTest, so
 * their helpers use the same server.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import couchbase.CouchbaseStandIn;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Child tables and bulk statements from #TEMP tables, through CouchbaseQueryTable.execute. */
class DmlStatementBuilderTest {

	/**
	 * Started once in start, stopped in stop, and reseeded by seed before each test.
	 */
	static CouchbaseStandIn server;
	/**
	 * As the generated statements show, bucket_items maps to each document's items array and
	 * bucket_items_tags to the tags array inside each item.
	 */
	static final TableRef ITEMS = new TableRef("bucket_items"), TAGS = new TableRef("bucket_items_tags");
	/**
	 * Property that, set to true, makes child inserts take Document.Parent; runs without it use
	 * the legacy Document.Id form.
	 */
	static final String NEW = "NewChildJoinsMode";

	@BeforeAll
	static void start() throws Exception {
		// The bucket is created once for the class through the admin procedure helpers, which need
		// their static server and connection set first.
		server = CouchbaseStandIn.start(0, "admin", "secret", "7.2.0-1234-enterprise", true);
		CouchbaseAdminProcedureTest.server = server;
		CouchbaseAdminProcedureTest.connection = (CouchbaseConnection) CouchbaseTableSupportTest.call(server, null).get("connection");
		CouchbaseAdminProcedureTest.succeeds(CouchbaseAdminProcedureTest.createBucket("bucket"));
	}

	@BeforeEach
	void seed() {
		CouchbaseQueryTableTest.server = server;
		// Tests change the documents, so each one starts from a fresh copy: d1 holds items a (tags
		// x, y) and b (tag z), and d2 holds item c (tag x).
		server.documents("bucket").clear();
		CouchbaseQueryTableTest.put("bucket", "d1", "{'items':[{'name':'a','qty':1,'tags':['x','y']},{'name':'b','qty':2,'tags':['z']}]}");
		CouchbaseQueryTableTest.put("bucket", "d2", "{'items':[{'name':'c','qty':3,'tags':['x']}]}");
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** Runs the statement, with the #TEMP table (name, columns, rows) on the call's connection when given. */
	static RequestContext run(TableSource tree, List<String[]> temp, String... properties) throws SchemaException {
		RequestContext context = CouchbaseTableSupportTest.call(server, new ResultRow(), properties);
		// Sets the objects the run reads from the context: a fresh state store, the parsed tree, a
		// statement info that returns false, and behavior 0.
		context.setObject("statestore", new StateStore());
		context.setObject("query", new ParsedQuery(null, tree));
		context.setObject("statement", (StatementInfo) () -> false);
		context.setObject("behavior", 0);
		// Entry 0 of temp holds only the name, so entry 1 is the column list and the sublist from
		// 2 holds the data rows.
		if (temp != null) store(context).putTable(temp.get(0)[0], temp.get(1), temp.subList(2, temp.size()));
		new CouchbaseQueryTable().execute(context);
		return context;
	}

	/** A #TEMP table: its name, its columns and its rows, each comma-separated (an empty value is NULL). */
	static List<String[]> temp(String name, String... rows) {
		List<String[]> table = new ArrayList<String[]>();
		table.add(new String[] { name });
		for (String row : rows) {
			// A limit of -1 keeps trailing empty strings, so "k2,n2," gives three values with qty
			// null instead of two.
			String[] values = row.split(",", -1);
			for (int i = 0; i < values.length; i++) values[i] = values[i].isEmpty() ? null : values[i];
			table.add(values);
		}
		return table;
	}

	/** A bulk statement whose rows are the columns of the #TEMP table. */
	static SelectQuery bulk(SelectQuery statement, String temp, String... columns) {
		// With no columns given, the source SELECT names no columns; splitsBulkInsertOverFetchers
		// uses this form.
		SelectQuery source = new SelectQuery(new TableRef(temp));
		for (String column : columns) source.select(new ColumnRef(column));
		return statement.rowsFrom(source);
	}

	static TempTableStore store(RequestContext context) {
		return ((CouchbaseConnection) context.get("connection")).getTempTableStore();
	}

	/** The RESULTS rows, values joined with commas. */
	static List<String> results(RequestContext context) throws SchemaException {
		TableCursor cursor = store(context).openTable(TempTableStore.RESULTS_TABLE);
		List<String> rows = new ArrayList<String>();
		while (cursor.next()) {
			// Six columns per row, which the assertions read as success, code, message, status or
			// error detail, affected count and key.
			String[] row = new String[6];
			for (int i = 0; i < 6; i++) row[i] = cursor.getString(i);
			rows.add(String.join(",", row));
		}
		return rows;
	}

	static String doc(String id) {
		// The document as JSON text, for comparing with expected strings.
		return server.documents("bucket").get(id).toString();
	}

	static Expression s(String text) {
		return CouchbaseQueryTableTest.s(text);
	}

	static SelectQuery insert(TableRef table, String... columns) {
		return SelectQuery.insert(table, false, columns);
	}

	static String error(TableSource tree, String... properties) {
		// Runs without a #TEMP table and returns the message of the SchemaException that the run
		// must throw.
		return assertThrows(SchemaException.class, () -> run(tree, null, properties)).getMessage();
	}

	@Test
	void insertsChildRows() throws Exception {
		// Both value rows target d2, so they merge into one ARRAY_APPEND; with InsertNullValues
		// false, f's NULL qty is left out of its object.
		RequestContext context = run(insert(ITEMS, "Document.Parent", "name", "qty").values(s("d2"), s("e"), CouchbaseQueryTableTest.n("5"))
			.values(s("d2"), s("f"), new FieldExpression(LiteralType.NULL, null)), null, NEW, "true", "InsertNullValues", "false");
		assertEquals("UPDATE `bucket` AS `bucket_items` USE KEYS [\"d2\"] SET `bucket_items`.`items` = ARRAY_APPEND(IFMISSINGORNULL("
			+ "`bucket_items`.`items`, []), {\"name\":\"e\",\"qty\":5}, {\"name\":\"f\"}) RETURNING META().id AS `Document.Id`",
			CouchbaseQueryTableTest.last());
		// One document changed, so @affectedrows is 1 although two child rows were added.
		assertEquals("1", context.getOutput("@affectedrows"));
		assertEquals(List.of("Document.Id=d2"), CouchbaseQueryTableTest.rows(context));
		assertEquals("{\"items\":[{\"name\":\"c\",\"qty\":3,\"tags\":[\"x\"]},{\"name\":\"e\",\"qty\":5},{\"name\":\"f\"}]}", doc("d2"));
		// legacy mode: the child row's Document.Id is its document's id
		run(insert(ITEMS, "Document.Id", "name").values(s("d1"), s("g")), null);
		assertTrue(CouchbaseQueryTableTest.last().startsWith("UPDATE `bucket` AS `bucket_items` USE KEYS [\"d1\"] SET"));
		assertTrue(doc("d1").endsWith("{\"name\":\"g\"}]}"), doc("d1"));
		// An empty Document.Parent is refused, and so are legacy rows for two different parents in
		// one insert.
		assertEquals("INSERT row must provide a non-empty value for Document.Parent",
			error(insert(ITEMS, "Document.Parent", "name").values(s(""), s("x")), NEW, "true"));
		assertEquals("Multiple-value inserts on child tables must share the same primary key",
			error(insert(ITEMS, "Document.Id", "name").values(s("d1"), s("x")).values(s("d2"), s("y"))));
	}

	@Test
	void updatesAndDeletesChildRows() throws Exception {
		// The child id d1$1 is parent key d1 plus array index 1, so USE KEYS narrows to d1 and the
		// WHEN clause rebuilds the id from META id and $key0.
		RequestContext context = run(SelectQuery.update(ITEMS).set("qty", CouchbaseQueryTableTest.n("7"))
			.where(CouchbaseQueryTableTest.cmp("Document.Id", CompareOp.EQUAL, s("d1$1"))), null, NEW, "true");
		assertEquals("UPDATE `bucket` AS `bucket_items` USE KEYS [\"d1\"] SET `$value0`.`qty` = 7 FOR `$key0`:`$value0` IN `bucket_items`.`items` "
			+ "WHEN CONCAT(META(`bucket_items`).id, '$', TOSTRING(`$key0`)) = 'd1$1' END RETURNING META().id AS `Document.Id`", CouchbaseQueryTableTest.last());
		assertEquals("1", context.getOutput("@affectedrows"));
		// Tag rows are scalar elements, so the update rewrites matching elements with a CASE
		// inside a loop over the tags nested in a loop over the items.
		run(SelectQuery.update(TAGS).set("value", s("w")).where(CouchbaseQueryTableTest.cmp("value", CompareOp.EQUAL, s("x"))), null);
		assertEquals("UPDATE `bucket` AS `bucket_items_tags` SET `$value1`.`tags` = ARRAY CASE WHEN `$value0` = 'x' THEN 'w' ELSE `$value0` END "
			+ "FOR `$key0`:`$value0` IN `$value1`.`tags` END FOR `$key1`:`$value1` IN `bucket_items_tags`.`items` END "
			+ "RETURNING META().id AS `Document.Id`", CouchbaseQueryTableTest.last());
		// Two indexes follow the key: d1$0$1 is y in d1's first item, and d2$0$0 is d2's first
		// tag, now w after the update above.
		run(SelectQuery.delete(TAGS).where(CouchbaseQueryTableTest.cmp("Document.Id", CompareOp.IN,
			new ListLiteral(new Expression[] { s("d1$0$1"), s("d2$0$0") }))), null, NEW, "true");
		assertEquals("UPDATE `bucket` AS `bucket_items_tags` USE KEYS [\"d1\", \"d2\"] SET `$value1`.`tags` = ARRAY `$value0` FOR `$key0`:`$value0` "
			+ "IN `$value1`.`tags` WHEN NOT IFMISSINGORNULL(CONCAT(META(`bucket_items_tags`).id, '$', TOSTRING(`$key1`), '$', TOSTRING(`$key0`)) IN ['d1$0$1', 'd2$0$0'], FALSE) "
			+ "END FOR `$key1`:`$value1` IN `bucket_items_tags`.`items` END RETURNING META().id AS `Document.Id`", CouchbaseQueryTableTest.last());
		CouchbaseQueryTableTest.put("bucket", "d3", "{'items':[{'qty':4}]}");
		// A delete by name has no keys, so it visits all three documents; IFMISSINGORNULL(...,
		// FALSE) keeps elements with no name, such as d3's item.
		context = run(SelectQuery.delete(ITEMS).where(CouchbaseQueryTableTest.cmp("name", CompareOp.EQUAL, s("b"))), null);
		assertEquals("UPDATE `bucket` AS `bucket_items` SET `bucket_items`.`items` = ARRAY `$value0` FOR `$key0`:`$value0` IN `bucket_items`.`items` "
			+ "WHEN NOT IFMISSINGORNULL(`$value0`.`name` = 'b', FALSE) END RETURNING META().id AS `Document.Id`", CouchbaseQueryTableTest.last());
		// All three documents are rewritten, so @affectedrows is 3 although only item b in d1
		// matched.
		assertEquals("3", context.getOutput("@affectedrows"));
		// an item without a name is no row where name = 'b'
		assertEquals("{\"items\":[{\"qty\":4}]}", doc("d3"));
		assertEquals("{\"items\":[{\"name\":\"a\",\"qty\":1,\"tags\":[\"w\"]}]}", doc("d1"));
		assertEquals("{\"items\":[{\"name\":\"c\",\"qty\":3,\"tags\":[]}]}", doc("d2"));
		// a flavored child table: its flavor filter (WHERE) comes after the kept expiration
		CouchbaseQueryTableTest.put("bucket", "f1", "{'doctype':'order','items':[{'name':'a'},{'name':'b'}]}");
		// Only f1 has doctype order; its item a is removed and b stays.
		run(SelectQuery.delete(new TableRef("bucket.order_items")).where(CouchbaseQueryTableTest.cmp("name", CompareOp.EQUAL, s("a"))), null, "ExposeTTL", "true");
		assertEquals("{\"doctype\":\"order\",\"items\":[{\"name\":\"b\"}]}", doc("f1"));
	}

	@Test
	void bulkStatementsFromTempTables() throws Exception {
		CouchbaseQueryTableTest.put("bucket", "o1", "{'name':'x','qty':1}");
		// A parent-table bulk insert makes one document per #TEMP row; k2's empty qty is stored as
		// a JSON null.
		RequestContext context = run(bulk(insert(new TableRef("bucket"), "Document.Id", "name", "qty"), "bucket#TEMP", "Document.Id", "name", "qty"),
			temp("bucket#TEMP", "Document.Id,name,qty", "k1,n1,1", "k2,n2,"));
		assertEquals(List.of("true,0,,CREATED,1,k1", "true,0,,CREATED,1,k2"), results(context));
		assertEquals("{\"name\":\"n2\",\"qty\":null}", doc("k2"));
		String[] columns = { "Document.Parent", "name", "qty" };
		// Both rows share parent d2, so RESULTS holds one row for d2 with count 2.
		context = run(bulk(insert(ITEMS, columns), "bucket_items#TEMP", columns), temp("bucket_items#TEMP", "Document.Parent,name,qty", "d2,e,5", "d2,f,"), NEW, "true");
		assertEquals(List.of("true,0,,CREATED,2,d2"), results(context));
		assertTrue(doc("d2").endsWith("{\"name\":\"e\",\"qty\":5},{\"name\":\"f\",\"qty\":null}]}"), doc("d2"));
		context = run(bulk(insert(ITEMS, columns), "bucket_items#TEMP", columns), temp("bucket_items#TEMP", "Document.Parent,name,qty", "d9,e,5"), NEW, "true");
		// A parent key with no document gives a failed RESULTS row, with code 400 and count 0, and
		// no exception.
		assertEquals(List.of("false,400,Could not insert row,Primary key does not correspond to any parent document,0,d9"), results(context));
		// d12$0 splits into d12 and index 0; d12 does not exist, so its row succeeds with count 0,
		// while d1$1 removes item b.
		context = run(bulk(SelectQuery.delete(ITEMS).set("Document.Id", null), "bucket_items#TEMP", "Document.Id"),
			temp("bucket_items#TEMP", "Document.Id", "d1$1", "d12$0"), NEW, "true");
		assertTrue(CouchbaseQueryTableTest.last().contains("USE KEYS [\"d1\", \"d12\"] SET `bucket_items`.`items` = ARRAY `$value0` FOR"));
		assertEquals(List.of("true,0,,DELETED,1,d1$1", "true,0,,DELETED,0,d12$0"), results(context));
		assertEquals("{\"items\":[{\"name\":\"a\",\"qty\":1,\"tags\":[\"x\",\"y\"]}]}", doc("d1"));
		// A parent-table bulk delete: k9 is absent, so its row reports 0 but still succeeds.
		context = run(bulk(SelectQuery.delete(new TableRef("bucket")).set("Document.Id", null), "bucket#TEMP", "Document.Id"),
			temp("bucket#TEMP", "Document.Id", "k1", "k9"));
		assertEquals(List.of("true,0,,DELETED,1,k1", "true,0,,DELETED,0,k9"), results(context));
		assertFalse(server.documents("bucket").containsKey("k1"));
	}

	@Test
	void splitsBulkInsertOverFetchers() throws Exception {
		server.documents("bucket").clear();
		CouchbaseQueryTableTest.put("bucket", "o1", "{'name':'x'}");
		// Counts the statements already sent, so only this run's statements are compared.
		int sent = server.statements().size();
		// no column lists: every part, not only the first, takes the table's columns
		RequestContext context = run(bulk(insert(new TableRef("bucket")), "bucket#TEMP"),
			temp("bucket#TEMP", "Document.Id,name", "k1,a", "k2,b", "o1,c"), "PageSize", "2");
		// With PageSize 2 the three rows are dealt out in turn: k1 and o1 go to one INSERT and k2
		// to the other.
		assertEquals(List.of("INSERT INTO `bucket` (KEY, VALUE) VALUES ('k1', {\"name\": 'a'}), ('o1', {\"name\": 'c'}) RETURNING META().id AS `Document.Id`",
			"INSERT INTO `bucket` (KEY, VALUE) VALUES ('k2', {\"name\": 'b'}) RETURNING META().id AS `Document.Id`"),
			server.statements().subList(sent, server.statements().size()).stream().filter(t -> t.startsWith("INSERT")).toList());
		// o1 already exists, so the whole first INSERT fails and both its rows, k1 and o1, report
		// the duplicate key; k2's INSERT succeeds.
		assertEquals(List.of("false,400,Failed to create row,Query failed: 12009: Duplicate Key: o1,0,k1",
			"false,400,Failed to create row,Query failed: 12009: Duplicate Key: o1,0,o1", "true,0,,CREATED,1,k2"), results(context));
	}
}
