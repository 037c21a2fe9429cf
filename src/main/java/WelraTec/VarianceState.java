package WelraTec;

/**
 * Welford's running variance: the sum of squared deviations (M2) as the value, and the mean.
 */
public class VarianceState extends StateValue {

	private Value mean = new NumericValue(0.0d);

	public VarianceState() {
		super(null);
	}

	public Value getMean() {
		return mean;
	}

	public void setMean(Value mean) {
		this.mean = mean;
	}
}
