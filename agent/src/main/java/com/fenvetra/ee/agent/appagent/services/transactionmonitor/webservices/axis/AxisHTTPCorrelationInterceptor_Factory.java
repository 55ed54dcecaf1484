/*
 * Creates AxisHTTPCorrelationInterceptor instances for dependency injection. get() takes a
 * SensitiveDataScrubber from its provider and passes it to the constructor. It then runs the
 * members injector on the new interceptor before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AxisHTTPCorrelationInterceptor_Factory implements Factory<AxisHTTPCorrelationInterceptor> {
  private final MembersInjector<AxisHTTPCorrelationInterceptor> axisHTTPCorrelationInterceptorMembersInjector;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public AxisHTTPCorrelationInterceptor_Factory(MembersInjector<AxisHTTPCorrelationInterceptor> axisHTTPCorrelationInterceptorMembersInjector, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts are only checked when assertions are enabled on the JVM.
    assert axisHTTPCorrelationInterceptorMembersInjector != null;
    this.axisHTTPCorrelationInterceptorMembersInjector = axisHTTPCorrelationInterceptorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public AxisHTTPCorrelationInterceptor get() {
    // The scrubber provider is queried on every get(), so each new interceptor receives whatever
    // instance the provider returns at that moment.
    return MembersInjectors.injectMembers(axisHTTPCorrelationInterceptorMembersInjector, new AxisHTTPCorrelationInterceptor(sensitiveDataScrubberProvider.get()));
  }

  public static Factory<AxisHTTPCorrelationInterceptor> create(MembersInjector<AxisHTTPCorrelationInterceptor> axisHTTPCorrelationInterceptorMembersInjector, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // Forwards both collaborators unchanged to the constructor.
    return new AxisHTTPCorrelationInterceptor_Factory(axisHTTPCorrelationInterceptorMembersInjector, sensitiveDataScrubberProvider);
  }
}
