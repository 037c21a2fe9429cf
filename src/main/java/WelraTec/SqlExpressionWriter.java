package WelraTec;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Writes queries and expressions as N1QL (the SQL++ of Analytics is written the same way): columns
 * become paths of the documents (their other:Field), Document.Id becomes META(t).id, functions go
 * through the {@link N1qlFunctionConverter}, and a flavored table gets its flavor filter.
 */
public abstract class SqlExpressionWriter {

	protected final QueryWriter writer;
	protected final Hashtable<String, TableDefinition> schemas;
	protected final KeyspaceInfo keyspace;
	/**
	 * Field initializers run before the constructor body, so writer, schemas and keyspace are
	 * still null when the converter is built.
	 */
	private final N1qlFunctionConverter converter = new N1qlFunctionConverter(this);
	private final ArrayList<Object> results = new ArrayList<Object>();
	/**
	 * Filled only while writing an outer query and never cleared here, so a reused writer keeps
	 * the columns of earlier statements.
	 */
	private final ArrayList<ColumnOrder> columnOrders = new ArrayList<ColumnOrder>();
	/** The tables the expressions being written may name, those of the innermost query last. */
	protected final ArrayList<TableRef> scope = new ArrayList<TableRef>();
	/** The tables written after JOIN, whose flavor filters stand in their ON clauses. */
	private final ArrayList<TableRef> joined = new ArrayList<TableRef>();
	/**
	 * Splits other:Field into nested names and builds the document id and expiration column names;
	 * set it before writing.
	 */
	protected String periodsSeparator = ".";
	protected boolean flexibleSchemas;
	protected boolean validateOnly;
	protected boolean newChildJoinsMode;
	private boolean strictBoolean;
	private boolean strictDate;
	private boolean strictNumber;
	private boolean strictString;

	public SqlExpressionWriter(QueryWriter writer, Hashtable<String, TableDefinition> schemas, KeyspaceInfo keyspace) {
		this.writer = writer;
		this.schemas = schemas;
		this.keyspace = keyspace;
	}

	/**
	 * Appends the text of the tree to the writer's statement.
	 */
	public abstract void visit(TableSource source) throws Exception;

	public void setPeriodsSeparator(String separator) {
		periodsSeparator = separator;
	}

	/**
	 * Not used here: the KeyspaceInfo the writer is given resolves child table names with this separator.
	 */
	public void setChildSeparator(String separator) {
	}

	/**
	 * Not used here: the KeyspaceInfo the writer is given resolves dataverse names with this separator.
	 */
	public void setDataverseSeparator(String separator) {
	}

	public void setStrictCompareBoolean(boolean value) {
		strictBoolean = value;
	}

	public void setStrictCompareDate(boolean value) {
		strictDate = value;
	}

	public void setStrictCompareNumber(boolean value) {
		strictNumber = value;
	}

	public void setStrictCompareString(boolean value) {
		strictString = value;
	}

	/**
	 * True: columns missing from the column listing are read as document fields of their name.
	 */
	public void setFlexibleSchemas(boolean value) {
		flexibleSchemas = value;
	}

	/**
	 * True: problems found while writing are kept in the results instead of being raised.
	 */
	public void setValidateOnly(boolean value) {
		validateOnly = value;
	}

	public void setNewChildJoinsMode(boolean value) {
		newChildJoinsMode = value;
	}

	/**
	 * The problems found while validating.
	 */
	public ArrayList<Object> getResults() {
		return results;
	}

	/**
	 * The output columns of the query written, in order.
	 */
	public ArrayList<ColumnOrder> getColumnOrders() {
		return columnOrders;
	}

	/**
	 * The result attribute holding whole documents: none, as the writer lists the fields of * one by one.
	 */
	public String getDocumentAttribute() {
		// Empty, not null.
		return "";
	}

	/**
	 * A definition for a column the listing of its table does not have: a string field of that name.
	 */
	public static ColumnDef resolveColumn(TableRef table, String columnName, String periodsSeparator) {
		ResultRow row = new ResultRow();
		row.set("TableName", table.getName());
		row.set("ColumnName", columnName);
		row.set("DataTypeName", "string");
		row.set("other:Field", columnName);
		return new ColumnDef(row);
	}

