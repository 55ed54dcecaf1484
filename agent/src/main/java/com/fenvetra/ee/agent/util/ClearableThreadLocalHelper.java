/*
 * Removes the entries of the given thread locals from the map of one given thread. It uses the
 * same reflective getMap and remove calls as ClearableThreadLocal.unsafeClear, but with the shared
 * class arrays from Types.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

public class ClearableThreadLocalHelper {

    public static void clearAllAppDynamicsThreadLocalsForThread(Thread thread, IADLogger logger, IClearableThreadLocal... threadLocals) {
        for (IClearableThreadLocal iThreadLocal : threadLocals) {
            // Arguments that are not ClearableThreadLocal are skipped, and nothing is logged for
            // them.
            if (iThreadLocal instanceof ClearableThreadLocal) {
                ClearableThreadLocal threadLocal = (ClearableThreadLocal) iThreadLocal;
                try {
                    Object threadLocalMap = ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(ThreadLocal.class, threadLocal, "getMap", Types.THREAD_CLASS_ARRAY, new Object[]{thread});
                    if (threadLocalMap != null) {
                        ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(threadLocalMap.getClass(), threadLocalMap, "remove", Types.THREADLOCAL_CLASS_ARRAY, new Object[]{threadLocal});
                    }
                } catch (ReflectionException e) {
                    // A failure is logged and the loop moves on to the next thread local instead
                    // of throwing.
                    logger.warn("Failed to create threadlocal map  for " + thread, e);
                }
            }
        }
    }
}
