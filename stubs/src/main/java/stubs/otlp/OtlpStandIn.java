// Stands in for an OpenTelemetry collector's OTLP/HTTP receiver (POST /v1/traces, /v1/logs,
// /v1/metrics with protobuf bodies): the endpoint that the OpenTelemetry javaagent exports spans and
// log records to, and that the MT agent's OTIS registration sends its span to. It records every body
// it receives, by path, and answers 200 with an empty export response. Given a record file
// (java ... stubs.otlp.OtlpStandIn [port] [recordFile]) it also appends each request there: its path and
// size, then the texts its protobuf body carries (log bodies, span names, attribute keys and values;
// trace and span ids in hex), one a line.
package stubs.otlp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class OtlpStandIn {

	private final HttpServer server;
	private final Map<String, List<byte[]>> received = new ConcurrentHashMap<>();
	private PrintStream record;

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
				record(exchange.getRequestURI().getPath(), bytes.toByteArray());
			}
		}
		// an empty Export*ServiceResponse message: every export fully accepted
		exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	private synchronized void record(String path, byte[] body) {
		if (record == null) return;
		StringBuilder sbuf = new StringBuilder("=== " + new Date() + " POST " + path + " (" + body.length + " bytes)\n");
		texts(body, 0, body.length, sbuf);
		record.print(sbuf);
		record.flush();
	}

	/**
	 * Walks the protobuf wire format of buf[from, to): a length-delimited field that is printable UTF-8 is a
	 * text and goes on a line of its own; any other is read as an embedded message, or, when it is none (ids),
	 * goes in hex. False when the bytes are not a message.
	 */
	private static boolean texts(byte[] buf, int from, int to, StringBuilder out) {
		int[] at = {from};
		while (at[0] < to) {
			long key = varint(buf, at, to);
			switch ((int) (key & 7)) {
				case 0: varint(buf, at, to); break;
				case 1: at[0] += 8; break;
				case 5: at[0] += 4; break;
				case 2:
					long len = varint(buf, at, to);
					if (len < 0 || at[0] + len > to) return false;
					int start = at[0];
					at[0] += (int) len;
					String text = new String(buf, start, (int) len, StandardCharsets.UTF_8);
					if (len > 0 && text.codePoints().allMatch(c -> c >= 0x20 && c != 0xFFFD && c != 0x7F)) {
						out.append("  ").append(text).append('\n');
					} else {
						int mark = out.length();
						if (!texts(buf, start, at[0], out)) {
							out.setLength(mark);
							out.append("  ").append(hex(buf, start, at[0])).append('\n');
						}
					}
					break;
				default: return false;
			}
			if (key < 8 || at[0] > to) return false;
		}
		return true;
	}

	private static String hex(byte[] buf, int from, int to) {
		StringBuilder sbuf = new StringBuilder("0x");
		for (int i = from; i < to; i++) sbuf.append(String.format("%02x", buf[i]));
		return sbuf.toString();
	}

	private static long varint(byte[] buf, int[] at, int to) {
		long value = 0;
		for (int shift = 0; at[0] < to && shift < 64; shift += 7) {
			byte b = buf[at[0]++];
			value |= (long) (b & 0x7F) << shift;
			if (b >= 0) return value;
		}
		return -1;
	}

	public static void main(String[] args) throws Exception {
		OtlpStandIn standIn = new OtlpStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 4318);
		if (args.length > 1) standIn.record = new PrintStream(new FileOutputStream(args[1], true), true, "UTF-8");
		standIn.start();
		System.out.println("OTLP stand-in listening on port " + standIn.getPort());
	}
}
