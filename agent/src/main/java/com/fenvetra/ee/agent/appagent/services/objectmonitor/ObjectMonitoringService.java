/*
 * Wires the agent's object and memory monitoring together and turns configuration properties into
 * settings for the collection tracker, the object registry, instance counting, size tracking and
 * on-demand operations. The kernel is expected to call setServiceContext, configure, start and
 * allServicesStarted in that order. configure reads the service config and registers this object
 * for property changes. start builds the operations manager and size-tracking manager, registers
 * two config data channels, then replays every stored property through servicePropertyChanged, and
 * allServicesStarted switches collection tracking on. Later property changes also arrive at
 * servicePropertyChanged, which dispatches on the name and mostly writes static fields of other
 * classes.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.LogCaptureHandler;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MemoryAndCacheConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.OperationInfoConfigurationListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.LeakManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitoringRuleApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.PeriodicCollectionCaptureTriggerRule;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.ActivityTraceForCollectionsMethodFilter;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionsRuleApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.LeakCandidateEvaluatorTaskManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.OnDemandCollectionCaptureHandler;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.custommemorystructures.MIDSManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountingManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ObjectContentOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.spi.IAgentOperationsManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.spi.IObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activitytracing.ActivityTraceSettings;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.config.AObjectMonitoringServiceTags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.transactiondefinition.config.xml.ParserUtil;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.lang.instrument.Instrumentation;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marked as a single instance because the static fields below are overwritten by the constructor
 * and by start, so a second instance would replace what the static getters return.
 */
