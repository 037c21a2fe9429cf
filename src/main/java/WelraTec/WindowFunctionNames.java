package WelraTec;

/**
 * The SQL names of the window functions. SUM names the class that counts rows as a BIGINT
 * (COUNT_BIG); ACCUMULATE names the one that sums (SUM).
 */
public final class WindowFunctionNames {

	public static final String COUNT = "COUNT";
	public static final String SUM = "COUNT_BIG";
	public static final String ACCUMULATE = "SUM";
	public static final String AVERAGE = "AVG";
	public static final String VARIANCE_SAMP = "VAR";
	public static final String VARIANCE_POP = "VARP";
	public static final String STDDEV_SAMP = "STDEV";
	public static final String STDDEV_POP = "STDEVP";
	public static final String MAX = "MAX";
	public static final String MIN = "MIN";
	public static final String INTEGRAL_SUM = "INTEGRAL_SUM";
	public static final String LAST_VALUE = "LAST_VALUE";
	public static final String FIRST_OFFSET = "FIRST_OFFSET";
	public static final String LAST_OFFSET = "LAST_OFFSET";
	public static final String ROW_NUMBER = "ROW_NUMBER";
	public static final String NTILE = "NTILE";
	public static final String RANK = "RANK";

	private WindowFunctionNames() {
	}
}
