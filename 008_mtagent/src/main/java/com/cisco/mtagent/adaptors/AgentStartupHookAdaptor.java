/*
 * Loads a multi-tenant Java agent jar into the running JVM and starts it, entered either through
 * main or through fromService with an Instrumentation handed in. initInstance reads settings from
 * environment variables and system properties and finds the adaptor's own directory. launch then
 * reads argentoDynamicService.properties there, picks the agent jar, parses its manifest and, when
 * no Instrumentation was given, fetches one by reflection from an already loaded APM agent. The
 * manifest's jars are appended to the bootstrap and system loader search paths, and a daemon
 * thread calls the Premain-Class's dynamicServicePremain, while progress goes to a lazily opened,
 * timestamped log file.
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
 * Kept as one shared instance: getInstance creates it, main launches it, and the same object later
 * runs as the startup thread's Runnable.
 */
public class AgentStartupHookAdaptor implements Runnable {
    /**
     * True unless entry came through fromService; getAgentLaunchJar uses it to choose between the
     * startup.hook and dynamic.service jar keys in the properties file.
     */
    private static boolean fromStartupHook = true;
    /**
     * Set on the first fromService call so repeated calls only report the earlier outcome instead
     * of launching again.
     */
    private static boolean wasLaunched = false;
    /**
     * Set by launch when the log cannot be opened or launchAgent throws; didLaunch reports its
     * negation.
     */
    private static boolean launchFailed = false;
    private static String launchFailedReason;
    /**
     * Either passed in through fromService or filled in by getAppDynamicsAgentInstrumentation;
     * fixUpClasspaths and run both need it non-null.
     */
    private static Instrumentation instrumentation;
    private static AgentStartupHookAdaptor instance;
    /**
     * Folder for the log file and the last argument to the premain; setLoggingOverrideFolder may
     * clear it or replace it, and it can also be set from outside through
     * setOverrideDefaultLogsDir.
     */
    private static String overrideDefaultLogsDir;

    private static final String ARGENTO_EXTENSION_FOLDER = "argento-security-extension";
    private static final String UNIT_TEST_MTAGENT_LOCATION = "mtAgent.jar";
    private static final String UNIT_TEST_MTAGENT_PARAMS = "mtAgentConfig.yml";
    private static final String VERSION = "1.0";

    private static final String ERROR_TAG = "ERROR";
    private static final String WARNING_TAG = "WARNING";
    private static final String DEBUG_TAG = "DEBUG";
    private static final String INFO_TAG = "INFO";
    private static final String APPLICATION_NAME = "SecureAppDynamicService";

    /**
     * When true, the properties file is skipped and the fixed mtAgent.jar and mtAgentConfig.yml
     * names are used, and log lines are echoed to standard output.
     */
    private boolean isFromUnitTest;

    private String adaptorLaunchDir;
    private String apmRuntimeDirProperty;
    /**
     * Filled in by launchMTAgentStartupThread and read only by run on the startup thread, together
     * with agentParams.
     */
    private Method premainMethod;
    private String premainClassname;
    private String agentParams;
    private FileOutputStream logStream;
    private String rootDir;
    private String agentJarFull;
    private File agentJarF;
    private String pid;


    private static boolean didLaunch() {
        return (launchFailed == false);
    }

    /**
     * If the quiet-stop setting makes getInstance return null, main returns without touching
     * launchFailed, so this still returns true.
     */
    public static boolean fromService(Instrumentation inInstrumentation) {
        if (wasLaunched) {
            return didLaunch();
        }
        wasLaunched = true;
        fromStartupHook = false;
        instrumentation = inInstrumentation;
        main(new String[0]);
        return didLaunch();
    }

    /**
     * Returns null when initInstance declines. main then stores that null back into the static
     * field, so a later call builds a fresh instance.
     */
    public static AgentStartupHookAdaptor getInstance() {
        if (instance == null) {
            instance = new AgentStartupHookAdaptor();
            if (instance.initInstance() == false) {
                return null;
            }
        }
        return instance;
    }

    public static void setOverrideDefaultLogsDir(String inOverrideDefaultLogsDir) {
        overrideDefaultLogsDir = inOverrideDefaultLogsDir;
    }

