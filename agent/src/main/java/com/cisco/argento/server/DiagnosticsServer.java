/*
 * Serves the agent's diagnostics endpoint. The constructor registers this object with the tenant
 * API as the handler for the policy's diagnostics URL. Request parameters then reach
 * inboundMessage, either from HTTP or from processInternalMessage, which turns a query-style
 * string into the same parameter map. inboundMessage first lets the tenant API try the shared
 * commands, then runs the first matching local command, using helper methods here or services
 * taken from the pico container. Two fields are shared between request threads and a background
 * sender thread that the sendevents command starts and a later sendevents&off request stops.
 */
package com.cisco.argento.server;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.core.SecurityEventBatch;
import com.cisco.argento.events.GenericEvent;
import com.cisco.argento.events.learning.LearnedEvent;
import com.cisco.argento.events.learning.LearnedEventExcludeUtils;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.events.reports.ReportEventBuilder;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.loadhandlers.SecurityManagerLoadHandler;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.methodhandlers.ServletServiceMethodHandler;
import com.cisco.argento.securitymanager.AgentSecurityManager;
import com.cisco.argento.transport.AuthServiceResponse;
import com.cisco.argento.transport.AuthUtilities;
import com.cisco.argento.transport.NetworkUtilities;
import com.cisco.argento.transport.ProtocolUtilities;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.argento.vulnerabilities.VulnerabilityAssessment;
import com.cisco.argento.vulnerabilities.VulnerabilityAssessmentCheckLibs;
import com.cisco.argento.vulnerabilities.VulnerabilityAssessmentCheckRuntime;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetSocketAddress;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Handles the diagnostics commands sent to the agent's diagnostics URL.
 */
public class DiagnosticsServer implements MTAgentTenantAPI.TenantDiagnosticsServerInterface
{
    /**
     * Read once from the policy at construction and used both for registration and for every help
     * link, so a later policy change to the URL is not seen by this instance.
     */
    private final String diagnosticsURL;
    private final HandlerUtils handlerUtils;
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final EventProcessor eventProcessor;
    private final ReportEventBuilder reportEventBuilder;
    private final NetworkUtilities networkUtilities;
    private final AuthUtilities authUtilities;
    private final VulnerabilityAssessment vulnerabilityAssessment;
    private final ServletUtils servletUtils;
    private final LearnedEventUtils learnedEventUtils;
    private final LearnedEventExcludeUtils learnedEventExcludeUtils;
    private final EventUtils eventUtils;
    /**
     * Set when a generic-event run starts and cleared by sendevents&off. The sender thread tests
     * it only before each sleep, so clearing it during a sleep still lets one more event be added.
     */
    private boolean doSendGenericEvents;
    /**
     * Reset to zero at the start of each run and incremented by the sender thread; the off command
     * reports this value in its reply.
     */
    private int sentGenericEvents;

    public DiagnosticsServer(
            MTAgentTenantAPI mtAgentTenantAPI,
            HandlerUtils handlerUtils,
            AuthUtilities authUtilities,
            NetworkUtilities networkUtilities,
            EventProcessor eventProcessor,
            ReportEventBuilder reportEventBuilder,
            VulnerabilityAssessment vulnerabilityAssessment,
            ServletUtils servletUtils,
            LearnedEventUtils learnedEventUtils,
            LearnedEventExcludeUtils learnedEventExcludeUtils,
            EventUtils eventUtils
    )
    {
        // Taken from the current policy before registration, because createHandlerService needs
        // the URL.
        this.diagnosticsURL = AgentPolicy.getPolicy().getDiagnosticsURL();
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.handlerUtils = handlerUtils;
        this.networkUtilities = networkUtilities;
        this.eventProcessor = eventProcessor;
        this.reportEventBuilder = reportEventBuilder;
        this.authUtilities = authUtilities;
        this.vulnerabilityAssessment = vulnerabilityAssessment;
        this.servletUtils = servletUtils;
        this.learnedEventUtils = learnedEventUtils;
        this.learnedEventExcludeUtils = learnedEventExcludeUtils;
        this.eventUtils = eventUtils;

        // A registration failure is logged rather than thrown, so the object is still built even
        // when the handler could not be created.
        try {
            mtAgentTenantAPI.createHandlerService(diagnosticsURL, this);
        } catch (Exception e) {
            mtAgentTenantAPI.logError("Could not Initialize Diagnostics Server Module:"+mtAgentTenantAPI.getStackTrace(e));
        }
    }

