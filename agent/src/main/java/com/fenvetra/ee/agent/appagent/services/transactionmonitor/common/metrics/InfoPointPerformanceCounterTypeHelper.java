/*
 * Maps each standard counter type to its display name, which serves as its id. The map is filled
 * once in a static block and only read after that.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import java.util.HashMap;
import java.util.Map;

public class InfoPointPerformanceCounterTypeHelper
{
    /**
     * Filled only by the static initializer below; getID only reads it afterwards.
     */
    private static final Map<InfoPointPerformanceCounterType, Fields> fields = new HashMap<InfoPointPerformanceCounterType, Fields>();

    static
    {
        fields.put(InfoPointPerformanceCounterType.CALLS_PER_MIN, new Fields("Calls per Minute"));
        fields.put(InfoPointPerformanceCounterType.NUMBER_OF_CALLS, new Fields("Number of Calls"));
        fields.put(InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME, new Fields("Average Response Time (ms)"));
        fields.put(InfoPointPerformanceCounterType.ERRORS_PER_MIN, new Fields("Errors per Minute"));
        fields.put(InfoPointPerformanceCounterType.NUMBER_OF_ERRORS, new Fields("Number of Errors"));
        fields.put(InfoPointPerformanceCounterType.AVERAGE_CPU_USED, new Fields("Average CPU Used (ms)"));
    }

    /**
     * Every enum constant has an entry; passing a type that has no entry would make fields.get
     * return null and throw here.
     */
    static String getID(InfoPointPerformanceCounterType type)
    {
        return fields.get(type).id;
    }

    /**
     * Holds the per-type values; id is its only field.
     */
    static class Fields
    {
        final String id;

        Fields(String id)
        {
            this.id = id;
        }
    }

}
