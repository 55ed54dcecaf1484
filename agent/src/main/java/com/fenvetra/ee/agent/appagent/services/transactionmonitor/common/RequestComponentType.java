/*
 * Lists request component types; only JRUBY is defined.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public enum RequestComponentType
{
  JRUBY;
  
  private RequestComponentType() {}
}
