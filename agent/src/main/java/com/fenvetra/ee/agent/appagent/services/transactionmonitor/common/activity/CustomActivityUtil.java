/*
 * Static helpers that carry correlation data for custom asynchronous activities between threads
 * and processes. On the sending side, a payload is pulled from the instrumented call and checked
 * against validator conditions. It is then either written with a correlation header through a
 * configured field or method, or registered in the transaction monitor's correlation registry,
 * keyed by identity or by value, and a snapshot exit call records the hand-off in the call graph.
 * On the receiving side, findCorrelationInfo and findCorrelationInfoUsingPayload read that header
 * or registry entry back. The checkAndDisable methods turn downstream detection off when the
 * disabling marker or flag is seen.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.KeyComparison;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransientTransactionIdentificationContextWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.reflect.DataGathererErrorCheck;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-instance state; the only mutable state is the per-thread exclusion cache, and
 * everything else goes through the TransactionMonitor, contexts and payloads passed in.
 */
public class CustomActivityUtil {

    /**
     * Fixed-name logger used by the private header and context builders, which receive no logger
     * argument; the public methods log through the logger the caller passes instead.
     */
    private static final IADLogger utilLogger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.customactivity.CustomActivityUtil");

    /**
     * Per-thread cache of the thread-name test in isExcludedThread; null means the current thread
     * has not been checked yet.
     */
    private static final ThreadLocal<Boolean> excludedThread = new ThreadLocal<Boolean>();

    /**
     * Detail text for snapshot exit calls; custom activity hand-offs pass it explicitly, and
     * createSnapshotExitCallForActivity also falls back to it when given an empty detail.
     */
    private static final String DEFAULT_DETAIL_STRING = "Asynchronous activity identified";

    /**
     * Passed as the format string to String.format in the debug logs written after decoratePayload
     * stores a header.
     */
    private static final String SUCCESSFUL_CORRELATION_HEADER_WRITE = "Successfully wrote correlation header: ";

    // Detection stays disabled until a new call without the marker re-enables it
    public static boolean checkAndDisableDownStreamTxDetection(final String correlationHeader,
            TransactionMonitor transactionMonitor, final IADLogger logger) {
        // Plain substring test, so the flag is found anywhere in the header, whatever its position
        // among the other name=value pairs; a null header throws NullPointerException here.
        if (correlationHeader.contains("notxdetect=true")) {
            disableDownStreamTransactionDetection("Disabling downstream tx detection as set in correlation header", transactionMonitor, logger);
            return true;
        } else {
            // Each incoming call resets the state, so one flagged message does not leave detection
            // off for the requests that follow on this monitor.
            transactionMonitor.enableDownstreamTransactionDetection();
            return false;
        }
    }

    public static boolean checkAndDisableDownStreamTxDetection(final ITransactionContinuationInfo continuationInfo,
            final IADLogger logger, TransactionMonitor transactionMonitor) {
        // Reference comparison: only the shared marker instance that createLegacyDownstreamContext
        // stores for unregistered transactions matches, not an equal copy of it.
        if (TransactionIdentificationContext.disableDownStreamTxDetectionMarker == continuationInfo) {
            disableDownStreamTransactionDetection("Disabling downstream tx detection as set in continuation info", transactionMonitor, logger);
            return true;
        } else {
            transactionMonitor.enableDownstreamTransactionDetection();
            return false;
        }
    }

    public static void disableDownStreamTransactionDetection(final String reason,
            TransactionMonitor transactionMonitor, final IADLogger logger) {
        // With an active request the disable is scoped to that request's entry point and business
        // transaction types; with no request context it falls back to the monitor-wide downstream
        // switch.
        ICurrentRequestContext ctx = transactionMonitor.getCurrentRequestContext();
        if (ctx != null) {
            transactionMonitor.disableTransactionDetectionForCurrentRequest(ctx.getEntryPointType(), ctx.getBusinessTransactionType());
        } else {
            transactionMonitor.disableDownstreamTransactionDetection();
        }
        if (logger.isDebugEnabled()) {
            logger.debug(reason);
        }
    }

