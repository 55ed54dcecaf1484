/*
 * Keeps the agent in contact with a management server. One registration request is sent first,
 * then a daemon thread sends heartbeats at a fixed interval until shutdown, and every reply goes
 * through processHeartbeatResponse, which runs requested commands, turns controller errors into
 * exceptions and writes any new policy content. The heartbeatWait flag holds the loop back while a
 * delayed JBoss registration is pending, and lastResult carries the outcome of one call into the
 * next so that success and failure messages are logged only when the state changes. The class also
 * receives service-change notices that hot-disable, re-enable or stop the agent, and it adds event
 * statistics to health snapshots.
 */
package com.cisco.argento.management;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.loadhandlers.SecurityManagerLoadHandler;
import com.cisco.argento.server.DiagnosticsServer;
import com.cisco.argento.transport.AuthUtilities;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.Setter;

/**
 * The constructor registers each instance with the tenant API as both a service-change listener
 * and a health snapshot source.
 */
public class HeartbeatThread implements MTAgentTenantAPI.TenantNotifyServiceChangeInterface, MTAgentTenantAPI.TenantHealthSnapshotRegistration {
	
	private final BootstrapLoadHandler bootstrapHandler;
	private final String updatedConfigDir;
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final HandlerUtils handlerUtils;
	private final AuthUtilities authUtilities;
	private final EventUtils eventUtils;
	private final EventProcessor eventProcessor;
	
	/**
	 * True after a response was processed without error and false after any exception. Heartbeat
	 * failures are logged only when this is true, and the success message only when it is false,
	 * so each message appears once per change of state.
	 */
	private boolean lastResult = false;
	
	public long updatedFiles;
	private long heartbeats;
	private long heartbeatErrors;
	@Getter
	private String lastError;
	private long commandsToExecute;
	
	/**
	 * Filled by setRequestResponse with one "command=response" entry per executed command, in the
	 * order the server listed them.
	 */
	@Getter
	private List<String> nextRequestResponse = new ArrayList<>();
	
	/**
	 * Set before the JBoss registration thread starts and cleared after that registration returns.
	 * The heartbeat loop polls it once a second after its start delay, so no heartbeat is sent
	 * before the delayed registration has finished.
	 */
	final AtomicBoolean heartbeatWait = new AtomicBoolean();
	
	/**
	 * Text searched for in the full stack trace of a failure; when it is found, a hint about
	 * likely causes is appended to the logged error.
	 */
	private final String BACKEND_FAILURE_MSG = "Backend failed with error: UNKNOWN: record not found";
	
	@Getter
	private String lastNotifyServiceChange = null;
	
	@Getter
	@Setter
	private boolean disableHeartbeat = false;
	
	/**
	 * Set only when a DISABLED notice turns off an agent that was started and enabled. ENABLED
	 * acts only when this is set, so the service cannot switch on an agent that was disabled some
	 * other way.
	 */
	private boolean wasAgentHotDisabled = false;
	
	/**
	 * Collaborators come from the container lookup. After the two registrations at the end, the
	 * tenant API can call notifyServiceChange and takeSnapshot.
	 */
	public HeartbeatThread(BootstrapLoadHandler bootstrapHandler, String updatedConfigDir) {
		this.bootstrapHandler = bootstrapHandler;
		this.updatedConfigDir = updatedConfigDir;
		this.mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
		this.handlerUtils = ArgentoPicoContainer.getInstance(HandlerUtils.class);
		this.authUtilities = ArgentoPicoContainer.getInstance(AuthUtilities.class);
		this.eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
		this.eventProcessor = ArgentoPicoContainer.getInstance(EventProcessor.class);
		this.mtAgentTenantAPI.addNotifyServiceChange(this);
		this.mtAgentTenantAPI.addHealthSnapshotRegistration(this);
	}
	
	public void takeSnapshot() {
		// Event stats are formatted with <br> separators, which are turned into newlines for the
		// log.
		mtAgentTenantAPI.log(">>>> Showing Health Snapshot for Events: \n\n" + eventProcessor.getEventStats().replace("<br>", "\n"));
	}

