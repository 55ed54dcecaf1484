package com.cisco.argento.core;

import com.cisco.argento.events.ExceptionEvent;
import com.cisco.argento.events.GenericEvent;
import com.cisco.argento.events.PermissionEvent;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.FilePermission;
import java.net.SocketPermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/*
 * Class representing a full servlet security event
 * 
 * This class is JSON serialized and is sent to the reporting thread by reference
 * 
 * Thread modifications are minimal and are just to accumulate context for each event
 * which is then transferred to this class.
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecurityEvent {

	// These are thread context information, they changed as the transaction moves through
	public static final String ARGENTO_AGENT_THREAD_PREFIX="Cisco-Argento-";
	public static final String MT_AGENT_THREAD_PREFIX="Cisco-Multi-Tenant-Agent-";
	public static final String APM_AGENT_THREAD_PREFIX="AD Thread";
	/**
	 * Context names with this prefix are the ones moved into the event map by
	 * addToTempSecurityEventInfoMap.
	 */
	private static final String PROPOGATE_PREFIX="Info-";
	
	public static final String URL_CONTEXT="URL-Context";
	public static final String STACK_CONTEXT="Stack-Context";
	public static final String SERIAL_CLASS_CONTEXT="Serial-Class-Context";
	
	public static final String HOST_NAME_CONTEXT_SOCKET_RESOLVE=PROPOGATE_PREFIX+"Host-Name-Context";
	public static final String EXECUTE_COMMAND_ARG_CONTEXT=PROPOGATE_PREFIX+"Execute-Command-Arg-Context";
	public static final String EXECUTE_COMMAND_PATH_CONTEXT=PROPOGATE_PREFIX+"Execute-Command-Path-Context";
	
	/**
	 * Static and shared by all events. It is set in startSecurityEvent, so
	 * endAndProcessSecurityEvent would fail with an NPE if start was never called.
	 */
	private static EventProcessor eventProcessor = null;


    
	/**
	 * A plain volatile increment is not atomic. Under concurrency the count is only approximate.
	 */
	@JsonIgnore
	@Getter @Setter
    private static volatile long threadContextMoves=0;		// Keeps track of thread context moves
	
	/**
	 * Incremented without a lock, so concurrent events can share or skip an id.
	 */
	private static volatile long securityEventCount=0;
	
	@Getter
	public String event_id;							// ID of this transaction

	@JsonIgnore
	@Getter
	private Object transactionStartServlet=null;  	// Marks the servlet that started a transaction to swallow nested transactions

	@JsonIgnore
	@Getter @Setter
	private Object transactionStartRequest=null;  	// Marks the request that started a transaction

	
	@JsonIgnore
	@Getter @Setter
	private Map<String,String> tempSecurityEventInfoMap;  // Accumulates event info in the thread to be transferred to the final transaction map

	@Getter
	private long securityEventCountId=0L;

	@JsonIgnore
	@Getter @Setter
	private Map<String,String> applicationStaticDetails = null;      // Main static application details i.e. app name, tier name, node name etc. 

	public void setTransactionStartContext(Object srv,Object req) {
		this.transactionStartServlet = srv;
		this.transactionStartRequest = req;
	}
	
	
	/**
	 * Compares by reference, so a nested call from the same servlet object is recognized as part
	 * of the same transaction.
	 */
	public boolean isThereTransactionStartContext(Object srv) {
		return((srv == this.transactionStartServlet));
	}

    public Map<String,String> getTransaction_details_map() {
    	return (this.transaction_details_map);
    }

    
    public String toString() {
    	return(toDisplayString());
    }
    
    public String toDisplayString() {
			
    	StringBuilder eventBuf = new StringBuilder();
    	
   		eventBuf.append("\n======> Security Event ");

   		eventBuf.append("\nSecurity Event: " + this.isTransactionEvent());
		for (String key:this.transaction_details_map.keySet()) {
			eventBuf.append("\n" + key + ":" + this.transaction_details_map.get(key));			
		}
		for (GenericEvent ge:this.transaction_generic_event_list) {
			eventBuf.append("\n" + ge.toString());
		}
		for (ExceptionEvent ee:this.transaction_exception_event_list) {
			eventBuf.append("\n" + ee.toString());
		}
		for (PermissionEvent pe:this.transaction_permission_event_list) {
			eventBuf.append("\n" + pe.toString());
		}
   		
   		
   		eventBuf.append("\n======> End Security Event ");
   		
   		return(eventBuf.toString());

    }
    
	// Debug what is going on when things are going wrong in production
	@JsonIgnore
	public void checkNullJson() throws Exception {
		HandlerUtils handlerUtils = ArgentoPicoContainer.getInstance(HandlerUtils.class);
		handlerUtils.checkNullMap(this.transaction_details_map,"map,transaction_details_map","Security Event");
		handlerUtils.checkNullList(this.transaction_generic_event_list,"transaction_generic_event_list","Security Event");
		handlerUtils.checkNullList(this.transaction_exception_event_list,"transaction_exception_event_list","Security Event");
		handlerUtils.checkNullList(this.transaction_permission_event_list,"transaction_permission_event_list","Security Event");
	}

	/**
	 * Only the three event lists count; the details map does not. This needs startSecurityEvent
	 * first, or the lists are null.
	 */
	public boolean haveEventToSend() {
		return (this.transaction_generic_event_list.size() > 0 ||
			this.transaction_exception_event_list.size() > 0 ||
			this.transaction_permission_event_list.size() > 0);
	}
	
    //
    // Special header info for a transaction / server / application
    //
    @JsonIgnore
    @Getter
    private boolean nonTransaction;

    /**
     * An event counts as a transaction only if a start request was set. Non-transaction events
     * leave it null.
     */
    @JsonIgnore
    public boolean isTransactionEvent() {
    	return (this.transactionStartRequest != null);
    }
    
    public long start_time_epoch_msec;
    
    public long stop_time_epoch_msec;

    @Setter
    public String blocked_reason;			// Filled in if the event is blocked with the reason

	@Getter
	@JsonIgnore
	@Setter
    private String eventIdOnRequest;		// Event ID carried on the inbound request

    
    // 
    // Main transaction details: platform, application, tier, node, IP, URI, userid, protocol, port
    //
    public Map<String,String> transaction_details_map;

    //
    // A complete set of all "generic" events for the current transaction detailing all events and description
    //
    public List<GenericEvent> transaction_generic_event_list;

    // 
    // A complete set of all security exceptions for the current transaction detailing all events and description
    //
    public List<ExceptionEvent> transaction_exception_event_list;

    // 
    // A complete set of all SECURITY MANAGER "Permission(s)" for the current transaction detailing all events
    // and description
    //
    public List<PermissionEvent> transaction_permission_event_list;
    
	/**
	 * Must run after startSecurityEvent creates the map, otherwise putAll throws an NPE.
	 */
	public void initTransactionDetails() {
		if (applicationStaticDetails != null) {
			this.addTransactionDetail(applicationStaticDetails);
		}
	}
	
	public void addTransactionDetail(String key,String detail) {
		this.transaction_details_map.put(key, detail);
	}

	public void addTransactionDetail(Map<String,String> staticServletDetailsMap) {
		this.transaction_details_map.putAll(staticServletDetailsMap);
	}
	

	/**
	 * Only file "execute" permissions and all socket permissions move context. Other permission
	 * types leave the map unchanged but still create it.
	 */
	public void addToTempSecurityEventInfoMap(Map<String,Object> threadEventInfo,
		Permission perm,
		MTAgentTenantAPI mtAgentTenantAPI) {

		if (this.tempSecurityEventInfoMap == null) {
			this.tempSecurityEventInfoMap = new HashMap<String,String>();
		}

		this.addToMapAndRemoveFromThreadEventInfo(mtAgentTenantAPI,this.tempSecurityEventInfoMap,perm,
			FilePermission.class,"execute", 
			new String[]{EXECUTE_COMMAND_ARG_CONTEXT, EXECUTE_COMMAND_PATH_CONTEXT});

		this.addToMapAndRemoveFromThreadEventInfo(mtAgentTenantAPI,this.tempSecurityEventInfoMap,perm,
			SocketPermission.class,"*", 
			new String[]{HOST_NAME_CONTEXT_SOCKET_RESOLVE});
	}
	
	//
	// Copy context from event thread context to the event map and lastly remove it from thread context
	//
	// This allows the context to persist across threads i.e. resolve to IP address in the main thread
	//    and then closing connection in the closing thread
	private void addToMapAndRemoveFromThreadEventInfo(
		MTAgentTenantAPI mtAgentTenantAPI,
		Map<String,String> eventInfoMap,
		Permission perm, 
		Class classMatch,
		String actionMatch,
		String[] threadContextNames) {
		
		// Matches the exact class, so subclasses of FilePermission or SocketPermission do not
		// match. "contains" is a substring test on the action list, e.g. "read,execute".
		if ((perm.getClass() == classMatch) &&
			((actionMatch.equals("*") || (perm.getActions().contains(actionMatch)) == true))) {
			
			for(String threadContextName:threadContextNames) {
		
				// The true argument fetches and removes in one call, so each context value moves
				// into the map only once.
				String arg = (String) mtAgentTenantAPI.getThreadContext(threadContextName,true);
				if (arg != null) {
					threadContextMoves++;
					eventInfoMap.put(threadContextName,arg);
				}
			}
		}
	}
	
	
	public void startSecurityEvent() {
		this.startSecurityEvent(false);
	}
	

	/**
	 * Non-transaction events keep start time 0 as a marker. Calling this again resets every list
	 * and the details map.
	 */
	public void startSecurityEvent(boolean isNonTransaction) {
		eventProcessor = ArgentoPicoContainer.getInstance(EventProcessor.class);
		eventProcessor.incrementTransactions();

		
		// Initial timer counts - for non transactions the start time is 0
		this.start_time_epoch_msec = (isNonTransaction == true) ? 0 : System.currentTimeMillis();
		
		// Init event lists
		this.transaction_generic_event_list = new ArrayList<GenericEvent>();
		this.transaction_permission_event_list = new ArrayList<PermissionEvent>();
		this.transaction_exception_event_list = new ArrayList<ExceptionEvent>();
		this.transaction_details_map = new HashMap<String,String>();
		
		this.nonTransaction = isNonTransaction;
		
	}
	

	// Callbacks (if allowed) happen even if the event is not going to be sent upstream
	public void endAndProcessSecurityEvent(String eventId, boolean doSendEvent,boolean allowCallback) {

		// The callback runs even when the event is not sent, so inline SDK callbacks see all
		// completed events.
		if (allowCallback) {
			SecurityEventInlineCallbackManager.getManager().callSecurityEventCompleteCallbacks(eventId,this);
		}

		if (doSendEvent == false) {
			return;			
		}

		this.stampEvent(eventId);
		// Counter for debugging in Diags
		SecurityEvent.securityEventCount++;
		// The id is read after a non-atomic increment. Two concurrent events may get the same
		// number.
		securityEventCountId = securityEventCount;
		
		eventProcessor.processEventOnTransactionEnd(this);
	}

	
	public void stampEvent(String eventId) {
		this.event_id = eventId;
		this.stop_time_epoch_msec = System.currentTimeMillis();
	}

}
