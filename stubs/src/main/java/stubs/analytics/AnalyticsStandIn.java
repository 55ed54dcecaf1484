/*
 * Stand-in for the two servers the analytics dynamic service writes to, which the
 * project can't have: the local analytics agent (HttpSink) and the events service (EventsServiceSink).
 * It stores what it receives, answers from what it stored and prints one line per request.
 *
 *   java -cp stubs.jar:jackson-databind... stubs.analytics.AnalyticsStandIn [port]     (default 9090)
 *
 * Analytics agent (HttpSink posts a JSON array of records; with an account the path ends in /<account>
 * and the access key comes in the X-Analytics-Agent-Access-Key header):
 *   POST /v1/sinks/{sink}[/{account}]      stores the records under the sink name, answers 200
 * Events service (Authorization: Basic account:key is required, 401 without it):
 *   POST  /v3/events/{type}                registers the event type with the schema in the body:
 *                                          200, or 409 when the type is already registered
 *   PUT   /v3/events/{type}                replaces the schema of a type: 200
 *   PATCH /v3/events/{type}/event?_idPath=F&_mergeFields=G
 *                                          upserts a JSON array of events: an event whose field F matches a
 *                                          stored one is merged into it, its array field G appended to the
 *                                          stored one; 404 for an unregistered type, 400 for a body that
 *                                          is not a JSON array of objects
 *   POST  /v3/events/{type}/event          appends a JSON array of events (same checks)
 * Reading back (for tests and people):
 *   GET /v1/sinks/{sink}                   the records the analytics agent received
 *   GET /v3/events/{type}                  the registered schema, 404 if none
 *   GET /v3/events/{type}/event            the stored events
 *   GET /stub/state                        counts of everything stored
 */
