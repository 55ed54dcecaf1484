/*
 * A SecurityManager subclass that sees every permission check, turns the checks that qualify into
 * security events, and can throw ArgentoSecurityException to block a check. Each check runs
 * _checkPermission, then recordPermission (timing and stats), then recordPermissionCore (thread,
 * startup delay, filter section and stack exclusion), then _recordPermissionCore, then
 * processPermissionEvent. processPermissionEvent attaches a PermissionEvent to the current or a
 * non-transaction SecurityEvent. Events are switched off for the thread while a check runs, so
 * permission checks raised by the agent's own work are skipped. Per-thread context slots carry the
 * resolved host name, the execute command and a cached stack between these calls.
 */
package com.cisco.argento.securitymanager;

import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.PermissionEvent;
import com.cisco.argento.events.learning.LearnedEventExcludeUtils;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.loadhandlers.SecurityManagerLoadHandler;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.management.AgentPolicy.PermissionFilter;
import com.cisco.argento.management.AgentPolicy.PermissionFilteringSection;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.cisco.mtagent.tenant.MTAgentTenantAPI.TenantPolicyMatchObjectWrapper;

import java.io.FilePermission;
import java.lang.reflect.Field;
import java.net.SocketPermission;
import java.security.Permission;
import java.security.Policy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;

public class AgentSecurityManager extends SecurityManager {
	// Pass thru to provide permission check and events
	
	
	public static final String ALLOW_UT_EXECUTION_THREAD_NAME = "SM-Unit-Test";
	/**
	 * Divisor from nanoseconds to milliseconds; integer division truncates, so 2,500,000 ns
	 * reports as 2 ms.
	 */
	private static final long NANO_CONVERT = 1000000L;
	private final SecurityManagerLoadHandler securityManagerLoadHandler;
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final EventUtils eventUtils;
	private final ServletUtils servletUtils;
	private final HandlerUtils handlerUtils;
	private final LearnedEventUtils learnedEventUtils;
	private final LearnedEventExcludeUtils learnedEventExcludeUtils;
	private final EventProcessor eventProcessor;
	
	
	private final String MATCH_ALL_ACTION = "*";
	/**
	 * Per-check latency limit from the tenant API; recordPermission counts and may log each timed
	 * check that runs longer than this.
	 */
	private final long selfMonitoringLatencyThresholdNano;
	private Field contextField;
	private Field priviledgedField;
	
	@Getter
	private final AgentSecurityManagerStats agentSecurityManagerStats;
	@Getter @Setter
	private boolean permissionChecksEnabled;
	
	private static final String STACK_SKIP_TO = "java.lang.SecurityManager";
	
	public static final String WEB_DIRECTORY_DYNAMIC_CONTENT_DIR = "WEB_APPS_DIRECTORY";
	public static final String APP_DIRECTORY_DYNAMIC_CONTENT_DIR = "APPLICATION_DIRECTORY";	
	public static final String APM_AGENT_DYNAMIC_CONTENT_DIR = "APM_AGENT_DIR";	
	private static final String ARGENTO_INSTANCE_DYNAMIC_CONTENT_DIR = "ARGENTO_AGENT_INSTANCE_DIR";
	public static final String ARGENTO_AGENT_DYNAMIC_CONTENT_DIR = "ARGENTO_AGENT_DIR";	
	
	/**
	 * The constructor ends by processing the existing exclude file, so learned exclusions are in
	 * place before the first permission event is checked against them.
	 */
	public AgentSecurityManager(SecurityManagerLoadHandler securityManagerLoadHandler,
			MTAgentTenantAPI mtAgentTenantAPI, HandlerUtils handlerUtils, EventUtils eventUtils, ServletUtils servletUtils, LearnedEventUtils learnedEventUtils,
			LearnedEventExcludeUtils learnedEventExcludeUtils, EventProcessor eventProcessor) {
		this.securityManagerLoadHandler = securityManagerLoadHandler;
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.eventUtils = eventUtils;
		this.servletUtils = servletUtils;
		this.handlerUtils = handlerUtils;
		this.eventProcessor = eventProcessor;
		this.agentSecurityManagerStats = new AgentSecurityManagerStats();
		this.permissionChecksEnabled = !mtAgentTenantAPI.isUnitTesting();
		this.learnedEventUtils = learnedEventUtils;
		this.learnedEventExcludeUtils = learnedEventExcludeUtils;
		
		this.selfMonitoringLatencyThresholdNano = mtAgentTenantAPI.getSelfMonitoringLatencyThresholdNano();
		
		// Load the existing exclude file
		learnedEventExcludeUtils.processExistingExcludeFile();
	}
	

