/*
 * Reads and writes MBean attributes and invokes MBean operations, reporting each outcome in a
 * fresh AttributeUpdateResult instead of throwing. Increment and decrement read the current value
 * and confirm it is a Short, Integer or Long. They compute the new value through the matching
 * ShortUpdate, IntegerUpdate or LongUpdate helper and write it back only when the helper returns
 * non-null. Every server access goes through the getAttribute, setAttribute and invokeOperation
 * wrappers. These run the call directly, or inside a PrivilegedExceptionAction executed by the
 * strategy given at construction.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JMXActionUpdateConstants;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.MBeanMessageUtil;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.security.PrivilegeStrategy;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.security.PrivilegedExceptionAction;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * This utility class is used for incrementing and decrementing attributes on an MBean instance,
 * setting attributes and invoking operations.
 * If a PrivilegeStrategy is given, the MBean accesses are executed through it.
 */
public class AttributeUpdater implements JMXActionUpdateConstants
{
   private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.AttributeUpdater");
   /**
    * Null when the no-argument constructor is used; it is fixed for the updater's lifetime.
    */
   private PrivilegeStrategy privilegeStrategy;

   public AttributeUpdater()
   {
   }

   public AttributeUpdater(PrivilegeStrategy privilegeStrategy)
   {
      this.privilegeStrategy = privilegeStrategy;
   }

   /**
    * Classifies the value by its canonical class name, so only exact Short, Integer and Long
    * values pass. For any other type it marks the result failed, sets a message such as "Unable to
    * increment non-integer attribute" and logs it, leaving the caller only to return.
    */
   private BoxedPrimitiveType getIntegerAttributeType(Object aValue, AttributeUpdateResult updateResult,
                                              ObjectName oName, String aName, String operation)
   {
      String className = aValue.getClass().getCanonicalName();
      BoxedPrimitiveType type = BoxedPrimitiveUtil.getIntegerType(className);
      if (type == null)
      {
         updateResult.setSuccessful(false);
         String message = String.format(UNABLE_TO_APPLY_operation, operation);
         updateResult.setMessage(message);
         logAttributeUpdateError(message, oName, aName);
      }
      return type;
   }

   /**
    * ceiling and increment must be the same boxed type as the attribute, because they are cast to
    * it. A mismatch throws ClassCastException, which the catch below turns into the generic error.
    */
   public AttributeUpdateResult increment(final MBeanServer server, final ObjectName oName, final String aName,
                                          Object ceiling, Object increment)
   {
      AttributeUpdateResult updateResult = new AttributeUpdateResult();
      updateResult.setTargetDescription(MBeanMessageUtil.getMBeanAttributeDescription(oName, aName));

      try
      {
         // A null attribute value makes getIntegerAttributeType throw NullPointerException, which
         // also ends in the generic error result.
         Object aValue = getAttribute(server, oName, aName);
         BoxedPrimitiveType type = getIntegerAttributeType(aValue, updateResult, oName, aName, INCREMENT);
         if (type == null) return updateResult;
         Object newValue;
         switch (type)
         {
            case SHORT:
               newValue = ShortUpdate.increment((Short) aValue, (Short) increment,
                        (Short) ceiling, updateResult);
               break;
            case INTEGER:
               newValue = IntegerUpdate.increment((Integer) aValue, (Integer) increment,
                        (Integer) ceiling, updateResult);
               break;
            case LONG:
               newValue = LongUpdate.increment((Long) aValue, (Long) increment, (Long) ceiling,
                        updateResult);
               break;
            default:
               String message = String.format(INVALID_TYPE_MSG_operation_type, INCREMENT, type);
               updateResult.setSuccessful(false);
               updateResult.setMessage(message);
               logAttributeUpdateError(message, oName, aName);
               return updateResult;
         }

         // A null from the helper means it has already set successful to false and the reason,
         // such as an overflow message, so only logging remains.
         if (newValue == null)
         {
            logAttributeUpdateError(updateResult.getMessage(), oName, aName);
            return updateResult;
         }

         Attribute toSet = new Attribute(aName, newValue);
         // The write happens only after the helper's checks pass, so a rejected step leaves the
         // MBean unchanged.
         setAttribute(server, oName, toSet);
         updateResult.setSuccessful(true);
      }
      catch (Throwable t)
      {
         updateResult.setSuccessful(false);
         updateResult.setThrowable(t);
         String errorMessage = String.format(ERROR_OCCURRED_operation, INCREMENT);
         updateResult.setMessage(errorMessage);
         logAttributeUpdateError(errorMessage, oName, aName);
      }
      return updateResult;
   }

