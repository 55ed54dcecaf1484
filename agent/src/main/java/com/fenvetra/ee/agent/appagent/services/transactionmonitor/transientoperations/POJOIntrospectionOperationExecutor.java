/*
 * Runs a POJO introspection operation that is started and stopped by transient-operation requests.
 * On "start" it builds bytecode rules from a custom POJO match definition, each pointing at
 * LiveModeIntrospectionInterceptor and tagged with the operation id, and installs a per-operation
 * state object through the base class. Intercepted calls come back through
 * handleTransientOperationCallback, which checks that the call belongs to the active operation and
 * asks the transaction acceptor to name a transient BT. For a named call it marks the thread,
 * counts the call in a per-BT summary, and reports a field dump of the invoked object and its
 * arguments. getEventsToSend is polled to drain the reporter's data and, when counts changed, a BT
 * overview event. The ruleApplier field and the base-class active state are shared by the start,
 * stop, callback and polling paths.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler.IntrospectionReporter;
import com.fenvetra.ee.agent.commonservices.transientoperations.ATransientAsyncOperationExecutor;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationCallback;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.PrintObjectUtility;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transientoperations.ExplorationInterceptorResponse;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.LiveModeBTSummaryResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.LiveModeBtSummaryInfo;
import com.fenvetra.ee.controller.api.dto.transientoperations.PojoIntrospectionOperationConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TreeNameValuePair;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.dtoconvert.StringMatchConverter;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds at most one active operation state at a time, kept by the base class; "start" replaces
 * both the ruleApplier and that state, and stopActiveOperation reads both.
 */
