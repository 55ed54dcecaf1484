/*
 * Decides at agent startup whether to install the agent's own security manager, leave an existing
 * one to be instrumented, or shut the agent down. initHandler first reads the properties and agent
 * policy through shouldStartSecurityManagerOnInit, then looks for an already-installed manager,
 * and when starting is allowed it starts a daemon thread that waits for the policy's launch time
 * before calling launchMySecurityManager. Launching either calls System.setSecurityManager (Java
 * below 18) or hands the manager to the tenant API as an override object. It then installs a
 * policy that grants every permission and starts a watchdog thread that reinstalls the manager
 * whenever it has been replaced. enableOrDisableMySecurityManager toggles the same state at
 * runtime through the shared securityManagerEnabled flag.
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

/**
 * This load handler will start our SecurityManager (if the property is set and
 * no other security manager is set)...so Argento can start monitoring Dynamic
 * Permission requests...
 */
public class SecurityManagerLoadHandler extends MTAgentTenantAPI.TenantLoadHandler {

    private final EventUtils eventUtils;
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final HandlerUtils handlerUtils;
    private boolean isJMXInitted = false;
    private String agentCodeBasePrefix = null;
    /**
     * Fetched from the container in initHandler, so it stays null until the handler has been
     * initialised.
     */
    @Getter
    private AgentSecurityManager agentSecurityManager = null;
    /**
     * Whatever System.getSecurityManager returned during initHandler; null when no manager was
     * installed.
     */
    @Getter
    private SecurityManager customersSecurityManager = null;
    @Getter
    private Policy originalPolicy = null;
    private Properties props;
    @Getter
    private boolean instrumentingASecurityManager = false;
    @Getter
    private boolean canStartSecurityManager = false;
    /**
     * Counts permission checks answered by the grant-all policy; while it is zero the first-call
     * warning has not yet been logged.
     */
    @Getter
    private long didDirectCalls = 0;
    /**
     * Set true only after a launch completes without error and cleared on disable; the watchdog
     * loop keeps running only while it is true.
     */
    @Getter
    private boolean securityManagerEnabled;
    @Getter
    private boolean initted = false;
    public static final String USE_SECURITY_MANAGER_HANDLER_PROPERTY = "argento.use.security.manager.handler";
    public static final String USE_SECURITY_MANAGER_ENABLER_HANDLER_PROPERTY = "argento.use.security.manager.enabler.handler";
    public static final String NO_SECURITY_MANAGER_PROPERTY = "argento.no.security.manager";
    /**
     * Key under which the agent's manager is registered with the tenant API on Java 18 and later.
     */
    public static final String RETURN_BACK_OVERRIDE_SEC_MGR_NAME = "sm";
    public static final int SECURITY_MANAGER_DEPRECATED_VERSION = 18;
    /**
     * Watchdog poll period; halved to 2500 ms when unit testing.
     */
    private final long CHECK_SECURITY_MANAGER_MS = 5000;
    private boolean doInstrumentSecurityManager;
    private boolean doAllowAsSecurityManager;
    @Getter
    private boolean isSecurityManagerDeprecated;

    /**
     * Events are switched off for the calling thread while the agent home URL is resolved and
     * switched back on afterwards even if that fails, since the exception is caught; on failure
     * agentCodeBasePrefix stays null.
     */
    public SecurityManagerLoadHandler(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils,
            HandlerUtils handlerUtils) {

        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.eventUtils = eventUtils;
        this.handlerUtils = handlerUtils;
        eventUtils.disableEventsForThread();

        try {
            agentCodeBasePrefix = new File(mtAgentTenantAPI.getAgentHome()).toURI().toURL().toString();
        } catch (Exception e) {
            mtAgentTenantAPI
                    .logError("Could not initialize Handler SecurityManagerLoadHandler:"
                            + mtAgentTenantAPI.getStackTrace(e));
        }
        eventUtils.enableEventsForThread();
    }

