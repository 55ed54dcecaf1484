/*
 * Keeps this node's local record of service endpoints and decides whether a new one may be added.
 * registerServiceEndpoint checks the per-type limit, asks the ADD registrar for an id, then
 * records the endpoint in three bounded maps: by unique name, by ADD id, and per type as a counter
 * of unique names, alongside a running total. unregisterServiceEndpoint works back from the ADD-id
 * map, so an endpoint recorded without an id cannot be removed that way. Limits live in volatile
 * fields set through node properties. Changing either per-type limit calls reset(), which empties
 * all local state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.counter.ADUniqueOccurrenceCounter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.nullable.NullableTypeUtil;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "ServiceEndpointRegistry")
public class ServiceEndpointRegistry implements IServiceEndpointRegistry {
    private final static IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.serviceendpoints.ServiceEndpointRegistry");

    /**
     * MessageFormat pattern for the setter logs: {0} is the property key and {1} the new value;
     * numbers get locale grouping, so 2000 prints as 2,000 in an English locale.
     */
    public static final String SET_PROPERTY_MSG_STRING = "Setting [{0}] to {1}";

    /**
     * Default maximum allowed Service Endpoint per entry type.
     */
    public static final String DEFAULT_MAX_SERVICE_ENDPOINT_PER_ENTRY_TYPE = "25";

    /**
     * Default maximum allowed Service Endpoint per async type.
     */
    public static final String DEFAULT_MAX_SERVICE_ENDPOINT_PER_ASYNC_TYPE = "40";

    /**
     * With a per-thread default of 1, a thread whose context already holds one service endpoint
     * gets no further ones; see isMaxServiceEndpointPerThreadReached.
     */
    public static final String DEFAULT_MAX_SERVICE_ENDPOINT_PER_THREAD = "1";
    public static final String DEFAULT_MAX_SERVICE_ENDPOINT_PER_NODE = "100";

    /**
     * Capacity shared by all three bounded maps; the name map uses EXCEPTION_IF_BOUND_EXCEEDED
     * while the ADD-id and per-type maps use SILENT_FAIL_BOUND_EXCEEDED.
     */
    public static final int SERVICE_ENDPOINTS_REGISTRY_LIMIT = 2000;

    private volatile int maxServiceEndpointPerEntryPointType = Integer.parseInt(ServiceEndpointRegistry.DEFAULT_MAX_SERVICE_ENDPOINT_PER_ENTRY_TYPE);

    private volatile int maxServiceEndpointPerAsyncType = Integer.parseInt(ServiceEndpointRegistry.DEFAULT_MAX_SERVICE_ENDPOINT_PER_ASYNC_TYPE);

    private volatile int maxServiceEndPointsPerThread = Integer.parseInt(ServiceEndpointRegistry.DEFAULT_MAX_SERVICE_ENDPOINT_PER_THREAD);

    private volatile int maxServiceEndPointsPerNode = Integer.parseInt(ServiceEndpointRegistry.DEFAULT_MAX_SERVICE_ENDPOINT_PER_NODE);

    /**
     * Read through isAsyncServiceEndpointEnabled; starts true, matching the annotation's
     * defaultValue.
     */
    private volatile boolean enableAsyncServiceEndpoint = true;
    /**
     * Service endpoints currently registered, keyed by their unique name.
     */
    private final BoundedConcurrentHashMap<String, ServiceEndpoint> sepRegistry;

    /**
     * Number of distinct unique names added through register(): it rises only when putIfAbsent
     * inserts, falls on a successful unregister, and returns to zero on reset().
     */
    private IAgentAtomicInteger currentServiceEndpointCount;

    /**
     * only used for reclaiming service endpoint for clean up
     */
    private final BoundedConcurrentHashMap<Long, ServiceEndpoint> addIDIndexer;

    /**
     * keeps a count of service endpoint by type
     */
    private final BoundedConcurrentHashMap<ServiceEndpointType, ADUniqueOccurrenceCounter<String>> sepPerTypeCount;

    private final AbstractADDRegistrar addRegistrar;

    @Inject
    public ServiceEndpointRegistry(ServiceEndPointADDRegistrar addRegistrar,
                                   IConfigManager configManager, IAgentSchedulerManager agentSchedulerManager) {
        // The three maps are built before this instance is registered with the config manager, so
        // a setter reached through that listener, such as the per-type setters that call reset(),
        // finds every map in place.
        this.addRegistrar = addRegistrar;
        this.currentServiceEndpointCount = new AgentAtomicIntegerImpl(0);

        sepRegistry = new BoundedConcurrentHashMap<String, ServiceEndpoint>(
                SERVICE_ENDPOINTS_REGISTRY_LIMIT, BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED,
                "TransactionMonitoringService", "ServiceEndpointRegistry-monitoredServiceEndpoints-limit", agentSchedulerManager);

        addIDIndexer = new BoundedConcurrentHashMap<Long, ServiceEndpoint>(
                SERVICE_ENDPOINTS_REGISTRY_LIMIT, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED,
                "TransactionMonitoringService", "ServiceEndpointRegistry-ADD-limit", agentSchedulerManager);

        sepPerTypeCount = new BoundedConcurrentHashMap<ServiceEndpointType, ADUniqueOccurrenceCounter<String>>(SERVICE_ENDPOINTS_REGISTRY_LIMIT,
                BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, "TransactionMonitoringService",
                "ServiceEndpointRegistry-perType-Limit", agentSchedulerManager);

        sepRegistry.setShouldIssue80PercentWarning(true);
        sepPerTypeCount.setShouldIssue80PercentWarning(true);
        addIDIndexer.setShouldIssue80PercentWarning(true);
        configManager.registerConfigPropertyChangeListener(this);
    }

    @Override
    @NodeProperty(key = ServiceEndpointProperties.SEP_MAX_SERVICE_ENDPOINTS_PER_ENTRY_POINT_TYPE, defaultValue = DEFAULT_MAX_SERVICE_ENDPOINT_PER_ENTRY_TYPE, description = "Maximum Service Endpoint per entry point type")
    public void setMaxServiceEndpointPerEntryPointType(int maxServiceEndpointPerEntryPointType) {
        // reset() runs before the new limit is stored, so all counts restart under the new
        // per-type limit; ids already held by the ADD registrar are not touched.
        reset();
        this.maxServiceEndpointPerEntryPointType = maxServiceEndpointPerEntryPointType;
        logger.info(MessageFormat.format(SET_PROPERTY_MSG_STRING, ServiceEndpointProperties.SEP_MAX_SERVICE_ENDPOINTS_PER_ENTRY_POINT_TYPE, maxServiceEndpointPerEntryPointType));
    }

    @Override
    @NodeProperty(key = ServiceEndpointProperties.SEP_MAX_SERVICE_ENDPOINTS_PER_ASYNC_TYPE, defaultValue = DEFAULT_MAX_SERVICE_ENDPOINT_PER_ASYNC_TYPE, description = "Maximum Service Endpoint per async type")
    public void setMaxServiceEndpointPerAsyncType(int maxServiceEndpointPerAsyncType) {
        // Same reset-then-store order as the entry-point setter; only ASYNC endpoints are counted
        // against this value.
        reset();
        this.maxServiceEndpointPerAsyncType = maxServiceEndpointPerAsyncType;
        logger.info(MessageFormat.format(SET_PROPERTY_MSG_STRING, ServiceEndpointProperties.SEP_MAX_SERVICE_ENDPOINTS_PER_ASYNC_TYPE, maxServiceEndpointPerAsyncType));
    }

    @Override
    @NodeProperty(key = ServiceEndpointProperties.SEP_MAX_SERVICE_END_POINTS_PER_NODE, defaultValue = DEFAULT_MAX_SERVICE_ENDPOINT_PER_NODE, description = "Maximum Service Endpoint per node")
    public void setMaxServiceEndPointsPerNode(int maxServiceEndPointsPerNode) {
        // Unlike the per-type setters this keeps local state, and it forwards the value to the ADD
        // registrar; registerServiceEndpoint reports this value when the registrar says its limit
        // is reached.
        this.maxServiceEndPointsPerNode = maxServiceEndPointsPerNode;
        this.addRegistrar.setMaxAllowedADDRegistrationRequests(maxServiceEndPointsPerNode);
        logger.info(MessageFormat.format(SET_PROPERTY_MSG_STRING, ServiceEndpointProperties.SEP_MAX_SERVICE_END_POINTS_PER_NODE, maxServiceEndPointsPerNode));
    }

    @Override
    @NodeProperty(key = ServiceEndpointProperties.SEP_MAX_SERVICE_END_POINTS_PER_THREAD, defaultValue = DEFAULT_MAX_SERVICE_ENDPOINT_PER_THREAD, description = "Maximum Service Endpoint per thread")
    public void setMaxServiceEndPointsPerThread(int maxServiceEndPointsPerThread) {
        // Takes effect on the next isMaxServiceEndpointPerThreadReached check; no reset is needed
        // because the per-thread count comes from the transaction context, not from this registry.
        this.maxServiceEndPointsPerThread = maxServiceEndPointsPerThread;
        logger.info(MessageFormat.format(SET_PROPERTY_MSG_STRING, ServiceEndpointProperties.SEP_MAX_SERVICE_END_POINTS_PER_THREAD, maxServiceEndPointsPerThread));
    }

    @Override
    @NodeProperty(key = ServiceEndpointProperties.SEP_ENABLE_ASYNC_SERVICE_ENDPOINTS, defaultValue = "true", description = "Whether async Service Endpoint is enabled")
    public void setAsyncServiceEndpointEnabled(boolean enableAsyncServiceEndpoint) {
        this.enableAsyncServiceEndpoint = enableAsyncServiceEndpoint;
        logger.info(MessageFormat.format(SET_PROPERTY_MSG_STRING, ServiceEndpointProperties.SEP_ENABLE_ASYNC_SERVICE_ENDPOINTS, enableAsyncServiceEndpoint));
    }

    @Override
    public int getMaxServiceEndpointPerEntryPointType() {
        return maxServiceEndpointPerEntryPointType;
    }



    @Override
    public int getMaxServiceEndpointPerAsyncType() {
        return maxServiceEndpointPerAsyncType;
    }

    @Override
    public int getMaxServiceEndPointsPerNode() {
        return maxServiceEndPointsPerNode;
    }

    @Override
    public int getMaxServiceEndPointsPerThread() {
        return this.maxServiceEndPointsPerThread;
    }

    @Override
    public boolean isAsyncServiceEndpointEnabled() {
        return this.enableAsyncServiceEndpoint;
    }

    @Override
    public AbstractADDRegistrar getAddRegistrar() {
        return addRegistrar;
    }

    @Override
    public Long registerServiceEndpoint(ServiceEndpoint sep) {
        // Endpoints of a type already at its limit are dropped before any ADD work, so no id is
        // requested or queued for them.
        if (hasAnyLimitBeenReached(sep)) {
            return null;
        }

        //put the sep type in meta info
        Map<String, String> metaInfoProperties = new HashMap<String, String>(1);
        // SUB_TYPE carries the type name, for example SERVLET, to the registrar with the
        // registration.
        metaInfoProperties.put("SUB_TYPE", sep.getServiceEndpointTypeString());

        //register with ADD
        String uniqueSEPKey = sep.getUniqueServiceEndpointName();
        // The unique name is the registration key and the display name is passed twice; a null
        // result means the request is pending rather than registered.
        Long sepADDRegisteredId = addRegistrar.getRegisteredIdOrQueueForRegistration(
                new ADDRegistrationInfo(uniqueSEPKey, sep.getServiceEndPointName(), sep.getServiceEndPointName(), metaInfoProperties)
        );

        // a null id together with a reached registrar limit means the endpoint cannot be registered
        if (null == sepADDRegisteredId && addRegistrar.isReachedLimit()) {
            // Only a null id combined with the registrar's limit rejects the endpoint; a null id
            // below the limit is a queued registration and is still recorded locally.
            if (logger.isInfoEnabled()) {
                logger.info(String.format("Service end points per node limit [%d] reached. Will not register service end points", getMaxServiceEndPointsPerNode()));
            }

            return null;
        } else {
            // The id may be null here, in which case register() leaves the endpoint out of the
            // ADD-id index.
            sep.setAddID(sepADDRegisteredId);
        }

        //register in the local monitored map
        register(sep);

        logger.debugParams("Service Endpoint ADD Id registered (null means pending): {}", sepADDRegisteredId);

        // A null result covers both rejection paths as well as a queued registration.
        return sepADDRegisteredId;
    }

    @Override
    public void unregisterServiceEndpoint(Set<Long> sepAddIds) {
        // Null or empty sets do nothing; each id is removed on its own, so an unknown id does not
        // stop the rest.
        if (sepAddIds == null || sepAddIds.isEmpty()) {
            return;
        }

        for (Long sepAddID : sepAddIds) {
            unregisterServiceEndpoint(sepAddID);
        }
    }

    @Override
    public void unregisterServiceEndpoint(Long sepAddId) {
        if (sepAddId == null) {
            return;
        }

        // The ADD-id index is the only lookup here: an id that was never indexed, or was cleared
        // by reset(), yields null and nothing is removed.
        ServiceEndpoint sep = decrementServiceEndpointPerTypeCount(sepAddId);
        if (sep != null) {
            addIDIndexer.remove(sepAddId);
            // The registrar drops the id keyed by unique name along with the type string; then the
            // name-map entry and one unit of the total are removed.
            addRegistrar.unregisterId(new ADDRegistrationInfo(sep.getUniqueServiceEndpointName(), sep.getUniqueServiceEndpointName(),
                    sep.getServiceEndpointTypeString(), null));
            sepRegistry.remove(sep.getUniqueServiceEndpointName());
            currentServiceEndpointCount.decrementAndGet();
        }
    }

    @Override
    public int getCurrentServiceEndpointCount() {
        return currentServiceEndpointCount.get();
    }

    @Override
    public void reset() {
        // Clears only local state; the registrar keeps its ids, so later unregister calls for
        // those ids find nothing here.
        currentServiceEndpointCount.set(0);
        sepRegistry.clear();
        addIDIndexer.clear();
        sepPerTypeCount.clear();
    }

    @Override
    public boolean isMaxServiceEndpointPerThreadReached(IBTContext btContext) {
        // Example with the default of 1: a stack size of 0 passes, while a size of 1 gives 1 >= 1
        // and blocks further endpoints on this thread.
        boolean overlimit = btContext.getServiceEndPointStackSize() >= maxServiceEndPointsPerThread;

        if (overlimit) {
            logger.debugParams("Maximum of {} Service Endpoint per Thread reached. No more service endpoint" +
                    "within this thread will be identified.", maxServiceEndPointsPerThread);
        }
        return overlimit;
    }

    @Override
    public boolean isServiceEndpointPerTypeLimitReached(ServiceEndpoint sep) {
        //check per service endpoint type limit
        ADUniqueOccurrenceCounter<String> sepCounter = sepPerTypeCount.get(NullableTypeUtil.getNonNullableValue(sep.getServiceEndPointType()));
        // A type with no counter has had no endpoint registered since start or the last reset, so
        // the first endpoint of each type always passes.
        if (sepCounter == null) {
            //allow adding if it is not present
            return false;
        }

        //not a new service endpoint
        if (sepRegistry.containsKey(sep.getUniqueServiceEndpointName())) {
            return false;
        }

        int maxLimitToUse = getMaxSEPTypeLimitToUse(sep.getServiceEndPointType());
        // Example with the default entry-point limit of 25: once the SERVLET counter reports 25, a
        // 26th new SERVLET name is refused, while ASYNC is compared with 40 instead.
        boolean overlimit = sepCounter.checkCount() >= maxLimitToUse;
        if (overlimit) {
            logger.debugParams("Maximum of {} Service Endpoint per [{}] type reached." +
                    "  No more new service endpoint for this type will be identified.", maxLimitToUse, sep.getServiceEndpointTypeString());
        }
        return overlimit;
    }


    private int getMaxSEPTypeLimitToUse(ServiceEndpointType type) {
        // ASYNC alone uses the async limit; every other type shares the entry-point-type limit.
        if(type.equals(ServiceEndpointType.ASYNC)){
            return maxServiceEndpointPerAsyncType;
        }else{
            return maxServiceEndpointPerEntryPointType;
        }
    }

    /**
     * Single gate used by registerServiceEndpoint; it checks only the per-type limit, while the
     * per-node limit is judged by the ADD registrar.
     */
    private boolean hasAnyLimitBeenReached(ServiceEndpoint sep) {

        //check per service end point type
        if (isServiceEndpointPerTypeLimitReached(sep)) {
            return true;
        }

        return false;
    }


    /**
     * Register the sep in the local service endpoint registry
     */
    @VisibleForTesting
    void register(ServiceEndpoint sep) {
        // putIfAbsent makes the insert atomic, so only the thread that actually inserts a name
        // increments the total and per-type counts, and a duplicate name is counted once.
        ServiceEndpoint sepValue = sepRegistry.putIfAbsent(sep.getUniqueServiceEndpointName(), sep);
        if (sepValue == null) {
            //new service endpoint so increment counts
            currentServiceEndpointCount.incrementAndGet();
            incrementServiceEndpointPerTypeCount(sep);
        }

        // Indexed by ADD id whenever one is known, even for an already recorded name, so a later
        // call carrying the assigned id makes the endpoint removable by id.
        if (sep.getAddID() != null) {
            addIDIndexer.put(sep.getAddID(), sep);
        }

        logger.debugParams("Register service endpoint: {}", sep);
    }


    private void incrementServiceEndpointPerTypeCount(ServiceEndpoint sep) {
        ADUniqueOccurrenceCounter<String> uniqueOccurrenceCounter = sepPerTypeCount.get(NullableTypeUtil.getNonNullableValue(sep.getServiceEndPointType()));

        if (uniqueOccurrenceCounter == null) {
            //allow adding if not present
            uniqueOccurrenceCounter = sepPerTypeCount.putIfAbsent(NullableTypeUtil.getNonNullableValue(sep.getServiceEndPointType()), new ADUniqueOccurrenceCounter<String>());

            if (uniqueOccurrenceCounter == null) {
                uniqueOccurrenceCounter = sepPerTypeCount.get(NullableTypeUtil.getNonNullableValue(sep.getServiceEndPointType()));
            }
        }
        uniqueOccurrenceCounter.increment(sep.getUniqueServiceEndpointName());
        logger.debugParams("Incrementing SEP Type Count for {} id: {}", sep.getUniqueServiceEndpointName(), sep.getAddID());
    }

    /**
     * decrement the unique occurrence sep type count using the sep addID
     * @param sepAddId
     * @return the Service Endpoint for the given ADD Id
     */
    private ServiceEndpoint decrementServiceEndpointPerTypeCount(Long sepAddId) {
        ServiceEndpoint sep = addIDIndexer.get(sepAddId);

        if (sep != null) {

            //get the sep type
            ADUniqueOccurrenceCounter<String> uniqueSEPAddIds = sepPerTypeCount.get(NullableTypeUtil.getNonNullableValue(sep.getServiceEndPointType()));
            // The counter is keyed by unique name, the same key
            // incrementServiceEndpointPerTypeCount uses, so increments and decrements pair up per
            // endpoint.
            uniqueSEPAddIds.decrement(sep.getUniqueServiceEndpointName());
        }

        logger.debugParams("Decrementing SEP Type Count for id: {} SEP: {}", sepAddId, sep);
        // Null when the id is not indexed, which tells unregisterServiceEndpoint to skip the rest
        // of the removal.
        return sep;
    }
}
