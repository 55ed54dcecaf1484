package com.cisco.argento.methodhandlers;

import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.core.RuntimeInfo;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.InfrequentEvents;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.events.reports.ReportEventBuilder;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;

public class ServletServiceMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {
	/* http header commands used in processCiscoCommand */
	public static final String HTTP_HEADER_CISCO_COMMAND_BLOCK = "block";
	public static final String HTTP_HEADER_CISCO_COMMAND_SEND_CONFIGURATION = "configuration-event";
	public static final String HTTP_HEADER_CISCO_COMMAND_SEND_COMPONENTS = "components-event";
	public static final String HTTP_HEADER_CISCO_COMMAND_SEND_CONNECTIONS = "connections-event";

	private static final String HTTP_HEADER_APPDYNAMICS = "singularityheader";

	private static final String RECURSIVE_ENTRY_CONTEXT= "Recursive-Entry";
	
	/* if the ignore unauthenticated user check is set, no events will be sent based on unauthenticated users */
	private static final boolean ignoreUnauthUserCheck = (MTAgentTenantAPI.getPropertyOrEnv("argento.no.authenticated.user.checks", "false").equalsIgnoreCase("true") == true);

	private final HandlerUtils handlerUtils;
	private final ServletUtils servletUtils;
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final EventUtils eventUtils;
	private final EventProcessor eventProcessor;
	private final ReportEventBuilder reportEventBuilder;
	private final RuntimeInfo runtimeInfo;
	private final InfrequentEvents infrequentEvents;
	@Getter @Setter
	private boolean dumpRequests;
	@Getter @Setter
	private boolean setHeadersOnRequest;
	
	//Used to map the servlet/filter object to it's static details
	@Getter
	private final Map<Object, ServletStats> servletStatsHash;
	@Getter
	private long requestCount;

	private ServletUtils.ApplicationServerProfile applicationServerProfile;
	private boolean pathAttempted;
	@Getter
	private String appType;
	@Getter
	private String appPath;
	@Getter
	private String appPathUpperCaseMatch;

	public ServletServiceMethodHandler(HandlerUtils handlerUtils, ServletUtils servletUtils,
	                                   MTAgentTenantAPI mtAgentTenantAPI,
	                                   EventUtils eventUtils,
	                                   EventProcessor eventProcessor,
	                                   ReportEventBuilder reportEventBuilder,
	                                   RuntimeInfo runtimeInfo,
	                                   InfrequentEvents infrequentEvents) {
		/* initialize default values */
		this.dumpRequests = false;
		this.setHeadersOnRequest = false;
		this.pathAttempted = false;
		this.appPath = null;
		this.appType = null;
		// This value stands in until setApplicationHome runs. It is not a real path, so upper-case
		// path matching finds nothing before the first request.
		this.appPathUpperCaseMatch = "NeverMatch";

		this.handlerUtils = handlerUtils;
		this.servletUtils = servletUtils;
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.eventUtils = eventUtils;
		this.eventProcessor = eventProcessor;
		this.reportEventBuilder = reportEventBuilder;
		this.runtimeInfo = runtimeInfo;
		this.infrequentEvents = infrequentEvents;
		// Weak keys let servlet or filter instances that are unloaded with their web application
		// drop out of the map. The synchronized wrapper is needed because requests on many threads
		// read and insert entries.
		this.servletStatsHash = Collections.synchronizedMap(new WeakHashMap<>());
	}

	/**
	 * Set the application home.
	 * Reads the application server profile and sets appPath and appType from it,
	 * along with the value used for upper case path matching and whether headers are set on request entry.
	 */
	private void setApplicationHome() {
		applicationServerProfile = servletUtils.getApplicationServerProfile();
		appPath = applicationServerProfile.getPath();
		appType = applicationServerProfile.getName();

		if (appPath != null) {
			mtAgentTenantAPI.log("Web Application home discovered from property is " + appPath);
			appPathUpperCaseMatch = mtAgentTenantAPI.isDoUpperCaseMatch() ? appPath.toUpperCase() : appPath;
		} else {
			mtAgentTenantAPI.logError("Unable to get the My Application server home from properties...");
		}
		setHeadersOnRequest = servletUtils.doSetHeadersOnRequest();

		if (setHeadersOnRequest) {
			mtAgentTenantAPI.log("NOTE: Setting up to add headers in the handlerEntry...");
		}
	}

