/*
 * Dagger Factory for SQSSendMessageExitInterceptor. Each get() builds a new interceptor around the
 * SendMessageRequestUtil currently returned by the provider, then runs the members injector over
 * it. Null arguments are rejected only by asserts, which are active only with -ea.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SQSSendMessageExitInterceptor_Factory implements Factory<SQSSendMessageExitInterceptor> {
  private final MembersInjector<SQSSendMessageExitInterceptor> sQSSendMessageExitInterceptorMembersInjector;
  private final Provider<SendMessageRequestUtil> sendMessageRequestUtilProvider;

  public SQSSendMessageExitInterceptor_Factory(MembersInjector<SQSSendMessageExitInterceptor> sQSSendMessageExitInterceptorMembersInjector, Provider<SendMessageRequestUtil> sendMessageRequestUtilProvider) {  
    assert sQSSendMessageExitInterceptorMembersInjector != null;
    this.sQSSendMessageExitInterceptorMembersInjector = sQSSendMessageExitInterceptorMembersInjector;
    assert sendMessageRequestUtilProvider != null;
    this.sendMessageRequestUtilProvider = sendMessageRequestUtilProvider;
  }

  @Override
  public SQSSendMessageExitInterceptor get() {  
    // Construction happens first and member injection second; each call yields a new object unless
    // scoping is applied outside this factory.
    return MembersInjectors.injectMembers(sQSSendMessageExitInterceptorMembersInjector, new SQSSendMessageExitInterceptor(sendMessageRequestUtilProvider.get()));
  }

  public static Factory<SQSSendMessageExitInterceptor> create(MembersInjector<SQSSendMessageExitInterceptor> sQSSendMessageExitInterceptorMembersInjector, Provider<SendMessageRequestUtil> sendMessageRequestUtilProvider) {  
    return new SQSSendMessageExitInterceptor_Factory(sQSSendMessageExitInterceptorMembersInjector, sendMessageRequestUtilProvider);
  }
}
