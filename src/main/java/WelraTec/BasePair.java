package WelraTec;

/**
 * Two objects held together, with an int that tells what kind of pair it is.
 */
public class BasePair {

	private final Object first;
	private final Object second;
	private final int kind;

	public BasePair(Object first, Object second, int kind) {
		this.first = first;
		this.second = second;
		this.kind = kind;
	}
}
