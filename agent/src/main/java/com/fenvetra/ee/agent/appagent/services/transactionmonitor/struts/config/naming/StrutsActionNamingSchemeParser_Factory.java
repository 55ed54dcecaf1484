/*
 * Dagger factory for StrutsActionNamingSchemeParser, kept as a single-constant enum because the
 * parser has no dependencies to inject.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.config.naming;

import dagger.internal.Factory;

public enum StrutsActionNamingSchemeParser_Factory
  implements Factory<StrutsActionNamingSchemeParser>
{
  INSTANCE;
  
  /**
   * Builds a new parser on each call; any sharing of one instance is left to the injection
   * component.
   */
  public StrutsActionNamingSchemeParser get()
  {
    return new StrutsActionNamingSchemeParser();
  }
  
  public static Factory<StrutsActionNamingSchemeParser> create()
  {
    return INSTANCE;
  }
}
