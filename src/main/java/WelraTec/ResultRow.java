package WelraTec;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * A row of named values, also used as a bag of properties. Names are case-insensitive,
 * values may be null, and names keep the order in which they were first set.
 */
public class ResultRow implements ConnectionProperties {

	private final LinkedHashMap<String, String[]> entries = new LinkedHashMap<String, String[]>();
	private boolean valid;

	@Override
	public String get(String name) {
		String[] entry = entries.get(name.toLowerCase(Locale.ROOT));
		return entry == null ? null : entry[1];
	}

	@Override
	public void set(String name, String value) {
		String[] entry = entries.get(name.toLowerCase(Locale.ROOT));
		if (entry == null) entries.put(name.toLowerCase(Locale.ROOT), new String[] { name, value });
		else entry[1] = value;
	}

	public String getValue(String name) throws SchemaException {
		return get(name);
	}

	public String getProperty(String name) {
		return get(name);
	}

	public void setValue(String name, String value) {
		set(name, value);
	}

	public void setProperty(String name, String value) {
		set(name, value);
	}

	public void put(String name, String value) {
		set(name, value);
	}

	public void setConnectionProperty(String name, String value) {
		set(name, value);
	}

	/**
	 * Sets the item at position index of a list-valued property, kept as name#index.
	 */
	public void setConnectionProperty(String name, String value, int index) {
		set(name + "#" + index, value);
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean value) {
		valid = value;
	}

	public void setFlag(boolean value) {
		setValid(value);
	}

	public void setWritable(boolean value) {
		setValid(value);
	}

	/**
	 * Sets every value of the source row in this row.
	 */
	public void copyFrom(ResultRow source) {
		for (String[] entry : source.entries.values()) set(entry[0], entry[1]);
	}

	public void load(ResultRow source) {
		copyFrom(source);
	}

	/**
	 * The values, in the order of their names.
	 */
	public Vector<Object> toVector() {
		Vector<Object> values = new Vector<Object>();
		for (String[] entry : entries.values()) values.add(entry[1]);
		return values;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (String[] entry : entries.values()) {
			if (text.length() > 0) text.append(", ");
			text.append(entry[0]).append('=').append(entry[1]);
		}
		return text.toString();
	}

	/**
	 * Sets the columns an item of a list selects, kept as the value "columns".
	 */
	public void setColumns(String columns) {
		set("columns", columns);
	}
}