	/**
	 * The writer must be a QueryProvider, or this throws ClassCastException.
	 */
	protected void append(String text) {
		((QueryProvider) writer).getStatement().append(text);
	}

	/**
	 * Raises a problem, or keeps it in the results when only validating.
	 */
	protected void problem(String message) throws SchemaException {
		// When only validating, writing goes on after the message is kept, using whatever fallback
		// the caller made.
		if (!validateOnly) throw new SchemaException("Couchbase", message);
		results.add(message);
	}

	protected static String quote(String identifier) {
		return CouchbaseTableSupport.quoteIdentifier(identifier);
	}

	/**
	 * The name the statement knows the table by: its alias, or its name.
	 */
	protected static String exposedName(TableRef table) {
		return table.getAlias() != null ? table.getAlias() : table.getName();
	}

	protected TableDefinition definition(TableRef table) {
		// Keys of schemas must be lower case, since lookups use the lower-cased table name; a
		// subquery never has a listing.
		return table.isSubquery() ? null : schemas.get(table.getName().toLowerCase());
	}

	/**
	 * The keyspace of the table: `bucket`, `bucket`.`scope`.`collection`, or `dataverse`.`dataset`.
	 */
	protected String keyspacePath(TableRef table) throws SchemaException {
		String name = table.getName();
		// Bucket b with scope s and collection c gives `b`.`s`.`c`; each empty part is left out,
		// so with neither the result is `b`.
		StringBuilder path = new StringBuilder(quote(keyspace.getBucket(name)));
		for (String part : new String[] { keyspace.getScope(name), keyspace.getCollection(name) }) {
			if (!Strings.isNullOrEmpty(part)) path.append('.').append(quote(part));
		}
		return path.toString();
	}

	/**
	 * A SELECT or UNION; records the output columns when outer.
	 */
	protected String writeQuery(QuerySource query, boolean outer) throws Exception {
		if (query instanceof UnionQuery) {
			UnionQuery union = (UnionQuery) query;
			// The left branch inherits outer but the right never records columns, so column orders
			// come from the leftmost select.
			return writeQuery(union.getLeft(), outer) + (union.isAll() ? " UNION ALL " : " UNION ")
				+ writeQuery(union.getRight(), false);
		}
		SelectQuery q = (SelectQuery) query;
		// Tables added to the scope from this mark on belong to this query and are removed before
		// returning, so outer and sibling queries do not see them.
		int mark = scope.size();
		// FROM is written first so that its tables are in the scope when the select list is
		// translated.
		String from = q.getFrom() == null ? "" : " FROM " + writeFrom(q.getFrom());
		List<String> items = new ArrayList<String>();
		if (q.getColumns().isEmpty()) {
			// An empty select list means *: every column of each table this FROM added, in FROM
			// order. The loop runs over a copy so changes to the scope during translation cannot
			// break it.
			for (TableRef table : new ArrayList<TableRef>(scope.subList(mark, scope.size()))) {
				allColumns(table, items, outer);
			}
		}
		for (Object column : q.getColumns()) {
			Expression e = (Expression) column;
			String name = outputName(e);
			// Every item gets an explicit alias so that the result names match the column orders.
			items.add(translate(e) + " AS " + quote(name));
			if (outer) {
				// A table name is recorded only for plain column references.
				columnOrders.add(new ColumnOrder(e instanceof ColumnRef ? tableOf((ColumnRef) e).getName() : null, name, getSqlType(e)));
			}
		}
		StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", items)).append(from);
		// Written after the select list and before the scope is trimmed, so this query's flavor
		// filters are included.
		String where = condition(q.getWhere(), mark);
		if (!where.isEmpty()) sql.append(" WHERE ").append(where);
		for (int i = 0; i < q.getOrderBy().size(); i++) {
			Expression item = q.getOrderBy().get(i);
			// An unqualified ORDER BY name matching a select alias sorts by that alias: SELECT
			// price*2 AS total ... ORDER BY total gives ORDER BY `total`.
			String alias = item instanceof ColumnRef && ((ColumnRef) item).getTable() == null ? selectAlias(q, ((ColumnRef) item).getName()) : null;
			sql.append(i == 0 ? " ORDER BY " : ", ").append(alias != null ? quote(alias) : translate(item));
			sql.append(q.isDescending(i) ? " DESC" : " ASC");
		}
		// A negative limit or offset writes no clause; LIMIT always precedes OFFSET.
		if (q.getLimit() >= 0) sql.append(" LIMIT ").append(q.getLimit());
		if (q.getOffset() >= 0) sql.append(" OFFSET ").append(q.getOffset());
		scope.subList(mark, scope.size()).clear();
		return sql.toString();
	}

