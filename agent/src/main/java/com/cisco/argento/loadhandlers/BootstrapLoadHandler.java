/*
 * Bootstraps a security agent tenant: it reads node, tier, application, account and controller
 * settings from a co-resident APM agent or from properties, environment and config, loads the
 * static and dynamic policy files, and starts the event, diagnostics, heartbeat and assessment
 * services. The main constructor runs bootstrapArgento, which calls locateAPMAgent and then
 * loadBootstrapConfiguration, and only after that builds the post-bootstrap container services.
 * Once running, the heartbeat thread calls sendHeartbeatRequest, whose responses set the node UUID
 * and start, enable or disable the agent. Identity is held in static fields that every instance
 * shares, while replicator mode lets each thread report under its own node name, tier, application
 * and UUID.
 */
package com.cisco.argento.loadhandlers;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.events.ExceptionEvent;
import com.cisco.argento.events.GenericEvent;
import com.cisco.argento.events.PermissionEvent;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.management.HeartbeatThread;
import com.cisco.argento.management.ManagementRequest;
import com.cisco.argento.management.ManagementResponse;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.server.DiagnosticsServer;
import com.cisco.argento.transport.AuthUtilities;
import com.cisco.argento.transport.NetworkUtilities;
import com.cisco.argento.transport.ProtocolUtilities;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.argento.vulnerabilities.VulnerabilityAssessment;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

@SuppressWarnings({"unused"})
public class BootstrapLoadHandler extends MTAgentTenantAPI.TenantLoadHandler {

    // Placeholder for identity values not yet known; isRegistered compares nodeUUID with it to
    // decide whether a registration has succeeded.
    public static final String UNDEFINED = "undefined";
    private static final String ARGENTO_NO_MANAGEMENT_SERVER_PROPERTY = "argento.no.management.server";
    private static final String ARGENTO_LOAD_ACCOUNT_KEY_REFLECTION_PROPERTY = "argento.load.account.key.reflection";
    // File name for a policy generated from the JSON policy; not referenced in this class, which
    // lets loadOrCreateGeneratedYamlPolicyFileFromJsonPolicy choose the YAML path.
    public static final String ARGENTO_GENERATED_DYNAMIC_POLICY_FILE = "generatedArgentoPolicy.yml";
    public static final String ARGENTO_JSON_DYNAMIC_POLICY_FILE = "argentoPolicy.json";
    private static final String ARGENTO_STATIC_POLICY_FILE = "argentoStaticPolicy.yml";

    // Shared node UUID, set from a heartbeat or registration response; getNodeUUID returns it
    // whenever the current thread has no per-replicator UUID.
    @Setter
    private static String nodeUUID = UNDEFINED;
    @Setter
    private static String appdNodeName = UNDEFINED, appdTierName = UNDEFINED, appdAppName = UNDEFINED;
    @Getter
    private static String appdAccountName = UNDEFINED;
    @Getter
    @Setter
    private static String appdAccountAccessKey = UNDEFINED;
    @Getter
    @Setter
    private static boolean APMAgentPresent;
    @Getter
    @Setter
    private static String appdControllerHost = UNDEFINED;
    @Getter
    private static String appdControllerPort = UNDEFINED;
    @Getter
    private static boolean appdControllerIsSSL;

    // Proxy settings read by setProxyConfigFromAPMAgentSettings from system properties; the
    // password comes from the contents of a file rather than from a property.
    @Getter
    private static String appDProxyHost, appDProxyPort, appDProxyUser, appDProxyPassword;
    @Getter
    private static KeyStore appdTruststore;
    private static final String APM_AGENT_INSTALL_DIR_REFLECTION_CHAIN_NAME = "install-dir";
    // Set by the main constructor: true when OpenTelemetry mode is off, or when it is on and
    // sending to CSaaS is enabled. It gates event processing, heartbeat registration and
    // vulnerability assessment.
    @Getter
    private static boolean enableCSaaS = false;

    private final NetworkUtilities networkUtilities;
    private final MTAgentTenantAPI mtAgentTenantAPI;

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private final HandlerUtils handlerUtils;
    private final ProtocolUtilities protocolUtilities;
    private final AuthUtilities authUtilities;
    private final ServletUtils servletUtils;
    private final LearnedEventUtils learnedEventUtils;

    // Instance-dir/updatedConfig, created in bootstrapArgento; policy files found here are
    // preferred over those in the install config dir.
    @Getter
    private String updatedConfigDir = null;
    @Getter
    private HeartbeatThread heartbeatThread;
    private DiagnosticsServer diagnosticsServer;
    @Getter
    private String eventLogDir;
    private String tempDir;

    private boolean lastResult = false;

    @Getter
    private static String apmAgentInstallDir;
    // Either the install dir, upper-cased when upper-case matching is enabled, or the literal
    // NeverMatch when the APM agent could not be located.
    @Getter
    private static String apmAgentInstallDirUpperCaseMatch;

