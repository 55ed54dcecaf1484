/*
 * Dagger factory whose single enum constant builds a new UndertowReflectorUtils on every get call;
 * create always returns that constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

import dagger.internal.Factory;

public enum UndertowReflectorUtils_Factory implements Factory<UndertowReflectorUtils> {
    INSTANCE;

    @Override
    public UndertowReflectorUtils get() {
        return new UndertowReflectorUtils();
    }

    public static Factory<UndertowReflectorUtils> create() {
        return INSTANCE;
    }
}
