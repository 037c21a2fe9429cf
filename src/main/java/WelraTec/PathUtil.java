package WelraTec;

/**
 * N1QL paths built from the path parts of a child table (see KeyspaceInfo.getPathParts).
 */
public class PathUtil {

	/**
	 * The UNNEST clauses that reach the child array from the root alias: " UNNEST `b`.`items`", or for
	 * a nested one " UNNEST `b`.`items` AS `$1` UNNEST `$1`.`tags`". The caller adds the last alias.
	 */
	public static String buildUnnest(String[] pathParts, String quotedRoot) {
		StringBuilder unnest = new StringBuilder(" UNNEST ").append(quotedRoot);
		int level = 0;
		for (int i = 0; i < pathParts.length; i += 2) {
			if (pathParts[i].equals("a")) {
				level++;
				unnest.append(" AS `$").append(level).append("` UNNEST `$").append(level).append('`');
			}
			unnest.append(".`").append(pathParts[i + 1]).append('`');
		}
		return unnest.toString();
	}
}