    /**
     * Resolves the log folder override. For example, multi.tenant.agent.logs.dir=/var/log/mt with
     * no APM runtime directory and no node-name reuse yields /var/log/mt. A null value, "no-apm"
     * (case-sensitive), node reuse or a known runtime directory clears it. A value equal to "apm"
     * in any case leaves whatever was set before.
     */
    public String setLoggingOverrideFolder() {
        boolean isNodeReuse = getProperty("appdynamics.agent.reuse.nodeName", "false").equals("true") || getProperty("APPDYNAMICS_JAVA_AGENT_REUSE_NODE_NAME", "false").equals("true");
        // Outside unit tests a missing setting defaults to the "apm" flag, which keeps any
        // previously set override; in unit tests it defaults to null, which clears it.
        String logsDirProperty = getProperty(AgentStartupHookAdaptor.MT_AGENT_LOGS_DIR_PROPERTY, isFromUnitTest ? null : AgentStartupHookAdaptor.MT_AGENT_APM_LOGS_DIR_FLAG);
        if (logsDirProperty == null || logsDirProperty.equals(AgentStartupHookAdaptor.MT_AGENT_NO_APM_LOGS_DIR_FLAG) || isNodeReuse == true || apmRuntimeDirProperty != null) {
            overrideDefaultLogsDir = null;
        } else if (logsDirProperty.equalsIgnoreCase(MT_AGENT_APM_LOGS_DIR_FLAG) == false) {
            overrideDefaultLogsDir = logsDirProperty;
        }
        return overrideDefaultLogsDir;
    }

    /**
     * Order matters: apmRuntimeDirProperty must be known before setLoggingOverrideFolder reads it,
     * and adaptorLaunchDir must be set before log writes to a file rather than to standard output.
     */
    private boolean initInstance() {
        isFromUnitTest = getProperty("multi.tenant.agent.unit.testing", "false").equals("true");

        // Quiet stop makes getInstance return null, so main launches nothing.
        if (getProperty("multi.tenant.agent.quiet.stop", "false").equals("true")) {
            return false;
        }

        apmRuntimeDirProperty = getAPMRuntimeDirProperty();
        // Parent directory of the jar holding this class; it anchors the properties file, relative
        // agent jar names and the default log location.
        adaptorLaunchDir = new File(getAdaptorLaunchJar()).getParent();
        setLoggingOverrideFolder();
        return true;
    }

    public static void main(String[] args) {
        instance = getInstance();
        if(instance == null) {
            return;
        }
        instance.launch();
    }

    private void launch() {
        try {
            // This first log call is what opens the log file through openDynamicServiceLog, so
            // canOpenLog holds its real value only after it.
            log("Now launching the AgentStartupHookAdaptor called by the Dynamic Service...launching from " + adaptorLaunchDir);

            // Without a log file the launch is abandoned and reported as failed through launchFailed.
            if (canOpenLog == false) {
                launchFailed = true;
                return;
            }

            if (apmRuntimeDirProperty != null) {
                log("Detecting APM Agent Runtime Dir to be: " + apmRuntimeDirProperty);
            }

            launchAgent();
        }
        catch (Exception e) {
            launchFailed = true;
            launchFailedReason = "Could not launch Agent from Adaptor: "+e;
            logError(launchFailedReason);
        }
    }

    public String getAdaptorLaunchDir() {
        return adaptorLaunchDir;
    }

    /**
     * Unit tests get an empty Properties, so every key lookup on it returns null.
     */
    private Properties loadProperties() throws Exception {
        Properties loader = new Properties();
        if (isFromUnitTest == false) {
            loader.load(new FileInputStream(adaptorLaunchDir + File.separator + "argentoDynamicService.properties"));
        }
        return loader;
    }

    /**
     * Besides returning the jar's directory, sets the agentJarFull and agentJarF fields that
     * launchAgent and fixUpClasspaths use afterwards. A missing property key makes trim throw, and
     * launchAgent catches that.
     */
    private String getAgentLaunchJar(Properties properties, String adaptorLaunchDir) throws Exception {
        String agentJar = null;
        if (isFromUnitTest) {
            agentJar = AgentStartupHookAdaptor.UNIT_TEST_MTAGENT_LOCATION;
        } else {
            agentJar = (fromStartupHook) ? properties.getProperty("startup.hook.java.agent.jar").trim() : properties.getProperty("dynamic.service.java.agent.jar").trim();
        }
        agentJarFull = null;

        // A jar name that exists relative to the current directory is used as is; otherwise it is
        // taken relative to the adaptor directory, for example mt.jar becomes <adaptorDir>/mt.jar.
        agentJarF=new File(agentJar);
        if (agentJarF.exists()) {
            agentJarFull=agentJarF.getAbsolutePath();
        }
        else{
            agentJarFull = adaptorLaunchDir + File.separator + agentJar;
        }
        agentJarF=new File(agentJarFull);

        // Checked after resolution so the message shows the full path that was tried.
        if (new File(agentJarFull).exists() == false){
            throw new Exception("Multi Tenant Agent Jar "+agentJarFull+" does not exist...");
        }

        String agentJarLib=new File(agentJarFull).getParent();
        log("The AgentStartupHookAdaptor will be Launching Multi Tenant Java Agent Jar "+agentJarFull);
        return agentJarLib;
    }


