/*
 * Dagger factory for the parser, held as a single enum constant returned by create.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming;

import dagger.internal.Factory;

public enum WebServiceNamingSchemeParser_Factory
  implements Factory<WebServiceNamingSchemeParser>
{
  INSTANCE;

  /**
   * Constructs a new parser on each call.
   */
  public WebServiceNamingSchemeParser get() {
    return new WebServiceNamingSchemeParser();
  }

  public static Factory<WebServiceNamingSchemeParser> create()
  {
    return INSTANCE;
  }
}
