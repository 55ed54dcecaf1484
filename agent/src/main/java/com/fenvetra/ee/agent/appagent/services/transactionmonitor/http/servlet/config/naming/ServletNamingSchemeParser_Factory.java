/*
 * Dagger factory for ServletNamingSchemeParser: the single enum constant is the factory, and each
 * get call builds a new parser.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import dagger.internal.Factory;

public enum ServletNamingSchemeParser_Factory implements Factory<ServletNamingSchemeParser> {
  INSTANCE;

  @Override public ServletNamingSchemeParser get() {
    return new ServletNamingSchemeParser();
  }

  public static Factory<ServletNamingSchemeParser> create() {
    return INSTANCE;
  }
}
