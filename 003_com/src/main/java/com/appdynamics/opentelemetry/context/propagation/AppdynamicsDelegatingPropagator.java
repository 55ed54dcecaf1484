/*
 * Adapts an OtelPropagator to the OpenTelemetry TextMapGetter and TextMapSetter interfaces, so one
 * object can serve both extraction and injection; every method forwards its arguments unchanged to
 * the wrapped propagator, including the carrier lookup.
 */
package com.appdynamics.opentelemetry.context.propagation;

import com.appdynamics.opentelemetry.api.OtelPropagator;

import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapSetter;

import javax.annotation.Nullable;

public class AppdynamicsDelegatingPropagator implements OtelPropagator<Object>, TextMapSetter<Object>, TextMapGetter<Object> {

    /**
     * Held as a raw type, so carrier arguments of any type pass through without a cast.
     */
    private final OtelPropagator delegate;

    public AppdynamicsDelegatingPropagator(OtelPropagator delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object getCarrier() {
        return delegate.getCarrier();
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return delegate.keys(carrier);
    }

    @Nullable
    @Override
    public String get(@Nullable Object carrier, String key) {
        return delegate.get(carrier, key);
    }

    @Override
    public void set(@Nullable Object carrier, String key, String value) {
        delegate.set(carrier, key, value);
    }
}
