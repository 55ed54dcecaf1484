package com.cisco.argento.utils;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * This class provides event utilities per multi-tenant support.
 * We use the constructor parameter @param mtAgentTenantAPI to find the appropriate tenant configurations.
 */
public class EventUtils {
	public static final String CURRENT_TRANSACTION_SECURITY_EVENT = "securityEventId";
	private final MTAgentTenantAPI mtAgentTenantAPI;
	
	  /**
	   * Per-thread flag that starts false, so events stay enabled on a thread until
	   * disableEventsForThread() is called on that same thread.
	   */
	  private final ThreadLocal<Boolean> disableEventsForThread = new ThreadLocal<Boolean>() {
	        @Override public Boolean initialValue() {
	            return new Boolean(false);
	        }
	  };
	  
	  // Concurrent access 
	  private final Map<Thread, String> disableEventsThreadHash = 
			  Collections.synchronizedMap(new WeakHashMap<Thread, String>());
	  
	  // used for a global on / off (per tenant).
	  private boolean enableEventsGlobal = true;
	
	public EventUtils(MTAgentTenantAPI mtAgentTenantAPI) {
				
		this.mtAgentTenantAPI = mtAgentTenantAPI;
	}

	
	/**
	 * Reads the security event stored in the tenant thread context under
	 * CURRENT_TRANSACTION_SECURITY_EVENT. Returns null when no transaction has been started on
	 * this context.
	 */
	public SecurityEvent getTransactionSecurityEventCache() {
		return (SecurityEvent) mtAgentTenantAPI.getThreadContext(CURRENT_TRANSACTION_SECURITY_EVENT); 
	}
	
	public void initTransactionSecurityEventCache(SecurityEvent se) {
		mtAgentTenantAPI.setThreadContext(CURRENT_TRANSACTION_SECURITY_EVENT, se);
	}
	
	public void clearTransactionSecurityEventCache() {
		// The second argument is passed as true here but not in
		// getTransactionSecurityEventCache(). The value read is dropped, so this call is used only
		// for that flag.
		mtAgentTenantAPI.getThreadContext(CURRENT_TRANSACTION_SECURITY_EVENT, true);
	}
	
	/**
	 * append to an initiated transaction (start *must* already be initiated - can be across threads)
	 */
	public SecurityEvent getCurrentOrCreateNonTransactionSecurityEvent() { 
		
		// A global disable takes priority over both transaction and non-transaction events.
		if (!enableEventsGlobal) {
			return null;    // return null for events if this tenant is disabled.
		}
		
		SecurityEvent transSecurityEvent = getTransactionSecurityEventCache();
		// A fallback event from the current batch is returned only when all three hold: no
		// transaction is active, policy allows non-transaction events, and the thread name passes
		// the filter. Otherwise the result may be null.
		if (transSecurityEvent == null && 
				AgentPolicy.getPolicy().isAllowNonTransactionEvents() &&
				isNonTransactionThreadIncluded()) {
				SecurityEvent sb = ArgentoPicoContainer.getInstance(EventProcessor.class).getCurrentSecurityEventBatch().
					getNonTransactionEvent();
				return sb;
		}
		return transSecurityEvent; 
	}
	
	public String maskMessageSensitiveDataForTenantIfSet(String message) {

		// When masking is on, the tenant is looked up from this instance and the message is masked
		// with that tenant's rules. A null message is returned unchanged.
		if (AgentPolicy.isAllowEventPIIMaskingProperty() == true && message != null) { 
			
			String tenantContext =  mtAgentTenantAPI.getTenantNameFromObject(this);
			
			return mtAgentTenantAPI.maskMessageSensitiveDataForTenant(tenantContext, message);
		}
		return message;
	}
	
	public String maskMessageSensitiveDataInKeyValuePairs(String key, String value) {

		// we send on the key, the value will be masked if necessary
		if (AgentPolicy.isAllowEventPIIMaskingProperty() == true && key != null) { 
			
			return mtAgentTenantAPI.maskMessageSensitiveDataInKeyValuePairs(key, value);
		}
		return value;
	}
	
	public String maskMessageForEvent(String msg) {

		if (AgentPolicy.isAllowEventPIIMaskingProperty() == true && msg != null) { 
			
			return mtAgentTenantAPI.maskMessageSensitiveDataForMaskingGroup(
					"Argento-Event-Masking-Group", msg);
		}
		return msg;
	}

	public boolean enabledBasedOnTransactionSettings() {
		return isTransactionActive() || AgentPolicy.getPolicy().isAllowNonTransactionEvents(); // allow nontransactions in vanilla transaction rules   
	}