    /**
     * Steps run in a fixed order: properties, agent jar, manifest attributes, Instrumentation,
     * class path appends, boot class load, then the premain thread. Each step relies on fields or
     * the map filled by the one before. Any Throwable is logged and rethrown as an Exception
     * carrying the stack trace.
     */
    private void launchAgent() throws Exception {
        log("Launching Argento Dynamic Service via " + getClass().getName());
        log("Current directory is " + new File(".").getAbsolutePath());
        log("Adaptor directory is " + adaptorLaunchDir);
        log("Are we doing Unit Tests?: " + isFromUnitTest);
        try {
            if (isFromUnitTest == false) {
                setupArgentoExtensionFolder(adaptorLaunchDir);
            }

            Properties properties = loadProperties();
            if (isFromUnitTest) {
                agentParams = AgentStartupHookAdaptor.UNIT_TEST_MTAGENT_PARAMS;
            } else {
             // The key must be present outside unit tests; a null value fails on trim and the
             // launch is reported as failed.
             agentParams = properties.getProperty("launch.adaptor.java.agent.params").trim();
            }

            String agentJarLib=getAgentLaunchJar(properties, adaptorLaunchDir);

            log("StartupHookAdaptor is Launching from Adaptor Multi Tenant Java Agent Jar "+agentJarFull);


            boolean[] signed = new boolean[1];

            Map<String, String> mainAttributes = new ConcurrentHashMap<String, String>();
            // Fills mainAttributes from the manifest. On any read error it returns an error text
            // instead of throwing, leaving the map empty, so a later lookup such as Premain-Class
            // finds nothing.
            String manifest = getManifestFile(agentJarFull, mainAttributes, signed);
            log("Adaptor Agent Manifest is " + manifest);
            log("Adaptor Agent Manifest map is "+mainAttributes);

            // Only the startup-hook path reaches here without an Instrumentation; fromService
            // always sets one first.
            if (instrumentation == null) {
                instrumentation = getAppDynamicsAgentInstrumentation();
            }

            // The jars must be on the loader search paths before the Class.forName calls that
            // follow, which load agent classes through the system class loader.
            fixUpClasspaths(agentJarLib, agentJarFull, agentJarF, mainAttributes);
            log("Adaptor Agent jar is now loaded in System Class Loader...");

            // Loaded with initialization through the system loader, so it resolves only from the
            // jars just appended by fixUpClasspaths.
            Class bootControllerClass=Class.forName("com.cisco.mtagent.boot.Controller",true,ClassLoader.getSystemClassLoader());
            if(bootControllerClass==null){
                throw new Exception("Adaptor Agent Boot Class Controller cannot be found...");
            }

            log("Boot class "+bootControllerClass+" created, loader is "+bootControllerClass.getClassLoader());
            int version = getVersion();
            log("Java version is "+version);

            launchMTAgentStartupThread(mainAttributes);
            
        } catch (Throwable e) {
            logError("Problem loading Adaptor for Multi-Tenant Agent: "+getStackTrace(e));
            throw new Exception("Problem loading Adaptor for Multi-Tenant Agent - Could not launch from directory "+adaptorLaunchDir+", ERROR: "+getStackTrace(e));
        }
    }

    /**
     * Only builds and logs the extension folder path under the given directory; it creates
     * nothing, and launchAgent ignores the returned path.
     */
    public String setupArgentoExtensionFolder(String fromDir) throws Exception {
       String dynamicServicesExtensionFolder = fromDir + File.separator + ARGENTO_EXTENSION_FOLDER;
       log("Preparing Dynamic Services folder " + dynamicServicesExtensionFolder);
       return dynamicServicesExtensionFolder;
    }

