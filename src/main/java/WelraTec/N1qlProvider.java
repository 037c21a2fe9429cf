package WelraTec;

/**
 * Query provider for Couchbase N1QL.
 * 
 */
public class N1qlProvider extends QueryProvider {
    private SqlStatement statement;

    public N1qlProvider() {
        super(new ProviderOptions());
        // Starts with a new statement from the factory.
        setStatement(this.getFactory().createStatement());
    }

    /**
     * Sets the query statement for the provider.
     * <p>
     * @param statement The new SQL statement.
     */
    @Override
    public void setStatement(SqlStatement statement) {
        this.statement = statement;
        super.setStatement(statement);
    }

    /**
     * Creates a new {@link QueryProvider} object that has the same state as this one.
     * <p>
     * @return A copy of this provider.
     */
    @Override
    public QueryProvider copy() {
        // The copy gets this provider's statement object itself, in place of the one its
        // constructor created.
        QueryProvider qp = new N1qlProvider();
        // Copy the data
        if (statement != null) qp.setStatement(statement);
        return qp;
    }

    /**
     * Returns the name of the query language supported by this provider.
     * <p>
     * @return The name of the query language supported by this provider.
     */
    @Override
    public String getName() {
        return "N1QL";
    }

    /**
     * Returns a copy of this provider.
     * @see Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so Object.clone is never called.
        return this.copy();
    }
}
