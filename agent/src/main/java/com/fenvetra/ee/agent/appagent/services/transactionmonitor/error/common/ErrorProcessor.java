/*
 * Collects error objects in a bounded queue and, on each scheduled run, turns them into diagnostic
 * data records (ADDs) registered with the controller, then reports metrics and application events
 * for them. A run goes in a fixed order. It applies purged ADD ids, drains the queue into the
 * per-run UnregisteredErrorRegistry, and registers new non-stack-trace ADDs. The returned ids go
 * into the long-lived RegisteredErrorRegistry and onto the error objects. Stack-trace ADDs for
 * registered throwables are then built and registered, and metrics and events go out last. Static
 * volatile flags hold the agent-side and controller-side registration limit state. That state,
 * plus the registered maps, survives across runs until a hot disable clears it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RegisteredBTInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AgentInternalError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.IThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.RegisteredBTKeyWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedArrayList;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.cache.LRUCache;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicReferenceImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.serialize.ObjectSerializer;
import com.fenvetra.ee.util.serialize.ObjectSerializerFactory;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentAtomicReference;

import dagger.Lazy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ErrorProcessor implements IBTDataLifecycleListener, IAgentRunnable
{
    /**
     * Static and shared with the nested EventCounter and RegisteredErrorRegistry, which log
     * through it.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.ErrorProcessor");
    
    /**
     * Cap on application error events sent between two calls to resetCounters; checked and counted
     * in reportApplicationEventsIfNeeded.
     */
    private static final int MAX_TOTAL_ERROR_EVENTS_PER_MINUTE = 5;
    /**
     * Cap on events for one error id between resets, so with a value of 1 each error id produces
     * at most one event per window.
     */
    private static final int MAX_EVENTS_BY_TYPE_PER_MINUTE = 1;
    /**
     * 1000 * 60 * 15 = 900000 ms; the interval passed to lastEventTimedOut before the
     * limit-reached event may be thrown again.
     */
    private static final int DEFAULT_ADD_REGISTRATION_LIMIT_EVENT_INTERVAL_MS = 1000 * 60 * 15;
    /**
     * Starting value of errorADDRegistrationLimit; the drain stops once registered plus newly
     * queued ADDs exceed it.
     */
    protected static final int DEFAULT_ERROR_ADD_REGISTRATION_LIMIT = 500;
    protected static final String MAX_ERROR_ADD_REGISTRATION_LIMIT = "max-error-add-registration-limit";
    protected static final String MAX_URLS_PER_ERROR_CODE = "max-urls-per-error-code";

    /**
     * Static and volatile, so one limit is shared by every instance and a change by
     * setErrorADDRegistrationLimit is seen by the scheduler thread on its next run.
     */
    private static volatile int errorADDRegistrationLimit = DEFAULT_ERROR_ADD_REGISTRATION_LIMIT;
    /**
     * Set by handleErrorRegistrationLimitReached; cleared by resetAndClearAllQueues or by raising
     * the limit in setErrorADDRegistrationLimit.
     */
    private static volatile boolean errorADDRegistrationLimitReached = false;

    /**
     * Set to true the first time the controller reports limited keys in
     * updateControllerLimitErrors; resetAndClearAllQueues leaves it unchanged.
     */
    private static volatile boolean controllerErrorRegistrationLimitReached = false;
    /**
     * Id given to error objects whose key the controller refused; it differs from -1, which
     * getErrorId returns for errors not known at all.
     */
    public static final long ADD_REGISTRATION_LIMITED_ADD_ID = -3;

    
    /**
     * Capacity of the processing queue, also reused as the bound of the per-run lists and of the
     * bounded registered-error maps.
     */
    public static final int DEFAULT_MAX_CAPACITY_OF_ERROR_QUEUE = 500;

    /**
     * Written by producers through queue and queueErrorObjectForStackTraceRegistration and drained
     * only by run; offers past capacity are dropped without an exception.
     */
    private final BoundedConcurrentLinkedQueue<IErrorObject> errorsToProcessQueue;
    private final EventCounter eventCounter;
    private final UnregisteredErrorRegistry unregisteredErrorRegistry;
    private final RegisteredErrorRegistry registeredErrorRegistry;
    private final PurgedApplicationDiagnosticData purgedApplicationDiagnosticData;
    
    // Only ever reset to an empty list here; listErrors reports its entries with id 0
    private final IAgentAtomicReference<List<IErrorObject>> errorsForRegistration = new AgentAtomicReferenceImpl<List<IErrorObject>>(
            new ArrayList<IErrorObject>());

    private final IEventGenerationService eventService;
    private final ADDRegistrationChannel addRegistrationChannel;
    private final UrlErrorEventGenerator errorEventGenerator;
    private final Lazy<TransactionMonitoringService> tms;
    private final StackTraceErrorObjectFactory stackTraceErrorObjectFactory;
    private final InternalErrorMetricHolder internalErrorMetricHolder;
    private final ObjectSerializer objectSerializer;
    
    
    /**
     * Wires the collaborators, creates the bounded processing queue and builds the URL error event
     * generator; the serializer comes from the factory rather than injection.
     */
    @Inject
    public ErrorProcessor(
            ADDRegistrationChannel addRegistrationChannel,
            EventGenerationServiceFactory eventService, 
            Lazy<TransactionMonitoringService> tms, 
            IAgentSchedulerManager schedulerManager,
            HTTPErrorCodeReporter errorCodeInterceptorHelper,
            StackTraceErrorObjectFactory stackTraceErrorObjectFactory,
            InternalErrorMetricHolder internalErrorMetricHolder,
            EventCounter eventCounter,
            UnregisteredErrorRegistry unregisteredErrorRegistry,
            RegisteredErrorRegistry registeredErrorRegistry,
            PurgedApplicationDiagnosticData purgedApplicationDiagnosticData)
    {
        super();
        this.eventService = eventService.getEventGenerationService();
        this.addRegistrationChannel = addRegistrationChannel;
        this.tms = tms;

        this.stackTraceErrorObjectFactory = stackTraceErrorObjectFactory;
        this.internalErrorMetricHolder = internalErrorMetricHolder;
        this.objectSerializer = ObjectSerializerFactory.getSerializer();
        
        this.eventCounter = eventCounter;
        this.unregisteredErrorRegistry = unregisteredErrorRegistry;
        this.registeredErrorRegistry = registeredErrorRegistry;
        this.purgedApplicationDiagnosticData = purgedApplicationDiagnosticData;
        
        errorsToProcessQueue = new BoundedConcurrentLinkedQueue<IErrorObject>(
                DEFAULT_MAX_CAPACITY_OF_ERROR_QUEUE,
                BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED,
                "TransactionMonitoringService",
                "ErrorProcessor-errorsToProcessQueue-limit");
        
        // The generator gets a back-reference to this processor, the agent-wide scheduler and the
        // HTTP error code reporter; getHttpErrorCodeKey later reads its last-run time.
        this.errorEventGenerator = new UrlErrorEventGenerator(this, logger, eventService.getEventGenerationService(), schedulerManager.getAgentGlobalScheduler(), errorCodeInterceptorHelper);
    }

    /**
     * Builds a fresh map of unique key to registered ADD id, then adds pending entries keyed by
     * display name with id 0; a display name equal to a registered unique key overwrites that
     * entry with 0.
     */
    public Map<String,Long> listErrors()
    {
        Map<String,Long> errors = new HashMap<String, Long>();
        
        // Iterates keys and looks each id up again, so a key purged between the two steps would
        // return null and fail on get.
        ADIterator<String> it = registeredErrorRegistry.uniqueKeyToRegisteredAddIdMap.keySetIterator();
        while (it.hasNext()) {
            final String key = it.next();
            errors.put(key, registeredErrorRegistry.getAddIdByUniqueKey(key).get());
        }
        
        // Errors still waiting for registration are listed with id 0
        IErrorObject[] errorsToRegister = (IErrorObject[]) CollectionHelper.collectionToArray((Collection) errorsForRegistration.get(), new IErrorObject[0]);
        for (IErrorObject iErrorObject : errorsToRegister) {
            errors.put(iErrorObject.getDisplayName(), 0L);
        }
        return errors;
    }
    
    /**
     * Returns the live registry map, not a copy, so callers see later additions from
     * ControllerErrorRegister and removals from purgeAddId.
     */
    public ADConcurrentHashMap<Integer, ADLong> getAddIdForErrorCodes(){
        return registeredErrorRegistry.errorCodeToAddIdMap;
    }

    /**
     * Drops all queued, pending and registered error state, then disables the registration
     * channel; hot enable does nothing, so state is rebuilt from scratch by later runs.
     */
    @Override
    public void onTransactionMonitorHotDisable()
    {
        resetAndClearAllQueues();
        addRegistrationChannel.hotDisable();
    }

    /**
     * Clears the queue, the pending list and every registered mapping, and lifts the agent-side
     * limit flag; the limit value itself and the controller-limit flag are kept.
     */
    private void resetAndClearAllQueues()
    {
        errorsToProcessQueue.clear();
        
        // Reset the agent registration limit flag and all registered error mappings
        errorADDRegistrationLimitReached = false;
        errorsForRegistration.set(new ArrayList<IErrorObject>());
        registeredErrorRegistry.clear();
        addRegistrationChannel.hotDisable();
    }

    @Override
    public void onTransactionMonitorHotEnable()
    {
        //no op
    }

    /**
     * Resolves error key to unique key, then unique key to ADD id. Returns the id when both exist,
     * -3 when the key is in the controller-limited set, and -1 otherwise. A key mapped by
     * addKeyToErrorMapping but not yet given an id also yields -1. Example: key K mapped to "u1"
     * and "u1" mapped to 42 gives 42; K unmapped but controller-limited gives -3.
     */
    public long getErrorId(IErrorObject errorObject)
    {
        ErrorKey key = errorObject.getErrorKey();
        
        // Check to see if we have a key mapping to an error id
        String uniqueKey = registeredErrorRegistry.getRegisteredUniqueKeyByErrorKey(key);

        if (uniqueKey != null)
        {
            // Now get the error id
            ADLong errorId = registeredErrorRegistry.getAddIdByUniqueKey(uniqueKey);
            return errorId == null ? -1 : errorId.get();
        }
        else
        {
            // Check to see if we have it on the control register list
            if (registeredErrorRegistry.controllerLimitedErrorKeyList.contains(key))
            {
                return ADD_REGISTRATION_LIMITED_ADD_ID;
            }
        }

        return -1;
    }

    /**
     * Exposes the live queue to subclasses and package code; it is not a copy.
     */
    protected BoundedConcurrentLinkedQueue<IErrorObject> getErrorsToProcessQueue()
    {
        return errorsToProcessQueue;
    }

    /**
     * Raising the limit clears the reached flag so the next run registers again; an equal or lower
     * value keeps the flag. Example: limit 500 reached, set to 600, flag becomes false; set to 400
     * instead, flag stays true.
     */
    protected static void setErrorADDRegistrationLimit(int errorADDRegistrationLimit)
    {
        if (errorADDRegistrationLimit > ErrorProcessor.errorADDRegistrationLimit)
            errorADDRegistrationLimitReached = false;
        
        ErrorProcessor.errorADDRegistrationLimit = errorADDRegistrationLimit;
    }
    
    /**
     * Each run checks the channel and the limit event, then processes the drained batch. The steps
     * must run in order, because stack-trace ADDs need the throwable ids set by the
     * non-stack-trace registration, and metrics only count objects whose id is positive.
     */
    @Override
    /**
     * Scheduled to run at fixed frequency on Agent to process error objects and report error ADDs to Controller and metrics to ATM for errors.
     */
    public void run()
    {
        // If there is no communication channel at the moment, do not do anything
        if (!this.addRegistrationChannel.isControllerCommunicationActive())
        {
            // Without a controller channel the queue is left as is, so errors keep accumulating up
            // to the queue bound and later ones are dropped.
            return;
        }

        // Fire registration limit reached event if limit previously reached and time interval has passed
        fireRegLimitReachedEventIfNecessary();

        // Snapshot of the size; objects offered after this point are still drained below, since
        // drainTo empties the whole queue.
        int errorQueueSize = CollectionHelper.queueSize(errorsToProcessQueue);

        // If there are no error objects to consider,then return
        if (errorQueueSize==0)
            return;
        
        logErrorMetadata(errorQueueSize);
        
        // The clock is read only when debug logging is on; otherwise 0 is stored and never used.
        long debugStartTime = logger.isDebugEnabled() ? ClockUtils.getCurrentTime() : 0;
        try
        {
            // Purges first so mappings for ids the controller dropped are gone before keys are
            // looked up, letting those errors be queued as new ADDs in this same run.
            filterOutPurgedADDIds(purgedApplicationDiagnosticData, registeredErrorRegistry);
            drainErrorQueueAndRegisterErrorObjectsLocally();
            
            // register sends only the non-stack-trace ADDs; if there were none, both result fields
            // stay null and processNonStacktraceErrors does nothing.
            ControllerErrorRegister registeredErrors = new ControllerErrorRegister(this.addRegistrationChannel, unregisteredErrorRegistry, registeredErrorRegistry).register();
            // Puts the controller ids on the drained non-stack-trace objects, or -3 on those the
            // controller refused.
            processNonStacktraceErrors(registeredErrors.getRegisteredErrorsFromController(), registeredErrors.getErrorsReachedControllerLimit(), unregisteredErrorRegistry.getNonStackTraceErrorObjectsInQueue());

            
            // Needs the ids just set, because shouldStartProcessErrorStackTrace skips throwables
            // with a negative id and the stack-trace ADD refers to the throwable's id.
            List<IErrorObject> stackTraceErrorObjectsCreated = createStackTraceADDsForRegisteredThrowableErrors(unregisteredErrorRegistry);
            registerStackTraceErrors(stackTraceErrorObjectsCreated);
            
            // Uses the same drained non-stack-trace list; objects with id 0 or below are not
            // counted.
            reportMetricsForRegisteredErrors(unregisteredErrorRegistry.getNonStackTraceErrorObjectsInQueue());
        } 
        catch (Throwable e)
        {
            // Any failure ends the run; drained objects are not put back into the queue, so that
            // batch is lost.
            logger.error("Error in Processing error objects", e);
            return;
        }
        finally
        {
            if (errorQueueSize>0 && logger.isDebugEnabled())
            {
                logger.debug("Total Time taken in processing [" + errorQueueSize + "] errors = " + (ClockUtils.getCurrentTime() - debugStartTime));
            }            
            // The per-run lists are always emptied here, whether the run finished or failed, so no
            // pending ADD carries over to the next run.
            unregisteredErrorRegistry.clear();
        }
    }

    /**
     * The purged-id maps are not emptied here, so the same ids are purged again on every run; a
     * repeat purge finds no mappings and removes nothing.
     */
    private void filterOutPurgedADDIds(PurgedApplicationDiagnosticData purgedADDs, RegisteredErrorRegistry registered) {
        ADIterator<ADLong> purgedAddIterator = purgedADDs.iteratePurgedAddIds();
        while(purgedAddIterator.hasNext()){
            registered.purgeAddId(purgedAddIterator.next());
        }
    }

    /**
     * Sends a copy of the pending stack-trace ADDs, then applies the ids to the newly created
     * stack-trace objects and to stack-trace objects drained from the queue.
     */
    private void registerStackTraceErrors(List<IErrorObject> stackTraceErrorObjectsCreated)
    {
        if(unregisteredErrorRegistry.getStackTraceADDsToRegister().isEmpty()){
            return;
        }
        
        List<ApplicationDiagnosticData> stacktraceADDsToRegister = new ArrayList<ApplicationDiagnosticData>(unregisteredErrorRegistry.getStackTraceADDsToRegister());
        ADDRegistrationResponse response = addRegistrationChannel.registerWithController(stacktraceADDsToRegister, logger);
        processRegisteredErrors(response.getVerifiedRegisteredADDs(), response.getControllerLimitedADDKeyList(), stackTraceErrorObjectsCreated, unregisteredErrorRegistry.getStackTraceErrorObjectsInQueue());
        
    }

    /**
     * Non-stack-trace objects all came from the queue, so there is no list of newly created
     * objects.
     */
    private void processNonStacktraceErrors(
            Map<String, Long> registeredErrorsFromController, 
            List<String> errorsReachedControllerLimit, 
            List<IErrorObject> updatedErrorObjects)
    {
        processRegisteredErrors(registeredErrorsFromController, errorsReachedControllerLimit,  null, updatedErrorObjects);
    }    
        
    /**
     * First stores the controller ids in the local maps and copies them onto both object lists.
     * Then it records refused keys and marks refused queued objects with -3. New objects go
     * through setIdOnRegisteredErrorObjects again in the limit branch, which only changes objects
     * whose key now resolves to a registered id.
     */
    private void processRegisteredErrors(Map<String, Long> registeredErrorsFromController, List<String> errorsReachedControllerLimit, List<IErrorObject> newErrorObjects, List<IErrorObject> updatedErrorObjects)
    {
        if (registeredErrorsFromController != null)
        {
            logger.info("Error Objects registered with controller :" + registeredErrorsFromController);
            updateErrorKeyFromControllerToLocalMap(registeredErrorsFromController);

            setIdOnRegisteredErrorObjects(updatedErrorObjects);
            setIdOnRegisteredErrorObjects(newErrorObjects);
        }

        if (errorsReachedControllerLimit != null && errorsReachedControllerLimit.size()>0)
        {
            logger.info("Error Objects not registered due to controller limit: " + errorsReachedControllerLimit);
            updateControllerLimitErrors(errorsReachedControllerLimit);
            setIdOnControllerLimitErrorObjects(updatedErrorObjects);
            setIdOnRegisteredErrorObjects(newErrorObjects);
        }
    }
 
    /**
     * Trace only: queue size and the sizes of the unique-key, error-key and registered-id maps.
     */
    private void logErrorMetadata(int epqSize)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(" Scheduled to process errors EPQ " + epqSize + 
                         ", KE :" + registeredErrorRegistry.uniqueKeyToErrorKeyMap.size() + 
                         ", EK " + registeredErrorRegistry.errorKeyToUniqueKeyMap.size() +
                         ", RE " + registeredErrorRegistry.uniqueKeyToRegisteredAddIdMap.size());
        }
    }

    /**
     * If error ADD registration limit has been reached, log the event in the controller
     */
    private void fireRegLimitReachedEventIfNecessary()
    {
        // Needs both the agent-side flag and the 15-minute lastEventTimedOut check; the event goes
        // through the capped internal event path.
        if (errorADDRegistrationLimitReached
                && this.eventService.getInternalEventGenerator().lastEventTimedOut(EventType.AGENT_ERROR_ADD_REG_LIMIT_REACHED, DEFAULT_ADD_REGISTRATION_LIMIT_EVENT_INTERVAL_MS))
        {

            this.eventService.getInternalEventGenerator().throwCappedInternalEvent(EventType.AGENT_ERROR_ADD_REG_LIMIT_REACHED,
                    "Error ADD registration limit of " + errorADDRegistrationLimit + " reached");
        }
    }

    /**
     * @return True if we have registered more than the limit of Error ADDs.
     */
    public boolean isAgentErrorRegistrationLimitReached()
    {
        return errorADDRegistrationLimitReached;
    }

    /**
     * @return True if the Error Add registration limit has been reached on the Controller.
     */
    public boolean isControllerErrorRegistrationLimitReached()
    {
        // Static, so the answer is shared across instances and stays true once set.
        return controllerErrorRegistrationLimitReached;
    }
    
    /**
     * Maps both directions without an id. getErrorId then returns -1 for this key, and the drain
     * skips ADD creation for it because a unique key already exists.
     */
    public void addKeyToErrorMapping(String key, ErrorKey errorKey)
    {
        registeredErrorRegistry.mapUniqueKeyToErrorKey(key, errorKey);
        registeredErrorRegistry.mapErrorKeyToUniqueKey(errorKey, key);
    }

    /**
     * Queue stack trace {@link ApplicationDiagnosticData ADDs} for purging (determined by the ids of the ADDs).
     */
    public void unregisterStacktraceADDs(Set<Long> stacktraceAddIdsToPurge)
    {
        // Only records the ids; the mappings are removed by filterOutPurgedADDIds at the start of
        // the next run that has errors to process.
        purgedApplicationDiagnosticData.addPurgedStacktraceAddIds(stacktraceAddIdsToPurge);
    }

    /**
     * Queue error {@link ApplicationDiagnosticData ADDs} for purging (determined by the ids of the ADDs).
     */
    public void unregisterErrorADDs(Set<Long> errorAddIdsToPurge)
    {
        // Error ids go into a separate map but are purged by the same path as stack-trace ids.
        purgedApplicationDiagnosticData.addPurgedErrorAddIds(errorAddIdsToPurge);
    }

    /**
     * Creates a stack trace error object for each registered throwable error object. A stack trace whose ADD is
     * already registered gets that id; otherwise a stack trace ADD is queued for registration the first time its
     * unique key is seen. Returns the stack trace error objects created.
     */
    private List<IErrorObject> createStackTraceADDsForRegisteredThrowableErrors(UnregisteredErrorRegistry unregisteredErrorRegistry)
    {
        // Works only on the drained non-stack-trace objects, so each throwable gets at most one
        // stack-trace object per run.
        List<IErrorObject> stackTraceErrorObjectsCreated = new ArrayList<IErrorObject>();
        for (IErrorObject errorObject : unregisteredErrorRegistry.getNonStackTraceErrorObjectsInQueue())
        {                       
            // Skips non-throwables, throwables with a negative id, and those over the throwable
            // request limit.
            if(shouldStartProcessErrorStackTrace(errorObject)){
                IThrowableErrorObject throwableErrorObject = (IThrowableErrorObject) errorObject;
                StackTraceErrorObject stackTraceErrorObject = stackTraceErrorObjectFactory.create(throwableErrorObject);
                
                // Links the throwable to its stack-trace object whether or not a stack-trace ADD
                // is registered in this run.
                throwableErrorObject.setStackTraceErrorObject(stackTraceErrorObject);
                
                stackTraceErrorObjectsCreated.add(stackTraceErrorObject);
                
                String uniqueKey = stackTraceErrorObject.getUniqueKeyString();
                ErrorKey errorKey = stackTraceErrorObject.getErrorKey();
                //check if add was already registered with controller
                ADLong stackTraceAddId = registeredErrorRegistry.getAddIdByUniqueKey(uniqueKey);
                if(null != stackTraceAddId){
                    stackTraceErrorObject.setId(stackTraceAddId.get());
                }else{
                    // Only the first stack trace mapped for this unique key gets an ADD to register
                    if (registeredErrorRegistry.mapUniqueKeyToErrorKeyIfNotExist(uniqueKey, errorKey)==null)
                    {
                        // Re-reads the throwable's id from the registry. The ADD is created only
                        // for a positive id, because createADDForStackTrace builds its ERROR
                        // entity from the throwable's id set on the next line. The unique key
                        // stays mapped even when no ADD is created.
                        long latestTeoID = getErrorId(throwableErrorObject);
                        if (latestTeoID > 0)
                        {
                            throwableErrorObject.setId(latestTeoID);
                            createStacktraceADDToRegister(unregisteredErrorRegistry.getStackTraceADDsToRegister(), stackTraceErrorObject);
                        }
                    }
                }
            }
        }
        return stackTraceErrorObjectsCreated;
    }

    /**
     * True only for objects that implement IThrowableErrorObject, have type THROWABLE and an id of
     * 0 or more, and are accepted by the throwable request counter for that id. A refusal also
     * marks the object as over the stack-trace limit.
     */
    private boolean shouldStartProcessErrorStackTrace(IErrorObject errorObject)
    {
        if(errorObject instanceof IThrowableErrorObject && errorObject.getType() == ErrorType.THROWABLE){
            IThrowableErrorObject throwableErrorObject = (IThrowableErrorObject) errorObject;
            long errorId = throwableErrorObject.getId();
            if (errorId < 0) {
                return false;
            }
            
            // The counter is asked and incremented in one call, so each accepted throwable uses up
            // one slot of its error id's allowance.
            boolean canStart = RequestCounter.getThrowableRequestCounter().canStartThenIncrement(errorId);
            if (!canStart)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debugParams("Ignore ThrowableErrorObject stacktrace because limit reached - error id [{}], throwable request limit reached", new Object[] {errorId});
                }              

                throwableErrorObject.setStackTraceProcessLimitReached(true);
                return false;
            }else{
                
                return true;
            }
        }else{

            return false;
        }
    }

    /**
     * A serialization failure is logged and that stack trace gets no ADD; its unique key stays
     * mapped, so later runs do not try it again.
     */
    private void createStacktraceADDToRegister(List<ApplicationDiagnosticData> stackTraceADDSToRegister, StackTraceErrorObject stackTraceErrorObj)
    {
        try{
            ApplicationDiagnosticData stackTraceADDFromSTEO = createADDForStackTrace(stackTraceErrorObj);
            stackTraceADDSToRegister.add(stackTraceADDFromSTEO);
        }catch(IOException e){
            logger.error("Error processing stack traces - " + e);
        }
    }

    /**
     * Put the registered error ids into the local Error Object (when processing the error object has already gotten its Error object id (thru a previous call to register with the controller)).
     * 
     * @param errorObjectSentForRegistration
     */
    private void setIdOnRegisteredErrorObjects(Collection<IErrorObject> errorObjectSentForRegistration)
    {
        if (errorObjectSentForRegistration == null)
        {
            return;
        }

        for (IErrorObject errorObject : errorObjectSentForRegistration)
        {
            ErrorKey errorKey = errorObject.getErrorKey();
            String uniqueKey = registeredErrorRegistry.getRegisteredUniqueKeyByErrorKey(errorKey);
            if(uniqueKey==null){
                logger.warn("Didn't receive registered id for error [ " + errorKey + "]");                
                continue;
            }
            ADLong errorID = registeredErrorRegistry.getAddIdByUniqueKey(uniqueKey);
            errorObject.setId(errorID.get());
        }
    }

    /**
     * Writes the controller's ids in both directions. It links the error key to the unique key
     * only when the drain recorded that unique key. Example: a response of {"u1": 42} maps "u1" to
     * 42 and 42 to "u1", and the error key K stored for "u1" is mapped to "u1". That link is what
     * lets getErrorId return 42.
     */
    public void updateErrorKeyFromControllerToLocalMap(Map<String, Long> registeredAdds)
    {
        for (String uniqueKey : registeredAdds.keySet())
        {
            Long val = registeredAdds.get(uniqueKey);
            ADLong addId = new ADLong(val);
            registeredErrorRegistry.mapUniqueKeyToRegisteredADDId(uniqueKey, addId);  
            registeredErrorRegistry.mapRegisteredADDIdToUniqueKey(addId, uniqueKey);              
            
            ErrorKey errorKey = registeredErrorRegistry.getErrorKeyByUniqueKey(uniqueKey);
            if(errorKey!=null){
                registeredErrorRegistry.mapErrorKeyToUniqueKey(errorKey,uniqueKey);
                logger.info("Adding entry to errorKeyToUniqueKeyMap [" + addId + "], " + errorKey + ", "+ uniqueKey);
            }
        }
    }

    /**
     * Keys with no recorded error key are skipped, but the controller-limit flag is set anyway.
     * The log message appears only on the first transition.
     */
    public void updateControllerLimitErrors(List<String> hitLimitErrors)
    {
        for (String uniqueKey : hitLimitErrors)
        {
            ErrorKey errorKey = registeredErrorRegistry.getErrorKeyByUniqueKey(uniqueKey);
            if(errorKey !=null){
                registeredErrorRegistry.addErrorKeyToControllerLimit(errorKey);
            } 
        }
        if(!controllerErrorRegistrationLimitReached){
            controllerErrorRegistrationLimitReached = true;
            logger.info("Controller error limit has been reached.  Disabling error registration on agent.");
        }
        
    }

    /**
     * Marks error objects whose error keys hit the controller limit with {@link #ADD_REGISTRATION_LIMITED_ADD_ID}.
     * 
     * @param errorObjectsSentForRegistration
     */
    public void setIdOnControllerLimitErrorObjects(Collection<IErrorObject> errorObjectsSentForRegistration)
    {

        for (IErrorObject errorObject : errorObjectsSentForRegistration)
        {
            ErrorKey errorKey = errorObject.getErrorKey();
            if (registeredErrorRegistry.controllerLimitedErrorKeyList.contains(errorKey))
            {
                errorObject.setId(ADD_REGISTRATION_LIMITED_ADD_ID);
            }
        }

    }

    /**
     * Sums counts per positive error id and sends each sum once. Example: two objects with id 7
     * and counts 3 and 2 give reportError(7, 5). Each object also adds to exactly one category:
     * HTTP error, error page, internal error, or exception. Application error events also count as
     * infrastructure errors.
     */
    private void reportMetricsForRegisteredErrors(List<IErrorObject> registeredErrors)
    {
        Map<Long, IAgentAtomicInteger> errorMetricCounters = new HashMap<Long, IAgentAtomicInteger>();
        // The lazy monitoring service is resolved here on the scheduler thread, not at
        // construction.
        ApplicationMetricReporter reporter = tms.get().getTransactionMonitorInstance().getApplicationMetricReporter();
        ComponentMetricReporter componentMetricReporter =  tms.get().getTransactionMonitorInstance().getComponentMetricReporter();
        
        for (IErrorObject errorObject : registeredErrors)
        {
            long errorId = errorObject.getId();
            if (errorId>0)
            {
                int count = errorObject.getCount();
                incrementErrorMetricsCounters(errorMetricCounters, errorId, count);
                reportBTErrorMetricForRegisteredError(errorObject);
                
                if(errorObject.isApplicationErrorEvent()){
                    reporter.addToInfrastructureErrorOccurrence(count);
                    // Passes null as the component, so the occurrence is not tied to a specific
                    // component.
                    componentMetricReporter.addToComponentInfrastructureErrorsPerMinOccurrence(null, count);
                }
                
                if(errorObject instanceof HttpErrorCodeObject){
                    reporter.addToHttpErrorCount(count);
                }
                else if(errorObject instanceof ErrorPageObject){
                    reporter.addToErrorPageCount(count);
                }
                else if(errorObject instanceof AgentInternalError){                                            
                    internalErrorMetricHolder.incrementInternalErrorCount(count);
                                
                }
                else{
                    reporter.addToExceptionCount(count);
                }
            }
        }
        // Events are sent after all ids are set so each event carries the registered error id.
        reportApplicationEventsIfNeeded(registeredErrors);
        reportMetrics(errorMetricCounters);
    }

    /**
     * Attributes the error to its business transaction. Remote keys are looked up by bt id and
     * caller chain in the transaction registry, local keys by bt id. Nothing is reported when the
     * key or the transaction is missing. The key must be a RegisteredBTKeyWrapper or the cast
     * fails.
     */
    void reportBTErrorMetricForRegisteredError(IErrorObject errorObject)
    {
        TransactionMetricReporter tmReporter = tms.get().getTransactionMonitorInstance().getTransactionMetricReporter();
        RegisteredBTKeyWrapper registeredBTKey = (RegisteredBTKeyWrapper) errorObject.getRegisteredBTKey();

        if(registeredBTKey==null){
            return;
        }

        if(registeredBTKey.hasRemoteRegisteredBTInfo()){
            RegisteredBTInfo registeredBTInfo = registeredBTKey.getRegisteredBTInfo();
            IBusinessTransactionRegistry btRegistry = tms.get().getTransactionMonitorInstance().getTransactionRegistry();
            AgentBusinessTransaction abt = null;
            if(btRegistry!=null){
                abt = btRegistry.getRemoteRegistereredTransaction(registeredBTInfo.getBtId(), registeredBTInfo.getCallerChain());          
            }            
            if(abt!=null){
                tmReporter.reportError(abt, errorObject);
            }
        }else{
            long btID = registeredBTKey.getBtId();
            AgentBusinessTransaction abt = tms.get().getTransactionMonitorInstance().getBusinessTransaction(btID);
            if(abt!=null){
                tmReporter.reportError(abt, errorObject);
            }            
        }
    }

    /**
     * Only stack-trace objects that are neither registered nor controller-limited (id -1) are
     * queued; other types are ignored, and a full queue drops the object.
     */
    public void queueErrorObjectForStackTraceRegistration(IErrorObject errorObject)
    {
        if(errorObject instanceof StackTraceErrorObject)
        {
            StackTraceErrorObject steo = (StackTraceErrorObject)errorObject;
            if(getErrorId(steo)==-1){
                errorsToProcessQueue.offer(steo);
            }
          
        }
    }

    /**
     * Carries the error code next to the ADD so ControllerErrorRegister can map the code to the
     * returned id.
     */
    private ErrorADDToRegister createADDForError(IErrorObject errorObject)
    {
        return new ErrorADDToRegister(ADDs.createAppDiagnosticData(errorObject.getUniqueKeyString(),
                errorObject.getDisplayName(), 
                errorObject.getSummaryForADD(), 
                ApplicationDiagnosticDataType.ERROR), 
              errorObject.getErrorCode());
    }

    /**
     * Links the stack-trace ADD to the throwable's ERROR entity by id and attaches the serialized
     * DTO; serialization can throw IOException.
     */
    private ApplicationDiagnosticData createADDForStackTrace(StackTraceErrorObject steo) throws IOException
    {
        EntityDefinition entityDefinition = new EntityDefinition(EntityType.ERROR, steo.getThrowableErrorObject().getId());
        return ADDs.createAppDiagnosticData(steo.getUniqueKeyString(),
                                            steo.getDisplayName(),
                                            steo.getSummaryForADD(),
                                            ApplicationDiagnosticDataType.STACK_TRACE,
                                            new EntityDefinition[] {entityDefinition},
                                            objectSerializer.marshalObject(steo.createDTO()));
    }

    /**
     * Drains the whole queue into a local list and sorts each object into the per-run lists. An
     * ADD is queued only for unique keys not seen before. It stops at the registration limit, and
     * objects left after the stop are discarded, not requeued.
     */
    private void drainErrorQueueAndRegisterErrorObjectsLocally()
    {
        // Counted once before the loop; only toRegister grows. Example with limit 500 and 498
        // already registered: checks pass at 498, 499 and 500, so three new ADDs are queued, and
        // the check at 501 stops the loop.
        int alreadyRegistered = registeredErrorRegistry.uniqueKeyToRegisteredAddIdMap.size();
        int toRegister = 0;                                                                          
        
        // Sized from the current queue size; drainTo also takes objects offered after the size was
        // read.
        List<IErrorObject> errorObjectsToProcess = new ArrayList<IErrorObject>(CollectionHelper.queueSize(this.errorsToProcessQueue));
        this.errorsToProcessQueue.drainTo(errorObjectsToProcess);
        // Empties leftovers so this batch starts from empty lists.
        unregisteredErrorRegistry.clear(); 
        
        for (IErrorObject errorObject : errorObjectsToProcess)
        {           
            // Stop as soon as registered plus newly queued ADDs exceed the registration limit
            if ( !hasErrorRegistrationLimitHit(alreadyRegistered, toRegister) ) 
            {
                try
                {
                    ErrorKey errorKey = errorObject.getErrorKey();
                    ErrorType errorType = errorObject.getType();

                    //bifurcate on the basis of type
                    if (errorType == ErrorType.STACK_TRACE)
                    {
                        // Every object is added to a list before its key is checked, so
                        // already-known errors still get ids and metrics later in the run.
                        unregisteredErrorRegistry.addStacktraceErrorObject(errorObject);
                    }else{
                        unregisteredErrorRegistry.addNonStacktraceErrorObject(errorObject);
                    }
                    String uniqueKey = registeredErrorRegistry.getRegisteredUniqueKeyByErrorKey(errorKey);
                    if(uniqueKey == null){
                        uniqueKey = errorObject.getUniqueKeyString();
                    }else{
                        // The error key already maps to a unique key, so no ADD is needed; the
                        // object is still in the lists for id assignment.
                        continue;
                    }
                                                                                    
                    // putIfAbsent returns null only for the first object with this unique key, so
                    // duplicates in the batch or from earlier runs produce one ADD.
                    boolean notAlreadyExist = registeredErrorRegistry.mapUniqueKeyToErrorKeyIfNotExist(uniqueKey, errorKey)==null;
                    if (notAlreadyExist )
                    {
                        if (errorType == ErrorType.STACK_TRACE){
                            ApplicationDiagnosticData stacktraceADD = createADDForStackTrace((StackTraceErrorObject) errorObject);
                            unregisteredErrorRegistry.addStacktraceADD(stacktraceADD);
                        }else{
                            ErrorADDToRegister errorADDToRegister = createADDForError(errorObject);                                                      
                            unregisteredErrorRegistry.addErrorADD(errorADDToRegister);
                        }
                        
                        // Counts only new ADDs, so known errors in the batch do not move the loop
                        // toward the limit.
                        toRegister++;
                        logDebugErrorKey(errorKey, uniqueKey);
                    }
                }
                catch (IOException e)
                {
                    // Only stack-trace serialization throws here; that object gets no ADD and the
                    // loop goes on.
                    continue;
                }
            }
            else
            {
                // Sets the flag, warns once and may fire the limit event; the break discards the
                // rest of the drained objects.
                handleErrorRegistrationLimitReached();                
                break;
            }
        }
    }

    private void logDebugErrorKey(ErrorKey errorKey, String uniqueKey)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Error identified for registration :" + uniqueKey + ", " + errorKey);
        }
    }

    /**
     * The warning is logged only on the false-to-true transition; the event call has its own
     * interval check.
     */
    private void handleErrorRegistrationLimitReached()
    {
        if (!errorADDRegistrationLimitReached)
        {
            logger.warn("Error ADD registration limit of " + errorADDRegistrationLimit + " reached, future error instances will not be registered");
        }

        errorADDRegistrationLimitReached = true;

        fireRegLimitReachedEventIfNecessary();

    }

    /**
     * @param alreadyRegistered
     * @param toRegister
     */
    private boolean hasErrorRegistrationLimitHit(int alreadyRegistered, int toRegister)
    {
        return (alreadyRegistered + toRegister) > errorADDRegistrationLimit;
    }

    /**
     * Creates a zero counter on the first sight of an id, then adds the count; the map lives only
     * for one metrics call.
     */
    private void incrementErrorMetricsCounters(Map<Long, IAgentAtomicInteger> errorIdToOccurrenceMap, long errorID, int count)
    {
        IAgentAtomicInteger counter = errorIdToOccurrenceMap.get(errorID);
        if (counter == null)
        {
            counter = new AgentAtomicIntegerImpl(0);
            errorIdToOccurrenceMap.put(errorID, counter);
        }

        counter.getAndAdd(count);

    }

    /**
     * Sends one summed value per error id to the application metric reporter.
     */
    private void reportMetrics(Map<Long, IAgentAtomicInteger> metrics)
    {
        ApplicationMetricReporter reporter = tms.get().getTransactionMonitorInstance().getApplicationMetricReporter();

        for (Long errorId : metrics.keySet())
        {
            reporter.reportError(errorId, metrics.get(errorId).get());

            if (logger.isDebugEnabled())
                logger.debug("Reporting error metric " + errorId + " " + metrics.get(errorId));
        }

    }

    /**
     * Should be called only after the errors have been all registered with controller, to report event with appropriate error id.
     * 
     * @param appErrors : distinct list of errors to report
     */

    private void reportApplicationEventsIfNeeded(List<IErrorObject> appErrors)
    {
        // Early exit when the budget was already used up earlier in the current window.
        if (eventCounter.getTotalCount() >= MAX_TOTAL_ERROR_EVENTS_PER_MINUTE)
        {
            return;
        }

        for (IErrorObject errorObject : appErrors)
        {
            if (!errorObject.isApplicationErrorEvent())
            {
                continue;
            }
            // The total is incremented before the id and per-id checks, so a skipped object still
            // uses budget. Example: total 4, the next application event makes it 5 and is sent;
            // the one after makes it 6 and breaks.
            if (eventCounter.incrementAndGetTotalCount() > MAX_TOTAL_ERROR_EVENTS_PER_MINUTE)
            {
                break;
            }

            long id = errorObject.getId();
            // Unregistered (-1) or controller-limited (-3) errors are not sent as events.
            if (id < 0)
            {
                continue;
            }

            // With a per-id cap of 1, only the first event for an id in a window is sent.
            if (eventCounter.getCountByEventId(id).get() >= MAX_EVENTS_BY_TYPE_PER_MINUTE)
            {
                continue;
            }

            eventCounter.getCountByEventId(id).incrementAndGet();

            // Construct Agent Event
            AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.ERROR, com.fenvetra.ee.controller.api.constants.EventType.APPLICATION_ERROR, null,
                    "");
            StringBuilder sb = new StringBuilder("");
            populateEventData(eventData, sb, errorObject);
            eventData.setSummary(sb.toString());
            eventService.addApplicationEvent(eventData);
        }
    }

    /**
     * Appends the error's event summary to the builder and adds the error id plus one detail entry
     * under the error's detail key.
     */
    private void populateEventData(AgentEventData eventData, StringBuilder summaryBuilder, IErrorObject errorObject)
    {
        summaryBuilder.append(errorObject.getEventSummary());
        String detail = errorObject.getEventDetail().toString();
        eventData.addErrorID(errorObject.getId());
        eventData.addEventDetail(errorObject.getKeyForEventDetail(), detail);
    }

    /**
     * Package-level hook that starts a new event-rate window.
     */
    void resetCounters()
    {
        eventCounter.resetCounters();
    }

    /**
     * Returns -1 when no ADD id is mapped for the HTTP error code.
     */
    long getADDIdForErrorCode(int errorCode)
    {
        long lReturn = -1;
        ADLong lObject = registeredErrorRegistry.getRegisteredADDIdByErrorCode(errorCode);
        if (lObject != null)
        {
            lReturn = lObject.get();
        }
        return lReturn;
    }

    /**
     * Each call builds a new key with an empty per-URL counter map, stamped with the last run time
     * of the URL event generator.
     */
    HttpErrorCodeKey getHttpErrorCodeKey(int errorCode)
    {
        return new HttpErrorCodeKey(errorCode, new ADConcurrentHashMap<String, IAgentAtomicInteger>(), errorEventGenerator.getTimeOfLastErrorEventGeneratorRun());
    }

    /**
     * Offers the error object to the bounded queue; fails silently when the queue is full.
     */
    public boolean queue(IErrorObject errorObject)
    {
        return errorsToProcessQueue.offer(errorObject);
    }

    /**
     * Compares a size read at one moment to the upper bound, so the answer can be stale under
     * concurrent offers.
     */
    public boolean isErrorsToProcessQueueFull()
    {
        return CollectionHelper.queueSize(errorsToProcessQueue) >= errorsToProcessQueue.getBoundsEnforcer().getUpperLimit();
    }

    /**
     * Singleton counters shared across runs; per-id entries are never removed, only reset to zero.
     */
    @Singleton
    public static class EventCounter
    {
        private final IAgentAtomicInteger totalErrorEventsPerMinuteCount;
        private final ADConcurrentHashMap<Long, IAgentAtomicInteger> errorEventsByTypeCount;

        @Inject
        EventCounter()
        {
            this.totalErrorEventsPerMinuteCount = new AgentAtomicIntegerImpl(0);
            this.errorEventsByTypeCount = new ADConcurrentHashMap<Long, IAgentAtomicInteger>();
        }

        /**
         * Creates and stores a zero counter the first time an id is seen, so the caller can read
         * and increment the same instance.
         */
        IAgentAtomicInteger getCountByEventId(Long id)
        {
            IAgentAtomicInteger counter = errorEventsByTypeCount.get(id);
            if (counter == null)
            {
                counter = new AgentAtomicIntegerImpl(0);
                errorEventsByTypeCount.put(id, counter);
            }
    
            return counter;
        }

        int getTotalCount()
        {
            return totalErrorEventsPerMinuteCount.get();
        }

        int incrementAndGetTotalCount()
        {
            return totalErrorEventsPerMinuteCount.incrementAndGet();
        }

        /**
         * A per-id counter only grows after the total has grown, so a zero total means every
         * per-id counter is already zero and there is nothing to reset.
         */
        void resetCounters()
        {
            if (totalErrorEventsPerMinuteCount.get() == 0)
            {
                return;
            }
    
            if (logger.isDebugEnabled())
            {
                logger.debug("Total Events reported in current minute " + totalErrorEventsPerMinuteCount);
            }
            totalErrorEventsPerMinuteCount.set(0);
    
            // Set to 0
            Long errorId;
            ADIterator<Long> it = errorEventsByTypeCount.keySetIterator();
    
            while (it.hasNext())
            {
                errorId = it.next();
                errorEventsByTypeCount.get(errorId).set(0);
            }
        }
    }

    /**
     * Per-run scratch lists filled by the drain and emptied at the start of the drain and at the
     * end of run. The stack-trace lists are bounded at 500 and the non-stack-trace list at 5000.
     * The error ADD list is unbounded but kept small by the registration limit check.
     */
    @Singleton
    public static class UnregisteredErrorRegistry
    {
        private final List<ErrorADDToRegister> errorADDsToRegister = new ArrayList<ErrorADDToRegister>();
        private final List<ApplicationDiagnosticData> stackTraceADDsToRegister = new BoundedArrayList<ApplicationDiagnosticData>(
                DEFAULT_MAX_CAPACITY_OF_ERROR_QUEUE,
                "TransactionMonitoringService", 
                "ErrorProcessor-stackTraceADDsToRegister-limit");
        
        private final List<IErrorObject> stackTraceErrorObjectsInQueue = new BoundedArrayList<IErrorObject>(
                DEFAULT_MAX_CAPACITY_OF_ERROR_QUEUE,
                "TransactionMonitoringService", 
                "ErrorProcessor-stackTraceErrorObjectsInQueue-limit");
        
        private final List<IErrorObject> nonStackTraceErrorObjectsInQueue = new BoundedArrayList<IErrorObject>(
                DEFAULT_MAX_CAPACITY_OF_ERROR_QUEUE*10,
                "TransactionMonitoringService", 
                "ErrorProcessor-nonStackTraceErrorObjectsInQueue-limit");
        
        @Inject
        UnregisteredErrorRegistry(){}
        
        void addErrorADD(ErrorADDToRegister errorADDToRegister){
            errorADDsToRegister.add(errorADDToRegister);
        }

        void addStacktraceADD(ApplicationDiagnosticData stacktraceADD){
            stackTraceADDsToRegister.add(stacktraceADD);
        }
        
        void addStacktraceErrorObject(IErrorObject errorObject){
            stackTraceErrorObjectsInQueue.add(errorObject);
        }
        
        void addNonStacktraceErrorObject(IErrorObject errorObject){            
            nonStackTraceErrorObjectsInQueue.add(errorObject);
        }
        
        List<ErrorADDToRegister> getErrorADDsToRegister(){
            return this.errorADDsToRegister;
        }
        List<ApplicationDiagnosticData> getStackTraceADDsToRegister(){
            return this.stackTraceADDsToRegister;
        }
        List<IErrorObject> getStackTraceErrorObjectsInQueue(){
            return this.stackTraceErrorObjectsInQueue;
        }
        List<IErrorObject> getNonStackTraceErrorObjectsInQueue(){
            return this.nonStackTraceErrorObjectsInQueue;
        }
        
        void clear(){
            errorADDsToRegister.clear();
            stackTraceADDsToRegister.clear();
            stackTraceErrorObjectsInQueue.clear();
            nonStackTraceErrorObjectsInQueue.clear();
        }
        
    }    

    /**
     * Long-lived state built from controller responses: unique key to and from ADD id, error key
     * to and from unique key, error code to and from ADD id, and the controller-refused keys. The
     * unique-key and id maps are bounded at 500 entries each; the error-key and error-code maps
     * are not.
     */
    @Singleton
    static class RegisteredErrorRegistry{
        private final ADConcurrentHashMap<ErrorKey , String>   errorKeyToUniqueKeyMap;
        private final ADConcurrentHashMap<String, ErrorKey >   uniqueKeyToErrorKeyMap;
        
        private final ADConcurrentHashMap<String ,ADLong>      uniqueKeyToRegisteredAddIdMap;  
        
        /**
         * When addId's are purged, we can't check errorKey since we don't have it from the ADD.
         */ 
        private final ADConcurrentHashMap<ADLong,   String>     registeredAddIdToUniqueKeyMap;        
        
        /**
         * Filled only by ControllerErrorRegister for ADDs with a positive error code, and emptied
         * by purgeAddId and clear.
         */
        private final ADConcurrentHashMap<Integer , ADLong>     errorCodeToAddIdMap = new ADConcurrentHashMap<Integer,ADLong>();
        private final ADConcurrentHashMap<ADLong, Integer>      addIdToErrorCodeMap = new ADConcurrentHashMap<ADLong, Integer>();
        /**
         * Error keys the controller refused; getErrorId returns -3 for them until clear.
         */
        final ADConcurrentSet<ErrorKey> controllerLimitedErrorKeyList; 
        
        @Inject
        RegisteredErrorRegistry(){
            this.errorKeyToUniqueKeyMap                 = new ADConcurrentHashMap<ErrorKey, String>(32);
            this.uniqueKeyToErrorKeyMap                 = new BoundedConcurrentHashMap<String, ErrorKey >(
                                                            32, 
                                                            DEFAULT_MAX_CAPACITY_OF_ERROR_QUEUE,
                                                            "TransactionMonitoringService", 
                                                            "ErrorProcessor-uniqueKeyToErrorKeyMap-limit");
            this.uniqueKeyToRegisteredAddIdMap          = new BoundedConcurrentHashMap<String, ADLong>(
                                                            32, 
                                                            DEFAULT_MAX_CAPACITY_OF_ERROR_QUEUE,
                                                            "TransactionMonitoringService", 
                                                            "ErrorProcessor-uniqueKeyToRegisteredIdMap-limit");
            this.registeredAddIdToUniqueKeyMap          = new BoundedConcurrentHashMap<ADLong,String>(
                                                            32, 
                                                            DEFAULT_MAX_CAPACITY_OF_ERROR_QUEUE,
                                                            "TransactionMonitoringService", 
                                                            "ErrorProcessor-registeredAddIdToUniqueKeyMap-limit");
            this.controllerLimitedErrorKeyList          = new ADConcurrentSet<ErrorKey >();           
        }
        
        ADLong getRegisteredADDIdByErrorCode(int errorCode){
            return this.errorCodeToAddIdMap.get(Integer.valueOf(errorCode));
        }
        
        String getRegisteredUniqueKeyByErrorKey(ErrorKey errorKey){
            return this.errorKeyToUniqueKeyMap.get(errorKey);
        }
        
        String getUniqueKeyByAddId(ADLong addId){
            return this.registeredAddIdToUniqueKeyMap.get(addId);
        }
        
        ErrorKey getErrorKeyByUniqueKey(String uniqueKey){
            return this.uniqueKeyToErrorKeyMap.get(uniqueKey);
        }
        
        Integer getErrorCodeByAddId(ADLong addId){
            return this.addIdToErrorCodeMap.get(addId); 
        }
        
        ADLong getAddIdByUniqueKey(String uniqueKey){
            return this.uniqueKeyToRegisteredAddIdMap.get(uniqueKey);
        }
        
        boolean addErrorKeyToControllerLimit(ErrorKey errorKey){
            return this.controllerLimitedErrorKeyList.add(errorKey);
        }
        
        ADLong mapUniqueKeyToRegisteredADDId(String key, ADLong addId){            
            return this.uniqueKeyToRegisteredAddIdMap.put(key, addId);
        }
        
        String mapRegisteredADDIdToUniqueKey(ADLong addId, String uniqueKey){            
            return this.registeredAddIdToUniqueKeyMap.put(addId, uniqueKey);            
        }
        
        String mapErrorKeyToUniqueKey(ErrorKey key, String val){
            return this.errorKeyToUniqueKeyMap.put(key, val);
        }
        
        ErrorKey mapUniqueKeyToErrorKey(String key, ErrorKey val){
            return this.uniqueKeyToErrorKeyMap.put(key, val);
        }
        
        /**
         * Returns null only when the key was absent and is now mapped; callers use this as a
         * first-seen test.
         */
        ErrorKey mapUniqueKeyToErrorKeyIfNotExist(String key, ErrorKey val){
            return this.uniqueKeyToErrorKeyMap.putIfAbsent(key, val);
        }
        
        /**
         * Removes every mapping of the purged ADD id: its error code mappings, its unique key mappings
         * and the error key mappings of that unique key.
         */
        void purgeAddId(ADLong purgedAddId){   
            if(purgedAddId == null){
                return;
            }
            
            Integer removedErrorCode = null;
            ADLong removedAddId = null;
            
            logger.debugParams("Purging for Registered ADD Id: {}", new Object[] {purgedAddId.toString()});                   
            
            removedErrorCode    = this.addIdToErrorCodeMap.remove(purgedAddId); 
            // Removes the code-to-id mapping only when this id had an error code.
            removedAddId        = removedErrorCode !=null ? this.errorCodeToAddIdMap.remove(removedErrorCode) : null;
            
            logDebugPurgedAddIdAndErrorCode(purgedAddId, removedErrorCode, removedAddId);
                        

            
            String uniqueKey =  this.registeredAddIdToUniqueKeyMap.remove(purgedAddId);                 
            removedAddId =      uniqueKey!=null ? this.uniqueKeyToRegisteredAddIdMap.remove(uniqueKey) : null;
            
            // Removing the error key links makes getErrorId return -1 again, so the next drain
            // creates a new ADD for that error.
            ErrorKey errorKey = uniqueKey!=null ? this.uniqueKeyToErrorKeyMap.remove(uniqueKey) : null;
            String uniqueKeyForErrorKey = errorKey!=null ? this.errorKeyToUniqueKeyMap.remove(errorKey) : null;
            logDebugPurgedAddIdAndUniqueKey(purgedAddId, removedAddId, uniqueKey, errorKey, uniqueKeyForErrorKey);
        }

        private void logDebugPurgedAddIdAndUniqueKey(ADLong purgedAddId, ADLong removedAddId, String uniqueKey, ErrorKey errorKey, String uniqueKeyForErrorKey)
        {
            String uniquekeyStr = "unique key";
            String errorKeyStr = "ErrorKey";
            String addStr = "ADD";
            
            logDebugPurged(uniquekeyStr, uniqueKey, addStr, purgedAddId);       
            logDebugPurged(addStr, removedAddId, uniquekeyStr, uniqueKey);       
            logDebugPurged(errorKeyStr, errorKey, uniquekeyStr, uniqueKey);       
            logDebugPurged(uniquekeyStr, uniqueKeyForErrorKey, errorKeyStr, errorKey);
        }

        private void logDebugPurgedAddIdAndErrorCode(ADLong purgedAddId, Integer removedErrorCode, ADLong removedAddId)
        {
            logDebugPurged("error code", removedErrorCode, "ADD" , purgedAddId);
            logDebugPurged("ADD", removedAddId, "error code", removedErrorCode);
        }

        /**
         * Null keys or values are logged as the text null.
         */
        private void logDebugPurged(String keyDescription, Object key, String valueDescription, Object value)
        {
            String k = key!=null ? key.toString() : "null";
            String v = value!=null ? value.toString() : "null";
            logger.debugParams("Purged {}:{} for {}:{} from map.", new Object[] {keyDescription, k, valueDescription, v});           
        }
        
        /**
         * Leaves no mapping behind, so every error must be registered again after a hot disable.
         */
        void clear(){            
            uniqueKeyToRegisteredAddIdMap.clear();
            registeredAddIdToUniqueKeyMap.clear();
            errorKeyToUniqueKeyMap.clear();
            errorCodeToAddIdMap.clear();
            addIdToErrorCodeMap.clear();
            uniqueKeyToErrorKeyMap.clear();
            controllerLimitedErrorKeyList.clear();
        }
    }/* Registered error information which we get from the controller.*/

    @Singleton
    static class PurgedApplicationDiagnosticData {
        /**
         * Passed as the limit argument of each LRUCache holding purged ids.
         */
        private static final int LRU_LIMIT_FOR_PURGED_ADDS = 5000;
        
        /**
         * Wrapped with Collections.synchronizedMap, so single calls are synchronized; iteration
         * still needs the explicit lock taken in iteratePurgedAddIds.
         */
        private final Map<ADLong, Boolean> stacktraceAddIdsToPurge = Collections.synchronizedMap(createLRUCache());
        private final Map<ADLong, Boolean> errorAddIdsToPurge = Collections.synchronizedMap(createLRUCache());
        
        @Inject
        PurgedApplicationDiagnosticData(){ }
        
        private LRUCache<ADLong, Boolean> createLRUCache(){
            return new LRUCache<ADLong, Boolean>(1000, LRU_LIMIT_FOR_PURGED_ADDS, 0.75f);
        }
        
        /**
         * Null or empty input is ignored; repeated ids just overwrite the same entry.
         */
        void addPurgedStacktraceAddIds(Set<Long> stacktraceAddIds)
        {
            if (stacktraceAddIds == null || stacktraceAddIds.isEmpty())
            {
                return;
            }

            for(Long id : stacktraceAddIds){
                stacktraceAddIdsToPurge.put(new ADLong(id), true);
            }
        }

        void addPurgedErrorAddIds(Set<Long> errorAddIds)
        {
            if (errorAddIds == null || errorAddIds.isEmpty())
            {
                return;
            }
            
            for(Long id : errorAddIds){
                errorAddIdsToPurge.put(new ADLong(id), true);
            }            
        }
    
        /**
         * Copies keys under each map's own lock, as synchronizedMap requires for iteration, and
         * returns an iterator over the copy so no lock is held while purging.
         */
        ADIterator<ADLong> iteratePurgedAddIds(){
            List<ADLong> list = new ArrayList<ADLong>(stacktraceAddIdsToPurge.size() + errorAddIdsToPurge.size());
            synchronized(stacktraceAddIdsToPurge){
                for(ADLong addId : stacktraceAddIdsToPurge.keySet()){
                    list.add(addId);
                }    
            }            
            synchronized(errorAddIdsToPurge){
                for(ADLong addId : errorAddIdsToPurge.keySet()){
                    list.add(addId);
                }
            }
            return new ADIterator<ADLong>(list);
        }
        
    }

    /**
     * Created once per run to send the pending non-stack-trace ADDs; after register, its two
     * fields hold the controller's verified ids and refused keys, or null when nothing was sent.
     */
    private class ControllerErrorRegister{

        private final ADDRegistrationChannel addRegistrationChannel;        
        private final UnregisteredErrorRegistry unregisteredErrorRegistry;
        private final RegisteredErrorRegistry registeredErrors;
        private Map<String,Long> registeredErrorsFromController;
        private List<String> errorsReachedControllerLimit;
        
        ControllerErrorRegister(ADDRegistrationChannel addRegistrationChannel, UnregisteredErrorRegistry unregisteredErrorRegistry, RegisteredErrorRegistry registeredErrors){
            this.addRegistrationChannel = addRegistrationChannel;            
            this.unregisteredErrorRegistry = unregisteredErrorRegistry;
            this.registeredErrors = registeredErrors;            
        }
        
        Map<String,Long> getRegisteredErrorsFromController(){
            return registeredErrorsFromController;
        }
        
        List<String> getErrorsReachedControllerLimit(){
            return errorsReachedControllerLimit;
        }
        /**
         * Returns itself so the caller can read both results; with no pending ADDs, neither field
         * is set.
         */
        ControllerErrorRegister register(){
            List<ErrorADDToRegister> errorsADDsToRegister = unregisteredErrorRegistry.getErrorADDsToRegister();
            
            if (!errorsADDsToRegister.isEmpty()) {                
                ADDRegistrationResponse output = registerWithController(errorsADDsToRegister);
                this.registeredErrorsFromController = output.getVerifiedRegisteredADDs();
                this.errorsReachedControllerLimit = output.getControllerLimitedADDKeyList();
            }                        
            return this;
        }
        
        /**
         * Sends the ADDs in one call. If verified ids come back, it maps each positive error code
         * to its returned id in both directions. Example: an ADD with key "k" and code 500
         * answered with 42 maps 500 to 42 and 42 to 500. A null verified map returns the response
         * without any code mapping.
         */
        private ADDRegistrationResponse registerWithController(List<ErrorADDToRegister> toRegister)
        {
            List<ApplicationDiagnosticData> listOfADDs = new ArrayList<ApplicationDiagnosticData>(toRegister.size());

            for (ErrorADDToRegister nextADDToRegister : toRegister)
            {
                listOfADDs.add(nextADDToRegister.add);
            }

            ADDRegistrationResponse output = addRegistrationChannel.registerWithController(listOfADDs,logger);
            Map<String, Long> aDDKeyToErrorId = output.getVerifiedRegisteredADDs();

            if (aDDKeyToErrorId == null)
            {
                return output;
            }

            // Put the result into the mapping used to track errors by error code
            for (ErrorADDToRegister nextADDToRegister : toRegister)
            {
                // Zero or negative codes are not HTTP error codes to track, so they get no code
                // mapping.
                if (nextADDToRegister.errorCode > 0)
                {
                    String key = nextADDToRegister.add.getKey();
                    Long lADDId = aDDKeyToErrorId.get(key);
                    // A key missing from the verified map was not registered, so its code stays
                    // unmapped.
                    if (lADDId != null)
                    {
                        ADLong addId = new ADLong(lADDId.longValue());
                        
                        Integer errorCode = nextADDToRegister.errorCode;
                        registeredErrors.errorCodeToAddIdMap.put(errorCode, addId);
                        registeredErrors.addIdToErrorCodeMap.put(addId, errorCode);
                    }
                }
            }

            return output;
        }
    }

}
