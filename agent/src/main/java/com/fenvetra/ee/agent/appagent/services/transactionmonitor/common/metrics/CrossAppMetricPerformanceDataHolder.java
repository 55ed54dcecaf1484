/*
 * Holds the three cross-app aggregators (average response time, calls per minute, errors per
 * minute) for one exit component, exit type and subtype, and builds them only on first request.
 * getPerformanceDataHolder creates one GeneralPerformanceDataHolder under double-checked locking.
 * safeGetMetricAggregator caches each aggregator by CrossAppPerformanceCounter, so equal counters
 * share one aggregator. A hot disable drops both the cache and the holder, so the next request
 * builds fresh aggregators from the factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

public class CrossAppMetricPerformanceDataHolder implements IBTDataLifecycleListener {
    
    private final IMetricReporterFactory aggregatorFactory;
    private final TransactionExitPointType type;
    private final String exitPointSubtype;
    private final AExitComponent exitComponent;
    /**
     * Volatile so that a thread passing the unlocked null check in getPerformanceDataHolder sees a
     * fully built holder.
     */
    private volatile GeneralPerformanceDataHolder perfDataHolder; // lazy


    /**
     * Keys compare by exit component, exit type, subtype and counter type, so each of the three
     * counter types built here gets its own entry.
     */
    private final ADConcurrentHashMap<CrossAppPerformanceCounter, IMetricAggregator> crossAppPerformanceData = 
        new ADConcurrentHashMap<CrossAppPerformanceCounter, IMetricAggregator>();
    
    CrossAppMetricPerformanceDataHolder(IMetricReporterFactory aggregatorFactory, TransactionExitPointType type, String exitPointSubtype, AExitComponent exitComponent) {
        this.aggregatorFactory = aggregatorFactory;
        this.exitComponent = exitComponent;
        this.type = type;
        this.exitPointSubtype = exitPointSubtype;
    }
    
    @Override
    public void onTransactionMonitorHotDisable() {
        // Clearing the cache and nulling the holder together means the next
        // getPerformanceDataHolder call goes back to the factory instead of reusing either one.
        crossAppPerformanceData.clear();
        perfDataHolder = null;
    }
    
    @Override
    public void onTransactionMonitorHotEnable() {
        // nothing to do
    }
    
    GeneralPerformanceDataHolder getPerformanceDataHolder() throws MetricReporterTypeMismatchException, MetricOverflowException {
        // The outer check skips the lock once the holder exists. The inner check stops a second
        // thread that waited on the lock from building another holder.
        if (perfDataHolder == null) {
            synchronized(this) {
                if (perfDataHolder == null) {
                    perfDataHolder = createCrossAppDataHolder();
                }
            }
        }
        return perfDataHolder;
    }
    
    private GeneralPerformanceDataHolder createCrossAppDataHolder() throws MetricReporterTypeMismatchException, MetricOverflowException  {
        
        
        // The three counters differ only in counter type, so each yields its own metric identifier
        // and cache entry.
        IMetricAggregator artAgg = 
            safeGetMetricAggregator(new CrossAppPerformanceCounter(exitComponent, type, exitPointSubtype, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME));
        IMetricAggregator cpmAgg = 
            safeGetMetricAggregator(new CrossAppPerformanceCounter(exitComponent, type, exitPointSubtype, BTPerformanceCounterType.CALLS_PER_MIN));
        IMetricAggregator epmAgg = 
            safeGetMetricAggregator(new CrossAppPerformanceCounter(exitComponent, type, exitPointSubtype, BTPerformanceCounterType.ERRORS_PER_MIN));
        
        
        return new GeneralPerformanceDataHolder(artAgg, cpmAgg, epmAgg);
    }
    
    private IMetricAggregator safeGetMetricAggregator(CrossAppPerformanceCounter counter) throws MetricReporterTypeMismatchException, MetricOverflowException {
        //if an aggregator is already cached for an equal counter, the new counter is a duplicate
        //and can be marked as recyclable.
         
        IMetricAggregator aggregator = crossAppPerformanceData.get(counter);
        // On a miss, the factory is asked for an aggregator by the identifier built from the
        // counter, and the result is cached under that counter.
        if (aggregator == null) {
            
            aggregator = aggregatorFactory.safeGetAggregator(counter.generateMetricIdentifier());
            crossAppPerformanceData.put(counter, aggregator);
        } else {
            // On a hit, the new counter is not stored in the map, so it is flagged as recyclable.
            counter.setCanRecycle(true);
        }
        return aggregator;
        
    }

}
