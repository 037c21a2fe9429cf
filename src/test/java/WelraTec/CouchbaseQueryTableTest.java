/*
 * Tests CouchbaseQueryTable, the N1qlVisitor function translator and related query paths against
 * one CouchbaseStandIn server started for the whole class. The start method creates three buckets
 * and a collection at sales.inv.orders, then seeds documents directly into the server's document
 * maps. Each test builds a query tree such as SelectQuery, UnionQuery or JoinTable and runs it
 * through run, which fills a RequestContext with a StateStore, the parsed query and a page
 * provider before calling execute. Assertions compare the statement the server last received
 * (last), the collected data rows (data) and the schema or result rows (rows). All tests share the
 * server and its documents, so writes in one test are visible to the others.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import couchbase.CouchbaseStandIn;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CouchbaseQueryTableTest {

	/**
	 * Shared by every test and also copied into CouchbaseAdminProcedureTest's static field in
	 * start, so that class's helpers act on this same server.
	 */
	static CouchbaseStandIn server;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 is passed, and the real port is read back later through getPort in
		// CouchbaseTableSupportTest.call. The last argument matches the enterprise suffix of the
		// version string, as refusesWhatTheServerVersionLacks shows when it passes it.
		server = CouchbaseStandIn.start(0, "admin", "secret", "7.2.0-1234-enterprise", true);
		// CouchbaseAdminProcedureTest.succeeds and createBucket read these two static fields, so
		// both are set before the bucket loop runs.
		CouchbaseAdminProcedureTest.server = server;
		CouchbaseAdminProcedureTest.connection = (CouchbaseConnection) CouchbaseTableSupportTest.call(server, null).get("connection");
		// The buckets mix upper and lower case, and the expected statements keep that case inside
		// backquotes.
		for (String bucket : new String[] { "Orders", "sales", "shop" }) {
			CouchbaseAdminProcedureTest.succeeds(CouchbaseAdminProcedureTest.createBucket(bucket));
		}
		// The scope has to exist before CreateCollection on the next line, which gives the
		// three-part keyspace sales.inv.orders.
		CouchbaseAdminProcedureTest.succeeds("operationname", "CreateScope", "bucket", "sales", "name", "inv");
		CouchbaseAdminProcedureTest.succeeds("operationname", "CreateCollection", "bucket", "sales", "scope", "inv", "name", "orders");
		// Seeds o1 to o5 with qty 1 to 5 and a nested address.city; the paging, analytics and
		// function tests filter and sort over these.
		for (int i = 1; i <= 5; i++) put("Orders", "o" + i, "{'name':'n" + i + "','qty':" + i + ",'address':{'city':'c" + i + "'}}");
		// s1 is the only document whose doctype is order, so it alone belongs to the order flavor
		// used in selectsCollectionsFlavorsChildrenAndUnions.
		put("sales.inv.orders", "s1", "{'name':'x','doctype':'order'}");
		// s2 shares the name n1 with o1 and carries a numeric z, which the string comparison on z
		// must still match.
		put("sales.inv.orders", "s2", "{'name':'n1','doctype':'other','z':1}");
		// The items array has two objects, so the child table shop_items yields two rows for the
		// single document d1.
		put("shop", "d1", "{'items':[{'p':1},{'p':2}]}");
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static void put(String keyspace, String id, String json) {
		// Single quotes are swapped for double quotes before parsing, so the seed JSON can be
		// written inside Java strings without escapes.
		server.documents(keyspace).put(id, JsonParser.parseString(json.replace('\'', '"')).getAsJsonObject());
	}

	static Expression s(String text) {
		// A STRING literal is rendered quoted ('1'), while n's NUMBER literal is rendered bare
		// (1), as the expected statements show.
		return new FieldExpression(LiteralType.STRING, text);
	}

	static Expression n(String text) {
		return new FieldExpression(LiteralType.NUMBER, text);
	}

	static Expression cmp(String column, CompareOp op, Expression value) {
		// The bare column name is resolved against the query's table when translated, for example
		// qty becomes `Orders`.`qty`.
		return new ComparisonPredicate(new ColumnRef(column), op, value);
	}

	static String last() {
		// This is the most recent statement only, so tests check it right after the run whose
		// statement they expect.
		return server.statements().get(server.statements().size() - 1);
	}

	/** Runs the statement through CouchbaseQueryTable.execute in a new call with the state store and connection properties. */
	static RequestContext run(StateStore store, boolean statementOnly, ParsedQuery query, String... properties) throws SchemaException {
		// Each run opens a new connection through CouchbaseTableSupportTest.call, so the
		// properties apply to this run alone. Only the StateStore passed in carries paging state
		// from one run to the next.
		RequestContext context = CouchbaseTableSupportTest.call(server, new ResultRow(), properties);
		context.setObject("statestore", store);
		context.setObject("query", query);
		// When statementOnly is true, the query text is sent as it is instead of being built from
		// the tree, as sendsStatementOnlyTextAsItIs checks.
		context.setObject("statement", (StatementInfo) () -> statementOnly);
		context.setObject("behavior", 0);
		// Each following page is stored under rows@next in the same store. That is how a later run
		// with the same store and query continues where the earlier run stopped.
		context.setObject("PAGEPROVIDER", (PageProvider) page -> store.put("rows@next", page));
		new CouchbaseQueryTable().execute(context);
		return context;
	}

	static RequestContext run(TableSource tree, String... properties) throws SchemaException {
		// A fresh StateStore and null query text are passed, so nothing from one run carries over
		// into another.
		return run(new StateStore(), false, new ParsedQuery(null, tree), properties);
	}

	/** The data rows of a SELECT (from the row sink). */
	static List<List<Object>> data(RequestContext context) {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		for (RowEntry entry : context.getRowSink()) rows.add(new ArrayList<Object>(entry.record.values));
		return rows;
	}

	/** The rows of the call, each as name=value text. */
	static List<String> rows(RequestContext context) {
		List<String> rows = new ArrayList<String>();
		for (ResultRow row : context.getRows()) rows.add(row.toString());
		return rows;
	}

	@Test
	void selectsBucketTableInPages() throws Exception {
		// qty > 1 keeps o2 to o5. Sorting descending by name gives n5, n4, n3, n2; offset 1 drops
		// n5 and limit 3 keeps n4, n3 and n2.
		SelectQuery select = new SelectQuery(new TableRef("Orders")).where(cmp("qty", CompareOp.GREATER, n("1")))
			.orderBy(new ColumnRef("name"), true).limit(3).offset(1);
		StateStore store = new StateStore();
		ParsedQuery query = new ParsedQuery("select 1", select);
		// With PageSize 2, the first run returns only o4 and o3 and leaves o2 for a later run with
		// the same store and query.
		RequestContext first = run(store, false, query, "PageSize", "2", "RowScanDepth", "2");
		assertEquals("SELECT META(`Orders`).id AS `Document.Id`, `Orders`.`name` AS `name`, `Orders`.`qty` AS `qty`, "
			+ "`Orders`.`address`.`city` AS `address.city` FROM `Orders` AS `Orders` WHERE `Orders`.`qty` > 1 "
			+ "ORDER BY `Orders`.`name` DESC LIMIT 3 OFFSET 1", last());
		// Schema rows come before the data: one per column, with the nested field listed under its
		// dotted name address.city.
		assertEquals(List.of("@isschema=true, ColumnName=Document.Id, DataTypeName=string, BaseTableName=Orders",
			"@isschema=true, ColumnName=name, DataTypeName=string, BaseTableName=Orders",
			"@isschema=true, ColumnName=qty, DataTypeName=integer, BaseTableName=Orders",
			"@isschema=true, ColumnName=address.city, DataTypeName=string, BaseTableName=Orders"), rows(first));
		assertEquals(List.of(List.of("o4", "n4", "4", "c4"), List.of("o3", "n3", "3", "c3")), data(first));
		// This statement count is taken after the first page so the test can later confirm that no
		// further statement was sent.
		int sent = server.statements().size();
		RequestContext second = run(store, false, query, "PageSize", "2", "RowScanDepth", "2");
		assertEquals(List.of(List.of("o2", "n2", "2", "c2")), data(second));
		// A third run finds the stored pages used up and returns an empty sink. The check after it
		// shows that neither the second nor the third run sent a statement.
		assertTrue(run(store, false, query).getRowSink().isEmpty());
		assertEquals(sent, server.statements().size());
	}

	@Test
	void selectsCollectionsFlavorsChildrenAndUnions() throws Exception {
		// Comparing z with the string literal '1' sends both the string and the numeric form, so
		// s2, whose z is the number 1, still matches.
		RequestContext collection = run(new SelectQuery(new TableRef("sales.inv.orders")).select(new ColumnRef("name"))
			.where(cmp("z", CompareOp.EQUAL, s("1"))));
		assertEquals("SELECT `sales.inv.orders`.`name` AS `name` FROM `sales`.`inv`.`orders` AS `sales.inv.orders` "
			+ "WHERE (`sales.inv.orders`.`z` = '1' OR `sales.inv.orders`.`z` = 1)", last());
		assertEquals(List.of(List.of("n1")), data(collection));
		// The fourth dotted part, order, names a flavor. The table reads the sales.inv.orders
		// collection restricted to documents whose doctype equals order, as the expected WHERE
		// shows.
		TableRef flavored = new TableRef("sales.inv.orders.order");
		flavored.setAlias("o");
		// Setting the alias o replaces the keyspace name as the alias in both the SELECT list and
		// the FROM clause.
		RequestContext flavor = run(new SelectQuery(flavored).select(new ColumnRef("Document.Id"), new ColumnRef(flavored, "name")));
		assertEquals("SELECT META(`o`).id AS `Document.Id`, `o`.`name` AS `name` FROM `sales`.`inv`.`orders` AS `o` "
			+ "WHERE `o`.`doctype` = \"order\"", last());
		assertEquals(List.of(List.of("s1", "x")), data(flavor));
		// an outer join keeps the orders that no flavored row matches (s2 has the name n1, but is no "order")
		TableRef orders = new TableRef("Orders");
		RequestContext outer = run(new SelectQuery(new JoinTable(orders).join("LEFT", flavored, new ComparisonPredicate(new ColumnRef(orders, "name"),
			CompareOp.EQUAL, new ColumnRef(flavored, "name")))).select(new ColumnRef(orders, "name"), new ColumnRef(flavored, "doctype")));
		// None of n1 to n5 equals x, the name of the only order-flavored document. All five rows
		// are kept, and the flavored doctype column is null; the test checks this on the first
		// row.
		assertEquals(5, data(outer).size());
		assertNull(data(outer).get(0).get(1));
		// Each element of d1's items array becomes one row with the parent id d1; the numbers come
		// back as the strings "1" and "2".
		assertEquals(List.of(List.of("d1", "1"), List.of("d1", "2")), data(run(new SelectQuery(new TableRef("shop_items")))));
		assertEquals("SELECT META(`shop_items$doc`).id AS `Document.Id`, `shop_items`.`p` AS `p` FROM `shop` AS `shop_items$doc` "
			+ "UNNEST `shop_items$doc`.`items` AS `shop_items`", last());
		// The first SELECT gives n1 and n2, and the second gives x and n1. The expected three rows
		// list n1 only once, in sorted order.
		RequestContext union = run(new UnionQuery(new SelectQuery(new TableRef("Orders")).select(new ColumnRef("name"))
			.where(cmp("qty", CompareOp.LESS, n("3"))), new SelectQuery(new TableRef("sales.inv.orders")).select(new ColumnRef("name")), false));
		assertEquals("SELECT `Orders`.`name` AS `name` FROM `Orders` AS `Orders` WHERE `Orders`.`qty` < 3 UNION "
			+ "SELECT `sales.inv.orders`.`name` AS `name` FROM `sales`.`inv`.`orders` AS `sales.inv.orders`", last());
		assertEquals(List.of(List.of("n1"), List.of("n2"), List.of("x")), data(union));
	}

	@Test
	void selectsOnAnalytics() throws Exception {
		// With CouchbaseService set to Analytics, Default.Orders is split into Default and Orders
		// and sent to the AnalyticsPort, here the same server port. qty >= 4 keeps n4 and n5.
		RequestContext context = run(new SelectQuery(new TableRef("Default.Orders")).select(new ColumnRef("name"))
			.where(cmp("qty", CompareOp.GREATER_EQUAL, n("4"))), "CouchbaseService", "Analytics", "AnalyticsPort", "" + server.getPort());
		assertEquals("SELECT `Default.Orders`.`name` AS `name` FROM `Default`.`Orders` AS `Default.Orders` "
			+ "WHERE `Default.Orders`.`qty` >= 4", last());
		assertEquals(List.of(List.of("n4"), List.of("n5")), data(context));
		// A DELETE on the Analytics service fails with a SchemaException instead of being sent to
		// the server.
		SchemaException e = assertThrows(SchemaException.class, () -> run(SelectQuery.delete(new TableRef("Default.Orders")),
			"CouchbaseService", "Analytics", "AnalyticsPort", "" + server.getPort()));
		assertTrue(e.getMessage().contains("cannot run DELETE"), e.getMessage());
	}

	@Test
	void insertsUpdatesAndDeletes() throws Exception {
		TableRef orders = new TableRef("Orders");
		// With InsertNullValues false, k1's null qty is dropped from its VALUE object. The dotted
		// address.city becomes a nested object, and the apostrophe in it's is escaped with a
		// backslash inside the single-quoted literal.
		RequestContext insert = run(SelectQuery.insert(orders, false, "Document.Id", "name", "qty", "address.city")
			.values(s("k1"), s("it's"), new FieldExpression(LiteralType.NULL, null), s("Oslo"))
			.values(s("k2"), s("b"), n("9"), s("Rome")), "InsertNullValues", "false");
		assertEquals("INSERT INTO `Orders` (KEY, VALUE) VALUES ('k1', {\"name\": 'it\\'s', \"address\": {\"city\": 'Oslo'}}), "
			+ "('k2', {\"name\": 'b', \"qty\": 9, \"address\": {\"city\": 'Rome'}}) RETURNING META().id AS `Document.Id`", last());
		// @affectedrows counts the inserted documents, and the RETURNING clause gives one result
		// row per new document id.
		assertEquals("2", insert.getOutput("@affectedrows"));
		assertEquals(List.of("Document.Id=k1", "Document.Id=k2"), rows(insert));
		assertEquals("{\"name\":\"it's\",\"address\":{\"city\":\"Oslo\"}}", server.documents("Orders").get("k1").toString());

		// With UpdateNullValues false, the null SET of name becomes an UNSET, and a Document.Id
		// condition becomes META().id. ExposeTTL adds the expiration self-assignment, and
		// UseTransactions Always adds tximplicit=true and leaves a couchbasetransaction entry in
		// the session store.
		RequestContext update = run(SelectQuery.update(orders).set("qty", n("7")).set("name", new FieldExpression(LiteralType.NULL, null))
			.where(new ComparisonPredicate(new ColumnRef("Document.Id"), CompareOp.IN, new ListLiteral(new Expression[] { s("k1"), s("k2") }))),
			"UpdateNullValues", "false", "UseTransactions", "Always", "ExposeTTL", "true");
		assertEquals("UPDATE `Orders` AS `Orders` SET `Orders`.`qty` = 7, META(`Orders`).expiration = META(`Orders`).expiration "
			+ "UNSET `Orders`.`name` WHERE META(`Orders`).id IN ['k1', 'k2'] RETURNING META(`Orders`).id AS `Document.Id`", last());
		assertEquals("2", update.getOutput("@affectedrows"));
		// k2 now holds qty 7 and has lost its name field; its address is unchanged.
		assertEquals("{\"qty\":7,\"address\":{\"city\":\"Rome\"}}", server.documents("Orders").get("k2").toString());
		assertTrue(update.getProperties().get("queryoptions").contains("tximplicit=true"));
		assertNotNull(((ConnectionInfo) update.get("connection")).getSessionStore().get("couchbasetransaction"));

		// With StrictComparison set to string, only '7' is compared, which does not match the
		// numeric qty 7, so nothing is deleted. The same delete without the property then matches
		// both k1 and k2.
		RequestContext delete = run(SelectQuery.delete(orders).where(cmp("qty", CompareOp.EQUAL, s("7"))), "StrictComparison", "string");
		assertEquals("DELETE FROM `Orders` AS `Orders` WHERE `Orders`.`qty` = '7' RETURNING META(`Orders`).id AS `Document.Id`", last());
		assertEquals("0", delete.getOutput("@affectedrows"));
		delete = run(SelectQuery.delete(orders).where(cmp("qty", CompareOp.EQUAL, s("7"))));
		assertEquals("2", delete.getOutput("@affectedrows"));
		assertFalse(server.documents("Orders").containsKey("k1") || server.documents("Orders").containsKey("k2"));
		// Document.Id maps to the document key, and a SET on it is refused before any statement is
		// built.
		SchemaException e = assertThrows(SchemaException.class, () -> run(SelectQuery.update(orders).set("Document.Id", s("x"))));
		assertTrue(e.getMessage().contains("cannot be updated"), e.getMessage());
	}

	@Test
	void translatesFunctions() throws Exception {
		// IFMISSINGORNULL is passed through by name, while its column argument address.city
		// resolves to the nested path `address`.`city`.
		FunctionCall city = new FunctionCall("IFMISSINGORNULL", new ColumnRef("address.city"), s("none"));
		city.setAlias("city");
		RequestContext context = run(new SelectQuery(new TableRef("Orders")).select(city).where(cmp("Document.Id", CompareOp.EQUAL, s("o1"))));
		assertEquals("SELECT IFMISSINGORNULL(`Orders`.`address`.`city`, 'none') AS `city` FROM `Orders` AS `Orders` "
			+ "WHERE META(`Orders`).id = 'o1'", last());
		assertEquals(List.of(List.of("c1")), data(context));

		// The writer is built directly with an empty table map, so these checks translate
		// expressions to text without contacting the server.
		SqlExpressionWriter writer = new N1qlVisitor(new N1qlProvider(), new Hashtable<String, TableDefinition>(), null);
		Expression date = new FieldExpression(LiteralType.DATE, "2020-01-31");
		Expression day = new ReferenceExpression("day");
		// Each case calls the function with 'abc' and 2. Arguments get TOSTRING or TONUMBER
		// wrappers, and LEFT, SUBSTRING and LOCATE shift between 1-based arguments and the 0-based
		// positions of SUBSTR and POSITION.
		String[][] cases = {
			{ "LEFT", "SUBSTR(TOSTRING('abc'),0,TONUMBER(2))" },
			{ "RIGHT", "(CASE WHEN LENGTH(TOSTRING('abc')) <= TONUMBER(2) THEN TOSTRING('abc') ELSE SUBSTR(TOSTRING('abc'),-1*TONUMBER(2)) END)" },
			{ "SUBSTRING", "(CASE WHEN TONUMBER(2) > LENGTH(TOSTRING('abc')) THEN '' ELSE SUBSTR(TOSTRING('abc'),TONUMBER(2)-1) END)" },
			{ "LOCATE", "(POSITION(TOSTRING(2),TOSTRING('abc'))+1)" },
			{ "MOD", "(TONUMBER('abc') % TONUMBER(2))" },
			{ "ROUND", "(ROUND(TONUMBER('abc')*POWER(10,TONUMBER(2)))/POWER(10,TONUMBER(2)))" },
			{ "CONCAT", "CONCAT(TOSTRING('abc'),TOSTRING(2))" },
			{ "ARRAY_CONTAINS", "ARRAY_CONTAINS('abc', 2)" },
			{ "ENDSWITH", "(POSITION(REVERSE(TOSTRING('abc')),REVERSE(TOSTRING(2))) = 0)" },
		};
		for (String[] c : cases) assertEquals(c[1], writer.translate(new FunctionCall(c[0], s("abc"), n("2"))), c[0]);
		// A DATE literal goes to DATE_ADD_STR directly. A plain string with hh goes through
		// STR_TO_MILLIS, DATE_ADD_MILLIS with the unit hour, and back to a string with
		// MILLIS_TO_STR.
		assertEquals("DATE_ADD_STR('2020-01-31',TONUMBER(1),'day')", writer.translate(new FunctionCall("DATEADD", day, n("1"), date)));
		assertEquals("MILLIS_TO_STR(DATE_ADD_MILLIS(STR_TO_MILLIS('2020-01-31'),TONUMBER(1),'hour'))",
			writer.translate(new FunctionCall("DATEADD", new ReferenceExpression("hh"), n("1"), s("2020-01-31"))));
		// dw maps to day_of_week, and 1 is added to the result.
		assertEquals("DATE_PART_STR('2020-01-31','day_of_week')+1", writer.translate(new FunctionCall("DATEPART", new ColumnRef("dw"), date)));
		// DATENAME picks the name from an array of month names, indexed by the month part minus
		// one.
		assertTrue(writer.translate(new FunctionCall("DATENAME", new ReferenceExpression("month"), date))
			.endsWith("'December'][DATE_PART_STR('2020-01-31', 'month') - 1]"));
		// For EXPR, the first argument names the binary operator, and both operands are wrapped in
		// TOSTRING.
		assertEquals("(TOSTRING(1) || TOSTRING(2))", writer.translate(new FunctionCall("EXPR", s("||"), n("1"), n("2"))));
		assertEquals("SUM(DISTINCT TONUMBER(2))", writer.translate(new FunctionCall("SUM", new FunctionCall("DISTINCT", n("2")))));
		assertEquals("(STR_TO_MILLIS('abc') IS NOT NULL)", writer.translate(new FunctionCall("ISDATE", s("abc"))));
		// A null argument to COUNT yields COUNT(*).
		assertEquals("COUNT(*)", writer.translate(new FunctionCall("COUNT", (Expression) null)));
		// Each pair is a bad call and the exact message expected: too few arguments, a function
		// with no arguments, an unsupported operator and an unknown date part.
		Object[][] errors = {
			{ new FunctionCall("LEFT", s("abc")), "LEFT function requires 2 parameters" },
			{ new FunctionCall("UPPER"), "UPPER function does not take 0 parameters" },
			{ new FunctionCall("EXPR", s("^"), n("1"), n("2")), "EXPR op is not a supported binary operator" },
			{ new FunctionCall("DATEADD", new ReferenceExpression("fortnight"), n("1"), date), "Unknown date part: fortnight" },
		};
		for (Object[] c : errors) {
			assertEquals(c[1], assertThrows(SchemaException.class, () -> writer.translate((Expression) c[0])).getMessage());
		}
	}

	@Test
	void sendsStatementOnlyTextAsItIs() throws Exception {
		// With statementOnly true and no tree, this text must reach the server unchanged.
		String text = "SELECT META(o).id AS id, o.qty FROM Orders AS o WHERE o.qty = 2";
		RequestContext context = run(new StateStore(), true, new ParsedQuery(text, null));
		assertEquals(text, last());
		// These schema rows name only the returned columns and carry no BaseTableName, unlike the
		// rows of a table query.
		assertEquals(List.of("@isschema=true, ColumnName=id, DataTypeName=string", "@isschema=true, ColumnName=qty, DataTypeName=integer"),
			rows(context));
		assertEquals(List.of(List.of("o2", "2")), data(context));
	}
}
