/*
 * Declares the tracing operations the agent calls through one abstraction. Incoming and outgoing
 * spans are built from an OtelTraceContextProvider, which bundles the span name, propagator,
 * attributes and baggage. Parent context and baggage are read from a propagator's carrier, and
 * span and baggage are written back through it. Spans are ended according to their kind, and
 * errors are recorded against them.
 */
package com.appdynamics.opentelemetry.api;

import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;

import java.util.List;

public interface OtelSdk {

  OtelSpan peekSpan();

  OtelSpan popSpan();

  void endServerSpan();

  void endClientSpan();

  void endProducerSpan();

  void endConsumerSpan();

  /**
   * The returned context is the value to pass as parentContext to extractBaggage.
   */
  OtelContext extractParentContext(OtelPropagator propagator);

  OtelBaggage emptyBaggage();

  void propagateSpanAndBaggage(OtelSpan span, OtelPropagator propagator, List<OtelBaggageEntry> baggages);

  OtelBaggage extractBaggage(OtelContext parentContext, OtelPropagator propagator);

  OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes);

  /**
   * Each overload adds one input, first a baggage list and then an MQ flag, and these are the
   * values the returned provider hands back.
   */
  OtelTraceContextProvider createOtelTraceContextProvider(String spanName,OtelPropagator propagator, List<OtelSpanAttribute> attributes,List<OtelBaggageEntry> baggages);

  OtelTraceContextProvider createOtelTraceContextProvider(String spanName,OtelPropagator propagator, List<OtelSpanAttribute> attributes,List<OtelBaggageEntry> baggages, boolean isMQType);

  OtelSpanAttribute createOtelSpanAttribute(String key, String value);

  OtelBaggageEntry createOtelBaggageEntry(String key, String value);

  void recordSpanError(Throwable throwable);

  void setSpanErrorStatus(String endpointName);

  /**
   * The outgoing span is built from a provider plus an existing exit span, while the incoming span
   * needs only the provider.
   */
  OtelSpan createOutgoingSpan(OtelTraceContextProvider contextProvider, OtelSpan exitSpan);

  OtelSpan createIncomingSpan(OtelTraceContextProvider contextProvider);

}
