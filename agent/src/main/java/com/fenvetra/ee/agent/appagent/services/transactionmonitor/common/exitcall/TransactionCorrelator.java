/*
 * Builds the correlation header strings that go out with exit calls, and parses incoming ones to
 * continue a business transaction on the receiving tier. Outbound, the getCorrelationHeader
 * overloads lead into _getCorrelationHeader. It either extends a root string cached in the
 * context's HeaderChain or builds a fresh header from config values, transaction identity and the
 * caller chain, then appends the exit id and the from, type, subtype and to chains. Other builders
 * make in-process headers keyed by a thread add id and headers rebuilt from a
 * TransactionIdentificationContext. Public wrappers catch CorrelationHeaderOverSizedException, log
 * it with a capped number of warnings, and return the disabling header instead. Inbound,
 * processContinuingTransaction turns the chains back into ComponentLinks, rejects disabled,
 * malformed, foreign-application or over-long chains, and registers a continuing context with the
 * TransactionMonitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ETELatencyTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messagetypes.AsyncMessagingType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTStringConverter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponentScope;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitFederatedAppComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderChain;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThreadChainParserUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLinkHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADImmutableObjectList;
import com.fenvetra.ee.util.string.ArrayEncoder;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Deprecated
public class TransactionCorrelator
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionCorrelator");

    /**
     * Fixed character count added to the summed metric segment lengths of a caller chain in
     * isCallerChainTooLong, before the total is compared with the monitor's maximum metric name
     * length.
     */
    public static final int METRIC_NAME_STATIC_LENGTH = 51;

    /**
     * Three-state cache of the self-service config flag; UNDETERMINED means no lookup has
     * succeeded yet.
     */
    private enum SelfServiceStatus
    {
        UNDETERMINED,
        ENABLED,
        DISABLED
    }

    /**
     * Resolved lazily by addNodeIdToCorrHeader; once it holds ENABLED or DISABLED, the config is
     * not consulted again.
     */
    private static SelfServiceStatus selfServiceStatus = SelfServiceStatus.UNDETERMINED;
    
    /**
     * Reads the flag through the kernel's config manager. Any Throwable on that path is logged and
     * UNDETERMINED is returned, so the next header build retries the lookup rather than caching a
     * guess.
     */
    private static final SelfServiceStatus getSelfServiceIndicator()
    {
        SelfServiceStatus sReturn = SelfServiceStatus.UNDETERMINED;
        try {
        	sReturn = 
        		(JavaAgent.getInstance().getKernel().getConfigManager().getIConfigChannel().isSelfService()
                ? SelfServiceStatus.ENABLED : SelfServiceStatus.DISABLED);
        } catch (Throwable t){
        	logger.error(String.format("%s caught trying to determine SelfService status", t), t);
        }
        return sReturn;
    }

    /**
     * Form used for an active exit call. Exit type, subtype, component id, the do-not-resolve flag
     * and the exit component come from exitCall, the counter comes from the context's correlated
     * exit call counter, and skipDupChains and forceAsync are both false.
     */
    public static String getCorrelationHeader(ICurrentTransactionContext context, CurrentExitCall exitCall)
    {
        return getCorrelationHeader(context, exitCall.getExitType(), exitCall.getExitSubtype(), exitCall.getComponentID(), 
        		context.getCorrelatedExitCallCounter(), false, exitCall.isDoNotResolve(), exitCall.getExitComponent(), false, 
        		TransactionMonitoringService.getTransactionMonitor(),
        		TransactionMonitoringService.getTransactionMonitor().getConfigChannel());
     }

  /**
   * Uses the exit type's enum name as the subtype (EnumHelper.getName with the type itself as the
   * fallback) and passes false for forceAsync.
   */
  public static String getCorrelationHeader(ICurrentTransactionContext context, TransactionExitPointType exitType,
			String backendComponentID, int exitCallCounter, boolean skipDupChains, boolean doNotResolveBackend,
			AExitComponent exitComponent, ITransactionMonitor txMonitor, IConfigurationChannel configChannel) {
		return getCorrelationHeader(context, exitType, EnumHelper.getName(exitType, exitType), backendComponentID, 
				exitCallCounter, skipDupChains, doNotResolveBackend, exitComponent, false, txMonitor, configChannel);
	}
    
    /**
     * Traps CorrelationHeaderOverSizedException and returns a disabling correlation header instead,
     * so that callers do not have to handle the checked exception.
     */
    public static String getCorrelationHeader(ICurrentTransactionContext context, TransactionExitPointType exitType, String exitSubtype,
    		String backendComponentID, int exitCallCounter, boolean skipDupChains,  boolean doNotResolveBackend,
    		AExitComponent exitComponent, boolean forceAsync,
    		CorrelationEntryHeaderType correlationEntryHeaderType, IConfigurationChannel configChannel)
    {
    	String correlationHeader;
    	try {
    		// Only CorrelationHeaderOverSizedException is caught here; any other runtime exception
    		// thrown while building reaches the caller.
    		correlationHeader = _getCorrelationHeader(context, exitType, 
            		exitSubtype, backendComponentID, 
            		exitCallCounter, skipDupChains, doNotResolveBackend, 
            		exitComponent, configChannel, 
            		configChannel.getComponentIDString(), correlationEntryHeaderType, 
            		forceAsync, context.getCallerComponentList());
    	} catch (CorrelationHeaderOverSizedException e){
            correlationHeader = disablingCorrelationHeaderForOverSizedHeader(e, context);
    	}
    	return correlationHeader;
    }
    
    /**
     * Takes the ENUM/STRING/BOTH choice for the unregistered BT type fields from the transaction
     * monitor, then delegates to the trapping overload.
     */
    public static String getCorrelationHeader(ICurrentTransactionContext context, TransactionExitPointType exitType, String exitSubtype,
    		String backendComponentID, int exitCallCounter, boolean skipDupChains,  boolean doNotResolveBackend,
    		AExitComponent exitComponent, boolean forceAsync, ITransactionMonitor transactionMonitor,
    		IConfigurationChannel configChannel)
    {
    	return getCorrelationHeader(context, exitType, 
        		exitSubtype, backendComponentID, 
        		exitCallCounter, skipDupChains, doNotResolveBackend, 
        		exitComponent, forceAsync, 
        		transactionMonitor.getCorrelationEntryHeaderType(), configChannel);
    }

    /**
     * Core outbound builder with three outcomes: the disabling header, a header extended from the
     * cached HeaderChain root, or a freshly built header. For registered transactions the fresh
     * path also seeds the chain, so later exit calls in the same context take the shorter reuse
     * path.
     */
    public static String _getCorrelationHeader(ICurrentTransactionContext context, 
    		TransactionExitPointType exitType, String exitSubtype,
    		String backendComponentID, int exitCallCounter, boolean skipDupChains, boolean doNotResolveBackend,
    		AExitComponent exitComponent, IConfigurationChannel configChannel, 
    		String componentIDString, CorrelationEntryHeaderType headerType, 
    		boolean forceAsync, List<ComponentLink> componentLinks)  throws CorrelationHeaderOverSizedException
    {
    	// A null exit component is treated as a local backend, so the backend ID prefixing below
    	// is skipped.
    	ExitComponentScope exitScope = (exitComponent == null ? ExitComponentScope.LOCAL
                : exitComponent.getExitComponentScope());

    	boolean doNotResolve = doNotResolveBackend;


    	// Early bailout
    	//
    	CurrentExitCall currentExitCall = context.getCurrentExitCall();
    	// An exit call already active on the context can veto correlation outright or force
    	// do-not-resolve, whatever the caller passed in.
    	if (currentExitCall != null)
    	{
    		if (currentExitCall.isDisablePropogation())
    		{
    			// Returned before any header is built, so the HeaderChain and backend ID are left
    			// untouched.
    			return getDisablingCorrelationHeader();
    		}

    		// The OR keeps true from either source: doNotResolveBackend false plus an exit call
    		// marked do-not-resolve gives true.
    		doNotResolve = doNotResolve || currentExitCall.isDoNotResolve();
    	}

    	// The startsWith guards stop an ID that already has its prefix from being prefixed twice.
    	// Example: federated account 12 and app 34 give Ex12:34; a cross-application ID 57 becomes
    	// A57, while A57 stays A57.
    	if (exitScope == ExitComponentScope.FEDERATED)
    	{
    		if (!backendComponentID.startsWith("Ex"))
    		{
    			// Precondition: an exit component reporting FEDERATED scope must be an
    			// ExitFederatedAppComponent, or this cast throws ClassCastException.
    			ExitFederatedAppComponent federatedAppComponent = (ExitFederatedAppComponent) exitComponent;
    			// Federated backend ID is built from the federated account ID and app ID
    			backendComponentID = "Ex" + federatedAppComponent.getFederatedAccountId() + 
    					":" + federatedAppComponent.getFederatedAppId();
    		}
    	}
    	else if (exitScope == ExitComponentScope.CROSS_APPLICATION)
    	{
    		if (!backendComponentID.startsWith("A"))
    		{
    			backendComponentID = "A" + backendComponentID;
    		}
    	}



    	// Reuse path. A root seeded by this method already holds appId, the GUIDs, nodeid, ts,
    	// btid, snapenable, devmodeenabled and guid. Only per-call fields and the current hop are
    	// appended after it.
    	HeaderChain headerChain = context.getHeaderChain();
    	if (headerChain != null)
    	{
    		if (logger.isDebugEnabled()) logger.debug("Header chain exists:" + headerChain.toString());
    		StringBuilder sb = new StringBuilder(128);
    		sb.append(headerChain.getRoot());
    		CorrelationHeader corHeader = new CorrelationHeader(sb);

    		if (doNotResolve)
    		{
    			corHeader.addHeader("donotresolve", "true");
    		}

    		// exitguid identifies this exit call within the request (see
    		// getExitCallIdentificationHeader). unresolvedexitid carries the current exit call's
    		// id, or an empty value when no exit call is active.
    		corHeader.addHeader("exitguid", getExitCallIdentificationHeader(context, exitCallCounter));
    		corHeader.addHeader("unresolvedexitid", getUnresolvedExitIdHeader(context));
    		//If the snapshot isn't populated but is enable, and we're not marked by the In-Flight checker
    		if (!headerChain.isSnapshotEnabledSet() && context.isSnapshotEnabled() && !context.isMarkedSlowByInflightChecker()){
    			// isSnapshotEnabledSet is set when the fresh path wrote snapenable into the root,
    			// so here the flag is added only if snapshots were enabled after the root was
    			// seeded.
    			corHeader.addHeader("snapenable", Boolean.TRUE.toString());
    		}
    		// In this path devmodeenabled is appended on every call while dev mode is on, whether
    		// or not the root already has it.
    		if (context.isDevModeEnabled()){
    			corHeader.addHeader("devmodeenabled", Boolean.TRUE.toString());
    		}
    		// The chains stored on the HeaderChain describe the caller chain up to this component
    		// but exclude any outgoing hop, so each exit call appends only its own backend to the
    		// same base.
    		addComponentLinkHeaderChain(exitType, exitSubtype, backendComponentID, 
    				headerChain.getFromCompIds(), headerChain.getFromCompChainString(), 
    				headerChain.getExitTypeCallChain(),  headerChain.getExitSubTypeCallChain(),
    				headerChain.getToCompChain(), corHeader, skipDupChains, 
    				headerChain.getThreadCallChainForOutOfProcess());
    		if (logger.isDebugEnabled()) logger.debug("Correlation Header generated from header chain ["+ corHeader.getHeaderString() + "]");

    		// The async marker is the last field added in both the reuse and fresh paths.
    		addAsync2IndicatorToCorrelHeader(context, corHeader, forceAsync);
    		return corHeader.getHeaderString();
    	}

    	if (logger.isDebugEnabled()) logger.debug("Header chain is null, generating new.");

    	// Fresh path. Fields go in the order appId, ctrlguid, acctguid, nodeid, ts, then the BT
    	// fields. The root stored below is the header as built up to guid.
    	CorrelationHeader corHeader = new CorrelationHeader();
    	String appId = configChannel.getApplicationID();
    	corHeader.addHeader("appId", appId);
    	addControllerAndAccountGUIDsToCorrHeader(corHeader, configChannel);
    	addNodeIdToCorrHeader(corHeader);  
    	// add origin timestamp header unless the ETE latency has already been reported
    	if (!context.hasETELatencyLatencyTimeBeenReported() && context.getSkewAdjustedBeginTimestamp() != null) {
    		if (logger.isDebugEnabled()) logger.debug("adding origin timestamp " + context.getSkewAdjustedBeginTimestamp());
    		// ts carries the skew-adjusted begin timestamp. It is skipped when there is no
    		// timestamp or when the context reports its end-to-end latency as already reported.
    		corHeader.addHeader("ts", String.valueOf(context.getSkewAdjustedBeginTimestamp()));
    	}

    	// Only a registered transaction seeds a HeaderChain. For a missing or unregistered
    	// transaction headerChain stays null here, so every exit call rebuilds the whole header,
    	// unregistered BT fields included.
    	AgentBusinessTransaction transaction = context.getTransaction();
    	if (transaction != null && transaction.isRegistered())
    	{
    		headerChain = new HeaderChain();
    		// The chain is stored on the context before it is filled; addComponentLinkHeader below
    		// writes the caller chains into this same object.
    		context.setHeaderChain(headerChain);
    		String transactionId = BTStringConverter.convertBT(transaction, BTStringConverter.ConversionType.ID);
    		corHeader.addHeader("btid", transactionId);
    		if (context.isSnapshotEnabled()){
    			corHeader.addHeader("snapenable", Boolean.TRUE.toString());
    			// Records that the root carries snapenable; the reuse path checks this so it does
    			// not send the flag again.
    			headerChain.setSnapshotEnabledSet();
    		}
    		if (context.isDevModeEnabled()){
    			corHeader.addHeader("devmodeenabled", Boolean.TRUE.toString());
    		}
    		corHeader.addHeader("guid", context.getRequestGUID());
    		//seed the header chain
    		headerChain.setRoot(corHeader.getHeaderString());
    		// exitguid is added after the root is captured, which keeps the per-call id out of the
    		// cached root.
    		corHeader.addHeader("exitguid", getExitCallIdentificationHeader(context, exitCallCounter));

    	}
    	else
    	{
    		if (transaction!= null && !transaction.isRegistered()){
    			// Unregistered BTs are described by name, originating component, entry point type
    			// and match criteria. processContinuingTransaction reads these back and passes
    			// them to addContinuingTransactionToMonitor.
    			addUnregisteredBTHeader(corHeader, transaction, headerType);
    		}
    		corHeader.addHeader("guid", context.getRequestGUID());
    		if (context.isSnapshotEnabled()){
    			corHeader.addHeader("snapenable", Boolean.TRUE.toString());
    		}
    		if (context.isDevModeEnabled()){
    			corHeader.addHeader("devmodeenabled", Boolean.TRUE.toString());
    		}
    		corHeader.addHeader("exitguid", getExitCallIdentificationHeader(context, exitCallCounter));
    	}
    	// donotresolve and unresolvedexitid come after the root capture in the fresh path, which
    	// is why the reuse path adds them again on each call.
    	if (doNotResolve)
    	{
    		corHeader.addHeader("donotresolve", "true");
    	}
    	corHeader.addHeader("unresolvedexitid", getUnresolvedExitIdHeader(context));
    	// Encodes the caller chains plus this hop. For registered transactions it also saves the
    	// chains, without the hop, into the new HeaderChain.
    	addComponentLinkHeader(context, corHeader, exitType, exitSubtype, backendComponentID, 
    			headerChain, skipDupChains, componentIDString, componentLinks);

    	addAsync2IndicatorToCorrelHeader(context, corHeader, forceAsync);

    	if (logger.isDebugEnabled())
    	{
    		logger.debug("Header chain in context:" + (headerChain != null ? headerChain.toString() : null));
    		logger.debug("Correlation Header generated ["+ corHeader.getHeaderString() + "]");
    	}
    	return corHeader.getHeaderString();
    }

	/**
	 * Adds async=true in two cases: when forceAsync is set, or when the transaction identification
	 * context has an end-to-end latency timestamp whose metric is not yet reported. Otherwise no
	 * async field is added.
	 */
	private static void addAsync2IndicatorToCorrelHeader(ICurrentTransactionContext context, CorrelationHeader corHeader,
			boolean forceAsync) throws CorrelationHeaderOverSizedException {
		if (forceAsync){
    		corHeader.addHeader("async", Boolean.TRUE.toString());
    	} else {
    		TransactionIdentificationContext tic = context.getTransactionIdentificationContext();
    		if (tic != null)
    		{
    			ETELatencyTimestamp eteLatencyTimestamp = tic.getETELatencyTimestamp();
    			if (eteLatencyTimestamp != null && ! eteLatencyTimestamp.isMetricHasBeenReported()){	
    				//an ETE latency metric hasn't been reported yet, so mark the downstream call as async
    				corHeader.addHeader("async", Boolean.TRUE.toString());
    			}// else an ETE latency metric has already been generated, so we don't include this in downstream tiers
    		}
    	}
	}

	/**
	 * A null config or a null GUID is skipped without error, so a header may carry neither GUID,
	 * one of them, or both.
	 */
	private static void addControllerAndAccountGUIDsToCorrHeader(CorrelationHeader corHeader,
			IConfigurationChannel config) throws CorrelationHeaderOverSizedException {
		if (config != null){
			String ctrlGUID = config.getControllerGUID();
            if (ctrlGUID != null)
            {
            	corHeader.addHeader("ctrlguid", ctrlGUID);
            }
            String accountGUID = config.getAccountGUID();
            if (accountGUID != null)
            {
            	corHeader.addHeader("acctguid", accountGUID);
            }
		}
	}

	/**
	 * Adds nodeid only for self-service agents, resolving the status on first use. The node ID
	 * comes from the transaction monitor's config channel rather than from a channel passed in.
	 */
	private static void addNodeIdToCorrHeader(CorrelationHeader corHeader)
			throws CorrelationHeaderOverSizedException {
		if (selfServiceStatus == SelfServiceStatus.UNDETERMINED){
        	selfServiceStatus = getSelfServiceIndicator();
        }
        if (selfServiceStatus == SelfServiceStatus.ENABLED){
        	IConfigurationChannel config = TransactionMonitoringService.getTransactionMonitor().getConfigChannel();
        	if (config != null){
        		String nodeId = config.getNodeIDString();
        		if (nodeId != null)
        		{
        			corHeader.addHeader("nodeid", nodeId);
        		}
        	}
        }
	}

	/**
	 * Returns the exit id as text, or an empty string when no exit call is active on the context.
	 */
	private static String getUnresolvedExitIdHeader(ICurrentTransactionContext context) {
		CurrentExitCall currentExitCall = context.getCurrentExitCall();
		return (currentExitCall != null ? String.valueOf(currentExitCall.getExitId()):"");
	}

	/**
	 * headerType decides which entry point type fields are sent: ENUM sends bttype, STRING sends
	 * bttypestr, and BOTH sends both. On receipt, bttypestr is preferred and bttype is the
	 * fallback.
	 */
	private static void addUnregisteredBTHeader(CorrelationHeader corHeader, 
			AgentBusinessTransaction transaction,
			CorrelationEntryHeaderType headerType) throws CorrelationHeaderOverSizedException {
		String transactionName = BTStringConverter.convertBT(transaction, BTStringConverter.ConversionType.NAME);
		String originatingComponentID = BTStringConverter.convertBT(transaction, BTStringConverter.ConversionType.COMPONENT);
		String entryPointType = BTStringConverter.convertBT(transaction, BTStringConverter.ConversionType.TYPE);
		String entryPointTypeString = BTStringConverter.convertBT(transaction, BTStringConverter.ConversionType.TYPE_STRING);
		String matchCriteriaType = BTStringConverter.convertBT(transaction, BTStringConverter.ConversionType.MATCH_CRITERIA_TYPE);
		String matchCriteriaValue = BTStringConverter.convertBT(transaction, BTStringConverter.ConversionType.MATCH_CRITERIA_VALUE);
		corHeader.addHeader("btname", transactionName);
		corHeader.addHeader("btcomp",
				originatingComponentID);
		if (headerType == CorrelationEntryHeaderType.BOTH || headerType == CorrelationEntryHeaderType.ENUM){
			corHeader.addHeader("bttype",
					entryPointType);
		}
		if (headerType == CorrelationEntryHeaderType.BOTH || headerType == CorrelationEntryHeaderType.STRING){
			corHeader.addHeader("bttypestr",
					entryPointTypeString);
		}
		corHeader.addHeader("mctype", matchCriteriaType);
		corHeader.addHeader("mcvalue", matchCriteriaValue);

	}

	/**
	 * Encodes the context's caller chain as four parallel comma-separated lists and appends the
	 * local component ID to the from list. addComponentLinkHeaderChain then adds the current hop's
	 * type, subtype and backend.
	 */
	private static void addComponentLinkHeader(ICurrentTransactionContext context,
			CorrelationHeader corHeader,
			TransactionExitPointType exitType,
			String exitSubtype, String backendComponentID,
			HeaderChain headerChain,
			boolean skipDupChains, String componentIDString,
			List<ComponentLink> componentLinks) 
					throws CorrelationHeaderOverSizedException {
		// Initial list capacity: the caller chain length plus one for the local entry when
		// continuing a transaction, otherwise 1.
		int size = context.isContinuingTransaction() ? componentLinks.size() + 1 : 1;
		List<String> componentFromIDs = new ArrayList<String>(size);
		List<String> exitTypes = new ArrayList<String>(size);
		List<String> exitSubTypes = new ArrayList<String>(size);
		List<String> componentToIDs = new ArrayList<String>(size);

		// Maps a 1-based chain position to the thread add id recorded on that link; the map is
		// created only when some link has such an id.
		Map<Integer, String> exitCallPositionVsLatestThreadAddId = null;

		String latestThreadAddId = null;
		if (componentLinks != null)
		{
			for (int i = 0; i < componentLinks.size(); i++)
			{
				ComponentLink link = componentLinks.get(i);

				// Fork-capturing links are not hops. They add no chain entries, and the last one
				// seen supplies latestThreadAddId for the thread chain.
				if (link.isCapturingThreadFork())
				{
					// This is the link that points to the part of the thread
					// that is after the most recent fork for this thread at
					// that point in the chain
					latestThreadAddId = link.getLatestThreadAddId();
				}
				else
				{
					componentFromIDs.add(link.getFromComponentID());
					String exitPointName = EnumHelper.getName(link.getExitPointType(), link.getExitPointType());
					exitTypes.add(exitPointName);
					String linkExitSubtype = link.getExitPointSubType();
					// A link without a subtype uses its exit type name. This keeps the subtype
					// list the same length as the type list, which readCallerChain requires on the
					// receiving side.
					if (linkExitSubtype == null){
						linkExitSubtype = exitPointName;
					}
					exitSubTypes.add(linkExitSubtype);
					componentToIDs.add(link.getToComponentID());

					if (link.getLatestThreadAddId() != null)
					{
						if (exitCallPositionVsLatestThreadAddId == null)
						{
							exitCallPositionVsLatestThreadAddId = new HashMap<Integer, String>(4);
						}

						// The position key is i + 1, the link's 1-based index in componentLinks.
						exitCallPositionVsLatestThreadAddId.put(i + 1, link.getLatestThreadAddId());
					}
				}
			}
		}

		// The from list ends with the local component, so it has one more entry than the type and
		// to lists until the current hop is appended. Example: one link A to B gives from A,B, one
		// exit type, and to B.
		componentFromIDs.add(componentIDString);

		String fromCompChain = ArrayEncoder.stringArrayToString(componentFromIDs, ',');
		String exitTypeCallChain = ArrayEncoder.stringArrayToString(exitTypes, ',');
		String exitSubTypeCallChain = ArrayEncoder.stringArrayToString(exitSubTypes, ',');
		String toCompChain = ArrayEncoder.stringArrayToString(componentToIDs, ',');
		// tcop is sent when any hop has a thread add id or a fork link was seen. exitTypes.size()
		// + 1 counts the hop that is about to be appended.
		if ((exitCallPositionVsLatestThreadAddId != null && !exitCallPositionVsLatestThreadAddId.isEmpty())
				|| latestThreadAddId != null)
		{
			String threadChain = ThreadChainParserUtil.encodeThreadChain(exitCallPositionVsLatestThreadAddId, exitTypes.size() + 1, latestThreadAddId);
			corHeader.addHeader("tcop", threadChain);
			if(null != headerChain){
				// The encoded thread chain is kept on the HeaderChain so the reuse path can send
				// it again as tcop.
				headerChain.setThreadCallChainForOutOfProcess(threadChain);
			}
		}

		if (headerChain != null)
		{
			// Chains are stored without the current hop, so each later exit call through the reuse
			// path appends its own hop to this base.
			headerChain.setFromCompChain(componentFromIDs, fromCompChain);
			headerChain.setExitTypeCallChain(exitTypeCallChain);
			headerChain.setExitSubTypeCallChain(exitSubTypeCallChain);
			headerChain.setToCompChain(toCompChain);
		}
		// Null when no HeaderChain exists; in that case the only tcop sent is the one added just
		// above.
		String threadCallChainForOutOfProcess = null != headerChain ? headerChain.getThreadCallChainForOutOfProcess(): null;
		addComponentLinkHeaderChain(exitType, exitSubtype, backendComponentID, 
				componentFromIDs, fromCompChain, exitTypeCallChain, exitSubTypeCallChain, toCompChain, 
				corHeader, skipDupChains, threadCallChainForOutOfProcess);
	}

	/**
	 * Adds cidfrom, etypeorder, esubtype and cidto for the chain plus the current hop. Example: an
	 * etypeorder of X with exit type Y becomes X,Y; an empty etypeorder becomes just Y; the to
	 * chain gains backendComponentID the same way.
	 */
	private static void addComponentLinkHeaderChain(TransactionExitPointType exitType, String exitSubtype,
			String backendComponentID, List<String> fromCompIds, String fromChain, String exitTypeChain, 
			String exitSubTypeChain, String toChain, CorrelationHeader corHeader, 
			boolean skipDupChains, String threadChain)
					throws CorrelationHeaderOverSizedException
	{
		// Precondition: fromCompIds must be non-empty, or this get throws
		// IndexOutOfBoundsException.
		String lastIdInCompChain = fromCompIds.get(fromCompIds.size() - 1);
		String exitTypeName = EnumHelper.getName(exitType, exitType);
		// With skipDupChains set, a hop matching the last recorded one is not appended. The match
		// needs the same last from ID, an exit type ending the type chain, and the backend ending
		// the to chain. The from list is then re-encoded over indexes 0 to size-2 instead of using
		// fromChain, and tcop is not sent.
		if (skipDupChains &&
				lastIdInCompChain.equals(backendComponentID)
				&& exitTypeChain.endsWith(exitTypeName)
				&& toChain.endsWith(backendComponentID))
		{
			// skip dups - the most recent from, to ID's match the current id, so
			// don't bother adding them to the chain
			String newFromChain = ArrayEncoder.stringArrayToString(fromCompIds, 0, fromCompIds.size() - 2, ',');

			corHeader.addHeader("cidfrom", newFromChain);
			corHeader.addHeader("etypeorder", exitTypeChain);
			corHeader.addHeader("esubtype", exitSubTypeChain);
			corHeader.addHeader("cidto", toChain);
		}
		else
		{
			// Normal case: the full from chain is sent, and the hop's type, subtype and backend
			// are appended, each after a comma only when the existing chain is non-empty.
			corHeader.addHeader("cidfrom", fromChain);

			StringBuilder exitCallChain = new StringBuilder(exitTypeChain);
			if (exitCallChain.length() > 0)
			{
				exitCallChain.append(',');
			}
			exitCallChain.append(exitTypeName);
			corHeader.addHeader("etypeorder", exitCallChain);

			StringBuilder exitSubTypeCallChain = new StringBuilder(exitSubTypeChain);
			if (exitSubTypeCallChain.length() > 0)
			{
				exitSubTypeCallChain.append(',');
			}
			exitSubTypeCallChain.append(exitSubtype);
			corHeader.addHeader("esubtype", exitSubTypeCallChain);

			StringBuilder toComp = new StringBuilder(toChain);
			if (toComp.length() > 0)
			{
				toComp.append(',');
			}
			toComp.append(backendComponentID);
			corHeader.addHeader("cidto", toComp);

			// tcop is added only in this branch, and only when a non-empty thread chain string was
			// passed in.
			if (StringOperations.isNotEmpty(threadChain))
			{
				corHeader.addHeader("tcop", threadChain);
			}
		}
	}

	/**
	 * Builds the exit id from the inherited sequence plus this call's counter. Example: inherited
	 * 2|5 with counter 3 gives 2|5|3; with no inherited sequence, counter 3 gives 3.
	 */
	private static String getExitCallIdentificationHeader(ICurrentTransactionContext context, int exitCallCounter)
	{
		String previousString = context.getCorrelatedSequenceString();
		return previousString == null ? String.valueOf(exitCallCounter) : (previousString + "|"
				+ exitCallCounter);
	}

	/**
	 * The disabling text comes from the injector's DisablingHeaderGenerator. At debug level the
	 * full unfiltered stack is also logged, showing which call path disabled correlation.
	 */
	public static String getDisablingCorrelationHeader()
	{
		String disablingHeader = getDisablingHeaderGenerator().getDisablingHeader();

		if (logger.isDebugEnabled())
		{
			logger.debug("Disabling Correlation Header generation: " + disablingHeader);
			// Output a fully unfiltered stacktrace
			logger.debug("Debug stacktrace during disabling correlation header:");
			logger.debug(ThreadUtil.getUnfilteredADStackSummary(ThreadUtil.getStackTrace(Thread.currentThread())));
		}

		return disablingHeader;
	}

	private static DisablingHeaderGenerator getDisablingHeaderGenerator()
	{
		return LifeCycleManager.getInjector().getDisablingHeaderGenerator();
	}

	/**
	 * Traps CorrelationHeaderOverSizedException and returns a disabling correlation header instead,
	 * so that callers do not have to handle the checked exception.
	 * 
	 * @param transactionIdentificationContext
	 * @return
	 */
	public static String getCorrelationHeader(TransactionIdentificationContext transactionIdentificationContext){
		String correlationHeader;
		try {
			correlationHeader = _getCorrelationHeader(transactionIdentificationContext);
		} catch (CorrelationHeaderOverSizedException e) {
			correlationHeader = disablingCorrelationHeaderForOversizedHeader(e, transactionIdentificationContext);
		}
		return correlationHeader;
	}
	
	/**
	 * Builds a correlation header from a transaction identification context.
	 * 
	 * @param transactionIdentificationContext
	 * @return a correlation header built from the given transaction identification context
	 * @throws CorrelationHeaderOverSizedException 
	 */
	private static String _getCorrelationHeader(TransactionIdentificationContext transactionIdentificationContext) throws CorrelationHeaderOverSizedException 
	{		
		// Builds a complete header from stored identification data. It uses no HeaderChain and
		// adds no outgoing hop, so the chains describe only the recorded caller chain.
		StringBuilder sb = new StringBuilder();
		CorrelationHeader ch = new CorrelationHeader(sb);

		ch.addHeader("appId", TransactionMonitoringService.getTransactionMonitor().getConfigChannel().getApplicationID());
		ch.addHeader("btid", String.valueOf(transactionIdentificationContext.getBtID()));
		// Unlike the context-based builders, this one always sends snapenable, as an explicit
		// false when snapshots are off.
		if (transactionIdentificationContext.isSnapshotEnabled()) {
			ch.addHeader("snapenable", Boolean.TRUE.toString());
		} else{
			ch.addHeader("snapenable", Boolean.FALSE.toString());			
		}
		if (transactionIdentificationContext.isDevModeEnabled()){
			ch.addHeader("devmodeenabled", Boolean.TRUE.toString());
		}
		ch.addHeader("guid", transactionIdentificationContext.getRequestGuid());
		// exitguid reuses the primary snapshot sequence string instead of an id derived from a
		// counter.
		ch.addHeader("exitguid", transactionIdentificationContext.getPrimarySnapshotSequenceString());

		List<ComponentLink> componentLinks = transactionIdentificationContext.getCallerChain();
		// Precondition: getCallerChain must return a non-null list.
		int size = componentLinks.size();
		List<String> componentFromIDs = new ArrayList<String>(size);
		List<String> exitTypes = new ArrayList<String> (size);
		List<String> componentToIDs = new ArrayList<String>(size);

		Map<Integer, String> exitCallPositionVsLatestThreadAddId = null;
		List<String>threadAddIds = null;
		for (int i = 0; i < componentLinks.size(); i++) {
			ComponentLink link = componentLinks.get(i);

			if (link.isCapturingThreadFork())
			{
				//thread fork: use the current component id on both ends
				componentFromIDs.add(TransactionMonitoringService.getComponentIDString());
				// A fork link becomes a self-hop from the local component to itself with exit type
				// CUSTOM_ASYNC, so here it takes a chain position, whereas the other builders skip
				// fork links.
				exitTypes.add(EnumHelper.getNameForEnumConstant(TransactionExitPointType.CUSTOM_ASYNC, TransactionExitPointType.CUSTOM_ASYNC));
				componentToIDs.add(TransactionMonitoringService.getComponentIDString());
			}
			else
			{
				componentFromIDs.add(link.getFromComponentID());
				exitTypes.add(EnumHelper.getName(link.getExitPointType(), link.getExitPointType()));
				componentToIDs.add(link.getToComponentID());
			}

			// Fill map of chain position to latest thread add id
			if(link.getLatestThreadAddId() != null){
				if (exitCallPositionVsLatestThreadAddId == null)
				{
					exitCallPositionVsLatestThreadAddId = new HashMap<Integer, String>(4);
				}

				// Every link adds one entry here, forks included, so the key i + 1 equals that
				// entry's 1-based chain position.
				exitCallPositionVsLatestThreadAddId.put(i + 1, link.getLatestThreadAddId());
			}
		}

		String fromCompChain = ArrayEncoder.stringArrayToString(componentFromIDs, ',');
		String exitCallChain = ArrayEncoder.stringArrayToString(exitTypes, ',');
		String toCompChain = ArrayEncoder.stringArrayToString(componentToIDs, ',');

		// Only per-hop thread ids are encoded; null is passed for the latest thread add id.
		if (exitCallPositionVsLatestThreadAddId != null && !exitCallPositionVsLatestThreadAddId.isEmpty())
		{
			String threadChain = ThreadChainParserUtil.encodeThreadChain(exitCallPositionVsLatestThreadAddId, exitTypes.size() + 1, null);
			ch.addHeader("tcop", threadChain);
		}

		// No esubtype is sent; readCallerChain then copies the exit types to use as subtypes.
		ch.addHeader("cidfrom", fromCompChain);
		ch.addHeader("etypeorder", exitCallChain);
		ch.addHeader("cidto", toCompChain);

		// ts is appended last, and only when a skew-adjusted origin timestamp exists.
		if (transactionIdentificationContext.getSkewAdjustedOriginTimeStamp() != null){
			ch.addHeader("ts", transactionIdentificationContext.getSkewAdjustedOriginTimeStamp());
		}
		return ch.getHeaderString();
	}

	/**
	 * Traps CorrelationHeaderOverSizedException and returns a disabling correlation header instead,
	 * so that callers do not have to handle the checked exception.
	 * 
	 * @param context
	 * @param exitCallCounter
	 * @param addId
	 * @return
	 */
	public static String getInProcessCorrelationHeader(ICurrentTransactionContext context, int exitCallCounter, Long addId)
	{
		// The config channel comes from the transaction monitor. Oversized headers are reported
		// against the context the same way as for outbound headers.
		IConfigurationChannel configChannel = TransactionMonitoringService.getTransactionMonitor().getConfigChannel();
		String correlationHeader;
		try {
			correlationHeader = _getInProcessCorrelationHeader(context, exitCallCounter, addId, configChannel);
		} catch (CorrelationHeaderOverSizedException e){
			correlationHeader = disablingCorrelationHeaderForOverSizedHeader(e, context);
		}
		return correlationHeader;
	}

	/**
	 * Logs the oversized header (WARN until the max number of warnings is hit, debug afterwards) and
	 * returns {@link TransactionCorrelator#getDisablingCorrelationHeader()} to use instead of the partial header.
	 * @param e - the exception raised while building the header
	 * @param context
	 * @return {@link TransactionCorrelator#getDisablingCorrelationHeader()}
	 */
	private static String disablingCorrelationHeaderForOversizedHeader(
			CorrelationHeaderOverSizedException e,
			TransactionIdentificationContext context) {
		return disablingCorrelationHeaderForOverSizedHeader(e, context.toString());
	}

	private static String disablingCorrelationHeaderForOverSizedHeader(
			CorrelationHeaderOverSizedException e,
			ICurrentTransactionContext context) {
		return disablingCorrelationHeaderForOverSizedHeader(e, context.toString());
	}

	/**
	 * Logs at WARN until the monitor's warning cap is reached, counting each warning on the
	 * monitor; after that the message is built only when debug is on. Either way the disabling
	 * header is returned, which stops correlation downstream.
	 */
	private static String disablingCorrelationHeaderForOverSizedHeader(CorrelationHeaderOverSizedException e, String contextString)
	{
		ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
		if (!txMonitor.isNumMaxCorrelationHeaderSizeWarningsHit()){
			String warning = correlationOverSizedWarning(e, txMonitor.getMaxCorrelationHeaderSize(), contextString);
			logger.warn(warning);
			txMonitor.incrementNumCorrelationHeaderSizeWarnings();
		}
		else if (logger.isDebugEnabled()){
			String warning = correlationOverSizedWarning(e, txMonitor.getMaxCorrelationHeaderSize(), contextString);
			logger.debug(warning);
		}
		return getDisablingCorrelationHeader();
	}

	private static String correlationOverSizedWarning(
			CorrelationHeaderOverSizedException e, int maxCorrelationHeaderSize, String contextString) {
		// The message reports the partial header, its length, the configured maximum, the segment
		// that could not be appended, and the context's toString.
		String originalHeader = e.getHeader();
		String warning = String.format("Partial correlation header [%s] of size[%d] will exceed max of [%d]. " +
				"Unable to append [%s].Will halt downstream transaction detection. Current context [%s]", 
				originalHeader, 
				originalHeader.length(),
				maxCorrelationHeaderSize, 
				e.getSegmentToAppend(),
				contextString);
		return warning;
	}

	/**
	 * Generates an in-process correlation header based on the provided context.
	 * 
	 * @param context
	 * @param exitCallCounter
	 * @param addId
	 * @param configChannel
	 * @return correlation header segment for this exit call
	 * @throws CorrelationHeaderOverSizedException if the header would exceed the configured max size
	 */
	private static String _getInProcessCorrelationHeader(ICurrentTransactionContext context, 
			int exitCallCounter, Long addId,
			IConfigurationChannel configChannel) 
					throws CorrelationHeaderOverSizedException
	{
		// In-process headers carry tcip, the thread add id for the handoff, rather than appending
		// a new hop to the chains.
		HeaderChain headerChain = context.getHeaderChain();
		// Computed once before branching, so both paths send the same exit id.
		String exitCallIdentificationHeader = getExitCallIdentificationHeader(context, exitCallCounter);
		if (headerChain != null)
		{
			StringBuilder sb = new StringBuilder(128);
			if (logger.isDebugEnabled()) logger.debug("getRoot() value for HeaderChain " + headerChain.toString() + " from CTC " + context.toString() + " is " + ((headerChain.getRoot() != null) ? headerChain.getRoot() : "null"));
			sb.append(headerChain.getRoot());
			CorrelationHeader corHeader = new CorrelationHeader(sb);
			// The reuse path extends the root with exitguid and flags only; the caller chains
			// stored on the HeaderChain are not sent here.
			corHeader.addHeader("exitguid", exitCallIdentificationHeader);
			//If the snapshot isn't populated but is enable, and we're not marked by the In-Flight checker
			if (!headerChain.isSnapshotEnabledSet() && context.isSnapshotEnabled() && !context.isMarkedSlowByInflightChecker()){
				corHeader.addHeader("snapenable", Boolean.TRUE.toString());
			}
			if (context.isDevModeEnabled()){
				corHeader.addHeader("devmodeenabled", Boolean.TRUE.toString());
			}
			// Find out the most recent thread add id lookup key
			String threadAddId = null;
			// The thread add id defaults to that of the last caller link if that link captures a
			// fork, and an explicit addId overrides it. Example: fork id 7 and addId 9 send tcip
			// 9; with addId null, 7 is sent; with neither, no tcip.
			List<ComponentLink> callerChain = context.getCallerComponentList();
			if (!callerChain.isEmpty())
			{
				ComponentLink lastCL = callerChain.get(callerChain.size() - 1);
				if (lastCL.isCapturingThreadFork())
				{
					threadAddId = lastCL.getLatestThreadAddId();
				}
			}
			if (null != addId)
			{
				threadAddId = String.valueOf(addId);
			}
			if (null != threadAddId)
			{
				String threadAddIdForDownstreamCorrelation = threadAddId; 
				corHeader.addHeader("tcip", threadAddIdForDownstreamCorrelation);
			}
			//Update control GUID and account GUID...
			addControllerAndAccountGUIDsToCorrHeader(corHeader, configChannel);
			// In this path the GUIDs and nodeid are appended after the root, whereas the fresh
			// path below adds the GUIDs before seeding the root.
			addNodeIdToCorrHeader(corHeader);
			if (logger.isDebugEnabled()) logger.debug("Correlation Header generated from header chain ["+ corHeader.getHeaderString() + "]");
			return corHeader.getHeaderString();
		}

		// Fresh in-process path. A HeaderChain is created and stored whether or not the
		// transaction is registered, and the root captures every field up to ts.
		CorrelationHeader corHeader = new CorrelationHeader();


		String appId = TransactionMonitoringService.getTransactionMonitor().getConfigChannel().getApplicationID();
		corHeader.addHeader("appId", appId);
		addControllerAndAccountGUIDsToCorrHeader(corHeader, configChannel);
		AgentBusinessTransaction transaction = context.getTransaction();
		headerChain = new HeaderChain();
		context.setHeaderChain(headerChain);
		// No unregistered BT fields are sent here; btid is taken from BTStringConverter for
		// whatever transaction the context holds.
		String transactionId = BTStringConverter.convertBT(transaction, BTStringConverter.ConversionType.ID);
		corHeader.addHeader("btid", transactionId);
		if (context.isSnapshotEnabled()){
				corHeader.addHeader("snapenable", Boolean.TRUE.toString());
			headerChain.setSnapshotEnabledSet();
		}
		if (context.isDevModeEnabled()){
			corHeader.addHeader("devmodeenabled", Boolean.TRUE.toString());
		}
		corHeader.addHeader("guid", context.getRequestGUID());
		if (context.getSkewAdjustedBeginTimestamp() != null){
			if (logger.isDebugEnabled()) logger.debug("adding origin timestamp " + context.getSkewAdjustedBeginTimestamp());
			corHeader.addHeader("ts", String.valueOf(context.getSkewAdjustedBeginTimestamp()));
		}
		//seed the header chain
		headerChain.setRoot(corHeader.getHeaderString());
		// exitguid follows the root, so later in-process headers built from this chain can add
		// their own.
		corHeader.addHeader("exitguid", exitCallIdentificationHeader);
		String threadAddId = null;
		// Caller chains are sent only when links exist, and no new hop is added. Fork links are
		// skipped, and the last one seen supplies the fallback for tcip.
		List<ComponentLink> componentLinks = context.getCallerComponentList();
		if (! componentLinks.isEmpty())
		{
			List<String> componentFromIDs = new ArrayList<String>(2);
			List<String> exitTypes = new ArrayList<String> (2);
			List<String> exitSubTypes = new ArrayList<String>(2);
			List<String> componentToIDs = new ArrayList<String>(2);
			Map<Integer, String> exitCallPositionVsLatestThreadAddId = null;

			for (int i = 0; i < context.getCallerComponentList().size(); i++)
			{
				ComponentLink link = context.getCallerComponentList().get(i);
				if (link.isCapturingThreadFork())
				{
					// This is the link that points to the part of the thread
					// that is after the most recent fork for this thread at
					// that point in the chain
					threadAddId = link.getLatestThreadAddId();
				}
				else
				{
					componentFromIDs.add(link.getFromComponentID());
					String exitType = EnumHelper.getName(link.getExitPointType(), link.getExitPointType());
					exitTypes.add(exitType);
					String exitSubtype = link.getExitPointSubType();
					if (exitSubtype == null){
						exitSubtype = exitType;
					}
					exitSubTypes.add(exitSubtype);
					componentToIDs.add(link.getToComponentID());

					// Position keys use i + 1, as in addComponentLinkHeader.
					if (link.getLatestThreadAddId() != null)
					{
						if (exitCallPositionVsLatestThreadAddId == null)
						{
							exitCallPositionVsLatestThreadAddId = new HashMap<Integer, String>(4);
						}

						exitCallPositionVsLatestThreadAddId.put(i + 1,
								link.getLatestThreadAddId());
					}
				}
			}
			String fromCompChain = ArrayEncoder.stringArrayToString(componentFromIDs, ',');
			String exitTypeCallChain = ArrayEncoder.stringArrayToString(exitTypes, ',');
			String exitSubTypeCallChain = ArrayEncoder.stringArrayToString(exitSubTypes, ',');
			String toCompChain = ArrayEncoder.stringArrayToString(componentToIDs, ',');
			corHeader.addHeader("cidfrom", fromCompChain);
			corHeader.addHeader("etypeorder", exitTypeCallChain);
			corHeader.addHeader("esubtype", exitSubTypeCallChain);
			corHeader.addHeader("cidto", toCompChain);
			// tcop passes null as the latest thread id here; the fork id goes out separately as
			// tcip.
			if (exitCallPositionVsLatestThreadAddId != null
					&& !exitCallPositionVsLatestThreadAddId.isEmpty())
			{
				String threadChain = ThreadChainParserUtil.encodeThreadChain(exitCallPositionVsLatestThreadAddId, exitTypes.size() + 1, null);
				corHeader.addHeader("tcop", threadChain);
			}

			//Update constructed Header Info
			headerChain.setFromCompChain(componentFromIDs, fromCompChain);
			// Stored chains let later outbound exit calls on this context extend them through the
			// reuse path of _getCorrelationHeader.
			headerChain.setExitTypeCallChain(exitTypeCallChain);
			headerChain.setExitSubTypeCallChain(exitSubTypeCallChain);
			headerChain.setToCompChain(toCompChain);

		}

		// An explicit addId takes precedence over any fork id found in the caller chain.
		if (null != addId)
		{
			threadAddId = String.valueOf(addId);
		}
		if (null != threadAddId)
		{
			String theadAddIdsForDownstreamCorrelation = threadAddId; 
			corHeader.addHeader("tcip", theadAddIdsForDownstreamCorrelation);
		}
		if (logger.isDebugEnabled()) logger.debug("Correlation Header generated [" + corHeader.getHeaderString() + "]");
		return corHeader.getHeaderString();
	}


	/**
	 * 
	 * @param componentLinks
	 * @return true if the comp chain IDs exceed max metric length
	 */

	public static boolean isCallerChainTooLong(List<ComponentLink> componentLinks)
	{
		// A null list counts as not too long. Example: segments of 40 and 30 sum to 70; adding 51
		// gives 121, which exceeds a maximum of 120.
		if (componentLinks != null)
		{
			int len = 0;
			Iterator<ComponentLink> iter = componentLinks.iterator();
			while (iter.hasNext())
			{
				ComponentLink componentLink = iter.next();
				len += componentLink.getMetricSegmentLength();
			}
			if (logger.isTraceEnabled()) logger.trace("componentLinks " + CollectionHelper.collectionToString(componentLinks) + " length [" + len + "]");
			return ((len + METRIC_NAME_STATIC_LENGTH) > TransactionMonitoringService.getTransactionMonitor().getMaxMetricNameLength());
		}

		return false;
	}


	/**
	 * Returns the monitor's current transaction context after processContinuingTransaction
	 * succeeds, and null when the header was empty, disabled, malformed, from another application
	 * or otherwise rejected.
	 */
	public static ICurrentTransactionContext generateContinuingTransactionContext(String correlationHeader, boolean disableMalformedHeader)
	{
		TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
		return (processContinuingTransaction(correlationHeader, txMonitor, disableMalformedHeader)) 
				? txMonitor.getCurrentTransaction() 
						: null;
	}

	/**
	 * Returns true only after a continuing context has been registered and added to the in-flight
	 * transactions. Apart from a null result from addContinuingTransactionToMonitor, every false
	 * return happens before that call; some of them also disable detection for the current
	 * request.
	 */
	public static boolean processContinuingTransaction(String correlationHeader, TransactionMonitor transactionMonitor, boolean disableMalformedHeader)
	{
		// A null or empty header means there is no upstream transaction, and nothing is changed.
		if (StringOperations.isEmpty(correlationHeader))
		{
			return false;
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Processing continuing transaction" + correlationHeader);
		}

		// A request already marked as disabled is only logged here. Processing continues, and the
		// disabling check below decides the outcome.
		if (transactionMonitor.getCurrentRequestContext() != null && 
				transactionMonitor.getCurrentRequestContext().isTransactionIdentificationDisabled()){
			//will continue with disabling logic
			logger.debug("Transaction, disabled from the originating tier set in request context");
		}
		// Parses the raw string so that fields can be looked up by key.
		CorrelationHeader corHeader = new CorrelationHeader(correlationHeader);

		// kill the calling request if need be
		//
		if (LifeCycleManager.getInjector() != null
				&& LifeCycleManager.getInjector().getDisablingHeaderReader().shouldDisableCorrelation(corHeader))
		{
			logger.debug("Not correlating transaction, disabled from the originating tier, setting request context");	
			// An upstream disabling marker is honoured by disabling detection for the current
			// request under the POJO type.
			transactionMonitor.disableTransactionDetectionForCurrentRequest("POJO", BusinessTransactionType.POJO);
			return false;
		}
		else
		{
			String remoteAppId = corHeader.getHeader("appId");
			String localAppId = transactionMonitor.getConfigChannel().getApplicationID();
			// tcip marks an in-process handoff; such a header may arrive with empty chains and
			// still be valid.
			String inProcThreadAddId = corHeader.getHeader("tcip");
			boolean inProcess = !StringOperations.isEmpty(inProcThreadAddId);
			String btOriginatingComponentHeader = corHeader.getHeader("btcomp");
			// readCallerChain returns an empty list for malformed chains, so malformed and absent
			// chains are treated alike below.
			List<ComponentLink> componentLinks = readCallerChain(corHeader);
			String registeredIDHeader = corHeader.getHeader("btid");
			// When disableMalformedHeader is false, a bad header is ignored without disabling
			// detection for the request.
			if (componentLinks.size() == 0 && !inProcess)
			{
				if (disableMalformedHeader){
					logger.info("\nCorrelation header not well formed, disabling transaction detection on current thread [" + correlationHeader + "]\n");
					transactionMonitor.disableTransactionDetectionForCurrentRequest("POJO", BusinessTransactionType.POJO);
					return false;
				}
				else {
					logger.info("Correlation header not well formed, bypassing transaction disable");
					return false;
				}
			}
			// An in-process header may arrive with an empty chain, in which case there is no last
			// link.
			ComponentLink lastLink = componentLinks.isEmpty() ? null : componentLinks.get(componentLinks.size() - 1);
			// A missing or unparsable donotresolve value defaults to false.
			boolean doNotResolve = StringOperations.safeParseBoolean(corHeader.getHeader("donotresolve"), false);

			// Correlation continues only within the same application. A missing app id on either
			// side is logged as an error but does not stop correlation.
			if (remoteAppId != null && localAppId != null)
			{
				if (!remoteAppId.equals(localAppId))
				{
					logger.debug("Not correlating trasnsaction, app ids do not match. Local App Id '" + localAppId
							+ "', Remote App Id '" + remoteAppId + "'");

					IConfigurationChannel config = transactionMonitor.getConfigChannel();
					String configAcctGUID = config.getAccountGUID(); String configCtrlGUID = config.getControllerGUID();
					String acctGuid = corHeader.getHeader("acctguid");
					String ctrlGuid = corHeader.getHeader("ctrlguid");
					// For a different application, a cross-application call is reported only when
					// the local controller and account GUIDs are set, match the header under
					// eqOrNull, and cross-app correlation is supported. The transaction is not
					// continued in either case.
					if (configCtrlGUID != null && StringOperations.eqOrNull(ctrlGuid, configCtrlGUID)
							&& configAcctGUID != null && StringOperations.eqOrNull(acctGuid, configAcctGUID)
							&& TransactionMonitoringService.isSupportCrossAppCorrelation())
					{
						//This if statement checks if the correlation header controller and account guid are
						//the same as those stored in our local config channel
						//if so, we will report the downstream cross-app CAC if enabled.
						ATransactionAcceptor.
						reportDownstreamCACCall(CrossAppBreadCrumb.CrossAppCorrelationType.INTER_ACCOUNT, 
								acctGuid, remoteAppId, null, lastLink, corHeader, transactionMonitor, config, 
								doNotResolve);	
					}
					return false; // completely mismatched
				}
			}
			else
			{
				logger.error("App Id in correlation header is not set, header '" + correlationHeader + "', Local App Id '"
						+ localAppId + "', Remote App Id '" + remoteAppId + "'");
				// for now just continue, we will print out the error and our
				// logs should indicate something has gone wrong
			}

			String transactionNameHeader = corHeader.getHeader("btname");
			String entryPointTypeHeader = corHeader.getHeader("bttypestr");
			// bttypestr is preferred; bttype is the fallback for senders that use the ENUM
			// encoding.
			if (StringOperations.isEmpty(entryPointTypeHeader))
			{
				entryPointTypeHeader = corHeader.getHeader("bttype");
			}
			String btMatchCriteriaTypeHeader = corHeader.getHeader("mctype");
			String btMatchCriteriaValueHeader = corHeader.getHeader("mcvalue");

			// Each BT field is a comma-separated list and is parsed into a parallel list for the
			// monitor.
			List<String> unregisteredNames = parseHeader(transactionNameHeader);
			List<String> entryPointTypes = parseHeader(entryPointTypeHeader);
			List<String> compList = parseHeader(btOriginatingComponentHeader);
			List<String> matchCriteriaTypeList = parseHeader(btMatchCriteriaTypeHeader);
			List<String> matchCriteriaValueList = parseHeader(btMatchCriteriaValueHeader);
			List<String> registeredIDs = parseHeader(registeredIDHeader);

			if (componentLinks.size() == 0 && !inProcess)
			{
				logger.info("\nCorrelation header not well formed, disabling transaction detection on current thread [" + correlationHeader + "]\n");
				transactionMonitor.disableTransactionDetectionForCurrentRequest("POJO", BusinessTransactionType.POJO);
				return false;
			}
			// backend self resolution is skipped for jms, custom async messaging,
			// donotresolve and in-process callers
			boolean isJms = lastLink != null && lastLink.getExitPointType() == TransactionExitPointType.JMS;
			boolean isAsyncMessaging = lastLink != null && AsyncMessagingType.isCustomAsyncMessagingService(lastLink.getExitPointSubType()); 
			// Backend self resolution runs only when the last hop is neither JMS nor a custom
			// async messaging subtype, do-not-resolve is off, and the call is not in-process. An
			// empty chain reaches this point only when inProcess is true, so a null lastLink never
			// triggers resolution.
			if (!isJms && !isAsyncMessaging && !doNotResolve && !inProcess)
			{
				transactionMonitor.handleBackendSelfResolution(componentLinks);
			}
			// first check for component chaining too long
			if (isCallerChainTooLong(componentLinks))
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Stopping correlation here. Component chaining exceeds metric length limit " + CollectionHelper.collectionToString(componentLinks));
				}
				// Returns false without disabling detection for the request.
				return false;
			}

			// add caller chain that was sent along with header
			ICurrentTransactionContext context = transactionMonitor.addContinuingTransactionToMonitor(unregisteredNames,
					entryPointTypes, compList, matchCriteriaTypeList, matchCriteriaValueList, registeredIDs, 
					BusinessTransactionType.POJO, componentLinks);
			//if context is null, then something has gone horribly wrong, so we should handle gracefully
			if (context == null){
				return false;
			}
			// From here the new context is filled from the header before it is added to the
			// in-flight transactions.
			context.setDoNotResolve(doNotResolve);
			// async is applied only when present; a present but unparsable value gives false.
			String async2 = corHeader.getHeader("async");
			if (async2 != null){
				context.setIsAsync2ContinuingTransaction(StringOperations.safeParseBoolean(async2, false));	
			}
			String requestGUID = corHeader.getHeader("guid");
			String snapEnableHeader = corHeader.getHeader("snapenable");
			// snapenable and devmodeenabled can only switch flags on; an absent or false header
			// leaves the context's settings unchanged.
			boolean snapshotEnabled = safeParseBooleanHeader("snapenable", snapEnableHeader, false, logger);

			String skewAdjustedBeginTimeStamp = corHeader.getHeader("ts");
			if (skewAdjustedBeginTimeStamp != null){
				context.setSkewAdjustedBeginTimestamp(skewAdjustedBeginTimeStamp);
			}

			context.setRequestGUID(requestGUID);
			// Check for developer mode
			String devModeEnableHeader = corHeader.getHeader("devmodeenabled");
			boolean devModeEnabled = safeParseBooleanHeader("devmodeenabled", devModeEnableHeader, 
					false, logger);
			// exitguid becomes the correlated sequence string, so this tier's own exit ids extend
			// it through getExitCallIdentificationHeader.
			String snapshotSequenceIdentifier = corHeader.getHeader("exitguid");
			context.setCorrelatedSequenceString(snapshotSequenceIdentifier);
			//Set the correlation header as part of the current transaction context in case a snapshot is triggered
			context.setCorrelationHeader(correlationHeader);

			// the request ID is only registered without the new async correlation
			if (!TransactionMonitoringService.useNewAsyncCorrelation) {
				// The request is registered by its GUID only when the new async correlation is
				// off.
				TransactionMonitoringService.getTransactionIdManager().registerTransaction(context, requestGUID);
			}
			if (logger.isDebugEnabled())
				logger.debug("Origin timestamp header" + corHeader.getHeader("ts"));
			if (snapshotEnabled){
				context.setSnapshotEnabled(true);
			}
			if (devModeEnabled){
				context.setDevModeEnabled(true);
			}
			// Runs after the context exists because it changes the context's caller chain list.
			updateCallerChainWithInProcessThreadChain(context, inProcThreadAddId);

			// Added to the in-flight transactions last, once all fields are set.
			transactionMonitor.addToInflightTransactions(context);

			if (logger.isDebugEnabled())
			{
				logger.debug("Found Continuing transaction [" + transactionNameHeader + "-" + registeredIDHeader + "]");
				logger.debug("Continuing transaction Caller Chain read -" + ComponentLinkHelper.convertToString(componentLinks));
				logger.debug("Request GUID read [" + requestGUID + "]");
				logger.debug("Snapshot enabled for continuing transaction [" + snapshotEnabled + "]");

			}
			return true;
		}
	}

	/**
	 * Rebuilds ComponentLinks from cidfrom, etypeorder, esubtype and cidto. On a length mismatch
	 * it logs a warning and returns the list as it stands, which is empty at that point.
	 */
	private static List<ComponentLink> readCallerChain(CorrelationHeader corHeader)
	{
		List<ComponentLink> componentLinks = new ADImmutableObjectList<ComponentLink>();
		List<String> fromComponentIDs = parseHeader(corHeader.getHeader("cidfrom"));
		List<String> exitTypes = parseHeader(corHeader.getHeader("etypeorder"));
		List<String> exitSubtypes = parseHeader(corHeader.getHeader("esubtype"));
		List<String> toComponentIDs = parseHeader(corHeader.getHeader("cidto"));
		Map<Integer, String> threadAddIds = null;
		//thread chain is only read when the new async correlation is enabled
		boolean useNewAsyncCorrelation = TransactionMonitoringService.useNewAsyncCorrelation;
		// tcop is parsed only with the new async correlation; otherwise the links carry no thread
		// add id.
		if(useNewAsyncCorrelation){
			threadAddIds = parseThreadChain(corHeader.getHeader("tcop"));
		}

		// The from and to lists must have the same length, and at least one exit type must be
		// present.
		if (fromComponentIDs.size() != toComponentIDs.size() || exitTypes.size() == 0)
		{
			logger.warn("Malformed header from : " + StringOperations.toStrArray(fromComponentIDs) + ", to : "
					+ StringOperations.toStrArray(toComponentIDs));
		}
		else
		{
			// A header without esubtype, such as one built from a
			// TransactionIdentificationContext, reuses the exit types as subtypes.
			if (exitSubtypes.size() == 0){
				exitSubtypes = new ArrayList<String>();
				CollectionHelper.addAll(exitSubtypes, exitTypes); 
			}
			if (exitTypes.size() != exitSubtypes.size()){
				logger.warn("Malformed header from : " + StringOperations.toStrArray(exitTypes) +
						", to : " + StringOperations.toStrArray(exitSubtypes));
				return componentLinks;
			}
			// Example: cidfrom a,b with etypeorder X,Y and cidto b,c gives the links a to b via X
			// and b to c via Y.
			for (int i = 0; i < fromComponentIDs.size(); i++) {
				TransactionExitPointType exitType = EnumHelper.getEnum(TransactionExitPointType.class, exitTypes.get(i));
				String exitSubType = exitSubtypes.get(i);
				ComponentLink cl = new ComponentLink(fromComponentIDs.get(i),
						toComponentIDs.get(i),
						exitType,
						exitSubType);	
				if(useNewAsyncCorrelation){
					// Handle async0  only when the new correlation is enabled
					if(threadAddIds != null){
						// Thread chain keys are 1-based, matching the i + 1 keys written by the
						// encoders.
						cl.setLatestThreadAddId(threadAddIds.get(i+1));
					}
				}				
				componentLinks.add(cl);

			}

			boolean doNotResolve = StringOperations.safeParseBoolean(corHeader.getHeader("donotresolve"), false);
			TransactionExitPointType lastHopExitType = EnumHelper.getEnum(TransactionExitPointType.class, exitTypes.get(exitTypes.size() - 1));
			String exitSubtype = exitSubtypes.get(exitSubtypes.size() -1);
			// For a do-not-resolve, JMS or custom async messaging last hop, an extra link from the
			// last to-component to the local component is appended with that hop's type and
			// subtype. These are the cases where processContinuingTransaction skips backend self
			// resolution.
			if (doNotResolve || lastHopExitType == TransactionExitPointType.JMS
					|| AsyncMessagingType.isCustomAsyncMessagingService(exitSubtype)){
				componentLinks.add(new ComponentLink(toComponentIDs.get(toComponentIDs.size() - 1 ), TransactionMonitoringService.getComponentIDString(),
						lastHopExitType, exitSubtype));
			}

		}

		return componentLinks;
	}

	private static Map<Integer, String> parseThreadChain(String header)
	{
		return ThreadChainParserUtil.parseThreadChain(header);
	}

	/**
	 * Every header list uses this comma parser, matching the ',' separator that ArrayEncoder uses
	 * when building.
	 */
	private static List<String> parseHeader(String header)
	{
		return StringOperations.parseCommaSeparatedString(header);
	}

	/**
	 * Records an in-process handoff in the context's caller chain. With no thread add id nothing
	 * changes. If the last link captures a fork, its id is replaced; otherwise a new link from the
	 * local component carrying the id is appended.
	 */
	private static void updateCallerChainWithInProcessThreadChain(ICurrentTransactionContext context,
			String threadAddId)
	{
		if (!StringOperations.isEmpty(threadAddId))
		{
			List<ComponentLink> callerChain = context.getCallerComponentList();
			if (callerChain.isEmpty())
			{
				String toComponent = null;
				TransactionExitPointType exitPointType = null;
				callerChain.add(new ComponentLink(TransactionMonitoringService.getComponentIDString(), threadAddId, toComponent, exitPointType));
			}
			else
			{
				ComponentLink lastCL = callerChain.get(callerChain.size() - 1);
				if (lastCL.isCapturingThreadFork())
				{
					lastCL.setLatestThreadAddId(threadAddId);
				}
				else
				{
					String toComponent = null;
					TransactionExitPointType exitPointType = null;
					callerChain.add(new ComponentLink(TransactionMonitoringService.getComponentIDString(), threadAddId, toComponent, exitPointType));
				}
			}
		}
	}


	/**
	 * A null or empty value returns the default. Otherwise Boolean.parseBoolean decides: true for
	 * "true" in any letter case, false for anything else, such as "yes".
	 */
	private static boolean safeParseBooleanHeader(String headerName, String value, boolean defaultBool, IADLogger logger)
	{
		if (StringOperations.isEmpty(value))
		{
			return defaultBool;
		}

		try
		{
			return Boolean.parseBoolean(value);
		}
		catch (Exception e)
		{
			logger.warn("Bad non-boolean value for " + headerName + " header = " + value);
			return defaultBool;
		}
	}

}
