package WelraTec;

/**
 * A state that starts at a given value (0 for COUNT, NULL for the others).
 */
public class SimpleState extends StateValue {

	public SimpleState(Object initial) {
		super(initial);
	}
}
