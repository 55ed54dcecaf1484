/*
 * Dagger Factory that builds a new SendMessageBatchRequestUtil on each get(), passing it the
 * SendMessageRequestUtil the provider returns at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SendMessageBatchRequestUtil_Factory implements Factory<SendMessageBatchRequestUtil> {
  private final Provider<SendMessageRequestUtil> sendMessageRequestUtilProvider;

  public SendMessageBatchRequestUtil_Factory(Provider<SendMessageRequestUtil> sendMessageRequestUtilProvider) {  
    // Enforced only when assertions are enabled.
    assert sendMessageRequestUtilProvider != null;
    this.sendMessageRequestUtilProvider = sendMessageRequestUtilProvider;
  }

  @Override
  public SendMessageBatchRequestUtil get() {  
    return new SendMessageBatchRequestUtil(sendMessageRequestUtilProvider.get());
  }

  public static Factory<SendMessageBatchRequestUtil> create(Provider<SendMessageRequestUtil> sendMessageRequestUtilProvider) {  
    return new SendMessageBatchRequestUtil_Factory(sendMessageRequestUtilProvider);
  }
}
