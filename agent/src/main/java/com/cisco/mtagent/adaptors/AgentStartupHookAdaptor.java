/*
 * Bootstraps a multi-tenant Java agent inside a running JVM, entered through main or through
 * fromService and fromOTELExtension. A singleton instance finds the folder of its own jar, reads a
 * properties file there, copies extra system properties from side files, resolves the agent jar
 * and parses its manifest into a map. The manifest's Boot-Class-Path and Class-Path jars are
 * appended to the bootstrap and system class loader searches through an Instrumentation. That
 * Instrumentation is either the one passed in or one fetched reflectively from the APM agent. A
 * daemon thread then calls a fixed-signature premain method on the manifest's Premain-Class.
 * Static flags keep the first launch result for later callers, and a timestamped log file is
 * opened lazily on the first log call.
 */
package com.cisco.mtagent.adaptors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class AgentStartupHookAdaptor implements Runnable {

	/**
	 * Stays true only when main is run directly, which selects the startup.hook jar property;
	 * fromService sets it false so the dynamic.service jar property is used instead.
	 */
	private static boolean fromStartupHook = true;
	private static boolean fromOSSAgent = false;
	private static boolean isOnPremSet = false;
	/**
	 * Set before the first launch runs, so any later fromService call only reports the stored
	 * result and does not launch again.
	 */
	private static boolean wasLaunched = false;
	/**
	 * Set by any setup failure or by a disabled properties file; failures inside the premain
	 * thread are only logged and never reach this flag.
	 */
	private static boolean launchFailed = false;
	private static String launchFailedReason;
	/**
	 * Either supplied by the caller or, when still null in launchAgent, fetched from the APM
	 * agent; it is needed to extend both class loader searches.
	 */
	private static Instrumentation instrumentation;
	/**
	 * Lazily created singleton; it stays null when initInstance asks for a quiet stop, so a later
	 * getInstance call tries again.
	 */
	private static AgentStartupHookAdaptor instance;
	/**
	 * Folder used for the initial log when no APM runtime dir is detected; it is passed on to
	 * premain in run.
	 */
	private static String customerOverrideDefaultLogsDir;
	private static boolean useAPMLogFolder = false;
	private static final String ARGENTO_EXTENSION_FOLDER = "argento-security-extension";

	private static final String UNIT_TEST_MTAGENT_LOCATION = "mtAgent.jar";
	private static final String UNIT_TEST_MTAGENT_PARAMS = "mtAgentConfig.yml";

	private static final String VERSION = "1.0";
	private static final String ERROR_TAG = "ERROR";
	private static final String WARNING_TAG = "WARNING";
	private static final String DEBUG_TAG = "DEBUG";
	private static final String INFO_TAG = "INFO";
	private static final String APPLICATION_NAME = "SecureAppDynamicService";
	public static final String MT_AGENT_RUNTIME_DIR_PROPERTY = "multi.tenant.agent.runtime.dir";
	public static final String MT_AGENT_LOGS_DIR_PROPERTY = "multi.tenant.agent.logs.dir";

	public static final String MT_AGENT_APM_LOGS_DIR_FLAG = "apm";

	private static final String DYNAMIC_SERVICE_PROPERTIES = "argentoDynamicService" + ".properties";
	private static final String DYNAMIC_SERVICE_SYSTEM_PROPERTIES = "argentoDynamicService" + "-system.properties";
	private static final String OTEL_EXTENSION_SYSTEM_PROPERTIES = "otel-extension-system.properties";

	/**
	 * Read from multi.tenant.agent.unit.testing; it swaps in the fixed jar and params names and
	 * skips the properties files and extension folder.
	 */
	private boolean isFromUnitTest;
	/**
	 * Parent folder of the jar holding this class; it anchors the properties files, relative agent
	 * jar names and the default log folder, and log() writes to a file only once it is set.
	 */
	private String adaptorLaunchDir;

	// Flag for AppDynamics Runtime Dir property - used for logs and java.io.tmpdir
	private String apmRuntimeDirProperty;

	// Method and class for Multi-Tenant Agent Premain
	private Method premainMethod;
	private String premainClassname;

	/**
	 * Read from launch.adaptor.java.agent.params (or the unit-test name) and passed as the first
	 * premain argument.
	 */
	private String agentParams;

	// Log
	private static FileOutputStream logStream;
	/**
	 * Absolute path of the current log file; it changes when the log falls back to the temp dir or
	 * is moved by renameDynamicServiceLogToFinalLogDir.
	 */
	private static String dynamicServiceLog;
	/**
	 * Not read by any method here; openDynamicServiceLog uses a local of the same name.
	 */
	private String rootDir;

	// OTEL Agents stuff
	private static List<String> extensionLogBufferList;
	/**
	 * Folder holding otel-extension-system.properties, read only on the OSS agent path.
	 */
	private static String extensionFolder;
	private static String runtimeDir;
	private static Map<String, String> resourceAttributesMap;
	private static ClassLoader ossAgentClassLoader;
	/**
	 * These five statics are set only by fromOTELExtension and are forwarded unchanged to premain
	 * in run.
	 */
	private static String ossAgentJarName;

	// Jar files info and attributes
	private String agentJarFull;
	private File agentJarF;
	private String pid;

	/*
	 * For the OTEL Agent Extension - to launch the Argento Extension
	 */
	public static boolean fromOTELExtension(Instrumentation inInstrumentation, List<String> inExtensionLogBufferList,
			String inExtensionFolder, Map<String, String> inResourceAttributesMap, ClassLoader inOssAgentClassLoader,
			String inOssAgentJarName) {

		// All extension state must be stored before fromService runs, because launch drains the
		// log buffer and run forwards the rest to premain.
		extensionLogBufferList = inExtensionLogBufferList;
		extensionFolder = inExtensionFolder;
		resourceAttributesMap = inResourceAttributesMap;
		ossAgentClassLoader = inOssAgentClassLoader;
		ossAgentJarName = inOssAgentJarName;
		// A null runtime dir is passed, and the launch is marked as an OSS agent launch that is
		// not on-prem.
		return fromService(inInstrumentation, null, true, false);
	}


	/**
	 * Returns true unless setup failed or the properties file disabled the service; a true result
	 * only means the premain thread was started.
	 */
	public static boolean fromService(Instrumentation inInstrumentation, String inRuntimeDir, boolean isOSSAgentLaunch, boolean inIsOnPremSet) {
		if (wasLaunched) {
			return didLaunch();
		}
		fromOSSAgent = isOSSAgentLaunch;
		isOnPremSet = inIsOnPremSet;
		// The flag is set before main runs, so an exception inside main still blocks a second
		// launch.
		wasLaunched = true;
		fromStartupHook = false;
		instrumentation = inInstrumentation;
		runtimeDir = inRuntimeDir;
		main(new String[0]);
		return didLaunch();
	}

	public static AgentStartupHookAdaptor getInstance() {
		if (instance == null) {
			instance = new AgentStartupHookAdaptor();
			// initInstance returns false only for multi.tenant.agent.quiet.stop=true; instance is
			// left set but null is returned, so a later call makes a new instance.
			if (!instance.initInstance()) {
				// false means quiet stop...
				return null;
			}
		}
		return instance;
	}

	public static boolean doUseAPMLogFolder() {
		return useAPMLogFolder;
	}

	/**
	 * This is the Dynamic Service folder's log name
	 */
	public static String getDynamicServiceLog() {
		// Null until the first log call opens the file.
		return dynamicServiceLog;
	}

	/**
	 * This is here for supportability
	 *
	 */
	private boolean isNodeReuse() {
		// If a node name is set explicitly, node reuse does not apply
		if (getPropertyOrEnv("appdynamics.agent.nodeName") != null
				|| getPropertyOrEnv("APPDYNAMICS_AGENT_NODE_NAME") != null) {
			// An explicit node name, as a property or an environment variable, always wins over
			// the reuse flags.
			return false;
		}
		return getPropertyOrEnv("appdynamics.agent.reuse.nodeName", "false").equals("true")
				|| getPropertyOrEnv("APPDYNAMICS_JAVA_AGENT_REUSE_NODE_NAME", "false").equals("true");
	}

	/**
	 * Chooses the override logs folder: when the logs dir setting is unset, the default "apm" is
	 * returned, so the APM agent's appdynamics.agent.logs.dir is used and may be null. Any other
	 * value is taken as the folder path itself.
	 */
	public String setCustomerLoggingOverrideFolder() {
		String logsDirProperty = getPropertyOrEnv(MT_AGENT_LOGS_DIR_PROPERTY, MT_AGENT_APM_LOGS_DIR_FLAG);
		if (logsDirProperty != null) {
			useAPMLogFolder = logsDirProperty.equals(MT_AGENT_APM_LOGS_DIR_FLAG);
			if (useAPMLogFolder) {
				String agentLogsDir = getPropertyOrEnv("appdynamics.agent.logs.dir");
				customerOverrideDefaultLogsDir = (agentLogsDir != null ? agentLogsDir : null);
			} else {
				customerOverrideDefaultLogsDir = logsDirProperty;
			}
		} else {
			customerOverrideDefaultLogsDir = null;
		}
		return customerOverrideDefaultLogsDir;
	}

	/**
	 * Nothing here writes to the log, because getPropertyOrEnv does not log; adaptorLaunchDir is
	 * set before the first log call, so the log file can be opened later.
	 */
	private boolean initInstance() {
		isFromUnitTest = getPropertyOrEnv("multi.tenant.agent.unit.testing", "false").equals("true");
		if (getPropertyOrEnv("multi.tenant.agent.quiet.stop", "false").equals("true")) {
			return false;
		}
		apmRuntimeDirProperty = getAPMRuntimeDirProperty();
		// getAdaptorLaunchJar returns the jar path, so its parent is the folder that holds the
		// properties files.
		adaptorLaunchDir = new File(getAdaptorLaunchJar()).getParent();
		// This property switches between the AppDynamics agent logs folder and a
		// customer supplied logs folder
		setCustomerLoggingOverrideFolder();
		// Unit tests never use the override logs folder
		if (isFromUnitTest) {
			customerOverrideDefaultLogsDir = null;
		}
		return true;
	}

	public static void main(String[] args) {
		instance = getInstance();
		if (instance == null) {
			return;
		}
		instance.launch();
	}

	private void launch() {
		try {

			// Messages buffered by the OTEL extension before this log existed are copied into it
			// once, then the buffer is cleared.
			if (extensionLogBufferList != null) {
				for (String msg : extensionLogBufferList) {
					log("(From OTEL Extension Launch) " + msg);
				}
				extensionLogBufferList.clear();
			}

			final String launchSource = (fromOSSAgent ? "OSS Agent" : "Dynamic Service");
			// This is the first log call of a launch, so it is the one that opens the log file and
			// sets canOpenLog, which the next check reads.
			log("Now launching the AgentStartupHookAdaptor called by the " + launchSource + "...launching from "
					+ adaptorLaunchDir);

			// If the log could not be opened, the launch stops and is reported as failed through
			// launchFailed.
			if (!canOpenLog) {
				launchFailed = true;
				return;
			}

			if (apmRuntimeDirProperty != null) {
				log("Detecting APM Agent Runtime Dir to be: " + apmRuntimeDirProperty);
			}

			if (isNodeReuse()) {
				log("Detecting APM Agent Node Reuse Set...");
			}

			launchAgent();

		} catch (Exception e) {
			launchFailed = true;
			launchFailedReason = "Could not launch Agent from Adaptor: " + e;
			logError(launchFailedReason);
		}
	}

	/**
	 * Reports true when no failure was recorded, which also covers a quiet stop and the case where
	 * nothing was launched yet.
	 */
	public static boolean didLaunch() {
		return !launchFailed;
	}

	public String getAdaptorLaunchDir() {
		return adaptorLaunchDir;
	}

	/**
	 * In unit tests an empty Properties object is returned, so no files are read. A missing
	 * argentoDynamicService.properties file throws and ends the launch.
	 */
	private Properties loadProperties() throws Exception {
		final Properties props = new Properties();
		if (!isFromUnitTest) {
			log("Loading Dynamic Service Properties from " + adaptorLaunchDir + File.separator + DYNAMIC_SERVICE_PROPERTIES);
			props.load(
					new FileInputStream(adaptorLaunchDir + File.separator + DYNAMIC_SERVICE_PROPERTIES));
			// For the OSS OTEL Agent, we need to add the Extension system Properties
			if (fromOSSAgent) {
				// The extension file is applied first; since addToSystemProperties never
				// overwrites a value that is already set, its keys win over the same keys in the
				// dynamic service file.
				String extensionSystemProperties = extensionFolder + File.separator + OTEL_EXTENSION_SYSTEM_PROPERTIES;
				addToSystemProperties(extensionSystemProperties);
			}
			// This is the system properties specific for the Dynamic Service
			addToSystemProperties(
					adaptorLaunchDir + File.separator + DYNAMIC_SERVICE_SYSTEM_PROPERTIES);
		}
		return props;
	}

	/**
	 * Sets agentJarFull and agentJarF as side effects and returns the folder that holds the agent
	 * jar, which later resolves relative manifest jar names.
	 */
	private String getAgentLaunchJar(Properties properties, String adaptorLaunchDir) throws Exception {
		String agentJar = null;
		if (isFromUnitTest) {
			agentJar = UNIT_TEST_MTAGENT_LOCATION;
		} else {
			// A missing property makes trim throw, which launchAgent reports as a launch failure.
			agentJar = (fromStartupHook ?
					properties.getProperty("startup.hook.java.agent.jar").trim() :
					properties.getProperty("dynamic.service.java.agent.jar").trim());
		}
		
		agentJarFull = null;
		agentJarF = new File(agentJar);
		// A name that exists relative to the current directory is used as it is; any other name is
		// taken relative to the adaptor folder. For example, "mtagent.jar" becomes
		// "<adaptorLaunchDir>/mtagent.jar".
		if (agentJarF.exists()) {
			agentJarFull = agentJarF.getAbsolutePath();
		} else {
			agentJarFull = adaptorLaunchDir + File.separator + agentJar;
		}

        // Check Jar
		agentJarF = new File(agentJarFull);
		if(!new File(agentJarFull).exists()){
			throw new Exception("Multi Tenant Agent Jar " + agentJarFull + " does not exist...");
		}
		
		String agentJarLib = new File(agentJarFull).getParent();

		log("The AgentStartupHookAdaptor will be Launching Multi Tenant Java Agent Jar " + agentJarFull);

		return agentJarLib;
	}

	/**
	 * Values already present as a property or an environment variable, checked through
	 * getPropertyOrEnv with its name variants and prefixes, are kept. Only keys that are absent
	 * get set, with both name and value trimmed.
	 */
	public void addToSystemProperties(String fileName) throws Exception {

		// Allow for setting system properties from the properties file..

		File f = new File(fileName);
		log("Checking to see if System property file " + f.getAbsolutePath() + " exists to set properties in the runtime...");

		if (f.exists()) {
			Properties p = new Properties();
			p.load(new FileInputStream(fileName));
			// now set properties
			for (String name : p.stringPropertyNames()) {
				// now check to make sure this property is not already set
				String existingProperty = getPropertyOrEnv(name);
				if (existingProperty == null) {
					// Okay, set the property
					String value = p.getProperty(name);
					log("AgentStartupHookAdaptor is Adding System Property " + name + "=" + value);
					// The check above uses the untrimmed name, while the property is stored under
					// the trimmed name.
					System.setProperty(name.trim(), value.trim());
				} else {
					log("AgentStartupHookAdaptor is NOT Adding System Property " + name
							+ ", as this property already is set to " + existingProperty);
				}
			}
		} else {
			log("System property file " + fileName + " does not exist, no System properties will be set...");
		}
	}

	private void launchAgent() throws Exception {

		log("Launching Argento Dynamic Service via " + getClass().getName());
		log("Current directory is " + new File(".").getAbsolutePath());
		log("Adaptor directory is " + adaptorLaunchDir);
		log("Are we doing Unit Tests? " + isFromUnitTest);

		try {

			// The returned folder path is not used; the call only logs it.
			if (!isFromUnitTest) {
				// setup the Argento Extension folder
				setupArgentoExtensionFolder(adaptorLaunchDir);
			}
			// load properties
			final Properties properties = loadProperties();
			if (isFromUnitTest) {
				agentParams = UNIT_TEST_MTAGENT_PARAMS;
			} else {
				// The params must be read before the enabled check, and a missing key throws on
				// trim inside the try block.
				agentParams = properties.getProperty("launch.adaptor.java.agent.params")
						.trim();
	
				// add property value check here for enabled or not
				if (!properties.getProperty("enabled", "true").trim().equalsIgnoreCase("true")) {
					// Any value other than "true" (case ignored) stops the launch quietly and
					// marks it failed; a missing enabled key counts as true.
					launchFailed = true;
					launchFailedReason = "Not launching as Dynamic Service is not enabled as per properties file..";
					log(launchFailedReason);
					return;
				}
			}
			// get agent jar
			String agentJarLib = getAgentLaunchJar(properties, adaptorLaunchDir);

			log("StartupHookAdaptor is Launching from Adaptor Multi Tenant Java Agent Jar " + agentJarFull);

			// read the software manifest & sign check
			Map<String, String> manifestMap = new ConcurrentHashMap<String, String>();
			// The signed flag array is filled but not read afterwards; the map receives each
			// manifest header such as Premain-Class and Class-Path.
			String manifest = getManifestFile(agentJarFull, manifestMap, new boolean[1]);

			log("Adaptor Agent Manifest is " + manifest);
			log("Adaptor Agent Manifest map is " + manifestMap);

			// fromService and fromOTELExtension may already have supplied the Instrumentation; a
			// plain main launch must take it from the APM agent.
			if (instrumentation == null) {
				instrumentation = getAppDynamicsAgentInstrumentation();
			}

			// Load all the jars in 2 lists for:
			// 1. add to boot loader; 2. add to system loader
			// add to boot and system loaders
			fixUpClasspaths(agentJarLib, agentJarFull, agentJarF, manifestMap);

			// All the class loaders should be ready, we need to load the Boot class
			// Controller
			log("Adaptor Agent jar is now loaded in System Class Loader...");
			// Loading and initializing the Controller through the system loader checks that the
			// jars just appended are visible before the premain thread starts.
			Class bootControllerClass = Class.forName("com.cisco.mtagent.boot.Controller", true,
					ClassLoader.getSystemClassLoader());
			if (bootControllerClass == null) {
				throw new Exception("Adaptor Agent Boot Class Controller cannot be found...");
			}
			log("Boot class " + bootControllerClass + " created, loader is " + bootControllerClass.getClassLoader());

			int version = getVersion();
			log("Java version is " + version);

			launchMTAgentStartupThread(manifestMap);
		} catch (Throwable e) {
			// Throwable is caught so that errors such as NoClassDefFoundError are also turned into
			// an Exception, which launch records as launchFailed.
			logError("Problem loading Adaptor for Multi-Tenant Agent: " + getStackTrace(e));
			throw new Exception("Problem loading Adaptor for Multi-Tenant Agent - Could not launch from directory "
					+ adaptorLaunchDir + ", ERROR: " + getStackTrace(e));
		}
	}

	public String setupArgentoExtensionFolder(String fromDir) throws Exception {
		String dynamicServicesExtensionFolder = fromDir + File.separator + ARGENTO_EXTENSION_FOLDER;
		log("Preparing Dynamic Services folder " + dynamicServicesExtensionFolder);
		return dynamicServicesExtensionFolder;
	}

	/**
	 * A missing Premain-Class header gives a null name, which makes forName throw; the thread
	 * starts only after the method lookup succeeds.
	 */
	private void launchMTAgentStartupThread(Map<String, String> manifestMap) throws Exception {

		premainClassname = manifestMap.get("Premain-Class");
		log("About to load the Adaptor Agent premain class...");
		Class premainClass = Class.forName(premainClassname, true, ClassLoader.getSystemClassLoader());
		log("Premain class loaded...");
		// The parameter types must match run's thirteen arguments in order; any mismatch throws
		// NoSuchMethodException here, before a thread exists.
		premainMethod = premainClass.getMethod("dynamicServiceAndOSSExtensionPremain", String.class, Instrumentation.class,
				String.class, FileOutputStream.class, String.class, String.class,
				Object.class, String.class, boolean.class, Map.class, ClassLoader.class, String.class, boolean.class);
		premainMethod.setAccessible(true);

		log("Launching startup adaptor thread...");
		Thread t = new Thread(this);
		t.setName("Cisco-Multi-Tenant-Agent-Startup-Hook-Adapter-Thread");
		// As a daemon thread it does not keep the JVM alive if the application exits during
		// premain.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Loads the APM entry point class without initializing it, calls its static getJavaAgent
	 * accessor, then calls getInstrumentation on the returned object. Any reflection failure
	 * propagates to launchAgent.
	 */
	private Instrumentation getAppDynamicsAgentInstrumentation() throws Throwable {
		// try and get the instrumentation object
		ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
		Class aep = Class.forName("com.fenvetra.ee.agent.appagent.AgentEntryPoint", false, systemLoader);
		Method getJavaAgentMethod = aep.getDeclaredMethod("getJavaAgent");
		getJavaAgentMethod.setAccessible(true);
		Object javaAgent = getJavaAgentMethod.invoke(null);
		log("The AppDynamics APM Multi Tenant Java Agent is: " + javaAgent);
		if (instrumentation == null) {
			Class.forName("com.fenvetra.ee.agent.appagent.kernel.JavaAgent", false, javaAgent.getClass().getClassLoader());
			Method instMethod = javaAgent.getClass().getDeclaredMethod("getInstrumentation");
			instrumentation = (Instrumentation) instMethod.invoke(javaAgent);
		}
		log("AppDynamics APM Instrumentation Handler is: " + instrumentation);
		return instrumentation;
	}

	/**
	 * Boot-Class-Path jars go to the bootstrap search and Class-Path jars plus the agent jar's own
	 * name go to the system search. The agent jar is then appended once more by its full path.
	 */
	private void fixUpClasspaths(String agentJarLib, String agentJarFull, File agentJarF,
			Map<String, String> manifestMap) throws Exception {
		List<JarFile> bootList = getJarList(agentJarLib, "Boot-Class-Path", manifestMap, null);
		List<JarFile> systemList = getJarList(agentJarLib, "Class-Path", manifestMap, agentJarF.getName());
		int i;
		for (i = 0; i < bootList.size(); i++) {
			log("Adding Adaptor Agent jar " + bootList.get(i).getName() + " to boot loader classpath...");
			instrumentation.appendToBootstrapClassLoaderSearch(bootList.get(i));
		}
		for (i = 0; i < systemList.size(); i++) {
			log("Adding jar " + systemList.get(i).getName() + " to system loader classpath...");
			instrumentation.appendToSystemClassLoaderSearch(systemList.get(i));
		}
		log("Adding Agent Entry jar " + agentJarFull + " to system loader classpath...");
		instrumentation.appendToSystemClassLoaderSearch(new JarFile(agentJarFull));
	}

	/**
	 * Runs on the daemon thread started by launchMTAgentStartupThread, so exceptions here are only
	 * logged and never change didLaunch.
	 */
	@Override
	public void run() {
		try {
			// Passes this adaptor as the Object argument and the shared log stream, so premain can
			// keep writing to the same log file.
			premainMethod.invoke(null, agentParams, instrumentation, apmRuntimeDirProperty,
					logStream, customerOverrideDefaultLogsDir, dynamicServiceLog, this, runtimeDir, fromOSSAgent,
					resourceAttributesMap, ossAgentClassLoader, ossAgentJarName, isOnPremSet);
			log("Premain class " + premainClassname + " invoked...agent should be running...");
		} catch (Exception e) {
			logError("Could not launch Premain class Exeception: " + getStackTrace(e));
			// When the premain method itself throws, reflection wraps the error, so the cause
			// holds the real error.
			if (e.getCause() != null) {
				logError("Could not launch Premain class Cause: " + getStackTrace(e.getCause()));
			}
		}
	}

	/**
	 * The major Java version is used only for logging. Examples: "1.8.0_292" takes the third
	 * character to give 8; "17.0.2" is cut at the first dot to give 17; "21-ea" has no dot and is
	 * cut at the dash to give 21.
	 */
	private int getVersion() {
		String version = System.getProperty("java.version");
		if (version.startsWith("1.")) {
			version = version.substring(2, 3);
		} else {
			int dot = version.indexOf(".");
			if (dot != -1) {
				version = version.substring(0, dot);
			}
			int slash = version.indexOf("-");
			if (slash != -1) {
				version = version.substring(0, slash);
			}
		}
		return Integer.parseInt(version);
	}

	/*
	 * Gets the stack traces to make sure exceptions & errors have a stack trace
	 */
	private String getStackTrace(Throwable t) {
		// Renders the full printed stack trace, including causes, into a String for the log.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Expects the class to come from a jar. For a resource like
	 * jar:file:/opt/a/x.jar!/com/.../X.class, getFile gives "file:/opt/a/x.jar!/...", the prefix
	 * is removed, and the text before "!" is /opt/a/x.jar.
	 */
	public String getAdaptorLaunchJar() {
		URL launchJar = getClass().getClassLoader()
				.getResource(getClass().getName().replace('.', '/') + ".class");
		String location = launchJar.getFile();
		if (location.startsWith("file:")) {
			location = location.substring("file:".length());
		}
		int index = location.indexOf("!");
		String launchPath = location.substring(0, index);
		try {
			// A literal "+" is escaped first so URL decoding keeps it instead of turning it into a
			// space, while sequences like %20 still become spaces.
			launchPath = URLDecoder.decode(launchPath.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, keep the path as it is
		}
		File launchJarF = new File(launchPath);
		return launchJarF.getAbsolutePath();
	}

	/**
	 * Never throws: a missing manifest or any error is returned as text starting with "Error". In
	 * that case the map stays empty and the later Premain-Class lookup fails.
	 */
	private String getManifestFile(String name, Map<String, String> map, boolean[] signed) {
		try {
			log("Opening ManifestFile in jar " + name);
			name = name.replace("%20", " ");
			JarFile jarFile = new JarFile(name);

			JarEntry je = jarFile.getJarEntry("META-INF/MANIFEST.MF");
			if (je != null) {
				// Marks the flag when the manifest entry has code signers; getCodeSigners only
				// reports signers after the entry has been fully read.
				if (signed != null && je.getCodeSigners() != null && je.getCodeSigners().length > 0) {
					signed[0] = true;
				}
				return getManifest(jarFile, je, map);
			}
			log("Manifest was not found...");
			return "Error; No Manifest found";
		} catch (Exception e) {
			logError("Error opening manifest: " + e);
			return "Error with Manifest " + e.getMessage();
		}
	}

	/**
	 * Joins wrapped manifest lines, appends each entry to a text copy of the manifest, and stores
	 * every "Key: value" pair in the map.
	 */
	private String getManifest(JarFile jar, JarEntry entry, Map<String, String> map) throws IOException {
		log("Now getting the input stream for manifest in jar...");
		InputStream is = jar.getInputStream(entry);
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = null;
		StringBuilder sb = new StringBuilder();
		String[] args = null;

		ArrayList<String> toAdd = new ArrayList<String>();

		// A line containing a colon starts a new entry. A line without one is appended to the
		// previous entry, with only its first leading space removed.
		while ((line = br.readLine()) != null) {
			String rawLine = line;
			line = line.trim();
			log("Reading from Manifest: " + line);

			// Manifest lines are wrapped, with continuations starting with a space. Any line
			// without a colon is joined onto the previous entry after dropping that leading space.
			if (line.indexOf(":") >= 0) {
				toAdd.add(rawLine);
				continue;
			}
			//continuation
			toAdd.set(toAdd.size() - 1, toAdd.get(toAdd.size() - 1)
					+ (rawLine.startsWith(" ") ? rawLine.substring(1) : line));
		}
		for (int i = 0; i < toAdd.size(); i++) {
			line = toAdd.get(i);
			sb.append(line + "\n");
			// Only the text between the first and second colon becomes the value. For example,
			// "Premain-Class: a.b.C" maps Premain-Class to "a.b.C".
			args = line.split(":");
			if (args.length >= 2 && map != null) {
				map.put(args[0].trim(), args[1].trim());
			}
		}
		return sb.toString();
	}

	/*
	 * Gets the PID
	 */
	private String getPid() {
		// Cached after the first call, because every log line needs it.
		if (this.pid != null) {
			return this.pid;
		}
		// The runtime bean's name is taken up to the "@"; for "1234@host" the PID is "1234".
		String name = ManagementFactory.getRuntimeMXBean().getName();
		int index = name.indexOf("@");
		this.pid = name.substring(0, index);
		return this.pid;
	}

	/**
	 * Set only after openDynamicServiceLog opens a stream; while false, log writes are skipped and
	 * launch stops with launchFailed.
	 */
	private boolean canOpenLog = false;

	/*
	 * Inherit Dynamic Service Log which was used before the Dynamic Service 
	 * properties are obtained.  By calling this, we can move the log to our new location once
	 * we determine where it is
	 * 
	 * @param newFolder - the new folder to move the current Dynamic Service log to
	 * @param errorBuffer - the error buffer is modified (appended to) in case of error
	 * @return the new Dynamic Service log location (which is the old name + the source given by newFolder)
	 */
	static public String renameDynamicServiceLogToFinalLogDir(String newFolder, StringBuilder errorBuffer) {
		// The stream is closed before the rename and reopened in append mode at the new path, so
		// later log calls and dynamicServiceLog both point to the moved file. On failure null is
		// returned and the error text is appended to errorBuffer.
		try {
			File newFile = new File(newFolder + File.separator + new File(dynamicServiceLog).getName());
			File oldFile = new File(dynamicServiceLog);
			getInstance().log("Now moving Dynamic Service Log from " + oldFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
			logStream.close();
			// The rename result is ignored; success is judged only by whether the target exists
			// afterwards.
			oldFile.renameTo(newFile);
			if (!newFile.exists()) {
				throw new Exception("Dynamic Log File " + newFile.getAbsolutePath() + " does not exist after rename...");
			}
			dynamicServiceLog = newFile.getAbsolutePath();
			logStream = new FileOutputStream(dynamicServiceLog, true);
			return dynamicServiceLog;
		} catch (Exception e) {
			errorBuffer.append(e.toString());
		}
		return null;
	}

	/**
	 * This allows us to initialize the Dynamic Service log as the agent launches
	 */
	private void openDynamicServiceLog() {

		// The folder is picked in order: when an APM runtime dir is detected, java.io.tmpdir;
		// otherwise the override logs folder; otherwise the adaptor folder. The file name is a
		// prefix plus a timestamp from getFileTimeStamp.
		try {
			String logName = fromOSSAgent ? "ossAgentArgentoExtensionService_" : "argentoDynamicService_";
			String initLogMessage = null;
			if (apmRuntimeDirProperty != null) {
				String rootDir = System.getProperty("java.io.tmpdir");
				dynamicServiceLog = getCheckedDynamicServiceLog(rootDir + File.separator + logName + getFileTimeStamp() + ".log");
				logStream = new FileOutputStream(dynamicServiceLog);
				initLogMessage = "Initial logging set from the APM Runtime setting: " + apmRuntimeDirProperty;
			} else if (customerOverrideDefaultLogsDir != null) {
				dynamicServiceLog = getCheckedDynamicServiceLog(customerOverrideDefaultLogsDir + File.separator + logName + getFileTimeStamp() + ".log"); 
				logStream = new FileOutputStream(dynamicServiceLog);
				initLogMessage = "Initial logging set from the override logs dir: " + customerOverrideDefaultLogsDir;
			} else {
				dynamicServiceLog = getCheckedDynamicServiceLog(adaptorLaunchDir + File.separator + logName + getFileTimeStamp() + ".log");
				logStream = new FileOutputStream(dynamicServiceLog);
				initLogMessage = "Initial logging set in external services folder: " + adaptorLaunchDir;
			}
			// The flag is set before logging the start message; logStream is no longer null here,
			// so this log call does not try to reopen the file.
			canOpenLog = true;
			log(initLogMessage);
		} catch (Throwable t) {
			// On failure logStream stays null, so each later log call tries to open the file again
			// and prints these diagnostics again.
			cannotWriteDynamicServiceLog(dynamicServiceLog, t);
		}

	}

	/**
	 * Falls back to the temp dir when the parent folder of the log does not exist
	 * @param dynamicServiceLog
	 * @throws Exception
	 */

	private String getCheckedDynamicServiceLog(String dynamicServiceLog) throws Exception {
		// If the chosen folder does not exist, the same file name is placed in java.io.tmpdir
		// instead; an existing but unwritable folder is not redirected.
		File dynamicServiceLogF = new File(dynamicServiceLog);
		boolean parentLogDirExists = dynamicServiceLogF.getParentFile().exists();
		if (!parentLogDirExists) {
			// break the log into the temp dir with just the dynamic service name
			dynamicServiceLog = System.getProperty("java.io.tmpdir") + File.separator + dynamicServiceLogF.getName();
		}
		return dynamicServiceLog;
	}

	/**
	 * Prints the diagnostics to standard output, because the log file itself could not be opened.
	 */
	private void cannotWriteDynamicServiceLog(String dynamicServiceLog, Throwable t) {
		File dynamicServiceLogF = new File(dynamicServiceLog);
		File dynamicServiceLogFolderF = dynamicServiceLogF.getParentFile();
		String folderInfo = " Exists: " + dynamicServiceLogFolderF.exists() + ", CanRead: " + dynamicServiceLogFolderF.canRead() + ", CanWrite: " + dynamicServiceLogFolderF.canWrite();
		String fileInfo = " Exists: " + dynamicServiceLogF.exists() + ", CanRead: " + dynamicServiceLogF.canRead() + ", CanWrite: " + dynamicServiceLogFolderF.canWrite();

		System.out.println(">>>> MultiTenantAgent Dynamic Service error - could not open Dynamic Service Log " + dynamicServiceLog);
		String user = System.getProperty("user.name");
		System.out.println("     Running as user " + user);
		if (!dynamicServiceLogFolderF.canWrite()) {
			System.out.println("     Cannot write to parent folder " + dynamicServiceLogFolderF.getAbsolutePath());
		}
		String owner = null, logParent = new File(dynamicServiceLog).getParentFile().getAbsolutePath();
		try {
			owner = Files.getOwner(FileSystems.getDefault().getPath(logParent)).getName();
			System.out.println("     MultiTenantAgent Dynamic Services Folder Owner " +  Files.getOwner(FileSystems.getDefault().getPath(logParent)).getName());
		} catch (Exception e) {
			System.out.println("     Could NOT get owner for MultiTenantAgent Dynamic Services Folder");
		}

		// A failed owner lookup leaves owner null, which also counts as a mismatch and prints the
		// group-write hint.
		if (!Objects.equals(owner, user)) {
			System.out.println("     Likely due to fact that owner (" + owner + ") is not same user as the runtime user (" + user + ")");
			System.out.println("     which means you will need to give group write access using this command:  find external-services/argentoDynamicService  -type d -exec chmod g+w {}");
		}
		System.out.println("     Possibly due to lack of permissions or file access to folder:" + folderInfo);
		System.out.println("     Possibly due to lack of permissions or file access to log:" + fileInfo);
		System.out.println("     Possibly due to java.security.Manager set - " + System.getSecurityManager());
		System.out.println("     Possibly due to missed agent-runtime-dir in Controller-XML and will need the property set to correct this...");
		System.out.println("     Call Stack: " + getStackTrace(t));
	}

	/*
	 * Get Unique ID
	 */
	private String getId() {
		// A fresh random UUID is generated for every log line.
		return UUID.randomUUID().toString();
	}

	void logError(String msg) {
		log(ERROR_TAG, msg);
	}

	void log(String msg) {
		log(INFO_TAG, msg);
	}

	/**
	 * With no adaptor folder known yet the message goes to standard output, unless running in unit
	 * tests, where it is printed once below. Write errors are reported to standard output and
	 * never thrown.
	 */
	void log(String severityTag, String msg) {
		try {
			// The log file is opened lazily on the first call made after initInstance has set the
			// adaptor folder.
			if (adaptorLaunchDir != null) {
				if (logStream == null) {
					openDynamicServiceLog();
				}
				msg = formatLogMessage(severityTag, new Date(), msg);
				if (canOpenLog) {
					logStream.write(msg.getBytes());
					logStream.flush();
				}
			} else if (!isFromUnitTest) {
				System.out.println("Multi-Tenant-Agent-Dynamic-Service: " + msg);
			}

			if (isFromUnitTest) {
				System.out.println("Agent Startup HookAdapter=> " + msg);
			}
		} catch (Exception e) {
			System.out.println("Can't write to the log in the Adaptor Launch Dir " + e + " , Security Manager exists?: "
					+ System.getProperty("java.security.manager"));
		}

	}

	/*
	 * Return hostname for system
	 */
	private String getHostName() {
		// Returns null when the local host name cannot be resolved, and null is then written into
		// the log line.
		String hostName = null;
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			//Nothing to do
		}
		return hostName;
	}

	/**
	 * Fields are separated by two spaces: severity, ISO-8601 time, host, application name, PID,
	 * UUID, thread name, then the message and a newline.
	 */
	private String formatLogMessage(String severityTag, Date currentDate, String msg) {

		return new StringBuilder().append(severityTag).append("  ")
				.append(getISO_8601_Date(currentDate)).append("  ")
				.append(getHostName()).append("  ")
				.append(APPLICATION_NAME).append("  ")
				.append(getPid()).append("  ")
				.append(getId()).append("  ")
				.append("[Thread=").append(Thread.currentThread().getName()).append("] ")
				.append(msg).append("\n").toString();
	}


	/**
	 * Gives a local time stamp in the form month-day-year-hour.minute.second for log file names.
	 */
	private String getFileTimeStamp() {
		return new java.text.SimpleDateFormat("MM-dd-yyyy-HH.mm.ss").format(new Date());
	}

	/**
	 * The XXX pattern writes the zone offset in the form +hh:mm, or Z for UTC.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
	public static final String CISCO_PREFIX_PROP = "cisco.";
	public static final String CISCO_PREFIX_ENV = "CISCO_";

	private String getISO_8601_Date(Date date) {
		return dateFormat.format(date);
	}

	/**
	 * Splits the manifest attribute on single spaces and appends extra when it is given. Each
	 * entry must end in .jar, otherwise an exception is thrown. A name that does not exist as
	 * given is taken relative to agentDir, and every jar is opened here.
	 */
	private List<JarFile> getJarList(String agentDir, String attribute, Map<String, String> map, String extra)
			throws Exception {
		List<JarFile> jarList = new ArrayList<JarFile>();
		String cp = map.get(attribute);
		if (extra != null) {
			if (cp == null) {
				cp = extra;
			} else {
				cp = cp + " " + extra;
			}
		}
		int i;
		if (cp != null) {
			String[] jars = cp.trim().split(" ");
			for (i = 0; i < jars.length; i++) {
				if (jars[i].endsWith(".jar") == false) {
					throw new Exception("You cannot have non jars in the Class-Path: " + jars[i]);
				}
				// should be a jar
				if (!new File(jars[i]).exists()) {
					// For example, "lib/a.jar" that is missing relative to the current directory
					// becomes "<agentDir>/lib/a.jar".
					jars[i] = agentDir + File.separator + jars[i];
				}
				JarFile jf = new JarFile(jars[i]);
				jarList.add(jf);
			}
		}
		return jarList;
	}

	/**
	 * Returns null when nothing is found, which also turns on the prefixed lookup in the overload.
	 */
	private String getPropertyOrEnv(String name) {
		return getPropertyOrEnv(name, null);
	}

	/**
	 * Simple method to get a property or an environment variable supports prefixed
	 * variables ala CISCO_POD_NAME as well as upper case: CISCO_POD_NAME and cisco.pod.name
	 * 
	 * @param name - the name of the property
	 * @param def - a default String value
	 */

	public String getPropertyOrEnv(String name, String def) {
		// The prefixed names are tried only when the plain lookup gave null; since
		// _getPropertyOrEnv returns def when nothing is found, that happens only when def is null.
		String value = _getPropertyOrEnv(name, def);
		if (value == null) {
			// Falls back to the prefixed properties and environment variables
			boolean isLower = Character.isLowerCase(name.charAt(0));
			if (isLower) {
				// A lowercase first letter means a property-style name, so "pod.name" becomes
				// "cisco.pod.name"; otherwise "POD_NAME" becomes "CISCO_POD_NAME", and either form
				// goes through the same four-step lookup.
				value = _getPropertyOrEnv(CISCO_PREFIX_PROP + name, def);
			} else {
				value = _getPropertyOrEnv(CISCO_PREFIX_ENV + name, def);
			}
		}
		return value;
	}

	/*
	 * Internal method to find the value for the property or environment variable
	 */
	private String _getPropertyOrEnv(String name, String def) {
		// Lookup order: environment variable with the exact name, system property with the exact
		// name, environment variable uppercased with dots as underscores, then property lowercased
		// with underscores as dots; the default is used last.
		String value = System.getenv(name);
		if (value != null) {
			return value;
		}
		value = System.getProperty(name);
		if (value != null) {
			return value;
		}
		// For example, "appdynamics.agent.nodeName" is also tried as the environment variable
		// APPDYNAMICS_AGENT_NODENAME.
		value = System.getenv(name.toUpperCase().replace(".", "_"));
		if (value == null) {
			value = System.getProperty(name.toLowerCase().replace("_", "."));
		}
		return (value == null ? def : value);
	}

	/*
	 * This method checks to see if the property multi.tenant.agent.runtime.dir has
	 * been set, or if the enviormental variable APPDYNAMICS_AGENT_BASE_DIR has been
	 * set. This method also allows for "appdynamics.agent.runtime.dir"
	 */
	private String getAPMRuntimeDirProperty() {
		// APPDYNAMICS_AGENT_BASE_DIR is read only as an exact environment variable. The other two
		// names also go through the variant and prefix lookups, and the first non-null value wins.
		String value = System.getenv("APPDYNAMICS_AGENT_BASE_DIR");
		if (value == null) {
			value = getPropertyOrEnv("appdynamics.agent.runtime.dir", null);
		}
		if (value == null) {
			value = getPropertyOrEnv(MT_AGENT_RUNTIME_DIR_PROPERTY, null);
		}
		return value;
	}
}
