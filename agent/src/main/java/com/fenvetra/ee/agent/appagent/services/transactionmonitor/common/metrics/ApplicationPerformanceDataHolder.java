/*
 * Holds the application-wide metric aggregators obtained from an IMetricReporterFactory and hands
 * them to code that reports business transaction performance data. The core aggregators are built
 * in the constructor and again on hot enable. Error, heap, network, diagnostic-data, resource and
 * per-resource aggregators are built on first use. Hot disable clears the diagnostic-data, error
 * and network aggregators so that the next getter call rebuilds them. Per-resource aggregators
 * live in a two-level map keyed by resource name and then metric type, filled so that concurrent
 * reporters share one aggregator per pair. Creation failures are logged rather than thrown, except
 * in getADDAggregator, leaving a field null or, for the three error metrics, the shared no-op
 * aggregator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.DummyAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.locks.AgentReentrantLockImpl;
import com.fenvetra.ee.util.spi.IAgentLock;

import java.util.concurrent.ConcurrentMap;

/**
 * Map all of the performance data to various metric reporters that can 
 * then be used to collect information for reporting to metric server. 
 */
public class ApplicationPerformanceDataHolder implements IBTDataLifecycleListener {
    /**
     * The logger is looked up by a fixed category string rather than by the class, so log
     * configuration must use that exact name.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ApplicationPerformanceDataHolder");
    
    /** Map to hold ADD Aggregators, created lazily per counter. */     
    private final ADConcurrentHashMap<AppDiagnosticDataPerformanceCounter,IMetricAggregator> addAggregator = new ADConcurrentHashMap<AppDiagnosticDataPerformanceCounter,IMetricAggregator>();
    
    /** Main metric aggregators for the application. */
    private volatile IMetricAggregator callsPerMinReporter;
    /**
     * Like callsPerMinReporter, these are written by initializeMetricAggregators. They stay null
     * if an earlier factory call in that method throws, because the whole sequence shares one try
     * block.
     */
    private volatile IMetricAggregator responseTimeReporter;
    private volatile IMetricAggregator infrastructureErrorsPerMinReporter;
    
    /** 
     * The following 3 metrics are special cases that are reported both for the
     * application and for the component they occur in.
     */
    private volatile IMetricAggregator httpErrorsPerMinuteReporter;
    /**
     * These three error aggregators are created together by initializeErrorMetrics, each feeding
     * both an application and a component identifier. They remain null until a positive component
     * ID is available.
     */
    private volatile IMetricAggregator exceptionsPerMinuteReporter;
    private volatile IMetricAggregator errorPageRedirectsPerMinuteReporter;
    /**
     * Unlike the three fields above, this one is built in initializeMetricAggregators with only
     * the application-level identifier.
     */
    private volatile IMetricAggregator errorsPerMinReporter;
    
    //scorecards metrics
    private volatile IMetricAggregator warningScorecardReporter;
    private volatile IMetricAggregator criticalScorecardReporter;
    /**
     * Stall count aggregator, created with the core set at construction and on hot enable.
     */
    private volatile IMetricAggregator stallReporter;
    
    //BT messages metrics
    private volatile IMetricAggregator messagesPerMinReporter;
    /**
     * End-to-end message latency and slow-message count are created in the same core sequence as
     * the message rate.
     */
    private volatile IMetricAggregator endToEndTimeReporter;
    private volatile IMetricAggregator noOfSlowMessagesReporter;
    
    /**
     * Normal average response time aggregator; it is the last one created in
     * initializeMetricAggregators, so any earlier failure leaves it null.
     */
    private volatile IMetricAggregator normalReponseTimeReporter;
    
    /**
     * Created on the first getHeapAllocationsReporter call that finds heap counting enabled. It
     * stays null while heap counting is disabled.
     */
    private volatile IMetricAggregator heapAllocationsReporter;
    
    /**
     * Application-level resource timing totals, written once under resourceAggregatorInitLock by
     * initResourceAggregators. They are null if creation failed, which is why every reporting
     * method checks them before use.
     */
    private volatile IMetricAggregator timeSpentOwningResourceAggregator;
    private volatile IMetricAggregator timeSpentWaitingForResourceAggregator;
    /**
     * Thread pool totals, created alongside the resource totals and reported by the two thread
     * pool increment methods.
     */
    private volatile IMetricAggregator timeSpentWaitingForThreadPoolAggregator;
    private volatile IMetricAggregator timeSpentRunningOnThreadPoolAggregator;

