package WelraTec;

import java.util.Map;

/**
 * A row of an INSERT written as N1QL: one literal per column, and the JSON names of columns whose
 * field is named otherwise (null when none is).
 */
public class TranslatedRow {

	public String[] values;
	public Map<String, String> nameMap;

	public TranslatedRow(String[] values) {
		this.values = values;
	}
}
