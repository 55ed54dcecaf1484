/*
 * Creates MQExitPointDelegate instances through Dagger. Each call to get asks the provider for a
 * host resolver, builds the delegate with it, and then runs the members injector on the new object
 * before returning it. create is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq.MQHostResolver;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MQExitPointDelegate_Factory implements Factory<MQExitPointDelegate> {
  private final MembersInjector<MQExitPointDelegate> mQExitPointDelegateMembersInjector;
  private final Provider<MQHostResolver> hostResolverProvider;

  public MQExitPointDelegate_Factory(MembersInjector<MQExitPointDelegate> mQExitPointDelegateMembersInjector, Provider<MQHostResolver> hostResolverProvider) {  
    // These asserts run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails later, in get.
    assert mQExitPointDelegateMembersInjector != null;
    this.mQExitPointDelegateMembersInjector = mQExitPointDelegateMembersInjector;
    assert hostResolverProvider != null;
    this.hostResolverProvider = hostResolverProvider;
  }

  @Override
  public MQExitPointDelegate get() {  
    return MembersInjectors.injectMembers(mQExitPointDelegateMembersInjector, new MQExitPointDelegate(hostResolverProvider.get()));
  }

  public static Factory<MQExitPointDelegate> create(MembersInjector<MQExitPointDelegate> mQExitPointDelegateMembersInjector, Provider<MQHostResolver> hostResolverProvider) {  
    return new MQExitPointDelegate_Factory(mQExitPointDelegateMembersInjector, hostResolverProvider);
  }
}
