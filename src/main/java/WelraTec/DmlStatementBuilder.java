/*
 * Builds one Couchbase N1QL UPDATE statement that carries out an INSERT, UPDATE or DELETE on a
 * child table whose rows live in an array nested inside each document. A caller picks the
 * operation with one prepare method and may set flags, then calls buildStatement. buildStatement
 * resolves the target keys, writes the UPDATE ... AS table head with an optional USE KEYS list,
 * and hands the SET part to the matching insert, update or delete appender. Those appenders share
 * the keyParams and valueParams maps: buildForClauses and the placeholder helpers register a key
 * and value variable per array path, and buildDocumentId, getColumnParam and the appenders look
 * them up later.
 */
package WelraTec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Holds mutable per-statement state: the placeholder maps, childKeys and the counters are never
 * reset, so each instance builds a single statement.
 */
class DmlStatementBuilder {

   /**
    * Turns expressions, conditions and rows into statement text; every value and predicate in the
    * SET part passes through it.
    */
   private ExpressionBuilder translator;
   /**
    * Table definitions keyed by lower-cased table name, as resolveInsertKey and appendUpdateClause
    * look them up.
    */
   private Hashtable<String, TableDefinition> tables;
   /**
    * Supplies the bucket, scope, collection, key format, WHERE clause, path separator and array
    * paths for a table name.
    */
   private KeyspaceInfo keyspaceInfo;
   private String tableName;
   /**
    * Alternating separator and name entries for the table's document path, filled by
    * buildStatement; a separator of "a" marks a step through an array.
    */
   private String[] pathParts;
   /**
    * Maps an array path to its key variable; each placeholder's number is the map size when it was
    * created.
    */
   private HashMap<String, String> keyParams;
   /**
    * Maps an array path to its value variable; the empty path holds the quoted table name seeded
    * by buildStatement, which valuePlaceholder's numbering accounts for.
    */
   private HashMap<String, String> valueParams;
   private DmlOperation operation;
   /**
    * Selects whether the insert key comes from the parent reference column instead of the key
    * column, and whether keys are split by the table's key format.
    */
   private boolean child;
   /**
    * When set, the SET part re-assigns each document's expiration to itself, and several INSERT
    * paths reject a supplied TTL column.
    */
   private boolean expiration;
   /**
    * When set, null literals are converted and written like other values instead of being dropped
    * from objects or turned into a null array element.
    */
   private boolean skipNulls;
   /**
    * Joins field path segments and forms the document id field name; defaults to a dot.
    */
   private String separator;
   /**
    * Target document keys or a condition; rebuilt by buildStatement for INSERT and bulk DELETE,
    * otherwise taken from the prepare call.
    */
   private KeySelector keys;
   private ColumnDef[] columns;
   /**
    * Literal rows of an INSERT; only the first row's key value is inspected when resolving the
    * key.
    */
   private ArgumentList<Expression[]> rows;
   private ArgumentList<Assignment> assignments;
   private Predicate updateCondition;
   private Predicate deleteCondition;
   /**
    * Document ids read from the cursor for a bulk DELETE; non-null switches appendDeleteClause to
    * a document-id IN list filter.
    */
   private ArrayList<String> bulkKeys;
   /**
    * Row source for cursor inserts and bulk deletes; null selects the literal-row paths in
    * resolveInsertKey and appendInsertClause.
    */
   private TableCursor cursor;
   private RowSchema rowSchema;
   /**
    * Cursor rows are spread over partitionCount statements; this one keeps rows whose index modulo
    * partitionCount equals partitionIndex.
    */
   private int partitionCount;
   private int partitionIndex;
   /**
    * Parent key of a cursor insert, or child keys of a bulk delete, gathered while building.
    */
   private ArrayList<String> childKeys;
   /**
    * Rows written or keys collected; stays -1 for operations that do not count.
    */
   private int childCount;

   /**
    * Starts with a dot separator and a child count of -1; the operation and its inputs are set
    * later by one prepare method.
    */
   DmlStatementBuilder(ExpressionBuilder translator, String tableName,
         Hashtable<String, TableDefinition> tables, KeyspaceInfo keyspaceInfo) {
      this.translator = translator;
      this.tableName = tableName;
      this.tables = tables;
      this.keyspaceInfo = keyspaceInfo;
      this.separator = ".";
      this.keyParams = new HashMap<String, String>();
      this.valueParams = new HashMap<String, String>();
      this.childCount = -1;
      this.childKeys = new ArrayList<String>();
   }

   public void setChild(boolean v) {
      this.child = v;
   }

   public void setSeparator(String sep) {
      this.separator = sep;
   }

   public void setExpiration(boolean v) {
      this.expiration = v;
   }

   public void setSkipNulls(boolean v) {
      this.skipNulls = v;
   }

   public boolean isArrayTable() throws SchemaException {
      return this.keyspaceInfo.isArrayTable(this.tableName);
   }

   public int getChildCount() {
      return this.childCount;
   }

