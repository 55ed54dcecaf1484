package com.appdynamics.opentelemetry.api;

import java.util.Collections;

/**
 * The propagator for calls that have no carrier to read or write headers on. Its null carrier makes
 * the SDK skip injection and extraction.
 */
public final class NoOpPropagator implements OtelPropagator<Object> {

  /**
   * The propagator holds no state, so one shared instance serves every call with no carrier.
   */
  public static final NoOpPropagator INSTANCE = new NoOpPropagator();

  private NoOpPropagator() {
  }

  @Override
  public Object getCarrier() {
    return null;
  }

  @Override
  public Iterable<String> keys(Object carrier) {
    // No keys and null values leave extraction with nothing to read.
    return Collections.emptyList();
  }

  @Override
  public String get(Object carrier, String key) {
    return null;
  }

  @Override
  public void set(Object carrier, String key, String value) {
  }
}
