/*
 * Adapts an agent OtelPropagator to the OpenTelemetry TextMapGetter and TextMapSetter interfaces.
 * This lets OpenTelemetry propagation read and write headers on the agent's carrier. Each call is
 * forwarded to the wrapped propagator.
 */
package com.appdynamics.opentelemetry.context.propagation;

import com.appdynamics.opentelemetry.api.OtelPropagator;

import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapSetter;

import javax.annotation.Nullable;

public class AppdynamicsDelegatingPropagator implements OtelPropagator<Object>, TextMapSetter<Object>, TextMapGetter<Object> {

  private final OtelPropagator delegate;

  public AppdynamicsDelegatingPropagator(OtelPropagator delegate) {
    this.delegate = delegate;
  }

  @Override
  public Object getCarrier() {
    // Only getCarrier tolerates a null delegate and then returns null. The other methods need a
    // non-null delegate.
    return delegate != null ? delegate.getCarrier() : null;
  }

  public Iterable<String> keys(Object carrier) {
    return delegate.keys(carrier);
  }

  @Nullable
  public String get(@Nullable Object carrier, String key) {
    return delegate.get(carrier, key);
  }

  public void set(@Nullable Object carrier, String key, String value) {
    delegate.set(carrier, key, value);
  }
}
