/*
 * Acts as the producer-side exit-point interceptor for custom activities. It creates no exit call
 * and resolves no backend; its real work is in propagateTransactionContext. That method hands the
 * current transaction context and the invocation details to CustomActivityUtil, which sets up
 * outgoing correlation. Whether this runs at method begin or at method end is decided per
 * transformation id from the CustomActivityContext, and the two hook answers are opposites for the
 * same context. The transaction monitor is reached through a lazily resolved
 * TransactionMonitoringService on each call and is never held in a field.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityProducerOutgoingCorrelationInterceptor extends AFastTransactionExitPointInterceptor
{
    /**
     * Logs under a fixed category string rather than the class name, so logging must be configured
     * under that string. The same logger is passed into CustomActivityUtil, so its messages share
     * this category.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.customactivity.ProducerOutgoingCorrelationInterceptor");

    /**
     * Returned unchanged by getName, and DESC by getDescription.
     */
    public static final String NAME = "com.fenvetra.ActivityProducerOutgoingCorrelationInterceptor";
    public static final String DESC = "activity.producer.OutgoingCorrelationInterceptor";

    /**
     * Lazy wrapper, so the service is resolved on the first get() call made by a correlation hook
     * rather than while the interceptor is being constructed.
     */
    private final Lazy<TransactionMonitoringService> transactionMonitoringService;


    @Inject
    public ActivityProducerOutgoingCorrelationInterceptor(
            Lazy<TransactionMonitoringService> transactionMonitoringService)
    {
        this.transactionMonitoringService = transactionMonitoringService;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // Returns null, so this interceptor contributes no exit call object of its own.
        return null;
    }

    @Override
    public int getInterceptorId()
    {
        // Takes the numeric id from the boot-side registry instead of holding it here.
        return FastInterceptorClassRegistryBoot.getActivityProducerOutgoingCorrelationInterceptorId();
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }

    @Override
    protected boolean isMetricsReporter()
    {
        // Returns false, so this interceptor does not mark itself as a metrics reporter.
        return false;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall)
    {
        return false;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall)
    {
        return null;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId)
    {
        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        // Looked up per transformation id, so each instrumented method can choose its own
        // correlation point.
        CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(transactionMonitor, transformationId);
        // Correlation is set up on method begin unless the activity context asks for method end
        return !activityContext.isApplyInstrumentationOnMethodEnd();
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId)
    {
        // Defined as the negation of the begin check. If the context has apply-on-method-end set,
        // begin returns false and end returns true; if it is not set, begin returns true and end
        // returns false.
        return !isTransactionCorrelationOnMethodBegin(transformationId);
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId)
    {
        try
        {
            TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
            // Both lookups run on every invocation; nothing is cached in this interceptor.
            CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(transactionMonitor, transformationId);

            // Both the transaction context and the activity context are required. If either is
            // null, nothing is propagated and only a debug message is written.
            if (context != null && activityContext != null)
            {
                // Set up outgoing correlation on the producer side
                CustomActivityUtil.setUpOutgoingCorrelationInfo(activityContext.getCorrelationPointValidatorConfig(),
                        context,
                        context.getCurrentExitCall(),
                        invokedObject,
                        className,
                        methodName,
                        paramValues,
                        thrownException,
                        returnValue,
                        activityContext,
                        logger);

            }
            else
            {
                // The guard avoids building the concatenated message when debug logging is off.
                if (logger.isDebugEnabled())
                {
                    logger.debug("Transaction will not be propagated: " + "ctx=" + context + ", activityContext=" + activityContext);
                }
            }
        }
        catch (Throwable e)
        {
            // Any Throwable, including Errors, is logged and swallowed here, so a failure while
            // correlating does not escape from this method into the instrumented call.
            logger.error("Error propagating correlation header : ", e);
        }
    }

    /**
     * Left empty, so this interceptor propagates no trace context.
     */
    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext)
    {

    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail)
    {
        // N/A
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        // Classifies every exit handled by this interceptor as CUSTOM, regardless of the
        // invocation.
        return TransactionExitPointType.CUSTOM;
    }
}
