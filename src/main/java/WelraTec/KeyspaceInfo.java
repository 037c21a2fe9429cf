package WelraTec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The keyspace parts of table names. On N1QL a table is a bucket of the server (matched by name, so that
 * the name may hold separators), then on 7.x DataverseSeparator + scope + DataverseSeparator + collection
 * of that bucket, then FlavorSeparator + a flavor (a value of the DocType field, or an INFER flavor), then
 * ChildSeparator + an array field per nesting level: `b`, `b.s.c`, `b.airline`, `b_items_tags`. On
 * Analytics it is [dataverse[.scope].]dataset (dataverse Default when none), or a dataset of the Dataverse
 * property. The parts found are kept in the table's metadata on the connection (MetadataLookup).
 */
public class KeyspaceInfo {

	private static final String BUCKET = "other:Bucket";
	private static final String SCOPE = "other:Scope";
	private static final String COLLECTION = "other:Collection";
	private static final String FILTER = "other:Filter";
	private static final String CHILDREN = "other:ChildPath";
	private static final String SCALAR = "other:IsScalarChild";

	private final boolean analytics;
	private final QueryLogger logger;
	private final HashMap<String, TableMetadata> tables = new HashMap<String, TableMetadata>();
	private String flavorSeparator = ".";
	private String childSeparator = "_";
	private String dataverseSeparator = ".";
	private boolean useDataverse;
	private String[] dataverse;

	public KeyspaceInfo(boolean analytics, QueryLogger logger) {
		this.analytics = analytics;
		this.logger = logger;
	}

	public void setFlavorSeparator(String separator) {
		flavorSeparator = separator;
	}

	public void setChildSeparator(String separator) {
		childSeparator = separator;
	}

	public void setDataverseSeparator(String separator) {
		dataverseSeparator = separator;
	}

	/**
	 * Whether Analytics table names are datasets of the Dataverse property.
	 */
	public void setHasDataverse(boolean value) {
		useDataverse = value;
	}

	public void setUseDataverse(boolean value) {
		setHasDataverse(value);
	}

	/**
	 * The parsed Dataverse property: [dataverse] or [dataverse, scope].
	 */
	public void setDataverse(String[] dataverse) {
		this.dataverse = dataverse;
	}

	public String[] getDataverse() {
		return dataverse;
	}

	/**
	 * Finds the parts of the table: from its metadata when they are known, else from its name, the server's
	 * buckets, scopes and collections, the flavor's filter, and whether its child array holds scalars.
	 */
	public void resolve(RequestContext context, String table) throws SchemaException {
		TableMetadata parts = MetadataLookup.lookup(context, table, false);
		if (parts.get(BUCKET) == null) split(context, table, parts);
		tables.put(table.toLowerCase(Locale.ROOT), parts);
		if (logger != null) {
			logger.log(3, "Couchbase", "Table {0}: bucket {1}, scope {2}, collection {3}, filter {4}, child path {5}", table,
					parts.get(BUCKET), parts.get(SCOPE), parts.get(COLLECTION), parts.get(FILTER), parts.get(CHILDREN));
		}
	}

	/**
	 * Resolves the table in a new request on the connection.
	 */
	public void addKeyspace(ConnectionInfo connection, String table) throws SchemaException {
		RequestContext context = new RequestContext((DriverConnection) connection, new ResultRow());
		new CouchbaseTableSupport().prepare(context);
		resolve(context, table);
	}