    private String showHelp(String serverName, int servletPort, String protocol)
    {
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("<br><h2>Argento Diagnostics Commands For Instance "+mtAgentTenantAPI.getInstance()+"</h2><br>");

        sbuf.append("<br><h3>Vulnerability Assessment Info</h3><br>");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?assessmentstats","Show Vulnerability Assessment Stats");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?sslsettings","Show SSL Settings");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?update-assessment","Execute/Update Vulnerability Assessment");

        sbuf.append("<br><h3>Application Stats</h3><br>");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?applicationstats","Show Application Stats");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?servletstats","Show Servlet Stats");

        sbuf.append("<br><h3>HeartbeatThread Stats</h3><br>");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?heartbeatstats","Show HeartbeatThread Stats");

        sbuf.append("<br><h3>Network Communications</h3><br>");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?networkstats","Show Network Communications");
        // Ping links carry the target URL as the parameter value. The variant with &post makes
        // pingServer send a POST instead of a GET.
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?pingserver=https://localhost:8090/argentoMgmtService/api/ping-get","Ping Server - Get");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?pingserver=https://localhost:8090/argentoMgmtService/api/ping-post&post","Ping Server - Post");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?pingevent=https://localhost:8090/argentoMgmtService/api/event-test","Ping Server - Event Test");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?pingpost=https://localhost:8090/argentoMgmtService/api/ping-post","Ping Server - Event Post Dump");
        
        sbuf.append("<br><h3>Agent Management</h3><br>");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?policyfile","List Current Policy File");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?agentexit","Execute Argento Shutdown");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?exit","Execute JVM Shutdown");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?agentthreads","Show Active Agent Threads");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?pico","Show Pico Container");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?authservice","Show Auth Service");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?authenable","Enable or Disable Auth Service for Testing");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?id","Show Agent Id");
        // inboundMessage treats any value other than exactly "true" as disable, so this link, as
        // written, disables the agent.
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?enableagent=pick","Enable or Disable Agent");
        
        sbuf.append("<br><h3>Security Manager</h3><br>");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?securitymanager","Show Agent Security Manager");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?learnedevents","Show Learned Events");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?learnedevents&toexclude=true","Review Learned Events to exclude");
        // The ids are placeholders. The value is passed unchanged to the exclude utilities as a
        // comma-separated list.
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?learnedevents&excludes=id,id,id","Write learned to exclude list");

        sbuf.append("<br><h3>Security Events</h3><br>");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?servletstats","Show ServletStats");       
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?eventstats","Show Security Event Stats");
        // Square brackets mark optional parameters. For example, ?record&off stops recording, and
        // ?sendevents&gap=100&count=5 sends five events about 100 ms apart.
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?record[&off]","Record Security Events");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?sendevents[&off&gap=gap&count=count]","Send Generic Events");

        sbuf.append("<br><h3>Permissions</h3><br>");
        // Any value other than "true" turns permission checks off, so this link disables them.
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?permissions=false","Enable or Disable Permissions");

        sbuf.append("<br><h3>Security Headers</h3><br>");
        mtAgentTenantAPI.makeLink(sbuf,protocol+serverName+":"+servletPort+diagnosticsURL+"?headerstats","Show Security Header Info");

        sbuf.append("<br><h3>Experimental</h3><br>");

        return sbuf.toString();
    }

    /*
    Parses a command string of the form key=value&key&... into parameters (a key without a value
    is set to "true") and runs it like an inbound diagnostics request.
     */
    public String processInternalMessage(String command)
    {
        // Starts at 200; inboundMessage sets the same value again before running the command.
        AtomicInteger statusCode = new AtomicInteger();
        statusCode.set(200);
        Map<String, String> params = new HashMap<String, String>();
        // Splits pairs on "&" and then on "=". For example, "sendevents&gap=100&count=5" gives
        // sendevents="true", gap="100", count="5". "key=" counts as a bare key because split drops
        // the trailing empty string, and "a=b=c" keeps only "b". A repeated key keeps its last
        // value. An empty command yields the single key "" mapped to "true", which no local
        // command matches.
        String[] args = command.split("&");
        for (String arg : args) {
            String[] keyV = arg.split("=");
            if (keyV.length == 1)
                params.put(keyV[0], "true");
            else
                params.put(keyV[0], keyV[1]);
        }
        // A null exchange marks an internal call; inboundMessage then builds help links from a
        // fixed local host and port.
        return inboundMessage(null, statusCode, params);
    }

    /*
    Runs the diagnostics command given by the request parameters and returns the response text.
     */
    @Override
    public String inboundMessage(HttpExchange he, AtomicInteger statusCode, Map<String, String> params)
    {
        try {
            // Nothing below changes the status, so every reply, including error text and "Command
            // not understood", goes out with 200.
            statusCode.set(200);      
            // Without an exchange, the links in help output use a fixed local host and port.
            InetSocketAddress address = (he != null) ? he.getLocalAddress() : new InetSocketAddress("localhost", 9000);
            // The protocol prefix of help links follows whether the diagnostics server itself is
            // served over SSL.
            String protocol = mtAgentTenantAPI.doesDiagnosticsServerUseSSL() ? "https://" : "http://";
            
            // First check for common commands
            String response = mtAgentTenantAPI.processCommand(false, address, diagnosticsURL, params, he);
            // A non-null result means the tenant API handled the command. Local commands are
            // checked only when it returns null, so a shared command with the same key takes
            // precedence over a local one.
            if (response != null)
            	// Add local commands to help output, need port here...
            	if (params.get("help") != null)
                    return response+showHelp(address.getHostName(), address.getPort(), protocol);
            	else
                    return response;

            // Diagnostics Server specific actions
            if (params.get("testauth") != null) {
                // Requests an auth token. Any text written to the error buffer is returned in
                // place of the response object.
                StringBuilder errorBuffer = new StringBuilder();
                AuthServiceResponse authServiceResponse = authUtilities.sendAuthServiceRequestForToken(errorBuffer, false);
                if (errorBuffer.length() > 0)
                    return errorBuffer.toString();
                else
                    return authServiceResponse.toString();
            } else if (params.get("authenable") != null) {
                // Only the exact strings "true" and "false" are accepted, and case matters, so
                // "TRUE" is rejected with this message.
                if (!params.get("authenable").equals("true") && !params.get("authenable").equals("false"))
                    return "authenable Must be set to true or false";
                return authUtilities.setEnabledForTest(params.get("authenable").equals("true"));
            } else if (params.get("agentexit") != null) {
            	// Stops the agent through the pico container but leaves the JVM running; the exit
            	// command below ends the JVM.
            	ArgentoPicoContainer.fullShutdown("Server Requested Shutdown");
                return "Shutting down Argento";
            } else if (params.get("record") != null) {
                // Logging is turned off only when "off" is present, whatever its value; otherwise
                // recording is turned on.
                return eventProcessor.setEventLogging(params.get("off") == null);
            } else if (params.get("sendevents") != null) {
                // Only the presence of "off" counts. It stops the current run through the shared
                // flag and reports how many events were sent so far.
                if (params.get("off") != null) {
                    doSendGenericEvents = false;
                    return "Stopped sending Generic Events, after sending "+sentGenericEvents+" events";
                } else {
                	// Events are enabled globally before the sender thread is started by
                	// sendGenericEvents.
                	ArgentoPicoContainer.getInstance(EventUtils.class).enableEventsGlobal();
                    return sendGenericEvents(params.get("gap"), params.get("count"));
                }
            } else if (params.get("enableagent") != null) {
                // Only the exact value "true" enables; any other value disables.
                boolean enabled = params.get("enableagent").equals("true");
                // A false status is reported as the agent already being in the requested state. A
                // true status is reported by reading back the agent's current state from the
                // tenant API.
                boolean status = ArgentoPicoContainer.getInstance(BootstrapLoadHandler.class).getHeartbeatThread().setAgentEnabled(enabled, "Diagnostics Server");
                if (status)
                    return "Argento Agent is now " + ((mtAgentTenantAPI.isAgentEnabled()) ? "Enabled" : "Disabled");
                else
                    return "Argento Agent was already " + ((enabled) ? "Enabled" : "Disabled");
            } else if (params.get("agentsecuritymanagerstats") != null) {
            	SecurityManagerLoadHandler securityManagerLoadHandler = ArgentoPicoContainer.getInstance(SecurityManagerLoadHandler.class);
                // The security manager's stats object is turned into JSON by the tenant API.
                return mtAgentTenantAPI.toJson(securityManagerLoadHandler.getAgentSecurityManager().getAgentSecurityManagerStats());
            } else if (params.get("learnedevents") != null) {
                // Two modes: without "excludes" a table of learned events is shown; with it, the
                // comma-separated id list is passed on to be written as exclude records.
                String excludes = params.get("excludes");
                if (excludes == null)
                	return reviewLearnedEvents(null, null, params.get("toexclude"));
                else
                	return writeExcludeFileRecords(excludes);
            } else if (params.get("id") != null) {
                StringBuilder sbuf = new StringBuilder();
                // Each value is read from a static accessor on the bootstrap handler and joined
                // with HTML line breaks.
                sbuf.append("<br>Is AppD Agent Loaded: "+BootstrapLoadHandler.isAPMAgentPresent());
                sbuf.append("<br>Node UUID: "+BootstrapLoadHandler.getNodeUUID());
                sbuf.append("<br>Node Name: "+BootstrapLoadHandler.getAppdNodeName());
                sbuf.append("<br>Tier Name: "+BootstrapLoadHandler.getAppdTierName());
                sbuf.append("<br>App Name: "+BootstrapLoadHandler.getAppdAppName());
                return sbuf.toString();
            } else if (params.get("sslsettings") != null) {
                VulnerabilityAssessmentCheckRuntime vaRuntime = ArgentoPicoContainer.getInstance(VulnerabilityAssessmentCheckRuntime.class);
                return vaRuntime.showSSLSettings();
            } else if (params.get("pico") != null) {
                return ArgentoPicoContainer.showContainer();
            } else if (params.get("policyfile") != null) {
                // Null filter and sort list every file in the config directory, sorted by Name.
                return getPolicyFiles(null, null);
            } else if (params.get("applicationstats") != null) {
                // The handler is looked up by class name and cast. The servletstats branch below
                // gets its handler from the policy instead.
                ServletServiceMethodHandler servletServiceMethodHandler = (ServletServiceMethodHandler) mtAgentTenantAPI.getMethodHandler(ServletServiceMethodHandler.class.getName());
                return servletServiceMethodHandler.showServletStats();
            } else if (params.get("dumprequests") != null) {
                // Only the exact value "true" turns request dumping on; any other value turns it
                // off.
                boolean dumpRequests = params.get("dumprequests").equals("true");
                ServletServiceMethodHandler servletServiceMethodHandler = (ServletServiceMethodHandler) mtAgentTenantAPI.getMethodHandler(ServletServiceMethodHandler.class.getName());
                servletServiceMethodHandler.setDumpRequests(dumpRequests);
                return dumpRequests ? "Dump requests enabled" : "Dump requests disabled";
            } else if (params.get("permissions") != null) {
                // The reply reads the state back after setting it, so it shows what the security
                // manager now reports rather than what was asked.
                boolean enabled = params.get("permissions").equals("true");
                AgentSecurityManager agentSecurityManager = ArgentoPicoContainer.getInstance(AgentSecurityManager.class);
                agentSecurityManager.setPermissionChecksEnabled(enabled);
                return agentSecurityManager.isPermissionChecksEnabled() ? "Permission checks enabled" : "Permission checks disabled";
            } else if (params.get("authservice") != null) {
                return authUtilities.getStats();
            } else if (params.get("servletstats") != null) {
                return AgentPolicy.getPolicy().getServletMethodHandler().showServletStats();
            } else if (params.get("update-assessment") != null) {
                // Elapsed wall-clock time around executeAssessments, which runs on the request
                // thread before the reply is returned.
                long stamp = System.currentTimeMillis();
                vulnerabilityAssessment.executeAssessments();
                return "Executed new assessment, took "+(System.currentTimeMillis()-stamp)+" milliseconds";
            } else if (params.get("heartbeatstats") != null) {
                return ArgentoPicoContainer.getInstance(BootstrapLoadHandler.class).getHeartbeatThread().getHeartbeatStats();
            } else if (params.get("networkstats") != null) {
                return ArgentoPicoContainer.getInstance(NetworkUtilities.class).showNetworkActivity();
            } else if (params.get("setup") != null) {
                // Combines the connectivity summary from showConnectivity with the policy's setup
                // output in one HTML reply.
                return showConnectivity() + AgentPolicy.getPolicy().showSetup(true);
            } else if (params.get("agentthreads") != null) {
                return showAgentThreads();
            } else if (params.get("pingserver") != null) {
            	// pingserver uses GET unless "post" is present, gzip only if "gzip" is present,
            	// and sends an empty body as text/html.
            	return pingServer(params.get("pingserver"), params.get("gzip") != null, params.get("post") == null, new byte[0], "text/html");
            } else if (params.get("pingevent") != null) {
                // pingevent and pingpost both serialize the same test batch and always POST it.
                // They differ only in content type: JSON here, text/html below.
                SecurityEventBatch securityEventBatch = getTestSecurityEventBatch();
                byte[] b = ArgentoPicoContainer.getInstance(ProtocolUtilities.class).serialize(securityEventBatch);
				return pingServer(params.get("pingevent"), params.get("gzip") != null, false, b, "application/json");
            } else if (params.get("pingpost") != null) {
                SecurityEventBatch securityEventBatch = getTestSecurityEventBatch();
                byte[] b = ArgentoPicoContainer.getInstance(ProtocolUtilities.class).serialize(securityEventBatch);
				return pingServer(params.get("pingpost"), params.get("gzip") != null, false, b, "text/html");
            } else if (params.get("securitymanager") != null) {
                SecurityManagerLoadHandler securityManagerLoadHandler = ArgentoPicoContainer.getInstance(SecurityManagerLoadHandler.class);
                return securityManagerLoadHandler.getAgentSecurityManager().getStats();
            } else if (params.get("assessmentstats") != null) {
                VulnerabilityAssessment va = ArgentoPicoContainer.getInstance(VulnerabilityAssessment.class);
                StringBuilder sbuf = new StringBuilder();
                sbuf.append("Vulnerability Review Stats==>\n\n");
                sbuf.append(va.getVulnerabilityAssessmentStats());
                sbuf.append("\n\nInitial Review Trace==>\n\n");
                VulnerabilityAssessmentCheckLibs vaLibs = ArgentoPicoContainer.getInstance(VulnerabilityAssessmentCheckLibs.class);
                sbuf.append(vaLibs.getLastVulnerabilityTrace().toString());
                return sbuf.toString();
            } else if (params.get("testaccess") != null) {
                // Checks read access to a fixed path. If access is denied, the thrown exception
                // reaches the catch below and is returned as error text; otherwise the reply
                // confirms the call.
                FilePermission perm = new FilePermission("/temp/testFile", "read");
                AccessController.checkPermission(perm);
                return "Called Access Controller";
            } else if (params.get("eventstats") != null) {
                // With "clear" present, the stats are cleared and the clear result is returned
                // instead of the current stats.
                if (params.get("clear") != null)
                	return eventProcessor.clearEventStats();
                else
                    return eventProcessor.getEventStats();
            } else if (params.get("headerstats") != null) {
                ServletServiceMethodHandler servletServiceMethodHandler = (ServletServiceMethodHandler) mtAgentTenantAPI.getMethodHandler("com.cisco.argento.methodhandlers.ServletServiceMethodHandler");
                // As with eventstats, the presence of "clear" resets the security header stats
                // instead of showing them.
                if (params.get("clear") != null)
    				return servletUtils.clearSecurityHeaderStats();
                else
                    return servletUtils.getSecurityHeaderStats();
            } else if (params.get("eventtestmetrics") != null) {
                return eventProcessor.getAgentReportAndEventTestMetricsJson();
            } else if (params.get("block") != null) {
                return "None";
            } else if (params.get("exit") != null) {
                Thread t = new Thread() {
                    public void run() {
                        // Delay the exit so this command's response can still be returned
                        try {
                            Thread.sleep(5000);
                        } catch (Exception e) {}
                        System.exit(0);
                    }
                };
                // Marked daemon so this pending-exit thread does not itself keep the JVM alive;
                // System.exit ends the JVM after the delay either way.
                t.setDaemon(true);
                t.start();
                return "Exiting...";
            }

            // Reached when the tenant API returned null and no local key matched.
            return "Command not understood";
        } catch (Throwable e) {
            return "Error: "+mtAgentTenantAPI.getStackTrace(e);
        }
    }

    /**
     * Sends one HTTP request through the network utilities. Any text in the error buffer wins and
     * is prefixed with "ERROR ". A null response becomes an empty string, and response bytes are
     * decoded with the platform default charset.
     */
    private String pingServer(String url, boolean isGZIP, boolean isGet, byte[] bytes, String contentType)
    {
    	StringBuilder errorBuffer = new StringBuilder();
    	NetworkUtilities networkUtilities = ArgentoPicoContainer.getInstance(NetworkUtilities.class);
		byte[] response = networkUtilities.genericHTTPRequest(isGZIP, false, false, url, "DiagnosticsServer", isGet ? "GET" : "POST", contentType, "user", "pass", bytes, errorBuffer);
		if (errorBuffer.length() > 0)
			return "ERROR "+errorBuffer.toString();
		return response != null ? new String(response) : "";
    }

    private SecurityEventBatch getTestSecurityEventBatch()
    {
        // The same event object is added three times, each holding the same generic event three
        // times, so the batch carries three copies of one event with three identical generic
        // entries.
        SecurityEventBatch securityEventBatch = new SecurityEventBatch();
        SecurityEvent se = new SecurityEvent();
        GenericEvent ge = new GenericEvent("Test Event", "This is a test event1", mtAgentTenantAPI.getStackTrace(), 0,0, "", "N/A", "N/A",false,"N/A");
        se.startSecurityEvent();
        se.transaction_generic_event_list.add(ge);
        se.transaction_generic_event_list.add(ge);
        se.transaction_generic_event_list.add(ge);
        securityEventBatch.addTransactionEvent(se);
        securityEventBatch.addTransactionEvent(se);
        securityEventBatch.addTransactionEvent(se);
        return securityEventBatch;
    }

    private String sendGenericEvents(String gapS, String countS)
    {
        // Both gap and count are required. A non-numeric value throws NumberFormatException, which
        // inboundMessage returns as error text.
        if (gapS == null || countS == null)
            return "gap or count is not set";
        int gap = Integer.parseInt(gapS);
        int count = Integer.parseInt(countS);
        // The flag and counter are set before the thread starts, so the loop sees them from its
        // first check and the off reply counts only this run.
        doSendGenericEvents = true;
        sentGenericEvents = 0;
        mtAgentTenantAPI.log("Now sending Generic Events, gap is "+gap+", count is: "+count);
        Thread t = new Thread() {
            public void run() {
                // Each pass sleeps gap milliseconds and then adds one event. For example, gap=100
                // and count=3 give three events over about 300 ms. A count of zero or less sends
                // nothing.
                while (doSendGenericEvents && sentGenericEvents < count) {
                    try {
                        // An interrupted sleep is ignored and the event for that pass is still
                        // added.
                        Thread.sleep(gap);
                    } catch (Exception e) {}
                    sentGenericEvents++;
                    GenericEvent.addGenericEvent("Generic Event Test", "This is a generic event", null, 0, 0);
                }
                // Logs the final count whether the run ended by reaching count or through the off
                // command.
                mtAgentTenantAPI.log("Stopped sending Generic Events...after "+sentGenericEvents+" events");
            }
        };
        // Daemon, so a run still in progress does not hold the JVM open at shutdown; the reply
        // returns as soon as the thread starts.
        t.setDaemon(true);
        t.start();
        return "started...";
    }

    /**
     * Builds an HTML health summary of the APM agent and this agent; the setup command puts it
     * before the policy's setup output.
     */
    public String showConnectivity()
    {
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("<br><br>Overall Setup Health ==><br>");
        // APM details are gathered only when an APM agent is present.
        sbuf.append("<br>APM Agent present: "+((BootstrapLoadHandler.isAPMAgentPresent()) ? "Yes" : "no!!!"));
        if (BootstrapLoadHandler.isAPMAgentPresent()) {
            // Each value comes from a named reflection chain with a throwaway error buffer;
            // version, enabled and registered are read only when the configManager chain returns
            // non-null.
            Object configMgrLoaded = mtAgentTenantAPI.executeReflectionChain("configManager", new StringBuilder());
            if (configMgrLoaded != null) {
                String version = (String) mtAgentTenantAPI.executeReflectionChain("version", new StringBuilder());
                Boolean apmAgentEnabled = (Boolean) mtAgentTenantAPI.executeReflectionChain("agentEnabled", new StringBuilder());
                Boolean apmAgentRegistered = (Boolean) mtAgentTenantAPI.executeReflectionChain("agentRegistered", new StringBuilder());
                sbuf.append("<br>APM Agent enabled: " + ((apmAgentEnabled) ? "It is Enabled" : "It is Disabled!!!"));
                sbuf.append("<br>APM Agent status: " + ((apmAgentRegistered) ? "It is registered with APM Controller" : "It is not registered!!!"));
                sbuf.append("<br>APM Agent version: " + version);
            } else {
                sbuf.append("<br>APM Agent status: The APM Agent is not enabled because it's misconfigured!!!");
            }
        }
        // Start, enabled and auth-service lines are shown only when CSaaS is enabled; otherwise a
        // single warning line is shown.
        if (BootstrapLoadHandler.isEnableCSaaS()) {
            sbuf.append("<br>Argento Agent startup status: " + ((mtAgentTenantAPI.isAgentStarted()) ? "It is started and registered with Argento Controller" : "Not Started!!!"));
            sbuf.append("<br>Argento Agent enabled status: " + ((mtAgentTenantAPI.isAgentEnabled()) ? "Yes" : "No"));
            // The auth service status is shown only when the policy says the management server is
            // the auth service.
            sbuf.append("<br>Auth Service status: " + ((AgentPolicy.getPolicy().isManagementServerIsAuthService()) ? authUtilities.showStatus() : "Not Used"));
        } else
            sbuf.append("<br>Argento Agent running without CSaaS Enabled!!!");

        return sbuf.toString();
    }
    
    private String showAgentThreads()
    {
    	// Takes a snapshot of the live threads as the key set of getAllStackTraces.
    	Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        Thread[] threadArray = threadSet.toArray(new Thread[0]);
        StringBuilder sbuf = new StringBuilder();
        ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
        for (Thread thread : threadSet) {
            // Keeps only threads whose names start with the agent's own prefix or the tenant API's
            // thread prefix.
            if (!(thread.getName().startsWith("Cisco-Argento-") || thread.getName().startsWith(mtAgentTenantAPI.getMtAgentThreadPrefix())))
                continue;
            // CPU time comes back in nanoseconds and is shown in milliseconds, truncated; for
            // example, 2,500,000 ns shows as 2. A -1 from an unsupported or dead thread shows as
            // 0.
            long cpu = mxBean.getThreadCpuTime(thread.getId());
            sbuf.append("<br><br>>>>>>"+thread.toString()+"<br>Id: "+thread.getId()+"<br>State: "+thread.getState()+"<br>Daeman: "+thread.isDaemon()+
                    "<br>Group: "+thread.getThreadGroup().getName()+
                    "<br>CPU Time: "+ TimeUnit.NANOSECONDS.toMillis(cpu)+" milliseconds <br>");
            // The stack is read again here, so it can differ from the one captured in the snapshot
            // above.
            StackTraceElement[] elements = thread.getStackTrace();
            for (StackTraceElement element : elements)
                sbuf.append("<br>"+element);
            sbuf.append("<br><br>");
        }
    	return sbuf.toString();
    }
    
    /**
     * Lists every file in the latest config directory as a table row with name, modification time,
     * version and full content, filtered and then sorted by the given column.
     */
    private String getPolicyFiles(String filter, String sort) throws Exception {
        BootstrapLoadHandler bootstrapLoadHandler = ArgentoPicoContainer.getInstance(BootstrapLoadHandler.class);
        List<Object[]> rowList = new ArrayList<Object[]>();
        String[] columns = {"Name","Last Modified","Version","Content"};
        StringBuilder sbuf = new StringBuilder();
        mtAgentTenantAPI.addHTMLTable("Current Policy File Information from: "+bootstrapLoadHandler.getLatestConfigDir(),sbuf,columns);
        // listFiles returns null when the path cannot be listed; the resulting exception is
        // returned as error text by inboundMessage.
        File[] policyFiles = new File(bootstrapLoadHandler.getLatestConfigDir()).listFiles();
        for (File policyFile : policyFiles) {
            // Each file is parsed as properties only to read "version", with a fixed text when it
            // is missing. It is then read again as raw text for the Content column, with newlines
            // turned into HTML breaks.
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(policyFile.getAbsolutePath())) {
                props.load(in);
            }
            Object[] row = new Object[]{policyFile.getName(), new Date(policyFile.lastModified()).toString(),props.getProperty("version","Not Set, defaults to 0"), handlerUtils.readFile(policyFile.getAbsolutePath()).replace("\n","<br>")};
            if (mtAgentTenantAPI.matchFilter(filter, row))
                rowList.add(row);
        }
        // With no sort given, the Name column is used; its name is turned into a column index for
        // cookRows.
        if (sort == null)
            sort = "Name";
        int rowIndex = mtAgentTenantAPI.getColumnIndex(sort, columns);
        mtAgentTenantAPI.cookRows(sbuf,rowList,rowIndex, true);
        return sbuf.toString();
    }

    private String reviewLearnedEvents(String filter, String sort, String toExclude)
    {
        SecurityManagerLoadHandler securityManagerLoadHandler = ArgentoPicoContainer.getInstance(SecurityManagerLoadHandler.class);
        Map<String, LearnedEvent> learnedEventMap = learnedEventUtils.getLearnedEventMap();
        List<Object[]> rowList = new ArrayList<Object[]>();
        String[] columns = {"Id","Key","Type","Type Attributes","Excluded","Instances","Latency(ms)","Last Event Msg","EventsSent","EventsSuppressed","LastSent","Stack"};
        StringBuilder sbuf = new StringBuilder();
        // The mode depends only on whether toexclude is present, so even "toexclude=false" selects
        // the exclude review.
        mtAgentTenantAPI.addHTMLTable("Learned Events List ("+(toExclude != null ? "To Exclude" : "To Review")+")",sbuf,columns);
        for (LearnedEvent le : learnedEventMap.values()) {
            // In exclude mode, events already marked excluded are hidden, leaving only candidates
            // still to exclude.
            if (toExclude != null && le.isExcluded())
                continue;
            // Latency is divided by 1,000,000 for the ms column and truncated; for example,
            // 2,500,000 shows as 2.
            Object[] row = new Object[]{le.getId(), le.getKey(), le.getTypeName(),le.getArgString(true), le.isExcluded(), le.getInstances(), le.getLatency()/1000000L, le.getLastEventMsg(), le.getEvents(), le.getSuppressedEvents(), new Date(le.getLastEventTime()).toString(), le.getStack()};
            if (mtAgentTenantAPI.matchFilter(filter, row))
                rowList.add(row);
        }
        // With no sort given, rows are ordered by the Id column.
        if (sort == null)
            sort = "Id";
        int rowIndex = mtAgentTenantAPI.getColumnIndex(sort, columns);
        mtAgentTenantAPI.cookRows(sbuf, rowList, rowIndex, true);
        return sbuf.toString();
    }

    private FileOutputStream excludeFileStream = null;
    private String excludeFileName = null;

    /**
     * Passes the comma-separated id list from the excludes parameter to the exclude utilities and
     * returns their reply text unchanged.
     */
    private String writeExcludeFileRecords(String excludes)
    {
        SecurityManagerLoadHandler securityManagerLoadHandler = ArgentoPicoContainer.getInstance(SecurityManagerLoadHandler.class);
        return learnedEventExcludeUtils.writeExcludeFileRecords(excludes);
    }
}
