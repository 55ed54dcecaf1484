/*
 * Intercepts put calls on maps and forwards each map and its transformation id to the leak
 * detection service's trace operations.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;

public class MapPutInterceptor extends AMemoryInterceptor{

    private static final String NAME = "com.fenvetra.MapPutInterceptor";

    public static final String DESC = "diag.mem.MapPut";
    private static final int ID = FastInterceptorClassRegistry.Id.MapPutInterceptor.ordinal();
    
    @Override
    public String getName(){
        return NAME;
    }

    public String getDescription(){
        return DESC;
    
    }
    @Override
    public Object onMethodBeginInternal(Object invokedObject, String className,
                                           String methodName, Object[] paramValues, int transformationId){
        // The call reaches the leak detection service through ObjectMonitoringService each time,
        // and the interceptor always returns null.
        ObjectMonitoringService.getOperationsManager().getLeakDetectionService().executeTraceOperationsIfAny(invokedObject, transformationId);
        return null;
    }
    
    
    public int getInterceptorId()
    {
        return ID;
    }
}
