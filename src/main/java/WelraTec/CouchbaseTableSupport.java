package WelraTec;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Provides some common functionality used by the Couchbase table classes for all schemas.
 */
public class CouchbaseTableSupport {
	protected RequestContext context;
	protected ResultRow properties;
	protected RowCursor iterator;
	protected RowBuffer rowBuffer;
	protected ConnectionState connection;
	protected boolean serverSupportsCollections;
	protected boolean analyticsService;
	protected boolean useTransactions;

	/**
	 * Initializes the table support from the specified context and properties.
	 */
	public void initialize(RequestContext pContext, ResultRow properties) {
		context = pContext;
		this.properties = properties;
		// A SchemaException while reading properties is swallowed, so fields not yet reached keep
		// their earlier values.
		try {
			connection = (ConnectionState)context.get("connection");
			analyticsService = Strings.isEqual(this.properties.getValue("CouchbaseService"), "Analytics");
			// Any value other than "Never", blank included, turns transactions on.
			useTransactions = !this.properties.getValue("UseTransactions").equals("Never");
			serverSupportsCollections =
					Strings.parseBoolean(this.properties.getValue("ServerSupportsCollections"), false);
		} catch (SchemaException ignore) {}
	}

	/**
	 * Prepares the a schema or child schema using information from the specified context.
	 * <p>
	 * @param pContext The context.
	 * @throws SchemaException 
	 */
	public void prepare(RequestContext pContext) throws SchemaException {
		context = pContext;
		properties = context.getProperties();
		connection = ConnectionOptions.applyConnectionSettings(context, properties);
		analyticsService = Strings.isEqual(properties.getValue("CouchbaseService"), "Analytics");
		useTransactions = !properties.getValue("UseTransactions").equals("Never");
		// A blank value means the server capabilities have not been cached on the connection yet.
		String supportsPretty = connection.getValue("_serverSupportsPretty");
		String supportsCollections = connection.getValue("_serverSupportsCollections");
		if (Strings.isBlank(supportsPretty)) {
			// Determine if the server supports pretty
			ResultRow[] results = context.query(new StatusQuery(), properties);
			if (results.length <= 0) {
				throw new SchemaException("Couchbase", "Could not retrieve status information from server");
			} else {
				String version = results[0].getValue("implementationVersion");
				// Strip any suffix after a '-' from the patch part.
				String[] versionParts = Strings.split(version, '.');
				if (versionParts[2].contains("-")) {
					versionParts[2] = versionParts[2].substring(0, versionParts[2].indexOf('-'));
				}
				// The format for the version number is
				// <code> major '.' minor '.' patch '-' build </code>
				// The following code will parse each part as an int (and set to 0 if there was a parsing problem).
				int major = Strings.parseInt(versionParts[0], 0);
				int minor = Strings.parseInt(versionParts[1], 0);
				int patch = Strings.parseInt(versionParts[2], 0);
				// Pretty output needs 4.5 or later: 4.4 gives false, 4.5 and 5.0 give true.
				boolean serverSupportsPretty = (major > 4) || ((major == 4) && (minor >= 5));
				boolean collectionsSupported = (major >= 7);
				boolean isEnterprise = Strings.parseBoolean(results[0].getValue("isEnterprise"), false);
				// These INFER, TTL and transaction checks run only while the capabilities are not
				// yet cached on the connection. Later prepares on the same connection skip them.
				if (Strings.isEqual(properties.getValue("TypeDetectionScheme"), "infer")) {
					if (!isEnterprise) throw new SchemaException("Couchbase",
							"Please use another TypeDetectionScheme, INFER is not available on non-Enterprise versions of Couchbase");
					if ((major < 4) || ((major == 4) && (minor < 5)))
						throw new SchemaException("Couchbase",
								"Please use another TypeDetectionScheme, INFER is not available before Couchbase 4.5");
				}
				// Check for TTL support not fully being there < 6.5.1
				boolean exposeTtl = Strings.parseBoolean(properties.getValue("ExposeTTL"), false);
				boolean n1ql = Strings.isEqual(properties.getValue("CouchbaseService"), "N1QL");
				if (exposeTtl) {
					if (!n1ql) {
						throw new SchemaException("Couchbase", "Must use N1QL when TTL support is enabled");
					}
					// Needs 6.5.1 or later: 6.5.0 fails, while 6.5.1, 6.6.0 and 7.0.0 pass.
					boolean validTtlVersion = ((major > 6) || ((major == 6) && (minor > 5)) || ((major == 6) && (minor == 5) && (patch >= 1)));
					if (!validTtlVersion) {
						throw new SchemaException("Couchbase",
							"Server does not fully support TTL. 6.5.1 required, " + version + " found");
					}
				}

				// Transactions need both the N1QL service and a 7.0 or later server.
				if (useTransactions) {
					if (!n1ql) {
						throw new SchemaException("Couchbase", "Must use N1QL when transaction support is enabled");
					}
					if (major < 7) {
						throw new SchemaException("Couchbase",
								"Server does not support Transactions. 7.0.0 required, " + version + " found");
					}
				}
				// Convert the results to their string form.
				supportsPretty = Strings.booleanToString(serverSupportsPretty);
				supportsCollections = Strings.booleanToString(collectionsSupported);
				// Save the results to the connection so we don't have to do this again.
				try {
					connection.setValue("_serverSupportsPretty", supportsPretty);
					connection.setValue("_serverSupportsCollections", supportsCollections);
				} catch (Exception ignored) {}
			}
		}
		// Applied whether the values were just computed or read from the connection cache.
		properties.setValue("ServerSupportsPretty", supportsPretty);
		properties.setValue("ServerSupportsCollections",supportsCollections);
		serverSupportsCollections = Strings.parseBoolean(supportsCollections, false);
	}

