/*
 * Stateless Dagger factory for WebSphereMBeanServerChecker, exposed as a single enum constant.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import dagger.internal.Factory;

public enum WebSphereMBeanServerChecker_Factory implements Factory<WebSphereMBeanServerChecker> {
  INSTANCE;

  /**
   * Each call runs the no-arg constructor, which reads the system properties again.
   */
  @Override public WebSphereMBeanServerChecker get() {  
    return new WebSphereMBeanServerChecker();
  }

  public static Factory<WebSphereMBeanServerChecker> create() {
    return INSTANCE;
  }
}
