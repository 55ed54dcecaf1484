/*
 * Holds one switch, on by default, that controls resetting in-process correlation when a BT is not
 * registered. The instance registers with the config manager when constructed, and the annotated
 * setter then receives changes to the node property. Readers call isResetEnabled and always see
 * the latest value set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id="ActivityInProcessConsumerConfiguration")
public class ActivityInProcessConsumerConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.customactivity.ActivityInProcessConsumerConfiguration");

    private static final String RESET_IN_PROCESS_CORRELATION_WHEN_BT_UNREGISTERED = "reset-in-process-correlation-when-bt-unregistered";

    /**
     * Volatile, so a change written by the config thread is visible to threads reading the flag.
     */
    private volatile boolean resetEnabled = true;

    @Inject
    public ActivityInProcessConsumerConfiguration(final IConfigManager configManager) {
        // Registration lets the config manager find the NodeProperty setter below and call it on
        // changes.
        configManager.registerConfigPropertyChangeListener(this);
    }

    public boolean isResetEnabled() {
        return resetEnabled;
    }

    /**
     * Each change replaces the flag and is logged at info level with the new value.
     */
    @NodeProperty(key = RESET_IN_PROCESS_CORRELATION_WHEN_BT_UNREGISTERED, description = "Enable or disable resetting of in-process-correlation when BT is not registered", defaultValue = "true ")
    public void setResetInProcessCorrelation(boolean resetEnabled) {
        this.resetEnabled = resetEnabled;
        logger.info(RESET_IN_PROCESS_CORRELATION_WHEN_BT_UNREGISTERED + " set to " + resetEnabled);
    }
}