   public ArrayList<String> getChildKeys() {
      return this.childKeys;
   }

   /**
    * The first key variable is `$key0`; registering a path already present replaces its
    * placeholder without growing the map, so the next number repeats.
    */
   private String keyPlaceholder(String path) {
      String placeholder = "`$key" + this.keyParams.size() + "`";
      this.keyParams.put(path, placeholder);
      return placeholder;
   }

   /**
    * Must run after buildStatement seeds the empty path; before that the map is empty and the
    * index would be -1.
    */
   private String valuePlaceholder(String path) {
      // valueParams also holds the root entry under "", so subtract 1 to keep
      // the value index in step with the matching key index
      String placeholder = "`$value" + (this.valueParams.size() - 1) + "`";
      this.valueParams.put(path, placeholder);
      return placeholder;
   }

   /**
    * Builds an expression for a child row's id: the document id, then for each array step and
    * finally for the full path a '$' and the key variable registered for that path. With parts
    * {"o","orders","a","items"} it concatenates the META id, '$' with the key for "orders", and
    * '$' with the key for "orders" plus separator plus "items". Without path parts only the plain
    * META id is returned. Key variables must already be registered, since a missing entry is
    * appended as the text null.
    */
   public String buildDocumentId(String virtualPart) throws SchemaException {
      String[] parts = this.keyspaceInfo.getPathParts(virtualPart);
      if (parts == null) {
         return "META(" + CouchbaseTableSupport.quoteIdentifier(this.tableName)
               + ").id";
      }

      StringBuilder sb = new StringBuilder();
      sb.append("CONCAT(META(`").append(this.tableName).append("`).id");
      StringBuilder path = new StringBuilder();
      for (int i = 0; i < parts.length; i += 2) {
         String sep = parts[i];
         String name = parts[i + 1];
         // Array steps add the key of the path reached before this step's name is added.
         if (sep.equals("a")) {
            sb.append(", '").append('$').append("', TOSTRING(").append(
                  this.keyParams.get(path.toString())).append(")");
         }
         // The separator goes only between names, so these strings equal the ones buildForClauses
         // registers; any difference would miss the map entries.
         if (i > 0) {
            path.append(this.keyspaceInfo.getPathSeparator());
         }
         path.append(name);
      }

      // The last key belongs to the full path, registered by the write-mode FOR clause.
      sb.append(", '").append('$').append("', TOSTRING(").append(
            this.keyParams.get(path.toString())).append(")");
      sb.append(")");

      return sb.toString();
   }

   /**
    * Returns the value variable bound to the part's array path, the quoted table name for the
    * empty path, or null when nothing was registered there.
    */
   public String getColumnParam(String virtualPart) throws SchemaException {
      String path = Strings.defaultIfNull(this.keyspaceInfo.getArrayPath(virtualPart), "");
      return this.valueParams.get(path);
   }

   /**
    * Same lookup as getColumnParam.
    */
   public String findColumnParam(String virtualPart) throws SchemaException {
      String path = Strings.defaultIfNull(this.keyspaceInfo.getArrayPath(virtualPart), "");
      return this.valueParams.get(path);
   }

   /**
    * Turns the array steps of pathParts into N1QL FOR clauses, one per step, each binding a key
    * and value variable over the expression reached so far from the quoted table name. With
    * forWrite, one more clause iterates the full path, so the table's own elements get a value
    * variable. Clauses come out innermost first, each with a leading space, and callers close them
    * with END. With {"o","orders","a","items"}, root `t` and fresh maps: FOR `$key0`:`$value0` IN
    * `t`.`orders`, then FOR `$key1`:`$value1` IN `$value0`.`items`, emitted first.
    */
   private String buildForClauses(boolean forWrite) throws SchemaException {
      StringBuilder path = new StringBuilder();
      StringBuilder sb = new StringBuilder();
      ArrayList<String> clauses = new ArrayList<String>();
      // The root expression is the quoted table name seeded by buildStatement.
      sb.append(this.valueParams.get(""));

      for (int i = 0; i < this.pathParts.length; i += 2) {
         String sep = this.pathParts[i];
         String name = this.pathParts[i + 1];
         if (sep.equals("a")) {
            String p = path.toString();
            String keyParam = keyPlaceholder(p);
            String valParam = valuePlaceholder(p);
            clauses.add("FOR " + keyParam + ":" + valParam + " IN "
                  + sb.toString());
            // Restart from the element variable so later names address fields of each element
            // instead of the whole array.
            sb.setLength(0);
            sb.append(valParam);
         }
         sb.append(".`").append(name).append("`");

         if (path.length() > 0) {
            path.append(this.keyspaceInfo.getPathSeparator());
         }
         path.append(name);
      }

      // Read-mode callers iterate the last array themselves with ARRAY ... FOR, so they skip this
      // clause.
      if (forWrite) {
         String p = path.toString();
         String keyParam = keyPlaceholder(p);
         String valParam = valuePlaceholder(p);
         clauses.add("FOR " + keyParam + ":" + valParam + " IN "
               + sb.toString());
      }

      sb.setLength(0);
      for (int i = clauses.size() - 1; i >= 0; --i) {
         sb.append(" ").append(clauses.get(i));
      }

      return sb.toString();
   }

