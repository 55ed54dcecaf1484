/*
 * Singleton holder of the switch for async 2.0 ART behaviour. On construction it registers itself
 * with the config manager as a property listener, and the config manager then pushes values of the
 * enable-async2-art key through the annotated setter. The interceptors read the flag on every
 * tracked call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "AsyncConfiguration")
public class AsyncConfiguration {

    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.AsyncConfiguration");
    /**
     * Starts true, matching the annotation's defaultValue, so the feature is on before any
     * configuration value arrives.
     */
    private boolean enableAsync2ART = true;

    @Inject
    public AsyncConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    public boolean isEnableAsync2ART() {
        return enableAsync2ART;
    }

    @NodeProperty(key = AsyncConfigurationProperty.ENABLE_ASYNC2_ART,
            description = "Enable async 2.0 art behavior",
            defaultValue = "true")
    public void setEnableAsync20ART(boolean enableAsync2ART) {
        this.enableAsync2ART = enableAsync2ART;
        // The guard skips building the concatenated message when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Setting enableAsync2ART to [" + enableAsync2ART + "]");
        }
    }
}
