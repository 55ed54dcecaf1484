// Stands in for an OpenTelemetry collector's OTLP/HTTP receiver (POST /v1/traces, /v1/logs,
// /v1/metrics with protobuf bodies): the endpoint that the OpenTelemetry javaagent exports spans and
// log records to, and that the MT agent's OTIS registration sends its span to. It records every body
// it receives, by path, and answers 200 with an empty export response.
package stubs.otlp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class OtlpStandIn {

	private final HttpServer server;
	private final Map<String, List<byte[]>> received = new ConcurrentHashMap<>();

	public OtlpStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
	}

	public OtlpStandIn start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The bodies received on a path (for example /v1/traces), oldest first. */
	public List<byte[]> getReceived(String path) {
		List<byte[]> bodies = received.get(path);
		return bodies == null ? new ArrayList<>() : new ArrayList<>(bodies);
	}

	/** The bodies of a path as one string (ISO-8859-1, one char a byte), to look for the texts and ids they carry. */
	public String getReceivedText(String path) {
		StringBuilder sbuf = new StringBuilder();
		for (byte[] body : getReceived(path)) {
			sbuf.append(new String(body, StandardCharsets.ISO_8859_1)).append('\n');
		}
		return sbuf.toString();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			InputStream body = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			body.transferTo(bytes);
			if ("POST".equals(exchange.getRequestMethod())) {
				received.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new CopyOnWriteArrayList<>()).add(bytes.toByteArray());
			}
		}
		// an empty Export*ServiceResponse message: every export fully accepted
		exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	public static void main(String[] args) throws Exception {
		OtlpStandIn standIn = new OtlpStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 4318).start();
		System.out.println("OTLP stand-in listening on port " + standIn.getPort());
	}
}