	/**
	 * Builds a plain-text report of policy, registration and counter state, followed by the last
	 * heartbeat request and the decrypted policy in both JSON and YAML form.
	 */
	public String getHeartbeatStats() {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append("\nAgent Policy Version: " + AgentPolicy.getPolicy().getVersion())
				.append("\nAgent Policy Instance: " + AgentPolicy.class + "@" + Long.toHexString(AgentPolicy.getPolicy().hashCode()))
				.append("\nAgent Policy Update Duration: " + AgentPolicy.getLastPolicyUpdateTime() + " ms")
				.append("\nAgent Registered: " + bootstrapHandler.isRegistered())
				.append("\nAgent Registered Time: " + (bootstrapHandler.getWhenRegistered()/1000) + " seconds after startup")
				.append("\nAgent UUID: " + BootstrapLoadHandler.getNodeUUID())
				.append("\nAgent Runtime Blocking Enabled: " + AgentPolicy.isArgentoAllowBlockingRuntime())
				.append("\nAgent Property Blocking Enabled: " + !AgentPolicy.isDisableBlockingOnThisPolicy())
				.append("\nHeartbeats: " + heartbeats)
				.append("\nHeartbeatThread Policy Update Errors: " + heartbeatErrors)
				.append("\nHeartbeatThread Policy Updates: " + updatedFiles)
				.append("\nHeartbeatThread Requested Commands to Execute: " + commandsToExecute)
				.append("\nHeartbeatThread Last Heartbeat Error: " + lastError)
				.append("\nHeartbeatThread Management Server: " + AgentPolicy.getPolicy().getSendRegistrationMgmtServiceURL());
				sbuf.append("\nHeartbeatThread Rate: " + AgentPolicy.getPolicy().getManagementServerHeartbeatSec() + " ");
		sbuf.append("\n\nLast Heartbeat Request===> \n" + bootstrapHandler.getLastHeartbeatRequest().toString().replace("<br>", "\n") + " ")
			.append("\n\nLast Policy Content Json===> \n" + AgentPolicy.getPolicy().getDecryptedConfigStringJson() + " ")
			.append("\n\nLast Policy Content Yaml===> \n " + AgentPolicy.getPolicy().getDecryptedConfigStringYaml() + " ");
		return sbuf.toString();
	}
		
	/**
	 * The flag is raised on the calling thread before the new thread starts, so a heartbeat thread
	 * launched right afterwards already sees it. The daemon thread does not keep the JVM alive.
	 */
	private void delayedRegistrationForJBoss(final String replicatorName, final String policyFile, final String serverURL, final int waitForSeconds) {
		this.heartbeatWait.set(true);
		Thread t = new Thread("Cisco-Argento-Delayed-For-JBoss") {
			@Override
			public void run() {
				mtAgentTenantAPI.log("Detecting this is JBoss, will delay registration " + waitForSeconds + " seconds to let JBoss init LogManager...");
				// An interrupt, or a negative product when a very large seconds value overflows
				// int, raises an exception that is swallowed, and registration then runs at once.
				try { Thread.sleep(waitForSeconds * 1000); } catch (Exception e) {}
				mtAgentTenantAPI.log("Now allowing initial registration after waiting for JBoss startup...");
				initialRegistration(replicatorName, policyFile, serverURL);
				heartbeatWait.set(false);
			}
		};
		t.setDaemon(true);
		t.start();
	} 
	
	/**
	 * JBoss is detected only by the presence of the JBOSS_HOME environment variable.
	 */
	private boolean isJboss() {
		return (System.getenv("JBOSS_HOME") != null);
	}
	
	/**
	 * With no replicator name, registration runs here on the caller's thread, or on the delayed
	 * JBoss thread. With a replicator name it runs inside the heartbeat thread instead. A
	 * non-numeric wait property throws NumberFormatException before any thread is started.
	 */
	public void launchManagerServerHeartbeatThread(String replicatorName, String policyFile, String serverURL, long heartbeatSec, long heartbeatStartSec) {
		if (replicatorName == null) {
			if (!isJboss()) {
				// Do this first, so at least one update is done right away at full speed
				initialRegistration(replicatorName, policyFile, serverURL); 
			} else {
				int waitForSeconds = Integer.parseInt(MTAgentTenantAPI.getPropertyOrEnv("argento.wait.on.jboss.init.sec", "60"));
				delayedRegistrationForJBoss(replicatorName, policyFile, serverURL, waitForSeconds);
			}
		}
		getHeartbeatThreadToLaunch(replicatorName, policyFile, serverURL, heartbeatSec, heartbeatStartSec).start();
		mtAgentTenantAPI.log("Management Server HeartbeatThread Thread is now launched...and should begin regular heartbeats...");
	}
	
