/*
 * Names a transaction from a Struts action payload as the action's full class name, a dot, then
 * the invoked method name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.IStrutsActionPayload;

import java.util.Map;

public class StrutsActionClassNameMethodNamingScheme
  extends AStrutsActionNamingScheme
{
  public String getName(IMatchPointPayload matchPointPayload, Map<String, String> parameterMap)
  {
    // The cast throws ClassCastException for any payload that is not a Struts action payload;
    // parameterMap plays no part in the name.
    IStrutsActionPayload strutsAction = (IStrutsActionPayload)matchPointPayload;
    StringBuilder sb = new StringBuilder();
    sb.append(strutsAction.getActionClassName());
    // A class name of a.b.LoginAction and a method name of execute give a.b.LoginAction.execute.
    sb.append(".");
    sb.append(strutsAction.getMethodName());
    return sb.toString();
  }
}
