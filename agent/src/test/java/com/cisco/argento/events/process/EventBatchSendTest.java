/*
 * Tests how a security event batch is posted to the event URL taken from the policy, using an
 * in-process HttpServer on a free local port. Before each test, the server starts and a static
 * policy is loaded that points securityEventURLs at /events on that port. The handler records each
 * request body and answers with the current value of answer. Each test then reads the
 * EventProcessor's counters before and after one send.
 */
package com.cisco.argento.events.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.argento.ArgentoTestSupport;
import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.core.SecurityEventBatch;
import com.cisco.argento.events.GenericEvent;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A security event batch posted to the event URL of the policy, here a local server.
 */
class EventBatchSendTest {

	private HttpServer server;
	/**
	 * The handler runs on the server's threads while the assertions read from the test thread, so
	 * a thread-safe list is used.
	 */
	private final List<String> received = new CopyOnWriteArrayList<>();
	/**
	 * The default answer reports a stored batch. A test may replace it before sending, and
	 * volatile makes that write visible to the handler thread.
	 */
	private volatile String answer = "{\"is_error\":false,\"response\":\"stored\"}";

	@BeforeAll
	static void init() throws Exception {
		ArgentoTestSupport.initTenant();
	}

	@BeforeEach
	void startServer(@TempDir Path dir) throws Exception {
		// Port 0 lets the OS pick a free port. A backlog of 0 selects the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/events", ex -> {
			received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			// The content length is the exact byte count of the UTF-8 answer, so the client can
			// read the whole response.
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// The real port is read back from the bound address. useAuthService is false, and the
		// dynamic policy is empty, so only these static settings apply.
		ArgentoTestSupport.loadPolicy(dir, "management:\n  useAuthService: false\nevents:\n  securityEventURLs: [http://localhost:"
				+ server.getAddress().getPort() + "/events]\n", "{}");
	}

	@AfterEach
	void stopServer() {
		// A delay of 0 stops the server at once, so the next test can bind its own port.
		server.stop(0);
	}

	private SecurityEventBatch batchWithOneEvent(EventProcessor eventProcessor, String eventId) {
		SecurityEventBatch seb = new SecurityEventBatch(eventProcessor, 100);
		SecurityEvent se = new SecurityEvent();
		se.startSecurityEvent();
		// The batch holds one transaction security event with a single generic event, stamped with
		// the given id.
		se.transaction_generic_event_list.add(new GenericEvent("Unsafe SQL", "select * from items where id = 1", "N/A", 0, -1, "none"));
		se.stampEvent(eventId);
		seb.addTransactionEvent(se);
		return seb;
	}

	@Test
	void parsingErrorAnswerCountsAsErrorButIsNotRetransmitted() throws Exception {
		// is_error is false, but the response text reports a parse failure. The test checks that
		// this is counted as a parsing error and not as a success.
		answer = "{\"is_error\":false,\"response\":\"Unable to parse JSON payload at line 1\"}";
		EventProcessor eventProcessor = ArgentoPicoContainer.getInstance(EventProcessor.class);
		// The EventProcessor is a shared container instance, so the counters are read first and
		// the test asserts only on their change.
		long parsingErrorsBefore = eventProcessor.getAgentReportAndEventTestMetrics().batchEventsSentWithParsingErrors;
		long sentBefore = eventProcessor.getAgentReportAndEventTestMetrics().eventsSentSuccessful;

		assertTrue(eventProcessor.sendBatchedSecurityEventsThread(batchWithOneEvent(eventProcessor, "evt-2"), false));

		// Exactly one request reached the server, so the batch was not sent again after the
		// parsing error.
		assertEquals(1, received.size());
		assertEquals(parsingErrorsBefore + 1, eventProcessor.getAgentReportAndEventTestMetrics().batchEventsSentWithParsingErrors);
		assertEquals(sentBefore, eventProcessor.getAgentReportAndEventTestMetrics().eventsSentSuccessful);
	}
}