   /**
    * Keeps the document's current expiration when the SET rewrites it; the leading comma joins it
    * to the previous assignment.
    */
   private String expirationClause() {
      if (this.expiration) {
         return ", META().expiration = META().expiration";
      } else {
         return "";
      }
   }

   /**
    * Leaves cursor null, so key resolution and values come from the literal rows.
    */
   public void prepareInsertRows(ColumnDef[] columns,
         ArgumentList<Expression[]> rows) {
      this.operation = DmlOperation.INSERT;
      this.columns = columns;
      this.rows = rows;
   }

   /**
    * The cursor is read from the row it is positioned on, and partitionCount must be positive.
    */
   public void prepareInsertCursor(RowSchema schema, TableCursor cursor,
         int partitionCount, int partitionIndex) {
      this.operation = DmlOperation.INSERT;
      this.cursor = cursor;
      this.rowSchema = schema;
      this.partitionCount = partitionCount;
      this.partitionIndex = partitionIndex;
   }

   /**
    * keys must be supplied here, because buildStatement reads keys.byKeys without deriving keys
    * for UPDATE.
    */
   public void prepareUpdate(ArgumentList<Assignment> assignments,
         Predicate condition, KeySelector keys) {
      this.operation = DmlOperation.UPDATE;
      this.assignments = assignments;
      this.updateCondition = condition;
      this.keys = keys;
   }

   /**
    * keys must be supplied here unless a bulk delete was prepared, since only a cursor makes
    * buildStatement collect keys.
    */
   public void prepareDelete(Predicate condition, KeySelector keys) {
      this.operation = DmlOperation.DELETE;
      this.deleteCondition = condition;
      this.keys = keys;
   }

   /**
    * buildStatement collects the document ids from this cursor and the delete filters array
    * elements on those ids.
    */
   public void prepareBulkDelete(RowSchema schema, TableCursor cursor) {
      this.operation = DmlOperation.DELETE;
      this.cursor = cursor;
      this.rowSchema = schema;
   }

   /**
    * Finds the document or parent key of an INSERT and stores a key selector in keys. With a
    * cursor it takes the first schema column that is the key column, or the parent reference in
    * child mode, from the current row. With literal rows it checks the first row, where the last
    * matching column wins. A constant becomes a single-key selector; a non-constant expression
    * becomes an equality condition on that column.
    */
   private void resolveInsertKey() throws SchemaException {
      String parentColumn = null;
      Expression parentExpr = null;
      String key = null;
      // Starts true, so a table without a matching column reaches the constant branch with a null
      // key.
      boolean haveKey = true;

      if (this.cursor != null) {
         for (int i = 0; i < this.rowSchema.fields.length; ++i) {
            ColumnDef c = this.rowSchema.columns[i];
            String val = null;
            // A column without a value leaves val null.
            if (this.cursor.hasValue(this.rowSchema.positions[i])) {
               val = this.cursor.getString(this.rowSchema.positions[i]);
            }

            if (this.child && CouchbaseTableSupport.isParentRefColumn(c) ||
                  !this.child && CouchbaseTableSupport.isKeyColumn(c)) {
               parentColumn = c.getName();
               key = val;
               break;
            }
         }
      } else {
         TableDefinition t = this.tables.get(this.tableName.toLowerCase());
         // Only the first row is examined; the row builders later reject rows whose key differs.
         Expression[] row = this.rows.get(0);
         for (int i = 0; i < this.columns.length; ++i) {
            String cName = this.columns[i].getName();
            if (t.hasColumn(cName)) {
               ColumnDef c = t.getColumn(cName);
               if (this.child && CouchbaseTableSupport.isParentRefColumn(c) ||
                     !this.child && CouchbaseTableSupport.isKeyColumn(c)) {
                  parentColumn = cName;
                  parentExpr = row[i];
                  ExpressionValue val = row[i].getConstantValue();
                  haveKey = val != null;
                  if (haveKey) {
                     key = val.asString(null);
                  }
               }
            }
         }
      }

      if (haveKey) {
         if (ExpressionBuilder.isEmptyLiteral(key)) {
            if (this.child) {
               throw new SchemaException("Couchbase",
                     "INSERT row must provide a non-empty value for Document.Parent");
            } else {
               throw new SchemaException("Couchbase",
                     "INSERT row must provide a non-empty value for Document.Id");
            }
         }

         // Child keys carry the table's key format so they can be split back into parts.
         if (this.child) {
            this.keys = KeySelector.withParentKeyFormat(
                  this.keyspaceInfo.getKeyFormat(this.tableName));
         } else {
            this.keys = KeySelector.create(0);
         }

         this.keys.addKey(key);
      } else {
         // Non-constant key: select documents by comparing the column with the expression.
         Predicate p = new ComparisonPredicate(new ColumnRef(parentColumn),
               CompareOp.EQUAL, parentExpr);
         this.keys = KeySelector.fromCondition(p);
      }
   }

