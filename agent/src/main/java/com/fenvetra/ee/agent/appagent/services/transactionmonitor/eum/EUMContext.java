package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMJSGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URINamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.uuid.UUIDPool;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.nullable.NullableTypeUtil;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Per-request end-user monitoring state; it moves NO_REQUEST to IN_FILTER_REQUEST or
 * IN_SINGLE_BT_REQUEST and back, and every per-request field is cleared in endEndUserRequest.
 * Fields are plain except the snapshot flags, so one instance serves one request at a time.
 */
public class EUMContext implements IEndUserDataContext {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.eum.EUMContext");
	
	private static final String PARTIAL_SNAPSHOT = "p";
	private static final String FULL_SNAPSHOT = "f";
	
	enum State {
		// We are not handling a request.
		NO_REQUEST,
		
		// We are handling a request via the EUM filter.
		IN_FILTER_REQUEST,

		// We are in a single-BT request created by the BTStart and not via the EUM filter.
		IN_SINGLE_BT_REQUEST
	}
	
	State state = State.NO_REQUEST;
	
	// request specific properties
	int numBTsSeen = 0;        // how many BTs we have seen in the current web request




    String clientRequestGUID;
	Map<EUMMetadataKey, Object> responseMetadata = new LinkedHashMap<EUMMetadataKey, Object>();
	final CurrentRequestFacts currentRequestFacts;
	EUMTransactionContext currentTransactionContext;
	String transactionEntryPointType;

	static final Pattern ADRUM_METADATA_COOKIE_PATTERN = 
			Pattern.compile("(?:ADRUM_BT\\w*)|(?:ADRUM_[0-9]+_[0-9]+_[0-9]+)");
	// maximum number of BTs per web request whose metadata is injected
	private static final int maxBTsToInject = 5;
	/**
	 * One Matcher shared by this context; a Matcher is not thread safe, so this relies on the
	 * context being used by one request thread at a time.
	 */
	final Matcher ADRUM_METADATA_COOKIE_REGEX = ADRUM_METADATA_COOKIE_PATTERN.matcher("");
	
	/**
	 * Has the BT info metadata been injected for the current BT?
	 **/
	boolean hasInjectedBtInfoMetadata = false;
	/**
	 * Is BT header injection excluded by a configuration rule
	 * */
	boolean btHeaderInjectionExcludedByRule = false;
	private volatile boolean injectedServerSnapshotTypeMetadata = false;

	private boolean injectedBTUncaughtExceptionMetadata = false;



	private final IAgentAtomicBoolean needToInjectMetadataOnPartialSnapshot = new AgentAtomicBooleanImpl(false);
	
	private final AgentEUMConfiguration agentEUMConfiguration;
	private final ITransactionMonitor transactionMonitor;
	private final AgentEUMJSGenerator jsGenerator;
	private final EUMMetadataInjector metadataInjector;
	private final URINamingScheme uriNamingScheme;
	private boolean automaticInjectionEnabled;
	private boolean hasInjectedHeaderField;
	private boolean hasInjectedFooterField;

	public EUMContext(AgentEUMConfiguration agentEUMConfiguration,
			ITransactionMonitor transactionMonitor,
			AgentEUMJSGenerator jsGenerator,
			URINamingScheme uriNamingScheme,
			CurrentRequestFacts currentRequestFacts,
			EUMMetadataInjector metadataInjector) {
		this.agentEUMConfiguration = agentEUMConfiguration;
		this.transactionMonitor = transactionMonitor;
		this.jsGenerator = jsGenerator;
		this.uriNamingScheme = uriNamingScheme;
		this.metadataInjector = metadataInjector;
		this.currentRequestFacts = currentRequestFacts;
	}

	public EUMContext(AgentEUMConfiguration agentEUMConfiguration,
			ITransactionMonitor transactionMonitor,
			AgentEUMJSGenerator jsGenerator,
			URINamingScheme uriNamingScheme) {
		this(
			agentEUMConfiguration, transactionMonitor, jsGenerator, uriNamingScheme,
			new CurrentRequestFacts(),
			new EUMMetadataInjector(agentEUMConfiguration, transactionMonitor)
		);
	}

