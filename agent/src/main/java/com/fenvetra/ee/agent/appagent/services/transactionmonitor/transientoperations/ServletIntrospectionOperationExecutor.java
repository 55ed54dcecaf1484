/*
 * Runs a live-mode servlet URL introspection session for the controller. A "start" parameter
 * installs a per-session state momento through the base class, and a "stop" parameter removes it.
 * While a momento is active, servlet entry-point callbacks match each request against the
 * session's single custom match point. Every match adds to a per-BT load summary, and until a
 * limit is reached it also queues a snapshot of the URL, parameters, cookies and headers.
 * getEventsToSend drains the snapshot queue and appends a summary event only when the summary
 * changed since the last drain. Every step checks for the active momento first, so nothing is
 * recorded once the session is stopped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.HTTPDataGathererUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.commonservices.transientoperations.ATransientAsyncOperationExecutor;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationCallback;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.LiveModeBTSummaryResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.LiveModeBtSummaryInfo;
import com.fenvetra.ee.controller.api.dto.transientoperations.NameAndValuePair;
import com.fenvetra.ee.controller.api.dto.transientoperations.ServletIntrospectionOperationConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTURLDataItem;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientOperationURLIntrospectionDataItem;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Only the SERVLET entry point is handled. State is held in the base class's active async
 * operation state, so callback threads and the sending thread all read the same momento.
 */
