/*
 * Interceptor placed on the configured get methods of custom memory structures.
 * CustomMemoryStructureRuleApplier builds the rules that attach it and binds an instance of it
 * when the applier is constructed.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.custommemorystructures;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.AMemoryInterceptor;

public class CustomMemoryStructureGetMethodInterceptor extends AMemoryInterceptor
{

    private static final String NAME = "com.fenvetra.CustomMemoryStructureGetMethodInterceptor";
    private static final String DESC = "diag.mem.CustomMemoryStructureGetMethod";
    /**
     * Ordinal of this interceptor's constant in the registry enum, returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.CustomMemoryStructureGetMethodInterceptor.ordinal();

    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }

    @Override
    protected Object onMethodBeginInternal(Object invokedObject, String className,
            String methodName, Object[] paramValues, int transformationId)
    {

        // Unlike the collection interceptor, this runs trace operations on every call with no
        // check for running traces. It passes the invoked structure and the transformation id that
        // matched.
        ObjectMonitoringService.getOperationsManager().getLeakDetectionService().executeTraceOperationsIfAny(invokedObject,transformationId);
        return null;
    }

    public int getInterceptorId()
    {
        return ID;
    }
}
