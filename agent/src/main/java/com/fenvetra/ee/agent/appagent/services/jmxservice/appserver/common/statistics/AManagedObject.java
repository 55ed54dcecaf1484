package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A managed resource (a pool, a queue) fed with MBean attribute values by field name. Subclasses
 * name the fields they take and say when the resource is near its limit; the JMX event generator
 * posts a resource-pool-limit event with the summary while it is.
 */
public abstract class AManagedObject
{
    protected final JMXServiceConfig jmxServiceConfig;

    /**
     * The ConcurrentHashMap lets values be set and read from different threads. Keys are always
     * the declared field names.
     */
    private final Map<String, Integer> values = new ConcurrentHashMap<String, Integer>();

    protected AManagedObject(JMXServiceConfig jmxServiceConfig)
    {
        this.jmxServiceConfig = jmxServiceConfig;
    }

    /**
     * The field names this object accepts, as named in the rules' attribute definitions.
     */
    protected abstract String[] getFieldNames();

    public abstract boolean hasReachedThreshold();

    public abstract String getSummaryString(String instanceName);

    /**
     * Stores the value of one field; a field this object does not take is an error.
     */
    public void setValue(String fieldName, int value) throws ReflectionException
    {
        for (String name : getFieldNames())
        {
            // Matching ignores case, but the value is stored under the declared spelling. With a
            // declared "ActiveCount", setValue("activeCount", 5) is read back only by
            // getValue("ActiveCount").
            if (name.equalsIgnoreCase(fieldName))
            {
                values.put(name, value);
                return;
            }
        }
        throw new ReflectionException("Field [" + fieldName + "] is not a field of managed object [" + getClass().getSimpleName() + "]",
                                      new IllegalArgumentException(fieldName));
    }

    /**
     * The last value set for the field, or -1 when none was.
     */
    public int getValue(String fieldName)
    {
        Integer value = values.get(fieldName);
        // -1 stands for a field that was never set.
        return value == null ? -1 : value;
    }

    /**
     * Threshold in percent from the JMX service config (jmx-metric-threshold-percentage).
     */
    protected int getThresholdPercentage()
    {
        return jmxServiceConfig.getThresholdPercentatge();
    }
}
