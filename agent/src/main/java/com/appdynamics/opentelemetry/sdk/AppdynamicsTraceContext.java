/*
 * Lets an OpenTelemetry Context also be handled as the agent's OtelContext, forwarding each
 * Context method to the wrapped context. The with methods return the wrapped context's result, not
 * a new adapter, so chaining with drops the OtelContext view. The wrap methods likewise return the
 * wrapped context's wrappers, which make that context current around the task or executor.
 */
package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelContext;

import io.opentelemetry.context.Context;
import io.opentelemetry.context.ContextKey;
import io.opentelemetry.context.ImplicitContextKeyed;
import io.opentelemetry.context.Scope;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nullable;

public class AppdynamicsTraceContext implements OtelContext, io.opentelemetry.context.Context {

    /**
     * Not final, and left null by the private no-arg constructor; every forwarded method
     * dereferences it.
     */
    private io.opentelemetry.context.Context context;

    /**
     * Reachable only inside this class; instances built this way throw NullPointerException on any
     * forwarded call.
     */
    private AppdynamicsTraceContext(){}

    public AppdynamicsTraceContext(io.opentelemetry.context.Context context) {
        this.context = context;
    }

    @Nullable
    @Override
    public <V> V get(ContextKey<V> key) {
        return context.get(key);
    }

    @Override
    public <V> io.opentelemetry.context.Context with(ContextKey<V> k1, V v1) {
        // Returns a plain Context from the wrapped one, so the stored value does not appear on
        // this adapter.
        return context.with(k1, v1);
    }

    @Override
    public Context with(ImplicitContextKeyed value) {
        return context.with(value);
    }

    @Override
    public Scope makeCurrent() {
        return context.makeCurrent();
    }

    @Override
    public Runnable wrap(Runnable runnable) {
        return context.wrap(runnable);
    }

    @Override
    public <T> Callable<T> wrap(Callable<T> callable) {
        return context.wrap(callable);
    }

    @Override
    public Executor wrap(Executor executor) {
        return context.wrap(executor);
    }

    @Override
    public ExecutorService wrap(ExecutorService executor) {
        return context.wrap(executor);
    }

    @Override
    public ScheduledExecutorService wrap(ScheduledExecutorService executor) {
        return context.wrap(executor);
    }
}