    // Time since startup, recorded whenever a response assigns a new node UUID.
    @Getter
    private long whenRegistered;
    // The most recent request built by sendHeartbeatRequest, kept even if sending it later fails.
    @Getter
    private ManagementRequest lastHeartbeatRequest = null;
    private boolean noArgentoManagementServer;
    private boolean loadAccountKeyReflection;

    // Tier and application for one replicated node, stored in replicatorNodeMap under the node
    // name, which is also the name a thread sets through setThreadLocalReplicatorName.
    static class ReplicatorNode {
        final String node, tier, application;

        ReplicatorNode(String node, String tier, String application) {
            this.node = node;
            this.tier = tier;
            this.application = application;
        }
    }

    private final static Map<String, ReplicatorNode> replicatorNodeMap = new HashMap<>();
    // Maps replicator name to node UUID; stays null until setThreadLocalReplicatorName first runs
    // and is then a ConcurrentHashMap, since several threads write to it.
    private static Map<String, String> replicatorNameToUUIDHash;
    // Null until the first setThreadLocalReplicatorName call; while null, getReplicatorName
    // returns null and every getter falls back to the shared static values.
    private static ThreadLocal<String> threadLocalReplicatorName = null;
    private static boolean isReplicatorMode = false;
    // isBasePolicy is set by getLatestConfigFile when no updated policy exists; firstHeartbeat
    // limits the full request dump to one log; isAgentStarting stops startTheAgent from launching
    // a second start thread.
    private boolean isBasePolicy = false, firstHeartbeat = true, isAgentStarting = false;

    public BootstrapLoadHandler(MTAgentTenantAPI mtAgentTenantAPI,
                                NetworkUtilities networkUtilities,
                                AuthUtilities authUtilities,
                                HandlerUtils handlerUtils, ProtocolUtilities protocolUtilities,
                                ServletUtils servletUtils, LearnedEventUtils learnedEventUtils) {
        // Logs the static identity fields as they stand before bootstrapArgento loads them, which
        // on a first load are UNDEFINED.
        mtAgentTenantAPI.log(">>>>>>>>>>>>>>>>>>>> Bootstrapping Argento Agent,  Application: " + appdAppName + ",  Tier: " + appdTierName + ",  Node: " + appdNodeName + ", Account Key: " + appdAccountAccessKey + ", Account Name: " + appdAccountName);
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        // Must be set before bootstrapArgento runs, because that method reads enableCSaaS to
        // decide whether to start the event processor and the heartbeat.
        enableCSaaS = !mtAgentTenantAPI.isOtel() || mtAgentTenantAPI.isOtelSendCSaasEnabled();
        this.networkUtilities = networkUtilities;
        this.authUtilities = authUtilities;
        this.handlerUtils = handlerUtils;
        this.protocolUtilities = protocolUtilities;
        this.servletUtils = servletUtils;
        this.learnedEventUtils = learnedEventUtils;
        // Only an exact case-insensitive "true" turns these flags on; the defaults are false for
        // no management server and true for loading the account key by reflection.
        noArgentoManagementServer = MTAgentTenantAPI.getPropertyOrEnv(ARGENTO_NO_MANAGEMENT_SERVER_PROPERTY, "false").equalsIgnoreCase("true");
        loadAccountKeyReflection = MTAgentTenantAPI.getPropertyOrEnv(ARGENTO_LOAD_ACCOUNT_KEY_REFLECTION_PROPERTY, "true").equalsIgnoreCase("true");

        try {
            mtAgentTenantAPI.log("Bootstrap Load Handler loaded into the Tenant Class Loader " + this.getClass().getClassLoader() + ", Agent Tenant is " + getAgentTenant());
            mtAgentTenantAPI.log("+++++++++++++++++++++ Bootstrapping Agent inside " + this.getClass().getSimpleName() + " as tenant " + getAgentTenant().getName() + " +++++++++++++++++++++");
            bootstrapArgento();
            // With no management server configured, registration can never start the agent, so the
            // agent is started here, except under unit tests.
            if (noArgentoManagementServer && !mtAgentTenantAPI.isUnitTesting())
                mtAgentTenantAPI.setAgentStarted(true, "Started because there is no SecureApp Server set to register with...");
        } catch (Exception e) {
            // An exception whose text mentions a non-SaaS controller shuts the whole agent down
            // and returns before the completion log. Any other failure is logged and recorded with
            // setErrorMsg, and construction still completes.
            if (e.toString().contains("Not a SaaS APM Controller")) {
                mtAgentTenantAPI.fullShutdown(e.getMessage());
                return;
            }
            mtAgentTenantAPI.logError("Could not initialize Handler BootstrapLoadHandler: " + mtAgentTenantAPI.getStackTrace(e));
            setErrorMsg("Could not initialize Handler BootstrapLoadHandler");
        }
        mtAgentTenantAPI.log("+++++++++++++++++++++ DONE Bootstrapping Agent inside " + this.getClass().getSimpleName() + " , now loading Handlers +++++++++++++++++++++");
    }

