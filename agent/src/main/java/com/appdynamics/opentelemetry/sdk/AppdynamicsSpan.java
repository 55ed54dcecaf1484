package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelSpan;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;

import java.util.HashMap;
import java.util.Map;

/**
 * An adapter class holding the reference to the OpenTelemetry Span object, together with its local baggage entries and error state.
 */
public class AppdynamicsSpan implements OtelSpan {

    private final Span span;
    /**
     * Local entries kept on this object only; they are not written into the OpenTelemetry span or
     * its context.
     */
    private final Map<String, OtelBaggageEntry> baggage;
    private boolean spanPropagated = false;
    /**
     * Once an explicit error status is set, later exceptions are still recorded but no longer
     * overwrite that status.
     */
    private boolean httpErrorMarked = false;

    public AppdynamicsSpan(Span span) {
        this.span = span;
        this.baggage = new HashMap<>();
    }

    /**
     * True if the span has been marked as propagated.
     *
     * @return True if the span is propagated
     */
    @Override
    public boolean isSpanPropagated() {
        return spanPropagated;
    }

    /**
     * Marks whether the span has been propagated.
     *
     * @param spanPropagated true if this span is propagated
     */
    @Override
    public void setSpanPropagated(boolean spanPropagated) {
        this.spanPropagated = spanPropagated;
    }

    /**
     * Call end on the associated span
     */
    @Override
    public void endSpan() {
        span.end();
    }

    /**
     * Return the wrapped OpenTelemetry span instance.
     *
     * @return the OpenTelemetry span instance
     */
    public Span getSpan() {
        return span;
    }

    /**
     * Store the baggage entry in this span's local baggage map, keyed by the entry key.
     *
     * @param baggageEntry the custom baggage entry
     */
    @Override
    public void addBaggage(OtelBaggageEntry baggageEntry) {
        // A second entry with the same key replaces the first.
        this.baggage.put(baggageEntry.getKey(), baggageEntry);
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

    /**
     * Records the exception on the span and, unless an HTTP error status was already set, marks the span status as error.
     *
     * @param throwable a Throwable object for specific error routines
     */
    @Override
    public void recordSpanError(Throwable throwable) {
        if (throwable != null) {
            span.recordException(throwable);
            // Keeps the description given to setSpanErrorStatus instead of replacing it with the
            // exception message.
            if (!httpErrorMarked)
                span.setStatus(StatusCode.ERROR, throwable.getMessage());
        }
    }

    @Override
    public void setSpanErrorStatus(String desc) {
        // Set before the status so later recordSpanError calls leave this description in place.
        httpErrorMarked = true;
        span.setStatus(StatusCode.ERROR, desc);
    }

    @Override
    public String toString() {
        return span == null ? "Span is null." : span.toString();
    }
}
