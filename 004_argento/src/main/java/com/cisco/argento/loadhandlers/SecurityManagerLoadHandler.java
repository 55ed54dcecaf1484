/*
 * Chooses at startup whether the agent installs its own SecurityManager, instruments one already
 * set, or only logs that there will be no monitoring. The choice rests on two system properties,
 * the agent policy and System.getSecurityManager(). initHandler calls fullShutdown when a foreign
 * manager exists and is not being instrumented. On the install path, a daemon thread waits for the
 * policy's permission time and then calls launchMySecurityManager. Launching saves the current
 * Policy, installs one allowing every permission, sets the agent manager and starts a watchdog
 * that reinstalls it if replaced.
 */
package com.cisco.argento.loadhandlers;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.securitymanager.AgentSecurityManager;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import lombok.Getter;

public class SecurityManagerLoadHandler extends MTAgentTenantAPI.TenantLoadHandler {

	
	@Getter private AgentSecurityManager agentSecurityManager = null;
	/**
	 * Whatever System.getSecurityManager() returned during the existence check; null when none was
	 * set.
	 */
	@Getter private SecurityManager customersSecurityManager = null;

	/**
	 * Policy in force before the never-fail policy replaced it; disabling puts it back. It stays
	 * null until the first launch.
	 */
	@Getter private Policy originalPolicy = null;
	private boolean isJMXInitted = false;
	private String agentCodeBasePrefix = null;

	private final EventUtils eventUtils;
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final HandlerUtils handlerUtils;

	/*
	 * Props for the Load Handler
	 */
	private Properties props;
	@Getter private boolean instrumentingASecurityManager = false;
	@Getter private boolean canStartSecurityManager = false;
	/**
	 * Number of permission checks counted by the never-fail policy; while it is zero, or debug is
	 * on, each check inspects the stack.
	 */
	@Getter private long didDirectCalls;
	/**
	 * Set true before installing and cleared on disable; the watchdog loops only while it is true.
	 */
	@Getter private boolean securityManagerEnabled;
	/**
	 * Set on the install path only after the launch delay, and at once on the instrument path.
	 */
	@Getter private boolean initted;
	
	public static final String USE_SECURITY_MANAGER_HANDLER_PROPERTY = "argento.use.security.manager.handler";
	public static final String NO_SECURITY_MANAGER_PROPERTY = "argento.no.security.manager";

	/**
	 * Watchdog sleep: 5000 ms normally, 2500 ms under unit testing.
	 */
	private final long CHECK_SECURITY_MANAGER_MS = 5000;// check it every 5 seconds
	private boolean doInstrumentSecurityManager;
	private boolean doAllowAsSecurityManager;

	public SecurityManagerLoadHandler(MTAgentTenantAPI mim, EventUtils eventUtils, HandlerUtils handlerUtils) {

		this.mtAgentTenantAPI = mim;
		this.eventUtils = eventUtils;
		this.handlerUtils = handlerUtils;
		// Events stay off for this thread while the agent home is resolved; they are switched back
		// on afterwards even if that fails, because the catch does not rethrow.
		this.eventUtils.disableEventsForThread();

		/*
		 * No events are reported while the handler is being initialized
		 */
		try {

			// Turns the agent home path into a file URL string; on failure the error is logged and
			// the prefix stays null.
			agentCodeBasePrefix = new File(mim.getAgentHome()).toURI().toURL().toString();

		} catch (Exception e) {
			mim.logError(
					"Could not initialize Handler SecurityManagerLoadHandler:" + mim.getStackTrace(e));
		}

		eventUtils.enableEventsForThread();
	}
	

	/*
	 * Decides whether the Argento Security Manager should be started.
	 */
	public boolean shouldStartSecurityManagerOnInit() {

		
		// See how they want this setup
		doInstrumentSecurityManager = MTAgentTenantAPI
				.getProperty(USE_SECURITY_MANAGER_HANDLER_PROPERTY, "false")
				.equalsIgnoreCase("true");
		doAllowAsSecurityManager = !MTAgentTenantAPI
				.getProperty(NO_SECURITY_MANAGER_PROPERTY, "false").equalsIgnoreCase("true");

		// Both the handler property and an existing manager are needed; with the property true but
		// no manager set, this is false.
		instrumentingASecurityManager = doInstrumentSecurityManager && System.getSecurityManager() != null;
		canStartSecurityManager = doAllowAsSecurityManager && AgentPolicy.getPolicy().isEnableSecurityManager();


		// With both properties at their "false" defaults, doAllowAsSecurityManager is true, so
		// this returns true exactly when the policy enables the manager.
		return !instrumentingASecurityManager && canStartSecurityManager;
	}

