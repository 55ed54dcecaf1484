/*
 * Dagger factory held as a stateless enum singleton. Each get call constructs a new
 * AsyncLocalStorageManager.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import dagger.internal.Factory;

public enum AsyncLocalStorageManager_Factory implements Factory<AsyncLocalStorageManager> {
  INSTANCE;
  
  @Override
  public AsyncLocalStorageManager get() {
    return new AsyncLocalStorageManager();
  }
  
  public static Factory<AsyncLocalStorageManager> create() {
    return INSTANCE;
  }
}
