/*
 * Builds JRubyFilterInterceptor instances for Dagger: each get() pulls fresh values from the
 * argument and config-manager providers, passes them to the constructor, and then runs the members
 * injector over the new object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JRubyFilterInterceptor_Factory implements Factory<JRubyFilterInterceptor> {
  private final MembersInjector<JRubyFilterInterceptor> jRubyFilterInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<IConfigManager> configManagerProvider;

  public JRubyFilterInterceptor_Factory(MembersInjector<JRubyFilterInterceptor> jRubyFilterInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<IConfigManager> configManagerProvider) {  
    // These asserts only run when the JVM has assertions enabled; otherwise a null argument is
    // stored as is and fails only when get() uses it.
    assert jRubyFilterInterceptorMembersInjector != null;
    this.jRubyFilterInterceptorMembersInjector = jRubyFilterInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public JRubyFilterInterceptor get() {
    // Constructor injection happens first and member injection second, so injected fields are not
    // yet set while the constructor runs.
    return MembersInjectors.injectMembers(jRubyFilterInterceptorMembersInjector, new JRubyFilterInterceptor(argsProvider.get(), configManagerProvider.get()));
  }

  public static Factory<JRubyFilterInterceptor> create(MembersInjector<JRubyFilterInterceptor> jRubyFilterInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<IConfigManager> configManagerProvider) {  
    // Equivalent to calling the constructor directly with the same three inputs.
    return new JRubyFilterInterceptor_Factory(jRubyFilterInterceptorMembersInjector, argsProvider, configManagerProvider);
  }
}