	private static String selectAlias(SelectQuery query, String name) {
		for (Object column : query.getColumns()) {
			String alias = ((Expression) column).getAlias();
			// A column aliased to its own name, such as name AS Name, is not treated as an alias
			// and is translated instead.
			if (alias != null && alias.equalsIgnoreCase(name) && !(column instanceof ColumnRef && ((ColumnRef) column).getName().equalsIgnoreCase(name))) {
				return alias;
			}
		}
		return null;
	}

	private static String outputName(Expression e) {
		if (e.getAlias() != null) return e.getAlias();
		return e instanceof ColumnRef ? ((ColumnRef) e).getName() : e.getDisplayName();
	}

	/**
	 * Every column of the table's listing, or `t`.* when the table has none (a derived table).
	 */
	private void allColumns(TableRef table, List<String> items, boolean outer) throws Exception {
		TableDefinition def = definition(table);
		if (def == null) {
			// A table without a listing gives `t`.* and records no column orders.
			items.add(quote(exposedName(table)) + ".*");
			return;
		}
		for (int i = 0; i < def.getColumnCount(); i++) {
			ColumnDef column = def.getColumn(i);
			items.add(translate(new ColumnRef(table, column.getName())) + " AS " + quote(column.getName()));
			if (outer) columnOrders.add(new ColumnOrder(table.getName(), column.getName(), ColumnOrder.toSqlType(column.getValue("DataTypeName"))));
		}
	}

	/**
	 * The FROM clause; adds its tables to the scope.
	 */
	protected String writeFrom(TableSource source) throws Exception {
		if (source instanceof JoinTable) {
			JoinTable join = (JoinTable) source;
			StringBuilder sql = new StringBuilder(writeFrom(join.getTables().get(0)));
			for (JoinRef item : join.getJoins()) {
				// A mark per join, so that its ON clause covers only the tables this join added.
				int mark = scope.size();
				sql.append(' ').append(item.getType()).append(" JOIN ").append(writeFrom(item.getTable()));
				// a joined table's flavor filter stands in ON: in WHERE it would drop the rows an outer join keeps
				sql.append(" ON ").append(condition(item.getCondition(), mark));
				// Added only after the ON clause is written, so ON still carries their filters and
				// the WHERE clause then skips them.
				joined.addAll(scope.subList(mark, scope.size()));
			}
			return sql.toString();
		}
		TableRef table = (TableRef) source;
		// A subquery is written as not outer and has removed its own tables from the scope before
		// this table is added.
		String sql = table.isSubquery() ? "(" + writeQuery((QuerySource) table.getSubquery(), false) + ")" : keyspacePath(table);
		String[] pathParts = table.isSubquery() ? null : keyspace.getPathParts(table.getName());
		// A child table's documents take the $doc alias, and the unnest text follows before the
		// exposed name.
		if (pathParts != null) sql += " AS " + quote(documentAlias(table)) + PathUtil.buildUnnest(pathParts, quote(documentAlias(table)));
		scope.add(table);
		return sql + " AS " + quote(exposedName(table));
	}

	/**
	 * The alias of the documents the table's rows come from: for a child table that of the documents
	 * whose array it unnests, else its own.
	 */
	protected String documentAlias(TableRef table) throws SchemaException {
		boolean child = !table.isSubquery() && keyspace.getPathParts(table.getName()) != null;
		// A child table aliased o reads its documents as o$doc.
		return child ? exposedName(table) + "$doc" : exposedName(table);
	}

