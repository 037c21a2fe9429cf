package WelraTec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;

/**
 * Parses JSON text (with gson) into a tree and moves through it with XPath-like paths: the document is
 * {@code /json}, {@code name} a member, {@code [i]} the i-th element of an array (from 1), {@code .} here, {@code ..} the parent;
 * a path that starts with {@code /} is taken from the top, any other from the current element.
 */
class JsonParser {

	private boolean buildDom;
	private String input;
	private JsonElement root;
	/** The elements from the document down to the current one. */
	private ArrayList<JsonElement> current = new ArrayList<JsonElement>();

	/**
	 * Whether parse() keeps the tree to move through; without it parse() only checks the text.
	 */
	public void setBuildDom(boolean buildDom) {
		this.buildDom = buildDom;
	}

	public void setInput(String input) {
		this.input = input;
	}

	/**
	 * Parses the input; the current element becomes {@code /json}.
	 */
	public void parse() {
		JsonElement document = com.google.gson.JsonParser.parseString(input);
		root = buildDom ? document : null;
		current = new ArrayList<JsonElement>();
		if (root != null) current.add(root);
	}

	/**
	 * Makes the element at the path the current one.
	 */
	public void setXPath(String xpath) throws SchemaException {
		ArrayList<JsonElement> target = resolve(xpath);
		if (target == null) throw new SchemaException("JsonParser", "No JSON element at " + xpath);
		current = target;
	}

	/**
	 * Whether an element exists at the path.
	 */
	public boolean hasXPath(String xpath) throws SchemaException {
		return resolve(xpath) != null;
	}

	/**
	 * The number of elements of the current array (0 for any other element).
	 */
	public int getChildCount() throws SchemaException {
		JsonElement e = element();
		return e.isJsonArray() ? e.getAsJsonArray().size() : 0;
	}

	/**
	 * The JSON text of the current element (strings keep their quotes).
	 */
	public String getText() throws SchemaException {
		return element().toString();
	}

	private JsonElement element() throws SchemaException {
		if (current.isEmpty()) throw new SchemaException("JsonParser", "No JSON document was parsed into a tree");
		return current.get(current.size() - 1);
	}

	private ArrayList<JsonElement> resolve(String xpath) throws SchemaException {
		ArrayList<JsonElement> path = new ArrayList<JsonElement>();
		String rest = xpath;
		if (xpath.startsWith("/")) {
			if (root == null) throw new SchemaException("JsonParser", "No JSON document was parsed into a tree");
			if (!xpath.equals("/json") && !xpath.startsWith("/json/")) return null;
			path.add(root);
			rest = xpath.substring(5);
		} else {
			element();
			path.addAll(current);
		}
		for (String step : rest.split("/")) {
			if (step.isEmpty() || step.equals(".")) continue;
			if (step.equals("..")) {
				if (path.size() == 1) return null;
				path.remove(path.size() - 1);
				continue;
			}
			JsonElement child = child(path.get(path.size() - 1), step);
			if (child == null) return null;
			path.add(child);
		}
		return path;
	}

	private static JsonElement child(JsonElement parent, String step) {
		if (step.startsWith("[") && step.endsWith("]")) {
			int i = Strings.toInt(step.substring(1, step.length() - 1), 0) - 1;
			if (!parent.isJsonArray()) return null;
			JsonArray array = parent.getAsJsonArray();
			return i >= 0 && i < array.size() ? array.get(i) : null;
		}
		if (!parent.isJsonObject()) return null;
		JsonObject object = parent.getAsJsonObject();
		return object.get(step);
	}
}
