/*
 * Dagger factory held as a single enum constant; each get call still creates a new
 * NoOpURIExtractor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import dagger.internal.Factory;

public enum NoOpURIExtractor_Factory implements Factory<NoOpURIExtractor> {
  INSTANCE;

  @Override
  public NoOpURIExtractor get() {  
    return new NoOpURIExtractor();
  }

  public static Factory<NoOpURIExtractor> create() {  
    return INSTANCE;
  }
}