    /**
     * Example: with the handler property set to true and a manager already installed,
     * instrumentingASecurityManager is true and this returns false; with no properties set,
     * doAllowAsSecurityManager is true and the result follows the agent policy's enable flag.
     */
    public boolean shouldStartSecurityManagerOnInit() {
        doInstrumentSecurityManager = MTAgentTenantAPI
                .getProperty(SecurityManagerLoadHandler.USE_SECURITY_MANAGER_HANDLER_PROPERTY, "false")
                .equalsIgnoreCase("true");
        doAllowAsSecurityManager = !MTAgentTenantAPI
                .getProperty(SecurityManagerLoadHandler.NO_SECURITY_MANAGER_PROPERTY, "false")
                .equalsIgnoreCase("true");

        // Instrumenting only applies when some manager is already present; the property alone is
        // not enough.
        instrumentingASecurityManager = doInstrumentSecurityManager && System.getSecurityManager() != null;
        canStartSecurityManager = doAllowAsSecurityManager && AgentPolicy.getPolicy().isEnableSecurityManager();
        return (!instrumentingASecurityManager && canStartSecurityManager);
    }

    @Override
    public void initHandler(String handlerName, String agentHome, String agentArgs, Instrumentation instrumentation) {
        super.initHandler(handlerName, agentHome, agentArgs, instrumentation);

        agentSecurityManager = (AgentSecurityManager) ArgentoPicoContainer.getInstance(AgentSecurityManager.class);

        // Must run before the existence check, because that check reads
        // instrumentingASecurityManager; without it any pre-existing manager would always trigger
        // a full shutdown.
        boolean doStartAsSecurityManager = shouldStartSecurityManagerOnInit();
        // - check to see if there is a Security Manager already there or
        // not...if so, no point in initializing this handler...
        if (!checkSecurityManagerSettingsToSeeIfManagerAlreadyExists()) {
            return;
        }

        mtAgentTenantAPI.log("Now initializing the SecurityManagerLoadHandler....");

        // - now set ourselves as a security manager...AFTER
        // everything has been initted...
        if (doStartAsSecurityManager) {
            // - wait for the configured launch delay before making us the SM....
            Thread setSecurityManagerThread = new Thread("Cisco-Argento-Security-Manager-Enable-Thread") {
                public void run() {

                    // Blocks this background thread, not agent startup, until the policy's
                    // permission time has been reached.
                    waitForLaunchDelay();
                    if (AgentPolicy.getPolicy().isEventWaitFirstTransaction())
                        eventUtils.waitEnableEventsGlobal();

                    // Set before launching, so it is true even when the launch returns early on
                    // Java 18 and later without the enabler property.
                    initted = true;
                    launchMySecurityManager();
                }
            };
            setSecurityManagerThread.setDaemon(true);
            mtAgentTenantAPI.waitOnAgentStartBeforeStartingThread(setSecurityManagerThread,
                    "In Security Manager Launch Thread");
        } else if (instrumentingASecurityManager) {
            initted = true;
            mtAgentTenantAPI.log("WARNING: there is a SecurityManager already set (" + customersSecurityManager
                    + ")...we will instrument checkPermission calls to it:" + customersSecurityManager);
        } else {
            mtAgentTenantAPI
                    .log("WARNING: There will be NO monitoring of Security Manager Permission requests...");
        }
    }

