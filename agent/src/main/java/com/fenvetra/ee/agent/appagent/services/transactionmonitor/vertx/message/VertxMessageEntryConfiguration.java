/*
 * Keeps a runtime on/off switch for Vert.x message entry instrumentation. It registers itself with
 * the config manager at construction, so the annotated setter receives updates to the
 * enable-vertx-message-entry node property. The entry interceptor checks isEnabled on every
 * intercepted delivery.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Used for listening to changes to the Vertx-Message entry point related configuration.
 *
 */
@Singleton
@NodePropertyListener(id = "VertxMessageEntryConfiguration")
public class VertxMessageEntryConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.message.VertxMessageEntryConfiguration");

    private static final String VERTX_MESSAGE_ENABLED = "enable-vertx-message-entry";
    private static final boolean DEFAULT_ENABLED_STATE = true;

    /**
     * Volatile because updates arrive through the config listener while interceptor threads read
     * the flag; it starts true, matching the property default.
     */
    private volatile boolean enabled = DEFAULT_ENABLED_STATE;

    @Inject
    public VertxMessageEntryConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = VERTX_MESSAGE_ENABLED, defaultValue = ""+DEFAULT_ENABLED_STATE, description = "Sets whether Vertx-Message instrumentation should be enabled or disabled")
    public void changeProperty(boolean newPropertyValue) {
        // Only a real change is logged and stored, so repeated pushes of the same value produce no
        // log line.
        if (enabled != newPropertyValue) {
            logger.info("Setting " +VERTX_MESSAGE_ENABLED + " to " + newPropertyValue);
            this.enabled = newPropertyValue;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
