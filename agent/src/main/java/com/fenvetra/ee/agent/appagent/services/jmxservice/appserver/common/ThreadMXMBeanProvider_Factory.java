/*
 * A single enum constant serves as the stateless factory; each get builds a provider, which tries
 * to turn on thread CPU timing.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import dagger.internal.Factory;

/**
 * Dagger factory for ThreadMXMBeanProvider, which has no dependencies.
 */
public enum ThreadMXMBeanProvider_Factory implements Factory<ThreadMXMBeanProvider> {
  INSTANCE;

  @Override
  public ThreadMXMBeanProvider get() {  
    return new ThreadMXMBeanProvider();
  }

  public static Factory<ThreadMXMBeanProvider> create() {  
    return INSTANCE;
  }
}
