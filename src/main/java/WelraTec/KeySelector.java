package WelraTec;

import java.util.ArrayList;

/**
 * The documents a child-table statement changes: the keys given for it (USE KEYS), or, when the
 * statement names none, its condition.
 */
public class KeySelector {

	/** True when the statement is limited to the keys added. */
	public boolean byKeys;
	/** The number of $-separated indexes in the keys (0: the keys are document ids). */
	public int keyFormat;
	/** The condition that selects the rows when there are no keys. */
	public Object condition;
	private final ArrayList<String> keys = new ArrayList<String>();

	/**
	 * A selector of keys with that many $-separated indexes.
	 */
	public static KeySelector create(int keyFormat) {
		KeySelector selector = new KeySelector();
		selector.byKeys = true;
		selector.keyFormat = keyFormat;
		return selector;
	}

	/**
	 * A selector of the row ids of a table with that key format.
	 */
	public static KeySelector withKeyFormat(int keyFormat) {
		return create(keyFormat);
	}

	/**
	 * A selector of the parent row ids (one index fewer) of a table with that key format.
	 */
	public static KeySelector withParentKeyFormat(int keyFormat) {
		return create(keyFormat - 1);
	}

	public static KeySelector fromCondition(Predicate condition) {
		KeySelector selector = new KeySelector();
		selector.condition = condition;
		return selector;
	}

	public String[] getKeys() {
		return keys.toArray(new String[0]);
	}

	public void addKey(String key) {
		keys.add(key);
	}
}
