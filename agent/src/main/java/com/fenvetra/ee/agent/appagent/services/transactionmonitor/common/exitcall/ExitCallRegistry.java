package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelContext;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution.AgentExitInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution.ResolvedExitInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTExitCallPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.federation.exitcall.FederatedUnresolvedBackendKey;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.CopyOnWriteMap;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.javaspecific.atomic.AgentVolatileLongImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.spi.IAgentVolatileLong;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "ExitCallRegistry")
public class ExitCallRegistry
{
    public static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BT.ExitCallRegistry");

    public static final String EMPTY_STRING = "";
    // Backend id returned for overflowing exit calls while the overflow backend is not yet registered
    public static final String UNREGISTERED_OVERFLOW = "AD Unregistered Overflow";

    public static final int UPPER_LIMIT = 100;
    public static final String EXIT_CALL_LIMIT_REACHED_KEY = "exitCallLimitReached";

    //Backend calls yet to be registered with the controller
    private final ADConcurrentHashMap<ExitCallInfo, String> unregisteredBackends;

    private volatile int inTransitUnregisteredBackendCalls = 0;
    
    //Backend calls already registered with the controller but not yet resolved to a exit component
    private final ADConcurrentHashMap<ExitCallInfo, AExitComponent> unresolvedExitCallVsExitComponent = new ADConcurrentHashMap<ExitCallInfo, AExitComponent>();

    // Exit components of exit calls that have doNotResolve set to true, i.e. went from resolved to unresolved
    private final ADConcurrentHashMap<ExitCallInfo, AExitComponent> exitCallVsComponentFromResolvedToUnresolved = new ADConcurrentHashMap<ExitCallInfo, AExitComponent>();

    //Backend Calls mapped to their Resolved Components
    private volatile CopyOnWriteMap<ExitCallInfo, AExitComponent> resolvedExitCallVsExitComponent = new CopyOnWriteMap<ExitCallInfo, AExitComponent>();

    // tracks resolve attempts per backend id and is used to decide if we can re-resolve the backendId
    private volatile CopyOnWriteMap<ADLong, ExitTracker> exitIdVsExitTracker = new CopyOnWriteMap<ADLong, ExitTracker>();

    private final ADConcurrentHashMap<ExitCallInfo, ADConcurrentHashMap<AgentBusinessTransaction, ADConcurrentSet<BTExitCallPerformanceCounter>>> unregisteredExitCallCounters;

    private final ADConcurrentHashMap<String, AExitComponent> resolvedComponentsCache = new ADConcurrentHashMap<String, AExitComponent>();
    private final ADConcurrentHashMap<String, AExitComponent> resolvedBackendCallsCache = new ADConcurrentHashMap<String, AExitComponent>();
    private final ADConcurrentHashMap<String, AExitComponent> resolvedComponentToUnresolvedCache = new ADConcurrentHashMap<String, AExitComponent>();

    // Discovered backend ids pending or registered as self resolutions with the controller
    private final ADConcurrentHashMap<Long, String> pendingSelfBackendResolutions;
    private final ADConcurrentHashMap<Long, String> registeredSelfBackendResolutions;

    private final ADConcurrentHashMap<FederatedUnresolvedBackendKey, String> pendingSelfFederatedBackendResolutions;
    private final ADConcurrentHashMap<FederatedUnresolvedBackendKey, String> registeredSelfFederatedBackendResolutions;


    private final IEventGenerationService eventGenerationService;

    private final ExitCallInfoMap overflowExitMap;
    private final BTOverflowCounter btOverflowCounter;

    // max number of discovered backends set by controller
    private int maxBackends;

    // node configuration manager
    private final IConfigManager configManager;

    public static final int DEFAULT_CONTROLLER_CONFIG_TIMESTAMP = -1;
    //Full Config Timestamp received from the controller
    private IAgentVolatileLong controllerConfigTimestamp = new AgentVolatileLongImpl(DEFAULT_CONTROLLER_CONFIG_TIMESTAMP);

    // group all the unmonitored backends
    private boolean groupUnmonitoredBackends = true;

    // disable / enable detection mechanism for service proxies
    private boolean serviceProxyEnabled = true;

    // do full config refresh or optimized metric caches refresh when service proxies get detected
    private boolean serviceProxyFullConfigRefresh = false;

    private static final long DEFAULT_RESOLUTION_DELAY_MS = 300000L;


    @Inject
    public ExitCallRegistry(EventHandler eventHandler, IConfigManager configManager,
                            BTOverflowCounter btOverflowCounter)
    {
        this.eventGenerationService = eventHandler.getEventService();
        this.configManager = configManager;

        //Bound the collections
        this.unregisteredBackends = new BoundedConcurrentHashMap<ExitCallInfo, String>(500, "TransactionMonitoringService", "ExitCallRegistry-unregisteredBackends-limit");
        this.unregisteredExitCallCounters = new BoundedConcurrentHashMap<ExitCallInfo, ADConcurrentHashMap<AgentBusinessTransaction, ADConcurrentSet<BTExitCallPerformanceCounter>>>(500, "TransactionMonitoringService", "ExitCallRegistry-unregisteredExitCallCounters-limit");
        this.pendingSelfBackendResolutions = new BoundedConcurrentHashMap<Long, String>(UPPER_LIMIT, "TransactionMonitoringService", "ExitCallRegistry-pendingSelfBackendResolutions-limit");
        this.registeredSelfBackendResolutions = new BoundedConcurrentHashMap<Long, String>(UPPER_LIMIT, "TransactionMonitoringService", "ExitCallRegistry-registeredSelfBackendResolutions-limit");
        this.pendingSelfFederatedBackendResolutions = new BoundedConcurrentHashMap<FederatedUnresolvedBackendKey, String>(UPPER_LIMIT, "TransactionMonitoringService", "ExitCallRegistry-pendingSelfFederatedBackendResolutions-limit");
        this.registeredSelfFederatedBackendResolutions = new BoundedConcurrentHashMap<FederatedUnresolvedBackendKey, String>(UPPER_LIMIT, "TransactionMonitoringService", "ExitCallRegistry-registeredSelfFederatedBackendResolutions-limit");
        this.overflowExitMap = new ExitCallInfoMap();
        this.btOverflowCounter = btOverflowCounter;

        // register the listener
        this.configManager.registerConfigPropertyChangeListener(this);
        // Starting value matching the property default of 300. The unregistered map itself is
        // built with a bound of 500 until setMaxBackend is called.
        maxBackends = 300;
    }

