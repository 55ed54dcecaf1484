package com.appdynamics.opentelemetry.api;

import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;

import java.util.List;

/**
 * Entry point for creating and ending spans and for building the providers and attributes they are
 * made from.
 */
public interface OtelSdk {

    /**
     * Returns span from the top of this stack of corresponding operation name without removing it.
     */
    OtelSpan peekSpan();

    /**
     * Returns and removes span from the top of this stack of corresponding operation name.
     * @return previous peeked span.
     */
    OtelSpan popSpan();

    /**
     * Builds a span from the name, propagator and attributes the provider supplies.
     */
    OtelSpan createServerSpan(OtelTraceContextProvider provider);

    OtelSpan createClientSpan(OtelTraceContextProvider provider);

    /**
     * Takes the parent span explicitly rather than reading it from the stack.
     */
    OtelSpan createAsyncClientSpan(OtelTraceContextProvider provider, OtelSpan parentSpan);

    void endServerSpan();

    void endClientSpan();

    OtelContext extractParentContext(OtelPropagator propagator);

    OtelBaggage emptyBaggage();

    OtelBaggage extractBaggage(OtelContext context, OtelPropagator propagator);

    OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attrs);

    /**
     * Same as the other overload but also carries baggage entries to attach to the span.
     */
    OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attrs, List<OtelBaggageEntry> baggages);

    OtelSpanAttribute createOtelSpanAttribute(String key, String value);

    OtelBaggageEntry createOtelBaggageEntry(String key, String value);
}
