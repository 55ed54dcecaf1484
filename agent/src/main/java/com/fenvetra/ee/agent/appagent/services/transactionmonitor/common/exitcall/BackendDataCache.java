package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared cache per injector, bounded in size and adjustable at runtime through the node
 * property below.
 */
@Singleton
@NodePropertyListener(id = "BackEndDataCache")
public class BackendDataCache {

    /**
     * Starts at 300 entries, which matches the property default below.
     */
    private final ADConcurrentHashMap<String, String[]> idVsBackendData = new BoundedConcurrentHashMap<String,String[]>(300,
            "TransactionMonitoringService", "AFastBackendResolver-backenddataCache-limit");

    /**
     * Constructor
     * @param configManager - Used to register as a property change listener
     */
    @Inject
    public BackendDataCache(IConfigManager configManager) {

        // set this entity as a property change listener.
        configManager.registerConfigPropertyChangeListener(this);
    }

    /**
     * Returns the id vs backend data map
     * @return the id vs backend data map
     */
    public ADConcurrentHashMap<String, String[]> getIdVsBackendData() {
        // Returns the live map itself, so writes by callers go straight into the shared bounded
        // cache.
        return idVsBackendData;
    }

    /**
     * Applies a new bound to the existing map without recreating it, so the entries already cached
     * stay in it.
     */
    @NodeProperty(key = "max-discovered-backends", defaultValue = "300", description = "Maximum number of discovered backends")
    public void setMaxBackend(int newLimit)
    {
        ((IBoundedCollection)idVsBackendData).setNewUpperBound(newLimit);
    }

}