    /**
     * The policy value is an absolute wall-clock time in milliseconds; the loop polls once a
     * second until it passes and is skipped entirely in unit tests, and interrupts are ignored.
     */
    private void waitForLaunchDelay() {
        mtAgentTenantAPI.log("Launching the setSecurityManager Thread - will set @ "
                + new Date(AgentPolicy.getPolicy().getEventPermissionAfterTimeMs()));

        while (System.currentTimeMillis() < AgentPolicy.getPolicy().getEventPermissionAfterTimeMs()
                && !mtAgentTenantAPI.isUnitTesting()) {
            try {
                Thread.sleep(1000l);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns false and requests a full agent shutdown when a manager exists that the agent is not
     * allowed to instrument; otherwise returns true, both when no manager exists and when one is
     * being instrumented.
     */
    private boolean checkSecurityManagerSettingsToSeeIfManagerAlreadyExists() {
        customersSecurityManager = System.getSecurityManager();
        if (customersSecurityManager != null && !instrumentingASecurityManager) {
            ArgentoPicoContainer
                    .fullShutdown("There is a SecurityManager already set (" + customersSecurityManager
                            + ")...so we can't be the Security Manager...please set "
                            + SecurityManagerLoadHandler.USE_SECURITY_MANAGER_HANDLER_PROPERTY
                            + " to true to monitor permission calls to that one...");
            return false;
        }
        return true;
    }

    /**
     * Acts only on a real change of state, and never while instrumenting a pre-existing manager or
     * when the no-security-manager property is set; enabling repeats the whole launch, including a
     * new watchdog thread.
     */
    public void enableOrDisableMySecurityManager(boolean enabled) {
        if (enabled != securityManagerEnabled && !instrumentingASecurityManager && doAllowAsSecurityManager) {
            if (enabled) {
                launchMySecurityManager();
                mtAgentTenantAPI.log("The Argento Security Manager is now being enabled..");
            } else {
                // Cleared first so the watchdog loop exits instead of reinstalling the manager
                // that is about to be removed.
                securityManagerEnabled = false;
                System.setSecurityManager(null);
                Policy.setPolicy(originalPolicy);
                mtAgentTenantAPI.log("The Argento Security Manager is now being disabled...");
            }
        }
    }

    /**
     * Only logs a warning, for Java versions above 8 when the Spring Boot loader is the protocol
     * handler package and jar checking has not been disabled.
     */
    private void checkSpringBootIssue() {
        String protocolPrefix = System.getProperty("java.protocol.handler.pkgs", "");

        if (protocolPrefix.equals("org.springframework.boot.loader")
                && !Boolean.getBoolean("sun.misc.URLClassPath.disableJarChecking")) {
            if (BootUtils.getVersion() > 8) {
                mtAgentTenantAPI.logWarning(
                        "Please set sun.misc.URLClassPath.disableJarChecking=true in your starting to prevent this issue: https://github.com/spring-projects/spring-boot/issues/17796");
            }
        }
    }

    /**
     * Both the JBOSS_HOME environment variable and the JBoss log manager property must be present.
     */
    private boolean isJbossLogManagerEnabled() {
        return System.getenv("JBOSS_HOME") != null && System.getProperty("java.util.logging.manager", "")
                .equals("org.jboss.logmanager.LogManager");
    }

    private void checkAndFixJbossLogManagerIssue() {
        // The opt-out property is compared case-sensitively with "true", unlike the other switches
        // here, which use equalsIgnoreCase.
        if (isJbossLogManagerEnabled() && MTAgentTenantAPI
                .getProperty("argento.apply.jboss.log.manager.fix.property", "true").equals("true")) {
            mtAgentTenantAPI.log("Setting JBoss LogManager property to fix issues with Security Manager...");
            System.setProperty("sun.util.logging.disableCallerCheck", "true");
        }
    }

    private void launchMySecurityManager() {
        try {
            // Example: Java 17 takes the else branch and calls System.setSecurityManager directly;
            // Java 21 needs the enabler property set to true, otherwise it logs a warning and
            // returns with securityManagerEnabled still false.
            isSecurityManagerDeprecated = MTAgentTenantAPI.getJavaVersion() >= SECURITY_MANAGER_DEPRECATED_VERSION;
            if (isSecurityManagerDeprecated) {
                boolean canOverrideDeprecation = MTAgentTenantAPI
                        .getProperty(SecurityManagerLoadHandler.USE_SECURITY_MANAGER_ENABLER_HANDLER_PROPERTY, "false")
                        .equalsIgnoreCase("true");
                if (!canOverrideDeprecation) {
                    mtAgentTenantAPI.logWarning(
                            "CANNOT override the deprecation of the Security Manager - please set this property: "
                                    + SecurityManagerLoadHandler.USE_SECURITY_MANAGER_ENABLER_HANDLER_PROPERTY
                                    + " to override this...");
                    return;
                }

                checkAndFixJbossLogManagerIssue();

                mtAgentTenantAPI.log("Overriding Deprecated Security Manager settings to use our Security Manager: "
                        + agentSecurityManager + "...");
                // On Java 18 and later the manager is not passed to System.setSecurityManager; the
                // tenant API is given it as an override object under the "sm" key instead.
                mtAgentTenantAPI.setReturnBackOverrideObject(RETURN_BACK_OVERRIDE_SEC_MGR_NAME, agentSecurityManager);
            } else {
                checkAndFixJbossLogManagerIssue();

                mtAgentTenantAPI.log("Setting the SecurityManager api (setSecurityManager) to ("
                        + agentSecurityManager + ") instead of handler to intercept permissions...");
                System.setSecurityManager(agentSecurityManager);
            }
            securityManagerEnabled = true;
            // The grant-all policy is installed only after the manager is in place, so permission
            // decisions are left to the manager and this policy merely answers checks that reach
            // it.
            setNeverFailPolicy();

            checkSpringBootIssue();
            checkSecurityManagerThread();
        } catch (Exception e) {
            mtAgentTenantAPI.logError("Error initiating SecurityManagerLoadHandler ,ERROR: " + e);
        }
    }

    /**
     * add ignores its argument, elements returns null and implies always returns true, so every
     * domain and code source is granted every permission.
     */
    private Policy getANeverFailPolicy() {
        // - a permission collection that grants everything...
        final PermissionCollection myPermissionsCollection = new PermissionCollection() {

            @Override
            public void add(Permission perm) {
            }

            @Override
            public Enumeration<Permission> elements() {
                return null;
            }

            public boolean implies(Permission permission) {
                return true;
            }
        };

        return new java.security.Policy() {

            public boolean implies(ProtectionDomain domain, Permission permission) {
                // if we get even here...we will log a message..so you know
                // security manager isnt
                // doing anything...
                if (didDirectCalls == 0 || mtAgentTenantAPI.isDebug()) {
                    String stack = mtAgentTenantAPI.getStackTrace();
                    // Checks raised while the launch itself is running return true without logging
                    // or counting, so the one-time warning is kept for later callers.
                    if (stack.contains("launchMySecurityManager")) {
                        return true;
                    }

                    mtAgentTenantAPI.log(
                            "Warning: Permission check bypassing the Argento Security Manager...will not issue another warning...stack: "
                                    + "\n" + stack);
                }
                didDirectCalls++;
                return true;
            }

            public PermissionCollection getPermissions(CodeSource codesource) {
                return myPermissionsCollection;
            }

            public PermissionCollection getPermissions(ProtectionDomain domain) {
                return myPermissionsCollection;
            }
        };
    }

    private void setNeverFailPolicy() {
        // Called only for its side effect; the returned policy is discarded.
        Policy.getPolicy();
        Policy neverFailPolicy = getANeverFailPolicy();
        Policy.setPolicy(neverFailPolicy);
        neverFailPolicy.refresh();
    }

    /**
     * Runs as a daemon until the tenant reports shutdown or securityManagerEnabled becomes false;
     * each enable starts a new instance.
     */
    private void checkSecurityManagerThread() {
        Thread checkSecurityManagerThread = new Thread("Cisco-Argento-Security-Manager-Check-Thread") {
            public void run() {
                while (!mtAgentTenantAPI.isShutdown() && securityManagerEnabled) {
                    try {
                        Thread.sleep(mtAgentTenantAPI.isUnitTesting() ? CHECK_SECURITY_MANAGER_MS / 2
                                : CHECK_SECURITY_MANAGER_MS);
                    } catch (Exception e) {
                    }

                    // The flag is checked again after sleeping, so a disable made during the sleep
                    // is not undone by reinstalling the manager.
                    if (securityManagerEnabled && System.getSecurityManager() != agentSecurityManager) {
                        mtAgentTenantAPI.log("WARNING: A Security Manager has replaced our Security Manager ("
                                + System.getSecurityManager() + ")...or it has been removed...resetting it back...");
                        System.setSecurityManager(agentSecurityManager);
                    }
                }
                mtAgentTenantAPI.log("Security Manager Check Thread is now shutting down...");
            }
        };
        checkSecurityManagerThread.setDaemon(true);
        checkSecurityManagerThread.start();
    }
}