	private Thread getHeartbeatThreadToLaunch(final String replicatorName, final String policyFile, final String serverURL, final long heartbeatSec, final long heartbeatStartSec) {
		// Example: replicator "r1" gives the thread name
		// "Cisco-Argento-Registration-Thread-Replication-r1".
		String threadName = replicatorName == null ? "Registration-And-Heartbeat-Thread" : "Registration-Thread-Replication-" + replicatorName;
		Thread t = new Thread("Cisco-Argento-" + threadName) {
			@Override
			public void run() {				
				// This is for replications only
				if (replicatorName != null) {
					// The replicator name is set on this thread before registration, so the
					// registration and every later heartbeat from this thread run with it set.
					BootstrapLoadHandler.setThreadLocalReplicatorName(replicatorName);
					initialRegistration(replicatorName, policyFile, serverURL); 
				}
				
				if (heartbeatWait.get()) {
					mtAgentTenantAPI.log("Management Server HeartbeatThread Thread will start after " + heartbeatStartSec + " seconds and application startup, and update every " + heartbeatSec + " seconds...");
				} else {
					mtAgentTenantAPI.log("Management Server HeartbeatThread Thread will start after " + heartbeatStartSec + " seconds, and update every " + heartbeatSec + " seconds...");
				}
				// The fixed start delay comes first; only then does the thread wait for any
				// pending JBoss registration.
				try { Thread.sleep(heartbeatStartSec * 1000); } catch (Exception e) {}
				
				while (heartbeatWait.get()) {
					try { Thread.sleep(1000); } catch (Exception e) {}
				}
				mtAgentTenantAPI.log("Management Server HeartbeatThread Thread started..." +
							"Application: " + BootstrapLoadHandler.getAppdAppName() + "  Tier: " + BootstrapLoadHandler.getAppdTierName() + "  Node: " + BootstrapLoadHandler.getAppdNodeName() + "  UUID: " + BootstrapLoadHandler.getNodeUUID());
				// Printed once, before the loop starts. It shows the connectivity diagnostics
				// without masking so an operator can see why the agent has not started.
				if (!mtAgentTenantAPI.isAgentStarted()) {
					mtAgentTenantAPI.log("*****************************************************************************************************************************");
					mtAgentTenantAPI.log("The Agent is currently not started and waiting for a valid registration and or security enabled by the Argento Controller !!!");
					mtAgentTenantAPI.logNoMasking(ArgentoPicoContainer.getInstance(DiagnosticsServer.class).showConnectivity().replace("<br>", "\n"));
					mtAgentTenantAPI.logNoMasking("*****************************************************************************************************************************");
				}
				
				// Shutdown is checked only between iterations, so it can take up to heartbeatSec
				// seconds to be noticed.
				while (!mtAgentTenantAPI.isShutdown()) {
					heartbeatAndCheckPolicyFile(replicatorName, true, policyFile, serverURL);
					try { Thread.sleep(heartbeatSec * 1000); } catch (Exception e) {}
				}
			}
		};
		t.setDaemon(true);
		return t;
	}
	
	/**
	 * Passes isHeartbeat=false, so a failure is always logged and the response details are written
	 * to the log.
	 */
	private void initialRegistration(String replicatorName, String policyFile, String serverURL)  {
		mtAgentTenantAPI.log(">>> Doing initial Management Server Registration and will be updating Policy File...server url is " + serverURL);
		heartbeatAndCheckPolicyFile(replicatorName, false, policyFile, serverURL);
		mtAgentTenantAPI.log(">>> Done doing initial Management Server Registration...");
		mtAgentTenantAPI.log("Now launching Management Server HeartbeatThread Thread...no heartbeats till Agent completely initted");
	}
	
