/*
 * Operations on one live span: typed attribute setters, baggage entries, error recording and
 * ending.
 */
package com.appdynamics.opentelemetry.api;

public interface OtelSpan {

  void endSpan();

  void setAttribute(String key, String value);

  void setAttribute(String key, long value);

  void setAttribute(String key, double value);

  void setAttribute(String key, boolean value);

  void addBaggage(OtelBaggageEntry baggage);


  OtelBaggageEntry getBaggageEntry(String segmentNamespace);

  void recordSpanError(Throwable throwable);

  void setSpanErrorStatus(String endpointName);

  /**
   * The propagated flag is only a stored marker on the span that callers read and set.
   */
  boolean isSpanPropagated();

  void setSpanPropagated(boolean propagated);
}
