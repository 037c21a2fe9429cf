package WelraTec;

/**
 * A numeric value: an Integer, Long, BigDecimal, Double and the like.
 */
public class NumericValue extends Value {

	public NumericValue(Number value) {
		// The Number is passed to Value unchanged; no conversion is done here.
		super(value);
	}
}
