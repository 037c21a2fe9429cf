package WelraTec;

/**
 * The running state of a window function for one group row: a value and a row count.
 */
public class StateValue extends Value {

	private long count;

	public StateValue(Object initial) {
		super(initial);
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public long getCount() {
		return count;
	}

	public void incrementCount() {
		count++;
	}

	/**
	 * Adds a value to the state and counts it.
	 */
	public void accumulate(Value v) {
		setValue(isNull() ? v.getObject() : Arithmetic.add(this, v, null).getObject());
		incrementCount();
	}
}
