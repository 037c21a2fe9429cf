package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import couchbase.CouchbaseStandIn;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CouchbaseQueryTableTest {

	static CouchbaseStandIn server;

	@BeforeAll
	static void start() throws Exception {
		server = CouchbaseStandIn.start(0, "admin", "secret", "7.2.0-1234-enterprise", true);
		CouchbaseAdminProcedureTest.server = server;
		CouchbaseAdminProcedureTest.connection = (CouchbaseConnection) CouchbaseTableSupportTest.call(server, null).get("connection");
		CouchbaseAdminProcedureTest.succeeds(CouchbaseAdminProcedureTest.createBucket("Orders"));
		for (int i = 1; i <= 5; i++) {
			server.documents("Orders").put("o" + i, JsonParser.parseString("{\"name\":\"n" + i + "\",\"qty\":" + i
				+ ",\"address\":{\"city\":\"c" + i + "\"}}").getAsJsonObject());
		}
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** Runs the tree through CouchbaseQueryTable.execute; returns the call (schema rows in getRows, data in the row sink). */
	static RequestContext run(StateStore store, TableSource tree, String... properties) throws SchemaException {
		RequestContext context = CouchbaseTableSupportTest.call(server, new ResultRow(), properties);
		context.setObject("statestore", store);
		context.setObject("query", new ParsedQuery("q" + tree, tree));
		context.setObject("statement", (StatementInfo) () -> false);
		context.setObject("behavior", 0);
		context.setObject("PAGEPROVIDER", (PageProvider) page -> store.put("rows@next", page));
		new CouchbaseQueryTable().execute(context);
		return context;
	}

	static List<List<Object>> data(RequestContext context) {
		List<List<Object>> rows = new ArrayList<>();
		for (RowEntry e : context.getRowSink()) rows.add(new ArrayList<Object>(e.record.values));
		return rows;
	}

	@Test
	void more() throws Exception {
		CouchbaseAdminProcedureTest.succeeds(CouchbaseAdminProcedureTest.createBucket("sales"));
		CouchbaseAdminProcedureTest.succeeds("operationname", "CreateScope", "bucket", "sales", "name", "inv");
		CouchbaseAdminProcedureTest.succeeds("operationname", "CreateCollection", "bucket", "sales", "scope", "inv", "name", "orders");
		server.documents("sales.inv.orders").put("s1", JsonParser.parseString("{\"name\":\"x\",\"doctype\":\"order\"}").getAsJsonObject());
		server.documents("sales.inv.orders").put("s2", JsonParser.parseString("{\"name\":\"y\",\"doctype\":\"other\",\"z\":1}").getAsJsonObject());
		for (String t : new String[] {"sales.inv.orders", "sales.inv.orders.order"}) {
			try {
			RequestContext c = run(new StateStore(), new SelectQuery(new TableRef(t)));
			System.out.println(server.statements().get(server.statements().size() - 1));
			for (ResultRow r : c.getRows()) System.out.println(r);
			System.out.println(data(c));
			} catch (Exception e) { e.printStackTrace(); System.out.println(server.statements()); }
		}
		RequestContext c = run(new StateStore(), new UnionQuery(new SelectQuery(new TableRef("Orders")).select(new ColumnRef("name")), new SelectQuery(new TableRef("sales.inv.orders")).select(new ColumnRef("name")), false));
		System.out.println(server.statements().get(server.statements().size() - 1));
		System.out.println(data(c));
		TableRef o = new TableRef("Orders");
		c = run(new StateStore(), SelectQuery.insert(o, false, "Document.Id", "name", "qty", "address.city").values(new FieldExpression(LiteralType.STRING, "k1"), new FieldExpression(LiteralType.STRING, "it's"), new FieldExpression(LiteralType.NULL, null), new FieldExpression(LiteralType.STRING, "Oslo")), "InsertNullValues", "false");
		System.out.println(server.statements().get(server.statements().size() - 1));
		System.out.println(c.getOutput("@affectedrows") + " " + java.util.Arrays.toString(c.getRows()) + server.documents("Orders").get("k1"));
		c = run(new StateStore(), SelectQuery.update(o).set("qty", new FieldExpression(LiteralType.NUMBER, "7")).set("name", new FieldExpression(LiteralType.NULL, null)).where(new ComparisonPredicate(new ColumnRef("Document.Id"), CompareOp.IN, new ListLiteral(new Expression[] {new FieldExpression(LiteralType.STRING, "k1"), new FieldExpression(LiteralType.STRING, "o1")}))), "UpdateNullValues", "false", "UseTransactions", "Always", "ExposeTTL", "true");
		System.out.println(server.statements().get(server.statements().size() - 1));
		System.out.println(c.getOutput("@affectedrows") + " " + java.util.Arrays.toString(c.getRows()) + server.documents("Orders").get("k1") + c.getProperties().get("queryoptions"));
		c = run(new StateStore(), SelectQuery.delete(o).where(new ComparisonPredicate(new ColumnRef("qty"), CompareOp.EQUAL, new FieldExpression(LiteralType.STRING, "7"))));
		System.out.println(server.statements().get(server.statements().size() - 1));
		System.out.println(c.getOutput("@affectedrows") + " " + java.util.Arrays.toString(c.getRows()) + server.documents("Orders").keySet());
	}

	@Test
	void analytics() throws Exception {
		try {
		RequestContext c = run(new StateStore(), new SelectQuery(new TableRef("Default.Orders")).select(new ColumnRef("name")).where(new ComparisonPredicate(new ColumnRef("qty"), CompareOp.GREATER, new FieldExpression(LiteralType.NUMBER, "3"))), "CouchbaseService", "Analytics", "AnalyticsPort", "" + server.getPort());
		System.out.println(data(c));
		} catch (Exception e) { e.printStackTrace(); }
		System.out.println(server.statements());
	}

	@Test
	void child() throws Exception {
		CouchbaseAdminProcedureTest.succeeds(CouchbaseAdminProcedureTest.createBucket("shop"));
		server.documents("shop").put("d1", JsonParser.parseString("{\"items\":[{\"p\":1},{\"p\":2}],\"tags\":[\"a\",\"b\"]}").getAsJsonObject());
		for (String t : new String[] {"shop_items", "shop_tags"}) {
		try {
		RequestContext c = run(new StateStore(), new SelectQuery(new TableRef(t)));
		for (ResultRow r : c.getRows()) System.out.println(r);
		System.out.println(data(c));
		} catch (Exception e) { e.printStackTrace(); }
		System.out.println(server.statements());
		}
		StateStore st = new StateStore();
		RequestContext context = CouchbaseTableSupportTest.call(server, new ResultRow());
		context.setObject("statestore", st);
		context.setObject("query", new ParsedQuery("SELECT META(o).id AS id, o.qty FROM Orders AS o WHERE o.qty = 2", null));
		context.setObject("statement", (StatementInfo) () -> true);
		context.setObject("behavior", 0);
		context.setObject("PAGEPROVIDER", (PageProvider) page -> st.put("rows@next", page));
		new CouchbaseQueryTable().execute(context);
		for (ResultRow r : context.getRows()) System.out.println(r);
		System.out.println(data(context));
	}

	static Expression s(String t) { return new FieldExpression(LiteralType.STRING, t); }
	static Expression n(String t) { return new FieldExpression(LiteralType.NUMBER, t); }
	static FunctionCall f(String name, Expression... a) { return new FunctionCall(name, a); }
	@Test
	void functions() throws Exception {
		N1qlVisitor v = new N1qlVisitor(new N1qlProvider(), new java.util.Hashtable<>(), null);
		Expression d = new FieldExpression(LiteralType.DATE, "2020-01-31");
		for (FunctionCall fc : new FunctionCall[] { f("LEFT", s("abc"), n("2")), f("RIGHT", s("abc"), n("2")), f("SUBSTRING", s("abc"), n("2"), n("1")),
			f("LOCATE", s("b"), s("abc")), f("DATEADD", new ReferenceExpression("day"), n("1"), d), f("DATEADD", new ReferenceExpression("hh"), n("1"), s("2020-01-01")),
			f("DATEPART", new ReferenceExpression("dw"), d), f("DATENAME", new ReferenceExpression("month"), d), f("ROUND", n("1.55"), n("1")), f("MOD", n("7"), n("3")),
			f("EXPR", s("+"), n("1"), s("2")), f("CONCAT", s("a"), n("1")), f("SUM", f("DISTINCT", n("1"))), f("UPPER", s("x")), f("COUNT", (Expression) null), f("ISDATE", s("x")),
			f("CEILING", n("1.2")), f("ABS", n("-1")), f("NOW_STR", (Expression) null), f("CASE", new ComparisonPredicate(n("1"), CompareOp.EQUAL, n("1")), s("y"), s("n")) }) {
			try { System.out.println(fc.getName() + " -> " + v.translate(fc)); } catch (Exception e) { System.out.println(fc.getName() + " !! " + e.getMessage()); }
		}
		for (FunctionCall fc : new FunctionCall[] { f("LEFT", s("abc")), f("EXPR", s("^"), n("1"), n("2")), f("DATEPART", new ReferenceExpression("fortnight"), d), f("UPPER"), f("SUBSTRING", s("a")) }) {
			try { System.out.println(fc.getName() + " -> " + v.translate(fc)); } catch (Exception e) { System.out.println(fc.getName() + " !! " + e); }
		}
	}

	@Test
	void selects() throws Exception {
		TableRef orders = new TableRef("Orders");
		SelectQuery q = new SelectQuery(orders).where(new ComparisonPredicate(new ColumnRef("qty"), CompareOp.GREATER, new FieldExpression(LiteralType.NUMBER, "1")))
			.orderBy(new ColumnRef("name"), true).limit(3).offset(1);
		StateStore st = new StateStore();
		for (int i = 0; i < 4; i++) {
		RequestContext c = run(st, q, "PageSize", "2", "RowScanDepth", "2");
		System.out.println(server.statements().size());
		for (ResultRow r : c.getRows()) System.out.println(r);
		System.out.println(data(c) + " " + st.get("rows@next"));
		}
	}
}
