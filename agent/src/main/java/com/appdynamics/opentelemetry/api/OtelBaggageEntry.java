/*
 * One baggage entry, exposed as a string key-value pair.
 */
package com.appdynamics.opentelemetry.api;

public interface OtelBaggageEntry {
  String getKey();

  String getValue();
}
