/*
 * Holds the two runtime switches for Axon instrumentation, entry and exit, both starting as true.
 * The constructor registers the instance with the config manager as a property listener, and the
 * @NodeProperty setters are the only paths that change the flags. The fields are volatile, so
 * interceptors reading isEntryEnabled or isExitEnabled on other threads see an update on their
 * next read without locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id="AxonConfiguration")
public class AxonConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.axon.AxonConfiguration");
    private static final boolean DEFAULT_ENABLED_STATE = true;

    /**
     * Volatile because setters and readers may run on different threads; each flag is written and
     * read as a single value, so no lock is needed.
     */
    private volatile boolean entryEnabled = DEFAULT_ENABLED_STATE;
    private volatile boolean exitEnabled = DEFAULT_ENABLED_STATE;

    @Inject
    public AxonConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = "enable-axon-entry", defaultValue = "true", description = "Enable or disable Axon Entry instrumentation")
    public void setAxonEntryEnabled(boolean enabled) {
        // The flag is written and logged only when the value changes, so repeating the current
        // value leaves no log line.
        if (entryEnabled != enabled) {
            logger.info("Setting enable-axon-entry to " + enabled);
            entryEnabled = enabled;
        }
    }

    public boolean isEntryEnabled() {
        return entryEnabled;
    }

    @NodeProperty(key = "enable-axon-exit", defaultValue = "true", description = "Enable or disable Axon Exit instrumentation")
    public void setAxonExitEnabled(boolean enabled) {
        // Same change-only rule as the entry setter, applied to the flag read by
        // Axon31xExitInterceptor on each call.
        if (exitEnabled != enabled) {
            logger.info("Setting enable-axon-exit to " + enabled);
            this.exitEnabled = enabled;
        }
    }

    public boolean isExitEnabled() {
        return exitEnabled;
    }
}
