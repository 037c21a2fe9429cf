package WelraTec;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import java.util.List;

/**
 * Reads a JSON list and hands each item to a handler: a string item as its text, any other item as JSON.
 */
public class ListParser {

	private final RequestContext context;
	private ListItemHandler handler;

	public ListParser(RequestContext context) {
		this.context = context;
	}

	public void setHandler(ListItemHandler handler) {
		this.handler = handler;
	}

	/**
	 * Parses the JSON text and hands on the items of the array (path "/", the root); a value that is
	 * not an array is one item.
	 */
	public void parse(String text, String path) throws SchemaException {
		JsonElement value;
		try {
			value = JsonParser.parseString(text);
		} catch (JsonParseException e) {
			throw new SchemaException("Couchbase", "Not a JSON list: " + text, e);
		}
		Iterable<JsonElement> items = value.isJsonArray() ? value.getAsJsonArray() : List.of(value);
		for (JsonElement item : items) {
			boolean isText = item.isJsonPrimitive() && item.getAsJsonPrimitive().isString();
			context.getOptions().set("json", isText ? item.getAsString() : item.toString());
			handler.configure(context);
		}
	}
}
