/*
 * Receives the node property that enables bounded-collection monitoring and starts the monitor on
 * the agent scheduler. The constructor registers the instance with the config manager, which then
 * calls setMonitoringEnabled when the property changes. A later false value only clears the flag,
 * because nothing here stops a monitor that has already started.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Applies the node property that switches on the periodic report of the agent's bounded
 * collections (their size against their upper bound). The report is scheduled once, the first
 * time the property is true.
 */
@Singleton
@NodePropertyListener(id = "BoundedCollectionConfigManager")
public class BoundedCollectionConfigManager
{
    public static final String MONITORING_ENABLED_PROPERTY = "bounded-collection-monitoring-enabled";

    private final IAgentSchedulerManager schedulerManager;

    /**
     * Volatile because the property setter and callers of isMonitoringEnabled may run on different
     * threads.
     */
    private volatile boolean monitoringEnabled;

    /**
     * Guarded by the synchronized startMonitoringOnce. It stays false when no scheduler manager
     * was given, so the next true value tries again.
     */
    private boolean monitoringStarted;

    @Inject
    public BoundedCollectionConfigManager(IConfigManager configManager, IAgentSchedulerManager schedulerManager)
    {
        this.schedulerManager = schedulerManager;
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = MONITORING_ENABLED_PROPERTY, defaultValue = "false",
            description = "Report the size of the agent's bounded collections periodically (debug log)")
    public void setMonitoringEnabled(boolean enabled)
    {
        this.monitoringEnabled = enabled;
        if (enabled)
        {
            startMonitoringOnce();
        }
    }

    public boolean isMonitoringEnabled()
    {
        return monitoringEnabled;
    }

    private synchronized void startMonitoringOnce()
    {
        if (!monitoringStarted && schedulerManager != null)
        {
            BoundedCollectionMonitor.getInstance().startMonitoring(schedulerManager);
            monitoringStarted = true;
        }
    }
}
