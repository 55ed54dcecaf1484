/*
 * Hands out analytics collectors to instrumentation code and takes them back, reusing released
 * ones from a stack-based cache and capping how many may be out at once. A pluggable delegate
 * builds new collectors. While the disabled delegate is installed, every acquire returns one
 * shared collector whose isEnabled is false; a limit breach or a creation exception installs that
 * delegate. Each delegate install starts a new generation object that tags the collectors created
 * under it, so released collectors from an older generation are dropped instead of cached. Acquire
 * and release must be paired, since the in-use count only drops on release.
 */
package com.fenvetra.ee.agent.appagent.services.analytics;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.collections.ArrayStack;

public class AnalyticsCollectorFactory {

    /**
     * Serves both as the starting limit and as the fallback when the configured value is not an
     * integer.
     */
    private static final int DEFAULT_MAX_COLLECTORS_ALLOWED = 2000;
    /**
     * Written by the property setter and read outside the lock when a breach is logged, hence
     * volatile; acquire compares nCollectorsInUse against it under the lock.
     */
    private volatile int maxCollectorsAllowed = DEFAULT_MAX_COLLECTORS_ALLOWED;

    /**
     * Because this is always true, both a limit breach and a creation exception switch the factory
     * to the disabled delegate.
     */
    private static final boolean SHUTDOWN_ON_LIMIT = true;

    public static final String ANALYTICS_COLLECTOR_FACTORY_LOGNAME = "com.fenvetra.analytics.AnalyticsCollectorFactory";
    private static final IADLogger logger = ADLoggerFactory.getLogger(ANALYTICS_COLLECTOR_FACTORY_LOGNAME);

    /**
     * Shared instance returned on every disabled path; release recognises it by identity and
     * returns at once, so it never enters the cache or changes the counts.
     */
    private static final IAnalyticsCollector DISABLED_COLLECTOR = new DisabledAnalyticsCollector();

    private static class DisabledAnalyticsCollector extends IAnalyticsCollector {
        public DisabledAnalyticsCollector() {
            // The null tag is never compared against a generation, because release returns before
            // the generation check for this instance.
            super(null);
        }

        public boolean isEnabled() {
            return false;
        }

        public void clear() {
            // no-op - no data to clear
        }

    };

    private static final CollectorDelegate DISABLE_DELEGATE = new DisabledCollectorDelegate();

    private static class DisabledCollectorDelegate implements CollectorDelegate {
        @Override
        public IAnalyticsCollector createNew(Object factoryTag, IAgentInformation agentInformation) {
            return DISABLED_COLLECTOR;
        }

        @Override
        public String getDescription() {
            return "Disabled Collector Delegate";
        }
    }

    // note default delegate is disabled
    private CollectorDelegate currentDelegate = DISABLE_DELEGATE;

    /**
     * Created eagerly when the class loads, so the constructor's kernel lookup runs at that point.
     */
    private static AnalyticsCollectorFactory _instance = new AnalyticsCollectorFactory();

    /**
     * Builds collectors for acquire; createNew receives the current generation, and release caches
     * a collector only when its factoryTag is that same object.
     */
    public interface CollectorDelegate {
        public IAnalyticsCollector createNew(Object factoryTag, IAgentInformation agentInformation);
        public String getDescription();
    }

    /**
     * Replaced by a fresh Object on every reconfigure and null until the first one, a period in
     * which only the disabled delegate can be installed.
     */
    private volatile Object currentGeneration;

    /**
     * Holds released collectors of the current generation; nCollectorsCached mirrors its size, and
     * both change only under lock.
     */
    private final ArrayStack cache = new ArrayStack();
    private int nCollectorsCached;
    /**
     * Counts collectors handed out and not yet released, including a slot reserved before
     * createNew returns; reconfigure does not reset it.
     */
    private volatile int nCollectorsInUse;

    private final Object lock = new Object();

