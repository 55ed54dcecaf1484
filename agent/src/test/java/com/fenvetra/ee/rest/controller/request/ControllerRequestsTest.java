/*
 * Tests the controller request classes against a small HTTP server on a free loopback port. The
 * server's handler strips the instance prefix from the path to get a short request name. It keeps
 * each parsed JSON body under that name in `received`. It answers with the body and status stored
 * for that name in `answers` and `statuses`, or with a success JSON and 200 when none is stored.
 * Each test gets a fresh server and a fresh static HTTP client wrapper. Each test then checks
 * either what the agent sent or how it reads answers and failures.
 */
package com.fenvetra.ee.rest.controller.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.util.httpclient.SimpleHttpClientWrapper;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.logging.SysOutLogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The controller requests against a small local server: what is sent, how answers and failures
 * are read.
 */
class ControllerRequestsTest {

    /**
     * Shared, because it is only used to parse request bodies into trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private final ILogger logger = new SysOutLogger("test");
    /**
     * The handler runs on the server's thread while the test reads on its own, hence concurrent
     * maps. A second request with the same name replaces the first body.
     */
    private final Map<String, JsonNode> received = new ConcurrentHashMap<String, JsonNode>();
    private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();
    private HttpServer server;
    private int port;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back after start so the
        // requests can target it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/controller/instance/", exchange -> {
            // For example "/controller/instance/0/config" becomes "config", which is the key used
            // in all three maps.
            String request = exchange.getRequestURI().getPath().replaceFirst("/controller/instance/[^/]+/", "");
            byte[] body = readAll(exchange.getRequestBody());
            received.put(request, JSON.readTree(body));
            // With no answer stored, the reply is a success status JSON, which is enough for the
            // requests that only need to succeed.
            byte[] answer = answers.getOrDefault(request, "{\"status\":\"success\"}").getBytes(StandardCharsets.UTF_8);
            // The length must be the byte count of the UTF-8 answer, not its character count.
            exchange.sendResponseHeaders(statuses.getOrDefault(request, 200), answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
        port = server.getAddress().getPort();
        // The wrapper is held statically by AControllerRequest, so it is set again before every
        // test and every request in the test uses it.
        AControllerRequest.setHttpClientWrapper(new SimpleHttpClientWrapper(5000), false);
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void anAnswerWithoutIdsOrWithFailureIsNotARegistration() throws Exception {
        // The answer carries ids but a failure status, so it shows that ids alone do not make a
        // registration.
        answers.put("config", "{\"status\":\"failure\",\"statusMessage\":\"unknown account\",\"componentNodeId\":12,"
                + "\"componentID\":\"5\",\"applicationID\":\"3\"}");
        // The inner request is built from host, port and id and sent. The outer one is built from
        // the HTTP response and reads its body.
        AppAgentConfigurationBinaryRequest answer = new AppAgentConfigurationBinaryRequest(
                new AppAgentConfigurationBinaryRequest(logger, "127.0.0.1", port, "0").sendRequest(), logger);
        assertFalse(answer.isStatusSuccess());
        assertEquals("unknown account", answer.getStatusMessage());
        assertFalse(answer.hasInitializationInfo());
    }

    @Test
    void errorStatusAndRefusedConnectionAreReportedNotThrown() throws Exception {
        statuses.put("events", 503);
        EventDataRequest events = new EventDataRequest("127.0.0.1", port, "77", logger);
        IHttpExecutionResponse http = events.sendRequest();
        assertTrue(http.isStatusNotOk());
        // An HTTP error status comes back as a not-OK response, not as an exception.
        assertFalse(http.isExceptionHappened());

        // Once the server is stopped the same port refuses connections. The request records the
        // exception in the response instead of throwing it, and the response also counts as not
        // OK.
        server.stop(0);
        IHttpExecutionResponse refused = new EventDataRequest("127.0.0.1", port, "77", logger).sendRequest();
        assertTrue(refused.isExceptionHappened());
        assertTrue(refused.isStatusNotOk());
    }

    @Test
    void unreadableAnswerIsAReadError() {
        // The status stays 200, so only the body is wrong.
        answers.put("snapshots", "<html>proxy error</html>");
        IHttpExecutionResponse http = new SnapshotDataBinaryRequest(logger, "127.0.0.1", port, "77").sendRequest();
        // Reading a non-JSON body through the response constructor throws ResponseReadException.
        assertThrows(ResponseReadException.class, () -> new SnapshotDataBinaryRequest(http, logger));
    }

    @Test
    void eventUploadCarriesTheEventsOfTheTimeslice() throws Exception {
        EventDataRequest events = new EventDataRequest("127.0.0.1", port, "77", logger);
        events.setComponentNodeId("12");
        // new Date(60000L) is sent as the number 60000 in milliseconds, as checked below.
        events.setTimestamp(new Date(60000L));
        java.util.Map<String, String> details = new java.util.HashMap<String, String>();
        details.put("Threads", "3");
        events.addEvents(Arrays.asList(new com.fenvetra.ee.events.AgentEventData(1000L,
                com.fenvetra.ee.controller.api.constants.NotificationSeverity.WARN,
                com.fenvetra.ee.controller.api.constants.EventType.AGENT_EVENT, details, "deadlock found")));
        IHttpExecutionResponse http = events.sendRequest();
        assertTrue(new EventDataRequest(http, logger).isStatusSuccess());
        JsonNode sent = received.get("events");
        assertEquals("12", sent.path("componentNodeId").asText());
        assertEquals(60000L, sent.path("timestamp").asLong());
        assertEquals("deadlock found", sent.path("events").get(0).path("summary").asText());
        assertEquals("3", sent.path("events").get(0).path("details").path("Threads").asText());
    }

    /**
     * Copies the stream in 4 KB chunks until read reports no more bytes.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