    //do not cache values from reflection...
    private void loadAppdProperties() {
		// Node, tier and application are re-read on every call and then overwrite the shared
		// statics.
		appdNodeName = mtAgentTenantAPI.getAppdConfigSetting("appdynamics.agent.nodeName", "APPDYNAMICS_AGENT_NODE_NAME", "node-name", true);
		appdTierName = mtAgentTenantAPI.getAppdConfigSetting("appdynamics.agent.tierName", "APPDYNAMICS_AGENT_TIER_NAME", "tier-name", true);
		appdAppName = mtAgentTenantAPI.getAppdConfigSetting("appdynamics.agent.applicationName", "APPDYNAMICS_AGENT_APPLICATION_NAME", "application-name", true);
		// Reflection into the APM agent runs only when that agent was found and reflection loading
		// of the account key has not been turned off; in every other case the key comes from the
		// configured settings.
		if (APMAgentPresent && loadAccountKeyReflection) {
			mtAgentTenantAPI.log("Using reflection to check for AppD Truststore and get the account access key...");
			StringBuilder errorBuffer = new StringBuilder();
			// A single errorBuffer gathers failure text from all three reflection chains. The
			// custom truststore is handed to the tenant API only when the chain returns one.
			appdTruststore = (KeyStore) mtAgentTenantAPI.executeReflectionChain("getTruststore", errorBuffer);
			if (appdTruststore != null)
				mtAgentTenantAPI.setAppdCustomTruststore(appdTruststore);
			// The access-key chain runs in the class loader of the "javaAgent" object. If that
			// chain returns null, the key is read from the property, environment or config
			// setting instead.
			Object javaObject = mtAgentTenantAPI.executeReflectionChain("javaAgent", errorBuffer);
			//noinspection UnnecessaryLocalVariable
			String accountAccessKey = javaObject != null
					? (String) mtAgentTenantAPI.executeReflectionChain("accountAccessKey", errorBuffer, javaObject.getClass().getClassLoader())
					: mtAgentTenantAPI.getAppdConfigSetting("appdynamics.agent.accountAccessKey", "APPDYNAMICS_AGENT_ACCOUNT_ACCESS_KEY", "account-access-key");
			appdAccountAccessKey = accountAccessKey;
		} else {
			appdAccountAccessKey = mtAgentTenantAPI.getAppdConfigSetting("appdynamics.agent.accountAccessKey", "APPDYNAMICS_AGENT_ACCOUNT_ACCESS_KEY", "account-access-key");
		}
		appdAccountName = mtAgentTenantAPI.getAppdConfigSetting("appdynamics.agent.accountName", "APPDYNAMICS_AGENT_ACCOUNT_NAME", "account-name");
		appdControllerHost = mtAgentTenantAPI.getAppdConfigSetting("appdynamics.controller.hostName", "APPDYNAMICS_CONTROLLER_HOST_NAME", "controller-host");
		appdControllerPort = mtAgentTenantAPI.getAppdConfigSetting("appdynamics.controller.port", "APPDYNAMICS_CONTROLLER_PORT", "controller-port");
		// The comparison is case-sensitive, so a value of "TRUE" leaves appdControllerIsSSL false.
		appdControllerIsSSL = mtAgentTenantAPI.getAppdConfigSetting("appdynamics.controller.ssl.enabled", "APPDYNAMICS_CONTROLLER_SSL_ENABLED", "controller-ssl-enabled").equals("true");
	}

    private void locateAPMAgent() {
        // Locating the install dir by reflection is tried only when configuration from the APM
        // agent is enabled. APMAgentPresent has to be set before loadAppdProperties, which uses it
        // to choose how to read the account key.
        APMAgentPresent = mtAgentTenantAPI.isDoConfigFromAPM() ? locateAPMAgentInstallDir() : false;
        if (APMAgentPresent)
            mtAgentTenantAPI.log("APM Agent is loaded and resides @ " + apmAgentInstallDir + " - now getting information to configure Argento...");
        else
            mtAgentTenantAPI.log("APM Agent is NOT loaded...");
        loadAppdProperties();
        setProxyConfigFromAPMAgentSettings();
    }

