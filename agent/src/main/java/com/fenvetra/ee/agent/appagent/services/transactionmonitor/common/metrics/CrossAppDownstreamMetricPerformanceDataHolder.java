/*
 * Keeps one metric aggregator per distinct cross-application downstream counter key and feeds
 * measured values into them. report fans one value out to several metric types. Which types
 * depends on the call type, on whether a downstream BT id is known, and on whether the property
 * listener allows service monitoring metrics. For each type, _report builds a
 * CrossAppDownstreamPerformanceCounterKey, creates the matching aggregator from the factory on
 * first use and records the value. The concurrent key-to-aggregator map is shared by all callers,
 * and a hot disable of the transaction monitor empties it so aggregators are rebuilt on later
 * reports.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

public class CrossAppDownstreamMetricPerformanceDataHolder implements IBTDataLifecycleListener {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CrossAppDownstreamMetricPerformanceDataHolder");
    private final IMetricReporterFactory aggregatorFactory;

    /**
     * Each unique key maps to a single aggregator. In this class entries are added only by _report
     * and removed only by a hot disable.
     */
    private final ADConcurrentHashMap<CrossAppDownstreamPerformanceCounterKey, IMetricAggregator> crossAppPerformanceData = new ADConcurrentHashMap();
    private final CrossAppMetricPropertyListener propertyListener;


    CrossAppDownstreamMetricPerformanceDataHolder(IMetricReporterFactory aggregatorFactory, CrossAppMetricPropertyListener propertyListener) {
        this.aggregatorFactory = aggregatorFactory;
        this.propertyListener = propertyListener;
    }


    /**
     * Clearing the map means reports after a re-enable create fresh aggregators instead of reusing
     * ones from before the disable.
     */
    public void onTransactionMonitorHotDisable() {
        crossAppPerformanceData.clear();
    }

    public void onTransactionMonitorHotEnable() {
    }

    /**
     * Values recorded per call: the component summary always, then two more for ASYNC or one for
     * any other call type, then, if a downstream BT id is given, one BT metric plus one service
     * monitoring metric when enabled. For example, a SYNC call with a downstream BT and service
     * monitoring on records 4 values, and the same ASYNC call records 5.
     */
    public void report(String fromAccountGuid, String fromAppId, String backendId,
                       TransactionExitPointType exitType, String exitSubType, BTPerformanceCounterType counterType,
                       String fromComponent, String btid, String toComponent, String downstreamBTid,
                       CrossAppBreadCrumb.CallType callType, CrossAppBreadCrumb.CrossAppCorrelationType crossAppCorrelationType,
                       String toAppId, long value) {
        // cross app summary for source component id
        _report(fromAccountGuid, fromAppId, backendId, exitType, exitSubType, counterType,
                fromComponent, null, toComponent, null, CrossAppDownstreamPerformanceCounterKey.MetricType.APP_SUMMARY_FOR_COMPONENT, value, callType, crossAppCorrelationType, toAppId);
        
        // For asynchronous calls, report cross app summary data without component details
        if (callType ==  CrossAppBreadCrumb.CallType.ASYNC) {
        	_report(fromAccountGuid, fromAppId, backendId, exitType, exitSubType, counterType,
                    null, null, null, null, CrossAppDownstreamPerformanceCounterKey.MetricType.APP_SUMMARY_CROSS_APP_ASYNC, value, callType, crossAppCorrelationType, toAppId);
            // cross app from the upstream BT
            _report(fromAccountGuid, fromAppId, backendId, exitType, exitSubType, counterType,
                    fromComponent, btid, toComponent, null, CrossAppDownstreamPerformanceCounterKey.MetricType.BT_METRIC_FOR_UPSTREAM_BT_ASYNC, value, callType, crossAppCorrelationType, toAppId);
        } else {
            // app summary for cross app
            _report(fromAccountGuid, fromAppId, backendId, exitType, exitSubType, counterType,
                    fromComponent, null, toComponent, null, CrossAppDownstreamPerformanceCounterKey.MetricType.APP_SUMMARY_CROSS_APP, value, callType, crossAppCorrelationType, toAppId);
        }

        // Without a downstream BT id no BT-level path can be built, so only summary values are
        // recorded. Any call type other than SYNC, including null, is filed under the downstream
        // ASYNC metric type.
        if (downstreamBTid != null) {
            // to the downstream bt
            _report(fromAccountGuid, fromAppId, backendId, exitType, exitSubType, counterType,
                    fromComponent, btid, toComponent, downstreamBTid,
                    // metric type depends on whether this is a sync call out
                    callType == CrossAppBreadCrumb.CallType.SYNC ? CrossAppDownstreamPerformanceCounterKey.MetricType.BT_METRIC_FOR_DOWNSTREAM_BT_SYNC :
                            CrossAppDownstreamPerformanceCounterKey.MetricType.BT_METRIC_FOR_DOWNSTREAM_BT_ASYNC,
                    value, callType, crossAppCorrelationType, toAppId);

            // service monitoring does not differentiate between different callTypes
            if (propertyListener.shouldSendServiceMonitoringMetrics()) {
                _report(fromAccountGuid, fromAppId, backendId, exitType, exitSubType, counterType,
                        fromComponent, btid, toComponent, downstreamBTid,
                        CrossAppDownstreamPerformanceCounterKey.MetricType.BT_TO_BT_SERVICE_MONITORING, value, callType,
                        crossAppCorrelationType, toAppId);
            }
        }
    }

    /**
     * Each call is wrapped so that an exception, such as a NullPointerException while building a
     * key from a null backend id, is logged. The other metric types that report records still go
     * through.
     */
    private void _report(String fromAccountGuid, String fromAppId, String backendId,
                         TransactionExitPointType exitType, String exitSubType, BTPerformanceCounterType counterType,
                         String fromComponent, String btId, String toComponent, String downstreamBTId,
                         CrossAppDownstreamPerformanceCounterKey.MetricType metricType, long value, CrossAppBreadCrumb.CallType callType,
                         CrossAppBreadCrumb.CrossAppCorrelationType crossAppCorrelationType, String toAppId) {
        try {
            CrossAppDownstreamPerformanceCounterKey counter = new CrossAppDownstreamPerformanceCounterKey(
                    fromAccountGuid, fromAppId, backendId, exitType, exitSubType, counterType, fromComponent, btId, toComponent,
                    downstreamBTId, metricType, callType, crossAppCorrelationType, toAppId
            );
            // Fast path: a plain get skips building a metric identifier when the aggregator
            // already exists.
            IMetricAggregator aggr = crossAppPerformanceData.get(counter);
            if (aggr == null) {
                aggr = this.aggregatorFactory.safeGetAggregator(counter.generateMetricIdentifier());
                // Two threads can both miss and each create an aggregator. putIfAbsent keeps
                // whichever was stored first and the other thread switches to it, so all values
                // for one key land in a single aggregator.
                IMetricAggregator oldAggr = crossAppPerformanceData.putIfAbsent(counter, aggr);
                if (oldAggr != null) {
                    aggr = oldAggr;
                }
            }
            aggr.report(value, true);
        } catch (Exception e) {
            logger.error(String.format("Exception %s caught in CrossAppDownstreamMetricPerformanceDataHolder._report", e), e);
        }

    }

}