    protected AnalyticsCollectorFactory() {
        // If the kernel or config manager cannot be reached, the exception is swallowed,
        // configManager stays null and the factory still constructs with the disabled delegate.
        IConfigManager tmpManager = null;
        try {
            tmpManager = JavaAgent.getInstance().getKernel().getConfigManager();
            tmpManager.registerConfigPropertyChangeListener(this);
        } catch (Exception e) {
            // don't panic on registration exception -- allow to run disabled.
        }
        configManager = tmpManager;
    }

    public static AnalyticsCollectorFactory getInstance() {
        return _instance;
    }

    /**
     * Called by instrumentation code to release an analytics collector
     * acquired via {@link #acquireAnalyticsCollector()}
     */
    public void releaseAnalyticsCollector(IAnalyticsCollector collector) {
        logger.debugParams("Releasing analytics collector {}", new Object[]{collector});
        if (collector == null || collector == DISABLED_COLLECTOR) {
            return;
        }

        // Clear before taking the lock so that a cached collector is always handed out empty.
        collector.clear();
        synchronized (lock) {
            // Decremented even when the collector is then dropped, so a collector from an older
            // generation still frees its slot.
            nCollectorsInUse--;

            // check the generation on the cache and the collectors
            if (collector.factoryTag == currentGeneration) {
                // the collector is still valid
                cache.push(collector);
                nCollectorsCached++;
            }
        }
    }

    /**
     * Takes a stable reference to the current delegate up front, so a delegate disabled
     * mid-operation only affects this transaction.
     */
    public IAnalyticsCollector acquireAnalyticsCollector() {

        CollectorDelegate delegate = currentDelegate; // get a volatile read of the current delegate

        if (delegate == DISABLE_DELEGATE) {
            return DISABLED_COLLECTOR;
        }

        boolean ensureCollectorCount = false;
        synchronized (lock) {
            // Example: with 3 cached and 5 in use, a call pops one, leaving 2 cached and 6 in use;
            // cached collectors do not count toward the limit.
            if (nCollectorsCached > 0) {
                nCollectorsCached--;
                nCollectorsInUse++;
                IAnalyticsCollector result = (IAnalyticsCollector) cache.pop();
                logger.debugParams("Acquired cache analytics collector {} ", new Object[]{result});
                return result;
            }

            // ensure we have the capacity to hold the new collector
            if (nCollectorsInUse < maxCollectorsAllowed) {
                nCollectorsInUse++;
            } else {
                ensureCollectorCount = true;
            }
        }

        // After a breach the disabled delegate is installed, so later acquires return the disabled
        // collector at the top without touching the counts until configure installs another
        // delegate.
        if (ensureCollectorCount) {
            logger.error("Bounds [" + maxCollectorsAllowed + "] exceeded creating analytics collector. Disabling Analytics Collection.");
            if (SHUTDOWN_ON_LIMIT) {
                shutdownAnalyticsCollection();
            }
            return DISABLED_COLLECTOR;
        }

        IAnalyticsCollector newCollector = null;
        try {
            // NB! creation takes place outside the synchronized block
            newCollector = delegate.createNew(currentGeneration, getAgentInformation());
            // A null result does not disable the delegate; only an exception from createNew does.
            if (newCollector == null) {
                logger.debug("Null collector created by delegate");
            }
        } catch (Exception e) {
            // safety property, so we don't swap between the enabled + disable delegate
            logger.error("Error creating analytics delegate. Disabling the DELEGATE: [" + ReflectionUtility.getClassName(delegate) + "]", e);
            if (SHUTDOWN_ON_LIMIT) {
                shutdownAnalyticsCollection();
            }
        }

        // Covers both a null from createNew and an exception, so a failed creation leaves
        // nCollectorsInUse as it was before the call.
        if (newCollector ==  null) {
            // undo our 'reservation' since no collector was created
            synchronized (lock) {
                nCollectorsInUse--;
            }
            newCollector = DISABLED_COLLECTOR;
        }

        logger.debugParams("Acquired analytics collector {} ", new Object[]{newCollector});
        return newCollector;
    }

    private void shutdownAnalyticsCollection() {
        // Passing null makes reconfigure install the disabled delegate and start a new generation.
        reconfigure(null);
    }

