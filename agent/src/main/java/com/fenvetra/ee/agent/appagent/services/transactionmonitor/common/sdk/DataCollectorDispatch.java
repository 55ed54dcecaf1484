/*
 * Runs SDK data collectors after an instrumented method finishes and copies the values they gather
 * into the current business transaction as snapshot and/or analytics data. onMethodBeginTracked
 * does nothing. onMethodEndTracked first asks a rate limiter whether the call may proceed, then
 * looks up the rules matched by the transformation id and runs each SDK rule's ADataCollector. A
 * per-thread SDKDataContext receives each collector's output and is cleared after every collector,
 * so values never carry over between collectors or calls on the same thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.apm.appagent.api.DataScope;
import com.appdynamics.instrumentation.sdk.template.ADataCollector;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CPMLimiter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DataCollectorDispatch extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory
        .getLogger("com.fenvetra.instrumentation.sdk.DataCollectorDispatch");
    private static final int ID = FastInterceptorClassRegistry.Id.DataCollectorDispatch.ordinal();
    private static final String NAME = "DataCollectorDispatch";
    private static final String DESC = "instrumentation.sdk.DataCollector";

    private final TransactionMonitoringService tms;
    private final ITransformationRuleEngine transformationRuleEngine;
    private final CPMLimiter cpmLimiter;

    /**
     * Set the first time the limiter reports the low watermark, so that warning is logged once per
     * instance rather than on every call; nothing here resets it.
     */
    private boolean cpmLimitWarningSent = false;

    /**
     * Each thread gets its own SDKDataContext, reused across calls, so collectors running on
     * different threads never share a data map.
     */
    private final ThreadLocal<SDKDataContext> sdkContextThreadLocal = new ThreadLocal<SDKDataContext>() {
        @Override
        protected SDKDataContext initialValue() {
            return new SDKDataContext();
        }
    };


    @Inject
    public DataCollectorDispatch(TransactionMonitoringService tms, IBCIEngineService bciEngine) {
        this.tms = tms;
        this.transformationRuleEngine = bciEngine.geTransformationRuleEngine();
        this.cpmLimiter = new CPMLimiter(60);
    }

    /**
     * No state is needed between begin and end, because collection happens only once the return
     * value and any thrown exception are known.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // ABOVE_LIMIT drops the call before any transaction lookup; ABOVE_LOW_WATERMARK logs once
        // and then falls through into default, so that call is still processed.
        switch (cpmLimiter.allowNextCall(System.currentTimeMillis())) {
            case ABOVE_LIMIT:
                return;
            case ABOVE_LOW_WATERMARK:
                if (!cpmLimitWarningSent) {
                    logger.warn(String.format("CPM limit low watermark hit for %s: ClassName - %s, MethodName - %s", "DataCollectorDispatch", className, methodName));
                    cpmLimitWarningSent = true;
                }
            default:
        }

        TransactionMonitor transactionMonitor = tms.getTransactionMonitorInstance();
        IBTContext btContext = transactionMonitor.getBTContext();

        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        // With no transaction in progress on this thread there is nothing to attach data to.
        if (ctc == null) return;

        TransformationInfo transInfo = transformationRuleEngine.getTransformationInfo(transformationId);
        TransformationRule[] rules = transInfo.getMatchingTransformationRules();

        for(TransformationRule rule : rules) {
            // Rules of other kinds can match the same transformation and are skipped here.
            if (!(rule instanceof SDKTransformationRule)) continue;
            SDKTransformationRule sdkRule = (SDKTransformationRule)rule;
            ADataCollector traceCollector = (ADataCollector)sdkRule.getRuleAppliable();
            // A missing collector returns from the whole method, so any rules after it in the
            // array are not run for this call.
            if (traceCollector == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Data collector object not found in map for transformation id: " + transformationId);
                }
                return;
            }
            // Scopes are worked out per collector: for example, a collector asking for both
            // snapshot and analytics, on a transaction with snapshots enabled but analytics
            // disabled, gets only SNAPSHOTS.
            Set<DataScope> dataScopes = new HashSet<DataScope>();
            if (traceCollector.addToSnapshot() && ctc.isSnapshotEnabled()) {
                dataScopes.add(DataScope.SNAPSHOTS);
            }
            if (traceCollector.addToAnalytics() && btContext.getAnalyticsCollector().isEnabled() && transactionMonitor.shouldReportToAnalytics(ctc)) {
                dataScopes.add(DataScope.ANALYTICS);
            }

            // When neither scope applies, storeData is never called for this collector.
            if (!dataScopes.isEmpty()) {
                try {
                    traceCollector.storeData(invokedObject, className, methodName, paramValues, thrownException, returnValue, sdkContextThreadLocal.get());
                    Map<String, Object> traceDataMap = sdkContextThreadLocal.get().getDataMap();
                    // Every entry the collector put into the context's map goes to the transaction
                    // together with the scopes found above.
                    for (String key : traceDataMap.keySet()) {
                        Object data = traceDataMap.get(key);
                        ctc.addCustomSnapshotData(key, data, dataScopes);
                        ctc.addCustomAnalyticsData(key, data, dataScopes);
                    }
                } catch (Exception e) {
                   logger.warn("Hit exception getting data for " + traceCollector.getClass(), e);
                } finally {
                    // Clearing in finally leaves an empty map for the next collector on this
                    // thread, even after a failure.
                    sdkContextThreadLocal.get().clear();
                }
            }
        }
    }

    /**
     * These flags request parameters and the return value and ask for the end callback, which
     * supplies the arguments that storeData receives.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    /**
     * The id is this interceptor's position in the registry's enum.
     */
    public int getInterceptorId() {
        return ID;
    }

    /**
     * Replaces the limit used by allowNextCall for all later calls.
     */
    public void updateCpmLimit(int cpmLimit) {
        this.cpmLimiter.setCpmLimit(cpmLimit);
    }
}