	@Override
	public void initHandler(String handlerName, String agentHome, String agentArgs, Instrumentation instrumentation) {

		super.initHandler(handlerName, agentHome, agentArgs, instrumentation);
		
		// Fetched here so launchMySecurityManager has a manager to install when the launch thread
		// runs.
		this.agentSecurityManager = ArgentoPicoContainer.getInstance(AgentSecurityManager.class);

		// Must run before the existence check, which reads the instrumentingASecurityManager value
		// set here.
		boolean doStartAsSecurityManager = shouldStartSecurityManagerOnInit();

		// Returns when a foreign manager is set and not instrumented; fullShutdown has already
		// been called.
		if (!checkSecurityManagerSettingsToSeeIfManagerAlreadyExists())
			return;

		mtAgentTenantAPI.log(
				"Now initializing the SecurityManagerLoadHandler....");

		if (doStartAsSecurityManager) {

			// Launching is deferred to this thread so initHandler returns without waiting for the
			// permission time or the first transaction.
			Thread setSecurityManagerThread = new Thread("Cisco-Argento-Security-Manager-Enable-Thread") {
				public void run() {
					waitForLaunchDelay();

					if(AgentPolicy.getPolicy().isEventWaitFirstTransaction())
						eventUtils.waitEnableEventsGlobal();

					initted = true;
					launchMySecurityManager();
				}
			};

			setSecurityManagerThread.setDaemon(true);
			// The thread is handed over here rather than started directly.
			mtAgentTenantAPI.waitOnAgentStartBeforeStartingThread(setSecurityManagerThread,
					"In Security Manager Launch Thread");
		} else if (instrumentingASecurityManager) {

			/*
			 * We are instrumenting another customers security manager check method, but are
			 * not going to allow the agents security manager.
			 */
			initted = true;
			mtAgentTenantAPI.log("WARNING: there is a SecurityManager already set ("
					+ customersSecurityManager
					+ ")...we will instrument checkPermission calls to it:" + customersSecurityManager);

		} else {
			mtAgentTenantAPI
					.log("WARNING: There will be NO monitoring of Security Manager Permission requests...");
		}

	}

	private void waitForLaunchDelay() {
		mtAgentTenantAPI
				.log("Launching the setSecurityManager Thread - will set @ "
						+ new Date(AgentPolicy.getPolicy().getEventPermissionAfterTimeMs()));

		/*
		 * Wait until the configured permission time is reached before enabling the
		 * security manager (no wait when unit testing)
		 */
		while (System.currentTimeMillis() < AgentPolicy.getPolicy().getEventPermissionAfterTimeMs()
				&& !mtAgentTenantAPI.isUnitTesting())
			try {
				// Polls once a second, re-reading the policy time on each pass; interruptions are
				// swallowed, so the wait ends only when that time passes or unit testing is on.
				Thread.sleep(1000);
			} catch (Exception e) {
			}
	}

	/*
	 * Returns false and shuts down if a security manager is already set and we
	 * are not instrumenting it
	 */
	private boolean checkSecurityManagerSettingsToSeeIfManagerAlreadyExists() {

		/*
		 * If we already have a security manager, and we are not instrumenting a custom
		 * security manager - then return false - we can't do anything
		 */
		customersSecurityManager = System.getSecurityManager();

		// A foreign manager is let through only when it is being instrumented.
		if (customersSecurityManager != null && !instrumentingASecurityManager) {

			ArgentoPicoContainer.fullShutdown(
					"There is a SecurityManager already set (" + customersSecurityManager +
							")...so we can't be the Security Manager...please set " + USE_SECURITY_MANAGER_HANDLER_PROPERTY
							+ " to true to monitor permission calls to that one...");
			return false;
		}
		return true;
	}

	/*
	 * Enables or disables the Argento Security Manager
	 */
	public void enableOrDisableMySecurityManager(boolean enabled) {

		// Asking for the current state does nothing, so enabling twice never starts a second
		// watchdog.
		if (enabled == securityManagerEnabled)
			return;

		// Neither an instrumented foreign manager nor the no-manager property allows toggling.
		if (instrumentingASecurityManager)
			return;

		if(!doAllowAsSecurityManager) 
			return;
		
		

		if (enabled) {
			launchMySecurityManager();
			mtAgentTenantAPI.log("The Argento Security Manager is now being enabled..");
		} else {
			// The flag is cleared before the manager is removed, so the watchdog sees it is
			// disabled and exits instead of reinstalling the manager.
			securityManagerEnabled = false;
			System.setSecurityManager(null);
			Policy.setPolicy(originalPolicy);
			mtAgentTenantAPI.log("The Argento Security Manager is now being disabled...");

		}
	}
	
