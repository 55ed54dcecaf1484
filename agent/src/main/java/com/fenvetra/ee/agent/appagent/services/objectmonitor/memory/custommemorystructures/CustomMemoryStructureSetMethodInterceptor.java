/*
 * Interceptor placed on the configured set methods of custom memory structures. On each method
 * entry it passes the invoked structure and the matched transformation id to the leak detection
 * service's trace operations.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.custommemorystructures;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.AMemoryInterceptor;

public class CustomMemoryStructureSetMethodInterceptor extends AMemoryInterceptor {

    private static final String NAME = "com.fenvetra.CustomMemoryStructureSetMethodInterceptor";
    public  static final String DESC = "diag.mem.CustomMemoryStructureSetMethod";
    /**
     * Ordinal of this interceptor's constant in the registry enum; getInterceptorId returns the
     * same value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.CustomMemoryStructureSetMethodInterceptor.ordinal();

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    @Override
    protected Object onMethodBeginInternal(Object invokedObject,
                                           String className, String methodName, Object[] paramValues, int transformationId) {

        // Runs on every intercepted call, without the running-trace check that the collection
        // interceptor makes.
        ObjectMonitoringService.getOperationsManager().getLeakDetectionService().executeTraceOperationsIfAny(invokedObject,transformationId);
        return null;


    }



    public int getInterceptorId() {
        return ID;
    }

}