	/**
	 * The condition, and the flavor filters of the scope's tables from mark on (but of joined tables, whose
	 * filters stand in their ON clauses), joined with AND.
	 */
	protected String condition(Expression where, int mark) throws Exception {
		List<String> parts = new ArrayList<String>();
		if (where != null) parts.add(translate(where));
		for (TableRef table : scope.subList(mark, scope.size())) {
			// A subquery filters inside its own query, and a joined table filters in its ON
			// clause.
			String filter = table.isSubquery() || joined.contains(table) ? null : keyspace.getFilter(table.getName());
			// Prefixed with the document alias, so the filter reads document fields even for a
			// child table.
			if (!Strings.isNullOrEmpty(filter)) parts.add(quote(documentAlias(table)) + "." + filter);
		}
		// The condition is parenthesized when filters follow: a OR b AND f would bind as a OR (b
		// AND f).
		if (parts.size() > 1 && where != null) parts.set(0, "(" + parts.get(0) + ")");
		// Empty when there is no condition and no filter; callers check for that.
		return String.join(" AND ", parts);
	}

	/**
	 * The N1QL of an expression.
	 */
	public String translate(Expression expression) throws Exception {
		// instanceof is false for null, so a null expression falls through to NULL below.
		if (expression instanceof ColumnRef) return translateColumn((ColumnRef) expression);
		if (expression instanceof ComparisonPredicate) return translateComparison((ComparisonPredicate) expression);
		if (expression instanceof FunctionCall) return translateFunction((FunctionCall) expression);
		// Reference names are written as they are, without quoting.
		if (expression instanceof ReferenceExpression) return ((ReferenceExpression) expression).getReferenceName();
		if (expression instanceof ListLiteral) {
			List<String> items = new ArrayList<String>();
			for (Expression item : ((ListLiteral) expression).getItems()) items.add(translate(item));
			return "[" + String.join(", ", items) + "]";
		}
		if (expression == null) return "NULL";
		if (expression.isConstant()) return literal(expression.getValue());
		throw new SchemaException("Couchbase", "Cannot translate the expression " + expression.getDisplayName());
	}

	protected static String literal(ExpressionValue value) {
		String text = value.asString(null);
		// A null text or a NULL type gives NULL; booleans become TRUE or FALSE, and anything else
		// becomes a quoted string.
		if (text == null || value.getType() == LiteralType.NULL) return "NULL";
		if (value.getType() == LiteralType.NUMBER) return text;
		if (value.getType() == LiteralType.BOOLEAN) return text.toUpperCase();
		return Strings.quoteLiteral(text, false);
	}

	/**
	 * The table of the scope a column belongs to: the one it names, or the innermost whose listing has it.
	 */
	protected TableRef tableOf(ColumnRef column) throws SchemaException {
		TableRef named = column.getTable();
		// Searched innermost first, so an inner query's table shadows an outer one that has the
		// same column.
		for (int i = scope.size() - 1; i >= 0; i--) {
			TableRef table = scope.get(i);
			if (named == null ? definition(table) != null && definition(table).hasColumn(column.getName())
				: table == named || table.findTable(exposedName(named)) != null) {
				return table;
			}
		}
		// An unqualified column that no listing has goes to the innermost table, where columnDef
		// makes a definition for it or reports a problem.
		if (named == null && !scope.isEmpty()) return scope.get(scope.size() - 1);
		throw new SchemaException("Couchbase", "No table of the statement has the column " + column.getName());
	}

	protected String translateColumn(ColumnRef column) throws Exception {
		TableRef table = tableOf(column);
		String alias = quote(exposedName(table));
		if (table.isSubquery()) return alias + "." + quote(column.getName());
		ColumnDef def = columnDef(table, column.getName());
		String document = quote(documentAlias(table));
		// The key and parent reference columns read the document id, and the TTL column its
		// expiration. For a child table these come from the $doc document, not from the unnested
		// item.
		if (isKey(def) || CouchbaseTableSupport.isParentRefColumn(def)) return "META(" + document + ").id";
		if (isTtl(def)) return "META(" + document + ").expiration";
		// A scalar child's value column is the unnested item itself.
		if (keyspace.isScalarChild(table.getName()) && def.getName().equalsIgnoreCase("value")) return alias;
		return alias + "." + fieldPath(def);
	}

