/*
 * Grants this code reflective access to the classes of other modules. For a given class, it makes
 * its own module read the class's module once, then has that module open the class's package to it
 * once, recording both steps in a concurrent map keyed by module. One shared instance is kept in a
 * static reference. All module calls go through IJava9Util, so with the stub utility nothing
 * happens.
 */
package com.fenvetra.ee.agent.appagent.java9;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.reflect.IJDKSpecificPermissionObtainer;

import dagger.CustomImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Singleton;

@CustomImpl
@Singleton
public class Java9PermissionObtainer implements IJDKSpecificPermissionObtainer {
    /**
     * Keyed by the module object, with each value used as a set of package names already opened,
     * each name mapped to itself. An entry is inserted just before the single addReads call for
     * that module.
     */
    private final ConcurrentMap<Object, ConcurrentMap<String, String>> mapOfAccessModules = new ConcurrentHashMap<Object, ConcurrentMap<String, String>>();
    private final IJava9Util java9Util;

    // Process-wide singleton instance, held outside the dagger graph
    private static final AtomicReference<Java9PermissionObtainer> instance = new AtomicReference<Java9PermissionObtainer>();

    /**
     * Returns the first instance ever stored; the util argument is used only if none exists yet.
     * Racing callers may each build an instance, but compareAndSet lets one win and the losers
     * return the winner's.
     */
    public static  Java9PermissionObtainer getInstance(IJava9Util java9Util) {
        Java9PermissionObtainer java9PermissionObtainer = instance.get();
        while (null == java9PermissionObtainer) {
            java9PermissionObtainer = new Java9PermissionObtainer(java9Util);
            if (!instance.compareAndSet(null, java9PermissionObtainer)) {
                java9PermissionObtainer = instance.get();
            }
        }
        return java9PermissionObtainer;
    }

    public Java9PermissionObtainer(IJava9Util java9Util) {
        this.java9Util = java9Util;
    }

    public void getAccessToClass(Class<?> clazz) {
        // The default call skips unnamed modules and logs nothing.
        this.getAccessToClass(clazz, false, null);
    }

    public void getAccessToClass(Class<?> clazz, boolean forceIfUnnamed, IADLogger logger) {
        Object module = java9Util.getModuleForClass(clazz);
        if (null != module) {
            // Unless forced, any module whose string form contains "unnamed" is left alone, so
            // neither reads nor opens are added for it.
            if (module.toString().contains("unnamed") && !forceIfUnnamed) {
                return;
            }
            ConcurrentMap<String, String> packageMap = mapOfAccessModules.get(module);
            // If this class's own module can't be found, nothing is granted, and this check comes
            // before any map entry is made.
            Object thisModule = java9Util.getModuleForClass(Java9PermissionObtainer.class);
            if (null == thisModule) {
                return;
            }
            if (null == packageMap) {
                packageMap = new ConcurrentHashMap<String, String>();
                // Only the thread whose putIfAbsent inserts the map calls addReads, so reads are
                // added at most once per module key; the other threads adopt the existing map.
                ConcurrentMap<String, String> previousPackageMap = mapOfAccessModules.putIfAbsent(module, packageMap);
                if (null != previousPackageMap) {
                    packageMap = previousPackageMap;
                } else {
                    java9Util.addReads(thisModule, module);
                    if (null != logger && logger.isDebugEnabled()) {
                        logger.debug(String.format("Module %s has been given read access to module %s", thisModule.toString(), module.toString()));
                    }
                }
            }
            // Classes with no Package stop here, after the reads step above has already run.
            if (null == clazz.getPackage() || null == clazz.getPackage().getName()) {
                return;
            }
            String packageName = clazz.getPackage().getName();
            // Example: a first call for java.lang.String adds reads to its module and opens
            // java.lang, and a later call for java.lang.Integer finds both recorded and does
            // nothing. The check and the record are separate steps, so two threads can both reach
            // the open call for the same package.
            if (null == packageMap.get(packageName)) {
                // Have the target module open the class's package to our own module
                Map<String, Set<Object>> opensMap = new HashMap<String,Set<Object>>();
                Set<Object> thisModuleSet = new HashSet<Object>();
                thisModuleSet.add(thisModule);
                opensMap.put(packageName, thisModuleSet);
                // The exports map is empty, so only opens are requested, for this one package to
                // this one module; the boolean result is not checked.
                java9Util.addExportsAndOpens(module, Collections.EMPTY_MAP, opensMap);
                if (null != logger && logger.isDebugEnabled()) {
                    logger.debug(String.format("Module %s has been given open access to package %s and module %s", thisModule.toString(),packageName,module.toString()));
                }
                // The package is recorded only after the open call returns, so if that call
                // throws, the next call tries again.
                packageMap.putIfAbsent(packageName, packageName);
            }
        }
    }
}
