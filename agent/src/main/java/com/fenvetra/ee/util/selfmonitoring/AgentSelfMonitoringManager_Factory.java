/*
 * Dagger factory for the manager: create returns the one enum constant, and each get call
 * constructs a new manager with all collectors disabled.
 */
package com.fenvetra.ee.util.selfmonitoring;

import dagger.internal.Factory;

public enum AgentSelfMonitoringManager_Factory implements Factory<AgentSelfMonitoringManager>
{
    INSTANCE;

    @Override
    public AgentSelfMonitoringManager get()
    {
        return new AgentSelfMonitoringManager();
    }

    public static Factory<AgentSelfMonitoringManager> create()
    {
        return INSTANCE;
    }
}
