/*
 * Bootstraps a second Java agent jar into the running JVM, either as a startup hook through main()
 * or from the host's dynamic service through fromService. One shared instance finds the directory
 * of its own jar and writes a timestamped log there. On first run it unpacks the extension zip,
 * then reads a properties file to choose the agent jar and its parameters, and parses that jar's
 * manifest. The manifest's Boot-Class-Path and Class-Path jars, and then the agent jar itself, are
 * appended to the bootstrap and system loaders through Instrumentation. A daemon thread then calls
 * dynamicServicePremain on the manifest's Premain-Class.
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
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AgentStartupHookAdaptor implements Runnable {

	/**
	 * Stays true on the main() path. fromService clears it, so getAgentLaunchJar reads the
	 * dynamic.service key instead of the startup.hook key.
	 */
	private static boolean					fromStartupHook				= true;
	/**
	 * Set before launching, so a repeated fromService call returns the earlier outcome without
	 * launching again.
	 */
	private static boolean					wasLaunched					= false;
	/**
	 * Only set when launchAgent throws inside main(). An exception raised later in the premain
	 * thread never sets it.
	 */
	private static boolean					launchFailed				= false;
	private static String					launchFailedReason;
	private static Instrumentation			instrumentation;
	private static AgentStartupHookAdaptor	instance;

	public static String					ARGENTO_EXTENSION_FOLDER	= "argento-security-extension";

	private static String					UNIT_TEST_MTAGENT_LOCATION	= "mtAgent.jar";
	private static String					UNIT_TEST_MTAGENT_PARAMS	= "mtAgentConfig.yml";

	/**
	 * Forms part of the zip name that setupArgentoExtensionFolder unpacks: folder name + "-" +
	 * VERSION + ".zip".
	 */
	private static String					VERSION						= "1.0";

	private boolean							isFromUnitTest;
	private String							adaptorLaunchDir;
	private Method							premainMethod;
	private String							premainClassname;
	private String							agentParams;
	private FileOutputStream				logStream;
	/**
	 * Static and shared by log and fromService; only fromService assigns it.
	 */
	private static boolean					debugDynamicService			= false;

	private String							agentJarFull;
	private File							agentJarF;

	/**
	 * Returns whether the launch did not fail. A repeated call only reports the first call's
	 * result.
	 */
	public static boolean fromService(Instrumentation inInstrumentation, boolean inDebugDynamicService) {

		if (wasLaunched) {
			if (debugDynamicService)
				System.out.println("Multi-Tenant-Agent-Dynamic-Service: already has been launched...returning");
			return didLaunch();
		}

		// Instrumentation is stored before main() runs, so launchAgent uses it and skips the
		// reflective lookup.
		debugDynamicService = inDebugDynamicService;
		wasLaunched = true;
		fromStartupHook = false;
		instrumentation = inInstrumentation;
		AgentStartupHookAdaptor.main(new String[] {});
		return didLaunch();
	}

	/**
	 * Lazily creates the one shared instance. initInstance runs after the assignment because it
	 * writes through the static field instance.
	 */
	public static AgentStartupHookAdaptor getInstance() {
		if (instance == null) {
			instance = new AgentStartupHookAdaptor();
			instance.initInstance();
		}
		return instance;
	}

	private void initInstance() {
		instance.isFromUnitTest = AgentStartupHookAdaptor.getProperty("multi.tenant.agent.unit.testing", "false").equals("true");
		// getLaunchJar logs before adaptorLaunchDir is set, so that message reaches stdout only in
		// unit-test or debug mode and is never written to the file.
		instance.adaptorLaunchDir = new File(getLaunchJar()).getParent();

	}

	public static void main(String[] args) {
		instance = AgentStartupHookAdaptor.getInstance();
		try {
			instance.launchAgent();
		} catch (Exception e) {
			launchFailed = true;
			launchFailedReason = "Could not launch Agent from Adaptor: " + e;
			instance.log(launchFailedReason);
		}

	}

	public static boolean didLaunch() {
		return !launchFailed;
	}

	public String getAdaptorLaunchDir() {
		return adaptorLaunchDir;
	}

	/**
	 * In unit-test mode this returns an empty Properties, because that mode reads only the fixed
	 * test constants.
	 */
	private Properties loadProperties() throws Exception {
		Properties props = new Properties();

		if (!isFromUnitTest) {
			props.load(new FileInputStream(adaptorLaunchDir + File.separator + "argentoDynamicService.properties"));
		}
		return props;
	}

	/**
	 * Returns the agent jar's directory and, as a side effect, sets agentJarFull and agentJarF for
	 * launchAgent. For example, "lib/agent.jar" that does not exist relative to the working
	 * directory becomes "<adaptorDir>/lib/agent.jar", and the method returns "<adaptorDir>/lib".
	 */
	public String getAgentLaunchJar(Properties properties, String adaptorLaunchDir) throws Exception {
		String agentJar = null;
		if (isFromUnitTest) {
			agentJar = UNIT_TEST_MTAGENT_LOCATION;
		} else {
			// A missing key here makes trim() throw a NullPointerException, and launchAgent
			// reports it as a launch failure.
			agentJar = fromStartupHook ? properties.getProperty("startup.hook.java.agent.jar").trim() : properties.getProperty("dynamic.service.java.agent.jar")
					.trim();
		}

		agentJarFull = null;

		// first check if we have a full path...
		agentJarF = new File(agentJar);
		if (agentJarF.exists()) {
			agentJarFull = agentJarF.getAbsolutePath();
		} else
			agentJarFull = adaptorLaunchDir + File.separator + agentJar;

		// Verify it exists...
		agentJarF = new File(agentJarFull);
		if (!new File(agentJarFull).exists()) {
			throw new Exception("Multi Tenant Agent Jar " + agentJarFull + " does not exist...");
		}

		String agentJarLib = new File(agentJarFull).getParent();
		log("The AgentStartupHookAdaptor will be Launching Multi Tenant Java Agent Jar " + agentJarFull);

		return agentJarLib;

	}

	/**
	 * The order matters: the extension folder, then properties, jar and manifest, then
	 * instrumentation, then classpaths, and only then class loading and the premain thread. Any
	 * Throwable is logged with its stack trace and rethrown as an Exception for main().
	 */
	private void launchAgent() throws Exception {

		log("Launching Argento Dynamic Service via " + this.getClass().getName());
		log("Current directory is " + new File(".").getAbsolutePath());
		log("Adaptor directory is " + adaptorLaunchDir);
		log("Are we doing Unit Tests?: " + isFromUnitTest);

		try {

			if (!isFromUnitTest) {
				setupArgentoExtensionFolder(adaptorLaunchDir);
			}

			Properties properties = loadProperties();

			if (isFromUnitTest) {
				agentParams = UNIT_TEST_MTAGENT_PARAMS;
			} else {
				agentParams = properties.getProperty("launch.adaptor.java.agent.params").trim();
			}

			String agentJarLib = getAgentLaunchJar(properties, adaptorLaunchDir);

			log("StartupHookAdaptor is Launching from Adaptor Multi Tenant Java Agent Jar " + agentJarFull);

			// getManifestFile fills this map. The signed flag array is created inline and not read
			// afterwards.
			Map<String, String> manifestMap = new ConcurrentHashMap<String, String>();
			String manifest = getManifestFile(agentJarFull, manifestMap, new boolean[1]);
			log("Adaptor Agent Manifest is " + manifest);
			log("Adaptor Agent Manifest map is " + manifestMap);

			// Only taken on the main() path, where no Instrumentation was passed in.
			if (instrumentation == null)
				instrumentation = getAppDynamicsAgentInstrumentation();

			// Must come before the Class.forName calls below, since the boot Controller and
			// premain classes are found through the jars appended here.
			fixUpClasspaths(agentJarLib, agentJarFull, agentJarF, manifestMap);
			log("Adaptor Agent jar is now loaded in System Class Loader...");

			// Passing initialize=true runs the Controller's static initializer now.
			Class bootControllerClass = Class.forName("com.cisco.mtagent.boot.Controller", true, ClassLoader.getSystemClassLoader());
			if (bootControllerClass == null)
				throw new Exception("Adaptor Agent Boot Class Controller cannot be found...");

			log("Boot class " + bootControllerClass + " created, loader is " + bootControllerClass.getClassLoader());
			getVersion();
			launchMTAgentStartupThread(manifestMap);

		} catch (Throwable e) {
			log("Problem loading Adaptor for Multi-Tenant Agent: " + getStackTrace(e));
			throw new Exception("Problem loading Adaptor for Multi-Tenant Agent - Could not launch from directory " + adaptorLaunchDir + ", ERROR: " + getStackTrace(e));
		}

	}

	/**
	 * Unpacks the zip only when the folder is absent. An existing folder is kept as it is,
	 * whatever it contains.
	 */
	public String setupArgentoExtensionFolder(String fromDir) throws Exception {
		String unzippedHere = null;
		String offsetFromAdaptor = fromDir + File.separator;
		unzippedHere = offsetFromAdaptor + ARGENTO_EXTENSION_FOLDER;
		log("Checking folder " + unzippedHere + " to see if it exists...");
		File f = new File(unzippedHere);
		if (!f.exists()) {
			log("No, let's unzip and create the folder...");
			unzip(offsetFromAdaptor + ARGENTO_EXTENSION_FOLDER + "-" + VERSION + ".zip", unzippedHere);
		} else
			log("Yes, let's leave the folder alone...");

		return unzippedHere;
	}

	private void launchMTAgentStartupThread(Map<String, String> manifestMap) throws Exception {
		// If the manifest has no Premain-Class, forName receives null and throws, and launchAgent
		// reports it.
		premainClassname = manifestMap.get("Premain-Class");
		log("About to load the Adaptor Agent premain class...");
		Class premainClass = Class.forName(premainClassname, true, ClassLoader.getSystemClassLoader());

		log("Premain class loaded...");

		// Looks up this fixed method name with (String, Instrumentation) parameters rather than
		// the standard premain. getMethod only finds public methods.
		premainMethod = premainClass.getMethod("dynamicServicePremain", new Class[] { String.class, Instrumentation.class });
		premainMethod.setAccessible(true);

		log("Launching startup adaptor thread...");
		// The thread is a daemon, so it does not keep the JVM alive. launchAgent returns before
		// premain runs, so didLaunch cannot reflect a premain failure.
		Thread t = new Thread(this);
		t.setName("Cisco-Multi-Tenant-Agent-Startup-Hook-Adapter-Thread");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Gets the host agent's Instrumentation in two reflective steps. First it calls the static
	 * getJavaAgent on the host entry-point class from the system loader, then getInstrumentation
	 * on the object that call returns.
	 */
	private Instrumentation getAppDynamicsAgentInstrumentation() throws Throwable {
		ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
		Class aep = Class.forName("com.fenvetra.ee.agent.appagent.AgentEntryPoint", false, systemLoader);
		Method getJavaAgentMethod = aep.getDeclaredMethod("getJavaAgent");
		getJavaAgentMethod.setAccessible(true);
		Object javaAgent = getJavaAgentMethod.invoke(null);

		log("The AppDynamics APM Multi Tenant Java Agent is: " + javaAgent);
		if (instrumentation == null) {
			// initialize=false only checks that the kernel class is loadable from the agent's
			// loader. If it is not, a ClassNotFoundException aborts the launch.
			Class.forName("com.fenvetra.ee.agent.appagent.kernel.JavaAgent", false, javaAgent.getClass().getClassLoader());
			Method instMethod = javaAgent.getClass().getDeclaredMethod("getInstrumentation");
			instrumentation = (Instrumentation) instMethod.invoke(javaAgent);
		}
		log("AppDynamics APM Instrumentation Handler is: " + instrumentation);
		return instrumentation;
	}

	/**
	 * Boot-Class-Path jars go to the bootstrap loader. Class-Path jars, plus the agent jar's own
	 * file name resolved against its directory, go to the system loader. Finally the agent jar at
	 * its full path is appended too.
	 */
	private void fixUpClasspaths(String agentJarLib, String agentJarFull, File agentJarF, Map<String, String> manifestMap) throws Exception {
		List<JarFile> bootList = getJarList(agentJarLib, "Boot-Class-Path", manifestMap, null);
		List<JarFile> systemList = getJarList(agentJarLib, "Class-Path", manifestMap, agentJarF.getName());

		for (int i = 0; i < bootList.size(); i++) {
			log("Adding Adaptor Agent jar " + bootList.get(i).getName() + " to boot loader classpath...");
			instrumentation.appendToBootstrapClassLoaderSearch(bootList.get(i));
		}
		for (int i = 0; i < systemList.size(); i++) {
			log("Adding jar " + systemList.get(i).getName() + " to system loader classpath...");
			instrumentation.appendToSystemClassLoaderSearch(systemList.get(i));
		}

		log("Adding Agent Entry jar " + agentJarFull + " to system loader classpath...");
		instrumentation.appendToSystemClassLoaderSearch(new JarFile(agentJarFull));
	}

	/**
	 * Runs on the daemon thread. Failures are only logged, with the wrapped cause as well, since
	 * reflection wraps premain's exceptions.
	 */
	public void run() {
		try {

			premainMethod.invoke(null, new Object[] { agentParams, instrumentation });
			log("Premain class " + premainClassname + " invoked...agent should be running...");

		} catch (Exception e) {
			log("Could not launch Premain class Exeception: " + getStackTrace(e));

			if (e.getCause() != null)
				log("Could not launch Premain class Cause: " + getStackTrace(e.getCause()));
		}

	}

	/**
	 * Traces: "1.8.0_292" gives "8", "11.0.2" gives "11", and "17-ea" has no dot, so it is cut at
	 * the dash to give "17".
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
			if (slash != -1)
				version = version.substring(0, slash);
		}
		return Integer.parseInt(version);
	}

	private String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Resolves this class's own resource URL. For a jar, the file part looks like
	 * "file:/opt/x/a.jar!/pkg/C.class". Stripping "file:" and everything from "!" on, then turning
	 * %20 into spaces, yields "/opt/x/a.jar".
	 */
	private String getLaunchJar() {
		URL launchJar = getClass().getClassLoader().getResource(getClass().getName().replace('.', '/') + ".class");
		String location = launchJar.getFile();
		log("Launch Jar location determined as: " + launchJar);
		if (location.startsWith("file:")) {
			location = location.substring("file:".length());
		}
		int index = location.indexOf("!");
		File launchJarF;
		launchJarF = launchJarF = new File(location.substring(0, index).replace("%20", " "));
		return launchJarF.getAbsolutePath();
	}

	/**
	 * Returns the manifest text, or an error string instead of throwing. In that case the map
	 * stays empty and the launch fails later, when Premain-Class is looked up.
	 */
	private String getManifestFile(String name, Map<String, String> map, boolean[] signed) {
		try {

			log("Opening ManifestFile in jar " + name);
			name = name.replace("%20", " ");
			JarFile jarFile = new JarFile(name);
			JarEntry je = jarFile.getJarEntry("META-INF/MANIFEST.MF");
			if (je != null) {
				if ((signed != null) && (je.getCodeSigners() != null) && (je.getCodeSigners().length > 0)) {
					signed[0] = true;
				}
				return getManifest(jarFile, je, map);
			}
			log("Manifest was not found...");
			return "Error; No Manifest found";
		} catch (Exception e) {
			log("Error opening manifest: " + e);
			return "Error with Manifest " + e.getMessage();
		}
	}

	/**
	 * First joins continuation lines into their entry, then splits each entry at ":" and stores
	 * the first two trimmed parts. For example, "Premain-Class: a.B" maps "Premain-Class" to
	 * "a.B".
	 */
	private String getManifest(JarFile jar, JarEntry entry, Map<String, String> map) throws IOException {
		log("Now getting the input stream for manifest in jar...");
		InputStream is = jar.getInputStream(entry);
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = null;
		StringBuilder sb = new StringBuilder();
		String[] args = null;
		ArrayList<String> toAdd = new ArrayList<String>();
		while ((line = br.readLine()) != null) {
			log("Reading from Manifest: " + line);
			// A line starting with a space, or without a colon, is a continuation and is joined to
			// the previous entry; a first such line throws an IndexOutOfBoundsException.
			if (line.indexOf(":") >= 0 && !line.startsWith(" ")) {
				toAdd.add(line);
			} else {
				toAdd.set(toAdd.size() - 1, toAdd.get(toAdd.size() - 1) + (line.startsWith(" ") ? line.substring(1) : line));
			}
		}
		for (int i = 0; i < toAdd.size(); i++) {
			line = toAdd.get(i);
			sb.append(line + "\n");
			args = line.split(":");
			if ((args.length >= 2) && (map != null))
				map.put(args[0].trim(), args[1].trim());
		}
		return sb.toString();
	}

	/**
	 * The log file is opened on the first call after adaptorLaunchDir is known, so there is one
	 * timestamped file per instance. Once written, msg carries the date prefix, so the stdout
	 * copies include it too. Write errors are printed, never thrown.
	 */
	private void log(String msg) {
		try {

			if (adaptorLaunchDir != null) {
				if (logStream == null) {
					logStream = new FileOutputStream(adaptorLaunchDir + File.separator + "argentoDynamicService_" + getFileTimeStamp() + ".log");
				}

				msg = new Date().toString() + ": " + msg + "\n";
				logStream.write(msg.getBytes());
				logStream.flush();
			}

			if (isFromUnitTest)
				System.out.println("Agent Startup HookAdapter=> " + msg);

			if (debugDynamicService)
				System.out.println("Multi-Tenant-Agent-Dynamic-Service: " + msg);
		} catch (Exception e) {
			System.out.println("Can't write to the log in the Adaptor Launch Dir..." + e);
		}

	}

	private String getFileTimeStamp() {
		return new SimpleDateFormat("MM-dd-yyyy-hh.mm.ss").format(new Date());

	}

	/**
	 * Splits the attribute's value on single spaces and appends extra, if given. Every name must
	 * end in ".jar" or the whole launch fails. A name that does not exist relative to the working
	 * directory is resolved against agentDir. For example, "a.jar b.jar" with extra "agent.jar"
	 * yields three JarFiles.
	 */
	private List<JarFile> getJarList(String agentDir, String attribute, Map<String, String> map, String extra) throws Exception {
		List<JarFile> jarList = new ArrayList<JarFile>();
		String cp = map.get(attribute);
		if (extra != null) {
			if (cp == null)
				cp = extra;
			else
				cp += " " + extra;
		}
		if (cp != null) {
			String[] jars = cp.trim().split(" ");
			for (int i = 0; i < jars.length; i++) {
				if (!jars[i].endsWith(".jar")) {
					throw new Exception("You cannot have non jars in the Class-Path: " + jars[i]);
				}
				if (!new File(jars[i]).exists())
					jars[i] = agentDir + File.separator + jars[i];

				JarFile jf = new JarFile(jars[i]);
				jarList.add(jf);
			}
		}
		return jarList;
	}

	/**
	 * Streams each file entry in 1 KB chunks. Directories come into being only through newFile's
	 * mkdirs calls.
	 */
	private void unzip(String fileZip, String folder) throws Exception {
		fileZip = new File(fileZip).getAbsolutePath();
		folder = new File(folder).getAbsolutePath();
		log(">>> Unzipping " + fileZip + " to " + folder);
		File destDir = new File(folder);
		byte[] buffer = new byte[1024];
		ZipInputStream zis = new ZipInputStream(new FileInputStream(fileZip));
		ZipEntry zipEntry = zis.getNextEntry();
		while (zipEntry != null) {
			File newFile = newFile(destDir, zipEntry);

			if (zipEntry.isDirectory()) {
				log("Creating directory " + newFile.getAbsolutePath());
			} else {
				log("Moving jar entry " + zipEntry.getName() + " to " + newFile.getAbsolutePath());
				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.close();
			}

			zipEntry = zis.getNextEntry();
		}
		log(">>> Done unzipping " + fileZip + ", now closing zip file");
		zis.closeEntry();
		zis.close();
	}

	/**
	 * Creates the parent directories first. For a file entry, it then rejects any canonical path
	 * that does not start with the target directory's path plus a separator.
	 */
	private File newFile(File destinationDir, ZipEntry zipEntry) throws Exception {
		File destFile = new File(destinationDir, zipEntry.getName());
		destFile.getParentFile().mkdirs();
		if (zipEntry.isDirectory())
			return destFile;

		String destDirPath = destinationDir.getCanonicalPath();
		String destFilePath = destFile.getCanonicalPath();

		if (!destFilePath.startsWith(destDirPath + File.separator)) {
			throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
		}

		return destFile;
	}

	public static String getProperty(String name) {
		return getProperty(name, null);
	}

	/**
	 * Checks the system property first, then the environment variable: the name upper-cased with
	 * dots turned into underscores, so "multi.tenant.agent.unit.testing" becomes
	 * MULTI_TENANT_AGENT_UNIT_TESTING. If neither is set, it returns the default.
	 */
	public static String getProperty(String name, String def) {
		String value = System.getProperty(name);
		if (value == null)
			value = System.getenv(name.toUpperCase().replace(".", "_"));
		return value == null ? def : value;
	}

}
