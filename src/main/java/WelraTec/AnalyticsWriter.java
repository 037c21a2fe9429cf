package WelraTec;

/**
 * Query provider for the SQL++ of the Analytics service.
 */
public class AnalyticsWriter extends QueryProvider {

	public AnalyticsWriter() {
		super(new ProviderOptions());
		setStatement(getFactory().createStatement());
	}

	@Override
	public QueryProvider copy() {
		AnalyticsWriter copy = new AnalyticsWriter();
		copy.getStatement().append(getQuery());
		return copy;
	}

	@Override
	public String getName() {
		return "Analytics";
	}
}
