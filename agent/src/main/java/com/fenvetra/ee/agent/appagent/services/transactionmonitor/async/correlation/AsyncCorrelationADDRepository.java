/*
 * Maps async task metadata strings to numeric ids from the controller, so callers get an id for
 * metadata that is already known and the rest is registered later in batches. A lookup that misses
 * adds the key to a pending set, and a scheduled RegistrationTask swaps that set out every 10
 * seconds, trims it to the registration cap, sends it through the registration channel and stores
 * the ids the controller confirms. Config pushes through serviceConfigChanged also fill the map
 * and record the timestamp that the next config request sends back. A second task reports, every 5
 * minutes, how many keys were refused because of the cap. Hot disable cancels both tasks and
 * clears all state, and hot enable schedules them again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDs;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncCorrelationADDRepository implements IServiceConfigListener 
{
    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.async.AsyncCorrelationADDRepository");

    /**
     * Used as both the initial delay and the fixed delay of the registration task.
     */
    private static final int ADD_REGISTRATION_INTERVAL_IN_SEC = 10;
    
    /**
     * 300 seconds is 5 minutes, which is the window the refusal report and the two "InLast5Mins"
     * fields describe.
     */
    private static final int ADD_REG_FAILURE_REPORT_INTERVAL_IN_SEC = 300;

    /**
     * 15 * 60 * 1000 = 900000 milliseconds, passed to lastEventTimedOut to throttle the
     * limit-reached event.
     */
    private static final int MAX_ADD_REGISTRATION_EVENT_INTERVAL = 15 * 60 * 1000; // Event raised every 15 mins at most

    /**
     * Starting cap on how many keys registeredMetadata may hold, as enforced by
     * createRegistrationList.
     */
    private static final int DEFAULT_MAX_ADD_REGISTRATIONS = 500;

    private final ADDRegistrationChannel registrationChannel;

    private final IEventGenerationService eventService;

    private final IAgentScheduledExecutorService agentGlobalScheduler;

    /**
     * Key to controller id. Entries are added only with putIfAbsent, so the first id stored for a
     * key is kept; the map is cleared only on hot disable.
     */
    private final ADConcurrentHashMap<String, ADLong> registeredMetadata = new ADConcurrentHashMap<String, ADLong>(1);

    /**
     * Volatile because RegistrationTask replaces the whole set, and callers must see the new
     * reference.
     */
    private volatile ADConcurrentSet<String> pendingRegistration = new ADConcurrentSet<String>();

    /**
     * Non-null while the task is scheduled; reset to null on cancel so scheduleThreads can start
     * it again.
     */
    private volatile IAgentScheduledFuture registrationTaskFuture;
    
    private volatile IAgentScheduledFuture loggerFailureTaskFuture;

    /**
     * Checked only at the start of each registration run. A disabled run returns before touching
     * the pending set.
     */
    private volatile boolean disabled = false;

    private volatile int maxAllowedAsyncTaskRegistrationRequests = DEFAULT_MAX_ADD_REGISTRATIONS;

    /**
     * Set by createRegistrationList when no allowance is left. While it is true, lookups that miss
     * are refused instead of queued. It is reset by the limit setter and by hot disable.
     */
    private volatile boolean reachedLimit = false;
    
    // Since configuration changes can affect this, simply note whether it changed in last 5 mins, since the failure report
    // will be printed again then
    private volatile boolean limitChangedInLast5Mins = false;
    
    // Updated without synchronization; the increment is not atomic
    private volatile int failedToBeAddedToRegistrationQueueInLast5Mins = 0;
    
    /**
     * -1 until the first config push arrives; echoed back in partial config requests.
     */
    private long configTimeStamp = -1L;

    /**
     * Registers the config listener and then schedules both tasks, so the first registration run
     * comes 10 seconds after construction.
     */
    @Inject
    public AsyncCorrelationADDRepository(IConfigManager configManager, IAgentSchedulerManager agentSchedulerManager,
                                         EventHandler eventHandler,IConfigurationChannel configChannel) 
    {
        this.agentGlobalScheduler = agentSchedulerManager.getAgentGlobalScheduler();
        this.registrationChannel = new ADDRegistrationChannel(configChannel);
        this.eventService = eventHandler.getEventService();
        configManager.registerConfigDataChangeListener("AsyncCorrelationADDRepository", this);
        scheduleThreads();
    }

    /**
     * Synchronized with cancelThreads so that scheduling and cancelling cannot interleave. A task
     * is started only when its future is null, so repeated calls do not create duplicates.
     */
    private synchronized void scheduleThreads() 
    {
        if (registrationTaskFuture == null) 
        {
            registrationTaskFuture = agentGlobalScheduler.scheduleWithFixedDelay(new RegistrationTask(this), ADD_REGISTRATION_INTERVAL_IN_SEC,
                    ADD_REGISTRATION_INTERVAL_IN_SEC, AgentTimeUnit.SECONDS);
            logger.info("Started ADD registration thread to run every [" + ADD_REGISTRATION_INTERVAL_IN_SEC + "] seconds");
            logger.info("Max ADD registrations allowed [" + maxAllowedAsyncTaskRegistrationRequests + "]");
        } 
        else 
        {
            logger.info("ADD registration thread already running");
        }
        
        if (loggerFailureTaskFuture == null) 
        {
            loggerFailureTaskFuture = agentGlobalScheduler.scheduleWithFixedDelay(new FailureToRegisterLoggerTask(this), 
                    ADD_REG_FAILURE_REPORT_INTERVAL_IN_SEC, ADD_REG_FAILURE_REPORT_INTERVAL_IN_SEC, AgentTimeUnit.SECONDS);
            // 300 / 60 = 5, the interval as logged.
            logger.info("Reporting ADD registration failures every [" + ADD_REG_FAILURE_REPORT_INTERVAL_IN_SEC/60 + "] minutes");
        } 
        else 
        {
            logger.info("ADD registration failure thread already running");
        }
    }

    /**
     * cancel(true) may interrupt a run in progress. Nulling each future lets a later
     * scheduleThreads create fresh tasks.
     */
    private synchronized void cancelThreads() 
    {
        if (registrationTaskFuture != null) 
        {
            registrationTaskFuture.cancel(true);
            registrationTaskFuture = null;
        }
        
        if (loggerFailureTaskFuture != null) 
        {
            loggerFailureTaskFuture.cancel(true);
            loggerFailureTaskFuture = null;
        }
    }

    /**
     * Clearing reachedLimit lets lookups queue again, and the next run recomputes the allowance.
     * For example, raising the cap from 500 to 600 with 500 keys registered gives an allowance of
     * 100. The flag set here adds a note to the next failure report.
     */
    public void setMaxAllowedAsyncTaskRegistrationRequests(
            int maxAllowedAsyncTaskRegistrationRequests) 
    {
        this.maxAllowedAsyncTaskRegistrationRequests = maxAllowedAsyncTaskRegistrationRequests;
        this.reachedLimit = false;
        this.limitChangedInLast5Mins = true;
        logger.info("Setting max-async-task-registration-requests-allowed = " + maxAllowedAsyncTaskRegistrationRequests);
    }
    
    public int getMaxAllowedAsyncTaskRegistrationRequests() 
    {
        return this.maxAllowedAsyncTaskRegistrationRequests;
    }

    /**
     * Returns the stored id, or null. On a miss the key is either added to the pending set, where
     * a repeat add has no further effect, or counted as refused. A caller keeps getting null until
     * a run stores the controller's id, and after that the same call returns it.
     */
    public Long getRegisteredIdOrQueueForRegistration(String metadata) 
    {
        ADLong addId = registeredMetadata.get(metadata);
        if (addId == null) 
        {
            if (reachedLimit) 
            {
                refuseRegistration(metadata);
            } 
            else 
            {
                pendingRegistration.add(metadata);
            }
        }

        if (addId == null) 
        {
            return null;
        } 
        else 
        {
            return addId.get();
        }
    }

    /**
     * disabled is set before cancelling, so any run that starts afterwards returns at once.
     * Clearing both collections means every key must be registered again after re-enabling.
     */
    public void onHotDisable() 
    {
        disabled = true;
        cancelThreads();
        registrationChannel.hotDisable();
        registeredMetadata.clear();
        pendingRegistration.clear();
        reachedLimit = false;
    }

    /**
     * Does not restore registeredMetadata. Ids come back only through new registrations or config
     * pushes.
     */
    public void onHotEnable() 
    {
        disabled = false;
        scheduleThreads();
    }

    /**
     * A full update sends -1 as the timestamp. Otherwise the last timestamp received from
     * serviceConfigChanged is sent.
     */
    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest) 
    {
        if (appAgentConfigRequest.isFullConfigUpdateRequested()) 
        {
            appAgentConfigRequest.setApplicationConfigTimestamp(-1L);
        } 
        else 
        {
            appAgentConfigRequest.setApplicationConfigTimestamp(configTimeStamp);
        }
    }

    /**
     * Only THREAD_TASK entries are stored, and putIfAbsent keeps any id already held for a key.
     * The timestamp is stored even when getThreadTasks returns null.
     */
    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData) 
    {
        Collection<ApplicationDiagnosticData> addIds = serviceConfigData.getThreadTasks();
        if (null != addIds) 
        {
            for (ApplicationDiagnosticData add : addIds) 
            {
                if (add.getDiagnosticType() == ApplicationDiagnosticDataType.THREAD_TASK) 
                {
                    registeredMetadata.putIfAbsent(add.getKey(), new ADLong(add.getId()));
                }
            }
        }
        configTimeStamp = serviceConfigData.getApplicationConfigTimestamp();
    }

    /**
     * Logs the dropped key and counts it for the next 5-minute report by
     * FailureToRegisterLoggerTask.
     */
    private void refuseRegistration(String metadata) 
    {
        logger.warn("Dropping async task [" + metadata + "] from registration due to hitting limit [" + maxAllowedAsyncTaskRegistrationRequests
                + "]");
        // Non-atomic increment; an occasional lost update is tolerated
        failedToBeAddedToRegistrationQueueInLast5Mins++;
    }
    
    /**
     * Reads and zeroes the refusal counter each run. When the count is positive, it raises a WARN
     * agent event through addApplicationEventIgnoreLimits and logs the same message.
     */
    private static class FailureToRegisterLoggerTask implements IAgentRunnable 
    {
        private final AsyncCorrelationADDRepository asyncCorrelationADDRepository;
        public FailureToRegisterLoggerTask(AsyncCorrelationADDRepository asyncCorrelationADDRepository) 
        {
            this.asyncCorrelationADDRepository = asyncCorrelationADDRepository;
        }
        
        @Override
        public void run()
        {
            int count = asyncCorrelationADDRepository.failedToBeAddedToRegistrationQueueInLast5Mins;
            asyncCorrelationADDRepository.failedToBeAddedToRegistrationQueueInLast5Mins = 0;
            
            if (count > 0) 
            {
                StringBuilder sb = new StringBuilder();
                sb.append("In the last 5 mins [").append(count).append("] requests could not be registered due to hitting ");
                sb.append("Async Task Registration Limit [").append(asyncCorrelationADDRepository.maxAllowedAsyncTaskRegistrationRequests).append("].");
                
                if (asyncCorrelationADDRepository.limitChangedInLast5Mins) 
                {
                    sb.append(" Please note that limit has been changed in the last 5 minutes, and requests may have failed ").append(" to register prior the limit change.");
                }
                
                String msg = sb.toString();
                AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.WARN, EventType.AGENT_EVENT, CollectionHelper.emptySerializableMap(), msg);
                TransactionMonitoringService.getTransactionMonitor()
                    .getEventService().addApplicationEventIgnoreLimits(eventData);
                logger.warn(msg);
                
            }
            
            // Cleared whether or not anything was reported, so the note covers only the window
            // since the previous run.
            asyncCorrelationADDRepository.limitChangedInLast5Mins = false;
            
        }
    }
    
    /**
     * Runs on the global scheduler with a fixed delay and reads and writes the repository's fields
     * directly.
     */
    static class RegistrationTask implements IAgentRunnable 
    {
        private final AsyncCorrelationADDRepository asyncCorrelationADDRepository;

        public RegistrationTask(AsyncCorrelationADDRepository asyncCorrelationADDRepository) 
        {
            this.asyncCorrelationADDRepository = asyncCorrelationADDRepository;
        }

        @Override
        public void run() 
        {
            try 
            {
                if (asyncCorrelationADDRepository.disabled) 
                {
                    return;
                }

                // An empty set skips the swap, but the limit check below still runs.
                if (!asyncCorrelationADDRepository.pendingRegistration.isEmpty()) 
                {
                    ADConcurrentSet<String> toRegister = asyncCorrelationADDRepository.pendingRegistration;
                    // Swapping in a new set sends lookups made during registration to the next
                    // batch, while this run works only on toRegister.
                    asyncCorrelationADDRepository.pendingRegistration = new ADConcurrentSet<String>();

                    List<ApplicationDiagnosticData> addsToRegister = createRegistrationList(toRegister);

                    if (addsToRegister.size() > 0) 
                    {
                        registerNewItems(addsToRegister);
                    }
                }
                // Checked after registration, so a limit reached in this same run can raise the
                // event right away.
                if (asyncCorrelationADDRepository.reachedLimit) 
                {
                    //Agent event thrown when hitting limit, but at most every 15 mins
                    EventType type = EventType.AGENT_ASYNC_ADD_REG_LIMIT_REACHED;
                    // Lets at most one event of this type through per 900000 milliseconds.
                    if (asyncCorrelationADDRepository.eventService.getInternalEventGenerator().lastEventTimedOut(type, MAX_ADD_REGISTRATION_EVENT_INTERVAL))
                    {
                        asyncCorrelationADDRepository.eventService.getInternalEventGenerator().throwCappedInternalEvent(type, "Async ADD registration max limit of " + asyncCorrelationADDRepository.maxAllowedAsyncTaskRegistrationRequests + " reached");
                    }
                }
            } 
            catch (Throwable e) 
            {
                // Catching Throwable keeps a failure, such as one from the controller call, inside
                // run and only logs it.
                logger.error("Error occurred while registering async thread execution metadata - ", e);
            }
        }

        /**
         * allowance = cap - registered count. For example, with a cap of 500, 498 keys registered
         * and 5 new candidates, the first 2 in iteration order are listed and 3 are refused.
         * reachedLimit stays false here because the starting allowance was positive, and it flips
         * on the next run when the allowance is 0. Candidates that are already registered are
         * skipped without using any allowance.
         */
        private List<ApplicationDiagnosticData> createRegistrationList(ADConcurrentSet<String> candidates) 
        {
            List<ApplicationDiagnosticData> result = new ArrayList<ApplicationDiagnosticData>();
            int allowance = asyncCorrelationADDRepository.maxAllowedAsyncTaskRegistrationRequests - asyncCorrelationADDRepository.registeredMetadata.size();
            if (allowance <= 0) 
            {
                asyncCorrelationADDRepository.reachedLimit = true;
            }
            for (ADIterator<String> it = candidates.itemsIterator(); it.hasNext();) 
            {
                String metadataToRegister = it.next();
                if (asyncCorrelationADDRepository.registeredMetadata.containsKey(metadataToRegister)) 
                {
                    continue;
                }

                if (allowance > 0) 
                {
                    allowance--;
                    // The metadata string is passed as all three identifying arguments of the
                    // diagnostic data.
                    result.add(ADDs.createAppDiagnosticData(metadataToRegister, metadataToRegister, metadataToRegister, ApplicationDiagnosticDataType.THREAD_TASK));
                } 
                else 
                {
                    asyncCorrelationADDRepository.refuseRegistration(metadataToRegister);
                }
            }
            return result;
        }

        /**
         * Stores only the keys present in the controller's verified map. Keys left out are not
         * re-queued here, but a later lookup that misses queues them again.
         */
        private void registerNewItems(List<ApplicationDiagnosticData> addsToRegister) 
        {
            ADDRegistrationResponse output = asyncCorrelationADDRepository.registerWithController(addsToRegister);
            Map<String, Long> registered = output.getVerifiedRegisteredADDs();
            if (null != registered && !registered.isEmpty()) 
            {
                logger.info("Registered ADDs [" + registered + "]");
                for (String key : registered.keySet()) 
                {
                    ADLong value = new ADLong(registered.get(key));
                    asyncCorrelationADDRepository.registeredMetadata.putIfAbsent(key, value);
                }
            } 
            else 
            {
                logger.error("Failed to register ADDs");
            }
        }
    }

    /**
     * Protected, so registration can be overridden without changing the tasks. It passes this
     * class's logger to the channel.
     */
    protected ADDRegistrationResponse registerWithController(List<ApplicationDiagnosticData> addsToRegister) 
    {
        return registrationChannel.registerWithController(addsToRegister, logger);
    }
}
