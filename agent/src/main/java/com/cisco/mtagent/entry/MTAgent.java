/*
 * Starts the multi-tenant agent inside a JVM from a -javaagent switch, a dynamic attach, or a
 * dynamic service or OSS extension entry point. Each entry records how it was launched in static
 * fields and then calls premain, which lets only the first launch through, checks the startup
 * filter and moves on. continuePremain finds the other java agents on the command line and decides
 * whether to wait for APM registration; if so, the rest of startup runs on a daemon thread.
 * _continuePremain then initialises the Controller, builds an isolated class loader over the lib
 * jars, sets up modules on Java 9+ and calls the core bootstrap by reflection, waiting for it for
 * a bounded time. All state is static and premainDone is set last, which releases
 * waitOnPremainDone; the nested loader handles child-first or parent-first lookup with per-prefix
 * delegation.
 */
package com.cisco.mtagent.entry;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionChainUtils;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.boot.utils.BootUtilsV9;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Main MTAgent class
 */

@SuppressWarnings({"rawtypes"})
public class MTAgent {

    private static final String AGENT_PROXY_POLICY_FILE = "agentSecurityPolicyProxy.policy";
    private static SecurityManager realSecurityManager = null;


    // Misc. statics
    private static String mtAgentHome;
    // Set to true only as the final step of _continuePremain, after both the success and the error
    // path; waitOnPremainDone polls it.
    private static boolean premainDone;
    // Name of the thread running _continuePremain before it is renamed, so the finally block can
    // restore it.
    private static String realThreadName;
    private static ReflectionUtils reflectionUtils;
    private static Logger logger;
    private static Controller controller;
    private static String savedAgentArgs;
    private static Instrumentation savedInstrumentation;
    private static String mtAgentRuntimePropertyDir;
    private static int javaVersion;
    private static boolean isJava9Plus;

    // Misc privates
    private static boolean alreadyLaunched = false;
    // Number of seconds to wait for the core bootstrap, 60 unless the max main wait property is
    // set; the finally block also compares premain time against it to decide whether to warn.
    private static long maxPreMainWait;
    // Suffix that marks an APM agent switch, built with the platform separator; for example
    // "-javaagent:/opt/apm/javaagent.jar" ends with "/javaagent.jar".
    private static final String APM_AGENT_ENDS_WITH = File.separator + "javaagent.jar";
    // Path fragment matched anywhere in a switch to recognise this agent's own jar.
    private static final String MULTI_TENANT_CONTAINS = "lib" + File.separator + "mtAgent.jar";
    private static final String JAVA_AGENT_SWITCH = "-javaagent:";


    // Class Loader statics
    public static final String MT_AGENT_CLASS_LOADER_AND_MODULE_NAME = "MultiTenantAgentClassLoader";
    // Loaded only by name and only on Java 9+, so this class still links on Java 8.
    public static final String MT_AGENT_V9_HELPER_CLASS = "com.cisco.mtagent.v9.MTAgentV9";


    // MT Agent Properties
    private static final String UNKNOWN_NODE_REUSE = "Unknown-Node-Reuse";
    // Checked only after controller.init, so on a version below 8 the Controller is set up before
    // startup is aborted.
    private static final int MIN_SUPPORTED_VERSION = 8;
    public static final String MT_AGENT_UNIT_TESTING_PROPERTY = "multi.tenant.agent.unit.testing";
    // When set, the agent starts only if this value, with its underscores removed, appears in the
    // JVM input arguments; see shouldStartup.
    private static final String MT_AGENT_STARTUP_FILTER_PROPERTY = "multi.tenant.agent.startup.filter";
    private static final String MT_AGENT_WAIT_APM_REGISTRATION_PROPERTY = "multi.tenant.agent.wait.apm.registration";
    // Whole number of minutes, parsed with Long.parseLong; a non-numeric value throws, and premain
    // then fails and shuts down.
    private static final String MT_AGENT_WAIT_APM_REGISTRATION_MINUTES_PROPERTY = "multi.tenant.agent.wait.apm.registration.minutes";
    public static final String MT_AGENT_INVALID_PACKAGE_KEYWORDS_PROPERTY = "multi.tenant.agent.invalid.package.keyworks";
    public static final String MT_AGENT_REGEX_MASK_HANG_PROTECTION_PROPERTY = "multi.tenant.agent.regex.mask.hang.protection";
    public static final String MT_AGENT_RUNTIME_DIR_PROPERTY = "multi.tenant.agent.runtime.dir";
    public static final String MT_AGENT_LOGS_DIR_PROPERTY = "multi.tenant.agent.logs.dir";

    // Computed in continuePremain; when true, the rest of premain runs on a separate daemon thread
    // and _continuePremain blocks on registration.
    private static boolean waitAPMAgentRegistration = false;
    public static final long MT_AGENT_WAIT_APM_REGISTRATION_MINUTES_DEFAULT = 30; // minutes

    // MT Agent Global Instance
    private static MTAgent mtAgent;
    // Helper instance made in configureForJava9; typed as Object because its class is only loaded
    // by name.
    private static Object mtAgentV9;

    // Optional Dynamic Service stuff.....
    private static FileOutputStream dynamicServiceLogStream;
    private static String dynamicServiceLog;
    private static String runtimeDir;
    private static String customerOverrideDefaultLogsDir;
    // Object passed in by the dynamic service; its methods are only called by reflection, in
    // useAPMFolder and renameDynamicServiceLogToFinalLogDir.
    private static Object agentStartupHookAdaptor;

    // Booleans for the AppD agent Startup Adapter as to what is bought up
    private static boolean isFromDynamicService;
    private static boolean isFromDynamicAttach;
    private static boolean isFromUnitTest;
    private static boolean isFromOSSAgent;
    private static boolean isFromStandaloneJavaAgent;
    private static boolean isOnPremSet;
    // Set from scanJavaAgents: true only when an APM agent switch was found while config from APM
    // was enabled.
    private static boolean isAPMAgent;
    private static Map<String, String> resourceAttributesMap;
    private static ClassLoader ossAgentClassLoader;
    private static String ossAgentJarName;

    /*
     * Called when the Dynamic Service is launching
     */
    static public void dynamicServiceAndOSSExtensionPremain(String agentArgs, Instrumentation inst, String usingApmAgentRuntimePropertyDir, FileOutputStream inDynamicServiceLogStream, String inOverrideDefaultLogsDir, String inDynamicServiceLog, Object inAgentStartupHookAdapter, String inRuntimeDir, boolean inFromOSSAgent, Map<String, String> inResourceAttributeMap, ClassLoader ossAgentClassLoader, String ossAgentJarName, boolean inIsOnPremSet) {

        // The check comes before any field is written, so a repeated call cannot overwrite the
        // first launch's settings.
        if (alreadyLaunched("Dynamic Service")) return;

        MTAgent.dynamicServiceLog = inDynamicServiceLog;
        MTAgent.dynamicServiceLogStream = inDynamicServiceLogStream;
        MTAgent.mtAgentRuntimePropertyDir = usingApmAgentRuntimePropertyDir;
        // This entry is shared by the dynamic service and the OSS extension; an OSS launch is not
        // counted as a dynamic service launch.
        MTAgent.isFromDynamicService = ! inFromOSSAgent;
        MTAgent.customerOverrideDefaultLogsDir = inOverrideDefaultLogsDir;
        MTAgent.agentStartupHookAdaptor = inAgentStartupHookAdapter;
        MTAgent.runtimeDir = inRuntimeDir;

        MTAgent.isFromOSSAgent = inFromOSSAgent;
        MTAgent.isOnPremSet = inIsOnPremSet;
        MTAgent.resourceAttributesMap = inResourceAttributeMap;
        MTAgent.ossAgentClassLoader = ossAgentClassLoader;
        MTAgent.ossAgentJarName = ossAgentJarName;

        // alreadyLaunched is still false at this point because only premain sets it, so the call
        // takes the normal path.
        premain(agentArgs, inst);
    }