	/**
	 * Returns true when any action string listed for the permission's simple class name occurs as
	 * a substring of its actions. For example, with a map entry FilePermission -> ["read"], a
	 * FilePermission with actions "read,write" returns true. A null map or no entry for the class
	 * returns false.
	 */
	public boolean matchedActionPermissionFilter(Permission perm) {
		Map<String, List<String>> permissionActionFilterMap = AgentPolicy.getPolicy().getEventExcludeActionFilterMap();
		if (permissionActionFilterMap != null) {
			List<String> actionList = permissionActionFilterMap.get(perm.getClass().getSimpleName());
			if (actionList != null) {
				for (String action: actionList) {
					if (perm.getActions().contains(action)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	

	@Override
	public void checkPermission(Permission perm) {
		_checkPermission(perm, null);
	}
	@Override
	public void checkPermission(Permission perm, Object context) {
		_checkPermission(perm, context);
	}
	
	/**
	 * The cheap guards run first: the global switch, the per-thread switch, then the action
	 * exclude filter. Only after these does the thread's event switch get turned off for the rest
	 * of the check.
	 */
	private void _checkPermission(Permission perm, Object context) {

		if (!eventUtils.isEnableEventsGlobal()) {
			return;
		}

		if (eventUtils.isEventsDisabledForThread()) {
			return;
		}

		if (matchedActionPermissionFilter(perm)) {
			return;
		}

		// Disable events for this thread while handling the check, so nested checks are not processed
		eventUtils.disableEventsForThread();

		try {
			
			// Must call after disabling events, to prevent recursive loop
			if (mtAgentTenantAPI.isUnitTesting() && !Thread.currentThread().getName().equals(ALLOW_UT_EXECUTION_THREAD_NAME)) {
				// Not the thread we are looking for...
				eventUtils.enableEventsForThread();
				return;
			}

			if (mtAgentTenantAPI.isDebug()) {
				mtAgentTenantAPI.logDebug("Checking permission" +  perm + " from thread " + Thread.currentThread() + ", in-transaction:  " + eventUtils.enabledBasedOnTransactionSettings());
			
			}

			// This is for  a perms filter to report the dns name instead of ip/port when handling socket connections (vs bind, listen)
			if (perm.getActions().equals("resolve")) {
				// The stored name stays in this thread's context, and getModifiedTargetForFilter
				// appends it to later SocketPermission targets on the same thread.
				mtAgentTenantAPI.setThreadContext("Info-Host-Name-Context", perm.getName());
			}

			// See if we QUALIFY to PROCESS, and record permission events if "permissionChecksEnabled"
			// Blocking permissions throw
			if (mtAgentTenantAPI.isAgentInitted() && eventUtils.enabledBasedOnTransactionSettings()
					&& permissionChecksEnabled) {
				// recordPermission may throw ArgentoSecurityException from deep in the call chain;
				// that is how a blocking filter section denies the check.
				recordPermission(perm, context);
			}
		} catch (Throwable t) {
			// Rethrow blocking exceptions
			if (t instanceof ArgentoSecurityException) {
				if (AgentPolicy.getPolicy().isEventBlockEraseStack()) {
					mtAgentTenantAPI.eraseStackTrace(t);
				}
				
				eventProcessor.incrementBlockedTransactionBasedOnPermissionPolicy();
				
				finishPermission();
				throw t;
			}
			mtAgentTenantAPI.logError("Error in AgentSecurityManager permission check: " + mtAgentTenantAPI.getStackTrace(t));
		} 
		
		// Normal exit path: clears the cached stack and re-enables events for this thread.
		finishPermission();
	}
	
	private void finishPermission() {
		removeStackCache();
	
		eventUtils.enableEventsForThread();
	}
	
	/**
	 * Timing is taken only when doTiming is on; a startStamp of 0 marks an untimed call. For
	 * example, with a 5,000,000 ns threshold, a first check of 8,000,000 ns adds 1 to
	 * exceededThreshold and sets maxLatency to 8,000,000. Because it is also the new maximum, it
	 * counts a self-monitoring event and logs a warning showing 8 ms.
	 */
	private boolean recordPermission(Permission perm, Object context) {
		long startStamp = mtAgentTenantAPI.doTiming() ? System.nanoTime() : 0;
		agentSecurityManagerStats.attemptedPermissionCalls.incrementAndGet();

		boolean status = recordPermissionCore(perm, context);

		if (startStamp != 0) {
			long latency = System.nanoTime() - startStamp;
			agentSecurityManagerStats.latency.addAndGet(latency);
			boolean exceededThreshold = latency > selfMonitoringLatencyThresholdNano;
			if (exceededThreshold) {
				agentSecurityManagerStats.exceededThreshold.incrementAndGet();
			}
			// A warning is logged only when a latency is both a new maximum and over the
			// threshold, so repeated slow calls that are no slower than the worst so far stay
			// silent.
			if (latency > agentSecurityManagerStats.maxLatency.get()) {
				agentSecurityManagerStats.maxLatency.set(latency);
				if (exceededThreshold) {
					agentSecurityManagerStats.selfMonitoringEvents.incrementAndGet();
					mtAgentTenantAPI.logWarning("Self Monitoring Security Manager Event (" + 
							latency/NANO_CONVERT  + " ms) for handler entry for handler " + perm + ", average latency is: " + 
							calcLatency(agentSecurityManagerStats) + 
							" ms, calls: " + agentSecurityManagerStats.attemptedPermissionCalls.get() + ", " +
							" exceeding thresholds: " + agentSecurityManagerStats.exceededThreshold);
				}
			}

		}
		return status;
	}
	
	/**
	 * Returns false when the check is skipped. The order is thread exclusion, startup wait period,
	 * filter section lookup, then stack exclusion, so the stack is only captured once a filter
	 * section has matched.
	 */
	private boolean recordPermissionCore(Permission perm, Object context) {

		if (eventUtils.isThreadExcluded()) {
			return false;
		}
		
		// Check Timing, if inside wait period for first perm event, bail
		if (System.currentTimeMillis() < AgentPolicy.getPolicy().getEventPermissionAfterTimeMs() && !mtAgentTenantAPI.isUnitTesting()) {
			return false;
		}
		
		// Check filter.  Null indicates no matching filter section.
		String modifiedTarget = getModifiedTargetForFilter(perm);
		PermissionFilteringSection permissionFilteringSection = getMatchingPermissionFilterFilteringSection(perm.getClass().getSimpleName(), modifiedTarget, perm.getActions(), AgentPolicy.getPolicy());
				
		if (permissionFilteringSection == null) {
			return false;
		}
		
		
		// Check Stack Filter, if match then bail
		// Note that we do automatic exclusion on Appd classes.
		if (!checkStackToExclude()) {
			return false;
		}

		return _recordPermissionCore(permissionFilteringSection, perm, modifiedTarget, context);
	}
	
	/**
	 * The library source passed to the event is always "Unknown" here. A block is thrown only when
	 * an event was actually recorded, the section is blocking and the policy allows runtime
	 * blocking. An excluded or rate-limited event therefore never blocks. The method returns true
	 * in every other case.
	 */
	private boolean _recordPermissionCore(PermissionFilteringSection permissionFilteringSection, Permission perm, String modifiedTarget, Object context) {
							
		String library_source = "Unknown"; 
				
		agentSecurityManagerStats.permissionCalls.incrementAndGet();
			
		boolean didEvent = processPermissionEvent(permissionFilteringSection, perm, modifiedTarget, library_source);
		
		if (didEvent) {
			if (permissionFilteringSection.isBlock()) {
				if (AgentPolicy.getPolicy().isArgentoAllowBlockingRuntime()) {
					throw new ArgentoSecurityException(getMessage(permissionFilteringSection, perm, true));
				}
			}
		}
		
		return true;
	}
	
	private boolean processPermissionEvent(PermissionFilteringSection permissionFilteringSection, Permission perm, String modifiedTarget, String library_source) {

		// Step 1, establish the TRANSACTION (for perm events)
		SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent(); // No trans, get non-trans!
		// With no SecurityEvent available nothing can hold the permission event, so nothing is
		// recorded and nothing is blocked.
		if (se == null) {
			return false;
		}
		
		// Drops any stack cached while the section was being matched, so the next getStackAndCache
		// call in this method captures a new one.
		removeStackCache();
		
		// Step 2, if learning is enabled, bail if the event is excluded/rate-limited
		long suppressedEvents = 0;    // number of suppressed events, passed along with the permission event
		if (AgentPolicy.getPolicy().isEventTrackLearnedEvents()) {
			
			String[] args = null;
			// Lean mode leaves the target out of the learned-event key, so permissions that differ
			// only in target share one learned entry.
			if (AgentPolicy.getPolicy().isEventTrackLearnedEventsLeanMode()) {
				args = new String[] {perm.getClass().getName(), perm.getActions()};
			} else {
				args = new String[] {perm.getClass().getName(), perm.getActions(), modifiedTarget};
			}
			
			// -1 means excluded or rate-limited
			suppressedEvents = learnedEventExcludeUtils.isLearnedEventExcludedOrSuppressed(
					permissionFilteringSection.isBlock(), 0, args, STACK_SKIP_TO, getStackAndCache().elements, perm.toString(), AgentPolicy.getPolicy().getSecurityEventFrequencyMs());
			if (suppressedEvents == -1) {
				return false;
			}
		}
		
		
		String stackTrace = getStackAndCache().stack;
		// This longer text with thread and stack is used only for logging; msg is then replaced by
		// the section message for the event itself.
		String msg = "Thread: " + Thread.currentThread().getName() + " Permission:" + perm + "\nStack:" + stackTrace;
			
		// Log
		logPermission(perm, msg, modifiedTarget);
		
		// Add to PermissionEvent collection
		agentSecurityManagerStats.permissionEvents.incrementAndGet();

		msg = getMessage(permissionFilteringSection, perm, false);
		// Copies the thread's context map into the SecurityEvent before the permission event is
		// added to it.
		se.addToTempSecurityEventInfoMap(mtAgentTenantAPI.getThreadContextMap(), perm, mtAgentTenantAPI);
		PermissionEvent.addPermissionEvent(msg, perm, stackTrace, library_source, se, suppressedEvents);

		return true;
	}
	
	
	/**
	 * Writes to stdout and to the policy's permission log stream when each is configured.
	 * Exceptions from the stream write are caught and dropped, so logging cannot change the
	 * outcome of the check.
	 */
	private void logPermission(Permission perm, String msg, String modifiedTarget) {
		
		if (AgentPolicy.getPolicy().isEventStdout()) {
			System.out.println(msg);
		}
		if (AgentPolicy.getPolicy().getPermissionsEventLogStream() != null) {
			try {
				String logMsg = "Permission " + perm.getClass().getName() + " (" + perm.getActions() + ") for target " + modifiedTarget;
				AgentPolicy.getPolicy().getPermissionsEventLogStream().write(("\n" + logMsg).getBytes());
			} catch(Exception e) {}
		}
		
		
		if (mtAgentTenantAPI.isDebug()) {
			mtAgentTenantAPI.logDebug("Recording and processing permission" + perm + " from thread " + Thread.currentThread());
		}
		
	}

	
	/**
	 * Average latency in ms per attempted call, with 0 when there are no calls. For example,
	 * 30,000,000 ns over 10 calls gives 3,000,000 ns, which is 3 ms.
	 */
	private long calcLatency(AgentSecurityManagerStats agentSecurityManagerStats) {
		if (agentSecurityManagerStats.attemptedPermissionCalls.get() == 0) {
			return 0;
		}
		return (agentSecurityManagerStats.latency.get()/agentSecurityManagerStats.attemptedPermissionCalls.get())/NANO_CONVERT;
		
	}
	
	
    /**
     * Builds an HTML fragment with one <br>-separated line per value: security manager and policy
     * state, the counters, latencies in ms, and the upper-case directory conversions.
     */
    public String getStats() {
		StringBuilder sbuf = new StringBuilder();

		sbuf.append("<br>Security Manager: " + System.getSecurityManager());

		sbuf.append("<br>Original Security Manager: " + securityManagerLoadHandler.getCustomersSecurityManager());
		
		sbuf.append("<br>Original Policy: " + securityManagerLoadHandler.getOriginalPolicy());
		
		sbuf.append("<br>Security Policy: " + Policy.getPolicy());		
		
		sbuf.append("<br>Number of Direct Calls bypassing Security Manager: " + securityManagerLoadHandler.getDidDirectCalls());
		
		sbuf.append("<br>Instrument Security Manager: " + securityManagerLoadHandler.isInstrumentingASecurityManager());
		
		sbuf.append("<br>Attempted Permission Calls: " + agentSecurityManagerStats.attemptedPermissionCalls);
		
		sbuf.append("<br>Permission Calls: " + agentSecurityManagerStats.permissionCalls);
		
		sbuf.append("<br>Permission Events: " + agentSecurityManagerStats.permissionEvents);

		sbuf.append("<br>Failed Permission Calls: " + agentSecurityManagerStats.permissionCallFailures);
		
		// Unlike calcLatency, this converts the total to ms before dividing, so 30 ms over 10
		// calls shows 3, and any sub-ms remainder is lost first.
		sbuf.append("<br>Average Latency: " + (agentSecurityManagerStats.attemptedPermissionCalls.get() != 0? (agentSecurityManagerStats.latency.get()/NANO_CONVERT)/agentSecurityManagerStats.attemptedPermissionCalls.get() : 0));
		sbuf.append("<br>Total Latency: " + (agentSecurityManagerStats.latency.get()/NANO_CONVERT) + " ms");
		sbuf.append("<br>Max Latency " + agentSecurityManagerStats.maxLatency.get()/NANO_CONVERT + " ms");
		sbuf.append("<br>Self Monitoring Events: " + agentSecurityManagerStats.selfMonitoringEvents);
		
		
		
		sbuf.append("<br>Event Learning Enabled: " + AgentPolicy.getPolicy().isEventTrackLearnedEvents());
		
		sbuf.append("<br>Conversion for APPLICATION_DIRECTORY: " + AgentPolicy.getPolicy().getServletMethodHandler().getAppPathUpperCaseMatch());
		sbuf.append("<br>Conversion for APM_AGENT_DIR is : " + BootstrapLoadHandler.getApmAgentInstallDirUpperCaseMatch());
		sbuf.append("<br>Conversion for ARGENTO_AGENT_INSTANCE_DIR: " + mtAgentTenantAPI.getInstanceDirUpperCaseMatch());
		sbuf.append("<br>Conversion for ARGENTO_AGENT_DIR: " + mtAgentTenantAPI.getAgentHomeUpperCase());
		return sbuf.toString();
	}
	
    
	/**
	 * An empty filter array matches nothing, so for the exclude stack filter an empty list
	 * excludes no stack.
	 */
	private boolean doesMatchStackFilter(String toMatch, TenantPolicyMatchObjectWrapper[] filters) {
		// An empty filter list matches nothing
		if (filters.length == 0) {
			return false;
		}
			
		for (TenantPolicyMatchObjectWrapper filter: filters) {
			if (filter.doesMatch(toMatch)) {
				return true;
			}
		}
		return false;
	}
	
	// Key of the perm name and action
	// The wildcard action is  *
	public String getPermissionFilterKey(String permName, String action) {
		// Plain concatenation with no separator; for example "FilePermission" with "*" gives
		// "FilePermission*". Lookups into the policy's permission filter map use these keys.
		return permName + action;
	}
	
	/**
	 * Pairs the formatted stack string, used for matching and messages, with the raw elements that
	 * the learned-event check takes. It is stored per thread under "Stack-Context" until
	 * removeStackCache drops it.
	 */
	class CachedStack {
		final String stack;
		final StackTraceElement[] elements;
		
		CachedStack(String stack, StackTraceElement[] elements) {
			this.stack = stack;
			this.elements = elements;
			
		}
	}
    
    /**
     * Tries the wildcard-action filter first, then each comma-separated action in order. The first
     * matching section wins, except that a later blocking section replaces a non-blocking one. For
     * example, with actions "connect,resolve": the wildcard gives non-blocking A, "connect" gives
     * blocking B, "resolve" gives non-blocking C, and the result is B. With an empty filter map
     * the result is null.
     */
    public PermissionFilteringSection getMatchingPermissionFilterFilteringSection(String permName, String permissionTarget, String permissionAction, AgentPolicy agentPolicy) {

		if (agentPolicy.getPermissionFilterMap().size() == 0) {
			return null;
		}
		
		// Take the first match, overridden by a later blocking match
		PermissionFilteringSection appliedPermissionFilteringSection = null;
		PermissionFilteringSection tempPermissionFilteringSection = null;
		PermissionFilter wildCardPermission = (PermissionFilter) AgentPolicy.getPolicy().getPermissionFilterMap().get(getPermissionFilterKey(permName, MATCH_ALL_ACTION));
		if (wildCardPermission != null) {
			tempPermissionFilteringSection = _getMatchingPermissionFilterFilteringSection(wildCardPermission.permissionFilteringSections, permissionTarget);
			
			if (tempPermissionFilteringSection != null) {
				appliedPermissionFilteringSection = tempPermissionFilteringSection;
			}
		}
		if (permissionAction != null) {
			PermissionFilter tempPermissionFilter = null;
			// Splits on bare commas with no trimming, so each part must equal an action string
			// exactly as it appears in the map key.
			for (String action: permissionAction.split(",")) {
				tempPermissionFilteringSection = null;
				tempPermissionFilter = (PermissionFilter) agentPolicy.getPermissionFilterMap().get(getPermissionFilterKey(permName, action));
				if (tempPermissionFilter != null) {
					tempPermissionFilteringSection = _getMatchingPermissionFilterFilteringSection(tempPermissionFilter.permissionFilteringSections, permissionTarget);
				}
				if (tempPermissionFilteringSection != null) {
					// We take first hit, or the first WORST case action
					if (appliedPermissionFilteringSection == null) {
						appliedPermissionFilteringSection = tempPermissionFilteringSection;
					} else {
						if (tempPermissionFilteringSection.isBlock() 
								&& !appliedPermissionFilteringSection.isBlock()) {// ie, not block!
							appliedPermissionFilteringSection = tempPermissionFilteringSection;
						}
						
					}
				}
				
			}
		}
		
		return appliedPermissionFilteringSection;
    }
    
	/**
	 * Scans the sections in array order and returns the first one whose target passes its include
	 * and exclude lists and whose extra match lists, if any, also pass. It returns null if no
	 * section qualifies.
	 */
	private AgentPolicy.PermissionFilteringSection _getMatchingPermissionFilterFilteringSection(AgentPolicy.PermissionFilteringSection[]  permissionFilteringSections, String permissionTarget) {
		
		boolean additionalMatch = false;
		for (PermissionFilteringSection permissionFilteringSection: permissionFilteringSections) {
			if (mtAgentTenantAPI.doesMatchObjectWrappers(true, permissionFilteringSection.getTargetListMatches().getIncludeListMatchObjectWrappers(), permissionTarget)
					&& 
				    !mtAgentTenantAPI.doesMatchObjectWrappers(false, permissionFilteringSection.getTargetListMatches().getExcludeListMatchObjectWrappers(), permissionTarget)) {
				
				// Target matches, check any additional match lists
				additionalMatch = true;
				if (permissionFilteringSection.isAdditionalMatchInfo()) {
				   additionalMatch = checkRemainingSectionMatchLists(permissionFilteringSection);
				}
				if (additionalMatch) {
					return permissionFilteringSection;
				}
			}
		}
		
		return null;
	}
	/**
	 * The extra lists are checked in order: stack, header, parameter, thread. Each runs only while
	 * isMatch is still true, and a null list is skipped. If no SecurityEvent is available, the
	 * header and parameter checks are skipped and the earlier result is kept.
	 */
	private boolean checkRemainingSectionMatchLists(PermissionFilteringSection permissionFilteringSection) {
		// Anything to reject it is an outright failure
		boolean isMatch = true;
		
		if (permissionFilteringSection.getStackListMatches() != null) {
			
			String stack = getStackAndCache().stack;
			// When the tenant asks for upper-case matching, the stack is upper-cased before the
			// stack patterns are applied.
			if (mtAgentTenantAPI.isDoUpperCaseMatch()) {
				stack = stack.toUpperCase();
			}
			isMatch =  mtAgentTenantAPI.doesMatchObjectWrappers(true, permissionFilteringSection.getStackListMatches().getIncludeListMatchObjectWrappers(), stack) 
				&& !mtAgentTenantAPI.doesMatchObjectWrappers(false, permissionFilteringSection.getStackListMatches().getExcludeListMatchObjectWrappers(), stack); 
		}
		if (isMatch && permissionFilteringSection.getHeaderListMatches() != null) {
			
			SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
			if (se != null) {
				isMatch = mtAgentTenantAPI.doesMatchObjectWrappersServletInfo(
						true, 
						permissionFilteringSection.getHeaderListMatches().getIncludeListMatchObjectWrappers(), 
						se.getTransactionStartRequest(), true) 
					&& !mtAgentTenantAPI.doesMatchObjectWrappersServletInfo(
						false, 
						permissionFilteringSection.getHeaderListMatches().getExcludeListMatchObjectWrappers(), 
						se.getTransactionStartRequest(), true);
			}
		}
		if (isMatch && permissionFilteringSection.getParameterListMatches() != null) {
			SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
			if (se != null) {
				isMatch = mtAgentTenantAPI.doesMatchObjectWrappersServletInfo(
						true, 
						permissionFilteringSection.getParameterListMatches().getIncludeListMatchObjectWrappers(), 
						se.getTransactionStartRequest(), false) 
					&& !mtAgentTenantAPI.doesMatchObjectWrappersServletInfo(
						false, 
						permissionFilteringSection.getParameterListMatches().getExcludeListMatchObjectWrappers(), 
						se.getTransactionStartRequest(), false);
			}
		}
		
		if (isMatch && permissionFilteringSection.getThreadListMatches() != null) {
			String name = Thread.currentThread().getName();
			isMatch = mtAgentTenantAPI.doesMatchObjectWrappers(true, permissionFilteringSection.getThreadListMatches().getIncludeListMatchObjectWrappers(), name)
				&& !mtAgentTenantAPI.doesMatchObjectWrappers(false, permissionFilteringSection.getThreadListMatches().getExcludeListMatchObjectWrappers(), name);
				
		}
		
		return isMatch;
	}
    
    /**
     * Adds context to the target for filtering. A FilePermission whose actions include "execute"
     * gains the command argument from the thread context, so "/bin/sh" with command "-c ls"
     * becomes "/bin/sh -c ls". A SocketPermission target "srv:443" with host context "srv" becomes
     * "srv:443 (srv)". The class test uses ==, so subclasses of these permissions are not changed.
     */
    public String getModifiedTargetForFilter(Permission perm) {
		
		String modifiedTarget = perm.getName(); 
		
		if (perm.getClass() == FilePermission.class && perm.getActions().contains("execute")) {
			String command = (String)mtAgentTenantAPI.getThreadContext("Info-Execute-Command-Arg-Context");
			if (command != null) {
				modifiedTarget = modifiedTarget + " " + command;
			}
 		} else if (perm.getClass() == SocketPermission.class) {
			String host = (String) mtAgentTenantAPI.getThreadContext("Info-Host-Name-Context");
			if (host != null) {
				modifiedTarget = modifiedTarget + " (" + host + ")";
			}
		}
		
		return modifiedTarget;
	}
	

	/**
	 * Captures at most one stack per thread until removeStackCache clears it. Under unit testing
	 * the full stack is formatted; otherwise the tenant API formats it using STACK_SKIP_TO.
	 */
	private CachedStack getStackAndCache() {
		CachedStack cachedStack = (CachedStack) mtAgentTenantAPI.getThreadContext("Stack-Context");
		if (cachedStack == null ) {
			
			StackTraceElement[] elements = new Throwable().getStackTrace();
			String stack  = null;
			if (mtAgentTenantAPI.isUnitTesting()) {
				// Unit tests need the full stack
				stack = mtAgentTenantAPI.stackTraceToString(elements);
			} else {
				stack = mtAgentTenantAPI.stackTraceToString(elements, STACK_SKIP_TO, "*");
			}
			cachedStack =  new CachedStack(stack, elements);
			mtAgentTenantAPI.setThreadContext("Stack-Context", cachedStack);
		}
		
		
		return cachedStack;
	}

	private void removeStackCache() {
		// Remove it every time, so nested perm events can recalc the data
		mtAgentTenantAPI.getThreadContext("Stack-Context", true);	
	}
	

	/**
	 * Returns true to keep processing. It returns false when the event utilities mark the stack
	 * for exclusion or any exclude stack filter matches it. An empty filter array excludes
	 * nothing.
	 */
	private boolean checkStackToExclude() {
		String stackTrace = getStackAndCache().stack;
		
		if (eventUtils.isAppDOnStackForExcludeDecision(stackTrace)) {
			return false;
		}
		return !(doesMatchStackFilter(stackTrace, AgentPolicy.getPolicy().getEventExcludeStackFilter()));		
		
	}

	/**
	 * A section without its own message gets a generic unauthorized-context text; otherwise the
	 * section's message is followed by the requested permission.
	 */
	private String getMessage(PermissionFilteringSection permissionFilteringSection, Permission perm, boolean isBlock) {
		String sectionMessage = permissionFilteringSection.getMessage();
		if (sectionMessage == null) {
			return "Permission " + perm + " was not granted due to Unauthorized Context...";
		} 
	
		return sectionMessage + " - Permission requested: " + perm.toString();
	}
	
	/**
	 * All counters are AtomicLong because permission checks run on many threads at once and update
	 * them concurrently.
	 */
	@Getter
    public static class AgentSecurityManagerStats {

			AtomicLong attemptedPermissionCalls =  new AtomicLong();
			AtomicLong latency = new AtomicLong();
			AtomicLong maxLatency = new AtomicLong();
			AtomicLong permissionCalls = new AtomicLong();
			AtomicLong permissionEvents = new AtomicLong();
			AtomicLong permissionCallFailures = new AtomicLong();
			AtomicLong selfMonitoringEvents = new AtomicLong();
			AtomicLong exceededThreshold = new AtomicLong();
			
		AgentSecurityManagerStats() {}

		/**
		 * Resets all eight counters to zero; each reset is a separate atomic set, so a check
		 * running at the same time may still add to a counter that has already been cleared.
		 */
		public void clear() {
			attemptedPermissionCalls.set(0);	
			latency.set(0);
			maxLatency.set(0);
			permissionCalls.set(0);
			permissionEvents.set(0);
			permissionCallFailures.set(0);
			selfMonitoringEvents.set(0);
			exceededThreshold.set(0);
		}
	}
}