	protected void setConnectionProperty(String name, String value) throws SchemaException {
		((ConnectionInfo)context.get("connection")).setOption(value, name);
	}

	/**
	 * Success and failure rows both have six positions: flag, code, message, status or detail,
	 * count, id. The two layouts must stay aligned.
	 */
	private Vector createSuccessRow(String status, String count, String id) {
		Vector result = new Vector();
		result.add("true");
		result.add("0");
		result.add("");
		result.add(status);
		result.add(count);
		result.add(id);
		return result;
	}

	private Vector createFailureRow(String status, String errorMsg, String errorDetail, String id) {
		Vector result = new Vector();
		result.add("false");
		result.add(status);
		result.add(errorMsg);
		result.add(errorDetail);
		result.add("0");
		result.add(id);
		return result;
	}

	/**
	 * Returns true if the table is neither a schema nor a child table.
	 * @throws SchemaException if there is an error.
	 */
	protected boolean isSchemaTable(ResultRow row) throws SchemaException {
		// Any non-blank marker, even "false", counts as set.
		if (!Strings.isBlank(row.getValue("@isschema"))) return false;
		if (!Strings.isBlank(row.getValue("@ischildtable"))) return false;
		return true;
	}

	/**
	 * A null insertedIds gives one CREATED row per returned id, or a single failure row with a
	 * null id. A batch count of -1 means a row-by-row result. Otherwise the batch is keyed on the
	 * first id, and when isInsert is false the rows are DELETED rows.
	 */
	protected ArrayList<Vector> buildInsertResults(boolean isInsert, ArrayList<String> insertedIds,
			int insertedBatchCount, HashMap<String, String> returnedIds, String error)
			throws SchemaException {
		boolean succeeded = Strings.isBlank(error);
		ArrayList<Vector> result = new ArrayList<>();
		if (insertedIds == null) {
			if (succeeded) {
				Enumeration<String> e = Strings.enumerateKeys(returnedIds);
				while (e.hasMoreElements()) {
					result.add(createSuccessRow("CREATED", "1", e.nextElement()));
				}
			} else {
				result.add(createFailureRow("400", "Could not insert row", "Duplicate primary key", null));
			}
		} else {
			if (succeeded) {
				if (insertedBatchCount == -1) {
					for (String id : insertedIds) {
						if (returnedIds.containsKey(id)) {
							result.add(createSuccessRow("CREATED", "1", id));
						} else result.add(createFailureRow("400", "Could not insert row", "Duplicate primary key", id));
					}
				} else {
					if (!isInsert) {
						for (String id : insertedIds) {
							boolean success = false;
							Enumeration<String> keyIter = Strings.enumerateKeys(returnedIds);
							while (keyIter.hasMoreElements()) {
								String key = keyIter.nextElement();
								// A key matches the id itself or any id that extends it after a
								// "$". For example, key "doc1" matches "doc1$items$0".
								if (id.equals(key) || id.startsWith(key + "$")) {
									success = true;
									break;
								}
							}
							result.add(createSuccessRow("DELETED", success ? "1" : "0", id));
						}
					} else {
						// Only the first id is checked, and the batch count is reported as the row
						// count.
						if (returnedIds.containsKey(insertedIds.get(0))) {
							result.add(createSuccessRow("CREATED", insertedBatchCount + "",
								insertedIds.get(0)));
						} else result.add(createFailureRow("400", "Could not insert row",
								"Primary key does not correspond to any parent document", insertedIds.get(0)));
					}
				}
			} else {
				if (insertedBatchCount == -1) {
					for (String id : insertedIds) {
						result.add(createFailureRow("400", "Failed to create row", error, id));
					}
				} else {
					result.add(createFailureRow("400", "Failed to create child row", error,
							insertedIds.get(0)));
				}
			}
		}
		return result;
	}

