/*
 * Dagger factory that creates a new JaxRsNamingScheme on each get(), passing in the
 * JaxRsConfiguration its provider supplies at that moment. create() is the static way to build the
 * factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsConfiguration;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JaxRsNamingScheme_Factory implements
        Factory<JaxRsNamingScheme> {
    private final Provider<JaxRsConfiguration> jaxRsConfigurationProvider;

    public JaxRsNamingScheme_Factory(
            Provider<JaxRsConfiguration> jaxRsConfigurationProvider) {
        // The provider must not be null, but this is checked only when assertions are enabled.
        assert jaxRsConfigurationProvider != null;
        this.jaxRsConfigurationProvider = jaxRsConfigurationProvider;
    }

    @Override
    public JaxRsNamingScheme get() {
        // Nothing is cached here, so the provider decides whether the configuration object is
        // shared.
        return new JaxRsNamingScheme(jaxRsConfigurationProvider.get());
    }

    public static Factory<JaxRsNamingScheme> create(
            Provider<JaxRsConfiguration> jaxRsConfigurationProvider) {
        return new JaxRsNamingScheme_Factory(jaxRsConfigurationProvider);
    }
}