    public static Object findCorrelationInfoUsingPayload(CustomActivityContext activityContext, Object invokedObject,
                                                         Object payload, String className, String methodName,
                                                         Object[] paramValues, Throwable thrownException,
                                                         Object returnValue, TransactionMonitor transactionMonitor, IADLogger logger) {

        try {
            // Read once so the repeated trace checks below do not query the logger again.
            boolean trace = logger.isTraceEnabled();

            if (trace) {
                logger.trace("Found payload : " + payload);
                if (payload != null) {
                    logger.trace("   payload class: " + ReflectionUtilityCommon.getName(payload.getClass()));
                }
            }

            // A null payload ends the search before any lookup; the trace above still records that
            // nothing was found.
            if (null == payload) {
                return null;
            }

            // Without a payload operation config, correlation stayed inside the process: the
            // sender registered the payload object itself, so the payload is the registry key and
            // no header is read.
            if (!activityContext.hasPayloadOperationConfig()) {
                // Whether the entry is consumed and whether keys match by identity or by value
                // both come from the activity context, so they must match how trackCorrelationInfo
                // stored it.
                ITransactionContinuationInfo correlationInfo = lookupInstanceForCorrelationInfo(transactionMonitor, payload, activityContext.shouldConsumePayloadOnLookup(), activityContext.getKeyComparisonType());
                if (trace) {
                    logger.trace("Looking up in-process correlation info, found: " + correlationInfo);
                }
                return correlationInfo;
            } else {
                // tag and follow extraction
                logger.trace("finding payload operation (tag-and-follow)");
                // Validation runs only on the tag-and-follow path; the in-process lookup above
                // skips the validator.
                if(!isValid(activityContext.getCorrelationPointValidatorConfig(), invokedObject, className, methodName, paramValues, thrownException, returnValue)){
                    if(trace){
                        logger.trace("CorrelationPointValidation failed. No correlation info will be discovered");
                    }
                    return null;
                }
                // The access type is compared ignoring case here; a type that is neither field nor
                // method reads nothing and falls through to the final null.
                if (StringOperations.eqIgnoresCase("field", activityContext.getAccessType())) {
                    return ReflectionUtility.getField(payload, activityContext.getFieldName());
                } else if (StringOperations.eqIgnoresCase("method", activityContext.getAccessType())) {
                    Class[] typeArr = activityContext.getParamClasses();
                    String accessMethod = activityContext.getAccessMethod();
                    // No parameter types means accessMethod is treated as a getter chain and
                    // called without arguments; a failure there is reported through the error
                    // check and logged at debug, and the call still returns its result.
                    if (typeArr == null) {
                        //use a data gatherer object here
                        DataGathererErrorCheck dataGathererErrorCheck = new DataGathererErrorCheck();
                        Object result = ReflectionUtility.invokeSimpleGetterRecursiveWithString(payload, accessMethod, dataGathererErrorCheck);
                        if (logger.isDebugEnabled()) {
                            if (!dataGathererErrorCheck.isValid()) {
                                logger.debug("Invalid data gatherer result = [" + dataGathererErrorCheck + "]");
                            }
                            logger.debug("Result from getter-chain = [" + result + "]");
                        }
                        return result;
                    } else {
                        // With parameter types, the access method is called with one argument, the
                        // header key (the configured key or the default), so a getHeader-style
                        // method returns the value stored under it.
                        Object headerKey = getHeaderKey(activityContext);
                        return ReflectionUtility.invokeMethod(payload, accessMethod, typeArr, new Object[]{headerKey});
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during lookup is logged and turned into a null result, so a faulty
            // access config never breaks the instrumented call.
            logger.error("Error finding correlation info ", e);
        }

        return null;
    }

    public static void removeInstanceForCorrelation(final TransactionMonitor txMonitor, final Object invokedObject,
			KeyComparison comparisonType) {
        // By-value entries are removed through a consuming lookup whose result is discarded;
        // identity-keyed entries have a direct remove.
        if (KeyComparison.BY_VALUE.equals(comparisonType)) {
            txMonitor.lookupInstanceForCorrelationInfoByValue(invokedObject, true);
        } else {
            txMonitor.removeInstanceForCorrelationInfo(invokedObject);
        }
    }

    public static ITransactionContinuationInfo lookupInstanceForCorrelationInfo(final TransactionMonitor txMonitor,
            final Object invokedObject,
            boolean consumePayload, KeyComparison comparisonType) {
        // The consume flag decides whether the entry stays registered for later lookups, such as a
        // payload seen by more than one receiver.
        if (KeyComparison.BY_VALUE.equals(comparisonType)) {
            return txMonitor.lookupInstanceForCorrelationInfoByValue(invokedObject, consumePayload);
        } else {
            return txMonitor.withdrawInstanceForCorrelationInfo(invokedObject, consumePayload);
        }
    }

    public static ITransactionContinuationInfo locateCorrelationInfo(final TransactionMonitor txMonitor,
            final Object invokedObject, KeyComparison comparisonType) {
        // Never consumes: by-value lookups pass false and identity lookups use locate rather than
        // withdraw, so the entry remains for the real consumer.
        if (KeyComparison.BY_VALUE.equals(comparisonType)) {
            return txMonitor.lookupInstanceForCorrelationInfoByValue(invokedObject, false);
        } else {
            return txMonitor.locateInstanceForCorrelationInfo(invokedObject);
        }
    }

    public static Object findCorrelationInfo(CustomActivityContext activityContext, Object invokedObject,
                                             String className, String methodName, Object[] paramValues,
                                             Throwable thrownException, Object returnValue,
                                             TransactionMonitor transactionMonitor, IADLogger logger) {

        try {
            // The payload pointer config picks the object out of the invocation, for example a
            // parameter, the return value or the invoked object, before the lookup or header read
            // below.
            Object payload = InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue, activityContext.getPayloadPointerConfig());
            return findCorrelationInfoUsingPayload(activityContext, invokedObject, payload, className, methodName, paramValues, thrownException, returnValue, transactionMonitor, logger);
        } catch(Exception e) {
            logger.error("Error finding correlation info ", e);
        }
        
        return null;
        
    }

    public static Object unwrapTransactionIdentificationContext(Object correlationInfo) {
        // Transient business transactions store their context inside this wrapper; receivers
        // unwrap it to get the inner context, and any other value is returned as it is.
        if (correlationInfo instanceof TransientTransactionIdentificationContextWrapper) {
            return ((TransientTransactionIdentificationContextWrapper)correlationInfo).getInnerTransactionIdentificationContext();
        }

        return correlationInfo;
    }

    /**
     * The callerChain must not be null. The chain is changed in place and returned when non-empty.
     * Example: an empty chain gives a new one-link list [component to addId 5]; if the last link
     * captures a thread fork, only its latest add id is set to 5 and no link is added.
     */
    public static List<ComponentLink> getCallerChainWithAddId(List<ComponentLink> callerChain, Long addId, String componentIDString) {
        if(callerChain.isEmpty()){
            List<ComponentLink> newChain = new ArrayList<ComponentLink>();
            newChain.add(new ComponentLink(componentIDString,String.valueOf(addId)));
            return newChain;
        }else{
            ComponentLink lastCL = callerChain.get(callerChain.size() -1 );
            if(lastCL.isCapturingThreadFork()){
                lastCL.setLatestThreadAddId(String.valueOf(addId));
            }  else {
                callerChain.add(new ComponentLink(componentIDString,String.valueOf(addId)));
            }
            return callerChain;
        }
    }

    public static void updateCorrelationInfoWithAddId(Long addId, ITransactionContinuationInfo continuationInfo, String componentIDString){

        // The returned list is set back because an empty chain is replaced by a new list rather
        // than being filled in place.
        List<ComponentLink> callerChain = continuationInfo.getCallerChain();
        continuationInfo.setCallerChain(getCallerChainWithAddId(callerChain, addId, componentIDString));

    }

    /**
     * Builds a new link from each link's fields, so edits made through getCallerChainWithAddId on
     * the copy leave the original links untouched; a null chain gives null.
     */
    public static List<ComponentLink> clonedCallerChain(List<ComponentLink> original){
        List<ComponentLink> compLinks = null;
        if (original != null){
            compLinks = new ArrayList<ComponentLink>(original.size());
            for(ComponentLink cl : original){
                compLinks.add(new ComponentLink(cl.getFromComponentID(), cl.getLatestThreadAddId(), cl.getToComponentID(), cl.getExitPointType(), cl.getExitPointSubType()));
            }
        }
        return compLinks;
    }

    public static String updateCorrelationInfoWithAddId(Long addId, String correlationHeader){
        // Parses the header, sets tcip to the add id (replacing any earlier value) and serializes
        // again. Example: tcip 42 added to a header holding a=1 yields a=1*tcip=42 when the map
        // iterates in that order.
        CorrelationHeader corHeader = new CorrelationHeader(correlationHeader);
        Map<String,String> headers = corHeader.getAllHeaders();
        headers.put("tcip", String.valueOf(addId));
        return generateCorrelationHeaderString(headers);
    }

    public static String generateCorrelationHeaderString(Map<String,String> headers){
        StringBuilder sb = new StringBuilder();
        // Pairs come out in the map's iteration order, joined by a star. Example: {a=1, b=2} gives
        // a=1*b=2; the separator is added before the value is checked, and an empty value writes
        // no key=value text.
        for(String key : headers.keySet()){
            String value = headers.get(key);
            if(sb.length() != 0){
                sb.append("*");
            }
            if(!StringOperations.isEmpty(value))
                sb.append(key).append("=").append(value);
        }
        return sb.toString();
    }

    public static boolean isValid(ValidatorConfig validatorConfig, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue) {
    	
    	// A null config, or a null condition list, counts as passing; both lists must match when
    	// present, and a class mismatch returns before data conditions are evaluated.
    	if(validatorConfig != null){
    		if(validatorConfig.getClassMatchConditions() != null){
    			//check Class 
    			if(!InstrumentationPointUtil.matchClass(validatorConfig.getClassMatchConditions(), invokedObject, className, methodName, paramValues, thrownException, returnValue)){
    				return false;
    			}
    		}
    		if(validatorConfig.getDataMatchConditions() != null){
    			//check method
    			if(!InstrumentationPointUtil.matchMethod(validatorConfig.getDataMatchConditions(), invokedObject, className, methodName, paramValues, thrownException, returnValue)){
    				return false;
    			}
    		}
    	}
    	return true;
    }

    static TransactionIdentificationContext trackInProcessCorrelationInfoUsingPayload(ValidatorConfig validatorConfig, ICurrentTransactionContext context, CustomActivityContext activityContext,
            Object invokedObject, Object payload, String className, String methodName, Object[] paramValues,
            int transformationId, Throwable thrownException, Object returnValue, boolean insideTransientBT,
            TransactionMonitor transactionMonitor, IADLogger logger) {
        boolean debug = logger.isDebugEnabled();
        if (debug) {
            logger.debug("Payload : " + payload);
        }
        // A null payload or a failed validation returns null and registers nothing.
        if (payload != null){
            if(isValid(validatorConfig, invokedObject, className, methodName, paramValues, thrownException, returnValue)){
                TransactionIdentificationContext downstreamContext = null;
                if (context != null) {
                    // Creating the downstream context increments the current context's exit call
                    // counter, and its sequence string becomes the snapshot sequence of the
                    // hand-off exit call added next.
                    downstreamContext = createDownstreamContext(context, payload, transformationId);
                    downstreamContext.setDoNotResolve(activityContext.isDoNotResolve());
                    addSnapshotExitCallForCustomActivityToCallGraph(activityContext, context,downstreamContext.getPrimarySnapshotSequenceString(), transactionMonitor, logger);

                } else {
                    // Only a transient business transaction may reach this point with no current
                    // context; in that case a wrapper around a null context is tracked and null is
                    // returned.
                    if (!insideTransientBT) {
                        // Should never happen
                        throw new IllegalStateException("CTC is null when transientBT not present");
                    }
                }
                if (debug) {
                    logger.debug("Tracking correlation info : " + downstreamContext);
                }
                // The wrapper marks the entry as belonging to a transient business transaction;
                // receivers take out the inner context with
                // unwrapTransactionIdentificationContext.
                if (insideTransientBT)  {
                    trackCorrelationInfo(transactionMonitor, payload, new TransientTransactionIdentificationContextWrapper(downstreamContext), activityContext.getKeyComparisonType());
                } else {
                    trackCorrelationInfo(transactionMonitor, payload, downstreamContext, activityContext.getKeyComparisonType());
                }

                return downstreamContext;
            }else {
                if(debug){
                    logger.debug("CorrelationPoint validation failed.");
                }
            }
        }
        return null;
    }
    
    public static void trackCorrelationInfo(final TransactionMonitor txMonitor, final Object invokedObject,
			ITransactionContinuationInfo continuationInfo, KeyComparison comparisonType) {
        // The key comparison used here must match the one used for lookup and removal, or the
        // receiver will not find the entry.
        if (KeyComparison.BY_VALUE.equals(comparisonType)) {
            txMonitor.trackCorrelationInfoByValue(invokedObject, continuationInfo);
        } else {
            txMonitor.trackCorrelationInfo(invokedObject, continuationInfo);
        }
    }

    public static void setUpOutgoingCorrelationInfo(ValidatorConfig validatorConfig, ICurrentTransactionContext context, CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue, CustomActivityContext activityContext,
            IADLogger logger) throws ReflectionException {
        boolean debug = logger.isDebugEnabled();

        // Header writing cannot proceed without a payload object, so a null extraction silently
        // does nothing.
        Object payload = InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue, activityContext.getPayloadPointerConfig());
        if (debug) {
            logger.debug("Payload : " + payload);
        }
        if (null != payload) {
            if (isValid(validatorConfig, invokedObject, className, methodName, paramValues, thrownException, returnValue)) {
                // Gets a cross-process header for the current exit call, or the disabling header
                // when the transaction is not registered or the exit call has no component ID, so
                // the receiver turns detection off.
                String outgoingCorrelationHeader = getCorrelationHeader(context, currentExitCall);
                decoratePayload(payload, outgoingCorrelationHeader, activityContext, logger);
            } else {
                if (debug) {
                    logger.debug("CorrelationPoint validation failed.");
                }
            }
        }
    }

    protected static void decoratePayloadWithInProcessCorrelationInfo(ValidatorConfig validatorConfig, ICurrentTransactionContext context, Object invokedObject, Object payload, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CustomActivityContext activityContext,
                                                       IADLogger logger, TransactionMonitor transactionMonitor) throws ReflectionException {

        boolean debug = logger.isDebugEnabled();
        if (debug) {
            logger.debug("Payload : " + payload);
        }
        // Needs both a current context and a payload, because the header is built from the
        // context's transaction.
        if(context != null && payload != null){
            if (isValid(validatorConfig, invokedObject, className, methodName, paramValues, thrownException, returnValue)) {
                // Increments the context's exit call counter; the exitguid inside this header is
                // then reused as the snapshot sequence, linking the call-graph entry to the
                // receiver.
                String inVMCorrelationHeader = getInProcessCorrelationHeader(context);
                decoratePayload(payload, inVMCorrelationHeader, activityContext, logger);
                addSnapshotExitCallForCustomActivityToCallGraph(activityContext, context, getSnapshotSequenceString(inVMCorrelationHeader), transactionMonitor, logger);
            } else {
                if (debug) {
                    logger.debug("CorrelationPointValidation failed. In-Process CorrelationInfo not added to payload.");
                }
            }
        }
    }

    private static String getSnapshotSequenceString(String correlationHeader){
       // Reads the exitguid pair out of the header, the sequence the receiver reports back.
       CorrelationHeader ch = new CorrelationHeader(correlationHeader);
       return ch.getHeader("exitguid");
    }

    public static void addSnapshotExitCallForCustomActivityToCallGraph(CustomActivityContext activityContext,
                                                                       ICurrentTransactionContext context,
                                                                       String snapshotSequenceString,
                                                                       TransactionMonitor transactionMonitor,
                                                                       IADLogger logger) {
        // Hand-offs are recorded only while snapshotting and while this context's count stays
        // below the snapshot service's configured maximum; past that, the payload is still
        // decorated but the call graph is not extended.
        if (context.isSnapshotEnabled() && context.getNumOfCustomActivityHandOffs() < transactionMonitor.getSnapshotService().getMaxCustomActivityHandOffs()) {
            SnapshotExitCall exitCall = createSnapshotExitCallForActivity(activityContext.getActivityType(), snapshotSequenceString, DEFAULT_DETAIL_STRING);
            processSnapshotExitCall(context, exitCall, logger);
        }
    }

    public static void addSnapshotExitCallForAsyncToCallGraph(ICurrentTransactionContext context,
                                                               String snapshotSequenceString,
                                                               String detailString,
                                                               String activityType,
                                                               IADLogger logger) {
        // Unlike the custom activity variant, no hand-off cap is applied here; only the
        // snapshot-enabled check gates the entry.
        if (context.isSnapshotEnabled()) {
            SnapshotExitCall exitCall = createSnapshotExitCallForActivity(activityType, snapshotSequenceString,
                                                                          detailString);
            if(logger.isDebugEnabled()) {
               logger.debug("Created snapshot exit call for context [" + context + "] snapshot exit call [" + exitCall + "]");
            }
            processSnapshotExitCall(context, exitCall, logger);
        }
    }

    private static void processSnapshotExitCall(ICurrentTransactionContext context, SnapshotExitCall exitCall, IADLogger logger) {
       // An in-progress exit call nests the async entry under itself; otherwise the entry goes
       // straight on the snapshot, with sampling paused first.
       CurrentExitCall currentExitCall = context.getCurrentExitCall();
        if (currentExitCall != null) {
            currentExitCall.addNestedAsyncCallWhenSnapshotIsEnabled(exitCall);
        } else {
            // Sampling is paused before the hand-off end is collected, mirroring how a regular
            // exit call begins.
            context.getSnapshot().pauseSamplingForExitCallBegin();
            context.getSnapshot().collectSampleForCustomActivityHandOffEnd(exitCall);
            if(logger.isDebugEnabled()){
                logger.debug("Added custom activity call to call graph for context: "+context);
            }
        }
    }
    
    protected static SnapshotExitCall createSnapshotExitCallForActivity(String activityType, String snapshotSequenceString, String detailString){
        SnapshotExitCall exitCall = new SnapshotExitCall();
        // One timestamp serves as both the base time and the Start Time property, so the two
        // always agree.
        long currentTimestamp = ClockUtils.getCurrentTime();
        exitCall.setBase(currentTimestamp);
        NameValuePair nameValuePair = new NameValuePair("Start Time", Long.toString(currentTimestamp));
        exitCall.addProperties(nameValuePair);
        // An empty activity type is named Async.Activity, and an empty detail string becomes
        // DEFAULT_DETAIL_STRING.
        if(StringOperations.isNotEmpty(activityType)){
            exitCall.setExitPointName(activityType);
        } else {
            exitCall.setExitPointName("Async.Activity");
        }
        if(StringOperations.isNotEmpty(detailString)){
            exitCall.setDetailString(detailString);
        } else {
            exitCall.setDetailString(DEFAULT_DETAIL_STRING);
        }
        // The destination component is this agent's own component, since the activity continues in
        // this process or in one it reports for.
        exitCall.setToComponentId(TransactionMonitoringService.getComponentIDString());
        exitCall.setSnapshotSequenceCounter(snapshotSequenceString);
        exitCall.setCustomActivity(true);
        return exitCall;
    }

    public static void decoratePayload(Object payload, String correlationHeader, CustomActivityContext activityContext,
            IADLogger logger) throws ReflectionException {
        boolean debug = logger.isDebugEnabled();

        // The flag is appended to the header text, so receivers see donotresolve=true as one more
        // star-separated pair.
        if (activityContext.isDoNotResolve()) {
            correlationHeader += "*donotresolve=true";
        }
        // Unlike the read path, the access type is matched case-sensitively here; the field is set
        // with a final argument of true.
        if ("field".equals(activityContext.getAccessType())) {
            ReflectionUtility.setField(payload, activityContext.getFieldName(), correlationHeader, true);
            if (debug) {
                logger.debug(String.format(SUCCESSFUL_CORRELATION_HEADER_WRITE, correlationHeader));
            }
        } else if ("method".equals(activityContext.getAccessType())) {
            Class[] typeArr = activityContext.getParamClasses();
            // With no parameter types nothing is written for the method access type; only one or
            // two parameters are handled, and other lengths also write nothing.
            if (typeArr != null) {
                // Important difference we are not going to use the third header value that
                // is required for incoming properties
                if (typeArr.length == 1) {
                    // Single-argument setters get the header alone, wrapped into a one-element
                    // String array if the setter takes String[].
                    Object realHeader = wrapIfNecessary(typeArr[0], correlationHeader);
                    ReflectionUtility.invokeMethod(payload, activityContext.getAccessMethod(), typeArr, new Object[] { realHeader });
                    if (debug) {
                        logger.debug(String.format(SUCCESSFUL_CORRELATION_HEADER_WRITE, correlationHeader));
                    }
                } else if (typeArr.length == 2) {
                    // Two-argument setters are treated as key-value: the header key goes first and
                    // the header value, wrapped if needed, second.
                    Object realHeader = wrapIfNecessary(typeArr[1], correlationHeader);
                    ReflectionUtility.invokeMethod(payload, activityContext.getAccessMethod(), typeArr, new Object[] {
                            getHeaderKey(activityContext), realHeader });
                    if (debug) {
                        logger.debug(String.format(SUCCESSFUL_CORRELATION_HEADER_WRITE, correlationHeader));
                    }
                }
            }
        }
    }

    private static String getCorrelationHeader(ICurrentTransactionContext context, CurrentExitCall currentExitCall) {
        String correlationHeader;
        // All five conditions are needed for a real header: context, transaction, registration,
        // exit call and its component ID; any missing one yields the disabling header.
        if (context != null && context.getTransaction() != null && context.getTransaction().isRegistered() && currentExitCall != null && currentExitCall.getComponentID() != null) {
            correlationHeader = TransactionCorrelator.getCorrelationHeader(context, currentExitCall);
        } else {
            if (utilLogger.isDebugEnabled()) {
                utilLogger.debug("Turning off downstream transaction detection CTC ["
                        + context + "] CEC ["
                        + currentExitCall + "], registered=" + 
                        ((context != null && context.getTransaction() != null) ? "" + context.getTransaction().isRegistered() : "null context or transaction"));
            }
            correlationHeader = TransactionCorrelator.getDisablingCorrelationHeader();
        }
        return correlationHeader;
    }
    
    private static String getInProcessCorrelationHeader(ICurrentTransactionContext context) {
        String correlationHeader;
        if (context != null && context.getTransaction() != null && context.getTransaction().isRegistered()) {
            // No add id is passed for in-process headers, and the exit call counter is incremented
            // each time a header is built here.
            Long addId = null;
            correlationHeader = TransactionCorrelator.getInProcessCorrelationHeader(context, context.incrementAndGetExitCallCounter(), addId);
        } else {
            if (utilLogger.isDebugEnabled()) {
                utilLogger.debug("Turning off downstream transaction detection CTC ["
                        + context + "], registered=" + 
                        ((context != null && context.getTransaction() != null) ? "" + context.getTransaction().isRegistered() : "null context or transaction"));
            }
            correlationHeader = TransactionCorrelator.getDisablingCorrelationHeader();
        }
        return correlationHeader;
    }

    public static TransactionIdentificationContext createDownstreamContext(ICurrentTransactionContext currentContext, Object payload, int transformationId) {
        // Segment contexts get a SegmentOriginInfo carrying the transformation id; other contexts
        // use the legacy path, which ignores that id.
        if (currentContext instanceof LocalSegmentContext) {
            return createDownstreamSegmentContext((LocalSegmentContext)currentContext, payload, transformationId);
        } else {
            return createLegacyDownstreamContext(currentContext, payload);
        }
    }

    private static TransactionIdentificationContext createLegacyDownstreamContext(ICurrentTransactionContext currentContext, Object payload) {
        TransactionIdentificationContext downstreamContext;
        // A registered transaction gets a fresh context taking its request GUID and
        // do-not-propagate flag from the current one, plus a new snapshot sequence from the
        // incremented exit call counter.
        if (currentContext != null && currentContext.getTransaction() != null && currentContext.getTransaction().isRegistered()) {
            if (utilLogger.isDebugEnabled()) {
                utilLogger.debug("Creating a new transaction identification context for payload [" + payload +"]");
            }
            downstreamContext = new TransactionIdentificationContext(currentContext, currentContext.isDoNotPropagate(), true, currentContext.getRequestGUID());
            downstreamContext.prepareSnapshotSequenceStringForDownstream(currentContext.incrementAndGetExitCallCounter());
        } else {
            if (utilLogger.isDebugEnabled()) {
                utilLogger.debug("Turning off downstream transaction detection CTC ["
                        + currentContext + "], registered=" + 
                        ((currentContext != null && currentContext.getTransaction() != null) ? "" + currentContext.getTransaction().isRegistered() : "null context or transaction"));
            }
            // Using this marker so we can track this in correlation info and thereby reconstruct if we miss
            // any messages
            downstreamContext = TransactionIdentificationContext.disableDownStreamTxDetectionMarker;
        }
        return downstreamContext;
    }

    private static SegmentOriginInfo createDownstreamSegmentContext(LocalSegmentContext currentSegment, Object payload, int transformationId) {
        // Starts from the segment's own flag and is forced to true when the transaction is missing
        // or unregistered, so the downstream segment is still created but does not propagate.
        boolean doNotPropagate = currentSegment.isDoNotPropagate();
        if (currentSegment.getTransaction() != null && currentSegment.getTransaction().isRegistered()) {
            if (utilLogger.isDebugEnabled()) {
                utilLogger.debug("Creating a new segment identification context for payload [" + payload + "]");
            }
        } else {
            if (utilLogger.isDebugEnabled()) {
                utilLogger.debug("Turning off downstream transaction detection LSC ["
                        + currentSegment + "], registered=" +
                        (currentSegment.getTransaction() == null ? "null transaction" : currentSegment.getTransaction().isRegistered()));
            }
            doNotPropagate = true;
        }
        SegmentOriginInfo downstreamContext = new SegmentOriginInfo(currentSegment, transformationId, doNotPropagate);
        // The counter is incremented for registered and unregistered segments alike, unlike the
        // legacy path.
        downstreamContext.prepareSnapshotSequenceStringForDownstream(currentSegment.incrementAndGetExitCallCounter());
        return downstreamContext;
    }

    private static Object getHeaderKey(CustomActivityContext config) {
        // An empty configured key falls back to singularityheader, used both to read and to write
        // key-value headers.
        String headerKey = "singularityheader";
        if (StringOperations.isNotEmpty(config.getHeaderKey())) {
            headerKey = config.getHeaderKey();
        }
        return headerKey;
    }

    /**
     * Variant taking the monitor base; it reaches the same rule engine through getBciEngine and
     * follows the same search.
     */
    @Deprecated
    public static <T extends ATransformationRuleContext> T getRuleContext(ITransactionMonitorBase txMonitor, int transformationID, Class<T> ruleContextClazz) {
        ITransformationRuleEngine transformationRuleEngine = txMonitor.getBciEngine().geTransformationRuleEngine();
        TransformationInfo transformationInfo = transformationRuleEngine.getTransformationInfo(transformationID);
        // The first matching rule whose context is an instance of the requested class wins; when
        // none match, ReflectionUtility.defaultValue is returned instead.
        TransformationRule[] transformationRules = transformationInfo.getMatchingTransformationRules();

        for (TransformationRule transformationRule : transformationRules) {
            ATransformationRuleContext ruleContext = transformationRule.getTransformationRuleContext();
            if (ruleContext != null && ReflectionUtility.isInstance(ruleContextClazz, ruleContext)) {
                return (T) ruleContext;
            }
        }
        
        return (T) ReflectionUtility.defaultValue();
    }

    public static <T extends ATransformationRuleContext> T getRuleContext(IBCIEngineService bciEngine, int transformationID, Class<T> ruleContextClazz) {
        ITransformationRuleEngine transformationRuleEngine = bciEngine.geTransformationRuleEngine();
        TransformationInfo transformationInfo = transformationRuleEngine.getTransformationInfo(transformationID);
        TransformationRule[] transformationRules = transformationInfo.getMatchingTransformationRules();

        for (TransformationRule transformationRule : transformationRules) {
            ATransformationRuleContext ruleContext = transformationRule.getTransformationRuleContext();
            if (ruleContext != null && ReflectionUtility.isInstance(ruleContextClazz, ruleContext)) {
                return (T) ruleContext;
            }
        }
        
        return (T) ReflectionUtility.defaultValue();
    }

    
    public static CustomActivityContext getActivityContext(TransactionMonitor transactionMonitor, int transformationID) {
        // Looks up the CustomActivityContext attached to the rules of the given transformation id.
        return getRuleContext(transactionMonitor, transformationID, CustomActivityContext.class);
    }

    public static String getName(final Object invokedObject,
            final String className, final String methodName,
            final Object[] paramValues,
            final CustomActivityNamingRule[] namingRules) {
        if ( null != namingRules ) {
            // Rules are tried in array order and the first one producing an accepted name wins; if
            // none do, the name comes from the class.
            for ( final CustomActivityNamingRule namingRule : namingRules ) {
                boolean shouldApply = true;
                final StringMatch[] excludePkgFilter = namingRule.getExcludePackagesConfig();
                // An include match re-admits a class that an exclude filter removed; with no
                // exclude match, the include filter is not consulted at all.
                if ( null != excludePkgFilter
                        && shouldExclude( excludePkgFilter, className ) ) {
                    shouldApply = false;
                }
                final StringMatch[] includePkgFilter = namingRule.getIncludePackagesConfig();
                if ( !shouldApply && null != includePkgFilter
                        && shouldInclude( includePkgFilter, className ) ) {
                    shouldApply = true;
                }
                if ( shouldApply ) {
                    boolean returnName = true;
                    String name = null;
                    final MethodInvocationDataGathererConfig extractNameConfig = namingRule.getPayloadPointerConfig();
                    if ( null != extractNameConfig ) {
                        // The name is extracted with a null return value, so naming can only use
                        // the invoked object and parameters.
                        name = InstrumentationPointUtil.getDataForMethod(
                                invokedObject, className, methodName,
                                paramValues, null, extractNameConfig );
                    }
                    // Names get the same exclude-then-include treatment as packages; a null
                    // extracted name always moves on to the next rule.
                    if ( null != name ) {
                        final StringMatch[] excludeNames = namingRule.getExcludeNames();
                        if ( null != excludeNames
                                && shouldExclude( excludeNames, name ) ) {
                            returnName = false;
                        }
                        final StringMatch[] includeNames = namingRule.getIncludeNames();
                        if ( !returnName && null != includeNames
                                && shouldInclude( includeNames, name ) ) {
                            returnName = true;
                        }
                    } else {
                        returnName = false;
                    }
                    if ( returnName ) {
                        return name;
                    }
                }
            }
        }
        // A null invoked object, as for a static method, falls back to the simple part of the
        // class name string.
        if (invokedObject != null ) {
            return getDefaultName(invokedObject);
        } else {
            return simpleClassName(className);
        }
    }

    private static String simpleClassName(String fqn) {
        String result = fqn;
        if (fqn != null) {
            int index = fqn.lastIndexOf('.');
            // Example: com.a.Worker gives Worker; Worker, .Worker and com.a. are returned
            // unchanged, because the dot must be neither first nor last.
            if (index > 0 && (index + 1) < fqn.length()) {
                result = fqn.substring(index + 1);
            }
        }
        return result;
    }

    public static String getDefaultName(final Object invokedObject) {
        final StringBuilder sb = new StringBuilder(ReflectionUtility.getClassSimpleName(invokedObject.getClass()));
        // An empty simple name, as Java gives for anonymous classes, falls back to the text after
        // the last dot of the full name. Example: com.x.Outer$1 gives Outer$1; with no package the
        // full name is returned.
        if ( sb.length() == 0 ) {
            if (invokedObject.getClass().getPackage() == null) {
                return ReflectionUtility.getClassName(invokedObject);
            } else {
                String fqn = ReflectionUtility.getClassName(invokedObject);
                int index = fqn.lastIndexOf('.');
                if (index > 0 && (index + 1) < fqn.length()) {
                    return fqn.substring(index + 1);
                }
            }
        }
        return sb.toString();
    }

    private static boolean shouldExclude(final StringMatch[] excludeFilter,
            final String name) {
        for ( int i = 0; i < excludeFilter.length; i++ ) {
            if ( excludeFilter[i].matchString( name ) ) {
                return true;
            }
        }
        return false;
    }

    private static boolean shouldInclude(final StringMatch[] includeFilter,
            final String name) {
        for ( int i = 0; i < includeFilter.length; i++ ) {
            if ( includeFilter[i].matchString( name ) ) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isExcludedThread() {
        Boolean excluded = excludedThread.get();
        // The thread name is tested once per thread and cached, so a thread renamed later keeps
        // its first result.
        if ( excluded == null ) {
            final String currentThreadName = ThreadUtil.getName( Thread.currentThread() );
            // Threads whose names start with the agent's own prefixes are excluded so that the
            // agent's own work is not traced as custom activity.
            excluded = (currentThreadName.startsWith( "AD Thread-" ) || currentThreadName.startsWith( "AD Thread Pool-" ));
            excludedThread.set( excluded );
        }
        return excluded.booleanValue();
    }
    
    public static Object wrapIfNecessary(Class valueClass, String origHeaderValue) {
    	Object result = origHeaderValue;
    	// Only an exact String[] parameter type triggers wrapping; any other type, or null,
    	// receives the plain String.
    	if(valueClass != null && valueClass.equals(String[].class))
    		result = new String[]{origHeaderValue};
    	return result;
    }
}
