/*
 * Dagger Factory for SQSSendMessageBatchExitInterceptor. On each get() it takes a
 * SendMessageBatchRequestUtil from its provider, passes it to the constructor, and then applies
 * the members injector to the new object. The two dependencies are null-checked only by asserts,
 * which run only when assertions are enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SQSSendMessageBatchExitInterceptor_Factory implements Factory<SQSSendMessageBatchExitInterceptor> {
  private final MembersInjector<SQSSendMessageBatchExitInterceptor> sQSSendMessageBatchExitInterceptorMembersInjector;
  private final Provider<SendMessageBatchRequestUtil> sendMessageBatchRequestUtilProvider;

  public SQSSendMessageBatchExitInterceptor_Factory(MembersInjector<SQSSendMessageBatchExitInterceptor> sQSSendMessageBatchExitInterceptorMembersInjector, Provider<SendMessageBatchRequestUtil> sendMessageBatchRequestUtilProvider) {  
    assert sQSSendMessageBatchExitInterceptorMembersInjector != null;
    this.sQSSendMessageBatchExitInterceptorMembersInjector = sQSSendMessageBatchExitInterceptorMembersInjector;
    assert sendMessageBatchRequestUtilProvider != null;
    this.sendMessageBatchRequestUtilProvider = sendMessageBatchRequestUtilProvider;
  }

  @Override
  public SQSSendMessageBatchExitInterceptor get() {  
    // The provider is queried on every call, so whether the util is shared depends on how that
    // provider is scoped, not on this factory.
    return MembersInjectors.injectMembers(sQSSendMessageBatchExitInterceptorMembersInjector, new SQSSendMessageBatchExitInterceptor(sendMessageBatchRequestUtilProvider.get()));
  }

  /**
   * Static entry point that simply wraps the two dependencies in a new factory.
   */
  public static Factory<SQSSendMessageBatchExitInterceptor> create(MembersInjector<SQSSendMessageBatchExitInterceptor> sQSSendMessageBatchExitInterceptorMembersInjector, Provider<SendMessageBatchRequestUtil> sendMessageBatchRequestUtilProvider) {  
    return new SQSSendMessageBatchExitInterceptor_Factory(sQSSendMessageBatchExitInterceptorMembersInjector, sendMessageBatchRequestUtilProvider);
  }
}
