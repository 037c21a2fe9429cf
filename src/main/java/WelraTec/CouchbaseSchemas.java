/*
 * Holds a fixed, in-memory registry of script texts, keyed first by an uppercase database name and
 * then by an uppercase script file name such as SYS_TABLES.RSD, and hands them out through lookup
 * instances. A static initializer fills the registry once, when the class loads. It registers a
 * single database key whose map holds seven .RSD entries describing system tables and fifteen .RSB
 * entries describing operations. Callers get an instance only from forDatabase or forCouchbase,
 * which point it at the shared per-database map. getTableScript, hasTable and getTableNames then
 * read that map with case-insensitive names.
 */
package WelraTec;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Lookup object for one database's scripts. Its only state is the tables reference that
 * forDatabase sets, so two instances for the same name read the same map.
 */
public class CouchbaseSchemas {
  /**
   * Registry shared by all instances and filled by the static block. Each key is a database name
   * already uppercased, and each value maps uppercase script file names to the full XML script
   * text. hasDatabase and forDatabase uppercase their argument before looking it up, so keys must
   * stay uppercase for matches to work.
   */
  private static Hashtable<String, Hashtable<String, String>> schemasByDatabase = new Hashtable<String, Hashtable<String, String>>();
  /**
   * Per-instance map that getTableScript and getTableNames read. It starts as a new empty
   * Hashtable, and forDatabase replaces it with the registry's own map for a known database. An
   * instance for an unknown name keeps this empty map and reports no tables.
   */
  private Hashtable<String, String> tables = new Hashtable<String, String>();
  /**
   * Private, so instances come only from forDatabase, which is where tables gets set. An instance
   * built any other way would have only the empty default map.
   */
  private CouchbaseSchemas() {
  }
  
