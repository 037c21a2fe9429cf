/*
 * Holds two queries combined by UNION, with the all flag choosing UNION ALL. Its table and columns
 * come from the left query alone, while name lookups and the join-index check consult both sides.
 */
package WelraTec;

/**
 * {@code left UNION [ALL] right}.
 */
public class UnionQuery extends QuerySource {

	private final QuerySource left;
	private final QuerySource right;
	private final boolean all;

	public UnionQuery(QuerySource left, QuerySource right, boolean all) {
		this.left = left;
		this.right = right;
		this.all = all;
	}

	public QuerySource getLeft() {
		return left;
	}

	public QuerySource getRight() {
		return right;
	}

	public boolean isAll() {
		return all;
	}

	@Override
	public TableRef getTable() {
		return left.getTable();
	}

	@Override
	public ArgumentList getColumns() {
		return left.getColumns();
	}

	@Override
	public TableRef findTable(String name) {
		// The left side is searched first, so a name known on both sides resolves to the left
		// side's table.
		TableRef found = left.findTable(name);
		return found != null ? found : right.findTable(name);
	}

	@Override
	public boolean usesJoinIndexes() {
		return left.usesJoinIndexes() || right.usesJoinIndexes();
	}

	@Override
	public String toString() {
		return left + (all ? " UNION ALL " : " UNION ") + right;
	}
}
