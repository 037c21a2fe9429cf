package WelraTec;

/**
 * Rules for table names.
 */
public class NameUtils {

	/**
	 * True for the name of a temporary table, which ends with #TEMP (any case).
	 */
	public static boolean isTempTable(String name) {
		return name != null && name.toUpperCase().endsWith("#TEMP");
	}

	/**
	 * True for the name of a system table, which starts with sys_ (any case).
	 */
	public static boolean isSystemTable(String name) {
		return name != null && name.toLowerCase().startsWith("sys_");
	}
}
