/*
 * Holds whether asynchronous work is instrumented through constructors (true) or executors
 * (false), and tells registered listeners when that choice changes. A JVM system property read in
 * the constructor fixes the value for the life of the object and blocks every later change.
 * Otherwise configure applies the service's initial setting and registers the object for
 * config-property changes, which then arrive through setNewStrategyValue. Any strategy string
 * other than executor, in any letter case, means constructor instrumentation. Listeners hear of a
 * change only when the value actually flips, and they are called outside the list lock.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.CustomImpl;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@CustomImpl
@NodePropertyListener(id = "AsyncInstrumentationStrategy")
public class AsyncInstrumentationStrategy {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AsyncInstrumentationStrategy");

    /**
     * Read once, at construction; when it is present, the strategy it names is frozen.
     */
    static final String INSTRUMENTATION_STRATEGY_PROPERTY_NAME = "appdynamics.async.instrumentation.strategy";
    static final boolean DEFAULT_USE_CONSTRUCTOR_INSTRUMENTATION = false;

    public static interface Listener {
        public void switchInstrumentationStrategy(boolean isConstructorStrategy);
    }

    /**
     * Volatile so other threads see switches made by setNewStrategyValue without locking. It
     * starts false, meaning executor instrumentation, unless the system property says otherwise.
     */
    private volatile boolean useConstructorInstrumentationForAsync = false;
    /**
     * True only when the system property was present at construction.
     */
    private final boolean frozenState;
    /**
     * Guarded by synchronizing on the list itself.
     */
    private final List<Listener> listeners = new ArrayList<Listener>();
    private final IConfigManager configManager;

    @Inject
    public AsyncInstrumentationStrategy(IConfigManager configManager) {
        String propertyValue;
        this.configManager = configManager;
        // Example: the property set to Executor gives false and freezes it; any other value, even
        // an unknown word, gives true.
        if ((propertyValue = System.getProperty(INSTRUMENTATION_STRATEGY_PROPERTY_NAME)) != null) {
            this.useConstructorInstrumentationForAsync = this.strategyToBoolean(propertyValue);
            this.frozenState = true;
        } else {
            this.frozenState = false;
        }
    }

    public void configure(IServiceConfig serviceConfig) {
        if (!this.frozenState) {
            // Only a non-empty value is applied, so a missing key keeps the current value.
            String asyncInstrumentationStrategy = serviceConfig.getConfigProperties().get("async-instrumentation-strategy");
            if (StringOperations.isNotEmpty(asyncInstrumentationStrategy)) {
                this.setNewStrategyValue(asyncInstrumentationStrategy);
            }
        }
        // Registration happens even when frozen; later changes are then ignored by
        // setNewStrategyValue.
        this.configManager.registerConfigPropertyChangeListener(this);
    }

    public boolean shouldUseConstructorInstrumentationForAsync() {
        return this.useConstructorInstrumentationForAsync;
    }

    public void registerListener(Listener l) {
        if (l == null) {
            throw new IllegalArgumentException("Null listener in AsyncInstrumentationStrategy.addListener");
        }
        boolean failure = false;
        List<Listener> list = this.listeners;
        synchronized (list) {
            // Duplicates, judged by equals, are not added. The warning is logged after the lock is
            // released.
            if (this.listeners.contains(l)) {
                failure = true;
            } else {
                this.listeners.add(l);
            }
        }
        if (failure) {
            logger.warn((Object) ("Attempted to add a listener already present: " + l));
        }
    }

    private void propagateChangeToAll(boolean propagatedValue) {
        // Listeners are copied to an array under the lock and called after it is released.
        // Callbacks therefore run without the lock held, and registrations made during them do not
        // change this round.
        Listener[] toNotify = new Listener[this.listeners.size()];
        List<Listener> list = this.listeners;
        synchronized (list) {
            toNotify = this.listeners.toArray(toNotify);
        }
        for (Listener listener : toNotify) {
            this.propagateChange(listener, propagatedValue);
        }
    }

    /**
     * Overridable hook called once per listener for each change.
     */
    protected void propagateChange(Listener l, boolean isConstructorStrategy) {
        l.switchInstrumentationStrategy(isConstructorStrategy);
    }

    @NodeProperty(key = "async-instrumentation-strategy", description = "Instrumentation strategy for asynchronous activities (constructor|executor)", defaultValue = "constructor")
    public void setNewStrategyValue(String newStrategy) {
        // While frozen, every change is only logged and dropped.
        if (this.frozenState) {
            logger.info((Object) ("Ignoring new value " + newStrategy + " for [" + "async-instrumentation-strategy" + "]"));
            return;
        }
        logger.info((Object) ("Setting [async-instrumentation-strategy] to " + newStrategy));
        boolean newValue = this.strategyToBoolean(newStrategy);
        // Applying the same effective value, for example constructor while already true, changes
        // nothing and notifies no one.
        if (newValue != this.useConstructorInstrumentationForAsync) {
            logger.info((Object) ("Switching useConstructorInstrumentationForAsync to " + newValue));
            this.useConstructorInstrumentationForAsync = newValue;
            this.propagateChangeToAll(newValue);
        }
    }

    private boolean strategyToBoolean(String strategy) {
        // Case-insensitive: executor maps to false, and every other string maps to true.
        return !StringOperations.eqIgnoresCase("executor", strategy);
    }
}
