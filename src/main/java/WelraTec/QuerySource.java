package WelraTec;

/**
 * A query: a select (or a statement written like one) or a union.
 */
public abstract class QuerySource extends TableSource {

	/**
	 * The table the query reads (its single FROM table) or writes; null when there is none.
	 */
	public abstract TableRef getTable();

	/**
	 * The select list, or the assignments of a statement.
	 */
	public abstract ArgumentList getColumns();
}
