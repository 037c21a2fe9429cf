package WelraTec;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes INSERT, UPSERT, UPDATE and DELETE on a table as N1QL, each returning the ids of the
 * documents it changed as Document.Id; SELECT and UNION are written as by {@link N1qlVisitor}.
 * A statement on a child table is written by a {@link DmlStatementBuilder}, which calls back the
 * translate methods: while it writes, a column of the child table is a path of its array item variable.
 */
public class ExpressionBuilder extends N1qlVisitor {

	private static final Pattern FLAVOR = Pattern.compile("`([^`]+)` = (.+)");

	private boolean insertNullValues = true;
	private boolean updateNullValues = true;
	private TableCursor rowCursor;
	private int partitionCount = 1;
	private int partitionIndex;
	private RowSchema rowSchema;
	private ArrayList<String> fieldNames;
	private int rowCount = -1;
	private DmlStatementBuilder child;

	public ExpressionBuilder(QueryWriter writer, Hashtable<String, TableDefinition> schemas, KeyspaceInfo keyspace) {
		super(writer, schemas, keyspace);
	}

	/**
	 * The #TEMP rows of a bulk statement; this writer takes those with index % partitionCount == partitionIndex.
	 */
	public void setRowCursor(TableCursor cursor, int partitionCount, int partitionIndex) {
		this.rowCursor = cursor;
		this.partitionCount = partitionCount;
		this.partitionIndex = partitionIndex;
	}

	public void setRowSchema(RowSchema schema) {
		this.rowSchema = schema;
	}

	/**
	 * False: an INSERT leaves out the fields given NULL.
	 */
	public void setInsertNullValues(boolean value) {
		insertNullValues = value;
	}

	/**
	 * False: an UPDATE removes (UNSET) the fields set to NULL.
	 */
	public void setUpdateNullValues(boolean value) {
		updateNullValues = value;
	}

	/**
	 * The keys a bulk statement wrote, in order; null for other statements.
	 */
	public ArrayList<String> getFieldNames() {
		return fieldNames;
	}

	/**
	 * The row count of a bulk statement; -1 for other statements.
	 */
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public void visit(TableSource source) throws Exception {
		if (!(source instanceof SelectQuery) || ((SelectQuery) source).getOperation() == DmlOperation.SELECT) {
			super.visit(source);
			return;
		}
		SelectQuery statement = (SelectQuery) source;
		TableRef target = statement.getTable();
		boolean bulk = statement.getSource() != null;
		if (bulk && (rowCursor == null || rowCursor.getCount() == 0)) {
			throw new SchemaException("Couchbase", statement.getOperation() + " takes its rows from VALUES or from a #TEMP table with rows");
		}
		if (bulk && statement.getOperation() == DmlOperation.UPDATE) {
			throw new SchemaException("Couchbase", "UPDATE cannot take its rows from a #TEMP table");
		}
		scope.add(target);
		if (keyspace.getPathParts(target.getName()) != null) {
			append(writeChild(statement, target, bulk));
		} else if (statement.getOperation() == DmlOperation.UPDATE) {
			append(writeUpdate(statement, target));
		} else if (statement.getOperation() == DmlOperation.DELETE) {
			append("DELETE FROM " + keyspacePath(target) + " AS " + quote(exposedName(target)) + (bulk ? bulkKeys() : where(statement)) + returning(target));
		} else {
			append(writeInsert(statement, target));
		}
		scope.clear();
	}

	/**
	 * USE KEYS with the Document.Id values of the #TEMP rows of a bulk DELETE.
	 */
	private String bulkKeys() throws SchemaException {
		if (rowSchema.columns.length != 1 || !isKey(rowSchema.columns[0])) {
			throw new SchemaException("Couchbase", "Bulk DELETE can only use the primary key");
		}
		fieldNames = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		do {
			String key = rowCursor.getString(rowSchema.positions[0]);
			if (!Strings.isNullOrEmpty(key)) {
				fieldNames.add(key);
				keys.add(Strings.quote(key));
			}
		} while (rowCursor.next());
		rowCount = fieldNames.size();
		return " USE KEYS [" + String.join(", ", keys) + "]";
	}

