/*
 * Holds the enable-optimised-heap-mode switch as an observable singleton. The constructor
 * registers the instance with the config manager, which delivers the node property to the
 * annotated setter; the default is false. A changed value is stored and passed to every registered
 * Observer as a Boolean.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "HeapOptimisationConfiguration")
public class HeapOptimisationConfiguration extends Observable
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra." + HeapOptimisationConfiguration.class.getSimpleName());

    private static final String OPTIMISED_HEAP_MODE_ENABLED = "enable-optimised-heap-mode";

    private static final boolean OPTIMISED_HEAP_MODE_ENABLED_DEFAULT = false;

    /**
     * volatile so a value set on one thread is seen by readers on other threads without locking.
     */
    private volatile boolean optimisedHeapModeEnabled = OPTIMISED_HEAP_MODE_ENABLED_DEFAULT;

    @Inject
    public HeapOptimisationConfiguration(IConfigManager configManager)
    {
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = OPTIMISED_HEAP_MODE_ENABLED,
            description = "enable or disable optimised heap mode",
            defaultValue = "false")
    public void setEnableOptimisedHeapMode(boolean val)
    {
        // Observers are notified only on a real change, so repeated pushes of the same value are
        // silent.
        if (optimisedHeapModeEnabled != val )
        {
            logger.info("Setting " + OPTIMISED_HEAP_MODE_ENABLED + " to " + val);
            optimisedHeapModeEnabled = val;
            notifyEnableDisableListeners(optimisedHeapModeEnabled);
        }
    }

    public boolean isOptimisedHeapModeEnabled()
    {
        return optimisedHeapModeEnabled;
    }

    private void notifyEnableDisableListeners(boolean enabled)
    {
        // Observable.notifyObservers does nothing unless the changed flag is set first.
        setChanged();
        notifyObservers(enabled);
    }

    public void registerObserver(Observer listener)
    {
        addObserver(listener);
    }
}