	static {
	  // Collects every script for the one database registered here. It is put into the registry
	  // before it is filled; this works because the registry stores the reference, so the puts
	  // below land in the registered map.
	  Hashtable<String, String> Couchbase_tables = new Hashtable<String, String>(); 
	  // Uppercasing the literal gives the key "COUCHBASE". This matches what forDatabase produces
	  // from forCouchbase's "Couchbase" or from any other casing of that name.
	  schemasByDatabase.put("Couchbase".toUpperCase(), Couchbase_tables);
	  // Connection-test table: the script calls one operation and pushes its result unchanged,
	  // declaring no inputs. Keys use the uppercase file name with its extension so getTableScript
	  // can match after uppercasing the caller's name; for example, "sys_connect.rsd" becomes
	  // "SYS_CONNECT.RSD".
	  Couchbase_tables.put("SYS_CONNECT.RSD", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
		            "  <api:info title=\"Sys_Connect\" desc=\"This is a system table that allows you to test a connection.\">" +
		            "  </api:info>" +
		            "  <api:call op=\"couchbaseadoTestConnection\">" +
		            "    <api:push />" +
		            "  </api:call>" +
		            "</api:script>");
	  // Generic data table. The wildcard input accepts any parameter, and input="_input" passes
	  // the whole input set to the pushed operation, so one script serves every data table.
	  Couchbase_tables.put("SYS_DATA.RSD", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
		            "  <api:info title=\"Sys_Data\" desc=\"This is a system table that provides data from Couchbase. Normally you do not use this table directly. It is used when you access data from Couchbase tables.\">" +
		            "    <input name=\"*\" desc=\"Input varies depending on the table.\" />" +
		            "  </api:info>" +
		            "  <api:push op=\"couchbaseadoExecuteRequest\" input=\"_input\" />" +
		            "</api:script>");
	  // Index listing table, written in the rsb script form rather than the api form used by most
	  // entries. It declares the output columns as attr elements, takes TableName as input and
	  // pushes a core operation rather than a couchbaseado one.
	  Couchbase_tables.put("SYS_INDEXES.RSD", 
			"<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		            "  <rsb:info title=\"Sys_Indexes\" description=\"This is a system table that lists the indexes of the table.\">" +
		            "    <attr name=\"IndexName\"                    desc=\"The name of the index.\" />" +
		            "    <attr name=\"ColumnName\"                   desc=\"The name of the column.\" />" +
		            "    <attr name=\"CatalogName\"                  desc=\"The name of the catalog.\" />" +
		            "    <attr name=\"SchemaName\"                   desc=\"The name of the schema.\" />" +
		            "    <attr name=\"TableName\"                    desc=\"The name of the table.\" />" +
		            "    <attr name=\"IsUnique\"   xs:type=\"boolean\" desc=\"Indicates whether the index value is unique.\"/>" +
		            "    <attr name=\"IsPrimary\"  xs:type=\"boolean\" desc=\"Indicates whether the column is primary key.\"  />" +
		            "    <attr name=\"Type\"                         desc=\"The type of the column.\" />" +
		            "    <attr name=\"SortOrder\"                    desc=\"The order used in the collation of the index.\" />" +
		            "        " +
		            "    <input name=\"TableName\" desc=\"The name of the table to list indexes for.\" />" +
		            "  </rsb:info>" +
		            "  <rsb:push op=\"coreListIndexes\" />" +
		            "</rsb:script>");
	  // Column listing table. Like SYS_DATA it forwards all inputs through _input, and it declares
	  // TableName separately to document the one input always expected.
	  Couchbase_tables.put("SYS_TABLECOLUMNS.RSD", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
		            "  <api:info title=\"Sys_TableColumns\" desc=\"This is a system table that provides data from Couchbase. Normally you do not use this table directly. It is used when you list columns from Couchbase.\">" +
		            "    <input name=\"*\"         desc=\"Input varies depending on the table.\" />" +
		            "    <input name=\"TableName\" desc=\"The name of the table.\" />" +
		            "  </api:info>" +
		            "  <api:push op=\"couchbaseadoListColumns\" input=\"_input\" />" +
		            "</api:script>");
	  // Table listing script that branches on request method: GET lists tables, POST creates one
	  // after setting mode to statement, and DELETE drops one. CREATEUSERTABLE.RSB pushes the same
	  // create operation with mode set to attrs, so mode is what tells that operation which input
	  // form it received.
	  Couchbase_tables.put("SYS_TABLES.RSD", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
		            "  <api:info title=\"Sys_Tables\" desc=\"This is a system table that provides data from Couchbase. Normally you do not use this table directly. It is used when you list tables from Couchbase.\">" +
		            "    <input name=\"*\" desc=\"Input varies depending on the table.\" />" +
		            "  </api:info>" +
		            "  <api:script method=\"GET\">" +
		            "    <api:push op=\"couchbaseadoListTables\" input=\"_input\" />" +
		            "  </api:script>" +
		            "  <api:script method=\"POST\">" +
		            "    <api:set attr=\"mode\" value=\"statement\" />" +
		            "    <api:push op=\"couchbaseadoCreateTable\" />" +
		            "  </api:script>" +
		            "  <api:script method=\"DELETE\">" +
		            "    <api:push op=\"couchbaseadoDropTable\" />" +
		            "  </api:script>" +
		            "</api:script>");
	  // Transaction table: Verb selects the action, IsolationLevel is the value written, and
	  // AutoCommit is an attribute that is read or written through the same push.
	  Couchbase_tables.put("SYS_TRANSACTION.RSD", 
			"<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		            "  <rsb:info title=\"sys_transaction\" description=\"This is a system table that implements transaction support.\">" +
		            "    <input  name=\"Verb\"                         desc=\"The transaction action to execute.\" />" +
		            "    <input  name=\"IsolationLevel\"               desc=\"The isolation level to write.\" />" +
		            "    <attr   name=\"AutoCommit\"                   desc=\"The autocommit value to read or write.\" />" +
		            "  </rsb:info>" +
		            "  <rsb:push op=\"couchbaseadoExecuteTransaction\" />" +
		            "</rsb:script>");
	  // First of the operation scripts that share one pattern: set operationname to the
	  // operation's title, call the shared execute operation with its result bound to toout, then
	  // push that item. The shared operation relies on operationname to pick its behavior, so any
	  // new entry of this kind must set a distinct name. Here either SourceTable, or ID with
	  // Document, must be supplied; that rule appears only in the descriptions, since none of
	  // those inputs is marked required.
	  Couchbase_tables.put("ADDDOCUMENT.RSB", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
		            "  <api:info title=\"AddDocument\" desc=\"Upsert entire JSON documents to Couchbase as-is.\">" +
		            "    <input  name=\"BucketName\"   required=\"true\" desc=\"The bucket to insert the document into.\" />" +
		            "    <input  name=\"SourceTable\"                  desc=\"The name of the temp table containing ID and Document columns. Required if no ID is specified.\" />" +
		            "    <input  name=\"ID\"                           desc=\"The primary key to insert the document under. Required if no SourceTable is specified.\" />" +
		            "    <input  name=\"Document\"                     desc=\"The JSON text of the document to insert. Required if not SourceTable is specified.\" />" +
		            "    <output name=\"RowsAffected\"                 desc=\"The number of rows successfully updated\" />" +
		            "  </api:info>" +
		            "  <api:set attr=\"operationname\" value=\"AddDocument\" />" +
		            "  <api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\">" +
		            "    <api:push item=\"toout\" />" +
		            "  </api:call>" +
		            "</api:script>");
	  // Bucket creation. name, authType, bucketType and ramQuotaMB are marked required and the
	  // rest are optional. The descriptions give allowed ranges, such as replicaNumber 0 to 3 and
	  // threadsNumber 2 to 8, which the script passes on without checking.
	  Couchbase_tables.put("CREATEBUCKET.RSB", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
		            "  <api:info title=\"CreateBucket\" desc=\"Creates a new bucket in CouchBase.\">" +
		            "    <input  name=\"name\"                        required=\"true\"  desc=\"The name of the bucket to create.\" />" +
		            "    <input  name=\"authType\"                    required=\"true\"  desc=\"The type of authentication to use can be sasl or none.\" />" +
		            "    <input  name=\"bucketType\"                  required=\"true\"  desc=\"The type of the bucket, can be memcached or couchbase.\" />" +
		            "    <input  name=\"evictionPolicy\"              required=\"false\" desc=\"What to evict from the cache if the bucket is full, can be fullEviction or valueOnly \" />" +
		            "    <input  name=\"flushEnabled\"                required=\"false\" desc=\"Enables or disables flush all support, can be 0 or 1.\" />" +
		            "    <input  name=\"parallelDBAndViewCompaction\" required=\"false\" desc=\"Enables simultaneous compactions of the database and the views, can be true or false.\" />" +
		            "    <input  name=\"proxyPort\"                   required=\"false\" desc=\"The proxy port, must be unused, required if authorization is not SASL.\" />" +
		            "    <input  name=\"ramQuotaMB\"                  required=\"true\"  desc=\"The amount of RAM to allocate to the bucket, in megabytes.\" />" +
		            "    <input  name=\"replicaIndex\"                required=\"false\" desc=\"Enables or disables replicate indexes, can be 1 or 0.\" />" +
		            "    <input  name=\"replicaNumber\"               required=\"false\" desc=\"A number between 0 and 3, specifies number of replicas.\" />" +
		            "    <input  name=\"saslPassword\"                required=\"false\" desc=\"SASL password, may be provided if the authentication type is SASL.\" />" +
		            "    <input  name=\"threadsNumber\"               required=\"false\" desc=\"A number between 2 and 8, specifies number of concurrent readers/writers.\" />" +
		            "    <input  name=\"compressionMode\"             required=\"false\" desc=\"Either Off (no compression), Passive (documents inserted compressed stay comressed) or Active (server can compress any document). On Couchbase Enterprise, Passive is the default.\" />" +
		            "    <input  name=\"conflictResolutionType\"      required=\"false\" desc=\"How the server will resolve conflicts between cluster nodes. Either lww (timestamp-based resolution) or seqno (revision ID-based resolution). Defaults to seqno on Couchbase Enterprise.\" />" +
		            "    <output name=\"Success\"                                      desc=\"Whether or not the bucket was successfully created.\" />" +
		            "  </api:info>" +
		            "  <api:set attr=\"operationname\" value=\"CreateBucket\" />" +
		            "  <api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\">" +
		            "    <api:push item=\"toout\" />" +
		            "  </api:call>" +
		            "</api:script>");
	  // Collection creation needs bucket, scope and name, in that nesting order, and reports a
	  // boolean Success through the shared operation pattern.
	  Couchbase_tables.put("CREATECOLLECTION.RSB", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
		            "  <api:info title=\"CreateCollection\" desc=\"Creates a collection under an existing scope\">" +
		            "    <input  name=\"bucket\"    required=\"true\"                desc=\"The name of the bucket containing the collection.\" />" +
		            "    <input  name=\"scope\"     required=\"true\"                desc=\"The name of the scope containing the collection.\" />" +
		            "    <input  name=\"name\"      required=\"true\"                desc=\"The name of the collection to create.\" />" +
		            "    <output name=\"Success\"                   xs:type=\"bool\" desc=\"Whether or not the collection was successfully created.\" />" +
		            "  </api:info>" +
		            "  <api:set attr=\"operationname\" value=\"CreateCollection\" />" +
		            "  <api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\">" +
		            "    <api:push item=\"toout\" />" +
		            "  </api:call>" +
		            "</api:script>");
	  // Schema generation calls its own operation rather than the shared one, so it sets no
	  // operationname. Per the descriptions, output goes to FileName if given, otherwise to
	  // FileStream, and otherwise comes back as base64 FileData.
	  Couchbase_tables.put("CREATESCHEMA.RSB", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
		            "  <api:info title=\"CreateSchema\" desc=\"Creates a schema definition of a table in Couchbase. Results may change depending of the value of FlattenObjects, FlattenArrays, and TypeDetectionScheme.\">" +
		            "    <input  name=\"TableName\" required=\"true\"                     desc=\"The name of the table.\" />" +
		            "    <input  name=\"FileName\"                                      desc=\"The full file path and name of the schema to generate. Ex : 'C:\\\\Users\\\\User\\\\Desktop\\\\Couchbase\\\\sheet.rsd'\" />" +
		            "    <input  name=\"Overwrite\"                                     desc=\"Will delete any existing schema file for this table.\" />" +
		            "    <input  name=\"FileStream\"                streamoutput=\"true\" desc=\"Stream to write the schema to. Only used if FileName is not provided.\"/>" +
		            "    <output name=\"Result\"                                        desc=\"Whether or not the schema was successfully built.\" />" +
		            "    <output name=\"FileData\"                                      desc=\"The content of the schema encoded as base64. Only returned if the FileName and FileStream are not provided.\" />" +
		            "  </api:info>" +
		            "  <api:call op=\"couchbaseadoCreateSchema\">" +
		            "    <api:push />" +
		            "  </api:call>" +
		            "</api:script>");
	  // Scope creation under an existing bucket. It follows the same shared-operation pattern as
	  // CREATECOLLECTION, with one less level of nesting.
	  Couchbase_tables.put("CREATESCOPE.RSB", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
		            "  <api:info title=\"CreateScope\" desc=\"Creates a scope under an existing bucket\">" +
		            "    <input  name=\"bucket\"    required=\"true\"                desc=\"The name of the bucket containing the scope.\" />" +
		            "    <input  name=\"name\"      required=\"true\"                desc=\"The name of the scope to create.\" />" +
		            "    <output name=\"Success\"                   xs:type=\"bool\" desc=\"Whether or not the scope was successfully created.\" />" +
		            "  </api:info>" +
		            "  <api:set attr=\"operationname\" value=\"CreateScope\" />" +
		            "  <api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\">" +
		            "    <api:push item=\"toout\" />" +
		            "  </api:call>" +
		            "</api:script>");
	  // Internal create-table operation whose inputs ending in # are per-column lists. Setting
	  // mode to attrs before the push distinguishes this call from the POST branch in
	  // SYS_TABLES.RSD, which sets statement. AffectedTables is 0 or 1.
	  Couchbase_tables.put("CREATEUSERTABLE.RSB", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
		            "  <api:info title=\"CreateUserTable\" desc=\"An internal operation used when GenerateSchemaFiles=OnCreate\">" +
		            "    <input  name=\"CreateNotExist\"        desc=\"Whether an existing table is an error or not\" />" +
		            "    <input  name=\"TableName\"             desc=\"The name of the table to create\" />" +
		            "    <input  name=\"ColumnNames#\"          desc=\"For each column, its name\" />" +
		            "    <input  name=\"ColumnDataTypes#\"      desc=\"For each column, its type\" />" +
		            "    <input  name=\"ColumnSizes#\"          desc=\"For each column, its size (ignored)\" />" +
		            "    <input  name=\"ColumnScales#\"         desc=\"For each column, its scale (ignored)\" />" +
		            "    <input  name=\"ColumnIsNulls#\"        desc=\"For each column, whether it allows NULLs (ignored)\" />" +
		            "    <input  name=\"ColumnDefaults#\"       desc=\"For each column, its default value (ignored)\" />" +
		            "    <input  name=\"Location\"              desc=\"Where the schema file is generated\" />" +
		            "    <output name=\"AffectedTables\"        desc=\"The number of tables created, either 0 or 1\" />" +
		            "  </api:info>" +
		            "  <api:set attr=\"mode\" value=\"attrs\" />" +
		            "  <api:push op=\"couchbaseadoCreateTable\" />" +
		            "</api:script>");
	  // Bucket deletion by name. The description says the bucket's collections and scopes are
	  // removed with it where supported.
	  Couchbase_tables.put("DELETEBUCKET.RSB", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
		            "  <api:info title=\"DeleteBucket\" desc=\"Deletes a bucket (and all its collections and scopes, where supported)\">" +
		            "    <input  name=\"name\"    required=\"true\"                desc=\"The name of the bucket to delete.\" />" +
		            "    <output name=\"Success\"                 xs:type=\"bool\" desc=\"Whether or not the bucket was successfully deleted.\" />" +
		            "  </api:info>" +
		            "  <api:set attr=\"operationname\" value=\"DeleteBucket\" />" +
		            "  <api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\">" +
		            "    <api:push item=\"toout\" />" +
		            "  </api:call>" +
		            "</api:script>");
	  // Collection deletion, addressed by bucket, scope and name like CREATECOLLECTION.
	  Couchbase_tables.put("DELETECOLLECTION.RSB", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
		            "  <api:info title=\"DeleteCollection\" desc=\"Deletes a collection (Couchbase 7 and up)\">" +
		            "    <input  name=\"bucket\"    required=\"true\"                desc=\"The name of the bucket containing the collection.\" />" +
		            "    <input  name=\"scope\"     required=\"true\"                desc=\"The name of the scope containing the collection.\" />" +
		            "    <input  name=\"name\"      required=\"true\"                desc=\"The name of the collection to delete.\" />" +
		            "    <output name=\"Success\"                   xs:type=\"bool\" desc=\"Whether or not the collection was successfully deleted.\" />" +
		            "  </api:info>" +
		            "  <api:set attr=\"operationname\" value=\"DeleteCollection\" />" +
		            "  <api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\">" +
		            "    <api:push item=\"toout\" />" +
		            "  </api:call>" +
		            "</api:script>");
	  // Scope deletion by bucket and name; per the description, the scope's collections are
	  // removed with it.
	  Couchbase_tables.put("DELETESCOPE.RSB", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
		            "  <api:info title=\"DeleteScope\" desc=\"Deletes a scope and all its collections (Couchbase 7 and up)\">" +
		            "    <input  name=\"bucket\"    required=\"true\"                desc=\"The name of the bucket containing the scope.\" />" +
		            "    <input  name=\"name\"      required=\"true\"                desc=\"The name of the scope to delete.\" />" +
		            "    <output name=\"Success\"                   xs:type=\"bool\" desc=\"Whether or not the scope was successfully deleted.\" />" +
		            "  </api:info>" +
		            "  <api:set attr=\"operationname\" value=\"DeleteScope\" />" +
		            "  <api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\">" +
		            "    <api:push item=\"toout\" />" +
		            "  </api:call>" +
		            "</api:script>");
	  // Bucket flush by name. The description notes that flush must already be enabled on the
	  // bucket.
	  Couchbase_tables.put("FLUSHBUCKET.RSB", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
		            "  <api:info title=\"FlushBucket\" desc=\"Removes all documents from a bucket in Couchbase.\">" +
		            "    <input  name=\"name\"    required=\"true\"                desc=\"The name of the bucket to delete. Flush must be enabled on this bucket.\" />" +
		            "    <output name=\"Success\"                 xs:type=\"bool\" desc=\"Whether or not the bucket was successfully flushed.\" />" +
		            "  </api:info>" +
		            "  <api:set attr=\"operationname\" value=\"FlushBucket\" />" +
		            "  <api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\">" +
		            "    <api:push item=\"toout\" />" +
		            "  </api:call>" +
		            "</api:script>");
	  // Index listing takes no inputs. Unlike the other shared-operation entries, it pushes the
	  // execute operation's results directly rather than calling it and pushing a toout item.
	  Couchbase_tables.put("LISTINDICES.RSB", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
		            "  <api:info title=\"ListIndices\" desc=\"Lists all indices available in Couchbase\">" +
		            "    <output name=\"id\"           desc=\"The unique index ID\" />" +
		            "    <output name=\"datastore_id\" desc=\"The server hosting the indexed bucket\" />" +
		            "    <output name=\"namespace_id\" desc=\"The pool hosting the indexed bucket\" />" +
		            "    <output name=\"bucket_id\"    desc=\"The bucket the index applies to if the index applies to a collection (Couchbase 7 and up). NULL otherwise.\" />" +
		            "    <output name=\"scope_id\"     desc=\"The scope the index applies to if the index applies to a collection (Couchbase 7 and up). NULL otherwise.\" />" +
		            "    <output name=\"keyspace_id\"  desc=\"The collection the index applies to, if the index applis to a collection (Couchbase 7 and up). The bucket the index applies to otherwise.\" />" +
		            "    <output name=\"index_key\"    desc=\"A list of keys participating in the index\" />" +
		            "    <output name=\"condition\"    desc=\"The N1QL filter that the index applies to\" />" +
		            "    <output name=\"is_primary\"   desc=\"Whether the index is on the primary key\" />" +
		            "    <output name=\"name\"         desc=\"The name of the index\" />" +
		            "    <output name=\"state\"        desc=\"Whether the index is available\" />" +
		            "    <output name=\"using\"        desc=\"Whether the index is backed by GSI or a view\" />" +
		            "  </api:info>" +
		            "  <api:set attr=\"operationname\" value=\"ListIndices\" />" +
		            "  <api:push op=\"couchbaseadoExecuteOperation\" />" +
		            "</api:script>");
	  // Index create or drop, chosen by Action. IsPrimary defaults to true and IndexType to GSI.
	  // Per the descriptions, Name and Expressions become needed when IsPrimary is false, and
	  // ViewName is accepted but does nothing.
	  Couchbase_tables.put("MANAGEINDICES.RSB", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
		            "  <api:info title=\"ManageIndices\" desc=\"Creates/Drops an index in a target bucket in Couchbase.\">" +
		            "    <input  name=\"BucketName\"       required=\"true\"  desc=\"The target bucket to create or drop the the index from.\" />" +
		            "    <input  name=\"ScopeName\"        required=\"false\" desc=\"The target scope to create or drop the index from (Couchbase 7 and up)\" />" +
		            "    <input  name=\"CollectionName\"   required=\"false\" desc=\"The target collection to create or drop the index from (Couchbase 7 and up)\" />" +
		            "    <input  name=\"Action\"           required=\"true\"  desc=\"Specifies which action to perform on the index, can be Create or Drop.\" />" +
		            "    <input  name=\"Expressions\"      required=\"false\" desc=\"A list of expressions or functions, encoded as JSON, that the index will be based off of. At least one is required if IsPrimary is set to false and the action is Create.\" />" +
		            "    <input  name=\"Name\"             required=\"false\" desc=\"The name of the index to create or drop, required if IsPrimary is set to false.\" />" +
		            "    <input  name=\"IsPrimary\"        required=\"false\" desc=\"Specifies wether the index should be a primary index.\"                                                                                                    default=\"true\" />" +
		            "    <input  name=\"Filters\"          required=\"false\" desc=\"A list of filters, encoded as JSON, to apply on the index.\" />" +
		            "    <input  name=\"IndexType\"        required=\"false\" desc=\"The type of index to create, can be GSI or View, only used if the action is Create.\"                                                                      default=\"GSI\" />" +
		            "    <input  name=\"ViewName\"         required=\"false\" desc=\"Deprecated, included for compatibility only. Does nothing.\" />" +
		            "    <input  name=\"Nodes\"            required=\"false\" desc=\"A list, encoded as JSON, of nodes to contain the index, must contain the port. Only used if the action is Create.\" />" +
		            "    <input  name=\"NumReplica\"       required=\"false\" desc=\"How many replicas to create among the index nodes in the cluster.\" />" +
		            "    <output name=\"Success\"                           desc=\"Whether or not the index was successfully created or dropped.\" />" +
		            "  </api:info>" +
		            "  <api:set attr=\"operationname\" value=\"ManageIndices\" />" +
		            "  <api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\">" +
		            "    <api:push item=\"toout\" />" +
		            "  </api:call>" +
		            "</api:script>");
	  // Hidden entry (other:ishidden) that pushes a core install operation with a key and a file
	  // location. It and SYS_INSTALLTRIALLICENSE.RSB share that operation but declare different
	  // inputs.
	  Couchbase_tables.put("SYS_ACTIVATELICENSE.RSB", 
			"<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		            "  <rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\">" +
		            "    <input name=\"ProductKey\"   required =\"true\"     desc=\"The product key to be activated.\"/>" +
		            "    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
		            "  </rsb:info>" +
		            "  <rsb:push op=\"coreInstallLicense\"/>" +
		            "</rsb:script>");
	  // Hidden cache-clearing entry. CacheType is limited to the listed values, and Name narrows
	  // the clear to one table or procedure.
	  Couchbase_tables.put("SYS_CLEARMETADATACACHE.RSB", 
			"<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		            "  <rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\">" +
		            "    <input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" />" +
		            "    <input name=\"Name\" desc=\"The table or procedure name.\"/>" +
		            "  </rsb:info>" +
		            "  <rsb:push op=\"coreClearMetadataCache\"/>" +
		            "</rsb:script>");
	  // Hidden entry that reuses the core install operation from SYS_ACTIVATELICENSE.RSB; only the
	  // inputs it declares differ.
	  Couchbase_tables.put("SYS_INSTALLTRIALLICENSE.RSB", 
			"<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		            "  <rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\">" +
		            "    <input name=\"Name\"         required =\"true\"     desc=\"The user name.\"/>" +
		            "    <input name=\"Email\"        required =\"true\"     desc=\"The user email address.\"/>" +
		            "    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
		            "  </rsb:info>" +
		            "  <rsb:push op=\"coreInstallLicense\"/>" +
		            "</rsb:script>");
	  // Internal definition with no push at all. It only declares the NextPageToken extension
	  // column, so its info block is the whole content.
	  Couchbase_tables.put("SYS_EXTENSIONCOLUMNS.RSD", 
			"<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		            "  <rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\">" +
		            "    <attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" />" +
		            "  </rsb:info>" +
		            "</rsb:script>");
	}
	  