	/**
	 * The listing's definition of the column, or one made from its name when the listing lacks it
	 * (then a problem unless FlexibleSchemas).
	 */
	protected ColumnDef columnDef(TableRef table, String name) throws SchemaException {
		TableDefinition def = definition(table);
		ColumnDef column = def == null ? null : def.getColumn(name);
		if (column != null) return column;
		// A problem only when the table has a listing; when only validating, the made-up string
		// definition is still used.
		if (def != null && !flexibleSchemas) problem("Unknown column '" + name + "' in table " + table.getName());
		return resolveColumn(table, name, periodsSeparator);
	}

	protected boolean isKey(ColumnDef column) throws SchemaException {
		return CouchbaseTableSupport.isKeyColumn(column)
			|| column.getName().equalsIgnoreCase(CouchbaseTableSupport.documentIdField(periodsSeparator));
	}

	protected boolean isTtl(ColumnDef column) throws SchemaException {
		return CouchbaseTableSupport.isTtlColumn(column)
			|| column.getName().equalsIgnoreCase(CouchbaseTableSupport.documentExpirationField(periodsSeparator));
	}

	/**
	 * The path of a column's field within its document, `a`.`b`, with [i] for an array item (other:PathSpec a).
	 */
	protected String fieldPath(ColumnDef column) {
		return PathUtil.joinFieldPath(CouchbaseTableSupport.getColumnField(column), Strings.defaultIfNull(column.getValue("other:PathSpec"), ""), periodsSeparator);
	}

	/**
	 * The names of the nested fields a column reads (its other:Field split at PeriodsSeparator), outermost first.
	 */
	protected String[] fieldNames(ColumnDef column) {
		// Pattern.quote makes "." literal, and -1 keeps trailing empty names: "a." gives [a, ""].
		return CouchbaseTableSupport.getColumnField(column).split(Pattern.quote(periodsSeparator), -1);
	}

	private String translateComparison(ComparisonPredicate p) throws Exception {
		CompareOp op = p.getOp();
		String left = translate(p.getLeft());
		if (op == CompareOp.IS_NULL || op == CompareOp.IS_NOT_NULL) return left + " " + op.getText();
		String right = translate(p.getRight());
		// AND and OR are parenthesized so that nested output keeps the tree's grouping.
		if (op == CompareOp.AND || op == CompareOp.OR) return "(" + left + " " + op.getText() + " " + right + ")";
		// Either side being a DATE or TIMESTAMP makes both sides compare as epoch milliseconds
		// rather than as strings; IN and LIKE are left as they are.
		if (!strictDate && op != CompareOp.IN && op != CompareOp.LIKE && (isDate(p.getLeft()) || isDate(p.getRight()))) {
			return "STR_TO_MILLIS(" + left + ") " + op.getText() + " STR_TO_MILLIS(" + right + ")";
		}
		// Only = and <> with a constant on the right get a loose form; a constant on the left does
		// not.
		String loose = op == CompareOp.EQUAL || op == CompareOp.NOT_EQUAL ? looseLiteral(p.getRight()) : null;
		if (loose == null) return left + " " + op.getText() + " " + right;
		// x = 5 becomes (x = 5 OR x = '5'); x <> 'true' becomes (x <> 'true' AND x <> TRUE).
		return op == CompareOp.EQUAL ? "(" + left + " = " + right + " OR " + left + " = " + loose + ")"
			: "(" + left + " <> " + right + " AND " + left + " <> " + loose + ")";
	}

	private boolean isDate(Expression e) {
		int type = e == null ? Types.NULL : getSqlType(e);
		return type == Types.DATE || type == Types.TIMESTAMP;
	}