	/**
	 * A statement on a child table, written by a DmlStatementBuilder; for a bulk one the keys and row count
	 * of its results are kept.
	 */
	@SuppressWarnings("unchecked")
	private String writeChild(SelectQuery statement, TableRef target, boolean bulk) throws Exception {
		String name = target.getName();
		child = new DmlStatementBuilder(this, name, schemas, keyspace);
		child.setChild(newChildJoinsMode);
		child.setSeparator(periodsSeparator);
		child.setExpiration(exposeTTL);
		child.setSkipNulls(insertNullValues);
		Predicate where = (Predicate) statement.getWhere();
		try {
			if (statement.getOperation() == DmlOperation.UPDATE) {
				child.prepareUpdate(statement.getColumns(), where, keys(target, where));
			} else if (statement.getOperation() == DmlOperation.DELETE && bulk) {
				child.prepareBulkDelete(rowSchema, rowCursor);
			} else if (statement.getOperation() == DmlOperation.DELETE) {
				child.prepareDelete(where, keys(target, where));
			} else if (bulk) {
				child.prepareInsertCursor(rowSchema, rowCursor, partitionCount, partitionIndex);
			} else {
				List<String> columns = columnNames(statement, target);
				ColumnDef[] defs = new ColumnDef[columns.size()];
				for (int i = 0; i < defs.length; i++) defs[i] = columnDef(target, columns.get(i));
				child.prepareInsertRows(defs, statement.getRows());
			}
			String text = child.buildStatement();
			if (bulk) {
				fieldNames = child.getChildKeys();
				rowCount = child.getChildCount();
			}
			return text;
		} finally {
			child = null;
		}
	}

	/**
	 * The keys a WHERE condition (or one of its AND terms) gives: Document.Id = 'k' or IN (...) the row ids,
	 * Document.Parent = 'p' the parent row ids; else none, and the condition selects the rows.
	 */
	private KeySelector keys(TableRef target, Expression where) throws Exception {
		if (where instanceof ComparisonPredicate) {
			ComparisonPredicate p = (ComparisonPredicate) where;
			if (p.getOp() == CompareOp.AND) {
				KeySelector left = keys(target, p.getLeft());
				return left.byKeys ? left : keys(target, p.getRight());
			}
			if (p.getLeft() instanceof ColumnRef && (p.getOp() == CompareOp.EQUAL || p.getOp() == CompareOp.IN)) {
				ColumnDef column = columnDef(target, ((ColumnRef) p.getLeft()).getName());
				Expression[] values = p.getRight() instanceof ListLiteral ? ((ListLiteral) p.getRight()).getItems() : new Expression[] { p.getRight() };
				boolean constant = true;
				for (Expression value : values) constant &= value != null && value.isConstant() && value.getValue().asString(null) != null;
				int format = keyspace.getKeyFormat(target.getName());
				KeySelector keys = !constant ? null : isKey(column) ? KeySelector.withKeyFormat(format)
					: CouchbaseTableSupport.isParentRefColumn(column) ? KeySelector.withParentKeyFormat(format) : null;
				if (keys != null) {
					for (Expression value : values) keys.addKey(value.getValue().asString(null));
					return keys;
				}
			}
		}
		return KeySelector.fromCondition((Predicate) where);
	}

	/**
	 * While a child-table statement is written: its Document.Id is built from the document id and the array
	 * positions (the document id in legacy child joins mode), Document.Parent is the document id, the value
	 * column of an array table is the item variable, and other columns are paths of the item variable.
	 */
	@Override
	protected String translateColumn(ColumnRef column) throws Exception {
		TableRef table = tableOf(column);
		if (child == null || table.isSubquery() || keyspace.getPathParts(table.getName()) == null) return super.translateColumn(column);
		String name = table.getName();
		ColumnDef def = columnDef(table, column.getName());
		if (isKey(def) && newChildJoinsMode) return child.buildDocumentId(name);
		if (isKey(def) || CouchbaseTableSupport.isParentRefColumn(def)) return "META(" + quote(name) + ").id";
		if (isTtl(def)) return "META(" + quote(name) + ").expiration";
		if (keyspace.isArrayTable(name) && def.getName().equalsIgnoreCase("value")) return child.getColumnParam(name);
		return child.getColumnParam(name) + "." + fieldPath(def);
	}

	public String translateCondition(Predicate condition) throws Exception {
		return translate(condition);
	}

	public String translateExpression(Expression expression) throws Exception {
		return translate(expression);
	}

	public String translateValue(ColumnDef column, Expression value) throws Exception {
		return translate(value);
	}