    /**
     * Register interest in the max backend property
     *
     * @param newLimit new limit on number of backends
     */

    @NodeProperty(key = "max-discovered-backends", description = "Maximum number of discovered backends",
            defaultValue = "300")
    public void setMaxBackend(int newLimit)
    {
        ((IBoundedCollection) this.unregisteredBackends).setNewUpperBound(newLimit);
        maxBackends = newLimit;
    }

    @NodeProperty(key = "group-unmonitoried-backends", description = "Group all the unmonitored backends",
            defaultValue = "true")
    public void setGroupUnmonitoredBackends(boolean value)
    {
        logger.info("setGroupUnmonitoredBackends: " + value);
        groupUnmonitoredBackends = value;
    }

    @NodeProperty(key = "service-proxy-enabled", description = "Enable/Disable service proxy detection mechanism",
            defaultValue = "true")
    public void setServiceProxyEnabled(boolean value)
    {
        logger.info("setServiceProxyEnabled: " + value);
        serviceProxyEnabled = value;
    }

    @NodeProperty(key = "service-proxy-full-config-refresh", description = "Enforce full config refresh and hot-enable of agent services",
            defaultValue = "false")
    public void setServiceProxyFullConfigRefresh(boolean value)
    {
        logger.info("setServiceProxyFullConfigRefresh: " + value);
        serviceProxyFullConfigRefresh = value;
    }

    /**
     * Returns list of backend calls seen by the agent that are not registered by the controller yet
     *
     * @param clearOnGet true if we should clear them from the monitor after the get
     * @return List of Exit Calls to be sent to the server
     */
    public List<UnresolvedBackendCallInfo> getBackendsToRegister(boolean clearOnGet)
    {
        // need defensive copy of unregisteredBackends map, since it might get updated simultaneously
        ArrayList<ExitCallInfo> exitCallInfos = new ArrayList<ExitCallInfo>(((AbstractMap<ExitCallInfo, String>) unregisteredBackends).keySet());

        List<UnresolvedBackendCallInfo> unresolvedBackends = new ArrayList<UnresolvedBackendCallInfo>();
        for (ExitCallInfo exitCallInfo : exitCallInfos)
        {
            UnresolvedBackendCallInfo backendInfo = new UnresolvedBackendCallInfo();

            NodeResolutionInfo resolutionInfo = new NodeResolutionInfo(exitCallInfo.getExitPointType(),
                exitCallInfo.getExitPointSubtype(), NameValuePair.convertMap(exitCallInfo.getIdentifyingProperties()));

            backendInfo.setResolutionInfo(resolutionInfo);
            backendInfo.setDisplayName(exitCallInfo.getDisplayName());

            backendInfo.setMetaInfo(NameValuePair.convertMap(exitCallInfo.getOptionalProperties()));

            if (logger.isDebugEnabled())
            {
                logger.debug(" The backend to be registered - display name" + backendInfo.getDisplayName() + " object: " + backendInfo.toString());
            }

            unresolvedBackends.add(backendInfo);

            if (clearOnGet)
            {
                // An entry added again by another thread after the copy was taken is not in this
                // list, so it stays in the map for the next drain.
                unregisteredBackends.remove(exitCallInfo);
            }
        }
        if (clearOnGet)
        {
            // Drained entries are counted as in transit until
            // onBackendRegistrationResponseReceived resets the count to zero, so
            // getDiscoveredBackendSize still counts them against maxBackends in the meantime.
            // Repeated drains without a response add up.
            inTransitUnregisteredBackendCalls += unresolvedBackends.size();
        }

        return unresolvedBackends;
    }

    /**
     * If the exit call is registered, but it's component id is not received,
     * put it back on unresolved exitcallinfo vs component id mapping
     */
    private void processRegisteredBackend(ADLong backendId, ExitCallInfo exitCallInfo)
    {
        // reset unreported metrics which use an ExitCallInfo which changed it's metric name
        processUnregisteredExitCallCounters(backendId, exitCallInfo);

        ExitComponent exitComponent = new ExitComponent(backendId);
        // Registrations marked do-not-resolve go only to the to-be-unresolved map, so
        // getBackendCallID does not return them.
        if (exitCallInfo.isDoNotResolve())
        {
            exitCallVsComponentFromResolvedToUnresolved.put(exitCallInfo, exitComponent);
        }
        else
        {
            unresolvedExitCallVsExitComponent.put(exitCallInfo, exitComponent);
        }
        // The call is removed from the unregistered map last, after its registered component is
        // stored, so a concurrent lookup can find it in one of the maps.
        unregisteredBackends.remove(exitCallInfo);
    }

    /**
     * If Backend Id returned from the Server, maintain the following maps:
     * BackendID vs ComponentId mapping
     * ExitCallInfo vs ComponentId mapping
     * Remove from unregistered Backends Map
     */
    private void processResolvedBackend(ADLong backendId, ADLong componentId, ExitCallInfo exitCallInfo, boolean componentIdIsAnAppId)
    {
        // reset unreported metrics which use an ExitCallInfo which changed it's metric name
        processUnregisteredExitCallCounters(backendId, exitCallInfo);

        ExitComponent exitComponent = new ExitComponent(componentId, backendId);
        if (exitCallInfo.isDoNotResolve())
        {
            exitCallVsComponentFromResolvedToUnresolved.put(exitCallInfo, exitComponent);
        }
        else
        {
            resolvedExitCallVsExitComponent.put(exitCallInfo, exitComponent);
        }
        // The tracker is added even for do-not-resolve calls, so getComponentId and the
        // re-resolution throttling still apply to them by backend id.
        exitIdVsExitTracker.put(backendId, new ExitTracker(componentId, componentIdIsAnAppId));
        unregisteredBackends.remove(exitCallInfo);
    }

    private void processUnregisteredExitCallCounters(ADLong backendId, ExitCallInfo exitCallInfo)
    {
        // reset/merge any unreported metrics which used a temporary metric path for
        // backend call unresolved at the time.
        // it may be too expensive to do real merging of metric values.
        // for example, decode the half-constructed metric name and compare with the
        // new resolved id and update the counter

        ADConcurrentHashMap<AgentBusinessTransaction, ADConcurrentSet<BTExitCallPerformanceCounter>> exitCallsForBT = this.unregisteredExitCallCounters.get(exitCallInfo);
        if (exitCallsForBT != null)
        {
            ADIterator<AgentBusinessTransaction> it = exitCallsForBT.keySetIterator();
            while(it.hasNext())
            {
                AgentBusinessTransaction agentBusinessTransaction = it.next();

                // Each counter of each business transaction is reset with the backend id as a
                // string. The entry in unregisteredExitCallCounters is left in place.
                ADIterator<BTExitCallPerformanceCounter> itCounter = exitCallsForBT.get(agentBusinessTransaction).itemsIterator();
                while(itCounter.hasNext())
                {
                    BTExitCallPerformanceCounter exitCounter = itCounter.next();

                    agentBusinessTransaction.getPerformanceDataHolder().resetExitCallCounter(exitCounter, exitCallInfo, String.valueOf(backendId), null,
                            exitCounter.getExitComponent());
                }

            }
        }
    }

