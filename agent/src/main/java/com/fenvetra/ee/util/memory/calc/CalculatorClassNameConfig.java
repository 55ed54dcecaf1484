/*
 * Decides whether instances of a class may be pushed onto the deep size calculator's traversal
 * stack. includeClass tries the fixed include rules in turn, then an exclusion pattern built from
 * package prefixes, then the instance's custom excludes, and includes by default; the first rule
 * that matches decides. Each decision is cached in static maps shared by all instances and
 * consulted first, so once a class has been decided, later changes to any custom set do not change
 * its answer. Custom sets are held in AtomicReferences so a setter swaps a whole set at once.
 */
package com.fenvetra.ee.util.memory.calc;

import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.lang.ref.PhantomReference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public class CalculatorClassNameConfig {
    // -----
    // static configuration

    private static Class[] includeClasses = new Class[]{
            java.lang.StackTraceElement.class,
            java.lang.Throwable.class,
            String.class,
            Number.class,
            Boolean.class,
            AtomicBoolean.class,
            StringBuilder.class,
            StringBuffer.class,

            WeakReference.class,
            SoftReference.class,
            PhantomReference.class,
            AtomicReference.class,

            //Collections augmentation
            com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap.class,
            Map.class,
            Collection.class};

    /**
     * Compared with equals on the full name, so this admits Object itself and none of its
     * subclasses.
     */
    private static String[] includeClassNames = new String[]{"java.lang.Object"};

    /**
     * Matched by exact package equality, so each subpackage must be listed on its own, as
     * java.util.concurrent is.
     */
    @SuppressWarnings({"Annotator"})
    private static String[] includePackageEquals = new String[]{
            "java.util",
            "java.util.concurrent",
            "java.util.concurrent.atomic",
            "java.util.concurrent.locks"};

    /**
     * Matched as a prefix of the package name rather than by equality.
     */
    private static String[] includePackageStartsWith = new String[]{
            "org.apache.commons.collections."};

    /**
     * Consulted only after every include rule has failed, so java.util types are still admitted
     * despite the "java." entry.
     */
    @SuppressWarnings({"Annotator"})
    private static String[] excludePackages = new String[]{
            "java.",
            "com.sun.",
            "sun.",
            "javax.",
            "com.bea.",
            "com.ibm.",
            "org.",
            "com.oracle.",
            "com.tibco",
            "weblogic.",
            "ibm.mq.",
            "activemq.",
            "fiorano",
            "oracle.",
            "org.jboss.",
            "progress.",
            "com.evermind",
            "com.mysql.",
            "com.microsoft",
            "com.opensymphony",
            "jrockit.",
            "kodo.",
            "com.pointbase." };

    private static Pattern excludePkgPattern;

    static {
        Set<String> excludePkgSet = new HashSet<String>();
        for (String excludePackage : excludePackages) {
            excludePkgSet.add(excludePackage);
        }
        // Compiled once when the class loads; the list cannot change afterwards.
        excludePkgPattern = StringRegexOperations.compilePattern(excludePkgSet,false);
    }


    // -----
    // dynamic configuration - initial form is immutable empty sets

    private Set<String> customExcludes = Collections.emptySet();
    private Set<String> customIncludes = Collections.emptySet();

    /**
     * includeClass reads each set once through get, so a set swapped mid-decision is not mixed
     * with the old one.
     */
    private AtomicReference<Set<String>> customExcludesRef = new AtomicReference<Set<String>>(customExcludes);
    private AtomicReference<Set<String>> customIncludesRef = new AtomicReference<Set<String>>(customIncludes);

    // -----
    // cache of include/exclude decisions

    private static ConcurrentMap<Class, Object> droppedClasses;
    /**
     * Static and keyed by Class, so decisions are shared by every instance regardless of its
     * custom sets.
     */
    private static ConcurrentMap<Class, Object> chosenClasses;

    static {
        droppedClasses = new AdaptableConcurrentHashMap();
        chosenClasses = new AdaptableConcurrentHashMap();
    }

    private static Object dummy = new Object();

    // -----

    private ILogger logger;

    CalculatorClassNameConfig(ILogger logger) {
        this.logger = logger;
    }

    /**
     * Takes effect only for classes not yet in either cache.
     */
    public void setCustomExcludes(Set<String> set) {
        customExcludesRef.set(set);
    }

    public void setCustomIncludes(Set<String> set) {
        customIncludesRef.set(set);
    }

    public boolean includeClass(Class cls) {
        String className = cls.getName();
        String pkgName = StringOperations.getPackageName(className);

        // start with checking the cache 
        if (chosenClasses.containsKey(cls)) return true;
        if (droppedClasses.containsKey(cls)) return false;

        // outcome is set to true just before each include return, and the finally block reads it
        // to record the decision; the exclusion-pattern return leaves it false, so that class is
        // cached as dropped.
        boolean outcome = false;
        try {
        	
            // Uses isAssignableFrom, so any Map or Collection implementation, any Throwable
            // subclass and any Number subclass is included.
            for (Class instance : includeClasses) {
                if (instance.isAssignableFrom(cls)) {
                    outcome = true;
                    return true;
                }
            }

            for (String include : includeClassNames) {
                if (className.equals(include)) {
                    outcome = true;
                    return true;
                }
            }

            for (String include : includePackageEquals) {
                if (pkgName.equals(include)) {
                    outcome = true;
                    return true;
                }
            }

            for (String include : includePackageStartsWith) {
                if (pkgName.startsWith(include)) {
                    outcome = true;
                    return true;
                }
            }

            Set<String> customIncludes = customIncludesRef.get();
            // Custom includes are prefixes of the full class name and are checked before the
            // built-in exclusion pattern, so they can re-admit an excluded package.
            if (customIncludes.size() > 0) {
                for (String customInclude : customIncludes) {
                    if (className.startsWith(customInclude)) {
                        outcome = true;
                        return true;
                    }
                }
            }

            // matches requires the whole class name to fit the pattern.
            if (excludePkgPattern.matcher(className).matches()) {
                return false;
            }

            // by default include last filter
            Set<String> customExcludes = customExcludesRef.get();
            // Custom excludes are only reached after every include rule and the built-in pattern
            // have passed the class.
            for (String customExclude : customExcludes) {
                if (className.startsWith(customExclude)) {
                    outcome = false;
                    return false;
                }
            }

            outcome = true;
            return true;
        } finally {
            if (outcome) {
                // putIfAbsent returns null only for the first caller to store the class, so the
                // trace message appears once per class even with concurrent callers.
                if (chosenClasses.putIfAbsent(cls, dummy) == null) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Included(+) for deep size calculation " + cls);
                    }
                }
            } else {
                if (droppedClasses.putIfAbsent(cls, dummy) == null) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Excluded(-) for deep size calculation:" + cls);
                    }
                }
            }
        }

    }
}
