/*
 * Checks that reflectively invoking an inherited getter on Java 9 and later requests opening of
 * the package that declares the method, not only the package of the object's class. A proxy
 * replaces the module helper and records every package passed to addExportsAndOpens. The test
 * installs that proxy in the static delegate's permission obtainer for the duration of the call
 * and puts the previous obtainer back afterwards.
 */
package com.fenvetra.ee.agent.util.reflect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.java9.Java9PermissionObtainer;
import com.fenvetra.ee.agent.appagent.kernel.boot.Java9ModuleStaticDelegate;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArraySet;
import org.junit.jupiter.api.Test;

class InheritedMethodModuleAccessTest {

    /**
     * A getter inherited from a class in another package (CopyOnWriteArraySet.hashCode is declared
     * in java.util.AbstractSet) needs that package opened too, not only the object's own package.
     */
    @Test
    @SuppressWarnings("unchecked")
    void permissionIsAskedForThePackageDeclaringTheInheritedMethod() throws Exception {
        Set<String> openedPackages = new ConcurrentSkipListSet<>();
        IJava9Util util = (IJava9Util) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IJava9Util.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getModuleForClass":
                            // Returns the class's real module, so the choice of which packages
                            // need opening reflects the running JDK.
                            return ((Class<?>) args[0]).getModule();
                        case "addExportsAndOpens":
                            // The third argument is a map keyed by package name, and only its keys
                            // are kept.
                            openedPackages.addAll(((Map<String, ?>) args[2]).keySet());
                            return true;
                        default:
                            // Other boolean queries answer true and everything else gets null, so
                            // unrelated checks pass.
                            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
        // The obtainer is held in a private static field, so it is replaced through reflection.
        Field obtainerField = Java9ModuleStaticDelegate.class.getDeclaredField("java9PermissionObtainer");
        obtainerField.setAccessible(true);
        Object previous = obtainerField.get(null);
        obtainerField.set(null, new Java9PermissionObtainer(util));
        try {
            // Flushing the caches before and after keeps results cached by earlier calls from
            // bypassing the permission request under test, and keeps results obtained through the
            // fake obtainer out of later tests.
            AgentReflectionUtility.flushCaches();
            AgentReflectionUtility.invokeSimpleGetterWithoutReporting(new CopyOnWriteArraySet<String>(), "hashCode");
            assertTrue(openedPackages.contains("java.util.concurrent"), openedPackages.toString());
            assertTrue(openedPackages.contains("java.util"), openedPackages.toString());
        } finally {
            obtainerField.set(null, previous);
            AgentReflectionUtility.flushCaches();
        }
    }
}
