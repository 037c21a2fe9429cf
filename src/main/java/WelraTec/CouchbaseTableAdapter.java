/*
 * Produces the column rows for one table by choosing among three sources. execute reads the
 * per-request settings into the fields, resolves the table name through a KeyspaceInfo, and looks
 * up the root table's metadata. It then calls emitViewColumns when the table has a view data type,
 * emitSchemaColumns when usesInferN1ql holds, and emitQueryColumns otherwise. Every emitter writes
 * into the shared context with setValue, calls addCatalogAttributes, and ends each row with
 * commitRow. Name clashes are resolved by renameDuplicateColumns before rows are emitted.
 */
package WelraTec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class CouchbaseTableAdapter extends CouchbaseTableSupport implements SchemaSource {
    /**
     * These fields hold per-request state that execute sets before it calls any emitter. The
     * emitters and addCatalogAttributes read them, so they are meaningful only once execute has
     * run.
     */
    private String tableName;
    private String flavorSeparator;
    private String childSeparator;
    private String periodsSeparator;
    private String dataverseSeparator;
    private boolean typeDetectionEnabled;
    private boolean exposeTtl;
    private boolean newChildJoinsMode;
    private String catalogName;
    private String schemaName;
    /**
     * Passed to truncateName for every emitted column name. It is -1 when execute's Strings.toInt
     * call falls back to its default.
     */
    private int maxColumnNameSize;

    @Override
    public String getName() {
        return "";
    }

    /**
     * Adds the catalog and schema to the row currently being built. It must be called before
     * commitRow, as every emitter does.
     */
    private void addCatalogAttributes() throws SchemaException {
        context.setValue("BaseCatalogName", catalogName);
        context.setValue("BaseSchemaName", schemaName);
    }

    /**
     * Keeps, in input order, only the rows whose other:FlavorExpr equals the flavor name exactly
     * (String.equals, so case matters), then renames case-insensitive name clashes among them.
     */
    private ResultRow[] filterByFlavor(ResultRow[] rows, String flavor) throws SchemaException {
        ArrayList list = new ArrayList();
        for (ResultRow row : rows) {
            if (row.get("other:FlavorExpr").equals(flavor)) {
                list.add(row);
            }
        }
        return renameDuplicateColumns((ResultRow[]) list.toArray(new ResultRow[list.size()]));
    }

    /**
     * Merges rows that describe the same field into the first occurrence, keeping its position.
     * Later occurrences only affect the type. For example, "age" first seen as int and again as
     * number leaves one "age" column typed string. If the first occurrence is already string, or
     * both types match ignoring case, it is kept unchanged.
     */
    private ResultRow[] dedupeColumns(ResultRow[] rows) throws SchemaException {
        ArrayList deduped = new ArrayList();
        Hashtable seen = new Hashtable();
        for (int index = 0; index < rows.length; index = index + 1) {
            String field = rows[index].get("other:Field");
            // An empty or null Field falls back to Path, so fields without a name are still keyed
            // by their path.
            if (Strings.isNullOrEmpty(field)) {
                field = rows[index].get("other:Path");
            }
            String pathSpec = rows[index].get("other:PathSpec");
            // The PathSpec is part of the key, so the same field under different paths stays as
            // separate columns. A null part concatenates as the text "null".
            String key = pathSpec + "|" + field;
            if (seen.containsKey(key)) {
                // seen stores positions in deduped, not in rows, so set below replaces the correct
                // kept entry.
                int existingIndex = (Integer) seen.get(key);
                ResultRow existing = (ResultRow) deduped.get(existingIndex);
                String existingType = existing.get("DataTypeName");
                String newType = rows[index].get("DataTypeName");
                // the same field seen again with a different type is widened to string
                boolean needsWidening = true;
                if (Strings.equalsIgnoreCase(existingType, "string")) {
                    needsWidening = false;
                }
                if (Strings.equalsIgnoreCase(existingType, newType)) {
                    needsWidening = false;
                }
                if (needsWidening) {
                    // A writable copy replaces the kept row instead of changing it in place, so
                    // the fetched row object keeps its original type.
                    ResultRow copy = context.newRow();
                    copy.setWritable(true);
                    copy.copyFrom(existing);
                    deduped.set(existingIndex, copy);
                    copy.set("DataTypeName", "string");
                }
            } else {
                seen.put(key, deduped.size());
                deduped.add(rows[index]);
            }
        }
        return renameDuplicateColumns((ResultRow[]) deduped.toArray(new ResultRow[deduped.size()]));
    }

    /**
     * Appends a counter to each later name that matches an earlier one ignoring case. "Name",
     * "name", "NAME" become "Name", "name_1", "NAME_2": the first stores 1, the second reads 1 and
     * stores 2, the third reads 2. The output has the same length and order. Unchanged entries are
     * the same row objects, and renamed ones are fresh copies.
     */
    private ResultRow[] renameDuplicateColumns(ResultRow[] rows) throws SchemaException {
        ResultRow[] renamed = new ResultRow[rows.length];
        Hashtable counts = new Hashtable();
        for (int index = 0; index < rows.length; index = index + 1) {
            String name = rows[index].get("ColumnName");
            String lowerName = name.toLowerCase();
            if (counts.containsKey(lowerName)) {
                int count = ((Integer) counts.get(lowerName)).intValue();
                counts.put(lowerName, count + 1);
                ResultRow renamedRow = context.newRow();
                renamedRow.setWritable(true);
                Strings.copyRow(rows[index], renamedRow, false);
                renamedRow.set("ColumnName", name + "_" + count);
                renamed[index] = renamedRow;
            } else {
                counts.put(lowerName, Integer.valueOf(1));
                renamed[index] = rows[index];
            }
        }
        return renamed;
    }

    /**
     * Emits columns from the schema-inference query. It first emits a string key column of size
     * 255, then the expiration column when ExposeTTL is on, then each inferred column with its
     * name truncated. With no flavor filter, all flavors are merged by dedupeColumns; with a
     * filter, only the matching flavor's rows are kept.
     */
    private void emitSchemaColumns(TableMetadata tableMeta, KeyspaceInfo keyspace) throws SchemaException {
        String bucket = keyspace.getBucket(this.tableName);
        String scope = keyspace.getScope(this.tableName);
        String collection = keyspace.getCollection(this.tableName);
        String flavorExpr = keyspace.getFilter(this.tableName);
        String alias = keyspace.getChildAlias(this.tableName);
        String keyColumn = documentIdField(this.periodsSeparator);
        String expirationColumn = documentExpirationField(this.periodsSeparator);
        // Child tables (non-empty child alias) cannot go through schema inference and are handled
        // by the sampling query instead.
        if (!alias.equals("")) {
            emitQueryColumns(tableMeta, keyspace);
            return;
        }
        String flavorName = DropBase.toFlavorName(flavorExpr);
        this.properties.setProperty("bucket", bucket);
        this.properties.setProperty("scope", scope);
        this.properties.setProperty("collection", collection);
        this.properties.setProperty("mode", "schema");
        // allflavors is only set when there is no filter, so the inference returns every flavor
        // for dedupeColumns to merge.
        if (Strings.isNullOrEmpty(flavorExpr)) {
            this.properties.setProperty("allflavors", "true");
        }
        QueryOptionsApplier.apply(this.properties);
        SchemaRowQuery schemaQuery = new SchemaRowQuery();
        ResultRow[] sampleRows = context.fetchRows(schemaQuery, this.properties);
        // The schema path has no parent column, so the renamer gets null for it.
        Strings.renameColumns(sampleRows, new ColumnRenamer(keyColumn, null, expirationColumn));
        ResultRow[] columns;
        if (Strings.isNullOrEmpty(flavorExpr)) {
            columns = dedupeColumns(sampleRows);
        } else {
            columns = filterByFlavor(sampleRows, flavorName);
        }
        context.setValue("TableName", this.tableName);
        context.setValue("ColumnName", keyColumn);
        context.setValue("DataTypeName", "string");
        context.setValue("IsKey", "true");
        context.setValue("ColumnSize", "255");
        context.setValue("other:IsKey", "true");
        addCatalogAttributes();
        context.commitRow();
        if (this.exposeTtl) {
            context.setValue("TableName", this.tableName);
            context.setValue("ColumnName", expirationColumn);
            context.setValue("DataTypeName", "integer");
            context.setValue("other:IsTTL", "true");
            addCatalogAttributes();
            context.commitRow();
        }
        for (ResultRow column : columns) {
            context.setValue("TableName", this.tableName);
            context.setValue("ColumnName", truncateName(column.get("ColumnName"), this.maxColumnNameSize));
            context.setValue("DataTypeName", column.get("DataTypeName"));
            context.setValue("IsKey", "false");
            context.setValue("other:IsKey", "false");
            context.setValue("other:Field", column.get("other:Field"));
            context.setValue("other:PathSpec", column.get("other:PathSpec"));
            addCatalogAttributes();
            context.commitRow();
        }
    }

    /**
     * Samples documents with a query and emits one row per sampled column. For a top-level,
     * non-external table with TTL off, the text is SELECT META(alias).id AS key, alias.* FROM
     * bucket.scope.collection LIMIT depth, with each name passed through quoteIdentifier. Scope
     * and collection are added only when they are non-empty.
     */
    private void emitQueryColumns(TableMetadata tableMeta, KeyspaceInfo keyspace) throws SchemaException {
        String bucket = keyspace.getBucket(this.tableName);
        String scope = keyspace.getScope(this.tableName);
        String collection = keyspace.getCollection(this.tableName);
        String filter = keyspace.getFilter(this.tableName);
        String alias = keyspace.getChildAlias(this.tableName);
        String keyColumn = documentIdField(this.periodsSeparator);
        String parentColumn = documentParentField(this.periodsSeparator);
        String ttlColumn = documentExpirationField(this.periodsSeparator);
        boolean isExternal = Strings.toBoolean(tableMeta.getAttribute("other:IsExternal"), false);
        int hasAlias = Strings.isNullOrEmpty(alias)?0:1;
        String keyspaceAlias = keyspace.getAlias(this.tableName);
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        // External tables get no META() id column. They also get no expiration column, and in the
        // loop below no column is ever treated as their key or parent reference.
        if (!isExternal) {
            builder.append("META(");
            builder.append(quoteIdentifier(keyspaceAlias));
            builder.append(").id AS ");
            builder.append(quoteIdentifier(keyColumn));
            builder.append(", ");
        }
        if (!isExternal && this.exposeTtl) {
            builder.append("META(");
            builder.append(quoteIdentifier(keyspaceAlias));
            builder.append(").expiration AS ");
            builder.append(quoteIdentifier(ttlColumn));
            builder.append(", ");
        }
        if (hasAlias == 0) {
            builder.append(quoteIdentifier(keyspaceAlias));
            builder.append(".* FROM ");
            builder.append(quoteIdentifier(bucket));
            if (!Strings.isNullOrEmpty(scope)) {
                builder.append(".").append(quoteIdentifier(scope));
            }
            if (!Strings.isNullOrEmpty(collection)) {
                builder.append(".").append(quoteIdentifier(collection));
            }
        } else {
            String[] pathParts = keyspace.getPathParts(this.tableName);
            boolean asValue = keyspace.isScalarChild(this.tableName);
            builder.append(quoteIdentifier(alias));
            if (asValue) {
                builder.append(" AS `value`");
            } else {
                builder.append(".*");
            }
            // The constant 'x' makes the sample contain a column with the parent column's name,
            // which the loop below then marks as the parent reference.
            if (this.newChildJoinsMode) {
                builder.append(", 'x' AS `").append(parentColumn).append("` ");
            }
            builder.append(" FROM ");
            builder.append(quoteIdentifier(bucket));
            if (!Strings.isNullOrEmpty(scope)) {
                builder.append(".").append(quoteIdentifier(scope));
            }
            if (!Strings.isNullOrEmpty(collection)) {
                builder.append(".").append(quoteIdentifier(collection));
            }
            builder.append(PathUtil.buildUnnest(pathParts, quoteIdentifier(Strings.isNullOrEmpty(collection)?bucket:collection)));
            builder.append(" AS ");
            builder.append(quoteIdentifier(alias));
        }
        // The filter text is appended as-is after the keyspace alias and a dot.
        if (!Strings.isNullOrEmpty(filter)) {
            builder.append(" WHERE ");
            builder.append(quoteIdentifier(keyspaceAlias)).append(".");
            builder.append(filter);
        }
        // The sample size comes from the RowScanDepth property, and typedetection follows
        // TypeDetectionScheme.
        builder.append(" LIMIT ").append(this.properties.getProperty("RowScanDepth"));
        this.properties.setProperty("mode", "schema,pathspecs");
        this.properties.setProperty("query", builder.toString());
        this.properties.setProperty("typedetection", this.typeDetectionEnabled?"true":"false");
        QueryOptionsApplier.apply(this.properties);
        DataRowQuery dataQuery = new DataRowQuery();
        ResultRow[] rows = context.fetchRows(dataQuery, this.properties);
        Strings.renameColumns(rows, new ColumnRenamer(keyColumn, parentColumn, ttlColumn));
        ResultRow[] columns = renameDuplicateColumns(rows);
        for (ResultRow column : columns) {
            String columnName = column.get("ColumnName");
            // Column names are matched to the key, parent and TTL names ignoring case.
            boolean isKey = !isExternal && columnName.equalsIgnoreCase(keyColumn);
            int isParentRef = !isExternal && columnName.equalsIgnoreCase(parentColumn) && this.newChildJoinsMode?1:0;
            int isTtl = columnName.equalsIgnoreCase(ttlColumn) && this.exposeTtl?1:0;
            context.setValue("TableName", this.tableName);
            context.setValue("ColumnName", truncateName(columnName, this.maxColumnNameSize));
            // Key and parent-reference columns are forced to string of size 255. The TTL column is
            // reported as long whatever type the sample inferred.
            if (!isKey && isParentRef == 0) {
                if (isTtl != 0) {
                    context.setValue("DataTypeName", "long");
                } else {
                    context.setValue("DataTypeName", column.get("DataTypeName"));
                }
            } else {
                context.setValue("ColumnSize", "255");
                context.setValue("DataTypeName", "string");
            }
            // A top-level table's key is its primary key, and so is a child's key in new
            // child-joins mode. Otherwise the child's key column is not a key but references the
            // root table's key, written as [Root].[key].
            if (isKey) {
                if (hasAlias == 0) {
                    context.setValue("IsKey", Strings.booleanToString(isKey));
                } else if (this.newChildJoinsMode) {
                    context.setValue("IsKey", "true");
                } else {
                    context.setValue("IsKey", "false");
                    context.setValue("References", "[" + keyspace.getRootTable(this.tableName) + "].[" + keyColumn + "]");
                }
            } else {
                context.setValue("IsKey", "false");
            }
            // The parent reference is read-only and points at the parent table's key column.
            if (isParentRef != 0) {
                context.setValue("other:IsParentRef", "true");
                context.setValue("References", "[" + keyspace.getParentTable(this.tableName) + "].[" + keyColumn + "]");
                context.setValue("IsReadOnly", "true");
            }
            // The TTL column is read-only only on child tables; on top-level tables it stays
            // writable.
            if (isTtl != 0) {
                context.setValue("other:IsTTL", "true");
                if (hasAlias != 0) {
                    context.setValue("IsReadOnly", "true");
                }
            }
            context.setValue("other:IsKey", Strings.booleanToString(isKey));
            context.setValue("other:Field", column.get("other:Field"));
            context.setValue("other:PathSpec", column.get("other:PathSpec"));
            if (!isKey) {
                context.setValue("other:Field", column.get("other:Field"));
            }
            addCatalogAttributes();
            context.commitRow();
        }
        // When the sample yields no columns, fallback rows are emitted. These are the key column
        // (non-external only), the parent reference (child in new child-joins mode), and the TTL
        // column (non-external with ExposeTTL). Their names are lowercased.
        if (columns.length == 0) {
            int emitted = 0;
            if (!isExternal) {
                context.setValue("TableName", this.tableName);
                context.setValue("ColumnName", keyColumn.toLowerCase());
                context.setValue("DataTypeName", "string");
                if (hasAlias == 0) {
                    context.setValue("IsKey", "true");
                } else if (this.newChildJoinsMode) {
                    context.setValue("IsKey", "true");
                } else {
                    context.setValue("IsKey", "false");
                    context.setValue("References", "[" + keyspace.getRootTable(this.tableName) + "].[" + documentIdField(this.periodsSeparator) + "]");
                }
                context.setValue("other:IsKey", "true");
                context.setValue("other:Field", documentIdField(this.periodsSeparator));
                context.setValue("other:PathSpec", "");
                addCatalogAttributes();
                context.commitRow();
                emitted = 1;
            }
            if (this.newChildJoinsMode && hasAlias != 0) {
                context.setValue("TableName", this.tableName);
                context.setValue("ColumnName", parentColumn.toLowerCase());
                context.setValue("DataTypeName", "string");
                context.setValue("other:IsParentRef", "true");
                context.setValue("IsReadOnly", "true");
                context.setValue("References", "[" + keyspace.getParentTable(this.tableName) + "].[" + documentIdField(this.periodsSeparator) + "]");
                context.setValue("other:Field", parentColumn);
                context.setValue("other:PathSpec", "");
                addCatalogAttributes();
                context.commitRow();
                emitted = 1;
            }
            if (!isExternal && this.exposeTtl) {
                context.setValue("TableName", this.tableName);
                context.setValue("ColumnName", ttlColumn.toLowerCase());
                context.setValue("DataTypeName", "long");
                context.setValue("other:IsTTL", "true");
                if (hasAlias != 0) {
                    context.setValue("IsReadOnly", "true");
                }
                context.setValue("other:Field", documentExpirationField(this.periodsSeparator));
                context.setValue("other:PathSpec", "");
                addCatalogAttributes();
                context.commitRow();
                emitted = 1;
            }
            // If none of the fallback rows applied, for example an external top-level table, a
            // read-only "dummy" string column is emitted so the table still has at least one
            // column.
            if (emitted == 0) {
                context.setValue("TableName", this.tableName);
                context.setValue("ColumnName", "dummy");
                context.setValue("DataTypeName", "string");
                context.setValue("IsReadOnly", "true");
                context.setValue("other:Field", "dummy");
                context.setValue("other:PathSpec", "");
                addCatalogAttributes();
                context.commitRow();
            }
        }
    }

    /**
     * Reads a view's columns from the analytics Metadata datasets, matched on the view's data type
     * name and on the dataverse name built by joinPath from the bucket, or from the bucket and
     * scope. Each returned row is one field, joined with its primary-key entry and its foreign-key
     * entries. A field with several foreign keys comes back once per key, so the rows are merged
     * by column name. Every view column is read-only, and its nullability is IsMissable OR
     * IsNullable.
     */
    private void emitViewColumns(TableMetadata tableMeta, KeyspaceInfo keyspace) throws SchemaException {
        String bucket = keyspace.getBucket(this.tableName);
        String scope = keyspace.getScope(this.tableName);
        String viewDataType = tableMeta.getAttribute("other:ViewDataType");
        String[] dataverseParts = keyspace.getDataverse();
    String[] nameParts;
		if (Strings.isNullOrEmpty(scope)) {
      nameParts = new String[] {
        bucket
      };
    } else {
      nameParts = new String[] {
        bucket,scope
      };
    }
    String joinedPath = joinPath(nameParts);
    String sql = Strings.format("SELECT Field.FieldName AS Column, Field.FieldType AS `Type`, (Field.IsMissable OR Field.IsNullable) AS Nullable, ds_pk.PK AS PK, ds_fk.FK AS FK, ds_fk.FKDataverse, ds_fk.FKDataset, ds_fk.FKId\nFROM Metadata.Datatype dt\nUNNEST dt.Derived.Record.Fields AS Field\nLEFT JOIN (\n    SELECT PKList[0] AS PK\n    FROM Metadata.`Dataset` ds\n    UNNEST ds.ViewDetails.PrimaryKey AS PKList\n    WHERE ds.DatatypeName = {0}\n    AND ds.DataverseName = {1}\n) AS ds_pk\nON Field.FieldName = ds_pk.PK\nLEFT JOIN (\n    SELECT FKList[0] AS FK, FKInfo.RefDataverseName AS FKDataverse, FKInfo.RefDatasetName AS FKDataset, ENCODE_JSON(FKInfo) AS FKId\n    FROM Metadata.`Dataset` ds\n    UNNEST ds.ViewDetails.ForeignKeys AS FKInfo\n    UNNEST FKInfo.ForeignKey AS FKList\n    WHERE ds.DatatypeName = {0}\n    AND ds.DataverseName = {1}\n) AS ds_fk\nON Field.FieldName = ds_fk.FK\nWHERE dt.DatatypeName = {0}\nAND dt.DataverseName = {1}", new String[] {
      Strings.quoteLiteral(viewDataType,true), Strings.quoteLiteral(joinedPath,true)
    });
    this.properties.setProperty("mode", "data");
    this.properties.setProperty("query", sql);
    QueryOptionsApplier.apply(this.properties);
    DataRowQuery dataQuery = new DataRowQuery();
    HashMap map = new HashMap();
    ArrayList list = new ArrayList();
    for (ResultRow row : context.fetchRows(dataQuery, this.properties)) {
      String column = row.get("Column");
      String type = row.get("Type");
      String nullable = row.get("Nullable");
      String pk = row.get("PK");
      String fk = row.get("FK");
      String fkId = row.get("FKId");
      String fkDataverse = row.get("FKDataverse");
      String fkDataset = row.get("FKDataset");
      ResultRow columnRow;
      // The first row for a column creates its output row. Later rows for the same column only add
      // references to it.
      if (!map.containsKey(column)) {
        columnRow = context.newRow();
        columnRow.set("TableName", this.tableName);
        columnRow.set("ColumnName", column);
        columnRow.set("IsReadOnly", "true");
        columnRow.set("IsNullable", nullable);
        columnRow.set("DataTypeName", type);
        columnRow.set("other:Field", column);
        columnRow.set("other:PathSpec", "");
        // A field in the view's primary key becomes a key column. If it is a string it also gets
        // size 255.
        if (!Strings.isNullOrEmpty(pk)) {
          columnRow.set("IsKey", "true");
          columnRow.set("other:IsViewKey", "true");
          if (type.equals("string"))
            columnRow.set("ColumnSize", "255"); 
        } 
        list.add(columnRow);
        map.put(column, columnRow);
      } else {
        columnRow = (ResultRow)map.get(column);
      } 
      if (!Strings.isNullOrEmpty(fk)) {
        String existingRefs = columnRow.get("References");
        StringBuilder builder = new StringBuilder();
        String[] fkParts = splitOnSlash(fkDataverse);
        int matches;
        // With no configured dataverse every foreign key is kept. Otherwise the target's dataverse
        // must have the same number of parts, and its first two parts must match. For example,
        // configured {b,s} matches fkParts {b,s} but not {b}, which differs in length.
        if (dataverseParts == null) {
          matches = 1;
        } else {
          matches = ((fkParts.length == dataverseParts.length && (fkParts.length < 1 || fkParts[0].equals(dataverseParts[0])) ? 1 : 0) != 0 && (fkParts.length < 2 || fkParts[1].equals(dataverseParts[1])) ? 1 : 0);
        } 
        if (matches != 0) {
          // References build up as a comma-separated list across the rows of one column.
          if (!Strings.isNullOrEmpty(existingRefs))
            builder.append(existingRefs).append(","); 
          String refTarget;
          // Without a configured dataverse, the target is qualified by its dataverse parts joined
          // with the dataverse separator. With one, the bare dataset name is used.
          if (dataverseParts == null) {
            refTarget = Strings.join(this.dataverseSeparator, fkParts) + this.dataverseSeparator + fkDataset;
          } else {
            refTarget = fkDataset;
          } 
          // The MD5 hex of the encoded foreign-key definition makes the constraint name stable for
          // one key and distinct between keys of the same table and target. Each of the three
          // parts is truncated to 40.
          String hash = Strings.toHex(Strings.digest("MD5", Strings.toUtf8Bytes(fkId)));
          String constraintName = "FK_" + truncateName(this.tableName, 40) + "_" + truncateName(refTarget, 40) + "_" + truncateName(hash, 40);
          builder.append("`").append(constraintName).append("`=`").append(refTarget).append("`.`").append(fk).append("`");
          columnRow.set("References", builder.toString());
        } 
      } 
    } 
    // The merged rows are renamed and copied into the current row one by one, so each is committed
    // in query order.
    ResultRow[] rows = (ResultRow[])list.toArray(new ResultRow[0]);
    Strings.renameColumns(rows, new ColumnRenamer(null, null, null));
    ResultRow[] columns = renameDuplicateColumns(rows);
    for (ResultRow column : columns) {
      Strings.copyRow(column, context.currentRow(), false);
      addCatalogAttributes();
      context.commitRow();
    }   
  }

    @Override
    public void execute(RequestContext requestContext) throws SchemaException {
        prepare(requestContext);
        // The catalog and schema are read from the connection for addCatalogAttributes.
        this.catalogName = ((ConnectionInfo) requestContext.getObject("connection")).getCatalog();
        this.schemaName = ((ConnectionInfo) requestContext.getObject("connection")).getSchema();
        this.tableName = requestContext.getInput("tablename");
        this.flavorSeparator = this.properties.getProperty("FlavorSeparator");
        this.childSeparator = this.properties.getProperty("ChildSeparator");
        this.periodsSeparator = this.properties.getProperty("PeriodsSeparator");
        this.dataverseSeparator = this.properties.getProperty("DataverseSeparator");
        // A null result means no dataverse is configured, which is also what setHasDataverse
        // records.
        String[] dataverseParts = parseDataverse(this.properties.getProperty("Dataverse"));
        this.typeDetectionEnabled = !Strings.equalsIgnoreCase(this.properties.getProperty("TypeDetectionScheme"), "none");
        this.exposeTtl = Strings.toBoolean(this.properties.getProperty("ExposeTTL"), false);
        this.maxColumnNameSize = Strings.toInt(this.properties.getProperty("MaxColumnNameSize"), -1);
        this.newChildJoinsMode = Strings.toBoolean(this.properties.getProperty("NewChildJoinsMode"), false);
        // The separators and dataverse are set on the keyspace before resolve runs. The emitters
        // call its getters only after resolve.
        KeyspaceInfo keyspace = new KeyspaceInfo(analyticsService, connection.getServerInfo());
        keyspace.setFlavorSeparator(this.flavorSeparator);
        keyspace.setChildSeparator(this.childSeparator);
        keyspace.setDataverseSeparator(this.dataverseSeparator);
        keyspace.setHasDataverse(dataverseParts != null);
        keyspace.setDataverse(dataverseParts);
        keyspace.resolve(requestContext, this.tableName);
        // The metadata is for the root table, so a child table follows its root's view and
        // external attributes.
        TableMetadata tableMeta = MetadataLookup.lookup(requestContext, keyspace.getRootTable(this.tableName), true);
        if (!Strings.isNullOrEmpty(tableMeta.getAttribute("other:ViewDataType"))) {
            emitViewColumns(tableMeta, keyspace);
        } else if (usesInferN1ql()) {
            emitSchemaColumns(tableMeta, keyspace);
        } else {
            emitQueryColumns(tableMeta, keyspace);
        }
    }
}
