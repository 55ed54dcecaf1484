/*
 * Names a transaction by the Struts action's full class name alone, taken from the action payload;
 * the method name and parameterMap are ignored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.IStrutsActionPayload;

import java.util.Map;

public class StrutsActionClassNameNamingScheme
  extends AStrutsActionNamingScheme
{
  public String getName(IMatchPointPayload matchPointPayload, Map<String, String> parameterMap)
  {
    // Any payload that is not a Struts action payload fails this cast with ClassCastException.
    IStrutsActionPayload strutsAction = (IStrutsActionPayload)matchPointPayload;
    return strutsAction.getActionClassName();
  }
}
