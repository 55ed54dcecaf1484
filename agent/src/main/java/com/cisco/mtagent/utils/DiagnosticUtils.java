/*
 * Builds diagnostic reports about the running JVM and the agent, mostly as HTML fragments joined
 * with <br> tags, with a few in plain text or JSON. Each public method gathers its data when
 * called, from JMX platform beans, system properties, the loaded-class list from ClassUtils and
 * the agent's Controller, Logger and instrumentation objects, and renders it into a StringBuilder.
 * The file methods read text files from disk, list directories as HTML links that carry a showfile
 * query parameter, and stream a file as a download through an HttpExchange. The class and loader
 * reports share helpers that walk loader parent chains and work out where each class was loaded
 * from. Several methods catch failures and return an error string instead of throwing.
 */
package com.cisco.mtagent.utils;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.registry.TenantRegistry;
import com.cisco.mtagent.config.AgentConfiguration;
import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.instrumentation.InstrumentationBootstrap;
import com.cisco.mtagent.otel.TraceTracking;
import com.cisco.mtagent.test.AgentRuntimeHealthTestMetrics;
import com.sun.management.OperatingSystemMXBean;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;

public class DiagnosticUtils {
    /**
     * Divisor that turns nanosecond counters into milliseconds: a process CPU time of
     * 2,500,000,000 ns divided by 1,000,000 is reported as 2500 ms.
     */
    private static final long NANO_CONVERT = (1000 * 1000);
    /**
     * Byte size above which readTextFileLines truncates a file; the warning text shows it as
     * MAX_SIZE / 1000000 = 10 mb.
     */
    private static final int MAX_SIZE = 10000000;
    /**
     * Number of lines kept from a file larger than MAX_SIZE, so the browser is not sent the whole
     * file.
     */
    private static final int MAX_LINES = 500;
    private final MethodEntryAndExit methodEntryAndExit;
    private final GeneralUtils generalUtils;
    private final MatchUtils matchUtils;
    private final ClassUtils classUtils;
    private final NetworkUtils networkUtils;
    private final YAMLUtils yamlUtils;
    private final ReflectionUtils reflectionUtils;
    private final InstrumentationBootstrap instrumentationBootstrap;
    private final Controller controller;
    private final Logger logger;
    /**
     * Sentinel returned by getJarForClassV8 when the class has no .class resource;
     * showClassLoaders compares against it to keep such classes out of the per-loader jar lists.
     */
    private final String NO_JAR = "DynamicallyGenerated (No Jar Exists)";
    private final TraceTracking traceTracking;
    private final AgentRuntimeHealthTestMetrics agentRuntimeHealthTestMetrics;
    /**
     * Set to the first directory passed to showHTMLDir and not replaced by later calls.
     */
    private String currentDir = null;

    public DiagnosticUtils(final GeneralUtils generalUtils,
                           final MatchUtils matchUtils, final YAMLUtils yamlUtils,
                           final ClassUtils classUtils, final InstrumentationBootstrap instrumentationBootstrap,
                           final ReflectionUtils reflectionUtils, final NetworkUtils networkUtils, final Controller controller,
                           final Logger logger, final MethodEntryAndExit methodEntryAndExit, final TraceTracking traceTracking) {
        this.generalUtils = generalUtils;
        this.matchUtils = matchUtils;
        this.classUtils = classUtils;
        this.yamlUtils = yamlUtils;
        this.networkUtils = networkUtils;
        this.instrumentationBootstrap = instrumentationBootstrap;
        this.methodEntryAndExit = methodEntryAndExit;
        this.reflectionUtils = reflectionUtils;
        this.controller = controller;
        this.logger = logger;
        this.traceTracking = traceTracking;
        // The health metrics object is created here rather than passed in, and the same instance
        // is refreshed on every getAgentRuntimeHealthTestMetrics call.
        this.agentRuntimeHealthTestMetrics = new AgentRuntimeHealthTestMetrics();
    }

    public String showInstrumentation(final boolean active) {
        try {
            // Any Throwable, including Errors, is turned into a message that carries the stack
            // trace, so an HTTP caller gets text instead of a failure.
            return instrumentationBootstrap.showInstrumentation(active);
        } catch (final Throwable t) {
            return "Error showing Instrumentation: " + t.toString() + " " + Logger.getLogger().getStackTrace(t);
        }
    }

    public String showRuntime() {
        final RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
        final StringBuilder sbuf = new StringBuilder();
        sbuf.append("<br>Name: " + bean.getName());
        sbuf.append("<br>Version: " + System.getProperty("java.version"));
        sbuf.append("<br>Vendor: " + bean.getVmVendor());
        // On Java 9 and later the runtime bean does not support the boot class path and
        // getBootClassPath throws UnsupportedOperationException, so the line is written only on
        // older JVMs.
        if (!controller.isJava9Plus()) {
            sbuf.append("<br><br>BootPath: " + bean.getBootClassPath());
        }
        sbuf.append("<br><br>ClassPath: " + bean.getClassPath());
        sbuf.append("<br><br>LibaryPath: " + bean.getLibraryPath());
        sbuf.append("<br><br>Arguments: " + bean.getInputArguments());
        sbuf.append("<br><br>Management Version: " + bean.getManagementSpecVersion());
        sbuf.append("<br>JVM Specification: " + bean.getSpecName());
        sbuf.append("<br>JVM Vendor: " + bean.getSpecVendor());
        sbuf.append("<br>StartTime: " + new Date(bean.getStartTime()).toString());
        sbuf.append("<br>JVM Vendor: " + bean.getVmVendor());
        sbuf.append("<br>JVM Name: " + bean.getVmName());
        sbuf.append("<br>Security Manager: " + System.getSecurityManager());
        sbuf.append("<br>Security Policy: " + Policy.getPolicy());
        return sbuf.toString();
    }

