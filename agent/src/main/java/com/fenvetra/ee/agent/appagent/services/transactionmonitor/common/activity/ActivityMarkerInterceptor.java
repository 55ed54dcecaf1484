/*
 * Intercepts a method that marks the start of a POJO business transaction. On entry it opens a
 * POJO request context on the current transaction monitor, stamps its start time, makes itself the
 * owner, and returns an ownership state built from the value 1. On exit, if a transaction is
 * current and a state came back, it folds any cross-app breadcrumb and the value 2 into that state
 * before calling the APOJOEntryPointInterceptor end handler. Otherwise it passes the state through
 * unchanged. Both methods reach the monitor through the lazily fetched
 * TransactionMonitoringService.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.util.clock.ClockUtils;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityMarkerInterceptor extends APOJOEntryPointInterceptor
{
    private final static String NAME = "com.fenvetra.ActivityMarkerInterceptor";
    private final static String DESC = "activity.consumer.MarkerInterceptor";

    /**
     * The service is Lazy, so it is resolved on the first intercepted call rather than when the
     * interceptor is built. Later calls reuse the same instance.
     */
    private final Lazy<TransactionMonitoringService> transactionMonitoringService;

    @Inject
    public ActivityMarkerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService)
    {
        this.transactionMonitoringService = transactionMonitoringService;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        // The guard keeps the string building and the getBTContext lookup off the normal path when
        // debug logging is off.
        if (logger.isDebugEnabled())
        {
            logger.debug("onMethodBegin, crc=" + transactionMonitor.getCurrentRequestContext() + ", ctc=" + transactionMonitor.getBTContext().getCurrentTransaction());
        }
        // start a POJO request context
        transactionMonitor.setCurrentRequestContext("POJO", BusinessTransactionType.POJO, null, null);
        // record the start time and take ownership of the new request context
        final ICurrentRequestContext postMatchRequestContext = transactionMonitor.getCurrentRequestContext();
        if (postMatchRequestContext != null)
        {
            postMatchRequestContext.setStartTimeStamp(ClockUtils.getCurrentTime());
            postMatchRequestContext.setTransactionOwner(this);
        }
        // The returned object comes back as the state argument of onMethodEndTracked for the same
        // call, where it is cast to Byte.
        return getContextOwnershipState((byte) 1);
    }

    @Override
    public void onMethodEndTracked(Object state,
                                   Object invokedObject,
                                   String className,
                                   String methodName,
                                   Object[] paramValues,
                                   Throwable thrownException,
                                   Object returnValue,
                                   int transformationId)
    {

        ITransactionMonitor txMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
        if (null != context)
        {
            if (state != null)
            {
                Object ownerShipState = state;
                // merge any cross-app correlation data into the ownership state
                CrossAppBreadCrumb crossAppBrought = txMonitor.getBTContext().getCrossAppBreadCrumb();
                if (crossAppBrought != null)
                {
                    // state is cast here rather than ownerShipState, which still equals it at this
                    // point. The breadcrumb is merged first, so the value 2 is always added last.
                    // With no breadcrumb the result is mergeStatus(state, 2). With one it is
                    // mergeStatus(mergeStatus(breadcrumb, state), 2).
                    ownerShipState = InterceptorStateUtils.mergeStatus(crossAppBrought, (Byte) state);
                }
                ownerShipState = InterceptorStateUtils.mergeStatus(ownerShipState, Byte.valueOf((byte) 2));
                super.onMethodEndTracked(ownerShipState, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
                return;
            }
        }
        // This runs only when no transaction is active or the state is null, so the super end
        // handler is called exactly once.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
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

    public int getInterceptorId()
    {
        // Unlike the loop entry interceptor, this id comes from FastInterceptorClassRegistryBoot.
        return FastInterceptorClassRegistryBoot.getActivityMarkerInterceptorId();
    }

    @Override
    public String getLoggerName()
    {
        // This interceptor logs under its own fixed logger name, which is separate from its NAME
        // constant.
        return "com.fenvetra.tm.correlation.customactivity.MarkerInterceptor";
    }
}