	public boolean isTransactionActive() {
		return getTransactionSecurityEventCache() != null;
	}

	public void disableEventsForThread() {
		disableEventsForThread.set(true);
	}
	
	public void enableEventsForThread() {
		disableEventsForThread.set(false);
	}
	
	public void disableEventsGlobal() {
		enableEventsGlobal = false;
	}
	
	public void enableEventsGlobal() {
		enableEventsGlobal = true;
	}
	
	public  void waitEnableEventsGlobal() {
		// Blocks the calling thread, polling once a second, until enableEventsGlobal() is called.
		// It never times out, and an interrupt does not end the wait.
		while (enableEventsGlobal == false) {
			try {
				Thread.sleep(1000);  
			}catch (Exception e) {
				// do nothing here - cant do anything with failure here
			}
		}
	}
	
	public boolean isEnableEventsGlobal() {
		return enableEventsGlobal;
	}

	public String getEventId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Adds otherThread to the disabled map, so events are off for that thread.
	 */
	protected void disableEventsForThread(Thread otherThread) {
		disableEventsThreadHash.put(otherThread, "");
	}
 
	
	/**
	 * yesNo false adds the thread to the disabled map, and true removes it. The map holds threads
	 * weakly, so entries for dead threads can be collected.
	 */
	protected void enableEventsForThread(Thread otherThread, boolean yesNo) {
		if (!yesNo) {
			disableEventsThreadHash.put(otherThread, "");
		} else {
			disableEventsThreadHash.remove(otherThread);
		}
	}
	
	
	public boolean isEventsDisabledForThread() {
		// Events are off if either the map entry set through enableEventsForThread(Thread,
		// boolean) exists or the thread-local flag is set.
		return (disableEventsThreadHash.get(Thread.currentThread())!= null ||
				disableEventsForThread.get().booleanValue());
	} 
	
	public boolean isDebug() {
		return mtAgentTenantAPI.isDebug();
	}
	
	public boolean isAgentThreadExclude() {
		
		String threadName = Thread.currentThread().getName();
		// Matching is by thread-name prefix only, so any thread named with one of these prefixes
		// is excluded.
		if (threadName.startsWith("Cisco-Argento-")  || threadName.startsWith("Cisco-Multi-Tenant-Agent-") || threadName.startsWith("AD Thread")) {
			return true;
		 }
		
		return false;
	}

	
	public boolean isAppDOnStackForExcludeDecision(String stackTrace) { // TODO cache based on
		List<String> vendorList = AgentPolicy.getPolicy().getExcludeExcludeEventOnStackForVendors();
		if (vendorList != null) {
			for (String vendor : vendorList) {
				// Plain substring test against the whole stack trace text. The first vendor found
				// returns true, and a null list returns false.
				if (stackTrace.contains(vendor)) {
					return true;
				}
			}
		}

		return false;
	}
	
	public boolean isThreadExcluded() {
		if (isAgentThreadExclude()) return true;
		
		// The property-based exclude list is checked first, if present. The policy's exclude list
		// is then checked in either case.
		if (AgentPolicy.getPolicy().isPropertyEventExcludeThreadsExists() ) {
			if (mtAgentTenantAPI.doesMatchObjectWrapper(AgentPolicy.getPolicy().getPropertyEventExcludeThreads(), 
											  Thread.currentThread().getName())) {
				return true;
			}
		}
		return mtAgentTenantAPI.doesMatchObjectWrapper(AgentPolicy.getPolicy().getEventExcludeThreads(), 
				  					Thread.currentThread().getName());
	}
	
	public boolean isNonTransactionThreadIncluded() {
		// An empty filter array includes every thread.
		if (AgentPolicy.getPolicy().getNonTransactionsThreadFilter().length == 0) return true;  // empty is a wildcard
		return mtAgentTenantAPI.doesMatchObjectWrapper(AgentPolicy.getPolicy().getNonTransactionsThreadFilter(), 
				  					Thread.currentThread().getName());
	}
	
	public String checkAndAdjustContentSize(String inbound){
		int maxSize = (int) AgentPolicy.getPolicy().getEventMaxAddContentSize();	// TODO cache this 
		if (inbound.length() <= maxSize) {
			return inbound;
		}

		// Cuts the string to its first maxSize chars. For example, with maxSize 100, a 250-char
		// string keeps chars 0 to 99. A null inbound throws.
		return inbound.substring(0, maxSize);
		
	}

}