   /**
    * Works like increment, with floor as the lower bound. For example, an Integer at 3 decremented
    * by 5 with floor Integer.MIN_VALUE gives -2, which is written.
    */
   public AttributeUpdateResult decrement(final MBeanServer server, final ObjectName oName, final String aName,
                                          Object floor, Object decrement)
   {
      AttributeUpdateResult updateResult = new AttributeUpdateResult();
      updateResult.setTargetDescription(MBeanMessageUtil.getMBeanAttributeDescription(oName, aName));

      try
      {
         Object aValue = getAttribute(server, oName, aName);
         BoxedPrimitiveType type = getIntegerAttributeType(aValue, updateResult, oName, aName, DECREMENT);
         if (type == null) return updateResult;
         Object newValue;
         switch (type)
         {
            case SHORT:
               newValue = ShortUpdate.decrement((Short) aValue, (Short) decrement, (Short) floor, updateResult);
               break;
            case INTEGER:
               newValue = IntegerUpdate.decrement((Integer) aValue, (Integer) decrement,
                        (Integer) floor, updateResult);
               break;
            case LONG:
               newValue = LongUpdate.decrement((Long) aValue, (Long) decrement, (Long) floor,
                        updateResult);
               break;
            default:
               String message = String.format(INVALID_TYPE_MSG_operation_type, DECREMENT, type);
               updateResult.setSuccessful(false);
               updateResult.setMessage(message);
               logAttributeUpdateError(message, oName, aName);
               return updateResult;
         }
         if (newValue == null)
         {
            logAttributeUpdateError(updateResult.getMessage(), oName, aName);
            return updateResult;
         }
         Attribute toSet = new Attribute(aName, newValue);
         setAttribute(server, oName, toSet);
         updateResult.setSuccessful(true);
      }
      catch (Throwable t)
      {
         updateResult.setSuccessful(false);
         updateResult.setThrowable(t);
         String errorMessage = String.format(ERROR_OCCURRED_operation, DECREMENT);
         updateResult.setMessage(errorMessage);
         logAttributeUpdateError(errorMessage, oName, aName);
      }
      return updateResult;
   }

   /**
    * @param server The MBeanServer holding the MBean
    * @param oName The object name of the MBean that needs to be updated
    * @param aName The attribute name to be updated
    * @param newValue The new Value
    * @return the result of the update
    */
   public AttributeUpdateResult setAttribute(final MBeanServer server, final ObjectName oName, final String aName,
                                             Object newValue)
   {
      // No type conversion happens here, so the caller must pass a value of the attribute's type.
      // Any failure yields the fixed ERROR_SETTING_ATTRIBUTE message.
      AttributeUpdateResult updateResult = new AttributeUpdateResult();
      updateResult.setTargetDescription(MBeanMessageUtil.getMBeanAttributeDescription(oName, aName));
      try
      {
         Attribute attribute = new Attribute(aName, newValue);
         setAttribute(server, oName, attribute);
         updateResult.setSuccessful(true);
      }
      catch (Throwable t)
      {
         updateResult.setSuccessful(false);
         updateResult.setMessage(ERROR_SETTING_ATTRIBUTE);
         logAttributeUpdateError(ERROR_SETTING_ATTRIBUTE, oName, aName);
      }
      return updateResult;
   }

   /**
    *
    * @param server The MBeanServer holding the MBean
    * @param oName The object name of the MBean
    * @param opName The operation name
    * @param params The operation parameters
    * @param signature The operation signature
    * @return the result, never null; its return value string can be null
    */
   public AttributeUpdateResult executeOperation(final MBeanServer server, final ObjectName oName, final String opName,
                                            final Object[] params, final String[] signature)
   {
      AttributeUpdateResult updateResult = new AttributeUpdateResult();
      updateResult.setTargetDescription(MBeanMessageUtil.getMBeanOperationDescription(oName, opName));
      try
      {
         Object returnValue = invokeOperation(server, oName, opName, params, signature);
         updateResult.setSuccessful(true);
         // A void or null-returning operation leaves the return value string null even on success,
         // so null there does not mean failure.
         updateResult.setReturnValueString(returnValue == null ? null : returnValue.toString());
      }
      catch (Throwable t)
      {
         updateResult.setSuccessful(false);
         updateResult.setThrowable(t);
         updateResult.setMessage(ERROR_EXECUTING_OPERATION);
         logOperationExecError(ERROR_EXECUTING_OPERATION, oName, opName);
      }
      return updateResult;
   }

   private Object getAttribute(final MBeanServer server, final ObjectName oName, final String aName)
      throws Throwable
   {
      // Without a strategy, the read runs directly on the calling thread.
      if (privilegeStrategy == null) return server.getAttribute(oName, aName);
      else
         return privilegeStrategy.executePrivilegedAction(
            new PrivilegedExceptionAction<Object>()
            {
               @Override
               public Object run() throws Exception
               {
                  return server.getAttribute(oName, aName);
               }
            });
   }

   private void setAttribute(final MBeanServer server, final ObjectName oName, final Attribute attribute)
      throws Throwable
   {
      if (privilegeStrategy == null) server.setAttribute(oName, attribute);
      else
         privilegeStrategy.executePrivilegedAction(
            new PrivilegedExceptionAction<Object>()
            {
               @Override
               public Object run() throws Exception
               {
                  server.setAttribute(oName, attribute);
                  // The action returns null because only the write's side effect matters.
                  return null;
               }
            });
   }

   private Object invokeOperation(final MBeanServer server, final ObjectName oName, final String opName,
                                  final Object[] params, final String[] signature)
      throws Throwable
   {
      // Uses the same choice between a direct and a privileged call as the read and write
      // wrappers.
      if (privilegeStrategy == null) return server.invoke(oName, opName, params, signature);
      else
         return privilegeStrategy.executePrivilegedAction(
            new PrivilegedExceptionAction<Object>()
            {
               @Override
               public Object run() throws Exception
               {
                  return server.invoke(oName, opName, params, signature);
               }
            });
   }

   private static void logOperationExecError(String message, ObjectName oName, String aName)
   {
      // The operation name arrives in the parameter named aName and is formatted as an operation
      // description.
      logger.error(message + " - " + MBeanMessageUtil.getMBeanOperationDescription(oName, aName));
   }

   private static void logAttributeUpdateError(String message, ObjectName oName, String aName)
   {
      logger.error(message + " - " + MBeanMessageUtil.getMBeanAttributeDescription(oName, aName));
   }
}
