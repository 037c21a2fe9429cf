package WelraTec;

import java.util.Hashtable;

/**
 * Represents a collection of options.
 */
public class OptionSet {

	/**
	 * Hashtable accepts no null keys or values, so set needs a non-null option and value.
	 */
	private Hashtable<Option, Object> options = new Hashtable<Option, Object>();

	/**
	 * Sets a specified option. (Its new value cannot be modified).
	 *
	 * @param option the option to set
	 * @param value value for the option
	 */
	public OptionSet set(Option option, Object value) {
		// The first value wins; later sets for the same option are ignored.
		putIfAbsent(option, value);
		return this;
	}

	/**
	 * Gets a value indicating whether the given option is enabled (true).
	 *
	 * @param option the option to get
	 * @return the value for the specified option, or false
	 *   if the option has not been set
	 */
	public boolean getFlag(Option option) {
		return getBoolean(option, false);
	}

	/**
	 * Gets the boolean value for an option.
	 *
	 * @param option the option to get
	 * @param defValue the default value to return if the option has not been set.
	 * @return the boolean value for the specified option, or the
	 *   specified default value if the option has not been set
	 */
	public boolean getBoolean(Option option, boolean defValue) {
		Object value = lookup(option);
		// Values that are not Boolean fall back to the default, the same as unset options.
		if (value instanceof Boolean) {
			return (Boolean) value;
		} else {
			return defValue;
		}
	}

	/**
	 * Creates a new builder and initializes it with
	 * the current set of options from this instance.
	 *
	 *  @return a new builder instance
	 */
	public OptionSetBuilder toBuilder() {
		return new OptionSetBuilder(this);
	}

	private void putIfAbsent(Option key, Object value) {
		if (!options.containsKey(key)) {
			options.put(key, value);
		}
	}

	private Object lookup(Option option) {
		// Returns null for an unset option.
		if (options.containsKey(option)) {
			return options.get(option);
		}
		return null;
	}

}
