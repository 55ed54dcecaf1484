/*
 * Starts a multi-tenant Java agent inside a JVM that already runs an APM agent. Both main and
 * fromService build one shared instance, which reads its settings from environment variables,
 * system properties and a properties file next to its own jar, and logs to a timestamped file.
 * launchAgent finds the agent jar and parses its manifest into a map. It then gets an
 * Instrumentation handle, either passed in or fetched by reflection from the APM agent, appends
 * the manifest's class-path jars to the bootstrap and system loaders, and resolves the premain
 * method. run then calls that method on a daemon thread, handing over the instrumentation, log
 * stream and directories, while static flags record whether a launch was attempted and whether it
 * failed.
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
import java.io.UnsupportedEncodingException;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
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

/**
 * Startup Hook Adaptor for the Cisco MultiTenant Agent. It can be launched from the
 * AppDynamics Java Agent Startup Hook, or as an AppDynamics Dynamic Service.
 * 
 * The class launched must be concise, and have little dependencies, since the 
 * jar is loaded before the MultiTenant agent jars are added to the boot and
 * system class loaders.
 * 
 * The agent jar and its parameters are read from argentoDynamicService.properties
 * in the adaptor's folder:
 * 
 * startup.hook.java.agent.jar=...
 * dynamic.service.java.agent.jar=...
 * launch.adaptor.java.agent.params=...
 */
public class AgentStartupHookAdaptor implements Runnable {
	
	  // Using this flag, this class can determine if it was launched 
	  // from the AppDynamics Startup Hook method, or was launched from 
	  // the AppDynamics Dynamic Service method
	  private static boolean fromStartupHook = true;

	  // Tracks whether a launch was attempted and whether it failed
	  private static boolean wasLaunched = false;
	  private static boolean launchFailed = false;
	  private static String launchFailedReason = null;


	  /**
	   * The Instrumentation API for the AppDynamics APM Multi Tenant agent
	   */
	  private static Instrumentation instrumentation;
	  
	  
	  /**
	   * If launched from the APM Multi Tenant Agent Dynamic Service, then we allow the 
	   * process to call in here so we can capture the instrumentation object
	   */
	  public static boolean fromService(Instrumentation inInstrumentation, String inRuntimeDir) {
		  // Only the first call launches anything. Later calls just report the result of that
		  // first attempt, so the instrumentation and runtime dir passed on a repeat call are
		  // ignored.
		  if (wasLaunched) return didLaunch();
		  wasLaunched = true;
		  // Clearing this flag makes getAgentLaunchJar read dynamic.service.java.agent.jar instead
		  // of startup.hook.java.agent.jar.
		  fromStartupHook = false;
		  instrumentation = inInstrumentation;
		  runtimeDir = inRuntimeDir;
		  // main runs synchronously only until the premain thread is started. didLaunch therefore
		  // reflects failures up to that point, while exceptions thrown by the premain itself are
		  // only logged in run.
		  main(new String[0]);
		  return didLaunch();
	  }
	  
   /**
    * Used if called from the Dynamic Service 
    */
   private static AgentStartupHookAdaptor instance;
   /**
    * Lazily builds the shared instance. It returns null when initInstance declines, which happens
    * when a quiet stop is requested, and main then does nothing.
    */
   public static AgentStartupHookAdaptor getInstance() {
	   if (instance == null) {
		 instance = new AgentStartupHookAdaptor();
		 if (!instance.initInstance()) return null;
	   }
	   return instance;
   }
   
   /**
    * When non-null, openDynamicServiceLog uses this folder if no APM runtime dir is set, and run
    * passes it to the premain.
    */
   private static String overrideDefaultLogsDir = null;
   private static boolean useAPMLogFolder = false;
   public static boolean doUseAPMLogFolder() { return useAPMLogFolder; }

   /**
    * Full path of the current log file, or null before the first file log. renameDynamicServiceLog
    * replaces it.
    */
   public static String getDynamicServiceLog() { return dynamicServiceLog; }
	
   public static void setOverrideDefaultLogsDir(String inOverrideDefaultLogsDir) {
	   overrideDefaultLogsDir = inOverrideDefaultLogsDir;
   }            
   
   public static final String MT_AGENT_RUNTIME_DIR_PROPERTY = "multi.tenant.agent.runtime.dir";
   public static final String MT_AGENT_LOGS_DIR_PROPERTY = "multi.tenant.agent.logs.dir";
   /**
    * When the logs dir property has this value, the APM log folder is selected instead of a
    * literal directory.
    */
   public static final String MT_AGENT_APM_LOGS_DIR_FLAG = "apm";
	