    public EUMContext() {
        this(AgentEUMConfiguration.getInstance(),
                TransactionMonitoringService.getTransactionMonitor(),
                AgentEUMJSGenerator.getInstance(),
                new URINamingScheme());
    }
	
	/**
	 * Does common setup for start of each end user request.
	 * This method can be called for non-servlet webapps.
	 * 
	 * @param state
	 */
	void startEndUserRequest(State state) {
		// Only guards a filter request; a single-BT request starting while one is active is not
		// caught here.
		assert ! isInClientRequest() ;
		
		this.state = state;

        // Request-level metadata is recorded right away even though the response may not be known
        // yet; notifyGotRequestResponse replays it later.
        clientRequestGUID = UUIDPool.getRandomUUID();
		
		/*
		 * Request level metadata injection.
		 */
		injectMetadata(EUMMetadataKey.GUID, clientRequestGUID, "ADRUM_BTg");
		String globalAccountName = getGlobalAccountName();
		if (globalAccountName!=null)
			injectMetadata(EUMMetadataKey.GLOBAL_ACCOUNT_NAME, globalAccountName, "ADRUM_BTn");
	}

    /**
     * Does common setup for start of each end user request.
     *
     * @param state
     */
    private void startEndUserRequest(State state, String clientRequestGUID) {
        assert !isInClientRequest();

        this.state = state;
        this.clientRequestGUID = clientRequestGUID;
    }
	
	/**
	 * Cleanup end user (web) request data.
	 */
	private void endEndUserRequest() {
        // Every per-request field is reset here; a new per-request field must be cleared here too
        // or it leaks into the next request.
        state = State.NO_REQUEST;
        numBTsSeen = 0;
		automaticInjectionEnabled = false;
		clientRequestGUID = null;
		currentRequestFacts.reset();
		responseMetadata.clear();
		metadataInjector.reset();
		hasInjectedHeaderField = false;
		hasInjectedFooterField = false;
		transactionEntryPointType = null;
		injectedServerSnapshotTypeMetadata = false;
		injectedBTUncaughtExceptionMetadata = false;
		needToInjectMetadataOnPartialSnapshot.set(false);
		btHeaderInjectionExcludedByRule = false;
	}
	
	/**
	 * We discovered the request and response.
	 */
	@Override
	public void notifyGotRequestResponse(final Object request, final Object response, 
			final IHttpRequestReflector requestReflector, final IHttpResponseReflector responseReflector) {
		assert (currentRequestFacts.request==null) == (currentRequestFacts.response==null) ;
		
		// If we have no request or already have one...
		if (State.NO_REQUEST == state || currentRequestFacts.request != null)
			return ;
		
		/*
		 * We don't want to bother looking at all the static content being requested.
		 */
		if (agentEUMConfiguration != null && agentEUMConfiguration.excludeByBTInjectionRules(getCurrentRequestContext())) {
			return;
		}
		// Filtered content ends the whole end-user request, not only this call, so later BTs in it
		// start from NO_REQUEST.
		if (uriNamingScheme.filterContent(requestReflector.getURI(request))) {
			endEndUserRequest();
			return ;
		}
		
		// Facts must be loaded before cookies are deleted and metadata is written, since both read
		// request, response and the HTTPS flag from them.
		currentRequestFacts.load(request, response, requestReflector, responseReflector);
		metadataInjector.deleteStaleMetadataCookies(request, response, ADRUM_METADATA_COOKIE_REGEX, 
				currentRequestFacts.isHTTPSRequest, requestReflector, responseReflector);
        boolean okayToWriteCookie = metadataInjector.okayToWriteCookie(currentRequestFacts.request,currentRequestFacts.requestReflector);
        // Replays metadata recorded before the response was known, such as the GUID from
        // startEndUserRequest, all under the cookie name ADRUM_BTa.
        tryInjectAllMetadata_responseHeader(okayToWriteCookie);
        metadataInjector.tryInjectSameSiteCookie(request, response, currentRequestFacts.isAjaxRequest, responseReflector,currentRequestFacts.isMobileRequest, okayToWriteCookie);

        metadataInjector.tryInjectMetadata_attributeDelegate(transactionEntryPointType, request, clientRequestGUID,
			requestReflector);
	}
	