    /*
     * Called when the Multi-Tenant Agent is dynamically attached (loaded)
     */
    static public void agentmain(String agentArgs, Instrumentation inst) {

        if (alreadyLaunched("Dynamic Attach")) return;

        // Set before premain so the bootstrap and the launch-mode log line see an attach.
        isFromDynamicAttach = true;

        premain(agentArgs, inst);
    }

    /*
     * Called when the Multi-Tenant Agent is loaded via the Java Agent switch
     * This is the main method that gets called for ALL scenarios
     */
    static public void premain(String agentArgs, Instrumentation inst) {

        // Worked out from the flags the other entry points set before they call here; the attach
        // flag is not part of this expression, so an attach with none of the others set also
        // counts as standalone.
        isFromStandaloneJavaAgent = !isFromOSSAgent && ! isFromUnitTest && ! isFromDynamicService;

        if (alreadyLaunched("Java Agent switch")) return;

        // The first call that gets past the check claims the launch, so every later entry point
        // only logs and returns.
        alreadyLaunched = true;

        // If the probe fails, premain returns with alreadyLaunched already true, so no later entry
        // point can retry.
        if (!passedCheckSecurityManagerSettings()) return;

        if (isFromUnitTest) System.out.println("\nPremain in MTAgent was called for Unit Testing...");

        MTAgent.savedAgentArgs = agentArgs;
        MTAgent.savedInstrumentation = inst;

        // Uses the same multi-variant lookup and only accepts the exact lowercase text "true".
        isFromUnitTest = getPropertyOrEnv("multi.tenant.agent.unit.testing", "false").equals("true");

        // If the filter does not match, premain returns without continuing and premainDone stays
        // false.
        if (shouldStartup()) continuePremain(agentArgs, inst);
    }

    private static String getPropertyOrEnv(String name) {
        // With a null default, a miss on every variant, prefixed ones included, returns null.
        return getPropertyOrEnv(name, null);
    }

    /* this may be called externally */
    public static String getPropertyOrEnv(String name, String def) {

        // The first pass returns the default when nothing is found, so the prefixed second pass
        // only runs when def is null.
        String value = _getPropertyOrEnv(name, def);

        if (value == null) {
            // Reads charAt(0), so name must not be empty; a lowercase first letter means property
            // style ("cisco." prefix), anything else means environment style ("CISCO_" prefix).
            boolean isLower = Character.isLowerCase(name.charAt(0));
            if (isLower) {
                value = _getPropertyOrEnv("cisco." + name, def);
            } else {
                value = _getPropertyOrEnv("CISCO_" + name, def);
            }
        }

        return value;
    }

    // Public forms of the two prefixes that getPropertyOrEnv tries as a fallback.
    public static final String CISCO_PREFIX_PROP = "cisco.";
    public static final String CISCO_PREFIX_ENV = "CISCO_";

    // Lookup order is: exact env var, exact system property, env var in uppercase with dots turned
    // into underscores, then system property in lowercase with underscores turned into dots. For
    // "multi.tenant.agent.logs.dir" the third try is env MULTI_TENANT_AGENT_LOGS_DIR.
    private static String _getPropertyOrEnv(String name, String def) {


        String value = System.getenv(name);
        if (value != null) return value;

        value = System.getProperty(name);
        if (value != null) return value;

        value = System.getenv(name.toUpperCase().replace(".", "_"));

        if (value == null) {
            value = System.getProperty(name.toLowerCase().replace("_", "."));
        }

        if (value == null) {
            value = def;
        }

        return value;
    }

    private static boolean shouldStartup() {

        String startUpFilter = getPropertyOrEnv(MT_AGENT_STARTUP_FILTER_PROPERTY);

        // For example, filter "my_app" becomes "myapp" and matches when any JVM argument such as
        // -Dname=myapp.server contains it; with no filter set the agent always starts.
        return ((startUpFilter == null) || getCommandLine().contains(startUpFilter.replace("_", "")));
    }

    private static void continuePremain(final String agentArgs, final Instrumentation inst) {

        // The logger is created first so every later step, scanJavaAgents included, can log.
        logger = Logger.getLogger();
        if (dynamicServiceLogStream != null) {
            logger.setAdditionalLogStream(dynamicServiceLogStream);
        }

        controller = Controller.getController();

        // Config from APM is switched on first because scanJavaAgents only accepts an APM switch
        // while it is on; when no APM agent is found it is switched off again below.
        controller.configFromAPMAgent(true);

        // The assignment inside the condition stores the scan result in isAPMAgent for
        // controller.init.
        if (!(isAPMAgent = scanJavaAgents())) {
            if (controller.isDoConfigFromAPM()) {
                logger.logWarning(false, "The AppDynamics Agent was not found - so the Multi-Tenant Agent will not be able to find the controller-info.xml file...");
            }
            logger.log(false, "Setting up Multi Tenant Agent to be standalone - no Legacy APM agent exists...");
            controller.configFromAPMAgent(false);
        }

        // Wait on APM registration when requested by property or when no APM node name is set
        waitAPMAgentRegistration = (controller.isDoConfigFromAPM()) &&
                (BootUtils.getPropertyOrEnv(MT_AGENT_WAIT_APM_REGISTRATION_PROPERTY, "false").equalsIgnoreCase("true")
                        || (!isAPMAgentNodeSet()));



        // The wait runs on a daemon thread so the caller can return from premain and the
        // application can start, and the thread does not keep the JVM alive; without a wait,
        // startup runs inline on the calling thread.
        if (waitAPMAgentRegistration) {
            Thread t = new Thread("Cisco-Multi-Tenant-Agent-Premain-Thread-Waiting-APM-Agent-Registration") {
                public void run() {
                    logger.log("Continuing Premain in a MTAgent Thread: " + Thread.currentThread().getName() + " , and will wait on APM Controller Registration response...");
                    _continuePremain(agentArgs, inst);
                }
            };
            t.setDaemon(true);
            t.start();
        } else {
            logger.log("Continuing Premain in the JVM Main Thread: " + Thread.currentThread().getName());
            _continuePremain(agentArgs, inst);
        }
    }