	/**
	 * The processCiscoCommandOnEntry looks for the request control header (or parameter) defined in the policy
	 * and if found processes the commands accordingly.
	 * commands can be:
	 * block
	 * executes the blocking action
	 *
	 * configuration-event
	 * send a snapshot of the current configuration defined for the agent
	 *
	 * components-event
	 * send a snapshot of the current components running for the agent
	 *
	 * connections-event
	 * send a snapshot of the current connections for the agent
	 *
	 * @param args servlet service method arguments
	 * @param se the current security event
	 * @throws SecurityException if a blocking action is called
	 */
	private void processCiscoCommandOnEntry(Object[] args, SecurityEvent se) throws SecurityException {
		// args[0] is the servlet request. The value found is cast to String, so a non-String
		// header or parameter value would throw ClassCastException.
		Object ciscoCommand = servletUtils.getInsertedHeaderOrParameter(args[0], AgentPolicy.getPolicy().getRequestControlHeader());
		if (ciscoCommand != null) {
			String ciscoCommandString = (String) ciscoCommand;
			// The command match ignores case. A value that matches none of the four commands does
			// nothing.
			if (((String) ciscoCommand).equalsIgnoreCase(HTTP_HEADER_CISCO_COMMAND_BLOCK)) {
				servletUtils.executeBlockingAction();
			} else if (((String) ciscoCommand).equalsIgnoreCase(HTTP_HEADER_CISCO_COMMAND_SEND_CONFIGURATION)) {
				reportEventBuilder.sendConfigurationDetailsEvent(true, "Cisco Command");
			} else if (((String) ciscoCommand).equalsIgnoreCase(HTTP_HEADER_CISCO_COMMAND_SEND_COMPONENTS)) {
				reportEventBuilder.sendComponentDetailsEvent(true, "Cisco Command");
			} else if (((String) ciscoCommand).equalsIgnoreCase(HTTP_HEADER_CISCO_COMMAND_SEND_CONNECTIONS)) {
				reportEventBuilder.sendSocketConnectionDetailsEvent(true, "Cisco Command");
			}
		}
	}

	/**
	 * add the AppDynamics node, app and tier names if the node name is defined
	 *
	 * @param detailsMap map to add values to
	 */
	private void addAppdPropertiesToMap(Map<String, String> detailsMap) {
		// The value "undefined" is read as meaning no node name is set. In that case none of the
		// three names are added.
		if (!BootstrapLoadHandler.getAppdNodeName().equalsIgnoreCase("undefined")) {
			detailsMap.put("tx.appd.node.name", BootstrapLoadHandler.getAppdNodeName());
			detailsMap.put("tx.appd.app.name", BootstrapLoadHandler.getAppdAppName());
			detailsMap.put("tx.appd.tier.name", BootstrapLoadHandler.getAppdTierName());
		}
	}

	/**
	 * Gets static information for a servlet.
	 *
	 * @param servlet The servlet object
	 */
	private ServletStats getServletStats(Object servlet, Object requestObject) {

		/* servlet details are only gathered once per servlet. */
		ServletStats servletStats = servletStatsHash.get(servlet);
		// The get-then-put pair is not atomic. Two first requests at the same time can both build
		// stats, and the later put replaces the earlier entry.
		if (servletStats == null) {
			// The stack depth of 6 and the request dump are taken only from the first request seen
			// for this servlet. Later requests only raise the counters.
			servletStats = new ServletStats(servlet.getClass().getName(), mtAgentTenantAPI.getStackTrace(6),
			                                setHeadersOnRequest, servletUtils.dumpHttpRequest(requestObject).replace("\n", "<br>"));
			servletStatsHash.put(servlet, servletStats);
			updateServletDetails(servletStats, requestObject);
		}
		// The requests count goes up on both entry and exit, so one full transaction adds 2 for
		// the instance that started it.
		servletStats.requests++;
		return servletStats;
	}