   /**
    * Reads the key column of each cursor row from the current one onward into childKeys, bulkKeys
    * and the selector, counting them in childCount. The schema must hold exactly one column and it
    * must be the key column, otherwise the delete is refused. Empty or valueless keys are skipped,
    * so childCount can be below the row count.
    */
   private void collectBulkDeleteKeys() throws SchemaException {
      if (this.rowSchema.columns.length != 1 ||
            !CouchbaseTableSupport.isKeyColumn(this.rowSchema.columns[0])) {
         throw new SchemaException("Couchbase",
               "Bulk child DELETE can only use the primary key");
      }

      int keyPos = this.rowSchema.positions[0];
      this.keys = KeySelector.withKeyFormat(this.keyspaceInfo.getKeyFormat(this.tableName));
      this.bulkKeys = new ArrayList<String>();

      this.childCount = 0;
      // The do-while reads the current row first, so the cursor must already sit on a row.
      do {
         String key = this.cursor.getString(keyPos);
         if (!Strings.isNullOrEmpty(key) && this.cursor.hasValue(keyPos)) {
            this.childKeys.add(key);
            ++this.childCount;
            this.bulkKeys.add(key);
            this.keys.addKey(key);
         }
      } while (this.cursor.next());
   }

   /**
    * Turns one literal row into the element appended to the array and checks its key against the
    * statement's key. For an array table the element is the translated value column alone and may
    * be null; otherwise it is a compact JSON object of the non-key columns placed at their field
    * paths, or {} when nothing was written.
    */
   private String buildInsertRowValue(ColumnDef[] cols, Expression[] aExprs,
         String expectedKey) throws Exception {
      String key = null;
      String value = null;

      TranslatedRow tRow = this.translator.translateRow(cols, aExprs, null);

      // In an array table only the column named value, compared case-insensitively, supplies the
      // element.
      if (isArrayTable()) {
         for (int i = 0; i < cols.length; ++i) {
            String name = cols[i].getName();
            ColumnDef c = cols[i];
            // A row with fewer expressions than columns is rejected.
            if (aExprs.length <= i) {
               throw new SchemaException("Couchbase",
                     "Value for column [" + name + "] not provided in row");
            }

            String val = tRow.values[i];
            if (CouchbaseTableSupport.isKeyColumn(c)) {
               if (this.child) {
                  throw new SchemaException("Couchbase",
                        "Cannot provide Document.Id value when inserting into child table");
               }
               // Empty literals leave key unset, which ends in the missing-key error below.
               if (!ExpressionBuilder.isEmptyLiteral(val)) {
                  key = Strings.unquote(val, true);
               }
            } else if (CouchbaseTableSupport.isParentRefColumn(c) && this.child) {
               if (!ExpressionBuilder.isEmptyLiteral(val)) {
                  key = Strings.unquote(val, true);
               }
            } else if (this.expiration && CouchbaseTableSupport.isTtlColumn(c)) {
               throw new SchemaException("Couchbase",
                     "Cannot provide TTL value when inserting into child table");
            } else if (Strings.equalsIgnoreCase(cols[i].getName(), "value")) {
               // With skipNulls a null literal is still converted; otherwise the element is null
               // and the literal-row caller leaves it out.
               if (this.skipNulls || !ExpressionBuilder.isNullLiteral(val)) {
                  value = ExpressionBuilder.toJsonValue(val);
               } else {
                  value = null;
               }
            }
         }
      } else {
         boolean allNull = true;

         JsonObjectBuilder json = new JsonObjectBuilder();
         json.setPrettyPrint(false);
         for (int i = 0; i < cols.length; ++i) {
            String name = cols[i].getName();
            ColumnDef c = cols[i];
            if (aExprs.length <= i) {
               throw new SchemaException("Couchbase",
                     "Value for column [" + name + "] not provided in row");
            }

            String val = tRow.values[i];
            if (CouchbaseTableSupport.isKeyColumn(c)) {
               if (this.child) {
                  throw new SchemaException("Couchbase",
                        "Cannot provide Document.Id value when inserting into child table");
               }
               if (!ExpressionBuilder.isEmptyLiteral(val)) {
                  key = Strings.unquote(val, true);
               }
            } else if (CouchbaseTableSupport.isParentRefColumn(c) && this.child) {
               if (!ExpressionBuilder.isEmptyLiteral(val)) {
                  key = Strings.unquote(val, true);
               }
            } else if (this.expiration && CouchbaseTableSupport.isTtlColumn(c)) {
               throw new SchemaException("Couchbase",
                     "Cannot provide TTL value when inserting into child table");
            } else if (this.skipNulls || !ExpressionBuilder.isNullLiteral(val)) {
               allNull = false;

               String virtualName = CouchbaseTableSupport.getColumnField(c);
               // Translation may rename the field; the mapped name wins.
               if (tRow.nameMap != null && tRow.nameMap.containsKey(virtualName)) {
                  virtualName = tRow.nameMap.get(virtualName);
               }
               // Nesting comes from the column's PathSpec property, empty when absent.
               String pathSpec = Strings.defaultIfNull(c.getProperty("other:PathSpec"), "");
               json.put(translator.buildFieldPath(virtualName,
                           pathSpec), ExpressionBuilder.toJsonValue(val), JsonFlags.DEFAULT);
            }
         }

         // An all-null row still appends an empty object.
         if (allNull) {
            value = "{}";
         } else {
            value = json.toString();
         }
      }

      // for child tables, the key must be set. we tolerate setting value as
      // NULL in the case of array tables.
      if (key == null) {
         throw new SchemaException("Couchbase",
               "INSERT row must provide a value for the primary key");
      }
      // Trimmed first, so a key of " doc1 " matches an expected "doc1"; a row for another document
      // aborts the whole statement.
      if (!key.trim().equals(expectedKey)) {
         throw new SchemaException("Couchbase",
               "Multiple-value inserts on child tables must share the same primary key");
      }

      return value;
   }

