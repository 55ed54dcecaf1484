/*
 * Aggregates PHP exit call custom metrics in two tiers. reportRegExitCallCustomMetricData records
 * each report on the exit call's own data holder, which comes from the inherited registry lookup.
 * It then records the same report again on a per-custom-metric holder, kept in an array that is
 * keyed by that exit call holder. createCompExitCallCustomMetricDataHolder builds the per-metric
 * holders lazily. The map and its arrays are shared across threads, so entries and slots are
 * filled with putIfAbsent and a locked second check.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitForeignAppComponent;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

/**
 * This class is responsible for aggregating the PHP exit call metrics.
 */
public final class ComponentExitCallCustomMetricDataHolder extends ComponentPerformanceDataHolder  {
    
    /**
     * Maps each exit call data holder to an array with one slot per PHPExitCallCustomMetricName
     * constant, indexed by ordinal. A slot stays null until the first report with that metric
     * name, and nothing in this class removes entries.
     */
    private final ADConcurrentHashMap<GeneralPerformanceDataHolder, GeneralPerformanceDataHolder[]> registeredExitCallMethodAggregators 
        = new ADConcurrentHashMap<GeneralPerformanceDataHolder, GeneralPerformanceDataHolder[]>();

	
	/**
	 * Passes the factory and config manager to the parent, which supplies the exit call registry
	 * lookup and safeGetMetricAggregator used below.
	 */
	public ComponentExitCallCustomMetricDataHolder(
			IMetricReporterFactory aggregatorFactory,
			IConfigManager configManager){
		
	    super(aggregatorFactory, configManager);
	    
	}
	
	/**
	 * Records one batch of figures twice, so the exit call totals cover all custom metric names
	 * together. For example, a report of 3 calls and 1 error whose customMetricName has ordinal 2
	 * passes 3 calls and 1 error to the exit call holder, and passes the same figures to slot 2 of
	 * its array. Exceptions from creating aggregators propagate to the caller.
	 */
	public void reportRegExitCallCustomMetricData(long registeredBackendId,
			String toCompId, 
			boolean componentIsForeignAppId,
			TransactionExitPointType type, 
			String exitPointSubtype,
			int timeTaken,
			int numOfCalls, 
			int numOfErrors, 
			boolean isElapsedTimeInNanos,
			PHPExitCallCustomMetricName customMetricName,
			long min,
			long max) throws MetricOverflowException, MetricReporterTypeMismatchException {

	    // Create an exit component.
	    AExitComponent exitComponent = null;
	    // A foreign application target keeps toCompId inside an ExitForeignAppComponent. Otherwise
	    // toCompId is set as the component id of a plain ExitComponent. Both wrap the registered
	    // backend id.
	    if(componentIsForeignAppId){
	    	exitComponent = new ExitForeignAppComponent(toCompId, new ADLong(new Long(registeredBackendId)));
	    } else {
	    	exitComponent = new ExitComponent(new ADLong(new Long(registeredBackendId)));
			exitComponent.setComponentId(toCompId);
	    }
	       

		//First the exit call creators are kept in the data holder
		GeneralPerformanceDataHolder exitCallDataHolder = this.getRegisteredExitCallPerfDataHolder(null, toCompId, type, null, exitPointSubtype, isElapsedTimeInNanos, exitComponent);
		// Reporting here, before the per-metric step, means the exit call totals are recorded even
		// if creating the per-metric holder below throws.
		exitCallDataHolder.reportMetrics(true, timeTaken, numOfCalls, numOfErrors, isElapsedTimeInNanos, min, max);

		/**
		| This is the internal structure of the registeredExitCallMethodAggregators:
		|
		| Key				Value
		+------------------	------------------
		| exitCallDataHolder [0] -- GeneralPerformanceDataHolder_0
		| 					 [1] -- GeneralPerformanceDataHolder_1
		| 					 [2] -- GeneralPerformanceDataHolder_2
		|					 [3] -- GeneralPerformanceDataHolder_3
		|					 [4] -- null 
		|					 [5] -- null
		| 	              
		| exitCallDataHolder1 [0] -- GeneralPerformanceDataHolder_0
		|						 [1] -- GeneralPerformanceDataHolder_1
		|						 [2] -- GeneralPerformanceDataHolder_2
		|			 			 [3] -- GeneralPerformanceDataHolder_3
		|			 			 [4] -- GeneralPerformanceDataHolder_4
		|			 			 [5] -- GeneralPerformanceDataHolder_5
		+--------------------- ------------------
		 */		
		// Now for each exit call in the above data holder, the individual custom metrics are kept.
		// The index of the array storing these DataHolder's is the same as the order of the enums in
		// PHPExitCallCustomMetricName class.
		GeneralPerformanceDataHolder[] exitCallMethodPerfCounters = this.registeredExitCallMethodAggregators.get(exitCallDataHolder);			
		// This is the first report for this exit call: allocate an array sized to the number of
		// enum constants so every ordinal has a slot.
		if (exitCallMethodPerfCounters == null) {
			exitCallMethodPerfCounters = new GeneralPerformanceDataHolder[PHPExitCallCustomMetricName.values().length];

			// If another thread stored an array for the same key first, putIfAbsent returns it and
			// this thread switches to it. Both threads then fill the same array, and the fresh
			// array is discarded.
			GeneralPerformanceDataHolder[] map = 
				this.registeredExitCallMethodAggregators.putIfAbsent(exitCallDataHolder, exitCallMethodPerfCounters);
			if (map != null) {
				exitCallMethodPerfCounters = map;
			}
		}				
	    

	    // Based on the name of the PHP method, we store the custom metric. 	
		// Get the ordinal location of the metric name - to be associated with the metric counter.
		int exitMethodIndex = customMetricName.ordinal();
	    // The holder is created outside the lock because creating it registers several
	    // aggregators. The check is repeated inside the lock so that only the first created holder
	    // is stored, and a losing one is dropped unused. Locking on the array itself keeps
	    // different exit calls from blocking each other.
	    if (exitCallMethodPerfCounters[exitMethodIndex] == null) {
	        GeneralPerformanceDataHolder tempDataHolder = createCompExitCallCustomMetricDataHolder(
			        				toCompId, exitComponent, type, customMetricName.name());
	        synchronized (exitCallMethodPerfCounters) {
				if (exitCallMethodPerfCounters[exitMethodIndex] == null) {
					exitCallMethodPerfCounters[exitMethodIndex] = tempDataHolder;
				}
			}
	    }
	
	    // Now we can use the custom metric data holder and report the metrics.
		GeneralPerformanceDataHolder dataHolder = exitCallMethodPerfCounters[exitMethodIndex];
		dataHolder.reportMetrics(true, timeTaken, numOfCalls, numOfErrors, isElapsedTimeInNanos, min, max);			
	}
	