    public String getAgentRuntimeHealthTestMetrics() {
        try {
            // updateResults refreshes the metrics from the current agent state (this class is
            // passed in as well), and the object is then serialized to JSON, so each call reports
            // fresh values.
            agentRuntimeHealthTestMetrics.updateResults(instrumentationBootstrap, logger, controller, this);
            return yamlUtils.toJson(agentRuntimeHealthTestMetrics);
        } catch (final Exception e) {
            return "Error: " + e.toString();
        }
    }

    public String showVitals() {
        // Asks for a collection first, so the memory figures further down are closer to what
        // remains live after garbage collection.
        System.gc();
        final StringBuilder sbuf = new StringBuilder();

        sbuf.append("<br><br>Agent==><br>");
        final AgentConfiguration agentConfiguration = AgentPicoContainer.getInstance(AgentConfiguration.class);
        sbuf.append("<br>Agent Version: " + agentConfiguration.getVersion());
        sbuf.append("<br>Agent Hostname: " + controller.getHostName());

        sbuf.append("<br><br>Status==><br>");
        sbuf.append("<br>Agent Started: " + (Controller.getController().isAgentStarted() ? "Yep" :
                "NO - Agent not started!!!! Probably waiting on registration!!!"));
        sbuf.append("<br>Agent Enabled: " + (Controller.getController().isAgentEnabled() ? "Yep" :
                "NO - Agent is not Enabled!!!"));
        sbuf.append("<br>Instrumentation Enabled: " + methodEntryAndExit.isInstrumentationEnabled());

        sbuf.append("<br><br>Environment Info==><br>");
        sbuf.append("<br>OS Name: " + System.getProperty("os.name"));
        sbuf.append("<br>OS Architecture: " + System.getProperty("os.arch"));
        sbuf.append("<br>OS Version: " + System.getProperty("os.version"));
        sbuf.append("<br>Java Location: " + System.getProperty("java.home"));
        sbuf.append("<br>Java Vendor: " + System.getProperty("java.vendor"));
        sbuf.append("<br>Java Version: " + System.getProperty("java.version"));
        sbuf.append("<br>Application User: " + System.getProperty("user.name"));
        sbuf.append("<br>Application Working Dir: " + System.getProperty("user.dir"));
        sbuf.append("<br>Is Docker: " + controller.isDocker());
        // The container id line is written only when the Controller reports that the process runs
        // in a container.
        if (controller.isDocker()) {
            sbuf.append("<br>Docker Container Id: " + controller.getValidContainerId());
        }

        sbuf.append("<br><br>Operational Mode Settings==><br>");
        sbuf.append(controller.showSwitchConfigurations());

        sbuf.append("<br><br>Premain Latency==><br>");
        sbuf.append("<br>Initialization (Application waits) took " + controller.getPremainLatency() + " ms");

        sbuf.append("<br><br>CPU==><br>");
        // Cast to the com.sun extension of the bean, which adds the process CPU time, the CPU
        // loads and the physical memory sizes used below.
        final OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getPlatformMXBean(
                java.lang.management.OperatingSystemMXBean.class
        );
        sbuf.append("<br>Process CPU Time: " + osBean.getProcessCpuTime() / NANO_CONVERT + " ms");
        // Both load values are fractions from 0.0 to 1.0 and are scaled to percent, so 0.25 prints
        // as 25.0; the bean returns a negative value when the load is not available.
        sbuf.append("<br>Process CPU Load: " + osBean.getProcessCpuLoad() * 100.0);
        sbuf.append("<br>System Load: " + osBean.getSystemCpuLoad() * 100.0);

        final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        sbuf.append("<br><br>Threads==><br>");
        sbuf.append("<br>Thread Count: " + threadBean.getThreadCount());
        sbuf.append("<br>Peak Thread Count: " + threadBean.getPeakThreadCount());
        sbuf.append("<br>Started Thread Count: " + threadBean.getTotalStartedThreadCount());

        sbuf.append("<br><br>Class Loading==><br>");
        final ClassLoadingMXBean clBean = ManagementFactory.getClassLoadingMXBean();
        sbuf.append("<br>Current Classes Loaded: " + clBean.getLoadedClassCount());
        sbuf.append("<br>Total Classes Loaded: " + clBean.getTotalLoadedClassCount());
        sbuf.append("<br>Total Classes Unloaded: " + clBean.getUnloadedClassCount());

        sbuf.append("<br><br>Transforms==><br>");
        sbuf.append(instrumentationBootstrap.getInstrumentationVitals());

        sbuf.append("<br><br>OTEL Status==><br>");
        sbuf.append("<br><br>Instrumentation Enabled Status: " + controller.isOtel());
        sbuf.append("<br>Send CSaaS Enabled Status: " + traceTracking.isOtelSendCsaasEnabled());
        sbuf.append("<br>Send Pipeline Enabled Status: " + traceTracking.isOtelSendPipelineEnabled());
        sbuf.append("<br>OTEL Resource Attributes " + controller.getOtelResourceAttributesMap());

        sbuf.append("<br><br>Garbage Collection==><br>");
        final List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        // Sums counts and times over all collectors, for example a young collector with 40 runs
        // and 120 ms plus an old collector with 2 runs and 300 ms gives Times: 42 and CPU used:
        // 420 ms.
        long totalCollections = 0L, totalTime = 0L;
        for (final GarbageCollectorMXBean mxBean : gcBeans) {
            totalCollections += mxBean.getCollectionCount();
            totalTime += mxBean.getCollectionTime();
        }
        sbuf.append("<br>Times: " + totalCollections);
        sbuf.append("<br>CPU used: " + totalTime + " ms");

        sbuf.append("<br><br>JIT Compilation==><br>");
        final CompilationMXBean cBean = ManagementFactory.getCompilationMXBean();
        sbuf.append("<br>CPU used: " + cBean.getTotalCompilationTime() + " ms");

        sbuf.append("<br><br>Memory==><br>");
        sbuf.append(getRuntimeMemory());
        // mb is 1024 * 1024, so integer division gives whole mebibytes: 17,179,869,184 bytes
        // prints as 16384 mb.
        sbuf.append("<br>Physical Memory: " + osBean.getTotalPhysicalMemorySize() / mb + " mb");
        sbuf.append("<br>Physical Memory Free: " + osBean.getFreePhysicalMemorySize() / mb + " mb");

        sbuf.append("<br><br>Network=>");
        sbuf.append(networkUtils.getStats());

        sbuf.append("<br><br>Logging==><br>");
        sbuf.append("<br>Initial Log: " + logger.getInitialLogName());
        sbuf.append("<br>Current Log: " + logger.getCurrentLogName());
        sbuf.append("<br>Size: " + logger.getLoggingSize() + " bytes");
        sbuf.append("<br>Log Messages: " + logger.getLogMessages());
        sbuf.append("<br>Log Warnings: " + logger.getLogWarnings() + ", see below: ");
        sbuf.append("<br><br>Masking=><br>");
        sbuf.append("<br>Keys Checked to Mask: " + logger.getKeysToMask());
        // The Logger latencies are divided by NANO_CONVERT, so they are taken to be nanosecond
        // totals and printed in milliseconds.
        sbuf.append("<br>Keys Checked Latency: " + logger.getKeyMaskingLatency() / NANO_CONVERT + " ms");
        sbuf.append("<br>Keys Masked: " + logger.getKeysMasked());
        sbuf.append("<br>Msgs Checked to Mask: " + logger.getMsgsToMask());
        sbuf.append("<br>Msgs Checked Latency: " + logger.getMaskingLatency() / NANO_CONVERT + " ms");
        sbuf.append("<br>Msgs Masked: " + logger.getMsgsMasked());
        sbuf.append("<br>Sections Masked: " + logger.getSectionsMasked());
        sbuf.append("<br>Msgs Contains Miss: " + logger.getMsgsContainMiss());
        // Reuses the file reader with a filter, so only lines of the initial log that contain the
        // warning marker are copied in; the same is done with the error marker below.
        final String warnings = showFile(logger.getInitialLogName(), "WarningOccurred==>");
        sbuf.append("<br>" + warnings);
        sbuf.append("<br><br>Log Errors: " + logger.getLogErrors() + ", see below: ");
        final String errors = showFile(logger.getInitialLogName(), "ErrorOccurred==>");
        sbuf.append("<br>" + errors);

        return sbuf.toString();
    }

