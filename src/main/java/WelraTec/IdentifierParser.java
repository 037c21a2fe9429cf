/*
 * Reads name parts from the reader until it returns null, and turns one to three parts into a
 * TableRef, padding with nulls for any missing catalog or schema.
 */
package WelraTec;

import java.util.ArrayList;

/**
 * Parses table names.
 */
public class IdentifierParser {

	/**
	 * The name read as [[catalog.]schema.]name.
	 */
	public static TableRef parseTable(DataverseReader reader) throws SchemaException {
		ArrayList<String> parts = new ArrayList<String>();
		for (String part = reader.nextPart(); part != null; part = reader.nextPart()) parts.add(part);
		if (parts.isEmpty() || parts.size() > 3) throw new SchemaException("Couchbase", "Expected one to three name parts");
		while (parts.size() < 3) parts.add(0, null);
		return new TableRef(parts.get(0), parts.get(1), parts.get(2));
	}
}
