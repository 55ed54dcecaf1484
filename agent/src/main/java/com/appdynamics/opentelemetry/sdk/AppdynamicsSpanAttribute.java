package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelSpanAttribute;

/**
 * A string span attribute; the SDK writes it on the span under its key.
 */
public final class AppdynamicsSpanAttribute implements OtelSpanAttribute<String, String> {

  private final String key;
  /**
   * Not final, unlike the key, because setValue replaces it in place.
   */
  private String value;

  public AppdynamicsSpanAttribute(String key, String value) {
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

  /**
   * @return the previous value
   */
  @Override
  public String setValue(String value) {
    String previous = this.value;
    this.value = value;
    return previous;
  }

  @Override
  public String toString() {
    // Same key=value form as the baggage entry, and it shows the current value.
    return key + "=" + value;
  }
}