    /**
     * Returns null when the file was sent and an error string otherwise, so the caller has to
     * write the error response itself when the result is not null.
     */
    public String downloadFile(final String fileName, final HttpExchange he) {
        try {
            final File f = new File(fileName);
            if (!f.exists()) {
                // Thrown so the catch below turns a missing file into the same error string as any
                // other failure.
                throw new Exception("File " + fileName + " does not exist...");
            }

            // The headers have to be added before sendResponseHeaders, because HttpExchange
            // commits them at that call.
            final Headers h = he.getResponseHeaders();
            h.add("Content-Type", "application/octet-stream");
            h.add("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
            // The whole file is read into memory, and its byte count is passed as the exact
            // content length of the response.
            final byte[] bytes = Files.readAllBytes(generalUtils.pathsGetMethodWithWindowsCheck(fileName));

            he.sendResponseHeaders(200, bytes.length);
            final OutputStream os = he.getResponseBody();
            os.write(bytes);
            // Closing the response body stream ends the exchange for the client.
            os.close();
            return null;
        } catch (final Exception e) {
            return "Error: " + e;
        }
    }

    public String showFile(final String logName) {
        return showFile(logName, null);
    }

    /**
     * Chooses a renderer from the path: a missing path gives a message, a directory becomes an
     * HTML listing, a file with one of the listed text extensions is rendered line by line, and
     * any other file is refused; a null filter keeps every line.
     */
    private String showFile(final String logName, final String filter) {
        if (!new File(logName).exists()) {
            return "File " + logName + " does not exist...";
        } else if (new File(logName).isDirectory()) {
            return showHTMLDir(logName);
        } else if (logName.endsWith(".txt") || logName.endsWith(".log") || logName.endsWith(".xml") || logName.endsWith(
                ".yml") || logName.endsWith(".properties") || logName.endsWith(".sh") || logName.endsWith(".java")) {
            return readTextIntoHTML(logName, filter);
        } else {
            return "Cannot open this file type";
        }
    }

    public String showHTMLDir(final String dir) {
        return showHTMLDir(dir, null, true);
    }

    /**
     * ext, when not null, keeps only entries whose name contains that text anywhere (it is not
     * tested as a suffix); the public overload passes null, so every entry is listed.
     */
    private String showHTMLDir(final String dir, final String ext, final boolean allowMovement) {
        final StringBuilder sbuf = new StringBuilder();

        if (currentDir == null) {
            currentDir = dir;
        }
        final File dirF = new File(dir);
        if (!dirF.exists()) {
            return "Directory " + dirF.getName() + " does not exist...";
        }

        sbuf.append("<HTML><HEAD>");
        sbuf.append("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">");
        sbuf.append("<TITLE>Directory files for " + dirF.getName() + "</TITLE>");
        sbuf.append("</HEAD><BODY BGCOLOR=\"white\">");
        sbuf.append("<H2>Directory files for " + dirF.getAbsolutePath() + "</H2>");

        // listFiles returns null when the path cannot be listed, and showHTMLFiles checks for
        // that.
        final File[] files = dirF.listFiles();

        sbuf.append(showHTMLFiles(files, ext, dirF));

        sbuf.append("<HR>");

        return sbuf.toString();
    }


    private String showHTMLFiles(final File[] files, final String ext, File dirF) {
        final StringBuilder sbuf = new StringBuilder();

        sbuf.append("<PRE>");
        sbuf.append("  size      date      name");
        sbuf.append("<HR>");

        final String theURL = "/agentprofiler?showfile=";
        // "%8d" right-aligns the size in an 8-character column, so 1234 becomes "    1234" and the
        // columns line up inside the PRE block.
        String len = String.format("%8d", 0);
        if (dirF != null) {
            // The parent link is the directory's absolute path followed by the separator and "..",
            // so it points at the parent directory.
            sbuf.append("<br>" + len + "             NA                  <A HREF=\"" + theURL + dirF.getAbsolutePath() + File.separator + "..\">Parent Directory</A>");
        }
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (ext == null || files[i].getName().indexOf(ext) >= 0) {
                    len = String.format("%8d", files[i].length());
                    // Each row holds the size in bytes, the last-modified date and a link whose
                    // showfile parameter is the entry's absolute path.
                    sbuf.append("<br>" + len + "    " + new Date(files[i].lastModified()).toString() + "  <A HREF=\"" +  theURL + files[i].getAbsolutePath() + "\">" + files[i].getName() + "</A>");
                }
            }
        }
        sbuf.append("</PRE>");

        return sbuf.toString();
    }