@Singleton
public class ObjectMonitoringService extends AObjectMonitoringServiceTags
        implements IObjectMonitoringService, IServicePropertyListener
{	
	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.ObjectMonitoringService");
	
	/**
	 * Channel names under which start registers the two config data listeners with the config
	 * manager.
	 */
	private static final String MEMORY_AND_CACHE_CONFIG_CHANNEL = "memory-and-cache-config-channel";
	private static final String AGENT_OPERATIONS_CONFIG_CHANNEL = "agent-operations-config-channel";
	
    /**
     * Static copies served by the static getters: objRegistry is set in the constructor, while
     * opsMgr and eventService are set in start, so before start the last two are null.
     */
    private static ObjectRegistry objRegistry;
    private static IAgentOperationsManager opsMgr;
    private static IEventGenerationService eventService;

	private final ObjectRegistry objectRegistry;
    private final InstanceCountingManager instanceCountingManager;
	private final LeakManager leakManager;
	private final IAgentSchedulerManager schedulerManager;
    private final IAgentInstallManager installManager;
	
	/**
	 * Set by setServiceContext; configure, start and allServicesStarted all reach the kernel or
	 * Instrumentation through it, so it has to be set first.
	 */
	private IAgentServiceContext serviceContext;
	
    private IServiceConfig serviceConfig;
    private MemoryAndCacheConfigurationChannel memoryAndCacheConfigChannel;
    private Instrumentation instrumentation;
    /**
     * Class name lists read from the custom config element in configure; they stay null when the
     * element or child is absent and are passed to CollectionTracker.initialize as they are.
     */
    private String[] mapClassesToInclude;
    private String[] collectionClassesToInclude;
    private OperationInfoConfigurationListener opsConfigChannel;
	private IBCIEngineService bciEngine;
	private MIDSManager midsManager;
	/**
	 * Static like opsMgr and assigned in start, before the property replay that may need it.
	 */
	private static LeakCandidateEvaluatorTaskManager leakCandidateEvalMgr;
	
	/**
	 * Written by servicePropertyChanged and read only in initializeCollectionTracking; volatile so
	 * that read sees the latest write even from another thread. False, the default, selects
	 * collection tracking without init instrumentation.
	 */
	private volatile boolean enableCollectionInitInstrumentation;
	private static final String java15EventMsg = "###### The current java version will not support the following features : " +
			"[Activity/Allocation Tracing], [Automatic Collection Monitoring] operations";
	
    /**
     * Publishes the injected registry to the static objRegistry at once, so getObjectRegistry
     * works before start; nothing is started or scheduled here.
     */
    @Inject
	public ObjectMonitoringService(LeakManager leakManager, ObjectRegistry objectRegistry, IBCIEngineService bciEngine,  
			InstanceCountingManager instanceCountingManager, IAgentSchedulerManager schedulerManager, IAgentInstallManager installManager) {
		this.objectRegistry = objectRegistry;
        this.instanceCountingManager = instanceCountingManager;
        setObjectRegistry(objectRegistry); 
		this.leakManager = leakManager;
		this.bciEngine = bciEngine;
		this.schedulerManager = schedulerManager;
		this.installManager = installManager;
	} 

    
	/**
	 * The same string is the service name used when registering the property listener in configure
	 * and when replaying properties in start.
	 */
	public String getName()
	{
		return "ObjectMonitoringService";
	}
	
	/**
	 * Must run before configure and start, which both dereference serviceContext; the
	 * Instrumentation kept here is handed to CollectionTracker in allServicesStarted.
	 */
	@Override
	public void setServiceContext(IServiceContext serviceCtx) {
		this.serviceContext = (IAgentServiceContext) serviceCtx;
        this.instrumentation = serviceContext.getInstrumentation();
	}

	@Override
	public void configure(IServiceConfig serviceConfig) throws ConfigException {
        this.serviceConfig = serviceConfig;
		// The leak manager receives the raw property map before any property is dispatched through
		// servicePropertyChanged.
		leakManager.init(serviceConfig.getConfigProperties());
        
        IServiceConfigData customConfig = serviceConfig.getCustomConfig();
        // Custom config is optional; without it both include lists remain null.
        if (null != customConfig) {
            Element configurationElem = (Element) customConfig.getConfigElement();
            
            // Only direct children of the configuration element are looked at; each matching
            // element is converted by ParserUtil into a string array.
            Element includeMapClassesElem = XMLParseUtility.getFirstDirectChildUnderWithName(configurationElem, "map-class-names");
            if (includeMapClassesElem != null) {
                mapClassesToInclude = ParserUtil.convertNode(includeMapClassesElem).getInList();
            }
            Element includeCollectionClassesElem = XMLParseUtility.getFirstDirectChildUnderWithName(configurationElem, "collection-class-names");
            if (includeCollectionClassesElem != null) {
                collectionClassesToInclude = ParserUtil.convertNode(includeCollectionClassesElem).getInList();
            }
        }
        
        // Names whose later changes are delivered to servicePropertyChanged under the service
        // name. start separately replays whatever keys the stored config map holds, which is why
        // handlers also exist for some names not listed here.
        String[] props = {"enable-collection-monitoring", "enable-instance-monitoring", "enable-object-size-monitoring", 
        		"collection-evaluation-interval-in-minutes", "capture-allocation-site-on-collection-instantiation", 
        		"disable-collection-capture", "max-collections-to-track", "minimum-age-for-evaluation-in-minutes",
                "minimum-size-for-alarm-in-mb",  "max-collections-to-register", "minimum-size-for-evaluation-in-mb",
                "jmap-histo-option", "show-appdynamics-classes", "memory-calculator-max-depth", 
                "memory-calculator-total-objects", "log-object-monitoring-events", "capture-activity-traces", 
                "capture-object-content-summary", "capture-collections-on-demand-capture-period-in-mins-survival-age-in-mins",
                "on-demand-collections-capture-period",
        		"on-demand-captured-collections-minimum-age-for-evaluation",
        		"maximum-duration-for-object-content-summary-operation-in-mins", "maximum-duration-for-activity-trace-operation-in-mins",
        		"capture-object-content-dump", "capture-object-content-dump", "maximum-activity-trace-stack-depth",
        		"max-objects", "minimum-number-of-elements-in-collection-to-deep-size", 
        		"capture-collections-on-demand-capture-period-in-mins-survival-age-in-mins", 
        		"capture-activity-traces-for-classname-method-duration-in-minutes",
        		"map-classnames-for-init-instrumentation", "map-classnames-for-activity-trace-instrumentation",
        		"collection-classnames-for-init-instrumentation","collection-classnames-for-activity-trace-instrumentation",
        		"use-access-methods-for-activity-tracing",
        		"memory-size-interval-in-minutes","exclusive-map-classnames-for-init-instrumentation",
        		"exclusive-map-classnames-for-activity-trace-instrumentation","exclusive-collection-classnames-for-init-instrumentation",
        		"exclusive-collection-classnames-for-activity-trace-instrumentation", "enable-collection-init-instrumentation",
        		"max-instance-types-to-register", "max-objects", "collection-capture-periodic-task-interval-in-mins", 
        		"initial-delay-to-start-periodic-collection-capture-in-mins", "enable-periodic-collection-capture",
        		"capture-agent-logs", "capture-thread-dumps","max-new-loggers", "instance-monitoring-sample-frequency",
        		"instance-monitoring-initial-delay"};
        serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener("ObjectMonitoringService", props, this);  
	}

	/**
	 * Order matters here: the event service is fetched first because the operations manager,
	 * instance counting, size tracking and leak candidate manager all take it, and opsMgr must
	 * exist before the listener and the property replay, whose handlers call
	 * opsMgr.getLeakDetectionService().
	 */
	@Override
    public void start() throws ServiceStartException
    {
        eventService = serviceContext.getEventHandler().getEventService();
        
        // All scheduled work built in this method shares the agent's global scheduler.
        IAgentScheduledExecutorService scheduler = schedulerManager.getAgentGlobalScheduler();
        opsMgr = OperationsManagerFactory.createOperationsManager(objectRegistry, scheduler, eventService, bciEngine,
                serviceContext, installManager);
    	// The leak manager only gets the operations manager now, after configure has already
    	// initialised it with the properties.
    	leakManager.setOperationsManager(opsMgr);
        
        opsConfigChannel = new OperationInfoConfigurationListener(opsMgr);
        // Operation info arriving on the operations channel is handed straight to opsMgr through
        // this listener.
        serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(AGENT_OPERATIONS_CONFIG_CHANNEL, opsConfigChannel);        
        
        instanceCountingManager.initialize(eventService);
        
        // One rule applier is shared by the size-tracking manager and the memory-and-cache
        // channel, so rules from either source go through the same applier.
        MemoryMonitoringRuleApplier memoryMonitoringRuleApplier = new MemoryMonitoringRuleApplier(logger, bciEngine, scheduler);
        midsManager = new MIDSManager(memoryMonitoringRuleApplier, eventService);
        
        memoryAndCacheConfigChannel = new MemoryAndCacheConfigurationChannel(memoryMonitoringRuleApplier, instanceCountingManager, 
        		objectRegistry);
        serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(MEMORY_AND_CACHE_CONFIG_CHANNEL, 
                memoryAndCacheConfigChannel);
        
        leakCandidateEvalMgr = new LeakCandidateEvaluatorTaskManager(eventService);
        // Replaying each stored property runs the same handlers as a live change, so initial
        // values and later updates take one path; it comes last because handlers need opsMgr,
        // midsManager and the leak candidate manager created above.
        Map<String, String> configProps = serviceConfig.getConfigProperties();
        for (String propName : configProps.keySet()) {
        	servicePropertyChanged("ObjectMonitoringService", propName, configProps.get(propName));
        }
	}


	/**
	 * Runs once all services are up, when the event service and Instrumentation from the earlier
	 * steps are available.
	 */
	@Override
    public void allServicesStarted() {
        initializeCollectionTracking();
    }
    
    private void initializeCollectionTracking() {
        // The tracker is initialised even when collection monitoring is off; only the enabling
        // below depends on the flags.
        CollectionTracker.initialize(instrumentation, eventService, bciEngine, mapClassesToInclude, collectionClassesToInclude);  
        if(ObjectMonitoringServiceConfig.isCollectionMonitoringEnabled()) {
        	// The flag holds the value replayed in start or changed since; true enables full
        	// tracking, otherwise tracking starts without init instrumentation.
        	if(enableCollectionInitInstrumentation) {
        		CollectionTracker.enable();
        	} else {
            	CollectionTracker.enableWithNoInitInstrumentation();
        	}
        }
    }
    
	/**
	 * Null until start has created the operations manager.
	 */
	public static IAgentOperationsManager getOperationsManager()
	{
		return opsMgr;
	}
	
	/**
	 * Null until start has created the manager.
	 */
	public static LeakCandidateEvaluatorTaskManager getLeakCandidateEvaluatorTaskManager()
	{
		return leakCandidateEvalMgr;
	}
	
	/**
	 * Null until start has fetched the event service.
	 */
	public static IEventGenerationService getEventService()
	{
		return eventService;
	}

	/**
	 * Stopping is not supported by this service; every call throws UnsupportedOperationException.
	 */
	public void stop() throws ServiceStopException
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Needs start to have run, since opsMgr and midsManager are created there. Collection tracking
	 * is disabled first and size tracking last.
	 */
	@Override
	public void hotDisable() {
		CollectionTracker.hotDisable();
	    opsMgr.hotDisable();
        instanceCountingManager.hotDisable();
        objectRegistry.hotDisable();
        midsManager.hotDisable();
	}
	
	/**
	 * Needs start to have run as well; unlike hotDisable, the registry is enabled before the
	 * operations manager.
	 */
	@Override
	public void hotEnable() {
        CollectionTracker.hotEnable();
        objectRegistry.hotEnable();
        opsMgr.hotEnable();
        instanceCountingManager.hotEnable();
        midsManager.hotEnable();
	}
	
	public static ObjectRegistry getObjectRegistry()
	{
		return objRegistry;
	}

	/**
	 * Replaces the shared static registry; the constructor calls this with the injected instance.
	 */
	public static void setObjectRegistry(ObjectRegistry objectRegistry)
	{
		ObjectMonitoringService.objRegistry = objectRegistry;
	}
	
	/**
	 * The first branch whose name matches wins, and names matched by none fall to
	 * setIfCustomIncludesForInitAndActivityTraceInstrumentation. Numeric parsing falls back to a
	 * default, often the current value, so an unparsable number leaves that setting unchanged.
	 * Branches that use opsMgr or midsManager need start to have run.
	 */
	@Override
	public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
		logger.info(serviceName + " property " + propertyName + " changed to " + newPropertyValue);
		if("enable-instance-monitoring".equals(propertyName)) {
			// The config is read back after setting it because the setter can leave instance
			// monitoring off even when true was requested; that case lands in the else branch and
			// logs that the platform can't support it.
			boolean enabling = StringOperations.safeParseBoolean(newPropertyValue, false);
			ObjectMonitoringServiceConfig.setInstanceMonitoringEnabled(enabling);
			if(ObjectMonitoringServiceConfig.isInstanceMonitoringEnabled()) {
		    	instanceCountingManager.enable(); 
			}
			else {
				if (enabling) {
					logger.info("Object Instance Monitoring cannot be enabled on this platform");
				}
		    	instanceCountingManager.disable();
		    	// Turning instance monitoring off also stops constructor tracking in the leak
		    	// detection service.
		    	opsMgr.getLeakDetectionService().disableConstructorTracking();
			}
		}
		else if("enable-collection-monitoring".equals(propertyName)) {
			//Collection monitoring doesn't need instance monitoring to be on
			ObjectMonitoringServiceConfig.setCollectionMonitoringEnabled(StringOperations.safeParseBoolean(newPropertyValue, false));
			if(!ObjectMonitoringServiceConfig.isCollectionMonitoringEnabled()) {
				// Disabling stops the tracker and also tells leak detection to drop collection
				// tracking.
				CollectionTracker.disable();
				opsMgr.getLeakDetectionService().disableCollectionTracking();
			} else if (!AgentProperties.getInstance().isInPreMain() && ObjectMonitoringServiceConfig.isCollectionMonitoringEnabled()){
				CollectionTracker.enableWithNoInitInstrumentation();
				if(!PeriodicCollectionCaptureTriggerRule.ENABLE_PERIODIC_COLLECTION_CAPTURE) {
					String msg = "Collection capture was enabled after server startup. Please use on demand sessions " +
							"to capture growing collections";
					logger.info(msg);
				    sendEvent(msg, "Collections Tracking");		    
				}
			}
		}
		else if("enable-object-size-monitoring".equals(propertyName)) {			
			ObjectMonitoringServiceConfig.setObjectSizeMonitoringEnabled(StringOperations.safeParseBoolean(newPropertyValue, false));
	    	if(ObjectMonitoringServiceConfig.isObjectSizeMonitoringEnabled()) {
	    		midsManager.enable();
	    	}
	    	else {
	    		midsManager.disable();
	    		// Turning size monitoring off also stops size tracking in the leak detection
	    		// service.
	    		opsMgr.getLeakDetectionService().disableMIDSTracking();
	    	}
		}		
		else if("minimum-age-for-evaluation-in-minutes".equals(propertyName)) {
			CollectionTracker.MINIMUM_AGE_FOR_EVALUATION_IN_MINUTES = StringOperations.safeParseInteger(newPropertyValue, 
					CollectionTracker.MINIMUM_AGE_FOR_EVALUATION_IN_MINUTES_DEFAULT );
		}		
		else if("minimum-size-for-evaluation-in-mb".equals(propertyName)) {
			// Megabytes become bytes in int arithmetic, so "5" gives 5 * 1024 * 1024 = 5242880,
			// while 2048 or more would pass Integer.MAX_VALUE.
			CollectionTracker.MINIMUM_SIZE_FOR_EVALUATION_BYTES = 
				StringOperations.safeParseInteger(newPropertyValue, 
						CollectionTracker.MINIMUM_SIZE_FOR_EVALUATION_MB_DEFAULT ) * 1024 * 1024 ;
		}
		else if("capture-allocation-site-on-collection-instantiation".equals(propertyName)) {
			CollectionTracker.CAPTURE_ALLOCATION_SITE = StringOperations.safeParseBoolean(newPropertyValue, false);
		}
		else if("disable-collection-capture".equals(propertyName)) {
			// Only true acts here; false just clears the flag and does not re-enable
			// instrumentation.
			CollectionTracker.DISABLE_COLLECTION_INSTRUMENTATION_WITHOUT_FLUSHING = StringOperations.safeParseBoolean(newPropertyValue, false);
			if(CollectionTracker.DISABLE_COLLECTION_INSTRUMENTATION_WITHOUT_FLUSHING) {
				CollectionTracker.disableInstrumentationWithoutFlushing();
			}
		}
		else if("jmap-histo-option".equals(propertyName)) {
			// An empty value leaves the current jmap option in place.
			if(!StringOperations.isEmpty(newPropertyValue))
				instanceCountingManager.setJMapHistoOption(newPropertyValue);
		}
		else if("show-appdynamics-classes".equals(propertyName)) {
			ObjectMonitoringServiceConfig.setShowAppDynamicsClasses(StringOperations.safeParseBoolean(newPropertyValue, false));			
		}
		else if("memory-calculator-total-objects".equals(propertyName)) {
			// The same visit limit goes to CollectionTracker and the registry so both calculators
			// stop at the same count; unparsable input gives 500000.
			int maxObj = StringOperations.safeParseInteger(newPropertyValue, 500000);
			CollectionTracker.setCalculatorMaxVisit(maxObj);
			objectRegistry.setCalculatorMaxVisit(maxObj);
		}
		else if("memory-calculator-max-depth".equals(propertyName)) {
			// Depth limit shared by both calculators; unparsable input gives 500000.
			int maxDepth = StringOperations.safeParseInteger(newPropertyValue, 500000);
			CollectionTracker.setCalculatorMaxDepth(maxDepth);
			objectRegistry.setCalculatorMaxDepth(maxDepth);			
		}
		else if("collection-capture-period-in-minutes".equals(propertyName)) {
			CollectionTracker.COLLECTION_CAPTURE_PERIOD_IN_MINUTES = StringOperations.safeParseInteger(newPropertyValue, 
					CollectionTracker.COLLECTION_CAPTURE_PERIOD_IN_MINUTES_DEFAULT );
		}
		else if("log-object-monitoring-events".equals(propertyName)) {
			ObjectMonitoringServiceConfig.setEnableEventLogging(StringOperations.safeParseBoolean(newPropertyValue, false));
		}
		else if("capture-activity-traces".equals(propertyName)) {
			handleActivityTraceOperations(newPropertyValue);
		}
		else if("capture-object-content-summary".equals(propertyName)) {
			handleContentSummaryOperations(newPropertyValue);
		}
		else if("capture-object-content-dump".equals(propertyName)) {
			handleContentDumpOperations(newPropertyValue);
		}
		else if("minimum-number-of-elements-in-collection-to-deep-size".equals(propertyName)) {
			// The current value is the fallback, so bad input keeps it; the on-demand and trace
			// limits below follow the same pattern.
			CollectionTracker.MINIMUM_NUMBER_OF_ELEMENTS_IN_COLLECTION_TO_DEEP_SIZE = StringOperations.safeParseInteger(newPropertyValue, 
					CollectionTracker.MINIMUM_NUMBER_OF_ELEMENTS_IN_COLLECTION_TO_DEEP_SIZE);
		}
		else if("on-demand-collections-capture-period".equals(propertyName)) {
			OnDemandCollectionCaptureHandler.ON_DEMAND_CAPTURE_COLLECTION_DURATION_IN_MINS = 
				StringOperations.safeParseInteger(newPropertyValue, 
						OnDemandCollectionCaptureHandler.ON_DEMAND_CAPTURE_COLLECTION_DURATION_IN_MINS);
		}
		else if("on-demand-captured-collections-minimum-age-for-evaluation".equals(propertyName)) {
			OnDemandCollectionCaptureHandler.ON_DEMAND_CAPTURED_COLLECTION_MINIMUM_AGE_IN_MINS = 
				StringOperations.safeParseInteger(newPropertyValue, 
						OnDemandCollectionCaptureHandler.ON_DEMAND_CAPTURED_COLLECTION_MINIMUM_AGE_IN_MINS);
		}
		else if(!AgentProperties.getInstance().isInPreMain() && 
				"capture-collections-on-demand-capture-period-in-mins-survival-age-in-mins".equals(propertyName)) {
			// Skipped during premain; the name then matches no later branch and reaches the
			// fallback method, which does nothing with it.
			captureCollectionsOnDemand(newPropertyValue);
		}
		else if("maximum-duration-for-object-content-summary-operation-in-mins".equals(propertyName)) {
			ObjectContentOperationsHandler.MAX_DURATION_FOR_OBJECT_CONTENT_SUMMARY_IN_MINS = 
				StringOperations.safeParseInteger(newPropertyValue, 
						ObjectContentOperationsHandler.MAX_DURATION_FOR_OBJECT_CONTENT_SUMMARY_IN_MINS);
		}
		else if("maximum-duration-for-activity-trace-operation-in-mins".equals(propertyName)) {
			ActivityTraceSettings.MAX_PERIOD_TO_TRACE_IN_MINS = 
				StringOperations.safeParseInteger(newPropertyValue, ActivityTraceSettings.MAX_PERIOD_TO_TRACE_IN_MINS);
		}
		else if("maximum-activity-trace-stack-depth".equals(propertyName)) {
			ActivityTraceSettings.MAX_STACK_DEPTH = 
				StringOperations.safeParseInteger(newPropertyValue, ActivityTraceSettings.MAX_STACK_DEPTH);
		}
		else if("memory-calculator-include-class-names".equals(propertyName)) {
			// Include and exclude lists share one parser; the boolean picks which registry setter
			// receives the set.
			setExcludeIncludeClassNamesForCalculator(newPropertyValue, false );
		}
		else if("memory-calculator-exclude-class-names".equals(propertyName)) {
			setExcludeIncludeClassNamesForCalculator(newPropertyValue, true);	
		}
		else if("enable-collection-init-instrumentation".equals(propertyName)) {
			// Only read by initializeCollectionTracking, so a change after allServicesStarted does
			// not alter tracking that was already enabled there.
			this.enableCollectionInitInstrumentation = StringOperations.safeParseBoolean(newPropertyValue, false); 
		}
		else if(!AgentProperties.getInstance().isInPreMain() && 
				"capture-activity-traces-for-classname-method-duration-in-minutes".equals(propertyName)) {
			captureActivityTracesForClassAndMethod(newPropertyValue);
		}
		else if("methods-for-activity-tracing".equals(propertyName)) {
			// Comma list of method names for the collection activity trace filter, such as
			// "put,get,peek".
			includeCustomMethodsForActivityTracing(newPropertyValue);
		}
		else if ("use-access-methods-for-activity-tracing".equals(propertyName)) {
			ActivityTraceSettings.useAccessMethodsForActivityTrace = StringOperations.safeParseBoolean(newPropertyValue, false);
		}
		else if("memory-size-interval-in-minutes".equals(propertyName)) {
			// Unparsable input gives 1 minute here, 200 instance types and
			// ObjectRegistry.MAX_OBJECTS objects in the two branches below.
			objectRegistry.setSizeMonitoringIntervalInMins(StringOperations.safeParseInteger(newPropertyValue, 1));
		}
		else if("max-instance-types-to-register".equals(propertyName)) {
			objectRegistry.setMaxInstanceTypes(StringOperations.safeParseInteger(newPropertyValue, 200));
		}
		else if("max-objects".equals(propertyName)) {
			objectRegistry.setMaxObjects(StringOperations.safeParseInteger(newPropertyValue, ObjectRegistry.MAX_OBJECTS));
		}
		else if("max-new-loggers".equals(propertyName)) {
			// Static limit on LogCaptureHandler; unparsable input gives 20.
			LogCaptureHandler.maxNewLoggers = StringOperations.safeParseInteger(newPropertyValue, 20);
		}
		else if("instance-monitoring-sample-frequency".equals(propertyName)) {
			// The current interval is the fallback, so bad input keeps the same interval.
			int interval = StringOperations.safeParseInteger(newPropertyValue, 
					instanceCountingManager.getInstanceCountingTaskIntervalInSecs());
			instanceCountingManager.updateInstanceCountingTaskInterval(interval);
		} else if("instance-monitoring-initial-delay".equals(propertyName)) {
			instanceCountingManager.setInstanceCountingTaskInitialDelayInSecs(
					StringOperations.safeParseInteger(newPropertyValue, 
							instanceCountingManager.getInstanceCountingTaskInitialDelayInSecs()));
		}
		else if(!AgentProperties.getInstance().isInPreMain() && "capture-agent-logs".equals(propertyName)) {
			// Gated on premain like the other capture requests above, so during startup it reaches
			// the fallback method and is dropped.
			captureAgentLogs(newPropertyValue);
		}
		else if(!AgentProperties.getInstance().isInPreMain() && "capture-thread-dumps".equals(propertyName)) {
			captureThreadDumps(newPropertyValue);
		}
		else  {
			// Class name lists and the periodic capture settings are handled there, along with the
			// premain-gated names, which match none of its branches.
			setIfCustomIncludesForInitAndActivityTraceInstrumentation(newPropertyValue, propertyName);
		}
    }
    
    /**
     * Turns collection monitoring on without init instrumentation, the same steps as a runtime
     * enable of enable-collection-monitoring but without the event.
     */
    public static void enableCollectionTracking() {
    	ObjectMonitoringServiceConfig.setCollectionMonitoringEnabled(true);
    	CollectionTracker.enableWithNoInitInstrumentation();	
    }
	
	/**
	 * Needs at least two comma-separated parts and passes the first two to the thread dump
	 * service: "a,b" gives ("a", "b"), extra parts are ignored, and a single part throws an index
	 * exception that the catch logs.
	 */
	private void captureThreadDumps(String newPropertyValue) {
		if(StringOperations.isEmpty(newPropertyValue)) return;
		try {
			String[] threadDumpProperties = StringRegexOperations.split(newPropertyValue, ",");
			if(null != threadDumpProperties && threadDumpProperties.length > 0) {
				opsMgr.getAgentThreadDumpService().handleCaptureThreadDumps(
						threadDumpProperties[0], threadDumpProperties[1]);
			}
		}
		catch(Exception e) {
			logger.error("Error parsing property value [" + newPropertyValue + "]. Please make sure to specify" +
					" the value as <logger name, logger level, durationInMins>." +
					" Ex: capture-agent-logs:com.fenvetra,debug,10");
		}
	}
	
    /**
     * Needs start to have run for opsMgr; the caller skips it during premain.
     */
    private void captureAgentLogs(String newPropertyValue) {
        if(StringOperations.isEmpty(newPropertyValue)) return;        
        try {
        	// Expects "<logger>,<level>,<minutes>", for example "com.fenvetra,debug,10". Fewer
        	// parts raise an index exception, which the catch logs.
        	String[] logProperties = StringRegexOperations.split(newPropertyValue, ",");
        	if(null != logProperties && logProperties.length > 0) {
        		String loggerName = logProperties[0];
        		String level = logProperties[1];
        		int duration = StringOperations.safeParseInteger(logProperties[2]);
        		
        		opsMgr.getAgentLogCaptureService().handleCaptureAgentLogs(loggerName, 
        				level, duration);
        	}
        } 
        catch(Exception e) {
        	logger.error("Error parsing property value [" + newPropertyValue + "]. Please make sure to specify" +
        			" the value as <logger name, logger level, durationInMins>." +
					" Ex: capture-agent-logs:com.fenvetra,debug,10");
        }		
	}


	/**
	 * A set collapses duplicates, so "put,get,put" installs {put, get}; the catch takes Throwable,
	 * so any failure is logged and never reaches the caller.
	 */
	private void includeCustomMethodsForActivityTracing(String newPropertyValue) {
    	if(StringOperations.isEmpty(newPropertyValue)) return;
    	try {
    		String[] methods = StringRegexOperations.split(newPropertyValue, ",");
    		if(null != methods && methods.length > 0) {    			
    			Set<String> _methods = new HashSet<String>(methods.length);
    			_methods.addAll(CollectionHelper.asList(methods));
    			ActivityTraceForCollectionsMethodFilter.setCustomIncludeMethods(_methods);    			
    		}
    	}
    	catch(Throwable e) {
    		logger.error("Error parsing property value [" + newPropertyValue + "]. Please make sure to specify" +
					" the value as <methodName1,methodName2>." +
					" Ex: put,get,peek");
    	}
    	
    }
    
    /**
     * Does nothing for empty values; otherwise the value is split on commas and each list name
     * goes to its matching CollectionsRuleApplier call. Names that match no branch, such as
     * premain-gated requests, end after the split.
     */
    private void setIfCustomIncludesForInitAndActivityTraceInstrumentation(String newPropertyValue, String propertyName) {
    	if(StringOperations.isEmpty(newPropertyValue)) return;
    	try {
    		String[] clsNames = StringRegexOperations.split(newPropertyValue, ",");
    		if("map-classnames-for-init-instrumentation".equals(propertyName)) {
    			CollectionsRuleApplier.includeCustomMapClassesForInitInstrumentation(clsNames);
    		}
    		else if("map-classnames-for-activity-trace-instrumentation".equals(propertyName)) {
    			CollectionsRuleApplier.includeCustomMapClassesForActivityTrace(clsNames);
    		}
    		else if("collection-classnames-for-init-instrumentation".equals(propertyName)) {
    			CollectionsRuleApplier.includeCustomCollectionClassesForInitInstrumentation(clsNames);
    		}
    		else if("collection-classnames-for-activity-trace-instrumentation".equals(propertyName)) {
    			CollectionsRuleApplier.includeCustomCollectionClassesForActivityTrace(clsNames);
    		}
    		else if("exclusive-map-classnames-for-init-instrumentation".equals(propertyName)) {
    			CollectionsRuleApplier.includeExclusiveMapClassesForInitInstrumentation(clsNames);
    		}
    		else if("exclusive-map-classnames-for-activity-trace-instrumentation".equals(propertyName)) {
    			CollectionsRuleApplier.includeExclusiveMapClassesForActivityTrace(clsNames);
    		}
    		else if("exclusive-collection-classnames-for-init-instrumentation".equals(propertyName)) {
    			CollectionsRuleApplier.includeExclusiveCollectionClassesForInitInstrumentation(clsNames);
    		}
    		else if("exclusive-collection-classnames-for-activity-trace-instrumentation".equals(propertyName)) {
    			CollectionsRuleApplier.includeExclusiveCollectionClassesForActivityTrace(clsNames);
    		}
    		else if("enable-collection-init-instrumentation".equals(propertyName)) {
    			this.enableCollectionInitInstrumentation = StringOperations.safeParseBoolean(newPropertyValue, false); 
    		}
    		else if("enable-periodic-collection-capture".equals(propertyName)) {
    			//try to update the rule directly. If not, then update static variable						
    			PeriodicCollectionCaptureTriggerRule aldTrigger = CollectionTracker.getPeriodicCollectionCaptureTriggerRule();
    			// When the tracker already holds a periodic capture rule the change goes to that
    			// live rule; otherwise only the static field on the rule class is set.
    			if(aldTrigger != null) {
    				aldTrigger.handlePropertyChange(propertyName, newPropertyValue);
    			}
    			else {
    				PeriodicCollectionCaptureTriggerRule.ENABLE_PERIODIC_COLLECTION_CAPTURE
    					= StringOperations.safeParseBoolean(newPropertyValue, false);
    			}
    		}
    		else if("collection-capture-periodic-task-interval-in-mins".equals(propertyName)) {
    			PeriodicCollectionCaptureTriggerRule aldTrigger = CollectionTracker.getPeriodicCollectionCaptureTriggerRule();
    			if(aldTrigger != null) 
    			{
    				aldTrigger.handlePropertyChange(propertyName, newPropertyValue);  				
    			}
    			else {
    				// The current value is the fallback, so bad input leaves the interval
    				// unchanged; the initial delay branch below works the same way.
    				PeriodicCollectionCaptureTriggerRule.COLLECTION_CAPTURE_PERIODIC_TASK_INTERVAL_IN_MIN = 
    					StringOperations.safeParseInteger(newPropertyValue, PeriodicCollectionCaptureTriggerRule.
    						COLLECTION_CAPTURE_PERIODIC_TASK_INTERVAL_IN_MIN);
    			}      			
    		}
    		else if("initial-delay-to-start-periodic-collection-capture-in-mins".equals(propertyName)) {
    			PeriodicCollectionCaptureTriggerRule aldTrigger = CollectionTracker.getPeriodicCollectionCaptureTriggerRule();
    			if(aldTrigger != null) 
    			{
    				aldTrigger.handlePropertyChange(propertyName, newPropertyValue);  				
    			}
    			else {
    				PeriodicCollectionCaptureTriggerRule.INITIAL_DELAY_TO_START_PERIODIC_COLLECTION_CAPTURE_IN_MINS = 
    					StringOperations.safeParseInteger(newPropertyValue, PeriodicCollectionCaptureTriggerRule.
    						INITIAL_DELAY_TO_START_PERIODIC_COLLECTION_CAPTURE_IN_MINS);
    			}      
    		}
    	}
    	catch(Throwable e) {
    		logger.error("Error parsing property value [" + newPropertyValue + "] for property [" + propertyName 
    				+ "]. Please make sure to specify the value as <className1, className2>. " +
    						"Ex: java.util.HashMap,java.util.TreeMap");
    	}
    }
    
    /**
     * Needs exactly three colon-separated parts, className:methodName:minutes, so
     * "java.util.HashMap$Entry:init:5" traces HashMap$Entry.<init> for 5 minutes; any other count
     * logs a warning and starts nothing.
     */
    private void captureActivityTracesForClassAndMethod(String newPropertyValue) {
        if(StringOperations.isEmpty(newPropertyValue)) return;        
        try {
        	String[] clsNameAndMethodName = StringRegexOperations.split(newPropertyValue, ":");
        	if(null != clsNameAndMethodName && clsNameAndMethodName.length == 3) {
        		String className = clsNameAndMethodName[0];
        		String methodName = clsNameAndMethodName[1];
        		
        		if(StringOperations.isEmpty(className) || StringOperations.isEmpty(methodName)) {
        			logger.info("Can't start activity trace for " + className + ", " + methodName + ", both must be non empty");
        			return;
        		}
        		
        		// ThreadLocal and its nested classes are refused before any trace starts.
        		if(className.startsWith("java.lang.ThreadLocal")) {
        			logger.info("Can't start Activity Trace for java.lang.ThreadLocal and it's inner classes");
        			return;
        		}
        		
        		// "init" is mapped to the JVM constructor name "<init>", so a constructor can be
        		// named without angle brackets.
        		if("init".equals(methodName)) {
        			methodName = "<init>";
        		}
        		
        		// Unlike the other parsers this throws on a bad number; the catch logs it and no
        		// session is started.
        		int duration = Integer.parseInt(clsNameAndMethodName[2]);
        		logger.info("Starting On Demand activity trace session for " + className + ", " + methodName + ", for " + duration + " mins.");
        		opsMgr.getLeakDetectionService().handleActivityTraceForClassAndMethod(
        				className, methodName, duration);
        		
        		
        	}
        	else {
        		logger.warn("Unable to start activity trace for className.methodName as the property value [" + 
        				newPropertyValue + "] is not specified correctly. Ex: java.util.HashMap$Entry:init:5");
        	}
        }
        catch(Throwable e) {
        	logger.error("Error parsing property value [" + newPropertyValue+ "] for property " +
        			"[capture-activity-traces-for-classname-and-method]. Please make sure to specify the value as <className>:<methodName>. " +
						"Ex: com.Foo:get");
        }
    }
    
	 /**
	  * Builds an INFO event of type MEMORY with an empty property map and the given sub type, and
	  * adds it through the call that ignores event limits; eventService must already be set by
	  * start.
	  */
	 private void sendEvent(String msg, String subType) {
	      AgentEventData eventData = 
	          new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.INFO, 
	              EventType.MEMORY, CollectionHelper.emptySerializableMap(), msg); 
	      eventData.setSubType(subType);
	      eventService.addApplicationEventIgnoreLimits(eventData);
	}


	/**
	 * Builds a set from the comma list, so duplicate names collapse, and hands the whole set to
	 * the registry as its custom include or exclude list.
	 */
	private void setExcludeIncludeClassNamesForCalculator(
			String newPropertyValue, boolean isExclude) {
		if(StringOperations.isEmpty(newPropertyValue)) return;
		try {
			String[] names = StringRegexOperations.split(newPropertyValue, ",");
			Set<String> customExcludesOrIncludes = new HashSet<String>(names.length);
			for (String name : names) {
				customExcludesOrIncludes.add(name);
			}
			if(isExclude) {
				objectRegistry.setCalculatorCustomExcludes(customExcludesOrIncludes);
			}
			else {
				objectRegistry.setCalculatorCustomIncludes(customExcludesOrIncludes);
			}			
		}
		catch(Exception e) {
			logger.error("Error in parsing calculator custom include/exclude list ", e);
		}
	}


	/**
	 * Each comma-separated id is parsed as a long and submitted as a dump operation with 0 and -1
	 * as the last two arguments. A non-numeric id throws at that point: ids before it are already
	 * submitted and the rest are skipped.
	 */
	private void handleContentDumpOperations(String newPropertyValue) {
		if(StringOperations.isEmpty(newPropertyValue)) return;
		try {
			String[] addIds = StringRegexOperations.split(newPropertyValue, ",");
			for (String addId : addIds) {
				opsMgr.getLeakDetectionService().handleContentDumpOperation(Long.parseLong(addId), 
						"OPERATION_DUMP_OBJECT_CONTENTS", 0L, -1L);
			}
		}
		catch(Exception e) {
			logger.error("Error in parsing object content dump operation ", e);
		}
	}
	
    /**
     * Expects <period>:<age>, so "5:5" submits a capture with period 5 and survival age 5.
     * Unparsable parts fall back to the handler's static values, and a value without a colon has
     * no second part, so the index exception is logged by the catch.
     */
    private void captureCollectionsOnDemand(String newPropertyValue) {
        if(StringOperations.isEmpty(newPropertyValue)) return;        
        try {
        	String[] values = StringRegexOperations.split(newPropertyValue, ":");
        	if(null != values && values.length > 0) {
        		int capturePeriodInMins = StringOperations.safeParseInteger(
        				values[0], OnDemandCollectionCaptureHandler.ON_DEMAND_CAPTURE_COLLECTION_DURATION_IN_MINS);
        		
        		int survivalAgeInMins = StringOperations.safeParseInteger(
        				values[1], OnDemandCollectionCaptureHandler.ON_DEMAND_CAPTURED_COLLECTION_MINIMUM_AGE_IN_MINS);
        		
        		opsMgr.getLeakDetectionService().handleCaptureCollectionOperation(capturePeriodInMins, survivalAgeInMins);
        	}
        	else {
        		logger.warn("Unable to start capturing of collections on demand as the property value [" +
        				newPropertyValue + "] wasn't specified correctly." +
        				" Please make sure to specify the value as <capture-period>:<age>. Ex: 5:5");
        	}
        } 
        catch(Throwable t) {
        	logger.error("Error in parsing capture collections on demand input", t);
        } 		
	}
    /**
     * Input is a comma list of id:duration pairs; "101:5, 102:10" submits id 101 with 5000 and id
     * 102 with 10000, the duration times 1000. Pairs are submitted as they are parsed, so a bad
     * pair stops the loop after the earlier ones were sent.
     */
    public void handleActivityTraceOperations(String traceOps) {
    	
    	if(StringOperations.isEmpty(traceOps)) return;
    	try {
    		
	    	String[] addId_durations = StringRegexOperations.split(traceOps.trim(), ",");
	    	
	    	for (String addId_duration1 : addId_durations) {
	    		String[] addId_duration = StringRegexOperations.split(addId_duration1.trim(), ":");
					opsMgr.getLeakDetectionService().handleActivityTraceOperation(Long.parseLong(addId_duration[0].trim()), 
						"OPERATION_TRACE_ACTIVITY", Integer.parseInt(addId_duration[1].trim())*1000, -1L);	    		
			}
    	}
    	catch(Throwable t) {
    		logger.error("Error in parsing trace operation input", t);
    	}
    }
    
    /**
     * Same id:duration format, times-1000 scaling and stop-at-first-error behaviour as
     * handleActivityTraceOperations, but each pair becomes a content summary operation.
     */
    public void handleContentSummaryOperations(String contentSummaryOps) {
    	
    	if(StringOperations.isEmpty(contentSummaryOps)) return;
    	try {    		
	    	String[] addId_durations = StringRegexOperations.split(contentSummaryOps.trim(), ",");
	    	for (String addId_duration1 : addId_durations) {
	    		String[] addId_duration = StringRegexOperations.split(addId_duration1.trim(), ":");
					opsMgr.getLeakDetectionService().handleContentSummaryOperation(Long.parseLong(addId_duration[0].trim()), 
						"OPERATION_CAPTURE_OBJECT_CONTENT_SUMMARY", Integer.parseInt(addId_duration[1].trim())*1000, -1L);	    		
			}
    	}
    	catch(Throwable t) {
    		logger.error("Error in parsing content operation input", t);
    	}
    	
    	
    }
}
