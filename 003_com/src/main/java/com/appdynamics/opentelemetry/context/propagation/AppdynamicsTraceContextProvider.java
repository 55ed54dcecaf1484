/*
 * Holds a span name, a propagator, an attribute list and a baggage list in final fields, handed to
 * span-creating code through the provider interface; the lists are returned as the same references
 * passed in, with no copying.
 */
package com.appdynamics.opentelemetry.context.propagation;

import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;

import java.util.Collections;
import java.util.List;

public class AppdynamicsTraceContextProvider implements OtelTraceContextProvider {

    private final String spanName;
    private final OtelPropagator propagator;
    private final List<OtelSpanAttribute> attributes;
    private final List<OtelBaggageEntry> baggages;

    public AppdynamicsTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes) {
        this.spanName = spanName;
        this.propagator = propagator;
        this.attributes = attributes;
        // An immutable empty list instead of null, so callers of the three-argument form can
        // iterate the baggages without a null check.
        this.baggages =  Collections.emptyList();
    }

    public AppdynamicsTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes, List<OtelBaggageEntry> baggages) {
        this.spanName = spanName;
        this.propagator = propagator;
        this.attributes = attributes;
        this.baggages = baggages;
    }

    @Override
    public String provideSpanName() {
        return spanName;
    }

    /**
     * Builds a new delegating wrapper around the stored propagator on each call; the return type
     * is narrowed from the interface's OtelPropagator.
     */
    @Override
    public AppdynamicsDelegatingPropagator provideAppdynamicsPropagator() {
        return new AppdynamicsDelegatingPropagator(propagator);
    }

    @Override
    public List<OtelSpanAttribute> provideAppdynamicsSpanAttributes() {
        return attributes;
    }

    @Override
    public List<OtelBaggageEntry> provideAppdynamicsBaggages() {
        return baggages;
    }
}