	/**
	 * The filter was started (a request is being processed). This generally is a new real request. 
	 */
	@Override
	public void notifyFilterStart() {
		if (!agentEUMConfiguration.isEnabled())
			return ;
		startEndUserRequest(State.IN_FILTER_REQUEST);
	}

    @Override
    public void notifyFilterStart(IEndUserDataContext endUserDataContext) {
        if (!agentEUMConfiguration.isEnabled())
            return;
        startEndUserRequest(State.IN_FILTER_REQUEST, endUserDataContext.getClientRequestGUID());
    }
	
	/**
	 * The filter processing is done.
	 */
	@Override
	public void notifyFilterEnd() {
		if (!agentEUMConfiguration.isEnabled())
			return ;
		endEndUserRequest();
	}
	
	@Override
	public void notifyBTStart(String transactionEntryPointType) {
		ICurrentTransactionContext realCTC = transactionMonitor.getCurrentTransaction();
		currentTransactionContext = realCTC != null ? new EUMTransactionContext(realCTC) : null;
		notifyBTStart(currentTransactionContext, transactionEntryPointType);
	}
	
	/**
	 * A BT is starting.
	 * @param ctc The current transaction context.
	 */
	void notifyBTStart(IEUMTransactionContext ctc, String transactionEntryPointType) {
		// If we have no CTC or are a continuing transaction...
		if (null == ctc || ctc.isContinuingTransaction())
			return ;
		long btId = ctc.getTransactionId();
		logger.debugParams("notifyBTStart for BT [{}]", new Object[]{btId});
		
		// Get the request and if we don't have one for the current BT...
		ICurrentRequestContext crc = getCurrentRequestContext();
		if (null != crc) {
			Object request = crc.getHttpServletRequest();
			Object response = crc.getHttpServletResponse();
			ServletRequest servletRequest = crc.getServletRequest();
			if (null != request && null != response && null != servletRequest) {
				// We may not have been started thru the EUM filter and have no context so start
				if (State.NO_REQUEST == state)
					startEndUserRequest(State.IN_SINGLE_BT_REQUEST);
					
				notifyGotRequestResponse(request, response, servletRequest.getRequestReflector(), servletRequest.getResponseReflector());
			}
		}
		
		// Tell the CTC we are associated with it.
		ctc.setEUMContext(this);
		
		automaticInjectionEnabled = (shouldAutoInject(crc, btId));
		// Exclude BT header injection based on the configured injection rules
		btHeaderInjectionExcludedByRule = agentEUMConfiguration.excludeByBTInjectionRules(crc);
        this.transactionEntryPointType = transactionEntryPointType;

		// Incremented before injecting so the first BT writes ADRUM_BT1.
		numBTsSeen++;
		tryInjectBtInfoMetadata(ctc);
        metadataInjector.tryInjectMetadata_attributeDelegate(transactionEntryPointType, currentRequestFacts.request, 
        	clientRequestGUID, currentRequestFacts.requestReflector);
	}
	
	boolean shouldAutoInject(ICurrentRequestContext currentRequest, long btId) {
		return agentEUMConfiguration.checkRules(currentRequest) && agentEUMConfiguration.isEnabled() && 
				agentEUMConfiguration.isAutomatic() &&
				(agentEUMConfiguration.getInjectionTracker().isEnabledForTransaction(btId));
	}

	@Override
	public void notifyBTEnd(final int timeTaken) {
		notifyBTEnd(timeTaken, getCurrentTransactionContext());
		currentTransactionContext = null;
	}
	
	/**
	 * The BT has ended. A single-BT request is finished with it.
	 * 
	 */
	void notifyBTEnd(final int timeTaken, IEUMTransactionContext ctc) {
		if (null == ctc || ctc.isContinuingTransaction())
			return;
		logger.debugParams("notifyBTEnd for BT [{}]", new Object[]{ctc.getTransactionId()});
		tryInjectBtInfoMetadata(ctc);
		injectBtMetadata(EUMMetadataKey.BT_DURATION, timeTaken);
		
		// A filter request outlives its BTs and is ended by notifyFilterEnd instead.
		if (State.IN_SINGLE_BT_REQUEST == state)
			endEndUserRequest();
		ctc.setEUMContext(null);
		transactionEntryPointType = null;
		// Cleared so the next BT in the same request injects its own id and estimate.
		hasInjectedBtInfoMetadata = false;
	}
	