  /**
   * Returns the script text for a name in any letter case, or null when the name is null, empty or
   * unknown. For example, "Sys_Tables.rsd" is uppercased to "SYS_TABLES.RSD" and found, while
   * "SYS_TABLES" without the extension is not found and gives null.
   */
  public String getTableScript(String table) {
     String result = null;

     // Checked before toUpperCase so that a null name returns null instead of throwing.
     if (table == null || table.length() <= 0) {
        return result;
     }

     // Uppercasing mirrors how the keys were stored in the static block.
     String tableName = table.toUpperCase();
     // Hashtable holds no null values, so a plain get would also return null for a missing name;
     // the containsKey check gives the same result.
     if (tables.containsKey(tableName)) {
        result = tables.get(tableName);
     }

     return result;
  }

  /**
   * True exactly when getTableScript finds a script, so a null or empty name gives false rather
   * than an exception.
   */
  public boolean hasTable(String table) {
     return (getTableScript(table) != null);
  }

  /**
   * Copies the current keys of this instance's map into a new array, in Hashtable enumeration
   * order, which is neither sorted nor insertion order. For the registered database this yields 22
   * uppercase names such as SYS_TABLES.RSD; for an unknown database it yields a zero-length array.
   */
  public String[] getTableNames() {
     // Raw Enumeration; the String cast below holds because the map's generic type allows only
     // String keys.
     Enumeration keys = tables.keys();
     // Sized from size() before enumerating. Since nothing here changes the map after class
     // loading, the count matches the number of keys enumerated.
     String[] result = new String[tables.size()];

     int i=0;
     while (keys.hasMoreElements()) {
        result[i++] = (String) keys.nextElement();
     }

     return result;
  }