package stubs.analytics;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class AnalyticsStandIn {

	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;

	/** Sink name -> records received by the analytics agent. */
	private final Map<String, ArrayNode> sinkRecords = new LinkedHashMap<>();
	/** Event type -> registered schema. */
	private final Map<String, JsonNode> schemas = new LinkedHashMap<>();
	/** Event type -> stored events. */
	private final Map<String, ArrayNode> events = new LinkedHashMap<>();

	public AnalyticsStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		AnalyticsStandIn standIn = new AnalyticsStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
		standIn.start();
		System.out.println("Analytics stand-in listening on http://localhost:" + standIn.getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.replaceAll("^/+|/+$", "").split("/");
		int status;
		JsonNode answer;
		try {
			byte[] body = readAll(exchange.getRequestBody());
			synchronized (this) {
				if (parts.length >= 3 && parts[0].equals("v1") && parts[1].equals("sinks")) {
					Object[] result = sink(method, parts, body);
					status = (Integer) result[0];
					answer = (JsonNode) result[1];
				} else if (parts.length >= 3 && parts[0].equals("v3") && parts[1].equals("events")) {
					Object[] result = eventsService(exchange, method, parts, body);
					status = (Integer) result[0];
					answer = (JsonNode) result[1];
				} else if (method.equals("GET") && path.equals("/stub/state")) {
					status = 200;
					answer = state();
				} else {
					status = 404;
					answer = error("no such endpoint: " + method + " " + path);
				}
			}
		} catch (IOException e) {
			status = 400;
			answer = error("unreadable body: " + e.getMessage());
		}
		System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
		byte[] out = mapper.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private Object[] sink(String method, String[] parts, byte[] body) throws IOException {
		String sinkName = parts[2];
		ArrayNode stored = sinkRecords.computeIfAbsent(sinkName, k -> mapper.createArrayNode());
		if (method.equals("GET")) {
			return new Object[]{200, stored};
		}
		if (!method.equals("POST")) {
			return new Object[]{405, error("only GET and POST")};
		}
		JsonNode records = mapper.readTree(body);
		if (!isArrayOfObjects(records)) {
			return new Object[]{400, error("expected a JSON array of records")};
		}
		stored.addAll((ArrayNode) records);
		return new Object[]{200, count(records.size())};
	}

	private Object[] eventsService(HttpExchange exchange, String method, String[] parts, byte[] body) throws IOException {
		String type = parts[2];
		boolean eventPath = parts.length >= 4 && parts[3].equals("event");
		if (method.equals("GET")) {
			if (eventPath) {
				return new Object[]{200, events.computeIfAbsent(type, k -> mapper.createArrayNode())};
			}
			JsonNode schema = schemas.get(type);
			return schema == null ? new Object[]{404, error("event type not registered: " + type)} : new Object[]{200, schema};
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ") || !new String(java.util.Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).contains(":")) {
			return new Object[]{401, error("Basic authorization with account:key required")};
		}
		if (!eventPath) {
			JsonNode schema = mapper.readTree(body);
			if (schema == null || !schema.isObject()) {
				return new Object[]{400, error("expected a schema object")};
			}
			if (method.equals("POST")) {
				if (schemas.containsKey(type)) {
					return new Object[]{409, error("event type already registered: " + type)};
				}
			} else if (!method.equals("PUT")) {
				return new Object[]{405, error("only POST, PUT and GET")};
			}
			schemas.put(type, schema);
			return new Object[]{200, schema};
		}
		if (!schemas.containsKey(type)) {
			return new Object[]{404, error("event type not registered: " + type)};
		}
		JsonNode published = mapper.readTree(body);
		if (!isArrayOfObjects(published)) {
			return new Object[]{400, error("expected a JSON array of events")};
		}
		ArrayNode stored = events.computeIfAbsent(type, k -> mapper.createArrayNode());
		if (method.equals("POST")) {
			stored.addAll((ArrayNode) published);
		} else if (method.equals("PATCH")) {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String idPath = query.get("_idPath");
			if (idPath == null) {
				return new Object[]{400, error("PATCH needs _idPath")};
			}
			for (JsonNode event : published) {
				upsert(stored, (ObjectNode) event, idPath, query.get("_mergeFields"));
			}
		} else {
			return new Object[]{405, error("only POST, PATCH and GET")};
		}
		return new Object[]{200, count(published.size())};
	}

	/** Merges the event into the stored one with the same id field, or appends it. */
	private void upsert(ArrayNode stored, ObjectNode event, String idPath, String mergeField) {
		JsonNode id = event.get(idPath);
		for (JsonNode existing : stored) {
			if (id != null && id.equals(existing.get(idPath))) {
				ObjectNode target = (ObjectNode) existing;
				JsonNode oldMerge = mergeField == null ? null : target.get(mergeField);
				target.setAll(event);
				JsonNode newMerge = mergeField == null ? null : event.get(mergeField);
				if (oldMerge != null && oldMerge.isArray() && newMerge != null && newMerge.isArray()) {
					ArrayNode merged = mapper.createArrayNode();
					merged.addAll((ArrayNode) oldMerge);
					merged.addAll((ArrayNode) newMerge);
					target.set(mergeField, merged);
				}
				return;
			}
		}
		stored.add(event);
	}

	private ObjectNode state() {
		ObjectNode state = mapper.createObjectNode();
		ObjectNode sinks = state.putObject("sinks");
		sinkRecords.forEach((name, records) -> sinks.put(name, records.size()));
		state.set("eventTypes", mapper.valueToTree(schemas.keySet()));
		ObjectNode eventCounts = state.putObject("events");
		events.forEach((type, stored) -> eventCounts.put(type, stored.size()));
		return state;
	}

	private static boolean isArrayOfObjects(JsonNode node) {
		if (node == null || !node.isArray()) {
			return false;
		}
		for (JsonNode element : node) {
			if (!element.isObject()) {
				return false;
			}
		}
		return true;
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new LinkedHashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private ObjectNode error(String message) {
		return mapper.createObjectNode().put("error", message);
	}

	private ObjectNode count(int accepted) {
		return mapper.createObjectNode().put("accepted", accepted);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}
}
