/*
 * A ThreadLocal that can remove its own entry from every live thread, not only the calling one.
 * unsafeClear finds the threads through Thread.getAllStackTraces, reaches each thread's map by
 * calling ThreadLocal's non-public getMap through reflection, and removes this key from that map.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

public class ClearableThreadLocal<T> extends ThreadLocal<T> implements IClearableThreadLocal {

    public void unsafeClear() throws ReflectionException {
        ReflectionException reflectException = null;
        Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();
        StringBuilder errorMessages = new StringBuilder();
        // A reflection failure on one thread does not stop the loop; every message is collected,
        // and only the last exception is kept as the cause.
        for (Thread thread : allThreads.keySet()) {
            Object threadLocalMap = null;
            try {
                threadLocalMap = ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(ThreadLocal.class, this, "getMap", new Class[]{Thread.class}, new Object[]{thread});
                if (threadLocalMap != null) {
                    ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(threadLocalMap.getClass(), threadLocalMap, "remove", new Class[]{ThreadLocal.class}, new Object[]{this});
                }
            } catch (ReflectionException e) {
                errorMessages.append("For " + thread + ", error :" + e);
                reflectException = e;
            }
        }
        // Thrown only after every thread has been tried, so the threads that could be cleared are
        // still cleared.
        if (reflectException != null) {
            throw new ReflectionException(errorMessages.toString(), reflectException);
        }
    }
}
