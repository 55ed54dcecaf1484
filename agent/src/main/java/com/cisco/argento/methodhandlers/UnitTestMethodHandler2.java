/*
 * Keeps a single running count of intercepted method exits, summed over every method. Entry does
 * nothing; exit raises the total, which getCalls returns.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UnitTestMethodHandler2 extends MTAgentTenantAPI.TenantMethodHandler
{
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final EventUtils eventUtils;
    private int calls;
    private final Map<String,AtomicInteger> methodInterceptHash = new ConcurrentHashMap<>();

    public UnitTestMethodHandler2(final MTAgentTenantAPI mtAgentTenantAPI,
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
        // Only exits move this count; two intercepted returns leave it at 2.
        calls++;
    }

    /**
     * Reports the exit count so far, 0 until the first interception completes.
     */
    public int getCalls()
    {
        return calls;
    }
}