  /**
   * Shortcut for the one database the static block registers. forDatabase uppercases "Couchbase"
   * to match the stored key.
   */
  public static CouchbaseSchemas forCouchbase() throws SchemaException {
     return forDatabase("Couchbase");
  }

  /**
   * Case-insensitive check against the registry, so "couchbase" gives true. A null name throws
   * NullPointerException from toUpperCase, whereas getTableScript guards against null.
   */
  public static boolean hasDatabase(String database) {
     // Reassigns the parameter so the lookup uses the same uppercase form as the stored keys.
     database = database.toUpperCase();
     return schemasByDatabase.containsKey(database);
  }
  
  /**
   * Builds a new instance on each call and points it at the registered map for the name. An
   * unknown name still returns an instance, but one with no tables, so callers who need to tell
   * the cases apart should call hasDatabase first. A null name throws NullPointerException from
   * toUpperCase.
   */
  public static CouchbaseSchemas forDatabase(String database) throws SchemaException {
     database = database.toUpperCase();

     // Created before the lookup so that an unknown name falls through with the constructor's
     // empty map.
     CouchbaseSchemas result = new CouchbaseSchemas();

     // Only a known database replaces the default map. The instance receives the registry's map
     // object itself, so every instance for that database reads the same entries.
     if (schemasByDatabase.containsKey(database)) {
        result.tables = schemasByDatabase.get(database);
     }

     return result;
  }
}
