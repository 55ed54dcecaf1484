/*
 * Carries out a runbook action that reads or changes one attribute of an MBean on the platform
 * MBean server. _execute takes the MBean name, attribute name and operation from the action's
 * parameter map and fails early when a required one is missing. It then calls executeJMXAction,
 * which converts the text value to the attribute's type for set, or boxes the step and the type's
 * bound for increment and decrement. The write is delegated to an AttributeUpdater that has no
 * privilege strategy. The "jmx-operation-result" property reports the attribute value afterwards
 * or an error text.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.ee.agent.AgentOperationConstants;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.AppAgentActionHandler;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update.AttributeUpdateResult;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update.AttributeUpdater;
import com.fenvetra.ee.agent.runbook.ActionResult;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JMXActionHandler extends AppAgentActionHandler implements AgentOperationConstants
{
   private static final IADLogger logger =
      ADLoggerFactory.getLogger("com.fenvetra.ops.runbook.JMXActionHandler");

   public JMXActionHandler()
   {
      super(new JMXActionResponder());
   }

   @Override
   protected ActionResult _execute(String contextGuid, Map<String, String> actionNameVsValue,
                                   AppAgentOperation operation)
   {
      String mbeanName;
      // getStringParameter comes from the base class. A null return for any of the three required
      // parameters ends the action as failed, with no result property.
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
      // Stays null for get and for unrecognized operations; executeJMXAction then either just
      // reads the attribute or rejects the operation.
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
      else if (jmxActionOperation.equals(JMXActionOperation.INCREMENT.getName())
         || jmxActionOperation.equals(JMXActionOperation.DECREMENT.getName()))
      {
         // the step value is optional for increment/decrement, so its absence is not logged
         jmxActionOperationValue = actionNameVsValue.get("jmx-action-operation-value");
      }
      return executeJMXAction(mbeanName, attributeName, jmxActionOperation, jmxActionOperationValue);
   }

   /**
    * Runs the operation on the platform MBean server: "get" reads the attribute, "set" writes the
    * value converted to the attribute's declared type, "increment"/"decrement" step an integer
    * attribute by the value (1 when none) within its type's range. The "jmx-operation-result"
    * property holds the attribute value afterwards, or the error message when the action failed.
    */
   private ActionResult executeJMXAction(String mbean, String attribute, String operation,
                                         String operationValue)
   {

      ActionResult result;
      try
      {
         // This is always the JVM's platform server, so only MBeans registered there can be
         // reached.
         MBeanServer server = ManagementFactory.getPlatformMBeanServer();
         // A malformed name throws MalformedObjectNameException, which the catch below turns into
         // a failed result carrying its message.
         ObjectName objectName = new ObjectName(mbean);
         AttributeUpdater updater = new AttributeUpdater();
         AttributeUpdateResult update = null;
         if (operation.equals(JMXActionOperation.SET.getName()))
         {
            // The value is converted first, so an unknown attribute or an unparsable number fails
            // before any write is attempted.
            update = updater.setAttribute(server, objectName, attribute,
               convertToAttributeType(server, objectName, attribute, operationValue));
         }
         else if (operation.equals(JMXActionOperation.INCREMENT.getName())
            || operation.equals(JMXActionOperation.DECREMENT.getName()))
         {
            boolean increment = operation.equals(JMXActionOperation.INCREMENT.getName());
            // The current value is read here only to choose the boxed type; AttributeUpdater reads
            // the attribute again itself.
            Object current = server.getAttribute(objectName, attribute);
            // An empty or missing step defaults to 1. For example, an Integer attribute of 5 with
            // no step becomes 6, while a step of "3" makes it 8.
            String step = StringOperations.isEmpty(operationValue) ? "1" : operationValue;
            Object boxedStep = box(current, step);
            // The bound is the type's own limit, e.g. Integer.MAX_VALUE when incrementing an
            // Integer, so stepping is limited by the type's range rather than by a configured
            // limit.
            Object bound = box(current, increment ? "max" : "min");
            update = increment ? updater.increment(server, objectName, attribute, bound, boxedStep)
                               : updater.decrement(server, objectName, attribute, bound, boxedStep);
         }
         else if (!operation.equals(JMXActionOperation.GET.getName()))
         {
            logErrorMessage(getErrorMessage("jmx-action-operation", operation));
            return ActionResult.getFailedActionResult();
         }
         // A null update means get. A failed update reports its message; for example, incrementing
         // an Integer at 2147483647 by 1 reports "Overflow detected, [oldValue,
         // newValue]=[2147483647, -2147483648]".
         if (update != null && !update.isSuccessful())
         {
            result = ActionResult.getFailedActionResult();
            result.getProperties().put("jmx-operation-result", String.valueOf(update.getMessage()));
            return result;
         }
         result = ActionResult.getSuccessfulActionResult();
         // The attribute is read back after the update, so the reported value is what the server
         // holds now, not the value computed here.
         result.getProperties().put("jmx-operation-result", String.valueOf(server.getAttribute(objectName, attribute)));
      }
      catch (Exception e)
      {
         logErrorMessage("JMX action " + operation + " on [" + mbean + "] attribute [" + attribute + "] failed: " + e);
         result = ActionResult.getFailedActionResult();
         result.getProperties().put("jmx-operation-result", String.valueOf(e.getMessage()));
      }
      return result;
   }

   /**
    * Boxes a step ("max"/"min" for the type's bounds) as the same integer type as the current
    * value; other types cannot be stepped.
    */
   private static Object box(Object current, String value)
   {
      // A non-numeric step throws NumberFormatException. The type test uses the current value, so
      // a Long attribute with step "2" yields 2L.
      if (current instanceof Short)
      {
         return "max".equals(value) ? Short.MAX_VALUE : "min".equals(value) ? Short.MIN_VALUE : Short.valueOf(value);
      }
      if (current instanceof Integer)
      {
         return "max".equals(value) ? Integer.MAX_VALUE : "min".equals(value) ? Integer.MIN_VALUE : Integer.valueOf(value);
      }
      if (current instanceof Long)
      {
         return "max".equals(value) ? Long.MAX_VALUE : "min".equals(value) ? Long.MIN_VALUE : Long.valueOf(value);
      }
      // Reached for Byte, floating-point, boolean or null current values; executeJMXAction catches
      // it and fails the action.
      throw new IllegalArgumentException("Attribute value " + current + " is not an integer type");
   }

   /**
    * Converts the string to the attribute's declared type (primitive or boxed number, boolean,
    * string).
    */
   private static Object convertToAttributeType(MBeanServer server, ObjectName objectName, String attribute, String value)
      throws Exception
   {
      String type = null;
      // The scan never stops early, so if attribute names repeat, the type of the last match is
      // used.
      for (MBeanAttributeInfo info : server.getMBeanInfo(objectName).getAttributes())
      {
         if (info.getName().equals(attribute))
         {
            type = info.getType();
         }
      }
      if (type == null)
      {
         throw new IllegalArgumentException("No attribute " + attribute + " on " + objectName);
      }
      // Stripping the package lets boxed and primitive names meet: "java.lang.Integer" and "int"
      // both reach an integer case after lower-casing.
      String t = type.startsWith("java.lang.") ? type.substring("java.lang.".length()) : type;
      switch (t.toLowerCase())
      {
         case "int":
         case "integer":
            // Numeric and boolean text is trimmed first, and a non-numeric string throws
            // NumberFormatException. Boolean.valueOf gives false for anything other than "true" in
            // any letter case.
            return Integer.valueOf(value.trim());
         case "long":
            return Long.valueOf(value.trim());
         case "short":
            return Short.valueOf(value.trim());
         case "boolean":
            return Boolean.valueOf(value.trim());
         case "double":
            return Double.valueOf(value.trim());
         case "float":
            return Float.valueOf(value.trim());
         // Types not listed here, including String, get the raw untrimmed text, and the MBean
         // server accepts or rejects it.
         default:
            return value;
      }
   }

   @Override
   protected IADLogger getLogger()
   {
      return logger;
   }
}
