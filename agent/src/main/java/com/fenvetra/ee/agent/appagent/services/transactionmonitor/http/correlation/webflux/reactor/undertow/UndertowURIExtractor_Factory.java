/*
 * Dagger factory that builds a new UndertowURIExtractor on every get call and pulls its
 * UndertowReflectorUtils from the stored provider each time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UndertowURIExtractor_Factory implements Factory<UndertowURIExtractor> {
    private final Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider;

    public UndertowURIExtractor_Factory(Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider) {
        // The null check runs only when Java assertions are enabled with -ea; otherwise a null
        // provider fails later, in get.
        assert undertowReflectorUtilsProvider != null;
        this.undertowReflectorUtilsProvider = undertowReflectorUtilsProvider;
    }

    @Override
    public UndertowURIExtractor get() {
        return new UndertowURIExtractor(undertowReflectorUtilsProvider.get());
    }

    public static Factory<UndertowURIExtractor> create(Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider) {
        return new UndertowURIExtractor_Factory(undertowReflectorUtilsProvider);
    }
}
