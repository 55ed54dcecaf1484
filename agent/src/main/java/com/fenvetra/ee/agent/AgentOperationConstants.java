package com.fenvetra.ee.agent;

/**
 * Parameter and result names of the operations the controller asks an agent to run.
 */
public interface AgentOperationConstants
{
    /**
     * These strings are the parameter and result names, so the controller must use exactly the
     * same ones.
     */
    String JMX_ACTION_MBEAN_NAME = "jmx-action-mbean-name";
    String JMX_ACTION_ATTRIBUTE_NAME = "jmx-action-attribute-name";
    String JMX_ACTION_OPERATION = "jmx-action-operation";
    String JMX_ACTION_OPERATION_VALUE = "jmx-action-operation-value";
    String JMX_OPERATION_RESULT = "jmx-operation-result";
}
