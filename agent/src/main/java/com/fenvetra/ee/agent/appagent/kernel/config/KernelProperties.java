/*
 * Holds the agent kernel's string properties in one eagerly created instance. It notifies one
 * listener per property name when a load changes that property's value. load swaps in a whole new
 * property set and then compares old values with new ones. addListener registers a listener and at
 * once pushes the current value. Typed getters fall back to a default for missing or malformed
 * values.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigPropertyMap;
import com.fenvetra.ee.agent.commonservices.IPropertyChangeListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.Map;

public class KernelProperties
{

    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.KernelProperties");
    private Map<String, String> kernelProperties = null;
    private ConfigPropertyMap configPropertyMap;
    private static KernelProperties properties = new KernelProperties();
    /**
     * Keyed by property name, so a second addListener for the same name replaces the first
     * listener.
     */
    private Map<String, IPropertyChangeListener> kernelPropertyListeners = null;

    private KernelProperties()
    {
        kernelPropertyListeners = new HashMap<String, IPropertyChangeListener>(11);
        kernelProperties = new HashMap<String, String>(13);
    }

    public void init(ConfigPropertyMap map)
    {
        this.configPropertyMap = map;
    }

    public static KernelProperties getKernelProperties()
    {
        return properties;
    }

    public void load(Map<String, String> newKernelProps)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Kernel Properties getting initialized. " + "Original :" + kernelProperties + ": New :"
                    + newKernelProps + ":");
        }
        // The copy is taken before clearing because notifyListeners compares against the previous
        // values after the live map already holds the new set.
        Map<String, String> oldProps = new HashMap<String, String>(kernelProperties);
        kernelProperties.clear();
        CollectionHelper.putAll(kernelProperties, newKernelProps);
        notifyListeners(oldProps, newKernelProps);
    }

    public String getProperty(String key)
    {
        return kernelProperties.get(key);
    }

    public String getProperty(String key, String defaultVal)
    {
        String val = getProperty(key);
        val = val != null ? val : defaultVal;
        return val;
    }

    /**
     * A missing or non-numeric value returns the default: "42" gives 42, while "4x" gives
     * defaultIntVal.
     */
    public int getIntegerProperty(String key, int defaultIntVal)
    {
        String val = getProperty(key);
        if (val == null)
        {
            return defaultIntVal;
        } else
        {
            try
            {
                return Integer.parseInt(val);
            } catch (NumberFormatException e)
            {
                return defaultIntVal;
            }
        }
    }

    public boolean getBooleanProperty(String key, boolean defaultBoolVal)
    {
        //Boolean.parseBoolean() returns true only if the string is "true" and returns false in all other cases that includes null, "True", "False" etc.
        //Hence, sanitizing the value
        String val = getProperty(key);
        // Only the exact lower-case strings count, so "True" or "yes" yields defaultBoolVal rather
        // than false.
        if (val == null || (!val.equals("true") && !val.equals("false")))
        {
            return defaultBoolVal;
        } 
        else
        {
            return Boolean.parseBoolean(val);
        }
    }

    /**
     * The listener is called at once if a non-empty value is already loaded, so a listener added
     * after a load still sees that value.
     */
    public void addListener(String propertyName, IPropertyChangeListener listener)
    {
        kernelPropertyListeners.put(propertyName, listener);
        String value = kernelProperties.get(propertyName);
        if (!StringOperations.isEmpty(value))
        {
            listener.propertyChanged(propertyName, value);
            logger.info("For Kernel property '" + propertyName + "' added listener '"
                    + AgentReflectionUtility.getClassName(listener.getClass()) + "', notified with value '" + value
                    + "'");
        }
        // If init has not run, the property is never marked in the ConfigPropertyMap.
        if (configPropertyMap != null)
        {
            configPropertyMap.setKernelProperty(propertyName);
        }
    }

    /**
     * Notifies only for listened names whose new value is non-null and differs from the old one. A
     * value appearing for the first time notifies, while an unchanged or removed value does not.
     * Each call runs in its own try, so a listener that throws is logged and the rest are still
     * notified.
     */
    private void notifyListeners(Map<String, String> oldProps, Map<String, String> newProps)
    {
        for (String propName : kernelPropertyListeners.keySet())
        {
            String newVal = newProps.get(propName);
            try
            {
                if (newVal == null)
                {
                    continue;
                }
                String oldVal = oldProps.get(propName);
                if (oldVal != null && oldVal.equals(newVal))
                {
                    // Not notifying listeners if there is no change
                    continue;
                }

                IPropertyChangeListener listener = kernelPropertyListeners.get(propName);
                listener.propertyChanged(propName, newVal);
                logger.info("Kernel property='" + propName + "', old value='" + oldVal + "', new value='" + newVal
                        + "' notified to '" + AgentReflectionUtility.getClassName(listener.getClass()) + "'");
            } catch (Exception e)
            {
                logger.error("Error in upating kernel property " + propName + ", " + newVal, e);
            }
        }
    }
}