	@Override
	public void notifyAboutToInjectFooter() {
		notifyAboutToInjectFooter(getCurrentTransactionContext());		
	}
	
	/**
	 * We are ready to inject the footer.
	 */
	void notifyAboutToInjectFooter(IEUMTransactionContext ctc) {
		if (null==ctc)
			return ;
		
		// In cases of multiple Transactions, we need to inject BT first.
		tryInjectBtInfoMetadata(ctc);
		injectBtMetadata(EUMMetadataKey.BT_DURATION, ctc.computeTotalTime());
	
	}
	
	/**
	 * Injects the BT info metadata (BTId and Response Time) only if it was not yet injected
	 * for the current BT.
	 * 
	 * @param ctc
	 */
	private void tryInjectBtInfoMetadata(IEUMTransactionContext ctc) {
		long btId = getCurrentBtId(ctc);
		// A btId of 0 means no context; the flag stops duplicate injection when called from both
		// the footer and BT end.
		if (btId != 0 && !hasInjectedBtInfoMetadata) {
            hasInjectedBtInfoMetadata = true;

			injectBtMetadata(EUMMetadataKey.BT_ID, btId);
			Long art = ctc.getAverageResponseTimeForLastMinute();
			if (art != null) {
				injectBtMetadata(EUMMetadataKey.BT_ESTIMATE_RESPONSE_TIME, art);
			}
		}
	}	


	@Override
	public void notifyUncaughtExceptionFromBTEntryPoint() {
		if (injectedBTUncaughtExceptionMetadata) {
			return;
		}

		injectMetadata(EUMMetadataKey.HAS_ENTRY_POINT_ERRORS, "e", "ADRUM_BTh");
		injectedBTUncaughtExceptionMetadata=true;
	}	


	@Override
	public void notifySnapshotTaken(String snapshotPolicy, boolean inBTThread) {
		if (injectedServerSnapshotTypeMetadata) {
			return;
		}
		
		// HOTSPOT snapshots are not reported
		if (EnumHelper.getNameForEnumConstant(SnapshotPolicy.HOTSPOT, SnapshotPolicy.HOTSPOT).equals(snapshotPolicy)) {
			return;
		}
		
		// An INFLIGHT SLOW SESSION snapshot taken outside the BT thread is injected later
		Boolean eumSnapshotAvailable =
			inBTThread || !EnumHelper.getNameForEnumConstant(SnapshotPolicy.INFLIGHT_SLOW_SESSION, SnapshotPolicy.INFLIGHT_SLOW_SESSION).equals(snapshotPolicy);	
		
		// An inflight slow-session snapshot seen off the BT thread is deferred;
		// safeToWritePendingMetadataToResponseStream writes it as partial later.
		if (!eumSnapshotAvailable) {
			// remember the request, a subsequent event will try to inject it
			needToInjectMetadataOnPartialSnapshot.set(true);
			return;
		}
		
		String eumSnapshotString = getEumSnapshotString(snapshotPolicy); 
		injectMetadata(EUMMetadataKey.SERVER_SNAPSHOT_TYPE, eumSnapshotString, "ADRUM_BTs");
		injectedServerSnapshotTypeMetadata = true;
	}


	@Override
	public void safeToWritePendingMetadataToResponseStream() {
		if (injectedServerSnapshotTypeMetadata) {
			return;
		}
		
		// we need this check to be very fast, in most of the cases we can skip any additional work
		if (needToInjectMetadataOnPartialSnapshot.compareAndSet(true, false)) {
			injectMetadata(EUMMetadataKey.SERVER_SNAPSHOT_TYPE, PARTIAL_SNAPSHOT, "ADRUM_BTs");
			injectedServerSnapshotTypeMetadata = true;
		}
	}
	
