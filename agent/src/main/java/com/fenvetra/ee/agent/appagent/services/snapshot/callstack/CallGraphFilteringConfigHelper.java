/*
 * Holds the fixed tables that CallGraphFilteringConfig uses to decide which call graph frames to
 * keep or drop. A static block builds two read-only maps from class name to method names: one for
 * methods where a thread waits, and a larger one of system methods kept in call graphs, which also
 * contains every wait entry. The prefix constants feed the agent-versus-controller checks through
 * plain startsWith matching. All state is built once at class load and never changes afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CallGraphFilteringConfigHelper {

    static final Map<String, Set<String>> systemClassesAndMethodsToNotIgnore;
    static final Map<String, Set<String>> systemClassesAndMethodsWithWaitState;

    /**
     * When the monitored application is not the controller, any class whose name starts with one
     * of these counts as an agent class and is filtered.
     */
    static final String[] NOT_CONTROLLER_AD_PACKAGES = new String[] {
            "com.fenvetra",
            "AppDynamics.Agent"
    };

    static final String CONTROLLER_DEFINITE_AGENT_PACKAGES = "com.fenvetra.ee.agent";
    /**
     * This prefix also covers the definite agent prefix above, so isAgentClassIsController must
     * test definite controller, then definite agent, before this one. For example,
     * "com.fenvetra.ee.controller.beans.X" is kept, "com.fenvetra.ee.agent.Y" is filtered, and
     * "com.fenvetra.util.Z" needs the stack walk.
     */
    static final String CONTROLLER_MAYBE_AGENT_PACKAGES = "com.fenvetra";
    static final String[] DEFINITE_CONTROLLER_PACKAGES = new String[] {
        "com.fenvetra.ee.controller.auth",
        "com.fenvetra.ee.controller.autoregistration",
        "com.fenvetra.ee.controller.beans",
        "com.fenvetra.ee.controller.config.xml",
        "com.fenvetra.ee.controller.connectors",
        "com.fenvetra.ee.controller.entity",
        "com.fenvetra.ee.controller.query"
    };

    static {
        // java methods in which a thread waits
        Map<String, Set<String>> classesMethodWithWaitState = new HashMap<String, Set<String>>();

        String threadClassName = "java.lang.Thread";
        Set<String> threadMethods = new HashSet<String>();
        threadMethods.add("sleep");
        threadMethods.add("join");
        classesMethodWithWaitState.put(threadClassName,Collections.unmodifiableSet(threadMethods));

        String objectClassName = "java.lang.Object";
        Set<String> objectMethods = new HashSet<String>();
        objectMethods.add("wait");
        classesMethodWithWaitState.put(objectClassName,Collections.unmodifiableSet(objectMethods));

        String lockSupportClassName = "java.util.concurrent.locks.LockSupport";
        Set<String> lockSupportMethods = new HashSet<String>();
        lockSupportMethods.add("park");
        lockSupportMethods.add("parkUntil");
        lockSupportMethods.add("parkNanos");
        classesMethodWithWaitState.put(lockSupportClassName,Collections.unmodifiableSet(lockSupportMethods));

        HashMap<String, Set<String>> nonFilteredSystemClassesMethods = new HashMap<String, Set<String>>();

        // lock acquisition
        Set<String> lockMethods = new HashSet<String>();

        lockMethods.add("lock");

        Set<String> lock = Collections.unmodifiableSet(lockMethods);
        // One unmodifiable set instance is shared by all three lock classes.
        nonFilteredSystemClassesMethods.put("java.util.concurrent.locks.ReentrantLock", lock);
        nonFilteredSystemClassesMethods.put("java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock", lock);
        nonFilteredSystemClassesMethods.put("java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock", lock);


        // XML parsing
        Set<String> parseMethods = new HashSet<String>();

        parseMethods.add("parse");

        Set<String> parse = Collections.unmodifiableSet(parseMethods);
        nonFilteredSystemClassesMethods.put("javax.xml.parsers.DocumentBuilder", parse);
        nonFilteredSystemClassesMethods.put("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderImpl", parse);


        // object serialization
        Set<String> readWriteMethods = new HashSet<String>();
        readWriteMethods.add("readObject");
        readWriteMethods.add("writeObject");

        Set<String> readWriteObjects = Collections.unmodifiableSet(readWriteMethods);
        nonFilteredSystemClassesMethods.put("java.io.ObjectInputStream", readWriteObjects);
        nonFilteredSystemClassesMethods.put("java.io.ObjectOutputStream", readWriteObjects);

        // for URL.openConnection
        String urlClassName = "java.net.URL";

        HashSet<String> urlMethods = new HashSet<String>();

        urlMethods.add("openConnection");

        nonFilteredSystemClassesMethods.put(urlClassName, Collections.unmodifiableSet(urlMethods));

        // appending java class methods with wait state
        nonFilteredSystemClassesMethods.putAll(classesMethodWithWaitState);
        // The wait-state entries have been merged in just above; their class names differ from
        // every earlier key, so the merge replaces nothing.
        systemClassesAndMethodsToNotIgnore = Collections.unmodifiableMap(nonFilteredSystemClassesMethods);
        systemClassesAndMethodsWithWaitState = Collections.unmodifiableMap(classesMethodWithWaitState);
    }

    private CallGraphFilteringConfigHelper() {}

    /**
     * Checks only the wait-state map, which is narrower than systemClassesAndMethodsToNotIgnore.
     * For example, ("java.lang.Thread", "sleep") gives true, while
     * ("java.util.concurrent.locks.ReentrantLock", "lock") gives false. An unknown class gives
     * false.
     */
    public static boolean isWaitMethodClass(String className, String methodName) {
        Set<String> methods = systemClassesAndMethodsWithWaitState.get(className);
        return methods != null && methods.contains(methodName);
    }
}