	/**
	 * The N1QL literals of a row of an INSERT: of its value expressions, or of the raw #TEMP values
	 * (typed by the column's DataTypeName).
	 */
	public TranslatedRow translateRow(ColumnDef[] columns, Expression[] values, String[] rawValues) throws Exception {
		String[] literals = new String[columns.length];
		for (int i = 0; i < literals.length; i++) {
			if (values != null) {
				literals[i] = i < values.length ? translate(values[i]) : null;
				continue;
			}
			String raw = rawValues[i];
			int type = ColumnOrder.toSqlType(columns[i].getValue("DataTypeName"));
			boolean number = raw != null && raw.trim().matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");
			boolean bool = raw != null && (raw.equalsIgnoreCase("true") || raw.equalsIgnoreCase("false"));
			int literalType = type == Types.BOOLEAN && bool ? LiteralType.BOOLEAN
				: number && (type == Types.INTEGER || type == Types.BIGINT || type == Types.DOUBLE || type == Types.DECIMAL) ? LiteralType.NUMBER : LiteralType.STRING;
			literals[i] = literal(new ExpressionValue(literalType, raw == null ? null : literalType == LiteralType.NUMBER ? raw.trim() : raw));
		}
		return new TranslatedRow(literals);
	}

	/**
	 * The path of a field in a JsonObjectBuilder: `a`.`b`.
	 */
	public String buildFieldPath(String virtualName, String pathSpec) {
		return PathUtil.joinFieldPath(virtualName, pathSpec, periodsSeparator);
	}

	/**
	 * The raw values of the cursor's current row, in the order of the schema's fields (null for none).
	 */
	public static String[] readRowValues(RowSchema schema, TableCursor cursor) {
		String[] values = new String[schema.fields.length];
		for (int i = 0; i < values.length; i++) values[i] = cursor.getString(schema.positions[i]);
		return values;
	}

	/**
	 * True for no value, "" and the N1QL literal ''.
	 */
	public static boolean isEmptyLiteral(String value) {
		return value == null || value.isEmpty() || value.equals("''");
	}

	public static boolean isNullLiteral(String value) {
		return value == null || value.equalsIgnoreCase("NULL");
	}

	/**
	 * The JSON text of a N1QL literal: 'it\'s' is "it's", TRUE true, NULL null; numbers and JSON stay as they are.
	 */
	public static String toJsonValue(String literal) {
		if (isNullLiteral(literal)) return "null";
		if (literal.startsWith("'")) return Strings.quote(Strings.unquote(literal, true));
		return literal.equalsIgnoreCase("true") || literal.equalsIgnoreCase("false") ? literal.toLowerCase() : literal;
	}

	private String where(SelectQuery statement) throws Exception {
		String condition = condition(statement.getWhere(), 0);
		return condition.isEmpty() ? "" : " WHERE " + condition;
	}

	private String returning(TableRef target) {
		return " RETURNING META(" + quote(exposedName(target)) + ").id AS " + quote(CouchbaseTableSupport.documentIdField(periodsSeparator));
	}

	private String writeUpdate(SelectQuery statement, TableRef target) throws Exception {
		List<String> sets = new ArrayList<String>();
		List<String> unsets = new ArrayList<String>();
		boolean expirationSet = false;
		for (Object item : statement.getColumns()) {
			Assignment assignment = (Assignment) item;
			ColumnDef column = columnDef(target, assignment.getColumnName());
			if (isKey(column)) throw new SchemaException("Couchbase", "The document id " + column.getName() + " cannot be updated");
			String path = translateColumn(new ColumnRef(target, assignment.getColumnName()));
			String value = translate(assignment.getExpression());
			expirationSet |= isTtl(column);
			if (value.equals("NULL") && !updateNullValues && !isTtl(column)) unsets.add(path);
			else sets.add(path + " = " + (value.equals("NULL") && isTtl(column) ? "0" : value));
		}
		String alias = quote(exposedName(target));
		if (exposeTTL && !expirationSet) sets.add("META(" + alias + ").expiration = META(" + alias + ").expiration");
		return "UPDATE " + keyspacePath(target) + " AS " + alias + (sets.isEmpty() ? "" : " SET " + String.join(", ", sets))
			+ (unsets.isEmpty() ? "" : " UNSET " + String.join(", ", unsets)) + where(statement) + returning(target);
	}