    private String readTextIntoHTML(final String file, final String filter) {
        try {
            final StringBuilder sb = new StringBuilder();
            final List<String> logList = readTextFileLines(file);

            for (int i = 0; i < logList.size(); i++) {
                // filter is matched as a plain substring, and a null filter copies every line.
                if (filter == null || logList.get(i).indexOf(filter) >= 0) {
                    // The angle brackets in each line are escaped so that log text is shown as
                    // text rather than read as HTML tags; readLine has already removed the line
                    // terminators.
                    sb.append("<br>" + logList.get(i).replace("\n", "<br>").replace("<",
                            "&lt;").replace(">", "&gt;"));
                }
            }
            return sb.toString();
        } catch (final Exception e) {
            return "Could not read Text Log file: " + e;
        }
    }

    private List<String> readTextFileLines(final String filename) throws IOException {
        final File f = new File(filename);
        // Size is checked before reading, so only files larger than MAX_SIZE bytes get the notice
        // line and the line limit.
        final boolean tooBig = f.length() > MAX_SIZE;
        final LineNumberReader lnr = new LineNumberReader(new BufferedReader(new FileReader(filename)));
        final List list = new ArrayList();
        if (tooBig) {
            list.add("!!!!!!!!!!!!!!! This file is over " + (MAX_SIZE / 1000000) + "mb and has been truncated" +
                    " to " + MAX_LINES + " lines for the browser...to view the entire file - open it with an editor !!!!!!!!!!!!!!!!");
        }
        String l;
        int count = 0;
        while ((l = lnr.readLine()) != null && (!tooBig || (count++ < MAX_LINES))) {
            list.add(l);
        }
        lnr.close();
        return list;
    }

    public String showProperties() {
        // The filter is fixed to null, so every filter check in this method passes and nothing is
        // filtered out.
        final String filter = null;//possible filter
        final StringBuilder sbuf = new StringBuilder();
        sbuf.append("<br><br>AppDynamics Properties<br><br>");
        Enumeration localEnumeration = System.getProperties().propertyNames();
        while (localEnumeration.hasMoreElements()) {
            final String key = (String) localEnumeration.nextElement();
            // The first pass lists only the system properties whose key starts with this prefix;
            // the second pass below lists them all again together with the rest.
            if (key.startsWith("appdynamics")) {
                if (filter == null || key.indexOf(filter) >= 0) {
                    sbuf.append("<br>AppDynamics System Property: " + key + "=" + System.getProperty(key));
                }
            }
        }

        sbuf.append("<br><br>System Properties<br><br>");
        localEnumeration = System.getProperties().propertyNames();
        while (localEnumeration.hasMoreElements()) {
            final String key = (String) localEnumeration.nextElement();
            if (filter == null || key.indexOf(filter) >= 0) {
                sbuf.append("<br>System Property: " + key + "=" + System.getProperty(key));
            }
        }

        sbuf.append("<br><br>System Environment Properties<br><br>");
        // Environment variables come from the process environment and are not part of the system
        // properties listed above.
        final Map<String, String> envMap = System.getenv();
        final Iterator<String> iterator = envMap.keySet().iterator();
        while (iterator.hasNext()) {
            final String iteratorKey = iterator.next();
            if (filter == null || iteratorKey.indexOf(filter) >= 0) {
                sbuf.append("<br>Environment Property: " + iteratorKey + "=" + envMap.get(iteratorKey));
            }
        }

        return sbuf.toString();
    }

