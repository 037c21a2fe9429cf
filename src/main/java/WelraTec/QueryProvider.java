package WelraTec;

/**
 * A query writer for one query language: its visitor appends the text of a tree to the current statement.
 */
public abstract class QueryProvider implements QueryWriter {

	private final ProviderOptions options;
	private SqlStatement statement;
	private SqlExpressionWriter visitor;

	public QueryProvider(ProviderOptions options) {
		this.options = options;
	}

	public ProviderOptions getFactory() {
		return options;
	}

	public void setStatement(SqlStatement statement) {
		this.statement = statement;
	}

	public SqlStatement getStatement() {
		return statement;
	}

	@Override
	public void setVisitor(SqlExpressionWriter visitor) {
		this.visitor = visitor;
	}

	/**
	 * Writes the tree into a new statement.
	 */
	@Override
	public void write(TableSource source) throws Exception {
		setStatement(getFactory().createStatement());
		visitor.visit(source);
	}

	@Override
	public String getQuery() {
		return getStatement().toString();
	}

	public abstract QueryProvider copy();

	public abstract String getName();
}
