package WelraTec;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Table that translates and executes queries against Couchbase.
 */
public class CouchbaseQueryTable extends CouchbaseTableSupport
	implements SchemaSource
{
	/** ParsedQuery member variable. */
	private ParsedQuery query;
	/** ArrayList of fieldNames references. */
	private ArrayList<String> fieldNames;
	/** Row count. */
	private int rowCount;
	/** ArrayList of Object references. */
	private ArrayList<Object> results;
	/** Query Logger. */
	private QueryLogger logger;
	public ArrayList<Object> getResults() {
		return results;
	}
	
	/**
	 * Retrieves the prefix of this table.
	 *
	 * @return An empty string.
	 */
	@Override
	public String getName()
	{
		return "";
	}
	
	/**
	 * Applies the query options for this query.
	 * 
	 * @param typeDetection A value indicating whether type detection is enabled.
	 * 
	 * @exception SchemaException Thrown when an error occurs applying the query options.
	 */
	private void applyDefaultOptions(boolean typeDetection)
		throws SchemaException
	{
		properties.setConnectionProperty("query",
			query.getText());
		properties.setConnectionProperty("mode", "data,schema");
		properties.setConnectionProperty("typedetection",
			(typeDetection) ? "true" : "false");
		QueryOptionsApplier.apply(properties);
	}
	
	/**
	 * Translates the query and then builds a query using the associated query writer.
	 * 
	 * @param request The query request being performed.
	 * @param writer The query writer to translate/build the query with.
	 * @param expressionWriter The expression writer used by the query writer.
	 * 
	 * @exception SchemaException Thrown when an error occurs performing the request.
	 */
	private void buildQuery(QueryRequest request, QueryWriter writer, SqlExpressionWriter expressionWriter)
		throws SchemaException
	{
		TableSource source = request.source;
		// Normalization happens only for executed queries; validation works on the request source
		// as given.
		if ((source instanceof QuerySource) && (request.execute)) {
			source = SchemaUtils.normalize((QuerySource) source);
		}
		expressionWriter.setFlexibleSchemas(request.flexibleSchemas);
		expressionWriter.setValidateOnly(!request.execute);
		expressionWriter.setNewChildJoinsMode(request.newChildJoinsMode);
		String sql = null;
		try {
			writer.write(source);
			sql = writer.getQuery();
		}
		catch (SchemaException ex) {
			// Without execute this is a validation pass. Translation errors are swallowed and sql
			// stays null, which is harmless because everything below requires execute.
			if (request.execute) {
				throw ex;
			}
		}
		catch (Exception e) {
			if (request.execute) {
				throw new SchemaException("Couchbase", "Could not build input query: " + Strings.errorMessage(e), e);
			}
		}
		finally {
			// The writer's results are copied even when writing failed, so getResults reflects a
			// validation-only pass as well.
			results = expressionWriter.getResults();
		}
		if (request.execute) {
			if (logger != null) {
				logger.log(2, "[Couchbase] ", "Finished translating input query into Couchbase syntax.");
				logger.log(2, "[Couchbase] ", "Normalized input query: [{0}].", new String[] { source.toString() });
				// The output query is logged at level 3 for SELECT and UNION statements, and at
				// level 2 for other statements.
				if (!(source instanceof SelectQuery) && !(source instanceof UnionQuery)) {
					logger.log(2, "[Couchbase] ", "Output query: [{0}].", new String[] { sql });
				}
				else {
					logger.log(3, "[Couchbase] ", "Output query: [{0}].", new String[] { sql });
				}
			}
			// This replaces any query text already set on the properties with the translated
			// query.
			properties.setConnectionProperty("query", sql);
			properties.setConnectionProperty("mode", "data,schema");
			properties.setConnectionProperty("typedetection",
				(request.typeDetection) ? "true" : "false");
			properties.setConnectionProperty("truncatecolumnnames",
				request.maxColumnNameSize + "");
			properties.setConnectionProperty("schemaonly",
				(request.schemaOnly) ? "true" : "false");
			if (source.usesJoinIndexes()) {
				properties.setConnectionProperty("usejoinindexes", "true");
			}
			// Column order entries use their list position as the property index. tableorder is
			// skipped for entries without a table, so its indexes can have gaps, while columnorder
			// and typeoverride stay contiguous.
			ArrayList orders = expressionWriter.getColumnOrders();
			for (int a = 0; a < orders.size(); a++) {
				ColumnOrder order = (ColumnOrder) orders.get(a);
				if (order.table != null) {
					properties.setConnectionProperty("tableorder", order.table, a);
				}
				properties.setConnectionProperty("columnorder", order.column, a);
				properties.setConnectionProperty("typeoverride", order.type + "", a);
			}
			String docAttribute = expressionWriter.getDocumentAttribute();
			if (!Strings.isEmpty(docAttribute)) {
				properties.setConnectionProperty("documentattribute", docAttribute);
			}
		}
	}
	
	/**
	 * Performs a Analytical query using the specified schema information.
	 * 
	 * @param request The Query request to perform.
	 * @param schemas The schemas for the native query.
	 * @param keyspace The information for the keyspaces in the query.
	 * 
	 * @exception SchemaException Thrown when an error occurs performing the request.
	 */
	private void translateAnalyticsQuery(QueryRequest request, Hashtable<String, TableDefinition> schemas,
		KeyspaceInfo keyspace)
		throws SchemaException
	{
		QueryWriter writer = new AnalyticsWriter();
		AnalyticsVisitor visitor = new AnalyticsVisitor(writer, schemas, keyspace);
		writer.setVisitor(visitor);
		visitor.setPeriodsSeparator(request.periodsSeparator);
		visitor.setChildSeparator(request.childSeparator);
		visitor.setDataverseSeparator(request.dataverseSeparator);
		visitor.setStrictCompareBoolean(request.strictCompareBoolean);
		visitor.setStrictCompareDate(request.strictCompareDate);
		visitor.setStrictCompareNumber(request.strictCompareNumber);
		visitor.setStrictCompareString(request.strictCompareString);
		
		buildQuery(request, writer, visitor);
		
		if (request.execute) {
			QueryOptionsApplier.apply(properties);
		}
	}
	
	/**
	 * Performs a N1QL query using the specified schema information.
	 * 
	 * @param request The Query request to perform.
	 * @param schemas The schemas for the native query.
	 * @param keyspace The information for the keyspaces in the query.
	 * @param rowCursor The row cursor.
	 * @param partitionCount The first value passed with the row cursor to the expression builder.
	 * @param partitionIndex The second value passed with the row cursor to the expression builder.
	 * 
	 * @exception SchemaException Thrown when an error occurs performing the request.
	 */
	private void processQuery(QueryRequest request, Hashtable<String, TableDefinition> schemas,
		KeyspaceInfo keyspace, TableCursor rowCursor, int partitionCount, int partitionIndex)
		throws SchemaException
	{	
		QueryWriter writer = new N1qlProvider();
		// The expression builder is used when the query has a select, condition or subquery part
		boolean useExpressionBuilder = (query != null &&(query.getSelect() != null || query.getSourceSelect() != null || query.getCondition() != null || query.getSubquery()!=null));
		N1qlVisitor visitor = null;
		ExpressionBuilder expressionBuilder = null;
		if (useExpressionBuilder) {
			expressionBuilder = new ExpressionBuilder(writer, schemas, keyspace);
			writer.setVisitor(expressionBuilder);
		}
		else {
			visitor = new N1qlVisitor(writer, schemas, keyspace);
			writer.setVisitor(visitor);
		}
		SelectQuery selectQuery = null;
		SubqueryRef subqueryRef = null;
		
		// The select and subquery parts are picked up only when executing, so a validation pass
		// never builds a row schema.
		if (request.execute && useExpressionBuilder) {
			// Get the source from the subqueryRef or selectQuery (whichever exists)
			selectQuery = (query.getSelect() == null) ? query.getSourceSelect() : query.getSelect();
			subqueryRef = query.getSubquery();
		}
		if (useExpressionBuilder && (rowCursor != null) && (selectQuery != null || subqueryRef != null)) {
			RowSchema schema = null;
			if (selectQuery != null) {
				TableRef tableSource = selectQuery.getTable();
				schema = new RowSchema(rowCursor, selectQuery.getSource().getColumns(), 
					selectQuery.getColumns(), null, null, true);
				boolean usingAllColumns = false;
				TableDefinition currentTable = schemas.get(tableSource.getName().toLowerCase());
				ArgumentList args = selectQuery.getColumns();
				// An empty column list means all columns. Every column of the table is appended to
				// the select's own argument list, which changes the parsed query. Schema columns
				// are then taken by position, so argument a maps to table column a.
				if (args.size() == 0) {
					usingAllColumns = true;
					for (int i = 0; i < currentTable.getColumnCount(); i++) {
						args.add(new ColumnRef(tableSource, currentTable.getColumnName(i)));
					}
				}
				for (int a = 0; a < args.size(); a++) {
					if (usingAllColumns) {
						schema.columns[a] = currentTable.getColumn(a);
					}
					else {
						// The column is looked up by name first. If the table lookup throws, it is
						// resolved from the name using the periods separator.
						try {
							schema.columns[a] = currentTable.getColumn(((Assignment) args.get(a)).getColumnName());
						}
						catch (Exception e) {
							schema.columns[a] = SqlExpressionWriter.resolveColumn(tableSource,
								(((Assignment) args.get(a)).getColumnName()), request.periodsSeparator);
						}
					}
				}
			} else if (subqueryRef != null) {
				schema = new RowSchema(rowCursor, subqueryRef.getQuery().getColumns(), 
					subqueryRef.getQuery().getColumns(), subqueryRef.getTable(), connection, true);					
			}
			expressionBuilder.setRowCursor(rowCursor, partitionCount, partitionIndex);
			expressionBuilder.setRowSchema(schema);
		}
		if (useExpressionBuilder) {
			expressionBuilder.setInsertNullValues(request.insertNullValues);
			expressionBuilder.setUpdateNullValues(request.updateNullValues);
			expressionBuilder.setPeriodsSeparator(request.periodsSeparator);
			expressionBuilder.setChildSeparator(request.childSeparator);
			expressionBuilder.setDataverseSeparator(request.dataverseSeparator);
			expressionBuilder.setStrictCompareBoolean(request.strictCompareBoolean);
			expressionBuilder.setStrictCompareDate(request.strictCompareDate);
			expressionBuilder.setStrictCompareNumber(request.strictCompareNumber);
			expressionBuilder.setStrictCompareString(request.strictCompareString);
			expressionBuilder.setExposeTTL(request.exposeTTL);
			buildQuery(request, writer, expressionBuilder);
		}
		else {
			visitor.setPeriodsSeparator(request.periodsSeparator);
			visitor.setChildSeparator(request.childSeparator);
			visitor.setDataverseSeparator(request.dataverseSeparator);
			visitor.setStrictCompareBoolean(request.strictCompareBoolean);
			visitor.setStrictCompareDate(request.strictCompareDate);
			visitor.setStrictCompareNumber(request.strictCompareNumber);
			visitor.setStrictCompareString(request.strictCompareString);
			visitor.setExposeTTL(request.exposeTTL);
			buildQuery(request, writer, visitor);
		}
		// fieldNames and rowCount are replaced only when the cursor had rows; otherwise the values
		// from an earlier call remain.
		if (useExpressionBuilder && (rowCursor != null) && (rowCursor.getCount() > 0)) {
			fieldNames = expressionBuilder.getFieldNames();
			rowCount = expressionBuilder.getRowCount();
		}
		if (request.execute) {
			// An active transaction applies the options together with the context; otherwise they
			// are applied directly.
			QueryOptionsApplier transaction = getTransaction();
			if (transaction != null) {
				transaction.apply(context, properties);
			}
			else {
				QueryOptionsApplier.apply(properties);
			}
		}
	}
	
	/**
	 * Finds the column with the specified name in the specified table source.
	 * 
	 * @param name The name of the column to find.
	 * @param source The table source to find the column within.
	 * 
	 * @return The table reference for the column with the specified name in the specified table source.
	 */
	private TableRef findColumn(String name, TableSource source)
	{
		// The search is depth-first. It looks for a direct match in the source, then in subqueries
		// of the join's tables and their child chains, then in the joined tables. It returns null
		// when nothing matches.
		TableRef column = source.findTable(name);
		if (column != null) {
			return column;
		}
		else if (source instanceof JoinTable) {
			JoinTable join = (JoinTable) source;
			for (TableRef table : join.getTables()) {
				if (table.isSubquery()) {
					column = findColumn(name, table.getSubquery());
					if (column != null) {
						return column;
					}
				}
				TableRef ref = table;
				// The walk goes down the child chain but stops at the first subquery child,
				// whether or not the name was found in it.
				while (ref.hasChild()) {
					ref = ref.getChild();
					if (ref.isSubquery()) {
						column = findColumn(name, ref.getSubquery());
						if (column != null) {
							return column;
						}
						break;
					}
				}
			}
			for (JoinRef table : join.getJoins()) {
				TableRef ref = table.getTable();
				if (ref.isSubquery()) {
					column = findColumn(name, ref.getSubquery());
					if (column != null) {
						return column;
					}
				}
				while (ref.hasChild()) {
					ref = ref.getChild();
					if (ref.isSubquery()) {
						column = findColumn(name, ref.getSubquery());
						if (column != null) {
							return column;
						}
						break;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Prepares the schemas for the specified request.
	 * 
	 * @param request The query request being performed.
	 * @param partitionCount The first value passed with the row cursor to the expression builder.
	 * 
	 * @param partitionIndex The second value passed with the row cursor to the expression builder.
	 * 
	 * @return A value indicating whether a subquery is being performed.
	 * 
	 * @exception SchemaException Thrown when an error occurs preparing the schemas.
	 */
	@SuppressWarnings("unchecked")
	boolean prepareSchemas(QueryRequest request, int partitionCount, int partitionIndex)
		throws SchemaException
	{
		Hashtable<String, TableDefinition> schemas = null;
		KeyspaceInfo keyspace = null;
		TableCursor rowCursor = null;
		boolean translateNatively = false;
		boolean dmlQuery = false;
		QuerySource query_source = null;
		QuerySource stmt_source = null;
		if (request.execute) {
			SelectQuery selectQuery = (this.query.getSelect() == null) ? this.query.getSourceSelect() : this.query.getSelect();
			dmlQuery = (selectQuery != null && selectQuery.getSource()!=null);
			query_source = (dmlQuery) ? selectQuery.getSource() : null;
			
			SubqueryRef subqueryRef = this.query.getSubquery();	
			translateNatively = (subqueryRef != null && subqueryRef.getQuery()!=null);
			stmt_source = (translateNatively) ? subqueryRef.getQuery() : null;
		}
		
		try {
			schemas = request.connection.getSchemas(request.source);
			// Add in any additional schemas necessary for the source, if we have one
			if (query_source != null && query_source.getTable()!=null && !NameUtils.isTempTable(query_source.getTable().getName())) {
				Hashtable<String, TableDefinition> additional = request.connection.getSchemas(query_source);
				for (Enumeration<String> iterator = additional.keys(); iterator.hasMoreElements(); ) {
					String key = iterator.nextElement();
					schemas.put(key, additional.get(key));
				}
			}
			keyspace = new KeyspaceInfo(Strings.equalsIgnoreCase(request.service, "Analytics"), logger);
			keyspace.setFlavorSeparator(request.flavorSeparator);
			keyspace.setChildSeparator(request.childSeparator);
			keyspace.setDataverseSeparator(request.dataverseSeparator);
			keyspace.setUseDataverse(request.dataverse != null ? true : false);
			keyspace.setDataverse(request.dataverse);
			
			// A keyspace is registered for each schema that is neither temp nor system and is not
			// referenced by the source. Referenced tables are also registered when they have no
			// alias and are not generated nested or derived tables. Aliased references are never
			// registered.
			for (Enumeration<String> enumerator = schemas.keys(); enumerator.hasMoreElements(); ) {
				String name = enumerator.nextElement();
				if (!NameUtils.isTempTable(name) && !NameUtils.isSystemTable(name)) {
					TableRef found = findColumn(name, request.source);
					if (found != null) {
						if (found.getAlias()== null) {
							String upper = found.getName().toUpperCase();
							if (!upper.startsWith("NESTED_QUERY") &&
								!upper.startsWith("NESTED_JOIN") &&
								!upper.startsWith("VALUES_DERIVED_TABLE"))
							{
								keyspace.addKeyspace(request.connection, name);
							}
						}
					}
					else {
						keyspace.addKeyspace(request.connection, name);
					}
				}
			}
		}
		catch (Exception e) {
			throw new SchemaException("Couchbase", "Could not retrieve schemas from query: " + Strings.errorMessage(e), e);
		}
		if (request.execute) {
			if (query_source != null || stmt_source != null) {
				ResultSink resultSink = request.connection.getResultSink();
				TableRef source = null;
				if (query_source!=null) source = query_source.getTable();
				else if (stmt_source!=null) source = stmt_source.getTable();
				
				// A row cursor is opened only for temp-table sources. If opening fails the cursor
				// stays null, and processQuery then builds no row schema.
				if (source != null && NameUtils.isTempTable(source.getName())) {
					try {
						// Open a row cursor on the source
						rowCursor = resultSink.openCursor(source);
					}
					catch (Exception ex) { 
						// Failures to open the cursor are ignored.
					}
				}
			}
		}
		
		if (Strings.equalsIgnoreCase(request.service, "analytics")) {
			translateAnalyticsQuery(request, schemas, keyspace);
		}
		else {
			processQuery(request, schemas, keyspace, rowCursor, partitionCount, partitionIndex);
		}
		
		// The result is true for a DML statement with a select source, or for a statement with a
		// subquery. execute uses it to choose per-document result rows.
		return dmlQuery || translateNatively;
	}
	
	/**
	 * Executes the query.
	 * 
	 * @param context The context for the query.
	 * 
	 * @exception SchemaException Thrown when an error occurs executing the query.
	 */
	@Override
	public void execute(RequestContext context)
		throws SchemaException
	{
		prepare(context);
		StatementInfo statement = (StatementInfo) context.getAttribute("statement");
		boolean statementOnly = statement.isStatementOnly();
		query = (ParsedQuery) context.getAttribute("query");
		int behavior = (Integer) context.getAttribute("behavior");
		QueryRequest request = new QueryRequest();
		request.execute = true;
		// Type detection is off only when the scheme is "none", compared ignoring case.
		request.typeDetection = (Strings.equalsIgnoreCase(properties.getValue("TypeDetectionScheme"), "none")) ? false : true;
		request.connection = (ConnectionInfo) context.getAttribute("connection");
		request.source = query.getSource();
		request.service = properties.getValue("CouchbaseService");
		request.dataverse = parseDataverse(properties.getValue("Dataverse"));
		request.periodsSeparator = properties.getValue("PeriodsSeparator");
		request.childSeparator = properties.getValue("ChildSeparator");
		request.flavorSeparator = properties.getValue("FlavorSeparator");
		request.dataverseSeparator = properties.getValue("DataverseSeparator");
		request.strictCompareBoolean = properties.getValue("StrictCompareBoolean").equals("true") ? true : false;
		request.strictCompareDate = properties.getValue("StrictCompareDate").equals("true") ? true : false;
		request.strictCompareNumber = properties.getValue("StrictCompareNumber").equals("true") ? true : false;;
		request.strictCompareString = properties.getValue("StrictCompareString").equals("true") ? true : false;;
		request.insertNullValues = Strings.toBoolean(properties.getValue("InsertNullValues"), true);
		request.updateNullValues = Strings.toBoolean(properties.getValue("UpdateNullValues"), true);
		request.exposeTTL = Strings.toBoolean(properties.getValue("ExposeTTL"), false);
		request.flexibleSchemas = Strings.toBoolean(properties.getValue("FlexibleSchemas"), false);
		request.schemaOnly = QueryFlags.isSchemaOnly(behavior);
		// -1 is the fallback when MaxColumnNameSize gives no number.
		request.maxColumnNameSize = Strings.toInt(properties.getValue("MaxColumnNameSize"), -1);
		request.newChildJoinsMode = Strings.toBoolean(properties.getValue("NewChildJoinsMode"), 
			false);
		request.collections = serverSupportsCollections;
		
	  	logger = request.connection.getLogger();
		
		boolean subquery = false;
		DataRowQuery source = null;
		
		DmlOperation oper = query.getOperation();
		boolean modification = (!statementOnly && ((oper == DmlOperation.INSERT) ||
			(oper == DmlOperation.UPSERT) || (oper == DmlOperation.UPDATE) ||
			(oper == DmlOperation.DELETE)));
		
		// A non-modifying request resumes a stored iterator if one exists. It fetches the next
		// page with the size saved under "rows@next", or 0 when that is absent, or closes the
		// iterator when no rows remain. It never re-runs the query.
		if (!modification) {
			restoreIterator();
			if (iterator != null) {
				int fetchSize = Strings.toInt(this.context.getState("rows@next"), 0);
				if (iterator.hasMoreRows()) {
					fetchPage(fetchSize);
				}
				else {
					closeIterator();
				}
				return;
			}
		}
		
		if (statementOnly) {
			applyDefaultOptions(request.typeDetection);
		}
		else {
			TableRef fetchTable = FetchPlanner.findFetchTable(query);
			int fetchers = -1;
			if (fetchTable != null) {
				fetchers = FetchPlanner.getFetcherCount((ConnectionInfo) connection, fetchTable);
			}
			// -1 means there is no fetch table or no fetcher plan. The query then runs once as a
			// single partition, with count 1 and index 0.
			if (fetchers != -1) {
				fetchRows(request, fetchers);
				return;
			}
			else {
				subquery = prepareSchemas(request, 1, 0);
			}
		}
		
		source = new DataRowQuery();
		
		if (modification) {
			ResultRow[] resultRows = null;
			SchemaException exception = null;
			// Execution errors are held rather than thrown, so the subquery path can report them
			// inside the result rows. The plain path rethrows before writing any output.
			try {
				resultRows = context.executeRows(source, properties);
			}
			catch (SchemaException ex) {
				exception = ex;
			}
			String docid = CouchbaseTableSupport.documentIdField(request.periodsSeparator);
			HashMap<String, String> docIds = new HashMap<String, String>();
			boolean rows = (resultRows != null);
			int affectedrows = 0;
			if (rows) {
				// Only rows from the schema table count as affected, and their document ids are
				// collected. Repeated ids collapse in the map but each one still adds to the
				// count.
				for (ResultRow oRow : resultRows) {
					if (isSchemaTable(oRow)) {
						String id = oRow.getValue(docid);
						docIds.put(id, id);
						affectedrows++;
					}
				}
			}
			if (subquery) {
				createResultRows(context, request, docIds, exception);
			}
			else {
				if (exception != null) {
					throw exception;
				}
				context.setOutput("@affectedrows", affectedrows + "");
				context.nextRow();
				for (ResultRow oRow : resultRows) {
					if (isSchemaTable(oRow)) {
						context.getCurrentRow().setValid(true);
						context.getCurrentRow().load(oRow);
						context.nextRow();
					}
				}
			}
		}
		else {
			// Non-modifying queries read through a row buffer and fetch only one page here. Later
			// pages come through the resumed-iterator branch above.
			properties.setConnectionProperty("userowbuffer", "true");
			openIterator(source);
			fetchPage(1);
		}
	}
	
	/**
	 * Fetches the rows for the specified query request using the specified number of fetchers to populate the row results.
	 * 
	 * @param request The request.
	 * @param fetchers The number of fetchers to use.
	 * 
	 * @exception SchemaException Thrown when an error occurs fetching rows.
	 */
	@SuppressWarnings("unchecked")
	private void fetchRows(QueryRequest request, int fetchers)
		throws SchemaException
	{
		String docid = CouchbaseTableSupport.documentIdField(request.periodsSeparator);
		List sources = request.connection.getResultSink().getSources();
		RowFetcher[] oFetchers = new RowFetcher[fetchers];
		// The timeout falls back to 60, and every fetcher reads pages of 1000 rows.
		int fetchTimeout = Strings.toInt(properties.getValue("Timeout"), 60);
		int fetchSize = 1000;
		try {
			ResultRow baseProperties = properties;
			for (int a = 0; a < oFetchers.length; a++) {
				// Each fetcher gets its own copy of the base properties before prepareSchemas
				// runs, because prepareSchemas writes the query and options into the properties
				// field. Passing fetchers and a as partitionCount and partitionIndex makes each
				// copy describe one partition. After the loop, the properties field is left
				// pointing at the last fetcher's copy.
				properties = context.createProperties();
				Strings.copyProperties(baseProperties, properties, false);
				prepareSchemas(request, fetchers, a);
				FetchPlanner planner = new FetchPlanner(docid, fieldNames, rowCount, sources);
				oFetchers[a] = context.startFetcher(planner, properties);
				oFetchers[a].setPageCount(1);
				oFetchers[a].setPageSize(fetchSize);
				oFetchers[a].setTimeout(fetchTimeout);
				oFetchers[a].poll(0);
			}
			ArrayList<Vector<Object>> rows = new ArrayList<Vector<Object>>();
			int completed = oFetchers.length;
			// Fetchers are polled in turn. A fetcher found done is nulled and counted off. Each
			// live fetcher gives at most fetchSize rows per pass, so one busy fetcher cannot hold
			// up the others. With four fetchers, completed starts at 4 and the loop ends once all
			// four have reported done.
			while (completed > 0) {
				boolean retrieved = false;
				RowFetcher oFetcher;
				for (int a = 0; a < oFetchers.length; a++) {
					oFetcher = oFetchers[a];
					if (oFetcher == null) {
						continue;
					}
					if (oFetcher.isDone()) {
						oFetchers[a] = null;
						completed--;
						continue;
					}					
					int rowsAdded = 0;
					while (oFetcher.poll(0) &&
						rowsAdded < fetchSize)
					{
						rows.add(oFetcher.nextRow().toVector());
						rowsAdded++;
						retrieved = true;
					}
				}
				if (completed > 0) {
					if (!retrieved) {
						// The loop sleeps 250 ms only when a whole pass produced no row, so it
						// does not spin while fetchers are still waiting.
						Strings.sleep(this, 250);
					}
				}
			}
			ResultSink sink = request.connection.getResultSink();
			// Rows from all fetchers are held in memory and added to the sink only after every
			// fetcher is done. A failure while polling therefore adds no rows. Row order follows
			// arrival across fetchers, not partition order.
			for (Vector row : rows) {
				try {
					sink.addRow(ResultSink.RESULTS, row);
				}
				catch (Exception e) {
					throw new SchemaException("Couchbase", "Failed to create results row: " +
						Strings.describe(e), e);
				}
			}
		}
		finally {
			for (RowFetcher oFetcher : oFetchers) {
				if (oFetcher != null) {
					oFetcher.close();
				}
			}
		}
	}
	
	/**
	 * Creates the result rows for the specified request.
	 * 
	 * @param context The context for the query.
	 * @param request The request.
	 * @param docIds The document ids for the result rows.
	 * @param exception The exception that occurred while retrieving the rows (if any).
	 * 
	 * @exception SchemaException Thrown when an error occurs creating the rows
	 */
	@SuppressWarnings("unchecked")
	private void createResultRows(RequestContext context, QueryRequest request,
		HashMap<String, String> docIds, SchemaException exception)
		throws SchemaException
	{ 
		ResultSink sink = request.connection.getResultSink();
		// A select part marks the statement as an insert for buildInsertResults.
		boolean isInsert = (query.getSelect() !=null);
		String error = (exception == null) ? null : Strings.errorMessage(exception);
		for (Vector row : buildInsertResults(isInsert, fieldNames, rowCount, docIds, error)) {
			try {
				sink.addRow(ResultSink.RESULTS, row);
			}
			catch (Exception e) {
				throw new SchemaException("Couchbase", "Failed to create results row: " +
					Strings.describe(e), e);
			}
		}
	}
}