    public String showThreads() {
        // Thread.getAllStackTraces gives a snapshot of the live threads; a thread that ends during
        // the loop still appears here, with whatever state and stack it reports by then.
        final Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        final Thread[] threadArray = threadSet.toArray(new Thread[0]);

        final StringBuilder sbuf = new StringBuilder();
        final ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();

        for (final Thread thread : threadSet) {
            // getThreadCpuTime returns -1 when the thread is no longer alive or when thread CPU
            // time measurement is disabled or unsupported.
            final long cpu = mxBean.getThreadCpuTime(thread.getId());
            sbuf.append("<br><br>>>>>>" + thread.toString() + "<br>State: " + thread.getState() + "<br>Daeman: " + thread.isDaemon()
                    + "<br>Group: " + thread.getThreadGroup().getName() + "<br>CPU Time: " + TimeUnit.NANOSECONDS.toMillis(cpu) + " milliseconds <br>");
            final StackTraceElement[] elements = thread.getStackTrace();
            for (final StackTraceElement element : elements) {
                sbuf.append("<br>" + element);
            }
            sbuf.append("<br><br>");
        }

        return sbuf.toString();
    }

    private String getModule(final Class clazz) {
        try {
            // Calls Class.getModule by name through reflection, so no Java 9 type is referenced
            // directly; any failure makes the result "Error".
            return reflectionUtils.executeMethod("getModule", Class.class, clazz).toString();
        } catch (final Exception e) {

        }
        return "Error";
    }

    public String showClasses(final String classFilter) {
        final StringBuilder sbuf = new StringBuilder();
        // Lists every loaded class with its loader, one per line in plain text.
        final Class[] loadedClasses = classUtils.getLoadedClasses();
        for (final Class clazz : loadedClasses) {
            sbuf.append("\nName: " + clazz.getName() + "  Loader: " + controller.getLoaderObjectString(clazz.getClassLoader()));
        }
        return sbuf.toString();
    }

    public String showTenants() {
        final StringBuilder sbuf = new StringBuilder();
        final TenantRegistry tenantRegistry = AgentPicoContainer.getInstance(TenantRegistry.class);
        // Relies on each tenant's toString for its text, one tenant to a block.
        for (final TenantRegistry.AgentTenant agentTenant : tenantRegistry.getTenants()) {
            sbuf.append("\n" + agentTenant + "\n");
        }
        return sbuf.toString();
    }

    /**
     * Builds two HTML sections over the same data: a summary of each loader with its parent chain
     * and its counts of jars and classes, then the details of each loader with its classpath URLs,
     * jars and classes. The loader names are sorted, and both sections use the same 1-based
     * numbering.
     */
    public String showClassLoaders(final String loaderFilter, final String classFilter,
                                   final String all) {
        try {
            final StringBuilder sbuf = new StringBuilder();
            final Class[] loadedClasses = classUtils.getLoadedClasses();
            final ArrayList classLoaderNameArray = new ArrayList();
            final Hashtable clToClassLoaderMap = new Hashtable();
            final Hashtable clToClassLoaderObject = new Hashtable();
            final Hashtable clToSource = new Hashtable();
            final Hashtable<String, List<String>> loaderToJars = new Hashtable<>();
            String ourLoader = null, bciLoader = null;
            for (final Class loadedClass : loadedClasses) {
                // The class key adds the class's identity hash in hex, for example
                // "com.example.Foo:1b6d3586", so classes with the same name in different loaders
                // stay apart.
                String thisClassName = loadedClass.getName() + ":" + Long.toHexString(loadedClass.hashCode());
                // Names that start with "[" are array classes; those are skipped, as are names
                // that do not contain classFilter when one is given.
                if (!thisClassName.startsWith("[") && (classFilter == null || thisClassName.indexOf(classFilter) >= 0)) {
                    final String thisLoaderName = controller.getLoaderObjectString(loadedClass.getClassLoader());
                    if ((loaderFilter == null || thisLoaderName.indexOf(loaderFilter) >= 0) && (thisLoaderName == null ||
                            !thisLoaderName.startsWith("sun.reflect"))) {
                        if (!classLoaderNameArray.contains(thisLoaderName)) {
                            classLoaderNameArray.add(thisLoaderName);
                            // The bootstrap loader is the null ClassLoader, and Hashtable does not
                            // accept null values, so no loader object is stored for it; later
                            // lookups get null and appendLoaders prints BOOT for it.
                            if (loadedClass.getClassLoader() != null) { //bootstrap null
                                clToClassLoaderObject.put(thisLoaderName, loadedClass.getClassLoader());
                            }
                        }
                        ArrayList classArray = (ArrayList) clToClassLoaderMap.get(thisLoaderName);
                        if (classArray == null) {
                            classArray = new ArrayList();
                            clToClassLoaderMap.put(thisLoaderName, classArray);
                        }
                        if (!classArray.contains(loadedClass)) {
                            if (controller.isJava9Plus()) {
                                // On Java 9 and later the module is added to the key before it is
                                // stored, and the same key is used for clToSource below, so the
                                // lookup when classes are printed finds the source.
                                thisClassName = thisClassName + ":" + getModule(loadedClass);
                            }
                            classArray.add(thisClassName);
                        }

                        final String jar = getJarForClass(loadedClass);
                        if (jar != null) {
                            clToSource.put(thisClassName, jar);
                        }
                        // Classes with no class resource are left out of the loader's jar list,
                        // and each jar is added to that list only once.
                        if (!jar.equals(NO_JAR)) {
                            ArrayList jarArray = (ArrayList) loaderToJars.get(thisLoaderName);
                            if (jarArray == null) {
                                jarArray = new ArrayList();
                                loaderToJars.put(thisLoaderName, jarArray);
                            }
                            if (!jarArray.contains(jar)) {
                                jarArray.add(jar);
                            }
                        }
                    }
                }
            }

            Collections.sort(classLoaderNameArray);

            for (int i = 0; i < classLoaderNameArray.size(); i++) {
                final String name = (String) classLoaderNameArray.get(i);

                final ClassLoader cl = (ClassLoader) clToClassLoaderObject.get(name);

                sbuf.append("<br>%%%%%%% ClassLoader: " + (i + 1) + ": " + name);
                // Prints the loader's parent chain under its name, ending at the bootstrap loader.
                sbuf.append(appendLoaders(cl, "<br>"));

                ArrayList jarArray = loaderToJars != null ? (ArrayList) loaderToJars.get(name) : null;
                sbuf.append("<br>Used Jars: " + (jarArray != null ? jarArray.size() : "0"));
                ArrayList classArray = classLoaderNameArray != null ? (ArrayList) clToClassLoaderMap.get(name) : null;
                sbuf.append("<br>Loaded Classes: " + (classArray != null ? classArray.size() : "0"));
            }

            sbuf.append("<br><br><br><br><br><br>");
            for (int i = 0; i < classLoaderNameArray.size(); i++) {
                String parentLoader = null;
                final String name = (String) classLoaderNameArray.get(i);
                final ArrayList jarArray = (ArrayList) loaderToJars.get(name);
                final ArrayList classArray = (ArrayList) clToClassLoaderMap.get(name);
                final ClassLoader cl = (ClassLoader) clToClassLoaderObject.get(name);

                sbuf.append("<br> >>>>>>>>>>>>> Classloader " + (i + 1) + " Details: " + name);
                sbuf.append(appendLoaders(cl, "<br>"));

                final List<String> urlPaths = new ArrayList<>();
                if (cl instanceof URLClassLoader) {
                    final URL[] urls = ((URLClassLoader) cl).getURLs();
                    for (int l = 0; l < urls.length; l++) {
                        String path = null;
                        try {
                            // File URLs are shown as absolute file system paths; a URL that cannot
                            // become a File (for example one that is not a file URL) falls back to
                            // its plain string.
                            path = new File(urls[l].toURI()).getAbsolutePath();
                        } catch (final Exception e) {
                            path = urls[l].toString();
                        }
                        urlPaths.add(path);
                    }
                    Collections.sort(urlPaths);
                    for (int l = 0; l < urlPaths.size(); l++) {
                        sbuf.append("<br>Classpath " + (l + 1) + ": " + urlPaths.get(l));
                    }
                }

                if (jarArray != null) {
                    Collections.sort(jarArray);
                    for (int l = 0; l < jarArray.size(); l++) {
                        final String jarName = (String) jarArray.get(l);
                        sbuf.append("<br>Jar " + (l + 1) + ": " + jarName);
                    }
                }
                Collections.sort(classArray);
                for (int l = 0; l < classArray.size(); l++) {
                    final String className = (String) classArray.get(l);
                    // Each class line ends with the location recorded for it in clToSource, or
                    // with null when none was stored.
                    sbuf.append("<br>Class " + (l + 1) + ": " + classArray.get(l) + " ========> " +
                            clToSource.get(className));

                }
            }
            return sbuf.toString();
        } catch (final Exception e) {
            // Any failure drops the report built so far and returns only the stack trace.
            return "Error occurred: " + generalUtils.getStackTrace(e);
        }
    }

