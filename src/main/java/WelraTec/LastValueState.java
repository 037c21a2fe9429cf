package WelraTec;

import java.util.List;

/**
 * LAST_VALUE: the value of the latest row fed.
 */
public class LastValueState extends StateValue {

	public LastValueState() {
		super(null);
	}

	public void update(Value value, List<Value> arguments, QueryContext context) {
		setValue(value.getObject());
	}
}