    /**
     * Looks up dynamicServicePremain(String, Instrumentation, String, FileOutputStream, String) on
     * the manifest's Premain-Class and hands it to a new thread that calls run. The method and
     * parameters live in fields because run takes no arguments.
     */
    private void launchMTAgentStartupThread(Map<String, String> mainAttributes) throws Exception {
        premainClassname = mainAttributes.get("Premain-Class");
        log("About to load the Adaptor Agent premain class...");
        Class premainClass = Class.forName(premainClassname,true,ClassLoader.getSystemClassLoader());
        log("Premain class loaded...");
        premainMethod = premainClass.getMethod("dynamicServicePremain", String.class, Instrumentation.class, String.class, FileOutputStream.class, String.class);
        premainMethod.setAccessible(true);
        log("Launching startup adaptor thread...");
        Thread t = new Thread(this);
        t.setName("Cisco-Multi-Tenant-Agent-Startup-Hook-Adapter-Thread");
        // As a daemon, the startup thread does not keep the JVM alive if the application exits
        // while the premain is still running.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Works only when the APM agent's entry class is reachable from the system class loader;
     * otherwise Class.forName throws and the launch fails. The static getJavaAgent is called
     * through reflection with setAccessible, and getInstrumentation is then called on the returned
     * object.
     */
    private Instrumentation getAppDynamicsAgentInstrumentation() throws Throwable {
        // Call the following
        //   com.fenvetra.ee.agent.appagent.AgentEntryPoint.getJavaAgent().getInstrumentation():
        //     to get the initialised instrumentation of the AppDynamics APM Java agent.
        ClassLoader systemLoader = ClassLoader.getSystemClassLoader();

        Class aep = Class.forName("com.fenvetra.ee.agent.appagent.AgentEntryPoint",false,systemLoader);
        Method getJavaAgentMethod = aep.getDeclaredMethod("getJavaAgent");
        getJavaAgentMethod.setAccessible(true);
        Object javaAgent = getJavaAgentMethod.invoke(null);

        log("The AppDynamics APM Multi Tenant Java Agent is: "+javaAgent);

        if(instrumentation==null){
            // Checks that the kernel class is visible through the agent object's own class loader,
            // throwing ClassNotFoundException if it is not; the result is not kept.
            Class.forName("com.fenvetra.ee.agent.appagent.kernel.JavaAgent",false,javaAgent.getClass().getClassLoader());
            Method instMethod=javaAgent.getClass().getDeclaredMethod("getInstrumentation");
            instrumentation=(Instrumentation)instMethod.invoke(javaAgent);
        }
        log("AppDynamics APM Instrumentation Handler is: "+instrumentation);
        return instrumentation;
    }

    /**
     * Boot-Class-Path jars go to the bootstrap search path. Class-Path jars, plus the agent jar's
     * own file name resolved against its directory, go to the system search path, and the agent
     * jar is appended by full path at the end.
     */
    private void fixUpClasspaths(String agentJarLib, String agentJarFull, File agentJarF, Map<String, String> mainAttributes) throws Exception {
        List<JarFile> bootList=getJarList(agentJarLib, "Boot-Class-Path",mainAttributes, null);
        List<JarFile> systemList=getJarList(agentJarLib, "Class-Path",mainAttributes, agentJarF.getName());

        for(int i=0;i<bootList.size();i++){
            log("Adding Adaptor Agent jar " + bootList.get(i).getName()+" to boot loader classpath...");
            instrumentation.appendToBootstrapClassLoaderSearch(bootList.get(i));
        }

        for(int i=0;i<systemList.size();i++){
            log("Adding jar "+systemList.get(i).getName() + " to system loader classpath...");
            instrumentation.appendToSystemClassLoaderSearch(systemList.get(i));
        }
        log("Adding Agent Entry jar " + agentJarFull + " to system loader classpath...");
        instrumentation.appendToSystemClassLoaderSearch(new JarFile(agentJarFull));
    }

    /**
     * Runs on the daemon thread started by launchMTAgentStartupThread. The premain is static,
     * hence the null target. Errors are only logged, because launch has already returned by the
     * time they happen.
     */
    @Override
    public void run() {
        try {
            premainMethod.invoke(null, agentParams, instrumentation, apmRuntimeDirProperty, logStream, overrideDefaultLogsDir);
            log("Premain class "+premainClassname+" invoked...agent should be running...");
        }
        catch(Exception e) {
            logError("Could not launch Premain class Exeception: "+getStackTrace(e));
            // A premain that throws arrives wrapped in an InvocationTargetException, so the cause
            // carries the agent's own error.
            if (e.getCause() != null) {
                logError("Could not launch Premain class Cause: "+getStackTrace(e.getCause()));
            }
        }
    }

    /**
     * Returns the major Java version. For example, 1.8.0_292 starts with 1. and gives 8 from
     * position 2, 11.0.2 is cut at the first dot to 11, and 17-ea has no dot and is cut at the
     * dash to 17.
     */
    private int getVersion(){
        String version=System.getProperty("java.version");
        if(version.startsWith("1.")){
            version=version.substring(2,3);
        }
        else{
            int dot=version.indexOf(".");
            if(dot!=-1){
                version=version.substring(0,dot);
            }
            int slash=version.indexOf("-");
            if(slash!=-1){
                version=version.substring(0,slash);
            }
        }
        return Integer.parseInt(version);
    }

    private String getStackTrace(Throwable t){
        StringWriter sw=new StringWriter();
        PrintWriter pw=new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Finds the jar containing this class from its own resource URL. For
     * jar:file:/opt/x/a.jar!/com/.../AgentStartupHookAdaptor.class, getFile gives
     * file:/opt/x/a.jar!/..., the file: prefix is dropped, and text before "!" yields
     * /opt/x/a.jar. A class loaded from a directory has no "!", so substring with -1 throws.
     */
    private String getAdaptorLaunchJar() {
        URL launchJar = getClass().getClassLoader().getResource(getClass().getName().replace('.', '/') + ".class");
        String location = launchJar.getFile();
        if (location.startsWith("file:")) {
            location = location.substring("file:".length());
        }
        int index = location.indexOf("!");
        // Only %20 is turned back into a space; other percent escapes stay as they are.
        File launchJarF = new File(location.substring(0, index).replace("%20", " "));
        return launchJarF.getAbsolutePath();
    }

    /**
     * signed[0] becomes true when the manifest entry reports at least one code signer. All errors
     * become a returned message string, so callers must rely on the map rather than on an
     * exception.
     */
    private String getManifestFile(String name, Map<String, String> map, boolean[] signed) {
        try {
            log("Opening ManifestFile in jar " + name);
            name = name.replace("%20", " ");
            JarFile jarFile = new JarFile(name);
            JarEntry je = jarFile.getJarEntry("META-INF/MANIFEST.MF");
            if (je != null) {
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
     * Joins continuation lines, then splits each entry at ":". Only the text between the first and
     * second colon is stored as the value, so "Premain-Class: a.B" maps Premain-Class to a.B, but
     * a value that itself contains a colon is cut short. The raw text is returned as well, one
     * entry per line.
     */
    private String getManifest(JarFile jar, JarEntry entry, Map<String, String> map) throws IOException {
        log("Now getting the input stream for manifest in jar...");
        InputStream is = jar.getInputStream(entry);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line = null;
        StringBuilder sb = new StringBuilder();
        String[] args = null;
        List<String> toAdd = new ArrayList<String>();
        while ((line = br.readLine()) != null) {
            log("Reading from Manifest: " + line.trim());
            if (line.indexOf(":") >= 0) {
                toAdd.add(line);
            } else {
                // A line with no colon is a manifest continuation line. Only its single leading
                // space is dropped before it is joined onto the previous entry, so wrapped long
                // Class-Path values come back whole. This assumes the first line read
                // holds a colon; otherwise index -1 throws.
                toAdd.set(toAdd.size() - 1, toAdd.get(toAdd.size() - 1) + (line.startsWith(" ") ? line.substring(1) : line.trim()));
            }
        }
        for (int i = 0; i < toAdd.size(); i++) {
            line = toAdd.get(i);
            sb.append(line + "\n");
            args = line.split(":");
            if (args.length >= 2 && map != null) {
                map.put(args[0].trim(), args[1].trim());
            }
        }
        return sb.toString();
    }

    /**
     * Cached after the first call. It takes the text before "@" in the runtime MXBean name, so a
     * name without "@" makes substring throw, and log catches that.
     */
    private String getPid() {
        if (pid != null) {
            return pid;
        }
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int index = name.indexOf("@");
        pid = name.substring(0, index);
        return pid;
    }

    /**
     * Set only after the log stream opens; while false, log formats lines but writes nothing to
     * the file.
     */
    private boolean canOpenLog = false;

    /**
     * Picks the log folder in order: <APM runtime dir>/argento-dynamic-service/logs (created if
     * missing), then overrideDefaultLogsDir (not created), then the adaptor directory. On failure
     * it prints diagnostics to standard output and leaves logStream null, so the next log call
     * tries again and prints them again.
     */
    private void openDynamicServiceLog() {
        String writeLog = null;
        try {
            if (apmRuntimeDirProperty != null) {
                String rootDir = new File(apmRuntimeDirProperty) + File.separator + "argento-dynamic-service" + File.separator + "logs";
                writeLog = rootDir + File.separator + "argentoDynamicService_" + getFileTimeStamp() + ".log";
                new File(rootDir).mkdirs();
                logStream = new FileOutputStream(writeLog);
            } else if (overrideDefaultLogsDir != null) {
                writeLog = overrideDefaultLogsDir + File.separator + "argentoDynamicService_" + getFileTimeStamp() + ".log";
                logStream = new FileOutputStream(writeLog);
            } else {
                writeLog = adaptorLaunchDir + File.separator + "argentoDynamicService_" + getFileTimeStamp() + ".log";
                logStream = new FileOutputStream(writeLog);
            }
            canOpenLog = true;
        } catch (Throwable t) {
            File writeLogF = new File(writeLog);

            File writeLogFolderF = writeLogF.getParentFile();

            // Existence and access flags for both the folder and the file go into the printed
            // advice, so the cause can be read from console output alone.
            String folderInfo = " Exists: " + writeLogFolderF.exists() + ", CanRead: " + writeLogFolderF.canRead() + ", CanWrite: " + writeLogFolderF.canWrite();
            String fileInfo = " Exists: " + writeLogF.exists() + ", CanRead: " + writeLogF.canRead() + ", CanWrite: " + writeLogF.canWrite();

            System.out.println(">>>> MultiTenantAgent Dynamic Service error - could not open Dynamic Service Log " + writeLog);

            String user = System.getProperty("user.name");
            System.out.println("     Running as user " + user);
            
            if (writeLogFolderF.canWrite() == false) {
                System.out.println("     Cannot write to parent folder " + writeLogFolderF.getAbsolutePath());
            }

            String owner = null;
            String logParent = new File(writeLog).getParentFile().getAbsolutePath();
            try {
                owner = Files.getOwner(FileSystems.getDefault().getPath(logParent)).getName();
                System.out.println("     MultiTenantAgent Dynamic Services Folder Owner " + Files.getOwner(FileSystems.getDefault().getPath(logParent)).getName());
            }
            catch (Exception e) {
                System.out.println("     Could NOT get owner for MultiTenantAgent Dynamic Services Folder");
            }
            // Also taken when the owner lookup failed and owner stayed null.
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

    private String getId() {
        return UUID.randomUUID().toString();
    }

    void logError(String msg) {
        log(ERROR_TAG, msg);
    }

    void log(String msg) {
        log(INFO_TAG, msg);
    }

    /**
     * With no adaptorLaunchDir yet, messages go to standard output, except in unit tests, which
     * echo below instead. When a folder is known, the first call opens the log file. Write errors
     * are printed rather than thrown, so logging never stops the launch.
     */
    void log(String severityTag, String msg) {
        try{
            if (adaptorLaunchDir != null) {
                if (logStream == null) { // If we haven't opened the log for any reason, then do that now.
                    openDynamicServiceLog();
                }
                msg = formatLogMessage(severityTag, new Date(), msg);
                if (canOpenLog) {
                    logStream.write(msg.getBytes());
                    logStream.flush();
                }
            }
            else if (isFromUnitTest == false) {
                System.out.println("Multi-Tenant-Agent-Dynamic-Service: "+msg);
            }
            // In unit tests each message is also printed; once adaptorLaunchDir is set, it is the
            // fully formatted line.
            if (isFromUnitTest) {
                System.out.println("Agent Startup HookAdapter=> "+msg);
            }
        }
        catch (Exception e) {
            System.out.println("Can't write to the log in the Adaptor Launch Dir "+e+" , Security Manager exists?: "+System.getProperty("java.security.manager"));
        }
    }

    /**
     * Returns null when the local host cannot be resolved, which then appears as "null" in the log
     * line.
     */
    private String getHostName() {
        String hostName = null;

        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
        }
        
        return hostName;
    }

    /**
     * Fields are separated by two spaces: severity, ISO-8601 time, host, application name, cached
     * pid, a fresh random UUID per line, and the thread name in brackets, then the message and a
     * newline.
     */
    private String formatLogMessage(String severityTag, Date currentDate, String msg) {
        return new StringBuilder()
                .append(severityTag)
                .append("  ")
                .append(getISO_8601_Date(currentDate))
                .append("  ")
                .append(getHostName())
                .append("  ")
                .append(APPLICATION_NAME)
                .append("  ")
                .append(getPid())
                .append("  ")
                .append(getId())
                .append("  ")
                .append("[Thread=")
                .append(Thread.currentThread().getName())
                .append("] ")
                .append(msg)
                .append("\n")
                .toString();
    }

    /**
     * Used in log file names, so each launch gets its own file; hh is the 12-hour clock, with no
     * AM/PM marker.
     */
    private String getFileTimeStamp() {
        return new SimpleDateFormat("MM-dd-yyyy-hh.mm.ss").format(new Date());
    }

    /**
     * XXX prints the zone offset with a colon, as in the example on the method below.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

    private String getISO_8601_Date(Date date) { // 2014-08-19T12:05:41-07:00
        return dateFormat.format(date);
    }

    /**
     * Reads a space-separated manifest attribute and appends the optional extra name. Each entry
     * must end in .jar or the whole call throws. An entry that exists relative to the current
     * directory is used as is; otherwise it is resolved against agentDir, so lib/boot.jar with
     * /opt/mt becomes /opt/mt/lib/boot.jar. Two spaces in a row give an empty entry, which fails
     * the .jar check.
     */
    private List<JarFile> getJarList(String agentDir, String attribute, Map<String, String> mainAttributes, String extra) throws Exception {
        List<JarFile> jarList=new ArrayList<JarFile>();
        String cp=mainAttributes.get(attribute);
        if(extra!=null){
            if(cp==null){
                cp=extra;
            }
            else{
                cp=cp+" "+extra;
            }
        }
        if(cp!=null){
            String[] jars=cp.trim().split(" ");
            for(int i=0;i<jars.length;i++){
                if(jars[i].endsWith(".jar")==false) throw new Exception("You cannot have non jars in the Class-Path: "+jars[i]);
                if(new File(jars[i]).exists()==false){
                    jars[i]=agentDir+File.separator+jars[i];
                }
                // Opening the JarFile throws if the resolved path does not exist, which aborts the
                // launch.
                JarFile jf=new JarFile(jars[i]);
                jarList.add(jf);
            }
        }
        return jarList;
    }

    private String getProperty(String name) {
        return getProperty(name,null);
    }

    /**
     * An environment variable named by upper-casing and turning dots into underscores wins over
     * the system property. For example, multi.tenant.agent.logs.dir is looked up first as
     * MULTI_TENANT_AGENT_LOGS_DIR; def is returned only when both are absent.
     */
    private String getProperty(String name, String def) {
        String value = System.getenv(name.toUpperCase().replace(".", "_"));
        if (value == null) {
            value = System.getProperty(name);
        }
        return value == null ? def : value;
    }

    /**
     * Checked in order: the APPDYNAMICS_AGENT_BASE_DIR environment variable, the
     * appdynamics.agent.runtime.dir system property, then multi.tenant.agent.runtime.dir through
     * getProperty. A non-null result moves the log under that directory, clears the log folder
     * override and is passed to the premain.
     */
    private String getAPMRuntimeDirProperty() {
        String value = System.getenv("APPDYNAMICS_AGENT_BASE_DIR");
        if (value == null) {
            value = System.getProperty("appdynamics.agent.runtime.dir");
        }
        if (value == null) {
            value = getProperty(AgentStartupHookAdaptor.MT_AGENT_RUNTIME_DIR_PROPERTY, null);
        }
        return value;
    }

    public static final String MT_AGENT_RUNTIME_DIR_PROPERTY = "multi.tenant.agent.runtime.dir";
    public static final String MT_AGENT_LOGS_DIR_PROPERTY = "multi.tenant.agent.logs.dir";
    /**
     * setLoggingOverrideFolder compares against this flag without regard to case, but against the
     * no-apm flag below with case.
     */
    public static final String MT_AGENT_APM_LOGS_DIR_FLAG = "apm";
    public static final String MT_AGENT_NO_APM_LOGS_DIR_FLAG = "no-apm";
}