	private void heartbeatAndCheckPolicyFile(String replicatorName, boolean isHeartbeat, String policyFile, String serverURL) {	
		if (disableHeartbeat) {
			return;
		}
		
		try {		
			// Outside basic on-prem mode with an auth-service server, a call without a valid token
			// returns silently. Counters and lastResult are left unchanged, so such a call counts
			// as neither a success nor an error.
			if (!AgentPolicy.isOnPremDoBasic()) {	
				// if for SaaS using java auth service, then need to return here, only do the heartbeat if a good token is returned
				if (AgentPolicy.getPolicy().isManagementServerIsAuthService()) {
					if (!authUtilities.verifyOrGetAValidToken()) {
						return;
					}
				}
			}
			heartbeats++;
			// Forces an update while no registration time has been recorded yet, that is, while
			// getWhenRegistered is 0.
			boolean doForceUpdate = (bootstrapHandler.getWhenRegistered() == 0);
			ManagementResponse heartbeatResponse = bootstrapHandler.sendHeartbeatRequest(isHeartbeat, serverURL, updatedConfigDir, policyFile, 
					System.currentTimeMillis(), doForceUpdate);	
			processHeartbeatResponse(isHeartbeat, heartbeatResponse, serverURL, policyFile, replicatorName);
		} catch (Exception e) {
			heartbeatErrors++;
			lastError = e.toString();
			// Example: a failed registration is always logged. A heartbeat that fails after a
			// success is logged, and the heartbeat failures after it stay silent until a response
			// succeeds again.
			if (!isHeartbeat || lastResult) {
				String errorWithStack = mtAgentTenantAPI.getStackTrace(e);
				if (errorWithStack.contains(BACKEND_FAILURE_MSG)) {
					String nodeTierInfo = "(" + BootstrapLoadHandler.getAppdNodeName() + "/" + BootstrapLoadHandler.getAppdTierName() + "/" + BootstrapLoadHandler.getAppdAppName() + ")";
					// The registration status obtained by reflection is only placed into the hint
					// text; a null result shows as "null".
					Boolean isRegistered = (Boolean)mtAgentTenantAPI.executeReflectionChain("agentRegistered", new StringBuilder());	
					 errorWithStack = errorWithStack + "\nNOTE: The root cause could be on these:  1) Incorrect Node/Tier/Application information " + nodeTierInfo +
							 		" 2) If a new node sometimes it takes a few minutes to show up in Metadata 3) The APM Agent might not registered, is registered: " + isRegistered + "\n";
				}
				mtAgentTenantAPI.logError("Unable to complete " + (isHeartbeat ? "heartbeat" : "registration")  + " on policy file " + policyFile + " from the Management Server " + serverURL + ", Error: " + errorWithStack);
			}
			lastResult = false;	
		}  
	}
	
	/**
	 * Commands are run before the error check, so they execute even when the reply reports an
	 * error. The thrown exception reaches the caller's catch, which sets lastResult to false.
	 */
	public void processHeartbeatResponse(boolean isHeartbeat, ManagementResponse heartbeatResponse, String serverURL, 
			String policyFile, String replicatorName) throws Exception {
		if (heartbeatResponse.request_commands != null) {
			setRequestResponse(heartbeatResponse);
		}
		if (heartbeatResponse.is_error) {
			throw new Exception("ERROR from Controller Response: " + heartbeatResponse.response);
		} 
		if (!isHeartbeat) {
			mtAgentTenantAPI.log("Initial Registration with the Management server " + serverURL + ", checking policy file " + policyFile + 
					", updating content: " + heartbeatResponse.has_policy_content + ", error: " + heartbeatResponse.is_error + 
					", enabled: " + heartbeatResponse.security_enabled + ", blocking enabled: " + heartbeatResponse.blocking_enabled + ", uuid: " + heartbeatResponse.node_uuid);
		}
		// With storage allowed, the file goes straight into updatedConfigDir. Otherwise it goes
		// under a temp subdirectory; for example, dir D and file p.json give D/temp/p.json.
		if (heartbeatResponse.has_policy_content) {
			AgentPolicy newAgentPolicy = AgentPolicy.getNewPolicy();
			String jsonDynamicPolicyFile;
			if (newAgentPolicy.isAllowPolicyToBeStored()) {
				mtAgentTenantAPI.log("Policy update from Management server of policy file " + policyFile + " to directory " + updatedConfigDir);
				jsonDynamicPolicyFile = updatedConfigDir + File.separator + policyFile;
			} else {
				mtAgentTenantAPI.log("Policy update from Management server of policy file " + policyFile);
				jsonDynamicPolicyFile = updatedConfigDir + File.separator + "temp" + File.separator + policyFile;
			}
			newAgentPolicy.updateDynamicPolicyFileFromMgmtServer(replicatorName, isHeartbeat, heartbeatResponse.policy_file_content, 
					jsonDynamicPolicyFile);
		}  else if (!isHeartbeat) {
			mtAgentTenantAPI.log("Warning: No download from the Management server " + serverURL + ",for policy file " + policyFile + " as requested by registration...");
		} 
		// Logged only on the first successful heartbeat after a failure, or after start when
		// lastResult is still false.
		if (isHeartbeat && !lastResult) {
			mtAgentTenantAPI.log("Successful heartbeat to the Management server " + serverURL + "...");
		}
		lastResult = true;
	}

