package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * Common interface for setting up logging based on whether log4j or log4j2 is being used
 */
public interface LoggingSetupHelper {

    /**
     * Set up logging
     */
    void setup();

    /**
     * Get the name of the directory where logs are placed
     *
     * @return the log dir
     */
    String getDefaultLogDir();

    /**
     * Get the logger set up by this <code>LoggingSetupHelper</code>
     *
     * @return the logger
     */
    ILogger getLogger();

}