public class ServletIntrospectionOperationExecutor extends ATransientAsyncOperationExecutor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.bt.ServletIntrospectionOperationExecutor");

    /**
     * Resolved lazily on every use through getTransactionMonitoringService, so construction does
     * not need the monitoring service to exist yet.
     */
    private final Lazy<TransactionMonitoringService> tms;

    private final IAgentProperties agentProperties;
    
    /**
     * Supplies the node ID that is stamped on both snapshot events and summary events.
     */
    private final IConfigurationChannel configurationChannel;

    public ServletIntrospectionOperationExecutor(Lazy<TransactionMonitoringService> tms, IAgentProperties agentProperties, IConfigurationChannel configurationChannel, ITransientSessionOperationsHandler sessionOperationsHandler)
    {
        // Registers this executor with the base class under the URL introspection operation
        // constant, with the handler used for session-type lookups.
        super(TransientOperationConstants.OPERATIONS.OPERATION_URL_INTROSPECTION, sessionOperationsHandler, logger);
        this.tms = tms;
        this.configurationChannel = configurationChannel;
        this.agentProperties = agentProperties;
    }

    /**
     * Starts or stops servlet URL introspection, depending on the operation type of the first parameter.
     *
     * @param operationInfo The transient operation information {@link ITransientOperationInfo}.
     * @param callback The transient session operation callback handle to controller {@link ITransientSessionOperationCallback}.
     */
    @Override
    public void executeOperationAsynchronously(ITransientOperationInfo operationInfo, ITransientSessionOperationCallback callback)
    {
        // Only the first parameter is read, and it must be a ServletIntrospectionOperationConfig
        // or the cast fails. A null or empty list does nothing.
        ITransientOperationParameters[] nvpList = operationInfo.getNvpList();

        if (null != nvpList && nvpList.length > 0)
        {
            ServletIntrospectionOperationConfig param = (ServletIntrospectionOperationConfig) nvpList[0];
            // Any operation type other than "start" or "stop" is ignored without a response.
            if (param.getOperationType().equals("start"))
            {
                // Builds a new momento from the config's custom match point, session ID and parent
                // session ID, and makes it the active state that all callbacks consult.
                createServletTransientOperationStateMomento(getTransactionMonitoringService(),
                                                            getTransientSessionOperationsHandler().getTransientOperationsSessionType(),
                                                            param.getCustomMatchPointDefinition(),
                                                            param.getTransientSessionId(),
                                                            param.getParentTransientSessionId(),
                                                            operationInfo,
                                                            callback);

                if(isDebugEnabled)
                    logger.debug("Starting ServletIntrospectionOperationExecutor");

            }
            else if (param.getOperationType().equals("stop"))
            {
                // Stopping goes through the same synchronized path used by the session handler.
                stopActiveOperation();
            }
        }
    }

    @Override
    public synchronized void stopActiveOperation()
    {
        // Synchronized so a stop cannot interleave with another stop. With no active momento the
        // call returns at once, so a repeated stop is a no-op.
        TransientAsyncOperationStateMomento operationStateMomento = getActiveAsyncOperationState();
        if (operationStateMomento == null)
        {
            return;
        }
        resetActiveAsyncOperationState();
        if(isDebugEnabled)
            logger.debug("Stop ServletIntrospectionOperationExecutor");
    }

    @Override
    public List<TransientEventData> getEventsToSend()
    {
        // Runs on the sending side. With no active session it returns the shared empty list
        // instead of allocating one.
        ServletTransientOperationStateMomento operationStateMomento =
                (ServletTransientOperationStateMomento) getActiveAsyncOperationState();
        if (operationStateMomento == null)
        {
            return EMPTY_EVENTS_TO_SEND;
        }


        List<TransientEventData> eventsToSend = new ArrayList<TransientEventData>();
        ConcurrentLinkedQueue<TransientEventData> introspectionDataQueue = operationStateMomento.getIntrospectionDataQueue();
        TransientEventData introspectionData = null;
        // Drains every snapshot queued by request threads since the last call. Each snapshot is
        // sent once because poll removes it.
        while (!introspectionDataQueue.isEmpty())
        {
            introspectionData = introspectionDataQueue.poll();
            eventsToSend.add(introspectionData);
        }

        if (operationStateMomento.isSummaryUpdated())
        {
        	//Reset before building the summary, so that updates arriving meanwhile trigger another summary
            operationStateMomento.setSummaryUpdated(false);

            // The summary covers every BT recorded since the momento was created, because nothing
            // here clears the map. For example, three queued snapshots plus a changed summary give
            // four events: the snapshots first, then the summary.
            TransientEventData btLiveModeSummary = getLiveModeBTSummary(configurationChannel, operationStateMomento);
            if (null != btLiveModeSummary)
            {
                eventsToSend.add(btLiveModeSummary);
            }
        }
        
        return eventsToSend;
    }

    @Override
    public void handleDeferredTransientOperationCallback(Object... eventObject)
    {
        // Layout here is [0] entry point type, [1] payload, [2] a BT name already identified by
        // the caller. Unlike the immediate callback, no matching is done here, and the recorded
        // result is discarded.
        String entryPointType = (String) eventObject[0];
        IMatchPointPayload matchPointPayload = (IMatchPointPayload) eventObject[1];
        String transientBTName = (String) eventObject[2];
        boolean isServletRequest = (matchPointPayload instanceof ServletRequest) ? true : false;
        // Non-servlet payloads and other entry point types fall through without any effect.
        if (isServletRequest && (entryPointType.equals("SERVLET")))
        {
            ServletTransientOperationStateMomento operationStateMomento = (ServletTransientOperationStateMomento) getActiveAsyncOperationState();
            if (operationStateMomento == null)
            {
                return;
            }
            ITransactionMonitor txMonitor = getTransactionMonitoringService().getTransactionMonitorInstance();
            IBTContext btContext = txMonitor.getBTContext();
            // Once a request has been counted, the shared handler sets this flag, so a second
            // callback on the same BT context returns early and the request is not recorded twice.
            if (btContext.isInsideLiveModeBT())
            {
                return;
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("Live Mode TransientBTName = " + transientBTName);
            }
            // A null name means the request matched nothing, so nothing is recorded.
            if (null != transientBTName)
            {
                handleTransientOperationCallbackInternal(getTransactionMonitoringService(), agentProperties, configurationChannel, operationStateMomento, transientBTName, entryPointType, matchPointPayload);
            }
        }
    }

    @Override
    public boolean handleTransientOperationCallback(Object... eventObject)
    {
        // Layout here is [2] entry point type, [3] payload, [4] acceptor, [5] transformation ID;
        // indexes 0 and 1 are not read. The return value reports whether the request was counted
        // as a live-mode BT.
        String entryPointType = (String) eventObject[2];
        IMatchPointPayload matchPointPayload = (IMatchPointPayload) eventObject[3];
        ITransactionAcceptor transactionAcceptor = (ITransactionAcceptor) eventObject[4];
        int transformationId = (Integer) eventObject[5];
        boolean isServletRequest = (matchPointPayload instanceof ServletRequest) ? true : false;
        if (isServletRequest && (entryPointType.equals("SERVLET")))
        {
            // The request is flagged as a live-mode request before the active-session check, so it
            // keeps the flag even when the method then returns false.
            if (isServletRequest)
            {
            	((ServletRequest)matchPointPayload).setLiveModeBTRequest(true);
            }
            ServletTransientOperationStateMomento operationStateMomento = (ServletTransientOperationStateMomento) getActiveAsyncOperationState();
            if (operationStateMomento == null)
            {
                return false;
            }
            ITransactionMonitor txMonitor = getTransactionMonitoringService().getTransactionMonitorInstance();
            IBTContext btContext = txMonitor.getBTContext();
            if (btContext.isInsideLiveModeBT())
            {
                return false;
            }
            // The definition is fixed when the session starts; without one there is nothing to
            // match against.
            CustomMatchPointDefinition customMatchPointDefinition = operationStateMomento.getCurrentActiveConfig();

            if (customMatchPointDefinition == null)
            {
                return false;
            }

            // Builds a one-off match config holding only the session's custom definition, with a
            // discovery config made from false, null and an empty exclude-rule array.
            MatchPointDiscoveryConfig matchPointDiscoveryConfig =
                    new AgentMatchPointDiscoveryConfig(false, null, new ExcludeRule[] {}, logger);
            TransactionMatchPointConfig transactionMatchPointConfig = new TransactionMatchPointConfig();
            transactionMatchPointConfig.setDiscoveryConfig(matchPointDiscoveryConfig);
            transactionMatchPointConfig.addCustomMatchPointDefinition(customMatchPointDefinition);

            // The acceptor is handed the payload, transformation ID and the wrapped config, and
            // returns the live-mode BT name or null.
            String transientBTName = transactionAcceptor.acceptAndIdentifyTransientBT(matchPointPayload,
                                                                                      transformationId,
                                                                                      new TransientConfigHolder(transactionMatchPointConfig),
                                                                                      true);
            if (logger.isDebugEnabled())
            {
                logger.debug("Live Mode TransientBTName = " + transientBTName);
            }
            if (null != transientBTName)
            {
                // Returns true whenever the shared handler records the match, including when only
                // the summary is updated.
                return handleTransientOperationCallbackInternal(getTransactionMonitoringService(), agentProperties, configurationChannel, operationStateMomento, transientBTName, entryPointType, matchPointPayload);
            }
        }
        return false;
    }

    /**
     * Shared by both callbacks once a BT name is known. The order is: mark the BT context as
     * live-mode, update the summary, then queue a snapshot only while under the limit. For
     * example, with a limit of 5, the sixth match still counts in the summary but adds no
     * snapshot.
     */
    private static boolean handleTransientOperationCallbackInternal(TransactionMonitoringService tms, IAgentProperties agentProperties, IConfigurationChannel configurationChannel, ServletTransientOperationStateMomento operationStateMomento, String transientBTName, String entryPointType, IMatchPointPayload matchPointPayload)
    {
        ITransientOperationInfo operationInfo = operationStateMomento.getActiveTransientOperationInfo();
        if (operationInfo == null)
        {
            // No active operation, return immediately
            return false;
        }
        // These BT context flags are what make the isInsideLiveModeBT guards in both callbacks
        // return early on later calls for the same context.
        ITransactionMonitor tm = tms.getTransactionMonitorInstance();
        IBTContext btContext = tm.getBTContext();
        // Handle a live mode BT match
        btContext.setInsideLiveModeBT(true);
        btContext.setLiveModeBTName(transientBTName);
        // The cast holds because both callers pass the payload here only after their instanceof
        // ServletRequest check.
        ServletRequest servletRequest = (ServletRequest) matchPointPayload;
        //Gather info for this BT to be sent out in the summary later
        recordLiveModeBTSummaryInfo(tms, operationStateMomento, transientBTName, entryPointType);

        // The counter is compared before it is incremented, so after the limit it stays at the
        // limit and further matches only reach the summary.
        if (operationStateMomento.getIntrospectionCount() >= tms.getMaxIntrospectionDataLimit())
        {
            // The introspection data limit is reached, only the summary is updated.
            return true;
        }
        operationStateMomento.incrementIntrospectionCount();
        // One timestamp taken at capture time is stored in the URL item.
        long timeStamp = ClockUtils.getCurrentTime();
        // Now gather all relevant data and store it in the State Momento.
        TransientBTURLDataItem urlDataItem = new TransientBTURLDataItem();
        urlDataItem.setNodeId(configurationChannel.getNodeID());
        urlDataItem.setUrl(servletRequest.getUrl());
        urlDataItem.setTimestamp(timeStamp);

        // parameters
        Map<String, String> httpParams = new HashMap<String, String>();
        // Parameters, cookies and headers are each gathered into a fresh map and converted to
        // arrays. An empty map becomes an empty array, never null.
        HTTPDataGathererUtil.gatherAllHTTPParameters(httpParams, null, servletRequest, agentProperties, logger);
        NameAndValuePair[] httpParamsNameValuePair = converMapToNameValuePair(httpParams);

        // Cookies
        Map<String, String> cookies = new HashMap<String, String>();
        HTTPDataGathererUtil.gatherAllCookies(cookies, servletRequest, logger);
        NameAndValuePair[] cookiesNameValuePair = converMapToNameValuePair(cookies);

        // Http Header items
        Map<String, String> httpHeaders = new HashMap<String, String>();
        // An empty prefix is passed as the header prefix.
        HTTPDataGathererUtil.gatherAllHeadersWithPrefix(httpHeaders, servletRequest, "", logger);
        NameAndValuePair[] httpHeadersNameValuePair = converMapToNameValuePair(httpHeaders);

        // Each snapshot is a one-element array with a random UUID, so the receiver can tell
        // snapshots apart even for identical URLs.
        TransientOperationURLIntrospectionDataItem result[] = new TransientOperationURLIntrospectionDataItem[1];
        result[0] = new TransientOperationURLIntrospectionDataItem();
        result[0].setUniqueIdentifier(UUID.randomUUID().toString());
        result[0].setUrlDataItem(urlDataItem);
        result[0].setHeadersNameValuePairs(httpHeadersNameValuePair);
        result[0].setCookiesNameValuePairs(cookiesNameValuePair);
        result[0].setParametersNameValuePairs(httpParamsNameValuePair);

        // The event is addressed with the active operation's session type, session ID and
        // operation ID, and carries the live-mode session ID separately.
        TransientEventData transientEventData = createTransientEventResponseData(operationStateMomento.getActiveTransientOperationInfo().getSessionType(),
                operationStateMomento.getActiveTransientOperationInfo().getSessionId(),
                operationStateMomento.getActiveTransientOperationInfo().getOpId());
        transientEventData.setOperation(TransientOperationConstants.OPERATIONS.OPERATION_URL_INTROSPECTION.name());
        transientEventData.setNodeId(configurationChannel.getNodeID());
        transientEventData.setTransientBTSessionId(operationStateMomento.getTransientLiveModeSessionId());
        transientEventData.setTransientBTSessionOperationId(operationStateMomento.getActiveTransientOperationInfo().getOpId());
        transientEventData.setData(result);
        // The queue was created with a bound of 2000 and the SILENT_FAIL_BOUND_EXCEEDED policy.
        // The method returns true whatever offer does.
        operationStateMomento.getIntrospectionDataQueue().offer(transientEventData);

        return true;
    }

    /**
     * Returns a zero-length array for a null or empty map, so callers never receive null. Pair
     * order follows the map's iteration order, which for a HashMap is unspecified. For example, a
     * map with a=1 and b=2 gives two pairs in either order.
     */
    private static NameAndValuePair[] converMapToNameValuePair(Map<String, String> map)
    {
        NameAndValuePair[] nameValuePairs;
        if (map == null || map.size() == 0)
        {
            nameValuePairs = new NameAndValuePair[0];
        }
        else
        {
            // The array is sized from map.size() before iterating, which relies on the map not
            // changing meanwhile; here each map is local to the caller.
            nameValuePairs = new NameAndValuePair[map.size()];
            int i=0;
            for (Map.Entry<String, String> entry : map.entrySet())
            {
                nameValuePairs[i++] = new NameAndValuePair(entry.getKey(), entry.getValue());
            }
        }
        return nameValuePairs;
    }

    /**
     * Counts one hit for the BT name and entry point type, noting the BT the request already
     * belongs to (the masking BT) if there is one. Without a parent session ID, the current
     * persistent transaction is used. With a parent session ID, the request is masked only when
     * the context is inside a transient BT, whose name is used.
     */
    private static void recordLiveModeBTSummaryInfo(TransactionMonitoringService tms, ServletTransientOperationStateMomento operationStateMomento, String btName, String entryPointType)
    {
    	LiveModeMaskingBTInfoKey liveModeMaskingBTInfoKey = null;
        ITransactionMonitor tm = tms.getTransactionMonitorInstance();
        IBTContext btContext = tm.getBTContext();
        // The parent session ID picks the mode: when it is set, the current transaction is not
        // consulted at all.
        ICurrentTransactionContext transactionContext = (operationStateMomento.getTransientParentSessionId() != null) ? null : btContext.getCurrentTransaction();
        boolean isNonPersistentBTMasking = ((operationStateMomento.getTransientParentSessionId() == null) ? false : btContext.isInsideTransientBT());
        if ((transactionContext != null) || (true == isNonPersistentBTMasking))
        {
        	long maskingBtId = 0L;
        	String maskingBTEntryPointType = "";
        	boolean isContinuingTransaction = false;
        	String nonPersistentBTName = isNonPersistentBTMasking ? btContext.getTransientBTName() : "";
        	// Example: no parent session and a current transaction with ID 42 and entry type
        	// "SERVLET" that is continuing and has a caller list gives the key (42, "SERVLET",
        	// true, false, "").
        	if(transactionContext != null)
        	{
        		AgentBusinessTransaction abt = transactionContext.getTransaction();
        		// A transaction with ID 0 does not count as a masking BT, so the load is then
        		// recorded without a key.
        		if (abt != null && abt.getId() != 0L)
        		{
        			maskingBtId = abt.getId();
        			maskingBTEntryPointType = abt.getEntryPointType() != null ? abt.getEntryPointType() : "";
        			List<ComponentLink> callerComponents = transactionContext.getCallerComponentList();
        			// A transaction counts as continuing only when it also has a non-null caller
        			// component list.
        			isContinuingTransaction = (transactionContext.isContinuingTransaction() && (callerComponents != null));
        			liveModeMaskingBTInfoKey = new LiveModeMaskingBTInfoKey(maskingBtId, maskingBTEntryPointType, isContinuingTransaction, isNonPersistentBTMasking, nonPersistentBTName);
        		}
        	}
        	else if(isNonPersistentBTMasking)
        	{
        		// Example: a parent session inside transient BT "X" gives the key (0, "", false,
        		// true, "X").
        		liveModeMaskingBTInfoKey = new LiveModeMaskingBTInfoKey(maskingBtId, maskingBTEntryPointType, isContinuingTransaction, isNonPersistentBTMasking, nonPersistentBTName);
        	}
        }
        BoundedConcurrentHashMap<LiveModeBTSummaryKey, LiveModeBTSummaryHolder> liveModeBTSummaryInfos = operationStateMomento.getLiveModeBtSummaryInfoMap();
        LiveModeBTSummaryKey key = new LiveModeBTSummaryKey(btName, entryPointType);
        // get runs first so the common case allocates nothing. putIfAbsent then settles a race
        // between two threads creating the same holder.
        LiveModeBTSummaryHolder liveModeBTSummaryHolder = liveModeBTSummaryInfos.get(key);
        if (null == liveModeBTSummaryHolder)
        {
        	liveModeBTSummaryHolder = new LiveModeBTSummaryHolder(btName, entryPointType, 0);
            LiveModeBTSummaryHolder old = liveModeBTSummaryInfos.putIfAbsent(key, liveModeBTSummaryHolder);
            if (null != old)
            {
            	//Another thread added a holder meanwhile. Ignore the new object we made, stick with the existing one
            	liveModeBTSummaryHolder = old;
            }
            //if it was null, the LiveModeBTSummaryHolder was added
        }
        // With no masking key, the load is counted as unmasked.
        if(liveModeMaskingBTInfoKey != null)
        {
        	liveModeBTSummaryHolder.incrementLoad(liveModeMaskingBTInfoKey);
        }
        else
        {
        	liveModeBTSummaryHolder.incrementLoad();
        }
        // Set after the increment; getEventsToSend clears the flag before reading the map, so no
        // increment goes unreported.
        operationStateMomento.setSummaryUpdated(true);
    }

    /**
     * Wraps the summary in an event under the live-mode BT overview operation, with the same
     * session fields as the snapshot events. It never returns null here.
     */
    private static TransientEventData getLiveModeBTSummary(IConfigurationChannel configurationChannel, ServletTransientOperationStateMomento operationStateMomento)
    {
        LiveModeBTSummaryResult result = getLiveModeBTSummaryResult(operationStateMomento);
        TransientEventData transientEventData = createTransientEventResponseData(operationStateMomento.getActiveTransientOperationInfo().getSessionType(),
                operationStateMomento.getActiveTransientOperationInfo().getSessionId(),
                operationStateMomento.getActiveTransientOperationInfo().getOpId());
        transientEventData.setOperation(TransientOperationConstants.OPERATIONS.OPERATION_LIVEMODE_BT_OVERVIEW.name());
        transientEventData.setNodeId(configurationChannel.getNodeID());
        transientEventData.setTransientBTSessionId(operationStateMomento.getTransientLiveModeSessionId());
        transientEventData.setTransientBTSessionOperationId(operationStateMomento.getActiveTransientOperationInfo().getOpId());
        transientEventData.setData(new ITransientOperationResult[] {result});
        return transientEventData;
    }

    /**
     * When the map is null or reports a size of zero, the result is returned with no infos set.
     */
    private static LiveModeBTSummaryResult getLiveModeBTSummaryResult(ServletTransientOperationStateMomento operationStateMomento)
    {
        LiveModeBTSummaryResult result = new LiveModeBTSummaryResult();
        BoundedConcurrentHashMap<LiveModeBTSummaryKey, LiveModeBTSummaryHolder> liveModeBtSummaryInfoMap = operationStateMomento.getLiveModeBtSummaryInfoMap();
        if ((null != liveModeBtSummaryInfoMap) && (liveModeBtSummaryInfoMap.fastApproximateSize() > 0))
        {
            // Other threads may still be adding entries to the map, so the array is sized from
            // what the iteration actually yielded.
            List<LiveModeBtSummaryInfo> liveModeBtSummaryInfoList = new ArrayList<LiveModeBtSummaryInfo>();
            for (LiveModeBTSummaryHolder liveModeBTSummaryHolder : liveModeBtSummaryInfoMap.values())
            {
                // Each holder is converted to its DTO form at this moment, so the summary shows
                // the counts as they stood while the map was being iterated.
                LiveModeBtSummaryInfo liveModeBtSummaryInfo = liveModeBTSummaryHolder.toDTO();
                liveModeBtSummaryInfoList.add(liveModeBtSummaryInfo);
            }
            LiveModeBtSummaryInfo[] liveModeBtSummaryInfos = liveModeBtSummaryInfoList.toArray(new LiveModeBtSummaryInfo[liveModeBtSummaryInfoList.size()]);
            result.setLiveModeBtSummaryInfos(liveModeBtSummaryInfos);
        }
        return result;
    }

    /**
     * Tells the callback source to call in only for SERVLET entry points, and only while an
     * operation is active.
     */
    @Override
    public boolean isWaitingForCallback(String entryPointType)
    {
        return isOperationActive()
            && entryPointType.equals("SERVLET");
    }

    /**
     * The new momento becomes the active state at once, so request threads may use it before this
     * method returns.
     */
    private ServletTransientOperationStateMomento createServletTransientOperationStateMomento(TransactionMonitoringService tms, TransientOperationConstants.SESSION_TYPE sessionType, CustomMatchPointDefinition currentActiveConfig, String transientLiveModeSessionId, String transientParentSessionId, ITransientOperationInfo activeTransientOperationInfo, ITransientSessionOperationCallback callback)
    {
        ServletTransientOperationStateMomento momento = new ServletTransientOperationStateMomento(tms, sessionType, currentActiveConfig, transientLiveModeSessionId, transientParentSessionId, activeTransientOperationInfo, callback);
        setActiveAsyncOperationState(momento);
        return momento;
    }

    /**
     * @return The Transaction Monitoring Service instance.
     */
    private TransactionMonitoringService getTransactionMonitoringService()
    {
        return tms.get();
    }

    /**
     * Holds one session's state, shared between request threads that record data and the thread
     * that drains events.
     */
    static class ServletTransientOperationStateMomento extends TransientAsyncOperationStateMomento
    {

    	/**
    	 * Keyed by BT name and entry point type, and bounded by the service's max introspection
    	 * profile data limit with a silent-fail policy.
    	 */
    	private final BoundedConcurrentHashMap<LiveModeBTSummaryKey, LiveModeBTSummaryHolder> liveModeBtSummaryInfoMap;
    	/**
    	 * Life-cycle is tied to a single transient operation (operationInfo) execution.
    	 */
    	protected ConcurrentLinkedQueue<TransientEventData> introspectionDataQueue;

        /**
         * Life-cycle is tied to a single transient session (transientSessionId) execution.
         */
        private final CustomMatchPointDefinition currentActiveConfig;
        /**
         * When this is non-null, masking detection uses the transient BT context instead of the
         * current transaction.
         */
        private final String transientParentSessionId;
        /**
         * Volatile because request threads set it and the sending thread reads and clears it.
         */
        private volatile boolean summaryUpdated = false;
        /**
         * Counts the snapshots accepted so far, compared against the service's max introspection
         * data limit.
         */
        private final AtomicInteger introspectionDataCounter;

        public ServletTransientOperationStateMomento(TransactionMonitoringService tms, TransientOperationConstants.SESSION_TYPE sessionType, CustomMatchPointDefinition currentActiveConfig, String transientLiveModeSessionId, String transientParentSessionId, ITransientOperationInfo activeTransientOperationInfo, ITransientSessionOperationCallback callback)
        {
            super(activeTransientOperationInfo, callback, transientLiveModeSessionId);
            this.liveModeBtSummaryInfoMap = createLiveModeBtSummaryMap(tms);
            this.introspectionDataQueue = createIntrospectionDataQueue();
            this.currentActiveConfig = currentActiveConfig;
            this.transientParentSessionId = transientParentSessionId;
            this.introspectionDataCounter = new AtomicInteger(0);
        }

        private BoundedConcurrentHashMap<LiveModeBTSummaryKey, LiveModeBTSummaryHolder> createLiveModeBtSummaryMap(TransactionMonitoringService tms)
        {
            // The two strings passed with the bound label the service and the limit setting.
            return new BoundedConcurrentHashMap<LiveModeBTSummaryKey, LiveModeBTSummaryHolder>(tms.getMaxIntrospectionProfileDataLimit(), BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED,"TransactionMonitoringService","max-introspection-profile-data-limit");
        }

        private static BoundedConcurrentLinkedQueue<TransientEventData> createIntrospectionDataQueue()
        {
            // Unlike the summary map, the queue bound is fixed at 2000.
            return new BoundedConcurrentLinkedQueue<TransientEventData>(2000, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED,"TransactionMonitoringService","max-transient-bts");
        }

        public BoundedConcurrentHashMap<LiveModeBTSummaryKey, LiveModeBTSummaryHolder> getLiveModeBtSummaryInfoMap()
        {
        	return liveModeBtSummaryInfoMap;
        }
        
        public CustomMatchPointDefinition getCurrentActiveConfig()
        {
            return currentActiveConfig;
        }

        public ConcurrentLinkedQueue<TransientEventData> getIntrospectionDataQueue()
        {
        	return introspectionDataQueue;
        }

        public void setSummaryUpdated(boolean summaryUpdated)
        {
        	this.summaryUpdated = summaryUpdated;
        }
        
        public boolean isSummaryUpdated()
        {
        	return this.summaryUpdated;
        }
        
        public String getTransientParentSessionId()
        {
            return transientParentSessionId;
        }

        public int getIntrospectionCount()
        {
            return introspectionDataCounter.get();
        }

        public void incrementIntrospectionCount()
        {
            // Atomic so that concurrent request threads do not lose increments; the limit check
            // itself stays separate from the increment.
            introspectionDataCounter.getAndIncrement();
        }
    }
}
