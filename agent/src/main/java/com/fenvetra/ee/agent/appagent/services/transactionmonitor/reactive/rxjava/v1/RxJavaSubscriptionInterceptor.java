/*
 * Starts tracking an RxJava 1 subscription after Observable.subscribe(Subscriber) returns. Nothing
 * happens on entry. On exit, the announcement assistant turns the first argument and the invoked
 * observable into a correlation key, and the returned Subscription is checked by reflection. Only
 * a result that is still subscribed leads to announcing a future segment and handing that state to
 * the base class's end logic. Calls that threw, a missing subscriber, a null return and an
 * already-unsubscribed result are all skipped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v1;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskAnnouncementAssistant;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionBeginInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionTable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RxJavaSubscriptionInterceptor extends AsyncFlowSubscriptionBeginInterceptor {
    private final IADLogger logger =  ADLoggerFactory.getLogger("com.fenvetra.segment.RxJavaSubscriptionInterceptor");

    private static final String NAME = "com.fenvetra.RxJavaSubscriptionInterceptor";
    private static final String DESC = "async.handoff.RxJavaSubscriptionTracker";
    /**
     * ordinal() ties the id to the constant's position in the registry enum, so reordering that
     * enum changes the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.RxJavaSubscriptionInterceptor.ordinal();
    /**
     * Both flags are needed: onMethodEndTracked reads the subscriber from the parameters and the
     * subscription from the return value.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public Object getIdentifyingObject(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {

        // Returns null when there is no argument or it is null, which makes onMethodEndTracked
        // skip the call.
        if (paramValues != null && paramValues.length > 0) {
            Object object = paramValues[0];
            if (object != null) {
                return announcementAssistant.certifiedFulcrum(object, invokedObject);
            }
        }
        return null;
    }

    @Override
    protected Object getSubscriptionObject(Object[] paramValues, Object returnValue) {
        // For subscribe, the returned rx.Subscription decides whether tracking starts; the
        // parameters are not used here.
        return returnValue;
    }

    @Inject
    public RxJavaSubscriptionInterceptor(SegmentManager segmentManager, TransactionMonitoringService service,
                                         AsyncTaskAnnouncementAssistant assistant, AsyncFlowSubscriptionTable table) {
        super(segmentManager, service, assistant, table);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject,
                                       String className,
                                       String methodName,
                                       Object[] paramValues,
                                       int transformationId) {
        // No begin state is kept; all work waits for method end, where the return value exists.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // A subscribe that threw produced no subscription, so nothing is announced.
        if (thrownException != null) {
            return;
        }

        Object fulcrum = getIdentifyingObject(invokedObject, paramValues, returnValue, transformationId);
        if (fulcrum == null)
            return;

        Object subscription = getSubscriptionObject(paramValues, returnValue);
        if (subscription == null) return;

        boolean activeSubscription = isSubscriptionActive(subscription);

        logger.traceParams("Subscription={}, isActive={}", new Object[]{subscription.getClass().getName(), activeSubscription});
        // Only a live subscription is announced, and the state passed in from begin is replaced by
        // the announced future-segment state before delegating to the base class.
        if (activeSubscription) {
            Object futureState = announceFutureSegment(invokedObject, className, methodName, paramValues, returnValue, transformationId);
            super.onMethodEndTracked(futureState, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        }
    }

    /**
     * True only if isUnsubscribed() returns Boolean.FALSE. A TRUE, null or non-Boolean result, or
     * a reflection failure (logged at debug), all count as inactive, so doubtful cases are not
     * tracked.
     */
    private boolean isSubscriptionActive(Object subscription) {
        boolean result = false;
        try {
            Object value = ReflectionUtility.invokeMethod(subscription, "isUnsubscribed");
            result = Boolean.FALSE.equals(value);
        } catch (ReflectionException e) {
            logger.debugParams("Exception {} while invoking isUnsubscribed() on {}", new Object[]{e.getMessage(), subscription.getClass().getName()});
        }
        return result;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }
}
