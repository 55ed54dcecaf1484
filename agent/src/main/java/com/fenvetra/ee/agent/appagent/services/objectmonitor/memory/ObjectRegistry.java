/*
 * Tracks application objects and class instance types for monitoring, queues each new type until
 * the controller registers it and returns a numeric id, then measures and reports sizes by that
 * id. Callers feed it through monitorSize and reportInstanceCount, which add entries to the
 * pending maps or report straight away when the type already has an id. A RegistrationTask run
 * every 10 seconds sends pending types through ADDRegistrationChannel and moves the verified ones
 * into id-keyed maps. A MemorySizeTask run every 60 seconds walks the registered objects,
 * computing deep sizes, collection sizes and growth factors. Both tasks and all callers share the
 * bounded concurrent maps; the two LRU caches are guarded by synchronizing on the cache object
 * itself.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MemoryConfigCache;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.OnDemandCollectionCaptureHandler;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ObjectContentOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.spi.ILeakManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.spi.IObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMap;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashMap;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.memory.MemoryConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.util.boot.math.GrowthFactorCalculator;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.ConcurrentIdentitySet;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.memory.IMemoryCalculator;
import com.fenvetra.ee.util.memory.IObjectContentLogger;
import com.fenvetra.ee.util.memory.IObjectSummaryLogger;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory;
import com.fenvetra.ee.util.memory.calc.AdvancedMemoryCalculator;
import com.fenvetra.ee.util.memory.calc.ObjectLogger;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton registry behind IObjectRegistry; its constructor starts both periodic tasks, so it is
 * live as soon as it is injected.
 */
@Singleton
public class ObjectRegistry implements IObjectRegistry {

