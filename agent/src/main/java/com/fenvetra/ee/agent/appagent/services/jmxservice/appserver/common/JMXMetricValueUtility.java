package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.openmbean.CompositeData;

/**
 * Turns a value read from an MBean attribute into the long a counter reports. The attribute
 * definition may name a getter chain ("getUsage().getUsed()") to walk first and a field to pick
 * from a composite or map value.
 */
@Singleton
public class JMXMetricValueUtility
{
    @Inject
    public JMXMetricValueUtility()
    {
    }

    /**
     * Returns the counter value, or null when the value (after the getter chain and field) cannot
     * become a counter: null, an unknown type, a composite without a field name, or a string that
     * is not a number. Booleans give 1 or 0, dates their milliseconds, decimals are rounded.
     */
    public Long getCounterValue(Object value, JMXAttributeDefinition definition)
    {
        Object current = value;
        if (definition != null)
        {
            current = applyGetterChain(current, definition.getGetterChain());
            String fieldName = definition.getFieldName();
            // Blank field names are ignored, and the name is trimmed before the lookup, so " Used
            // " reads the key "Used".
            if (current != null && fieldName != null && fieldName.trim().length() > 0)
            {
                current = getField(current, fieldName.trim());
            }
        }
        return toLong(current);
    }

    /**
     * Converts a plain value to a long as described in getCounterValue.
     */
    public Long toLong(Object value)
    {
        if (value == null)
        {
            return null;
        }
        // Floating values are rounded half up, so 2.5 gives 3 and -2.5 gives -2. NaN and
        // infinities give null instead of the 0 or Long.MAX_VALUE that Math.round would return.
        if (value instanceof Double || value instanceof Float)
        {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d))
            {
                return null;
            }
            return Math.round(d);
        }
        if (value instanceof Number)
        {
            // Other numbers are cut to a long, so a BigDecimal of 7.9 gives 7, and a BigInteger
            // wider than 64 bits keeps only its low 64 bits.
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean)
        {
            return ((Boolean) value).booleanValue() ? 1L : 0L;
        }
        if (value instanceof Date)
        {
            return ((Date) value).getTime();
        }
        if (value instanceof String)
        {
            String s = ((String) value).trim();
            if (s.length() == 0)
            {
                return null;
            }
            try
            {
                return Long.parseLong(s);
            }
            catch (NumberFormatException notLong)
            {
                // A string such as "12.6" fails the long parse and goes through the double path,
                // giving 13. "abc" gives null, and so does "NaN".
                try
                {
                    return toLong(Double.valueOf(s));
                }
                catch (NumberFormatException notNumber)
                {
                    return null;
                }
            }
        }
        return null;
    }

    private Object getField(Object value, String fieldName)
    {
        if (value instanceof CompositeData)
        {
            CompositeData data = (CompositeData) value;
            // CompositeData.get throws for a key the composite type does not define, so the key is
            // checked first and a missing one gives null.
            return data.containsKey(fieldName) ? data.get(fieldName) : null;
        }
        if (value instanceof Map)
        {
            return ((Map<?, ?>) value).get(fieldName);
        }
        // A field on a plain object is read through its getter.
        return invokeGetter(value, "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1));
    }

    /**
     * Walks a chain such as "getUsage().getUsed()" or "getUsage.getUsed"; a missing method or a
     * null link ends the walk with null.
     */
    Object applyGetterChain(Object value, String getterChain)
    {
        if (value == null || getterChain == null || getterChain.trim().length() == 0)
        {
            return value;
        }
        Object current = value;
        // Splitting on dots means a link cannot take arguments. "getUsage().getUsed()" gives the
        // links getUsage() and getUsed(), and empty links from ".." are skipped.
        for (String link : getterChain.trim().split("\\."))
        {
            String name = link.trim();
            if (name.endsWith("()"))
            {
                name = name.substring(0, name.length() - 2).trim();
            }
            if (name.length() == 0)
            {
                continue;
            }
            current = invokeGetter(current, name);
            if (current == null)
            {
                return null;
            }
        }
        return current;
    }

    private Object invokeGetter(Object target, String methodName)
    {
        try
        {
            // getMethod finds only public methods with no parameters, inherited ones included. Any
            // failure, including an exception thrown by the getter, gives null.
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
