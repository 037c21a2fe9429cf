package WelraTec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Runs the statement in property "query" on the N1QL service (POST /query/service on N1QLPort), or on
 * Analytics (/analytics/service on AnalyticsPort) when CouchbaseService is Analytics, with the
 * parameters in "queryoptions" (see QueryOptionsApplier). Mode data: one row per result, objects
 * flattened into "a.b" columns (PeriodsSeparator) when FlattenObjects, the first FlattenArrays items
 * of arrays into "a.0" columns, anything else kept as JSON text. With pushsuccess = true, a statement
 * without results gives one row Success = true. Mode data,schema: see emitWithSchema.
 */
public class DataRowQuery extends CouchbaseTableSupport implements SchemaSource {

	@Override
	public String getName() {
		return "";
	}

	@Override
	public void execute(RequestContext context) throws SchemaException {
		initialize(context, context.getProperties());
		StringBuilder form = new StringBuilder();
		QueryOptionsApplier.addOption(form, "statement", properties.getValue("query"));
		String options = properties.getValue("queryoptions");
		if (!Strings.isNullOrEmpty(options)) form.append('&').append(options);
		int port = Strings.toInt(properties.getValue(analyticsService ? "AnalyticsPort" : "N1QLPort"), 0);
		HttpResponse<String> response = new RestCallOptions(context).send("POST", port,
				analyticsService ? "/analytics/service" : "/query/service", form.toString(), "application/x-www-form-urlencoded");
		JsonObject answer;
		try {
			answer = JsonParser.parseString(response.body()).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new SchemaException("Couchbase", "Query failed (HTTP " + response.statusCode() + "): " + response.body(), e);
		}
		if (answer.has("errors") || response.statusCode() >= 400) {
			StringBuilder message = new StringBuilder();
			if (answer.has("errors")) {
				for (JsonElement error : answer.getAsJsonArray("errors")) {
					if (message.length() > 0) message.append("; ");
					JsonObject item = error.isJsonObject() ? error.getAsJsonObject() : null;
					message.append(item != null && item.has("msg") ? item.get("code") + ": " + item.get("msg").getAsString() : error.toString());
				}
			}
			throw new SchemaException("Couchbase", "Query failed: " + (message.length() > 0 ? message : response.body()));
		}
		boolean flattenObjects = Strings.toBoolean(properties.getValue("FlattenObjects"), true);
		int flattenArrays = Strings.toInt(properties.getValue("FlattenArrays"), 0);
		String separator = Strings.emptyToDefault(properties.getValue("PeriodsSeparator"), ".");
		JsonArray results = answer.has("results") ? answer.getAsJsonArray("results") : new JsonArray();
		if (Strings.equalsIgnoreCase(properties.getValue("mode"), "data,schema")) {
			emitWithSchema(context, results, flattenObjects, flattenArrays, separator);
			return;
		}
		if (writeColumns(context, results, flattenObjects, flattenArrays, separator)) return;
		for (JsonElement result : results) {
			Map<String, JsonElement> row = new LinkedHashMap<String, JsonElement>();
			if (result.isJsonObject()) {
				for (Map.Entry<String, JsonElement> field : result.getAsJsonObject().entrySet()) {
					flatten(row, field.getKey(), field.getValue(), flattenObjects, flattenArrays, separator);
				}
			} else {
				flatten(row, "value", result, flattenObjects, flattenArrays, separator);
			}
			for (Map.Entry<String, JsonElement> column : row.entrySet()) context.setValue(column.getKey(), text(column.getValue()));
			context.commitRow();
		}
		if (results.size() == 0 && Strings.toBoolean(properties.getValue("pushsuccess"), false)) {
			context.setValue("Success", "true");
			context.commitRow();
		}
	}