    /**
     * Bytes per mebibyte, used to divide raw byte counts for display.
     */
    private final long mb = 1024 * 1024;

    private String getRuntimeMemory() {
        final Runtime runtime = Runtime.getRuntime();
        final StringBuilder sbuf = new StringBuilder();
        // Used memory is the heap size the JVM currently holds minus the free part of it; with 512
        // mb total and 362 mb free it prints 150 mb.
        sbuf.append("<br>Used Memory: " + (runtime.totalMemory() - runtime.freeMemory()) / mb + " mb");
        sbuf.append("<br>Free Memory: " + runtime.freeMemory() / mb + " mb");
        sbuf.append("<br>Total Memory: " + runtime.totalMemory() / mb + " mb");
        // The multiplication comes before the integer division so the result stays a whole
        // percent: 50 mb free of 256 mb total gives 19%.
        sbuf.append("<br>Free Percent: " + runtime.freeMemory() * 100 / runtime.totalMemory() + "%");
        sbuf.append("<br>Max Memory: " + runtime.maxMemory() / mb + " mb<br>");
        return sbuf.toString();
    }

    public String showMemory() {
        final Runtime runtime = Runtime.getRuntime();
        final StringBuilder sbuf = new StringBuilder();
        sbuf.append(getRuntimeMemory());
        final List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
        for (final MemoryPoolMXBean memoryPoolMXBean : memoryPoolMXBeans) {
            sbuf.append("<br>>>> Pool Name: " + memoryPoolMXBean.getName());
            sbuf.append("<br>Pool Type: " + memoryPoolMXBean.getType());
            // Pool figures are divided by mb with integer division; a pool with no defined maximum
            // reports -1, which prints as 0 mb.
            sbuf.append("<br>Init: " + memoryPoolMXBean.getUsage().getInit() / mb + " mb");
            sbuf.append("<br>Used: " + memoryPoolMXBean.getUsage().getUsed() / mb + " mb");
            sbuf.append("<br>Committed: " + memoryPoolMXBean.getUsage().getCommitted() / mb + " mb");
            sbuf.append("<br>Max: " + memoryPoolMXBean.getUsage().getMax() / mb + " mb");
            // getCollectionUsage gives the usage after the last collection and is null for pools
            // that do not support it; it is printed as is.
            sbuf.append("<br>Modify Stats: " + memoryPoolMXBean.getCollectionUsage() + "<br>");
        }
        return sbuf.toString();
    }

