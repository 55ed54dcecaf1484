package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.system.SystemUtils;

/**
 * System utilities that the app agent uses for system property and environment variables
 *
 */
public class AgentSystemUtil {

    /**
     * Get property from various configuration mechanism by checking the following in order
     *   1. System property
     *   2. Environment variables
     */
    public static String getProperty(String sysPropKey, String envVarKey, String propertyName, ILogger logger) {
        // A system property wins over the environment variable; each source found is logged under
        // propertyName.
        String result = SystemUtils.getProperty(sysPropKey);
        if (result != null) {
            logger.info(String.format("Read property [%s] from system property [%s]", propertyName, sysPropKey));
            return result;
        }
        // Null when neither source is set.
        result = SystemUtils.getenv(envVarKey);
        if (result != null) {
            logger.info(String.format("Read property [%s] from environment variable [%s]", propertyName, envVarKey));
        }
        return result;
    }

    /**
     * Defaults to true: only the exact string "false" turns it off, so "FALSE" or an empty value
     * still return true.
     */
    public static boolean useAgentClassLoaderAsContext() {
        String propValue = System.getProperty("appdynamics.agent.use.agent.classloader.context");
        return !"false".equals(propValue);
    }
}
