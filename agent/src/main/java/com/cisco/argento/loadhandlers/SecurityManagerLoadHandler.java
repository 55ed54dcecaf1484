package com.cisco.argento.loadhandlers;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.securitymanager.AgentSecurityManager;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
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
import lombok.Setter;

/*
 * Handler to provide equivalent functionality as a SecurityManager.
 * 
 * On startup, we will install a empty policy that never fails on permission
 * requests and start our Security Manager to handle these requests.
 * 
 * JBoss LogManager & SecurityManager: when a SecurityManager is set, the JBoss
 * logger's reflective caller-class lookup is blocked
 * (java.lang.reflect.ReflectPermission getCallerClass). Workaround is to set
 * sun.util.logging.disableCallerCheck to true, which is done in code.
 */
public class SecurityManagerLoadHandler extends MTAgentTenantAPI.TenantLoadHandler {
	private final EventUtils eventUtils;

	private final MTAgentTenantAPI mtAgentTenantAPI;

	private final HandlerUtils handlerUtils;

	private boolean isJMXInitted = false;

	private String agentCodeBasePrefix = null;

	@Getter
	private AgentSecurityManager agentSecurityManager = null;

	@Getter
	private SecurityManager customersSecurityManager = null;

	@Getter
	private Policy originalPolicy = null;

	private Properties props;

	@Getter
	private boolean instrumentingASecurityManager = false;

	@Getter
	private boolean canStartSecurityManager = false;

	@Getter
	private long didDirectCalls = 0l;

	@Getter
	private boolean securityManagerEnabled = false;

	@Getter
	private boolean initted = false;

	public static final String USE_SECURITY_MANAGER_HANDLER_PROPERTY = "argento.use.security.manager.handler";
	public static final String USE_SECURITY_MANAGER_DEPRECATION_WORKAROUND_PROPERTY = "argento.use.security.manager.enabler.handler";
	public static final String NO_SECURITY_MANAGER_PROPERTY = "argento.no.security.manager";

	public static final String RETURN_BACK_OVERRIDE_SEC_MGR_NAME = "sm";

	public static final String USE_PERMISSIONS_ALTERNATE_STRATEGY = "argento.use.permissions.alternate.strategy";
	public static final String MAX_WAITTIME_FIRST_TRANSACTION_SECONDS_PROPERTY = "argento.max.wait.first.transaction.seconds";

	@Getter
	@Setter
	private boolean usePermissionsAlternateStrategy = MTAgentTenantAPI
			.getPropertyOrEnv(USE_PERMISSIONS_ALTERNATE_STRATEGY, "false").equalsIgnoreCase("true");

	/**
	 * A non-numeric property value throws NumberFormatException during construction.
	 */
	private int maxWaitFirstTransactionSeconds = Integer
			.parseInt(MTAgentTenantAPI.getPropertyOrEnv(MAX_WAITTIME_FIRST_TRANSACTION_SECONDS_PROPERTY, "0"));

	public static final int SECURITY_MANAGER_DEPRECATED_VERSION = 18;
	public static final int SECURITY_MANAGER_FULLY_DEPRECATED_VERSION = 24;

	private final long CHECK_SECURITY_MANAGER_MS = 5000l;

	private boolean doInstrumentSecurityManager = false;

	private boolean doAllowAsSecurityManager = false;

	@Getter
	private String securityManagerStatus;

	public SecurityManagerLoadHandler(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils, HandlerUtils handlerUtils) {
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.eventUtils = eventUtils;
		this.handlerUtils = handlerUtils;

		//no events for this thread while resolving the agent home
		this.eventUtils.disableEventsForThread();
		try {
			// The URL form of the agent home directory, for example "file:/opt/agent/".
			this.agentCodeBasePrefix = new File(this.mtAgentTenantAPI.getAgentHome()).toURI().toURL().toString();
		} catch (Exception e) {
			this.mtAgentTenantAPI.logError("Could not initialize Handler SecurityManagerLoadHandler:"
					+ this.mtAgentTenantAPI.getStackTrace(e));
		}
		eventUtils.enableEventsForThread();
	}

