/*
 * Counts heap objects per class by attaching to this JVM through the JDK attach API and parsing
 * the class histogram it returns. init finds the process id and looks up the attach, detach and
 * heapHisto methods by reflection. enable attaches, calling init first if needed; run asks the
 * attached VM for a histogram and passes the text stream to readAndParseOutput; disable detaches.
 * Parsing follows the current InstanceCounterConfig: it reports the first system and application
 * classes that fit per-category quotas, plus each configured always-find class it meets, tagging
 * each row SYSTEM, APPLICATION or CUSTOM. configure must be called before run parses anything.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.InstanceInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.StackTraceGenerator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.system.SystemUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An instance holds at most one attachment at a time, kept in virtualMachine between enable and
 * disable; init, configure, run, enable and disable all synchronize on the counter.
 */
public class JMapHistoInstanceCounter implements IInstanceCounter {

    private ILogger logger;

    /**
     * Process id of this JVM, found by SystemUtils during init and passed as the only argument to
     * the static attach method.
     */
    private String jvmPID;

    /**
     * Handle returned by attach and used as the receiver for heapHisto and detach; it is not
     * cleared by disable, but run checks enabled before using it.
     */
    private Object virtualMachine;

    /**
     * These three are resolved once in init through loadMethod; if any of them is null, init
     * returns false.
     */
    private Method attachMethod;

    private Method detachMethod;

    private Method histoMethod;

    /**
     * Set only when init has resolved everything, so enable knows whether it must call init first.
     */
    private boolean initialized;

    /**
     * True from a successful attach in enable until a successful detach in disable; run returns an
     * empty list while it is false.
     */
    private boolean enabled;

    /**
     * Supplies quotas, always-find names and class patterns to readAndParseOutput; volatile so a
     * config set through configure is visible to the thread that parses. It is dereferenced
     * without a null check.
     */
    private volatile InstanceCounterConfig config;

    private static final String CLASS_VIRTUAL_MACHINE = "com.sun.tools.attach.VirtualMachine";

    private static final String CLASS_HOTSPOT_VIRTUAL_MACHINE = "sun.tools.attach.HotSpotVirtualMachine";

    private static final String METHOD_VIRTUAL_MACHINE_ATTACH = "attach";

    private static final String METHOD_VIRTUAL_MACHINE_DETACH = "detach";

    private static final String METHOD_VIRTUAL_MACHINE_HEAPHISTO = "heapHisto";

    /**
     * The outer array is the varargs list for Method.invoke; the inner array is the single
     * Object[] argument that heapHisto takes, so the option string arrives as its first element.
     */
    private static final Object[] LIVE_OBJECTS_OPTION = new Object[]{new Object[]{"-live"}};

    private static final Object[] ALL_OBJECTS_OPTION = new Object[]{new Object[]{"-all"}};

    private final StackTraceGenerator stackTraceGenerator;

    /**
     * Histogram option, read once per run; only the exact value -live selects live objects, and
     * any other string selects ALL_OBJECTS_OPTION. It is held atomically because its setter is not
     * synchronized and can run while run is in progress.
     */
    private AtomicReference jmapHistoOption = new AtomicReference("-all");

    public JMapHistoInstanceCounter() {
        stackTraceGenerator = StackTraceGenerator.getInstance();
    }

    //
    // Configuration
    //

