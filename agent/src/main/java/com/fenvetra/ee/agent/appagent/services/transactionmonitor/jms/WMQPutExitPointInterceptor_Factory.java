/*
 * Builds WMQPutExitPointInterceptor instances for dependency injection. The constructor keeps a
 * members injector and three providers. Each get() call pulls fresh values from the providers,
 * passes them to the interceptor's constructor, then runs member injection on the result. create()
 * is the static entry point that wires a factory from the same four arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq.MQHostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.MQReflector;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WMQPutExitPointInterceptor_Factory implements Factory<WMQPutExitPointInterceptor> {
  private final MembersInjector<WMQPutExitPointInterceptor> wMQPutExitPointInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<MQHostResolver> hostResolverProvider;
  private final Provider<MQReflector> reflectorProvider;

  public WMQPutExitPointInterceptor_Factory(MembersInjector<WMQPutExitPointInterceptor> wMQPutExitPointInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<MQHostResolver> hostResolverProvider, Provider<MQReflector> reflectorProvider) {  
    // These asserts run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and a later get() call throws NullPointerException.
    assert wMQPutExitPointInterceptorMembersInjector != null;
    this.wMQPutExitPointInterceptorMembersInjector = wMQPutExitPointInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert hostResolverProvider != null;
    this.hostResolverProvider = hostResolverProvider;
    assert reflectorProvider != null;
    this.reflectorProvider = reflectorProvider;
  }

  @Override
  public WMQPutExitPointInterceptor get() {  
    // Constructor injection happens first and field or method injection second, so injected
    // members are not yet set while the constructor runs.
    return MembersInjectors.injectMembers(wMQPutExitPointInterceptorMembersInjector, new WMQPutExitPointInterceptor(argsProvider.get(), hostResolverProvider.get(), reflectorProvider.get()));
  }

  public static Factory<WMQPutExitPointInterceptor> create(MembersInjector<WMQPutExitPointInterceptor> wMQPutExitPointInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<MQHostResolver> hostResolverProvider, Provider<MQReflector> reflectorProvider) {  
    return new WMQPutExitPointInterceptor_Factory(wMQPutExitPointInterceptorMembersInjector, argsProvider, hostResolverProvider, reflectorProvider);
  }
}