	/**
	 * Checks whether the APM agent is configured with node reuse
	 * and no explicit node name
	 */
   private boolean isNodeReuse() {
	
		// An explicit node name, given either as a property or as an environment variable, turns
		// off node reuse. getProperty checks the upper-cased, underscored environment form first,
		// so the first name is also looked up as APPDYNAMICS_AGENT_NODENAME.
		if (getProperty("appdynamics.agent.nodeName") != null || getProperty("APPDYNAMICS_AGENT_NODE_NAME") != null) return false;
		return (getProperty("appdynamics.agent.reuse.nodeName", "false").equals("true") || getProperty("APPDYNAMICS_JAVA_AGENT_REUSE_NODE_NAME", "false").equals("true"));
   }

	   /**
	    * Sets the logs folder from the logs dir property; the override is dropped
	    * when the property is unset, node reuse is set, or an APM runtime dir is set
	    */
   public String setLoggingOverrideFolder() {
	   // Outside unit tests an unset property defaults to the "apm" flag. In unit tests the
	   // default is null, so the override is cleared below.
	   String logsDirProperty = getProperty(MT_AGENT_LOGS_DIR_PROPERTY, isFromUnitTest ? null : MT_AGENT_APM_LOGS_DIR_FLAG);
	   if (logsDirProperty != null) {
		   useAPMLogFolder = logsDirProperty.equals(MT_AGENT_APM_LOGS_DIR_FLAG);
		   // Example: the value "/var/log/mt" sets the override, while "apm" sets useAPMLogFolder
		   // and leaves any override given through setOverrideDefaultLogsDir unchanged.
		   if (!useAPMLogFolder) overrideDefaultLogsDir = logsDirProperty;
	   }
	   
	   // The override is also dropped when node reuse is on or an APM runtime dir exists.
	   // openDynamicServiceLog gives the runtime dir priority anyway.
	   if ((logsDirProperty==null) || isNodeReuse() || (apmRuntimeDirProperty != null)) overrideDefaultLogsDir = null;
	   return overrideDefaultLogsDir;
   }

	   private boolean initInstance() {
	    // Has to be computed first, because getProperty defaults and the logging paths depend on
	    // it.
	    isFromUnitTest = getProperty("multi.tenant.agent.unit.testing", "false").equals("true");
	    if (getProperty("multi.tenant.agent.quiet.stop", "false").equals("true")) return false;
		apmRuntimeDirProperty = getAPMRuntimeDirProperty();
		// adaptorLaunchDir must be set before any file logging. log writes to the file only once
		// this field is non-null, and loadProperties and the fallback log folder are both relative
		// to it.
		adaptorLaunchDir = new File(getAdaptorLaunchJar()).getParent();
		setLoggingOverrideFolder();
		return true;
	   }
	 	
	   /**
	    * Entry point for the startup hook path, where fromStartupHook stays true and runtimeDir
	    * stays null.
	    */
	   public static void main(String[] args) {
		 instance = getInstance();
		 if (instance == null) return;
		 instance.launch();
	   }
	   
	   private void launch()  {
	 		try {
				// This first log call lazily opens the log file through openDynamicServiceLog,
				// which sets canOpenLog.
				log("Now launching the AgentStartupHookAdaptor called by the Dynamic Service...launching from " + adaptorLaunchDir);
	    		// The first log call above opens the log file; if that failed, the launch is
	    		// abandoned and reported as failed through launchFailed.
	    		if (!canOpenLog) {
	    		  launchFailed = true;
	    		  launchFailedReason = "Could not launch Agent from Adaptor: the Dynamic Service Log could not be opened";
	    		  return;
	    		}
	    		if (apmRuntimeDirProperty != null) log("Detecting APM Agent Runtime Dir to be: " + apmRuntimeDirProperty);
	    		if (isNodeReuse()) log("Detecting APM Agent Node Reuse Set...");
	    		launchAgent();
	 		} catch (Exception e) {
	 		  // Any failure before the premain thread starts is recorded here, so fromService
	 		  // returns false.
	 		  launchFailed = true;
	 		  launchFailedReason = "Could not launch Agent from Adaptor: " + e;
	 		  logError(launchFailedReason);
	 		}
	 		return;
	   }
	    	
	   /**
	    * Also true when no launch was attempted, or when the properties file disabled the launch.
	    */
	   private static boolean didLaunch() {
		 return !launchFailed;
	   }
	   
