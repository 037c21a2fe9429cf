package WelraTec;

/**
 * A named option of an {@link OptionSet}; each instance is its own option.
 */
public final class Option {

	private final String name;

	public Option(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