	protected void restoreIterator() throws SchemaException {
		// Get the state store.
		StateStore store = (StateStore)context.get("statestore");
		// Obtain the iterator from the store.
		String iteratorId = MetadataLoader.buildKey(context, properties) + ":" + properties.getValue("Server");
		// openIterator and fetchPage read this key back, so this method must run before either of
		// them.
		properties.setValue("iteratorid", iteratorId);
		IteratorHolder holder = (IteratorHolder)store.get(iteratorId);
		// After a failed fetchPage, the stored holder is a fresh IteratorHolder rather than the
		// cursor that failed.
		if (holder != null) iterator = holder.cursor;
		// Retrieve the row buffer from the store.
		rowBuffer = (RowBuffer)store.get("rowbuffer");
	}

	/**
	 * Opens the iterator and its buffer and store it in the state store.
	 * <p>
	 * @param table The table.
	 * @throws SchemaException 
	 */
	protected void openIterator(SchemaSource table) throws SchemaException {
		// Create the iterator.
		iterator = context.createCursor(table, properties);
		// Start the iterator.
		iterator.setMode(1);
		// The timeout defaults to 60 and is shared with the row buffer. The page size defaults to
		// 1000.
		int timeout = Strings.parseInt(properties.getValue("Timeout"), 60);
		iterator.setTimeout(timeout);
		iterator.setRetries(2);
		// Get the state store.
		StateStore store = (StateStore)context.get("statestore");
		//Create the buffer.
		int pageSize = Strings.parseInt(properties.getValue("PageSize"), 1000);
		rowBuffer = new RowBuffer(pageSize, timeout);
		// Save the buffer in the store.
		store.put("rowbuffer", rowBuffer);
		// Save the iterator in the store.
		IteratorHolder holder = new IteratorHolder();
		holder.cursor = iterator;
		// Stored under the iteratorid that restoreIterator placed in the properties.
		store.put(properties.getValue("iteratorid"), holder);
	}

