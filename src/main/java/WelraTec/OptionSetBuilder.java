package WelraTec;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Map;

/**
 * Builds an {@link OptionSet} from a copy of another one's options; values set here replace them.
 */
public class OptionSetBuilder {

	private final Hashtable<Option, Object> options = new Hashtable<Option, Object>();

	public OptionSetBuilder(OptionSet source) {
		// OptionSet keeps its options in a private field and has no accessor for them.
		try {
			Field field = OptionSet.class.getDeclaredField("options");
			field.setAccessible(true);
			options.putAll((Map<Option, Object>) field.get(source));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public OptionSetBuilder set(Option option, Object value) {
		options.put(option, value);
		return this;
	}

	public OptionSet build() {
		OptionSet set = new OptionSet();
		for (Map.Entry<Option, Object> entry : options.entrySet()) set.set(entry.getKey(), entry.getValue());
		return set;
	}
}
