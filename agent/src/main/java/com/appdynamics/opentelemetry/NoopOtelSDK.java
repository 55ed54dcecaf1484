/*
 * Implements the SDK interface with no tracing at all. Span creation returns the shared NoOpSpan,
 * the stack accessors, factory and extraction methods return null, and the end, error and
 * propagation methods have empty bodies. The one real object it hands out is a shared empty
 * baggage. The private constructor means the static INSTANCE is the only instance.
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

/**
 * No-op implementation of OTEL instrumentation SDK.
 *
 */
public class NoopOtelSDK implements OtelSdk {

    /**
     * Initialized before EMPTY_BAGGAGE, which is safe here because the constructor does not read
     * that field.
     */
    public static final NoopOtelSDK INSTANCE = new NoopOtelSDK();
    public static final OtelBaggage EMPTY_BAGGAGE = new EmptyOtelBaggage();

    private NoopOtelSDK() {

    }

    @Override
    public OtelSpan popSpan() {
        // No stack is kept, so pop and peek always return null, the value AppdynamicsOtelSDK also
        // uses for an empty stack.
        return null;
    }

    @Override
    public OtelSpan peekSpan() {
        return null;
    }

    @Override
    public OtelSpan createOutgoingSpan(OtelTraceContextProvider contextProvider, OtelSpan parentSpan) {
        // Returns NoOpSpan for any provider and parent, including null, so callers need no null
        // check on the result.
        return NoOpSpan.INSTANCE;
    }

    @Override
    public OtelSpan createIncomingSpan(OtelTraceContextProvider contextProvider) {
        return NoOpSpan.INSTANCE;
    }

    @Override
    public void endServerSpan() {

    }

    @Override
    public void endClientSpan() {

    }

    @Override
    public void endProducerSpan() {

    }
    @Override
    public void endConsumerSpan() {

    }

    /**
     * Every provider factory returns null. Passing that null back into either span-creation method
     * still yields NoOpSpan here.
     */
    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes) {
        return null;
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes, List<OtelBaggageEntry> baggageEntries) {
        return null;
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes, List<OtelBaggageEntry> baggageEntries, boolean isMQ) {
        return null;
    }

    @Override
    public OtelSpanAttribute createOtelSpanAttribute(String key, String value) {
        // Attribute and baggage-entry factories return null, so lists built from them hold null
        // elements.
        return null;
    }

    @Override
    public OtelBaggageEntry createOtelBaggageEntry(String key, String value) {
        return null;
    }

    @Override
    public void recordSpanError(Throwable throwable) {

    }

    @Override
    public void setSpanErrorStatus(String errorDesc) {

    }

    @Override
    public OtelContext extractParentContext(OtelPropagator otelPropagator) {
        // Returns null for the parent context. extractBaggage returns null as well, so a caller
        // that chains the two never gets an object from either.
        return null;
    }

    @Override
    public OtelBaggage emptyBaggage() {
        // Unlike extractBaggage, this returns a real empty baggage object, shared across all
        // callers.
        return EMPTY_BAGGAGE;
    }

    @Override
    public void propagateSpanAndBaggage(OtelSpan currentSpan, OtelPropagator propagator,
                                                          List<OtelBaggageEntry> baggageEntries) {
    }

    @Override
    public OtelBaggage extractBaggage(OtelContext otelContext, OtelPropagator otelPropagator) {
        return null;
    }
}
