package WelraTec;

/**
 * A statement handed in by the caller: its text and its tree (a SelectQuery, a UnionQuery, ...).
 */
public class ParsedQuery {

	private final String text;
	private final TableSource source;
	private final SubqueryRef subquery;

	public ParsedQuery(String text, TableSource source) {
		this(text, source, null);
	}

	/**
	 * A statement whose rows come from the derived table of the subquery reference.
	 */
	public ParsedQuery(String text, TableSource source, SubqueryRef subquery) {
		this.text = text;
		this.source = source;
		this.subquery = subquery;
	}

	public String getText() {
		return text;
	}

	public TableSource getSource() {
		return source;
	}

	public DmlOperation getOperation() {
		return source instanceof SelectQuery ? ((SelectQuery) source).getOperation() : DmlOperation.SELECT;
	}

	/**
	 * The statement of an INSERT or UPSERT; null otherwise.
	 */
	public SelectQuery getSelect() {
		DmlOperation op = getOperation();
		return op == DmlOperation.INSERT || op == DmlOperation.UPSERT ? (SelectQuery) source : null;
	}

	/**
	 * The statement of an UPDATE or DELETE; null otherwise.
	 */
	public SelectQuery getSourceSelect() {
		DmlOperation op = getOperation();
		return op == DmlOperation.UPDATE || op == DmlOperation.DELETE ? (SelectQuery) source : null;
	}

	/**
	 * The WHERE condition of an UPDATE or DELETE; null otherwise.
	 */
	public Expression getCondition() {
		SelectQuery statement = getSourceSelect();
		return statement == null ? null : statement.getWhere();
	}

	public SubqueryRef getSubquery() {
		return subquery;
	}

	@Override
	public String toString() {
		return text != null ? text : String.valueOf(source);
	}
}
