/*
 * Keeps the agent's process-wide boot state in one lazily created Controller: switches read from
 * system properties or the environment, the instrumentation handle, the agent and tenant class
 * loaders, and the started, enabled and shutdown status. The constructor reads the fixed switches
 * and loader-delegation settings, then init records the launch arguments, opens logging and
 * decides production mode, which clears non-production properties. Threads are parked through
 * waitOnAgentStart until setAgentStarted releases them. Agent-enabled checks and shutdown go
 * reflectively through a component fetched from the container method given to
 * setBootPicoContainerMethod. setControllerInfoConfig finds the APM agent's version and global
 * config folders, copies agent.properties entries into system properties and keeps
 * controller-info.xml text for getAppdConfigSetting lookups.
 */
package com.cisco.mtagent.boot;

import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.registry.TenantRegistry;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.boot.utils.BootUtilsV9;
import com.cisco.mtagent.boot.utils.EncryptUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Controller {
	public static final String MT_AGENT_RUNNING_NON_PRODUCTION = "multi.tenant.in.non.production.mode";
	private static final String MT_AGENT_DEMO_PROPERTY = "multi.tenant.agent.demo";
	private static final String MT_AGENT_DEBUG_PROPERTY = "multi.tenant.agent.debug";
	private static final String MT_AGENT_REPLICATOR_PROPERTY = "multi.tenant.agent.replicator";
	private static final String MT_AGENT_TIMING_PROPERTY = "multi.tenant.agent.timing";
	public static final String MT_AGENT_ENABLE_DIAGNOSTICS_SERVER_PROPERTY = "multi.tenant.agent.enable.diagnostics.server";
	public static final String MT_AGENT_REQUIRE_DIAGNOSTICS_SERVER_AUTH_PROPERTY = "multi.tenant.agent.require.diagnostics.server.auth";
	private static final String MT_AGENT_REGRESSION_TESTING_PROPERTY = "multi.tenant.agent.regression.testing";
	private static final String MT_AGENT_ENCRYPT_FILES_PROPERTY = "multi.tenant.agent.encrypt.files";
	
    /**
     * Properties that setProductionModeIfEnabled removes from the system properties when
     * production mode is chosen; the debug and timing switches are not in this list, so they
     * survive production mode.
     */
    private static final String[] disableForProductionMode = new String[]{MT_AGENT_DEMO_PROPERTY, MT_AGENT_REGRESSION_TESTING_PROPERTY, MT_AGENT_REPLICATOR_PROPERTY};
    
    public static final String MT_AGENT_EXTEND_LIB_JARS_PROPERTY = "multi.tenant.extend.lib.jars";
	public static final String MT_AGENT_DELEGATE_PARENT_FIRST_PROPERTY = "multi.tenant.delegate.parent.first";
	public static final String MT_AGENT_DELEGATE_EXTENSION_PROPERTY = "multi.tenant.delegate.extension.loader";
	public static final String MT_AGENT_DELEGATE_APPLICATION_PROPERTY = "multi.tenant.delegate.application.loader";

	public static final String MT_AGENT_LOG_STDOUT_PROPERTY = "multi.tenant.agent.log.stdout";
	public static final String MT_AGENT_AUTO_DOCKER_STDOUT_PROPERTY = "multi.tenant.agent.auto.docker.log.stdout";
	
	public static final String MT_AGENT_HOME_PROPERTY = "multi.tenant.agent.home";
	public static final String MT_AGENT_INSTANCE_PROPERTY = "multi.tenant.agent.instance";
	public static final String MT_AGENT_MAX_MAIN_WAIT_PROPERTY = "multi.tenant.agent.max.main.wait";
	private static final String MT_AGENT_ALLOW_DETAILED_LOGGING_PROPERTY = "multi.tenant.allow.detailed.logging";
	private static final String MT_AGENT_DO_UPPER_CASE_MATCHING = "multi.tenant.do.upper.case.matching";
	public static final String MT_AGENT_ALLOW_PREMAIN_COMPLETE_PROPERTY = "multi.tenant.agent.debug.allow.premain.complete";
	public static final String MT_AGENT_ALLOW_INSTRUMENTATION_PROPERTY = "multi.tenant.agent.debug.allow.instrumentation";
	public static final String MT_AGENT_ALLOW_RETRANSFORM_PROPERTY = "multi.tenant.agent.debug.allow.retransform";
	public static final String MT_AGENT_ALLOW_TRANSFORMER_PROPERTY = "multi.tenant.agent.debug.allow.transformer";
	public static final String MT_AGENT_ALLOW_HANDLER_CALLS_PROPERTY = "multi.tenant.agent.debug.allow.handler.calls";

	private static final String MT_AGENT_ALLOW_AGENT_START_PROPERTY = "multi.tenant.agent.debug.allow.start.agent";

	public static final String MT_AGENT_NO_OSGI_BOOT_DELEGATION_PROPERTY = "multi.tenant.agent.no.osgi.boot.delegation";
	public static final String MT_AGENT_MODIFY_APACHE_LOGGING = "multi.tenant.agent.modify.apache.logging";

	public static final String MT_AGENT_AUTO_START_PROPERTY = "multi.tenant.agent.auto.start";
	// Common prefix that all Agent threads start with
	public static final String MT_AGENT_THREAD_PREFIX = "Cisco-Multi-Tenant-Agent";
	private static final String MT_AGENT_THREAD_WAIT_AGENT_START_SUFFIX = "-Waiting-On-Agent-Start";
	private static final String MT_AGENT_THREAD_WAIT_AGENT_ENABLED_SUFFIX = "-Waiting-On-Agent-Enabled";
	public static final String MT_AGENT_TLS_PROTOCOL_PROPERTY = "multi.tenant.agent.tls.protocol";
	public static final String MT_AGENT_OVERRIDE_DIAGNOSTICS_SERVER_PORT_PROPERTY = "multi.tenant.agent.diagnostics.server.port";
	public static final String MT_AGENT_ENABLE_DIAGNOSTICS_SERVER_THREADS_PROPERTY = "multi.tenant.agent.diagnostics.server.threads";
	public static final String MT_AGENT_USE_APM_VERSION_PROPERTY = "multi.tenant.agent.use.apm.config.version";
	
	// Self Monitoring levels
	private static final long NANO_CONVERT = 1000000L;
	public static final String MT_AGENT_SELF_MONITORING_NANO_LATENCY_THRESHOLD_PROPERTY = "multi.tenant.agent.self.monitoring.latency.threshold";
	/**
	 * Kept as a string so it can serve as the default for Long.parseLong: 8 * 1,000,000 =
	 * 8,000,000 nanoseconds, which is 8 milliseconds.
	 */
	public static final String MT_AGENT_SELF_MONITORING_NANO_LATENCY_THRESHOLD_PROPERTY_DEFAULT = Long.toString(8L * NANO_CONVERT);
	
	public static final String UNDEFINED = "undefined";

	private static Controller controller = null;

	/**
	 * Created on the first call and reused afterwards; the constructor is package-private, so code
	 * outside this package can obtain the instance only here.
	 */
	public static Controller getController() {
		if (controller == null) {
			controller = new Controller();
		}
		return controller;
	}

	/**
	 * createTenantLoader appends "-" and the tenant name to this prefix, and
	 * TenantClassLoader.toString returns that combined name.
	 */
	public static final String TENANT_CLASS_LOADER_PREFIX = "TenantClassLoader";
	private URLClassLoader mtAgentLoader = null;
	private URLClassLoader handlerLoader = null;
	private Instrumentation instHandle = null;

	private String agentArgs;
	private String agentHome;
	private String agentHomeUpperCase;
	private String initialLogName;
	private boolean isDebug;
	private boolean isDemo;
	private boolean isReplicator;
	private boolean isDocker;
	private boolean isRegressionTesting;
	private boolean isProductionMode;
	private boolean isUnitTesting;
	private boolean isUnitTestingEnabled;
	private boolean isStarted = false;
	private boolean isDiagnosticsServerEnabled = false;
	private boolean doTiming;
	private String instance;
	private boolean isAgentInitted;
	private boolean isShutdown;
	private int version;
	private String apmAgentRuntimePropertyDir;
	private Object agentShutdownInstance;
	
	private boolean isJava9Plus;
	private ClassFileTransformer transformer;
	/**
	 * Counts TenantClassLoader instances; the inner class constructor increments it for every
	 * tenant loader built.
	 */
	private int tenantLoaderId = 0;
	private long premainLatency = 0L;
	private Method bootPicoContainerMethod;
	private Logger logger;
	private long startupTime;
	private String hostName;
	
	/**
	 * Read once at construction, and only the exact lowercase text "true" turns it on, so "TRUE"
	 * leaves it off; init can still switch it on when running in a container with the auto stdout
	 * switch set.
	 */
	private boolean logToStdout = BootUtils.getPropertyOrEnv(MT_AGENT_LOG_STDOUT_PROPERTY, "false").equals("true");
	private boolean logToStdoutDocker = BootUtils.getPropertyOrEnv(MT_AGENT_AUTO_DOCKER_STDOUT_PROPERTY, "false").equals("true");

	/**
	 * Fixed at construction; unlike doTiming these compare case-sensitively, so only the exact
	 * text "true" enables them.
	 */
	private final boolean allowDetailedLogging = BootUtils.getPropertyOrEnv(MT_AGENT_ALLOW_DETAILED_LOGGING_PROPERTY, "false").equals("true");
	private final boolean doUpperCaseMatch = BootUtils.getPropertyOrEnv(MT_AGENT_DO_UPPER_CASE_MATCHING, "false").equals("true");
	private final boolean doEncryptFiles = BootUtils.getPropertyOrEnv(MT_AGENT_ENCRYPT_FILES_PROPERTY, "false").equals("true");
	/**
	 * These two default to "true", so they stay on unless set to some value other than exactly
	 * "true".
	 */
	private final boolean requireDiagnosticsServerAuth = BootUtils.getPropertyOrEnv(MT_AGENT_REQUIRE_DIAGNOSTICS_SERVER_AUTH_PROPERTY, "true").equals("true");
	private final boolean modifyApacheLogging = BootUtils.getPropertyOrEnv(MT_AGENT_MODIFY_APACHE_LOGGING, "true").equals("true");
	
	/**
	 * Parsed at construction; a value that is not a whole number makes Long.parseLong throw out of
	 * the constructor, and so out of getController.
	 */
	private long selfMonitoringLatencyThresholdNano = Long.parseLong(BootUtils.getPropertyOrEnv(MT_AGENT_SELF_MONITORING_NANO_LATENCY_THRESHOLD_PROPERTY, MT_AGENT_SELF_MONITORING_NANO_LATENCY_THRESHOLD_PROPERTY_DEFAULT));
	/**
	 * Optional prefix used by setControllerInfoConfig to pick one of several version folders; null
	 * lets any folder whose name starts with "ver" qualify.
	 */
	private String useAPMConfigVersion = BootUtils.getPropertyOrEnv(MT_AGENT_USE_APM_VERSION_PROPERTY);

 	private String delegateExtensionLoader;
    private String delegateApplicationLoader;
    private String extendedAgentLibJars;
	private boolean delegateParentFirst;
	private boolean doConfigFromAPM;
	private String agentVersion;

	private boolean showDecryptedFiles = false;

	private List<Runnable> shutdownHookList;

	private EncryptUtils encryptUtils;
	
	// Keep the constructor simple
	Controller() {
		// Created first because isDocker, getValidContainerId, readFromFile and the classpath scan
		// resolve their paths through it.
		encryptUtils = new EncryptUtils();
		
		logger = Logger.getLogger();
	    
		// Boolean.getBoolean consults only JVM system properties, not the environment, and ignores
		// case; init forces this off in production mode because it is read here, before production
		// mode can clear the property.
		isReplicator = Boolean.getBoolean(MT_AGENT_REPLICATOR_PROPERTY);

		// Best effort: if the local host name cannot be resolved, the exception is swallowed and
		// getHostName returns null.
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
		}

		// When that CI environment variable is present the latency threshold is doubled, e.g. the
		// default 8,000,000 ns becomes 16,000,000 ns.
		if (System.getenv("TEAMCITY_PROJECT_NAME") != null)
			selfMonitoringLatencyThresholdNano = getSelfMonitoringLatencyThresholdNano() * 2L;
		
		// Read here so the delegation paths are ready before setMTAgentLoader or
		// getMTAgentParentLoaderToDelegate needs them.
		processDelegationAndClassLoadingProperties();
	}

	/**
	 * The steps are ordered: logging is opened before setProductionModeIfEnabled writes to it, and
	 * the demo and regression flags are read before it decides, because enabledForProductionMode
	 * tests them.
	 */
	public void init(String inLaunchFrom, boolean inIsAPMAgent, String inAgentArgs, Instrumentation inInstHandle,
			int inVersion, String usingApmAgentRuntimePropertyDir, String overrideDefaultLogsDir,
			Map<String, String> inOtelResourceAttributesMap, ClassLoader inOssAgentClassLoader, String inOssAgentJarName) {
		startupTime = System.currentTimeMillis();
		isAPMAgent = inIsAPMAgent;
		otelResourceAttributesMap = inOtelResourceAttributesMap;
		ossAgentClassLoader = inOssAgentClassLoader;
		ossAgentJarName = inOssAgentJarName;
        
		agentHome = inLaunchFrom;
		// inLaunchFrom must not be null when upper-case matching is on, since toUpperCase is
		// called on it; the upper-case copy is computed once for later comparisons.
		agentHomeUpperCase = isDoUpperCaseMatch() ? agentHome.toUpperCase() : agentHome;
        
		agentArgs = inAgentArgs;
		instHandle = inInstHandle;
		version = inVersion;
		// The caller supplies the Java major version, e.g. 8 gives false and 11 gives true; this
		// chooses between the extension and platform loader paths elsewhere.
		isJava9Plus = version >= 9;
		apmAgentRuntimePropertyDir = usingApmAgentRuntimePropertyDir;
		// A null instance keeps getInstanceDir at the root folder without an instances sub-path.
		instance = BootUtils.getPropertyOrEnv(MT_AGENT_INSTANCE_PROPERTY);
		try {
			// A failure to open the log file is reported and start-up continues.
			logger.initLogging(overrideDefaultLogsDir);
		} catch(Exception e) {
			logger.log(false, "Multi-Tenant Agent: Cannot open log file: " + e);
		}
        
		// The values kept in these fields are the ones seen before production mode clears the
		// properties.
		isDemo = Boolean.getBoolean(MT_AGENT_DEMO_PROPERTY);
		isRegressionTesting = Boolean.getBoolean(MT_AGENT_REGRESSION_TESTING_PROPERTY);
                                          
		setProductionModeIfEnabled();
                                          
		// Read after production mode is decided; the debug property is not among the cleared ones.
		isDebug = Boolean.getBoolean(MT_AGENT_DEBUG_PROPERTY);
		// Self-monitoring defaults to on and, unlike most switches here, accepts "true" in any
		// case.
		doTiming = BootUtils.getPropertyOrEnv(MT_AGENT_TIMING_PROPERTY, "true").equalsIgnoreCase("true");
                                           
        // isReplicator was read in the constructor, before the property could be cleared, so it is
        // turned off explicitly here.
        if(isProductionMode) isReplicator = false;
                                           
		// isDocker inspects the cgroup file of process 1; stdout logging is switched on only when
		// both that check and the auto switch hold.
		isDocker = isDocker();
        if(isDocker  && logToStdoutDocker) {
        	logToStdout = true;
            logger.log("Running inside a Docker container...will log to stdout");
         }
	}

	private boolean isAPMAgent;
	private Map<String, String> otelResourceAttributesMap;
	private ClassLoader ossAgentClassLoader;
	private String ossAgentJarName;
	private boolean[] agentPlatformType;
	/**
	 * Index-aligned with the boolean array given to setAgentPlatformType; getAgentPlatformType
	 * returns the name at the first true position.
	 */
	private static final String[] AGENT_PLATFORM_TYPES = {"DynamicService", "DynamicAttach", "UnitTest", "OSSAgent", "StandaloneJavaAgent"};
	public static final String MT_AGENT_HEALTH_SNAPSHOT_MINUTES_PROPERTY = "multi.tenant.agent.health.snapshot.minutes";
	public static final String MT_AGENT_OTEL_VENDOR_DISTRO_PROPERTY = "multi.tenant.agent.otel.vendor.distro";

	public boolean isAPMAgent() {
		return isAPMAgent;
	}

	// Running inside an OpenTelemetry javaagent (as its extension)
	public boolean isOtel() {
		// parseBoolean ignores case, so the allow property turns this on with "True" as well as
		// "true", even when no loader was passed in.
		return ossAgentClassLoader != null || Boolean.parseBoolean(BootUtils.getPropertyOrEnv("multi.tenant.agent.allow.otel.instrumentation", "false"));
	}

	// The OpenTelemetry javaagent is the vendor distribution named by the property (its telemetry.distro.name)
	public boolean isSplunkOtelAgent() {
		String distro = BootUtils.getPropertyOrEnv(MT_AGENT_OTEL_VENDOR_DISTRO_PROPERTY);
		// Compares the configured name with the telemetry.distro.name resource attribute, ignoring
		// case; false when the property is unset, the map is absent or isOtel is false.
		return isOtel() && distro != null && otelResourceAttributesMap != null && distro.equalsIgnoreCase(otelResourceAttributesMap.get("telemetry.distro.name"));
	}

	public ClassLoader getOssAgentClassLoader() {
		return ossAgentClassLoader;
	}

	public String getOssAgentJarName() {
		return ossAgentJarName;
	}

	public Map<String, String> getOtelResourceAttributesMap() {
		// Never returns null, so callers can look up attributes without a null check.
		return otelResourceAttributesMap == null ? Collections.<String, String>emptyMap() : otelResourceAttributesMap;
	}

	public boolean isOnPrem() {
		return BootUtils.getPropertyOrEnv("multi.tenant.force.on.prem", "false").equalsIgnoreCase("true");
	}

	public String getMtAgentRuntimePropertyDir() {
		return apmAgentRuntimePropertyDir;
	}

	public long getHealthSnapshotMinutes() {
		// Default 5 minutes; the value is trimmed, so " 10 " gives 10, but text that is not a
		// whole number throws NumberFormatException.
		return Long.parseLong(BootUtils.getPropertyOrEnv(MT_AGENT_HEALTH_SNAPSHOT_MINUTES_PROPERTY, "5").trim());
	}

	// Positional: dynamic service, dynamic attach, unit test, OSS agent, standalone java agent
	public void setAgentPlatformType(boolean[] inAgentPlatformType) {
		agentPlatformType = inAgentPlatformType;
	}

	public String getAgentPlatformType() {
		// Stops at the shorter of the two arrays; e.g. {false, true, false} returns
		// "DynamicAttach", and a null or all-false array returns "Unknown".
		for (int i = 0; agentPlatformType != null && i < agentPlatformType.length && i < AGENT_PLATFORM_TYPES.length; i++) {
			if (agentPlatformType[i]) return AGENT_PLATFORM_TYPES[i];
		}
		return "Unknown";
	}

	/**
	 * The container id (64 hex digits) from this process's cgroup file, or null outside a
	 * container.
	 */
	public String getValidContainerId() {
		try {
			// Lines are scanned in order and the first run of 64 lowercase hex characters wins; if
			// no line has one the loop ends and null is returned, as it is on any read error.
			for (String line : Files.readAllLines(encryptUtils.pathsGetMethodWithWindowsCheck("/proc/self/cgroup"), StandardCharsets.UTF_8)) {
				Matcher m = Pattern.compile("([0-9a-f]{64})").matcher(line);
				if (m.find()) return m.group(1);
			}
		} catch (Exception e) {
			// not in a container, or no cgroup file
		}
		return null;
	}

	public void setLogger() {
		logger = Logger.getLogger();
	}

	public void configFromAPMAgent(boolean doConfigFromAPM) {
		 this.doConfigFromAPM = doConfigFromAPM;
	}
    
	public String getApmAgentRuntimePropertyDir() {
		return apmAgentRuntimePropertyDir;
	}
    
	/**
	 * Unset paths stay null and disable the matching feature; the parent-first switch accepts only
	 * the exact text "true".
	 */
	public void processDelegationAndClassLoadingProperties() {
		delegateExtensionLoader = BootUtils.getPropertyOrEnv(Controller.MT_AGENT_DELEGATE_EXTENSION_PROPERTY);	
		delegateApplicationLoader = BootUtils.getPropertyOrEnv(Controller.MT_AGENT_DELEGATE_APPLICATION_PROPERTY);	
		extendedAgentLibJars = BootUtils.getPropertyOrEnv(Controller.MT_AGENT_EXTEND_LIB_JARS_PROPERTY);	
		delegateParentFirst = BootUtils.getPropertyOrEnv(MT_AGENT_DELEGATE_PARENT_FIRST_PROPERTY, "false").equals("true");
	}

	public long getSelfMonitoringLatencyThresholdNano() {
		return selfMonitoringLatencyThresholdNano;
	}
	
	public void setEnabledDiagnosticsServer(boolean enabled) {
		isDiagnosticsServerEnabled = enabled;
	}
	
	public void setAgentVersion(String version) {
		agentVersion=version;
	}
	
	public String getAgentVersion() {
		return agentVersion;
	}
	
	/**
	 * An application-delegation directory wins over an extension-delegation directory; with
	 * neither, Java 9+ gets the platform loader. On Java 8 with neither set the result is null,
	 * which as a class loader parent means the bootstrap loader.
	 */
	public ClassLoader getMTAgentParentLoaderToDelegate() throws Exception {
		 File[] jarList = null;
		 ClassLoader loader = null;
		 
	     if(delegateApplicationLoader != null) {
	    	 loader = loadAndDelegateAppLoader();
	     } else if(delegateExtensionLoader != null) {
		     loader = loadAndDelegateExtension();
	     } else if (isJava9Plus) {
	    	 return BootUtilsV9.getPlatformClassLoaderForV9();
	     }
		 
		 return loader;
	}
	
	/**
	 * Adds every file in the configured directory, not only .jar files, to the agent loader; a
	 * missing directory is logged as an error rather than thrown, so setMTAgentLoader still
	 * completes.
	 */
	public void extendMtAgentLib() {
		try {
			if(!new File(extendedAgentLibJars).exists()) {
				throw new Exception("Directory " + extendedAgentLibJars + " does not exist...");
			}
           
			File[] jarList = new File(extendedAgentLibJars).listFiles();
			if(jarList != null) {
				BootUtils.addJarsToLoader(mtAgentLoader, jarList, "MTAgent");
			}
			
		} catch(Exception e) {
			logger.logError(true, "Could not extend MTAgent lib jars, error: " + e.toString());
		}
	}

    /**
     * Throws if the directory is missing; otherwise its jars are appended to the system class
     * loader search through Instrumentation, so init must have stored the instrumentation handle
     * first, and the system loader itself is returned.
     */
    public ClassLoader loadAndDelegateAppLoader() throws Exception{
    	
		if(!new File(delegateApplicationLoader).exists()) {
			throw new Exception("Directory " + delegateApplicationLoader + " does not exist...");
		}
		
        ClassLoader loader = ClassLoader.getSystemClassLoader();
		appendToClasspath(delegateApplicationLoader, "Application");
		
        return loader;
    }
    
    /**
     * The system loader's parent is the extension loader on Java 8, and only there is it cast to
     * URLClassLoader and extended; on Java 9+ it is the platform loader, so the jars are skipped
     * with a warning and the loader is still returned.
     */
    public ClassLoader loadAndDelegateExtension() throws Exception{
    	
		if(!new File(delegateExtensionLoader).exists()) {
			throw new Exception("Directory " + delegateExtensionLoader + " does not exist...");
		}
    	
        ClassLoader loader = ClassLoader.getSystemClassLoader().getParent();

        File[] jarList = new File(delegateExtensionLoader).listFiles();
		if(jarList != null) {
			if(!isJava9Plus) {
				BootUtils.addJarsToLoader((URLClassLoader) loader, new File(delegateExtensionLoader).listFiles(), "Extension");
			} else {
				logger.logWarning(true, "Cannot add jar files to the Platform Class Loader...");
			}
		}

        return loader;
    }
    
	/**
	 * Only names ending in the exact lowercase ".jar" are appended; other files are ignored, and a
	 * path that is not a directory lists as null and adds nothing.
	 */
	private void appendToClasspath(String jarPath, String whatLoader) throws Exception {

		File[] jarList = new File(jarPath).listFiles();
		if(jarList != null) {
			for(File f : new File(jarPath).listFiles()) {
				if(f.getName().endsWith(".jar")) {
					instHandle.appendToSystemClassLoaderSearch(new JarFile(f.getAbsolutePath()));
					logger.log("Adding jar file " + f.getAbsolutePath() + " to " + whatLoader + " Class Loader, it will be MT Agent delegate...");
				}
			}
		}
	}

	public boolean isModifyApacheLogging() {
		return modifyApacheLogging;
	}
	
	public boolean isDoConfigFromAPM() {
		return doConfigFromAPM;
	}
	
	public boolean doRequireDiagnosticsServerAuth() {
		return requireDiagnosticsServerAuth;
	}
		
	public boolean isDelegateParentFirst() {
		return delegateParentFirst;
	}

	public boolean isLogToStdout() {
		return logToStdout;
	}
	
	public boolean isReplicator() {
		return isReplicator;
	}
	
	public boolean isProductionMode() {
		return isProductionMode;
	}
	
	public boolean isAllowDetailedLogging() {
		return allowDetailedLogging;
	}
	
	/**
	 * A missing setting counts as true, so this returns false only when the setting is present
	 * with a value other than exactly "true".
	 */
	public boolean isPropertyTrue(String name) {
		return BootUtils.getPropertyOrEnv(name, "true").equals("true");
	}
	
	public long getTimeSinceStartup() {
		return System.currentTimeMillis() - startupTime;
	}

	public String getHostName() {
		return hostName;
	}

	public URLClassLoader getMTAgentLoader() {
		return mtAgentLoader;
	}
	
	/**
	 * The loader is stored before extendMtAgentLib runs, because that method adds the extra jars
	 * to this field.
	 */
	public void setMTAgentLoader(URLClassLoader inAgentLoader) {
		mtAgentLoader = inAgentLoader;
		if(extendedAgentLibJars != null)  extendMtAgentLib();
	}

	public void setShowDecryptedFiles(boolean showDecryptedFiles) {
		this.showDecryptedFiles = showDecryptedFiles;
	}

	/**
	 * Called from init; in production mode it removes the demo, regression-testing and replicator
	 * system properties and sets the diagnostics-server property to "false", otherwise it only
	 * warns.
	 */
	private boolean setProductionModeIfEnabled() {
		logger.log("Checking to see if we should run in production mode...which is the default...");
		boolean enabled = false;

		if(enabledForProductionMode()) {
			enabled = true;
			isProductionMode = true;
			logger.log("Running in production mode....turning off ALL non production properties...");
            
			for(String propertyName: disableForProductionMode) {
				// Only system properties that are present are cleared and logged.
				if(System.getProperty(propertyName) != null) {
					logger.log("Clearing non production property "+ propertyName);
					System.clearProperty(propertyName);
				}
			}
	
			System.setProperty(MT_AGENT_ENABLE_DIAGNOSTICS_SERVER_PROPERTY, "false");
			
		} else {
			logger.logWarning(false, "Agent is NOT running in production mode - NOTE: if this IS a production server - please restart with the Agent in production mode - by removing demo/unit test/regression properties...");
		}
		
		return enabled;
	}
	
	public boolean disabledForProductionMode() {
		return (BootUtils.getPropertyOrEnv(MT_AGENT_RUNNING_NON_PRODUCTION, "false").equalsIgnoreCase("true"));
	}
	
	/**
	 * Production mode is the default: it holds unless demo, unit testing or regression testing is
	 * on, or the non-production switch is "true" in any case; during init isUnitTesting is false
	 * unless setUnitTestingAndShutdownHook ran earlier.
	 */
	public boolean enabledForProductionMode() {
		return (!isDemo && !isUnitTesting && !isRegressionTesting && !disabledForProductionMode());
	}

	public void warnSwitchConfigurations() {
		if(isDemo) logger.logWarning(false, "The Agent is running in Demo mode which will override policy settings on event suppression...");
		if(doTiming) logger.logWarning(false, "The Agent is running in Self Monitoring mode which will cause some additional overhead...");
		if(isUnitTesting) logger.logWarning(false, "The Agent is running in Unit Test mode which will cause some additional overhead...");
		if(isRegressionTesting) logger.logWarning(false, "The Agent is running in Regression Test mode which will override policy settings on event suppression and some additional overhead...");
		if(isDiagnosticsServerEnabled) logger.logWarning(false, "The Agent will allow the Diagnostics Server to be started...which could be a security issue - assuming this is NOT a production server...");
	}
	
	/**
	 * Builds HTML text, each entry prefixed with a br tag, listing the current switches.
	 */
	public String showSwitchConfigurations() {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append("<br>Production Mode Enabled: " + isProductionMode);
		sbuf.append("<br>Demo Mode Enabled: " + isDemo);
		sbuf.append("<br>Self Monitoring Mode Enabled: " + doTiming);
		sbuf.append("<br>Unit Testing Mode Enabled: " + isUnitTesting);
		sbuf.append("<br>Regression Testing Mode Enabled: " + isRegressionTesting);
		sbuf.append("<br>Replicator Mode Enabled: " + isReplicator);
		sbuf.append("<br>Diagnostics Server Mode Enabled: " + isDiagnosticsServerEnabled);
		sbuf.append("<br>Upper Case Mode Enabled: " + isDoUpperCaseMatch());

		return sbuf.toString();
	}
	
	/**
	 * Tenant loaders keyed by tenant name; a second createTenantLoader with the same name replaces
	 * the earlier entry.
	 */
	private final Map<String, URLClassLoader> tenantClassLoaderMap = new ConcurrentHashMap<String, URLClassLoader>();
	public URLClassLoader getTenantLoader(String name) {
		return tenantClassLoaderMap.get(name);
	}
	
	/**
	 * Builds the jar list for a tenant, adds the application classpath in unit-test mode, creates
	 * a TenantClassLoader over it with the given parent and registers it by name before returning
	 * it.
	 */
	public URLClassLoader createTenantLoader(String name, TenantRegistry.AgentTenant agentTenant, String libDir, ClassLoader parent)
			throws Exception {
		URL[] tenantJars = BootUtils.getJarsToLoad("Tenant Class Loader for " + agentTenant.getName(), libDir, null);
		
		if(isUnitTesting()) {
			logger.log("Adding the entire Application Class loader to the " + agentTenant.getName() + " Tenant Loader classpath...");
			
			URL[] appJars = getAppClassLoaderURLsFromClassPathProperty();
			// Application URLs go after the tenant jars, e.g. 2 tenant jars and 3 application URLs
			// give a 5-element array with the application entries at indexes 2 to 4, so tenant
			// jars come first in the search order.
			URL[] tempJars = Arrays.copyOf(tenantJars, tenantJars.length + appJars.length);					
			System.arraycopy(appJars, 0, tempJars, tenantJars.length, appJars.length);
			tenantJars = tempJars;
		}
		
		for(URL tenantJar : tenantJars) {
			logger.log("Adding " + tenantJar + " to the " + agentTenant.getName() + " Tenant Loader classpath...");
			
			// A jar that does not exist yet only produces a warning; it stays on the tenant
			// classpath.
			if(!new File(tenantJar.toURI()).exists()) {
				logger.logWarning(false, "Warning: Adding to the " + agentTenant.getName() + " Tenant Loader classpath that does not exist yet: " + tenantJar);
			}
		}
		
		TenantClassLoader tenantLoader = new TenantClassLoader(TENANT_CLASS_LOADER_PREFIX + "-" + name, agentTenant, tenantJars, parent);
		tenantClassLoaderMap.put(name, tenantLoader);

		String tenantLoaderId = getLoaderObjectString(tenantLoader);

		logger.log(false, "Created Tenant Class loader " + tenantLoader + "("+ tenantLoaderId + ") for tenant " + name + ", loading " + tenantJars.length +
				" handler jars,  tenant parent is " + tenantLoader.getParent());

		return tenantLoader;
	}
	
	public void setBootPicoContainerMethod(Method inBootPicoContainerMethod) {
		bootPicoContainerMethod = inBootPicoContainerMethod;
	}

	/**
	 * Calls the stored static container method with a null receiver and the requested type; any
	 * failure, including no method having been set, is logged and null returned, so callers
	 * chaining on the result must allow for null.
	 */
	public <T> T getPicoInstance(Class<T> componentType) {
		try {
			return (T) bootPicoContainerMethod.invoke(null, componentType);
		} catch (Exception e) {
			logger.log("Could not get the instance in AgentPicoContainer for " + componentType + ", Error: " + e);
		}

		return null;
	}

	/**
	 * Splits java.class.path on the platform path separator and turns each existing entry into an
	 * absolute file URL; entries whose path contains "picocontainer" are left out, and any error
	 * returns null rather than an empty array.
	 */
	public URL[] getAppClassLoaderURLsFromClassPathProperty() {
		try {
			String classpath = System.getProperty("java.class.path");  

			String[] entries = classpath.split(File.pathSeparator);  

			List<URL> urlList = new ArrayList<URL>();

			Path path = null;
			for(int i = 0; i < entries.length; i++) {
				path = encryptUtils.pathsGetMethodWithWindowsCheck(entries[i]).toAbsolutePath();
				
				File f = new File(path.toString());
				if (path.toString().contains("picocontainer") || !f.exists()){
					continue;
				}
				urlList.add(path.toUri().toURL()); 
			}
			return urlList.toArray(new URL[0]);
		} catch (Throwable t) { 
			Logger.getLogger().log("Error getting URLs..." + t); 
			return null;
		} 
	}

	public void setPremainLatency(long inPremainLatency) {
		premainLatency = inPremainLatency;
	}

	public long getPremainLatency() {
		return premainLatency;
	}

	/**
	 * @return the isJava9Plus
	 */
	public boolean isJava9Plus() {
		return isJava9Plus;
	}
	
	/**
	 * @return the doUpperCaseMatch
	 */
	public boolean isDoUpperCaseMatch() {
		return doUpperCaseMatch;
	}

	/**
	 * @return the doEncryptFiles
	 */
	public boolean isDoEncryptFiles() {
		return doEncryptFiles;
	}
	
	public boolean isDebug() {
		return isDebug;
	}

	public void setDebug(boolean enabled) {
		isDebug = enabled;
	}

	public boolean isDemo() {
		return isDemo;
	}

	public boolean isRegressionTesting() {
		return isRegressionTesting;
	}
	
	/**
	 * @return whether unit testing is in use
	 */
	public boolean isUnitTesting() {
		return isUnitTesting;
	}

	public boolean isUnitTestingEnabled() {
		return isUnitTestingEnabled;
	}
	
	public void setUnitTestingEnabled(boolean status) {
		isUnitTestingEnabled = status;
	}

	public boolean isShowDecryptedFiles() {
		 return showDecryptedFiles;
	}
	
	/**
	 * Registers a JVM shutdown hook on every call, passing isUnitTesting as it stands before this
	 * call's status is applied; then sets both unit-testing flags, and outside unit testing hands
	 * the encrypt-files switch to EncryptUtils.
	 */
	public void setUnitTestingAndShutdownHook(boolean status) {
		
		controller.addShutdownHook(isUnitTesting);

		isUnitTesting = status;
		isUnitTestingEnabled = status;
		
		if(!isUnitTesting) {
			EncryptUtils.setDoEncryptFiles(doEncryptFiles);
		}
	}

	public boolean isAgentStarted() {
		return isStarted;
	}
	
	private boolean hasStartedBeenCalled = false;
	/**
	 * If the allow-start setting is present with a value other than "true", the call returns
	 * without changing state. After the flag is set, the enabled-on-start method is invoked on the
	 * shutdown component when one is registered; any error is logged, not thrown.
	 */
	public void setAgentStarted(boolean status, String reason) {
		try {
			if(!isPropertyTrue(MT_AGENT_ALLOW_AGENT_START_PROPERTY)) {
				logger.log("Agent status cannot be started due to System property prevention...");
				return;
			}
			
		    if(logger != null) {
		    	logger.log("Agent status about to be set to " + (status ? "started" : "not started")  + " via " + reason);
		    	
		    	if(status == true) {
		    		if(hasStartedBeenCalled == true) {   		
		    		logger.logWarning(false, "NOTE: Agent startup being called for second time...");
		    		}
		    	}
		    }
		    
		    // The first pass starts queued threads that are not yet alive and empties the current
		    // queue before isStarted becomes true.
		    if(status == true ) {	 		
		    	startThreadsOnAgentStart(waitList);
		    	hasStartedBeenCalled = true;
		    }
		    		
			isStarted = status;
			// a thread queued after the snapshot above was taken, and before the flag was set, is started here
			if(status == true) {
				startThreadsOnAgentStart(waitList);
			}
						
	        if(logger != null) {
	        	logger.log("Agent status has now been set to " + (status ? "started" : "not started") + " via " + reason);
	        }
	        
		    // Runs only when a shutdown component was registered through setAgentShutdownInstance;
		    // the call goes reflectively through the container's ReflectionUtils.
		    if(isStarted == true && agentShutdownInstance != null) {
		    	getPicoInstance(ReflectionUtils.class).executeMethod("setAgentEnabledOnStart", agentShutdownInstance);
		    }
		} catch (Throwable t) {
	    	logger.logError(false, "Exception generated while setting the agent as started: "+ logger.getStackTrace(t));
	    }
	}

	/**
	 * Threads waiting for the agent to start; synchronized because waiters add to it and
	 * setAgentStarted removes from it on other threads.
	 */
	private final List<Thread> waitList = Collections.synchronizedList(new ArrayList<Thread>());
	/**
	 * Process 1's cgroup file, read by isDocker; a line containing "/docker" makes that check
	 * true.
	 */
	private static final String PROC_GROUP = "/proc/1/cgroup"; // pid's are 1 here ON DOCKER
	private static final String PROC_DOCKER = "/docker";
	
	public static  final String SERVICE_CHANGE_HOT_ENABLE = "ENABLED";
	public static  final String SERVICE_CHANGE_HOT_DISABLED = "DISABLED";
	public static  final String SERVICE_CHANGE_STOP = "STOP";
	private List<NotifyServiceChange> notifyServiceChangeList;


	public List<Thread> getWaitForAgentStartedList() {
		return waitList;
	}
	
	public void waitOnAgentStartBeforeStartingThread(Thread targetThread, String fromWhere) {
		// A thread that has not been started is queued and started when the agent starts, without
		// blocking the caller.
		waitOnAgentStart(targetThread, fromWhere);
	}
	
	public void waitOnAgentStart(String fromWhere) {
		 waitOnAgentStart(Thread.currentThread(), fromWhere);
	}
	public boolean waitOnAgentEnabled(String fromWhere) {
		return waitOnAgentEnabled(Thread.currentThread(), fromWhere);
	}
	
	/**
	 * If already started, a thread not yet alive is started at once and a live one simply returns.
	 * Otherwise the thread is queued; an unstarted thread returns immediately and is started later
	 * by startThreadsOnAgentStart, while for a live one the calling thread is renamed and polls
	 * until start.
	 */
	public void waitOnAgentStart(Thread targetThread, String fromWhere) {
		if(isAgentStarted() == true) {
			if(!targetThread.isAlive()) {
				resumeWaitingThread(targetThread);
				return;
			} else {
	            return;
			}
		}
		
		logger.log("Thread " + targetThread.getName() +  " is currently waiting for the Agent to be started..." + fromWhere);

		waitList.add(targetThread);
		
		if(!targetThread.isAlive()) return; // nothing to wait on

		targetThread.setName(targetThread.getName() + MT_AGENT_THREAD_WAIT_AGENT_START_SUFFIX);
		
		// Polling, not notification: the wait can last up to one second after setAgentStarted sets
		// the flag.
		while(isAgentStarted() == false ) {
			try {
				Thread.sleep(1000);
			} catch(Exception e) {
				// ignored
			}
		}
		
		// Strips the suffix by length; e.g. "worker" became "worker-Waiting-On-Agent-Start" (29
		// characters), and 29 - 23 = 6 restores "worker".
		int adjustThreadNameOffset = targetThread.getName().length() - MT_AGENT_THREAD_WAIT_AGENT_START_SUFFIX.length();
		targetThread.setName(targetThread.getName().substring(0, adjustThreadNameOffset));
		
		resumeWaitingThread(targetThread);
	}
	
	// Blocks the calling thread until the agent has been enabled or shut down
	public boolean waitOnAgentEnabled(Thread targetThread, String fromWhere) {
		if(isAgentEnabled() == true) {
			return true;
		}
		
		logger.log("Thread " + targetThread.getName() +  " is currently waiting for the Agent to be enabled..." + fromWhere);

		targetThread.setName(targetThread.getName() + MT_AGENT_THREAD_WAIT_AGENT_ENABLED_SUFFIX);
		
		// Also ends on shutdown, so the method returns true whether the agent was enabled or shut
		// down; each loop pass calls isAgentEnabled reflectively, once per second.
		while(isAgentEnabled() == false && !isShutdown) {
			try {
				Thread.sleep(1000);
			} catch(Exception e) {
				// ignored
			}
		}
		
		int adjustThreadNameOffset = targetThread.getName().length() - MT_AGENT_THREAD_WAIT_AGENT_ENABLED_SUFFIX.length();
		targetThread.setName(targetThread.getName().substring(0, adjustThreadNameOffset));
		return true;
	}
	
	/**
	 * Asks the registered shutdown component through ReflectionUtils; if the container, the
	 * component or the call fails, the error is logged and false returned.
	 */
	public boolean isAgentEnabled() {
		boolean isEnabled = false;
		
		try {
			isEnabled = (Boolean) getPicoInstance(ReflectionUtils.class).executeMethod("isAgentEnabled", agentShutdownInstance);
		} catch(Exception e) {
			logger.logError(false, "Could not call isAgentEnabled in Controller: " + e);
		}		

		return isEnabled;
	}

	/**
	 * Works on a copy so the shared list can be changed while iterating; only threads that are not
	 * alive are started, but every thread in the copy is removed from the list, including live
	 * waiters that release themselves.
	 */
	public void startThreadsOnAgentStart(List<Thread> currentWaitList) {
		
		List<Thread> tempWaitList = new ArrayList<Thread>();
		
		// can't iterate on and remove from the same list at the same time...
		tempWaitList.addAll(currentWaitList);
		
		for(Thread t : tempWaitList) {
			if(!t.isAlive()) {
				resumeWaitingThread(t);
			}
		}
		
	    for(Thread t : tempWaitList) {
			currentWaitList.remove(t);
	    }
	    logger.log("Just started " + tempWaitList.size() + " threads, there are still " + waitList.size() + " left to start...");
	}
	
	/**
	 * Starts the thread only when it is not alive; for a live thread it only logs, since that
	 * thread continues on its own once it leaves the wait loop.
	 */
	private void resumeWaitingThread(Thread targetThread) {
		String logMsg = (targetThread.isAlive() ?  " now currently continuing " : " now being started ") + "as the agent has been enabled...";
		logger.log("Thread " + targetThread.getName() +  logMsg);
		
		if(!targetThread.isAlive()) targetThread.start();
	}
	
	public boolean doTiming() {
		return doTiming;
	}

	public void setAgentShutdownInstance(Object inAgentShutdownInstance) {
		agentShutdownInstance = inAgentShutdownInstance;
	}
	
	public void setShutdown() {
		 logger.log(false, "Setting agent global shutdown flag...");
		 // Read by waitOnAgentEnabled to stop waiting and by fullShutdown to skip repeated
		 // shutdowns; clearShutdown lets fullShutdown run again.
		 isShutdown = true;
	}

	public void clearShutdown() {
		isShutdown = false;
	}

	public boolean isShutdown() {
		return isShutdown;
	}

	/**
	 * Does nothing once the shutdown flag is set, which also covers calls after the JVM shutdown
	 * hook ran setShutdown; otherwise asks the shutdown component to shut down with the reason,
	 * then writes the reason beside the initial log file, logging any error.
	 */
	public void fullShutdown(String reason) {
		
		try {
			if(isShutdown == true) return; // prevent multiple calls
			if(agentShutdownInstance != null)
			getPicoInstance(ReflectionUtils.class).executeMethod("agentShutdown", agentShutdownInstance, new Class[] {String.class}, new Object[] { reason} );
	    
	    if(logger.isInitted()) {
	    	// The file name carries getFileTimeStamp, giving
	    	// mt-agent-shutdown-reason-<timestamp>.log in the log folder; the reason is written
	    	// with the platform default charset.
	    	FileOutputStream fos = new FileOutputStream(new File(logger.getInitialLogName()).getParent() + File.separator + "mt-agent-shutdown-reason-" +getFileTimeStamp()+ ".log");
	    	fos.write(reason.getBytes());
	    }    	
		} catch (Exception e) {
	    	logger.log(false, "Could not execute a full shutdown of the Agent, error: "+ logger.getStackTrace(e));
	    }	    
	}

	public String getAgentHome() {
		return agentHome;
	}
	
	public String getAgentHomeUpperCase() {
		return agentHomeUpperCase;
	}

	/**
	 * Replicator mode uses the working directory. Otherwise the root is the APM runtime directory
	 * when set, else agentHome; with instance i1, root /opt/apm gives
	 * /opt/apm/argento-instances/i1, while agentHome /a gives /a/instances/i1, joined with
	 * File.separator.
	 */
	public String getInstanceDir() {
        if(isReplicator) return ".";

		// will use the base directory of the APM agent
		String instanceRoot = (apmAgentRuntimePropertyDir != null ? apmAgentRuntimePropertyDir : agentHome);
		String instanceFolder = (apmAgentRuntimePropertyDir != null ? "argento-instances" : "instances");
		if (instance == null) {
			return instanceRoot;
		} else {
			return instanceRoot + File.separator + instanceFolder + File.separator + instance;
		}
	}

	public ClassFileTransformer getTransformer() {
		return transformer;
	}

	public void setTransformer(ClassFileTransformer inClassFileTransformer)  {
		transformer = inClassFileTransformer;
	}

	public Instrumentation getInstrumentationHandle() {
		return instHandle;
	}

	public void setInstrumentationHandle(Instrumentation inst) {
		instHandle = inst;
	}

	public void setAgentInitted() {
		isAgentInitted = true;
	}

	public boolean isAgentInitted() {
		return isAgentInitted;
	}

	public String getInstance() {
		return instance;
	}
	
	public ClassLoader getBootClassLoaderParent() {	
		// Platform loader on Java 9+, system loader before that.
		return isJava9Plus ? BootUtilsV9.getPlatformClassLoaderForV9() : ClassLoader.getSystemClassLoader();
	}
	
	private String readFromFile(String filename) throws Exception {
		// Reads the whole file and decodes it with the platform default charset.
		return new String(Files.readAllBytes(encryptUtils.pathsGetMethodWithWindowsCheck(filename)));
	}
	
	public interface NotifyServiceChange {
		public void notifyServiceChange(String change);
	}
	
	/**
	 * Inner, not static, so each instance increments the enclosing Controller's tenantLoaderId;
	 * optional delegate loaders are tried before the normal lookup for classes outside the agent's
	 * own package prefix.
	 */
	public class TenantClassLoader extends URLClassLoader {
		private final TenantRegistry.AgentTenant agentTenant;
		private final String name;

		private Set<ClassLoader> delegateToLoaders;
		private final String MT_AGENT_PACKAGE_PREFIX = "com.cisco.mtagent";

		TenantClassLoader(String name, TenantRegistry.AgentTenant agentTenant, URL[] urls, ClassLoader parent) {
			super(urls, parent);
			tenantLoaderId++;
			this.agentTenant = agentTenant;
			this.name = name;
		}

		public void addDelegateLoader(ClassLoader deletegateLoader) {
			// A HashSet created on first use, so adding the same loader twice has no effect.
			if(delegateToLoaders == null) delegateToLoaders = new HashSet<ClassLoader>();
			delegateToLoaders.add(deletegateLoader);
		}

		/**
		 * For names outside the agent prefix, each delegate is asked in set order and a later
		 * success replaces an earlier one; the first exception ends the delegate pass. If no class
		 * was found, the normal URLClassLoader lookup runs and its ClassNotFoundException reaches
		 * the caller.
		 */
		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {

			Class<?> loadedClass = null;

			if(delegateToLoaders != null && (!name.startsWith(MT_AGENT_PACKAGE_PREFIX))) {
				try {
					for(ClassLoader classLoader: delegateToLoaders) {
						loadedClass = classLoader.loadClass(name);
					}
				} catch(Exception e) {
					// ignore
				}
			}

			if(loadedClass == null) loadedClass = super.loadClass(name, resolve);
			return loadedClass;
		}

		public void defineClass(String className, byte[] bytes) {
			// Exposes the protected defineClass over the whole byte array; the resulting class is
			// not returned, and defining a name this loader already defined raises a LinkageError.
			super.defineClass(className, bytes, 0, bytes.length);
		}

		@Override
		public String toString() {
			return name;
		}

		public TenantRegistry.AgentTenant getAgentTenant() {
			return agentTenant;
		}
	}

	public String getFileTimeStamp() {
		// Month-day-year then hour.minute.second, with hh giving hours on the 12-hour clock.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy-hh.mm.ss");

		return sdf.format(new Date());
	}
	
	public void addShutdownHookExt(Runnable runnable) {
		// Runnables are run by the shutdown hook in the order added.
		if(shutdownHookList == null) shutdownHookList = new ArrayList<Runnable>();
		shutdownHookList.add(runnable);
	}

	private void addShutdownHook(final boolean isFromUnitTest) {
		Thread shutdownThread = new Thread(Controller.MT_AGENT_THREAD_PREFIX + "-" + "Shutdown-Hook-Thread") {
			@Override
			public void run() {
				// Extension runnables run first, then the stack and error count are logged and
				// logging is flushed; the global shutdown flag is set last.
				if(shutdownHookList != null) {
					for(Runnable runnable : shutdownHookList) {
						logger.log(isFromUnitTest, "Calling Multi Agent shutdown hook runnable: " + runnable + "\n");
						runnable.run();
					}
				}
				
				String stack = (new BootUtils()).getStackTrace();
				logger.log(isFromUnitTest, "Multi Agent shutdown hook being called...stack: \n" + stack);
				logger.log(isFromUnitTest, "Error Count: " +logger.getLogErrors());
				
				logger.log(isFromUnitTest, "Current Stack==> \n"+ stack);
				
				logger.flushLoggingIfPremainShutdown();
									
				controller.setShutdown();
			}
		};

		Runtime.getRuntime().addShutdownHook(shutdownThread);
	}

	/**
	 * Null prints "Boot/Ext", since Java reports the bootstrap loader as null. Hash codes are ints
	 * widened to long, so a negative one prints as 16 hex digits, e.g. -1 gives ffffffffffffffff
	 * while 255 gives ff.
	 */
	public String getLoaderObjectString(Object obj) {
		if(obj == null) {return "Boot/Ext";}
		return obj.getClass().getName()  +":"  +  Long.toHexString(obj.getClass().hashCode())		 + ":" + Long.toHexString(obj.hashCode());
	}
	
	public String getObjectString(Object obj) {
		// Same format as getLoaderObjectString without its null check, so a null argument throws
		// NullPointerException.
		return obj.getClass().getName()  +":"  +  Long.toHexString(obj.getClass().hashCode())		 + ":" + Long.toHexString(obj.hashCode());
	}
	
	/**
	 * True when any line of process 1's cgroup file contains "/docker"; a missing or unreadable
	 * file is logged and treated as not running in a container.
	 */
	public boolean isDocker() {
       try {
        List<String> lines = Files.readAllLines(encryptUtils.pathsGetMethodWithWindowsCheck(PROC_GROUP),StandardCharsets.UTF_8);
         	for(String line:lines) {
           	 if(line.contains(PROC_DOCKER)) {
        		   logger.log("We are running inside docker...");
        		  return true;
        	   }
           }
        } catch (Exception e) {
        	logger.log("Does not appear we are running inside docker...");
		}
       return false;
	}

	public void addNotifyServiceChange(NotifyServiceChange notifyServiceChange) {
		if(notifyServiceChangeList == null) notifyServiceChangeList = new ArrayList<NotifyServiceChange>();
	    
	    notifyServiceChangeList.add(notifyServiceChange);
	}
	
	private void notifyServiceChange(String change) {
	    // Listeners are called in the order added; an exception from one propagates and the later
	    // ones are not called.
	    if(notifyServiceChangeList == null) return;
	    
	    for(NotifyServiceChange notifyServiceChange : notifyServiceChangeList) {
		    notifyServiceChange.notifyServiceChange(change);
	    }
	}
	 
	private String globalConfig = null;
	private String verConfig = null;	
    /**
     * Hold file text, not paths: processControllerXMLInfoFile fills them and
     * getAppdSettingFromControllerXMLInfoFile searches them.
     */
    public String verControllerXMLFile;
    public String globalControllerXMLFile;
  
    public String getGlobalConfig() {
    	return globalConfig;
    }
    
    public String getVerConfig() {
    	return verConfig;
    }
    
    public void setUseAPMConfigVersion(String version) {
    	useAPMConfigVersion = version;
    }
       
	/**
	 * Resets both config folders, fills them from env or property overrides, then from the install
	 * directory layout, and finally loads agent.properties and controller-info.xml from the
	 * version folder before the global one.
	 */
	public void setControllerInfoConfig(String installDir) {
		
		// Only in unit testing does a null install directory return early.
		if(installDir == null && isUnitTesting) {
			logger.log("No APM installDir specified...must be the startup - no config files written yet...");
			return;
		}
		
		verConfig = null;
		globalConfig = null;
		
		logger.log("APM Agent installation directory: " + installDir);

		String agentVerConfigDir = getAppdConfigSetting("appdynamics.agent.conf.dir", "APPDYNAMICS_AGENT_CONFIG_DIR", null, false);
		// getAppdConfigSetting returns the string "undefined" when nothing is set, so that value
		// is rejected along with null.
		if(agentVerConfigDir != null && !agentVerConfigDir.equals("undefined")) {
			logger.log("Versioned config dir property is set to: " + agentVerConfigDir);
			verConfig = agentVerConfigDir;
		}	
		
		String globalConfigDir = getAppdConfigSetting("appdynamics.global.config.dir", "APPDYNAMICS_GLOBAL_CONFIG_DIR", null, false);
		if(globalConfigDir != null && !globalConfigDir.equals("undefined")) {
			logger.log("Global config dir property is set to: " + globalConfigDir);
			globalConfig = globalConfigDir;
		}
		
		// Example: install dir /x/ver4 with no global override gives version config /x/ver4/conf
		// unless overridden, and global config /x/conf.
		if(globalConfig == null && (new File(installDir).getName().startsWith("ver"))) {
			logger.log("APM Install Dir is a versioned folder...");
			if(verConfig == null) verConfig = installDir + File.separator + "conf";
			globalConfig = (new File(installDir).getParent() + File.separator + "conf");
		} else {
			logger.log("APM Install Dir is parent of a global config folder...");
			if(globalConfig == null) globalConfig = installDir + File.separator + "conf";
			// Without a version override, child folders whose names start with "ver", and with the
			// chosen version prefix when one is set, are scanned; the first match in listFiles
			// order is used and later matches only add a warning.
			if(verConfig == null) {
				
				int verFolders = 0;
				File[] fileList = new File(installDir).listFiles();
				if(fileList != null) {
					for(File file : fileList) {
						
						if(file.getName().startsWith("ver") && (useAPMConfigVersion == null  || file.getName().startsWith(useAPMConfigVersion))) {				
							if(verConfig != null) {
								logger.logWarning(false, new StringBuilder().append("There are multiple APM version folders....will choose ").append(verConfig)
							       .append(", to choose a version - you can set the following property: ").append(MT_AGENT_USE_APM_VERSION_PROPERTY)
							       .toString());
						   } else {
							   verConfig = file.getAbsolutePath() + File.separator +"conf";
						   }
					   }
				    }
				    if(verConfig == null) logger.logWarning(false, "There are no APM version folders....");
			    }
			}
		}
		
		try {
			logger.log("APM Agent global config found here: " + globalConfig);
			logger.logNoMasking("APM Agent version config found here: " + verConfig);
			
			// The version agent.properties is loaded first, and since existing system properties
			// are not overwritten, its keys win over the global file's; an exception while reading
			// a file stops the later files and is logged.
			processPropertyFile ("APM Agent version config agent.properties", verConfig + File.separator+ "agent.properties", false);
			processPropertyFile ("APM Agent global config agent.properties", globalConfig + File.separator+ "agent.properties", false);

			processPropertyFile ("APM Agent version config controller-info.xml", verConfig + File.separator+ "controller-info.xml", true);
			processPropertyFile ("APM Agent global config controller-info.xml", globalConfig + File.separator+ "controller-info.xml", false);
	       
	    } catch(Exception e) {
	    	logger.log("Could not open configuration file: "+e);
	    }
	
	}

	/**
	 * A missing file is only logged. An existing file is read and its content logged in full, then
	 * paths ending in agent.properties are loaded as properties and any other path is kept as
	 * controller-info text.
	 */
	private void processPropertyFile(String what, String path, boolean isVerFile) throws Exception {
		String configContent=null;
		
		if(new File(path).exists()) {
			configContent = readFromFile(path);
		    logger.log(">>>>>>>>>>>> "+what+"\n content==>\n"+ configContent);
		    
			if(path.endsWith("agent.properties")) {
				processAgentProperties(what, path);	
			} else {
			    processControllerXMLInfoFile(path, isVerFile);	
			}
		} else {
			logger.log("Property file " + what + " does not exist here: " + path);		
		}
	
	
	}

	/**
	 * Each key becomes a system property only if none is set yet, so properties already given on
	 * the command line or loaded from an earlier file take precedence; errors are logged as a
	 * warning.
	 */
	public void processAgentProperties(String what, String path) {
		try {
			Properties agentProperties = new Properties();
			agentProperties.load(new FileInputStream(path));
			
			@SuppressWarnings("unchecked")
			Enumeration<String> enums = (Enumeration<String>) agentProperties.propertyNames();
			while (enums.hasMoreElements()) {
			    String key = enums.nextElement();
			    String value = agentProperties.getProperty(key);
			    
			    if(System.getProperty(key) == null) System.setProperty(key, value);
			}
			
		} catch(Exception e) {
			logger.logWarning(false, "Error processing " + what);
		}
		
	}
	
    /**
     * Stores the text in the version or global field according to isVerFile and returns it; on a
     * read error it logs, returns null and leaves the field unchanged.
     */
    public String processControllerXMLInfoFile(String controllerXMLFile, boolean isVerFile) {
		try {
			
			String content = readFromFile(controllerXMLFile);
			
			if(isVerFile) {
				verControllerXMLFile = content;
			} else {
				globalControllerXMLFile = content;
			}			
			
			return content;
		} catch (Exception e) {
			logger.logWarning(false, "Could not read "+ controllerXMLFile + ", ERROR: " + e);
			return null;
		}
	}
    
    /**
     * The version text is searched first and the global text only when that gives null, so version
     * values override global ones.
     */
    public String getAppdSettingFromControllerXMLInfoFile(String xmlTag)  {
    	String value = getAppdSettingFromControllerXMLInfoFile(verControllerXMLFile, xmlTag);
    	
    	if(value == null) value = getAppdSettingFromControllerXMLInfoFile(globalControllerXMLFile, xmlTag);
    	   	
    	return value;
    }
    
    // Returns the text between <xmlTag> and </xmlTag>, or null if missing or empty
    public String getAppdSettingFromControllerXMLInfoFile(String controllerInfoXML, String xmlTag)  {
		if(controllerInfoXML == null) return null;
		
		String startTag = "<" + xmlTag + ">";
		String endTag = "</" + xmlTag + ">";
		
		// Uses the first start tag and first end tag; e.g. for "<a><port>80</port></a>" and tag
		// port, start is 3, the value begins at 3 + 6 = 9, end is 11, giving "80". Plain text
		// search, so a tag written with attributes does not match.
		int start = controllerInfoXML.indexOf(startTag);
		int end = controllerInfoXML.indexOf(endTag);
		
		if(start >= 0 && end >= 0) {
			String value = controllerInfoXML.substring(start + startTag.length(), end);			
		    return value.length() > 0 ? value : null ;
		}
		
		return null;
	}
    
	/**
	 * True when either controller-info text has a non-empty agent-runtime-dir element.
	 */
	public boolean hasAgentRuntimePropertyDirInControllerXML()  {
		String value = getAppdSettingFromControllerXMLInfoFile("agent-runtime-dir");
		return (value != null && value.length() > 0);  
	}

	public String getAppdConfigSetting(String propName, String envName, String xmlTag, boolean warnIfNotSet) {
		return getAppdConfigSetting(propName, envName, xmlTag, warnIfNotSet, false);
	}

	private String getEnvSetting(String envName) {
		// Logging goes through logConfigSetting with the variable name as tag, so masking depends
		// on whether that name mentions an account.
		String name = System.getenv(envName);
		if(name != null) logConfigSetting(envName, "Got AppDynamics config Setting from env variable: " + envName + "=" + name);
		return name;
	}
	
	private String getPropSetting(String propName) {
		String name = System.getProperty(propName);
		if(name != null)  logConfigSetting(propName, "Got AppDynamics config Setting from property: " + propName + "=" + name);
		return name;
	}

	/**
	 * Looks in the env first and then the property by default, or the reverse when
	 * doesNotFollowPolicy is true; then the controller-info tag, version text before global. With
	 * no value it returns the string "undefined" rather than null, warning only when warnIfNotSet.
	 */
	public String getAppdConfigSetting(String propName, String envName, String xmlTag, boolean warnIfNotSet, boolean doesNotFollowPolicy) {
		
		// env first, or the property first when doesNotFollowPolicy is set
		String name = null;		
		
		if(doesNotFollowPolicy) {
			name = getPropSetting(propName);
			if(name == null) name = getEnvSetting(envName);
		} else {
			name = getEnvSetting(envName);
			if(name == null) name = getPropSetting(propName);	
		}
		
		if(name != null) return name;
		
		// next try xml controller-info
		if(xmlTag != null) { 
			name =  getAppdSettingFromControllerXMLInfoFile(xmlTag);
			if(name != null){
				logConfigSetting(xmlTag, "Got AppDynamics config Setting from xml tag: " + xmlTag + "=" + name);
				return name;
			}
		}
		
		if(warnIfNotSet) {
			logger.logWarning(false, "Could not determine AppDynamics config Setting for (" + propName+ ", " + envName + ", " + xmlTag + ")");
		} else {
			logger.log(false, "Could not determine AppDynamics config Setting for (" + propName+ ", " + envName + ", " + xmlTag + ")");
		}
			
		return UNDEFINED;
	}
	
	public boolean getAppdConfigSettingBool(String propName, String envName, String xmlTag, boolean warnIfNotSet) {
		return getAppdConfigSettingBool(propName, envName, xmlTag, warnIfNotSet, false) ;
	}
	
	/**
	 * Any case of "true" gives true; "undefined" from an unset setting gives false.
	 */
	public boolean getAppdConfigSettingBool(String propName, String envName, String xmlTag, boolean warnIfNotSet, boolean doesNotFollowPolicy) {
		String val = getAppdConfigSetting(propName, envName, xmlTag, warnIfNotSet, doesNotFollowPolicy);
		if(val == null) return false;
		
		return val.equalsIgnoreCase("true") ? true : false;
	}

	// Settings whose tag mentions an account are logged with masking
	public boolean logConfigSetting(String tag, String msg) {	
		boolean didMask = false;

		// Matches "account" in any case, e.g. tag "ACCOUNT-NAME" goes through log and returns
		// true; other tags go through logNoMasking and return false.
		if(!tag.toLowerCase().contains("account")) {
			logger.logNoMasking(msg);
		} else {
			logger.log(msg);
			didMask = true;
		}
		
		return didMask;
	}

}
