/*
 * Holds String.format templates that LongUpdate and ShortUpdate fill with two numbers when they
 * reject an increment or decrement.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

public interface NumberUpdateConstants {
    public static final String CEILING_BREACHED_newValue_ceiling = "Cannot increment, new value %d is greater than %d";
    public static final String FLOOR_BREACHED_newValue_ceiling = "Cannot decrement, new value %d is less than %d";
    /**
     * Filled with the old value, then the wrapped sum that the rejected addition produced.
     */
    public static final String OVERFLOW_oldValue_newValue = "Overflow detected, [oldValue, newValue]=[%d, %d]";
    public static final String UNDERFLOW_oldValue_newValue = "Underflow detected, [oldValue, newValue]=[%d, %d]";
}
