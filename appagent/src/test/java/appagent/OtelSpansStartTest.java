package appagent;

import static appagent.StartSupport.HOME;
import static appagent.StartSupport.freePort;
import static appagent.StartSupport.hasKernel;
import static appagent.StartSupport.httpStatus;
import static appagent.StartSupport.runDir;
import static appagent.StartSupport.startApp;
import static appagent.StartSupport.startController;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import stubs.controller.ControllerStandIn;
import stubs.otlp.OtlpStandIn;

/**
 * Starts the example app under the app agent with OpenTelemetry tracing turned on
 * (-Dappdynamics.opentelemetry.enabled=true, exporter set by the SDK's otel.* properties) and
 * checks that the business transaction's span reaches the OTLP stand-in, with the span of its HTTP
 * exit call and the span of the /backend call it makes in the same trace.
 */
class OtelSpansStartTest {

    private Process app;
    private ControllerStandIn controller;
    private OtlpStandIn otlp;

    @AfterEach
    void tearDown() {
        StartSupport.stop(app, controller);
        if (otlp != null) {
            otlp.stop();
        }
    }

    @Test
    void businessTransactionSpanIsExportedToTheCollector() throws Exception {
        Assumptions.assumeTrue(hasKernel(HOME), "the agent jar holds no app agent kernel yet");
        File runDir = runDir("otel-");
        controller = startController(runDir);
        otlp = new OtlpStandIn(0).start();

        int appPort = freePort();
        app = startApp(runDir, controller, HOME, appPort, null,
                "-Dappdynamics.opentelemetry.enabled=true",
                "-Dotel.exporter.otlp.endpoint=http://localhost:" + otlp.getPort(),
                "-Dotel.exporter.otlp.protocol=http/protobuf",
                "-Dotel.metrics.exporter=none", "-Dotel.logs.exporter=none",
                "-Dotel.bsp.schedule.delay=500");

        waitFor(() -> httpStatus(appPort, "/items?id=1") == 200, 180, "the example app answers under the agent");
        waitFor(() -> {
            httpStatus(appPort, "/items?id=1");
            return otlp.getReceivedText("/v1/traces").contains("/items");
        }, 120, "a span of the /items business transaction reaches the OTLP stand-in");
        // once the BT is registered the exit call carries the correlation and /backend continues the trace
        waitFor(() -> {
            httpStatus(appPort, "/items?id=1");
            return hasServerClientServerChain(otlp.getReceived("/v1/traces"));
        }, 180, "the /items SERVER span, its exit call's CLIENT span and the /backend SERVER span form one trace");
        // the agent's resource provider (META-INF/services in lib/appagent.jar) names the SDK
        assertTrue(otlp.getReceivedText("/v1/traces").contains("appdynamics"), "the spans' resource has telemetry.sdk.name appdynamics");
    }

    private static final int SERVER = 2;
    private static final int CLIENT = 3;

    /**
     * A SERVER span named /items, parent of a CLIENT span that is the parent of a SERVER span, all of
     * one trace. OTLP protobuf: ExportTraceServiceRequest.resource_spans 1, ResourceSpans.scope_spans 2,
     * ScopeSpans.spans 2; Span.trace_id 1, span_id 2, parent_span_id 4, name 5, kind 6 (a varint).
     */
    private static boolean hasServerClientServerChain(List<byte[]> exports) {
        Map<String, byte[]> spans = new HashMap<>(); // by trace id and span id
        for (byte[] export : exports) {
            for (byte[] resourceSpans : fields(export, 1)) {
                for (byte[] scopeSpans : fields(resourceSpans, 2)) {
                    for (byte[] span : fields(scopeSpans, 2)) {
                        spans.put(Arrays.toString(field(span, 1)) + Arrays.toString(field(span, 2)), span);
                    }
                }
            }
        }
        for (byte[] server : spans.values()) {
            byte[] client = spans.get(Arrays.toString(field(server, 1)) + Arrays.toString(field(server, 4)));
            byte[] items = client == null ? null : spans.get(Arrays.toString(field(client, 1)) + Arrays.toString(field(client, 4)));
            if (kind(server) == SERVER && client != null && kind(client) == CLIENT && items != null && kind(items) == SERVER
                    && new String(field(items, 5), StandardCharsets.UTF_8).equals("/items")) {
                return true;
            }
        }
        return false;
    }

    private static byte[] field(byte[] message, int number) {
        List<byte[]> all = fields(message, number);
        return all.isEmpty() ? new byte[0] : all.get(0);
    }

    private static long kind(byte[] span) {
        int[] pos = {0};
        while (pos[0] < span.length) {
            long key = varint(span, pos);
            if (key == (6 << 3)) {
                return varint(span, pos);
            }
            skip(span, pos, key);
        }
        return 0;
    }

    /** The length-delimited fields of a number in a protobuf message. */
    private static List<byte[]> fields(byte[] message, int number) {
        List<byte[]> found = new ArrayList<>();
        int[] pos = {0};
        while (pos[0] < message.length) {
            long key = varint(message, pos);
            if (key == (number << 3 | 2)) {
                int length = (int) varint(message, pos);
                found.add(Arrays.copyOfRange(message, pos[0], pos[0] + length));
                pos[0] += length;
            } else {
                skip(message, pos, key);
            }
        }
        return found;
    }

    private static void skip(byte[] message, int[] pos, long key) {
        int type = (int) (key & 7);
        if (type == 0) {
            varint(message, pos);
        } else if (type == 2) {
            int length = (int) varint(message, pos);
            pos[0] += length;
        } else {
            pos[0] += type == 1 ? 8 : 4;
        }
    }

    private static long varint(byte[] message, int[] pos) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = message[pos[0]++];
            value |= (long) (b & 0x7f) << shift;
            if (b >= 0) {
                return value;
            }
        }
    }

    private static void waitFor(Supplier<Boolean> condition, int seconds, String what) throws InterruptedException {
        StartSupport.waitFor(condition, seconds, 1000, what, () -> "");
    }
}
