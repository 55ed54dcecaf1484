/*
 * Keeps a last-in, first-out stack of spans per thread in a ThreadLocal, so nested spans on one
 * thread are pushed on entry, read with peek and popped on exit. Every method is static and
 * touches only the calling thread's deque.
 */
package com.appdynamics.opentelemetry.util;

import com.appdynamics.opentelemetry.sdk.AppdynamicsSpan;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Per-thread stack of spans. The deque for a thread is created on first use and removed once a pop leaves it empty.
 */
public class AppdynamicsSpanThreadLocal {

    private static final ThreadLocal<Deque<AppdynamicsSpan>> TLS = new ThreadLocal<>();

    public static void pushSpan(AppdynamicsSpan span) {
        Deque<AppdynamicsSpan> stack = TLS.get();
        if (stack == null) {
            stack = new ConcurrentLinkedDeque<>();
            TLS.set(stack);
        }
        // Inserting at the head, where pop and peek read, gives stack order.
        stack.offerFirst(span);
    }

    public static AppdynamicsSpan popSpan() {
        AppdynamicsSpan span = null;
        Deque<AppdynamicsSpan> stack = TLS.get();
        if (stack == null) {
            stack = new ConcurrentLinkedDeque<>();
            TLS.set(stack);
        }
        if (stack.isEmpty()) {
            // With no span pushed, null is returned and the empty deque set above stays in the
            // thread-local.
            return span;
        }
        try {
            span = stack.pop();
        }
        finally {
            if (stack.isEmpty()) {
                TLS.remove();
            }
        }
        return span;
    }

    public static AppdynamicsSpan peek() {
        Deque<AppdynamicsSpan> stack = TLS.get();
        if (stack == null) {
            stack = new ConcurrentLinkedDeque<>();
            TLS.set(stack);
        }
        // Returns null when nothing is pushed, and leaves the top span in place.
        return  stack.peek();
    }
}
