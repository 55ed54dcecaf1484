/*
 * Keeps a bounded local map from ADD unique keys to controller-assigned ids and registers new ADDs
 * in batches on a scheduled background task. A lookup that misses while there is room puts the
 * info in pendingRegistration. RegistrationTask later drains that map, builds
 * ApplicationDiagnosticData through the subclass hook, sends the batch over the registration
 * channel and stores the returned ids. Once pending plus registered reaches
 * maxAllowedADDRegistrationRequests, reachedLimit stops further queuing and the task raises a
 * capped limit event. setMaxAllowedADDRegistrationRequests or onHotDisable clear that flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.cache.LRUCache;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractADDRegistrar {

    ///////////////////// REGISTRATION FIELDS//////////////////////////////
    private volatile boolean disabled = false;
    protected ADDRegistrationChannel registrationChannel;
    protected IEventGenerationService egs;
    protected ILogger logger;
    protected IADLogger log4jLogger;
    /**
     * Taken from the constructor's limit-event period argument and passed to lastEventTimedOut to
     * space out limit-reached events.
     */
    protected int MAX_ADD_REGISTRATION_EVENT_INTERVAL;
    /**
     * Bound on pending plus registered entries. It is volatile because
     * setMaxAllowedADDRegistrationRequests can change it while lookups and the task read it.
     */
    protected volatile int maxAllowedADDRegistrationRequests;
    /**
     * Set by a lookup that finds no room. It is cleared only by
     * setMaxAllowedADDRegistrationRequests and onHotDisable, so freeing ids through unregisterId
     * does not by itself resume queuing.
     */
    protected volatile boolean reachedLimit = false;

    /**
     * Working set for one task run; being a HashSet, equal infos collapse into one entry.
     */
    private Set<ADDRegistrationInfo> toRegister = new HashSet<ADDRegistrationInfo>();

    private List<ApplicationDiagnosticData> addsToRegister = new ArrayList<ApplicationDiagnosticData>();
    /**
     * Maps unique key to controller id; values are Longs from controller responses, which is why
     * lookups can cast them.
     */
    private final ADConcurrentHashMap<String, Object> registeredMetadata = new ADConcurrentHashMap<String, Object>();
    /**
     * Keys queued by lookups and not yet sent; putIfAbsent keeps the first info queued per key.
     */
    private final ADConcurrentHashMap<String, ADDRegistrationInfo> pendingRegistration =
            new ADConcurrentHashMap<String, ADDRegistrationInfo>();

    /**
     * Task for registering items in the Controller
     */
    private IAgentScheduledFuture registrationTaskFuture;
    private IAgentScheduledFuture failureToRegisterLoggerTaskFuture;

    /**
     * Count of failure to add ids to queue we keep track of the number of failure to add per  5 mins and log periodically
     * This is not synchronized so based on volatility you may see some missed
     */
    private volatile int failedToBeAddedToRegistrationQueueInLast5Mins = 0;
    private final int WARNING_MESSAGE_LIMITER_CAPACITY = 2000;
    /**
     * Remembers which infos were already warned about while over the limit, so each gets one
     * warn-level message; it is emptied by onHotDisable.
     */
    LRUCache<ADDRegistrationInfo, Boolean> warningMessageLimiter;

     /**
      * Both tasks are scheduled here, before any subclass constructor body runs, so the subclass
      * hooks they call must not rely on subclass fields being set yet.
      */
     protected AbstractADDRegistrar(ADDRegistrationChannel registrationChannel,
                                    IEventGenerationService egs,
                                    ILogger logger,
                                    IADLogger log4jLogger,
                                    int maxAllowedADDRegistrationRequests,
                                    int registrationTaskInitialDelayInSecs,
                                    int registrationTaskPeriodInSecs,
                                    int failureToRegisterLoggerTaskInitialDelayInSecs,
                                    int failureToRegisterLoggerTaskPeriodInSecs,
                                    int maxADDRegistrationLimitReachedEventEmitterTaskPeriodInSecs,
                                    IAgentSchedulerManager schedulerManager) {
        this.registrationChannel = registrationChannel;
        this.egs = egs;
        this.logger = logger;
        this.log4jLogger = log4jLogger;
        this.MAX_ADD_REGISTRATION_EVENT_INTERVAL = maxADDRegistrationLimitReachedEventEmitterTaskPeriodInSecs;
        this.maxAllowedADDRegistrationRequests = maxAllowedADDRegistrationRequests;
        this.warningMessageLimiter = new LRUCache<ADDRegistrationInfo, Boolean>(1000, WARNING_MESSAGE_LIMITER_CAPACITY, 0.75f);
        registrationTaskFuture = schedulerManager.getAgentGlobalScheduler()
                        .scheduleWithFixedDelay(new RegistrationTask(this),
                                registrationTaskInitialDelayInSecs,
                                                registrationTaskPeriodInSecs,
                                                AgentTimeUnit.SECONDS);
        failureToRegisterLoggerTaskFuture = schedulerManager.getAgentGlobalScheduler()
                        .scheduleWithFixedDelay(new FailureToRegisterLoggerTask(this),
                                failureToRegisterLoggerTaskInitialDelayInSecs,
                                                failureToRegisterLoggerTaskPeriodInSecs,
                                                AgentTimeUnit.SECONDS);
        logger.info("Starting ADD Registrar with registration period [" + registrationTaskPeriodInSecs + "] secs");

    }

    protected int getWarningMessageCapacity() {
        return WARNING_MESSAGE_LIMITER_CAPACITY;
    }

    /**
     * This method will return the registered id if the ADD is already registered within the agent,
     * otherwise queues it for registration while under the limit.
     *
     * @param addRegistrationInfo the ADD to look up
     * @return the registered id, or null if not registered yet
     */
     public Long getRegisteredIdOrQueueForRegistration(ADDRegistrationInfo addRegistrationInfo) {
        // Lookup is by unique key, so infos with equal keys share one id.
        Long addId = (Long) this.registeredMetadata.get(addRegistrationInfo.getUniqueKey());
        boolean debug = this.logger.isDebugEnabled();
        // A hit returns even when reachedLimit is set, so ADDs registered before the limit keep
        // their ids.
        if (null != addId) {
            return addId;
        } else if (this.reachedLimit) {
            /*
            * Reached limit, log the warning only once per ADD tracked by the LRU limiter.
            * Repeated messages are only logged when debug logging is turned on.
            * */
            boolean notAlreadyWarned = !warningMessageLimiter.containsKey(addRegistrationInfo);
            String msg = null;
            // The message is built only if it will be logged: the first over-limit hit for an info
            // logs a warning and records it; later hits log only at debug level.
            if (notAlreadyWarned || debug) {
                msg = new StringBuffer(64).append("Over limit of ")
                        .append("[").append(this.maxAllowedADDRegistrationRequests).append("].  ")
                        .append(addRegistrationInfo.getUniqueKey()).append(" ADD will not be registered")
                        .toString();
                if (notAlreadyWarned) {
                    this.logger.warn(msg);
                    warningMessageLimiter.put(addRegistrationInfo, true);
                } else if (debug) {
                    this.logger.debug(msg);
                }
            }
        } else {
            // the limit may be reached here even though the flag is not set yet
            if (AbstractADDRegistrar.this.pendingRegistration.fastApproximateSize() + this.registeredMetadata.fastApproximateSize() < this.maxAllowedADDRegistrationRequests) {
                this.pendingRegistration.putIfAbsent(addRegistrationInfo.getUniqueKey(), addRegistrationInfo);
            } else {
                // The call that trips the flag is itself refused: its ADD is not queued and null
                // is returned.
                reachedLimit = true;
                String msg = new StringBuffer(64).append("Limit of ")
                        .append("[").append(this.maxAllowedADDRegistrationRequests).append("]")
                        .append(" reached.  ")
                        .append(addRegistrationInfo.getUniqueKey()).append(" ADD will not be registered")
                        .toString();
                this.logger.warn(msg);
            }
        }
        // Null covers queued, already pending and refused alike; a later lookup returns the id
        // once the task has stored it.
        return null;
    }

    /**
     * Removes only the local id, so the next lookup for this key queues it again if there is room;
     * pending keys and reachedLimit are left as they are.
     */
    public void unregisterId(ADDRegistrationInfo addRegistrationInfo) {
        if(addRegistrationInfo != null) {
            this.registeredMetadata.remove(addRegistrationInfo.getUniqueKey());
        }
    }

    /**
     * disable runs first so that a task run starting afterwards returns at once. Then ids, pending
     * keys, the limit flag and the warning record are wiped, so after onHotEnable every ADD starts
     * from an empty, below-limit state.
     */
    public void onHotDisable() {
        disable();
        this.registrationChannel.hotDisable();
        this.registeredMetadata.clear();
        this.pendingRegistration.clear();
        this.reachedLimit = false;
        this.warningMessageLimiter.clear();
    }

    public void onHotEnable() {
        enable();
    }

    /**
     * Pauses only the task: lookups still fill pendingRegistration, and those keys are sent after
     * enable.
     */
    public void disable() {
        disabled = true;
    }

    public void enable() {
        disabled = false;

    }

    /**
     * Reports and resets the failure count each period, both as a WARN agent event through
     * addApplicationEventIgnoreLimits and as a log line with the same text.
     */
    private class FailureToRegisterLoggerTask implements IAgentRunnable {
        private final AbstractADDRegistrar registrar;

        public FailureToRegisterLoggerTask(AbstractADDRegistrar registrar) {
            this.registrar = registrar;
        }

        @Override
        public void run() {
            int count = registrar.failedToBeAddedToRegistrationQueueInLast5Mins;
            registrar.failedToBeAddedToRegistrationQueueInLast5Mins = 0;
            // A zero count produces neither an event nor a log line.
            if (count > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("In the last 5 mins [").append(count)
                        .append("] requests could not be registered due to hitting Async Task Registration Limit [")
                        .append(registrar.maxAllowedADDRegistrationRequests).append("]");
                String msg = sb.toString();
                AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.WARN, EventType.AGENT_EVENT,
                        AgentCollectionHelper.emptyMap(), msg);
                registrar.egs.addApplicationEventIgnoreLimits(eventData);
                registrar.logger.warn(msg);
            }
        }
    }

    /**
     * Check if any items are pending registration, and if so, process them
     */
    private class RegistrationTask implements IAgentRunnable {
        private final AbstractADDRegistrar registrar;

        public RegistrationTask(AbstractADDRegistrar registrar) {
            this.registrar = registrar;
        }

        @Override
        public void run() {
            // Any Throwable, including one from the controller call or the subclass hook, is
            // logged here so none leaves run. The finally block still empties the batch buffers.
            try {
                // When disabled, the run skips even the limit event and leaves pendingRegistration
                // intact, so queued keys wait for enable.
                if (registrar.disabled) {
                    return;
                }

                // The limit event is checked on every enabled run, even one with nothing pending,
                // and is raised only when lastEventTimedOut returns true for this type and
                // interval.
                if (registrar.reachedLimit) {
                    EventType type = registrar.getLimitReachedEventType();
                    if (registrar.egs.getInternalEventGenerator().lastEventTimedOut(type, registrar.MAX_ADD_REGISTRATION_EVENT_INTERVAL)) {
                        registrar.egs.getInternalEventGenerator()
                                .throwCappedInternalEvent(type, "ADD registration max limit of " + registrar.maxAllowedADDRegistrationRequests + " reached");
                    }
                }
                if (registrar.pendingRegistration.isEmpty()) {
                    return;
                }
                // Each key is removed as it is read. A lookup for the same key during the
                // controller call finds no id yet and queues it again, so it is sent again next
                // run.
                Iterator<String> pendingRegKeys = registrar.pendingRegistration.getAllKeys().iterator();
                while (pendingRegKeys.hasNext()) {
                    String key = pendingRegKeys.next();
                    ADDRegistrationInfo addRegistrationInfo = registrar.pendingRegistration.remove(key);
                    registrar.toRegister.add(addRegistrationInfo);
                }
                Iterator<ADDRegistrationInfo> toRegisterAddRegistrationInfos = registrar.toRegister.iterator();
                while (toRegisterAddRegistrationInfos.hasNext()) {
                    ADDRegistrationInfo addRegistrationInfo = toRegisterAddRegistrationInfos.next();
                    registrar.addsToRegister.add(registrar.createApplicationDiagnosticData(registrar.registrationChannel,
                            addRegistrationInfo.getUniqueKey(), addRegistrationInfo.getAddName(), addRegistrationInfo.getAddSummary(),
                            addRegistrationInfo.getMetaInfoProperties()));
                }

                if (registrar.addsToRegister.size() > 0) {
                    // perform a registration and update the registered ids in local store if successful
                    ADDRegistrationResponse output = registrar.registrationChannel.registerWithController(registrar.addsToRegister, registrar.log4jLogger);
                    // Only keys listed in the verified map get ids. Any sent ADD missing from it
                    // has already left pendingRegistration and is sent again only when a later
                    // lookup queues it.
                    Map<String, Long> registered = output.getVerifiedRegisteredADDs();
                    if (null != registered && !registered.isEmpty()) {
                        registrar.logger.info("Registered ADDs [" + registered + "]");

                        for (String key : registered.keySet()) {
                            // putIfAbsent keeps the id already stored when a key was registered
                            // twice, as after the re-queue described above.
                            registrar.registeredMetadata.putIfAbsent(key, registered.get(key));
                        }
                    } else {
                        // A null or empty result is treated as failure for the whole batch: it is
                        // only logged, and finally discards the batch.
                        registrar.logger.error("Failed to register ADDs");
                    }
                }
            } catch (Throwable e) {
                registrar.logger.error("Error occurred while registering ADDs - ", e);
            } finally {
                // Runs on success, early return and exception, so each run starts with empty
                // buffers.
                registrar.toRegister.clear();
                registrar.addsToRegister.clear();
            }
        }
    }


    /**
     * Clearing the flag makes the next miss recheck against the new value. Example: lowered from
     * 100 to 50 with 80 ids held, the next miss sees 80 ≥ 50 and sets the flag again, while the 80
     * ids stay usable.
     */
    public void setMaxAllowedADDRegistrationRequests(int maxAllowedADDRegistrationRequests) {
        this.maxAllowedADDRegistrationRequests = maxAllowedADDRegistrationRequests;
        this.reachedLimit = false;
        logger.info("Setting limit maxAllowedADDRegistrationRequests = " + maxAllowedADDRegistrationRequests);
    }

    public boolean isReachedLimit() {
        return reachedLimit;
    }

    protected abstract EventType getLimitReachedEventType();

    /**
     * Called on the task thread once per info in the batch; an exception here aborts the whole
     * run's batch.
     */
    protected abstract ApplicationDiagnosticData createApplicationDiagnosticData(ADDRegistrationChannel registrationChannel,
                    String uniqueKey, String addName, String addSummary, Map<String,String> metaInfoProperties);
}
