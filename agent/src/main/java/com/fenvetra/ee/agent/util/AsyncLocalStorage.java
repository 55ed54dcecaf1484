/*
 * Typed holder whose set keeps nothing and whose get always throws UnsupportedOperationException;
 * the value constructor only calls set.
 */
package com.fenvetra.ee.agent.util;

public class AsyncLocalStorage<T> {

    public AsyncLocalStorage(T theValue) {
        this();
        set(theValue);
    }

    public AsyncLocalStorage() {
    }

    public void set(T theValue) {
    }

    public T get() {
        throw new UnsupportedOperationException();
    }

}
