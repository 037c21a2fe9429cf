package WelraTec;

import java.util.List;

/**
 * An expression node. Parse-only nodes cannot be evaluated; engine nodes bind to a
 * {@link QueryContext} and evaluate over {@link Row}s.
 */
public abstract class Expression extends QueryNode {

	private final QueryNode parent;
	private String alias;

	protected Expression() {
		this(null);
	}

	protected Expression(QueryNode parent) {
		this.parent = parent;
	}

	public QueryNode getParent() {
		return parent;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * The constant value of the node, or null when it is not a constant.
	 */
	public ExpressionValue getValue() {
		return null;
	}

	public String getDisplayName() {
		return getAlias();
	}

	/**
	 * Resolves the columns the node reads; a node that reads none has nothing to bind.
	 */
	public void bind(QueryContext context) throws Exception {
	}

	public Value evaluate(Row row) throws Exception {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be evaluated.");
	}

	/**
	 * The value over a group row; a node without aggregates gives its plain value.
	 */
	public Value evaluateAll(Row row) throws Exception {
		return evaluate(row);
	}

	/**
	 * Describes the node's result as a column.
	 */
	public ColumnDef getFieldInfo(int baseIndex, int offset) {
		return buildFieldInfo(baseIndex, offset);
	}

	protected ColumnDef buildFieldInfo(int baseIndex, int offset) {
		return new ColumnDef(getDisplayName(), -99, 0, 0, 0);
	}

	/**
	 * The direct sub-expressions; none for a leaf.
	 */
	public List<Expression> getChildren() {
		return List.of();
	}

	/**
	 * Replaces the child {@code current} with {@code replacement}, or adds it when current is null.
	 */
	public void setChild(Expression current, Expression replacement) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " has no children.");
	}

	/**
	 * True when the node is a constant, one with a value.
	 */
	public boolean isConstant() {
		return getValue() != null;
	}

	/**
	 * Same as getValue.
	 */
	public ExpressionValue getConstantValue() {
		return getValue();
	}
}