	   private boolean isFromUnitTest;
	   private String adaptorLaunchDir;
	   private String apmRuntimeDirProperty;
	   /**
	    * Set by launchMTAgentStartupThread before the thread starts. run depends on it being
	    * non-null.
	    */
	   private Method premainMethod;
	   private String premainClassname;
	   private String agentParams;
	   /**
	    * Static so that renameDynamicServiceLog can swap it. It is handed to the premain, which
	    * shares the same stream.
	    */
	   private static FileOutputStream logStream;
	   private static String dynamicServiceLog;
	   private String rootDir;
	   /**
	    * Set only by fromService. It is null on the main path and is passed through unchanged to
	    * the premain.
	    */
	   private static String runtimeDir;
	   private static final String ARGENTO_EXTENSION_FOLDER = "argento-security-extension";
	   private static final String UNIT_TEST_MTAGENT_LOCATION = "mtAgent.jar";
	   private static final String UNIT_TEST_MTAGENT_PARAMS = "mtAgentConfig.yml";
	   private String agentJarFull;
	   private File agentJarF;
	   private String pid;
	   
	   private final static String VERSION = "1.0";
	   private static final String ERROR_TAG = "ERROR";
	   private static final String WARNING_TAG = "WARNING";
	   private static final String DEBUG_TAG = "DEBUG";
	   private static final String INFO_TAG = "INFO";
	   private static final String APPLICATION_NAME = "SecureAppDynamicService";


	   public AgentStartupHookAdaptor() { }
	   
	   /**
	    * Gets the adaptor Jar location
	    */
	   public String getAdaptorLaunchDir() { return adaptorLaunchDir; }
	   
	   private Properties loadProperties() throws Exception {
	    Properties props = new Properties();
	    // In unit tests no file is read and an empty Properties object is returned.
	    if (!isFromUnitTest)
	      props.load(new FileInputStream(adaptorLaunchDir + File.separator + 
	                                    "argentoDynamicService.properties"));
	    return props;
	   }
	   
	   private String getAgentLaunchJar(Properties properties, String adaptorLaunchDir) throws Exception {
		String agentJar = null;
		if (isFromUnitTest)
		  agentJar = UNIT_TEST_MTAGENT_LOCATION;
		else
		  agentJar = fromStartupHook ? properties.getProperty("startup.hook.java.agent.jar").trim() : properties.getProperty("dynamic.service.java.agent.jar").trim();
	    agentJarFull = null;
	  	agentJarF = new File(agentJar);
	    // The configured name is used as given when it exists relative to the current directory;
	    // otherwise it is taken relative to the adaptor dir. Example: "lib/mt.jar" missing from
	    // the current directory becomes <adaptorDir>/lib/mt.jar.
	    if (agentJarF.exists())
	      agentJarFull = agentJarF.getAbsolutePath();
	    else
	      agentJarFull = adaptorLaunchDir + File.separator + agentJar;
	    agentJarF = new File(agentJarFull);
	    if (!(new File(agentJarFull)).exists())
	      throw new Exception("Multi Tenant Agent Jar " + agentJarFull + " does not exist...");
	    String agentJarLib = (new File(agentJarFull)).getParent();
	    log("The AgentStartupHookAdaptor will be Launching Multi Tenant Java Agent Jar " + agentJarFull);
	    // Returns the jar's parent folder. getJarList resolves relative manifest class-path
	    // entries against it, and agentJarFull and agentJarF are set as side effects.
	    return agentJarLib;    
	   }
	   