	/**
	 * INSERT INTO ks (KEY, VALUE[, OPTIONS]) VALUES (key, {document}[, {"expiration": n}]), ...
	 */
	private String writeInsert(SelectQuery statement, TableRef target) throws Exception {
		ColumnDef[] columns;
		List<String[]> literals = new ArrayList<String[]>();
		if (statement.getSource() != null) {
			columns = rowSchema.columns;
			fieldNames = new ArrayList<String>();
			int i = 0;
			do {
				if (i++ % partitionCount == partitionIndex) literals.add(translateRow(columns, null, readRowValues(rowSchema, rowCursor)).values);
			} while (rowCursor.next());
		} else {
			List<String> names = columnNames(statement, target);
			columns = new ColumnDef[names.size()];
			for (int i = 0; i < columns.length; i++) columns[i] = columnDef(target, names.get(i));
			for (Expression[] values : statement.getRows()) {
				if (values.length != columns.length) {
					throw new SchemaException("Couchbase", "The row has " + values.length + " values for " + columns.length + " columns");
				}
				literals.add(translateRow(columns, values, null).values);
			}
		}
		Matcher flavor = FLAVOR.matcher(Strings.defaultIfNull(keyspace.getFilter(target.getName()), ""));
		List<String[]> rows = new ArrayList<String[]>();
		boolean withOptions = false;
		for (String[] values : literals) {
			String[] row = new String[3];
			Map<String, Object> document = new LinkedHashMap<String, Object>();
			for (int i = 0; i < values.length; i++) {
				ColumnDef column = columns[i];
				String value = values[i];
				if (isKey(column)) row[0] = value;
				else if (isTtl(column)) row[2] = value.equals("NULL") ? "0" : value;
				else if (insertNullValues || !value.equals("NULL")) put(document, fieldNames(column), value);
			}
			if (row[0] == null || row[0].equals("NULL")) {
				throw new SchemaException("Couchbase", "INSERT needs a value for " + CouchbaseTableSupport.documentIdField(periodsSeparator));
			}
			if (fieldNames != null) fieldNames.add(Strings.unquote(row[0], true));
			if (flavor.matches() && !document.containsKey(flavor.group(1))) document.put(flavor.group(1), flavor.group(2));
			row[1] = render(document);
			withOptions |= row[2] != null;
			rows.add(row);
		}
		List<String> texts = new ArrayList<String>();
		for (String[] row : rows) {
			texts.add("(" + row[0] + ", " + row[1] + (withOptions ? ", {\"expiration\": " + Strings.defaultIfNull(row[2], "0") + "}" : "") + ")");
		}
		return statement.getOperation() + " INTO " + keyspacePath(target) + (withOptions ? " (KEY, VALUE, OPTIONS)" : " (KEY, VALUE)")
			+ " VALUES " + String.join(", ", texts) + " RETURNING META().id AS " + quote(CouchbaseTableSupport.documentIdField(periodsSeparator));
	}

	/**
	 * The columns of an INSERT: those it lists, else every column of the table.
	 */
	private List<String> columnNames(SelectQuery statement, TableRef target) {
		List<String> columns = new ArrayList<String>();
		for (Object item : statement.getColumns()) columns.add(((Assignment) item).getColumnName());
		TableDefinition def = definition(target);
		for (int i = 0; columns.isEmpty() && def != null && i < def.getColumnCount(); i++) columns.add(def.getColumnName(i));
		return columns;
	}

	@SuppressWarnings("unchecked")
	private static void put(Map<String, Object> document, String[] path, String value) {
		Map<String, Object> level = document;
		for (int i = 0; i < path.length - 1; i++) {
			Object next = level.get(path[i]);
			if (!(next instanceof Map)) {
				next = new LinkedHashMap<String, Object>();
				level.put(path[i], next);
			}
			level = (Map<String, Object>) next;
		}
		level.put(path[path.length - 1], value);
	}

	@SuppressWarnings("unchecked")
	private static String render(Map<String, Object> document) {
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, Object> field : document.entrySet()) {
			if (json.length() > 1) json.append(", ");
			json.append(Strings.quote(field.getKey())).append(": ");
			json.append(field.getValue() instanceof Map ? render((Map<String, Object>) field.getValue()) : field.getValue());
		}
		return json.append('}').toString();
	}
}
