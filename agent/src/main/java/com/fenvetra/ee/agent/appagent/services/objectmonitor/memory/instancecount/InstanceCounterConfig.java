package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Instance counting parameter container
 * 
 */
public class InstanceCounterConfig {
    private static final int APPLICATION_CLASSES_TO_REPORT_REPORT_DEFAULT = 20;
    private static final int SYSTEM_CLASSES_TO_REPORT_DEFAULT = 20;

    private final int applicationClassesToReport;
    private final int systemClassesToReport;
    private final Set<String> alwaysFindClasses;
    private final Set<String> systemPackagePrefixes;
    private final Pattern systemClassPattern;

    /* Should not be treated as system classes*/
    private final Pattern appdynamicsClassPattern;

    /**
     * A load factor of 1 keeps these small fixed sets from resizing: 2 entries here and 6 in the
     * next one.
     */
    private static final Set<String> DEFAULT_SYSTEM_PACKAGE_PREFIXES = new HashSet<String>(2, 1);
    private static final Set<String> APPDYNAMICS_PACKAGE_PREFIXES = new HashSet<String>(10, 1);
    public static final InstanceCounterConfig DEFAULT_CONFIG;

    static {
        DEFAULT_SYSTEM_PACKAGE_PREFIXES.add("java.");
        DEFAULT_SYSTEM_PACKAGE_PREFIXES.add("sun.");
        APPDYNAMICS_PACKAGE_PREFIXES.add("com.appdynamics.ee");
        APPDYNAMICS_PACKAGE_PREFIXES.add("com.fenvetra.ee");
        APPDYNAMICS_PACKAGE_PREFIXES.add("com.fenvetra.asm");
        APPDYNAMICS_PACKAGE_PREFIXES.add("com.fenvetra.util");
        APPDYNAMICS_PACKAGE_PREFIXES.add("com.fenvetra.org");
        APPDYNAMICS_PACKAGE_PREFIXES.add("com.appdynamics.org");

        // The default counts 20 application and 20 system classes with an empty always-find set,
        // treating "java." and "sun." as system prefixes.
        DEFAULT_CONFIG = new InstanceCounterConfig(APPLICATION_CLASSES_TO_REPORT_REPORT_DEFAULT, SYSTEM_CLASSES_TO_REPORT_DEFAULT, new HashSet<String>(1),
                DEFAULT_SYSTEM_PACKAGE_PREFIXES);
    }

    /**
     * Sets up the config
     * 
     * @param applicationClassesToReport
     *            app classes to report
     * @param systemClassesToReport
     *            system class to report
     * @param alwaysFindClasses
     *            the classes to always find
     * @param systemPackagePrefixes
     *            the separate system packages
     */
    public InstanceCounterConfig(int applicationClassesToReport, int systemClassesToReport, Set<String> alwaysFindClasses, Set<String> systemPackagePrefixes) {
        this.applicationClassesToReport = applicationClassesToReport;
        this.systemClassesToReport = systemClassesToReport;
        this.alwaysFindClasses = alwaysFindClasses;
        this.systemPackagePrefixes = systemPackagePrefixes;
        // The system pattern is built with primitives included and the agent pattern without, so
        // primitive type names are counted only as system classes.
        this.systemClassPattern = StringRegexOperations.compilePattern(this.systemPackagePrefixes, true);
        boolean includePrimitives = false;
        // Agent package prefixes are fixed for every config and cannot be changed through the
        // constructor.
        this.appdynamicsClassPattern = StringRegexOperations.compilePattern(APPDYNAMICS_PACKAGE_PREFIXES, includePrimitives);
    }

    /**
     * Initializer with classes to always find object instance counts for
     * 
     * @param alwaysFindClasses
     *            the classes to always find
     */
    public InstanceCounterConfig(Set<String> alwaysFindClasses) {
        // The two-arg default prefix set is static and shared, so mutating
        // getSystemPackagePrefixes() on such a config changes it for every default config; the
        // pattern built earlier is not rebuilt.
        this(APPLICATION_CLASSES_TO_REPORT_REPORT_DEFAULT, SYSTEM_CLASSES_TO_REPORT_DEFAULT, alwaysFindClasses, DEFAULT_SYSTEM_PACKAGE_PREFIXES);
    }

    /**
     * Prints which sample class names match the system class pattern
     * 
     * @param args
     */
    public static void main(String args[]) {
        Pattern pattern = DEFAULT_CONFIG.getSystemClassPattern();
        System.out.println(pattern.matcher("[B").matches());
        System.out.println(pattern.matcher("[[B").matches());
        System.out.println(pattern.matcher("[[[I").matches());
        System.out.println(pattern.matcher("Ljava.lang.Object").matches());
        System.out.println(pattern.matcher("java.lang.Object").matches());
        System.out.println(pattern.matcher("[Ljava.lang.Object").matches());
        System.out.println(pattern.matcher("Lcom.appdynamics").matches());
    }

    /**
     * Gets the appClassesToReport
     * 
     * @return appClassesToReport
     */
    public int getApplicationClassesToReport() {
        return this.applicationClassesToReport;
    }

    /**
     * Gets the systemClassesToReport
     * 
     * @return systemClassesToReport
     */
    public int getSystemClassesToReport() {
        return this.systemClassesToReport;
    }

    /**
     * Gets the alwaysFindClasses
     * 
     * @return alwaysFindClasses
     */
    public Set<String> getAlwaysFindClasses() {
        return this.alwaysFindClasses;
    }

    /**
     * Gets the systemPackagePrefixes
     * 
     * @return systemPackagePrefixes
     */
    public Set<String> getSystemPackagePrefixes() {
        return this.systemPackagePrefixes;
    }

    /**
     * Gets the systemClassPattern
     * 
     * @return systemClassPattern
     */
    public Pattern getSystemClassPattern() {
        return this.systemClassPattern;
    }

    /**
     * Gets the appdynamicsClassPattern
     * 
     * @return appdynamicsClassPattern
     */
    public Pattern getAppdynamicsClassPattern() {
        return this.appdynamicsClassPattern;
    }
}
