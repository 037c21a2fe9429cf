/*
 * Turns a named Couchbase admin operation into a prepared request. execute picks a builder by
 * operation name; the builder checks the parameters, fills the inherited properties map and
 * returns a schema source that the request context then runs. Bucket, scope and collection
 * operations copy checked parameters into properties for a dedicated schema. Index and document
 * operations build a N1QL statement and send it through a query-result schema. The paths list is
 * shared state: splitList resets it and parses with this object as handler, and configure appends
 * to it; helpers read the inherited context and properties fields, so prepare must run first.
 */
package WelraTec;

import java.util.ArrayList;

/**
 * Performs the CreateBucket, CreateScope, CreateCollection, DeleteBucket, DeleteScope, DeleteCollection, FlushBucket,
 * ManageIndices, ListIndices and AddDocument operations
 * 
 */
public class CouchbaseAdminProcedure
		extends CouchbaseTableSupport
		implements SchemaSource, ListItemHandler {

    /**
     * Returns an empty string
     * 
     * @return an empty string
     */
    @Override
    public String getName() {
	return "";
    }

    /**
     * Collects the "json" value of a parsed list item and resets its columns
     * 
     * @param context the request context
     * @throws SchemaException if a problem occurs
     */
    @Override
    public void configure(RequestContext context)
	    throws SchemaException {

	// Appends to whatever list splitList last assigned to paths; paths has no initializer, so this
	// depends on splitList having run first.
	paths.add(context.getOptions().get("json"));
	context.getOptions().setColumns("*");
    }

    // ---------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------

    private ArrayList<String> paths;

    // ---------------------------------------------------------------------
    // Implementation
    // ---------------------------------------------------------------------

    private String requireChoice(String paramName, String[] choices)
	    throws SchemaException {

	// Matching ignores case, but the spelling from choices is what is returned, so "SASL" yields
	// "sasl" and callers can compare with equals and store a canonical value.
	String value = context.getParameter(paramName);
	if (!Strings.isNullOrEmpty(value)) {
	    for (String choice : choices) {
		if (Strings.equalsIgnoreCase(value, choice)) {
		    return choice;
		}
	    }
	}
	// A null, empty or unmatched value ends here, for example "CreateBucket requires authType to
	// be one of: sasl, none".
	StringBuilder message = new StringBuilder();
	message.append(context.getParameter("operationname"));
	message.append(" requires ");
	message.append(paramName);
	message.append(" to be one of: ");
	for (int i = 0; i < choices.length; i++) {
	    if (i > 0) {
		message.append(", ");
	    }
	    message.append(choices[i]);
	}
	throw new SchemaException("Couchbase", message.toString());
    }

    private void copyParam(String paramName)
	    throws SchemaException {

	// Stores the raw parameter value under the same key, with no trimming or validation beyond
	// what the caller did first.
	properties.put(paramName, context.getParameter(paramName));
    }

    private ArrayList<String> splitList(String list)
	    throws SchemaException {

	// A fresh list is assigned on every call, so the lists returned by earlier calls keep their
	// own items; an empty or null input returns an empty list without parsing.
	paths = new ArrayList<String>();
	if (Strings.isNullOrEmpty(list)) {
	    return paths;
	}
	ListParser worker = new ListParser(context);
	worker.setHandler(this);
	// Items are separated by "/", so Expressions "a/b" becomes two index keys.
	worker.parse(list, "/");
	return paths;
    }

    private SchemaSource createBucket()
	    throws SchemaException {

	requireParameter("CreateBucket", "name");
	String name = context.getParameter("name");
	// authType and bucketType are mandatory choices here, unlike the optional settings below that
	// are only checked when given.
	String authType = requireChoice("authType", new String[] { "sasl", "none" });
	String bucketType = requireChoice("bucketType", new String[] { "couchbase", "memcached" });
	String ramQuotaMB = context.getParameter("ramQuotaMB");
	try {
	    // Strings.toInt falls back to -1, so a missing, unparsable or too small value such as "50"
	    // fails; "256" passes and is stored as the original string.
	    if (Strings.toInt(ramQuotaMB, -1) < 100) {
		ramQuotaMB = null;
	    }
	} catch (Exception ignore) {
	    ramQuotaMB = null;
	}
	if (ramQuotaMB == null) {
	    throw new SchemaException("Couchbase", "CreateBucket requires RAMQuotaMB to be an integer of at least 100");
	}

	properties.put("authType", authType);
	properties.put("bucketType", bucketType);
	properties.put("name", name);
	properties.put("ramQuotaMB", ramQuotaMB);

	// SASL buckets may carry a password but not a proxy port, and buckets with no auth are the
	// reverse; either mismatch is rejected.
	if (authType.equals("sasl")) {
	    if (!Strings.isNullOrEmpty(context.getParameter("saslPassword"))) {
		properties.put("saslPassword", context.getParameter("saslPassword"));
	    }
	    if (!Strings.isNullOrEmpty(context.getParameter("ProxyPort"))) {
		throw new SchemaException("Couchbase", "CreateBucket can only accept ProxyPort when AuthType is 'none'");
	    }
	} else {
	    String proxyPort = context.getParameter("ProxyPort");
	    if (!Strings.isNullOrEmpty(proxyPort)) {
		try {
		    // An unparsable port becomes -1 and so fails the range check, the same as a port above
		    // 65535.
		    int port = Strings.toInt(proxyPort, -1);
		    if (port < 0 || port > 65535) {
			proxyPort = null;
		    }
		    properties.put("bucketProxyPort", proxyPort);
		} catch (Exception ignore) {
		}
	    }
	    if (!Strings.isNullOrEmpty(context.getParameter("saslPassword"))) {
		throw new SchemaException("Couchbase", "CreateBucket can only accept SASLPassword when AuthType is 'sasl'");
	    }
	}

	// Each optional setting is checked only when present and is stored in the canonical spelling
	// from its choice list, so "passive" is stored as "Passive".
	if (!Strings.isNullOrEmpty(context.getParameter("evictionPolicy"))) {
	    String evictionPolicy = requireChoice("evictionPolicy", new String[] { "fullEviction", "valueOnly" });
	    properties.put("evictionPolicy", evictionPolicy);
	}
	if (!Strings.isNullOrEmpty(context.getParameter("flushEnabled"))) {
	    String flushEnabled = requireChoice("flushEnabled", new String[] { "0", "1" });
	    properties.put("flushEnabled", flushEnabled);
	}
	if (!Strings.isNullOrEmpty(context.getParameter("parallelDBAndViewCompaction"))) {
	    String parallelDBAndViewCompaction = requireChoice("parallelDBAndViewCompaction", new String[] { "false", "true" });
	    properties.put("parallelDBAndViewCompaction", parallelDBAndViewCompaction);
	}
	if (!Strings.isNullOrEmpty(context.getParameter("replicaIndex"))) {
	    String replicaIndex = requireChoice("replicaIndex", new String[] { "0", "1" });
	    properties.put("replicaIndex", replicaIndex);
	}
	if (!Strings.isNullOrEmpty(context.getParameter("replicaNumber"))) {
	    String replicaNumber = requireChoice("replicaNumber", new String[] { "0", "1", "2", "3" });
	    properties.put("replicaNumber", replicaNumber);
	}
	if (!Strings.isNullOrEmpty(context.getParameter("threadsNumber"))) {
	    String threadsNumber = requireChoice("threadsNumber", new String[] { "2", "3", "4", "5", "6", "7", "8" });
	    properties.put("threadsNumber", threadsNumber);
	}
	if (!Strings.isNullOrEmpty(context.getParameter("compressionMode"))) {
	    String compressionMode = requireChoice("compressionMode", new String[] { "Off", "Passive", "Active" });
	    properties.put("compressionMode", compressionMode);
	}
	if (!Strings.isNullOrEmpty(context.getParameter("conflictResolutionType"))) {
	    String conflictResolutionType = requireChoice("conflictResolutionType", new String[] { "lww", "seqno" });
	    properties.put("conflictResolutionType", conflictResolutionType);
	}

	return new CreateBucketSchema();
    }

    private SchemaSource createScope()
	    throws SchemaException {

	// The collections capability check runs before any parameter check, so an older server reports
	// this even when parameters are missing.
	if (!serverSupportsCollections) {
	    throw new SchemaException("CreateScope", "This procedure requires Couchbase 7 or later");
	}
	requireParameter("CreateScope", "bucket");
	requireParameter("CreateScope", "name");
	copyParam("bucket");
	copyParam("name");

	return new CreateScopeSchema();
    }

    private SchemaSource createCollection()
	    throws SchemaException {

	if (!serverSupportsCollections) {
	    throw new SchemaException("CreateCollection", "This procedure requires Couchbase 7 or later");
	}
	requireParameter("CreateCollection", "bucket");
	requireParameter("CreateCollection", "scope");
	requireParameter("CreateCollection", "name");
	copyParam("bucket");
	copyParam("scope");
	copyParam("name");

	return new CreateCollectionSchema();
    }

    private SchemaSource deleteBucket()
	    throws SchemaException {

	requireParameter("DeleteBucket", "name");
	copyParam("name");

	return new DeleteBucketSchema();
    }

    private SchemaSource deleteScope()
	    throws SchemaException {

	if (!serverSupportsCollections) {
	    throw new SchemaException("DeleteScope", "This procedure requires Couchbase 7 or later");
	}
	requireParameter("DeleteScope", "bucket");
	requireParameter("DeleteScope", "name");
	copyParam("bucket");
	copyParam("name");

	return new DeleteScopeSchema();
    }

    private SchemaSource deleteCollection()
	    throws SchemaException {

	if (!serverSupportsCollections) {
	    throw new SchemaException("DeleteCollection", "This procedure requires Couchbase 7 or later");
	}
	requireParameter("DeleteCollection", "bucket");
	requireParameter("DeleteCollection", "scope");
	requireParameter("DeleteCollection", "name");
	copyParam("bucket");
	copyParam("scope");
	copyParam("name");

	// Unlike the other builders, this one returns a CollectionDeleter rather than a schema named
	// after the operation.
	return new CollectionDeleter();
    }

    private SchemaSource flushBucket()
	    throws SchemaException {

	requireParameter("FlushBucket", "name");
	copyParam("name");

	return new FlushBucketSchema();
    }

    private SchemaSource manageIndices()
	    throws SchemaException {

	StringBuilder buffer = new StringBuilder(); ;
	// Empty parameters become null here, which the later null checks such as indexName != null
	// depend on.
	String bucketName = Strings.emptyToDefault(context.getParameter("BucketName"), null);
	String scopeName = Strings.emptyToDefault(context.getParameter("ScopeName"), null);
	String collectionName = Strings.emptyToDefault(context.getParameter("CollectionName"), null);
	String indexName = Strings.emptyToDefault(context.getParameter("Name"), null);
	// Action is checked before the bucket name, so a bad Action is reported even when BucketName
	// is also missing.
	String action = requireChoice("Action", new String[] { "create", "drop" });
	// IsPrimary defaults to true and NumReplica to 0, so a bare create request builds a primary
	// index.
	boolean isPrimary = Strings.toBoolean(context.getParameter("IsPrimary"), true);
	int numReplica = Strings.toInt(context.getParameter("NumReplica"), 0);
	boolean hasScope = !Strings.isNullOrEmpty(scopeName);
	boolean hasCollection = !Strings.isNullOrEmpty(collectionName);
	if (hasScope || hasCollection) {
	    if (!serverSupportsCollections) {
		throw new SchemaException("ManageIndices", "ScopeName and CollectionName require Couchbase 7 or later");
	    }
	}
	// Scope and collection must both be set or both be absent; only one of them is rejected.
	if (hasScope && !hasCollection || hasCollection && !hasScope) {
	    throw new SchemaException("ManageIndices", "ScopeName and CollectionName must be provided together");
	}
	// Each call replaces paths, so the three lists are separate objects.
	ArrayList<String> expressions = splitList(context.getParameter("Expressions"));
	ArrayList<String> filters = splitList(context.getParameter("Filters"));
	ArrayList<String> nodes = splitList(context.getParameter("Nodes"));
	String indexType = "GSI";
	if (!Strings.isNullOrEmpty(context.getParameter("IndexType"))) {
	    indexType = requireChoice("IndexType", new String[] { "GSI", "VIEW" });
	}

	if (Strings.isNullOrEmpty(bucketName)) {
	    throw new SchemaException("Couchbase", "ManageIndices requires a BucketName");
	}
	if (!isPrimary && Strings.isNullOrEmpty(indexName)) {
	    throw new SchemaException("Couchbase", "ManageIndices requires a Name when IsPrimary = false");
	}
	if (!isPrimary && expressions.size() == 0) {
	    if (action.equals("create")) {
		throw new SchemaException("Couchbase", "ManageIndices requires one or more Expressions when Action = 'CREATE' and IsPrimary = false");
	    }
	}

	// The keyspace path is the quoted bucket, optionally followed by the quoted scope and
	// collection joined with dots.
	String path = quoteIdentifier(bucketName);
	if (hasScope) {
	    path = path + "." + quoteIdentifier(scopeName);
	}
	if (hasCollection) {
	    path = path + "." + quoteIdentifier(collectionName);
	}

	if (action.equals("drop")) {
	    buffer.append("DROP");
	    // A primary drop with no Name uses DROP PRIMARY INDEX ON path; otherwise the index is
	    // addressed as path.name, with a default: prefix when a collection is given.
	    if (isPrimary && Strings.isNullOrEmpty(indexName)) {
		buffer.append(" PRIMARY INDEX ON ");
		buffer.append(path);
	    } else {
		if (Strings.isNullOrEmpty(collectionName)) {
		    buffer.append(" INDEX ");
		    buffer.append(path);
		    buffer.append(".");
		    buffer.append(quoteIdentifier(indexName));
		} else {
		    buffer.append(" INDEX default:");
		    buffer.append(path);
		    buffer.append(".");
		    buffer.append(quoteIdentifier(indexName));
		}
	    }
	    buffer.append(" USING ").append(indexType);
	} else if (action.equals("create")) {
	    buffer.append("CREATE");
	    // Example: Action=create, IsPrimary=false, Name=idx, Expressions "a/b", Filters "c>1",
	    // NumReplica 1 on bucket travel builds CREATE INDEX quoted(idx) ON quoted(travel)(a, b)
	    // WHERE c>1 USING GSI WITH {"num_replica": 1}.
	    if (isPrimary) {
		buffer.append(" PRIMARY");
	    }
	    buffer.append(" INDEX");
	    if (indexName != null) {
		buffer.append(" ").append(quoteIdentifier(indexName));
	    }
	    buffer.append(" ON ");
	    buffer.append(path);
	    if (!isPrimary) {
		boolean first = true;
		buffer.append("(");
		// Expressions and filters are added to the statement exactly as given, without quoting.
		for (String expression : expressions) {
		    if (first == false) {
			buffer.append(", ");
		    }
		    first = false;
		    buffer.append(expression);
		}
		buffer.append(")");
		// Reset so that the first filter gets WHERE and each later one gets AND.
		first = true;
		for (String filter : filters) {
		    if (first) {
			buffer.append(" WHERE ");
		    } else {
			buffer.append(" AND ");
		    }
		    first = false;
		    buffer.append(filter);
		}
	    }
	    buffer.append(" USING ").append(indexType);
	    // The WITH clause is only built for secondary indexes, and only when replicas or nodes
	    // were asked for.
	    if (!isPrimary && (numReplica > 0 || nodes.size() > 0)) {
		buffer.append(" WITH {");
		// Here first means num_replica was already written, so the nodes entry needs a leading
		// comma.
		boolean first = false;
		if (numReplica > 0) {
		    first = true;
		    buffer.append("\"num_replica\": " + numReplica);
		}
		if (nodes.size() > 0) {
		    if (first) {
			buffer.append(", ");
		    }
		    buffer.append("\"nodes\": [");
		    first = true;
		    for (String node : nodes) {
			if (first == false) {
			    buffer.append(", ");
			}
			first = false;
			// Each node name is quoted as a JSON string; an empty quoted result is replaced by an
			// empty string literal.
			buffer.append(Strings.emptyToDefault(Strings.quote(node), "\"\""));
		    }
		    buffer.append("]");
		}
		buffer.append("}");
	    }
	}

	// These keys switch the shared properties to a N1QL data query that runs the built statement;
	// the query options are applied only after every key is set.
	properties.put("CouchbaseService", "N1QL");
	properties.put("mode", "data");
	properties.put("query", buffer.toString());
	properties.put("pushsuccess", "true");
	QueryOptionsApplier.apply(properties);

	return new QueryResultSchema();
    }

    private SchemaSource listIndices()
	    throws SchemaException {

	properties.put("CouchbaseService", "N1QL");
	properties.put("mode", "data");
	// IFMISSINGORNULL and IFMISSING supply defaults, so every row has bucket_id, scope_id,
	// index_key, condition and is_primary, even for indexes that lack them.
	properties.put("query", "SELECT `id`, `datastore_id`, `namespace_id`, "
		+ "IFMISSINGORNULL(`bucket_id`, NULL) AS `bucket_id`, "
		+ "IFMISSINGORNULL(`scope_id`, NULL) AS `scope_id`, "
		+ "`keyspace_id`, IFMISSINGORNULL(`index_key`, []) AS `index_key`, "
		+ "IFMISSING(`condition`, null) AS `condition`, "
		+ "IFMISSINGORNULL(`is_primary`, false) AS `is_primary`, "
		+ "`name`, `state`, `using` FROM system:indexes");
	// Flattening is turned off so index_key comes back as an array rather than being spread over
	// columns.
	properties.put("FlattenObjects", "false");
	properties.put("FlattenArrays", "0");
	QueryOptionsApplier.apply(properties);

	return new QueryResultSchema();
    }

    private SchemaSource addDocument()
	    throws SchemaException {

	requireParameter("AddDocument", "BucketName");
	String bucketName = Strings.emptyToDefault(context.getParameter("BucketName"), null);
	String sourceTable = context.getParameter("SourceTable");
	String id          = context.getParameter("ID");
	String document    = context.getParameter("Document");
	boolean hasID       = !Strings.isNullOrEmpty(id);
	boolean hasSource   = !Strings.isNullOrEmpty(sourceTable);
	// Exactly one source is accepted, either an ID or a SourceTable; Document is optional and
	// defaults to an empty JSON object.
	if (!hasID && !hasSource) {
	    throw new SchemaException("Couchbase", "Either a SourceTable or ID and Document must be provided");
	} else if (hasID && hasSource) {
	    throw new SchemaException("Couchbase", "Either a SourceTable or ID and Document must be provided, not both");
	}

	int indexID = -1;
	int indexDocument = -1;
	StringBuilder buffer = new StringBuilder(); ;
	buffer.append("UPSERT INTO ");
	buffer.append(quoteIdentifier(bucketName));
	buffer.append("(KEY, VALUE) VALUES ");
	if (hasID) {
	    buffer.append("(");
	    // The ID is added as a quoted string literal, while the document text is added as given
	    // and must already be valid JSON.
	    Strings.appendQuoted(id, true, buffer);
	    buffer.append(", ");
	    buffer.append(Strings.emptyToDefault(document, "{}"));
	    buffer.append(")");
	} else {
	    // Only temporary tables are accepted, and they are read through the connection's temp
	    // table store.
	    if (!NameUtils.isTempTable(sourceTable)) {
		throw new SchemaException("Couchbase", "Source must be a #TEMP table");
	    }
	    TempTableStore tempTables = ((CouchbaseConnection) connection).getTempTableStore();
	    TableRef sourceRef = new TableRef(sourceTable);
	    TableCursor cursor;
	    try {
		cursor = tempTables.openTable(sourceRef);
	    } catch (SchemaException e) {
		// SchemaException is rethrown as is; any other failure is wrapped with its message so the
		// caller sees one exception type.
		throw e;
	    } catch (Exception e) {
		throw new SchemaException("Couchbase", Strings.getMessage(e), e);
	    }
	    // Both column lookups must succeed before any row is read; -1 means the column is missing.
	    indexID = cursor.findColumn("ID");
	    indexDocument = cursor.findColumn("Document");
	    if (indexID == -1) {
		throw new SchemaException("Couchbase", "SourceTable must contain a column called ID");
	    }
	    if (indexDocument == -1) {
		throw new SchemaException("Couchbase", "SourceTable must contain a column called Document");
	    }
	    boolean first = true;
	    // Each row adds one (key, value) tuple, separated by commas; a row with a null or empty ID
	    // aborts the whole statement.
	    while (cursor.next()) {
		if (first == false) {
		    buffer.append(", ");
		} else {
		    first = false;
		}
		id = cursor.getString(indexID);
		document = cursor.getString(indexDocument);
		if (Strings.isNullOrEmpty(id)) {
		    throw new SchemaException("Couchbase", "SourceTable may not contain NULL ID values");
		}
		buffer.append("(");
		Strings.appendQuoted(id, true, buffer);
		buffer.append(", ");
		buffer.append(Strings.emptyToDefault(document, "{}"));
		buffer.append(")");
	    }
	    try {
		// The temp table is dropped once it has been read, and a failed drop is ignored; an
		// exception thrown while reading rows skips the drop.
		tempTables.dropTable(sourceRef);
	    } catch (Exception ignore) {
	    }
	}
	// RETURNING META().id gives one result row for each upserted key, which execute counts as
	// RowsAffected.
	buffer.append(" RETURNING META().id;");

	properties.put("CouchbaseService", "N1QL");
	properties.put("mode", "data");
	properties.put("query", buffer.toString());
	QueryOptionsApplier.apply(properties);

	return new QueryResultSchema();
    }

    // ---------------------------------------------------------------------
    // Execution
    // ---------------------------------------------------------------------

    @Override
    public void execute(RequestContext context)
	    throws SchemaException {

	// prepare must come first: every builder reads the inherited context and properties fields,
	// not this parameter.
	prepare(context);

	// Lowercasing makes operation matching ignore case, so "CreateBucket" and "createbucket" both
	// select the first branch.
	String operation = context.getParameter("operationname").toLowerCase();
	SchemaSource schema;
	if (operation.equals("createbucket")) {
	    // The connection property is set before the builder runs; ListIndices is the only
	    // operation that sets none.
	    setConnectionProperty("CreateBucket", "ddl");
	    schema = createBucket();
	} else if (operation.equals("createscope")) {
	    setConnectionProperty("CreateScope", "ddl");
	    schema = createScope();
	} else if (operation.equals("createcollection")) {
	    setConnectionProperty("CreateCollection", "ddl");
	    schema = createCollection();
	} else if (operation.equals("deletebucket")) {
	    setConnectionProperty("DeleteBucket", "ddl");
	    schema = deleteBucket();
	} else if (operation.equals("deletescope")) {
	    setConnectionProperty("DeleteScope", "ddl");
	    schema = deleteScope();
	} else if (operation.equals("deletecollection")) {
	    setConnectionProperty("DeleteCollection", "ddl");
	    schema = deleteCollection();
	} else if (operation.equals("flushbucket")) {
	    setConnectionProperty("FlushBucket", "delete");
	    schema = flushBucket();
	} else if (operation.equals("manageindices")) {
	    setConnectionProperty("ManageIndices", "ddl");
	    schema = manageIndices();
	} else if (operation.equals("listindices")) {
	    schema = listIndices();
	} else if (operation.equals("adddocument")) {
	    setConnectionProperty("AddDocument", "upsert");
	    schema = addDocument();
	} else {
	    throw new SchemaException("Couchbase", "Operation " + operation + " is not supported");
	}
	// AddDocument runs as an update and reports the count of returned rows, for example 3 upserted
	// keys give RowsAffected "3"; all other operations run as queries.
	if (operation.equals("adddocument")) {
	    ResultRow[] rows = context.executeUpdate(schema, properties);
	    context.setOutput("RowsAffected", "" + rows.length);
	    context.finish();
	} else {
	    context.executeQuery(schema, properties);
	}
    }

}
