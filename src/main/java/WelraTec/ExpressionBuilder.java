package WelraTec;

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
 */
public class ExpressionBuilder extends N1qlVisitor {

	private static final Pattern FLAVOR = Pattern.compile("`([^`]+)` = (.+)");

	private boolean insertNullValues = true;
	private boolean updateNullValues = true;
	private RowCursor rowCursor;
	private int partitionCount = 1;
	private int partitionIndex;
	private RowSchema rowSchema;
	private ArrayList<String> fieldNames;
	private int rowCount = -1;

	public ExpressionBuilder(QueryWriter writer, Hashtable<String, TableDefinition> schemas, KeyspaceInfo keyspace) {
		super(writer, schemas, keyspace);
	}

	/**
	 * The #TEMP rows of a bulk statement; this writer takes those with index % partitionCount == partitionIndex.
	 */
	public void setRowCursor(RowCursor cursor, int partitionCount, int partitionIndex) {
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
		scope.add(target);
		switch (statement.getOperation()) {
			case UPDATE:
				append(writeUpdate(statement, target));
				break;
			case DELETE:
				append("DELETE FROM " + keyspacePath(target) + " AS " + quote(exposedName(target)) + where(statement) + returning(target));
				break;
			default:
				append(writeInsert(statement, target));
		}
		scope.clear();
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
		if (statement.getSource() != null) {
			throw new SchemaException("Couchbase", statement.getOperation() + " takes its rows from VALUES or from a #TEMP table");
		}
		List<String> columns = new ArrayList<String>();
		for (Object item : statement.getColumns()) columns.add(((Assignment) item).getColumnName());
		TableDefinition def = definition(target);
		for (int i = 0; statement.getColumns().isEmpty() && def != null && i < def.getColumnCount(); i++) columns.add(def.getColumnName(i));
		Matcher flavor = FLAVOR.matcher(Strings.defaultIfNull(keyspace.getFilter(target.getName()), ""));
		List<String[]> rows = new ArrayList<String[]>();
		boolean withOptions = false;
		for (Expression[] values : statement.getRows()) {
			if (values.length != columns.size()) {
				throw new SchemaException("Couchbase", "The row has " + values.length + " values for " + columns.size() + " columns");
			}
			String[] row = new String[3];
			Map<String, Object> document = new LinkedHashMap<String, Object>();
			for (int i = 0; i < values.length; i++) {
				ColumnDef column = columnDef(target, columns.get(i));
				String value = translate(values[i]);
				if (isKey(column)) row[0] = value;
				else if (isTtl(column)) row[2] = value.equals("NULL") ? "0" : value;
				else if (insertNullValues || !value.equals("NULL")) put(document, fieldNames(column), value);
			}
			if (row[0] == null || row[0].equals("NULL")) {
				throw new SchemaException("Couchbase", "INSERT needs a value for " + CouchbaseTableSupport.documentIdField(periodsSeparator));
			}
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
