package WelraTec;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a SELECT list, in order.
 */
public class SelectList extends ArrayList<SelectItem> {

	public SelectList(SelectItem... items) {
		super(List.of(items));
	}
}