	private void checkSpringBootIssue() {
		
		String checkPrefix = System.getProperty("java.protocol.handler.pkgs", "");
		// Warns only when the Spring Boot loader handler package is set, jar checking is not
		// disabled and the Java version is above 8.
		if(checkPrefix.equals("org.springframework.boot.loader") && !Boolean.getBoolean("sun.misc.URLClassPath.disableJarChecking") && BootUtils.getVersion() > 8)
			mtAgentTenantAPI.logWarning("Please set sun.misc.URLClassPath.disableJarChecking=true in your starting to prevent this issue: https://github.com/spring-projects/spring-boot/issues/17796");
			
		
	}

	/*
	 * Start the Security Manager & monitor it....
	 */
	private void launchMySecurityManager() {

		try {
			// Set before installation so the watchdog started below enters its loop.
			securityManagerEnabled = true;

			mtAgentTenantAPI.log("Setting the SecurityManager api (setSecurityManager) to ("
					+ agentSecurityManager + ") instead of handler to intercept permissions...");

			// The policy is replaced before setSecurityManager, so checks during and after
			// installation go through the never-fail policy.
			setNeverFailPolicy();

			checkSpringBootIssue();

			System.setSecurityManager(agentSecurityManager);

			checkSecurityManagerThread();


		} catch (Exception e) {
			mtAgentTenantAPI.logError(
					"Error initiating SecurityManagerLoadHandler ,ERROR: " + e);
		}
	}

	private Policy getANeverFailPolicy() {

		// Ignores adds and implies every permission; the same collection is returned for every
		// code source and domain.
		PermissionCollection myPermissionsCollection = new PermissionCollection() {

			@Override
			public void add(Permission perm) {
			}

			@Override
			public Enumeration<Permission> elements() {
				return null;
			}

			@Override
			public boolean implies(Permission permission) {
				return true;
			}
		};

		return new Policy() {

			@Override
			public boolean implies(ProtectionDomain domain, Permission permission) {
				// The stack is read only for the first counted check or in debug mode. A check
				// from inside launchMySecurityManager returns true uncounted, and any other check
				// logs a warning and is counted. For example, the first outside check logs and
				// raises the count from 0 to 1, so later checks skip the stack unless debug is on.
				if(didDirectCalls == 0 || mtAgentTenantAPI.isDebug()) {
					String stack = mtAgentTenantAPI.getStackTrace();
					if(stack.contains("launchMySecurityManager"))
						return true;
					else
					{
						mtAgentTenantAPI.log("Warning: Permission check bypassing the Argento Security Manager...will not issue another warning...stack: \n" + stack);}
				}
				didDirectCalls++;
				return true;
			}

			@Override
			public PermissionCollection getPermissions(CodeSource codesource) {
				return myPermissionsCollection;
			}

			@Override
			public PermissionCollection getPermissions(ProtectionDomain domain) {
				return myPermissionsCollection;
			}

		};
	}

	private void setNeverFailPolicy() {

		// Saved before it is replaced so disabling can restore it.
		originalPolicy = Policy.getPolicy();
		Policy neverFailPolicy = getANeverFailPolicy();
		Policy.setPolicy(neverFailPolicy);
		neverFailPolicy.refresh();
	}

	/*
	 * Periodically checks that our Security Manager has not been replaced or
	 * removed, and resets it if it has
	 */
	private void checkSecurityManagerThread() {

		Thread checkSecurityManagerThread = new Thread("Cisco-Argento-Security-Manager-Check-Thread") {
			public void run() {

				// Ends on agent shutdown or once the manager is disabled; after each sleep the
				// flag is checked again, so a disable during the sleep causes no reinstall.
				while (!mtAgentTenantAPI.isShutdown() && securityManagerEnabled) {
					try {
						Thread.sleep(
								mtAgentTenantAPI.isUnitTesting() ? CHECK_SECURITY_MANAGER_MS / 2 : CHECK_SECURITY_MANAGER_MS);
					} catch (Exception e) {
					}
					if (securityManagerEnabled && System.getSecurityManager() != agentSecurityManager) {

						mtAgentTenantAPI.log("WARNING: A Security Manager has replaced our Security Manager ("
								+ System.getSecurityManager() + ")...or it has been removed...resetting it back...");
						// The check compares identity, so any other manager, or none, is replaced
						// by the agent's.
						System.setSecurityManager(agentSecurityManager);
					}
				}
				mtAgentTenantAPI.log("Security Manager Check Thread is now shutting down...");
			}
		};

		// A daemon thread does not keep the JVM running.
		checkSecurityManagerThread.setDaemon(true);
		checkSecurityManagerThread.start();
	}
}
