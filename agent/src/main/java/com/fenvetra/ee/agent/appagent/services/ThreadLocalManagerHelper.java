package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Reads and writes another thread's ThreadLocal value by invoking the private
 * ThreadLocal/ThreadLocalMap methods getMap, getEntry, set and createMap reflectively. This
 * depends on JDK internals and fails with ReflectionException where they differ or access is
 * denied.
 */
public class ThreadLocalManagerHelper {

    static IBTContext unsafeGetThreadLocalBTContextForThread(ThreadLocal<IBTContext> btContextHolder, Thread t) throws
            ReflectionException {
        IBTContext ctx = null;
        //use reflection to get internal map
        Object threadLocalMap = ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(ThreadLocal.class, btContextHolder, "getMap",
                new Class[]{Thread.class}, new Object[]{t});
        // A null map means the thread has no ThreadLocals at all, so the result is null.
        if (threadLocalMap != null) {
            //The call to internal map succeeded, now call getEntry on map
            Object entry = ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(threadLocalMap.getClass(), threadLocalMap,
                    "getEntry", new Class[]{ThreadLocal.class}, new Object[]{btContextHolder});
            // A null entry means this ThreadLocal has no value on that thread.
            if (entry != null) {
                //Extract the value field from the entry
                ctx = (IBTContext) ReflectionUtility.getField(entry, "value");
            }
        }
        return ctx;
    }

    static void unsafeSetThreadLocalBTContextForThread(ThreadLocal<IBTContext> btContextHolder, Thread t, IBTContext btContext) throws
            ReflectionException {
        //Call the #getMap method on the btContextHolder
        Object threadLocalMap = ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(ThreadLocal.class, btContextHolder, "getMap",
                new Class[]{Thread.class}, new Object[]{t});
        // getMap returns null until the thread has any ThreadLocal. In that case createMap both
        // creates the map and stores the first value.
        if (threadLocalMap != null) {
            //Got the mapping, so call its set method to set the value
            ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(threadLocalMap.getClass(), threadLocalMap, "set",
                    new Class[]{ThreadLocal.class, Object.class}, new Object[]{btContextHolder, btContext});
        } else {
            //None has been set yet so call btContextHolder#createMap method to create the map containing the context
            ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(ThreadLocal.class, btContextHolder, "createMap",
                    new Class[]{Thread.class, Object.class}, new Object[]{t, btContext});
        }
    }
}
