package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.ILogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets the log4j 2 system properties the agent's own logging needs while it is being set up (no
 * JMX beans, no shutdown hook, not a web application, the default context selector) and puts the
 * application's values back afterwards, so the application's log4j 2 is not affected.
 */
public class Log4J2SystemPropertyUtil
{
    /**
     * Each row is {property name, value the agent needs}.
     */
    static final String[][] AGENT_PROPERTIES = {
            {"log4j2.disable.jmx", "true"},
            {"log4j.shutdownHookEnabled", "false"},
            {"log4j2.is.webapp", "false"},
            {"Log4jContextSelector", "org.apache.logging.log4j.core.selector.ClassLoaderContextSelector"},
    };

    /**
     * Sets the agent's values; returns the previous ones (null for properties that were unset).
     */
    public Map<String, String> setSystemPropertiesForLog4j2()
    {
        Map<String, String> saved = new HashMap<String, String>();
        for (String[] p : AGENT_PROPERTIES)
        {
            try
            {
                // The old value is saved before it is overwritten; null records that the property
                // was unset, so restore will clear it.
                saved.put(p[0], System.getProperty(p[0]));
                System.setProperty(p[0], p[1]);
            }
            catch (SecurityException e)
            {
                // If either the get or the set was denied, the entry is dropped, and restore
                // leaves that property alone.
                saved.remove(p[0]);
            }
        }
        return saved;
    }

    /**
     * Puts back the values returned by setSystemPropertiesForLog4j2 (clearing those that were
     * unset).
     */
    public void restoreSystemProperties(Map<String, String> saved, ILogger logger)
    {
        if (saved == null)
        {
            return;
        }
        for (Map.Entry<String, String> e : saved.entrySet())
        {
            try
            {
                // Null means the property was unset before; System.setProperty rejects null
                // values, so the property is cleared instead.
                if (e.getValue() == null)
                {
                    System.clearProperty(e.getKey());
                }
                else
                {
                    System.setProperty(e.getKey(), e.getValue());
                }
            }
            catch (SecurityException ex)
            {
                // A denied restore is logged, and the remaining properties are still restored.
                if (logger != null)
                {
                    logger.warn("Cannot restore system property " + e.getKey(), ex);
                }
            }
        }
    }
}
