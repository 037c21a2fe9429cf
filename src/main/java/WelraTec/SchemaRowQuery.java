package WelraTec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Map;

/**
 * INFER on the query service: INFER `bucket`[.`scope`][.`collection`] WITH {sample_size, num_sample_values,
 * similarity_metric} from the properties bucket, scope, collection and InferSampleSize, InferNumSampleValues,
 * InferSimilarityMetric. One row per leaf property of every flavor: ColumnName, DataTypeName, other:Field and
 * other:PathSpec (as DataRowQuery's mode schema,pathspecs) and other:FlavorExpr (DropBase.toFlavorName of the flavor).
 */
public class SchemaRowQuery extends DataRowQuery {

	@Override
	public void execute(RequestContext context) throws SchemaException {
		context.getProperties().setValue("query", statement(context.getProperties()));
		super.execute(context);
	}

	/**
	 * The INFER statement for the keyspace in the properties bucket, scope and collection.
	 */
	static String statement(ResultRow properties) {
		StringBuilder infer = new StringBuilder("INFER ").append(quoteIdentifier(properties.get("bucket")));
		for (String part : new String[] { properties.get("scope"), properties.get("collection") }) {
			if (!Strings.isNullOrEmpty(part)) infer.append('.').append(quoteIdentifier(part));
		}
		double similarity;
		try {
			similarity = Double.parseDouble(properties.get("InferSimilarityMetric"));
		} catch (RuntimeException e) {
			similarity = 0.6;
		}
		return infer.append(" WITH {\"sample_size\": ").append(Strings.toInt(properties.get("InferSampleSize"), 1000))
				.append(", \"num_sample_values\": ").append(Strings.toInt(properties.get("InferNumSampleValues"), 5))
				.append(", \"similarity_metric\": ").append(similarity).append('}').toString();
	}

	@Override
	protected boolean writeColumns(RequestContext context, JsonArray results, boolean flattenObjects, int flattenArrays,
			String separator) {
		for (JsonElement flavor : results.size() == 0 ? new JsonArray() : results.get(0).getAsJsonArray()) {
			JsonObject description = flavor.getAsJsonObject();
			String name = DropBase.toFlavorName(description.has("Flavor") ? description.get("Flavor").getAsString() : "");
			if (description.has("properties")) {
				writeProperties(context, description.getAsJsonObject("properties"), "", "", name, flattenObjects, separator);
			}
		}
		return true;
	}

	private static void writeProperties(RequestContext context, JsonObject properties, String prefix, String pathSpec,
			String flavor, boolean flattenObjects, String separator) {
		for (Map.Entry<String, JsonElement> property : properties.entrySet()) {
			JsonObject description = property.getValue().getAsJsonObject();
			String name = prefix + property.getKey();
			String spec = prefix.isEmpty() ? "" : childSpec(pathSpec, 'o');
			String type = typeOf(description);
			if (type.equals("object") && flattenObjects && description.has("properties")) {
				writeProperties(context, description.getAsJsonObject("properties"), name + separator, spec, flavor, flattenObjects, separator);
			} else {
				writeColumn(context, name, type.equals("object") ? "string" : type, spec);
				context.setValue("other:FlavorExpr", flavor);
				context.commitRow();
			}
		}
	}

	/**
	 * The column type of an INFER property: string, boolean, object, or the number type that
	 * row sampling gives its samples; string when it has several types besides null.
	 */
	private static String typeOf(JsonObject description) {
		JsonElement types = description.get("type");
		String type = null;
		for (JsonElement t : types.isJsonArray() ? types.getAsJsonArray() : new JsonArray()) {
			if (!t.getAsString().equals("null")) type = type == null ? t.getAsString() : "string";
		}
		if (!types.isJsonArray()) type = types.getAsString();
		if ("number".equals(type)) {
			type = "integer";
			for (JsonElement sample : description.has("samples") ? description.getAsJsonArray("samples") : new JsonArray()) {
				if (sample.isJsonPrimitive()) type = DataRowQuery.widen(type, DataRowQuery.typeOf(sample));
			}
		}
		return type == null || type.equals("array") || type.equals("null") ? "string" : type;
	}
}
