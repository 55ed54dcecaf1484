/*
 * Names a transaction from a Struts action payload as the configured action name, a dot, then the
 * invoked method name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.IStrutsActionPayload;

import java.util.Map;

public class StrutsActionNameMethodNameNamingScheme
  extends AStrutsActionNamingScheme
{
  public String getName(IMatchPointPayload matchPointPayload, Map<String, String> parameterMap)
  {
    // The cast throws ClassCastException for other payload types, and parameterMap is not used.
    IStrutsActionPayload strutsAction = (IStrutsActionPayload)matchPointPayload;
    StringBuilder sb = new StringBuilder();
    sb.append(strutsAction.getActionName());
    // An action name of login and a method name of submit give login.submit.
    sb.append(".");
    sb.append(strutsAction.getMethodName());
    return sb.toString();
  }
}
