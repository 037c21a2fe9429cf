/*
 * Orders string keys by the Integer that each maps to in the given map. The constructor registers
 * every key of the map in the inherited keys collection, and compare casts both arguments to
 * String and compares their mapped values numerically.
 */
package WelraTec;

import java.util.HashMap;
import java.util.Iterator;

class MapValueComparator
		extends KeyedComparator
{
	HashMap map = null;

	public MapValueComparator(HashMap map)
	{
		super(new String[0]);
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext())
		{
			String key = (String) iter.next();
			keys.add(key);
		}
		this.map = map;
	}

	public int compareValues(String str1, String str2)
	{
		// Both keys must map to Integers; an absent key gives null, and intValue then throws
		// NullPointerException.
		Integer int1 = (Integer) this.map.get(str1);
		Integer int2 = (Integer) this.map.get(str2);
		if (int1.intValue() > int2.intValue()) {
			return 1;
		}
		if (int1.intValue() < int2.intValue()) {
			return -1;
		}
		return 0;
	}

	protected String keyOf(String value)
	{
		// Returns null for every value.
		return null;
	}

	@Override
	protected String keyOf(Object value)
	{
		return keyOf((String) value);
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		return compareValues((String) o1, (String) o2);
	}
}