	/**
	 * Called at the end of an exit call; for an inflight slow BT injects any pending
	 * partial snapshot metadata.
	 * @param context
	 */
	public static void notifyEUMContextOnExitCallEnd(ICurrentTransactionContext context) {
		if (context == null) return;
		if (!context.isSlowInflightRequest()) return;
		EUMContext eumContext = context.getEUMContext();
		if (eumContext == null) return;
		eumContext.safeToWritePendingMetadataToResponseStream();
	}
		
	

	/**
	 * We discovered a hook for the automatic injection of the header.
	 */
	@Override
	public void notifyFoundHookForAutomaticHeaderInjection() {
		notifyFoundHookForAutomaticHeaderInjection(getCurrentTransactionContext());
	}

	/**
	 * We discovered a hook for the automatic injection of the header.
	 */
	void notifyFoundHookForAutomaticHeaderInjection(IEUMTransactionContext ctc) {
		
		long btId = getCurrentBtId(ctc);
		
		// An id of 0 or less is treated as no BT.
		if (btId <= 0 || ctc.isContinuingTransaction())
			return ;
		
		agentEUMConfiguration.getInjectionTracker().finishLearning(btId);
	}
	
	
	@Override
	public String generateHeader() {
		return agentEUMConfiguration.getInjectedJS();
	}

	@Override
	public StringBuilder generateFooter(StringBuilder buffer) {
		return this.jsGenerator.generateFooter(
				buffer,
				EUMMetadataEncoder.getKeyValueStrings(responseMetadata, currentRequestFacts.isMobileRequest));
	}
	
	public static class CurrentRequestFacts {
		IHttpRequestReflector requestReflector;
		IHttpResponseReflector responseReflector;
		Object request;
		Object response;
		boolean isAjaxRequest; 
		boolean isMobileRequest;
		boolean isHTTPSRequest;
		
		public void load(Object request,Object response, IHttpRequestReflector requestReflector, IHttpResponseReflector responseReflector) {
			this.request = request;
			this.response = response;
			this.requestReflector = requestReflector;
			this.responseReflector = responseReflector;
			readFactsFromRequest(request);
		}

		void readFactsFromRequest(Object request) {
			this.isAjaxRequest = isAjax(request);
			this.isMobileRequest = isMobile(request);
			this.isHTTPSRequest =  StringOperations.eqIgnoresCase("https", requestReflector.getScheme(request));
		}
		
	    private boolean isAjax(Object request) {        
	        String rumHeader = requestReflector.getHeader(request, "ADRUM");
	        if (rumHeader!=null && (rumHeader.contains("isAjax:true") || rumHeader.contains("isAjax: true"))) {
				return true;
			}
	        String xRequestedHeader = requestReflector.getHeader(request, "X-Requested-With");
	        if ("XMLHttpRequest".equals(xRequestedHeader)) {
				return true;
			}
	        return false;
	    }
	    
	    private boolean isMobile(Object request) {
	        String rumHeader_1 = requestReflector.getHeader(request, "ADRUM_1");
	        return (rumHeader_1!=null && rumHeader_1.contains("isMobile:true"));
	    }

		public void reset() {
			this.request = null;
			this.response = null;
			this.requestReflector = null;
			this.responseReflector = null;
			this.isAjaxRequest = false;
			this.isHTTPSRequest = false;
			this.isMobileRequest = false;
		}	
	}
	
	private void tryInjectAllMetadata_responseHeader(boolean okayToWriteCookie) {
		for (EUMMetadataKey key : responseMetadata.keySet()) {
			String m = EUMMetadataEncoder.getKeyValueString(key, responseMetadata.get(key), currentRequestFacts.isMobileRequest);
			this.metadataInjector.tryInjectMetadata_responseHeader(m, 
				currentRequestFacts.request, currentRequestFacts.response, currentRequestFacts.isAjaxRequest, currentRequestFacts.isHTTPSRequest, 
				"ADRUM_BTa", 
				currentRequestFacts.requestReflector, currentRequestFacts.responseReflector,
				currentRequestFacts.isMobileRequest, okayToWriteCookie);
		}
	}
	