    //network metrics for the application, created lazily
    private volatile IMetricAggregator numSocketReadsReporter;
    /**
     * These, with numSocketReadsReporter, are written only inside the synchronized
     * initializeNetworkMetrics and set back to null by clearNetworkMetrics.
     */
    private volatile IMetricAggregator socketReadTimeReporter;
    private volatile IMetricAggregator numSocketBytesReadReporter;
    private volatile IMetricAggregator numSocketWritesReporter;
    private volatile IMetricAggregator socketWriteTimeReporter;
    private volatile IMetricAggregator numSocketBytesWrittenReporter;
        
    /**
     * Kept for the lazy creation paths as well as the constructor, since most aggregators are
     * requested from it after construction.
     */
    private final IMetricReporterFactory aggregatorFactory;
    /**
     * Only used to read the component ID that the error metrics need for their component-level
     * identifier.
     */
    private final IConfigurationChannel configManager;
    
    /**
     * Shared no-op aggregator returned or stored whenever the error metrics cannot be built, so
     * callers can report without null checks.
     */
    private static final IMetricAggregator DUMMY_AGGREGATOR = DummyAggregator.getInstance();
    /**
     * Set in a finally block once a network initialization attempt ends, successful or not.
     * clearNetworkMetrics resets it so that a later getter retries.
     */
    private volatile boolean networkMetricsInitialized = false;
    /**
     * Guards initResourceAggregators; nothing in this class resets it, so the resource totals are
     * created at most once per instance.
     */
    private volatile boolean resourceMetricsInitialized = false;
    
    /**
     * A lock for initializing the resource metrics one and only once.
     */
    private final IAgentLock resourceAggregatorInitLock = new AgentReentrantLockImpl();
    
    /**
     * Store the aggregators for all external components.
     * We first map on resource name and then metric type.
     */
    private final ConcurrentMap<String, ConcurrentMap<String, IMetricAggregator>> resourcePerformanceData = new ADConcurrentHashMap<String, ConcurrentMap<String, IMetricAggregator>>();


    /**
     * Constructs a new ApplicationPerformanceDataHolder so that it associates appropriate aggregators
     * with each performance data object. 
     * 
     * @param aggregatorFactory
     * @param configManager
     */
    public ApplicationPerformanceDataHolder(IMetricReporterFactory aggregatorFactory,
            IConfigurationChannel configManager) {
        // Both fields must be assigned before initializeMetricAggregators runs, because
        // initializeErrorMetrics reads the component ID through configManager and requests
        // aggregators from the factory.
        this.aggregatorFactory = aggregatorFactory;
        this.configManager = configManager;
        
        // This call reaches the protected getComponentId during construction, so an overriding
        // method runs before any subclass fields are assigned.
        initializeMetricAggregators(aggregatorFactory);
    }

    /**
     * Requests each core aggregator from the factory in a fixed order. An exception stops the
     * sequence, leaving the later fields as they were: null on first construction, or the previous
     * references on a hot-enable rerun. Each successful call replaces the field with whatever the
     * factory returns for that identifier.
     */
    private void initializeMetricAggregators(IMetricReporterFactory aggregatorFactory) {
        try {
            ApplicationPerformanceCounter callsPerMinCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.CALLS_PER_MIN);
            // Each counter is built only to derive the metric identifier that the factory uses to
            // find or create the aggregator.
            callsPerMinReporter = aggregatorFactory.safeGetAggregator(
                    callsPerMinCounter.generateMetricIdentifier());
            
            ApplicationPerformanceCounter responseTimeCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME);
            responseTimeReporter = aggregatorFactory.safeGetAggregator(
                    responseTimeCounter.generateMetricIdentifier());
            
