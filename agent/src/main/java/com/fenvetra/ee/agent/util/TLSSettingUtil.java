package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * Makes the JVM's HTTPS clients offer TLS 1.2 and 1.3 when nothing else was configured: the
 * https.protocols and jdk.tls.client.protocols system properties are set only when unset.
 */
public class TLSSettingUtil
{
    public static final String PROTOCOLS = "TLSv1.2,TLSv1.3";

    public void setTLSSettings(ILogger logger)
    {
        // Both properties are set: https.protocols for HttpsURLConnection, and
        // jdk.tls.client.protocols for JSSE clients in general.
        setIfUnset("https.protocols", logger);
        setIfUnset("jdk.tls.client.protocols", logger);
    }

    private void setIfUnset(String property, ILogger logger)
    {
        try
        {
            String current = System.getProperty(property);
            // A blank value counts as unset, so a list the user set explicitly is never
            // overwritten.
            if (current == null || current.trim().length() == 0)
            {
                System.setProperty(property, PROTOCOLS);
                if (logger != null)
                {
                    logger.info("Set " + property + " to " + PROTOCOLS);
                }
            }
            else if (logger != null && logger.isDebugEnabled())
            {
                logger.debug(property + " already set to " + current);
            }
        }
        catch (SecurityException e)
        {
            // Without permission the JVM defaults stay in place, and only a warning is logged.
            if (logger != null)
            {
                logger.warn("Cannot set " + property, e);
            }
        }
    }
}
