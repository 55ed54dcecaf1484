/*
 * Enum singleton factory whose get() returns a new JMSNamingSchemeParser on each call; create()
 * hands back the single instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.config.naming;

import dagger.internal.Factory;

public enum JMSNamingSchemeParser_Factory implements Factory<JMSNamingSchemeParser> {
  INSTANCE;

  @Override
  public JMSNamingSchemeParser get() {  
    return new JMSNamingSchemeParser();
  }

  public static Factory<JMSNamingSchemeParser> create() {
    return INSTANCE;
  }
}