	/*
	 * Should I start the SecurityManager on Startup? Note: doesn't start if
	 * property usePermissionsAlternateStrategy is true...
	 */
	public boolean shouldStartSecurityManagerOnInit() {
		// In assessment-only mode every flag keeps its false default, so the method returns false.
		if (!AgentPolicy.isArgentoVulnerabilityAssessmentOnly()) {
			this.doInstrumentSecurityManager = MTAgentTenantAPI
					.getPropertyOrEnv(USE_SECURITY_MANAGER_HANDLER_PROPERTY, "false")
					.equalsIgnoreCase("true");

			this.doAllowAsSecurityManager = !MTAgentTenantAPI.getPropertyOrEnv(NO_SECURITY_MANAGER_PROPERTY, "false")
					.equalsIgnoreCase("true");

			this.instrumentingASecurityManager = this.doInstrumentSecurityManager && System.getSecurityManager() != null;
			this.canStartSecurityManager = this.doAllowAsSecurityManager
					&& AgentPolicy.getPolicy().isEnableSecurityManager()
					&& AgentPolicy.getPolicy().isArgentoAllowAnySecurityEvents();
		}
		// The alternate permissions strategy or an existing manager being instrumented both
		// prevent launching, even when policy allows it.
		return !this.usePermissionsAlternateStrategy && !this.instrumentingASecurityManager
				&& this.canStartSecurityManager;
	}

	/**
	 * On module startup, decide whether to launch our Security Manager (from a
	 * background thread), instrument an already set one, or do neither.
	 */
	@Override
	public void initHandler(String handlerName, String agentHome, String agentArgs, Instrumentation instrumentation) {
		super.initHandler(handlerName, agentHome, agentArgs, instrumentation);

		this.agentSecurityManager = ArgentoPicoContainer.getInstance(AgentSecurityManager.class);

		boolean doStartAsSecurityManager = shouldStartSecurityManagerOnInit();

		// This must run after shouldStartSecurityManagerOnInit, because it reads
		// instrumentingASecurityManager. It also records the existing manager that the log below
		// prints.
		if (!checkSecurityManagerSettingsToSeeIfManagerAlreadyExists()) {
			return;
		}

		this.mtAgentTenantAPI.log("Now initializing the SecurityManagerLoadHandler....");

		if (doStartAsSecurityManager) {
			Thread setSecurityManagerThread = new Thread("Cisco-Argento-Security-Manager-Enable-Thread-On-Transaction") {
				@Override
				public void run() {
					waitForLaunchDelay();

					SecurityManagerLoadHandler.this.mtAgentTenantAPI.waitOnAgentEnabled("Security Manager Startup");

					//see if we should hold back until the first transaction occurs, before we launch the security manager...
					if (AgentPolicy.getPolicy().isEventWaitFirstTransaction()) {
						SecurityManagerLoadHandler.this.mtAgentTenantAPI.log("Security Manager Startup waiting for the first transaction...up to "
								+ SecurityManagerLoadHandler.this.maxWaitFirstTransactionSeconds + " seconds");
						// A value of 0 is passed when the property is unset. How 0 is treated
						// belongs to waitEnableEventsGlobal.
						SecurityManagerLoadHandler.this.eventUtils.waitEnableEventsGlobal(SecurityManagerLoadHandler.this.maxWaitFirstTransactionSeconds);
					}

					//now, launch!
					SecurityManagerLoadHandler.this.initted = true;
					launchMySecurityManager();
				}
			};
			// The thread is a daemon, so a pending launch never keeps the JVM alive.
			setSecurityManagerThread.setDaemon(true);
			this.mtAgentTenantAPI.waitOnAgentStartBeforeStartingThread(setSecurityManagerThread,
					"In Security Manager Launch Thread");
		} else if (this.instrumentingASecurityManager) {
			this.initted = true;
			this.mtAgentTenantAPI.log("WARNING: there is a SecurityManager already set ("
					+ this.customersSecurityManager
					+ ")...we will instrument checkPermission calls to it:"
					+ this.customersSecurityManager);
		} else {
			this.mtAgentTenantAPI
					.log("WARNING: There will be NO monitoring of Security Manager Permission requests...");
		}
	}

