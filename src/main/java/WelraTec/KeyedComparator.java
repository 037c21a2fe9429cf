package WelraTec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A comparator of objects by their keys; subclasses may add keys to the list.
 */
public abstract class KeyedComparator implements Comparator {

	protected List<String> keys;

	public KeyedComparator(String[] keys) {
		this.keys = new ArrayList<String>(Arrays.asList(keys));
	}

	protected abstract String keyOf(Object value);
}
