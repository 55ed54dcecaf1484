/*
 * Abstracts a trace span: ending it, setting typed attributes, and attaching or looking up baggage
 * entries by key.
 */
package com.appdynamics.opentelemetry.api;

public interface OtelSpan {

    void endSpan();
    void setAttribute(String key, String value);
    void setAttribute(String key, long value);
    void setAttribute(String key, double value);
    void setAttribute(String key, boolean value);
    void addBaggage(OtelBaggageEntry entry);
    OtelBaggageEntry getBaggageEntry(String key);
}