	   private void launchAgent() throws Exception {
	   		
		    log("Launching Argento Dynamic Service via " + this.getClass().getName());
		    log("Current directory is " + new File(".").getAbsolutePath());
		    log("Adaptor directory is " + adaptorLaunchDir);
		    log("Are we doing Unit Tests? " + isFromUnitTest);
		    try {
		    	if (!isFromUnitTest)
		    	  setupArgentoExtensionFolder(adaptorLaunchDir);
			    Properties properties = loadProperties();
			    
			    if (isFromUnitTest)
			      agentParams = UNIT_TEST_MTAGENT_PARAMS; // for unit testing
				else {
					// Read before the enabled check, so a missing params key fails the launch even
					// when the service is disabled.
					agentParams = properties.getProperty("launch.adaptor.java.agent.params").trim();
					// Allow a dynamic service to explicitly state it doesn't want to launch
					if (!properties.getProperty("enabled", "true").trim().equalsIgnoreCase("true"))
					  return;
				}

 	    		// Also sets agentJarFull and agentJarF, which the calls below use.
 	    		String agentJarLib = getAgentLaunchJar(properties, adaptorLaunchDir);

			    log("StartupHookAdaptor is Launching from Adaptor Multi Tenant Java Agent Jar " + agentJarFull);

			    Map<String,String> manifestMap = new ConcurrentHashMap<String,String>();
			    // getManifestFile returns an error string instead of throwing. In that case the
			    // map stays empty, and the later Premain-Class lookup yields null, which makes
			    // class loading fail.
			    String manifest = getManifestFile(agentJarFull, manifestMap, new boolean[1]);
			    log("Adaptor Agent Manifest is " + manifest);
			    log("Adaptor Agent Manifest map is " + manifestMap);

			    // An instrumentation passed to fromService takes precedence. Otherwise it is
			    // fetched from the already-running APM agent.
			    if (instrumentation == null) instrumentation = getAppDynamicsAgentInstrumentation();
			    
			    ////////////////////////////////////////////////////////////////////////
			    // Now that we have the instrumentation, fix the boot and system loaders
			    // by adding the agent jar and required components to the boot and system
			    // loaders
			    ///////////////////////////////////////////////////////////////////////
			    fixUpClasspaths(agentJarLib,agentJarFull,agentJarF,manifestMap);

			    log("Adaptor Agent jar is now loaded in System Class Loader...");
			    
			    ////////////////////////////////////////////////////
			    // Load the Main Multi Tenant Boot Controller Class
			    ///////////////////////////////////////////////////
			    Class bootControllerClass = Class.forName("com.cisco.mtagent.boot.Controller", true, ClassLoader.getSystemClassLoader());
			    if (bootControllerClass == null) throw new Exception("Adaptor Agent Boot Class Controller cannot be found...");
			    log("Boot class " + bootControllerClass + " created, loader is " + bootControllerClass.getClassLoader());
		
			    // The Java version is only logged; nothing branches on it.
			    int version = getVersion();
			    log("Java version is " + version);
		
			    // Now launch the Multi Tenant Agent
			    launchMTAgentStartupThread(manifestMap);
				
			 } catch (Throwable e) {
				// Catches Throwable so that linkage errors from appending or loading classes are
				// also logged, then rethrows them as an Exception so that launch records the
				// failure.
				logError("Problem loading Adaptor for Multi-Tenant Agent: " + getStackTrace(e));
				throw new Exception("Problem loading Adaptor for Multi-Tenant Agent - Could not launch from directory " + adaptorLaunchDir + ", ERROR: " + getStackTrace(e));
			 }
	    }
	   
	  /**
  	   * 
  	   * Returns the folder where locally generated security rules can be stored
  	   * 
  	   */
  	  public String setupArgentoExtensionFolder(String fromDir) throws Exception {
  			
  		 // Only builds and logs the path; nothing is created on disk here.
  		 String dynamicServicesExtensionFolder = fromDir + File.separator + ARGENTO_EXTENSION_FOLDER;
  		 log("Preparing Dynamic Services folder " + dynamicServicesExtensionFolder);
  		 return dynamicServicesExtensionFolder;
  	  }

	  	private void launchMTAgentStartupThread(Map<String,String> manifestMap) throws Exception {
			premainClassname = manifestMap.get("Premain-Class");
			log("About to load the Adaptor Agent premain class...");
			// Loaded through the system loader, which can see the agent jar only after
			// fixUpClasspaths.
			Class premainClass = Class.forName(premainClassname, true, ClassLoader.getSystemClassLoader());
			log("Premain class loaded...");
			// The agent class must expose a public dynamicServicePremain with these eight
			// parameter types in this order. The argument array in run matches them position by
			// position.
			premainMethod = premainClass.getMethod("dynamicServicePremain", new Class[] { String.class, Instrumentation.class, String.class, 
								FileOutputStream.class, String.class, String.class, Object.class, String.class });
			premainMethod.setAccessible(true);
			log("Launching startup adaptor thread...");
			Thread t = new Thread(this);		    
			t.setName("Cisco-Multi-Tenant-Agent-Startup-Hook-Adapter-Thread");
			// As a daemon thread it does not keep the JVM alive, and launch returns before the
			// premain has run.
			t.setDaemon(true);
			t.start();
		}
	  	
