/*
 * Stateless Dagger factory held as a single enum constant. Each get() builds a new
 * SpringBeanNamingSchemeParser, and create() returns that constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming;

import dagger.internal.Factory;

public enum SpringBeanNamingSchemeParser_Factory implements Factory<SpringBeanNamingSchemeParser> {
  INSTANCE;

  @Override
  public SpringBeanNamingSchemeParser get() {  
    return new SpringBeanNamingSchemeParser();
  }

  public static Factory<SpringBeanNamingSchemeParser> create() {
    return INSTANCE;
  }
}