    public void setJMapHistoOption(String jmapHistoOption) {
        // Takes effect on the next run; the value is not checked against the two recognised
        // options.
        this.jmapHistoOption.set(jmapHistoOption);
        logJMapHistoOption();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Lets a caller supply a logger before init; init creates its own only when none has been set.
     */
    protected void setLogger(ILogger logger) {
        this.logger = logger;
    }

    /**
     * Resolves the PID and the reflective methods without attaching. It returns false and leaves
     * initialized unset when the PID, a class or a method is missing, so a later enable retries
     * it. Classes are loaded through the system class loader rather than the class's own loader.
     */
    @Override
    public synchronized boolean init() {
        if (logger == null) {
            logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.JMapHistoInstanceCounter");
        }

        jvmPID = SystemUtils.getVMPID(logger);
        if (jvmPID == null) {
            logger.warn("JVM PID could not be determined. Object instance counts will not be reported.");
            return false;
        }

        try {
            // Get the VirtualMachine class
            Class<?> virtualMachineClass = ClassLoader.getSystemClassLoader().loadClass(CLASS_VIRTUAL_MACHINE);
            if (virtualMachineClass == null) {
                logger.warn("Could not attach to the JVM. Object instance counts will not be reported. Reason:Class " + CLASS_VIRTUAL_MACHINE + " could not be loaded.");
                return false;
            }

            // Get the HotSpotVirtualMachine class
            Class<?> hotspotVirtualMachineClass = ClassLoader.getSystemClassLoader().loadClass(CLASS_HOTSPOT_VIRTUAL_MACHINE);
            if (hotspotVirtualMachineClass == null) {
                logger.warn("Could not attach to the JVM. Object instance counts will not be reported. Reason:Class " + CLASS_HOTSPOT_VIRTUAL_MACHINE + " could not be loaded.");
                return false;
            }

            // Setup attach, detach and heapHisto methods
            attachMethod = loadMethod(virtualMachineClass, METHOD_VIRTUAL_MACHINE_ATTACH, String.class);
            detachMethod = loadMethod(virtualMachineClass, METHOD_VIRTUAL_MACHINE_DETACH);
            // heapHisto is looked up on the VM implementation class, not on VirtualMachine, and
            // takes a single Object[] of option strings.
            histoMethod = loadMethod(hotspotVirtualMachineClass, METHOD_VIRTUAL_MACHINE_HEAPHISTO, Object[].class);

            // loadMethod has already logged which method could not be found.
            if (attachMethod == null || detachMethod == null || histoMethod == null) {
                return false;
            }
        } catch (ClassNotFoundException e) {
            // The class could not be found.
            logger.warn("Could not find JMAP class in the JVM. Object instance counts will not be reported. Reason:" + stackTraceGenerator.getExceptionString(e));
            return false;
        }

        initialized = true;

        logJMapHistoOption();

        return true;
    }

    private void logJMapHistoOption() {
        logger.info("Using JMap Histo Option: " + jmapHistoOption.get());
    }

    /**
     * Synchronized like run, so a new config replaces the old one only between runs.
     */
    @Override
    public synchronized void configure(InstanceCounterConfig config) {
        this.config = config;
    }

    //
    // Execution
    //

    @Override
    public synchronized List<InstanceInfo> run() throws ParseException {
        // Returns an empty list when not attached. IO and reflection failures are logged and also
        // give an empty list, while a ParseException from parsing reaches the caller.
        if (!enabled) {
            return Collections.emptyList();
        }

        try {
            InputStream in;
            // The option is read once here, so a concurrent setJMapHistoOption affects only later
            // runs.
            if (jmapHistoOption.get().equals("-live")) {
                in = (InputStream) histoMethod.invoke(virtualMachine, LIVE_OBJECTS_OPTION);
            } else {
                in = (InputStream) histoMethod.invoke(virtualMachine, ALL_OBJECTS_OPTION);
            }
            // readAndParseOutput consumes the stream and closes it once its loop ends.
            return readAndParseOutput(in);
        } catch (IOException e) {
            logger.warn("Could not get heap histogram from attached JVM. Object instance counts will not be reported. Reason:" + stackTraceGenerator.getExceptionString(e));
        } catch (IllegalArgumentException e) {
            logger.warn("Could not get heap histogram from attached JVM. Object instance counts will not be reported. Reason:" + stackTraceGenerator.getExceptionString(e));
        } catch (IllegalAccessException e) {
            logger.warn("Could not get heap histogram from attached JVM. Object instance counts will not be reported. Reason:" + stackTraceGenerator.getExceptionString(e));
        } catch (InvocationTargetException e) {
            // Wraps whatever heapHisto threw inside the attached VM.
            logger.warn("Could not get heap histogram from attached JVM. Object instance counts will not be reported. Reason:" + stackTraceGenerator.getExceptionString(e));
        }

        return Collections.emptyList();
    }

    @Override
    public synchronized boolean enable() {
        // A second enable while already attached does not attach again.
        if (enabled) {
            return true;
        }

        if (!initialized) {
            boolean init = init();
            if (!init) {
                return false;
            }
        }

        try {
            // attach is static, so the receiver passed to invoke is null.
            virtualMachine = attachMethod.invoke(null, jvmPID);
        } catch (IllegalArgumentException e) {
            logger.warn("Could not attach to the JVM. Object instance counts will not be reported. Reason:" + stackTraceGenerator.getExceptionString(e));
            return false;
        } catch (IllegalAccessException e) {
            logger.warn("Could not attach to the JVM. Object instance counts will not be reported. Reason:" + stackTraceGenerator.getExceptionString(e));
            return false;
        } catch (InvocationTargetException e) {
            logger.warn("Could not attach to the JVM. Object instance counts will not be reported. Reason:" + stackTraceGenerator.getExceptionString(e));
            return false;
        }

        if (virtualMachine == null) {
            logger.warn("Could not attach to the JVM. Object instance counts will not be reported.");
            return false;
        }

        enabled = true;
        return true;
    }

    @Override
    public synchronized void disable() {
        // enabled is cleared only when detach succeeds; on failure the counter stays enabled and
        // later runs keep using the same handle.
        if (enabled && virtualMachine != null) {
            try {
                detachMethod.invoke(virtualMachine);
                enabled = false;
            } catch (IllegalArgumentException e) {
                logger.warn("Could not detach VM. Reason:" + stackTraceGenerator.getExceptionString(e));
            } catch (IllegalAccessException e) {
                logger.warn("Could not detach VM. Reason:" + stackTraceGenerator.getExceptionString(e));
            } catch (InvocationTargetException e) {
                logger.warn("Could not detach VM. Reason:" + stackTraceGenerator.getExceptionString(e));
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Detaches if the counter is garbage-collected while still attached; otherwise disable
        // does nothing.
        disable();
    }

    /**
     * The jmap output looks like :
     *
     * <pre>
     * num  #instances    #bytes  class name
     * ----------------------------------------------
     * 1:        715       91520  <constMethodKlass>
     * 2:         89       65520  <objArrayKlassKlass>
     * </pre>
     *
     * @param in
     * @throws IOException
     */
    protected List<InstanceInfo> readAndParseOutput(InputStream in) throws IOException, ParseException {
        // Parsing heuristics
        // if anything fails to parse, fail 5 times before failing the whole process
        int localFailCount = 0;

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        // Read the header lines
        int lineNumber = -1;

        // Count top n classes
        int systemClassesRead = 0;
        // These counters are compared with the config quotas to decide whether to keep reading.
        int applicationClassesRead = 0;

        // Find always find classes
        HashSet<String> unreadAlwaysFindClasses = new HashSet<String>(config.getAlwaysFindClasses().size() * 2);
        // Each name is removed from the set once it has matched, so only the first histogram line
        // for a name, or for its array form, is reported.
        for (String unreadAlwaysFindClass : config.getAlwaysFindClasses()) {
            unreadAlwaysFindClasses.add(unreadAlwaysFindClass);
            // Each configured class is also registered in its array form, so "[Lcom.foo.Bar;"
            // matches the histogram entry for Bar arrays; this doubles the set, hence the size*2
            // capacity above.
            unreadAlwaysFindClasses.add("[L" + unreadAlwaysFindClass + ";");
        }
        // Recomputed each time a name is removed, so the checks below can skip the set lookup once
        // nothing is pending.
        boolean alwaysFindClassesFilter = unreadAlwaysFindClasses.size() > 0;

        List<InstanceInfo> instanceCounts = new ArrayList<InstanceInfo>();
        // Reading continues while any quota is unmet or any always-find name is still pending;
        // with both quotas at zero and no always-find names, no line is read and the list comes
        // back empty.
        while (systemClassesRead < config.getSystemClassesToReport() || applicationClassesRead < config.getApplicationClassesToReport()
                || unreadAlwaysFindClasses.size() != 0) {
            lineNumber++;
            String readLine = reader.readLine();

            String line = "";
            if (readLine == null) {
                break;
            } else {
                line = readLine.trim();
            }

            try {
                // A line starting with Total ends the table, just as end of stream does above.
                if (line == null || line.startsWith("Total")) {
                    break;
                }

                // skip the header lines
                if (lineNumber < 3) {
                    continue;
                }

                // Skip entries without a class name
                if (line.contains("<no name>")) {
                    logger.warn("Skipping the class <no name> from Object Instance Tracking: " + line);
                    continue;
                }

                String[] splits = line.split("\\s+");

                String instanceCount;
                String shallowSize;
                String clazz;

                // When java.vm.name contains the checked string and the line has at least five
                // fields, the columns are ordered differently: bytes in column 1, count in column
                // 2, and a slash-separated class name in column 4 that is converted to dotted
                // form. Other lines use the default layout.
                if (System.getProperty("java.vm.name").toLowerCase().contains("jrockit") && splits.length >= 5) {
                    instanceCount = splits[2];
                    shallowSize = splits[1];
                    clazz = splits[4].replace("/", ".");
                } else {

                    // Default layout: "1: 715 91520 <constMethodKlass>" splits into [1:, 715,
                    // 91520, <constMethodKlass>]. Shorter lines are skipped and do not count as
                    // failures.
                    if (splits.length < 4) {
                        continue;
                    }

                    instanceCount = splits[1];
                    shallowSize = splits[2];
                    clazz = splits[3];

                }

                // get length of instanceCount and shallowSize
                int iCLength = instanceCount.length() - 1;
                int sSLength = shallowSize.length() - 1;
                Long instanceCountLong = null;
                Long shallowSizeLong = null;

                try {
                    // A trailing k is expanded by appending three zeros to the digits, so 12k
                    // becomes 12000; any other value is parsed as a plain long.
                    if (instanceCount.endsWith("k")) {
                        instanceCountLong = Long.parseLong(instanceCount.substring(0, iCLength) + "000");
                    } else {
                        instanceCountLong = Long.parseLong(instanceCount);
                    }
                    if (shallowSize.endsWith("k")) {
                        shallowSizeLong = Long.parseLong(shallowSize.substring(0, sSLength) + "000");
                    } else {
                        shallowSizeLong = Long.parseLong(shallowSize);
                    }
                } catch (NumberFormatException e) {
                    // Each unparsable number adds one failure and skips the line. The fifth
                    // failure throws a ParseException, which the catch below rethrows because the
                    // count has reached five, ending the whole parse.
                    logger.error("Error parsing \"" + line + "\"", e);
                    if (++localFailCount >= 5) {
                        throw new ParseException(line, 0);
                    }
                    continue;
                }

                //
                // Check look up conditions
                //

                if ((clazz.startsWith("<") && clazz.endsWith(">"))
                        || (!ObjectMonitoringServiceConfig.isShowAppDynamicsClasses() && isAppDynamicsClass(clazz))) {
                    // Names in angle brackets, such as <constMethodKlass> in the sample above, are
                    // never reported, and classes matched by the exclusion pattern are skipped
                    // unless the global show flag in ObjectMonitoringServiceConfig is on.
                    continue;
                }

                // Always-find names take precedence over classification: they are reported as
                // CUSTOM even after both quotas are full.
                if (alwaysFindClassesFilter && unreadAlwaysFindClasses.contains(clazz)) {
                    instanceCounts.add(createInstanceInfo(getExternalName(clazz), instanceCountLong, shallowSizeLong, "CUSTOM"));
                    unreadAlwaysFindClasses.remove(clazz);
                    alwaysFindClassesFilter = unreadAlwaysFindClasses.size() > 0;
                } else {
                    // A class that is not custom is reported only while its category still has
                    // quota; later lines in that category are read and dropped.
                    if (isSystemClass(clazz)) {
                        // Classify as system class
                        if (systemClassesRead < config.getSystemClassesToReport()) {
                            instanceCounts.add(createInstanceInfo(getExternalName(clazz), instanceCountLong, shallowSizeLong, "SYSTEM"));
                            systemClassesRead++;
                        }
                    } else {
                        // Classify as application class
                        if (applicationClassesRead < config.getApplicationClassesToReport()) {
                            instanceCounts.add(createInstanceInfo(getExternalName(clazz), instanceCountLong, shallowSizeLong, "APPLICATION"));
                            applicationClassesRead++;
                        }
                    }
                }

                // Stops as soon as both quotas are exactly filled and no always-find names remain,
                // without waiting for the Total line.
                if (!alwaysFindClassesFilter && systemClassesRead == config.getSystemClassesToReport() && applicationClassesRead == config.getApplicationClassesToReport()) {
                    break;
                }
            } catch (ParseException e) {
                // Ignore the line and continue with the read
                if (localFailCount >= 5) {
                    throw e;
                } else {
                    logger.warn("Error parsing line: " + line + "\nReason:", e);
                }
            } catch (Throwable e) {
                // Any other error on a line is logged, and the loop moves on to the next line.
                logger.warn("Error parsing line: " + line + "\nReason:", e);
            }
        }

        // Closing the reader also closes the histogram stream that heapHisto returned.
        reader.close();
        return instanceCounts;
    }

    /**
     * Wraps one histogram row and stores its category, SYSTEM, APPLICATION or CUSTOM, under the
     * SUB_TYPE property.
     */
    protected InstanceInfo createInstanceInfo(String clazz, Long instanceCount, Long shallowSize, String classType) throws NumberFormatException {
        Map<String, String> properties = new HashMap<String, String>(1);
        properties.put("SUB_TYPE", classType);

        return new InstanceInfo(clazz, properties, instanceCount, shallowSize);
    }

    private boolean isSystemClass(String clazz) {
        // Requires the whole name to match the configured system pattern; any class that does not
        // match counts as an application class.
        return config.getSystemClassPattern().matcher(clazz).matches();
    }

    private boolean isAppDynamicsClass(String clazz) {
        return config.getAppdynamicsClassPattern().matcher(clazz).matches();
    }

    /**
     * Returns null instead of throwing when the method is missing or inaccessible, after logging
     * which one; init treats null as a failure.
     */
    private Method loadMethod(Class<?> clazz, String methodName, Class<?>... args) {
        Method method = null;
        try {
            method = clazz.getMethod(methodName, args);
        } catch (SecurityException e) {
            logger.warn("Could not attach to the JVM. Object instance counts will not be reported. Reason:Method " + clazz + "." + methodName + " could not be loaded.");
        } catch (NoSuchMethodException e) {
            logger.warn("Could not attach to the JVM. Object instance counts will not be reported. Reason:Method " + clazz + "." + methodName + " could not be loaded.");
        }
        return method;
    }

    /**
     * Cache of getExternalName results shared by all instances; entries are never removed.
     */
    private static final HashMap<String, String> classNameMappings = new HashMap<String, String>();

    /**
     * Returns a human readable name for the specified class name
     *
     * @param className String with the internal class name
     * @return A human readable name for the class
     */
    static String getExternalName(String className) {
        // Cached names are returned at once, so each distinct internal name is converted only
        // once.
        String mappedName = classNameMappings.get(className);
        if (mappedName != null) {
            return mappedName;
        }
        if (className.startsWith("[")) {
            int arrayDimensions = className.lastIndexOf('[') + 1;
            String objName = className.substring(arrayDimensions);
            // Object element descriptors lose the leading L and trailing ;, so [Ljava.lang.String;
            // becomes java.lang.String[]. Primitive letters map to keyword names, and an
            // unrecognised letter is kept as it is.
            if (objName.startsWith("L")) {
                objName = objName.substring(1, objName.length() - 1);
            } else if ("B".equals(objName)) {
                objName = "byte";
            } else if ("C".equals(objName)) {
                objName = "char";
            } else if ("D".equals(objName)) {
                objName = "double";
            } else if ("F".equals(objName)) {
                objName = "float";
            } else if ("I".equals(objName)) {
                objName = "int";
            } else if ("J".equals(objName)) {
                objName = "long";
            } else if ("S".equals(objName)) {
                objName = "short";
            } else if ("Z".equals(objName)) {
                objName = "boolean";
            }

            for (int i = 0; i < arrayDimensions; i++) {
                objName = objName + "[]";
            }
            mappedName = objName;
        } else {
            // Names that are not arrays map to themselves.
            mappedName = className;
        }
        classNameMappings.put(className, mappedName);
        return mappedName;
    }
}
