package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the node property deciding whether every getInputStream call may create an exit call.
 */
@Singleton
@NodePropertyListener(id = "HTTPGetInputStreamConfiguration")
public class HTTPGetInputStreamConfiguration
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.HTTPGetInputStreamConfiguration");

    private static final String ENABLE_INPUTSTREAM_MULTIPLE_EXIT_CALL = "enable-inputstream-multiple-exit-call";
    private static final boolean DEFAULT_ENABLED_STATE = false;

    /**
     * Enable HttpURLConnection.getInputStream() can lead to multiple exit calls in the same ATP
     */
    private volatile boolean enabled = DEFAULT_ENABLED_STATE;

    @Inject
    public HTTPGetInputStreamConfiguration(IConfigManager configManager)
    {
        // Registering here lets changeProperty run whenever the node property changes after
        // construction.
        configManager.registerConfigPropertyChangeListener(this);
    }

    /**
     * This node property is to enable the old behavior for getInputStream for weblogic
     * and websphere, which basically used to generate exit calls in each invocation of
     * getInputStream.
     * 
     * Issue was even when getStatusCode etc. is called, getInputStream is invoked hence resulting in
     * an exit call.
     * So disabled this behavior by default. 
     * Property can be set to true in case we want to turn on old behavior.
     *
     * @param newPropertyValue
     */
    @NodeProperty(key = ENABLE_INPUTSTREAM_MULTIPLE_EXIT_CALL, defaultValue = "false",
        description = "This node property is to enable the old behavior for getInputStream for weblogic" +
            "and websphere, which basically used to generate exit calls in each invocation of getInputStream." +
            "Issue was even when getStatusCode etc. is called, getInputStream is invoked hence resulting in" +
            "an exit call. So disabled this behavior by default. Property can be set to true in case we want" +
            "to turn on old behavior.")
    public void changeProperty(boolean newPropertyValue)
    {
        // Only a real change is written and logged, so repeated pushes of the same value stay
        // quiet.
        if (enabled != newPropertyValue) {
            logger.info("Setting " + ENABLE_INPUTSTREAM_MULTIPLE_EXIT_CALL + " to " + newPropertyValue);
            enabled = newPropertyValue;
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
