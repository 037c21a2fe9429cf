package WelraTec;

/**
 * Values with a fixed meaning.
 */
public final class SpecialValues {

	/**
	 * The value of a '*' argument: never NULL, so COUNT(*) counts every row.
	 */
	public static final Value STAR = new NumericValue(1);

	private SpecialValues() {
	}
}
