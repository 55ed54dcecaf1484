/*
 * A factory that builds JRubyHttpNetExitInterceptor instances for dependency injection. get
 * constructs a new interceptor with a scrubber fetched from the provider, then runs the members
 * injector over it before returning it. create is a static equivalent of the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jruby;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JRubyHttpNetExitInterceptor_Factory implements
        Factory<JRubyHttpNetExitInterceptor> {
    private final MembersInjector<JRubyHttpNetExitInterceptor> jRubyHttpNetExitInterceptorMembersInjector;
    private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

    public JRubyHttpNetExitInterceptor_Factory(
            MembersInjector<JRubyHttpNetExitInterceptor> jRubyHttpNetExitInterceptorMembersInjector,
            Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
        // Both dependencies are required, but the null checks are assertions, so they run only
        // when assertions are enabled.
        assert jRubyHttpNetExitInterceptorMembersInjector != null;
        this.jRubyHttpNetExitInterceptorMembersInjector = jRubyHttpNetExitInterceptorMembersInjector;
        assert sensitiveDataScrubberProvider != null;
        this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    }

    @Override
    public JRubyHttpNetExitInterceptor get() {
        // Nothing is cached here, so each call returns a new interceptor with its own provider
        // lookup.
        return MembersInjectors.injectMembers(
                jRubyHttpNetExitInterceptorMembersInjector,
                new JRubyHttpNetExitInterceptor(sensitiveDataScrubberProvider.get()));
    }

    public static Factory<JRubyHttpNetExitInterceptor> create(
            MembersInjector<JRubyHttpNetExitInterceptor> jRubyHttpNetExitInterceptorMembersInjector,
            Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
        return new JRubyHttpNetExitInterceptor_Factory(
          jRubyHttpNetExitInterceptorMembersInjector, 
          sensitiveDataScrubberProvider);
    }
}