	  	private Instrumentation getAppDynamicsAgentInstrumentation() throws Throwable {
	  		
		  	// Call in to the main AppDynamics Java Agent to get the instrumentation instance
		      
		      // Lets load the entry point class to the AppDynamics Java Agent
	  		  ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
		      // Resolved through the system loader without initializing it. The class is expected
		      // to have been loaded already by the running APM agent.
		      Class aep = Class.forName("com.fenvetra.ee.agent.appagent.AgentEntryPoint", false, systemLoader);
		      // Now lets get the method that returns the JavaAgent (encapsulating multi tenancy)
		      Method getJavaAgentMethod = aep.getDeclaredMethod("getJavaAgent");
		      // Allows the non-public static getJavaAgent to be invoked, with a null target since
		      // it is static.
		      getJavaAgentMethod.setAccessible(true);
		      // This will return the Java Agent for the AppDynamics agent loaded in the context
		      Object javaAgent = getJavaAgentMethod.invoke(null); 
		      log("The AppDynamics APM Multi Tenant Java Agent is: " + javaAgent);
		      // Now that we have the JavaAgent loaded, get the instrumentation handle from it
		      if (instrumentation == null) {
		      	  Class.forName("com.fenvetra.ee.agent.appagent.kernel.JavaAgent", false,   javaAgent.getClass().getClassLoader());
			      // getInstrumentation is looked up on the runtime class of the returned agent
			      // object and invoked on that instance.
			      Method instMethod = javaAgent.getClass().getDeclaredMethod("getInstrumentation");
			      instrumentation  = (Instrumentation)instMethod.invoke(javaAgent);
		      }
		      log("AppDynamics APM Instrumentation Handler is: " + instrumentation);
		      return instrumentation;
	  	}
	  	

	  	private void fixUpClasspaths(String agentJarLib, String agentJarFull, File agentJarF, Map<String,String> manifestMap) throws Exception {
		    List<JarFile> bootList = getJarList(agentJarLib, "Boot-Class-Path", manifestMap, null);
		    // The agent jar's own file name is added as an extra Class-Path entry, resolved like
		    // the others against the jar's folder.
		    List<JarFile> systemList = getJarList(agentJarLib, "Class-Path", manifestMap, agentJarF.getName());
	        for (int i = 0; i < bootList.size(); i++) {
	          log("Adding Adaptor Agent jar " + bootList.get(i).getName() + " to boot loader classpath...");
	          // Boot-Class-Path jars go to the bootstrap loader and Class-Path jars to the system
	          // loader, each in manifest order. instrumentation must be non-null here.
	          instrumentation.appendToBootstrapClassLoaderSearch(bootList.get(i));
	        }
	        for (int i = 0; i < systemList.size(); i++) {
		      log("Adding jar " + systemList.get(i).getName() + " to system loader classpath...");
		      instrumentation.appendToSystemClassLoaderSearch(systemList.get(i));
			}
		    log("Adding Agent Entry jar " + agentJarFull + " to system loader classpath...");
			// The agent jar is then appended to the system loader once more, this time by its full
			// path.
			instrumentation.appendToSystemClassLoaderSearch(new JarFile(agentJarFull));
	   }
	  
		// Run the Premain method (similar to main method) of the Multi Tenant Agent
		// in its own daemon thread
	    public void run() { 
	      try {
		       // Passes this adaptor as the Object argument. The log stream, log path and override
		       // dir are passed as they stand when the thread runs.
		       premainMethod.invoke(null, new Object[] { agentParams, instrumentation, apmRuntimeDirProperty, logStream, overrideDefaultLogsDir, dynamicServiceLog, this, runtimeDir });
		       log("Premain class " + premainClassname + " invoked...agent should be running...");
		  }
	      catch (Exception e) {
		      logError("Could not launch Premain class Exeception: " + getStackTrace(e));
			  // A reflective invoke wraps the premain's own exception in an
			  // InvocationTargetException, so the cause is logged separately.
			  if (e.getCause() != null)
			    logError("Could not launch Premain class Cause: " + getStackTrace(e.getCause()));
	      }
	    }

	 
	  
	  private int getVersion() {
	    String version = System.getProperty("java.version");
	    // Example: "1.8.0_292" starts with "1.", and substring(2,3) keeps the single digit "8".
	    if(version.startsWith("1.")) {
	      version = version.substring(2, 3);
	    } else {
	      int dot = version.indexOf(".");
	      // Example: "11.0.2" becomes "11", and "17-ea" has no dot but is cut at the hyphen to
	      // give "17".
	      if(dot != -1) { version = version.substring(0, dot); }
	      int slash = version.indexOf("-");
	      if (slash != -1) { version = version.substring(0, slash); }
	    }
	    return Integer.parseInt(version);
	  }
	  
	  private String getStackTrace(Throwable t) {
	   StringWriter sw = new StringWriter();
	   PrintWriter pw = new PrintWriter(sw);
	   t.printStackTrace(pw);
	   return sw.toString();
	  }

