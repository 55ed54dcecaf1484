/*
 * Serves as a JVM security manager that never calls the superclass check; each permission check
 * instead becomes a possible security event, and under a blocking policy it throws to stop the
 * operation. Both checkPermission overloads go to _checkPermission, which applies global,
 * per-thread and action filters, marks the thread busy and calls recordPermission.
 * recordPermission times recordPermissionCore, which finds the policy filter section for the
 * permission's class, target and actions, applies stack exclusion and learned-event suppression,
 * and records a PermissionEvent. A per-thread stack cache under the Stack-Context key is shared by
 * the matching and recording steps and dropped when each check ends, and AgentSecurityManagerStats
 * counters feed getStats.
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
	
	/**
	 * Only a thread with exactly this name gets its checks processed while the tenant API reports
	 * unit testing; every other thread returns early from _checkPermission.
	 */
	public static final String ALLOW_UT_EXECUTION_THREAD_NAME = "SM-Unit-Test";
	
	/**
	 * Nanoseconds per millisecond, used to turn the nanoTime-based latencies into the whole
	 * milliseconds shown in logs and getStats.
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

	/**
	 * Action suffix that getMatchingPermissionFilterFilteringSection appends to the permission
	 * class name to look up the filter that applies to every action of that class.
	 */
	private final String MATCH_ALL_ACTION = "*";

	/**
	 * Read once from the tenant API in the constructor; a timed check slower than this counts as
	 * exceeding the threshold in recordPermission.
	 */
	private final long selfMonitoringLatencyThresholdNano;

	private Field contextField;

	private Field priviledgedField;

	@Getter
	private final AgentSecurityManagerStats agentSecurityManagerStats;

	@Setter
	@Getter
	private boolean permissionChecksEnabled;

	private boolean enableModifiedHostTarget = false;

	/**
	 * Passed as the frame marker both when rendering the stack in security-manager mode and to the
	 * learned-event exclusion check.
	 */
	private static final String STACK_SKIP_TO = "java.lang.SecurityManager";

	public static final String WEB_DIRECTORY_DYNAMIC_CONTENT_DIR = "WEB_APPS_DIRECTORY";

	public static final String APP_DIRECTORY_DYNAMIC_CONTENT_DIR = "APPLICATION_DIRECTORY";

	public static final String APM_AGENT_DYNAMIC_CONTENT_DIR = "APM_AGENT_DIR";

	private static final String ARGENTO_INSTANCE_DYNAMIC_CONTENT_DIR = "ARGENTO_AGENT_INSTANCE_DIR";

	public static final String ARGENTO_AGENT_DYNAMIC_CONTENT_DIR = "ARGENTO_AGENT_DIR";

	public AgentSecurityManager(SecurityManagerLoadHandler securityManagerLoadHandler,
			MTAgentTenantAPI mtAgentTenantAPI, HandlerUtils handlerUtils, EventUtils eventUtils,
			ServletUtils servletUtils, LearnedEventUtils learnedEventUtils,
			LearnedEventExcludeUtils learnedEventExcludeUtils, EventProcessor eventProcessor) {
		this.securityManagerLoadHandler = securityManagerLoadHandler;
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.eventUtils = eventUtils;
		this.servletUtils = servletUtils;
		this.handlerUtils = handlerUtils;
		this.eventProcessor = eventProcessor;

		agentSecurityManagerStats = new AgentSecurityManagerStats();
		// Unit-test runs start with recording off; see the permissionChecksEnabled field.
		permissionChecksEnabled = !mtAgentTenantAPI.isUnitTesting();

		this.learnedEventUtils = learnedEventUtils;
		this.learnedEventExcludeUtils = learnedEventExcludeUtils;
		selfMonitoringLatencyThresholdNano = mtAgentTenantAPI.getSelfMonitoringLatencyThresholdNano();

		// Runs once per instance, after all fields are set.
		learnedEventExcludeUtils.processExistingExcludeFile();
	}

	/**
	 * Returns true when any action listed in the policy for the permission's simple class name
	 * occurs as a substring of the permission's action string; for example a list holding
	 * "resolve" matches the actions "connect,resolve". A null map or no entry for the class means
	 * no match.
	 */
	public boolean matchedActionPermissionFilter(Permission perm) {
		Map<String, List<String>> permissionActionFilterMap = AgentPolicy.getPolicy()
				.getEventExcludeActionFilterMap();
		if (permissionActionFilterMap != null) {
			List<String> actionList = permissionActionFilterMap.get(perm.getClass().getSimpleName());
			if (actionList != null) {
				for (String action : actionList) {
					if (perm.getActions().contains(action))
						return true;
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
	 * Returns early, without touching the per-thread event flag, when events are off globally,
	 * already off for this thread or filtered by action; only after that does it switch events off
	 * for the thread, so any permission check raised by the work below re-enters here and returns
	 * at once.
	 */
	private void _checkPermission(Permission perm, Object context) {
		
		if (!eventUtils.isEnableEventsGlobal())
			return;
		
		if (eventUtils.isEventsDisabledForThread())
			return;

		if (matchedActionPermissionFilter(perm))
			return;

		eventUtils.disableEventsForThread();

		try {
			// Non-unit-test threads re-enable events themselves here, because this return skips
			// finishPermission at the end.
			if (mtAgentTenantAPI.isUnitTesting()) {
				if (!Thread.currentThread().getName().equals(ALLOW_UT_EXECUTION_THREAD_NAME)) {
					eventUtils.enableEventsForThread();
					return;
				}
			}
			
			if (mtAgentTenantAPI.isDebug()) {
				mtAgentTenantAPI.logDebug("Checking permission" + perm + " from thread " + Thread.currentThread()
						+ ", in-transaction:  " + eventUtils.enabledBasedOnTransactionSettings());
			}

			// Stores the name only for the exact action string "resolve";
			// getModifiedTargetForFilter later appends it to SocketPermission targets on the same
			// thread.
			if ((enableModifiedHostTarget || mtAgentTenantAPI.isUnitTesting()) && perm.getActions().equals("resolve")) {
				// remember the resolved host name for later permission checks on this thread
				mtAgentTenantAPI.setThreadContext("Info-Host-Name-Context", perm.getName());
			}

			// Recording needs all three: an initialised agent, transaction settings that allow
			// events on this thread, and the permissionChecksEnabled switch.
			if (mtAgentTenantAPI.isAgentInitted() && eventUtils.enabledBasedOnTransactionSettings()
					&& permissionChecksEnabled) {
				recordPermission(perm, context);
			}
		} catch (Throwable t) {
			if (t instanceof ArgentoSecurityException) {
				if (AgentPolicy.getPolicy().isEventBlockEraseStack()) {
					mtAgentTenantAPI.eraseStackTrace(t);
				}
				eventProcessor.incrementBlockedTransactionBasedOnPermissionPolicy();

				// Cleanup has to run before the rethrow, since the finishPermission call after the
				// catch is never reached on this path.
				finishPermission();
				throw t; // IMPORTANT: rethrow
			}

			mtAgentTenantAPI.logError("Error in AgentSecurityManager permission check: " + mtAgentTenantAPI.getStackTrace(t));
		}
		finishPermission();
	}

	private void finishPermission() {
		removeStackCache();
		eventUtils.enableEventsForThread();
	}

	/**
	 * Each call counts as an attempt; latency is measured only when the tenant API enables timing,
	 * since startStamp stays 0 otherwise. A blocking exception from recordPermissionCore skips the
	 * latency bookkeeping below.
	 */
	private boolean recordPermission(Permission perm, Object context) {
		long startStamp = mtAgentTenantAPI.doTiming() ? System.nanoTime() : 0;
		boolean status;
		agentSecurityManagerStats.attemptedPermissionCalls.incrementAndGet();

		status = recordPermissionCore(perm, context);

		if (startStamp != 0) {
			long latency = System.nanoTime() - startStamp;
			agentSecurityManagerStats.latency.addAndGet(latency);
			boolean exceededThreshold = latency > selfMonitoringLatencyThresholdNano;
			if (exceededThreshold) {
				agentSecurityManagerStats.exceededThreshold.incrementAndGet();
			}

			// A new maximum is logged only when it also exceeds the threshold, so a slow call that
			// does not set a new maximum is counted but not logged.
			if (latency > agentSecurityManagerStats.maxLatency.get()) {
				agentSecurityManagerStats.maxLatency.set(latency);
				if (exceededThreshold) {
					agentSecurityManagerStats.selfMonitoringEvents.incrementAndGet();

					mtAgentTenantAPI.logWarning("Self Monitoring Security Manager Event (" + latency / NANO_CONVERT + " ms) for handler entry for handler "
							+ perm + ", average latency is: " + calcLatency(agentSecurityManagerStats) + " ms, calls: "
							+ agentSecurityManagerStats.attemptedPermissionCalls.get() + ",  exceeding thresholds: "
							+ agentSecurityManagerStats.exceededThreshold);
				}
			}

		}
		return status;
	}

	/**
	 * Returns false with no event for excluded threads and, outside unit tests, before the
	 * policy's start time. When no filter section matches it returns before checkStackToExclude
	 * captures a stack, so most unfiltered permissions avoid that cost.
	 */
	private boolean recordPermissionCore(Permission perm, Object context) {
		if (eventUtils.isThreadExcluded())
			return false;
		if (System.currentTimeMillis() < AgentPolicy.getPolicy().getEventPermissionAfterTimeMs()
				&& !mtAgentTenantAPI.isUnitTesting())
			return false;

		String modifiedTarget = getModifiedTargetForFilter(perm);
		// Passed as a mutable buffer because filter matching may narrow it to the single action
		// whose filter matched.
		StringBuilder modifiedActionSet = new StringBuilder(perm.getActions());
		PermissionFilteringSection permissionFilteringSection = getMatchingPermissionFilterFilteringSection(
				perm.getClass().getSimpleName(), modifiedTarget, modifiedActionSet, AgentPolicy.getPolicy());
		if (permissionFilteringSection == null)
			return false;
		if (!checkStackToExclude()) {
			return false;
		}

		return _recordPermissionCore(permissionFilteringSection, perm, modifiedTarget, modifiedActionSet.toString(),
				context);
	}

	/**
	 * Returns true once matching passed, whether or not an event was recorded. It throws only when
	 * an event was recorded, the section blocks and runtime blocking is allowed; the exception
	 * propagates to _checkPermission.
	 */
	private boolean _recordPermissionCore(PermissionFilteringSection permissionFilteringSection, Permission perm,
			String modifiedTarget, String modifiedAction, Object context) {
		String library_source = "Unknown";
		agentSecurityManagerStats.permissionCalls.incrementAndGet();

		boolean didEvent = checkLearnedEventsAndProcessPermissionEvent(permissionFilteringSection, perm, modifiedTarget,
				modifiedAction, library_source);

		if (didEvent && permissionFilteringSection.isBlock()) {
			// NOPs / does not throw if Runtime Blocking is disabled.
			if (AgentPolicy.isArgentoAllowBlockingRuntime())
				throw new ArgentoSecurityException(getMessage(permissionFilteringSection, perm, modifiedTarget, modifiedAction, true));
		}

		return true;
	}

	/**
	 * Returns false with no event when no security event is available for the thread or when
	 * learned-event exclusion reports -1; any other value is the number of suppressed events
	 * attached to the new PermissionEvent.
	 */
	private boolean checkLearnedEventsAndProcessPermissionEvent(PermissionFilteringSection permissionFilteringSection,
			Permission perm, String modifiedTarget, String modifiedAction, String library_source) {
		long suppressedEvents = 0;
		SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
		if (se == null)
			return false;
		// Drops the stack cached during filter matching, so learned-event exclusion and the event
		// below use a stack captured from this point.
		removeStackCache();

		if (AgentPolicy.getPolicy().isEventTrackLearnedEvents()) {
			String[] args = null;

			// Lean mode leaves the target out of the learned-event key, so the same permission
			// class and action on different targets are treated as one.
			if (AgentPolicy.getPolicy().isEventTrackLearnedEventsLeanMode()) {
				args = new String[] { perm.getClass().getName(), modifiedAction };
			} else {
				args = new String[] { perm.getClass().getName(), modifiedAction, modifiedTarget };
			}

			suppressedEvents = learnedEventExcludeUtils.isLearnedEventExcludedOrSuppressed(
					permissionFilteringSection.isBlock(), 0, args, STACK_SKIP_TO, getStackAndCache().elements,
					perm.toString(), AgentPolicy.getPolicy().getSecurityEventFrequencyMs());
			if (suppressedEvents == -1) {
				return false;
			}
		}

		String stackTrace = getStackAndCache().stack;
		String msg = "Thread: " + Thread.currentThread().getName() + " Permission:" + perm + "\nStack:" + stackTrace;
		logPermission(perm, msg, modifiedTarget, modifiedAction);

		agentSecurityManagerStats.permissionEvents.incrementAndGet();

		msg = getMessage(permissionFilteringSection, perm, modifiedTarget, modifiedAction, false);
		se.addToTempSecurityEventInfoMap(mtAgentTenantAPI.getThreadContextMap(), perm, mtAgentTenantAPI);

		PermissionEvent.addPermissionEvent(msg, perm, modifiedAction, stackTrace, library_source, se,
				suppressedEvents, permissionFilteringSection.isBlock());

		return true;
	}

	private void logPermission(Permission perm, String msg, String modifiedTarget, String modifiedAction) {
		if (AgentPolicy.getPolicy().isEventStdout())
			System.out.println(msg);

		// Failures while writing to the permission log stream are ignored so logging can never
		// break the check.
		if (AgentPolicy.getPolicy().getPermissionsEventLogStream() != null) {
			try {
				String logMsg = "Permission " + perm.getClass().getName() + " (" + modifiedAction + ") for target "
						+ modifiedTarget;
				AgentPolicy.getPolicy().getPermissionsEventLogStream().write(("\n" + logMsg).getBytes());
			} catch (Exception e) {
			}
		}

		if (mtAgentTenantAPI.isDebug()) {
			mtAgentTenantAPI.logDebug("Recording and processing permission" + perm + " from thread "
					+ Thread.currentThread());
		}
	}

	/**
	 * Average in whole milliseconds, truncating at each step; for example 5,000,000,000 ns over
	 * 1,000 attempts gives 5,000,000 ns, which is 5 ms. Zero attempts yields 0 rather than
	 * dividing by zero.
	 */
	private long calcLatency(AgentSecurityManagerStats agentSecurityManagerStats) {
		if (agentSecurityManagerStats.attemptedPermissionCalls.get() == 0)
			return 0L;
		return (agentSecurityManagerStats.latency.get() / agentSecurityManagerStats.attemptedPermissionCalls.get())
				/ NANO_CONVERT;
	}

	/**
	 * Builds one string with entries separated by "<br>" markers, mixing load-handler state, the
	 * installed Policy and the counters.
	 */
	public String getStats() {
		StringBuilder sbuf = new StringBuilder();

		sbuf.append("<br>Security Manager: " + System.getSecurityManager());
		sbuf.append("<br>Original Security Manager: " + securityManagerLoadHandler.getCustomersSecurityManager());
		sbuf.append("<br>Security Manager Status: " + securityManagerLoadHandler.getSecurityManagerStatus());
		sbuf.append("<br>Original Policy: " + securityManagerLoadHandler.getOriginalPolicy());

		sbuf.append("<br>Security Policy: " + Policy.getPolicy());
		sbuf.append("<br>Number of Direct Calls bypassing Security Manager: "
				+ securityManagerLoadHandler.getDidDirectCalls());
		sbuf.append("<br>Instrument Security Manager: " + securityManagerLoadHandler.isInstrumentingASecurityManager());

		sbuf.append("<br>Attempted Permission Calls: " + agentSecurityManagerStats.attemptedPermissionCalls);
		sbuf.append("<br>Permission Calls: " + agentSecurityManagerStats.permissionCalls);
		sbuf.append("<br>Permission Events: " + agentSecurityManagerStats.permissionEvents);
		sbuf.append("<br>Failed Permission Calls: " + agentSecurityManagerStats.permissionCallFailures);
		// Converts to milliseconds before dividing by the attempt count, the reverse of
		// calcLatency; both truncate.
		sbuf.append("<br>Average Latency: " + ((agentSecurityManagerStats.attemptedPermissionCalls.get() != 0)
				? ((agentSecurityManagerStats.latency.get() / NANO_CONVERT) / agentSecurityManagerStats.attemptedPermissionCalls.get())
				: 0L));
		sbuf.append("<br>Total Latency: " + (agentSecurityManagerStats.latency.get() / NANO_CONVERT) + " ms");
		sbuf.append("<br>Max Latency " + (agentSecurityManagerStats.maxLatency.get() / NANO_CONVERT) + " ms");
		sbuf.append("<br>Self Monitoring Events: " + agentSecurityManagerStats.selfMonitoringEvents);
		sbuf.append("<br>Event Learning Enabled: " + AgentPolicy.getPolicy().isEventTrackLearnedEvents());
		sbuf.append("<br>Conversion for " + APP_DIRECTORY_DYNAMIC_CONTENT_DIR + ": "
				+ AgentPolicy.getPolicy().getServletMethodHandler().getAppPathUpperCaseMatch());
		sbuf.append("<br>Conversion for " + APM_AGENT_DYNAMIC_CONTENT_DIR + " is : "
				+ BootstrapLoadHandler.getApmAgentInstallDirUpperCaseMatch());
		sbuf.append("<br>Conversion for " + ARGENTO_INSTANCE_DYNAMIC_CONTENT_DIR + ": "
				+ mtAgentTenantAPI.getInstanceDirUpperCaseMatch());
		sbuf.append("<br>Conversion for " + ARGENTO_AGENT_DYNAMIC_CONTENT_DIR + ": "
				+ mtAgentTenantAPI.getAgentHomeUpperCase());

		return sbuf.toString();
	}

	/**
	 * An empty or missing filter list counts as no match.
	 */
	private boolean doesMatchStackFilter(String toMatch, TenantPolicyMatchObjectWrapper[] filters) {
		if (filters == null || filters.length == 0)
			return false;
		// The first filter that matches ends the loop with true.
		for (TenantPolicyMatchObjectWrapper filter : filters) {
			if (filter.doesMatch(toMatch))
				return true;
		}
		return false;
	}

	/**
	 * Keys are plain concatenation, for example "FilePermission" and "read" give
	 * "FilePermissionread", and the wildcard gives "FilePermission*".
	 */
	public String getPermissionFilterKey(String permName, String action) {
		return permName + action;
	}

	/**
	 * Returns null when the policy has no filters or nothing matches. A section from the wildcard
	 * filter is taken first; each comma-separated action then may replace it only if none is set
	 * yet or the new one blocks and the current one does not. For "read,write" with a non-blocking
	 * read section and a blocking write section, the write section wins.
	 */
	public PermissionFilteringSection getMatchingPermissionFilterFilteringSection(String permName,
			String permissionTarget, StringBuilder modifyPermissionAction, AgentPolicy agentPolicy) {
		String permissionAction = modifyPermissionAction.toString();

		if (agentPolicy.getPermissionFilterMap().size() == 0) {
			return null;
		}

		PermissionFilteringSection appliedPermissionFilteringSection = null;
		PermissionFilteringSection tempPermissionFilteringSection;

		// If  permission filter with propName '*' exists, this goes through
		// permissionFilteringSections list of this permission filter to
		// find the permission filter Section that applies
		PermissionFilter wildCardPermission = AgentPolicy.getPolicy().getPermissionFilterMap()
				.get(getPermissionFilterKey(permName, MATCH_ALL_ACTION));
		if (wildCardPermission != null) {
			appliedPermissionFilteringSection = _getMatchingPermissionFilterFilteringSection(
					wildCardPermission.permissionFilteringSections, permissionTarget);
		}

		// If there is a permission filter for this action, this action may be
		// contained in a wrapped action. So, it splits the new action and check
		// again to find the permission filter that applies. If such permission filter
		// is found and it is a blocking function, the returned permissionFilteringSection will
		// be the one that blocks.
		if (permissionAction != null) {
			PermissionFilter tempPermissionFilter = null;

			// The modified action is form with actions, separated by comma.
			// So, this checks every action to find the permission filter Section that applies.
			for (String action : permissionAction.split(",")) {
				tempPermissionFilteringSection = null;
				tempPermissionFilter = agentPolicy.getPermissionFilterMap()
						.get(getPermissionFilterKey(permName, action));
				if (tempPermissionFilter != null) {
					// The buffer is overwritten for every action that has a filter, so after the
					// loop it holds the last such action, even if its section did not end up
					// applied.
					modifyPermissionAction.setLength(0);
					modifyPermissionAction.append(action);
					tempPermissionFilteringSection = _getMatchingPermissionFilterFilteringSection(
							tempPermissionFilter.permissionFilteringSections, permissionTarget);
				}
				if (tempPermissionFilteringSection != null) {
					if (appliedPermissionFilteringSection == null) {
						appliedPermissionFilteringSection = tempPermissionFilteringSection;
					} else if (tempPermissionFilteringSection.isBlock()
							&& !appliedPermissionFilteringSection.isBlock()) {
						appliedPermissionFilteringSection = tempPermissionFilteringSection;
					}
				}
			}
		}

		return appliedPermissionFilteringSection;
	}

	/**
	 * Scans the sections in array order and returns the first one whose target is in the include
	 * list, not in the exclude list, and passes the extra lists when the section asks for them;
	 * null if none qualify.
	 */
	private PermissionFilteringSection _getMatchingPermissionFilterFilteringSection(
			PermissionFilteringSection[] permissionFilteringSections, String permissionTarget) {
		boolean additionalMatch;
		for (PermissionFilteringSection permissionFilteringSection : permissionFilteringSections) {
			if (mtAgentTenantAPI.doesMatchObjectWrappers(true,
					permissionFilteringSection.getTargetListMatches().getIncludeListMatchObjectWrappers(),
					permissionTarget)) {
				if (!mtAgentTenantAPI.doesMatchObjectWrappers(false,
						permissionFilteringSection.getTargetListMatches().getExcludeListMatchObjectWrappers(),
						permissionTarget)) {
					additionalMatch = true;
					if (permissionFilteringSection.isAdditionalMatchInfo()) {
						additionalMatch = checkRemainingSectionMatchLists(permissionFilteringSection);
					}
					if (additionalMatch)
						return permissionFilteringSection;
				}
			}
		}
		return null;
	}

	/**
	 * Checks stack, header, parameter and thread lists in that order; each is skipped when absent,
	 * and once one fails the later ones are not evaluated. Header and parameter lists leave the
	 * result unchanged when no security event is available.
	 */
	private boolean checkRemainingSectionMatchLists(PermissionFilteringSection permissionFilteringSection) {
		boolean isMatch = true;

		if (permissionFilteringSection.getStackListMatches() != null) {
			String stack = getStackAndCache().stack;
			// Upper-cases the stack when the tenant API asks for upper-case matching, so the stack
			// patterns match regardless of case.
			if (mtAgentTenantAPI.isDoUpperCaseMatch())
				stack = stack.toUpperCase();
			isMatch = mtAgentTenantAPI.doesMatchObjectWrappers(true,
					permissionFilteringSection.getStackListMatches().getIncludeListMatchObjectWrappers(), stack)
					&& !mtAgentTenantAPI.doesMatchObjectWrappers(false,
							permissionFilteringSection.getStackListMatches().getExcludeListMatchObjectWrappers(),
							stack);
		}

		if (isMatch && permissionFilteringSection.getHeaderListMatches() != null) {
			SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
			if (se != null) {
				isMatch = mtAgentTenantAPI.doesMatchObjectWrappersServletInfo(true,
						permissionFilteringSection.getHeaderListMatches().getIncludeListMatchObjectWrappers(),
						se.getTransactionStartRequest(), true)
						&& !mtAgentTenantAPI.doesMatchObjectWrappersServletInfo(false,
								permissionFilteringSection.getHeaderListMatches().getExcludeListMatchObjectWrappers(),
								se.getTransactionStartRequest(), true);
			}
		}

		if (isMatch && permissionFilteringSection.getParameterListMatches() != null) {
			SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
			if (se != null) {
				isMatch = mtAgentTenantAPI.doesMatchObjectWrappersServletInfo(true,
						permissionFilteringSection.getParameterListMatches().getIncludeListMatchObjectWrappers(),
						se.getTransactionStartRequest(), false)
						&& !mtAgentTenantAPI.doesMatchObjectWrappersServletInfo(false,
								permissionFilteringSection.getParameterListMatches().getExcludeListMatchObjectWrappers(),
								se.getTransactionStartRequest(), false);
			}
		}

		if (isMatch && permissionFilteringSection.getThreadListMatches() != null) {
			String name = Thread.currentThread().getName();
			isMatch = mtAgentTenantAPI.doesMatchObjectWrappers(true,
					permissionFilteringSection.getThreadListMatches().getIncludeListMatchObjectWrappers(), name)
					&& !mtAgentTenantAPI.doesMatchObjectWrappers(false,
							permissionFilteringSection.getThreadListMatches().getExcludeListMatchObjectWrappers(),
							name);
		}

		return isMatch;
	}

	/**
	 * Adds per-thread context to the target so filters can match it: an executed file gets its
	 * command argument, for example "ls" with "-l" becomes "ls -l", and a socket target gets the
	 * resolved host, for example "server:8080" with "server" becomes "server:8080 (server)". Other
	 * permission types keep their plain name.
	 */
	public String getModifiedTargetForFilter(Permission perm) {
		String modifiedTarget = perm.getName();

		if (perm.getClass() == FilePermission.class) {
			if (perm.getActions().contains("execute")) {
				String command = (String) mtAgentTenantAPI
						.getThreadContext("Info-Execute-Command-Arg-Context");
				if (command != null)
					modifiedTarget = modifiedTarget + " " + command;
			}
		} else if (perm.getClass() == SocketPermission.class) {
			String host = (String) mtAgentTenantAPI.getThreadContext("Info-Host-Name-Context");
			if (host != null)
				modifiedTarget = modifiedTarget + " (" + host + ")";
		}

		return modifiedTarget;
	}

	/**
	 * Captures the stack at most once per thread until the Stack-Context entry is removed; later
	 * callers in the same check reuse it. The text form stays null when none of the three modes
	 * applies, while the raw elements are always kept.
	 */
	private CachedStack getStackAndCache() {
		CachedStack cachedStack = (CachedStack) mtAgentTenantAPI.getThreadContext("Stack-Context");
		if (cachedStack == null) {

			StackTraceElement[] elements = new Throwable().getStackTrace();
			String stack = null;
			if (securityManagerLoadHandler.isUsePermissionsAlternateStrategy()) {
				stack = mtAgentTenantAPI.stackTraceToStringMethodHandler(false);
			} else if (mtAgentTenantAPI.isUnitTesting()) {
				stack = mtAgentTenantAPI.stackTraceToString(elements);
			} else if (securityManagerLoadHandler.isSecurityManagerEnabled()) {

				stack = mtAgentTenantAPI.stackTraceToString(elements, STACK_SKIP_TO, "*");
			}
			cachedStack = new CachedStack(stack, elements);
			mtAgentTenantAPI.setThreadContext("Stack-Context", cachedStack);

		}
		return cachedStack;
	}

	/**
	 * Called from finishPermission and before event recording; getStackAndCache rebuilds the stack
	 * whenever the Stack-Context entry is absent.
	 */
	private void removeStackCache() {
		mtAgentTenantAPI.getThreadContext("Stack-Context", true);
	}

	/**
	 * Returns true when the event should be recorded. That is the case only if the stack check for
	 * the exclude decision fails and the stack does not match the exclude filters. Because
	 * doesMatchStackFilter treats an empty list as no match, having no exclude stack filter
	 * excludes no event.
	 */
	private boolean checkStackToExclude() {
		String stackTrace = getStackAndCache().stack;
		if (eventUtils.isAppDOnStackForExcludeDecision(stackTrace)) {
			return false;
		}
		if (!doesMatchStackFilter(stackTrace, AgentPolicy.getPolicy().getEventExcludeStackFilter())) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the section's own message with the permission appended, or a default text when the
	 * section has none.
	 */
	private String getMessage(PermissionFilteringSection permissionFilteringSection, Permission perm,
			String modifiedTarget, String modifiedAction, boolean isBlock) {
		String sectionMessage = permissionFilteringSection.getMessage();
		if (sectionMessage == null)
			return "Permission " + perm + " was not granted due to Unauthorized Context...";
		return sectionMessage + " - Permission requested: " + perm.toString();

	}

	/**
	 * Holds both the rendered stack text used for matching and messages and the raw frames passed
	 * to learned-event exclusion.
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
	 * Counters are AtomicLong because checks run on many application threads at once; clear resets
	 * all eight to zero.
	 */
	public static class AgentSecurityManagerStats {
		@Getter
		AtomicLong attemptedPermissionCalls = new AtomicLong();
		@Getter
		AtomicLong latency = new AtomicLong();
		@Getter
		AtomicLong maxLatency = new AtomicLong();
		@Getter
		AtomicLong permissionCalls = new AtomicLong();
		@Getter
		AtomicLong permissionEvents = new AtomicLong();
		@Getter
		AtomicLong permissionCallFailures = new AtomicLong();
		@Getter
		AtomicLong selfMonitoringEvents = new AtomicLong();
		@Getter
		AtomicLong exceededThreshold = new AtomicLong();

		AgentSecurityManagerStats() {
		}

		public void clear() {
			attemptedPermissionCalls.set(0L);
			latency.set(0L);
			maxLatency.set(0L);
			permissionCalls.set(0L);
			permissionEvents.set(0L);
			permissionCallFailures.set(0L);
			selfMonitoringEvents.set(0L);
			exceededThreshold.set(0L);
		}
	}
}
