package WelraTec;

/**
 * Reads the dot-separated parts of a name; a part may be in back quotes (`a.b`, `` for a quote).
 */
public class DataverseReader {

	private final String text;
	private int position;

	public DataverseReader(String text) {
		this.text = text.trim();
	}

	/**
	 * The next part, or null at the end.
	 */
	String nextPart() throws SchemaException {
		if (position > text.length() || text.length() == 0) return null;
		StringBuilder part = new StringBuilder();
		if (position < text.length() && text.charAt(position) == '`') {
			position++;
			while (true) {
				int quote = text.indexOf('`', position);
				if (quote < 0) throw new SchemaException("Couchbase", "Missing closing ` in " + text);
				part.append(text, position, quote);
				position = quote + 1;
				if (position < text.length() && text.charAt(position) == '`') {
					part.append('`');
					position++;
				} else {
					break;
				}
			}
			if (position < text.length() && text.charAt(position) != '.')
				throw new SchemaException("Couchbase", "Expected . after ` in " + text);
		} else {
			int dot = text.indexOf('.', position);
			if (dot < 0) dot = text.length();
			part.append(text.substring(position, dot).trim());
			position = dot;
		}
		position++;
		if (part.length() == 0) throw new SchemaException("Couchbase", "Empty name part in " + text);
		return part.toString();
	}
}