	  private String getAdaptorLaunchJar() {
		  URL launchJar = getClass().getClassLoader().getResource
		      (getClass().getName().replace('.', '/') + ".class");
	  	  // For a class inside a jar the URL file part looks like
	  	  // "file:/opt/x/adaptor.jar!/com/cisco/...class". The code expects the '!' separator to
	  	  // be present.
	  	  String location = launchJar.getFile();
	  	  try {
	  	    // The URL path is percent-encoded; a literal "+" is kept as is.
	  	    location = URLDecoder.decode(location.replace("+", "%2B"), "UTF-8");
	  	  } catch (UnsupportedEncodingException e) { }
	  	  if (location.startsWith("file:"))
	      location = location.substring("file:".length());
	  	  int index = location.indexOf("!");
	  	  // Example: cutting the path above at '!' leaves /opt/x/adaptor.jar, which is returned as
	  	  // an absolute path.
	  	  File launchJarF = new File(location.substring(0, index));
	  	  return launchJarF.getAbsolutePath();
	  }
	  
	  private String getManifestFile(String name, Map<String,String> map, boolean[] signed) {
	    try {
	      log("Opening ManifestFile in jar " + name);
	      // Turns encoded spaces back into spaces for paths that were not URL-decoded.
	      name = name.replace("%20"," ");
	      JarFile jarFile = new JarFile(name);
	      JarEntry je = jarFile.getJarEntry("META-INF/MANIFEST.MF");
	      if (je != null) {
	        // Code signers are recorded only in the caller's one-element array, if one was given.
	        if ((signed != null) && (je.getCodeSigners() != null) && (je.getCodeSigners().length > 0))
	          signed[0] = true;
	        return getManifest(jarFile,je,map);
	      }
	      log("Manifest was not found...");
	      return "Error; No Manifest found";
	    } catch (Exception e) {
	      logError("Error opening manifest: " + e);
	      return "Error with Manifest " + e.getMessage();
	    }
	  }
	  
	    private String getManifest(JarFile jar, JarEntry entry, Map<String,String> map) throws IOException {
	     log("Now getting the input stream for manifest in jar...");
	     InputStream is = jar.getInputStream(entry);
	     BufferedReader br = new BufferedReader(new InputStreamReader(is));
	     String line = null;
	     StringBuilder sb = new StringBuilder();
	     String[] args = null;
	     ArrayList<String> toAdd = new ArrayList<String>();
	     while((line = br.readLine())!=null){
	     	// Continuation lines in a manifest start with a single space. The space is stripped
	     	// and the text is joined to the previous entry without a separator, so "Class-Path:
	     	// lib/a.jar lib/b" followed by " .jar" becomes "lib/a.jar lib/b.jar".
	     	if (line.startsWith(" ")) line = line.substring(1);
	     	log("Reading from Manifest: " + line);
	       if (line.indexOf(":") >= 0)
	     	  toAdd.add(line);
	       else
	     	  toAdd.set(toAdd.size()-1, toAdd.get(toAdd.size()-1) + line);
	     }
	   	  for (int i = 0; i < toAdd.size(); i++) {
	   	    line = toAdd.get(i);
	        sb.append(line + "\n");
	   	    // Splitting on every colon keeps only the text between the first and second colon. For
	   	    // example, "Created-By: 1.8: x" maps to "1.8".
	   	    args = line.split(":");
	   	    if ((args.length >= 2) && (map != null))
	   	      map.put(args[0].trim(), args[1].trim());
	     }
	     return sb.toString();
	   }
	    
	    /**
	     * get the process ID
	     */
	    private String getPid() {
	      // The result is cached after the first call.
	      if (pid != null) return pid;
	      String name =
	           ManagementFactory.getRuntimeMXBean().getName();
	      int index = name.indexOf("@");
	      // The RuntimeMXBean name has the form "pid@host". For example, "12345@box" gives
	      // "12345".
	      pid = name.substring(0, index);
	      return pid;
	    }

	    /**
	     * Set only after the log stream opens. log skips file writes while this is false, and
	     * launch aborts on it.
	     */
	    private boolean canOpenLog = false;
	    
