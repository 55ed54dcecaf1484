/*
 * Supplies what is needed to start a span: its name, a propagator for reading or writing trace
 * headers, the attributes to set, and baggage entries.
 */
package com.appdynamics.opentelemetry.context.propagation;

import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;

import java.util.List;

public interface OtelTraceContextProvider {

    String provideSpanName();

    OtelPropagator provideAppdynamicsPropagator();

    List<OtelSpanAttribute> provideAppdynamicsSpanAttributes();

    List<OtelBaggageEntry> provideAppdynamicsBaggages();
}