public class POJOIntrospectionOperationExecutor extends ATransientAsyncOperationExecutor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.bt.POJOIntrospectionOperationExecutor");
    private final IConfigurationChannel configurationChannel;
    /**
     * Resolved through getTransactionMonitoringService on every use rather than once in the
     * constructor.
     */
    private final Lazy<TransactionMonitoringService> tms;
    private final IBCIEngineService bciEngine;
    /**
     * Not final: a new applier is built on every "start", and stopActiveOperation later uses it to
     * apply the next rule set.
     */
    private BCIRuleApplier ruleApplier;

    public POJOIntrospectionOperationExecutor(IBCIEngineService bciEngine, Lazy<TransactionMonitoringService> tms, IConfigurationChannel configurationChannel, ITransientSessionOperationsHandler sessionOperationsHandler) {
        super(TransientOperationConstants.OPERATIONS.OPERATION_POJO_INTROSPECTION, sessionOperationsHandler, logger);
        this.tms = tms;
        this.configurationChannel = configurationChannel;
        this.bciEngine = bciEngine;
    }

    /**
     * Only the first parameter is read, and it is cast to PojoIntrospectionOperationConfig.
     * Operation type "start" installs rules and state, and "stop" tears them down. Any other type,
     * a null list or an empty list does nothing.
     */
    public void executeOperationAsynchronously(ITransientOperationInfo operationInfo, ITransientSessionOperationCallback callback) {

        ITransientOperationParameters[] nvpList = operationInfo.getNvpList();

        if (null != nvpList && nvpList.length > 0) {
            try {
                PojoIntrospectionOperationConfig param = (PojoIntrospectionOperationConfig) nvpList[0];
                if (param.getOperationType().equals("start")) {

                    // A fresh applier begins modifying the current rule set; applyLiveInterceptor
                    // adds rules to it, and nothing takes effect until finishApplyingNewSet below.
                    ruleApplier = new BCIRuleApplier(logger, bciEngine);
                    ruleApplier.startModifyingCurrentSet();
                    applyLiveInterceptor(param, LiveModeIntrospectionInterceptor.class, operationInfo);

                    // The state is installed before finishApplyingNewSet so that callbacks
                    // arriving once the rules are in effect find an active state; with no state,
                    // handleTransientOperationCallback returns false.
                    createPojoTransientOperationStateMomento(getTransactionMonitoringService(), getTransientSessionOperationsHandler().getTransientOperationsSessionType(), param.getCustomMatchPointDefinition(),
                            param.getTransientSessionId(), param.getParentTransientSessionId(), operationInfo, callback);
                    if (isDebugEnabled) {
                        logger.debug("Starting POJOIntrospectionOperationExecutor");
                    }

                    ruleApplier.finishApplyingNewSet();
                } else if (param.getOperationType().equals("stop")) {
                    stopActiveOperation();
                }

            } catch (UnableToRetransformException e) {
                // If finishApplyingNewSet fails, the state created above stays active; only the
                // exception is logged.
                logger.info("Could not transform", e);
            }
        }
    }

    /**
     * Returns at once when no operation is active, so repeated stops are harmless.
     */
    @Override
    public void stopActiveOperation() {
        TransientAsyncOperationStateMomento operationStateMomento = getActiveAsyncOperationState();

        if (operationStateMomento == null) {
            return;
        }

        // State is cleared before the rules change, so any callback racing with this stop sees no
        // state and returns false.
        resetActiveAsyncOperationState();
        // Unlike start, which modifies the current set, this begins a new set and finishes it with
        // no interceptor rules added.
        ruleApplier.startApplyingNewSet();

        try {
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            logger.info("Could not transform", e);
        }

        if (isDebugEnabled) {
            logger.debug("Stop POJOIntrospectionOperationExecutor");
        }
    }

    /**
     * Returns the shared EMPTY_EVENTS_TO_SEND when no operation is active. Otherwise it returns up
     * to two events: the reporter's pending introspection data and a BT overview.
     */
    public List<TransientEventData> getEventsToSend() {
        PojoTransientOperationStateMomento operationStateMomento = (PojoTransientOperationStateMomento) getActiveAsyncOperationState();
        if (operationStateMomento == null) {
            return EMPTY_EVENTS_TO_SEND;
        }

        List<TransientEventData> eventsToSend = new ArrayList<TransientEventData>();

        // The reporter's second counter is ticked on every poll before its data is read.
        operationStateMomento.getIntrospectionReporter().triggerSecondCounter();
        TransientEventData introspectionData = operationStateMomento.getIntrospectionReporter().getData(null);
        if (introspectionData != null) {
            eventsToSend.add(introspectionData);
        }

        if (operationStateMomento.isSummaryUpdated()) {
            // The flag is cleared before the summary is built, so a call recorded during building
            // sets it again and goes out next poll. Example: two calls between polls produce one
            // overview; a following poll with no calls produces none.
            operationStateMomento.setSummaryUpdated(false);
            TransientEventData btLiveModeSummary = getLiveModeBTSummary(configurationChannel, operationStateMomento);
            if (null != btLiveModeSummary) {
                eventsToSend.add(btLiveModeSummary);
            }
        }
        return eventsToSend;
    }

    /**
     * True only while an operation is active and only for the "POJO" entry point type.
     */
    public boolean isWaitingForCallback(String entryPointType) {
        return isOperationActive() && entryPointType.equals("POJO");
    }

    /**
     * Uses only the first matching rule's context. A missing info or empty rule array raises an
     * exception here, which the caller's catch turns into "not handled".
     */
    private ATransformationRuleContext lookupContext(int transformationId) {
        TransformationInfo info = bciEngine.geTransformationRuleEngine().getTransformationInfo(transformationId);
        return info.getMatchingTransformationRules()[0].getTransformationRuleContext();
    }

    /**
     * eventObject is positional: 0 invoked object, 1 argument array, 2 entry point type, 3 match
     * payload, 4 transaction acceptor, 5 transformation id as Integer. Returns true only when a
     * transient BT was identified and reported.
     */
    public boolean handleTransientOperationCallback(Object... eventObject) {
        Object invokedObject = eventObject[0];
        Object[] paramValues = (Object[]) eventObject[1];

        String entryPointType = (String) eventObject[2];
        IMatchPointPayload matchPointPayload = (IMatchPointPayload) eventObject[3];
        ITransactionAcceptor transactionAcceptor = (ITransactionAcceptor) eventObject[4];
        int transformationId = (Integer) eventObject[5];
        
        if (!entryPointType.equals("POJO")) {
            return false;
        }

        PojoTransientOperationStateMomento operationStateMomento = (PojoTransientOperationStateMomento) getActiveAsyncOperationState();

        if (operationStateMomento == null) {
            return false;
        }
        
        try
        {
        	// Rules tagged with another operation's id are ignored. Any failure in the lookup or
        	// in the cast to POJOIntrospectionRuleContext is treated the same way, as not
        	// belonging to this operation.
        	POJOIntrospectionRuleContext pojoIntrospectionRuleContext = (POJOIntrospectionRuleContext) lookupContext(transformationId);
        	if(pojoIntrospectionRuleContext.getOperationId() != operationStateMomento.getActiveTransientOperationInfo().getOpId())
        	{
        		return false;
        	}
        }
        catch (Exception x)
        {
        	return false;
        }

        ITransactionMonitor txMonitor = getTransactionMonitoringService().getTransactionMonitorInstance();
        IBTContext btContext = txMonitor.getBTContext();
        // The flag is set by handleTransientOperationCallbackInternal, so nested intercepted calls
        // on a thread already in a live-mode BT do not start a second one.
        if (btContext.isInsideLiveModeBT()) {
            return false;
        }

        CustomMatchPointDefinition customMatchPointDefinition = operationStateMomento.getCurrentActiveConfig();
        if (customMatchPointDefinition == null) {
            return false;
        }
        
        // Builds a one-off match configuration with an empty discovery config and the operation's
        // single custom definition. The acceptor matches against this configuration instead of the
        // application's own.
        MatchPointDiscoveryConfig matchPointDiscoveryConfig = new MatchPointDiscoveryConfig();
        TransactionMatchPointConfig transactionMatchPointConfig = new TransactionMatchPointConfig();
        
        transactionMatchPointConfig.setDiscoveryConfig(matchPointDiscoveryConfig);
        transactionMatchPointConfig.addCustomMatchPointDefinition(customMatchPointDefinition);

        // A null name means the payload did not match the definition; the call is then left
        // unhandled.
        String transientBTName = transactionAcceptor.acceptAndIdentifyTransientBT(matchPointPayload, transformationId, new TransientConfigHolder(transactionMatchPointConfig), true);
        if (null != transientBTName) {
            handleTransientOperationCallbackInternal(getTransactionMonitoringService(), configurationChannel, operationStateMomento, invokedObject, paramValues, transientBTName, entryPointType);
            return true;
        }

        return false;
    }

    /**
     * Marks the thread and always counts the call in the summary. The full introspection event is
     * built only while both limits allow it. Example: with a data limit of 5, calls after the
     * fifth reported one still raise summary counts but produce no field dumps.
     */
    private static void handleTransientOperationCallbackInternal(TransactionMonitoringService tms, IConfigurationChannel configurationChannel, PojoTransientOperationStateMomento operationStateMomento, Object invokedObject, Object[] paramValues, String transientBTName, String entryPointType) {
        ITransactionMonitor tm = tms.getTransactionMonitorInstance();

        IBTContext btContext = tm.getBTContext();
        // Mark the thread as running in a Transient BT Context
        btContext.setInsideLiveModeBT(true);
        btContext.setLiveModeBTName(transientBTName);
        
        String maskedBtName = null;
        // When the thread is already inside a real transaction, its name is kept as the masked BT
        // name for the event metadata.
        ICurrentTransactionContext transactionContext = btContext.getCurrentTransaction();
        if(transactionContext != null) {
        	maskedBtName = transactionContext.getTransactionName();
        }

        // record summary for this interceptor
        recordLiveModeBTSummaryInfo(tms, operationStateMomento, transientBTName, entryPointType);
        
        // Two limits apply: the per-operation counter against getMaxIntrospectionDataLimit, and
        // the reporter's own limit.
        if (operationStateMomento.getIntrospectionCount() >= tms.getMaxIntrospectionDataLimit() || operationStateMomento.getIntrospectionReporter().isLimitExceeded()) {
        	return;
        }
        
        operationStateMomento.incrementIntrospectionCount();

        // "btName" is always at index 0, and "maskedBtName" is added at index 1 only when a
        // current transaction was found. Example: with no transaction the array has length 1.
        NameValuePair[] metaDataValuePairs = new NameValuePair[maskedBtName!= null ? 2 : 1];
        metaDataValuePairs[0] = new NameValuePair("btName", transientBTName);
        if(maskedBtName!= null) {
            metaDataValuePairs[1] = new NameValuePair("maskedBtName", maskedBtName);
        }

        TreeNameValuePair[] defaultStack = retrieveStackDetails(invokedObject, paramValues);

		if (logger.isDebugEnabled()) {
		    logger.debug("Reported following stack details: " + StringOperations.objectArrayToString(defaultStack));
		}
		
        // A single response carries both the field-dump tree and the metadata pairs.
        ExplorationInterceptorResponse[] result = new ExplorationInterceptorResponse[1];
        result[0] = new ExplorationInterceptorResponse();

        result[0].setTreeNameValuePairs(defaultStack);
        result[0].setNameValuePairs(metaDataValuePairs);

        // The event is addressed with the active operation's session type, session id and
        // operation id, and tagged with the live-mode session id.
        TransientEventData transientEventData = createTransientEventResponseData(operationStateMomento.getActiveTransientOperationInfo().getSessionType(), operationStateMomento.getActiveTransientOperationInfo().getSessionId(), operationStateMomento.getActiveTransientOperationInfo()
                .getOpId());
        transientEventData.setOperation(TransientOperationConstants.OPERATIONS.OPERATION_POJO_INTROSPECTION.name());
        transientEventData.setNodeId(configurationChannel.getNodeID());
        transientEventData.setTransientBTSessionId(operationStateMomento.getTransientLiveModeSessionId());
        transientEventData.setTransientBTSessionOperationId(operationStateMomento.getActiveTransientOperationInfo().getOpId());
        transientEventData.setData(result);

        // Events are queued in the reporter rather than returned; getEventsToSend collects them
        // later through getData.
        operationStateMomento.getIntrospectionReporter().reportEvent(transientEventData);
    }

    /**
     * Adds one call to the summary for the pair (btName, entryPointType), recording what was
     * masking the call when that is known. With no parent session, the masking side is the
     * thread's current transaction, used only when its BT id is nonzero. With a parent session,
     * the masking side is whether the thread is inside a transient BT.
     */
    private static void recordLiveModeBTSummaryInfo(TransactionMonitoringService tms, PojoTransientOperationStateMomento operationStateMomento, String btName, String entryPointType) {
        
        LiveModeMaskingBTInfoKey liveModeMaskingBTInfoKey = null;
        
        ITransactionMonitor tm = tms.getTransactionMonitorInstance();
        IBTContext btContext = tm.getBTContext();

        // The two masking modes exclude each other. A parent session id suppresses the
        // current-transaction lookup, and its absence forces isNonPersistentBTMasking to false.
        ICurrentTransactionContext   transactionContext = (operationStateMomento.getTransientParentSessionId() != null ? null : btContext.getCurrentTransaction());
        boolean isNonPersistentBTMasking = (operationStateMomento.getTransientParentSessionId() == null ? false : btContext.isInsideTransientBT());
        if(transactionContext != null || isNonPersistentBTMasking) {
        	long maskingBtId = 0;
        	String maskingBTEntryPointType = "";
        	boolean isContinuingTransaction = false;
        	String nonPersistentBTName = isNonPersistentBTMasking ? btContext.getTransientBTName() : "";
        	if(transactionContext != null) {
        		AgentBusinessTransaction abt = transactionContext.getTransaction();
        		if(abt != null && abt.getId() != 0L) {
        	        maskingBtId = abt.getId();
        	        maskingBTEntryPointType = abt.getEntryPointType() != null ? abt.getEntryPointType() : "";
        	        List<ComponentLink>        callerComponents = transactionContext.getCallerComponentList();
        	        // A continuing transaction counts only when a caller component list is also
        	        // present. Example: BT id 42, entry type "POJO", continuing with callers gives
        	        // key (42, "POJO", true, false, "").
        	        isContinuingTransaction = transactionContext.isContinuingTransaction() && callerComponents != null;
                	liveModeMaskingBTInfoKey = new LiveModeMaskingBTInfoKey(maskingBtId, maskingBTEntryPointType, isContinuingTransaction, isNonPersistentBTMasking, nonPersistentBTName);
        		}
        	} else if(isNonPersistentBTMasking) {
                // Non-persistent masking keeps the defaults id 0, entry type "" and not
                // continuing. Example: inside transient BT "X" gives key (0, "", false, true,
                // "X").
                liveModeMaskingBTInfoKey = new LiveModeMaskingBTInfoKey(maskingBtId, maskingBTEntryPointType, isContinuingTransaction, isNonPersistentBTMasking, nonPersistentBTName);
        	}
        }
        
        BoundedConcurrentHashMap<LiveModeBTSummaryKey, LiveModeBTSummaryHolder> liveModeBTSummaryInfos = operationStateMomento.getLiveModeBtSummaryInfoMap();

        LiveModeBTSummaryKey key = new LiveModeBTSummaryKey(btName, entryPointType);
        LiveModeBTSummaryHolder liveModeBTSummaryHolder = liveModeBTSummaryInfos.get(key);
        if (null == liveModeBTSummaryHolder) {
            liveModeBTSummaryHolder = new LiveModeBTSummaryHolder(btName, entryPointType, 0);
            // If two threads create a holder for the same key at once, the loser adopts the stored
            // holder so that counts are not split.
            LiveModeBTSummaryHolder old = liveModeBTSummaryInfos.putIfAbsent(key, liveModeBTSummaryHolder);
            if (null != old) {
                liveModeBTSummaryHolder = old;
            }
        }
        
        if(liveModeMaskingBTInfoKey != null) {
        	// Without a masking key only the plain load count rises.
        	liveModeBTSummaryHolder.incrementLoad(liveModeMaskingBTInfoKey);
        } else {
        	liveModeBTSummaryHolder.incrementLoad();
        }
        // Set after the count so that the next poll sends a fresh overview.
        operationStateMomento.setSummaryUpdated(true);
    }

    /**
     * Always returns an event, possibly with an empty summary result. It uses the same addressing
     * as the introspection events but the OPERATION_LIVEMODE_BT_OVERVIEW operation.
     */
    private static TransientEventData getLiveModeBTSummary(IConfigurationChannel configurationChannel, PojoTransientOperationStateMomento operationStateMomento) {
        LiveModeBTSummaryResult result = getLiveModeBTSummaryResult(operationStateMomento);
        TransientEventData transientEventData = createTransientEventResponseData(operationStateMomento.getActiveTransientOperationInfo().getSessionType(), operationStateMomento.getActiveTransientOperationInfo().getSessionId(), operationStateMomento.getActiveTransientOperationInfo()
                .getOpId());
        transientEventData.setOperation(TransientOperationConstants.OPERATIONS.OPERATION_LIVEMODE_BT_OVERVIEW.name());
        transientEventData.setNodeId(configurationChannel.getNodeID());
        transientEventData.setTransientBTSessionId(operationStateMomento.getTransientLiveModeSessionId());
        transientEventData.setTransientBTSessionOperationId(operationStateMomento.getActiveTransientOperationInfo().getOpId());
        transientEventData.setData(new ITransientOperationResult[]{result});
        return transientEventData;
    }

    private static LiveModeBTSummaryResult getLiveModeBTSummaryResult(PojoTransientOperationStateMomento operationStateMomento) {
        LiveModeBTSummaryResult result = new LiveModeBTSummaryResult();
        BoundedConcurrentHashMap<LiveModeBTSummaryKey, LiveModeBTSummaryHolder> liveModeBtSummaryInfoMap = operationStateMomento.getLiveModeBtSummaryInfoMap();
        // When the map is null or its approximate size is zero, the result is returned with no
        // info array set.
        if (null != liveModeBtSummaryInfoMap && liveModeBtSummaryInfoMap.fastApproximateSize() > 0) {
            // The map is concurrent, so entries are collected into a list first and the array is
            // sized from what the iteration actually yielded.
            List<LiveModeBtSummaryInfo> liveModeBtSummaryInfoList = new ArrayList<LiveModeBtSummaryInfo>();
            for (LiveModeBTSummaryHolder liveModeBTSummaryHolder : liveModeBtSummaryInfoMap.values()) {
                LiveModeBtSummaryInfo liveModeBtSummaryInfo = liveModeBTSummaryHolder.toDTO();
                liveModeBtSummaryInfoList.add(liveModeBtSummaryInfo);
            }
            LiveModeBtSummaryInfo[] liveModeBtSummaryInfos = liveModeBtSummaryInfoList.toArray(new LiveModeBtSummaryInfo[liveModeBtSummaryInfoList.size()]);
            result.setLiveModeBtSummaryInfos(liveModeBtSummaryInfos);
        }
        return result;
    }

    /**
     * Slot 0 holds the invoked object's fields, and slots 1..n hold the arguments, named "Param 0"
     * onward. Example: two arguments give length 3 with names "Invoked Object", "Param 0" and
     * "Param 1"; a null argument array gives length 1.
     */
    private static TreeNameValuePair[] retrieveStackDetails(Object invokedObject, Object[] paramValues) 
    {
    	int nvpLength = paramValues == null ? 0 : paramValues.length;

    	TreeNameValuePair[] objectArray = new TreeNameValuePair[nvpLength+1];
        // Every object is walked by getAllFields with the same argument, 3.
        objectArray[0] = PrintObjectUtility.convertMapOfMapsToNameValuePair(PrintObjectUtility.getAllFields(invokedObject, 3));
        objectArray[0].setName("Invoked Object");
        
        for(int i = 0; paramValues != null && i < paramValues.length; i++)
        {
        	Object paramValue = paramValues[i];
            objectArray[i+1] = PrintObjectUtility.convertMapOfMapsToNameValuePair(PrintObjectUtility.getAllFields(paramValue, 3));
            objectArray[i+1].setName("Param "+ i);
        }
        
        return objectArray;
    }

    /**
     * Builds one TransformationRule per method matcher. Each rule pairs a class filter chosen by
     * the match type with that matcher's method filter, and carries the operation id for the check
     * in handleTransientOperationCallback. Example: a MATCHES_CLASS rule with two method matchers
     * adds two rules sharing the same class-name filter.
     */
    private void applyLiveInterceptor(PojoIntrospectionOperationConfig param, Class<? extends AMethodInterceptor> interceptor, ITransientOperationInfo operationInfo) {

        CustomMatchPointDefinition transaction = param.getCustomMatchPointDefinition();

        // A null definition adds no rules, and this case is not logged.
        if (transaction != null) {
            POJOMatchRule matchRule = (POJOMatchRule) transaction.getMatchPointRule();

            if (matchRule != null && matchRule.isEnabled()) {

                POJOMatchType matchType = matchRule.getMatchClassType();
                if (logger.isDebugEnabled()) {
                    logger.debug("applying interceptor for match type [" + matchType + "]");
                }
                for (StringMatch methodMatcher : matchRule.getMethodMatch()) {
                    ClassMethodFilter filter = null;
                    // A match type outside these four cases leaves the filter null, and that
                    // method matcher is skipped.
                    switch (matchType) {
                        case MATCHES_CLASS:
                            filter =
                                    new MatchClassNameFilter(
                                            StringMatchConverter.convertToStringMatchBoot(matchRule.getClassMatch()));
                            break;
                        case IMPLEMENTS_INTERFACE:
                            filter =
                                    new MatchInterfaceFilter(
                                            StringMatchConverter.convertToStringMatchBoot(matchRule.getClassMatch()));
                            break;
                        case INHERITS_FROM_CLASS:
                            filter =
                                    new MatchSuperClassNameFilter(StringMatchConverter.convertToStringMatchBoot(matchRule.getClassMatch()));
                            break;
                        case HAS_CLASS_ANNOTATION:
                            filter =
                                    new MatchClassAnnotationFilter(
                                            StringMatchConverter.convertToStringMatchBoot(matchRule.getClassMatch()));
                            break;
                    }

                    if (filter != null) {
                        filter.setMethodFilter(POJORuleApplier.createMethodFilter(StringMatchConverter.convertToStringMatchBoot(methodMatcher)));

                        TransformationRule rule = new TransformationRule(filter, interceptor);
                        rule.setTransformationRuleContext(new POJOIntrospectionRuleContext(operationInfo.getOpId()));
                        // Added to the set opened by startModifyingCurrentSet; the rules take
                        // effect only at finishApplyingNewSet.
                        ruleApplier.applyInterceptor(rule);
                    }
                }
            } else {
                logger.info("Match-Rule disabled or not defined:" + matchRule);
            }
        }
    }

    /**
     * Installs the new state as the base class's active state, replacing any earlier one.
     */
    private PojoTransientOperationStateMomento createPojoTransientOperationStateMomento(TransactionMonitoringService tms, TransientOperationConstants.SESSION_TYPE sessionType, CustomMatchPointDefinition currentActiveConfig, String transientLiveModeSessionId, String transientParentSessionId,
                                                                                        ITransientOperationInfo activeTransientOperationInfo,
                                                                                        ITransientSessionOperationCallback callback) {
        PojoTransientOperationStateMomento momento = new PojoTransientOperationStateMomento(tms, sessionType, currentActiveConfig, transientLiveModeSessionId, transientParentSessionId, activeTransientOperationInfo, callback);
        setActiveAsyncOperationState(momento);

        return momento;
    }

    private TransactionMonitoringService getTransactionMonitoringService() {
        return tms.get();
    }


    /**
     * Per-operation state shared between the callback threads and the polling thread. It holds the
     * bounded summary map, the reporter, the matching definition, the summary-changed flag, the
     * parent session id and the introspection counter.
     */
    static class PojoTransientOperationStateMomento extends ATransientAsyncOperationExecutor.TransientAsyncOperationStateMomento {

        /**
         * Keyed by BT name and entry point type. The bound comes from
         * getMaxIntrospectionProfileDataLimit, read once here, so a changed limit applies only to
         * the next operation.
         */
        private final BoundedConcurrentHashMap<LiveModeBTSummaryKey, LiveModeBTSummaryHolder> liveModeBtSummaryInfoMap;
        private IntrospectionReporter introspectionReporter;
        private final CustomMatchPointDefinition currentActiveConfig;
        /**
         * Volatile because callback threads set it and the polling thread reads and clears it.
         */
        private volatile boolean summaryUpdated = false;
        /**
         * A non-null value switches recordLiveModeBTSummaryInfo to non-persistent masking.
         */
        private final String transientParentSessionId;
        /**
         * Atomic because concurrent callbacks increment it; it is compared against
         * getMaxIntrospectionDataLimit.
         */
        private final AtomicInteger introspectionDataCounter;

        public PojoTransientOperationStateMomento(TransactionMonitoringService tms, TransientOperationConstants.SESSION_TYPE sessionType, CustomMatchPointDefinition currentActiveConfig, String transientLiveModeSessionId, String transientParentSessionId, ITransientOperationInfo activeTransientOperationInfo, ITransientSessionOperationCallback callback) {
            super(activeTransientOperationInfo, callback, transientLiveModeSessionId);
            this.liveModeBtSummaryInfoMap = createLiveModeBtSummaryMap(tms);
            this.introspectionReporter = new IntrospectionReporter(sessionType);
            this.currentActiveConfig = currentActiveConfig;
            this.transientParentSessionId = transientParentSessionId;
            // The reporter is started with the operation's session id during construction, before
            // the rules are applied.
            introspectionReporter.start(activeTransientOperationInfo.getSessionId());
            introspectionDataCounter = new AtomicInteger(0);
        }

        private BoundedConcurrentHashMap<LiveModeBTSummaryKey, LiveModeBTSummaryHolder> createLiveModeBtSummaryMap(TransactionMonitoringService tms) {
            return new BoundedConcurrentHashMap<LiveModeBTSummaryKey, LiveModeBTSummaryHolder>(
                    tms.getMaxIntrospectionProfileDataLimit(), BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, TransactionMonitoringService.class.getSimpleName(), "max-introspection-profile-data-limit");
        }

        public BoundedConcurrentHashMap<LiveModeBTSummaryKey, LiveModeBTSummaryHolder> getLiveModeBtSummaryInfoMap() {
            return liveModeBtSummaryInfoMap;
        }

        public CustomMatchPointDefinition getCurrentActiveConfig() {
            return currentActiveConfig;
        }

        public IntrospectionReporter getIntrospectionReporter() {
            return introspectionReporter;
        }

        public void setSummaryUpdated(boolean summaryUpdated) {
            this.summaryUpdated = summaryUpdated;
        }

        public boolean isSummaryUpdated() {
            return summaryUpdated;
        }

        public String getTransientParentSessionId() {
            return transientParentSessionId;
        }

        public int getIntrospectionCount() {
            return introspectionDataCounter.get();
        }

        public void incrementIntrospectionCount() {
            introspectionDataCounter.getAndIncrement();
        }

    }

}
