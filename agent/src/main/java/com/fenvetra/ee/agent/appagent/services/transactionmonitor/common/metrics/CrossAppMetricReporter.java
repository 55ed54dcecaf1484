/*
 * Records cross-app metrics both for outgoing exit calls and for calls received from other
 * applications. Outgoing calls go through getRegisteredExitPerfDataHolder, which finds or creates
 * a CrossAppMetricPerformanceDataHolder in a two-level map and then reports into its aggregators.
 * Received calls read the CrossAppBreadCrumb from the current BT context and report response time,
 * calls and errors into one lazily created downstream holder. Hot disable and enable are forwarded
 * to every cached holder and to the downstream holder if one exists.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitForeignAppComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

/**
 * Collects data related to Exit calls in an application
 */
public class CrossAppMetricReporter implements IBTDataLifecycleListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CrossAppMetricReporter");

    private final IMetricReporterFactory aggregatorFactory;
    /**
     * The outer key is the exit component's id string and the inner key is the exit type. The
     * subtype is in neither key, so a holder keeps the subtype of the first call made for its
     * component and type.
     */
    private final ADConcurrentHashMap<String, ADConcurrentHashMap<TransactionExitPointType, CrossAppMetricPerformanceDataHolder>> mapOfAppIdToExitTypesToCPH;

    /**
     * Volatile for the double-checked creation in getReceivedCrossAppExitDataHolder; it stays null
     * until the first downstream report.
     */
    private volatile CrossAppDownstreamMetricPerformanceDataHolder downstreamMetricDataHolder;

    private final ITransactionMonitor txMonitor;
    private final CrossAppMetricPropertyListener crossAppMetricPropertyListener;

    public CrossAppMetricReporter(IMetricHandler metricService, ITransactionMonitor txMonitor,
            CrossAppMetricPropertyListener crossAppMetricPropertyListener) {
        this.aggregatorFactory = metricService.getAggregatorFactory();
        this.txMonitor = txMonitor;

        // Bounded to 50 component entries under the given service and limit names; behaviour past
        // the bound is decided by BoundedConcurrentHashMap.
        this.mapOfAppIdToExitTypesToCPH = new BoundedConcurrentHashMap<String, ADConcurrentHashMap<TransactionExitPointType, CrossAppMetricPerformanceDataHolder>>(50,
                "TransactionMonitoringService", "CrossAppMetricReporter" + "-mapOfAppIdToCPH-limit");

        this.crossAppMetricPropertyListener = crossAppMetricPropertyListener;
    }

    @Override
    public void onTransactionMonitorHotDisable() {

        // Each holder clears its own aggregators, but the maps keep their entries, so the same
        // holders rebuild their aggregators on next use.
        for (final ADConcurrentHashMap<TransactionExitPointType, CrossAppMetricPerformanceDataHolder> nextExitTypeMap : mapOfAppIdToExitTypesToCPH
                .getAllValues()) {
            for (final CrossAppMetricPerformanceDataHolder nextPDH : nextExitTypeMap.getAllValues()) {
                nextPDH.onTransactionMonitorHotDisable();
            }
        }
        // The downstream holder exists only after a downstream report, so a disable before then
        // has nothing to forward to.
        if (downstreamMetricDataHolder != null) {
            downstreamMetricDataHolder.onTransactionMonitorHotDisable();
        }

    }

    @Override
    public void onTransactionMonitorHotEnable() {

        for (final ADConcurrentHashMap<TransactionExitPointType, CrossAppMetricPerformanceDataHolder> nextExitTypeMap : mapOfAppIdToExitTypesToCPH
                .getAllValues()) {
            for (final CrossAppMetricPerformanceDataHolder nextPDH : nextExitTypeMap.getAllValues()) {
                nextPDH.onTransactionMonitorHotEnable();
            }
        }
        if (downstreamMetricDataHolder != null) {
            downstreamMetricDataHolder.onTransactionMonitorHotEnable();
        }
    }

    /**
     * Reports aggregated exit call data for a registered backend of a foreign application.
     */
    public void reportRegisteredExitCallData(final long registeredBackendId, final String appId, final TransactionExitPointType exitPointType,
            final String exitPointSubtype, final boolean toReportARTAndErrorMetric, final long timeTaken, final int numOfCalls, final int numOfErrors,
            final boolean isTimeInNanos, final long min, final long max) throws MetricOverflowException, MetricReporterTypeMismatchException {

        // Wraps the app id and backend id in an ExitForeignAppComponent, so batched data lands in
        // the same map entries as single calls for that component.
        final AExitComponent exitComponent = new ExitForeignAppComponent(appId, new ADLong(new Long(registeredBackendId)));
        final GeneralPerformanceDataHolder gpdh = getRegisteredExitPerfDataHolder(exitPointType, exitPointSubtype, exitComponent);
        // Batch form: call count, error count, total time, min and max go straight to the holder's
        // own reporting logic.
        gpdh.reportMetrics(toReportARTAndErrorMetric, timeTaken, numOfCalls, numOfErrors, isTimeInNanos, min, max);

    }

    public void reportRegisteredExitCallData(final TransactionExitPointType type, final String exitPointSubtype, final boolean toReportARTAndErrorMetric,
            final int timeTaken, final boolean isError, final boolean isElapsedTimeInNanos, final AExitComponent exitComponent) throws MetricOverflowException,
            MetricReporterTypeMismatchException {

        final GeneralPerformanceDataHolder gpdh = getRegisteredExitPerfDataHolder(type, exitPointSubtype, exitComponent);
        reportExitCallData(toReportARTAndErrorMetric, timeTaken, isError, gpdh, isElapsedTimeInNanos);

    }

    private GeneralPerformanceDataHolder getRegisteredExitPerfDataHolder(TransactionExitPointType type, String exitPointSubtype, AExitComponent exitComponent)
            throws MetricReporterTypeMismatchException, MetricOverflowException {
        final String foreignComponentIdentifier = exitComponent.getComponentIdString();

        // The plain get avoids creating a map when the entry exists. putIfAbsent makes racing
        // threads agree on the one map that was stored, discarding the losing thread's map.
        ADConcurrentHashMap<TransactionExitPointType, CrossAppMetricPerformanceDataHolder> mapForAppId = mapOfAppIdToExitTypesToCPH.get(foreignComponentIdentifier);
        if (mapForAppId == null) {
            // Sized to the number of exit types, since the inner map holds at most one entry per
            // type.
            mapForAppId = new ADConcurrentHashMap<TransactionExitPointType, CrossAppMetricPerformanceDataHolder>(EnumHelper
                    .getValuesCount(TransactionExitPointType.class));
            final ADConcurrentHashMap<TransactionExitPointType, CrossAppMetricPerformanceDataHolder> oldMapForAppId = mapOfAppIdToExitTypesToCPH.putIfAbsent(
                    foreignComponentIdentifier, mapForAppId);
            if (oldMapForAppId != null) {
                mapForAppId = oldMapForAppId;
            }
        }

        CrossAppMetricPerformanceDataHolder pdh = mapForAppId.get(type);
        if (pdh == null) {
            pdh = new CrossAppMetricPerformanceDataHolder(aggregatorFactory, type, exitPointSubtype, exitComponent);
            // Same race handling as the outer map: whichever holder was stored first is the one
            // used.
            final CrossAppMetricPerformanceDataHolder oldPdh = mapForAppId.putIfAbsent(type, pdh);
            if (oldPdh != null) {
                pdh = oldPdh;
            }
        }

        // The first call for a new holder builds its aggregators, so the factory's overflow or
        // type-mismatch exceptions can surface here.
        return pdh.getPerformanceDataHolder();
    }

    private void reportExitCallData(boolean toReportARTAndErrorMetric, int timeTaken, boolean isError, GeneralPerformanceDataHolder gpdh,
            boolean isElapsedTimeInNanos) {
        // Every call counts once toward calls per minute. Response time and errors are reported
        // only when toReportARTAndErrorMetric is true, so an error with that flag false goes
        // uncounted.
        gpdh.getCallsPerMinAggregator().report(1L);
        if (toReportARTAndErrorMetric) {
            // When the time is in nanoseconds, the raw value goes to the nanosecond aggregator and
            // a copy converted by ClockUtilsHelper goes to the millisecond aggregator. Otherwise
            // only the millisecond aggregator receives the value as given.
            if (isElapsedTimeInNanos) {
                gpdh.getAvgResponseTimeInNanosAggregator().report(timeTaken);
                gpdh.getAvgResponseTimeAggregator().report(ClockUtilsHelper.convertNanoSecstoMilliSecs(timeTaken));
            } else {
                gpdh.getAvgResponseTimeAggregator().report(timeTaken);
            }
            if (isError) {
                gpdh.getErrorsPerMinAggregator().report(1L);
            }
        }
    }

    /**
     * Reports the given value for a downstream cross app metric.
     */
    public void reportDownstreamCrossAppExitCall(String fromAccountGuid, String fromAppId, String backendId, TransactionExitPointType exitType, String exitSubType,
            BTPerformanceCounterType counterType, String fromComponent, String btid, String toComponent, String downstreamBTid, CrossAppBreadCrumb.CallType callType,
            CrossAppBreadCrumb.CrossAppCorrelationType crossAppCorrelationType, long value) {
        // Adds this agent's own application id, read from the config channel, as the receiving
        // application for the metric.
        CrossAppDownstreamMetricPerformanceDataHolder dataHolder = this.getReceivedCrossAppExitDataHolder();
        dataHolder.report(fromAccountGuid, fromAppId, backendId, exitType, exitSubType, counterType, fromComponent, btid, toComponent, downstreamBTid, callType,
                crossAppCorrelationType, txMonitor.getConfigChannel().getApplicationID(), value);

    }

    /**
     * Reports a single occurrence for a downstream cross app metric.
     */
    public void reportDownstreamCrossAppExitCall(String fromAccountGuid, String fromAppId, String backendId, TransactionExitPointType exitType, String exitSubType,
            BTPerformanceCounterType counterType, String fromComponent, String btid, String toComponent, String downstreamBTid, CrossAppBreadCrumb.CallType callType,
            CrossAppBreadCrumb.CrossAppCorrelationType crossAppCorrelationType) {
        CrossAppDownstreamMetricPerformanceDataHolder dataHolder = this.getReceivedCrossAppExitDataHolder();
        // Same path as the valued overload, with a fixed value of 1 for counting metrics.
        dataHolder.report(fromAccountGuid, fromAppId, backendId, exitType, exitSubType, counterType, fromComponent, btid, toComponent, downstreamBTid, callType,
                crossAppCorrelationType, txMonitor.getConfigChannel().getApplicationID(), 1L);

    }

    /**
     * Lazy initialization of incoming cross app data
     */
    private CrossAppDownstreamMetricPerformanceDataHolder getReceivedCrossAppExitDataHolder() {
        // Double-checked locking: the unlocked check serves the common case, and the locked
        // recheck ensures only one holder is ever stored.
        if (downstreamMetricDataHolder == null) {
            synchronized (this) {
                if (downstreamMetricDataHolder == null) {
                    downstreamMetricDataHolder = new CrossAppDownstreamMetricPerformanceDataHolder(aggregatorFactory, crossAppMetricPropertyListener);
                }
            }
        }
        return downstreamMetricDataHolder;
    }

    public void reportDownstreamCallEnded() {
        // A null breadcrumb means the current transaction carries no cross-app context, so nothing
        // is reported.
        CrossAppBreadCrumb crossAppBreadCrumb = txMonitor.getBTContext().getCrossAppBreadCrumb();
        if (crossAppBreadCrumb != null) {
            final String fromAccountGuid = crossAppBreadCrumb.getFromAccountGuid();
            final CrossAppBreadCrumb.CrossAppCorrelationType crossAppCorrelationType = crossAppBreadCrumb.getCrossAppCorrelationType();
            final String fromAppId = crossAppBreadCrumb.getFromAppId();
            final String backendId = crossAppBreadCrumb.getBackendId();
            final TransactionExitPointType exitType = crossAppBreadCrumb.getExitType();
            final String exitSubType = crossAppBreadCrumb.getExitSubType();
            final String fromComponent = crossAppBreadCrumb.getFromComponent();
            final String btid = crossAppBreadCrumb.getBtid();
            final String toComponent = crossAppBreadCrumb.getToComponent();
            final CrossAppBreadCrumb.CallType callType = crossAppBreadCrumb.getCallType();
            final String downstreamBTid = crossAppBreadCrumb.getDownstreamBTid();
            // report time
            reportDownstreamCrossAppExitCall(fromAccountGuid, fromAppId, backendId, exitType, exitSubType, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME,
                    fromComponent, btid, toComponent, downstreamBTid, callType, crossAppCorrelationType, ClockUtils.getCurrentTime() - crossAppBreadCrumb.getStartTime());
            // report cpm
            reportDownstreamCrossAppExitCall(fromAccountGuid, fromAppId, backendId, exitType, exitSubType, BTPerformanceCounterType.CALLS_PER_MIN, fromComponent,
                    btid, toComponent, downstreamBTid, callType, crossAppCorrelationType);
            
            // reset
            txMonitor.getBTContext().setCrossAppBreadCrumb(null);
        }        
    }

    public void reportDownstreamCallError() {
        IBTContext btContext = txMonitor.getBTContext();
        CrossAppBreadCrumb crossAppBreadCrumb = btContext.getCrossAppBreadCrumb();
        // Unlike the end report, this leaves the breadcrumb in place, so a later
        // reportDownstreamCallEnded can still report time and calls.
        if (crossAppBreadCrumb != null) {
            final String fromAccountGuid = crossAppBreadCrumb.getFromAccountGuid();
            final CrossAppBreadCrumb.CrossAppCorrelationType crossAppCorrelationType = crossAppBreadCrumb.getCrossAppCorrelationType();
            final String fromAppId = crossAppBreadCrumb.getFromAppId();
            final String backendId = crossAppBreadCrumb.getBackendId();
            final TransactionExitPointType exitType = crossAppBreadCrumb.getExitType();
            final String exitSubType = crossAppBreadCrumb.getExitSubType();
            final String fromComponent = crossAppBreadCrumb.getFromComponent();
            final String btid = crossAppBreadCrumb.getBtid();
            final String toComponent = crossAppBreadCrumb.getToComponent();
            final CrossAppBreadCrumb.CallType callType = crossAppBreadCrumb.getCallType();
            final String downstreamBTid = crossAppBreadCrumb.getDownstreamBTid();
            // report epm
            reportDownstreamCrossAppExitCall(fromAccountGuid, fromAppId, backendId, exitType, exitSubType, BTPerformanceCounterType.ERRORS_PER_MIN, fromComponent,
                    btid, toComponent, downstreamBTid, callType, crossAppCorrelationType);
        }        
    }

}