	/**
	 * The value as a column value: null for none, the text of a primitive, else JSON.
	 */
	private static String text(JsonElement value) {
		return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	/**
	 * Mode data,schema: one @isschema row per column (ColumnName, DataTypeName, BaseTableName) first,
	 * then one row per result with a value for every column, in column order (none with schemaonly).
	 * The columns are columnorder#i (typed by typeoverride#i, tables from tableorder#i), or else those of
	 * the results; a column without a type is typed from its values when typedetection, else string.
	 */
	private void emitWithSchema(RequestContext context, JsonArray results, boolean flattenObjects, int flattenArrays,
			String separator) throws SchemaException {
		List<String> columns = new ArrayList<String>();
		for (int i = 0; properties.getValue("columnorder#" + i) != null; i++) columns.add(properties.getValue("columnorder#" + i));
		LinkedHashSet<String> seen = new LinkedHashSet<String>();
		List<Map<String, JsonElement>> rows = new ArrayList<Map<String, JsonElement>>();
		for (JsonElement result : results) {
			Map<String, JsonElement> row = new LinkedHashMap<String, JsonElement>();
			if (result.isJsonObject()) {
				for (Map.Entry<String, JsonElement> field : result.getAsJsonObject().entrySet()) {
					flatten(row, field.getKey(), field.getValue(), flattenObjects, flattenArrays, separator);
				}
			} else {
				row.put("value", result);
			}
			seen.addAll(row.keySet());
			rows.add(row);
		}
		boolean given = !columns.isEmpty();
		if (!given) columns.addAll(seen);
		int maxLength = Strings.toInt(properties.getValue("truncatecolumnnames"), -1);
		for (int i = 0; i < columns.size(); i++) {
			String type = given ? ColumnOrder.toTypeName(Strings.toInt(properties.getValue("typeoverride#" + i), -99)) : null;
			if (type == null) type = Strings.toBoolean(properties.getValue("typedetection"), true) ? detectType(rows, columns.get(i)) : "string";
			context.setValue("@isschema", "true");
			context.setValue("ColumnName", truncateName(columns.get(i), maxLength));
			context.setValue("DataTypeName", type);
			if (properties.getValue("tableorder#" + i) != null) context.setValue("BaseTableName", properties.getValue("tableorder#" + i));
			context.commitRow();
		}
		if (Strings.toBoolean(properties.getValue("schemaonly"), false)) return;
		for (Map<String, JsonElement> row : rows) {
			for (String column : columns) {
				context.setValue(truncateName(column, maxLength), text(row.get(column)));
			}
			context.commitRow();
		}
	}

	private static void flatten(Map<String, JsonElement> row, String name, JsonElement value, boolean flattenObjects,
			int flattenArrays, String separator) {
		if (value.isJsonObject() && flattenObjects) {
			for (Map.Entry<String, JsonElement> field : value.getAsJsonObject().entrySet()) {
				flatten(row, name + separator + field.getKey(), field.getValue(), flattenObjects, flattenArrays, separator);
			}
		} else if (value.isJsonArray() && flattenArrays > 0) {
			for (int i = 0; i < Math.min(value.getAsJsonArray().size(), flattenArrays); i++) {
				flatten(row, name + separator + i, value.getAsJsonArray().get(i), flattenObjects, flattenArrays, separator);
			}
		} else {
			row.put(name, value);
		}
	}

	/**
	 * Mode schema,pathspecs: instead of the results, one row per column they have, in order of appearance:
	 * ColumnName, DataTypeName (string, boolean, integer, long or double as the values are; all string when
	 * typedetection is false), other:Field (the column's path, its names joined by PeriodsSeparator) and
	 * other:PathSpec ("" for a top-level field, else one letter per name: o object member, a array item).
	 * False in the other modes.
	 */
	protected boolean writeColumns(RequestContext context, JsonArray results, boolean flattenObjects, int flattenArrays,
			String separator) throws SchemaException {
		if (!Strings.equalsIgnoreCase(properties.getValue("mode"), "schema,pathspecs")) return false;
		boolean detect = Strings.toBoolean(properties.getValue("typedetection"), true);
		LinkedHashMap<String, String[]> columns = new LinkedHashMap<String, String[]>();
		for (JsonElement result : results) {
			if (result.isJsonObject()) {
				for (Map.Entry<String, JsonElement> field : result.getAsJsonObject().entrySet()) {
					addColumn(columns, field.getKey(), "", field.getValue(), flattenObjects, flattenArrays, separator);
				}
			} else {
				addColumn(columns, "value", "", result, flattenObjects, flattenArrays, separator);
			}
		}
		for (String[] column : columns.values()) {
			writeColumn(context, column[0], detect && column[2] != null ? column[2] : "string", column[1]);
			context.commitRow();
		}
		return true;
	}

	static void writeColumn(RequestContext context, String name, String type, String pathSpec) {
		context.setValue("ColumnName", name);
		context.setValue("DataTypeName", type);
		context.setValue("other:Field", name);
		context.setValue("other:PathSpec", pathSpec);
	}

	/**
	 * The path spec of a name below a column with the given spec (see writeColumns).
	 */
	static String childSpec(String pathSpec, char kind) {
		return (pathSpec.isEmpty() ? "o" : pathSpec) + kind;
	}

	private static void addColumn(Map<String, String[]> columns, String name, String pathSpec, JsonElement value,
			boolean flattenObjects, int flattenArrays, String separator) {
		if (value.isJsonObject() && flattenObjects) {
			for (Map.Entry<String, JsonElement> field : value.getAsJsonObject().entrySet()) {
				addColumn(columns, name + separator + field.getKey(), childSpec(pathSpec, 'o'), field.getValue(), flattenObjects,
						flattenArrays, separator);
			}
		} else if (value.isJsonArray() && flattenArrays > 0) {
			JsonArray items = value.getAsJsonArray();
			for (int i = 0; i < Math.min(items.size(), flattenArrays); i++) {
				addColumn(columns, name + separator + i, childSpec(pathSpec, 'a'), items.get(i), flattenObjects, flattenArrays, separator);
			}
		} else {
			String type = typeOf(value);
			String key = pathSpec + "|" + name;
			String[] column = columns.get(key);
			if (column == null) columns.put(key, new String[] { name, pathSpec, type });
			else column[2] = widen(column[2], type);
		}
	}

	/**
	 * The type of the column's values (see typeOf and widen); string when it has none.
	 */
	private static String detectType(List<Map<String, JsonElement>> rows, String column) {
		String type = null;
		for (Map<String, JsonElement> row : rows) {
			JsonElement value = row.get(column);
			if (value != null) type = widen(type, typeOf(value));
		}
		return type == null ? "string" : type;
	}

	/**
	 * The type of a value: null for null, string for text, objects and arrays.
	 */
	static String typeOf(JsonElement value) {
		if (value.isJsonNull()) return null;
		if (!value.isJsonPrimitive() || value.getAsJsonPrimitive().isString()) return "string";
		if (value.getAsJsonPrimitive().isBoolean()) return "boolean";
		try {
			long number = Long.parseLong(value.getAsString());
			return number == (int) number ? "integer" : "long";
		} catch (NumberFormatException e) {
			return "double";
		}
	}

	/**
	 * The type that holds values of both types: the wider number type, else string (null is no type).
	 */
	static String widen(String a, String b) {
		if (a == null || b == null || a.equals(b)) return a == null ? b : a;
		int x = NUMBERS.indexOf(a);
		int y = NUMBERS.indexOf(b);
		return x < 0 || y < 0 ? "string" : NUMBERS.get(Math.max(x, y));
	}

	private static final List<String> NUMBERS = List.of("integer", "long", "double");
}