    // Polls the APM agent once a second through reflective call chains until it reports
    // registration, then reads the node name once. Returns true and publishes the node name as a
    // system property on success; otherwise it sets a placeholder node name and returns false.
    // Shutdown during a sleep returns false without setting any property.
    private static boolean waitAPMAgentRegistration() throws Exception {

        // Each chain is a dotted call path run by executeScript; the loop treats any text added to
        // errorBuffer as a failure.
        String isRegisteredChain = "com.fenvetra.ee.agent.appagent.AgentEntryPoint.getJavaAgent().getKernel().getConfigurationChannel().isRegistered()";
        String nodeNameChain = "com.fenvetra.ee.agent.appagent.AgentEntryPoint.getJavaAgent().getKernel().getConfigurationChannel().getComponentNodeName()";

        ReflectionChainUtils reflectionChainUtils = new ReflectionChainUtils(reflectionUtils, null, null);

        String nodeName = null;

        int attempts = 0;
        boolean isRegistered = false;
        Object isRegisteredObj = null;

        long waitMin = Long.parseLong(BootUtils.getPropertyOrEnv(MT_AGENT_WAIT_APM_REGISTRATION_MINUTES_PROPERTY, Long.toString(MT_AGENT_WAIT_APM_REGISTRATION_MINUTES_DEFAULT)));
        // With the default of 30 minutes this is 30 × 60 × 1000 = 1,800,000 ms.
        long waitMs = waitMin * 60 * 1000;

        long expirationTime = System.currentTimeMillis() + waitMs;

        logger.log("Waiting on APM registration for " + waitMin + " minutes");

        StringBuilder errorBuffer = new StringBuilder();
        // The loop cannot spin once registered: registration breaks out right after the node name
        // is read, so a null name at that point leads to the failure branch below.
        while ((!isRegistered) || (nodeName == null)) {
            ++attempts;

            if (isFromUnitTest) {
                isRegistered = true;
            } else {
                isRegisteredObj = reflectionChainUtils.executeScript(isRegisteredChain, errorBuffer);
                if (isRegisteredObj != null) {
                    // A null result leaves isRegistered false; the errorBuffer check below then
                    // ends the loop.
                    isRegistered = (Boolean) isRegisteredObj;
                }
            }

            if (isRegistered) {
                nodeName = (isFromUnitTest) ? "NodeName" : (String) reflectionChainUtils.executeScript(nodeNameChain, errorBuffer);
                break;
            }

            // Timeout is checked before the error buffer, so if both apply, only the timeout is
            // logged.
            if (System.currentTimeMillis() >= expirationTime) {
                logger.logError(false, "APM Registration wait period tied out after " + attempts + " attempts");
                break;
            }

            if (errorBuffer.length() > 0) {
                logger.logError(false, "Exception waiting on APM registration: " + errorBuffer);
                break;
            }

            // Logs only on the first pass, to avoid one log line per second.
            if (attempts == 1) {
                logger.log("Waiting on a successful APM Registration, registration: " + isRegistered + " , Node Name: " + nodeName);
            }

            Thread.sleep(1000);

            if (controller.isShutdown()) return false;
        }

        // A null name here covers timeout, chain errors and registration with no name returned.
        if (nodeName != null) {
            logger.log("Waiting APM Registration succeeded after " + attempts + " attempts...nodeName is: " + nodeName);
            System.setProperty("appdynamics.agent.nodeName", nodeName);
            return true;
        } else {
            // Placeholder name, so a node name property is still set when registration fails.
            nodeName = UNKNOWN_NODE_REUSE;
            logger.log("Waiting APM Registration failed after " + attempts + " attempts...nodeName is: " + nodeName);
            System.setProperty("appdynamics.agent.nodeName", nodeName);
            return false;
        }
    }

    private static boolean isAPMAgentNodeSet() {

        // The string "undefined" stands for a node name that is not set through the property, env
        // var or config key named here.
        String nodeName = controller.getAppdConfigSetting("appdynamics.agent.nodeName", "APPDYNAMICS_AGENT_NODE_NAME", "node-name", false);

        return !nodeName.equals("undefined");
    }

    // Set when the registration wait fails; checked only after the bootstrap and dump, so the
    // agent still bootstraps before the exception sends it into shutdown.
    private static boolean failedWaitRegistration = false;

    // Appended to application, tier and node names derived from OSS resource attributes.
    private static final String OTEL_TAG = "_otel";
    private static final String SERVICE_NAME_ATTRIBUTE = "service.name";
    private static final String SERVICE_NAMESPACE_ATTRIBUTE = "service.namespace";
    private static final String SERVICE_NODE_ATTRIBUTE = "service.node";