   /**
    * Cursor counterpart of buildInsertRowValue: reads the current row's values through rowSchema,
    * translates them and builds the element the same way.
    */
   private String buildCursorInsertValue(String expectedKey) throws Exception {
      String key = null;
      String value = null;

      String[] rowValues = ExpressionBuilder.readRowValues(this.rowSchema,
            this.cursor);
      TranslatedRow tRow = this.translator.translateRow(this.rowSchema.columns, null,
            rowValues);

      if (isArrayTable()) {
         for (int i = 0; i < this.rowSchema.fields.length; ++i) {
            ColumnDef c = this.rowSchema.columns[i];

            String val = tRow.values[i];
            if (CouchbaseTableSupport.isKeyColumn(c)) {
               if (this.child) {
                  throw new SchemaException("Couchbase",
                        "Cannot provide Document.Id value when inserting into child table");
               }
               if (!ExpressionBuilder.isEmptyLiteral(val)) {
                  key = Strings.unquote(val, true);
               }
            } else if (CouchbaseTableSupport.isParentRefColumn(c) && this.child) {
               if (!ExpressionBuilder.isEmptyLiteral(val)) {
                  key = Strings.unquote(val, true);
               }
            } else if (this.expiration && CouchbaseTableSupport.isTtlColumn(c)) {
               throw new SchemaException("Couchbase",
                     "Cannot provide TTL value when inserting into child table");
            } else if (Strings.equalsIgnoreCase(c.getName(), "value")) {
               if (this.skipNulls || !ExpressionBuilder.isNullLiteral(val)) {
                  value = ExpressionBuilder.toJsonValue(val);
               } else {
                  value = null;
               }
            }
         }
      } else {
         boolean allNull = true;

         JsonObjectBuilder json = new JsonObjectBuilder();
         json.setPrettyPrint(false);
         for (int i = 0; i < this.rowSchema.fields.length; ++i) {
            ColumnDef c = this.rowSchema.columns[i];

            String val = tRow.values[i];
            if (CouchbaseTableSupport.isKeyColumn(c)) {
               if (this.child) {
                  throw new SchemaException("Couchbase",
                        "Cannot provide Document.Id value when inserting into child table");
               }
               if (!ExpressionBuilder.isEmptyLiteral(val)) {
                  key = Strings.unquote(val, true);
               }
            } else if (CouchbaseTableSupport.isParentRefColumn(c) && this.child) {
               if (!ExpressionBuilder.isEmptyLiteral(val)) {
                  key = Strings.unquote(val, true);
               }
            } else if (this.skipNulls || !ExpressionBuilder.isNullLiteral(val)) {
               allNull = false;

               String virtualName = CouchbaseTableSupport.getColumnField(c);
               if (tRow.nameMap != null && tRow.nameMap.containsKey(virtualName)) {
                  virtualName = tRow.nameMap.get(virtualName);
               }
               String pathSpec = Strings.defaultIfNull(c.getProperty("other:PathSpec"), "");
               json.put(translator.buildFieldPath(virtualName,
                           pathSpec), ExpressionBuilder.toJsonValue(val), JsonFlags.DEFAULT);
            }
         }

         if (allNull) {
            value = "{}";
         } else {
            value = json.toString();
         }
      }

      // for child tables, the key must be set. we tolerate setting value as
      // NULL in the case of array tables.
      if (key == null) {
         throw new SchemaException("Couchbase",
               "INSERT row must provide a value for the primary key");
      }
      // Unlike the literal-row path, the key is compared without trimming.
      if (!key.equals(expectedKey)) {
         throw new SchemaException("Couchbase",
               "Multiple-value inserts on child tables must share the same primary key");
      }

      return value;
   }

