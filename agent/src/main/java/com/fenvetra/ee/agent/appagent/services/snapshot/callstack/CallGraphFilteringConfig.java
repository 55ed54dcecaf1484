package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Set;

public class CallGraphFilteringConfig
    implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final boolean DEV_DEBUG = false;

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.CallGraphFilteringConfig");

    /**
     * Default sampling frequency, this is used when there is no global value is configured.
     */
    private static final int DEFAULT_SAMPLING_FREQUENCY = 10;

    /**
     * Default frequency used when monitoring a hotspot call
     */
    private static final int DEFAULT_HOTSPOT_SAMPLING_FREQUENCY = 50;


    /**
     * The duration to add to the time of an sla failure, this controls how long the agent tries to capture snapshots
     * for after an sla failure
     */
    private static final int DEFAULT_QUIET_TIME_POST_SLA_FAILURE_IN_MINS = 30;

    /**
     * A sampling frequency override, this is set to 0 by default, when its not set it falls back onto
     * {@link CallGraphFilteringConfig#samplingRate}
     */
    private IAgentAtomicInteger overRideSamplingFreq = new AgentAtomicIntegerImpl();

    private IAgentAtomicInteger hotspotSamplingFrequency = new AgentAtomicIntegerImpl(DEFAULT_HOTSPOT_SAMPLING_FREQUENCY);

    public static final String EMPTY_STRING = "";
    private final String logsDir;
    private IAgentAtomicInteger samplingRate = new AgentAtomicIntegerImpl();
    private IAgentAtomicInteger slaQuietTime = new AgentAtomicIntegerImpl();
    private IAgentAtomicBoolean showRawSQL = new AgentAtomicBooleanImpl();

    private volatile String[] excludedPackagePrefixes = StringOperations.EMPTY_STRING_ARRAY;

    /**
     * Locally configured excluded package prefixes
     */
    private volatile String[] localExcludedPackagePrefixes = StringOperations.EMPTY_STRING_ARRAY;

    /**
     * Configured packages with high priority "show"
     */
    private volatile String[] alwaysShowPackagePrefixes = StringOperations.EMPTY_STRING_ARRAY;

    /**
     * Locally configured always show package prefixes
     */
    private volatile String[] localAlwaysShowPackagePrefixes = StringOperations.EMPTY_STRING_ARRAY;

    private volatile int minDurationForJDBCCalls;

    /**
     * Whether the monitored application is the controller; controls how AppDynamics classes are filtered.
     */
    private volatile boolean isMonitoringController;

    /**
     * The sampling rate and the SLA quiet time start at their defaults; an override of 0 or less
     * means no override is in force.
     */
    public CallGraphFilteringConfig(String logsDir, int overRideSamplingFreq) {
        this.samplingRate.set(DEFAULT_SAMPLING_FREQUENCY);
        this.slaQuietTime.set(DEFAULT_QUIET_TIME_POST_SLA_FAILURE_IN_MINS);
        this.overRideSamplingFreq.set(overRideSamplingFreq);
        this.logsDir = logsDir;
        this.isMonitoringController = SystemUtils.getProperty("appdynamics.controller.home") != null;
    }

    public void setSamplingInterval(final int val) {
        if (val != samplingRate.get()) {
            logger.info("Updating callgraph granularity current val=" + samplingRate.get() + ", new value=" + val);
            samplingRate.set(val);
        }
    }

    /**
     * Zero and negative values both count as unset, so a failed parse (which stores 0) falls back
     * to the global rate.
     */
    public boolean isOverrideSamplingFreqNOTSetExplicitly() {
        return overRideSamplingFreq.get() <= 0;
    }

    /**
     * A slow in-flight request always uses the hotspot frequency, whatever the override or global
     * rate holds.
     */
    public int getSamplingInterval(boolean isSlowInflightRequest) {
        if (isSlowInflightRequest) {
            return hotspotSamplingFrequency.get();
        }
        if (isOverrideSamplingFreqNOTSetExplicitly()) {
            return samplingRate.get();
        } else {
            return overRideSamplingFreq.get();
        }
    }

    /**
     * An empty string clears the override; an unparseable one stores 0, which has the same effect.
     */
    public void setOverrideSamplingRate(String newOverRideSamplingFreq) {
        if (StringOperations.isEmpty(newOverRideSamplingFreq)) {
            overRideSamplingFreq.set(0);
            if (logger.isDebugEnabled())
                logger.info("Override sampling frequency re-set, global sampling rate will be used.");
        } else {
            overRideSamplingFreq.set(StringOperations.safeParseInteger(newOverRideSamplingFreq, 0));
            if (logger.isDebugEnabled())
                logger.debug("Local Override sampling frequency set to [" + overRideSamplingFreq.get() + "]");
        }
    }

    public int getSlaQuietTime() {
        return slaQuietTime.get();
    }

    /**
     * Sets the duration to add to the time of an sla failure, this controls how long the agent tries to capture
     * snapshots for after an sla failure
     *
     * @param val in mins
     */
    public void setSlaQuietTime(int val) {
        this.slaQuietTime.set(val);
    }

    public boolean getShowRawSQL() {
        return showRawSQL.get();
    }

    public void setShowRawSQL(boolean val) {
        this.showRawSQL.set(val);
    }

    public void resetExcludeConfiguration(String[] excludePrefixes) {
        excludedPackagePrefixes = parsePackagePrefix(excludePrefixes);

        logger.info("Setting Callgraph package excludes " + CollectionHelper.arrayToString(excludedPackagePrefixes));
    }

    public void resetAlwaysShowPackages(String[] alwaysShowPrefixes) {
        alwaysShowPackagePrefixes = parsePackagePrefix(alwaysShowPrefixes);

        logger.info("Setting Callgraph package always show " + CollectionHelper.arrayToString(alwaysShowPackagePrefixes));
    }

    /**
     * Each entry must hold a '=' before its first ','. For "name=com.foo.*,x" the prefix becomes
     * "com.foo." after the wildcard is stripped and a trailing dot is added.
     */
    private String[] parsePackagePrefix(String[] prefixes) {
        if (prefixes == null || prefixes.length == 0) {
            return StringOperations.EMPTY_STRING_ARRAY;
        }
        String packageNameWithEquals;
        String packagePrefix;
        // The result keeps one slot per input entry, and an entry that throws while parsing leaves
        // its slot null, so readers must skip nulls.
        String[] prefixTemp = new String[prefixes.length];
        int excludePrefixesLength = prefixes.length;
        for (int i = 0; i < excludePrefixesLength; i++) {
            String prefix = prefixes[i];
            try {
                // the package prefix is the text between the first '=' and the first ','
                packageNameWithEquals = prefix.substring(0, prefix.indexOf(","));
                // With no '=' present, indexOf returns -1 and the whole text before the ',' is
                // taken as the prefix.
                packagePrefix = packageNameWithEquals.substring(packageNameWithEquals.indexOf('=') + 1);
                if (logger.isDebugEnabled())
                    logger.debug("Adding excluded package prefix -" + packagePrefix);
                packagePrefix = StringOperations.stripPackageWildCard(packagePrefix);
                // The trailing dot keeps "com.foo" from matching a class in "com.foobar".
                packagePrefix = packagePrefix.endsWith(".") ? packagePrefix : (packagePrefix + ".");
                prefixTemp[i] = packagePrefix;
            } catch (Exception e) {
                logger.warn("Invalid package prefix sent " + prefix, e);
            }
        }
        return prefixTemp;
    }

    public void resetLocalExcludeConfiguration(String excludePrefixes, boolean forceLog) {
        localExcludedPackagePrefixes = parseLocalPrefixes(excludePrefixes);

        if (forceLog)
            logger.info("Setting Callgraph package LOCAL excludes " + CollectionHelper.arrayToString(localExcludedPackagePrefixes));
    }

    public void resetAlwaysShowConfiguration(String alwaysShowPrefixes) {
        localAlwaysShowPackagePrefixes = parseLocalPrefixes(alwaysShowPrefixes);

        logger.info("Setting Callgraph package LOCAL always show " + CollectionHelper.arrayToString(localAlwaysShowPackagePrefixes));
    }

    /**
     * The local lists are plain comma-separated prefixes with no '=' part, and every slot is
     * filled, so the loops that read them do no null check.
     */
    private String[] parseLocalPrefixes(String localPrefixes) {
        if (StringOperations.isEmpty(localPrefixes)) {
            return StringOperations.EMPTY_STRING_ARRAY;
        }
        String[] parsedList = StringOperations.parseCommaSeparatedStringToArray(localPrefixes);
        String[] localPrefixesTemp = new String[parsedList.length];
        int parsedListLength = parsedList.length;
        for (int i = 0; i < parsedListLength; i++) {
            String prefix = parsedList[i];
            prefix = StringOperations.stripPackageWildCard(prefix);
            prefix = prefix.endsWith(".") ? prefix : (prefix + ".");
            localPrefixesTemp[i] = prefix;
        }
        return localPrefixesTemp;
    }

    /**
     * This is true only for class and method pairs listed in the helper, including the wait-state
     * methods.
     */
    public boolean includeClassAndMethod(String className, String methodName) {
        Set<String> methods = CallGraphFilteringConfigHelper.systemClassesAndMethodsToNotIgnore.get(className);
        return methods != null && methods.contains(methodName);
    }

    /**
     * Central excludes are checked before local ones; a match in either list excludes the class.
     */
    public boolean excludeClass(String className) {
        int excludedPackagePrefixesLength = excludedPackagePrefixes.length;
        String excludedPackagePrefix;
        for (int i = 0; i < excludedPackagePrefixesLength; i++) {
            excludedPackagePrefix = excludedPackagePrefixes[i];
            // entries that failed to parse are left null
            if (excludedPackagePrefix != null && className.startsWith(excludedPackagePrefix)) {
                return true;
            }
        }
        // Local prefixes are never null, so no null check is made here.
        for (int i = 0; i < localExcludedPackagePrefixes.length; i++) {
            excludedPackagePrefix = localExcludedPackagePrefixes[i];
            if (className.startsWith(excludedPackagePrefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Always-show prefixes win over excludes for the same class; both the central and local lists
     * are checked.
     */
    public boolean overrideExcludedPackageForClass(String className) {
        String alwaysShowPrefix;
        for (int i = 0; i < alwaysShowPackagePrefixes.length; i++) {
            alwaysShowPrefix = alwaysShowPackagePrefixes[i];
            // entries that failed to parse are left null
            if (alwaysShowPrefix != null && className.startsWith(alwaysShowPrefix)) {
                return true;
            }
        }
        for (int i = 0; i < localAlwaysShowPackagePrefixes.length; i++) {
            alwaysShowPrefix = localAlwaysShowPackagePrefixes[i];
            if (className.startsWith(alwaysShowPrefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method helps filter AppDynamics classes. If monitored user code is the controller, it is essential
     * that classes that belong to controller packages are not filtered.
     */
    public boolean isAgentClass(String className, ReverseArray<StackTraceElement> currentCompleteStack, int currentElementIndex) {
        // The flag is first set from the appdynamics.controller.home system property and can be
        // changed later through setMonitoredAppIsController.
        if (!isMonitoringController) {
            return isAgentClassNotController(className);
        }
        return isAgentClassIsController(className, currentCompleteStack, currentElementIndex);
    }

    private boolean isAgentClassNotController(String className) {
        boolean found = false;
        for (int i = 0; i < CallGraphFilteringConfigHelper.NOT_CONTROLLER_AD_PACKAGES.length; i++) {
            if (className.startsWith(CallGraphFilteringConfigHelper.NOT_CONTROLLER_AD_PACKAGES[i])) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * If the user code is controller, the following policy is applied: if the class is unambiguously defined as either
     * AppDynamics or controller (e.g. namespace "com.fenvetra.ee.agent"),
     * return true (agent class, filter) or false (controller class, keep) accordingly.
     * If the class can be defined as AppDynamics BUT it is racy (can belong to both) we check the stack trace
     * and evaluate the calling ancestors:
     * If any controller ancestor is found, then return false (controller class, keep).
     * If any agent ancestor is found (com.fenvetra.ee.agent) then return true (agent clss, filter).
     * Else return false.
     */
    private boolean isAgentClassIsController(String className, ReverseArray<StackTraceElement> currentCompleteStack, int currentElementIndex) {
        boolean isAgentClass = false;

        // A definite controller package is checked first, so it is kept even though it also starts
        // with the agent prefix.
        if (!isDefiniteControllerClass(className)) {
            if (isDefiniteAgentClassIfController(className)) {
                isAgentClass = true;
            } else {
                // This prefix also covers the definite agent package, which is handled above, so
                // only ambiguous classes reach the stack walk.
                if (className.startsWith(CallGraphFilteringConfigHelper.CONTROLLER_MAYBE_AGENT_PACKAGES)) {
                    // without a stack to inspect the class is kept as a controller class
                    if (currentElementIndex > 0 && currentCompleteStack != null) {
                        String ancestorClassName;
                        // The walk goes from the nearest ancestor outward and stops at the first
                        // ancestor whose package is definite; the first match decides the result.
                        for (int i = currentElementIndex - 1; i >= 0; i--) {
                            ancestorClassName = currentCompleteStack._get(i).getClassName();
                            if (isDefiniteControllerClass(ancestorClassName)) {
                                break;
                            } else if (isDefiniteAgentClassIfController(ancestorClassName)) {
                                isAgentClass = true;
                                break;
                            }
                        }
                    }
                }

            }
        }
        return isAgentClass;
    }

    private boolean isDefiniteAgentClassIfController(String className) {
        return className.startsWith(CallGraphFilteringConfigHelper.CONTROLLER_DEFINITE_AGENT_PACKAGES);
    }

    private boolean isDefiniteControllerClass(String className) {
        boolean found = false;
        for (int i = 0; i < CallGraphFilteringConfigHelper.DEFINITE_CONTROLLER_PACKAGES.length; i++) {
            if (className.startsWith(CallGraphFilteringConfigHelper.DEFINITE_CONTROLLER_PACKAGES[i])) {
                found = true;
                break;
            }
        }

        return found;
    }

    private static final String CALLGRAPH_DIR = "callgraphs";

    public String getLogsDir() {
        return logsDir;
    }

    public void setMinDurationForJDBCCalls(int val) {
        this.minDurationForJDBCCalls = val;
    }

    /**
     * Creates a writer for a new call graph trace file in the callgraphs directory under the logs directory.
     *
     * @throws java.io.IOException
     */
    public PrintWriter createTraceWriterFile()
            throws IOException {
        // Formatted time -> file name
        String formattedTime = ClockUtils.getFormattedTime();
        File callGraphsDir = new File(this.logsDir, CallGraphFilteringConfig.CALLGRAPH_DIR);
        // The return value of mkdirs is ignored; if the directory cannot be made, the PrintWriter
        // constructor throws FileNotFoundException.
        callGraphsDir.mkdirs();

        // The file name depends only on the formatted time, so two calls that give the same time
        // open the same file and the later one truncates it.
        String traceFileName = "callgraph_" + formattedTime + "_trace.log";
        File traceFile = new File(callGraphsDir, traceFileName);
        logger.trace("Writing call graph trace to file [" + traceFile + "]");
        return new PrintWriter(traceFile);
    }

    public int getMinDurationForJDBCCalls() {
        return minDurationForJDBCCalls;
    }

    public void setMonitoredAppIsController(boolean value) {
        this.isMonitoringController = value;
    }
}
