/*
 * Tests the column rows that CouchbaseTableAdapter lists for buckets, collections, flavored
 * tables, child tables over arrays, empty buckets and Analytics datasets. The start method runs
 * CouchbaseAdminProcedure to create buckets b and e and collection c in scope s of b, then seeds
 * documents directly, leaving e empty. The columns helper runs the adapter on a new connection
 * with extra properties and keys the rows by ColumnName in order. Tests compare those names,
 * selected attributes joined by values, and the last statement the server received, given by sent.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import couchbase.CouchbaseStandIn;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CouchbaseTableAdapterTest {

	static CouchbaseStandIn server;

	@BeforeAll
	static void start() throws Exception {
		server = CouchbaseStandIn.start(0, "admin", "secret", "7.2.0-1234-enterprise", true);
		for (String[] inputs : new String[][] { CouchbaseAdminProcedureTest.createBucket("b"), CouchbaseAdminProcedureTest.createBucket("e"),
				{ "operationname", "CreateScope", "bucket", "b", "name", "s" },
				{ "operationname", "CreateCollection", "bucket", "b", "scope", "s", "name", "c" } }) {
			// Each input array becomes the inputs row of a fresh call. The order matters: bucket b
			// must exist before scope s, and s before collection c.
			new CouchbaseAdminProcedure().execute(CouchbaseTableSupportTest.call(server, ConnectionOptionsTest.row(inputs)));
		}
		// a1 has a nested geo object, an items array holding a nested parts array, and a scalar
		// tags array. alt exceeds the int range, which inferOnAnEnterpriseServer expects to be
		// typed long.
		put("b", "a1", "{'doctype':'airline','name':'X','geo':{'lat':1.5,'alt':6000000000},'items':[{'sku':'p','parts':[{'pn':7}]}],'tags':['t']}");
		put("b", "r1", "{'doctype':'route','name':'Y','stops':4}");
		// c1's own Document field, with Id inside, flattens to Document.Id and collides with the
		// key column of that name.
		put("b.s.c", "c1", "{'code':'LAX','gates':12,'Document':{'Id':'x'}}");
	}

	static void put(String keyspace, String id, String json) {
		server.documents(keyspace).put(id, JsonParser.parseString(json.replace('\'', '"')).getAsJsonObject());
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** The column rows listed for the table on a new connection, by name. */
	static Map<String, ResultRow> columns(String table, String... properties) throws SchemaException {
		// A new connection per call keeps properties such as TypeDetectionScheme limited to this
		// one listing.
		RequestContext context = CouchbaseTableSupportTest.call(server, ConnectionOptionsTest.row("tablename", table), properties);
		new CouchbaseTableAdapter().execute(context);
		// A LinkedHashMap keeps the rows in listing order, which names compares exactly.
		Map<String, ResultRow> columns = new LinkedHashMap<String, ResultRow>();
		for (ResultRow row : context.getRows()) {
			assertEquals(table, row.get("TableName"));
			columns.put(row.get("ColumnName"), row);
		}
		return columns;
	}

	static void names(Map<String, ResultRow> columns, String... names) {
		assertEquals(List.of(names), List.copyOf(columns.keySet()));
	}

	/** The values of the named attributes, joined with |. */
	static String values(ResultRow row, String... names) {
		StringBuilder text = new StringBuilder();
		// The separator goes only between values, and a missing attribute appears as null.
		for (String name : names) text.append(text.length() > 0 ? "|" : "").append(row.get(name));
		return text.toString();
	}

	static String sent() {
		List<String> statements = server.statements();
		return statements.get(statements.size() - 1);
	}

	/**
	 * The key comes first, then the fields of a1 and r1 in first-seen order. Nested objects are
	 * flattened with dots, the arrays items and tags stay single columns, and stops, found only in
	 * r1, comes last.
	 */
	static final String[] BUCKET = { "Document.Id", "doctype", "name", "geo.lat", "geo.alt", "items", "tags", "stops" };

	@Test
	void listsOneRowPerColumnOfABucket() throws Exception {
		Map<String, ResultRow> c = columns("b");
		names(c, BUCKET);
		assertEquals("true|string|255|true|Couchbase|N1QL", values(c.get("Document.Id"), "IsKey", "DataTypeName", "ColumnSize",
				"other:IsKey", "BaseCatalogName", "BaseSchemaName"));
		// other:Field holds the dotted path of the source field.
		assertEquals("double|false|geo.lat|oo", values(c.get("geo.lat"), "DataTypeName", "IsKey", "other:Field", "other:PathSpec"));
		// The array column items is listed as a string, and stops as an integer.
		assertEquals("integer|string|string", values(c.get("stops"), "DataTypeName") + "|" + values(c.get("items"), "DataTypeName")
				+ "|" + values(c.get("name"), "DataTypeName"));
		// The columns come from a sample of 100 documents taken over the whole bucket.
		assertEquals("SELECT META(`b`).id AS `Document.Id`, `b`.* FROM `b` LIMIT 100", sent());
	}

	@Test
	void rowScanHonoursPeriodsSeparatorAndExposeTtl() throws Exception {
		// PeriodsSeparator ':' replaces the dots in flattened names, including the key column.
		// ExposeTTL adds Document:Expiration, which is typed long and also selected in the
		// sampling query.
		Map<String, ResultRow> c = columns("b", "TypeDetectionScheme", "RowScan", "ExposeTTL", "true", "PeriodsSeparator", ":");
		names(c, "Document:Id", "Document:Expiration", "doctype", "name", "geo:lat", "geo:alt", "items", "tags", "stops");
		assertEquals("long|true", values(c.get("Document:Expiration"), "DataTypeName", "other:IsTTL"));
		assertTrue(sent().contains("META(`b`).expiration AS `Document:Expiration`"), sent());
		// With TypeDetectionScheme None, every column is typed string.
		for (ResultRow column : columns("b", "TypeDetectionScheme", "None").values()) assertEquals("string", column.get("DataTypeName"));
	}

	@Test
	void listsACollectionOnA7xServer() throws Exception {
		// The key column takes Document.Id, so c1's own flattened field is renamed Document.Id_1
		// while its other:Field keeps the original path.
		Map<String, ResultRow> c = columns("b.s.c");
		names(c, "Document.Id", "code", "gates", "Document.Id_1");
		assertEquals("Document.Id|oo", values(c.get("Document.Id_1"), "other:Field", "other:PathSpec"));
		// On this 7.x server, the three-part name is a collection, and its last part c serves as
		// the alias.
		assertEquals("SELECT META(`c`).id AS `Document.Id`, `c`.* FROM `b`.`s`.`c` LIMIT 100", sent());
	}

	@Test
	void aFlavoredTableHasOnlyItsFlavorsColumns() throws Exception {
		// The second part, route, is a flavor: sampling filters on doctype = "route", so only r1's
		// columns appear.
		names(columns("b.route"), "Document.Id", "doctype", "name", "stops");
		assertTrue(sent().endsWith("FROM `b` WHERE `b`.`doctype` = \"route\" LIMIT 100"), sent());
		// With DocType=doctype set, the airline flavor lists exactly a1's columns.
		names(columns("b.airline", "TypeDetectionScheme", "DocType=doctype"), "Document.Id", "doctype", "name", "geo.lat", "geo.alt", "items", "tags");
	}

	@Test
	void childTablesOverArrays() throws Exception {
		// By default, the child's Document.Id is not a key; it references the parent bucket's
		// Document.Id.
		Map<String, ResultRow> c = columns("b_items");
		names(c, "Document.Id", "sku", "parts");
		assertEquals("false|[b].[Document.Id]", values(c.get("Document.Id"), "IsKey", "References"));
		// In NewChildJoinsMode, Document.Id becomes the key, and the parent reference moves to a
		// read-only Document.Parent column.
		c = columns("b_items", "NewChildJoinsMode", "true");
		names(c, "Document.Id", "sku", "parts", "Document.Parent");
		assertEquals("true", c.get("Document.Id").get("IsKey"));
		assertEquals("true|[b].[Document.Id]|true", values(c.get("Document.Parent"), "other:IsParentRef", "References", "IsReadOnly"));
		// The grandchild refers to b_items, and sampling chains two UNNESTs, with $1 as the middle
		// alias.
		c = columns("b_items_parts", "NewChildJoinsMode", "true");
		names(c, "Document.Id", "pn", "Document.Parent");
		assertEquals("[b_items].[Document.Id]", c.get("Document.Parent").get("References"));
		assertTrue(sent().contains(" FROM `b` UNNEST `b`.`items` AS `$1` UNNEST `$1`.`parts` AS `parts` LIMIT 100"), sent());
		// An array of scalars gives a single value column, selected directly from the array.
		names(columns("b_tags"), "Document.Id", "value");
		assertTrue(sent().startsWith("SELECT META(`b`).id AS `Document.Id`, `tags` AS `value` FROM"), sent());
	}

	@Test
	void inferOnAnEnterpriseServer() throws Exception {
		// INFER yields the same columns as a row scan, with types such as integer for stops and
		// long for geo.alt.
		Map<String, ResultRow> c = columns("b", "TypeDetectionScheme", "Infer");
		names(c, BUCKET);
		assertEquals("double|geo.lat|oo", values(c.get("geo.lat"), "DataTypeName", "other:Field", "other:PathSpec"));
		assertEquals("integer", c.get("stops").get("DataTypeName"));
		assertEquals("long", c.get("geo.alt").get("DataTypeName"));
		assertEquals("INFER `b` WITH {\"sample_size\": 1000, \"num_sample_values\": 5, \"similarity_metric\": 0.6}", sent());
		names(columns("b.route", "TypeDetectionScheme", "Infer"), "Document.Id", "doctype", "name", "stops");
		// A flavor that INFER does not find in the bucket raises a SchemaException naming both the
		// flavor and the bucket.
		SchemaException e = assertThrows(SchemaException.class, () -> columns("b.ship", "TypeDetectionScheme", "Infer"));
		assertEquals("INFER finds no flavor ship in b", e.getMessage());
	}

	@Test
	void anEmptyBucketGivesTheFallbackColumns() throws Exception {
		// The empty bucket falls back to lower-case column names, while other:Field keeps
		// Document.Id. ExposeTTL still adds the expiration column, marked as the TTL.
		Map<String, ResultRow> c = columns("e", "ExposeTTL", "true");
		names(c, "document.id", "document.expiration");
		assertEquals("true|Document.Id", values(c.get("document.id"), "IsKey", "other:Field"));
		assertEquals("true", c.get("document.expiration").get("other:IsTTL"));
		// A child of the empty bucket also gets fallback columns, with document.parent referencing
		// e.
		c = columns("e_x", "NewChildJoinsMode", "true");
		names(c, "document.id", "document.parent");
		assertEquals("[e].[Document.Id]", c.get("document.parent").get("References"));
	}

	@Test
	void maxColumnNameSizeTruncatesLongNames() throws Exception {
		// Document.Id, 11 characters long, comes back as Docum_11, which fits in 8. geo.lat, at 7
		// characters, is kept as it is.
		Map<String, ResultRow> c = columns("b", "MaxColumnNameSize", "8");
		assertTrue(c.containsKey("Docum_11") && c.containsKey("geo.lat") && !c.containsKey("Document.Id"), c.keySet().toString());
	}

	@Test
	void analyticsDatasetsViewsAndUnknownTables() throws Exception {
		// On Analytics, the adapter first queries Metadata.`Dataset` for the Default dataverse and
		// then samples the dataset.
		names(columns("Default.b", "CouchbaseService", "Analytics", "AnalyticsPort", "" + server.getPort()), BUCKET);
		List<String> statements = server.statements();
		assertTrue(statements.get(statements.size() - 2).contains("FROM Metadata.`Dataset` AS ds WHERE ds.DataverseName = \"Default\""));
		assertEquals("SELECT META(`b`).id AS `Document.Id`, `b`.* FROM `Default`.`b` LIMIT 100", sent());
		assertEquals("No bucket found for table nosuch", assertThrows(SchemaException.class, () -> columns("nosuch")).getMessage());
		// a tabular view (known from Metadata.`Dataset`) is described from Metadata.Datatype, which the stand-in does not hold
		RequestContext context = CouchbaseTableSupportTest.call(server, ConnectionOptionsTest.row("tablename", "v"),
				"CouchbaseService", "Analytics", "AnalyticsPort", "" + server.getPort());
		// prepare runs first so that MetadataLookup holds the entry for v. Overwriting that entry
		// marks v as a view of datatype vt, which sends the adapter down the view path.
		new CouchbaseTableSupport().prepare(context);
		MetadataLookup.lookup(context, "v", false).copyFrom(ConnectionOptionsTest.row("other:DatasetType", "VIEW", "other:ViewDataType", "vt"));
		SchemaException e = assertThrows(SchemaException.class, () -> new CouchbaseTableAdapter().execute(context));
		assertTrue(e.getMessage().endsWith("Cannot find dataset with name Metadata.Datatype"), e.getMessage());
		// The view path queries Metadata.Datatype for the named datatype in the Default dataverse.
		assertTrue(sent().endsWith("WHERE dt.DatatypeName = \"vt\"\nAND dt.DataverseName = \"Default\""), sent());
	}
}