   /**
    * Writes the SET assignment path = ARRAY_APPEND(IFMISSINGORNULL(path, []), v1, v2, ...), so a
    * missing or null array starts empty. For a child table with keys the path is addressed
    * directly from the parts of the first key; otherwise FOR clauses reach it through the parent
    * arrays. A condition from the key selector adds those clauses with a WHEN filter.
    */
   private void appendInsertClause(StringBuilder sb) throws SchemaException {
      String arrayPath = null;
      Predicate condition = null;
      String parentKey = null;

      // Only the first key is used; resolveInsertKey adds a single key in its constant branch.
      if (this.keys.byKeys) {
         parentKey = this.keys.getKeys()[0];
         if (this.child) {
            String[] keyParts = CouchbaseTableSupport.splitPath(
                  parentKey, this.keys.keyFormat);
            // A key that does not split by the table's key format cannot locate the parent array.
            if (keyParts == null) {
               throw new SchemaException("Couchbase", "Unable to parse [" + parentKey +
                     "] as the parent key for " + this.tableName);
            }

            arrayPath = PathUtil.buildKeyedPath(this.pathParts,
                  keyParts, CouchbaseTableSupport.quoteIdentifier(this.tableName), false);
         } else {
            condition = (Predicate) this.keys.condition;
         }
      }

      String conditions = null;
      // No direct path: reach the array through the FOR clauses and address it from the parent
      // array's value variable, or from the table root when there is no parent array.
      if (arrayPath == null) {
         conditions = buildForClauses(true);

         String valueKey = Strings.defaultIfNull(
               this.keyspaceInfo.getParentArrayPath(this.tableName), "");
         arrayPath = PathUtil
               .buildArrayPath(this.pathParts, this.valueParams.get(valueKey));
      }

      sb.append(arrayPath).append(" = ");
      sb.append("ARRAY_APPEND(IFMISSINGORNULL(");
      sb.append(arrayPath).append(", [])");

      try {
         // All cursor rows share one parent key, recorded once.
         if (this.cursor != null) {
            this.childKeys.add(parentKey);
            this.childCount = 0;

            int i = 0;
            // continue inside a do-while still evaluates cursor.next(), so skipped rows advance
            // the cursor. With partitionCount 3 and partitionIndex 1, rows 1, 4 and 7 are written;
            // partitionCount 0 throws ArithmeticException.
            do {
               // only rows that fall into this partition are written
               if ((i++ % this.partitionCount) != this.partitionIndex) {
                  continue;
               }

               ++this.childCount;
               String val = buildCursorInsertValue(parentKey);
               // A null element is appended as the text null.
               sb.append(", ").append(val);
            } while (this.cursor.next());
         } else {
            for (int i = 0; i < this.rows.size(); ++i) {
               Expression[] aExprs = this.rows.get(i);
               String val = buildInsertRowValue(this.columns, aExprs, parentKey);
               // Null elements from array tables are left out.
               if (val != null) {
                  sb.append(", ").append(val);
               }
            }
         }
      } catch (SchemaException se) {
         throw se;
      } catch (Exception e) {
         throw new SchemaException("Couchbase",
               "Could not build row for child INSERT: " + Strings.describe(e), e);
      }

      sb.append(")");

      // conditions is set whenever condition is, because condition is only taken when no direct
      // path exists.
      if (condition != null) {
         sb.append(conditions);

         try {
            String pred = this.translator.translateCondition(condition);
            sb.append(" WHEN ").append(pred);
         } catch (SchemaException se) {
            throw se;
         } catch (Exception e) {
            throw new SchemaException("Couchbase",
                  "Could not build condition for child INSERT: " +
                        Strings.describe(e), e);
         }

         sb.append(" END");
      }

      sb.append(expirationClause());
   }