    // Runs the real startup. Any Throwable is caught, logged and turned into a full Controller
    // shutdown. The finally block records how long premain took, flushes the logs, detaches the
    // extra stream and restores the thread name; after that the dynamic service log is renamed and
    // premainDone is set.
    private static void _continuePremain(final String agentArgs, final Instrumentation inst) {

        long startPremain = System.currentTimeMillis();

        try {
            // The catch block calls a method on mtAgent, so it must exist before anything else can
            // throw.
            mtAgent = new MTAgent(); // set this right away

            controller.setUnitTestingAndShutdownHook(isFromUnitTest);

            // The Java version is needed before the registration wait, which decides on Java 9+
            // whether to open the APM package first.
            javaVersion = BootUtils.getVersion();
            isJava9Plus = (javaVersion >= 9);

            // done early as used elsewhere.
            reflectionUtils = new ReflectionUtils();

            // On Java 9+ the APM configuration channel package is opened to reflection first, so
            // the call chains in the wait can reach it.
            if ((!isFromUnitTest) && waitAPMAgentRegistration) {
                if (isJava9Plus) {
                    mtAgent.openAPMAgentToReflectionForV9(inst, APPDYNAMICS_CLASS_TO_EXPORT_CONFIG_CHANNEL);
                }
                logger.log("Premain waiting on the APM Agent to Register with the APM Controller...");
                if (!waitAPMAgentRegistration()) {
                    failedWaitRegistration = true;
                }
                logger.log("Premain done waiting on the APM Agent to Register with the APM Controller...");
            }

            realThreadName = Thread.currentThread().getName();
            // Whichever thread runs this, the calling thread or the waiting daemon, is renamed;
            // the finally block restores the saved name.
            Thread.currentThread().setName("Cisco-Multi-Tenant-Agent-Premain-Thread");


            try {

                // An OSS launch turns on the OTel instrumentation property and derives the
                // application, tier and node names from resource attributes before anything reads
                // them.
                if (isFromOSSAgent) {
                    System.setProperty("multi.tenant.agent.allow.otel.instrumentation", "true");
                    processOSSAgentSettingsForOTIS();
                }

                mtAgentHome = getLaunchHome();

                // The home is the jar folder from getLaunchHome, or ./prod under unit tests, and
                // it must exist on disk.
                if (!new File(mtAgentHome).exists()) throw new Exception("MT Agent home " + mtAgentHome + " does not exist...");

                // Runs before controller.init and after the OSS and registration steps, which may
                // already have set the node name property.
                mtAgent.setAgentInstanceFromNodeName();

                // Key masks are added before any later logging, including the property and env
                // dump in dumpAppInfo.
                hideAccessKey();

                if (isOnPremSet) {
                    logger.log(false, "NOTE: The OnPremSet Node property has been set...");
                    System.setProperty("multi.tenant.force.on.prem", "true");
                }

                // see if we want to override the default logs folder to
                // be under the APM folder
                if (isFromDynamicService && useAPMFolder() && (customerOverrideDefaultLogsDir == null)) {

                    // Prefers the runtime property dir and falls back to the runtime dir; for
                    // example a base of "/opt/agent/run" gives logs in "/opt/agent/run/logs". An
                    // explicit override is left untouched.
                    String baseDir = mtAgentRuntimePropertyDir != null ? mtAgentRuntimePropertyDir : runtimeDir;

                    if (baseDir != null) {
                        customerOverrideDefaultLogsDir = baseDir + File.separator + "logs";
                    }
                }

                if (isFromStandaloneJavaAgent) {
                    // For a standalone switch launch both dirs come only from these properties and
                    // may be null.
                    mtAgentRuntimePropertyDir = getPropertyOrEnv(MT_AGENT_RUNTIME_DIR_PROPERTY, null);
                    customerOverrideDefaultLogsDir = getPropertyOrEnv(MT_AGENT_LOGS_DIR_PROPERTY, null);
                }

                controller.init(mtAgentHome, isAPMAgent, agentArgs, inst, javaVersion, mtAgentRuntimePropertyDir, customerOverrideDefaultLogsDir, resourceAttributesMap, ossAgentClassLoader, ossAgentJarName);


            } catch (Exception e) {
                // The stack trace is put into the message so the outer catch logs where init
                // failed.
                throw new Exception("Cannot initialize mt-agent,  error: " + logger.getStackTrace(e));
            }

            if (javaVersion < MIN_SUPPORTED_VERSION) {
                throw new Exception("Java version (" + javaVersion + ") is not supported");
            }

            // Retransform must be enabled in the agent jar manifest; without it the agent cannot
            // change classes that are already loaded.
            if (!inst.isRetransformClassesSupported()) {
                throw new Exception("Retransform capability must be enabled for the Multi Tenant Agent to function...");
            }

            logger.log("Initial log file: " + logger.getInitialLogName());
            logger.log("Agent host name is: " + controller.getHostName());
            logger.log("The current application classpath is " + System.getProperty("java.class.path"));

            if (isFromDynamicService) {
                logger.log(false, "This Multi Tenant Java Agent was launched as a Dynamic Service...");
            } else if (isFromDynamicAttach) {
                logger.log(false, "This Multi Tenant Java Agent was launched from Dynamic Attach..");
            } else if (isFromUnitTest) {
                logger.log(false, "This Multi Tenant Java Agent was launched from Unit Test..");
            }

            logger.log(false, "Java version is " + javaVersion);

            if (System.getProperty("java.security.manager") != null) {
                logger.log(false, "WARNING: A Java security manager is specified on the command line: " + System.getSecurityManager());
            }

            logger.log(false, "Calling Premain...current class loader is " + MTAgent.class.getClassLoader() + " , current thread is: " + Thread.currentThread());

            // Premain continues only while controller.isPropertyTrue returns true for this debug
            // property; otherwise it aborts into the shutdown path.
            if (!controller.isPropertyTrue("multi.tenant.agent.debug.allow.premain.complete")) {
                throw new Exception("Premain will not complete due to System Property set...");
            }

            // The original context loader is kept and passed to the bootstrap, even when the
            // thread is switched to this class's loader below.
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            if (MTAgent.class.getClassLoader() != contextLoader) {
                Thread.currentThread().setContextClassLoader(MTAgent.class.getClassLoader());
                logger.log(false, "Changing the current context Class Loader to " + MTAgent.class.getClassLoader());
            }
            logger.log(false, "Current context class loader is " + Thread.currentThread().getContextClassLoader());

            // The loader holds the lib jars; its parent and whether it asks the parent first come
            // from the Controller.
            URLClassLoader mtAgentLoader = mtAgent.createMTAgentLoader();
            logger.log(false, "Created the MT Agent Class loader..." + mtAgentLoader + " , MT Agent Class Loader parent is " + mtAgentLoader.getParent());
            controller.setMTAgentLoader(mtAgentLoader);

            logger.log(false, "Launching the MT Agent from " + mtAgentHome);

            // check for Java 9 and above
            if (isJava9Plus) {
                // Module setup must succeed before any core class is loaded through the new
                // loader.
                boolean status = mtAgent.configureForJava9(agentArgs, inst, mtAgentLoader);
                if (!status) {
                    throw new Exception("Java 9 Module Configuration for agent has issues...aborting the agent...");
                }
            }

            // Loaded and initialised through the agent loader, so the core classes resolve against
            // the lib jars; newInstance needs a public no-arg constructor.
            Class agentBootstrapClass = Class.forName("com.cisco.mtagent.core.AgentPicoContainer", true, mtAgentLoader);
            Object bootstrapper = agentBootstrapClass.newInstance();

            logger.log(false, "Bootstrapping the Multi Tenant Java Agent, class: " + bootstrapper + " , loaded in loader " + mtAgentLoader);

            // The parameter list must match, in order, the nine arguments passed at invoke time in
            // waitOnMTAgentBootstrap: two Strings, Instrumentation, ClassLoader and five booleans.
            Method bootstrapMethod = agentBootstrapClass.getMethod("bootstrapMultiTenantAgent", String.class, String.class, Instrumentation.class, ClassLoader.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);

            // Value in seconds; a non-numeric setting throws and sends premain to the shutdown
            // path.
            maxPreMainWait = (getPropertyOrEnv("multi.tenant.agent.max.main.wait") != null) ? Long.parseLong(getPropertyOrEnv("multi.tenant.agent.max.main.wait")) : 60;

            // False means the bootstrap threw, did not finish within maxPreMainWait seconds, or
            // shutdown began; premain goes on in all three cases.
            boolean didCompleteBootstrap = mtAgent.waitOnMTAgentBootstrap(bootstrapper, bootstrapMethod, maxPreMainWait, mtAgentHome, agentArgs, inst, contextLoader, isFromDynamicService, isFromDynamicAttach, isFromUnitTest, isFromOSSAgent, isFromStandaloneJavaAgent);
            logger.log(false, "Done Bootstrapping the Multi Tenant Java Agent, timed out: " + !didCompleteBootstrap);

            // Runs the environment dump with hang protection; the boolean result is not used here.
            mtAgent.dumpAppInfo(false, false);

            if (controller.isShutdown()) {
                logger.log(false, "Multi Tenant Java Agent now exiting premain - and will shutdown");
            } else if (didCompleteBootstrap) {
                logger.log(false, "Multi Tenant Java Agent is up and running...now exiting premain!!!");

                // The agent is only marked started here when the auto start property is exactly
                // "true".
                if (getPropertyOrEnv("multi.tenant.agent.auto.start", "false").equals("true")) {
                    controller.setAgentStarted(true, "Started by Auto Start property in premain...");
                }
            } else {
                logger.logError(false, "WARNING: Multi Tenant Java Agent did not complete bootstrap...now exiting premain");
            }

            if (failedWaitRegistration) {
                throw new Exception("Unable to wait for APM registration...now exiting premain...");
            }

            // Reached only when nothing above has thrown.
            BootUtils.launchAdditionalJavaAgentsThread(30000, savedInstrumentation);

            logger.log(false, "Multi Tenant Java Agent now successfully exiting premain...");


        } catch (Throwable t) {

            // On Java 9+ outside unit tests, the error path opens the APM agent kernel class's
            // package to reflection before logging and shutdown.
            if ((!isFromUnitTest) && isJava9Plus) {
                mtAgent.openAPMAgentToReflectionForV9(inst, APPDYNAMICS_CLASS_TO_EXPORT_AGENT_KERNEL);
            }
            logger.logError(false, "Error in premain method: " + t + "\n\n" + logger.getStackTrace(t));
            if (t.getCause() != null) {
                logger.logError(false, "Cause in premain method: " + logger.getStackTrace(t.getCause()));
            }

            // Skipped when the Controller is already shutting down, so shutdown is not started
            // twice.
            if (!controller.isShutdown()) {
                controller.fullShutdown("Error in Premain, Multi Tenant Agent will be shutting down: " + t.getMessage());
            }

        } finally {

            // Stored in milliseconds, then cut to whole seconds for the log; for example 61,500 ms
            // becomes 61 s, which is above the default 60 and logs the warning.
            long premainLatency = System.currentTimeMillis() - startPremain;
            controller.setPremainLatency(premainLatency);

            logger.log(false, "Current Agent Version is: " + controller.getAgentVersion());

            premainLatency = premainLatency / 1000;
            logger.log(false, "Time spent in premain was " + premainLatency + " seconds");
            if (premainLatency > maxPreMainWait) {
                logger.logWarning(false, "Time spent in premain (" + premainLatency + "seconds) exceeded the usual max time spent in premain of " + maxPreMainWait + " seconds");
            }

            logger.flushLoggingForPremainError();

            if (dynamicServiceLogStream != null) {
                // Detached so later log output no longer goes to the dynamic service stream.
                logger.setAdditionalLogStream(null);
            }

            if (realThreadName != null) {
                Thread.currentThread().setName(realThreadName);
            }

        }

        // Runs after the stream is detached and only for dynamic service launches.
        if (isFromDynamicService) renameDynamicServiceLogToFinalLogDir();

        // Set even after a failed startup, so waitOnPremainDone returns in both cases.
        premainDone = true;
    }

