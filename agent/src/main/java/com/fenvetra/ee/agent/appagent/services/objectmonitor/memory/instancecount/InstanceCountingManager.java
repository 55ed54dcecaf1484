/*
 * Runs a periodic instance-counting job and manages its life cycle. The public initialize first
 * asks the helper to allow the JVM to attach to itself, then builds an IInstanceCounter from the
 * factory and inits it; enable and start then schedule an InstanceCounterTask at a fixed rate on
 * the agent's global scheduler. Each run of the task reports the counter's InstanceInfo list to
 * the ObjectRegistry, and any exception stops the schedule. The fields initialized, future and
 * disabled are shared between the control methods and the scheduler thread.
 * applyInstanceTrackerConfiguration records tracked classes in MemoryConfigCache, seeds zero
 * counts for them and reconfigures the counter.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MemoryConfigCache;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.InstanceInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.POJOObjectConfiguration;
import com.fenvetra.ee.controller.api.dto.memory.InstanceTrackerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class InstanceCountingManager {

    /**
     * Static, so the nested task logs through the same logger.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.InstanceCountingManager");

    /**
     * With both defaults, the first count runs 60 seconds after start and then every 60 seconds.
     */
    private static final int DEFAULT_INSTANCE_COUNTING_TASK_INTERVAL_IN_SECS = 60;
    private static final int DEFAULT_INSTANCE_COUNTING_TASK_INITIAL_DELAY_IN_SECS = 60;

    private final ObjectRegistry objRegistry;
    private final IAgentScheduledExecutorService scheduler;
    private final InstanceCounterFactory instanceCounterFactory;
    private final InstanceCountingManagerHelper instanceCountingManagerHelper;

    /**
     * Stays null until the factory returns a counter; it can also hold a counter whose init
     * failed.
     */
    private IInstanceCounter instanceCounter;
    /**
     * Set only from instanceCounter.init(); start, stop and disable do nothing useful until it is
     * true.
     */
    private boolean initialized;
    /**
     * Non-null only while a task is scheduled; start checks it so a repeated start never schedules
     * a second task.
     */
    private IAgentScheduledFuture future;
    private int instanceCountingTaskIntervalInSecs = DEFAULT_INSTANCE_COUNTING_TASK_INTERVAL_IN_SECS;
    private int instanceCountingTaskInitialDelayInSecs = DEFAULT_INSTANCE_COUNTING_TASK_INITIAL_DELAY_IN_SECS;
    /**
     * Volatile because the task reads it on the scheduler thread.
     */
    private volatile boolean disabled = false;
    /**
     * Assigned only by initialize(eventService); sendEvent dereferences it, so that call must come
     * before any path that sends an event.
     */
    private IEventGenerationService eventService;

    @Inject
    public InstanceCountingManager(IAgentSchedulerManager schedulerManager, ObjectRegistry objRegistry,
                                   InstanceCounterFactory instanceCounterFactory, InstanceCountingManagerHelper instanceCountingManagerHelper) {
        this.objRegistry = objRegistry;
        this.scheduler = schedulerManager.getAgentGlobalScheduler();
        this.instanceCounterFactory = instanceCounterFactory;
        this.instanceCountingManagerHelper = instanceCountingManagerHelper;
    }

    /**
     * Enables only if the monitoring flag is on and initialization succeeds, so a disabled flag
     * leaves the counter unbuilt.
     */
    public void initialize(IEventGenerationService eventService) {
        this.eventService = eventService;
        if (ObjectMonitoringServiceConfig.isInstanceMonitoringEnabled()) {
            if (initialize()) {
                enable();
            }
        }
    }

    /*
     * Attempts initialization of instanceCounters if it is not already initialized
     */
    private boolean initialize() {
        logger.info("######### Initializing Instance Tracking ##############");
        // Defining properties will cause Java 9 or higher to see us come in via dynamic attach.
        if (instanceCountingManagerHelper.defineJava9AttachProperties(logger)) {
            // A null counter returns false here, before the warning below, so no event is sent in
            // that case.
            instanceCounter = instanceCounterFactory.createInstanceCounter(this, eventService, logger);
            if (instanceCounter == null) {
                return false;
            }
            // When the helper returns false, this is skipped and initialized keeps its previous
            // value, false on a first attempt.
            initialized = instanceCounter.init();
        }
        if (!initialized) {
            String msg = "Object instance counting could not be initialized.";
            logger.warn(msg);
            sendEvent(eventService, msg);
            return false;
        }

        // Starts with the default config; enable later replaces it with the classes held in
        // MemoryConfigCache.
        instanceCounter.configure(InstanceCounterConfig.DEFAULT_CONFIG);
        return true;
    }

    public void setJMapHistoOption(String jmapHistoOption) {
        // Only a JMapHistoInstanceCounter accepts the option; any other counter ignores it
        // silently.
        if (instanceCounter instanceof JMapHistoInstanceCounter) {
            ((JMapHistoInstanceCounter) instanceCounter).setJMapHistoOption(jmapHistoOption);
        }
    }

    public void hotDisable() {
        disable();
    }

    public void hotEnable() {
        // Clears the flag even when the monitoring flag is off, so a task scheduled later is not
        // blocked by it.
        disabled = false;
        if(ObjectMonitoringServiceConfig.isInstanceMonitoringEnabled()){
            enable();
        }
    }

    public void disable() {
        // Before initialization there is nothing to stop and no event is sent.
        if (!initialized) {
            return;
        }

        // Set before stop so that a task already running returns early on its next check.
        disabled = true;
        stop();
        objRegistry.flushInstanceTypes();
        String msg = "Instance Tracking is [disabled]";
        logger.info(msg);
        sendEvent(eventService, msg);
    }

    public void enable() {
        disabled = false;
        // Short-circuit: initialization is retried only when it has not yet succeeded; on failure
        // the counter is not configured.
        if (initialized || initialize()) {
           start();
        }
        else {
            return;
        }
        if(instanceCounter != null) {
            // Replaces the configuration with the classes currently cached, so configs applied
            // before initialization take effect here.
            Set<String> alwaysFindClasses = MemoryConfigCache.getCurrentInstanceTrackingClasses();
            instanceCounter.configure(new InstanceCounterConfig(alwaysFindClasses));
        }
    }

    public void start() {
        if (!initialized) {
            String msg = "Object instance counting could not be started as it failed to initialize.";
            logger.warn(msg);
            sendEvent(eventService, msg);
            return;
        }

        // If the counter refuses to enable, nothing is scheduled and no event is sent.
        if(instanceCounter.enable()) {
            if (future == null) {
                future = scheduler.scheduleAtFixedRate(new InstanceCounterTask(this),
                        instanceCountingTaskInitialDelayInSecs,
                        instanceCountingTaskIntervalInSecs,
                        AgentTimeUnit.SECONDS);
            }
            String msg = "Instance Tracking is [enabled]";
            logger.info(msg);
            sendEvent(eventService, msg);
        }
    }

    public void stop() {
        if (!initialized) {
            return;
        }
        if (future != null) {
            // false lets a run already in progress finish instead of interrupting it.
            future.cancel(false);
            future = null;
        }
        // The counter is disabled even when no task was scheduled.
        instanceCounter.disable();
    }


    /*
     * Replaces the current set of instance tracking configurations
     */
    public void applyInstanceTrackerConfiguration(InstanceTrackerConfiguration[] instanceTrackerConfigs) {

        // Example: ids 1 (enabled, class A) and 2 (disabled, class B) give alwaysFindClasses {A}
        // and newConfigIds {1, 2}, while both ids are still recorded in the cache with their
        // enabled flag.
        Set<String> alwaysFindClasses = new HashSet<String>(instanceTrackerConfigs.length);
        Set<Long> newConfigIds = new HashSet<Long>();
        for (InstanceTrackerConfiguration config : instanceTrackerConfigs) {
            newConfigIds.add(config.getId());
            POJOObjectConfiguration pojoClass = config.getPojoClass();
            POJOMethodDefinition pojoMethod = pojoClass.getPojoMethod();
            if (config.isEnabled()) {
                alwaysFindClasses.add(pojoMethod.getClassName());
            }
            MemoryConfigCache.addConfigInfo(new ConfigurationInfo(config.getId(), config.isEnabled(), config.isEnabled(), ConfigurationInfo.Type.INSTANCE_TRACKING), pojoMethod.getClassName());
        }
        MemoryConfigCache.updateConfigCache(newConfigIds, ConfigurationInfo.Type.INSTANCE_TRACKING);
        Map<String, String> properties = new HashMap<String, String>(1);
        // Marks the seeded entries as custom-tracked classes.
        properties.put("SUB_TYPE", "CUSTOM");
        // Initialize custom metrics with 0 instance counts
        for (String clsName : alwaysFindClasses) {
            // Reports a zero count for each enabled class, using its external name, so the metric
            // exists before the first counting run.
            objRegistry.reportInstanceCount(new InstanceInfo(JMapHistoInstanceCounter.getExternalName(clsName), properties, 0L, 0L));
        }

        // Before initialization only the cache is updated; enable reads it later.
        if (instanceCounter != null) {
            instanceCounter.configure(new InstanceCounterConfig(alwaysFindClasses));
        }
    }

    public void updateInstanceCountingTaskInterval(final int interval) {
        // The new interval is stored even when counting is off, so the next start uses it.
        instanceCountingTaskIntervalInSecs = interval;
        if (!initialized || disabled) {
            return;
        }
        //change the interval and restart task
        stop();
        start();
    }

    /*
     * Helper method to send application event
     */
    public void sendEvent(final IEventGenerationService eventService, final String msg) {
        // An INFO, MEMORY-type event with an empty detail map, sent without event limits applied.
        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.INFO, EventType.MEMORY, CollectionHelper.emptySerializableMap(), msg);
        eventData.setSubType("Object Instance Tracking");
        eventService.addApplicationEventIgnoreLimits(eventData);
    }


    public int getInstanceCountingTaskIntervalInSecs() {
        return instanceCountingTaskIntervalInSecs;
    }

    /**
     * Affects only tasks scheduled after this call.
     */
    public void setInstanceCountingTaskInitialDelayInSecs(int instanceCountingTaskInitialDelayInSecs) {
        this.instanceCountingTaskInitialDelayInSecs = instanceCountingTaskInitialDelayInSecs;
    }

    public int getInstanceCountingTaskInitialDelayInSecs() {
        return instanceCountingTaskInitialDelayInSecs;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Task management class which will execute the instance counting
     */
    private static class InstanceCounterTask implements IAgentRunnable {

        private final InstanceCountingManager manager;

        public InstanceCounterTask(final InstanceCountingManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            // Both flags are checked on every run; a skipped run leaves the schedule in place.
            if (manager.isDisabled() || !ObjectMonitoringServiceConfig.isInstanceMonitoringEnabled()) {
                return;
            }
            try {
                List<InstanceInfo> instances = manager.instanceCounter.run();
                for (InstanceInfo instanceInfo : instances) {
                    manager.objRegistry.reportInstanceCount(instanceInfo);
                }
            }
            catch (Exception e) {
                // Any exception logs, sends an event and stops the task, but disabled stays false,
                // so enable or a changed interval can restart counting.
                String msg = "Exception Occured: Instance Tracking is [disabled]";
                logger.error(msg);
                manager.sendEvent(manager.eventService, msg);
                // Stop counting after a failure instead of retrying
                manager.stop();
            }
        }
    }
}