    private void reconfigure(CollectorDelegate newDelegate) {
        // create and install the new delegate
        currentGeneration = new Object();
        currentDelegate = newDelegate == null ? DISABLE_DELEGATE : newDelegate;
        synchronized (lock) {
            // clear the internal cache
            while (!cache.isEmpty()) {
                cache.pop();
            }
            nCollectorsCached = 0;
        }
    }

    /**
     * Installs the given delegate if it differs from the current one.
     */
    public void configure(CollectorDelegate newDelegate) {
        // Compared by identity; configure(null) while disabled still counts as a change, because
        // null is not the disabled delegate object, and reinstalls it with a new generation.
        if (newDelegate != currentDelegate) {
            // only if there is a change in the delegates
            reconfigure(newDelegate);

            // Reads currentDelegate rather than newDelegate, so a null argument logs the disabled
            // delegate's description.
            logger.info("Analytics configured with new delegate: [" + currentDelegate.getDescription() + "]");
        }
    }

    @NodeProperty(key = "max-analytics-collectors-allowed",
            description = "AnalyticsCollector instance limit",
            defaultValue = ""+ DEFAULT_MAX_COLLECTORS_ALLOWED)
    public void setAnalyticsCollectorInstanceLimit(String newLimit) {
        // The parsed value is clamped to 10..1,000,000: "5" gives 10, "300" stays 300, "5000000"
        // gives 1000000, and "abc" falls to the catch and gives 2000.
        try {
            maxCollectorsAllowed = Integer.parseInt(newLimit);
            maxCollectorsAllowed = Math.max(maxCollectorsAllowed, 10); // at least 10 collectors
            maxCollectorsAllowed = Math.min(maxCollectorsAllowed, 1000000); // at most 1,000,000 collectors
        } catch (NumberFormatException nfe) {
            if (logger.isDebugEnabled()) {
                logger.debug("Non-integer value " + newLimit + " for property "
                    + "max-analytics-collectors-allowed" + ", reverting to default value");
            }
            maxCollectorsAllowed = DEFAULT_MAX_COLLECTORS_ALLOWED;
        }
    }

    /**
     * A volatile read without the lock, so the value can lag a concurrent acquire or release.
     */
    public int getCollectorsInUse() {
        return nCollectorsInUse;
    }

    // null if registration with the agent kernel failed
    private final IConfigManager configManager;

    /**
     * The channel is fetched once per call, and each getter of the returned wrapper queries it at
     * call time instead of holding copied values.
     */
    protected IAgentInformation getAgentInformation() {
        IConfigurationChannel configChannel = configManager.getIConfigChannel();
        return new AgentInformation(configChannel);
    }

    /**
     * Agent identity information passed to collector delegates.
     */
    public static interface IAgentInformation {
        /**
         * True while the config channel reports active controller communication.
         */
        boolean isAgentEnabled();
        String getApplicationName();
        String getComponentName();
        String getNodeName();

        String getApplicationId();
        String getComponentId();
        String getNodeId();
    }

    /**
     * Implementation that passes through wrappers to {@link IConfigurationChannel}
     */
    private static class AgentInformation implements IAgentInformation {

        private final IConfigurationChannel configChannel;

        public AgentInformation(IConfigurationChannel configChannel) {
            this.configChannel = configChannel;
        }

        @Override
        public boolean isAgentEnabled() {
            return configChannel.isControllerCommunicationActive();
        }

        @Override
        public String getApplicationName() {
            return configChannel.getApplicationName();
        }

        @Override
        public String getComponentName() {
            return configChannel.getComponentName();
        }

        @Override
        public String getNodeName() {
            // The node name comes from the channel's component node name.
            return configChannel.getComponentNodeName();
        }

        @Override
        public String getApplicationId() {
            return configChannel.getApplicationID();
        }

        @Override
        public String getComponentId() {
            return configChannel.getComponentIDString();
        }

        @Override
        public String getNodeId() {
            return configChannel.getNodeIDString();
        }
    }

}
