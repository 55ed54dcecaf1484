/*
 * Dagger factory for MQHostResolver. get() builds a new resolver each time, using an MQReflector
 * taken from the provider, then passes it through the members injector before returning it. create
 * wraps the two arguments in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.MQReflector;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MQHostResolver_Factory implements Factory<MQHostResolver> {
  private final MembersInjector<MQHostResolver> mQHostResolverMembersInjector;
  private final Provider<MQReflector> reflectorProvider;

  public MQHostResolver_Factory(MembersInjector<MQHostResolver> mQHostResolverMembersInjector, Provider<MQReflector> reflectorProvider) {  
    // These checks run only with assertions enabled; otherwise null arguments are stored as given.
    assert mQHostResolverMembersInjector != null;
    this.mQHostResolverMembersInjector = mQHostResolverMembersInjector;
    assert reflectorProvider != null;
    this.reflectorProvider = reflectorProvider;
  }

  @Override
  public MQHostResolver get() {  
    return MembersInjectors.injectMembers(mQHostResolverMembersInjector, new MQHostResolver(reflectorProvider.get()));
  }

  public static Factory<MQHostResolver> create(MembersInjector<MQHostResolver> mQHostResolverMembersInjector, Provider<MQReflector> reflectorProvider) {  
    return new MQHostResolver_Factory(mQHostResolverMembersInjector, reflectorProvider);
  }
}
