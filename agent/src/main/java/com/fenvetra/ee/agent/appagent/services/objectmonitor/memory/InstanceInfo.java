/*
 * Value holder for one class's instance statistics (name, property map, instance count and shallow
 * size), with a toString for logs.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import java.util.Map;

public class InstanceInfo
{
    /**
     * Fields are package-private and not final, so same-package code can change them after
     * construction.
     */
    String className;
    Map<String, String> properties;
    long count;
    long shallowSize;

    public InstanceInfo(String className, Map<String, String> properties, long count, long shallowSize)
    {
        // Only className is validated; properties may be null and is kept as the given reference.
        if (className == null)
            throw new IllegalArgumentException("Class name must be specified");

        this.className = className;
        this.properties = properties;
        this.count = count;
        this.shallowSize = shallowSize;
    }

    @Override
    public String toString()
    {
        // Output looks like InstanceInfo[className ='Foo', properties ={k=v}, count =2,
        // shallowSize =48].
        final StringBuilder sb = new StringBuilder();
        sb.append("InstanceInfo");
        sb.append("[className ='").append(className).append('\'');
        sb.append(", properties =").append(properties);
        sb.append(", count =").append(count);
        sb.append(", shallowSize =").append(shallowSize);
        sb.append(']');
        return sb.toString();
    }

    public String getClassName()
    {
        return className;
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }

    public long getCount()
    {
        return count;
    }

    public long getShallowSize()
    {
        return shallowSize;
    }
}