	/**
	 * Injects BT-specific metadata. If this method is invoked for the 6th BT of the same web request,
	 * metadata will not be injected.
	 * The cookie name carries the 1-based number of the current BT, e.g. "ADRUM_BT1" for the first BT.
	 * @param key
	 * @param value
	 */
	void injectBtMetadata(EUMMetadataKey key, Object value) {
		if (btHeaderInjectionExcludedByRule) {
			return;
		}
		
		// numBTsSeen is 1-based once a BT starts, so BTs 1 to 5 get cookies ADRUM_BT1 to
		// ADRUM_BT5; the sixth and later are only logged.
		if (numBTsSeen <= maxBTsToInject) {
			injectMetadata(NullableTypeUtil.getNonNullableValue(key), value, "ADRUM_BT" + numBTsSeen);
		}
		else if (logger.isDebugEnabled()){
			logger.debug(String.format(
					"Refusing to inject BT metadata [%s]=[%s] since we are in the [%d]-th BT for this web request (max is [%d])",
					key, value, numBTsSeen, maxBTsToInject));
		}
	}
	
	/**
	 * Records metadata for the response and tries to inject it as response header or cookie.
	 * @param cookieName 
	 * @param key
	 * @param value
	 */
	void injectMetadata(EUMMetadataKey key, Object value, String cookieName) {
		// Metadata outside a request is dropped, not buffered.
		if (State.NO_REQUEST == state)
			return ;
		
        
        // LinkedHashMap keeps insertion order for replay and footer output; a repeated key
        // replaces the value but keeps its first position.
        responseMetadata.put(NullableTypeUtil.getNonNullableValue(key), value);
        boolean okayToWriteCookie = metadataInjector.okayToWriteCookie(currentRequestFacts.request,currentRequestFacts.requestReflector);        
        String m = EUMMetadataEncoder.getKeyValueString(key, value, currentRequestFacts.isMobileRequest);
        this.metadataInjector.tryInjectMetadata_responseHeader(m, 
			currentRequestFacts.request, currentRequestFacts.response, currentRequestFacts.isAjaxRequest, currentRequestFacts.isHTTPSRequest, 
			cookieName, 
			currentRequestFacts.requestReflector, currentRequestFacts.responseReflector,
			currentRequestFacts.isMobileRequest, okayToWriteCookie);
	}
	

	/* 
	 * =============================================================================
	 * Getters and setters and such.
	 * =============================================================================
	 */
	@Override
	public String getClientRequestGUID() {
		return clientRequestGUID;
	}
	
	@Override
	public boolean isAutomaticInjectionEnabled() {
		return automaticInjectionEnabled;
	}

	@Override
	public void notifyInjectedHeader() {
		hasInjectedHeaderField = true;
	}	
	
	@Override
	public boolean hasInjectedHeader() {
		return hasInjectedHeaderField;
	}

	@Override
	public void notifyInjectedFooter() {
		hasInjectedFooterField = true;
	}
	
	@Override
	public boolean hasInjectedFooter() {
		return hasInjectedFooterField;
	}
	
	@Override
	public boolean isInClientRequest() {
		assert null != state;
		return State.IN_FILTER_REQUEST == state;
	}
	
	public ICurrentRequestContext getCurrentRequestContext() {
		return transactionMonitor.getCurrentRequestContext();
	}
	
	public IEUMTransactionContext getCurrentTransactionContext() {
		return currentTransactionContext;
	}
	
	/**
	 * Pull ID from CTC.
	 * 
	 * @return the transaction id, or 0 if there is no CTC
	 */
	public long getCurrentBtId(IEUMTransactionContext ctc) {
		if (null == ctc)
			return 0L;
		return ctc.getTransactionId();
	}
	
	String getGlobalAccountName() {
		return AgentEUMConfiguration.getGlobalAccountName();
	}
	
	/**
	 * Returns "p" for an inflight slow-session policy and "f" for any other, including null.
	 */
	static public String getEumSnapshotString(String snapshotPolicy) {
		String result = FULL_SNAPSHOT;
		// an INFLIGHT SLOW SESSION snapshot is reported as partial
		if  (EnumHelper.getNameForEnumConstant(SnapshotPolicy.INFLIGHT_SLOW_SESSION, SnapshotPolicy.INFLIGHT_SLOW_SESSION).equals(snapshotPolicy)) {
			result = PARTIAL_SNAPSHOT;
		}
		return result;
	}

}
