/*
 * Adapts an OpenTelemetry Baggage to the agent's OtelBaggage type by forwarding every call
 * unchanged to the wrapped instance. Reads, context storage and scope activation therefore behave
 * exactly as the wrapped baggage does.
 */
package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelBaggage;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.BaggageBuilder;
import io.opentelemetry.api.baggage.BaggageEntry;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

public class AppdynamicsBaggage implements Baggage, OtelBaggage {

    /**
     * Set once in the constructor without a null check, so a null here fails with
     * NullPointerException on the first forwarded call.
     */
    private final Baggage baggage;

    public AppdynamicsBaggage(Baggage baggage) {
        this.baggage = baggage;
    }

    @Override
    public Scope makeCurrent() {
        return baggage.makeCurrent();
    }

    @Override
    public Context storeInContext(Context context) {
        return baggage.storeInContext(context);
    }

    @Override
    public int size() {
        return baggage.size();
    }

    @Override
    public boolean isEmpty() {
        return baggage.isEmpty();
    }

    @Override
    public void forEach(BiConsumer<? super String, ? super BaggageEntry> consumer) {
        baggage.forEach(consumer);
    }

    @Override
    public Map<String, BaggageEntry> asMap() {
        return baggage.asMap();
    }

    @Nullable
    @Override
    public String getEntryValue(String entryKey) {
        return baggage.getEntryValue(entryKey);
    }

    @Override
    public BaggageBuilder toBuilder() {
        // The builder comes straight from the wrapped baggage, so whatever it builds is not
        // rewrapped in this adapter.
        return baggage.toBuilder();
    }
}
