/*
 * Dagger Factory that builds a new JaxRsMatcher on each get() call, passing in the
 * JaxRsNamingScheme the stored provider yields at that time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.JaxRsNamingScheme;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JaxRsMatcher_Factory implements Factory<JaxRsMatcher> {
    private final Provider<JaxRsNamingScheme> namingSchemeProvider;

    public JaxRsMatcher_Factory(Provider<JaxRsNamingScheme> namingSchemeProvider) {  
        assert namingSchemeProvider != null;
        this.namingSchemeProvider = namingSchemeProvider;
    }

    @Override
    public JaxRsMatcher get() {      
        // No matcher is cached, so every call returns a separate instance.
        return new JaxRsMatcher(namingSchemeProvider.get());
    }

    public static Factory<JaxRsMatcher> create(Provider<JaxRsNamingScheme> namingSchemeProvider) {   
        return new JaxRsMatcher_Factory(namingSchemeProvider);
    }
}
