/*
 * A stand-in for Couchbase Server, written for this project's tests and example; it is not Couchbase code.
 * One plain HTTP server on one port (127.0.0.1) answers, from data held in memory:
 *   the management REST API: GET /pools, buckets, scopes and collections (list, create, delete, flush);
 *   the N1QL query service (POST /query/service) and the Analytics service (POST /analytics/service,
 *   with Metadata.`Dataset` listing the buckets and collections as datasets).
 * It evaluates only the statement shapes the driver sends: INSERT/UPSERT ... (KEY, VALUE) VALUES,
 * SELECT ... FROM ks [AS a] [USE KEYS] [UNNEST] [[LEFT|INNER] JOIN ks AS b ON cond] [WHERE] [ORDER BY] [LIMIT] [OFFSET] [UNION [ALL] SELECT ...], UPDATE/DELETE with
 * USE KEYS, WHERE and RETURNING (UPDATE: SET path = value [FOR [pos:]var IN array [WHEN cond] END], one FOR only),
 * ARRAY value FOR [pos:]var IN array [WHEN cond] END, CASE WHEN, CREATE/DROP [PRIMARY] INDEX (listed in system:indexes)
 * and INFER (META() of a joined row is that of its first keyspace's document). Anything else answers a N1QL-style
 * "unsupported" error.
 * Every path needs HTTP Basic auth with the user and password given.
 * Standalone: java couchbase.CouchbaseStandIn port user password [implementationVersion] [isEnterprise]
 */
