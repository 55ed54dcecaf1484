/*
 * Dagger factory for ApiHttpNamingContextReflector, held as a stateless enum singleton. Each get
 * call builds a new reflector through its no-argument constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import dagger.internal.Factory;

public enum ApiHttpNamingContextReflector_Factory implements Factory<ApiHttpNamingContextReflector> {
  INSTANCE;
  
  @Override
  public ApiHttpNamingContextReflector get() {
    return new ApiHttpNamingContextReflector();
  }
  
  public static Factory<ApiHttpNamingContextReflector> create() {
    return INSTANCE;
  }
}