	private void split(RequestContext context, String table, TableMetadata parts) throws SchemaException {
		ResultRow properties = context.getProperties();
		String[] names = { null, "", "" };
		String rest = "";
		if (analytics && useDataverse) {
			names = new String[] { dataverse[0], dataverse.length > 1 ? dataverse[1] : "", table };
		} else if (analytics) {
			int last = table.lastIndexOf(dataverseSeparator);
			String dv = last < 0 ? "Default" : table.substring(0, last);
			int first = dv.indexOf(dataverseSeparator);
			names = new String[] { first < 0 ? dv : dv.substring(0, first), first < 0 ? "" : dv.substring(first + dataverseSeparator.length()),
					table.substring(last < 0 ? 0 : last + dataverseSeparator.length()) };
		} else {
			for (JsonElement bucket : getJson(context, "/pools/default/buckets").getAsJsonArray()) {
				String name = bucket.getAsJsonObject().get("name").getAsString();
				if (matches(table, 0, name) && (names[0] == null || name.length() > names[0].length())) names[0] = name;
			}
			if (names[0] == null) throw new SchemaException("Couchbase", "No bucket found for table " + table);
			int pos = names[0].length();
			if (Strings.toBoolean(properties.get("ServerSupportsCollections"), false) && table.startsWith(dataverseSeparator, pos)) {
				int end = pos;
				JsonObject manifest = getJson(context, "/pools/default/buckets/" + Strings.urlEncode(names[0]) + "/scopes").getAsJsonObject();
				for (JsonElement scope : manifest.getAsJsonArray("scopes")) {
					String s = scope.getAsJsonObject().get("name").getAsString();
					for (JsonElement collection : scope.getAsJsonObject().getAsJsonArray("collections")) {
						String c = collection.getAsJsonObject().get("name").getAsString();
						String path = dataverseSeparator + s + dataverseSeparator + c;
						if (matches(table, pos, path) && pos + path.length() > end) {
							end = pos + path.length();
							names[1] = s;
							names[2] = c;
						}
					}
				}
				pos = end;
			}
			rest = table.substring(pos);
		}
		String scheme = Strings.emptyToDefault(properties.get("TypeDetectionScheme"), "");
		String flavor = null;
		if ((scheme.equals("doctype") || scheme.equals("infer")) && rest.startsWith(flavorSeparator)) {
			int end = rest.indexOf(childSeparator, flavorSeparator.length());
			flavor = rest.substring(flavorSeparator.length(), end < 0 ? rest.length() : end);
			rest = rest.substring(end < 0 ? rest.length() : end);
		}
		if (!rest.isEmpty() && !rest.startsWith(childSeparator)) {
			throw new SchemaException("Couchbase", "No table " + table + " in bucket " + names[0]);
		}
		TableMetadata found = new TableMetadata();
		found.set(BUCKET, names[0]);
		found.set(SCOPE, names[1]);
		found.set(COLLECTION, names[2]);
		found.set(FILTER, flavor == null ? "" : filter(context, names, flavor, scheme));
		found.set(CHILDREN, rest.isEmpty() ? "" : rest.substring(childSeparator.length()));
		found.set(SCALAR, Strings.booleanToString(!rest.isEmpty() && holdsScalars(context, found)));
		parts.copyFrom(found);
	}

	/**
	 * Whether the name starts at pos in the table name (ignoring case) and ends there or before a separator.
	 */
	private boolean matches(String table, int pos, String name) {
		int end = pos + name.length();
		return table.regionMatches(true, pos, name, 0, name.length()) && (end == table.length()
				|| table.startsWith(flavorSeparator, end) || table.startsWith(childSeparator, end) || table.startsWith(dataverseSeparator, end));
	}

	/**
	 * The flavor's condition: `field` = "flavor" for DocType, or the INFER flavor of the keyspace with that name.
	 */
	private static String filter(RequestContext context, String[] names, String flavor, String scheme) throws SchemaException {
		if (scheme.equals("doctype")) {
			return CouchbaseTableSupport.quoteIdentifier(context.getProperties().get("doctypefield")) + " = " + Strings.quote(flavor);
		}
		ResultRow infer = new ResultRow();
		infer.copyFrom(context.getProperties());
		infer.set("bucket", names[0]);
		infer.set("scope", names[1]);
		infer.set("collection", names[2]);
		for (ResultRow row : runQuery(context, SchemaRowQuery.statement(infer), "FlattenArrays", "0")) {
			for (JsonElement f : JsonParser.parseString(row.get("value")).getAsJsonArray()) {
				String expression = f.getAsJsonObject().get("Flavor").getAsString();
				if (DropBase.toFlavorName(expression).equalsIgnoreCase(flavor)) return expression;
			}
		}
		throw new SchemaException("Couchbase", "INFER finds no flavor " + flavor + " in " + names[0]);
	}

	/**
	 * Whether the sampled items of the child array are scalars (or arrays) rather than objects.
	 */
	private boolean holdsScalars(RequestContext context, TableMetadata parts) throws SchemaException {
		String[] children = parts.get(CHILDREN).split(Pattern.quote(childSeparator), -1);
		String alias = children[children.length - 1];
		String root = Strings.isNullOrEmpty(parts.get(COLLECTION)) ? parts.get(BUCKET) : parts.get(COLLECTION);
		StringBuilder statement = new StringBuilder("SELECT ").append(CouchbaseTableSupport.quoteIdentifier(alias)).append(" FROM ");
		statement.append(CouchbaseTableSupport.quoteIdentifier(parts.get(BUCKET)));
		for (String name : new String[] { parts.get(SCOPE), parts.get(COLLECTION) }) {
			if (!name.isEmpty()) statement.append('.').append(CouchbaseTableSupport.quoteIdentifier(name));
		}
		statement.append(PathUtil.buildUnnest(pathParts(children), CouchbaseTableSupport.quoteIdentifier(root)));
		statement.append(" AS ").append(CouchbaseTableSupport.quoteIdentifier(alias));
		if (!parts.get(FILTER).isEmpty()) statement.append(" WHERE ").append(CouchbaseTableSupport.quoteIdentifier(root)).append('.').append(parts.get(FILTER));
		statement.append(" LIMIT ").append(context.getProperties().get("RowScanDepth"));
		for (ResultRow row : runQuery(context, statement.toString(), "FlattenObjects", "true", "FlattenArrays", "0")) {
			if (row.get(alias) != null) return true;
		}
		return false;
	}

