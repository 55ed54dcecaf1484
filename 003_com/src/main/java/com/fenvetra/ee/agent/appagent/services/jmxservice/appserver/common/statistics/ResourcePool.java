package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;

/**
 * A pool (connections, threads) with a current size and a maximum size; it has reached its
 * threshold when current * 100 / max is at least the configured percentage. Rules bind to it with
 * bean name "ResourcePool" and field names "current" and "max".
 */
public class ResourcePool extends AManagedObject
{
    public static final String CURRENT = "current";

    public static final String MAX = "max";

    private static final String[] FIELD_NAMES = { CURRENT, MAX };

    public ResourcePool(JMXServiceConfig jmxServiceConfig)
    {
        super(jmxServiceConfig);
    }

    @Override
    protected String[] getFieldNames()
    {
        return FIELD_NAMES;
    }

    @Override
    public boolean hasReachedThreshold()
    {
        int current = getValue(CURRENT);
        int max = getValue(MAX);
        if (current < 0 || max <= 0)
        {
            return false;
        }
        return ((long) current) * 100 >= ((long) max) * getThresholdPercentage();
    }

    @Override
    public String getSummaryString(String instanceName)
    {
        return "Resource pool [" + instanceName + "] is at " + getValue(CURRENT) + " of its maximum " + getValue(MAX)
            + " (threshold " + getThresholdPercentage() + "%)";
    }
}