    public void processAlreadyRegisteredBackends(Map<Long, NodeResolutionInfo> unresolvedBackendIdVsNodeResolutionInfo)
    {
        if(unresolvedBackendIdVsNodeResolutionInfo == null)
        {
            return;
        }
        for (Long l : unresolvedBackendIdVsNodeResolutionInfo.keySet())
        {
            long backendId = l;
            // A component id of 0 sends every entry down the registered-but-unresolved path of
            // registerBackend.
            long componentId = 0L;
            NodeResolutionInfo nodeResolutionInfo = unresolvedBackendIdVsNodeResolutionInfo.get(backendId);

            this.registerBackend(backendId, componentId, nodeResolutionInfo, false);
        }
    }

    public void registerBackends(Collection<UnresolvedBackendCallInfo> registeredBackends)
    {
        for (UnresolvedBackendCallInfo callInfo : registeredBackends)
        {
            long backendId = callInfo.getId();
            long componentId = callInfo.getApplicationComponentId();
            long appId = callInfo.getDestinationApplicationId();

            NodeResolutionInfo nodeResolutionInfo = callInfo.getResolutionInfo();
            // A positive destination application id marks a cross-application call. The
            // application id is then passed instead of the component id, and getComponentId later
            // returns it with prefix "A".
            boolean isCAC = appId > 0;

            this.registerBackend(backendId, isCAC ? appId : componentId, nodeResolutionInfo,
                    isCAC);

        }
    }
    
    /*
     * Translates a Backend registration event into a resolved or unresolved component
     */
    public void registerBackend(long bid, long componentId, NodeResolutionInfo nodeResolutionInfo, boolean componentIdIsAnAppId)
    {
        // A registration without resolution info cannot be turned into an exit call key, so it is
        // logged and skipped.
        if(nodeResolutionInfo == null)
        {
            logger.warn("NodeResolutionInfo is null. Backend registration for [backendId, nodeResolutionInfo]=[" + bid + "," + nodeResolutionInfo + "] will be skipped");
            return;
        }
        TransactionExitPointType exitType = nodeResolutionInfo.getExitPointType();

        String exitSubtype = nodeResolutionInfo.getExitPointSubtype();
        Map<String, String> identifyingProperties = NameValuePair.convertNameValuePairsToMap(nodeResolutionInfo.getProperties());
        ADLong backendId = new ADLong(bid);

        // The key is rebuilt from type, subtype and identifying properties only. It matches the
        // agent-side key only if ExitCallInfo equality relies on those fields, and the
        // do-not-resolve flag picks the target map.
        ExitCallInfo exitCallInfo = new ExitCallInfo(exitType, identifyingProperties);
        exitCallInfo.setExitPointSubtype(exitSubtype);

        exitCallInfo.setDoNotResolve(nodeResolutionInfo.isDoNotResolve());

        // A positive component id means the backend already arrives resolved, so it goes straight
        // into the resolved maps.
        if(componentId > 0L)
        {
            logger.warn("Failed assumption. Backend resolution is being reported through Full-config");
            processResolvedBackend(backendId, new ADLong(componentId), exitCallInfo, componentIdIsAnAppId);
        }
        else
        {
            //Backend call is yet to be resolved, and represent an unresolved component
            processRegisteredBackend(backendId, exitCallInfo);
        }

    }

    public void addToUnregisteredCounters(ExitCallInfo exitCallInfo, AgentBusinessTransaction agentBT, BTExitCallPerformanceCounter counter)
    {
        ADConcurrentHashMap<AgentBusinessTransaction, ADConcurrentSet<BTExitCallPerformanceCounter>> exitCallsForBT = this.unregisteredExitCallCounters.get(exitCallInfo);
        // A map for a new key is created under a lock with a second check, so threads adding
        // counters for the same key at the same time share one map.
        if(exitCallsForBT == null)
        {
            synchronized (this.unregisteredExitCallCounters)
            {
                exitCallsForBT = this.unregisteredExitCallCounters.get(exitCallInfo);
                if(exitCallsForBT == null)
                {
                    exitCallsForBT = new ADConcurrentHashMap<AgentBusinessTransaction, ADConcurrentSet<BTExitCallPerformanceCounter>>();
                    this.unregisteredExitCallCounters.put(exitCallInfo, exitCallsForBT);
                }
            }
        }
        ADConcurrentSet<BTExitCallPerformanceCounter> exitCalls = exitCallsForBT.get(agentBT);
        if(exitCalls == null)
        {
            exitCalls = new ADConcurrentSet<BTExitCallPerformanceCounter>();
            // putIfAbsent keeps the set another thread may have put first for the same BT.
            ADConcurrentSet<BTExitCallPerformanceCounter> existingExitCalls = exitCallsForBT.putIfAbsent(agentBT, exitCalls);
            if(existingExitCalls != null)
            {
                exitCalls = existingExitCalls;
            }
        }
        // The contains check keeps duplicate registrations of the same counter out of the set.
        if(!exitCalls.contains(counter))
        {
            // no duplicates
            exitCalls.add(counter);
        }
    }

    /**
     * Returns the ExitCall ID if it is already registered with the controller
     */
    public AExitComponent getBackendCallID(ExitCallInfo exitCallInfo)
    {
        AExitComponent exitComponent = unresolvedExitCallVsExitComponent.get(exitCallInfo);
        if (exitComponent != null)
        {
            return exitComponent;
        }

        return null;
    }

    /**
     * Returns the ExitComponent for ExitCallInfo that is marked as doNotResolve.
     * Please note that using this method will keep the caller still unresolved.
     */
    public AExitComponent getExitComponentToBeUnresolved(ExitCallInfo exitCallInfo)
    {
        return exitCallVsComponentFromResolvedToUnresolved.get(exitCallInfo);
    }

    public long getControllerConfigTimestamp()
    {
        return controllerConfigTimestamp.get();
    }

