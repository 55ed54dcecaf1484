package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.ee.agent.AgentOperationConstants;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.AppAgentActionHandler;
import com.fenvetra.ee.agent.runbook.ActionResult;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;

import java.util.Map;

public class JMXActionHandler extends AppAgentActionHandler implements AgentOperationConstants
{
   private static final IADLogger logger =
      ADLoggerFactory.getLogger("com.fenvetra.ops.runbook.JMXActionHandler");

   public JMXActionHandler()
   {
      // Each handler instance gets its own responder.
      super(new JMXActionResponder());
   }

   @Override
   protected ActionResult _execute(String contextGuid, Map<String, String> actionNameVsValue,
                                   AppAgentOperation operation)
   {
      String mbeanName;
      // A missing parameter ends the action as failed before any MBean is touched; the order of
      // the checks only decides which missing parameter is seen first.
      if ((mbeanName = getStringParameter("jmx-action-mbean-name", actionNameVsValue)) == null)
      {
         return ActionResult.getFailedActionResult();
      }
      String attributeName;
      if ((attributeName = getStringParameter("jmx-action-attribute-name", actionNameVsValue)) == null)
      {
         return ActionResult.getFailedActionResult();
      }
      String jmxActionOperation;
      if ((jmxActionOperation = getStringParameter("jmx-action-operation", actionNameVsValue)) == null)
      {
         return ActionResult.getFailedActionResult();
      }
      String jmxActionOperationValue = null;
      // only the "set" operation requires a value
      if (jmxActionOperation.equals(JMXActionOperation.SET.getName()))
      {
         if ((jmxActionOperationValue = getStringParameter("jmx-action-operation-value",
            actionNameVsValue)) == null)
         {
            return ActionResult.getFailedActionResult();
         }
      }
      return executeJMXAction(mbeanName, attributeName, jmxActionOperation, jmxActionOperationValue);
   }

   /**
    * The parameters are ignored here: every call reports success with an empty
    * "jmx-operation-result" property.
    */
   private ActionResult executeJMXAction(String mbean, String attribute, String operation,
                                         String operationValue)
   {

      ActionResult result = ActionResult.getSuccessfulActionResult();
      result.getProperties().put("jmx-operation-result", "");
      return result;
   }

   @Override
   protected IADLogger getLogger()
   {
      return logger;
   }
}
