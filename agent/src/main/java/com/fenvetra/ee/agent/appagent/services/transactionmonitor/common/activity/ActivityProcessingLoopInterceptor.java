package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The interceptor that is applied at the "activity processing loop" part of the flow for custom activity correlation.
 * This interceptor both creates a new transaction <B>and</B> stops the current transaction
 * <p/>
 * Custom correlation is the mechanism where an existing transaction can be associated with another transaction even
 * though the entities that are executing the tx may be different.
 * <p/>
 * On method begin, a continuing transaction that is current on the thread is ended.
 * <br/>
 * On method end, if there is no current transaction but correlation info is found, a new continuing
 * transaction is begun for that correlation info.
 */
@Singleton
public class ActivityProcessingLoopInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.customactivity.ProcessingLoopInterceptor");
    private static final String NAME = "com.fenvetra.ActivityProcessingLoopInterceptor";
    private static final String DESC = "activity.consumer.LoopProcessor";

    /**
     * Each interceptor owns its own entry point interceptor, and both the begin and end handlers
     * use it to start and stop the continuing transaction.
     */
    private final ActivityLoopEntryPointInterceptor entryPointInterceptor = new ActivityLoopEntryPointInterceptor();
    private final AsyncCorrelationADDRepository asyncCorrelationADDRepository;
    private final Lazy<TransactionMonitoringService> transactionMonitoringService;

    @Inject
    public ActivityProcessingLoopInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
        this.asyncCorrelationADDRepository = asyncCorrelationADDRepository;
        this.transactionMonitoringService = transactionMonitoringService;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {

        // Excluded threads return before the transaction monitor is looked up, so they cost no
        // monitor access.
        if (CustomActivityUtil.isExcludedThread()) return null;
        final TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        final CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(transactionMonitor, transformationId);

        boolean debug = logger.isDebugEnabled();

        if (!CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(), invokedObject, className, methodName, paramValues, null, null)) {
            if (debug) logger.debug("Instrumentation point validation failed");
            return null;
        }

        final ICurrentTransactionContext currentTransactionContext = transactionMonitor.getCurrentTransaction();
        // Only a continuing transaction is ended here; a transaction that is not continuing on
        // this thread is left alone, so the loop never cuts short work it did not start.
        if (null != currentTransactionContext && currentTransactionContext.isContinuingTransaction()) {

            // end the continuing transaction begun on a previous pass of the loop
            if (debug) logger.debug("Ending continuing transaction for context : " + currentTransactionContext);
            // Ending goes through the entry point interceptor's end handler with a ownership state
            // of 3 rather than a state returned from a begin call, since the matching begin
            // happened on an earlier pass through the loop.
            entryPointInterceptor.onMethodEndTracked(ATransactionEntryPointInterceptor.getContextOwnershipState((byte) 3), invokedObject, className, methodName, paramValues, null, null, transformationId);
        }
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {

        if (CustomActivityUtil.isExcludedThread()) {
            return;
        }

        final TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        final CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(transactionMonitor, transformationId);

        boolean debug = logger.isDebugEnabled();

        if (!CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(), invokedObject, className, methodName, paramValues, null, null)) {

            if (debug) logger.debug("Instrumentation point validation failed");
            return;
        }

        final ICurrentTransactionContext currentTransactionContext = transactionMonitor.getCurrentTransaction();
        // A new continuing transaction is begun only when the thread has none, so an end never
        // stacks a second transaction on top of one still running.
        if (null == currentTransactionContext) {

            // no current business transaction, but maybe we still have a correlation info
            final Object correlationInfo = CustomActivityUtil.unwrapTransactionIdentificationContext(CustomActivityUtil.findCorrelationInfo(activityContext, invokedObject, className, methodName, paramValues, thrownException, returnValue, transactionMonitor, logger));

            if (debug) logger.debug("Found correlation info : " + correlationInfo);
            // If the downstream check reports true, detection was disabled for this correlation
            // info and no transaction is begun, even though correlation info exists.
            if (null != correlationInfo && !checkAndDisableDownstreamTxDetection(correlationInfo)) {

                // have a correlation info but no current txn:
                // start a new continuing txn -- the next entry into "begin" of this interceptor will stop it

                final String name = CustomActivityUtil.getName(invokedObject, className, methodName, paramValues, activityContext.getNamingRules());

                if (debug) logger.debug("Discovered name : " + name);

                // A null id means the name is not registered yet and may only be queued, so this
                // pass tracks nothing; a later pass with the same name may find the id.
                Long addId = asyncCorrelationADDRepository.getRegisteredIdOrQueueForRegistration(name);
                if (null != addId) {

                    // if its string, its a correlation header, else a correlation info object
                    if (ReflectionUtility.getClassName(correlationInfo).equals("java.lang.String")) {

                        String correlationHeader = (String)correlationInfo;
                        // The header is reassigned because the update returns a new string, while
                        // the continuation info below is updated in place.
                        correlationHeader = CustomActivityUtil.updateCorrelationInfoWithAddId(addId, correlationHeader);

                        // hand off the correlation info to the txn so that we are able to initiate downstream calls
                        transactionMonitor.setUpCorrelationSelfCleanup(correlationHeader);

                        if (debug) logger.debug("Beginning continuing transaction for correlation info : " + correlationHeader);
                        // The begin call's return value is dropped; the matching end happens in
                        // the begin handler on the next pass of the loop.
                        entryPointInterceptor.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);

                    } else {

                        final ITransactionContinuationInfo continuationInfo = (ITransactionContinuationInfo)correlationInfo;
                        CustomActivityUtil.updateCorrelationInfoWithAddId(addId, continuationInfo, TransactionMonitoringService.getComponentIDString());

                        // hand off the continuation info to the txn so that we are able to initiate downstream calls
                        transactionMonitor.setUpInProcessCorrelation(continuationInfo);

                        if (debug) logger.debug("Beginning continuing transaction for correlation info : " + continuationInfo);
                        entryPointInterceptor.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
                    }
                } else {

                    if (debug) logger.debug("No addId found for name [" + name + "]. Will not track loop activity");
                }
            }
        }
    }

    private boolean checkAndDisableDownstreamTxDetection(Object correlationInfo) {

        final TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        // Chooses the String or continuation info overload by runtime type, matching the split
        // made in the end handler.
        return correlationInfo instanceof String ? CustomActivityUtil.checkAndDisableDownStreamTxDetection((String)correlationInfo, transactionMonitor, logger) :
            CustomActivityUtil.checkAndDisableDownStreamTxDetection((ITransactionContinuationInfo)correlationInfo, logger, transactionMonitor);
    }


    public int getInterceptorId() {
        return FastInterceptorClassRegistryBoot.getActivityProcessingLoopInterceptorId();
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    /**
     * Parameters, return value and the end callback are all needed, since validation, correlation
     * lookup and naming read them.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

}