	/**
	 * Runs the statement with DataRowQuery in mode data, with the call's properties and the given settings.
	 */
	static ResultRow[] runQuery(RequestContext context, String statement, String... settings) throws SchemaException {
		ResultRow query = new ResultRow();
		query.copyFrom(context.getProperties());
		query.set("mode", "data");
		query.set("query", statement);
		for (int i = 0; i < settings.length; i += 2) query.set(settings[i], settings[i + 1]);
		QueryOptionsApplier.apply(query);
		return context.fetchRows(new DataRowQuery(), query);
	}

	private static JsonElement getJson(RequestContext context, String path) throws SchemaException {
		return JsonParser.parseString(DropBase.sendRequest("GET", path, null, null, new RestCallOptions(context)));
	}

	private static String[] pathParts(String[] children) {
		String[] parts = new String[children.length * 2];
		for (int i = 0; i < children.length; i++) {
			parts[2 * i] = i == 0 ? "o" : "a";
			parts[2 * i + 1] = children[i];
		}
		return parts;
	}

	private TableMetadata parts(String table) throws SchemaException {
		TableMetadata parts = tables.get(table.toLowerCase(Locale.ROOT));
		if (parts == null) throw new SchemaException("Couchbase", "Table " + table + " was not resolved");
		return parts;
	}

	private String[] children(String table) throws SchemaException {
		String path = parts(table).get(CHILDREN);
		return path.isEmpty() ? new String[0] : path.split(Pattern.quote(childSeparator), -1);
	}

	public String getBucket(String table) throws SchemaException {
		return parts(table).get(BUCKET);
	}

	/**
	 * The scope, "" for a bucket's default collection.
	 */
	public String getScope(String table) throws SchemaException {
		return parts(table).get(SCOPE);
	}

	/**
	 * The collection (Analytics: the dataset), "" for a bucket's default collection.
	 */
	public String getCollection(String table) throws SchemaException {
		return parts(table).get(COLLECTION);
	}

	/**
	 * The flavor's condition on the document, e.g. `doctype` = "airline"; "" when the table has no flavor.
	 */
	public String getFilter(String table) throws SchemaException {
		return parts(table).get(FILTER);
	}

	/**
	 * The flavor's condition on the document aliased by the table's name; "" when none.
	 */
	public String getWhereClause(String table) throws SchemaException {
		String filter = getFilter(table);
		return filter.isEmpty() ? "" : CouchbaseTableSupport.quoteIdentifier(table) + "." + filter;
	}

	/**
	 * The UNNEST alias of a child table (its array field), "" for other tables.
	 */
	public String getChildAlias(String table) throws SchemaException {
		String[] children = children(table);
		return children.length == 0 ? "" : children[children.length - 1];
	}

	/**
	 * The implicit alias of the keyspace: the collection, or the bucket.
	 */
	public String getAlias(String table) throws SchemaException {
		return Strings.isNullOrEmpty(getCollection(table)) ? getBucket(table) : getCollection(table);
	}

	/**
	 * The table without its child parts.
	 */
	public String getRootTable(String table) throws SchemaException {
		String path = parts(table).get(CHILDREN);
		return path.isEmpty() ? table : table.substring(0, table.length() - childSeparator.length() - path.length());
	}

	/**
	 * The table without its last child part.
	 */
	public String getParentTable(String table) throws SchemaException {
		String[] children = children(table);
		return children.length == 0 ? table
				: table.substring(0, table.length() - childSeparator.length() - children[children.length - 1].length());
	}

	/**
	 * For a child table the steps from the document to its array, [kind, name, ...]: kind "a" when the value
	 * reached is an array to iterate before the name, "o" otherwise; null for other tables.
	 */
	public String[] getPathParts(String table) throws SchemaException {
		String[] children = children(table);
		return children.length == 0 ? null : pathParts(children);
	}

	/**
	 * Whether the child table's array holds scalars (one column, value).
	 */
	public boolean isScalarChild(String table) throws SchemaException {
		return Strings.toBoolean(parts(table).get(SCALAR), false);
	}

	public boolean isArrayTable(String table) throws SchemaException {
		return isScalarChild(table);
	}

	/**
	 * The separator of the names in getArrayPath.
	 */
	public String getPathSeparator() {
		return childSeparator;
	}

	/**
	 * The names of the path parts joined with getPathSeparator ("" for a table that is no child).
	 */
	public String getArrayPath(String table) throws SchemaException {
		return String.join(getPathSeparator(), children(table));
	}

	/**
	 * The names before the last array step joined like getArrayPath; null when the parent is the document.
	 */
	public String getParentArrayPath(String table) throws SchemaException {
		String[] children = children(table);
		return children.length < 2 ? null : String.join(getPathSeparator(), Arrays.copyOf(children, children.length - 1));
	}

	/**
	 * The number of $-separated indexes in the row ids of a child table (0 for other tables).
	 */
	public int getKeyFormat(String table) throws SchemaException {
		return children(table).length;
	}
}