	/**
	 * Reads the next page from the iterator, buffers it, and copies it to the base context.
	 * <p>
	 * @param pageNum The page number.
	 * @throws SchemaException 
	 */
	protected void fetchPage(int pageNum) throws SchemaException {
		// Schema rows are emitted as soon as they are read. The first non-schema row ends the loop
		// and signals that data is available.
		boolean hasData = false;
		try {
			// Read the next page of data and copy it to the base context.
			while (iterator.hasNext()) {
				ResultRow row = iterator.next();
				if (Strings.parseBoolean(row.getValue("@isschema"), false)) {
					// Immediately copy the schema information.
					ResultRow copy = context.newRow();
					copy.setFlag(true);
					copy.copyFrom(row);
					// Write the schema info.
					context.emitRow();
				} else {
					hasData = true;
					break;
				}
			}
		} catch (SchemaException e) {
			// An error occurred, reset the iterator.
			StateStore store = (StateStore)context.get("statestore");
			// Replacing the holder drops the failed cursor, so a later restoreIterator does not
			// resume it.
			store.put(properties.getValue("iteratorid"), new IteratorHolder());
			throw (e);
		}
		// The page number advances only when data was found.
		if (hasData) {
			// We have data.  Buffer it.
			RowSink rows = context.getRowSink();
			ArrayList rowsToWrite = rowBuffer.getRows();
			for (int x = 0; x < rowsToWrite.size(); x++) {
				RowRecord rec = new RowRecord(true, rowBuffer.columns, (Vector)rowsToWrite.get(x), null);
				rows.add(new RowEntry(null, rec));
			}
			// Clear the buffer.
			rowBuffer.clear();
			// Set the page number.
			((PageProvider)context.get("PAGEPROVIDER")).setPage("" + (pageNum + 1));
		}
	}

	/**
	 * Closes the iterator.
	 * <p>
	 * @throws SchemaException 
	 */
	protected void closeIterator() throws SchemaException {
		// Close the iterator.
		iterator.close();
	}

	protected QueryOptionsApplier getTransaction() throws SchemaException {
		// Returns null when transactions are off. Otherwise one applier is kept per session,
		// created on first use and reused after that.
		if (!useTransactions) return null;
		// Attempt to get the transaction from the session store.
		SessionStore store = ((ConnectionInfo)connection).getSessionStore();
		QueryOptionsApplier result = (QueryOptionsApplier)store.get("couchbasetransaction");
		if (result == null) {
			// The transaction block has not been initiated.  Create it.
			result = new QueryOptionsApplier();
			// Save the transaction to the session store.
			store.set("couchbasetransaction", result);
		}
		return result;
	}

	/**
	 * Returns true if INFER will be used for N1QL queries.
	 * <p>
	 * @return true if INFER will be used for N1QL queries.
	 * @throws SchemaException 
	 */
	protected boolean usesInferN1ql() throws SchemaException {
		return Strings.isEqual(properties.getValue("TypeDetectionScheme"), "infer")
				&& Strings.isEqual(properties.getValue("CouchbaseService"), "n1ql");
	}

	protected void requireParameter(String method, String parameterName) throws SchemaException {
		String value = context.getParameter(parameterName);
		// A blank parameter counts as missing.
		if (Strings.isBlank(value)) throw new SchemaException("Couchbase", method + " requires a " + parameterName);
	}

	/**
	 * Returns the specified identifier surrounded by the standard quote character.
	 *
	 * Note that embedded quote characters are not handled.
	 *
	 * @param pIdentifier the identifier to be quoted.
	 * @returns the quoted identifier.
	 */
	public static String quoteIdentifier(String pIdentifier) {
		return "`" + pIdentifier + "`";
	}

	public static String documentIdField(String pPrefix) {
		// For example "Items" gives "DocumentItemsId". The two methods below follow the same
		// pattern.
		return "Document" + pPrefix + "Id";
	}

	public static String documentExpirationField(String pPrefix) {
		return "Document" + pPrefix + "Expiration";
	}

	public static String documentParentField(String pPrefix) {
		return "Document" + pPrefix + "Parent";
	}

	public static boolean isKeyColumn(ColumnDef pField) throws SchemaException {
		// A view key is never treated as a key column, even when other key markers are present.
		if (Strings.isEqual(pField.getValue("other:IsViewKey"), "true")) return false;
		return pField.isPrimaryKey() || Strings.isEqual(pField.getValue("other:IsKey"), "true")
				|| Strings.isEqual(pField.getValue("other:Path"), "META(`TABLE_OR_ALIAS`).id");
	}

	public static boolean isTtlColumn(ColumnDef pField) throws SchemaException {
		return Strings.isEqual(pField.getValue("other:IsTTL"), "true");
	}

