/*
 * Drives an AppdynamicsOtelSDK through a server span that continues an incoming W3C traceparent
 * and a client span that injects one into outgoing headers. It then checks the order in which
 * spans leave the thread's stack, first for a sampled trace and then for an unsampled one. The
 * otel.*.exporter system properties set to none keep the SDK's autoconfiguration from exporting
 * anything.
 */
package com.appdynamics.opentelemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appdynamics.opentelemetry.api.NoOpSpan;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.config.OpenTelemetryConfig;
import com.appdynamics.opentelemetry.sdk.AppdynamicsSpan;

import io.opentelemetry.api.GlobalOpenTelemetry;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AppdynamicsOtelSDKTest {

    /**
     * A 32-hex-digit trace id, shared by both scenarios so that continuation of the trace can be
     * checked.
     */
    private static final String TRACE_ID = "0af7651916cd43dd8448eb211c80319c";

    @Test
    void exitSpanContinuesTheIncomingTraceAndIsInjectedIntoTheOutgoingHeaders() {
        System.setProperty("otel.traces.exporter", "none");
        System.setProperty("otel.metrics.exporter", "none");
        System.setProperty("otel.logs.exporter", "none");
        try {
            // Both scenarios share this instance and run in order. The second one expects the span
            // stack that the first leaves empty.
            AppdynamicsOtelSDK sdk = new AppdynamicsOtelSDK(new OpenTelemetryConfig());
            spansFollowTheTrace(sdk);
            spansOfAnUnsampledTraceEndAndLeaveTheStack(sdk);
        } finally {
            System.clearProperty("otel.traces.exporter");
            System.clearProperty("otel.metrics.exporter");
            System.clearProperty("otel.logs.exporter");
            // the SDK registers itself as the global one; let other tests build theirs
            GlobalOpenTelemetry.resetForTest();
        }
    }

    private static void spansFollowTheTrace(AppdynamicsOtelSDK sdk) {

        Map<String, String> incomingHeaders = new HashMap<>();
        // The traceparent fields are version, trace id, parent span id and flags; flags 01 marks
        // the trace as sampled.
        incomingHeaders.put("traceparent", "00-" + TRACE_ID + "-b7ad6b7169203331-01");
        AppdynamicsSpan server = (AppdynamicsSpan) sdk.createIncomingSpan(
                sdk.createOtelTraceContextProvider("GET /items", new MapPropagator(incomingHeaders), null));
        // The server span takes its trace id from the incoming header instead of starting a new
        // trace.
        assertEquals(TRACE_ID, server.getSpan().getSpanContext().getTraceId());

        Map<String, String> outgoingHeaders = new HashMap<>();
        // The propagator here writes through MapPropagator.set into outgoingHeaders, which is read
        // back below.
        AppdynamicsSpan client = (AppdynamicsSpan) sdk.createOutgoingSpan(
                sdk.createOtelTraceContextProvider("GET /backend", new MapPropagator(outgoingHeaders), null), null);
        assertTrue(client.isSpanPropagated());
        String traceparent = outgoingHeaders.get("traceparent");
        // The injected header carries the same trace id, with the client span's own id as the
        // parent id.
        assertTrue(traceparent.startsWith("00-" + TRACE_ID + "-"), traceparent);
        assertTrue(traceparent.contains(client.getSpan().getSpanContext().getSpanId()), traceparent);
        assertNotEquals(server.getSpan().getSpanContext().getSpanId(), client.getSpan().getSpanContext().getSpanId());

        // spans end in the order of the thread's stack, each only by its own kind
        sdk.endServerSpan();
        // The endServerSpan call above found the client span on top, so it left it in place.
        assertSame(client, sdk.peekSpan());
        sdk.endClientSpan();
        sdk.endServerSpan();
        // Ending the client span and then the server span empties the stack.
        assertNull(sdk.peekSpan());

        // A null context provider gives the shared NoOpSpan rather than a real span.
        assertSame(NoOpSpan.INSTANCE, sdk.createOutgoingSpan(null, null));
    }

    private static void spansOfAnUnsampledTraceEndAndLeaveTheStack(AppdynamicsOtelSDK sdk) {
        Map<String, String> incomingHeaders = new HashMap<>();
        // Flags 00 mark the incoming trace as not sampled.
        incomingHeaders.put("traceparent", "00-" + TRACE_ID + "-b7ad6b7169203331-00");
        sdk.createIncomingSpan(sdk.createOtelTraceContextProvider("GET /items", new MapPropagator(incomingHeaders), null));
        sdk.createOutgoingSpan(sdk.createOtelTraceContextProvider("GET /backend", new MapPropagator(new HashMap<>()), null), null);
        sdk.endClientSpan();
        sdk.endServerSpan();
        // Even for the unsampled trace, the spans are pushed and then removed when ended, leaving
        // nothing on the stack.
        assertNull(sdk.peekSpan());
    }

    /** Reads and writes headers in a map. */
    static final class MapPropagator implements OtelPropagator<Map<String, String>> {
        private final Map<String, String> headers;

        MapPropagator(Map<String, String> headers) {
            this.headers = headers;
        }

        public Map<String, String> getCarrier() {
            return headers;
        }

        public Iterable<String> keys(Map<String, String> carrier) {
            return carrier.keySet();
        }

        public String get(Map<String, String> carrier, String key) {
            // A null carrier reads as a missing header rather than throwing.
            return carrier == null ? null : carrier.get(key);
        }

        public void set(Map<String, String> carrier, String key, String value) {
            carrier.put(key, value);
        }
    }
}
