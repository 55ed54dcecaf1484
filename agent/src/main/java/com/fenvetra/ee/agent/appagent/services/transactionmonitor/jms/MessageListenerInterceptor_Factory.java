/*
 * Supplies MessageListenerInterceptor instances through Dagger. Each call to get builds a new
 * interceptor with the no-argument constructor and applies the members injector before returning
 * it; create wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class MessageListenerInterceptor_Factory implements Factory<MessageListenerInterceptor> {
  private final MembersInjector<MessageListenerInterceptor> messageListenerInterceptorMembersInjector;

  public MessageListenerInterceptor_Factory(MembersInjector<MessageListenerInterceptor> messageListenerInterceptorMembersInjector) {  
    // Checked only when the JVM has assertions enabled, so a null injector can otherwise reach
    // get.
    assert messageListenerInterceptorMembersInjector != null;
    this.messageListenerInterceptorMembersInjector = messageListenerInterceptorMembersInjector;
  }

  @Override
  public MessageListenerInterceptor get() {  
    return MembersInjectors.injectMembers(messageListenerInterceptorMembersInjector, new MessageListenerInterceptor());
  }

  public static Factory<MessageListenerInterceptor> create(MembersInjector<MessageListenerInterceptor> messageListenerInterceptorMembersInjector) {  
    return new MessageListenerInterceptor_Factory(messageListenerInterceptorMembersInjector);
  }
}
