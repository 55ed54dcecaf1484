/*
 * Implements OtelSdk with no tracing: creating a span returns the shared NoOpSpan, ending a span
 * does nothing, and the stack, factory and extraction methods return null. emptyBaggage is the
 * exception and returns one shared EmptyOtelBaggage. The private constructor leaves INSTANCE as
 * the only instance.
 */
package com.appdynamics.opentelemetry;

import com.appdynamics.opentelemetry.api.EmptyOtelBaggage;
import com.appdynamics.opentelemetry.api.NoOpSpan;
import com.appdynamics.opentelemetry.api.OtelBaggage;
import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelContext;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.api.OtelSpan;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;

import java.util.List;

public class NoopOtelSDK implements OtelSdk {

    /**
     * The single instance; the constructor is private.
     */
    public static final NoopOtelSDK INSTANCE = new NoopOtelSDK();
    public final static OtelBaggage EMPTY_BAGGAGE = new EmptyOtelBaggage();

    private NoopOtelSDK() {
    }

    @Override
    public OtelSpan popSpan() {
        // Null tells callers that no span is in progress, matching how AppdynamicsOtelSDK treats
        // an empty stack.
        return null;
    }

    @Override
    public OtelSpan peekSpan() {
        return null;
    }

    @Override
    public OtelSpan createServerSpan(OtelTraceContextProvider traceContextProvider) {
        return NoOpSpan.INSTANCE;
    }

    @Override
    public OtelSpan createClientSpan(OtelTraceContextProvider traceContextProvider) {
        return NoOpSpan.INSTANCE;
    }

    @Override
    public OtelSpan createAsyncClientSpan(OtelTraceContextProvider traceContextProvider, OtelSpan parentSpan) {
        return NoOpSpan.INSTANCE;
    }

    @Override
    public void endServerSpan() {

    }

    @Override
    public void endClientSpan() {

    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator,
            List<OtelSpanAttribute> attributes) {
        // Callers get no provider at all, so they must check for null before using it.
        return null;
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator,
            List<OtelSpanAttribute> attributes, List<OtelBaggageEntry> baggageEntries) {
        return null;
    }

    @Override
    public OtelSpanAttribute createOtelSpanAttribute(String key, String value) {
        return null;
    }

    @Override
    public OtelBaggageEntry createOtelBaggageEntry(String key, String value) {
        return null;
    }

    @Override
    public OtelContext extractParentContext(OtelPropagator otelPropagator) {
        return null;
    }

    @Override
    public OtelBaggage emptyBaggage() {
        // Non-null, unlike extractBaggage, so callers that need baggage always get an object here.
        return EMPTY_BAGGAGE;
    }

    @Override
    public OtelBaggage extractBaggage(OtelContext otelContext, OtelPropagator otelPropagator) {
        // Null for any input, the same result AppdynamicsOtelSDK gives for a context it cannot
        // use.
        return null;
    }
}