	/**
	 * The same constant in the other JSON type a loose comparison also matches (5 and '5', TRUE and
	 * 'true'); null when its type compares strictly.
	 */
	private String looseLiteral(Expression e) {
		if (e == null || !e.isConstant() || e.getValue().asString(null) == null) return null;
		String text = e.getValue().asString(null);
		switch (e.getValue().getType()) {
			case LiteralType.NUMBER:
				return strictNumber ? null : literal(new ExpressionValue(LiteralType.STRING, text));
			case LiteralType.BOOLEAN:
				return strictBoolean ? null : literal(new ExpressionValue(LiteralType.STRING, text.toLowerCase()));
			case LiteralType.STRING:
				if (strictString) return null;
				if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) return text.toUpperCase();
				try {
					// The text is normalized through BigDecimal: ' 007 ' gives 7, and a non-number
					// gives no loose form.
					return new BigDecimal(text.trim()).toString();
				} catch (NumberFormatException notNumber) {
					return null;
				}
			default:
				return null;
		}
	}

	private String translateFunction(FunctionCall call) throws Exception {
		String converted = converter.convertFunctionCall(call);
		// An empty string from the converter means it did not handle the call.
		if (!converted.isEmpty()) return converted;
		String name = call.getName().toUpperCase();
		ArgumentList<Expression> args = call.getArguments();
		if (name.equals("DISTINCT")) return "DISTINCT " + translate(args.get(0));
		if (name.equals("CASE")) {
			StringBuilder sql = new StringBuilder("CASE");
			// Arguments are WHEN/THEN pairs, and an odd last argument is the ELSE: (a, b, c) gives
			// CASE WHEN a THEN b ELSE c END.
			for (int i = 0; i + 1 < args.size(); i += 2) {
				sql.append(" WHEN ").append(translate(args.get(i))).append(" THEN ").append(translate(args.get(i + 1)));
			}
			if (args.size() % 2 == 1) sql.append(" ELSE ").append(translate(args.get(args.size() - 1)));
			return sql.append(" END").toString();
		}
		FunctionInfo info = N1qlFunctionConverter.FUNCTIONS.get(name);
		// A negative maxArgs means no upper bound.
		if (info != null && (args.size() < info.minArgs || (info.maxArgs >= 0 && args.size() > info.maxArgs))) {
			throw new SchemaException("Couchbase", name + " function does not take " + args.size() + " parameters");
		}
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < args.size(); i++) {
			// Null optional arguments are dropped; any other null is written as *, as in COUNT(*).
			if (args.get(i) == null && info != null && info.isOptional(i)) continue;
			items.add(args.get(i) == null ? "*" : translate(args.get(i)));
		}
		return (info != null ? info.name : name) + "(" + String.join(", ", items) + ")";
	}

	/**
	 * The java.sql.Types code of the expression's value; VARCHAR when nothing tells it.
	 */
	public int getSqlType(Expression expression) {
		if (expression instanceof ColumnRef) {
			try {
				TableDefinition def = definition(tableOf((ColumnRef) expression));
				ColumnDef column = def == null ? null : def.getColumn(((ColumnRef) expression).getName());
				// The code -99 means the type name is unknown, which falls back to VARCHAR.
				int type = column == null ? -99 : ColumnOrder.toSqlType(column.getValue("DataTypeName"));
				return type == -99 ? Types.VARCHAR : type;
			} catch (SchemaException e) {
				// A column whose table cannot be found is typed VARCHAR instead of raising.
				return Types.VARCHAR;
			}
		}
		if (expression instanceof FunctionCall) {
			FunctionCall call = (FunctionCall) expression;
			FunctionInfo info = N1qlFunctionConverter.FUNCTIONS.get(call.getName().toUpperCase());
			if (info == null) return Types.VARCHAR;
			if (info.sqlType != -99) return info.sqlType;
			// A function type of -99 takes the type of the first argument: over an INTEGER column
			// it gives INTEGER.
			return call.getArguments().isEmpty() || call.getArguments().get(0) == null ? Types.VARCHAR : getSqlType(call.getArguments().get(0));
		}
		if (expression instanceof ComparisonPredicate) return Types.BOOLEAN;
		if (expression != null && expression.isConstant()) return expression.getValue().getType();
		return Types.VARCHAR;
	}
}