	/**
	 * Each command is counted and run synchronously through the diagnostics server. Its response
	 * is stored in nextRequestResponse, while the log lists only the command names.
	 */
	private void setRequestResponse(ManagementResponse heartbeatResponse) {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append("The following commands are requested to be executed: ");
		
		for (String command : heartbeatResponse.request_commands) {
			commandsToExecute++;
			sbuf.append("\n" + command);
			String response = ArgentoPicoContainer.getInstance(DiagnosticsServer.class).processInternalMessage(command);
			nextRequestResponse.add(command + "=" + response);
		}
		mtAgentTenantAPI.log(sbuf.toString());
	}
	
	/**
	 * Reacts to a dynamic service state change: DISABLED, ENABLED or STOP
	 */
	@Override
	public void notifyServiceChange(String change) {
		// The raw value is stored before matching, so unrecognised values are only recorded. A
		// null value is stored and then throws NullPointerException at the first comparison.
		lastNotifyServiceChange = change;
		if (change.equals("DISABLED")) {
			if (mtAgentTenantAPI.isAgentStarted() && mtAgentTenantAPI.isAgentEnabled()) {
				wasAgentHotDisabled = true;
				// Under unit testing the flag is still set, but the agent state is left alone.
				if (!mtAgentTenantAPI.isUnitTesting()) {
					setAgentEnabled(false, "Dynamic Service requesting hot disabled...");
				}
			}
		} else if (change.equals("ENABLED")) {
			if (!mtAgentTenantAPI.isAgentEnabled() && wasAgentHotDisabled && !mtAgentTenantAPI.isUnitTesting()) {
				setAgentEnabled(true, "Dynamic Service requesting hot enabled...");
			}
		} else if (change.equals("STOP")) {
			// STOP skips the started and enabled checks and requests a full shutdown, except under
			// unit testing.
			if (!mtAgentTenantAPI.isUnitTesting()) {
				mtAgentTenantAPI.fullShutdown("Dynamic Service requesting full shutdown");
			}
		}
	}

	public boolean isAgentEnabled() {
		return mtAgentTenantAPI.isAgentEnabled();
	}
	
	/**
	 * Returns true when it acted. A first enable only marks the agent started and skips the
	 * toggle. A request that matches the current state returns false. Any other request switches
	 * the state through enableDisableAgent.
	 */
	public boolean setAgentEnabled(boolean enabled, String reason) {
		// First time it is being enabled
		if (!mtAgentTenantAPI.isAgentStarted() && enabled) {
			mtAgentTenantAPI.setAgentStarted(true, "setAgentEnabled calling setAgentStarted, reason: " + reason);
			return true;
		}
		if (isAgentEnabled() == enabled) {
			return false;
		}
		enableDisableAgent(enabled, reason);
		return true;
	}
	
	/**
	 * The security manager is switched first, then the tenant flag, then event delivery. Enabling
	 * restarts the send thread pool, and disabling shuts the event threads down. The security
	 * manager step is skipped when the container has no such handler.
	 */
	private void enableDisableAgent(boolean enabled, String reason) {
		mtAgentTenantAPI.log(">>>>>> Argento Agent is now being " + (enabled ? "Enabled" : "Disabled") + " and the reason is: " + reason);
		
		SecurityManagerLoadHandler securityManagerLoadHandler = ArgentoPicoContainer.getInstanceNoException(SecurityManagerLoadHandler.class);
		if (securityManagerLoadHandler != null) {
			securityManagerLoadHandler.enableOrDisableMySecurityManager(enabled);
		}
		
		mtAgentTenantAPI.setAgentEnabled(enabled, reason);
		
		if (enabled) {
			eventUtils.enableEventsGlobal();				
			eventProcessor.initOrRestartSendEventThreadPool();
		} else {
			eventUtils.disableEventsGlobal();
			eventProcessor.shutdownEventProcessorThreads();
		}
	}
	
}