   /**
    * Writes the SET part of an UPDATE. An array table rebuilds its whole array with ARRAY ... FOR,
    * replacing each element by the translated value or, with a condition, by CASE WHEN condition
    * THEN new value ELSE old element. Other tables get one assignment per column on the element
    * variable, each inside the FOR clauses with an optional WHEN filter. The keyspace WHERE clause
    * comes last.
    */
   private void appendUpdateClause(StringBuilder sb,
         String whereClause) throws SchemaException {

      if (isArrayTable()) {
         // Variables for the table's own array are registered before the parent clauses, taking
         // the lowest free numbers.
         String arrayKey = this.keyspaceInfo.getArrayPath(this.tableName);
         String keyParam = keyPlaceholder(arrayKey);
         String valParam = valuePlaceholder(arrayKey);
         String valueKey = Strings.defaultIfNull(
               this.keyspaceInfo.getParentArrayPath(this.tableName), "");
         // Read mode: the last array is iterated by the ARRAY expression below, not by a FOR
         // clause.
         String conditions = buildForClauses(false);
         String arrayPath = PathUtil.buildArrayPath(this.pathParts,
               this.valueParams.get(valueKey));

         Expression value = null;
         // No break, so the last assignment to value wins; other assignments are ignored.
         for (Assignment a : this.assignments) {
            if (Strings.equalsIgnoreCase(a.getColumnName(), "value")) {
               value = a.getExpression();
            }
         }
         if (value == null) {
            throw new SchemaException("Couchbase",
                  "UPDATE of array table must assign the value column");
         }

         String transValue;
         try {
            transValue = this.translator.translateExpression(value);
         } catch (SchemaException se) {
            throw se;
         } catch (Exception e) {
            throw new SchemaException("Couchbase",
                  "Could not build assignment for child array UPDATE: " +
                        Strings.describe(e), e);
         }

         sb.append(arrayPath).append(" = ");
         if (this.updateCondition == null) {
            sb.append("ARRAY ");
            sb.append(transValue);
         } else {
            try {
               String pred = this.translator.translateCondition(this.updateCondition);
               sb.append("ARRAY CASE WHEN ").append(pred);
               sb.append(" THEN ").append(transValue);
               sb.append(" ELSE ").append(valParam).append(" END");
            } catch (SchemaException se) {
               throw se;
            } catch (Exception e) {
               throw new SchemaException("Couchbase",
                     "Could not build condition for child array UPDATE: " +
                           Strings.describe(e), e);
            }
         }
         sb.append(" FOR ").append(keyParam).append(":").append(valParam);
         sb.append(" IN ").append(arrayPath);
         sb.append(" END");

         // Parent FOR clauses exist only when the path has an array step.
         if (!Strings.isNullOrEmpty(conditions)) {
            sb.append(conditions);
            sb.append(" END");
         }
      } else {
         // Write mode: the last clause binds each element of the table's array, which the
         // assignments target.
         String conditions = buildForClauses(true);
         String arrayKey = this.keyspaceInfo.getArrayPath(this.tableName);
         // The table's array path must equal the full path buildForClauses registered, or the
         // target is null.
         String valParam = this.valueParams.get(arrayKey);

         TableDefinition t = this.tables.get(this.tableName.toLowerCase());

         boolean first = true;
         for (Assignment a : this.assignments) {
            if (!first) {
               sb.append(", ");
            }
            first = false;

            // Key, parent reference and TTL columns cannot be assigned.
            ColumnDef c = t.getColumn(a.getColumnName());
            if (CouchbaseTableSupport.isKeyColumn(c) ||
                  CouchbaseTableSupport.isParentRefColumn(c) ||
                  CouchbaseTableSupport.isTtlColumn(c)) {
               throw new SchemaException("Couchbase",
                     "Could not build child UPDATE: " +
                           "query writes read-only field " + c.getName());
            }

            String fName = CouchbaseTableSupport.getColumnField(c);
            String pathSpec = Strings.defaultIfNull(c.getProperty("other:PathSpec"), "");
            // The target is the element variable followed by the column's field path joined with
            // separator.
            sb.append(valParam).append(".").
                  append(PathUtil.joinFieldPath(fName, pathSpec, this.separator)).append(" = ");
            Expression value = a.getExpression();
            try {
               sb.append(this.translator.translateValue(c, value));
            } catch (SchemaException se) {
               throw se;
            } catch (Exception e) {
               throw new SchemaException("Couchbase",
                     "Could not build value for child UPDATE: " + Strings.describe(e),
                     e);
            }
            // Each assignment repeats the full FOR clauses and filter, closed by its own END.
            sb.append(conditions);

            if (this.updateCondition != null) {
               sb.append(" WHEN ");

               try {
                  String pred = this.translator.translateCondition(this.updateCondition);
                  sb.append(pred);
               } catch (SchemaException se) {
                  throw se;
               } catch (Exception e) {
                  throw new SchemaException("Couchbase",
                        "Could not build filter for child UPDATE: " +
                              Strings.describe(e), e);
               }
            }

            sb.append(" END");
         }
      }

      sb.append(expirationClause());

      if (!Strings.isNullOrEmpty(whereClause)) {
         sb.append(" WHERE ").append(whereClause);
      }
   }

