package WelraTec;

import java.util.regex.Pattern;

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

	/**
	 * The path of a child array whose parent array items have the given indexes: the root, then the names,
	 * each array step followed by its index from keyParts (keyParts[0] is the document id). For
	 * [o, items, a, subs] and [doc, 1]: `t`.`items`[1].`subs`. The flag is not used.
	 */
	public static String buildKeyedPath(String[] pathParts, String[] keyParts, String quotedRoot, boolean flag) {
		StringBuilder path = new StringBuilder(quotedRoot);
		for (int i = 0, k = 1; i < pathParts.length; i += 2) {
			if (pathParts[i].equals("a")) path.append('[').append(keyParts[k++]).append(']');
			path.append(".`").append(pathParts[i + 1]).append('`');
		}
		return path.toString();
	}

	/**
	 * The base (the root, or the variable of the innermost array item) followed by the names after the last array step.
	 */
	public static String buildArrayPath(String[] pathParts, String base) {
		int start = 0;
		for (int i = 0; i < pathParts.length; i += 2) {
			if (pathParts[i].equals("a")) start = i;
		}
		StringBuilder path = new StringBuilder(base);
		for (int i = start; i < pathParts.length; i += 2) path.append(".`").append(pathParts[i + 1]).append('`');
		return path.toString();
	}

	/**
	 * The path of a field (names joined by the separator) in N1QL: `a`.`b`, with [i] for an array item
	 * (letter a in the path spec, one letter per name).
	 */
	public static String joinFieldPath(String field, String pathSpec, String separator) {
		String[] names = field.split(Pattern.quote(separator), -1);
		StringBuilder path = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (i > 0 && i < pathSpec.length() && pathSpec.charAt(i) == 'a') path.append('[').append(names[i]).append(']');
			else path.append(i > 0 ? "." : "").append('`').append(names[i]).append('`');
		}
		return path.toString();
	}
}
