/*
 * Stands in as the Commons Logging factory while a Log4j bridge starts up.
 * setupTemporaryFactoryForLog4jBridge saves the current factory system property and points it at
 * this class. restoreExistingFactoryForLog4jBridge puts back the saved value or clears the
 * property. Every logger request returns one shared Log loaded by class name, whatever name or
 * class is asked for, and attribute and release operations are unsupported.
 */
package com.fenvetra.ee.agent.log4j;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonsLog4JFactoryAdapter extends LogFactory
{
    public static final String COMMONS_LOG_FACTORY_PROPERTY = "org.apache.commons.logging.LogFactory";
    public static final String COMMONS_LOG_ADAPTER = "com.fenvetra.ee.agent.log4j.CommonsLog4JAdapter";
    private Log agentLog;
    /**
     * Static, so one saved value links setup and restore. Setup must run before restore, and a
     * second setup before restore would save this class's name in place of the earlier value.
     */
    private static String existingLogFactory;

    private void createAgentLog()
    {
        try
        {
            // Any failure is swallowed and leaves agentLog null, so getInstance returns null and
            // tries loading again on its next call.
            agentLog = (Log) Class.forName(COMMONS_LOG_ADAPTER).newInstance();
        }
        catch (Throwable e)
        {
        }
    }

    @Override
    public Object getAttribute(String name)
    {
        throw null;
    }

    @Override
    public String[] getAttributeNames()
    {
        return new String[]{};
    }

    @Override
    public Log getInstance(String name)
    {
        if (agentLog == null)
        {
            createAgentLog();
        }
        return agentLog;
    }

    @Override
    public Log getInstance(Class clazz)
    {
        if (agentLog == null)
        {
            createAgentLog();
        }
        return agentLog;
    }

    @Override
    public void release()
    {
        throw new UnsupportedOperationException("This function is not supported");
    }

    @Override
    public void removeAttribute(String name)
    {
        throw new UnsupportedOperationException("This function is not supported");
    }

    @Override
    public void setAttribute(String name, Object value)
    {
        throw new UnsupportedOperationException("This function is not supported");
    }

    public static void setupTemporaryFactoryForLog4jBridge()
    {
        existingLogFactory = System.getProperty(COMMONS_LOG_FACTORY_PROPERTY);
        System.setProperty(COMMONS_LOG_FACTORY_PROPERTY, CommonsLog4JFactoryAdapter.class.getName());
    }

    public static void restoreExistingFactoryForLog4jBridge()
    {
        //no log factory property existed before, so remove the one we
        //wrote in temp
        if (existingLogFactory == null)
        {
            // Clearing rather than setting keeps a later property lookup from finding this class
            // once the bridge is set up.
            System.clearProperty(COMMONS_LOG_FACTORY_PROPERTY);
        }
        else
        {
            //we did have one previously so prime it back in
            System.setProperty(COMMONS_LOG_FACTORY_PROPERTY, existingLogFactory);
        }
    }

}
