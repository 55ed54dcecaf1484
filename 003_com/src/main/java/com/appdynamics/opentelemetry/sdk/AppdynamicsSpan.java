/*
 * Wraps an OpenTelemetry Span, forwarding ending and each typed attribute setter straight to it,
 * while keeping baggage entries in a separate per-instance map that nothing here writes onto the
 * span.
 */
package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelSpan;

import io.opentelemetry.api.trace.Span;

import java.util.HashMap;
import java.util.Map;

public class AppdynamicsSpan implements OtelSpan {

    private final Span span;
    /**
     * Keyed by entry key: adding an entry whose key already exists replaces the older entry, and
     * looking up an absent key returns null.
     */
    private final Map<String, OtelBaggageEntry> baggage;

    public AppdynamicsSpan(Span span) {
        this.span = span;
        this.baggage = new HashMap<>();
    }

    @Override
    public void endSpan() {
        span.end();
    }

    public Span getSpan() {
        return span;
    }

    @Override
    public void addBaggage(OtelBaggageEntry entry) {
        baggage.put(entry.getKey(), entry);
    }

    @Override
    public OtelBaggageEntry getBaggageEntry(String key) {
        return baggage.get(key);
    }

    @Override
    public void setAttribute(String key, String value) {
        this.span.setAttribute(key, value);
    }

    @Override
    public void setAttribute(String key, long value) {
        this.span.setAttribute(key, value);
    }

    @Override
    public void setAttribute(String key, double value) {
        this.span.setAttribute(key, value);
    }

    @Override
    public void setAttribute(String key, boolean value) {
        this.span.setAttribute(key, value);
    }

    @Override
    public String toString() {
        // Only this method tolerates a null span; every other method dereferences it directly.
        return span == null ? "Span is "+"null." : span.toString();
    }
}
