/*
 * Keeps two node-level limits for transient BTs: a maximum BT count, starting at 2000, and a URL
 * capture limit, starting at 1000. The constructor registers the instance with the config manager
 * as a property change listener, so the annotated setters are invoked when node properties change.
 * Readers use the getters, which return the last clamped value or the starting value if no setter
 * has run yet.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "TransientBtNodeProperty")
public class TransientBtNodeProperty {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.bt.TransientBtNodeProperty");

    public static final String MAX_TRANSIENT_BTS = "max-transient-bts";

    private int maxTransientBTs = 2000;
    private int maxTransientUrlsCaptureLimit = 1000;

    @Inject
    public TransientBtNodeProperty(IConfigManager configManager) {
        // Registration happens during construction, so the listener is live before the constructor
        // returns.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = MAX_TRANSIENT_BTS, defaultValue = "2000", description = "")
    public void setMaxTransientBts(int maxTransientBTs) {

        // Clamps the value into 0..1000: 1500 becomes 1000, -3 becomes 0, and 400 stays 400.
        maxTransientBTs = Math.min(maxTransientBTs, 1000);
        maxTransientBTs = Math.max(maxTransientBTs, 0);
        this.maxTransientBTs = maxTransientBTs;
        logger.info("Setting maxTransientBTs to " + maxTransientBTs);
    }

    public int getMaxTransientBTs() {
        return maxTransientBTs;
    }


    @NodeProperty(key = MAX_TRANSIENT_BTS, defaultValue = "1000", description = "")
    public void setMaxTransientUrlsCaptureLimit(int maxTransientUrlsCaptureLimit) {

        // Uses the same clamp into 0..1000, so 1200 becomes 1000 and -1 becomes 0.
        maxTransientUrlsCaptureLimit = Math.min(maxTransientUrlsCaptureLimit, 1000);
        maxTransientUrlsCaptureLimit = Math.max(maxTransientUrlsCaptureLimit, 0);
        this.maxTransientUrlsCaptureLimit = maxTransientUrlsCaptureLimit;
        logger.info("Setting maxTransientUrlsCaptureLimit to " + maxTransientUrlsCaptureLimit);
    }

    public int getMaxTransientUrlsCaptureLimit() {
        return maxTransientUrlsCaptureLimit;
    }

}