	private void updateServletDetails(ServletStats servletStats, Object requestObject) {
		addAppdPropertiesToMap(servletStats.detailsMap);

		Object servletContext = servletUtils.getServletContext(requestObject);
		servletStats.servletContext = servletContext;
		Object appName = servletUtils.getServletContextName(servletContext);
		String path = servletUtils.getWebPath(servletContext);
		String serverName = servletUtils.getServerName(servletContext);

		// Missing values are recorded as "Unknown" so every detail key is present in the map.
		// appName is left as null on the stats object itself.
		servletStats.detailsMap.put("tx.detail.appname", (appName != null) ? appName.toString() : "Unknown");
		servletStats.detailsMap.put("tx.detail.webapp.path", (path != null) ? path : "Unknown");
		servletStats.detailsMap.put("tx.detail.app.path", (appPath != null) ? appPath : "Unknown");
		servletStats.detailsMap.put("tx.detail.app.type", (appType != null) ? appType : "Unknown");
		servletStats.detailsMap.put("tx.detail.server.name", (serverName != null) ? serverName : "Unknown");

		servletStats.path = (path != null) ? path.toString() : "Unknown";
		servletStats.appName = (appName != null) ? appName.toString() : null;
		servletStats.appPath = appPath;
		servletStats.appType = appType;
		servletStats.serverName = serverName;

		mtAgentTenantAPI.log("Setting the Servlet Details: \n" + servletStats.toString().replace("<br>", "\n"));
	}

	/**
	 * the incrementEntryCount looks in the thread context for a cached counter for recursive
	 * transaction site handling, creating it if needed
	 *
	 * @return the entry count after incrementing
	 */
	private int incrementEntryCount() {
		// this returns null if not set
		AtomicInteger entryCount = (AtomicInteger) mtAgentTenantAPI.getThreadContext(RECURSIVE_ENTRY_CONTEXT);
		if (entryCount == null) {
			entryCount = new AtomicInteger();
			mtAgentTenantAPI.setThreadContext(RECURSIVE_ENTRY_CONTEXT, entryCount);
		}
		return entryCount.incrementAndGet();
	}

	private int decrementEntryCount() {
		// this returns null if not set
		AtomicInteger entryCount = (AtomicInteger) mtAgentTenantAPI.getThreadContext(RECURSIVE_ENTRY_CONTEXT);
		if (entryCount == null) {
			// -1 marks a thread that has no counter. Any value of 1 or less lets handlerExit go
			// on, so an exit without a recorded entry is still checked against the transaction
			// state.
			return -1;
		}
		return entryCount.decrementAndGet();
	}

	@Override
	public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
		boolean isFilter = method.equals("doFilter");
		if ((isFilter) && (AgentPolicy.getPolicy().isExcludeTransactionsServletFilter())) {
			return;
		}
		// Re-entrant calls on the same thread, such as a filter chaining into a servlet, only
		// raise the counter, so the outermost call alone drives the transaction. The matching
		// decrement in handlerExit keeps the count balanced.
		if (incrementEntryCount() > 1) {
			return;
		}
		// requestCount is a plain long that is updated under a lock on this handler. Only the
		// outermost entry on each thread increments it.
		boolean firstRequest;
		synchronized (this) {
			requestCount++;
			firstRequest = (requestCount == 1);
		}
		// The application home and first-transaction event enabling happen once, on the first
		// counted request. They run before the thread exclusion, so even a thread-excluded
		// request triggers them.
		if (firstRequest) {
			// call setApplicationHome only on first transaction
			setApplicationHome();
			if (AgentPolicy.getPolicy().isEventWaitFirstTransaction()) {
				eventUtils.enableEventsGlobal();
				mtAgentTenantAPI.log("Have the first transaction, now enabling events...");
			}
		}

		if (eventUtils.isThreadExcluded()) {
			return;
		}
		if (eventUtils.isTransactionActive()) {
			return;
		}

		//args [0] - request
		//args [1] - response
		Object requestObject = args[0];

		// Events stay off while the agent itself reads the request, so its own calls don't raise
		// events against the transaction. They are turned back on only after the guarded block
		// finishes without a block exception.
		eventUtils.disableEventsForThread();

		SecurityEvent se = new SecurityEvent();
		se.startSecurityEvent();
		se.setTransactionStartContext(inst, requestObject);
		// The stats are looked up by the servlet or filter instance, not by its class. Two
		// instances of one class get separate details and counters.
		ServletStats servletStats = getServletStats(inst, args[0]);
		se.setApplicationStaticDetails(servletStats.detailsMap);
		eventUtils.initTransactionSecurityEventCacheForThread(se);

