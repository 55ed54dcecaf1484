package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelBaggageEntry;

/**
 * One baggage key and value, as carried by a span or injected as W3C baggage.
 */
public final class AppdynamicsBaggageEntry implements OtelBaggageEntry {

  private final String key;
  private final String value;

  public AppdynamicsBaggageEntry(String key, String value) {
    this.key = key;
    this.value = value;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    // Key "a" with value "b" gives "a=b". A null part prints as "null".
    return key + "=" + value;
  }
}
