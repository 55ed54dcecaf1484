/*
 * Counts, per method name, how many times an intercepted method exits. Entry does nothing; each
 * exit bumps a counter in a concurrent map keyed by the method name, and getCallsForMethod reads
 * it back.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UnitTestMethodHandler extends MTAgentTenantAPI.TenantMethodHandler
{
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final EventUtils eventUtils;
    private final Map<String,AtomicInteger> methodInterceptHash = new ConcurrentHashMap<>();

    public UnitTestMethodHandler(final MTAgentTenantAPI mtAgentTenantAPI,
                                 final EventUtils eventUtils)
    {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.eventUtils = eventUtils;
    }

    @Override
    public void handlerEntry(Object inst, Object[] args, String className, String method,
                             String signature, String id)
    {
    }

    @Override
    public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method,
                            String signature, String id)
    {
        updateMethod(method);
    }

    private void updateMethod(String method)
    {
        // A name's counter is created at zero on its first exit and then incremented, so the first
        // call leaves it at 1.
        AtomicInteger calls = methodInterceptHash.get(method);
        if (calls == null)
        {
            calls = new AtomicInteger();
            methodInterceptHash.put(method,calls);
        }
        calls.incrementAndGet();
    }

    public int getCallsForMethod(String method)
    {
        // Names never seen through an exit yield 0 instead of null; two exits for "init" make this
        // return 2.
        AtomicInteger calls = methodInterceptHash.get(method);
        if (calls == null)
        {
            return 0;
        }

        return calls.get();
    }
}