	/**
	 * Builds the holder for one custom metric of one exit call. Every counter shares the current
	 * component id, exit type, target, exit component and metric name, and differs only in counter
	 * type. Response time, calls and errors aggregators are created now. Heap and network
	 * aggregators are left to the two creators handed to the holder.
	 */
	protected GeneralPerformanceDataHolder createCompExitCallCustomMetricDataHolder(String toCompId, 
            AExitComponent exitComponent, TransactionExitPointType exitType, String customMetricName) 
    throws MetricReporterTypeMismatchException, MetricOverflowException {
        
        // Average Response Time
        IMetricAggregator artAgg = this.safeGetMetricAggregator(new ComponentExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
											                BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, exitType, toCompId, exitComponent, customMetricName, true));
        
        // Calls per minute
        IMetricAggregator cpmAgg = this.safeGetMetricAggregator(new ComponentExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
											                BTPerformanceCounterType.CALLS_PER_MIN, exitType, toCompId, exitComponent, customMetricName, true));
        
        // Errors per minute
        IMetricAggregator epmAgg = this.safeGetMetricAggregator(new ComponentExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
							        						BTPerformanceCounterType.ERRORS_PER_MIN, exitType, toCompId, exitComponent, customMetricName, true));
        
        
        // heap allocations
        IHeapAllocationsAggregatorCreator heapAggrCreator = new IHeapAllocationsAggregatorCreator() {
                                                                        // Runs only through the heap creator, so the heap
                                                                        // allocations aggregator is registered when the
                                                                        // holder asks for it, using the component id current
                                                                        // at that moment.
                                                                        public IMetricAggregator createAggregator() throws MetricReporterTypeMismatchException, MetricOverflowException {
                                                                            IMetricAggregator heap = safeGetMetricAggregator(new ComponentExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
                                                                                                                            BTPerformanceCounterType.HEAP_ALLOCATIONS, exitType, toCompId, exitComponent, customMetricName, true));
                                                                            return heap;
                                                                        }
                                                                    };
        
        // The network creator receives the holder it belongs to and installs the six socket
        // aggregators into it.
        return new GeneralPerformanceDataHolder(artAgg, cpmAgg, epmAgg, heapAggrCreator, new INetworkMetricAggregatorCreator() {
	        public void createNetworkMetrics(GeneralPerformanceDataHolder perfDataHolder)
		        throws MetricReporterTypeMismatchException, MetricOverflowException {
		        IMetricAggregator socketReadsAggregator =
			        safeGetMetricAggregator(new ComponentExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
			        BTPerformanceCounterType.SOCKET_READ_COUNT, exitType, toCompId, exitComponent, customMetricName, true));
		        IMetricAggregator socketReadTimeAggregator =
			        safeGetMetricAggregator(new ComponentExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
			        BTPerformanceCounterType.SOCKET_READ_TIME, exitType, toCompId, exitComponent, customMetricName, true));
		        IMetricAggregator socketReadBytesAggregator =
			        safeGetMetricAggregator(new ComponentExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
			        BTPerformanceCounterType.SOCKET_READ_BYTES, exitType, toCompId, exitComponent, customMetricName, true));
		        IMetricAggregator socketWritesAggregator =
			        safeGetMetricAggregator(new ComponentExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
			        BTPerformanceCounterType.SOCKET_WRITE_COUNT, exitType, toCompId, exitComponent, customMetricName, true));
		        IMetricAggregator socketWriteTimeAggregator =
			        safeGetMetricAggregator(new ComponentExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
			        BTPerformanceCounterType.SOCKET_WRITE_TIME, exitType, toCompId, exitComponent, customMetricName, true));
		        IMetricAggregator socketWriteBytesAggregator =
			        safeGetMetricAggregator(new ComponentExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
			        BTPerformanceCounterType.SOCKET_WRITE_BYTES, exitType, toCompId, exitComponent, customMetricName, true));
                
		        
		        // Arguments go in the order read count, read time, read bytes, write count, write
		        // time, write bytes, which must match the parameter order of
		        // setNetworkAggregators.
		        perfDataHolder.setNetworkAggregators(socketReadsAggregator, socketReadTimeAggregator, socketReadBytesAggregator, 
		                            socketWritesAggregator, socketWriteTimeAggregator, socketWriteBytesAggregator);
		    }
	    });
    }    
}
