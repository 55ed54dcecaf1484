/*
 * Creates one outbound exit call for each element of a collection or array payload sent by an
 * instrumented method, and writes that exit's correlation header into the element. Both callbacks
 * apply the same thread exclusion and instrumentation-point checks, then hand off to
 * handleInterceptorCall at method begin or at method end, whichever the activity context selects.
 * handleInterceptorCall locates the container and each item through configured pointers.
 * createExit brackets one external call around decorating an item, and getDisplayName builds that
 * exit's name from configured identifiers. Failures are caught and logged rather than passed to
 * the instrumented code.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.Lazy;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The interceptor that is applied at the payload that is being sent out using a messaging framework.
 * This interceptor will be used when individual objects in a payload need to get traced.
 * This interceptor creates the corresponding exit call for each object in the payload
 * (a collection or an array) and decorates that object with the correlation header.
 * <p/>
 * Custom correlation is the mechanism where an existing transaction can be associated with another transaction even
 * though the entities that are executing the tx may be different.
 */
@Singleton
public class ActivityProducerMultiExitInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.customactivity.ProducerMultiExitInterceptor");
    public static final String NAME = "com.fenvetra.ActivityProducerMultiExitInterceptor";
    public static final String DESC = "activity.producer.MultiExitInterceptor";
    /**
     * Resolved on first get(); each callback fetches the transaction monitor again rather than
     * holding on to it.
     */
    private final Lazy<TransactionMonitoringService> transactionMonitoringService;

    @Inject
    public ActivityProducerMultiExitInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService) {
        this.transactionMonitoringService = transactionMonitoringService;
    }


    /**
     * Always returns null, so no state is handed to onMethodEndTracked; no return value or
     * exception exists yet, so handleInterceptorCall receives nulls for both.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        try {
            if (CustomActivityUtil.isExcludedThread()) return null;

            TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
            CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(transactionMonitor, transformationId);

            // test that the method's parameter types match up with the config
            if (!CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(), invokedObject, className, methodName, paramValues, (Throwable) null, (Object) null))
                return null;

            // Runs only when end-of-method instrumentation is off; onMethodEndTracked makes the
            // opposite check, so for a given activity context exits are created at one of the two
            // points, not both.
            if (!activityContext.isApplyInstrumentationOnMethodEnd())
                handleInterceptorCall(invokedObject, className, methodName, paramValues, null, null, transformationId, activityContext);

        } catch (Throwable e) {
            // Any Throwable, including reflection failures during payload extraction, is logged
            // and swallowed so the instrumented method carries on normally.
            logger.error("Error creating multiple exit calls => ", e);
        }
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

        try {
            if (CustomActivityUtil.isExcludedThread()) return;

            TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
            CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(transactionMonitor, transformationId);

            // test that the method's parameter types match up with the config
            if (!CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(),
                    invokedObject, className, methodName, paramValues, (Throwable) null, (Object) null))
                return;

            // Here the real return value and thrown exception are passed on, so payload pointers
            // and the correlation-point check can read the method's result; the
            // instrumentation-point check above still gets nulls for both, matching the check made
            // at begin.
            if (activityContext.isApplyInstrumentationOnMethodEnd())
                handleInterceptorCall(invokedObject, className, methodName, paramValues, returnValue, thrownException, transformationId, activityContext);

        } catch (Throwable e) {
            logger.error("Error creating multiple exit calls => ", e);
        }

    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistryBoot.getActivityProducerMultiExitInterceptorId();
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }


    /**
     * These three flags must stay true: parameters and the return value feed payload extraction,
     * and onMethodEndTracked has to run for the method-end mode.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * Returns true only when the payload was a Collection or an array and was iterated, even if no
     * item produced an exit; callers ignore the result. Example: a list of three messages where
     * the item pointer yields null for one gives two exits.
     */
    private boolean handleInterceptorCall(Object invokedObject,
                                          String className,
                                          String methodName,
                                          Object[] paramValues,
                                          Object returnValue,
                                          Throwable thrownException,
                                          int transformationId,
                                          CustomActivityContext activityContext) throws ClassNotFoundException, ReflectionException {


        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        ICurrentTransactionContext ctc = transactionMonitor.getCurrentTransaction();
        // Nothing is done without a current transaction, or while an exit call is already open on
        // it, since each item opens its own exit call.
        if (null == ctc || transactionMonitor.getCurrentExitCall() != null) return false;

        // The first pointer locates the container from the invoked object, parameters or return
        // value; the second, applied to each element, locates the object that is named and
        // decorated.
        Object payload = InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue, activityContext.getPointerToPayloadCollection());
        if (null !=payload) {
            if(payload instanceof Collection) {
                for(Object o : ((Collection)payload)) {
                    Object item = InstrumentationPointUtil.extractObjectForMethod(o, className, methodName, paramValues, returnValue, activityContext.getPayloadPointerConfig());
                    if(null != item) {
                        createExit(item, activityContext, ctc, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
                    }
                }
                return true;
            }

            // Arrays are cast to Object[] and their elements handled like collection elements; any
            // other payload type produces no exits and returns false.
            if(ReflectionUtilityCommon.isArray(payload.getClass())) {
                if(logger.isDebugEnabled())
                    logger.debug("payload is an array" + ReflectionUtility.getClassName(payload));
                Object[] payloadArray = (Object[]) payload;
                for(Object o : payloadArray) {
                    Object item = InstrumentationPointUtil.extractObjectForMethod(o, className, methodName, paramValues, returnValue, activityContext.getPayloadPointerConfig());
                    if(null != item) {
                        createExit(item, activityContext, ctc, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
                    }
                }
                return true;
            }

        }
        return false;

    }

    /**
     * Opens an external call for one item, decorates the item with the header that call returns,
     * and closes the call; the invocation values are used only for naming and for
     * correlation-point validation.
     */
    private void createExit(Object payload, CustomActivityContext activityContext, ICurrentTransactionContext context,
                            Object invokedObject,
                            String className,
                            String methodName,
                            Object[] paramValues,
                            Throwable thrownException,
                            Object returnValue, int transformationId) throws ClassNotFoundException, ReflectionException {

        boolean debug = logger.isDebugEnabled();
        if (debug) logger.debug("Payload : " + payload);

        ITransactionDemarcator transactionDemarcator = TransactionMonitoringService.getTransactionDelegate();

        String displayName = getDisplayName(activityContext, payload, invokedObject, className, methodName, paramValues, thrownException, returnValue);

        if (debug) logger.debug("Display name : " + displayName);

        // The display name is passed as both arguments; the header returned here is the value
        // written into the payload.
        final String header = transactionDemarcator.beginExternalCall(displayName, displayName, false);
        // Validation here uses the actual exception and return value; if it fails, the exit call
        // is still begun and ended, and only the decoration is skipped.
        try {

            // the correlation point must meet the constraints provided in the config
            if (CustomActivityUtil.isValid(activityContext.getCorrelationPointValidatorConfig(),
                    invokedObject, className, methodName, paramValues, thrownException, returnValue)) {

                // decorate the payload object with the correlation header
                CustomActivityUtil.decoratePayload(payload, header, activityContext, logger);
            } else
                if (debug)
                    logger.debug("CorrelationPoint validation failed.");
        } finally {
            // In finally so every beginExternalCall is matched by an end, even when decoration
            // throws.
            transactionDemarcator.endExternalCall(false, null);
        }
    }

    /**
     * Joins the non-empty strings produced by each configured exit identifier with underscores,
     * reading from the payload item or the invoked object as configured. Example: identifiers
     * yielding "orders", "" and "eu" give "orders_eu"; no identifiers, or only empty results, give
     * "UNKNOWN".
     */
    private String getDisplayName(CustomActivityContext activityContext, Object payloadObj, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue) {
        String displayName = null;
        MethodInvocationDataGathererConfig[] exitIdentifiers = activityContext.getExitIdentifiers();
        if (null != exitIdentifiers) {
            // in case there are more than one display name components
            Object target = activityContext.isUsePayloadForExitCallNaming() ? payloadObj : invokedObject;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < exitIdentifiers.length; i++) {
                MethodInvocationDataGathererConfig exitIdentifier = exitIdentifiers[i];
                String s = InstrumentationPointUtil.getDataForMethod(target, className, methodName, paramValues, returnValue, exitIdentifier);
                // appending separator only if the string is not empty
                if (StringOperations.isNotEmpty(s)) {
                    // The separator goes before every piece after the first, so empty results
                    // never leave doubled or trailing underscores.
                    if (sb.length() > 0)
                        sb.append("_");
                    sb.append(s);
                }
            }
            displayName = sb.toString();
        }

        if (StringOperations.isEmpty(displayName))
            displayName = "UNKNOWN";
        return displayName;
    }

}
