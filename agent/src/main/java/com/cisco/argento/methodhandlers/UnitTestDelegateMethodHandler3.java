/*
 * Tallies interceptions for a test and verifies class loaders. Each entry adds to a total, and the
 * first entry alone records whether the intercepted instance comes from HttpServletRequest's class
 * loader. Each exit adds to a counter keyed by method name. utCheck throws unless that loader
 * match held, this handler's loader and its parent print with "TenantClassLoader", and entry was
 * called at least once.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

public class UnitTestDelegateMethodHandler3 extends MTAgentTenantAPI.TenantMethodHandler
{
    private MTAgentTenantAPI mtAgentTenantAPI;
    private int calls;
    private boolean rightClassMatch;
    private boolean doCheck;
    private final Map<String,AtomicInteger> methodInterceptHash = new ConcurrentHashMap<>();

    @Override
    public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id)
    {
        // Entry-side total, separate from the per-method counters that exit maintains.
        calls++;
        if (!doCheck)
        {
            // Checked only on the first entry because doCheck is then set; inst cannot be null at
            // this point since its class is read.
            rightClassMatch = (HttpServletRequest.class.getClassLoader() == inst.getClass().getClassLoader());
            doCheck = true;
        }
    }

    public boolean utCheck() throws Exception
    {
        if (!rightClassMatch)
        {
            throw new Exception("Error with Class Match");
        }

        // Needs a parent class loader above this handler's loader, as getParent() is dereferenced
        // directly.
        boolean rightParentLoader = (getClass().getClassLoader().getParent().toString().contains("TenantClassLoader"));
        if (!rightParentLoader)
        {
            throw new Exception("Error with Parent Loader Match");
        }

        boolean rightLoader = (getClass().getClassLoader().toString().contains("TenantClassLoader"));
        if (!rightLoader)
        {
            throw new Exception("Error with Loader Match");
        }
        if (calls <= 0)
        {
            throw new Exception("Error with 0 calls...");
        }
        return true;
    }

    public int getCalls()
    {
        return calls;
    }

    @Override
    public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method,
                            String signature, String id)
    {
        updateMethod(method);
    }

    private void updateMethod(String method)
    {
        // The first exit for a name adds a counter starting at zero; the increment below makes it
        // 1.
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
        // After three exits for "service", this returns 3; names never recorded return 0 instead
        // of failing.
        AtomicInteger calls = methodInterceptHash.get(method);
        if (calls == null)
        {
            return 0;
        }

        return calls.get();
    }
}