    private static boolean useAPMFolder() {

        new StringBuilder();

        try {
            // doUseAPMLogFolder is looked up on the adaptor's class and invoked with a null
            // receiver, so it has to be static; any failure means false and the default logs
            // folder is kept.
            Method m = agentStartupHookAdaptor.getClass().getDeclaredMethod("doUseAPMLogFolder");
            return (Boolean) m.invoke(null);
        } catch (Exception e) {
            logger.logWarning(false, "Could not determine whether or not to use APM Log Folder...");
        }

        return false;
    }

    // Service name and namespace are required and throw if missing. The node comes from the
    // attribute, else the Controller's container id, else "MTAgentExtension-" plus
    // System.nanoTime(). For example namespace "shop", name "cart" and container id "c1" give
    // application "shop_otel", tier "cart_otel" and node "c1_otel". Needs a non-null
    // resourceAttributesMap.
    private static void processOSSAgentSettingsForOTIS() throws Exception {

        String serviceName = null;
        String serviceNamespace = null;
        String serviceNode = null;

        logger.logNoMasking("Running with OSS Agent, and resource attribute settings: " + resourceAttributesMap);

        serviceName = resourceAttributesMap.get(SERVICE_NAME_ATTRIBUTE);
        serviceNamespace = resourceAttributesMap.get(SERVICE_NAMESPACE_ATTRIBUTE);
        serviceNode = resourceAttributesMap.get(SERVICE_NODE_ATTRIBUTE);

        if (serviceName == null) {
            throw new Exception("Running with OSS Agent, but you are missing the service.name resource attribute...");
        }

        if (serviceNamespace == null) {
            throw new Exception("Running with OSS Agent, but you are missing the service.namespace resource attribute...");
        }

        if (serviceNode == null) {
            serviceNode = controller.getValidContainerId();

            if (serviceNode == null) {
                serviceNode = "MTAgentExtension-" + Long.toString(System.nanoTime());

            }
        }

        System.setProperty("appdynamics.agent.applicationName", serviceNamespace + OTEL_TAG);
        System.setProperty("appdynamics.agent.tierName", serviceName + OTEL_TAG);
        System.setProperty("appdynamics.agent.nodeName", serviceNode + OTEL_TAG);

        logger.logNoMasking("OTEL Configuration is: " + " Application=" + serviceNamespace + ", Tier=" + serviceName + ", Node=" + serviceNode);

    }

    private static void renameDynamicServiceLogToFinalLogDir() {

        StringBuilder errorBuffer = new StringBuilder();

        String renamedLog = null;
        // The target folder is the parent of the agent's first log file.
        String mtAgentLogParentFolder = new File(logger.getInitialLogName()).getParent();

        try {
            Method m = agentStartupHookAdaptor.getClass().getDeclaredMethod("renameDynamicServiceLogToFinalLogDir", String.class, StringBuilder.class);
            // Called on the adaptor instance; it returns the new name and writes problems into
            // errorBuffer.
            renamedLog = (String) m.invoke(agentStartupHookAdaptor, mtAgentLogParentFolder, errorBuffer);

        } catch (Exception e) {
            errorBuffer.append(e.toString());
        }

        // A null name or any error text counts as failure and only logs a warning.
        if ((renamedLog == null) || (errorBuffer.length() != 0)) {
            logger.logWarning(false, "Could not rename Dynamic Service log to: " + renamedLog + ", ERROR: " + errorBuffer);
        } else {
            logger.log("Renamed Dynamic Service log to: " + renamedLog + " from " + dynamicServiceLog);
        }
    }

    private static void hideAccessKey() {

        // "undefined" means no key is set; otherwise the key is added as a literal phrase mask so
        // later log lines containing it are masked.
        String appdAccountAccessKey = controller.getAppdConfigSetting("appdynamics.agent.accountAccessKey", "APPDYNAMICS_AGENT_ACCOUNT_ACCESS_KEY", "account-access-key", false);
        if (!appdAccountAccessKey.equals("undefined")) {
            logger.addMaskingPIIPatternToAgentDefaultMaskingGroup("DefaultPhraseMaskingGroup", "PHRASE:" + appdAccountAccessKey, true, null);
        }

        // A second key, from the management server access key property, is masked the same way
        // when present.
        appdAccountAccessKey = BootUtils.getPropertyOrEnv("argento.management.server.authentication.access.key");
        if (appdAccountAccessKey != null) {
            logger.addMaskingPIIPatternToAgentDefaultMaskingGroup("DefaultPhraseMaskingGroup", "PHRASE:" + appdAccountAccessKey, true, null);
        }
    }