    public String showNetwork() {
        final StringBuilder sbuf = new StringBuilder();
        try {
            // Each interface is followed by all of its addresses; any failure while listing them
            // is appended after whatever was already written.
            final Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            for (final NetworkInterface netint : Collections.list(nets)) {
                sbuf.append("<br>Display name: " + netint.getDisplayName());
                sbuf.append("<br>Name: " + netint.getName());
                final Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                for (final InetAddress inetAddress : Collections.list(inetAddresses)) {
                    sbuf.append("<br>Address: " + inetAddress);
                }
                sbuf.append("<br>");
            }
        } catch (final Throwable t) {
            sbuf.append("Error getting network information: " + t);
        }
        return sbuf.toString();
    }

    public String createHeapDump(final String heapFile) {
        try {
            final String msg = "Dumping Heap to " + heapFile;
            // The HotSpot diagnostic bean is looked up by class name, so on a JVM without it the
            // call fails with ClassNotFoundException and returns an error string.
            final Class mxBean = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            final Method m = mxBean.getMethod("dumpHeap", String.class, Boolean.TYPE);
            final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            final File f = new File(heapFile);
            if (f.exists()) {
                // An existing file is deleted first, because dumpHeap fails when the target file
                // already exists.
                final boolean didRemove = f.delete();
                if (!didRemove) {
                    throw new Exception("Error removing existing heap file...");
                }
            }
            final Object bean = ManagementFactory.newPlatformMXBeanProxy(server,
                    "com.sun.management:type=HotSpotDiagnostic", mxBean);
            // The second argument, true, limits the dump to live objects, so the JVM runs a
            // collection before writing; the message is returned only after the dump has finished.
            m.invoke(bean, f.getAbsolutePath(), true);
            return msg;
        } catch (final Exception e) {
            return "Error: " + e;
        }
    }

    /**
     * When threadLocalMap is not null, it collects each thread-local value keyed by its class
     * name, so a later value of the same class, in any thread, replaces an earlier one.
     */
    public String showThreadLocal(final Map<Object, Object> threadLocalMap) {
        final StringBuilder sbuf = new StringBuilder();
        final Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        final Thread[] threadArray = threadSet.toArray(new Thread[0]);

        for (final Thread t : threadArray) {
            try {
                // A failure on one thread is reported inline, and the loop goes on with the next
                // thread.
                reviewThreadLocal(t, sbuf, threadLocalMap);
            } catch (final Exception e) {
                sbuf.append("<br>Error with Thread " + t.getName() + ", error: " + e);
            }
        }
        return sbuf.toString();
    }

    private void reviewThreadLocal(final Thread thread, final StringBuilder sbuf, final Map<Object, Object> threadLocalMap) throws Exception {
        final Class threadLocalMapKlazz = Class.forName("java.lang.ThreadLocal$ThreadLocalMap");
        // The threadLocals field of a Thread is null until that thread uses a ThreadLocal, in
        // which case nothing is written for it.
        final Object fieldLocal = reflectionUtils.getFieldValue("threadLocals", Thread.class, thread);
        if (fieldLocal == null) {
            return;
        }

        // The map's table is a hash array with empty slots, so its length counts slots, not
        // values; empty slots and entries with null values are skipped.
        final Object table = reflectionUtils.getFieldValue("table", threadLocalMapKlazz, fieldLocal);
        final int threadLocalCount = Array.getLength(table);
        Object entry = null, value = null;

        int count = 0;
        for (int i = 0; i < threadLocalCount; i++) {
            entry = Array.get(table, i);
            if (entry != null) {
                value = reflectionUtils.getFieldValue("value", entry.getClass(), entry);
                if (value != null) {
                    // The thread header is written only once the first non-null value is found, so
                    // threads that hold no values do not appear; count then numbers the values 1,
                    // 2, 3 within the thread.
                    if (++count == 1) {
                        sbuf.append("<br><br>>>>>> Thread " + thread.getName());
                    }

                    sbuf.append(
                            "<br> Slot (" + count + "): " + value.getClass().getName() + " Value: " + value);
                    if (threadLocalMap != null) {
                        threadLocalMap.put(value.getClass().getName(), value);
                    }
                }
            }
        }
    }

    public String showClass(final String searchMethod, final String searchMethodAnnotation, final String searchClass) {
        final StringBuilder fullBuf = new StringBuilder();
        final Class[] loadedClasses = classUtils.getLoadedClasses();
        for (final Class cl : loadedClasses) {
            // "*" selects every loaded class; any other pattern is matched against the class name
            // by MatchUtils. Classes that match nothing return an empty string and add nothing.
            if (searchClass.equals("*") || matchUtils.doesMatchBasic(cl.getName(), searchClass)) {
                final String out = _showClassInfo(searchMethod, searchMethodAnnotation, cl, null);
                fullBuf.append(out);
            }
        }

        if (fullBuf.length() == 0) {
            return "Nothing was found matching your description...";
        } else {
            return fullBuf.toString();
        }
    }

    /**
     * Walks up the parent chain and numbers each loader from 1, for example an application loader,
     * its parent and then the bootstrap loader give Loader 1, Loader 2 and Loader 3: ** BOOT **.
     */
    private String appendLoaders(ClassLoader loader, final String nl) {
        final StringBuilder sbuf = new StringBuilder();
        int count = 0;
        while (true) {
            count++;
            if (loader == null) {
                sbuf.append(nl + "Loader " + count + ": ** BOOT **");
                break;
            }
            sbuf.append(nl + "Loader " + count + ": " + controller.getLoaderObjectString(loader));
            loader = loader.getParent();
        }
        return sbuf.toString();
    }