	    /**
	     * Allows the main Argento Security Agent to rename the logger once 
	     * it is launched
	     */
	    public static String renameDynamicServiceLog(String newFolder, StringBuilder errorBuffer) {
	    	try {
		    	// The stream is closed before the move, and the file keeps its name in newFolder.
		    	// It is then reopened in append mode so that later log lines continue in the same
		    	// file.
		    	logStream.close();
		    	File newFile = new File(newFolder + File.separator + (new File(dynamicServiceLog)).getName());
				(new File(dynamicServiceLog)).renameTo(newFile);
				if (!newFile.exists()) throw new Exception("Dynamic Log File " + newFile.getAbsolutePath() + " does not exist after rename...");
				dynamicServiceLog = newFile.getAbsolutePath();
				logStream = new FileOutputStream(dynamicServiceLog, true);
				return dynamicServiceLog;
	    	} catch (Exception e) {
	    		// On any failure the message is appended to errorBuffer and null is returned.
	    		errorBuffer.append(e.toString());
	    		return null;
	    	}
	    }
	    
	    private void openDynamicServiceLog() {
	        try {
	        	String initLogMessage = null;
	        	// Folder priority: the APM runtime dir, then the override dir, then the adaptor
	        	// dir. Only the first branch creates missing folders, under
	        	// <runtime>/argento-dynamic-service/logs.
	        	if (apmRuntimeDirProperty != null) {
	        		String rootDir = new File(apmRuntimeDirProperty) + File.separator + "argento-dynamic-service" + File.separator + "logs";
	        		dynamicServiceLog = rootDir + File.separator + "argentoDynamicService_" + getFileTimeStamp() + ".log";
	        		new File(rootDir).mkdirs();
	        		logStream = new FileOutputStream(dynamicServiceLog);
	        		initLogMessage = "Initial logging set from the APM Runtime setting: " + apmRuntimeDirProperty;
	        	} else if (overrideDefaultLogsDir != null) {
	        		dynamicServiceLog = overrideDefaultLogsDir + File.separator + "argentoDynamicService_" + getFileTimeStamp() + ".log";
	        		logStream = new FileOutputStream(dynamicServiceLog);
	        		initLogMessage = "Initial logging set from the override logs dir: " + overrideDefaultLogsDir;
	        	} else {
		        	dynamicServiceLog = adaptorLaunchDir + File.separator + "argentoDynamicService_" + getFileTimeStamp() + ".log";
		            logStream = new FileOutputStream(dynamicServiceLog);
		            initLogMessage = "Initial logging set in external services folder: " + adaptorLaunchDir;
	        	}
	            // Set before the first write, so the initial message below reaches the file.
	            // logStream is already non-null, so log does not try to reopen it.
	            canOpenLog = true;
				log(initLogMessage);
	       } catch (Throwable t) {
	    	    // The file log is unavailable, so diagnostics about permissions, owner and the
	    	    // security manager go to stdout. canOpenLog stays false.
	    	    File dynamicServiceLogF = new File(dynamicServiceLog);
	    	    File dynamicServiceLogFolderF = dynamicServiceLogF.getParentFile();
	    	    String folderInfo = " Exists: " + dynamicServiceLogFolderF.exists() + ", CanRead: " +           dynamicServiceLogFolderF.canRead() + ", CanWrite: " + dynamicServiceLogFolderF.canWrite();
	    	    String fileInfo = " Exists: " + dynamicServiceLogF.exists() + ", CanRead: " +           dynamicServiceLogF.canRead() + ", CanWrite: " + dynamicServiceLogF.canWrite();
	    	    System.out.println(">>>> MultiTenantAgent Dynamic Service error - could not open Dynamic Service Log " + dynamicServiceLog);
	    	    String user = System.getProperty("user.name");
	    	    System.out.println("     Running as user " + user);
	    	    if (!dynamicServiceLogFolderF.canWrite())
	    	      System.out.println("     Cannot write to parent folder " + dynamicServiceLogFolderF.getAbsolutePath());
	    	    String owner = null;
	    	    String logParent = (new File(dynamicServiceLog)).getParentFile().getAbsolutePath();
	    	    try {
	    	        owner = Files.getOwner(FileSystems.getDefault().getPath(logParent)).getName();
	    	        System.out.println("     MultiTenantAgent Dynamic Services Folder Owner " + Files.getOwner(FileSystems.getDefault().getPath(logParent)).getName());
	    	    } catch (Exception e) {
	    	    	System.out.println("     Could NOT get owner for MultiTenantAgent Dynamic Services Folder");
	    	    }
	    	    // The owner hint is also printed when the owner lookup failed, because a null
	    	    // owner never equals the user name.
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
	    }
	    
	    /**
	     * A new random UUID is generated for every log line, so no two lines share an id.
	     */
	    private String getId() { return UUID.randomUUID().toString(); }

		void logError(String msg) { 
			log(ERROR_TAG, msg);
		}

	    void log(String msg) {
	    	log(INFO_TAG, msg);
	    }
	    
		void log(String severityTag, String msg) {
		 try {
			// Until initInstance sets adaptorLaunchDir, messages go unformatted to stdout, except
			// in unit tests. After that, the first call opens the file.
			if (adaptorLaunchDir != null) {
				if (logStream == null) openDynamicServiceLog();
				msg = formatLogMessage(severityTag, new Date(), msg);
				if (canOpenLog) {
	    		   logStream.write((msg).getBytes());
	    		   logStream.flush();
				}
			} else if (!isFromUnitTest)
				System.out.println("Multi-Tenant-Agent-Dynamic-Service: " + msg);
		    // Unit tests echo every message to stdout in addition to any file write.
		    if (isFromUnitTest) System.out.println("Agent Startup HookAdapter=> " + msg);
		 } catch (Exception e) {
			// Write failures are caught here and reported on stdout, so logging does not stop the
			// launch.
			System.out.println("Can't write to the log in the Adaptor Launch Dir " + e + " , Security Manager exists?: " + System.getProperty("java.security.manager"));
		}
	  }

		private String getHostName() {
			String hostName = null;
			try {
			    // The host name is null when the local lookup fails, and appears as "null" in the
			    // log line.
			    hostName = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {}
			return hostName;
		}
		
		private String formatLogMessage(String severityTag, Date currentDate, String msg) {
			// Produces "severity  timestamp  host  app  pid  uuid  [Thread=name] message", with
			// two spaces between the leading fields and one newline at the end.
			return (new StringBuilder()).append(severityTag).append("  ").append(getISO_8601_Date(currentDate)).append("  ").append(getHostName()).append("  ").append(APPLICATION_NAME).append("  ").append(getPid()).append("  ").append(getId()).append("  [Thread=").append(Thread.currentThread().getName()).append("] ").append(msg).append("\n").toString();
		}
	    
	    /**
	     * Used only in log file names. Dots and hyphens separate the parts, so the name contains
	     * no colons.
	     */
	    private String getFileTimeStamp() { return new SimpleDateFormat("MM-dd-yyyy-hh.mm.ss").format(new Date()); }
	    /**
	     * The XXX pattern renders the zone offset as, for example, +01:00, or as Z for UTC.
	     */
	    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
	    private String getISO_8601_Date(Date date) { return dateFormat.format(date); }


	    // Used only in building up jar locations
	    private List<JarFile> getJarList(String agentDir, String attribute, 
	                                   Map<String,String> map, String extra) throws Exception {
	      List<JarFile> jarList = new ArrayList<JarFile>();
	      // The attribute value is a space-separated list. The extra name, when given, is appended
	      // as one more entry.
	      String cp = map.get(attribute);
	      if (extra != null) {
	        if (cp == null)
	      	  cp = extra;
	        else
	          cp = cp + " " + extra;
	      }
	      if (cp != null) {
	  	    String[] jars = cp.trim().split(" ");
	        for (int i = 0; i < jars.length; i++) {
	      	  // Every entry must end in .jar, otherwise the whole launch fails with this
	      	  // exception.
	      	  if (!jars[i].endsWith(".jar"))
	          	throw new Exception("You cannot have non jars in the Class-Path: " + jars[i]);
	          if (!(new File(jars[i])).exists())
	          	jars[i] = agentDir + File.separator + jars[i];
	          JarFile jf = new JarFile(jars[i]);
	          jarList.add(jf);
	  	    }
	      }
	      // The list is empty when the attribute is missing and no extra name is given.
	      return jarList;
	    }

	    private String getProperty(String name) { return getProperty(name,null); }
	    private String getProperty(String name, String def) {
	    	// The environment variable wins over the system property. Its name is the property
	    	// upper-cased with dots turned into underscores, so "multi.tenant.agent.logs.dir"
	    	// becomes MULTI_TENANT_AGENT_LOGS_DIR.
	    	String value = System.getenv(name.toUpperCase().replace(".", "_"));
	    	if (value == null) value = System.getProperty(name);
	    	return value == null ? def : value;
	    }
	    
	    /**
		 * Try the environment variable first,
		 * then the system properties
		 */
		private String getAPMRuntimeDirProperty() {
			String value = System.getenv("APPDYNAMICS_AGENT_BASE_DIR");
			if (value == null) value = System.getProperty("appdynamics.agent.runtime.dir");
			// As a last fallback, multi.tenant.agent.runtime.dir is read through getProperty,
			// where its environment form is again checked first. The result is null when none of
			// the sources is set.
			if (value == null) value = getProperty(MT_AGENT_RUNTIME_DIR_PROPERTY, null);
			return value;
		}
}
