/*
 * Holds a switch that turns the IBM BPM task data collectors off at runtime, together with a fixed
 * set of data scopes, SNAPSHOTS and ANALYTICS. The constructor registers the instance with the
 * config manager as a property listener. Updates for the disable-ibmbpm-data-collectors key then
 * arrive through changeProperty, and other code polls isDisabled. The flag starts as false until a
 * property value changes it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm;

import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "IbmBpmDataCollectorConfiguration")
public class IbmBpmDataCollectorConfiguration {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.ibmbpm.IbmBpmDataCollectorConfiguration");

    private static final String DISABLE_IBMBPM_DATA_COLLECTORS = "disable-ibmbpm-data-collectors";
    private static final boolean DEFAULT_DISABLED_STATE = false;

    private final Set<DataScope> dataScopes;
    /**
     * The flag is volatile so that a value written by the thread delivering property changes
     * becomes visible to threads calling isDisabled, without any locking.
     */
    private volatile boolean disabled = DEFAULT_DISABLED_STATE;


    @Inject
    public IbmBpmDataCollectorConfiguration(final IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
        this.dataScopes = new HashSet<DataScope>();
        this.dataScopes.add(DataScope.SNAPSHOTS);
        this.dataScopes.add(DataScope.ANALYTICS);
    }

    @NodeProperty(key = DISABLE_IBMBPM_DATA_COLLECTORS,
            defaultValue = "false",
            description = "Sets whether data-collectors for IBM-BPM task BTs should be disabled or enabled")
    public void changeProperty(final boolean newPropertyValue) {
        // The field is written, and the change logged, only when the value actually differs.
        // Repeated deliveries of the same value therefore produce no log line.
        if (this.disabled != newPropertyValue) {
            logger.info("Setting " + DISABLE_IBMBPM_DATA_COLLECTORS + " to " + newPropertyValue);
            this.disabled = newPropertyValue;
        }
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * This returns the field itself rather than a copy, so any change a caller makes to the set is
     * seen by every other reader.
     */
    public Set<DataScope> getDataScopes() {
        return dataScopes;
    }
}
