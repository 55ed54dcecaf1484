/*
 * Supplies everything needed to start a span: its name, a propagator for the carrier, attributes,
 * baggage entries, and whether it belongs to a message-queue exchange.
 */
package com.appdynamics.opentelemetry.context.propagation;

import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;

import java.util.List;

public interface OtelTraceContextProvider {

  String provideSpanName();

  /**
   * The result is an OtelPropagator, while the implementation shown narrows it to the
   * OpenTelemetry adapter.
   */
  OtelPropagator provideAppdynamicsPropagator();

  List<OtelSpanAttribute> provideAppdynamicsSpanAttributes();

  List<OtelBaggageEntry> provideAppdynamicsBaggages();

  boolean isMQType();
}