	/*
	 * Hold the security manager launch until the configured event permission time has passed
	 */
	private void waitForLaunchDelay() {
		this.mtAgentTenantAPI.log("Launching the setSecurityManager Thread - will set @ "
				+ new Date(AgentPolicy.getPolicy().getEventPermissionAfterTimeMs()));

		// This busy-waits in one-second steps until the policy's permission time. A time already
		// in the past, or unit testing, means no wait at all.
		while ((System.currentTimeMillis() < AgentPolicy.getPolicy()
				.getEventPermissionAfterTimeMs()) && !this.mtAgentTenantAPI.isUnitTesting()) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				//into the void
			}
		}
	}

	private boolean checkSecurityManagerSettingsToSeeIfManagerAlreadyExists() {
		this.customersSecurityManager = System.getSecurityManager();
		// Any preexisting manager shuts the agent down unless instrumentation of it was requested.
		if (this.customersSecurityManager != null && !this.instrumentingASecurityManager) {
			ArgentoPicoContainer
					.fullShutdown("There is a SecurityManager already set ("
							+ this.customersSecurityManager
							+ ")...so we can't be the Security Manager...please set "
							+ USE_SECURITY_MANAGER_HANDLER_PROPERTY
							+ " to true to monitor permission calls to that one...");

			return false;
		}
		return true;
	}

	/**
	 * Enable or disable as Security Manager.
	 * 
	 * @param enabled true to launch our Security Manager, false to remove it and restore the original policy
	 */
	public void enableOrDisableMySecurityManager(boolean enabled) {
		// Nothing happens when the requested state equals the current one, when an existing
		// manager is being instrumented, or when argento.no.security.manager is true.
		if ((enabled != this.securityManagerEnabled) && !this.instrumentingASecurityManager
				&& this.doAllowAsSecurityManager) {
			// Enabling while the alternate strategy is on falls through to the disable branch.
			if (enabled && !this.usePermissionsAlternateStrategy) {
				launchMySecurityManager();
				this.mtAgentTenantAPI.log("The Argento Security Manager is now being enabled..");
			} else {
				this.securityManagerEnabled = false;
				// This resets only the real field. On Java 18+ the instrumented getter keeps
				// returning the stored override.
				System.setSecurityManager(null);
				// originalPolicy is null if no launch ever set it, and that null is passed
				// straight to setPolicy.
				Policy.setPolicy(this.originalPolicy);

				this.mtAgentTenantAPI.log("The Argento Security Manager is now being disabled...");
			}
		}
	}

	/*
	 * see if user is using JBoss Log Manager
	 */
	private boolean isJbossLogManagerEnabled() {
		return System.getenv("JBOSS_HOME") != null
				&& System.getProperty("java.util.logging.manager", "").equals("org.jboss.logmanager.LogManager");
	}

	/*
	 * workaround for JBoss LogManager & Security Manager issue
	 */
	private void checkAndFixJbossLogManagerIssue() {
		//if there is a potential JBoss logging conflict with our Security Manager , 
		if (isJbossLogManagerEnabled()
				&& MTAgentTenantAPI.getPropertyOrEnv("argento.apply.jboss.log.manager.fix.property", "true")
						.equals("true")) {
			this.mtAgentTenantAPI.log("Setting JBoss LogManager property to fix issues with Security Manager...");
			// This is set only for a JBoss home with the JBoss LogManager. It lets the logger's
			// caller lookup work while a SecurityManager is active.
			System.setProperty("sun.util.logging.disableCallerCheck", "true");
		}
	}

	/*
	 * Launch my Security Manager
	 */
	private void launchMySecurityManager() {
		try {
			// From Java 24 nothing is launched. securityManagerEnabled stays false, no policy is
			// set, and no checker thread starts.
			if (this.mtAgentTenantAPI.getJavaVersion() >= SecurityManagerLoadHandler.SECURITY_MANAGER_FULLY_DEPRECATED_VERSION) {
				this.securityManagerStatus = "Security Manager is fully Deprecated";
				this.mtAgentTenantAPI
						.logWarning("The Security Manager is FULLY Deprecated and there is no current workaround or replacement...please contact customer support to report this...");
				return;
			} else if (this.mtAgentTenantAPI.getJavaVersion() >= SecurityManagerLoadHandler.SECURITY_MANAGER_DEPRECATED_VERSION) {
				boolean canApplyDeprecation = MTAgentTenantAPI.getPropertyOrEnv(USE_SECURITY_MANAGER_DEPRECATION_WORKAROUND_PROPERTY,
						"true").equalsIgnoreCase("true");

				// The workaround property defaults to "true", so the override is skipped only when
				// the property is explicitly set to something else.
				if (!canApplyDeprecation) {
					this.securityManagerStatus = "Security Manager is partially Deprecated, Temporary Workaround is NOT being applied due to property setting";
					this.mtAgentTenantAPI
							.logWarning("CANNOT apply the workaround deprecation of the Security Manager - please set this property: "
									+ USE_SECURITY_MANAGER_DEPRECATION_WORKAROUND_PROPERTY + " to override this...");
					return;
				} else {
					this.securityManagerStatus = "Security Manager is partially Deprecated, applying Temporary Workaround and Launching";
					checkAndFixJbossLogManagerIssue();

					//code injection to set return back object:
					this.mtAgentTenantAPI
							.log("Applying workaround to deprecated Security Manager settings to use our Security Manager: "
									+ this.agentSecurityManager + "...");

					// The injected body makes System.getSecurityManager return the object stored
					// under "sm". It only works once setReturnBackOverrideObject below has stored
					// that object under the same name.
					String code = "return (SecurityManager)com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit.getReturnBackOverrideObject(\""
							+ RETURN_BACK_OVERRIDE_SEC_MGR_NAME + "\");";

					//instrument System.getSecurityManager to return our override object
					this.mtAgentTenantAPI.easyInstrument(false, code, "java.lang.System", null, "getSecurityManager");

					//store our manager as the override object returned by the instrumented method
					this.mtAgentTenantAPI.setReturnBackOverrideObject(RETURN_BACK_OVERRIDE_SEC_MGR_NAME,
							this.agentSecurityManager);
				}
			} else {
				//the Security Manager exists and isnt deprecated yet...okay to launch!
				this.securityManagerStatus = "Security Manager is NOT Deprecated, and Launched Normally";
				this.mtAgentTenantAPI.log("Security Manager has been launched...");
				checkAndFixJbossLogManagerIssue();
				this.mtAgentTenantAPI.log("Setting the SecurityManager api (setSecurityManager) to ("
						+ this.agentSecurityManager + ") instead of handler to intercept permissions...");

				System.setSecurityManager(this.agentSecurityManager);
			}

			// Only the successful branches reach here. The early returns above leave the enabled
			// flag and the policy untouched.
			this.securityManagerEnabled = true;
			setNeverFailPolicy();

			//checker thread, to make sure we're still in charge
			checkSecurityManagerThread();
		} catch (Exception e) {
			this.mtAgentTenantAPI.logError("Error initiating SecurityManagerLoadHandler ,ERROR: " + e);
		}
	}

	/*
	 * Get a Security Policy that simply says to permit all - Never Fail.
	 * 
	 * If someone bypassed our Security Manager, log this.
	 */
	private Policy getANeverFailPolicy() {
		// One shared collection is returned for every code source and domain. add() discards
		// input, so nothing can narrow it.
		PermissionCollection myPermissionsCollection = new PermissionCollection() {
			@Override
			public void add(Permission perm) {
				//do nothing
			}

			@Override
			public Enumeration<Permission> elements() {
				//do nothing
				return null;
			}

			@Override
			public boolean implies(Permission permission) {
				return true;
			}
		};

		Policy myPolicy = new Policy() {
			/**
			 * see if we should always deny or allow...for now always allow.
			 */
			@Override
			public boolean implies(ProtectionDomain domain, Permission permission) {
				// Only the first bypass is checked and logged unless debug is on. A stack
				// containing launchMySecurityManager is the agent's own setup work and passes
				// without counting. Every later call just increments the counter.
				if ((SecurityManagerLoadHandler.this.didDirectCalls == 0)
						|| SecurityManagerLoadHandler.this.mtAgentTenantAPI.isDebug()) {
					String stack = SecurityManagerLoadHandler.this.mtAgentTenantAPI.getStackTrace();

					if (stack.contains("launchMySecurityManager")) {
						return true;
					} else {
						SecurityManagerLoadHandler.this.mtAgentTenantAPI.log("Warning: Permission check bypassing the Argento Security Manager...will not issue another warning...stack: \n"
								+ stack);
					}
				}

				// The counter is never reset, so it also reports how many permission checks
				// reached the policy directly instead of going through the installed manager.
				SecurityManagerLoadHandler.this.didDirectCalls++;

				// Every permission is granted whatever the domain. Denials are left to the agent's
				// SecurityManager, not to this policy.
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

		return myPolicy;
	}

	/*
	 * Set a policy that never fails
	 */
	private void setNeverFailPolicy() {
		//keep the current policy so it can be restored when disabled
		this.originalPolicy = Policy.getPolicy();

		Policy newPolicy = getANeverFailPolicy();

		// The policy is swapped only after the manager is set or overridden. A check during this
		// window goes through whichever policy is still installed.
		Policy.setPolicy(newPolicy);
		newPolicy.refresh();
	}

	/*
	 * Check Security Manager Thread - make sure we're still in charge
	 */
	private void checkSecurityManagerThread() {
		Thread checkSecurityManagerThread = new Thread("Cisco-Argento-Security-Manager-Check-Thread") {
			@Override
			public void run() {
				while (!SecurityManagerLoadHandler.this.mtAgentTenantAPI.isShutdown()
						&& SecurityManagerLoadHandler.this.securityManagerEnabled) {
					try {
						// Unit tests poll every 2500 ms instead of 5000 ms.
						Thread.sleep(SecurityManagerLoadHandler.this.mtAgentTenantAPI.isUnitTesting()
								? SecurityManagerLoadHandler.this.CHECK_SECURITY_MANAGER_MS / 2
								: SecurityManagerLoadHandler.this.CHECK_SECURITY_MANAGER_MS);
					} catch (Exception e) {
						//do nothing...
					}

					// The flag is read again after sleeping so that a disable during the sleep
					// does not reinstall the manager.
					if (SecurityManagerLoadHandler.this.securityManagerEnabled
							&& System.getSecurityManager() != SecurityManagerLoadHandler.this.agentSecurityManager) {
						SecurityManagerLoadHandler.this.mtAgentTenantAPI
								.log("WARNING: A Security Manager has replaced our Security Manager ("
										+ System.getSecurityManager()
										+ ")...or it has been removed...resetting it back...");

						// On Java 18+, where the getter is instrumented, this comparison sees the
						// override object, so this reset is not expected to trigger there.
						System.setSecurityManager(SecurityManagerLoadHandler.this.agentSecurityManager);
					}
				}

				SecurityManagerLoadHandler.this.mtAgentTenantAPI
						.log("Security Manager Check Thread is now shutting down...");
			}
		};
		checkSecurityManagerThread.setDaemon(true);
		checkSecurityManagerThread.start();
	}

}