		if (eventUtils.isDebug() || dumpRequests) {
			mtAgentTenantAPI.logDebug(servletUtils.dumpHttpRequest(requestObject));
		}

		// this throws a security exception if URL is to be filtered via Argento policy
		try {
			// A policy block throws ArgentoSecurityException here. The command header,
			// insecure-request count and header setup after it are then skipped.
			servletUtils.blockServletBasedOnClientPolicy(requestObject);
			// process any cisco command headers to produce special agent responses
			if (AgentPolicy.getPolicy().isRequestControlHeaderActive()) {
				processCiscoCommandOnEntry(args, se);
			}
			boolean isSecure = servletUtils.isSecure(requestObject);
			if (!isSecure) {
				servletStats.inSecureRequests++;
				infrequentEvents.addUnencryptedHttpEvent(servletUtils.getFullURL(requestObject));
			}

			// With headers set on entry, the event id is fixed now and stored on the event, so
			// handlerExit reuses the same id rather than creating a new one.
			if (setHeadersOnRequest) {
				String eventId = getEventId(requestObject);
				se.setEventIdOnRequest(eventId);
				setEventIdHeader(args[1], eventId);
				setSecurityHeaders(args[1]);
			}
		} catch (ArgentoSecurityException argentoSecurityException) {
			if (AgentPolicy.getPolicy().isEventBlockEraseStack()) {
				mtAgentTenantAPI.eraseStackTrace(argentoSecurityException);
			}
			// handlerExit is called directly here, so the thread counter is balanced and the
			// transaction cache is cleared before the exception goes back to the container.
			// Without it the next request on this pooled thread would count as nested and be
			// skipped.
			handlerExit(argentoSecurityException, inst, args, className, method, signature, id);
			throw argentoSecurityException;
		}
		eventUtils.enableEventsForThread();
	}

	@Override
	public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id) {
		boolean isFilter = method.equals("doFilter");
		if ((isFilter) && (AgentPolicy.getPolicy().isExcludeTransactionsServletFilter())) {
			return;
		}
		// This pairs with the increment in handlerEntry. An outer entry at count 1 reaches 0 here
		// and goes on. Nested exits stay above 1 and return, except the one at 2, which falls
		// through and is then stopped by the transaction start-context check below.
		if (decrementEntryCount() > 1) {
			return;
		}

		if (eventUtils.isThreadExcluded()) {
			return;
		}
		if (!eventUtils.isTransactionActive()) {
			// No transaction context, just return.
			mtAgentTenantAPI.log("Warning - Servlet Service handlerExit with no transaction active for URL: " + servletUtils.getFullURL(args[0]));
			return;
		}
		SecurityEvent se = eventUtils.getTransactionSecurityEventCacheForThread();
		// Only the instance that recorded the start context ends the transaction. Other instances
		// that are still active on the thread leave it running.
		if (!se.isThereTransactionStartContext(inst)) {
			// the transaction was not started by this object
			return;
		}

		eventUtils.disableEventsForThread();

		try {
			Object requestObject = args[0];
			Object responseObject = args[1];
			String type = servletUtils.getContentType(responseObject);
			String request = servletUtils.getFullURL(requestObject);
			/* check the excluded transactions based on URLs & type */
			if (!mtAgentTenantAPI.doesMatchObjectWrapper(AgentPolicy.getPolicy().getExcludeTransactionUrls(), request.toString()) &&
			    !mtAgentTenantAPI.doesMatchObjectWrapper(AgentPolicy.getPolicy().getExcludeTransactionTypes(), type)) {
				String eventId = null;
				if (!setHeadersOnRequest) {
					eventId = getEventId(requestObject);
				} else {
					eventId = se.getEventIdOnRequest();
				}
				ServletStats servletStats = getServletStats(inst, args[0]);
				checkUnsafeCookies(request, responseObject, servletStats);
				
				/* May ignore this check */
				if (!ignoreUnauthUserCheck && servletUtils.isUnauthenticatedUser(requestObject)) {
					servletStats.unauthenticatedUser++;
					infrequentEvents.addUnauthenticatedUserEvent(request);
				}
				setTransactionDetails(inst, request.toString(), requestObject, responseObject, se);
				servletUtils.checkSecurityHeaders(responseObject); // log infrequent event if missing.
				// Whether an event will be sent is taken before the headers and parameters are
				// added. Those extra details are added only when an event goes out.
				boolean doSendEvent = se.haveEventToSend();
				if (!setHeadersOnRequest) {
					setSecurityHeaders(responseObject);
				}
				
				/* if we are going to be sending the event, add headers, set event id & params */
				if (doSendEvent) {
					if (!setHeadersOnRequest) {
						setEventIdHeader(responseObject, eventId);
					}
					if (AgentPolicy.getPolicy().isSendEventAddHttpHeaders()) {
						servletUtils.addHeadersToMap(requestObject, se.getTransaction_details_map());
					}
					if (AgentPolicy.getPolicy().isSendEventAddHttpParams()) {
						servletUtils.addParametersToMap(requestObject, se.getTransaction_details_map());
					}
				}

				if (eventUtils.isDebug()) {
					mtAgentTenantAPI.logDebug(servletUtils.dumpHttpResponse(requestObject, responseObject));
				}
				// end the security event and process it
				se.endAndProcessSecurityEvent(eventId,doSendEvent, true);
			}
		} catch (Exception e) {
			mtAgentTenantAPI.logError("Error with request..." + e + ", stack: " + mtAgentTenantAPI.getStackTrace(e));
		}
		// Clearing all thread context also drops the recursion counter. The next request on this
		// pooled thread then starts again from zero.
		mtAgentTenantAPI.clearThreadContext();
		eventUtils.clearTransactionSecurityEventCacheForThread();
		eventUtils.enableEventsForThread();
	}

	private void checkUnsafeCookies(String request, Object responseObject, ServletStats servletStats) {
		Collection<String> unsafeCookieList = servletUtils.getResponseCookies(responseObject);
		if (unsafeCookieList != null) {
			for (String unsafeCookie : unsafeCookieList) {
				if (servletUtils.isUnsafeCookie(unsafeCookie)) {
					servletStats.unsafeCookies++;
					infrequentEvents.addUnsafeCookieGenericEvent(unsafeCookie, request);
				}
			}
		}
	}

	private String getEventId(Object requestObject) {
		String eventId = getEventIdFromAPMAgent(requestObject);
		if (eventId == null) {
			eventId = eventUtils.getEventId();
		}
		return eventId;
	}

	private String getEventIdFromAPMAgent(Object requestObject) {
		String eventId = null;
		String[] altEventIdHeaders = AgentPolicy.getPolicy().getAltEventIdHeaders();
		if ((altEventIdHeaders != null) && (altEventIdHeaders.length > 0)) {
			// if any of the header values match return from this method
			for (String eventIdheader : altEventIdHeaders) {
				eventId = (String) servletUtils.getInsertedHeaderOrParameter(requestObject, eventIdheader);
				if (eventId != null) {
					return eventId;
				}
			}
		}
		return null;
	}

	/**
	 * adds the event id to the response header
	 *
	 * @param responseObject response object
	 * @param eventId        the event id
	 */
	private void setEventIdHeader(Object responseObject, String eventId) {
		if (AgentPolicy.getPolicy().isSendEventInHeader()) {
			servletUtils.setHeader(responseObject, "appdynamics.securityEventId", eventId);
		}
	}

	/**
	 * adds the standard security headers to the response object
	 *
	 * @param responseObject the response object
	 */
	private void setSecurityHeaders(Object responseObject) {
		servletUtils.addSecurityHeaders(responseObject);
	}

	/**
	 * Adds the transaction details of the request to the security event.
	 *
	 * @param servlet        servlet associated with the transaction
	 * @param url            the full URL of the request
	 * @param requestObject  the request object
	 * @param responseObject the response object
	 */
	private void setTransactionDetails(Object servlet, String url, Object requestObject, Object responseObject, SecurityEvent se) {
		se.initTransactionDetails();
		se.addTransactionDetail("tx.detail.url", url);
		se.addTransactionDetail("tx.detail.thread", Thread.currentThread().getName());
		setAppDynamicsTxInfo(requestObject, responseObject, se);

		String authType = servletUtils.getAuthType(requestObject);
		if (authType != null) {
			se.addTransactionDetail("tx.detail.auth.type", authType);
		}
		Principal principal = (Principal) servletUtils.getUserPrincipal(requestObject);
		if (principal != null) {
			se.addTransactionDetail("tx.detail.user", principal.getName());
			for (String role : AgentPolicy.getPolicy().getCheckRoles()) {
				boolean inRole = servletUtils.isUserInRole(requestObject, role);
				if (inRole) {
					se.addTransactionDetail("tx.detail.role." + role, "true");
				}
			}
			Object sessionObject = servletUtils.getSessionObject(requestObject);
			if (sessionObject != null) {
				Object id = mtAgentTenantAPI.getMethodValueNoException("getId", sessionObject);
				// getMethodValueNoException can return null. Its result is dereferenced here
				// without a check.
				se.addTransactionDetail("tx.detail.session.id", id.toString());
			}
		}
		String address = servletUtils.getLocalAddress(requestObject);
		int port = servletUtils.getLocalPort(requestObject);
		se.addTransactionDetail("tx.detail.server.address", address);
		se.addTransactionDetail("tx.detail.server.port", Integer.toString(port));

		String raddress = servletUtils.getClientAddress(requestObject);
		int rport = servletUtils.getRemotePort(requestObject);
		se.addTransactionDetail("tx.detail.client.address", raddress);
		se.addTransactionDetail("tx.detail.client.port", Integer.toString(rport));

		// The server name is read from the details map, which holds Object values, and passed on
		// as a String, possibly null.
		runtimeInfo.updateServerNameFromRequest(se.getTransaction_details_map().get("tx.detail.server.name"));
	}

	private void setAppDynamicsTxInfo(Object requestObject, Object responseObject, SecurityEvent se) {
		String inCorrelationHdr = servletUtils.getHeader(requestObject, HTTP_HEADER_APPDYNAMICS);
		// Both values are read from the request's singularityheader, so the in and out details are
		// always equal when either is present.
		String outCorrelationHdr = servletUtils.getHeader(requestObject, HTTP_HEADER_APPDYNAMICS);
		if (inCorrelationHdr != null) {
			se.addTransactionDetail("tx.detail.in.correlation", inCorrelationHdr);
		}
		if (outCorrelationHdr != null) {
			se.addTransactionDetail("tx.detail.out.Correlation", outCorrelationHdr);
		}
	}

	public String showServletStats() {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append("<br><br>Servlet Details==><br>");
		for (ServletStats servletStats : servletStatsHash.values()) {
			sbuf.append(servletStats.toString());
		}
		return sbuf.toString();
	}

	//Static details and counters kept for each servlet or filter object.
	static class ServletStats {
		final String name;
		String serverName;
		String path;
		String appPath;
		String appName;
		String appType;
		long requests;
		long unsafeCookies;
		long inSecureRequests;
		long unauthenticatedUser;
		final String stack;
		final Map<String, String> detailsMap;
		Object servletContext;
		final boolean headersOnRequest;
		final String requestDump;

		ServletStats(String name, String stack, boolean headersOnRequest, String requestDump) {
			this.name = name;
			this.stack = stack;
			this.headersOnRequest = headersOnRequest;
			this.detailsMap = new ConcurrentHashMap<>();
			this.requestDump = requestDump;
		}

		@Override
		public String toString() {
			StringBuilder sbuf = new StringBuilder();
			sbuf.append("<br>Servlet Name: " + name + "<br>");
			sbuf.append("<br>Servlet Path: " + path + "<br>");
			sbuf.append("<br>Set headers in request: " + headersOnRequest + "<br>");
			sbuf.append("<br>Application Path: " + appPath + "<br>");
			sbuf.append("<br>Application Name: " + appName + "<br>");
			sbuf.append("<br>Application Type: " + appType + "<br>");
			sbuf.append("<br>Server Name: " + serverName + "<br>");
			sbuf.append("<br>Servlet Calls: " + requests + "<br>");
			sbuf.append("<br>Unsafe Cookie Calls: " + unsafeCookies + "<br>");
			sbuf.append("<br>Insecure Calls: " + inSecureRequests + "<br>");
			sbuf.append("<br>Unauthenticated User Calls: " + unauthenticatedUser + "<br>");

			sbuf.append("<br>First Request: <br>" + requestDump + ": <br>");
			// The stored request dump already has its newlines turned into line breaks for HTML
			// display. The stack is converted here when the text is printed.
			sbuf.append("<br>Call Stack: <br>" + stack.replace("\n", "<br>") + ": <br>");
			return sbuf.toString();
		}
	}

}
