/*
 * Stateless Dagger Factory held as a single enum constant; create() always returns INSTANCE, and
 * each get() builds a new SendMessageRequestUtil.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import dagger.internal.Factory;

public enum SendMessageRequestUtil_Factory implements Factory<SendMessageRequestUtil> {
  INSTANCE;

  @Override
  public SendMessageRequestUtil get() {  
    return new SendMessageRequestUtil();
  }

  public static Factory<SendMessageRequestUtil> create() {  
    return INSTANCE;
  }
}