    // Blocks the caller, polling once a second and ignoring interrupts; it returns only after
    // _continuePremain has run to its end, and never if premain returned early because of the
    // filter, security check or a repeat launch.
    public static void waitOnPremainDone() {

        while (!premainDone) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {}
        }
    }

    // As agent is loaded via various methods, we want to ensure
    // that the first load wins...
    private static boolean alreadyLaunched(String fromWhere) {

        // Only reports; premain sets the flag. Before continuePremain creates the logger, the
        // message goes to standard out.
        if (alreadyLaunched) {
            String msg = "Attempted re-launch of the Multi Tenant Agent from " + fromWhere + "...re-launch ignored...";
            if (logger != null) logger.logWarning(false, msg);
            else System.out.println(msg);
        }

        return alreadyLaunched;
    }

    private static String getLaunchHome() throws Exception {

        String launchHome = null;

        // load this class first
        Class.forName("com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit");

        // The home is the location BootUtils.getJarForClass gives for this class's jar.
        launchHome = BootUtils.getJarForClass(MTAgent.class);

        // Unit tests use an absolute ./prod path in place of the jar location.
        if (isFromUnitTest) launchHome = (new File("prod")).getAbsolutePath();

        return launchHome;
    }

    private static boolean passedCheckSecurityManagerSettings() {

        boolean passed = true;

        try {

            // Only a probe: under a security manager whose policy does not allow property reads,
            // this throws AccessControlException.
            System.getProperty("java.security.manager");

        } catch (AccessControlException ace) {
            // Printed to standard out because the logger does not exist yet at this point.
            System.out.println("Multi-Tenant agent failed to start...looks like the security manager is set and the agent policy (-Djava.security.policy=mtagent.policy) is not implemented..." + ace);
            passed = false;
        }

        return passed;
    }


    // Runs the bootstrap on a daemon thread and checks once a second for up to maxMainWait
    // seconds, stopping early on success or shutdown. The flag is set only after the invoke
    // returns normally; errors are logged and leave it false. After a timeout the thread keeps
    // running in the background.
    private boolean waitOnMTAgentBootstrap(final Object bootstrapper, final Method bootstrapMethod, final long maxMainWait, final String mtAgentHome, final String agentArgs, final Instrumentation inst, final ClassLoader contextLoader, final boolean isFromDynamicService, final boolean isFromDynamicAttach, final boolean isFromUnitTest, final boolean inFromOSSAgent, final boolean isFromStandaloneJavaAgent) throws Exception {

        final AtomicBoolean waitFlag = new AtomicBoolean(false);

        logger.log(false, "Now Bootstrapping the Multi Tenant Agent in Premain, will wait a maximum of " + maxMainWait + " seconds for completion, during this time the application thread will be blocked");

        Thread waitBootstrapThread = new Thread("Cisco-Multi-Tenant-Agent-Bootstrapping") {
            public void run() {
                try {
                    bootstrapMethod.invoke(bootstrapper, mtAgentHome, agentArgs, inst, contextLoader, isFromDynamicService, isFromDynamicAttach, isFromUnitTest, inFromOSSAgent, isFromStandaloneJavaAgent);
                    waitFlag.set(true);
                } catch (Throwable t) {
                    logger.log(false, "Error in bootstrapMultiTenantAgent method: " + t + "\n\n" + logger.getStackTrace(t));
                    if (t.getCause() != null) {
                        logger.log(false, "Cause in bootstrapMultiTenantAgent method: " + logger.getStackTrace(t.getCause()));
                    }
                }
            }
        };

        waitBootstrapThread.setDaemon(true);
        waitBootstrapThread.start();


        // wait appropriate amount of time to wait for agent to bootstrap
        long waitingTime = 0;
        // With maxMainWait 60 there are at most 60 sleeps; on timeout the post-increment leaves
        // waitingTime at 61, which the branch below reports as a timeout.
        while (!waitFlag.get() && (waitingTime++ < maxMainWait) && !controller.isShutdown()) {
            Thread.sleep(1000);
        }


        // Success is checked first; when shutdown and timeout both apply, the timeout message is
        // the one logged.
        if (waitFlag.get()) {
            logger.log("Successful bootstrap...all is well...");
        } else if (waitingTime >= maxMainWait) {
            logger.logWarning(false, "Bootstrap was not completed in a timely manner...");
        } else if (controller.isShutdown()) {
            logger.log("No longer waiting on bootstrap...Agent is shutting down...");
        }

        return waitFlag.get();
    }


    // Null until _continuePremain has started.
    public static MTAgent getInstance() {
        return mtAgent;
    }

    public static Object getV9Instance() {
        return mtAgentV9;
    }

    private void setAgentInstanceFromNodeName() {

        // The home is published as a system property before the instance lookup.
        System.setProperty("multi.tenant.agent.home", mtAgentHome);

        // Set our instance from the node name if no instance is set

        if (getPropertyOrEnv("multi.tenant.agent.instance") == null) {
            // An explicit instance setting always wins; otherwise the node name is used unless it
            // is null or Controller.UNDEFINED, and in that case no instance property is set.
            String instanceFromNodeName = controller.getAppdConfigSetting("appdynamics.agent.nodeName", "APPDYNAMICS_AGENT_NODE_NAME", "node-name", true);
            if (instanceFromNodeName != null && !instanceFromNodeName.equals(Controller.UNDEFINED)) {
                System.setProperty("multi.tenant.agent.instance", instanceFromNodeName);
            }
        }

        logger.log("Agent instance is set to: " + System.getProperty("multi.tenant.agent.instance"));
    }


    // Jar names skipped when the lib folder is scanned for the agent loader.
    private final String[] JAVA_V8_PLUS_EXCLUDE_JARS = new String[]{"mtAgent-boot.jar", "appagent-boot.jar"};


    // Classes whose packages are opened to reflection on Java 9+: the first before the
    // registration wait, the second on the premain error path.
    private static final String APPDYNAMICS_CLASS_TO_EXPORT_CONFIG_CHANNEL = "com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannel";
    private static final String APPDYNAMICS_CLASS_TO_EXPORT_AGENT_KERNEL = "com.fenvetra.ee.agent.appagent.kernel.AgentKernel";

    private URL[] getJarsToLoad() {

        // Jars come from "<home>/lib", resolved to an absolute path for the log line and the scan.
        File dir = new File(mtAgentHome + File.separator + "lib");
        String dirName = dir.getAbsolutePath();

        logger.log(false, "Loading jars from " + dirName + " into MT Class Agent Loader...");

        List<String> jarExcludeList = Arrays.asList(JAVA_V8_PLUS_EXCLUDE_JARS);

        return BootUtils.getJarsToLoad("Multi Tenant Agent Class Loader", dirName, jarExcludeList);
    }


    private URLClassLoader createMTAgentLoader() throws Exception {

        List<URL> jarList = Arrays.asList(getJarsToLoad());

        ClassLoader parent = controller.getMTAgentParentLoaderToDelegate();

        // Delegation mode from the Controller: false means child-first, true means parent-first;
        // see MultiTenantAgentClassLoader.loadClass.
        return new MultiTenantAgentClassLoader(jarList.toArray(new URL[0]), parent, controller.isDelegateParentFirst());
    }


    // Java9 specific

    private boolean configureForJava9(String agentArgs, Instrumentation inst, URLClassLoader mtAgentLoader) throws Exception {

        logger.log(false, ">>>>>>>>>> Configuring for Java9+...");

        // The helper's premainV9 gets the module name and the agent loader. Only when it returns
        // true are two of its methods looked up and registered with BootUtilsV9; a false result
        // makes the caller abort.
        Class v9Class = Class.forName(MT_AGENT_V9_HELPER_CLASS);
        mtAgentV9 = v9Class.newInstance();

        boolean status = (Boolean) reflectionUtils.
                executeMethod("premainV9", v9Class,
                        mtAgentV9,
                        new Class[]{String.class, Instrumentation.class, String.class, URLClassLoader.class},
                        new Object[]{agentArgs, inst, MT_AGENT_CLASS_LOADER_AND_MODULE_NAME, mtAgentLoader});

        if (status) {
            Method updateKnownModulesMethod = reflectionUtils.getMethod("updateKnownModulesMethod", v9Class, new Class[]{Class.class});
            Method createAgentOrTenantModuleFromLoaderMethod = reflectionUtils.getMethod("createAgentOrTenantModuleFromLoaderMethod", v9Class, new Class[]{boolean.class, String.class, URLClassLoader.class});
            BootUtilsV9.setMTAgentV9Instance(mtAgentV9, updateKnownModulesMethod, createAgentOrTenantModuleFromLoaderMethod);
        }

        return status;
    }

    private boolean openAPMAgentToReflectionForV9(Instrumentation instrumentation, String classToExport) {

        try {

            logger.log("Opening AppDynamics Agent Module to Reflection for V9...");

            Class classToExportClass = null;
            // Scans every loaded class for an exact name match; a class that is not loaded yet
            // counts as a failure.
            for (Class clazz : instrumentation.getAllLoadedClasses()) {
                if (clazz.getName().equals(classToExport)) {
                    classToExportClass = clazz;
                    break;
                }
            }

            if (classToExportClass == null) {
                throw new Exception("Target class " + classToExport + " was not loaded...");
            }

            String packageName = classToExportClass.getPackage().getName();
            logger.log("Found Target package (" + packageName + ") which is in the target module that we need access to...loader: " + classToExportClass.getClassLoader());

            Class v9Class = Class.forName(MT_AGENT_V9_HELPER_CLASS);
            Object obj = v9Class.newInstance();

            Method m = v9Class.getDeclaredMethod("openPackageToReflection", Instrumentation.class, Class.class, Class.class, String.class);
            // ReflectionUtils.class is passed as the class that needs access to the package.
            m.invoke(obj, instrumentation, ReflectionUtils.class, classToExportClass, packageName);

            logger.log("Opened AppDynamics Agent Module to Reflection...");

            return true;

        } catch (Throwable t) {
            // Failures are only logged, so the caller carries on either way.
            logger.logError(false, "Could not open AppDynamics Agent Module to Reflection..." + t.getCause());
        }

        return true;
    }


    private static String getCommandLine() {
        String commandLine;
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

        List<String> aList = runtimeMXBean.getInputArguments();

        // Each argument gets a leading space; for example ["-Xmx1g", "-Dx=y"] becomes " -Xmx1g
        // -Dx=y", and an empty list gives "".
        commandLine = "";
        for (int i = 0; i < aList.size(); i++) {
            commandLine += " " + aList.get(i);
        }

        return commandLine;
    }


    // Sorts each -javaagent switch into APM agent, this agent or unknown, and warns about unknown
    // ones. Only the APM result is returned. Whether an APM switch came before this agent's switch
    // is passed on so a wrong order can be logged.
    private static boolean scanJavaAgents() {

        int i;
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

        List<String> aList = runtimeMXBean.getInputArguments();

        int foundAppD = -1;
        int foundMultiTenant = -1;
        int unknownAgent = -1;

        logger.log("Checking for all Java Agents...");

        for (i = 0; i < aList.size(); i++) {
            String arg = aList.get(i).trim();
            if (arg.startsWith(JAVA_AGENT_SWITCH)) {
                // The APM test comes first and only applies while config from APM is on; otherwise
                // an APM switch falls through and is logged as unknown.
                if (controller.isDoConfigFromAPM() && foundAppdynamicsAgent(arg)) {
                    foundAppD = i;
                } else if (foundMultiTenantAgent(arg, foundAppD >= 0)) {
                    foundMultiTenant = i;
                } else {
                    logger.logWarning(false, "Unknown java agent found: " + arg + " , multiple java agents from different vendors can impact the application");
                }
            }
        }

        return (foundAppD >= 0);
    }

    private static boolean foundAppdynamicsAgent(String arg) {

        // A switch with options such as "javaagent.jar=x" does not end with the suffix, so it is
        // not matched.
        if (!arg.endsWith(APM_AGENT_ENDS_WITH)) return false;

        String apmAgentLocation = getAgentJarLocationFromSwitch(arg);

        logger.log("APM Agent Location is " + apmAgentLocation);

        // Side effect: the Controller's controller-info location becomes the jar's parent folder,
        // for example "/opt/apm" for "-javaagent:/opt/apm/javaagent.jar".
        controller.setControllerInfoConfig((new File(apmAgentLocation).getParentFile()).getAbsolutePath());

        return true;
    }

    private static boolean foundMultiTenantAgent(String arg, boolean alreadyFoundAppD) {

        if (!arg.contains(MULTI_TENANT_CONTAINS)) return false;

        logger.log("Cisco Multi Tenant java agent found: " + arg + " , agent location is: " + getAgentJarLocationFromSwitch(arg));
        logger.log("NOTE: the preferred method of deploying the Multi-Tenant Agent is a Dynamic Service - not a java agent");
        // Only printed when an APM switch was seen earlier in the argument list.
        if (alreadyFoundAppD)
            logger.log("NOTE: The APM java agent should always be specified in the startup line BEFORE the Multi Tenant agent...");

        return true;
    }


    private static String getAgentJarLocationFromSwitch(String agentArg) {

        if (!agentArg.startsWith(JAVA_AGENT_SWITCH)) return "Unknown";

        int switchLen = JAVA_AGENT_SWITCH.length();

        // "-javaagent:" contains no '=', so the first '=' starts the options; for example
        // "-javaagent:/a/lib/mtAgent.jar=debug" gives "/a/lib/mtAgent.jar".
        int index = agentArg.indexOf("=");

        if (index < 0) {
            return agentArg.substring(switchLen);
        }

        return agentArg.substring(switchLen, index);
    }

    // security
    private List<String> restrictedRegexList = new ArrayList(Arrays.asList(".*pass.*"));

    // Dump APP Info
    private static final int MAX_WAIT_TIME_DUMP_APP_INFO = 5000; // 5 seconds maximum
    // Loop count is 5000 / 250 = 20 checks, each 250 ms apart.
    private static final int WAIT_TIME_DUMP_APP_INFO_INC = 250;
    private static final int WAIT_TIME_CHECK_STOPPED = 3000;
    private static final int WAIT_TIME_DUMP_APP_INFO_LOOPS = MAX_WAIT_TIME_DUMP_APP_INFO / WAIT_TIME_DUMP_APP_INFO_INC;

    // The name is lowercased and then has to match a pattern in full; with the default ".*pass.*",
    // "DB_PASSWORD" becomes "db_password" and is restricted.
    public boolean isRestricted(String name) {
        name = name.toLowerCase();

        for (String notDump : restrictedRegexList) {
            if (name.matches(notDump)) {
                return true;
            }
        }
        return false;
    }


    // With hang protection on (the default) the dump runs on a daemon thread. It waits 250 × 8 =
    // 2000 ms, then up to 20 more checks of 250 ms each. A thread still alive after all 20 is
    // stopped, given 3000 ms, logged and reported as false. A dump that ends within the first 2 s
    // never enters the loop and returns true.
    public boolean dumpAppInfo(final boolean isUnitTest, final boolean isUnitTestHang) {

        final boolean regexProtection = BootUtils.getPropertyOrEnv(MT_AGENT_REGEX_MASK_HANG_PROTECTION_PROPERTY, "true").equalsIgnoreCase("true");

        if (regexProtection) {
            Thread t = new Thread("Cisco-Multi-Tenant-Agent-Premain-Thread-Wait-DumpAppInfo") {
                public void run() {
                    if (isUnitTest) {
                        _dumpAppInfoUnitTest(isUnitTestHang);
                    } else {
                        _dumpAppInfo();
                    }
                }
            };

            t.setDaemon(true);

            t.start();

            doSleep(WAIT_TIME_DUMP_APP_INFO_INC * 8); // initial wait..

            // wait for the thread to exit
            int loops = 0;
            while (t.isAlive() && loops < WAIT_TIME_DUMP_APP_INFO_LOOPS) {
                doSleep(WAIT_TIME_DUMP_APP_INFO_INC);
                ++loops;
            }

            if (loops == WAIT_TIME_DUMP_APP_INFO_LOOPS) {
                t.stop();
                doSleep(WAIT_TIME_CHECK_STOPPED);
                logger.logNoMaskingWarning(false, "DumpAppInfo Method Regex Masking Thread has hung and been stopped - stopped: " + !t.isAlive());
                return false;
            }
        } else {
            _dumpAppInfo();
        }

        return true;
    }

    public void _dumpAppInfoUnitTest(boolean isUnitTestHang) {
        // Hang mode sleeps 30,000 ms, longer than the roughly 7 s window, so the stop branch runs;
        // otherwise 2000 ms, which ends inside the window.
        long sleepFor = isUnitTestHang ? 30000 : WAIT_TIME_DUMP_APP_INFO_INC * 8;
        doSleep(sleepFor);
    }

    // Interrupts and other exceptions are swallowed, so a sleep can end early without notice.
    private void doSleep(long howLong) {
        try {
            Thread.sleep(howLong);
        } catch (Exception e) {}
    }


    // Logs JVM name, input arguments, every system property and every env var.
    private void _dumpAppInfo() {

        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        logger.log(false, "Dumping out runtime information >>>>>>>>>>>>>>>>>>>");
        logger.log(false, "JVM Name is >>> " + runtimeMXBean.getName());
        logger.log(false, "InputArguments>>>\n" + getCommandLine());

        logger.log(false, "Properties >>>>");

        Properties systemProperties = System.getProperties();
        Enumeration enuProp = systemProperties.propertyNames();
        while (enuProp.hasMoreElements()) {
            String propertyName = (String) enuProp.nextElement();
            String propertyValue = systemProperties.getProperty(propertyName);

            // we want to log our appdynamics properties un-masked
            if (propertyName.toLowerCase().startsWith("appdynamics") && (!propertyName.toLowerCase().contains("account")) && (!propertyName.toLowerCase().contains("pass"))) {
                logger.logNoMasking(propertyName + "=" + propertyValue);
            } else {
                logger.log(false, propertyName + "=" + propertyValue);
            }
        }

        logger.log(false, "Environment Variables >>>>");
        Map<String, String> env = System.getenv();
        for (String envName : env.keySet()) {
            String envValue = env.get(envName);

            // we want to log our appdynamics properties un-masked
            if (envName.toLowerCase().startsWith("appdynamics") && (!envName.toLowerCase().contains("account")) && (!envName.toLowerCase().contains("pass"))) {
                logger.logNoMasking(envName + "=" + envValue);
            } else {
                logger.log(false, envName + "=" + envValue);
            }

        }

        logger.log(false, "Done Dumping out runtime information >>>>>>>>>>>>>>>>>>>");

    }

    /**
     * URL class loader for the MT Agent classes/resources
     */
    static class MultiTenantAgentClassLoader extends URLClassLoader {

        /**
         * Maps a class name prefix to the loader that must define matching classes; a concurrent
         * map lets setDelegateLoader change entries while other threads load classes.
         */
        private final Map<String, ClassLoader> delegateLoaderMap = new ConcurrentHashMap<String, ClassLoader>();

        /**
         * Prefixes that are expected to come from the parent in child-first mode; a parent load of
         * any other name logs a warning.
         */
        private final String[] expectedParentToLoad = new String[]{"java.", "javax.", "com.sun", "jdk.", "com.cisco.mtagent.boot", "com.fenvetra", "org.w3c", "sun.reflect", "sun.net"};

        private boolean loadParentFirst = false;

        MultiTenantAgentClassLoader(URL[] urls, ClassLoader parent, boolean loadParentFirst) {
            super(urls, parent);
            this.loadParentFirst = loadParentFirst;
            logger.log("Multi Tenant ClassLoader created, parent is " + parent + ", load parent first: " + loadParentFirst);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {

            // Names already defined by this loader are returned at once and skip delegation.
            Class loadedClass = findLoadedClass(name);

            if (loadedClass == null) {
                if (delegateLoaderMap.size() > 0) {
                    // A delegate match is returned straight away and skips this loader's jars and
                    // the parent.
                    Class delegated = loadingViaDelegate(name);
                    if (delegated != null) {
                        logger.log("MultiTenant Agent Class Loader has delegated class " + delegated.getName() + " , was loaded in ClassLoader " + delegated.getClassLoader());
                        return delegated;
                    }
                }

                try {
                    // Child-first mode searches this loader's own jar URLs first and falls back to
                    // normal parent delegation on a miss. Parent-first mode asks the parent first.
                    loadedClass = (!loadParentFirst) ? findClass(name) : super.loadClass(name, resolve);
                } catch (ClassNotFoundException e) {
                    // The fallback may throw ClassNotFoundException, which goes to the caller. In
                    // child-first mode, "java.lang.String" misses the jars, is found by the parent
                    // and matches "java.", so no warning; a name outside the list found only by
                    // the parent logs a warning.
                    loadedClass = (!loadParentFirst) ? super.loadClass(name, resolve) : findClass(name);
                    if ((loadParentFirst == false) && (!isExpectedParentLoad(name)) && loadedClass != null) {
                        logger.logWarning(false, "Unexpected MTAgent load for class " + name + " from Parent loader..." + getParent());
                    }
                }
            }

            if (resolve) {
                resolveClass(loadedClass);
            }

            return loadedClass;
        }

        /**
         * A fixed name is shown in log lines in place of the URL list.
         */
        @Override
        public String toString() {
            return MT_AGENT_CLASS_LOADER_AND_MODULE_NAME;
        }

        /**
         * Adding a prefix that is already present replaces its loader; doAdd false removes the
         * prefix.
         */
        public void setDelegateLoader(String prefix, ClassLoader loader, boolean doAdd) {
            if (doAdd) {
                delegateLoaderMap.put(prefix, loader);
                logger.log("Setting MultiTenant Agent Class Loader to delegate to prefix " + prefix + " for ClassLoader " + loader);
            } else {
                delegateLoaderMap.remove(prefix);
                logger.log("Removing MultiTenant Agent Class Loader delegation to prefix " + prefix);
            }
        }

        private Class loadingViaDelegate(String name) throws ClassNotFoundException {

            // The first matching prefix in map iteration order wins, so when prefixes overlap the
            // chosen loader is not fixed. A delegate's ClassNotFoundException is not caught and
            // there is no fallback.
            for (String prefix : delegateLoaderMap.keySet()) {
                if (name.startsWith(prefix)) {
                    return delegateLoaderMap.get(prefix).loadClass(name);
                }
            }
            return null;
        }

        private boolean isExpectedParentLoad(String name) {

            // A plain startsWith test on each listed prefix; no match means the parent load was
            // unexpected.
            for (String startsWith : expectedParentToLoad) {
                if (name.startsWith(startsWith)) {
                    return true;
                }
            }

            return false;
        }
    }
}
