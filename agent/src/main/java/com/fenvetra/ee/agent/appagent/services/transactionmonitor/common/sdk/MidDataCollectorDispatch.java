/*
 * Runs iSDK mid-method data collectors and attaches what they collect to the current business
 * transaction. onMethodMiddle receives the midMethodId of the matched rule, and the rule engine
 * maps that id back to an SDKTransformationRule. If that rule's plugin is an AMidDataCollector, it
 * writes into a per-thread SDKDataContext. The collected entries are then copied to the
 * transaction for whichever snapshot and analytics scopes are active at that moment. The begin and
 * end callbacks do no work.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.apm.appagent.api.DataScope;
import com.appdynamics.instrumentation.sdk.IRuleAppliable;
import com.appdynamics.instrumentation.sdk.template.AMidDataCollector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Dispatches mid-method callbacks to iSDK MidDataCollector plugins and stores the
 * collected data on the current transaction.
 */
@Singleton
public class MidDataCollectorDispatch extends AFastTrackedMethodInterceptor
{
    /**
     * Ordinal returned by getInterceptorId; it is this interceptor's position in
     * FastInterceptorClassRegistry.Id.
     */
    private static int ID = FastInterceptorClassRegistry.Id.MidDataCollectorDispatch.ordinal();
    private static final String NAME = "MidDataCollectorDispatch";
    private static final String DESC = "instrumentation.sdk.MidDataCollector";
    private final TransactionMonitor transactionMonitor;
    private final ITransformationRuleEngine transformationRuleEngine;
    /**
     * Each thread gets its own SDKDataContext, which is reused across calls on that thread;
     * onMethodMiddle clears it in a finally block so entries from one call never carry into the
     * next.
     */
    private final ThreadLocal<SDKDataContext> sdkContextThreadLocal = new ThreadLocal<SDKDataContext>()
    {
        @Override
        protected SDKDataContext initialValue()
        {
            return new SDKDataContext();
        }
    };
    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.instrumentation.sdk.MidDataCollectorDispatch");

    @Inject
    public MidDataCollectorDispatch(TransactionMonitoringService tms, IBCIEngineService bciEngine)
    {
        transactionMonitor = tms.getTransactionMonitorInstance();
        transformationRuleEngine = bciEngine.geTransformationRuleEngine();
    }

    /**
     * Returns no state; this interceptor acts only at mid-method points.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
            Object[] paramValues, int transformationId)
    {
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className,
            String methodName, Object[] paramValues, Throwable thrownException,
            Object returnValue, int transformationId)
    {
        // NOP
    }

    /**
     * Does nothing in three cases: no transaction is current on the thread, the id maps to a rule
     * that is not an SDKTransformationRule (including null), or no data scope is active.
     */
    public void onMethodMiddle(Object invokedObject, String className, String methodName,
            Object[] paramValues, Object[] localVariables, int lineNum, int transformationId,
            int midMethodId)
    {
        IBTContext btContext = transactionMonitor.getBTContext();
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        if (ctc != null)
        {
            TransformationRule rule = transformationRuleEngine.getRuleFromMidMethodId(midMethodId);
            if (!(rule instanceof SDKTransformationRule))
                return;
            IRuleAppliable ruleAppliable = ((SDKTransformationRule) rule).getRuleAppliable();
            if (ReflectionUtility.extendsFromClass(ruleAppliable.getClass(),
                    AMidDataCollector.class))
            {
                // Scopes are chosen on each call from the collector's flags and the live
                // transaction state. Example: addToSnapshot true with snapshots disabled, plus
                // addToAnalytics true with analytics enabled and reportable, gives {ANALYTICS}
                // only.
                Set<DataScope> dataScopes = new HashSet<DataScope>();
                AMidDataCollector midDataCollector = (AMidDataCollector) ruleAppliable;
                if (midDataCollector.addToSnapshot() && ctc.isSnapshotEnabled())
                {
                    dataScopes.add(DataScope.SNAPSHOTS);
                }
                if (midDataCollector.addToAnalytics()
                        && btContext.getAnalyticsCollector().isEnabled()
                        && transactionMonitor.shouldReportToAnalytics(ctc))
                {
                    dataScopes.add(DataScope.ANALYTICS);
                }
                // Returning here means storeData is never called when nothing would be recorded.
                if (dataScopes.isEmpty())
                    return;
                try
                {
                    midDataCollector.storeData(invokedObject, className, methodName, paramValues,
                            localVariables, lineNum, sdkContextThreadLocal.get());
                    // The collector fills the thread's context during storeData, and the data map
                    // is read back from that same context object.
                    Map<String, Object> collectedData = sdkContextThreadLocal.get().getDataMap();
                    for (String key : collectedData.keySet())
                    {
                        Object data = collectedData.get(key);
                        // Every entry goes to both the snapshot and the analytics add method, each
                        // given the same scope set built above.
                        ctc.addCustomSnapshotData(key, data, dataScopes);
                        ctc.addCustomAnalyticsData(key, data, dataScopes);
                    }
                } catch (ReflectorException e)
                {
                    logger.warn("Hit Exception while trying to store data", e);
                } finally
                {
                    sdkContextThreadLocal.get().clear();
                }
            } else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(String
                            .format("This instrumentation does not have a MidDataCollector. Transformation id {%d} MidMethodId {%d}",
                                    transformationId, midMethodId));
                }
            }
        }
    }

    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }

}
