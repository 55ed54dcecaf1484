/*
 * Formats the bracketed target descriptions that AttributeUpdater stores in results and appends to
 * its error logs. For example, an operation gives "[objectName, operationName]=[d:type=T, reset]".
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import javax.management.ObjectName;

public class MBeanMessageUtil
{
   private static final String ATTRIBUTE_DESC_objectname_attrname = "[objectName, attributeName]=[%s, %s]";
   private static final String OPERATION_DESC_objectname_opname = "[objectName, operationName]=[%s, %s]";

   public static String getMBeanAttributeDescription(ObjectName objectName, String attributeName)
   {
      return String.format(ATTRIBUTE_DESC_objectname_attrname, objectName, attributeName);
   }

   public static String getMBeanOperationDescription(ObjectName objectName, String operationName)
   {
      return String.format(OPERATION_DESC_objectname_opname, objectName, operationName);
   }
}