	public static boolean isParentRefColumn(ColumnDef pField) throws SchemaException {
		return Strings.isEqual(pField.getValue("other:IsParentRef"), "true");
	}

	// Looks at "Field" first and falls back to "Path" when it is blank.
	public static String getColumnField(ColumnDef pField) {
		String result = pField.getValue("other:Field");
		if (Strings.isBlank(result)) result = pField.getValue("other:Path");
		return result;
	}

	/**
	 * A null root gives the catalog root. Otherwise the catalog's entry for the key is used,
	 * falling back to the given ref when the catalog has none.
	 */
	public static TableRef resolveRoot(Catalog pCatalog, TableRef pRoot) {
		if (pRoot == null) return pCatalog.getRoot();
		TableRef result = pCatalog.find(pRoot.getKey());
		if (result == null) result = pRoot;
		return result;
	}

	/**
	 * Splits off the last pNumber "$"-separated parts. "a$b$c" with 2 gives ["a","b","c"], and
	 * with 1 gives ["a$b","c"]. Fewer "$" than pNumber gives null.
	 */
	public static String[] splitPath(String pPath, int pNumber) {
		if (pNumber == 0) return new String[] { pPath };
		int pathLength = pPath.length();
		String[] parts = new String[pNumber + 1];
		for (int index = pNumber; index > 0; index--) {
			int dlrPos = pPath.lastIndexOf('$', pathLength - 1);
			if (dlrPos == -1) return null;
			parts[index] = pPath.substring(dlrPos + 1, pathLength);
			pathLength = dlrPos;
		}
		parts[0] = pPath.substring(0, pathLength);
		return parts;
	}

	/**
	 * Splits on the first slash only: "a/b/c" gives ["a","b/c"].
	 */
	public static String[] splitOnSlash(String pName) {
		int slashPos = pName.indexOf('/');
		if (slashPos == -1) return new String[] { pName };
		return new String[] { pName.substring(0, slashPos), pName.substring(slashPos + 1) };
	}

	/**
	 * Inverse of splitOnSlash. Only the first two parts are used.
	 */
	public static String joinPath(String[] pParts) {
		if (pParts.length == 1) return pParts[0];
		return pParts[0] + "/" + pParts[1];
	}

	public static String[] parseDataverse(String pDataverse) throws SchemaException {
		if (Strings.isBlank(pDataverse)) return null;
		DataverseReader dvReader = new DataverseReader(pDataverse);
		try {
			TableRef dvRef = IdentifierParser.parseTable(dvReader);
			// Requires exactly three path parts and no catalog name. The result is [name] or
			// [scope, name].
			if ((dvRef.getPathParts().length != 3) || (dvRef.getCatalogName() != null))
				throw new SchemaException("Couchbase", "Dataverse property must be set to `Dataverse`.`Scope` or `Dataverse`");
			return dvRef.getScope() == null ? new String[] { dvRef.getName() }
					: new String[] { dvRef.getScope(), dvRef.getName() };
		} catch (SchemaException se) {
			// Rethrown unchanged so that only other exceptions get wrapped.
			throw se;
		} catch (Exception e) {
			throw new SchemaException("Couchbase", Strings.describe(e), e);
		}
	}

	/**
	 * Truncates a name if the length exceeds the maximum desired length.  If this
	 * happens a suffix containing the size of the name is appended.
	 *
	 * Note that this method can produce duplicates.  This method is intended to be
	 * used in cases where an index is also appended.
	 *
	 * @param pName The name to consider.
	 * @param pMaxLength The maximum acceptable length.  A zero or negative value means do not truncate.
	 */
	public static String truncateName(String pName, int pMaxLength) {
		if (pMaxLength <= 0) return pName;
		if (pName.length() <= pMaxLength) return pName;
		// For example, a 30-character name with max 10 gets suffix "_30" after its first 7
		// characters, for 10 characters in total.
		String endStr = "_" + pName.length();
		String startStr = pName.substring(0, pMaxLength - endStr.length());
		return startStr + endStr;
	}
}
