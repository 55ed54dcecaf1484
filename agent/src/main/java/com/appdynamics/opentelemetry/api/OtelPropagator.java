/*
 * Carrier access for context propagation: list, read and write string headers.
 */
package com.appdynamics.opentelemetry.api;

public interface OtelPropagator<C> {

  C getCarrier();

  Iterable<String> keys(C carrier);

  String get(C carrier, String key);

  void set(C carrier, String key, String value);
}
