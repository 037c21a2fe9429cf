/*
 * Turns a call's properties into HTTP requests to the server. The constructor reads the scheme,
 * server, port, credentials and timeout once, and send() builds each request from them, so one
 * instance can make several requests to different ports and paths.
 */
package WelraTec;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

/**
 * How to reach the server, from the call's (normalised) properties: http or https (UseSSL), Server,
 * WebConsolePort, Basic credentials (User, Password) and Timeout in seconds.
 */
public class RestCallOptions {

	/**
	 * One HTTP client is shared by every instance.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private final String scheme;
	private final String server;
	private final String authorization;
	private final int timeout;
	final int webConsolePort;

	public RestCallOptions(RequestContext context) {
		ResultRow properties = context.getProperties();
		boolean ssl = Strings.toBoolean(properties.get("UseSSL"), false);
		scheme = ssl ? "https" : "http";
		server = properties.get("Server");
		// When WebConsolePort is not given, the port follows the scheme: 18091 for https and 8091
		// for http.
		webConsolePort = Strings.toInt(properties.get("WebConsolePort"), ssl ? 18091 : 8091);
		timeout = Strings.toInt(properties.get("Timeout"), 60);
		String user = properties.get("User");
		// The Authorization header is sent only when User is non-empty; a missing Password counts
		// as empty, so user "a" encodes "a:".
		authorization = Strings.isNullOrEmpty(user) ? null : "Basic " + Base64.getEncoder().encodeToString(
				(user + ":" + Strings.emptyToDefault(properties.get("Password"), "")).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends the request to the port and path and gives the response, whatever its status.
	 */
	HttpResponse<String> send(String method, int port, String path, String body, String contentType) throws SchemaException {
		String url = scheme + "://" + server + ":" + port + path;
		HttpRequest.Builder request = HttpRequest.newBuilder().header("Accept", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		// A Timeout of zero or less sets no request timeout.
		if (timeout > 0) request.timeout(Duration.ofSeconds(timeout));
		if (contentType != null) request.header("Content-Type", contentType);
		if (authorization != null) request.header("Authorization", authorization);
		try {
			// Any response status is returned, so the caller must check it.
			return CLIENT.send(request.uri(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException | IllegalArgumentException e) {
			throw new SchemaException("Couchbase", "Could not reach " + url + ": " + Strings.errorMessage(e), e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so code further up still sees the interruption.
			Thread.currentThread().interrupt();
			throw new SchemaException("Couchbase", "Interrupted calling " + url, e);
		}
	}
}
