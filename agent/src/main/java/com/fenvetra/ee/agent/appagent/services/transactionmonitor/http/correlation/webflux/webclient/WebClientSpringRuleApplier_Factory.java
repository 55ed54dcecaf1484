/*
 * Dagger Factory that creates a WebClientSpringRuleApplier from the engine service its Provider
 * supplies, asking the provider anew on every get call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WebClientSpringRuleApplier_Factory implements Factory<WebClientSpringRuleApplier> {

    private final Provider<IBCIEngineService> bciEngineServiceProvider;

    public WebClientSpringRuleApplier_Factory(
            Provider<IBCIEngineService> bciEngineServiceProvider) {
        // Checked only when assertions are enabled; otherwise a null provider fails later, inside
        // get.
        assert bciEngineServiceProvider != null;
        this.bciEngineServiceProvider = bciEngineServiceProvider;
    }

    @Override
    public WebClientSpringRuleApplier get() {
        // Each call constructs and returns a new applier.
        return new WebClientSpringRuleApplier(bciEngineServiceProvider.get());
    }

    public static Factory<WebClientSpringRuleApplier> create(
            Provider<IBCIEngineService> bciEngineServiceProvider) {
        return new WebClientSpringRuleApplier_Factory(bciEngineServiceProvider);
    }

}
