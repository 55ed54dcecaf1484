/*
 * Injectable parser that turns a naming-scheme type string into a Struts action naming scheme by
 * handing it on to the static StrutsActionNamingSchemeMappings table.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StrutsActionNamingSchemeParser
  implements INamingSchemeParser
{
  @Inject
  public StrutsActionNamingSchemeParser() {}
  
  /**
   * Holds no state of its own; an unrecognised type string yields whatever the mappings lookup
   * returns, which may be null.
   */
  public INamingScheme parseNamingScheme(String namingSchemeType)
  {
    return StrutsActionNamingSchemeMappings.getNamingScheme(namingSchemeType);
  }
}