package couchbase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class CouchbaseStandIn {

	/** Allowed values of the bucket settings it checks (others are taken as they are). */
	private static final Map<String, String> BUCKET_VALUES = Map.of(
		"bucketType", "couchbase|membase|ephemeral|memcached",
		"ramQuotaMB", "\\d{1,9}",
		"flushEnabled", "[01]",
		"replicaNumber", "[0-3]",
		"replicaIndex", "[01]",
		"evictionPolicy", "valueOnly|fullEviction|noEviction|nruEviction",
		"compressionMode", "off|passive|active",
		"conflictResolutionType", "seqno|lww|custom",
		"threadsNumber", "[2-8]",
		"parallelDBAndViewCompaction", "true|false");

	private final HttpServer server;
	private final String credentials;
	private final String version;
	private final boolean enterprise;
	private final Map<String, Bucket> buckets = new LinkedHashMap<>();
	private final List<JsonObject> indexes = new ArrayList<>();
	private final List<String> statements = new ArrayList<>();
	private int nextUid = 1;

	/** The documents of one collection (id -> document) and their expirations. */
	private static final class Keyspace {
		final Map<String, JsonObject> docs = new LinkedHashMap<>();
		final Map<String, Long> expiration = new HashMap<>();
	}

	private static final class Bucket {
		final Map<String, String> settings;
		final Map<String, Map<String, Keyspace>> scopes = new LinkedHashMap<>();

		Bucket(Map<String, String> settings) {
			this.settings = settings;
			scopes.put("_default", new LinkedHashMap<>(Map.of("_default", new Keyspace())));
		}
	}

	/** A N1QL error: code, message and HTTP status. */
	@SuppressWarnings("serial")
	private static final class QueryError extends RuntimeException {
		final int code;
		final int status;

		QueryError(int code, int status, String message) {
			super(message);
			this.code = code;
			this.status = status;
		}
	}

	private CouchbaseStandIn(int port, String user, String password, String version, boolean enterprise) throws IOException {
		this.credentials = user + ":" + password;
		this.version = version;
		this.enterprise = enterprise;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a stand-in on 127.0.0.1 (port 0 = a free port). */
	public static CouchbaseStandIn start(int port, String user, String password, String version, boolean enterprise) throws IOException {
		return new CouchbaseStandIn(port, user, password, version, enterprise);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: CouchbaseStandIn port user password [implementationVersion] [isEnterprise]");
			System.exit(2);
		}
		CouchbaseStandIn s = start(Integer.parseInt(args[0]), args[1], args[2],
			args.length > 3 ? args[3] : "7.2.0-1234-enterprise", args.length <= 4 || Boolean.parseBoolean(args[4]));
		System.out.println("Couchbase Server stand-in listening on http://127.0.0.1:" + s.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The live document map of a keyspace (`bucket` or `bucket.scope.collection`), or null if it does not exist. */
	public synchronized Map<String, JsonObject> documents(String keyspace) {
		String[] p = split(keyspace, 2);
		Keyspace k = p == null ? null : find(p[0], p[1], p[2]);
		return k == null ? null : k.docs;
	}

	/** Whether a bucket, `bucket.scope` or `bucket.scope.collection` exists. */
	public synchronized boolean exists(String path) {
		String[] s = split(path, 1);
		String[] c = split(path, 2);
		return buckets.containsKey(path) || s != null && buckets.get(s[0]).scopes.containsKey(s[1])
			|| c != null && find(c[0], c[1], c[2]) != null;
	}

	/** Every N1QL / SQL++ statement received, in order. */
	public synchronized List<String> statements() {
		return new ArrayList<>(statements);
	}

	/** Splits a path into a known bucket (whose name may hold dots) and `parts` more names. */
	private String[] split(String path, int parts) {
		if (parts == 2 && buckets.containsKey(path)) return new String[] { path, "_default", "_default" };
		String[] p = new String[parts + 1];
		String rest = path;
		for (int i = parts; i > 0; i--) {
			int dot = rest.lastIndexOf('.');
			if (dot < 0) return null;
			p[i] = rest.substring(dot + 1);
			rest = rest.substring(0, dot);
		}
		p[0] = rest;
		return buckets.containsKey(rest) ? p : null;
	}

	private Keyspace find(String bucket, String scope, String collection) {
		Bucket b = buckets.get(bucket);
		Map<String, Keyspace> s = b == null ? null : b.scopes.get(scope);
		return s == null ? null : s.get(collection);
	}

	/** A JSON object from name, value pairs (String, Number, Boolean or JsonElement values). */
	private static JsonObject obj(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
				: v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(String.valueOf(v)));
		}
		return o;
	}

	private static JsonArray arr(JsonElement... items) {
		JsonArray a = new JsonArray();
		for (JsonElement item : items) {
			a.add(item);
		}
		return a;
	}

	// ---------------------------------------------------------------------
	// HTTP
	// ---------------------------------------------------------------------

	private synchronized void handle(HttpExchange ex) throws IOException {
		String[] reply;
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply = authorized(ex.getRequestHeaders().getFirst("Authorization")) ? route(ex, body) : new String[] { "401", "" };
		} catch (RuntimeException e) {
			reply = new String[] { "500", obj("errors", obj("_", String.valueOf(e))).toString() };
		}
		if (reply[0].equals("401")) {
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Couchbase Server Admin / REST\"");
		}
		byte[] out = reply[1].getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", reply[1].startsWith("{") ? "application/json" : "text/plain");
		ex.sendResponseHeaders(Integer.parseInt(reply[0]), out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private boolean authorized(String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
		try {
			return credentials.equals(new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private String[] route(HttpExchange ex, String body) {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getRawPath();
		if (path.equals("/pools") && method.equals("GET")) {
			return ok(obj("isAdminCreds", true, "isEnterprise", enterprise, "implementationVersion", version,
				"pools", arr(obj("name", "default", "uri", "/pools/default"))).toString());
		}
		if ((path.equals("/query/service") || path.equals("/analytics/service")) && method.equals("POST")) {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			return query(type != null && type.contains("json") ? json(body) : form(body), path.startsWith("/analytics"));
		}
		String[] p = path.substring(1).split("/");
		for (int i = 0; i < p.length; i++) {
			p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
		}
		if (p.length >= 3 && p[0].equals("pools") && p[1].equals("default") && p[2].equals("buckets")) {
			return manage(method, p, form(body));
		}
		return new String[] { "404", "Not found." };
	}

	private static Map<String, String> form(String body) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static Map<String, String> json(String body) {
		Map<String, String> map = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
			map.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
		}
		return map;
	}

	private static String[] ok(String body) {
		return new String[] { "200", body };
	}

	private static String[] error(int status, String field, String message) {
		return new String[] { String.valueOf(status), obj("errors", obj(field, message)).toString() };
	}

	// ---------------------------------------------------------------------
	// Management REST: buckets, scopes, collections
	// ---------------------------------------------------------------------

	private String[] manage(String method, String[] p, Map<String, String> form) {
		boolean post = method.equals("POST");
		boolean delete = method.equals("DELETE");
		if (p.length == 3 && post) return createBucket(form);
		if (p.length == 3 && method.equals("GET")) {
			JsonArray list = new JsonArray();
			buckets.forEach((name, bucket) -> list.add(obj("name", name, "bucketType", bucket.settings.getOrDefault("bucketType", "couchbase"))));
			return ok(list.toString());
		}
		Bucket b = p.length > 3 ? buckets.get(p[3]) : null;
		if (b == null) return new String[] { "404", "Requested resource not found." };
		if (p.length == 4 && delete) {
			buckets.remove(p[3]);
			indexes.removeIf(i -> on(i, p[3], null, null));
			return ok("");
		}
		if (p.length == 6 && post && p[4].equals("controller") && p[5].equals("doFlush")) {
			if (!"1".equals(b.settings.get("flushEnabled"))) return error(400, "_", "Flush is disabled for the bucket");
			b.scopes.values().forEach(s -> s.values().forEach(k -> {
				k.docs.clear();
				k.expiration.clear();
			}));
			return ok("");
		}
		if (p.length < 5 || !p[4].equals("scopes")) return new String[] { "404", "Not found." };
		if (p.length == 5 && method.equals("GET")) {
			JsonArray scopes = new JsonArray();
			b.scopes.forEach((name, collections) -> {
				JsonArray list = new JsonArray();
				collections.keySet().forEach(c -> list.add(obj("name", c)));
				scopes.add(obj("name", name, "collections", list));
			});
			return ok(obj("uid", Integer.toHexString(nextUid), "scopes", scopes).toString());
		}
		if (p.length == 5 && post) {
			String name = form.get("name");
			String bad = badName(name, "Scope");
			if (bad == null && b.scopes.containsKey(name)) bad = "Scope with name \"" + name + "\" already exists";
			if (bad != null) return error(400, "name", bad);
			b.scopes.put(name, new LinkedHashMap<>());
			return uid();
		}
		Map<String, Keyspace> s = p.length > 5 ? b.scopes.get(p[5]) : null;
		if (s == null) return error(404, "scope", "Scope with name \"" + (p.length > 5 ? p[5] : "") + "\" is not found");
		if (p.length == 6 && delete) {
			if (p[5].equals("_default")) return error(400, "_", "Deleting _default scope is not allowed");
			b.scopes.remove(p[5]);
			indexes.removeIf(i -> on(i, p[3], p[5], null));
			return uid();
		}
		if (p.length == 7 && post && p[6].equals("collections")) {
			String name = form.get("name");
			String bad = badName(name, "Collection");
			if (bad == null && s.containsKey(name)) bad = "Collection with name \"" + name + "\" in scope \"" + p[5] + "\" already exists";
			if (bad != null) return error(400, "name", bad);
			s.put(name, new Keyspace());
			return uid();
		}
		if (p.length == 8 && delete && p[6].equals("collections")) {
			if (s.remove(p[7]) == null) {
				return error(404, "collection", "Collection with name \"" + p[7] + "\" in scope \"" + p[5] + "\" is not found");
			}
			indexes.removeIf(i -> on(i, p[3], p[5], p[7]));
			return uid();
		}
		return new String[] { "404", "Not found." };
	}

	private String[] createBucket(Map<String, String> form) {
		JsonObject errors = new JsonObject();
		String name = form.get("name");
		if (name == null || name.isEmpty()) {
			errors.addProperty("name", "Bucket name cannot be empty");
		} else if (!name.matches("[A-Za-z0-9_%-][A-Za-z0-9._%-]{0,99}")) {
			errors.addProperty("name", "Bucket name can only contain characters in range A-Z, a-z, 0-9 as well as underscore, period, dash & percent and cannot start with a period");
		} else if (buckets.containsKey(name)) {
			errors.addProperty("name", "Bucket with given name already exists");
		}
		for (Map.Entry<String, String> e : BUCKET_VALUES.entrySet()) {
			String value = form.get(e.getKey());
			if (value != null && !value.matches(e.getValue())) {
				errors.addProperty(e.getKey(), e.getKey() + " must be one of " + e.getValue().replace("|", ", ") + ", not \"" + value + "\"");
			} else if (value != null && e.getKey().equals("ramQuotaMB") && Integer.parseInt(value) < 100) {
				errors.addProperty("ramQuotaMB", "RAM quota cannot be less than 100 MB");
			}
		}
		if (errors.size() > 0) return new String[] { "400", obj("errors", errors).toString() };
		// Couchbase Server answers 202 and readies a new bucket in the background. Here the bucket
		// and its _default scope and collection exist before the reply is sent, so a query can
		// follow at once.
		buckets.put(name, new Bucket(new HashMap<>(form)));
		return new String[] { "202", "" };
	}

	private static String badName(String name, String what) {
		if (name == null || name.isEmpty()) return what + " name cannot be empty";
		if (name.matches("[A-Za-z0-9-][A-Za-z0-9_%-]{0,250}")) return null;
		return what + " name can only contain characters A-Z, a-z, 0-9 and _ - %, and cannot start with _ or %";
	}

	private String[] uid() {
		return ok(obj("uid", Integer.toHexString(nextUid++)).toString());
	}

	/** Whether an index row belongs to the bucket (and scope, and collection, when not null). */
	private static boolean on(JsonObject index, String bucket, String scope, String collection) {
		boolean inCollection = index.has("bucket_id");
		String b = index.get(inCollection ? "bucket_id" : "keyspace_id").getAsString();
		String s = inCollection ? index.get("scope_id").getAsString() : "_default";
		String c = inCollection ? index.get("keyspace_id").getAsString() : "_default";
		return b.equals(bucket) && (scope == null || s.equals(scope)) && (collection == null || c.equals(collection));
	}

	// ---------------------------------------------------------------------
	// Query and Analytics services
	// ---------------------------------------------------------------------

	private String[] query(Map<String, String> params, boolean analytics) {
		long start = System.nanoTime();
		JsonObject out = obj("requestID", UUID.randomUUID().toString());
		JsonObject metrics = new JsonObject();
		int status = 200;
		String statement = params.get("statement");
		try {
			if (statement == null) throw new QueryError(1050, 400, "No statement or prepared value");
			statements.add(statement);
			Statement s = new Statement(statement, analytics);
			JsonArray results = s.run();
			out.add("results", results);
			out.addProperty("status", "success");
			metrics.addProperty("resultCount", results.size());
			metrics.addProperty("resultSize", results.toString().length());
			if (s.mutations >= 0) metrics.addProperty("mutationCount", s.mutations);
		} catch (QueryError e) {
			out.add("errors", arr(obj("code", e.code, "msg", e.getMessage())));
			out.addProperty("status", "errors");
			metrics.addProperty("resultCount", 0);
			metrics.addProperty("errorCount", 1);
			status = e.status;
		}
		String elapsed = String.format("%.3fms", (System.nanoTime() - start) / 1e6);
		metrics.addProperty("elapsedTime", elapsed);
		metrics.addProperty("executionTime", elapsed);
		out.add("metrics", metrics);
		return new String[] { String.valueOf(status), out.toString() };
	}

	private static QueryError unsupported(String what) {
		return new QueryError(3000, 400, "syntax error - not supported by the Couchbase Server stand-in: " + what);
	}

	/** What one row of a statement sees: aliases, the default alias, the document id and keyspace, the projected row. */
	private static final class Env {
		final Map<String, JsonElement> vars = new LinkedHashMap<>();
		String dflt;
		String id;
		Keyspace ks;
		JsonObject proj;

		Env copy() {
			Env e = new Env();
			e.vars.putAll(vars);
			e.dflt = dflt;
			e.id = id;
			e.ks = ks;
			return e;
		}
	}

	/** An expression; Java null is MISSING. */
	private interface Ex {
		JsonElement eval(Env env);
	}

	/** META(alias): the row's document id and expiration. */
	private static final class Meta implements Ex {
		public JsonElement eval(Env env) {
			return obj("id", env.id, "expiration", env.ks == null ? 0 : env.ks.expiration.getOrDefault(env.id, 0L), "type", "json");
		}
	}

	/** A path: a variable or field name (base) or a value (root), then `.field` and `[index]` steps. */
	private static final class Path implements Ex {
		final String base;
		final Ex root;
		final List<Object> steps = new ArrayList<>();

		Path(String base, Ex root) {
			this.base = base;
			this.root = root;
		}

		public JsonElement eval(Env env) {
			JsonElement v;
			if (root != null) {
				v = root.eval(env);
			} else if (env.vars.containsKey(base)) {
				v = env.vars.get(base);
			} else if (env.proj != null && env.proj.has(base)) {
				v = env.proj.get(base);
			} else {
				v = field(env.vars.get(env.dflt), base);
			}
			for (Object step : steps) {
				v = step instanceof String ? field(v, (String) step) : index(v, ((Ex) step).eval(env));
			}
			return v;
		}

		String name() {
			for (int i = steps.size() - 1; i >= 0; i--) {
				if (steps.get(i) instanceof String) return (String) steps.get(i);
			}
			return base;
		}
	}

	private static JsonElement field(JsonElement v, String name) {
		return v != null && v.isJsonObject() ? v.getAsJsonObject().get(name) : null;
	}

	private static JsonElement index(JsonElement v, JsonElement i) {
		if (v == null || !v.isJsonArray() || !isNumber(i)) return null;
		int n = i.getAsInt() < 0 ? v.getAsJsonArray().size() + i.getAsInt() : i.getAsInt();
		return n >= 0 && n < v.getAsJsonArray().size() ? v.getAsJsonArray().get(n) : null;
	}

	/** A projection term: `*` or `alias.*` (star set, expr null), or an expression with its name. */
	private record Proj(boolean star, String alias, Ex expr, String name) {
	}

	private record Tok(char kind, String text, int start, int end) {
	}

	/** FOR [pos:]var IN array: the names bound to each item's position (or null) and to the item. */
	private record Dim(String pos, String var, Ex in) {
	}

	/** One statement: tokens, parser and evaluator over the stand-in's data. */
	private final class Statement {
		final String text;
		final boolean analytics;
		final List<Tok> toks = new ArrayList<>();
		int pos;
		int mutations = -1;
		String lastBucket, lastScope, lastCollection, lastName;

		Statement(String text, boolean analytics) {
			this.text = text;
			this.analytics = analytics;
			lex();
		}

		/** Tokens: 'i' backquoted name, 's' string, 'n' number, 'w' word, 'p' punctuation, 'e' end. */
		void lex() {
			int i = 0;
			int n = text.length();
			while (true) {
				while (i < n && Character.isWhitespace(text.charAt(i))) i++;
				if (i >= n) {
					toks.add(new Tok('e', "", n, n));
					return;
				}
				int st = i;
				char c = text.charAt(i);
				StringBuilder sb = new StringBuilder();
				char kind = c == '`' ? 'i' : c == '\'' || c == '"' ? 's' : Character.isDigit(c) ? 'n'
					: Character.isLetter(c) || c == '_' || c == '$' ? 'w' : 'p';
				if (kind == 'i' || kind == 's') {
					for (i++; i < n && text.charAt(i) != c; i++) {
						i += text.charAt(i) == '\\' && kind == 's' ? 1 : 0;
					}
					if (i++ >= n) throw new QueryError(3000, 400, "syntax error - unterminated quote at " + st);
					String quoted = text.substring(st, i);
					sb.append(kind == 'i' ? quoted.substring(1, quoted.length() - 1) : JsonParser.parseString(quoted).getAsString());
				} else if (kind == 'n') {
					while (i < n && (Character.isDigit(text.charAt(i)) || ".eE".indexOf(text.charAt(i)) >= 0
						|| "+-".indexOf(text.charAt(i)) >= 0 && "eE".indexOf(text.charAt(i - 1)) >= 0)) i++;
					sb.append(text, st, i);
				} else if (kind == 'w') {
					while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '$')) i++;
					sb.append(text, st, i);
				} else {
					String two = i + 1 < n ? text.substring(i, i + 2) : "";
					i += List.of("<>", "<=", ">=").contains(two) ? 2 : 1;
					sb.append(text, st, i);
				}
				toks.add(new Tok(kind, sb.toString(), st, i));
			}
		}

		Tok peek(int ahead) {
			return toks.get(Math.min(pos + ahead, toks.size() - 1));
		}

		boolean is(String s) {
			return (peek(0).kind == 'w' || peek(0).kind == 'p') && peek(0).text.equalsIgnoreCase(s);
		}

		boolean accept(String s) {
			if (!is(s)) return false;
			pos++;
			return true;
		}

		void expect(String s) {
			if (!accept(s)) throw unsupported("expected " + s + " at '" + rest() + "' in " + text);
		}

		String rest() {
			return text.substring(peek(0).start);
		}

		String ident() {
			if (peek(0).kind != 'i' && peek(0).kind != 'w') throw unsupported("expected a name at '" + rest() + "' in " + text);
			return toks.get(pos++).text;
		}

		boolean namespace(String name) {
			if (!is(name) || !peek(1).text.equals(":")) return false;
			pos += 2;
			return true;
		}

		JsonArray run() {
			String verb = toks.get(pos++).text.toUpperCase();
			JsonArray results = switch (verb) {
				case "SELECT" -> union(select());
				case "INSERT", "UPSERT" -> insert(verb.equals("UPSERT"));
				case "UPDATE" -> update();
				case "DELETE" -> delete();
				case "CREATE" -> createIndex();
				case "DROP" -> dropIndex();
				case "INFER" -> infer();
				default -> throw unsupported(text);
			};
			accept(";");
			if (peek(0).kind != 'e') throw unsupported("'" + rest() + "' in " + text);
			return results;
		}

		// ----- keyspaces, FROM, WHERE -----

		/** Reads (parts null) or takes a keyspace path and resolves it; sets lastBucket, lastScope, lastCollection, lastName. */
		Keyspace keyspace(List<String> parts) {
			if (parts == null) {
				namespace("default");
				parts = new ArrayList<>(List.of(ident()));
				while (accept(".")) parts.add(ident());
			}
			lastName = parts.get(parts.size() - 1);
			lastBucket = parts.size() == 2 && analytics && parts.get(0).equals("Default") ? parts.get(1)
				: parts.size() == 1 || parts.size() == 3 ? parts.get(0) : null;
			lastScope = parts.size() == 3 ? parts.get(1) : "_default";
			lastCollection = parts.size() == 3 ? parts.get(2) : "_default";
			// In Analytics mode, every bucket and collection can be queried as a dataset without
			// being created first. Couchbase Server's Analytics service only knows datasets made
			// with CREATE DATASET or CREATE ANALYTICS COLLECTION.
			if (analytics && parts.equals(List.of("Metadata", "Dataset"))) return datasets();
			Keyspace k = lastBucket == null ? null : find(lastBucket, lastScope, lastCollection);
			if (k != null) return k;
			throw analytics ? new QueryError(24045, 404, "Cannot find dataset with name " + String.join(".", parts))
				: new QueryError(12003, 404, "Keyspace not found in CB datastore: default:" + String.join(".", parts));
		}

		/** Analytics' Metadata.`Dataset`: each bucket in dataverse Default, each other collection in dataverse bucket/scope. */
		Keyspace datasets() {
			// The list is rebuilt from the live buckets on each call. So Metadata.`Dataset` here
			// lists every collection, while Couchbase Server lists only the datasets that were
			// created.
			Keyspace k = new Keyspace();
			buckets.forEach((b, bucket) -> bucket.scopes.forEach((s, collections) -> collections.keySet().forEach(c -> {
				boolean dflt = s.equals("_default") && c.equals("_default");
				k.docs.put(b + "/" + s + "/" + c, obj("DataverseName", dflt ? "Default" : b + "/" + s, "DatasetName", dflt ? b : c,
					"DatatypeName", "AnyType", "DatasetType", "INTERNAL"));
			})));
			return k;
		}

		String alias(String dflt) {
			return accept("AS") || peek(0).kind == 'i' ? ident() : dflt;
		}

		/** FROM keyspace [AS a] [USE KEYS ...] [UNNEST path AS u ...]: one Env per row. */
		List<Env> from() {
			List<Env> envs = new ArrayList<>();
			if (namespace("system")) {
				if (!ident().equals("indexes")) throw unsupported("system:" + toks.get(pos - 1).text);
				String alias = alias("indexes");
				indexes.forEach(i -> envs.add(env(alias, i.get("id").getAsString(), i, null)));
			} else {
				Keyspace k = keyspace(null);
				// Without USE KEYS, rows reads every document of the keyspace, whatever indexes
				// exist in the index list. Couchbase Server's query service instead fails a
				// SELECT, UPDATE or DELETE with a no-index error when the keyspace has no primary
				// index and no usable secondary index.
				envs.addAll(rows(k, alias(lastName), useKeys()));
			}
			List<Env> out = envs;
			while (accept("UNNEST")) {
				Ex path = expr();
				String alias = alias(null);
				if (alias == null) throw unsupported("UNNEST without AS in " + text);
				List<Env> in = out;
				out = new ArrayList<>();
				for (Env e : in) {
					JsonElement a = path.eval(e);
					for (JsonElement item : a != null && a.isJsonArray() ? a.getAsJsonArray() : new JsonArray()) {
						Env c = e.copy();
						c.vars.put(alias, item);
						out.add(c);
					}
				}
			}
			while (is("LEFT") || is("INNER") || is("JOIN")) {
				boolean left = accept("LEFT");
				accept("INNER");
				expect("JOIN");
				Keyspace k = keyspace(null);
				String alias = alias(lastName);
				expect("ON");
				Ex on = expr();
				List<Env> in = out;
				out = new ArrayList<>();
				for (Env e : in) {
					int matches = out.size();
					// The joined keyspace is scanned document by document with no index needed. In
					// Couchbase Server, an ANSI JOIN needs a suitable index on the right-hand
					// keyspace, or a hash-join hint, and otherwise fails.
					for (JsonObject doc : k.docs.values()) {
						Env c = e.copy();
						c.vars.put(alias, doc);
						if (tv(on.eval(c)) == 1) out.add(c);
					}
					if (left && out.size() == matches) out.add(e);
				}
			}
			return out;
		}

		Env env(String alias, String id, JsonObject doc, Keyspace k) {
			Env e = new Env();
			e.vars.put(alias, doc);
			e.dflt = alias;
			e.id = id;
			e.ks = k;
			return e;
		}

		List<String> useKeys() {
			if (!accept("USE")) return null;
			expect("KEYS");
			JsonElement keys = expr().eval(new Env());
			List<String> list = new ArrayList<>();
			for (JsonElement key : keys != null && keys.isJsonArray() ? keys.getAsJsonArray() : arr(orNull(keys))) {
				if (isString(key)) list.add(key.getAsString());
			}
			return list;
		}

		List<Env> rows(Keyspace k, String alias, List<String> keys) {
			List<Env> envs = new ArrayList<>();
			for (String id : keys == null ? k.docs.keySet() : new LinkedHashSet<>(keys)) {
				if (k.docs.containsKey(id)) envs.add(env(alias, id, k.docs.get(id), k));
			}
			return envs;
		}

		List<Env> where(List<Env> envs) {
			if (!accept("WHERE")) return envs;
			Ex cond = expr();
			envs.removeIf(e -> tv(cond.eval(e)) != 1);
			return envs;
		}

		// ----- SELECT and projections -----

		JsonArray select() {
			List<Proj> projs = projections();
			List<Env> envs = where(accept("FROM") ? from() : new ArrayList<>(List.of(new Env())));
			envs.forEach(e -> e.proj = project(projs, e));
			if (accept("ORDER")) {
				expect("BY");
				Comparator<Env> order = null;
				do {
					Ex key = expr();
					Comparator<Env> c = (a, b) -> collate(key.eval(a), key.eval(b));
					c = accept("DESC") ? c.reversed() : c;
					accept("ASC");
					order = order == null ? c : order.thenComparing(c);
				} while (accept(","));
				envs.sort(order);
			}
			long limit = Long.MAX_VALUE;
			long offset = 0;
			while (is("LIMIT") || is("OFFSET")) {
				boolean isLimit = accept("LIMIT") || !accept("OFFSET");
				JsonElement n = expr().eval(new Env());
				if (!isNumber(n)) throw new QueryError(5030, 400, "Invalid LIMIT/OFFSET value " + n);
				limit = isLimit ? n.getAsLong() : limit;
				offset = isLimit ? offset : n.getAsLong();
			}
			JsonArray results = new JsonArray();
			envs.stream().skip(offset).limit(limit).forEach(e -> results.add(e.proj));
			return results;
		}

		/** The rows of the first SELECT and of every UNION [ALL] SELECT after it; without ALL, each row once. */
		JsonArray union(JsonArray results) {
			boolean distinct = false;
			while (accept("UNION")) {
				distinct |= !accept("ALL");
				expect("SELECT");
				results.addAll(select());
			}
			JsonArray unique = new JsonArray();
			for (JsonElement row : results) {
				if (!distinct || !unique.contains(row)) unique.add(row);
			}
			return unique;
		}

		List<Proj> projections() {
			List<Proj> projs = new ArrayList<>();
			do {
				if (accept("*")) {
					projs.add(new Proj(true, null, null, null));
				} else if (peek(0).kind != 's' && peek(1).text.equals(".") && peek(2).text.equals("*")) {
					projs.add(new Proj(true, ident(), null, null));
					pos += 2;
				} else {
					Ex e = expr();
					String name = accept("AS") ? ident() : e instanceof Path ? ((Path) e).name() : null;
					projs.add(new Proj(false, null, e, name == null ? "$" + (projs.size() + 1) : name));
				}
			} while (accept(","));
			return projs;
		}

		JsonObject project(List<Proj> projs, Env env) {
			JsonObject row = new JsonObject();
			for (Proj p : projs) {
				JsonElement v = p.star ? (p.alias == null ? null : new Path(p.alias, null).eval(env)) : p.expr.eval(env);
				if (p.star && p.alias == null) {
					env.vars.forEach(row::add);
				} else if (p.star && v != null && v.isJsonObject()) {
					v.getAsJsonObject().entrySet().forEach(f -> row.add(f.getKey(), f.getValue()));
				} else if (!p.star && v != null) {
					row.add(p.name, v);
				}
			}
			return row;
		}

		JsonArray returning(List<Env> envs) {
			JsonArray results = new JsonArray();
			if (accept("RETURNING")) {
				List<Proj> projs = projections();
				envs.forEach(e -> results.add(project(projs, e)));
			}
			return results;
		}

		// ----- DML -----

		JsonArray insert(boolean upsert) {
			expect("INTO");
			Keyspace k = keyspace(null);
			String alias = alias(lastName);
			expect("(");
			expect("KEY");
			expect(",");
			expect("VALUE");
			boolean options = accept(",");
			if (options) expect("OPTIONS");
			expect(")");
			List<Ex[]> values = new ArrayList<>();
			do {
				accept("VALUES");
				expect("(");
				Ex[] row = { expr(), null, null };
				expect(",");
				row[1] = expr();
				if (options) {
					expect(",");
					row[2] = expr();
				}
				expect(")");
				values.add(row);
			} while (accept(","));
			List<Env> envs = new ArrayList<>();
			mutations = 0;
			for (Ex[] row : values) {
				JsonElement key = row[0].eval(new Env());
				JsonElement doc = row[1].eval(new Env());
				if (key == null || !isString(key)) throw new QueryError(5070, 400, "Cannot INSERT non-string key " + key);
				if (doc == null || !doc.isJsonObject()) throw new QueryError(5070, 400, "The stand-in stores JSON objects only, not " + doc);
				String id = key.getAsString();
				if (!upsert && k.docs.containsKey(id)) throw new QueryError(12009, 400, "Duplicate Key: " + id);
				k.docs.put(id, doc.getAsJsonObject().deepCopy());
				k.expiration.put(id, expiration(field(row[2] == null ? null : row[2].eval(new Env()), "expiration")));
				mutations++;
				envs.add(env(alias, id, k.docs.get(id), k));
			}
			return returning(envs);
		}

		/** An expiration as Couchbase keeps it: 0, or seconds since the epoch (relative when up to 30 days). */
		long expiration(JsonElement seconds) {
			// The expiration is only recorded and reported through META().expiration. Documents
			// whose time has passed stay readable here, unlike Couchbase Server, which stops
			// returning a document once it has expired.
			long s = isNumber(seconds) ? seconds.getAsLong() : 0;
			return s <= 0 || s > 30L * 24 * 3600 ? Math.max(s, 0) : System.currentTimeMillis() / 1000 + s;
		}

		JsonArray update() {
			Keyspace k = keyspace(null);
			List<Env> envs = rows(k, alias(lastName), useKeys());
			List<Path> targets = new ArrayList<>();
			List<Ex> values = new ArrayList<>();
			List<Dim> fors = new ArrayList<>();
			List<Ex> whens = new ArrayList<>();
			if (accept("SET")) {
				do {
					targets.add(path());
					expect("=");
					values.add(expr());
					Dim d = is("FOR") ? dim() : null;
					if (d != null && is("FOR")) throw unsupported("an update-for with more than one FOR in " + text);
					whens.add(d != null && accept("WHEN") ? expr() : e -> bool(true));
					if (d != null) expect("END");
					fors.add(d);
				} while (accept(","));
			}
			if (accept("UNSET")) {
				do {
					targets.add(path());
					values.add(e -> null);
					fors.add(null);
					whens.add(e -> bool(true));
				} while (accept(","));
			}
			envs = where(envs);
			for (Env e : envs) {
				for (int i = 0; i < targets.size(); i++) {
					for (Env c : fors.get(i) == null ? List.of(e) : each(e, fors.get(i))) {
						if (tv(whens.get(i).eval(c)) == 1) assign(c, targets.get(i), values.get(i).eval(c));
					}
				}
			}
			mutations = envs.size();
			return returning(envs);
		}

		Dim dim() {
			expect("FOR");
			String first = ident();
			String var = accept(":") ? ident() : null;
			expect("IN");
			return new Dim(var == null ? null : first, var == null ? first : var, expr());
		}

		/** The row once per item of the array: the item (and its position) bound to the names. */
		List<Env> each(Env e, Dim d) {
			List<Env> out = new ArrayList<>();
			JsonElement a = d.in.eval(e);
			for (int i = 0; a != null && a.isJsonArray() && i < a.getAsJsonArray().size(); i++) {
				Env c = e.copy();
				c.vars.put(d.var, a.getAsJsonArray().get(i));
				if (d.pos != null) c.vars.put(d.pos, new JsonPrimitive(i));
				out.add(c);
			}
			return out;
		}

		/** Sets (value not null) or removes (MISSING) the field a path names in the row's document. */
		void assign(Env e, Path target, JsonElement value) {
			List<Object> steps = new ArrayList<>(target.steps);
			if (target.root instanceof Meta && steps.equals(List.of("expiration"))) {
				e.ks.expiration.put(e.id, expiration(value));
				return;
			}
			if (!e.vars.containsKey(target.base)) {
				steps.add(0, target.base);
			}
			if (target.root != null || steps.isEmpty() || steps.stream().anyMatch(s -> !(s instanceof String))) {
				throw unsupported("this SET / UNSET target in " + text);
			}
			JsonElement v = e.vars.get(e.vars.containsKey(target.base) ? target.base : e.dflt);
			for (Object s : steps.subList(0, steps.size() - 1)) {
				if (value != null && v != null && v.isJsonObject() && field(v, (String) s) == null) {
					v.getAsJsonObject().add((String) s, new JsonObject());
				}
				v = field(v, (String) s);
			}
			String last = (String) steps.get(steps.size() - 1);
			if (v != null && v.isJsonObject() && value == null) {
				v.getAsJsonObject().remove(last);
			} else if (v != null && v.isJsonObject()) {
				v.getAsJsonObject().add(last, value.deepCopy());
			}
		}

		JsonArray delete() {
			expect("FROM");
			Keyspace k = keyspace(null);
			List<Env> envs = where(rows(k, alias(lastName), useKeys()));
			JsonArray results = returning(envs);
			for (Env e : envs) {
				k.docs.remove(e.id);
				k.expiration.remove(e.id);
			}
			mutations = envs.size();
			return results;
		}

		// ----- indexes -----

		JsonArray createIndex() {
			boolean primary = accept("PRIMARY");
			expect("INDEX");
			String name = !is("ON") ? ident() : primary ? "#primary" : null;
			if (name == null) throw unsupported("CREATE INDEX without a name in " + text);
			expect("ON");
			keyspace(null);
			boolean inCollection = !lastCollection.equals("_default") || !lastScope.equals("_default");
			JsonObject index = obj("id", UUID.randomUUID().toString().replace("-", "").substring(0, 16),
				"datastore_id", "http://127.0.0.1:" + getPort(), "namespace_id", "default");
			if (inCollection) {
				index.addProperty("bucket_id", lastBucket);
				index.addProperty("scope_id", lastScope);
			}
			index.addProperty("keyspace_id", inCollection ? lastCollection : lastBucket);
			JsonArray keys = new JsonArray();
			if (!primary) {
				expect("(");
				do {
					keys.add(source());
				} while (accept(","));
				expect(")");
			}
			index.add("index_key", keys);
			if (accept("WHERE")) index.addProperty("condition", source());
			if (primary) index.addProperty("is_primary", true);
			index.addProperty("name", name);
			index.addProperty("state", "online");
			index.addProperty("using", accept("USING") ? ident().toLowerCase() : "gsi");
			// WITH options are parsed and then dropped. So an index created with defer_build is
			// still listed as online here, whereas Couchbase Server keeps it deferred until BUILD
			// INDEX runs.
			if (accept("WITH")) expr();
			if (indexes.stream().anyMatch(i -> i.get("name").getAsString().equals(name) && on(i, lastBucket, lastScope, lastCollection))) {
				throw new QueryError(4300, 409, "The index " + name + " already exists.");
			}
			indexes.add(index);
			return new JsonArray();
		}

		/** The text of the next expression, as written. */
		String source() {
			int start = peek(0).start;
			expr();
			return text.substring(start, toks.get(pos - 1).end);
		}

		JsonArray dropIndex() {
			String name = "#primary";
			if (accept("PRIMARY")) {
				expect("INDEX");
				expect("ON");
				keyspace(null);
			} else {
				expect("INDEX");
				namespace("default");
				List<String> parts = new ArrayList<>(List.of(ident()));
				while (accept(".")) parts.add(ident());
				name = parts.remove(parts.size() - 1);
				if (parts.isEmpty()) expect("ON");
				keyspace(parts.isEmpty() ? null : parts);
			}
			if (accept("USING")) ident();
			String n = name;
			if (!indexes.removeIf(i -> i.get("name").getAsString().equals(n) && on(i, lastBucket, lastScope, lastCollection))) {
				throw new QueryError(12016, 404, "Index Not Found - cause: GSI index " + name + " not found.");
			}
			return new JsonArray();
		}

		// ----- INFER -----

		/** Flavors: groups of documents with similar top-level field sets, with the types of every property. */
		JsonArray infer() {
			Keyspace k = keyspace(null);
			JsonElement with = accept("WITH") ? expr().eval(new Env()) : null;
			JsonElement size = field(with, "sample_size");
			JsonElement samples = field(with, "num_sample_values");
			JsonElement metric = field(with, "similarity_metric");
			int numSamples = isNumber(samples) ? samples.getAsInt() : 5;
			double similarity = isNumber(metric) ? metric.getAsDouble() : 0.6;
			List<List<JsonObject>> groups = new ArrayList<>();
			List<Set<String>> fields = new ArrayList<>();
			for (JsonObject doc : k.docs.values().stream().limit(isNumber(size) ? size.getAsInt() : 1000).toList()) {
				int g = 0;
				while (g < groups.size() && jaccard(doc.keySet(), fields.get(g)) < similarity) g++;
				if (g == groups.size()) {
					groups.add(new ArrayList<>());
					fields.add(new LinkedHashSet<>());
				}
				groups.get(g).add(doc);
				fields.get(g).addAll(doc.keySet());
			}
			JsonArray flavors = new JsonArray();
			for (List<JsonObject> group : groups) {
				flavors.add(obj("#docs", group.size(), "$schema", "http://json-schema.org/draft-06/schema", "Flavor", flavor(group),
					"properties", properties(group, numSamples), "type", "object"));
			}
			return arr(flavors);
		}

		// ----- expressions -----

		/** OR and AND with N1QL's logic: OR is true, else null, else missing; AND is false, else missing, else null. */
		Ex expr() {
			return logic("OR");
		}

		Ex logic(String op) {
			boolean or = op.equals("OR");
			Ex left = or ? logic("AND") : not();
			while (accept(op)) {
				Ex a = left;
				Ex b = or ? logic("AND") : not();
				left = e -> {
					int x = tv(a.eval(e));
					int y = tv(b.eval(e));
					int first = or ? 1 : 0;
					int[] order = or ? new int[] { -1, -2 } : new int[] { -2, -1 };
					int r = x == first || y == first ? first : x == order[0] || y == order[0] ? order[0] : x == order[1] || y == order[1] ? order[1] : 1 - first;
					return r >= 0 ? bool(r == 1) : r == -1 ? JsonNull.INSTANCE : null;
				};
			}
			return left;
		}

		Ex not() {
			if (!accept("NOT")) return comparison();
			Ex a = not();
			return e -> {
				int x = tv(a.eval(e));
				return x >= 0 ? bool(x == 0) : x == -1 ? JsonNull.INSTANCE : null;
			};
		}

		/** path [IS [NOT] NULL | LIKE path | IN path | op path]. */
		Ex comparison() {
			Ex a = path();
			if (accept("IS")) {
				boolean neg = accept("NOT");
				expect("NULL");
				return e -> {
					JsonElement v = a.eval(e);
					return v == null ? null : bool(v.isJsonNull() != neg);
				};
			}
			String op = accept("LIKE") ? "LIKE" : accept("IN") ? "IN" : peek(0).kind == 'p' ? peek(0).text : "";
			if (!List.of("LIKE", "IN", "=", "<>", "<", "<=", ">", ">=").contains(op)) return a;
			if (!op.equals("LIKE") && !op.equals("IN")) pos++;
			Ex b = path();
			return e -> {
				JsonElement x = a.eval(e);
				JsonElement y = b.eval(e);
				if (x == null || y == null) return null;
				if (x.isJsonNull() || y.isJsonNull()) return JsonNull.INSTANCE;
				if (op.equals("LIKE")) {
					if (!isString(x) || !isString(y)) return JsonNull.INSTANCE;
					String regex = Pattern.quote(y.getAsString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
					return bool(Pattern.compile(regex, Pattern.DOTALL).matcher(x.getAsString()).matches());
				}
				if (op.equals("IN")) {
					if (!y.isJsonArray()) return JsonNull.INSTANCE;
					boolean found = false;
					for (JsonElement item : y.getAsJsonArray()) {
						found |= sameType(x, item) && collate(x, item) == 0;
					}
					return bool(found);
				}
				int c = collate(x, y);
				boolean same = sameType(x, y) && c == 0;
				return bool(switch (op) {
					case "=" -> same;
					case "<>" -> !same;
					case "<" -> c < 0;
					case "<=" -> c <= 0;
					case ">" -> c > 0;
					default -> c >= 0;
				});
			};
		}

		/** A name or a primary value, followed by `.field` and `[index]` steps. */
		Path path() {
			Tok t = peek(0);
			boolean name = t.kind == 'i' || t.kind == 'w' && !peek(1).text.equals("(")
				&& !List.of("TRUE", "FALSE", "NULL", "ARRAY", "CASE").contains(t.text.toUpperCase());
			Path p = name ? new Path(ident(), null) : new Path(null, primary());
			while (true) {
				if (is(".") && !peek(1).text.equals("*")) {
					pos++;
					p.steps.add(ident());
				} else if (accept("[")) {
					p.steps.add(expr());
					expect("]");
				} else {
					return p;
				}
			}
		}

		Ex primary() {
			Tok t = toks.get(pos++);
			if (t.kind == 'n' || t.text.equals("-") && peek(0).kind == 'n') {
				JsonPrimitive n = new JsonPrimitive(new BigDecimal(t.kind == 'n' ? t.text : "-" + toks.get(pos++).text));
				return e -> n;
			}
			if (t.kind == 's') {
				JsonPrimitive s = new JsonPrimitive(t.text);
				return e -> s;
			}
			if (t.text.equals("(")) {
				Ex inner = expr();
				expect(")");
				return inner;
			}
			if (t.text.equals("[")) {
				List<Ex> items = list("]");
				return e -> {
					JsonArray a = new JsonArray();
					items.forEach(i -> a.add(orNull(i.eval(e))));
					return a;
				};
			}
			if (t.text.equals("{")) {
				Map<String, Ex> fields = new LinkedHashMap<>();
				while (!accept("}")) {
					if (peek(0).kind != 's') throw unsupported("object key at '" + rest() + "' in " + text);
					String key = toks.get(pos++).text;
					expect(":");
					fields.put(key, expr());
					if (!is("}")) expect(",");
				}
				return e -> {
					JsonObject o = new JsonObject();
					fields.forEach((k, x) -> {
						JsonElement v = x.eval(e);
						if (v != null) o.add(k, v);
					});
					return o;
				};
			}
			String word = t.kind == 'w' ? t.text.toUpperCase() : "";
			if (word.equals("TRUE") || word.equals("FALSE")) {
				JsonPrimitive b = bool(word.equals("TRUE"));
				return e -> b;
			}
			if (word.equals("NULL")) return e -> JsonNull.INSTANCE;
			if (word.equals("ARRAY") && !is("(")) {
				Ex item = expr();
				Dim d = dim();
				Ex when = accept("WHEN") ? expr() : e -> bool(true);
				expect("END");
				return e -> {
					JsonElement a = d.in.eval(e);
					if (a == null || !a.isJsonArray()) return a == null ? null : JsonNull.INSTANCE;
					JsonArray out = new JsonArray();
					each(e, d).stream().filter(c -> tv(when.eval(c)) == 1).forEach(c -> out.add(orNull(item.eval(c))));
					return out;
				};
			}
			if (word.equals("CASE")) {
				List<Ex[]> whens = new ArrayList<>();
				while (accept("WHEN")) {
					Ex cond = expr();
					expect("THEN");
					whens.add(new Ex[] { cond, expr() });
				}
				Ex other = accept("ELSE") ? expr() : e -> JsonNull.INSTANCE;
				expect("END");
				return e -> whens.stream().filter(w -> tv(w[0].eval(e)) == 1).findFirst().map(w -> w[1]).orElse(other).eval(e);
			}
			if (word.isEmpty() || !accept("(")) throw unsupported("'" + text.substring(t.start) + "' in " + text);
			return function(word, list(")"));
		}

		/** Expressions separated by commas, up to the closing token. */
		List<Ex> list(String close) {
			List<Ex> items = new ArrayList<>();
			while (!accept(close)) {
				items.add(expr());
				if (!is(close)) expect(",");
			}
			return items;
		}

		Ex function(String name, List<Ex> args) {
			switch (name) {
				case "META":
					return new Meta();
				case "IFMISSING", "IFMISSINGORNULL":
					boolean orNull = name.equals("IFMISSINGORNULL");
					return e -> {
						for (Ex a : args) {
							JsonElement v = a.eval(e);
							if (v != null && !(orNull && v.isJsonNull())) return v;
						}
						return orNull ? JsonNull.INSTANCE : null;
					};
				case "TOSTRING":
					return e -> {
						JsonElement v = args.get(0).eval(e);
						return v == null || v.isJsonNull() || isString(v) ? v : new JsonPrimitive(v.isJsonPrimitive() ? v.getAsString() : v.toString());
					};
				case "CONCAT":
					return e -> {
						StringBuilder text = new StringBuilder();
						for (Ex a : args) {
							JsonElement v = a.eval(e);
							if (v == null || !isString(v)) return v == null ? null : JsonNull.INSTANCE;
							text.append(v.getAsString());
						}
						return new JsonPrimitive(text.toString());
					};
				case "ARRAY_APPEND":
					return e -> {
						JsonElement a = args.isEmpty() ? null : args.get(0).eval(e);
						if (a == null || !a.isJsonArray()) return a == null ? null : JsonNull.INSTANCE;
						JsonArray copy = a.getAsJsonArray().deepCopy();
						args.stream().skip(1).forEach(x -> copy.add(orNull(x.eval(e))));
						return copy;
					};
				default:
					throw unsupported("function " + name + "() in " + text);
			}
		}
	}

	// ---------------------------------------------------------------------
	// Values: truth, collation, INFER descriptions
	// ---------------------------------------------------------------------

	private static JsonPrimitive bool(boolean b) {
		return new JsonPrimitive(b);
	}

	private static JsonElement orNull(JsonElement v) {
		return v == null ? JsonNull.INSTANCE : v;
	}

	private static boolean isString(JsonElement v) {
		return v.isJsonPrimitive() && v.getAsJsonPrimitive().isString();
	}

	private static boolean isNumber(JsonElement v) {
		return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber();
	}

	/** 1 true, 0 false, -1 null (or not a boolean), -2 missing. */
	private static int tv(JsonElement v) {
		if (v == null) return -2;
		return v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean() ? (v.getAsBoolean() ? 1 : 0) : -1;
	}

	/** N1QL collation rank: missing, null, false, true, number, string, array, object. */
	private static int rank(JsonElement v) {
		if (v == null) return 0;
		if (v.isJsonNull()) return 1;
		if (v.isJsonArray()) return 6;
		if (v.isJsonObject()) return 7;
		JsonPrimitive p = v.getAsJsonPrimitive();
		return p.isBoolean() ? (p.getAsBoolean() ? 3 : 2) : p.isNumber() ? 4 : 5;
	}

	private static boolean sameType(JsonElement a, JsonElement b) {
		int x = rank(a);
		int y = rank(b);
		return x == y || x >= 2 && x <= 3 && y >= 2 && y <= 3;
	}

	private static int collate(JsonElement a, JsonElement b) {
		int r = rank(a);
		int c = Integer.compare(r, rank(b));
		if (c != 0 || r < 4) return c;
		if (r == 4) return a.getAsBigDecimal().compareTo(b.getAsBigDecimal());
		if (r == 5) return a.getAsString().compareTo(b.getAsString());
		if (r == 7) return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
		JsonArray x = a.getAsJsonArray();
		JsonArray y = b.getAsJsonArray();
		for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
			int d = collate(x.get(i), y.get(i));
			if (d != 0) return d;
		}
		return Integer.compare(x.size(), y.size());
	}

	private static double jaccard(Set<String> a, Set<String> b) {
		Set<String> union = new HashSet<>(a);
		union.addAll(b);
		return union.isEmpty() ? 1 : (double) a.stream().filter(b::contains).count() / union.size();
	}

	/** The flavor of a group: a top-level field whose string value is the same in all its documents, or "". */
	private static String flavor(List<JsonObject> group) {
		for (Map.Entry<String, JsonElement> f : group.get(0).entrySet()) {
			if (isString(f.getValue()) && group.stream().allMatch(d -> f.getValue().equals(d.get(f.getKey())))) {
				return "`" + f.getKey() + "` = " + f.getValue();
			}
		}
		return "";
	}

	private static JsonObject properties(List<JsonObject> docs, int numSamples) {
		Set<String> names = new LinkedHashSet<>();
		docs.forEach(d -> names.addAll(d.keySet()));
		JsonObject props = new JsonObject();
		for (String name : names) {
			props.add(name, describe(docs.stream().filter(d -> d.has(name)).map(d -> d.get(name)).toList(), docs.size(), numSamples));
		}
		return props;
	}

	/** INFER's description of one property from the values it has in `total` documents (or array items). */
	private static JsonObject describe(List<JsonElement> values, int total, int numSamples) {
		JsonObject p = obj("#docs", values.size(), "%docs", total == 0 ? 0 : Math.round(10000.0 * values.size() / total) / 100.0);
		Set<String> types = new LinkedHashSet<>();
		JsonArray samples = new JsonArray();
		List<JsonObject> objects = new ArrayList<>();
		List<JsonElement> items = new ArrayList<>();
		for (JsonElement v : values) {
			types.add(v.isJsonNull() ? "null" : v.isJsonObject() ? "object" : v.isJsonArray() ? "array"
				: v.getAsJsonPrimitive().isBoolean() ? "boolean" : v.getAsJsonPrimitive().isNumber() ? "number" : "string");
			if (v.isJsonObject()) {
				objects.add(v.getAsJsonObject());
			} else if (!samples.contains(v) && samples.size() < numSamples) {
				samples.add(v);
			}
			if (v.isJsonArray()) v.getAsJsonArray().forEach(items::add);
		}
		JsonArray typeList = new JsonArray();
		types.forEach(typeList::add);
		p.add("type", types.size() == 1 ? typeList.get(0) : typeList);
		if (samples.size() > 0) p.add("samples", samples);
		if (!objects.isEmpty()) p.add("properties", properties(objects, numSamples));
		if (!items.isEmpty()) p.add("items", describe(items, items.size(), numSamples));
		return p;
	}
}
