/*
 * Sets up in-process correlation for custom activity producers. When an instrumented method runs,
 * it validates the call and pulls a payload object out of the invocation. It then either decorates
 * that payload with correlation info or registers the payload so it can be looked up later.
 * setUpInProcessCorrelationInfo drives the flow, calling extractPayload,
 * incrementCorrelationCount, isContinuationInfoTracked and
 * trackInProcessCorreationInfoUsingPayload in turn. The transaction monitor is fetched through the
 * lazily resolved TransactionMonitoringService on each use, while the self monitoring manager is
 * cached after its first lookup. Limit warnings are remembered per transaction id in a concurrent
 * map, so repeats for the same id are skipped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ETELatencyTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.KeyComparison;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.e2elatency.E2ELatencyUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A singleton, so the warning map and the cached self monitoring manager are shared by every
 * instrumented call that reaches this interceptor.
 */
@Singleton
public class ActivityInProcessProducerInterceptor extends AInProcessProducerInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.customactivity.ActivityInProcessProducerInterceptor");
    private static final String NAME = "com.fenvetra.ActivityInProcessProducerInterceptor";
    private static final String DESC = "activity.ActivityInProcessProducerInterceptor";


    /**
     * Wrapped in Lazy so the service is not obtained until the first get(); the methods below call
     * get() each time rather than keeping the monitor.
     */
    protected final Lazy<TransactionMonitoringService> transactionMonitoringService;

    /**
     * Keys are transaction ids written by logAsyncLimitMessageIfNeeded; the ADBoolean value only
     * marks presence and is never read.
     */
    private final ADConcurrentHashMap<Long, ADBoolean> loggedAsyncLimits = new ADConcurrentHashMap<Long, ADBoolean>();
    /**
     * Null until getAgentSelfMonitoringManager first runs, then reused.
     */
    private AgentSelfMonitoringManager agentSelfMonitoringManager;

    @Inject
    public ActivityInProcessProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService) {
        this.transactionMonitoringService = transactionMonitoringService;
    }


    @Override
    protected boolean setUpInProcessCorrelationInfo(CustomActivityContext activityContext,
                                      Object invokedObject,
                                      String className,
                                      String methodName,
                                      Object[] paramValues,
                                      Throwable throwable,
                                      Object returnValue,
                                      boolean onMethodEnd,
                                      int transformationId) throws ReflectionException {
        // Read once so that message strings are only built when debug logging is on.
        boolean debug = getLogger().isDebugEnabled();
        // Comes from the overridable getLogger and shadows the static field inside this method,
        // but trackInProcessCorreationInfoUsingPayload still passes the static logger onward.
        IADLogger logger = getLogger();
        // Excluded threads return false before the transaction monitor is touched.
        if( CustomActivityUtil.isExcludedThread() ) {
            if(debug)  logger.debug("Custom activity excluded from tracking: " + className + "." + methodName);
            return false;
        }

        TransactionMonitor transactionMonitor = ( transactionMonitoringService.get() ).getTransactionMonitorInstance();
        // Captured early because a transient BT lets processing continue below even when there is
        // no current transaction.
        boolean insideTransientBT = transactionMonitor.getBTContext().isInsideTransientBT();

        // If the instrumentation point validation fails, return
        if(!CustomActivityUtil.isValid( activityContext.getInstrumentationPointValidatorConfig(), invokedObject, className, methodName, paramValues, null, null)) {
            if (debug) {
                logger.debug("InstrumentationPoint validation failed. No in process correlation will be setup for " + className + ":" + methodName);
            }
            return false;
        }

        // The payload is the object that correlation info is either written onto or keyed by; it
        // is located through the payload pointer config.
        Object payload = extractPayload(activityContext, invokedObject, className, methodName, paramValues, returnValue, transformationId);

        // None? Ignore the message.
        if (payload == null) {
            return false;
        }

        // If we are set to method on apply on end and this is a begin or
        // we are set to apply on begin and this is end happens, we couldn't have been setup, don't bother wasting time
        // tracking the correlation info.
        if (!(activityContext.isApplyInstrumentationOnMethodEnd() && onMethodEnd) &&
                !(!activityContext.isApplyInstrumentationOnMethodEnd() && !onMethodEnd)) {
            // Reached when the call phase differs from the configured phase. For example,
            // apply-on-end true with onMethodEnd false makes both negated terms true, so the
            // method returns true without any tracking. When the phases match, one term is false
            // and execution falls through.
            return true;
        }

        // If BT null & leaving the producer, then the producer did not enter.
        ICurrentTransactionContext currentContext = transactionMonitor.getCurrentTransaction();
        // A null context is only fatal outside a transient BT; inside one, the branches below
        // handle a null currentContext themselves.
        if (currentContext == null && !insideTransientBT) {
            if (debug) {
                Exception exception = new Exception("Stack trace for unconfigured transaction");
                logger.debug("No BT currentContext, try configuring a custom entry point.  Call chain:", exception);
            }
            return false;
        }

        // inspect the activity context..if configured to decorate then decorate, else track with the cache and
        // also decorate if the downstream agent is compatible
        ValidatorConfig validatorConfig = activityContext.getCorrelationPointValidatorConfig();
        // With a payload operation config, the correlation info is written onto the payload;
        // otherwise the payload is registered for lookup.
        if (activityContext.hasPayloadOperationConfig()) {
            // Decoration needs a current transaction, so a transient BT with no context stops
            // here.
            if(insideTransientBT && currentContext == null) {
                return false;
            }
            // Check that we don't exceed limit
            if (!incrementCorrelationCount(insideTransientBT, currentContext, transactionMonitor)) {
                if(currentContext!=null) {
                    logAsyncLimitMessageIfNeeded(currentContext, transactionMonitor);
                }
                if (debug) {
                    logger.debug(
                            "Disabling further correlation using payload decoration, number of in-process segments more than "
                                    + transactionMonitor.getMaxInProcessCorrelation());
                }
                return false;
            }
            if(currentContext!=null) {
                // The stack trace is collected only after the limit check passes, so rejected
                // correlations collect nothing.
                transactionMonitor.getBTContext().getAnalyticsAutoDataCollector().collectStackTrace();
            }
            CustomActivityUtil.decoratePayloadWithInProcessCorrelationInfo(validatorConfig, currentContext, invokedObject, payload, className,
                    methodName, paramValues, throwable, returnValue, activityContext,
                    logger, transactionMonitor);
        } else {
            // Deduplicates by payload, using the configured key comparison: a payload already
            // mapped to continuation info is neither counted nor tracked again.
            if (isContinuationInfoTracked(payload, activityContext.getKeyComparisonType())) {
                logger.debug("Continuation info already tracked!");
                return false;
            }
            // Check that we don't exceed limit
            if (!incrementCorrelationCount(insideTransientBT, currentContext, transactionMonitor)) {
                if(currentContext!=null) {
                    logAsyncLimitMessageIfNeeded(currentContext, transactionMonitor);
                }
                if (debug) {
                    logger.debug(
                            "Disabling further correlation using payload tracking, number of in-process segments more than "
                                    + transactionMonitor.getMaxInProcessCorrelation());
                }
                return false;
            }
            if(currentContext!=null) {
                transactionMonitor.getBTContext().getAnalyticsAutoDataCollector().collectStackTrace();
            }
            // Returns the downstream context registered for the payload. A null result returns
            // false, but the in-process segment counter incremented just above stays incremented.
            TransactionIdentificationContext downstreamContext = trackInProcessCorreationInfoUsingPayload(validatorConfig, currentContext, activityContext, invokedObject, payload, className,
                    methodName, paramValues, transformationId, throwable, returnValue, insideTransientBT);
            if(downstreamContext == null ) {
                return false;
            }
            // SegmentOriginInfo contexts skip all of the async and end-to-end timestamp
            // bookkeeping below.
            if (!(downstreamContext instanceof SegmentOriginInfo)) {
                // When the current transaction is defined as an end-to-end latency transaction,
                // the downstream context is marked the same way before the timestamps are updated.
                boolean isDefinedAsAsync2Transaction =
                        TransactionMonitorHelper.determineIfETELatencyDefinedTransaction(currentContext);
                if (isDefinedAsAsync2Transaction) {
                    TransactionMonitorHelper.markTIContextAsETELatencyTransaction(currentContext, downstreamContext);
                }
                AsyncTimestamp asyncTimestamp = E2ELatencyUtil.updateAsyncTimetamp(currentContext,
                        downstreamContext, logger, transactionMonitor.getConfigChannel(),
                        TransactionMonitoringService.shouldReportAsyncProcessingTime);

                ETELatencyTimestamp endToEndLatencyTimestamp =
                        E2ELatencyUtil.updateETELatencyTimestamp(isDefinedAsAsync2Transaction,
                        currentContext, downstreamContext, logger,
                        TransactionMonitoringService.getEteLatencyCorrelationDelegator());
                // Compared by identity: an operation is added only when the returned timestamp is
                // the same object now held by downstreamContext, giving one operation per tracked
                // payload.
                if (asyncTimestamp != null &&
                        asyncTimestamp == downstreamContext.getAsyncTimestamp()) {
                    if(debug) {
                        int identity = System.identityHashCode(invokedObject);
                        logger.debug("Adding operation to async timestamp: " + downstreamContext + " for [" + className + "," + identity + "]");
                    }
                    asyncTimestamp.addOperations(1);
                }

                // Uses the same identity rule as the async timestamp, applied here to the
                // end-to-end latency timestamp.
                if (endToEndLatencyTimestamp != null &&
                        endToEndLatencyTimestamp == downstreamContext.getETELatencyTimestamp()) {
                    if(debug) {
                        int identity = System.identityHashCode(invokedObject);
                        logger.debug("Adding operation to E2E timestamp: " + downstreamContext + " for [" + className + "," + identity + "]");
                    }
                    endToEndLatencyTimestamp.addOperations(1);
                }
                // Called last, once both timestamps on downstreamContext have been settled.
                E2ELatencyUtil.associateAsyncConfigWithDownstreamCall(downstreamContext);
            }
        }

        return true;
    }
    
	/**
	 * Lazily obtains the self monitoring manager from the transaction monitor,
	 * used for collecting instrumentation point payloads.
	 */
	public AgentSelfMonitoringManager getAgentSelfMonitoringManager() {
		if (agentSelfMonitoringManager == null) {
			agentSelfMonitoringManager = transactionMonitoringService.get().getTransactionMonitorInstance().getAgentSelfMonitoringManager();
		}
		return agentSelfMonitoringManager;
	}


    /**
     * Records the payload with self monitoring before delegating to CustomActivityUtil. The
     * returned context, or null, is handed straight back to setUpInProcessCorrelationInfo.
     */
    protected TransactionIdentificationContext trackInProcessCorreationInfoUsingPayload(ValidatorConfig validatorConfig, ICurrentTransactionContext currentContext, CustomActivityContext activityContext, Object invokedObject,
                                                               Object payload, String className,
                                                               String methodName, Object[] paramValues,
                                                               int transformationId, Throwable throwable, Object returnValue,
                                                               boolean insideTransientBT) {
        // Collect instrumentation point data object
		getAgentSelfMonitoringManager().collectInstrumentationPointPayload(className, methodName, payload);

        return
                CustomActivityUtil.trackInProcessCorrelationInfoUsingPayload(validatorConfig, currentContext, activityContext, invokedObject, payload, className,
                        methodName, paramValues, transformationId, throwable, returnValue, insideTransientBT,
                        transactionMonitoringService.get().getTransactionMonitorInstance(), logger);


    }

    /**
     * Returns true only when locateCorrelationInfo finds info for the payload and unwrapping it
     * yields a non-null context. A null lookup or an empty wrapper gives false.
     */
    protected boolean isContinuationInfoTracked(Object payload, KeyComparison comparisonType) {
        ITransactionContinuationInfo continuationInfo = CustomActivityUtil.locateCorrelationInfo(transactionMonitoringService.get().getTransactionMonitorInstance(),
                payload, comparisonType);

        boolean result = false;
        Object info = CustomActivityUtil.unwrapTransactionIdentificationContext(continuationInfo);
        if (info != null) {
            result = true;
        }
        return result;
    }

    /**
     * Logs an async segment limit to help the user once for each BT that exceeded the limit.
     */
    private void logAsyncLimitMessageIfNeeded(ICurrentTransactionContext ctc, ITransactionMonitor txMonitor) {
        // Keyed by the transaction's id rather than its name, so two transactions with the same
        // name each get their own warning.
        long btId = ctc.getTransaction().getId();
        if(!loggedAsyncLimits.containsKey(btId)) {
            logger.warn("BT: " + ctc.getTransactionName() + " has hit the async segment limit of " + txMonitor.getMaxInProcessCorrelation() + " which may result in reduced visibility or new BTs being discovered downstream." );
            loggedAsyncLimits.put(btId, new ADBoolean(true));
        }
    }

    @Override
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue, int transformationId) {
        // Only the payload pointer config decides which object is taken from the receiver,
        // parameters or return value; transformationId is not used here.
        return InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue, activityContext.getPayloadPointerConfig());
    }

    /**
     * Returns whether one more in-process segment may be created, counting it when allowed.
     * Transient BTs are never counted or limited.
     */
    private boolean incrementCorrelationCount(
            boolean insideTransientBT,
            ICurrentTransactionContext ctc,
            TransactionMonitor txMonitor) {

        // Must return before ctc is dereferenced, because inside a transient BT ctc can be null.
        if(insideTransientBT){
            return true;
        }

        // Example with a maximum of 3: a counter of 2 passes, rises to 3 and returns true; the
        // next call sees 3 < 3 fail and returns false.
        if(ctc.getInProcessSegmentsCounter().get() < txMonitor.getMaxInProcessCorrelation())  {
            ctc.incrementAndGetInProcessSegmentsCount();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean setupCorrelationOnMethodEnd(int transformationId) {
        return true;
    }

    @Override
    protected CustomActivityContext getCustomActivityContext(int transformationId) {
        // Looks up the activity context for this transformation id on each call, through the
        // current transaction monitor.
        return CustomActivityUtil.getActivityContext(transactionMonitoringService.get().getTransactionMonitorInstance(), transformationId);
    }

    protected IADLogger getLogger() {
        return logger;
    }

    /**
     * Takes its id from the fast interceptor registry rather than defining it locally.
     */
    public int getInterceptorId() {
        return FastInterceptorClassRegistryBoot.getActivityProducerInProcessCorrelationInterceptorId();
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    /**
     * Always true, because validation and payload extraction in setUpInProcessCorrelationInfo read
     * paramValues.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * Always true, because extractPayload may take the payload from the return value when tracking
     * is applied on method end.
     */
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public int getPriority() {
        // A fixed priority constant of 5000.
        return 5000;
    }
}