    public void setControllerConfigTimestamp(long controllerConfigTimestamp)
    {
        this.controllerConfigTimestamp.set(controllerConfigTimestamp);
    }


    /**
     * Returns the ExitComponent for this given ExitCallInfo, from the Back-End Registry
     */
    public AExitComponent getExitComponent(ExitCallInfo exitCallInfo)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("Looking for exit call in components " + exitCallInfo);
        }
        AExitComponent exitComponent = resolvedExitCallVsExitComponent.get(exitCallInfo);
        if (logger.isTraceEnabled())
        {
            logger.trace("Component returned: " + exitComponent + "- backend call map -" + resolvedExitCallVsExitComponent);
        }
        if (exitComponent != null)
        {
            // A resolved component with an empty component id is treated as not resolved, and null
            // is returned.
            if (StringOperations.isNotEmpty(exitComponent.getComponentId()))
            {
                return exitComponent;
            }
        }
        return null;
    }

    /**
     * Returns a List of all BackendIDs which are registered
     */
    public long[] getKnownBackendIds()
    {
        Set<Long> backendIdSet = new HashSet<Long>();
        for (AExitComponent resolvedExitComponent : resolvedExitCallVsExitComponent.values())
        {
            backendIdSet.add(resolvedExitComponent.getBackendId().get());
        }
        Collection<AExitComponent> unresolvedIds = unresolvedExitCallVsExitComponent.getAllValues();
        for (AExitComponent unresolvedExitComponent : unresolvedIds)
        {
            backendIdSet.add(unresolvedExitComponent.getBackendId().get());
        }

        // add the discovered backend ids also into known backends.
        // add the pending self resolution backend ids
        backendIdSet.addAll(pendingSelfBackendResolutions.getAllKeys());
        // add the registered self resolution backend ids
        backendIdSet.addAll(registeredSelfBackendResolutions.getAllKeys());

        return (ArrayUtils.setToPrimitiveArray(backendIdSet));
    }

    /**
     * Returns number of discovered backends -
     * - Registered with the controller (unresolved)
     * - unregistered with the controller
     * - in transit to controller
     *
     * @return number of discovered backends
     */
    public int getDiscoveredBackendSize()
    {
        // The sum is approximate: the map sizes are fast estimates and the in-transit count is a
        // volatile int updated without atomicity. Resolved and to-be-unresolved backends are not
        // counted.
        return unresolvedExitCallVsExitComponent.fastApproximateSize()
                + unregisteredBackends.fastApproximateSize()
                + inTransitUnregisteredBackendCalls;
    }

    /**
     * Is limit of maximum discovered backends reached?
     *
     * @return true if true False otherwise
     */
    public boolean isMaxDiscoveredBackendsLimitReached()
    {
        // The limit counts as reached at equality. With maxBackends 300, the 300th discovered
        // backend already makes further calls overflow.
        return getDiscoveredBackendSize() >= maxBackends;
    }

    /**
     * Returns true if controller does not support mapping between large raw host urls and backend call ids
     *
     * @param exitCallInfo the exit call info
     * @return true if the backend call info overflows the allowable controller string property length
     */
    public boolean canExitCallInfoOverflow(ExitCallInfo exitCallInfo)
    {
        Map<String, String> identifyingProperties = exitCallInfo.getIdentifyingProperties();
        int defaultSeparatorLength = 1;
        int lengthIdentifyingPropString = 0;

        // Null or empty identifying properties give length 0, so they can never overflow.
        if (identifyingProperties != null && identifyingProperties.size() > 0)
        {
            for (String key : identifyingProperties.keySet())
            {
                String value = identifyingProperties.get(key);
                // a stricter check
                lengthIdentifyingPropString = lengthIdentifyingPropString + key.length() + value.length() + defaultSeparatorLength + defaultSeparatorLength; // one : and one ,
            }
        }
        // a stricter check adding all lengths, etc
        if (lengthIdentifyingPropString > 760)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Backend Overflow - Identifying properties length too long - Length: " + lengthIdentifyingPropString);
            }
            return true;
        }
        return false;
    }

    /**
     * Reports a backend if ExitCallInfo if number of discovered backends has not reached max limit AND
     * backend ExitCallInfo length is within limits
     *
     * @param exitCallInfo the exit call info representation
     * @param backendInfo  backendInfo for the backend call
     */
    public final void checkOverflowAndReportDiscoveredBackend(ExitCallInfo exitCallInfo, String backendInfo)
    {
        // check max discovered backends limit
        boolean maxDiscoveredBackendsLimitReached = isMaxDiscoveredBackendsLimitReached();

        boolean exitCallInfoOverflowing = false;
        //Only if the max discovered backends limit has not reached,
        //check whether the backend exitcallinfo has tokens greater than supported limit
        if (!maxDiscoveredBackendsLimitReached)
        {
            exitCallInfoOverflowing = canExitCallInfoOverflow(exitCallInfo);
        }

        if (!maxDiscoveredBackendsLimitReached && !exitCallInfoOverflowing)
        {
            reportDiscoveredBackend(exitCallInfo);
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                if (maxDiscoveredBackendsLimitReached)
                {
                    logger.debug("Not discovering backend call [" + exitCallInfo + "] because maximum limit of discovered backends [" + maxBackends + "] reached.");
                }
                else
                {
                    logger.debug("Not discovering backend call [" + exitCallInfo + "] Perhaps, Identifying properties are too long.");
                }
            }

            btOverflowCounter.reportBackendOverflow(backendInfo, exitCallInfo);

            // mark the exit call as overflowing
            String backendId = getOverflowExit(exitCallInfo.getExitPointType(), exitCallInfo.getExitPointSubtype());
            exitCallInfo.setOverflowBackend(backendId);
        }
    }

    /**
     * Add ExitCallInfo to unregisteredBackends - the exit calls discovered (not registered with the controller) which are sent to the Controller
     */
    public void reportDiscoveredBackend(ExitCallInfo exitCallInfo)
    {
        Map<String, String> map = exitCallInfo.getIdentifyingProperties();
        // Only exit calls with identifying properties get their display name trimmed. Empty ones
        // are still added, just logged.
        if (map != null && map.isEmpty() == false)
        {
            sanitizeExitCallInfo(exitCallInfo);
        }
        else
        {
            logger.debug("Reported exit call with empty identifying properties " + exitCallInfo);
        }

        // Adding only when absent keeps the first entry. The bounded map may refuse new keys once
        // its limit is hit.
        if (!unregisteredBackends.containsKey(exitCallInfo))
        {
            unregisteredBackends.put(exitCallInfo, EMPTY_STRING);
        }
    }

    public void sanitizeExitCallInfo(ExitCallInfo exitCallInfo)
    {
        String displayName = exitCallInfo.getDisplayName();
        // Display names longer than 100 characters are cut to their first 100 characters.
        if (StringOperations.isNotEmpty(displayName) && displayName.length() > 100)
        {
            exitCallInfo.setDisplayName(displayName.substring(0, 100));
        }
    }

    /**
     * Returns backend ids that are pending to be registered in the controller because the appropriate
     * AgentBusinessTransactionName has not yet been resolved by the controller.
     *
     * @return All keys of the pendingSelfBackendResolutions map
     */
    public Collection<Long> getPendingSelfBackendResolutions()
    {
        return pendingSelfBackendResolutions.getAllKeys();
    }

    /**
     * Returns federated backend ids that are pending to be registered in the controller because the appropriate
     * AgentBusinessTransactionName has not yet been resolved by the controller.
     *
     * @return All keys of the pendingSelfFederatedBackendResolutions map
     */
    public Collection<FederatedUnresolvedBackendKey> getPendingSelfFederatedBackendResolutions()
    {
        return pendingSelfFederatedBackendResolutions.getAllKeys();
    }

    /**
     * Return the discovered backend ids that have been registered with self target resolutions
     *
     * @return All keys of the registeredSelfBackendResolutions map
     */
    public Collection<Long> getRegisteredSelfBackendResolutions()
    {
        return registeredSelfBackendResolutions.getAllKeys();
    }

    /**
     * Report a discovered backend call id to be sent to the controller and registered under itself,
     * even if it is already registered as a self resolution
     *
     * @param discoveredBackendID to backend id to pend self resolution
     */
    public void reportSelfAsBackendTargetForced(Long discoveredBackendID)
    {
        if(!pendingSelfBackendResolutions.containsKey(discoveredBackendID))
        {
            pendingSelfBackendResolutions.put(discoveredBackendID, EMPTY_STRING);
        }
    }


    /**
     * Report a discovered backend call id across forked tier to be sent to the controller and registered under itself
     *
     * @param discoveredBackendID to backend id to pend self resolution
     * @param upstreamAcctGuid    the upstream account guid
     * @param upstreamAppId       the upstream application id
     */
    public void reportSelfAsFederatedBackendTargetForced(Long discoveredBackendID, String upstreamAcctGuid, String upstreamAppId)
    {
        FederatedUnresolvedBackendKey unresolvedBackendKey = new FederatedUnresolvedBackendKey(discoveredBackendID, upstreamAcctGuid, upstreamAppId);
        if(!pendingSelfFederatedBackendResolutions.containsKey(unresolvedBackendKey))
        {
            pendingSelfFederatedBackendResolutions.put(unresolvedBackendKey, EMPTY_STRING);
        }
    }

    /**
     * Report a discovered backend call id to be sent to the controller and registered under itself
     *
     * Self targeting occurs when
     * 1. The multi-threaded agent sees a resolution currently reported by the node but realizes that that BT is not yet resolved
     * 2. The Background thread resolution attempt did not find the BT name in the BT map
     *
     * @param discoveredBackendID to backend id to pend self resolution
     */
    public void reportSelfAsBackendTarget(Long discoveredBackendID)
    {
        // A backend already registered as a self resolution is not queued again here. The forced
        // variant skips this check.
        if (registeredSelfBackendResolutions.containsKey(discoveredBackendID))
        {
            return;
        }
        if (!pendingSelfBackendResolutions.containsKey(discoveredBackendID))
        {
            pendingSelfBackendResolutions.put(discoveredBackendID, EMPTY_STRING);
        }
    }

    /**
     * Is the backend id already scheduled for self backend resolution ??
     *
     * @param discoveredBackendID
     * @return
     */
    public boolean isAlreadyPendingSelfBackendResolution(ADLong discoveredBackendID)
    {
        boolean pendingBackendResolution = pendingSelfBackendResolutions.containsKey(discoveredBackendID.get());
        if (pendingBackendResolution && logger.isDebugEnabled())
        {
            logger.debug("Backend id: " + discoveredBackendID + " is already pending self resolution");
        }
        return pendingBackendResolution;
    }

    /**
     * Is the federated backend id already scheduled for self backend resolution ??
     *
     * @param discoveredBackendID the discovered backend
     * @return true if the backend is already pending self resolution
     * @param upstreamAcctGuid    the upstream account guid
     * @param upstreamAppId       the upstream application id
     */
    public boolean isAlreadyPendingSelfFederatedBackendResolution(ADLong discoveredBackendID, String upstreamAcctGuid, String upstreamAppId)
    {
        FederatedUnresolvedBackendKey unresolvedBackendKey =    new FederatedUnresolvedBackendKey(discoveredBackendID.get(), upstreamAcctGuid, upstreamAppId);
        boolean pendingBackendResolution = pendingSelfFederatedBackendResolutions.containsKey(unresolvedBackendKey);
        if (pendingBackendResolution && logger.isDebugEnabled())
        {
            logger.debug("Backend id: " + discoveredBackendID + " is already pending self resolution");
        }
        return pendingBackendResolution;
    }


    /**
     * Remove the backend id from pending self backend resolution to ones that have been
     * successfully registered with self backend resolution
     *
     * @param discoveredBackendID discovered backend.
     */
    public void registerSelfBackendResolution(Long discoveredBackendID)
    {
        // The id moves from pending to registered. The registered map is bounded at UPPER_LIMIT
        // (100) entries.
        pendingSelfBackendResolutions.remove(discoveredBackendID);
        registeredSelfBackendResolutions.put(discoveredBackendID, EMPTY_STRING);
    }


    /**
     * Remove the backend id from pending federated self backend resolution to ones that have been
     * successfully registered with federated self backend resolution
     *
     * @param discoveredBackendID discovered backend.
     * @param upstreamAcctGuid    the upstream account guid
     * @param upstreamAppId       the upstream application id
     */
    public void registerFederatedSelfBackendResolution(Long discoveredBackendID, String upstreamAcctGuid, String upstreamAppId)
    {
        FederatedUnresolvedBackendKey unresolvedBackendKey =    new FederatedUnresolvedBackendKey(discoveredBackendID, upstreamAcctGuid, upstreamAppId);

        pendingSelfFederatedBackendResolutions.remove(unresolvedBackendKey);
        registeredSelfFederatedBackendResolutions.put(unresolvedBackendKey, EMPTY_STRING);
    }


    /**
     * Returns component id in string format based on exit call id
     *
     * @param exitId
     */
    public String getComponentId(ADLong exitId)
    {
        ExitTracker exitTracker = exitIdVsExitTracker.get(exitId);
        if (exitTracker != null)
        {
            if (exitTracker.isFederatedBackEnd())
            {
                // A federated exit gives "Ex<accountId>:<componentId>", an app id gives "A<id>",
                // otherwise the plain id. The federated check runs first and wins when both apply.
                return "Ex" + exitTracker.getFederatedAccountId() + ":" + exitTracker.getComponentId().toString();
            }
            if (exitTracker.isComponentIdIsAnAppId())
            {
                return "A" + exitTracker.getComponentId().toString();
            }
            return exitTracker.getComponentId().toString();
        }
        return null;
    }


    /*
     * Default resolution delay is 5 minutes.
     * Used to avoid flapping back-ends
     */
    private long resolutionDelay = DEFAULT_RESOLUTION_DELAY_MS;

    /**
     * Returns true if it is okay to resolve back-end with given backendId.
     * Conditions for returning true:
     *  - No resolve attempt has been recorded for this backend
     *  - It has been more than the resolution delay since the last resolve attempt on this backend
     *
     * @param exitId
     * @return true/false
     */
    public boolean isOkayToResolveBackend(ADLong exitId)
    {
        ExitTracker tracker = exitIdVsExitTracker.get(exitId);
        // A tracker with timestamp 0 or less has never had a resolve attempt marked, so resolution
        // is allowed at once.
        if (tracker != null && tracker.getTimestamp() > 0L)
        {
            long currentTime = ClockUtils.getCurrentTime();
            // True only once the delay has fully passed since the last attempt. With a 300000 ms
            // delay, an attempt at time 1000000 allows re-resolution only after 1300000. Despite
            // the name, true means outside the blocked window.
            boolean isWithinResolutionInterval = tracker.getTimestamp() + resolutionDelay < currentTime;

            if (logger.isDebugEnabled())
            {
                logger.debug("isWithinResolutionInterval: " + isWithinResolutionInterval);
            }

            // Notify only once per tracker
            if (!isWithinResolutionInterval && !tracker.isAlreadyNotifiedOfReResolution())
            {
                this.notifyReResolutionAttempted(currentTime, exitId, tracker);
                tracker.setAlreadyNotifiedOfReResolution(true);
            }

            return isWithinResolutionInterval;
        }
        return true;
    }

    private void notifyReResolutionAttempted(long currentTime, ADLong exitId, ExitTracker tracker)
    {
        String message = "Backend re-resolution attempted for exit " + exitId + " previously associated with component " + tracker.getComponentId();
        logger.warn(message);

        Map<String, String> details = new HashMap<String, String>();
        details.put("Exit Id", exitId.toString());
        details.put("Associated Component Id", tracker.getComponentId().toString());

        AgentEventData event = new AgentEventData(currentTime, NotificationSeverity.WARN, EventType.AGENT_EVENT, details, message);
        event.setSubType("Backend Re-Resolution Attempted");

        this.eventGenerationService.addApplicationEvent(event);
    }

    /**
     * Sets the timestamp of the last resolve attempt of a particular backend for a given ID
     * Ensures a delay before reResolving a particular backend
     *
     * @param exitId
     */
    public void markExitResolveAttempt(ADLong exitId)
    {
        ExitTracker tracker = exitIdVsExitTracker.get(exitId);
        if (tracker != null)
            tracker.setTimestamp(ClockUtils.getCurrentTime());
    }

    public ExitTracker getExitTracker(ADLong backendId)
    {
        return exitIdVsExitTracker.get(backendId);
    }

    /**
     * Returns true if there are backends that are yet to be registered with the Controller
     *
     * @return
     */
    public boolean hasBackendsToRegister()
    {
        return !unregisteredBackends.isADCHMEmpty();
    }

    public void cacheComponentResolutionMapping(String rawHostInfo, AExitComponent exitComponent)
    {
        resolvedComponentsCache.put(rawHostInfo, exitComponent);
    }

    public AExitComponent getCachedResolvedComponent(String rawHostInfo)
    {
        return resolvedComponentsCache.get(rawHostInfo);
    }

    public void cacheBackendCallResolutionMapping(String rawHostInfo, AExitComponent backendCallID)
    {
        resolvedBackendCallsCache.put(rawHostInfo, backendCallID);
    }

    public AExitComponent getCachedResolvedBackendCall(String rawHostInfo)
    {
        return resolvedBackendCallsCache.get(rawHostInfo);
    }

    public void cacheResolvedComponentToBeUnresolvedMapping(String rawHostInfo, AExitComponent exitComponent)
    {
        resolvedComponentToUnresolvedCache.put(rawHostInfo, exitComponent);
    }

    public AExitComponent getCachedResolvedComponentToBeUnresolved(String rawHostInfo)
    {
        return this.resolvedComponentToUnresolvedCache.get(rawHostInfo);
    }

    /*
    * Reset calls related to context of full agent re-enable.
    */
    public void hotDisable()
    {
        // The timestamp goes back to -1 so the next controller configuration is not compared
        // against the old one. Resolved maps and trackers are kept; only unresolved state and
        // caches are cleared.
        this.controllerConfigTimestamp.set(DEFAULT_CONTROLLER_CONFIG_TIMESTAMP);
        this.unresolvedExitCallVsExitComponent.clear();
        this.exitCallVsComponentFromResolvedToUnresolved.clear();
        this.clearLocalCaches();
    }

    //Clear the local caches
    public void clearLocalCaches()
    {
        this.resolvedComponentsCache.clear();
        this.resolvedBackendCallsCache.clear();
        this.resolvedComponentToUnresolvedCache.clear();
    }

    public Map<ExitCallInfo, AExitComponent> getResolvedComponentMap()
    {
        return CollectionHelper.unmodifiableMap(this.resolvedExitCallVsExitComponent);
    }

    public Map<ExitCallInfo, AExitComponent> getUnresolvedBackendMap()
    {
        return CollectionHelper.unmodifiableMap(this.unresolvedExitCallVsExitComponent);
    }

    public Map<ExitCallInfo, AExitComponent> getunresolvedExitCallVsExitComponent()
    {
        // The live map is returned, unlike getUnresolvedBackendMap, so callers can change the
        // registry through it.
        return unresolvedExitCallVsExitComponent;
    }

    public CopyOnWriteMap<ADLong, ExitTracker> getExitIdVsExitTracker()
    {
        return exitIdVsExitTracker;
    }

    public ADConcurrentHashMap<ExitCallInfo, AExitComponent> getExitCallVsComponentFromResolvedToUnresolved()
    {
        return exitCallVsComponentFromResolvedToUnresolved;
    }

    public Collection<ExitCallInfo> getUnregisteredBackendMap()
    {
        return this.unregisteredBackends.getAllKeys();
    }

    public CopyOnWriteMap<ExitCallInfo, AExitComponent> getResolvedExitCallVsExitComponent()
    {
        return resolvedExitCallVsExitComponent;
    }

    public void onBackendRegistrationResponseReceived()
    {
        inTransitUnregisteredBackendCalls = 0;
    }


    protected void processDeletedBackends(Set<Long> deletedBackendIdSet)
    {
        boolean backendsDeleted = false;

        ADIterator<ExitCallInfo> it = this.unresolvedExitCallVsExitComponent.keySetIterator();
        while(it.hasNext())
        {
            ExitCallInfo exitCallInfo = it.next();
            // The call comes before the or so it runs for every entry; swapping the operands would
            // stop deletions after the first match.
            backendsDeleted = deleteBackendsFromMap(exitCallInfo, this.unresolvedExitCallVsExitComponent, deletedBackendIdSet, "Unresolved backend deleted: ") || backendsDeleted;
        }


        Iterator<ExitCallInfo> it1 = this.resolvedExitCallVsExitComponent.keySet().iterator();
        while(it1.hasNext())
        {
            ExitCallInfo exitCallInfo = it1.next();
            backendsDeleted = deleteBackendsFromMap(exitCallInfo, this.resolvedExitCallVsExitComponent, deletedBackendIdSet, "Resolved backend deleted: ") || backendsDeleted;
        }

        ADIterator<ExitCallInfo> it2 = this.exitCallVsComponentFromResolvedToUnresolved.keySetIterator();
        while(it2.hasNext())
        {
            ExitCallInfo exitCallInfo = it2.next();
            backendsDeleted = deleteBackendsFromMap(exitCallInfo, this.exitCallVsComponentFromResolvedToUnresolved, deletedBackendIdSet, "Resolved component that needs to be Unresolved because it was identified as LoadBalancer or URI misconfiguration deleted: ") || backendsDeleted;
        }

        if(backendsDeleted)
        {
            // Caches are cleared only when something was removed, since they may still reference a
            // deleted backend.
            this.clearLocalCaches();
        }
    }

    /**
     * Returns true if backend is deleted
      */
    private boolean deleteBackendsFromMap(ExitCallInfo exitCallInfo, Map<ExitCallInfo, AExitComponent> backendsMap, Set<Long> deletedBackendIdSet, String logMessage)
    {
        boolean backendDeleted = false;
        AExitComponent exitComponent  = backendsMap.get(exitCallInfo);
        if(exitComponent == null)
        {
            // The entry may have been removed by another thread since the key was read by the
            // iterator; that counts as not deleted.
            return backendDeleted;
        }

        Long backendId = exitComponent.getBackendId().get();
        if(deletedBackendIdSet.contains(backendId))
        {
            backendsMap.remove(exitCallInfo);
            logger.info(logMessage + "ExitCallInfo is =" + exitCallInfo + " with backend Id = " + backendId);
            backendDeleted = true;
        }

        return backendDeleted;
    }

    public String getOverflowExit(TransactionExitPointType exitType, String exitSubtype)
    {
        // With grouping on, all overflow calls of one exit type and subtype share a single "All
        // other traffic for ..." backend, which is itself registered through the normal discovery
        // path.
        if (groupUnmonitoredBackends)
        {
            String exitName = ExitTypeConfiguration.getExitTypeName(exitType, exitSubtype);
            String rawKey = "All other traffic for " + exitName;

            String backendIdString = null;
            // The raw-key cache is filled only once the shared backend has a registered id. Until
            // then every call goes through the overflow map and the registration lookup.
            AExitComponent cachedBackendCall = getCachedResolvedBackendCall(rawKey);
            if (cachedBackendCall == null)
            {
                ExitCallInfo exitCallInfo = overflowExitMap.get(exitType, exitSubtype);
                if (exitCallInfo == null)
                {
                    Map<String, String> identifyingProperties = new HashMap<String, String>();
                    identifyingProperties.put(rawKey, "Reason: Backend limit reached");
                    exitCallInfo = new ExitCallInfo(exitType, identifyingProperties);
                    exitCallInfo.setExitPointSubtype(exitSubtype);
                    exitCallInfo.setDisplayName(rawKey);
                    // The synthetic exit call is created once per type and subtype and reused, so
                    // reportDiscoveredBackend sees an equal key and does not add a duplicate.
                    overflowExitMap.set(exitType, exitSubtype, exitCallInfo);
                }

                AExitComponent exitComponent = getBackendCallID(exitCallInfo);
                if (exitComponent == null)
                {
                    // The shared overflow backend is added to the unregistered map directly,
                    // without the count limit check, so it can still be registered when the limit
                    // is full. The caller gets UNREGISTERED_OVERFLOW until registration completes.
                    reportDiscoveredBackend(exitCallInfo);
                }
                else
                {
                    cacheBackendCallResolutionMapping(rawKey, exitComponent);
                    backendIdString = exitComponent.getBackendIdString();
                }
            }
            else
            {
                backendIdString = cachedBackendCall.getBackendIdString();
            }

            return (backendIdString == null ? UNREGISTERED_OVERFLOW : backendIdString);
        }
        else
        {
            // With grouping off, no backend is reported; a capped internal event warns about the
            // limit at most once per timeout period of its key.
            if(eventGenerationService.getInternalEventGenerator().lastEventTimedOut(EXIT_CALL_LIMIT_REACHED_KEY))
            {
                String message = "Maximum limit for discovered backends [" + maxBackends + "] reached. No more backends will be discovered";
                eventGenerationService.getInternalEventGenerator().throwCappedInternalEvent(EXIT_CALL_LIMIT_REACHED_KEY, message, null);

                logger.warn(message);
            }
        }
        return UNREGISTERED_OVERFLOW;
    }

    private void processUnresolutionOfResolvedComponent(ResolvedExitInfo resolvedExitInfo)
    {
        if (!serviceProxyEnabled)
        {
            logger.debug("Service proxy detection disabled");
            return;
        }

        Map<ExitCallInfo, AExitComponent> resolvedExitCallInfoVsExitComponentToBeUnresolved = resolvedExitInfo.getResolvedExitCallVsExitComponentToBeUnresolved();
        logger.traceParams("exitCallVsComponentFromResolvedToUnresolved size = {}, resolvedExitCallInfoVsExitComponentToBeUnresolved size = {}",
                new Object[]{this.exitCallVsComponentFromResolvedToUnresolved.size(), resolvedExitCallInfoVsExitComponentToBeUnresolved.size()});

        if (resolvedExitCallInfoVsExitComponentToBeUnresolved.isEmpty())
        {
            return;
        }

        // Metric caches are refreshed before callers move from unresolved to to-be-unresolved.
        // This only happens when there is at least one such caller, because the refresh
        // hot-disables and re-enables services.
        clearBackendMetricCaches();

        for (ExitCallInfo exitCallInfo : resolvedExitCallInfoVsExitComponentToBeUnresolved.keySet())
        {
            this.unresolvedExitCallVsExitComponent.remove(exitCallInfo);
            // A caller found to be a service proxy leaves the unresolved map and is kept with its
            // component in the to-be-unresolved map, which getExitComponentToBeUnresolved reads.
            this.exitCallVsComponentFromResolvedToUnresolved.put(exitCallInfo, resolvedExitCallInfoVsExitComponentToBeUnresolved.get(exitCallInfo));
        }

        logger.traceParams("exitCallVsComponentFromResolvedToUnresolved size = {}, unresolvedExitCallVsExitComponent size = {}",
                new Object[]{this.exitCallVsComponentFromResolvedToUnresolved.size(), this.unresolvedExitCallVsExitComponent.size()});
    }

    private void clearBackendMetricCaches()
    {
        IConfigurationChannel configChannel = configManager.getIConfigChannel();
        if (configChannel == null)
        {
            logger.debug("config channel is null, could not clear backend metric caches");
            return;
        }

        IConfigurationChannelContext context = configChannel.getConfigurationContext();
        LifeCycleManager lifeCycleManager = (LifeCycleManager) context.getLifeCycleManager();
        if (lifeCycleManager == null)
        {
            logger.debug("lifeCycleManager is null, could not clear backend metric caches");
            return;
        }

        // A full refresh restarts all agent services through the life-cycle manager. The optimised
        // path only cycles the metric handler, the transaction monitor and the JMX service, in the
        // same order on disable and on enable.
        if (serviceProxyFullConfigRefresh)
        {
            logger.info("Clearing backend metric caches. Using full config refresh");
            lifeCycleManager.hotDisableServices();
            // The re-enable flag is set between disable and enable so the context sees the enable
            // as part of a full agent re-enable.
            context.setAgentReEnableTriggered(true);
            lifeCycleManager.hotEnableServices();
        }
        else
        {
            logger.info("Clearing backend metric caches. Using optimised cache refresh.");
            IMetricHandler metricHandler = lifeCycleManager.getMetricHandler();
            TransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
            JMXService jmxService = (JMXService) lifeCycleManager.getRunningServices().get("JMXService");

            metricHandler.hotDisable();
            transactionMonitor.onTransactionMonitorServiceProxyDisable();
            // The JMX service may not be among the running services; in that case it is skipped on
            // both disable and enable.
            if (jmxService != null)
            {
                jmxService.hotDisable();
            }

            metricHandler.hotEnable();
            transactionMonitor.onTransactionMonitorServiceProxyEnable();
            if (jmxService != null)
            {
                jmxService.hotEnable();
            }
        }
    }

    public void setAgentExitInfo(AgentExitInfo agentExitInfo)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Setting AgentExitInfo to [" + agentExitInfo + "]");
        }

        ResolvedExitInfo resolvedExitInfo = agentExitInfo.getResolvedExitInfo();
        if (resolvedExitInfo != null)
        {
            // deregister service proxy callers
            this.processUnresolutionOfResolvedComponent(resolvedExitInfo);

            // The resolved map and tracker map are replaced wholesale rather than merged, so any
            // resolution or tracker timestamp held only locally is dropped. The unresolution step
            // above runs first so service-proxy callers are moved out of the unresolved map before
            // the new resolved view is installed.
            this.resolvedExitCallVsExitComponent = new CopyOnWriteMap<ExitCallInfo, AExitComponent>(resolvedExitInfo.getResolvedExitCallVsExitComponent());
            // Replacing the tracker map also discards re-resolution timestamps and the
            // notified-once flags kept by isOkayToResolveBackend, so throttling starts over for
            // every exit after each update.
            this.exitIdVsExitTracker = new CopyOnWriteMap<ADLong, ExitTracker>(resolvedExitInfo.getExitIdVsExitTracker());
            // Cached raw-host mappings may point at components from the previous resolution, so
            // they are cleared after the maps are swapped.
            this.clearLocalCaches();

            // Exit calls the controller now reports as resolved must leave the unresolved map,
            // otherwise getBackendCallID would keep returning the stale unresolved component for
            // them.
            for (ExitCallInfo resolvedBackendExitCallInfo : resolvedExitInfo.getPreviouslyUnresolvedExitCallInfoSet())
            {
                this.unresolvedExitCallVsExitComponent.remove(resolvedBackendExitCallInfo);
            }

            // Otherwise re-report registered self resolutions that are missing from the resolved info
            if (resolvedExitInfo.isUseSelfBackendResolutions())
            {
                // When the controller's list is authoritative, the local registered set is rebuilt
                // from it, so ids it no longer lists stop being self-registered. Each id is also
                // removed from the pending set by registerSelfBackendResolution.
                this.registeredSelfBackendResolutions.clear();
                for (Long backendId : resolvedExitInfo.getSelfBackendResolutions())
                {
                    this.registerSelfBackendResolution(backendId);
                }
            }
            else
            {
                ADIterator<Long> it = this.registeredSelfBackendResolutions.keySetIterator();
                while(it.hasNext())
                {
                    Long backendId = it.next();
                    // A locally registered self resolution that the controller does not list is
                    // queued again with the forced variant, because the plain variant returns
                    // early for ids already in the registered set.
                    if (!resolvedExitInfo.getSelfBackendResolutions().contains(backendId))
                    {
                        this.reportSelfAsBackendTargetForced(backendId);
                    }
                }
            }
        }
        else
        {
            logger.trace("resolvedExitInfo is null so won't process for unresolved backends");
        }

        // Deletions run even when no resolved info arrived, after the maps above are replaced, so
        // deleted ids are stripped from the new resolved map too.
        this.processDeletedBackends(agentExitInfo.getBackendsToRemove());
    }
}
