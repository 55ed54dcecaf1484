/*
 * Builds AkkaMessageDeserializerInterceptor instances for Dagger. Each get() takes a
 * TransactionMonitoringService and an AkkaConfiguration from their providers and constructs the
 * interceptor with them. It then applies the members injector and returns the same object. create
 * simply wraps the three collaborators, and no provider is queried until get().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AkkaMessageDeserializerInterceptor_Factory implements Factory<AkkaMessageDeserializerInterceptor> {
  private final MembersInjector<AkkaMessageDeserializerInterceptor> akkaMessageDeserializerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<AkkaConfiguration> akkaConfigurationProvider;

  /**
   * These asserts take effect only with assertions enabled; without them a null collaborator is
   * kept and fails inside get().
   */
  public AkkaMessageDeserializerInterceptor_Factory(MembersInjector<AkkaMessageDeserializerInterceptor> akkaMessageDeserializerInterceptorMembersInjector, Provider<TransactionMonitoringService> tmsProvider, Provider<AkkaConfiguration> akkaConfigurationProvider) {  
    assert akkaMessageDeserializerInterceptorMembersInjector != null;
    this.akkaMessageDeserializerInterceptorMembersInjector = akkaMessageDeserializerInterceptorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert akkaConfigurationProvider != null;
    this.akkaConfigurationProvider = akkaConfigurationProvider;
  }

  /**
   * Each call queries both providers again and constructs a new interceptor. Because the
   * interceptor constructor immediately asks the service for its transaction monitor, the service
   * must be ready at this point.
   */
  @Override public AkkaMessageDeserializerInterceptor get() {  
    return MembersInjectors.injectMembers(akkaMessageDeserializerInterceptorMembersInjector, new AkkaMessageDeserializerInterceptor(tmsProvider.get(), akkaConfigurationProvider.get()));
  }

  public static Factory<AkkaMessageDeserializerInterceptor> create(MembersInjector<AkkaMessageDeserializerInterceptor> akkaMessageDeserializerInterceptorMembersInjector, Provider<TransactionMonitoringService> tmsProvider, Provider<AkkaConfiguration> akkaConfigurationProvider) {  
    return new AkkaMessageDeserializerInterceptor_Factory(akkaMessageDeserializerInterceptorMembersInjector, tmsProvider, akkaConfigurationProvider);
  }
}
