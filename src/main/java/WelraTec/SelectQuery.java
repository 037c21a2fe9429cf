package WelraTec;

import java.util.ArrayList;

/**
 * A SELECT, or an INSERT, UPSERT, UPDATE or DELETE written as one: the target table, the
 * assignments (or, for an INSERT, its columns) and the WHERE condition.
 */
public class SelectQuery extends QuerySource {

	private final DmlOperation operation;
	private final TableRef table;
	private final TableSource from;
	private final ArgumentList columns = new ArgumentList();
	private final ArgumentList<Expression[]> rows = new ArgumentList<Expression[]>();
	private final ArrayList<Expression> orderBy = new ArrayList<Expression>();
	private final ArrayList<Boolean> descending = new ArrayList<Boolean>();
	private Expression where;
	private QuerySource source;
	private int limit = -1;
	private int offset = -1;

	/**
	 * A SELECT from the source; an empty select list selects every column.
	 */
	public SelectQuery(TableSource from) {
		this(DmlOperation.SELECT, null, from);
	}

	private SelectQuery(DmlOperation operation, TableRef table, TableSource from) {
		this.operation = operation;
		this.table = table;
		this.from = from;
	}

	/**
	 * An INSERT (or UPSERT) of the given columns (none: every column); rows come from values() or rowsFrom().
	 */
	@SuppressWarnings("unchecked")
	public static SelectQuery insert(TableRef target, boolean upsert, String... columns) {
		SelectQuery q = new SelectQuery(upsert ? DmlOperation.UPSERT : DmlOperation.INSERT, target, target);
		for (String column : columns) q.columns.add(new Assignment(column, null));
		return q;
	}

	public static SelectQuery update(TableRef target) {
		return new SelectQuery(DmlOperation.UPDATE, target, target);
	}

	public static SelectQuery delete(TableRef target) {
		return new SelectQuery(DmlOperation.DELETE, target, target);
	}

	/**
	 * A copy that reads and writes the same tables; its lists can change without changing this query.
	 */
	@SuppressWarnings("unchecked")
	public SelectQuery copy() {
		SelectQuery q = new SelectQuery(operation, table, from);
		q.columns.addAll(columns);
		q.rows.addAll(rows);
		q.orderBy.addAll(orderBy);
		q.descending.addAll(descending);
		q.where = where;
		q.source = source;
		q.limit = limit;
		q.offset = offset;
		return q;
	}

	/**
	 * Adds items to the select list (an item's alias is its output name).
	 */
	@SuppressWarnings("unchecked")
	public SelectQuery select(Expression... items) {
		for (Expression item : items) columns.add(item);
		return this;
	}

	@SuppressWarnings("unchecked")
	public SelectQuery set(String column, Expression value) {
		columns.add(new Assignment(column, value));
		return this;
	}

	/**
	 * Adds a row of values, one per column of the INSERT.
	 */
	public SelectQuery values(Expression... row) {
		rows.add(row);
		return this;
	}

	/**
	 * Takes the rows of the INSERT from a query.
	 */
	public SelectQuery rowsFrom(QuerySource query) {
		source = query;
		return this;
	}

	public SelectQuery where(Expression condition) {
		where = condition;
		return this;
	}

	public SelectQuery orderBy(Expression item, boolean desc) {
		orderBy.add(item);
		descending.add(desc);
		return this;
	}

	public SelectQuery limit(int count) {
		limit = count;
		return this;
	}

	public SelectQuery offset(int count) {
		offset = count;
		return this;
	}

	public DmlOperation getOperation() {
		return operation;
	}

	/**
	 * The target of a statement, or the FROM table of a SELECT when it reads a single table.
	 */
	@Override
	public TableRef getTable() {
		return table != null ? table : from instanceof TableRef ? (TableRef) from : null;
	}

	public TableSource getFrom() {
		return from;
	}

	/**
	 * A copy of the select list (or of an INSERT's columns): filling it leaves the statement as it was handed in.
	 */
	@Override
	public ArgumentList getColumns() {
		return (ArgumentList) columns.clone();
	}

	public ArgumentList<Expression[]> getRows() {
		return rows;
	}

	/**
	 * The query the rows of an INSERT come from; null for a SELECT or VALUES.
	 */
	public QuerySource getSource() {
		return source;
	}

	public Expression getWhere() {
		return where;
	}

	public ArrayList<Expression> getOrderBy() {
		return orderBy;
	}

	public boolean isDescending(int index) {
		return descending.get(index);
	}

	public int getLimit() {
		return limit;
	}

	public int getOffset() {
		return offset;
	}

	@Override
	public TableRef findTable(String name) {
		return from == null ? null : from.findTable(name);
	}

	@Override
	public boolean usesJoinIndexes() {
		return from != null && from.usesJoinIndexes();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(operation == DmlOperation.SELECT ? "SELECT " : operation + " ");
		if (operation == DmlOperation.INSERT || operation == DmlOperation.UPSERT) text.append("INTO ");
		if (operation == DmlOperation.DELETE) text.append("FROM ");
		if (operation != DmlOperation.SELECT) text.append(table).append(operation == DmlOperation.UPDATE ? " SET " : " ");
		for (int i = 0; i < columns.size(); i++) {
			Object c = columns.get(i);
			text.append(i > 0 ? ", " : "").append(c instanceof Assignment ? ((Assignment) c).getColumnName()
				+ (((Assignment) c).getExpression() == null ? "" : " = " + ((Assignment) c).getExpression().getDisplayName())
				: ((Expression) c).getDisplayName());
		}
		if (operation == DmlOperation.SELECT) text.append(columns.isEmpty() ? "* FROM " : " FROM ").append(from);
		for (Expression[] row : rows) {
			text.append(" VALUES (");
			for (int i = 0; i < row.length; i++) text.append(i > 0 ? ", " : "").append(row[i] == null ? "NULL" : row[i].getDisplayName());
			text.append(')');
		}
		if (source != null) text.append(' ').append(source);
		if (where != null) text.append(" WHERE ").append(where.getDisplayName());
		for (int i = 0; i < orderBy.size(); i++) {
			text.append(i > 0 ? ", " : " ORDER BY ").append(orderBy.get(i).getDisplayName()).append(isDescending(i) ? " DESC" : "");
		}
		if (limit >= 0) text.append(" LIMIT ").append(limit);
		if (offset >= 0) text.append(" OFFSET ").append(offset);
		return text.toString();
	}
}
