/*
 * Interceptor that, on entry to an instrumented method, passes the invoked object to the leak
 * detection service's custom-class trace and always returns null; its id, name and description
 * identify it to the interceptor framework.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.AMemoryInterceptor;

public class CustomClassMethodActivityTraceInterceptor extends AMemoryInterceptor
{
    private static final String NAME = "com.fenvetra.CustomClassMethodActivityTraceInterceptor";
    private static final String DESC = "diag.mem.CustomClassMethodActivityTrace";
    /**
     * The id is the ordinal of the registry enum constant, so reordering that enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.CustomClassNameMethodInterceptor.ordinal();

    @Override
    public Object onMethodBeginInternal(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        ObjectMonitoringService.getOperationsManager().getLeakDetectionService().executeTraceForCustomClassMethod(invokedObject);
        // For constructors only, the inherited reentrant check is cleared, and this happens after
        // the trace call.
        if ("<init>".equals(methodName))
        {
            clearReentrantCheck();
        }
        return null;
    }

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }
}
