package WelraTec;

/**
 * Makes the statements a query provider writes into.
 */
public class ProviderOptions {

	public SqlStatement createStatement() {
		return new SqlStatement();
	}
}