    private void setProxyConfigFromAPMAgentSettings() {
        // A NumberFormatException from a missing or non-numeric port, or a failure reading the
        // password file, is caught and logged, and in that case the proxy is not set.
        try {
			appDProxyHost = System.getProperty("appdynamics.http.proxyHost");
			// Proxy setup runs only when the proxy host system property is present; if it is
			// absent, appDProxyHost becomes null and nothing is configured.
			if (appDProxyHost != null) {
				appDProxyPort = System.getProperty("appdynamics.http.proxyPort");
				appDProxyUser = System.getProperty("appdynamics.http.proxyUser");
				String appDProxyPasswordFile = System.getProperty("appdynamics.http.proxyPasswordFile");
				if (appDProxyPasswordFile != null)
					appDProxyPassword = mtAgentTenantAPI.readFromFile(appDProxyPasswordFile).trim();
				// Preemptive proxy authentication turns on only when the property equals "true"
				// exactly.
				boolean preemptiveAuth = System.getProperty("appdynamics.http.preemptiveProxyAuth", "false").equals("true");
				mtAgentTenantAPI.setHttpProxy(appDProxyHost, Integer.parseInt(appDProxyPort), appDProxyUser, appDProxyPassword, preemptiveAuth);
				mtAgentTenantAPI.log("Detecting HTTP Proxy from APM Agent, Host: " + appDProxyHost + ",  Port: " + appDProxyPort + ", User: " + appDProxyUser + ", File: " + appDProxyPasswordFile + ", Preemptive Auth: " + preemptiveAuth);
			} else
				mtAgentTenantAPI.log("NO APM Agent proxy settings were detected...");
		} catch (Exception e) {
			mtAgentTenantAPI.logError("Could not set up HTTP Proxy: " + e.toString());
		}
	}

    private boolean locateAPMAgentInstallDir() {
        StringBuilder errorBuffer = new StringBuilder();
		apmAgentInstallDir = (String) mtAgentTenantAPI.executeReflectionChain(APM_AGENT_INSTALL_DIR_REFLECTION_CHAIN_NAME, errorBuffer);
		// Under unit tests, the reflection result is replaced by the agent home directory, so the
		// agent always counts as located.
		if (mtAgentTenantAPI.isUnitTesting())
			apmAgentInstallDir = mtAgentTenantAPI.getAgentHome();
		if (apmAgentInstallDir == null) {
			mtAgentTenantAPI.logError("Could not get APM Agent Installation Directory from reflection chain: " + errorBuffer + " , please make sure the APM Agent comes before the Argento Agent on the startup command...");
			// This sentinel stands in for a real path so that matching against the upper-case
			// field can still run without a null check when no install dir was found.
			apmAgentInstallDirUpperCaseMatch = "NeverMatch";
		} else {
			mtAgentTenantAPI.log("Located APM Agent installation @ " + apmAgentInstallDir);
			apmAgentInstallDirUpperCaseMatch = apmAgentInstallDir;
			// For example, an install dir of /opt/apm becomes /OPT/APM when upper-case matching is
			// enabled, while apmAgentInstallDir itself keeps its original case.
			if (mtAgentTenantAPI.isDoUpperCaseMatch())
				apmAgentInstallDirUpperCaseMatch = apmAgentInstallDirUpperCaseMatch.toUpperCase();
		}
        return apmAgentInstallDir != null;
    }

    // Registers the tier and application for one replicated node. The map is a plain HashMap keyed
    // by node name, so adding a duplicate node replaces the earlier entry.
    public static void addReplicatorNodeInfo(String node, String tier, String application) {
        ReplicatorNode replicatorNode = new ReplicatorNode(node, tier, application);
        replicatorNodeMap.put(node, replicatorNode);
    }

    // private variables are NOT setup with Replicator constructor, static variables used instead
    @SuppressWarnings({"unused", "AccessStaticViaInstance"})
    public BootstrapLoadHandler(boolean repFlag, MTAgentTenantAPI mtAgentTenantAPI,
                                NetworkUtilities networkUtilities,
                                AuthUtilities authUtilities,
                                HandlerUtils handlerUtils, ProtocolUtilities protocolUtilities,
                                ServletUtils servletUtils, LearnedEventUtils learnedEventUtils) {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.networkUtilities = networkUtilities;
        this.authUtilities = authUtilities;
        this.handlerUtils = handlerUtils;
        this.protocolUtilities = protocolUtilities;
        this.servletUtils = servletUtils;
        this.learnedEventUtils = learnedEventUtils;
        // isReplicatorMode is static, so constructing any instance this way switches every
        // instance to writing per-replicator UUIDs in sendHeartbeatRequest. This constructor does
        // no bootstrapping.
        this.isReplicatorMode = true;
    }

    public void setHeartbeatThread(HeartbeatThread heartbeatThread) {
        this.heartbeatThread = heartbeatThread;
    }

    // The thread local and the UUID map are created together on the first call, and each later
    // call only sets the name for the calling thread.
    public static void setThreadLocalReplicatorName(String replicatorName) {
        if (threadLocalReplicatorName == null) {
            threadLocalReplicatorName = new ThreadLocal<>();
            replicatorNameToUUIDHash = new ConcurrentHashMap<>();
        }
        threadLocalReplicatorName.set(replicatorName);
    }

