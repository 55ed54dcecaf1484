/*
 * Holds a request object of any type as the carrier for the OtelPropagator contract. getCarrier
 * returns the same reference that was passed to the constructor. The other three methods do not
 * read or change that carrier.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator;

import com.appdynamics.opentelemetry.api.OtelPropagator;

import javax.annotation.Nullable;

public class HttpRequestPropagator implements OtelPropagator<Object> {
    /**
     * Set once in the constructor and returned unchanged by getCarrier.
     */
    private Object httpRequest;

    public HttpRequestPropagator(Object httpRequst) {
        this.httpRequest = httpRequst;
    }

    @Override
    public Object getCarrier() {
        return this.httpRequest;
    }

    @Override
    public Iterable<String> keys(Object httpRequest) {
        return null;
    }

    @Nullable
    @Override
    public String get(@Nullable Object httpRequest, String key) {
        return null;
    }

    @Override
    public void set(@Nullable Object httpRequest, String key, String value) {
    }
}
