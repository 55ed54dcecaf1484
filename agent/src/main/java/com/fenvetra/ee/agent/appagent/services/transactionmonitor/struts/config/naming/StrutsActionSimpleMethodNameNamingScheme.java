/*
 * Names a transaction from a Struts action payload as the action's simple class name, a dot, then
 * the invoked method name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.IStrutsActionPayload;

import java.util.Map;

public class StrutsActionSimpleMethodNameNamingScheme
  extends AStrutsActionNamingScheme
{
  public String getName(IMatchPointPayload matchPointPayload, Map<String, String> parameterMap)
  {
    // The cast throws ClassCastException for other payload types, and parameterMap is ignored.
    IStrutsActionPayload strutsAction = (IStrutsActionPayload)matchPointPayload;
    StringBuilder sb = new StringBuilder();
    sb.append(strutsAction.getActionSimpleClassName());
    // A simple class name of LoginAction and a method name of execute give LoginAction.execute.
    sb.append(".");
    sb.append(strutsAction.getMethodName());
    return sb.toString();
  }
}
