package WelraTec;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Builds a JSON object from values put at field paths written as in N1QL: `a`.`b`, `tags`[0].
 */
public class JsonObjectBuilder {

	private final JsonObject root = new JsonObject();
	private boolean prettyPrint;

	public void setPrettyPrint(boolean value) {
		prettyPrint = value;
	}

	/**
	 * Puts the JSON value (text) at the path, making the objects and arrays on the way.
	 */
	public void put(String path, String jsonValue, int flags) {
		JsonElement value = jsonValue == null ? JsonNull.INSTANCE : JsonParser.parseString(jsonValue);
		JsonElement parent = root;
		Object step = null;
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c != '`' && c != '[') continue;
			int end = path.indexOf(c == '`' ? '`' : ']', i + 1);
			Object next = c == '`' ? path.substring(i + 1, end) : (Object) Integer.valueOf(path.substring(i + 1, end).trim());
			if (step != null) parent = child(parent, step, next instanceof Integer ? new JsonArray() : new JsonObject());
			step = next;
			i = end;
		}
		set(parent, step, value);
	}

	/** The member or item at the step, set to the empty one given when it is missing. */
	private static JsonElement child(JsonElement parent, Object step, JsonElement empty) {
		JsonElement found = step instanceof String ? parent.getAsJsonObject().get((String) step)
			: (Integer) step < parent.getAsJsonArray().size() ? parent.getAsJsonArray().get((Integer) step) : null;
		if (found != null && !found.isJsonNull()) return found;
		set(parent, step, empty);
		return empty;
	}

	private static void set(JsonElement parent, Object step, JsonElement value) {
		if (step instanceof String) {
			parent.getAsJsonObject().add((String) step, value);
			return;
		}
		JsonArray array = parent.getAsJsonArray();
		while (array.size() <= (Integer) step) array.add(JsonNull.INSTANCE);
		array.set((Integer) step, value);
	}

	@Override
	public String toString() {
		return prettyPrint ? new GsonBuilder().setPrettyPrinting().create().toJson(root) : root.toString();
	}
}