    // Stores the UUID under the current thread's replicator name and does nothing when the thread
    // has none set.
    private static void setUUIDForReplicatorName(String UUID) {
        String replicatorName = getReplicatorName();
        if (replicatorName != null) {
            replicatorNameToUUIDHash.put(replicatorName, UUID);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void setUUIDForReplicatorName(String replicatorName, String UUID) {
            replicatorNameToUUIDHash.put(replicatorName, UUID);
    }

    @SuppressWarnings("WeakerAccess")
    private static String getReplicatorName() {
        if (threadLocalReplicatorName == null)
            return null;
        return threadLocalReplicatorName.get();
    }

    // Replaces the shared account name and key for every thread, not only for the thread that
    // calls it.
    public static void setReplicatorTarget(String inAppdAccountName, String inAppdAccountAccessKey) {
        appdAccountAccessKey = inAppdAccountAccessKey;
        appdAccountName = inAppdAccountName;
    }

    // Returns the current thread's replicator UUID when one has been recorded, and otherwise the
    // shared nodeUUID, which may still be UNDEFINED.
    public static String getNodeUUID() {
        String replicatorName = getReplicatorName();
        if (replicatorName != null) {
            String UUID = replicatorNameToUUIDHash.get(replicatorName);
            if (UUID != null)
                return UUID;
        }
        return nodeUUID;
    }


    // In replicator mode the node name is the replicator name itself, and that name is also the
    // key used by replicatorNodeMap.
    public static String getAppdNodeName() {
        String replicatorName = getReplicatorName();
        if (replicatorName != null)
            return replicatorName;
        return appdNodeName;
    }

    // A thread with a replicator name needs a matching addReplicatorNodeInfo entry, because the
    // lookup result is dereferenced without a check; the same holds for getAppdAppName.
    public static String getAppdTierName() {
        String replicatorName = getReplicatorName();
        if (replicatorName != null) {
            return replicatorNodeMap.get(replicatorName).tier;
        }
        return appdTierName;
    }

    public static String getAppdAppName() {
        String replicatorName = getReplicatorName();
        if (replicatorName != null) {
            return replicatorNodeMap.get(replicatorName).application;
        }
        return appdAppName;
    }

    // Marks the agent as not started before anything else, so that only a successful registration,
    // or one of the explicit fallbacks in this method or the constructor, can start it.
    private void bootstrapArgento() throws Exception {
        mtAgentTenantAPI.setAgentStarted(false, "Agent initializing as not started in bootstrap - ONLY registration can enable...");
        updatedConfigDir = mtAgentTenantAPI.getInstanceDir() + File.separator + "updatedConfig";
        new File(updatedConfigDir).mkdirs();
        // APM settings, including the proxy, are loaded before the policy files are processed, and
        // the container's post-bootstrap services are initialised only after the policy has been
        // loaded.
        locateAPMAgent();
        loadBootstrapConfiguration();

        ArgentoPicoContainer.initPostBootstrap();
        // Inline callbacks named by the policy's events.callbackDir and events.callbackLoad (none
        // when unset); one that can't be loaded is logged and bootstrap goes on.
        if (AgentPolicy.getPolicy().getEventCallbackDir() != null && AgentPolicy.getPolicy().getEventCallbackLoad() != null) {
            try {
                SecurityEventInlineCallbackManager.getManager().loadCallbacks(AgentPolicy.getPolicy().getEventCallbackDir(), AgentPolicy.getPolicy().getEventCallbackLoad());
            } catch (Throwable t) {
                mtAgentTenantAPI.logError("Could not load the security event inline callbacks: " + mtAgentTenantAPI.getStackTrace(t));
            }
        }
        // This instance is used near the end of the method to log connectivity status.
        diagnosticsServer = ArgentoPicoContainer.getInstance(DiagnosticsServer.class);
        eventLogDir = mtAgentTenantAPI.getInstanceDir() + File.separator + "events";
        new File(eventLogDir).mkdirs();

        tempDir = mtAgentTenantAPI.getInstanceDir() + File.separator + "tmp";
        new File(tempDir).mkdirs();

        // The event processor's log directory exists at this point, because eventLogDir was
        // created just above.
        if (enableCSaaS)
            ArgentoPicoContainer.getInstance(EventProcessor.class).init(eventLogDir);

        mtAgentTenantAPI.log(AgentPolicy.getPolicy().showSetup(true).replace("<br>", "\n") + "\n");
        // When CSaaS is enabled but no registration URL is set, nothing in this method starts the
        // agent; it starts only through the no-management-server branch in the constructor.
        if (!mtAgentTenantAPI.isShutdown()) {
            if (enableCSaaS) {
                //start policy update thread to check controller for, and optionally download policy file updates...
                if (AgentPolicy.getPolicy().getSendRegistrationMgmtServiceURL() != null) {
                    mtAgentTenantAPI.log(">>> Starting registration with the Management Server and attempting to download updated policy files...");
                    heartbeatThread = new HeartbeatThread(this, updatedConfigDir);
                    heartbeatThread.launchManagerServerHeartbeatThread(null, ARGENTO_JSON_DYNAMIC_POLICY_FILE, AgentPolicy.getPolicy().getSendRegistrationMgmtServiceURL(), AgentPolicy.getPolicy().getManagementServerHeartbeatSec(), AgentPolicy.getPolicy().getManagementServerHeartbeatStartSec());
                    mtAgentTenantAPI.log(">>> Done with registration with the Management Server....");
                } else {
                    mtAgentTenantAPI.log(">>> NO Management Server defined, will bypass registration...");
                }
            } else {
                mtAgentTenantAPI.setAgentStarted(true, "Automatic startup - CSaaS is not enabled for registration...");
            }
        }
        // Vulnerability assessment also runs without CSaaS when fake log events are turned on, as
        // long as the policy enables it and no unit test is running.
        if (enableCSaaS || mtAgentTenantAPI.isDoSendFakeLogEvents()) {
            if (AgentPolicy.getPolicy().isVulnerabilityAssessmentEnabled()) {
                if (!mtAgentTenantAPI.isUnitTesting()) {
                    VulnerabilityAssessment vulnerabilityAssessment = ArgentoPicoContainer.getInstance(VulnerabilityAssessment.class);
                    vulnerabilityAssessment.launch();
                }
            }
        }
        mtAgentTenantAPI.logNoMasking("Current Argento Status: " + diagnosticsServer.showConnectivity().replace("<br>", "\n"));
        // Events are switched off globally here when the policy asks to wait for the first
        // transaction.
        if (AgentPolicy.getPolicy().isEventWaitFirstTransaction()) {
            ArgentoPicoContainer.getInstance(EventUtils.class).disableEventsGlobal();
            mtAgentTenantAPI.log("Events will not be enabled until the first transaction...");
        }
    }

    private void loadBootstrapConfiguration() throws Exception {
        AgentPolicy agentPolicy = AgentPolicy.getPolicy();
        // getLatestConfigFile sets isBasePolicy when it falls back to the install copy, so it must
        // run before processPolicyFiles reads that flag.
        String agentJsonPolicyFile = getLatestConfigFile(ARGENTO_JSON_DYNAMIC_POLICY_FILE);
		//Generated YAML Policy from JSON Policy
        String agentYamlPolicyFile = agentPolicy.loadOrCreateGeneratedYamlPolicyFileFromJsonPolicy(false, agentJsonPolicyFile);
		//Argento Static Policy File - from installation directory
        String agentStaticPolicyFile = getInstallConfigFile(ARGENTO_STATIC_POLICY_FILE);
        mtAgentTenantAPI.log("Loading static policy file from " + agentStaticPolicyFile);
        mtAgentTenantAPI.log("Loading dynamic policy file from " + agentYamlPolicyFile);
        agentPolicy.processPolicyFiles(false, isBasePolicy, false, agentYamlPolicyFile, agentStaticPolicyFile);
    }

    // Builds a request from the current identity, policy version and agent metrics, posts it, and
    // applies the response. heartbeatThread must already be set, and the policy version must parse
    // as an int, or a NumberFormatException is thrown.
    public ManagementResponse sendHeartbeatRequest(boolean isHeartbeat, String serverURL, String dir, String propertiesFileName, long stamp, boolean forceUpdate) throws Exception {
        int version = Integer.parseInt(AgentPolicy.getPolicy().getVersion());
        List<String> requestResponse = null;
        // Pending request/response entries are copied into a new list and the heartbeat thread's
        // list is cleared, so each entry is sent in exactly one request.
        if (heartbeatThread.getNextRequestResponse() != null && heartbeatThread.getNextRequestResponse().size() > 0) {
            requestResponse = new ArrayList<>();
            requestResponse.addAll(heartbeatThread.getNextRequestResponse());
            heartbeatThread.getNextRequestResponse().clear();
        }
        ManagementRequest heartbeatRequest = new ManagementRequest(0L, mtAgentTenantAPI.getInstance(), propertiesFileName, stamp, forceUpdate, version, getNodeUUID(), getAppdNodeName(), getAppdTierName(), getAppdAppName(), appdAccountAccessKey, appdAccountName,
                mtAgentTenantAPI.getVersion(), mtAgentTenantAPI.isAgentStarted(), mtAgentTenantAPI.isAgentEnabled(), AgentPolicy.isArgentoAllowBlockingRuntime(), mtAgentTenantAPI.isDocker(), mtAgentTenantAPI.isOtel(), mtAgentTenantAPI.isOnPrem(), mtAgentTenantAPI.getAgentPlatformType(), servletUtils.getApplicationServerType(), mtAgentTenantAPI.getCommandLine(),
                mtAgentTenantAPI.getLogErrors(), learnedEventUtils.getLearnedEventMap().size(), ArgentoPicoContainer.getInstance(EventProcessor.class).getAgentReportAndEventTestMetrics().batchEventsSent, ArgentoPicoContainer.getInstance(EventProcessor.class).getAgentReportAndEventTestMetrics().eventsSent, ArgentoPicoContainer.getInstance(EventProcessor.class).getAgentReportAndEventTestMetrics().eventsSentSuccessful, ArgentoPicoContainer.getInstance(EventProcessor.class).getAgentReportAndEventTestMetrics().reportEventsSent,
                ArgentoPicoContainer.getInstance(EventProcessor.class).getAgentReportAndEventTestMetrics().reportEventsSentSuccessful, ArgentoPicoContainer.getInstance(EventProcessor.class).getAgentReportAndEventTestMetrics().eventsDropped, ArgentoPicoContainer.getInstance(EventProcessor.class).getAgentReportAndEventTestMetrics().batchEventsSentWithErrors, ArgentoPicoContainer.getInstance(EventProcessor.class).getAgentReportAndEventTestMetrics().batchEventsSentWithParsingErrors, ArgentoPicoContainer.getInstance(EventProcessor.class).getAgentReportAndEventTestMetrics().batchEventsSentWithSizeErrors, GenericEvent.getMaxGenericEventsPerTransaction(),
                ExceptionEvent.getMaxExceptionEventsPerTransaction(), PermissionEvent.getMaxPermissionEventsPerTransaction(), GenericEvent.getExceededMaxGenericEventsPerTransaction(), ExceptionEvent.getExceededMaxExceptionEventsPerTransaction(), PermissionEvent.getExceededMaxPermissionEventsPerTransaction(), mtAgentTenantAPI.isHttpProxy(), ArgentoPicoContainer.getInstance(AuthUtilities.class).getRequests(), ArgentoPicoContainer.getInstance(AuthUtilities.class).getErrors(), ArgentoPicoContainer.getInstance(AuthUtilities.class).getLastError() != null ? ArgentoPicoContainer.getInstance(AuthUtilities.class).getLastError() : "No Errors", networkUtilities.getHttpRequests(), networkUtilities.getHttpRequestBytes(),
                networkUtilities.getHttpRequestBytesMax(), networkUtilities.getHttpResponseBytes(), networkUtilities.getHttpErrors(), mtAgentTenantAPI.getOtelImplementations(), mtAgentTenantAPI.getOtelStartSpans(), mtAgentTenantAPI.getOtelEndSpans(), networkUtilities.getLastHttpError() != null ? networkUtilities.getLastHttpError() : "No Errors", requestResponse);
        lastHeartbeatRequest = heartbeatRequest;

        // Only the first heartbeat request is logged in full; registration requests, and every
        // heartbeat after the first, are not.
        if (isHeartbeat && firstHeartbeat) {
            firstHeartbeat = false;
            mtAgentTenantAPI.log("\n\nFirst Agent Heartbeat Information==>\n" + heartbeatRequest.toString().replace("<br>", "\n") + "\n");
        }
        byte[] payloadBytes = protocolUtilities.serialize(heartbeatRequest);
        String payloadType = protocolUtilities.getContentType();

        StringBuilder errorBuffer = new StringBuilder();
        ManagementResponse heartbeatResponse = null;
        // Under unit tests, a canned enabled response carrying the install copy of the JSON policy
        // replaces the network call.
        if (mtAgentTenantAPI.isUnitTesting()) {
            heartbeatResponse = new ManagementResponse();
            heartbeatResponse.has_policy_content = true;
            heartbeatResponse.node_uuid = "UUID";
            heartbeatResponse.security_enabled = true;
            heartbeatResponse.blocking_enabled = true;
            heartbeatResponse.policy_file_content = mtAgentTenantAPI.readFromFile(getInstallConfigDir() + File.separator + "argentoPolicy.json");
        } else {
            byte[] managementResponseBytes = networkUtilities.genericHTTPRequest(false, serverURL, isHeartbeat ? "Heartbeat" : "Registration", "POST", payloadType, payloadBytes, errorBuffer);
            // A null HTTP result becomes an exception whose message is the collected error text,
            // so the caller sees why the send failed.
            if (managementResponseBytes == null)
                throw new Exception(errorBuffer.toString());

            heartbeatResponse = (ManagementResponse) protocolUtilities.deserialize(managementResponseBytes, ManagementResponse.class);
        }
        if (!heartbeatResponse.is_error) {
            // Each response that carries policy content increments the heartbeat thread's count of
            // updated files.
            if (heartbeatResponse.has_policy_content)
                heartbeatThread.updatedFiles++;

            // The UUID is adopted only when it is non-empty and differs from the shared value,
            // ignoring case. For example, a response of "abc" while nodeUUID holds "ABC" changes
            // nothing, and whenRegistered is left as it was.
            if (!handlerUtils.isNullOrEmpty(heartbeatResponse.node_uuid) && !nodeUUID.equalsIgnoreCase(heartbeatResponse.node_uuid)) {
                nodeUUID = heartbeatResponse.node_uuid;
                mtAgentTenantAPI.log("Node UUID is set to " + nodeUUID + " from a registration response, agent is " + (heartbeatResponse.security_enabled ? "enabled" : "disabled"));
                if (!heartbeatResponse.security_enabled) {
                    mtAgentTenantAPI.log("We have a successful registration BUT we are not enabled...");
                }
                whenRegistered = mtAgentTenantAPI.getTimeSinceStartup();
                if (isReplicatorMode) {
                    setUUIDForReplicatorName(nodeUUID);
                }
            }
            // Every non-error response sets the runtime blocking permission to true.
            AgentPolicy.setArgentoAllowBlockingRuntime(true);
            // An enabled response starts an agent that is not yet started, or re-enables one that
            // is started but disabled; a disabled response disables a running agent, except under
            // unit tests.
            if (heartbeatResponse.security_enabled) {
                if (!mtAgentTenantAPI.isAgentStarted())
                    startTheAgent();
                else if (!mtAgentTenantAPI.isAgentEnabled())
                    heartbeatThread.setAgentEnabled(true, "security_enabled is now enabled for the Agent via Heartbeat...");
            } else if (!mtAgentTenantAPI.isUnitTesting() && mtAgentTenantAPI.isAgentEnabled())
                heartbeatThread.setAgentEnabled(false, "security_enabled is now disabled for the Agent via Heartbeat...");
        }
        return heartbeatResponse;
    }

    // Starts the agent on a daemon thread after an optional delay. Once isAgentStarting is set,
    // later calls return at once, so each instance launches at most one start thread.
    private void startTheAgent() {
        if (isAgentStarting)
            return;
        isAgentStarting = true;
        final long waitTime = Long.parseLong(MTAgentTenantAPI.getPropertyOrEnv("argento.wait.startup.ms", "0"));
        Thread t = new Thread("Cisco-Argento-Agent-Start-Thread") {
            @Override
            public void run() {
                if (waitTime > 0) {
                    // The delay is counted in whole seconds and stops early on shutdown. For
                    // example, 2500 ms gives waitSeconds 2: sleeps happen at waited 0 and 1, and
                    // the loop breaks at 2. A value under 1000 gives 0 and no wait at all.
                    long waited = 0, waitSeconds = waitTime / 1000;
                    mtAgentTenantAPI.log("Will start the Agent after waiting " + waitSeconds + " seconds...");
                    while (!mtAgentTenantAPI.isShutdown()) {
                        if (waited++ >= waitSeconds)
                            break;
                        try {
                            sleep(1000);
                        } catch (Exception e) {
                        }
                    }
                }
                mtAgentTenantAPI.setAgentStarted(true, "Successful registration is starting Agent via Heartbeat...");
            }
        };
        t.setDaemon(true);
        t.start();
    }


    // Checks only the shared nodeUUID, not a per-replicator UUID.
    public boolean isRegistered() {
        return !nodeUUID.equals(UNDEFINED);
    }

    private boolean isReallyUpdate(File existingFile, byte[] newContent) throws Exception {
        if (!existingFile.exists())
            return false;
        byte[] existingBytes = Files.readAllBytes(existingFile.toPath());
        return Arrays.equals(existingBytes, newContent);
    }

    // In replicator mode the result is a path relative to the replicator name, such as rep1/tmp,
    // instead of the tmp dir under the instance dir.
    public String getTempDir() {
        String replicatorName = getReplicatorName();
        if (replicatorName == null)
            return tempDir;
        return replicatorName + File.separator + "tmp";
    }

    // Prefers the updated config dir and falls back to the install config dir when the updated one
    // does not exist on disk.
    public String getLatestConfigDir() throws Exception {
        String configDir = getUpdatedConfigDir();
        if (!new File(configDir).exists())
            configDir = getInstallConfigDir();
        return configDir;
    }

    // Returns the updated copy of configFile when it exists; otherwise it marks the policy as the
    // base policy and returns the path in the install config dir.
    private String getLatestConfigFile(String configFile) throws Exception {
        // see if there is an updated argento policy file, if so switch to that one...
        String updatedConfigFile = getUpdatedConfigDir() + File.separator + configFile;
        if (new File(updatedConfigFile).exists())
            return updatedConfigFile;
        isBasePolicy = true;
        return getInstallConfigDir() + File.separator + configFile;
    }

	private String getInstallConfigFile(String configFile) throws Exception {
		return getInstallConfigDir() + File.separator + configFile;
	}

	// The config dir is looked up by this tenant's name.
	public String getInstallConfigDir() {
        return mtAgentTenantAPI.getTenantConfigDir(getTenantName());
    }

	private String getTenantName() {
		return getAgentTenant().getName();
	}

	// Reports the flag computed in the main constructor; it stays false until that constructor has
	// run.
	public static boolean isEnableCSaaS() {
		return enableCSaaS;
	}

	// The port is kept as text and stays UNDEFINED until loadAppdProperties reads it.
	public static String getAppdControllerPort() {
		return appdControllerPort;
	}
	// Null until bootstrapArgento sets it; the tenant API constructor sets it to the events dir
	// under the instance dir.
	public String getEventLogDir() {
		return eventLogDir;
	}
}