            ApplicationPerformanceCounter errorsPerMinCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.ERRORS_PER_MIN);
            errorsPerMinReporter = aggregatorFactory.safeGetAggregator(
                    errorsPerMinCounter.generateMetricIdentifier());
            
            ApplicationPerformanceCounter infrastructureErrorsPerMinCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.INFRASTRUCTURE_ERRORS_PER_MIN);
            infrastructureErrorsPerMinReporter = aggregatorFactory.safeGetAggregator(
                	infrastructureErrorsPerMinCounter.generateMetricIdentifier());

            
            // Runs mid-sequence but catches all of its own exceptions, so a failure there does not
            // stop the remaining core aggregators. With no component ID yet, the error fields stay
            // null and the getters retry later.
            initializeErrorMetrics();
            
            
            ApplicationPerformanceCounter stallsCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.NUMBER_OF_STALLS);
            stallReporter = aggregatorFactory.safeGetAggregator(
                    stallsCounter.generateMetricIdentifier());

            //scorecard metrics
            ApplicationPerformanceCounter warningScorecardCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.TRANSACTIONS_VIOLATING_WARNING_SLA);
            warningScorecardReporter = aggregatorFactory.safeGetAggregator(
                    warningScorecardCounter.generateMetricIdentifier());
            ApplicationPerformanceCounter criticalScrorecardCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.TRANSACTIONS_VIOLATING_CRITICAL_SLA);
            criticalScorecardReporter = aggregatorFactory.safeGetAggregator(
                    criticalScrorecardCounter.generateMetricIdentifier());
            
            //BT messages metrics
            ApplicationPerformanceCounter messagesPerMinCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.END_TO_END_MESSAGES_RATE);
            messagesPerMinReporter = aggregatorFactory.safeGetAggregator(
                    messagesPerMinCounter.generateMetricIdentifier());
            ApplicationPerformanceCounter endToEndTimeCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.AVERAGE_END_TO_END_LATENCY);
            endToEndTimeReporter = aggregatorFactory.safeGetAggregator(
                    endToEndTimeCounter.generateMetricIdentifier());
            ApplicationPerformanceCounter noOfSlowMessagesCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.NUMBER_OF_SLOW_END_TO_END_MESSAGES);
            noOfSlowMessagesReporter = aggregatorFactory.safeGetAggregator(
                    noOfSlowMessagesCounter.generateMetricIdentifier());

            ApplicationPerformanceCounter normalARTCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.NORMAL_ART);
            normalReponseTimeReporter = aggregatorFactory.safeGetAggregator(
                    normalARTCounter.generateMetricIdentifier());
            // Reached only when every factory call above succeeded.
            if (logger.isDebugEnabled()) { logger.debug("Created Application metric data reporters"); }
        } catch (MetricReporterTypeMismatchException e) {
            logger.warn("Error creating metric reporter for application", e);
        } catch (MetricOverflowException e) {
            logger.warn("Metric overflow, Error creating metric reporter for application", e);
        }
    }

    /**
     * Double-checked initialization: the volatile flag is read without the lock on the fast path,
     * and read again under the lock so that only one thread creates the four aggregators.
     */
    private void initResourceAggregators() {
        if (!resourceMetricsInitialized) {
            // The lock is taken only while the flag is still false, so once initialization is done
            // no later reporting call pays for locking.
            resourceAggregatorInitLock.acquireLock();
            try {
                //doublecheck for thread safety
                if (!resourceMetricsInitialized) {
                    try {
                        ApplicationPerformanceCounter resourceOwningTimeCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.TIME_SPENT_OWNING_RESOURCE);
                        timeSpentOwningResourceAggregator = aggregatorFactory.safeGetAggregator(
                                resourceOwningTimeCounter.generateMetricIdentifier());
                        
                        ApplicationPerformanceCounter resourceWaitTimeCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.TIME_SPENT_WAITING_FOR_RESOURCE);
                        timeSpentWaitingForResourceAggregator = aggregatorFactory.safeGetAggregator(
                                resourceWaitTimeCounter.generateMetricIdentifier());
                        
                        ApplicationPerformanceCounter threadPoolWaitTimeCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.TIME_SPENT_WAITING_FOR_THREAD_POOL);
                        timeSpentWaitingForThreadPoolAggregator = aggregatorFactory.safeGetAggregator(
                                threadPoolWaitTimeCounter.generateMetricIdentifier());
                        
                        ApplicationPerformanceCounter threadPoolRunTimeCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.TIME_SPENT_RUNNING_ON_THREAD_POOL);
                        timeSpentRunningOnThreadPoolAggregator = aggregatorFactory.safeGetAggregator(
                                threadPoolRunTimeCounter.generateMetricIdentifier());
                        
                    } catch (MetricReporterTypeMismatchException e) {
                        logger.warn("Error creating metric reporter for application", e);
                    } catch (MetricOverflowException e) {
                        logger.warn("Metric overflow, Error creating metric reporter for application", e);
                    } finally {
                        // Set in finally, so a failed creation is never retried; the aggregators
                        // that were not created stay null, and callers null-check them.
                        resourceMetricsInitialized = true;
                    }
                }
            } finally {
                // Released in the outer finally so that an unexpected runtime exception from the
                // factory cannot leave the lock held.
                resourceAggregatorInitLock.unlock();                
            }
        }
    }

    /**
     * Synchronized on this instance. The getters test the volatile flag before calling, and this
     * method tests it again inside the monitor, so only one thread creates the six network
     * aggregators.
     */
    private synchronized void initializeNetworkMetrics() {
        if (!networkMetricsInitialized) {
            try {
                        ApplicationPerformanceCounter socketReadsCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.SOCKET_READ_COUNT);
                        numSocketReadsReporter = aggregatorFactory.safeGetAggregator(
                                socketReadsCounter.generateMetricIdentifier());
                        
                        ApplicationPerformanceCounter socketReadTimeCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.SOCKET_READ_TIME);
                        socketReadTimeReporter = aggregatorFactory.safeGetAggregator(
                                socketReadTimeCounter.generateMetricIdentifier());
                        
                        ApplicationPerformanceCounter socketReadBytesCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.SOCKET_READ_BYTES);
                        numSocketBytesReadReporter = aggregatorFactory.safeGetAggregator(
                                socketReadBytesCounter.generateMetricIdentifier());
                        
                        ApplicationPerformanceCounter socketWritesCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.SOCKET_WRITE_COUNT);
                        numSocketWritesReporter = aggregatorFactory.safeGetAggregator(
                                socketWritesCounter.generateMetricIdentifier());
                        
                        ApplicationPerformanceCounter socketWriteTimeCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.SOCKET_WRITE_TIME);
                        socketWriteTimeReporter = aggregatorFactory.safeGetAggregator(
                                socketWriteTimeCounter.generateMetricIdentifier());
                        
                        ApplicationPerformanceCounter socketWriteBytesCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.SOCKET_WRITE_BYTES);
                        numSocketBytesWrittenReporter = aggregatorFactory.safeGetAggregator(
                                socketWriteBytesCounter.generateMetricIdentifier());
                    
            } catch (MetricReporterTypeMismatchException e) {
                logger.warn("Error creating network metric reporter for application", e);
            } catch (MetricOverflowException e) {
                logger.warn("Metric overflow, Error creating network metric reporter for application", e);
            }finally {
                // Marks the attempt as done even after a failure, so missing aggregators stay null
                // until clearNetworkMetrics resets the flag.
                networkMetricsInitialized = true;
            }        
        }
        
    }
    
    /**
     * Protected so that the component ID source can be replaced, for example in a subclass;
     * initializeErrorMetrics treats any value of zero or less as not yet known.
     */
    protected long getComponentId() {
        return configManager.getComponentID();
    }
    
    /**
     * Creates only the error aggregators that are still null, so repeated calls from the getters
     * do not replace existing ones. Each aggregator is registered under both an application
     * identifier and a component identifier.
     */
    private void initializeErrorMetrics() {
    	try {
	        long compId = getComponentId();
	        // With a component ID of 0, nothing is created and nothing throws. All three fields
	        // stay null, the getters return DUMMY_AGGREGATOR without storing it, and the next call
	        // tries again.
	        if (compId > 0L) {
	            if (httpErrorsPerMinuteReporter == null) {
	                if (logger.isDebugEnabled()) { logger.debug("Created HTTP Error Per Minute metric reporter"); }
	                ApplicationPerformanceCounter httpErrorsPerMinuteCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.HTTP_ERRORS_PER_MIN);
	                // One aggregator is requested for two identifiers, so each report feeds both
	                // the application metric and the metric for this component.
	                httpErrorsPerMinuteReporter = aggregatorFactory.safeGetAggregator(
	                    httpErrorsPerMinuteCounter.generateMetricIdentifier(),
	                    httpErrorsPerMinuteCounter.generateComponenetMetricIdentifier(compId));
	            }
	            if (exceptionsPerMinuteReporter == null) {
	                if (logger.isDebugEnabled()) { logger.debug("Created Exceptions Per Minute metric reporter"); }
	                ApplicationPerformanceCounter exceptionsPerMinuteCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.EXCEPTIONS_PER_MIN);
	                exceptionsPerMinuteReporter = aggregatorFactory.safeGetAggregator(
	                    exceptionsPerMinuteCounter.generateMetricIdentifier(),
	                    exceptionsPerMinuteCounter.generateComponenetMetricIdentifier(compId));
	            }
	            if (errorPageRedirectsPerMinuteReporter == null) {
	                if (logger.isDebugEnabled()) { logger.debug("Created Error Page Per Minute metric reporter"); }
	                ApplicationPerformanceCounter errorPageRedirectsPerMinuteCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.ERROR_PAGE_REDIRECTS_PER_MIN);
	                errorPageRedirectsPerMinuteReporter = aggregatorFactory.safeGetAggregator(
	                    errorPageRedirectsPerMinuteCounter.generateMetricIdentifier(),
	                    errorPageRedirectsPerMinuteCounter.generateComponenetMetricIdentifier(compId));
	            }
	        }
    	} catch (Exception e) { 
    		// Catches any Exception, keeps the aggregators already created, and fills only the
    		// remaining null fields with the no-op aggregator. Because those fields are then
    		// non-null, the getters stop retrying until clearErrorMetrics runs.
    		logger.error("Error creating error metrics. Setting no-op aggregators", e); 
    		if (httpErrorsPerMinuteReporter == null) {
    			httpErrorsPerMinuteReporter = DUMMY_AGGREGATOR;
    		}
    		if (exceptionsPerMinuteReporter == null) {
    			exceptionsPerMinuteReporter = DUMMY_AGGREGATOR;
    		}
    		if (errorPageRedirectsPerMinuteReporter == null) {
    			errorPageRedirectsPerMinuteReporter = DUMMY_AGGREGATOR;
    		}
    	}
    }

    /**
     * Nulling the fields makes the next error getter call rebuild them through
     * initializeErrorMetrics, picking up the current component ID.
     */
    private void clearErrorMetrics() {
        httpErrorsPerMinuteReporter = null;
        exceptionsPerMinuteReporter = null;
        errorPageRedirectsPerMinuteReporter = null;
    }

    private void clearNetworkMetrics() {
        numSocketReadsReporter = null;
        socketReadTimeReporter = null;
        numSocketBytesReadReporter = null;
        numSocketWritesReporter = null;
        socketWriteTimeReporter = null;
        numSocketBytesWrittenReporter = null;

        // The flag is reset after the fields are nulled, so the next network getter call rebuilds
        // all six aggregators.
        networkMetricsInitialized = false;
    }
    
	@Override
	public void onTransactionMonitorHotDisable() {
		addAggregator.clear();
		clearErrorMetrics();
		clearNetworkMetrics();
	}

	@Override
	public void onTransactionMonitorHotEnable() {
		// Rebuilds the core aggregators and, through initializeErrorMetrics, the error ones.
		// Network and diagnostic-data aggregators are recreated lazily on their next use.
		initializeMetricAggregators(aggregatorFactory);
	}
    
	/**
	 * Looks up a cached aggregator by counter, which relies on the counter's equals and hashCode.
	 * On a miss it asks the factory and stores the result without locking, so a concurrent miss
	 * stores whichever result is put last. Unlike the other creation paths, factory exceptions
	 * propagate to the caller.
	 */
	public IMetricAggregator getADDAggregator(AppDiagnosticDataPerformanceCounter counter) throws MetricOverflowException, MetricReporterTypeMismatchException{
        IMetricAggregator aggregator = addAggregator.get(counter);
        if (aggregator == null) {
            aggregator = aggregatorFactory.safeGetAggregator(counter.generateMetricIdentifier());
            addAggregator.put(counter, aggregator);
        }
        return aggregator;
    }
	
	public void unregisterADDAggregator(AppDiagnosticDataPerformanceCounter counter){
		// After removal, the next getADDAggregator call for this counter asks the factory again.
		addAggregator.remove(counter);
	}
	
    /**
     * @return the callsPerMinReporter
     */
    public IMetricAggregator getCallsPerMinReporter() {
        // Returns null if the factory call for this metric failed in initializeMetricAggregators.
        return callsPerMinReporter;
    }

    /**
     * @return the responseTimeReporter
     */
    public IMetricAggregator getResponseTimeReporter() {
        return responseTimeReporter;
    }

    public IMetricAggregator getInfrastructureErrorsPerMinReporter() {
    	return infrastructureErrorsPerMinReporter;
    }
    
    public IMetricAggregator getErrorsPerMinReporter() {
        return errorsPerMinReporter;
    }

    /**
     * @return the heapAllocationsReporter
     */
    public IMetricAggregator getHeapAllocationsReporter() {
        // Unsynchronized lazy creation, retried on every call while the field is null. It returns
        // null while heap counting is disabled or when creation failed.
        if ((heapAllocationsReporter == null)){
            // The enabled check is repeated on each call, so enabling heap counting later still
            // lets the aggregator be created.
            if ( AHeapCounter.currentHeapCounter.isEnabled()) {
                try{
                    ApplicationPerformanceCounter heapAllocationsPerMinCounter = new ApplicationPerformanceCounter(BTPerformanceCounterType.HEAP_ALLOCATIONS);
                    heapAllocationsReporter = aggregatorFactory.safeGetAggregator(
                            heapAllocationsPerMinCounter.generateMetricIdentifier());
                } catch (MetricReporterTypeMismatchException e) {
                    logger.warn("Error creating metric reporter for application", e);
                } catch (MetricOverflowException e) {
                    logger.warn("Metric overflow, Error creating metric reporter for application", e);
                }
            }
        }
        return heapAllocationsReporter;
    }


    /**
     * @return the warningScorecardReporter
     */
    public IMetricAggregator getWarningScorecardReporter() {
        return warningScorecardReporter;
    }

    /**
     * @return the criticalScorecardReporter
     */
    public IMetricAggregator getCriticalScorecardReporter() {
        return criticalScorecardReporter;
    }

    /**
     * @return the stallReporter
     */
    public IMetricAggregator getStallReporter() {
        return stallReporter;
    }

    /**
     * @return the endToEndTimeReporter
     */
    public IMetricAggregator getEndToEndTimeReporter() {
        return endToEndTimeReporter;
    }

    /**
     * @return the messagesPerMinReporter
     */
    public IMetricAggregator getMessagesPerMinReporter() {
        return messagesPerMinReporter;
    }

    /**
     * @return the noOfSlowMessagesReporter
     */
    public IMetricAggregator getNoOfSlowMessagesReporter() {
        return noOfSlowMessagesReporter;
    }

    /**
     * @return the normal response time reporter
     */
    public IMetricAggregator getNormalResponseTimeReporter() {
        return normalReponseTimeReporter;
    }

    /**
     * @return the numSocketReadsReporter
     */
    public IMetricAggregator getNumSocketReadsReporter() {
        // Testing the volatile flag here avoids entering the synchronized initializer once the
        // network aggregators exist.
        if (!networkMetricsInitialized) {
            initializeNetworkMetrics();
        }
        // May still be null if the factory failed during initializeNetworkMetrics.
        return numSocketReadsReporter;
    }

    /**
     * @return the socketReadTimeReporter
     */
    public IMetricAggregator getSocketReadTimeReporter() {
        if (!networkMetricsInitialized) {
            initializeNetworkMetrics();
        }
        return socketReadTimeReporter;
    }

    /**
     * @return the numSocketBytesReadReporter
     */
    public IMetricAggregator getNumSocketBytesReadReporter() {
        if (!networkMetricsInitialized) {
            initializeNetworkMetrics();
        }
        return numSocketBytesReadReporter;
    }

    /**
     * @return the numSocketWritesReporter
     */
    public IMetricAggregator getNumSocketWritesReporter() {
        if (!networkMetricsInitialized) {
            initializeNetworkMetrics();
        }
        return numSocketWritesReporter;
    }

    /**
     * @return the socketWriteTimeReporter
     */
    public IMetricAggregator getSocketWriteTimeReporter() {
        if (!networkMetricsInitialized) {
            initializeNetworkMetrics();
        }
        return socketWriteTimeReporter;
    }

    /**
     * @return the numSocketBytesWrittenReporter
     */
    public IMetricAggregator getNumSocketBytesWrittenReporter() {
        if (!networkMetricsInitialized) {
            initializeNetworkMetrics();
        }
        return numSocketBytesWrittenReporter;
    }

    /**
     * @return the httpErrorsPerMinuteReporter
     */
    public IMetricAggregator getHttpErrorsPerMinuteReporter() {
    	// Retries initialization on every call while the field is null, and returns the no-op
    	// aggregator without storing it. Reports are therefore dropped until a positive component
    	// ID lets the real aggregator be created.
    	if (httpErrorsPerMinuteReporter == null) {
    		initializeErrorMetrics();
    		if (httpErrorsPerMinuteReporter == null) {
    		    if (logger.isDebugEnabled()) {
                    // Written at error level, but only when debug logging is enabled, so it stays
                    // silent in normal configurations.
                    logger.error("httpErrorsPerMinuteReporter is null. returning dummy aggregator");
                }
    			return DUMMY_AGGREGATOR;
    		}
    	}
        return httpErrorsPerMinuteReporter;
    }

    /**
     * @return the exceptionsPerMinuteReporter
     */
    public IMetricAggregator getExceptionsPerMinuteReporter() {
    	if (exceptionsPerMinuteReporter == null) {
    		// Same lazy retry as the HTTP error getter, since initializeErrorMetrics builds all
    		// three error aggregators together.
    		initializeErrorMetrics();
    		if (exceptionsPerMinuteReporter == null) {
    		    if (logger.isDebugEnabled()) {
                    logger.error("exceptionsPerMinuteReporter is null. returning dummy aggregator");
                }
    			return DUMMY_AGGREGATOR;
    		}
    	}
        return exceptionsPerMinuteReporter;
    }

    /**
     * @return the errorPageRedirectsPerMinuteReporter
     */
    public IMetricAggregator getErrorPageRedirectsPerMinuteReporter() {
    	if (errorPageRedirectsPerMinuteReporter == null) {
    		// Same lazy retry as the HTTP error getter; the returned no-op aggregator is not
    		// cached.
    		initializeErrorMetrics();
    		if (errorPageRedirectsPerMinuteReporter == null) {
    		    if (logger.isDebugEnabled()) {
                    logger.error("errorPageRedirectsPerMinuteReporter is null. returning dummy aggregator");
                }
    			return DUMMY_AGGREGATOR;
    		}
    	}
        return errorPageRedirectsPerMinuteReporter;
    }

    /**
     * Finds or creates the aggregator for one resource name and metric type, then reports the time
     * to it. Creation happens at most once per pair: putIfAbsent settles the outer map, and a lock
     * on the inner map settles the aggregator.
     */
    private void incrementForSpecificResource(IResource resource, String toCompId, String metricType, long timeTaken) {
        if(logger.isTraceEnabled()){
            logger.trace(String.format("incrementForSpecificResource() called for \"%s\".  metricType=\"%s\" time=%d", resource.toString(), metricType, timeTaken));            
        }
        String resourceName = resource.getName();
        //get the aggregators for the given resource name
        ConcurrentMap<String, IMetricAggregator> resourceNameToTypeMap = resourcePerformanceData.get(resourceName);
        //if the resourceName is not present, then add the same to the map
        if(resourceNameToTypeMap == null){
            // Built speculatively; it is discarded if another thread inserted a map for the same
            // resource name first.
            resourceNameToTypeMap = new ADConcurrentHashMap<String, IMetricAggregator>();
            //try to put the value, but get the old value back to handle a race condition
            ConcurrentMap<String, IMetricAggregator> oldResourceNameToTypeMap = resourcePerformanceData.putIfAbsent(resourceName, resourceNameToTypeMap);
            // If another thread won putIfAbsent, its map is used so that both threads record into
            // the same aggregators.
            if(oldResourceNameToTypeMap != null){
                resourceNameToTypeMap =  oldResourceNameToTypeMap;
            }
        }
        try {
            //now get the aggregator based on the metric name
            IMetricAggregator aggregator = resourceNameToTypeMap.get(metricType);
            // The unlocked read is the fast path. The check is repeated under the inner map's
            // monitor so that two threads cannot both create and store an aggregator for the same
            // metric type.
            if (aggregator == null) {
                //now that the aggregator is not present, we need to create it, so put it into the resource Name type map
                //synchronization is needed here to prevent overwriting the aggregator
                synchronized(resourceNameToTypeMap)
                {
                    //here is where synchronization helps
                    aggregator = resourceNameToTypeMap.get(metricType);
                    if(aggregator == null)
                    {
                        // The identifier is null when the metric type is unsupported or the
                        // resource has no name. It is passed to the factory as is, and anything
                        // the factory throws is caught below.
                        final AgentRawMetricIdentifier metricId = createMetricIDForResource(resource, toCompId, metricType);
                        aggregator = aggregatorFactory.safeGetAggregator(metricId);
                        // Stored while still holding the lock, so threads waiting on the monitor
                        // find it on their re-check.
                        resourceNameToTypeMap.put(metricType, aggregator);
                    }
                }
            }
            // The same value is reported regardless of metric type; each aggregator averages it,
            // per the identifier built in createRawMetricIdForResource.
            aggregator.report(timeTaken);
            
        } catch (Exception e) {
            // Every failure is logged and swallowed, so a metric problem never propagates into the
            // reporting caller.
            logger.error(String.format("\"%s\" caught in incrementForSpecificResource()", e.toString()), e);
        }
    }
    
    /**
     * metricType must not be null, since equals is called on it. Only the two literal types also
     * update an application-level total. For example, ("Time Owning Resource", 40) adds 40 to
     * timeSpentOwningResourceAggregator and 40 to this resource's own aggregator, while any other
     * type updates only the per-resource aggregator.
     */
    public void incrementResource(IResource resource, String toCompId, String metricType, long timeTaken) {
        // Called first so that the application-level totals exist before the null checks below.
        initResourceAggregators();
        if (metricType.equals("Time Owning Resource") && timeSpentOwningResourceAggregator != null) {
            timeSpentOwningResourceAggregator.report(timeTaken);
        }
        else if (metricType.equals("Time Waiting For Resource") && timeSpentWaitingForResourceAggregator != null) {
            timeSpentWaitingForResourceAggregator.report(timeTaken);
        }
        incrementForSpecificResource(resource, toCompId, metricType, timeTaken);
    }
    
    /**
     * Thread pool waits count toward the thread pool total, not the resource wait total. Per
     * resource, they are still recorded under the "Time Waiting For Resource" type.
     */
    public void incrementTimeWaitingForThreadPool(IThreadPoolResource resource, String componentId, long timeTaken) {
        initResourceAggregators();
        if (timeSpentWaitingForThreadPoolAggregator != null) {
            timeSpentWaitingForThreadPoolAggregator.report(timeTaken);
        }
        incrementForSpecificResource(resource, componentId, "Time Waiting For Resource", timeTaken);
    }

    /**
     * Time running on a thread pool is recorded per resource under "Time Owning Resource", while
     * the application total goes to the thread pool aggregator.
     */
    public void incrementTimeRunningOnThreadPool(IThreadPoolResource resource, String componentId, long timeTaken) {
        initResourceAggregators();
        if (timeSpentRunningOnThreadPoolAggregator != null) {
            timeSpentRunningOnThreadPoolAggregator.report(timeTaken);
        }
        incrementForSpecificResource(resource, componentId, "Time Owning Resource", timeTaken);
    }

    /**
     * Creates the {@link AgentRawMetricIdentifier} based on the given arguments.
     *
     * @param resource
     * @param toCompId
     * @param metricType
     * @return the identifier, or null if the metric type is unsupported or the resource has no name
     */
    private AgentRawMetricIdentifier createMetricIDForResource(IResource resource, String toCompId, String metricType) {
        AgentRawMetricIdentifier metricId = null;
        // Both conditions must hold; otherwise the method returns null.
        if (resource.isSupportedMetricType(metricType) && resource.getName() != null) {
            // The metric path runs from the monitor name through Application Summary and the
            // target component to the resource name, with the metric type added as the leaf in
            // createRawMetricIdForResource.
            CategoryNav categoryNav = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
            categoryNav.addMetricLink("Application Summary");
            categoryNav.addMetricLink("Component", toCompId);
            categoryNav.addMetricLink("Resource", resource.getName());
            
            metricId = createRawMetricIdForResource(categoryNav, metricType);
        }
        return metricId;
    }
   
    /**
     * @param categoryNav
     * @param metricType
     * @return the averaged raw metric identifier for the resource
     */
    private AgentRawMetricIdentifier createRawMetricIdForResource(CategoryNav categoryNav, String metricType) {
        AgentRawMetricIdentifier metricId;
        // The performance counter joins the category path and the metric type into the single name
        // string used by the identifier.
        PerformanceCounter counterString = new PerformanceCounter(categoryNav, metricType);
        // Resource metrics are averaged within each interval, averaged on time rollup, combined
        // collectively across the cluster, and handled as regular counters for missing intervals.
        metricId = new AgentRawMetricIdentifier(counterString.getStringRepresentation(),
                MetricAggregatorType.AVERAGE, 
                MetricTimeRollupType.AVERAGE, 
                MetricClusterRollupType.COLLECTIVE,
                MetricHoleHandlingType.REGULAR_COUNTER);
        return metricId;
    }
    
}
