/*
 * Dagger factory that creates a CompletionListenerInterceptor with its no-argument constructor and
 * then runs the supplied members injector on it. Each get() call returns a new instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class CompletionListenerInterceptor_Factory implements Factory<CompletionListenerInterceptor> {
  private final MembersInjector<CompletionListenerInterceptor> completionListenerInterceptorMembersInjector;

  public CompletionListenerInterceptor_Factory(MembersInjector<CompletionListenerInterceptor> completionListenerInterceptorMembersInjector) {  
    // A Java assert, so it checks for null only when assertions are enabled on the JVM.
    assert completionListenerInterceptorMembersInjector != null;
    this.completionListenerInterceptorMembersInjector = completionListenerInterceptorMembersInjector;
  }

  @Override public CompletionListenerInterceptor get() {  
    // The constructor runs first; injected members are set afterwards by the members injector.
    return MembersInjectors.injectMembers(completionListenerInterceptorMembersInjector, new CompletionListenerInterceptor());
  }

  public static Factory<CompletionListenerInterceptor> create(MembersInjector<CompletionListenerInterceptor> completionListenerInterceptorMembersInjector) {  
    return new CompletionListenerInterceptor_Factory(completionListenerInterceptorMembersInjector);
  }
}