    public static final int MAX_INSTANCE_TYPES = 200;
    public static final int MAX_OBJECT_TYPES = 50;
    public static final int MAX_OBJECTS_BY_TYPE = 50;
    /**
     * Default for maxObjects, the overall cap on objects tracked for size; it is static and not
     * final, unlike the other limits.
     */
    public static int MAX_OBJECTS = 250;
    private final int REGISTRATION_TASK_INTERVAL = 10; // 10 seconds
    /**
     * Period in seconds of MemorySizeTask; its first run is delayed 65 seconds instead.
     */
    private final int DEEP_SIZE_TASK_INTERVAL = 60;
    private final ApplicationMetricReporter metricReporter;
    /**
     * Cap on registered instance type names; reportInstanceCount evicts the least recently used
     * name when a new name arrives at this size.
     */
    private volatile int maxInstanceTypes = MAX_INSTANCE_TYPES;
    /**
     * Cap on instance types waiting for registration; addToUnregisteredQueue evicts the eldest
     * pending name once it is reached.
     */
    private final int maxInstanceTypesPendingRegistration = 50;
    private final int maxObjectTypes = MAX_OBJECT_TYPES;
    /**
     * Per-type cap on objects, checked against both the pending and the registered identity sets
     * in monitorSizeInternal.
     */
    private int maxObjectByType = MAX_OBJECTS_BY_TYPE;
    /**
     * Compared with the size of memoryObjectsToSize in checkIfOverallLimitReached; objects still
     * pending registration do not count towards it.
     */
    private int maxObjects = MAX_OBJECTS;
    /**
     * Run counter for MemorySizeTask that decides which runs compute fresh sizes; see _run for a
     * worked example.
     */
    private final IAgentAtomicInteger iterations = new AgentAtomicIntegerImpl(0);
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.ObjectRegistry");
    private static final IADLogger calcLogger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.ObjectRegistry.MemoryCalculator");
    private static final ILogger growthCalcLogger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.ObjectRegistry.GrowthCalculator");
    /**
     * Maps each registered tracked object, compared by identity, to the unique key of its memory
     * type; MemorySizeTask iterates it, and entries are added only in registerMemoryTypes.
     */
    private final BoundedConcurrentReferenceHashMap<Object, String> memoryObjectsToSize = new BoundedConcurrentReferenceHashMapBuilder().withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS)).withServiceName("ObjectMonitoringService").withPropertyName("ObjectRegistry-memoryObjectsToSize-limit").build();
    /**
     * One growth calculator per registered MEMORY or COLLECTIONS id, fed by
     * reportCurrentGrowthFactor.
     */
    private final BoundedConcurrentHashMap<Long, GrowthFactorCalculator> memoryObjectsToGrowthCalculators =
            new BoundedConcurrentHashMap<Long, GrowthFactorCalculator>(500, "ObjectMonitoringService", "ObjectRegistry-memoryObjectsToGrowthCalculators-limit");

    /**
     * Registered id to the identity set of objects measured under it; monitorSizeInternal adds to
     * it directly for MEMORY types that are already registered.
     */
    private final BoundedConcurrentHashMap<Long, ConcurrentIdentitySet<Object>> registeredIdToObject = new BoundedConcurrentHashMap<Long, ConcurrentIdentitySet<Object>>(500, "ObjectMonitoringService", "ObjectRegistry-registeredIdToObject-limit");
    /**
     * Filled only when a registered MemoryInfo carries a config id; isDeepSizeEnabled returns
     * false for a MEMORY id that has no entry here.
     */
    private final BoundedConcurrentHashMap<Long, ADLong> addIdToConfigId=
            new BoundedConcurrentHashMap<Long, ADLong>(500, "ObjectMonitoringService", "ObjectRegistry-addIdToConfigId-limit"); //Map of Id to ConfigId
    /**
     * Registered instance type id to the InstanceInfo used for its first report.
     */
    private final BoundedConcurrentHashMap<Long, InstanceInfo> registeredIdToInstanceType =
            new BoundedConcurrentHashMap<Long, InstanceInfo>(500, "ObjectMonitoringService", "ObjectRegistry-registeredIdToInstanceType-limit");
    /**
     * Registered memory type id to its MemoryInfo; registerMemoryTypes fills this before
     * registeredMemoryTypes so that a lookup by key always finds the id's info.
     */
    private final BoundedConcurrentHashMap<Long, MemoryInfo> registeredIdToMemoryType =
            new BoundedConcurrentHashMap<Long, MemoryInfo>(500, "ObjectMonitoringService", "ObjectRegistry-registeredIdToMemoryType-limit");

    /**
     * Unique key of a registered memory type to its controller id.
     */
    private final BoundedConcurrentHashMap<String, ADLong> registeredMemoryTypes = new BoundedConcurrentHashMap<String, ADLong>(500, "ObjectMonitoringService", "ObjectRegistry-registeredMemoryTypes-limit");
    /**
     * Class name of a registered instance type to its controller id.
     */
    private final BoundedConcurrentHashMap<String, ADLong> registeredInstanceTypes = new BoundedConcurrentHashMap<String, ADLong>(500, "ObjectMonitoringService", "ObjectRegistry-registeredInstanceTypes-limit");
    /**
     * Mirrors the keys of registeredInstanceTypes in access order so the least recently used name
     * can be found; values are the shared DUMMY object.
     */
    private final ObjectRegistryLRUCache<String,Object> registeredInstanceTypeLruCache=new ObjectRegistryLRUCache<String, Object>();
    /**
     * Mirrors the keys of unregisteredInstanceTypes in the same way; reads and writes of the
     * pending map that must stay in step with it happen inside synchronized blocks on this cache.
     */
    private final ObjectRegistryLRUCache<String,Object> unregisteredInstanceTypeLruCache=new ObjectRegistryLRUCache<String, Object>();

    //Objects awaiting registration, keyed by the unique key of their memory type
    private final BoundedConcurrentHashMap<String, ConcurrentIdentitySet<Object>> unregisteredMemoryObjects = new BoundedConcurrentHashMap<String, ConcurrentIdentitySet<Object>>(500, "ObjectMonitoringService", "ObjectRegistry-unregisteredMemoryObjects-limit");
    /**
     * Pending MemoryInfo per unique key; putIfAbsent in monitorSizeInternal keeps the first info
     * reported for a key.
     */
    private final BoundedConcurrentHashMap<String, MemoryInfo> unregisteredMemoryTypes = new BoundedConcurrentHashMap<String, MemoryInfo>(500, "ObjectMonitoringService", "ObjectRegistry-unregisteredMemoryTypes-limit");
    /**
     * Pending InstanceInfo per class name; a later report for the same name replaces the earlier
     * one, so the latest counts are sent when registration succeeds.
     */
    private final BoundedConcurrentHashMap<String, InstanceInfo> unregisteredInstanceTypes = new BoundedConcurrentHashMap<String, InstanceInfo>(500, "ObjectMonitoringService", "ObjectRegistry-unregisteredInstanceTypes-limit");
    /**
     * Not a concurrent map; registerMemoryTypes seeds each id with 0 and reportLastMinuteMetric
     * reports the stored value on runs that skip fresh measurement.
     */
    private final Map<Long, IAgentAtomicLong> lastMinuteMetric =
            new BoundedHashMap(500, "ObjectMonitoringService", "ObjectRegistry-lastMinuteMetric-limit");

    private final IConfigurationChannel configChannel;
    final private ADDRegistrationChannel addRegistrationChannel;
    final private ITransformationRuleEngine ruleEngine;
    final private MemoryCalculatorFactory calculatorFactory;
    /**
     * MemorySizeTask computes fresh sizes on every Nth run; this value is the divisor, so it must
     * be positive, and the default of 1 measures on every run.
     */
    private int sizeMonitoringIntervalInMins = 1;
    private final IAgentScheduledExecutorService scheduler;
    /**
     * Set through the setter; MemorySizeTask dereferences it when measuring MEMORY or COLLECTIONS
     * objects, so it must be set before registered objects are measured.
     */
    private ObjectContentOperationsHandler objContentOperationsHandler;
    /**
     * Read by MemorySizeTask, which skips its run while set; RegistrationTask does not read it.
     */
    private volatile boolean disabled=false;
    private final IObjectSummaryLogger summaryEventReporter;
    private final ILeakManager leakManager;
    /**
     * Shared placeholder value for both LRU caches, where only the keys and their order matter.
     */
    private final Object DUMMY = new Object();

    /**
     * Builds the ADVANCED memory calculator with an object content logger writing under the agent
     * logs directory and a summary reporter on the event service, then schedules both tasks on the
     * global agent scheduler.
     */
    @Inject
    public ObjectRegistry(IConfigurationChannel configChannel, IAgentSchedulerManager schedulerManager, IBCIEngineService bciEngine, AgentKernel agentKernel, EventGenerationServiceFactory eventFactory,
                          Instrumentation instrumentation, LeakManager leakManager, ADDRegistrationChannel channel, ApplicationMetricReporter metricReporter) {
        this.configChannel = configChannel;
        this.ruleEngine = bciEngine.geTransformationRuleEngine();
        this.summaryEventReporter = new ObjectContentSummaryEventReporter(eventFactory.getEventGenerationService());
        final IObjectContentLogger contentLogger= new ObjectLogger(logger, agentKernel.getLogsDir());
        this.calculatorFactory = new MemoryCalculatorFactory(instrumentation, logger, MemoryCalculatorFactory.CalculatorType.ADVANCED, contentLogger,summaryEventReporter);
        this.addRegistrationChannel = channel;
        this.scheduler = schedulerManager.getAgentGlobalScheduler();
        // First registration run after 10 seconds, then every 10 seconds.
        this.scheduler.scheduleAtFixedRate(new RegistrationTask(this), REGISTRATION_TASK_INTERVAL, REGISTRATION_TASK_INTERVAL, AgentTimeUnit.SECONDS);
        // First size run after 65 seconds, then every DEEP_SIZE_TASK_INTERVAL seconds.
        this.scheduler.scheduleAtFixedRate(new MemorySizeTask(this), 65, DEEP_SIZE_TASK_INTERVAL, AgentTimeUnit.SECONDS);
        this.leakManager = leakManager;
        this.metricReporter = metricReporter;
    }

    /**
     * Sets the flag first so that MemorySizeTask skips its next run, turns off the registration
     * channel, then empties the id maps, name maps and pending maps so that nothing stays tracked.
     */
    public void hotDisable() {
        disabled=true;
        addRegistrationChannel.hotDisable();
        registeredIdToMemoryType.clear();
        registeredIdToObject.clear();
        addIdToConfigId.clear();
        lastMinuteMetric.clear();
        memoryObjectsToGrowthCalculators.clear();
        memoryObjectsToSize.clear();
        registeredIdToInstanceType.clear();
        registeredIdToMemoryType.clear();
        registeredInstanceTypes.clear();
        registeredMemoryTypes.clear();
        unregisteredInstanceTypes.clear();
        unregisteredMemoryObjects.clear();
        unregisteredMemoryTypes.clear();
    }


    /**
     * Changes the shared calculator obtained from the factory, so it affects all later deep size
     * runs.
     */
    public void setCalculatorMaxDepth(int maxDepth) {
        calculatorFactory.getCalculator().setMaxStackDepth(maxDepth);
    }

    public void setCalculatorMaxVisit(int maxVisit) {
        calculatorFactory.getCalculator().setMaxObjectsToVisit(maxVisit);
    }

    /**
     * The cast relies on the factory handing back an AdvancedMemoryCalculator, matching the
     * ADVANCED type chosen in the constructor.
     */
    public void setCalculatorCustomIncludes(final Set<String> customIncludes) {
        ((AdvancedMemoryCalculator)calculatorFactory.getCalculator()).setCustomIncludes(customIncludes);
    }

    public void setCalculatorCustomExcludes(final Set<String> customExcludes) {
        ((AdvancedMemoryCalculator)calculatorFactory.getCalculator()).setCustomExcludes(customExcludes);
    }

    /**
     * Only clears the flag; registries emptied by hotDisable fill again only as objects and
     * instance types are reported anew.
     */
    public void hotEnable() {
        disabled=false;
    }

    public void setObjectContentOperationsHandler(ObjectContentOperationsHandler objContentOperationsHandler) {
        this.objContentOperationsHandler = objContentOperationsHandler;
    }

    /**
     * Resets the measurement interval to 1 and the run counter to 1, so every following
     * MemorySizeTask run computes fresh sizes; the argument itself is not read.
     */
    public void applyMemoryConfiguration(MemoryConfiguration memoryConfiguration) {
            sizeMonitoringIntervalInMins =1;
            this.iterations.set(1);
    }

    public void setMaxInstanceTypes(int maxInstanceTypes) {
        this.maxInstanceTypes = maxInstanceTypes;
    }

    public void setMaxObjectByType(int maxObjectByType) {
        this.maxObjectByType = maxObjectByType;
    }

    public void setMaxObjects(int maxObjects) {
        this.maxObjects = maxObjects;
    }

    /**
     * Periodic task that sends pending memory and instance types to the controller and moves the
     * verified ones into the registered maps.
     */
    class RegistrationTask implements IAgentRunnable {

        private final ObjectRegistry registry;

        public RegistrationTask(ObjectRegistry registry) {
            this.registry = registry;
        }

        @Override
        public void run() {
            // Catches every Throwable so that a failed run is only logged and later scheduled runs
            // still happen.
            try {
                _run();
            } catch(Throwable t) {
                logger.error("Error in executing Object Registration Task", t);
            }
        }

        public void _run() {
            // With no controller connection the pending maps are left as they are for a later run.
            if (!configChannel.isControllerCommunicationActive()) {
                return;
            }
            // Nothing is pending, so no registration call is made.
            if (unregisteredMemoryTypes.size() ==0 && unregisteredInstanceTypes.size()==0) {
                return;
            }
            // Tested on the object map rather than the type map; monitorSizeInternal fills both
            // under the same key.
            if (unregisteredMemoryObjects.size() > 0) {
                registerMemoryTypes();
            }
            // Pending instance types stay queued while instance monitoring is disabled.
            if (ObjectMonitoringServiceConfig.isInstanceMonitoringEnabled() && unregisteredInstanceTypes.size() > 0) {
                registerInstanceTypes();
            }

        }

        /**
         * Builds one ADD per pending class name under the pending-cache lock, registers them in
         * one call, then moves each verified name from the pending maps to the registered maps and
         * reports its first counts.
         */
        private void registerInstanceTypes() {
            logger.info("Registering instance types " + unregisteredInstanceTypes.getAllKeys());

            List<ApplicationDiagnosticData> adds = new ArrayList<ApplicationDiagnosticData>(unregisteredInstanceTypes.size());

            synchronized(unregisteredInstanceTypeLruCache) {
                for (String name : unregisteredInstanceTypes.getAllKeys()) {
                    // A name may already hold an id if another run registered it; it is not sent
                    // again.
                    if (registeredInstanceTypes.get(name) != null) {
                        continue;
                    }
                    InstanceInfo info = unregisteredInstanceTypes.get(name);
                    // The name may have been evicted or removed since the key list was taken.
                    if(null!=info) {
                        // The class name is used as unique key, name and description of the
                        // TRACKED_OBJECT ADD.
                        adds.add(ADDs.createAppDiagnosticData(info.className, info.className, info.className,
                                ApplicationDiagnosticDataType.TRACKED_OBJECT, info.properties));
                    }
                }
            }

            //register the unregistered Metrics
            ADDRegistrationResponse output = addRegistrationChannel.registerWithController(adds, logger);

            //Handle the response
            Map<String, Long> map = output.getVerifiedRegisteredADDs();
            // No verified map means that nothing moves; every pending type is retried on the next
            // run.
            if (map == null) {
                return;
            }
            for (String name : map.keySet()) {
                InstanceInfo info;
                synchronized(unregisteredInstanceTypeLruCache) {
                    // Pending map and its LRU mirror are changed together under the cache lock so
                    // they keep the same keys.
                    info = unregisteredInstanceTypes.remove(name);
                    unregisteredInstanceTypeLruCache.remove(name);
                }
                if(null!=info) {
                    Long id = map.get(name);
                    synchronized(registeredInstanceTypeLruCache) {
                        // Only a name newly added to the registered map is recorded in the LRU, so
                        // the LRU mirrors that map's keys.
                        if (null == registeredInstanceTypes.putIfAbsent(name,new ADLong(id))) {
                           registeredInstanceTypeLruCache.put(name,DUMMY);
                        }
                    }
                    // When another InstanceInfo already holds this id, that existing one supplies
                    // the reported counts.
                    InstanceInfo infoFromMap = registeredIdToInstanceType.putIfAbsent(id,info);
                    if(infoFromMap != null) {
                        info = infoFromMap;
                    }
                    // The counts gathered while the type was pending are reported right away
                    // instead of waiting for the next report.
                    metricReporter.reportInstanceCount(ApplicationDiagnosticDataType.TRACKED_OBJECT, id,info.count);
                    metricReporter.reportShallowSize(ApplicationDiagnosticDataType.TRACKED_OBJECT, id, info.shallowSize);
                }
            }
        }

        /**
         * Sends one ADD per pending memory key, then for each verified key sets up its growth
         * calculator, config id, metric seed and summary, and moves its pending objects into the
         * measured maps.
         */
        private void registerMemoryTypes() {
            logger.info("Registering memory types " + unregisteredMemoryTypes);

            List<ApplicationDiagnosticData> adds = new ArrayList<ApplicationDiagnosticData>(unregisteredMemoryObjects.size());

            for (String uniqueKey : unregisteredMemoryTypes.getAllKeys()) {
                MemoryInfo info = unregisteredMemoryTypes.get(uniqueKey);

                // A pending entry whose object is null is dropped from both pending maps and not
                // sent.
                if(info.getObject() == null) {
                    unregisteredMemoryTypes.remove(uniqueKey);
                    unregisteredMemoryObjects.remove(uniqueKey);
                    continue;
                }

                adds.add(ADDs.createAppDiagnosticData(info.getUniqueKey(), info.getName(),
                        info.getDescription(), info.getAddType(), info.getProperties()));
            }

            //register the unregistered Metrics
            ADDRegistrationResponse output = addRegistrationChannel.registerWithController(adds, logger);

            //Handle the response
            Map<String, Long> map = output.getVerifiedRegisteredADDs();
            // With no verified map all pending entries stay for the next run.
            if(null==map) return;
            logger.info("Registered Memory Types from controller : " + map);
            for (String uniqueKey : map.keySet()) {
                Long id = map.get(uniqueKey);
                MemoryInfo memInfo = unregisteredMemoryTypes.remove(uniqueKey);
                // MEMORY types get a window of 30, while COLLECTIONS types get 0 and are seeded
                // with the reported size so that the next growth computation has a baseline.
                if(memInfo.getAddType()==ApplicationDiagnosticDataType.MEMORY) {
                    //use a window size of 30
                    memoryObjectsToGrowthCalculators.putIfAbsent(id, new GrowthFactorCalculator(memInfo.getName() +
                            "[" + id + "]", 30, growthCalcLogger));
                } else if(memInfo.getAddType()==ApplicationDiagnosticDataType.COLLECTIONS) {
                    //Disable exclusion for collections
                    memoryObjectsToGrowthCalculators.putIfAbsent(id, new GrowthFactorCalculator(memInfo.getName() +
                            "[" + id + "]", 0, growthCalcLogger));
                    //update size with the supplied value
                    memoryObjectsToGrowthCalculators.get(id).addData(ClockUtils.getCurrentTime(), memInfo.getSize());
                }
                // Without a config id, isDeepSizeEnabled later treats this MEMORY id as disabled.
                if(null!=memInfo.getConfigId()) {
                    addIdToConfigId.put(id, new ADLong(memInfo.getConfigId()));
                }
                // Seeds the stored value that reportLastMinuteMetric reports on runs without fresh
                // measurement.
                lastMinuteMetric.put(id, new AgentAtomicLongImpl(0));
                // The histogram is tagged with the new id before it is logged, so the summary
                // event carries the controller id.
                if(memInfo.getHistogram()!=null) {
                    memInfo.getHistogram().setId(id);
                    summaryEventReporter.logObjectSummary(memInfo.getHistogram());
                }

                // Reuses an existing set for this id so that objects added earlier are kept.
                ConcurrentIdentitySet<Object> identitySet = registeredIdToObject.get(id);
                if(identitySet==null) {
                    identitySet = new ConcurrentIdentitySet<Object>();
                    registeredIdToObject.put(id, identitySet);
                }

                //put it first in the registered ID Type map then register in name , so that the entry shows up up for measurement
                //only after entry is made for id. Else, we might have a case where a NPE comes due to id being not there
                registeredIdToMemoryType.putIfAbsent(id, memInfo);
                // Once this key maps to the id, monitorSizeInternal adds later objects of this
                // type to the id's set instead of the pending set.
                registeredMemoryTypes.putIfAbsent(uniqueKey, new ADLong(id));
                // Moves each pending object into the id's set and into memoryObjectsToSize;
                // putIfAbsent keeps the first key for an object already tracked under another
                // type.
                ConcurrentIdentitySet<Object> objects = unregisteredMemoryObjects.remove(uniqueKey);
                for(Object obj : objects.getSet()) {
                    // Null elements in the pending set are skipped.
                    if(obj == null) continue;
                    identitySet.add(obj);
                    memoryObjectsToSize.putIfAbsent(obj, uniqueKey);
                }

            }
        }

    }

    @Override
    public boolean reportInstanceCount(InstanceInfo instanceInfo) {
        String name = instanceInfo.className;
        ADLong id = registeredInstanceTypes.get(name);

        //if limit reached, evict the eldest registered type and queue this one for registration
        if(id==null && registeredInstanceTypes.size() >= maxInstanceTypes) {
            if(logger.isDebugEnabled()) {
                logger.debug("Max Instance limit [" + maxInstanceTypes + "] reached. Will remove the oldest entry from cache if necessary.");
            }
            ADLong eldestId=null;
            String eldestKey=null;
            synchronized(registeredInstanceTypeLruCache) {
                // Checked again under the lock against the LRU mirror, because the unlocked size
                // test on the map can be stale.
                if (registeredInstanceTypeLruCache.size() >= maxInstanceTypes) {
                    try {
                        // Eldest removal is switched on just around this put, and reset runs in
                        // the finally block whatever the put does; the dropped key is then read
                        // back with getEldestKey.
                        registeredInstanceTypeLruCache.setRemoveEldest(true);
                        registeredInstanceTypeLruCache.put(name, DUMMY); // only to  drop eldest entry, actual dummy value is same for all and irrelavant
                        eldestKey = registeredInstanceTypeLruCache.getEldestKey();
                    } finally {
                        registeredInstanceTypeLruCache.reset();
                    }
                    if(eldestKey!=null) {
                        eldestId = registeredInstanceTypes.remove(eldestKey);
                    }
                }
            }
            if(logger.isDebugEnabled() && null!=eldestId) {
                logger.debug("Removing eldest instance type [" + eldestKey + "], id ["+eldestId+"] from [REGISTERED cache]");
            }
            // The evicted id's instance info, object set and both TRACKED_OBJECT aggregators are
            // removed so that nothing more is reported under it.
            if(null!=eldestId) {
                registeredIdToInstanceType.remove(eldestId.get());
                registeredIdToObject.remove(eldestId.get());
                metricReporter.unregisterShallowSizeADDAggregator(ApplicationDiagnosticDataType.TRACKED_OBJECT, eldestId.get());
                metricReporter.unregisterInstanceCountADDAggregator(ApplicationDiagnosticDataType.TRACKED_OBJECT, eldestId.get());
            }
            // The new name is queued after eviction; it gets its own id only when RegistrationTask
            // registers it.
            return addToUnregisteredQueue(instanceInfo);
        }

        if (id == null) {
            return addToUnregisteredQueue(instanceInfo);
        } else {
            if(logger.isDebugEnabled()) {
                logger.debug("Reporting Object Instance " + instanceInfo);
            }
            // Touching the LRU marks this name as recently used, which moves it away from
            // eviction.
            synchronized(registeredInstanceTypeLruCache) {
                registeredInstanceTypeLruCache.put(name, DUMMY);
            }
            metricReporter.reportInstanceCount(ApplicationDiagnosticDataType.TRACKED_OBJECT, id.get(), instanceInfo.count);
            metricReporter.reportShallowSize(ApplicationDiagnosticDataType.TRACKED_OBJECT, id.get(), instanceInfo.shallowSize);
            return true;
        }
    }

    /**
     * Puts an instance type into the pending map, evicting the eldest pending name when
     * maxInstanceTypesPendingRegistration is reached. For example, with 50 names pending, a new
     * name drops the eldest from the map and from the LRU mirror and takes its place. It returns
     * true on every path.
     */
    private boolean addToUnregisteredQueue(InstanceInfo instanceInfo) {
        //if limit reached, evict the eldest pending type to make room for this one
        String eldestKey=null;
        InstanceInfo info=null;
        String name = instanceInfo.className;
        // A name already pending is replaced in place and never triggers eviction.
        if (!unregisteredInstanceTypes.containsKey(name) && unregisteredInstanceTypes.size() >= maxInstanceTypesPendingRegistration) {
            if(logger.isDebugEnabled()) {
                logger.debug("Max limit of unregistered instance types ["+maxInstanceTypesPendingRegistration+"] reached. Will try to prune the queue and add new type for registration.");
            }
            synchronized(unregisteredInstanceTypeLruCache) {
                if (unregisteredInstanceTypeLruCache.size() >= maxInstanceTypesPendingRegistration) {
                    try {
                        unregisteredInstanceTypeLruCache.setRemoveEldest(true);
                        // This put also records the new name in the LRU, so only the map needs a
                        // put afterwards.
                        unregisteredInstanceTypeLruCache.put(name, DUMMY); // only to  drop eldest entry, actual dummy value is same for all and irrelavant
                        eldestKey = unregisteredInstanceTypeLruCache.getEldestKey();
                    } finally {
                        unregisteredInstanceTypeLruCache.reset();
                    }
                    // When no eldest key comes back, the pending map is left unchanged.
                    if (eldestKey != null) {
                        info = unregisteredInstanceTypes.remove(eldestKey);
                        unregisteredInstanceTypes.put(name, instanceInfo);
                    }
                } else {
                    // The LRU mirror is below the limit even though the map is not, so the name is
                    // added without eviction.
                    unregisteredInstanceTypes.put(name, instanceInfo);
                    unregisteredInstanceTypeLruCache.put(name, DUMMY);
                }
            }
            if(logger.isDebugEnabled() && null!=info) {
                logger.debug("Removed eldest instance type ["+eldestKey+"] from [UNREGISTERED cache]");
            }
            logger.info("Adding for instance tracker for registration " + instanceInfo);
        } else {
            synchronized(unregisteredInstanceTypeLruCache) {
                // Replaces any earlier info for the name, so registration sends the latest counts.
                unregisteredInstanceTypes.put(name, instanceInfo);
                unregisteredInstanceTypeLruCache.put(name,DUMMY);
            }
            logger.info("Adding for instance tracker for registration " + instanceInfo);
        }
        return true;
    }

    /**
     * Register the <code>obj</code> for size monitoring by <code>this</code> {@link ObjectRegistry}.
     *
     * @param obj             the object to monitor
     * @param transformationRuleId the transformation info which is used for landing at the current method
     * @param type                 the type of the object to monitor
     */
    @Override
    public boolean monitorSize(Object obj, int transformationRuleId, ApplicationDiagnosticDataType type) {
        if (checkIfOverallLimitReached()) return false;

        // Only objects of registered types are in this map; an object that is still pending is
        // passed on to monitorSizeInternal.
        if(memoryObjectsToSize.containsKey(obj)) {
            if(logger.isTraceEnabled()) {
                logger.trace("Object " + ReflectionUtility.getClassSimpleName(obj.getClass()) + " already tracked for size calculation");
            }
            return true;
        }

        //Check if Memory Monitoring Diagnostic Rule context
        TransformationInfo transformationInfo = ruleEngine.getTransformationInfo(transformationRuleId);
        TransformationRule[] transformationRules = transformationInfo.getMatchingTransformationRules();
        for (TransformationRule transformationRule : transformationRules) {
            ATransformationRuleContext context = transformationRule.getTransformationRuleContext();
            if (context instanceof MemoryMonitorRuleContext) {
                MemoryMonitorRuleContext memCtx = (MemoryMonitorRuleContext) context;
                ObjectDataTransformer transformer = memCtx.getTransformer();
                String name = InstrumentationPointUtil.transform(obj, transformer);
                if (StringOperations.isEmpty(name)) {
                    logger.info("Name for object " + obj.getClass() + " based on transformer " + transformer.getTransformerType() + " is null, using simple class name ");
                    name = ReflectionUtilityCommon.getName(obj.getClass());
                }
                Map<String, String> props = new HashMap<String, String>(2, 1f);
                props.put("SUB_TYPE", "TYPE_CUSTOM");
                props.put("CREATED_ON", Long.toString(ClockUtils.getCurrentTime()));
                // The transformed name is passed twice, along with the context's description and
                // configuration id.
                return monitorSizeInternal(new MemoryInfo(obj, name, name, memCtx.getDescription(), props, memCtx.getConfigurationId(), ApplicationDiagnosticDataType.MEMORY));
            }
        }
        return false;
    }

    /**
     * Counts hits on the overall limit so that the info log is written once every 100 hits; reset
     * to 0 each time it logs.
     */
    private volatile int maxObjectLoggerCounter = 0;

    /**
     * Reports full when the number of measured objects reaches maxObjects, and notifies the
     * on-demand collection capture handler on every full check. For example, with maxObjects 250
     * and 250 tracked objects, every call returns true and each 100th call also logs at info.
     */
    public boolean checkIfOverallLimitReached() {
        if(memoryObjectsToSize.size() >= maxObjects) {
            if(logger.isDebugEnabled()) {
                logger.debug("Max Object limit " + memoryObjectsToSize.size() + " reached, no new objects will be tracked");
            }
            maxObjectLoggerCounter++;
            if(maxObjectLoggerCounter %100 == 0) {
                logger.info("Max Object limit " + memoryObjectsToSize.size() + " reached, no new objects will be tracked");
                maxObjectLoggerCounter = 0;
            }
            OnDemandCollectionCaptureHandler.getInstance().onObjectRegistryFull();
            return true;
        }
        return false;
    }

    @Override
    public boolean monitorSize(MemoryInfo memoryInfo) {
        // The overall limit is checked here because monitorSizeInternal does not check it.
        if (checkIfOverallLimitReached()) return false;
        return monitorSizeInternal(memoryInfo);
    }

    /**
     * True while the key is pending or already holds an id.
     */
    public boolean isMemoryTypeAlreadyRegisteredOrPendingRegistration(String uniqueKey) {
        return unregisteredMemoryTypes.get(uniqueKey)!=null || registeredMemoryTypes.get(uniqueKey)!=null;
    }

    /**
     * For a key without an id, adds the object to the pending set unless that set already holds
     * maxObjectByType objects. For example, with the default 50 and 50 pending objects, the 51st
     * is rejected. For a registered key only MEMORY objects are added, to the id's set, under the
     * same per-type limit; COLLECTIONS and other types are logged and rejected.
     */
    private boolean monitorSizeInternal(MemoryInfo memoryInfo) {
        if(memoryInfo.getObject() == null) return false;
        String uniqueKey = memoryInfo.getUniqueKey();
        ADLong id = registeredMemoryTypes.get(uniqueKey);
        if(id == null) {
            ConcurrentIdentitySet<Object> objects = unregisteredMemoryObjects.get(uniqueKey);
            if(objects != null && objects.getSize() >=maxObjectByType) {
                logger.info("Max objects per type limit ["+objects.getSize()+"] reached, for type " + uniqueKey + ". New memory structure " + memoryInfo + " will not be monitored");
                return false;
            }

            // Only the first info for a key becomes the pending type and creates its object set;
            // later infos just add objects.
            if(unregisteredMemoryTypes.putIfAbsent(uniqueKey, memoryInfo) == null) {
                logger.info("Identified Object Name for registration [" + memoryInfo+"]");
                unregisteredMemoryObjects.putIfAbsent(uniqueKey, new ConcurrentIdentitySet<Object>());
            }
            // Read again because the set may have been created by another thread's putIfAbsent.
            objects = unregisteredMemoryObjects.get(uniqueKey);
            objects.add(memoryInfo.getObject());
            return true;
        } else {
            if(memoryInfo.getAddType()==ApplicationDiagnosticDataType.MEMORY) {
                ConcurrentIdentitySet<Object> registeredObjects = registeredIdToObject.get(id.get());
                if(registeredObjects.getSize()>=maxObjectByType) {
                    logger.info("Max objects per type limit ["+registeredObjects.getSize()+"] reached, for type " + uniqueKey + ". New memory structure " + memoryInfo + " will not be monitored");
                    return false;
                }
                registeredObjects.add(memoryInfo.getObject());
                return true;
            }

            if(memoryInfo.getAddType()==ApplicationDiagnosticDataType.COLLECTIONS) {
                logger.info("Object already registered id [" + id + "], info [" + memoryInfo + "]");
            } else {
                logger.info("Object was not registered " + memoryInfo);
            }
        }
        return false;
    }

    @Override
    public Long getADDIdForObject(Object obj) {
        String key = memoryObjectsToSize.get(obj);
        if(null != key) {
            ADLong id = registeredMemoryTypes.get(key);
            return id.get();
        }
        return null;
    }

    public InstanceInfo getInstanceTypeInfo(long addId) {
        return registeredIdToInstanceType.get(addId);
    }

    public MemoryInfo getMemoryInfo(long addId) {
        return registeredIdToMemoryType.get(addId);
    }

    public void flushCollections() {
        flushMemoryObjects(ApplicationDiagnosticDataType.COLLECTIONS);
    }

    /**
     * Clears both instance name maps and removes each registered instance class name from the
     * memory type registry as well, before clearing the id map.
     */
    public void flushInstanceTypes() {
        registeredInstanceTypes.clear();
        unregisteredInstanceTypes.clear();
        for(Long id: registeredIdToInstanceType.getAllKeys()) {
            InstanceInfo info = registeredIdToInstanceType.get(id);
            if(null!=info) {
                //instance type names are also removed from the memory type registry
                registeredMemoryTypes.remove(info.getClassName());
            }
        }
        registeredIdToInstanceType.clear();
    }

    public void flushMIDS() {
        flushMemoryObjects(ApplicationDiagnosticDataType.MEMORY);
    }

    /**
     * Flushes every registered memory id whose type matches, leaving the other types in place.
     */
    public void flushMemoryObjects(ApplicationDiagnosticDataType type) {
        for(Long id : registeredIdToMemoryType.getAllKeys()) {
            flushMemoryObject(type, id);
        }
    }

    /**
     * For a matching type, removes the id from all id-keyed maps and removes its objects from
     * memoryObjectsToSize, which stops their measurement and frees room under maxObjects. The
     * config id mapping is dropped only for MEMORY types.
     */
    private void flushMemoryObject(ApplicationDiagnosticDataType type, Long id) {
        MemoryInfo info = registeredIdToMemoryType.get(id);
        if(info.getAddType()==type) {
            registeredMemoryTypes.remove(info.getName());
            registeredIdToMemoryType.remove(id);
            lastMinuteMetric.remove(id);
            if(type==ApplicationDiagnosticDataType.MEMORY) {
                addIdToConfigId.remove(id);
            }
            memoryObjectsToGrowthCalculators.remove(id);
            ConcurrentIdentitySet<Object> objects = registeredIdToObject.remove(id);
            if(objects!=null && objects.getSize() > 0) {
                for(Object obj : objects.getSet()) {
                    memoryObjectsToSize.remove(obj);
                }
            }

        }
    }

    public void endDeepSizeCalculationFor(Object obj) {
    }

    @Override
    public MemoryInfo getMemoryInfoForId(long addId) {
        return registeredIdToMemoryType.get(addId);
    }

    @Override
    public boolean isObjectPresentForId(long addId) {
        // True only when the id has an object set holding at least one object.
        return registeredIdToObject.get(addId)!=null && registeredIdToObject.get(addId).getSize() > 0;
    }

    @Override
    public InstanceInfo getInstanceTypeForId(long id) {
        return registeredIdToInstanceType.get(id);
    }

    @Override
    public Long getADDIdForClassName(String className) {
        ADLong id = registeredInstanceTypes.get(className);
        if(id==null) return null;
        return id.get();
    }

    public Long getConfigIdForAddId(Long addId) {
        ADLong id = addIdToConfigId.get(addId);
        // Null when no config id was recorded for the id at registration.
        if((id)==null) return null;
        return id.get();
    }

    public int getSizeMonitoringIntervalInMins() {
        return sizeMonitoringIntervalInMins;
    }

    public void setSizeMonitoringIntervalInMins(int sizeMonitoringIntervalInMins) {
        this.sizeMonitoringIntervalInMins = sizeMonitoringIntervalInMins;
    }

    /**
     * Calculate current 'Memory' Object growth factors
     */
    void reportMemoryObjectGrowthFactor() {
        for (Long addId : memoryObjectsToGrowthCalculators.getAllKeys()) {
            //calculate growth factor only for memory objects, not for collection objects
            MemoryInfo info = registeredIdToMemoryType.get(addId);
            if(info.getAddType()==ApplicationDiagnosticDataType.MEMORY) {
                IMetricAggregator aggregator = metricReporter.getDeepSizeAggregator(ApplicationDiagnosticDataType.MEMORY, addId);
                if (aggregator.getLastAggregatedValue() > 0) {
                    reportCurrentGrowthFactor(ApplicationDiagnosticDataType.MEMORY, addId, aggregator.getLastAggregatedValue());
                }
            }
        }
    }

    /**
     * Adds a timestamped size point, then registers the id with the leak manager when the growth
     * factor is positive, or removes it otherwise, and reports the factor in every case. An id
     * with no calculator, for example after a flush, is ignored.
     */
    void reportCurrentGrowthFactor(ApplicationDiagnosticDataType type, long addId, long size) {
        GrowthFactorCalculator growthFactorCalculator = memoryObjectsToGrowthCalculators.get(addId);
        if(null!=growthFactorCalculator) {
            growthFactorCalculator.addData(ClockUtils.getCurrentTime(), size);
            long growthFactor = growthFactorCalculator.getGrowthFactor();
            if(growthFactor>0) {
                if(leakManager.registerLeakingObject(addId)) {
                    logger.info("Registered Object " + growthFactorCalculator.getObjectName() + "[" + addId + "] with LeakManager");
                }
            } else {
                if (leakManager.removeIfLeakObject(addId)) {
                    logger.info("Removed Object " + growthFactorCalculator.getObjectName() + "[" + addId + "] from LeakManager");
                }
            }
            metricReporter.reportGrowthFactor(type, addId, growthFactor);
            if(logger.isDebugEnabled()) {
                logger.debug("Reporting growth factor  for " + growthFactorCalculator.getObjectName() + " [" + addId + "], Val [" + growthFactor + "]");
            }
        }
    }


    /**
     * Sends one deep size value for the id to the metric reporter, logging it formatted at debug
     * level.
     */
    void reportDeepSizeMetric(ApplicationDiagnosticDataType type, long id, long sizeInBytes) {
        if(logger.isDebugEnabled()) {
            logger.debug("Reporting Deep size for " + type + ", id [" + id + "], size [" + StringOperations.formatInput(sizeInBytes) + "]");
        }
        metricReporter.reportDeepSize(type, id, sizeInBytes);
    }

    /**
     * Reports the stored value for the id as its deep size; ids missing from lastMinuteMetric
     * report nothing.
     */
    void reportLastMinuteMetric(ApplicationDiagnosticDataType type, long id) {
        IAgentAtomicLong val =  lastMinuteMetric.get(id);
        if(null!=val) {
            long sizeInBytes = val.get();
        metricReporter.reportDeepSize(type, id, sizeInBytes);
        }
    }


    /**
     * Populates {@link ApplicationDiagnosticDataType#MEMORY} metric category.
     *
     */
    class MemorySizeTask implements IAgentRunnable {

        private final ObjectRegistry registry;

        public MemorySizeTask(ObjectRegistry registry) {
            this.registry = registry;
        }

        @Override
        public void run() {
            try {
                _run();
            } catch(Throwable t) {
                logger.error("Error in executing Memory Size Task", t);
            }
        }

        /**
         * Runs only while the controller is reachable and the registry is enabled. With an
         * interval of 3, counter values 1 and 2 give non-zero remainders and become 2 and 3; at 3
         * the remainder is 0, so fresh sizes are computed and the counter goes back to 1, giving
         * one fresh run in three.
         */
        public void _run() {
            if(configChannel.isControllerCommunicationActive() && !disabled) {
                boolean reportCurrent = iterations.getAndIncrement() % getSizeMonitoringIntervalInMins() == 0;
                if(reportCurrent) {
                    iterations.set(1);
                }

                IMemoryCalculator calculator = calculatorFactory.getCalculator();
                // Every measured object is visited on each run; objects whose type has lost its id
                // are warned about and skipped.
                for (Object obj : memoryObjectsToSize.keySet()) {
                    String name = memoryObjectsToSize.get(obj);
                    ADLong id = registeredMemoryTypes.get(name);
                    if (id != null) {
                        MemoryInfo info = registeredIdToMemoryType.get(id.get());
                        // An id without MemoryInfo, for example after a flush, is skipped.
                        if (info == null) {
                            logger.info("Memory Info not available, skipping object");
                            continue;
                        }

                        // This check may flush a MEMORY type whose configuration no longer exists
                        // in MemoryConfigCache.
                        if(!isDeepSizeEnabled(id.get(),info.getAddType())) continue;

                        if (reportCurrent) {
                            //calculate current Deep Size
                            if(info.getAddType()==ApplicationDiagnosticDataType.MEMORY) {
                                // The handler is enabled before the deep size walk and ended after
                                // it with the measured size, so that a content summary or dump
                                // covers exactly this walk.
                                registry.objContentOperationsHandler.enableObjectContentSummaryOrDumpForMIDS(id.get(), calculator);
                                long sizeInBytes = calculator.deepSize(obj, name, id.get());
                                registry.objContentOperationsHandler.endObjectSummaryOrDumpForMIDS(id.get(), sizeInBytes, calculator);
                                // A zero deep size is not reported.
                                if(sizeInBytes==0) continue;
                                reportDeepSizeMetric(info.getAddType(), id.get(), sizeInBytes);
                           } else if(info.getAddType()==ApplicationDiagnosticDataType.COLLECTIONS) {
                                // -1 marks an object that is neither a Collection nor a Map by its
                                // info flags; it is warned about and not reported.
                                int size = -1;
                                if (info.isCollection()) {
                                    size = ((Collection) obj).size();
                                } else if (info.isMap()) {
                                    size = ((Map) obj).size();
                                }
                                if(size>-1) {
                                    // A deep size walk runs only when the handler asks for a
                                    // summary or dump at this size, while the end call below runs
                                    // either way.
                                    if(registry.objContentOperationsHandler.enableObjectContentSummaryOrAndDumpForCollections(id.get(),size, calculator)) {
                                        long sizeInBytes = calculator.deepSize(obj, name, id.get());
                                        logger.info("Object content summary/dump captured for COLLECTION " + name + "[" + id + "]" + ", current deep size [" + StringOperations.formatInput(sizeInBytes) + "]");
                                    }
                                    registry.objContentOperationsHandler.endObjectSummaryOrDumpForCollections(id.get(), calculator);
                                    // The element count is reported as the collection size and fed
                                    // to the growth calculator as its size value.
                                    registry.metricReporter.reportCollectionSize(info.getAddType(), id.get(), size);
                                    if(logger.isDebugEnabled()) {
                                        logger.debug("Reporting Collection [" + id + "], size [" + size + "]");
                                    }
                                    reportCurrentGrowthFactor(ApplicationDiagnosticDataType.COLLECTIONS, id.get(), size);
                                } else {
                                    logger.warn("Object is not of type Map or Collection");
                                }
                            }
                        } else {
                            //report last 'fixed duration' mean deep size value
                            reportLastMinuteMetric(info.getAddType(), id.get());
                        }
                    } else {
                        logger.warn("ADD ID " + id + " not in Memory and Tracked Object registered list");
                    }
                }
                // Runs after the loop, so MEMORY growth factors use the aggregated deep sizes
                // reported up to this point.
                reportMemoryObjectGrowthFactor();

                return;
            }
        }

        /**
         * COLLECTIONS follow the global collection monitoring flag. A MEMORY id needs a recorded
         * config id whose ConfigurationInfo is in MemoryConfigCache, and both that info and the
         * global object size flag must enable deep size; when the config info is gone the type is
         * flushed. Every other case returns false.
         */
        boolean isDeepSizeEnabled(long addId, ApplicationDiagnosticDataType type) {
            if(type==ApplicationDiagnosticDataType.COLLECTIONS) return ObjectMonitoringServiceConfig.isCollectionMonitoringEnabled();
            else if(type==ApplicationDiagnosticDataType.MEMORY) {
                ADLong configId = addIdToConfigId.get(addId);
                if(null!=configId) {
                    ConfigurationInfo configInfo = MemoryConfigCache.getConfigInfo(configId.get());
                    if(null!=configInfo) {
                        return configInfo.isDeepSizeEnabled() && ObjectMonitoringServiceConfig.isObjectSizeMonitoringEnabled();
                    } else {
                        flushMemoryObject(type,addId);
                    }
                }
            }
            return false;
        }
    }

}