   /**
    * Writes the SET part of a DELETE by rebuilding the table's array with only the elements that
    * do not match: ARRAY v FOR k:v IN path WHEN NOT IFMISSINGORNULL(pred, FALSE) END. A missing or
    * null predicate counts as FALSE, so those elements stay. Without a condition the array becomes
    * [], removing every element.
    */
   private void appendDeleteClause(StringBuilder sb,
         String whereClause) throws SchemaException {
      String arrayKey = this.keyspaceInfo.getArrayPath(this.tableName);
      String keyParam = keyPlaceholder(arrayKey);
      String valParam = valuePlaceholder(arrayKey);
      String valueKey = Strings.defaultIfNull(this.keyspaceInfo.getParentArrayPath(
            this.tableName), "");

      String conditions = buildForClauses(false);
      String arrayPath = PathUtil.buildArrayPath(this.pathParts,
            this.valueParams.get(valueKey));

      sb.append(arrayPath).append(" = ");

      Predicate condition;
      // Bulk delete: match the document id column against the collected keys.
      if (this.bulkKeys != null) {
         ArrayList<Expression> list = new ArrayList<Expression>();
         for (String key : this.bulkKeys) {
            list.add(new FieldExpression(LiteralType.STRING, key));
         }

         ListLiteral lit = new ListLiteral(list.toArray(new Expression[0]));
         condition = new ComparisonPredicate(
               new ColumnRef(CouchbaseTableSupport.documentIdField(this.separator)),
               CompareOp.IN, lit);
      } else {
         condition = this.deleteCondition;
      }

      if (condition != null) {
         try {
            String pred = this.translator.translateCondition(condition);
            sb.append("ARRAY ");
            sb.append(valParam);
            sb.append(" FOR ").append(keyParam).append(":").append(valParam);
            sb.append(" IN ").append(arrayPath);
            sb.append(" WHEN NOT IFMISSINGORNULL(").append(pred).append(", FALSE)");
            sb.append(" END");
         } catch (SchemaException se) {
            throw se;
         } catch (Exception e) {
            throw new SchemaException("Couchbase",
                  "Could not build condition for child DELETE: " +
                        Strings.describe(e), e);
         }
      } else {
         sb.append("[]");
      }

      if (!Strings.isNullOrEmpty(conditions)) {
         sb.append(conditions);
         sb.append(" END");
      }
      sb.append(expirationClause());
      if (!Strings.isNullOrEmpty(whereClause)) {
         sb.append(" WHERE ").append(whereClause);
      }
   }

   /**
    * Assembles the statement after a prepare call: seeds the root value, derives keys for INSERT
    * and bulk DELETE, then writes UPDATE bucket[.scope][.collection] AS table, an optional USE
    * KEYS list, SET, the operation's clause and a RETURNING of the document id. keys must be
    * non-null by the key check.
    */
   public String buildStatement() throws SchemaException {
      this.pathParts = this.keyspaceInfo.getPathParts(this.tableName);
      // Must precede every placeholder creation, since valuePlaceholder's numbering assumes this
      // entry.
      this.valueParams.put("", CouchbaseTableSupport.quoteIdentifier(this.tableName));

      if (this.operation == DmlOperation.INSERT) {
         resolveInsertKey();
      } else if (this.operation == DmlOperation.DELETE && this.cursor != null) {
         collectBulkDeleteKeys();
      }

      String whereClause = this.keyspaceInfo.getWhereClause(this.tableName);

      StringBuilder sb = new StringBuilder();
      // USE KEYS lists distinct keys, sorted; for child keys only the first split part is kept, so
      // keys sharing it yield one entry.
      if (this.keys.byKeys) {
         String[] keys = this.keys.getKeys();
         HashMap<String, String> uniqueKeys = new HashMap<String, String>();
         if (keys.length > 0) {
            boolean valid = true;
            if (this.child) {
               for (int i = 0; i < keys.length; ++i) {
                  String[] keyParts = CouchbaseTableSupport.splitPath(
                        keys[i], this.keys.keyFormat);
                  // One unsplittable key drops the whole list, leaving the statement without a key
                  // restriction.
                  if (keyParts == null) {
                     valid = false;
                     break;
                  }
                  uniqueKeys.put(keyParts[0], keyParts[0]);
               }
            } else {
               for (String key : keys) {
                  uniqueKeys.put(key, key);
               }
            }

            if (valid) {
               sb.append("[");
               keys = Strings.sortedKeys(uniqueKeys, true);
               for (int i = 0; i < keys.length; ++i) {
                  if (i > 0) {
                     sb.append(", ");
                  }
                  sb.append(Strings.quote(keys[i], true));
               }
               sb.append("]");
            }
         }
      }

      StringBuilder query = new StringBuilder();
      String col = this.keyspaceInfo.getCollection(this.tableName);
      String scope = this.keyspaceInfo.getScope(this.tableName);
      String bkt = this.keyspaceInfo.getBucket(this.tableName);
      query.append("UPDATE `").append(bkt).append("`");
      if (!Strings.isNullOrEmpty(scope)) {
         query.append(".`").append(scope).append("`");
      }
      if (!Strings.isNullOrEmpty(col)) {
         query.append(".`").append(col).append("`");
      }
      query.append(" AS `").append(this.tableName).append("`");

      // An empty key list or a condition-based selector also leaves USE KEYS out.
      if (sb.length() != 0) {
         query.append(" USE KEYS ").append(sb.toString());
      }

      query.append(" SET ");

      switch (this.operation) {
         case INSERT:
            appendInsertClause(query);
            break;

         case UPDATE:
            appendUpdateClause(query, whereClause);
            break;

         case DELETE:
            appendDeleteClause(query, whereClause);
            break;

         default:
            break;
      }

      // Returns each updated document's id under the document id field name built with separator.
      query.append(" RETURNING META().id AS ");
      query.append(CouchbaseTableSupport.quoteIdentifier(CouchbaseTableSupport.documentIdField(this.separator)));

      return query.toString();
   }
}
