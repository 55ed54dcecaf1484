/*
 * Builds SprayErrorCodeInterceptor instances for Dagger: get() constructs one with the
 * ErrorMonitor from its provider, applies the members injector and returns a new object on each
 * call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SprayErrorCodeInterceptor_Factory implements Factory<SprayErrorCodeInterceptor> {
  private final MembersInjector<SprayErrorCodeInterceptor> sprayErrorCodeInterceptorMembersInjector;
  private final Provider<ErrorMonitor> errorMonitorProvider;

  public SprayErrorCodeInterceptor_Factory(MembersInjector<SprayErrorCodeInterceptor> sprayErrorCodeInterceptorMembersInjector, Provider<ErrorMonitor> errorMonitorProvider) {  
    // Checked only when assertions are enabled; otherwise a null provider fails on the first
    // get().
    assert sprayErrorCodeInterceptorMembersInjector != null;
    this.sprayErrorCodeInterceptorMembersInjector = sprayErrorCodeInterceptorMembersInjector;
    assert errorMonitorProvider != null;
    this.errorMonitorProvider = errorMonitorProvider;
  }

  @Override
  public SprayErrorCodeInterceptor get() {  
    return MembersInjectors.injectMembers(sprayErrorCodeInterceptorMembersInjector, new SprayErrorCodeInterceptor(
        errorMonitorProvider.get()));
  }

  /**
   * Plain wrapper over the constructor with no further checks.
   */
  public static Factory<SprayErrorCodeInterceptor> create(MembersInjector<SprayErrorCodeInterceptor> sprayErrorCodeInterceptorMembersInjector, Provider<ErrorMonitor> errorMonitorProvider) {  
    return new SprayErrorCodeInterceptor_Factory(sprayErrorCodeInterceptorMembersInjector, errorMonitorProvider);
  }
}
