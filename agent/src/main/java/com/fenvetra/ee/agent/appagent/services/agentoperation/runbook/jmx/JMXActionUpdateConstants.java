/*
 * Message texts and operation names for AttributeUpdater. Fields ending in a parameter name take
 * String.format arguments; for example, UNABLE_TO_APPLY_operation with "increment" gives "Unable
 * to increment non-integer attribute".
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

public interface JMXActionUpdateConstants
{
   static final String INVALID_TYPE_MSG_operation_type = "Invalid type for %s operation: %s";
   static final String UNABLE_TO_APPLY_operation = "Unable to %s non-integer attribute";
   static final String INCREMENT = "increment";
   static final String DECREMENT = "decrement";
   static final String ERROR_OCCURRED_operation = "Error occurred while executing %s operation.";
   static final String ERROR_SETTING_ATTRIBUTE = "Error setting attribute.";
   static final String ERROR_EXECUTING_OPERATION = "Error executing operation.";
}