    /**
     * inst is the object whose field values and getter results are read; showClass passes null, so
     * only static members give values.
     */
    private String _showClassInfo(final String searchMethod, final String searchMethodAnnotation,
                                  final Class cl, final Object inst) {
        final StringBuilder sbuf = new StringBuilder();
        final String loadedFrom = getJarForClass(cl);
        sbuf.append("\n\nClass==========> " + cl.getName() + " From==> " + loadedFrom);
        final ClassLoader loader = cl.getClassLoader();
        sbuf.append("\n");
        sbuf.append(appendLoaders(loader, "\n"));

        // With no method name and no annotation to search for, the class is always shown;
        // otherwise it is shown only if some method name or method annotation matches.
        boolean doDisplay = searchMethod == null && searchMethodAnnotation == null;

        sbuf.append("\n\nSuperClass:");
        final Class superCl = cl.getSuperclass();
        if (superCl != null && !superCl.getName().equals("java.lang.Object")) {
            sbuf.append("\n" + superCl.getName());
        }

        sbuf.append("\n\nInterfaces:");
        final Class[] interfaces = cl.getInterfaces();
        for (final Class interF : interfaces) {
            sbuf.append("\n" + interF.getName());
        }

        sbuf.append("\n\nFields:");
        Field[] fields = null;
        try {
            // Errors from getDeclaredFields, such as linkage failures, leave fields null, and the
            // Fields heading is then followed by nothing.
            fields = cl.getDeclaredFields();
        } catch (final Throwable e) {
        }
        if (fields != null) {
            for (final Field field : fields) {
                Object val = null;
                field.setAccessible(true);
                try {
                    // With a null inst, reading an instance field throws NullPointerException, and
                    // the exception text is printed as the value.
                    val = field.get(inst);
                } catch (final Exception e) {
                    val = e.toString();
                }
                sbuf.append("\n" + field.toString() + "=" + val);
            }
        }

        sbuf.append("\n\nMethods:");
        Method[] methods = null;
        try {
            methods = cl.getDeclaredMethods();
        } catch (final Throwable e) {

        }
        if (methods != null) {
            for (final Method method : methods) {
                Object val = "undefined";
                // Only methods named get... that take no parameters are called; every other method
                // is shown with "undefined".
                if (method.getName().startsWith("get")) {
                    if (method.getParameterTypes().length == 0) {
                        method.setAccessible(true);
                        try {
                            // This really calls the getter, on inst or, for a static getter when
                            // inst is null, on the class; an instance getter with null inst throws
                            // and is shown as "not static".
                            val = method.invoke(inst);
                        } catch (final Exception e) {
                            val = "not static";
                        }
                    }
                }

                if (searchMethod != null) {
                    if (matchUtils.doesMatchBasic(method.getName(), searchMethod)) {
                        doDisplay = true;
                    }
                }
                sbuf.append("\n" + method.toString() + "=" + val);
                // Passing false asks for getAnnotations rather than getDeclaredAnnotations; if
                // either call fails, the error goes into the buffer and an empty array comes back,
                // so the loop below runs zero times.
                final Annotation[] ann = getAnnotations(false, method, sbuf);
                boolean didMatch = false;
                for (int i = 0; i < ann.length; i++) {
                    if (searchMethodAnnotation != null) {
                        if (matchUtils.doesMatchBasic(ann[i].annotationType().getName(), searchMethodAnnotation)) {
                            didMatch = true;
                        }
                    }
                    sbuf.append("\n++++++ Annotation: " + ann[i].annotationType().getName());
                }
                if (searchMethodAnnotation != null && didMatch) {
                    doDisplay = true;
                }
            }
        }

        if (!doDisplay) {
            // The report for a class that matched neither search is cleared, so the caller sees an
            // empty string and skips it.
            sbuf.delete(0, sbuf.length());
        }

        return sbuf.toString();
    }

    private Annotation[] getAnnotations(final boolean isDeclared, final AnnotatedElement sc, final StringBuilder sb) {
        try {
            return isDeclared ? sc.getDeclaredAnnotations() : sc.getAnnotations();
        } catch (final Throwable t) {
            sb.append("Error getting annotations for Class or Method: " + sc.toString() +
                    ", ERROR: " + t.toString());
            return new Annotation[0];
        }
    }

    private String getJarForClass(final Class clazz) {
        if (controller.isJava9Plus()) {
            // On Java 9 and later the location comes from the protection domain's code source;
            // classes without one, such as bootstrap classes, give "Undetermined".
            final CodeSource cs = clazz.getProtectionDomain().getCodeSource();
            if (cs != null && cs.getLocation() != null) {
                // Drops the first five characters, the length of "file:", so
                // "file:/opt/app/lib/a.jar" becomes "/opt/app/lib/a.jar".
                return cs.getLocation().toString().substring("file:".length());
            } else {
                return "Undetermined";
            }
        } else {
            return getJarForClassV8(clazz);
        }
    }

    public String getJarForClassV8(final Class clazz) {
        ClassLoader loader = clazz.getClassLoader();
        if (loader == null) {
            // A bootstrap class has a null loader, so the loader to search comes from the
            // Controller.
            loader = controller.getBootClassLoaderParent();
        }

        // Looks up the class's own bytes as a resource, for example java.lang.String becomes
        // "java/lang/String.class".
        final URL fromJar = loader.getResource(clazz.getName().replace('.', '/') + ".class");
        if (fromJar == null) {
            return NO_JAR;
        }
        // For a jar URL, getFile gives "file:/x/y.jar!/a/B.class"; after the "file:" prefix is
        // cut, the text before "!" is the jar path /x/y.jar. A class in a directory has no "!" and
        // its path is returned whole.
        String location = fromJar.getFile();
        if (location.startsWith("file:")) {
            location = location.substring("file:".length());
        }
        final int index = location.indexOf("!");
        if (index < 0) {
            return location;
        }
        final File LaunchJarF = new File(location.substring(0, index));
        return LaunchJarF.getAbsolutePath();
    }
}
