/*
 * Intercepts map construction and registers the new map with CollectionTracker. This happens only
 * while collection instrumentation and tracking are enabled. When allocation-site capture is on,
 * it also records the source file and line of the code that created the map.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;

public class MapInitializationInterceptor extends AMemoryInterceptor
{
	

    public static final String NAME = "com.fenvetra.MapInitializationInterceptor";

    public static final String DESC = "diag.mem.MapInitialization";
    
    private static final int ID = FastInterceptorClassRegistry.Id.MapInitializationInterceptor.ordinal();
        

    public String getName()
    {
    	return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }
    
   
    public Object onMethodBeginInternal(Object invokedObject, String className,
            String methodName, Object[] paramValues, int transformationId)
    {
        // All three switches must allow tracking; otherwise the constructor call passes through
        // with nothing recorded.
        if (!CollectionTracker.DISABLE_COLLECTION_INSTRUMENTATION_WITHOUT_FLUSHING && !CollectionTracker.disabled.get() && ObjectMonitoringServiceConfig.isCollectionMonitoringEnabled()) {
            if (CollectionTracker.CAPTURE_ALLOCATION_SITE)
            {
                boolean next = false;
                StringBuilder sb = new StringBuilder();
                // The stack is walked from the innermost frame outward. The first frame that is a
                // constructor of the map's runtime class marks the next frame as the caller, whose
                // file:line is recorded. If no such frame is found, the map is not tracked.
                for (StackTraceElement s : Thread.currentThread().getStackTrace()) {
                    if (next) {                            
                        sb.append(s.getFileName()).append(":").append(s.getLineNumber());              
                            CollectionTracker.addMapToTrack(invokedObject,sb.toString());
                            return null;
                    }
                    
                    // the frame after the map's constructor is the allocation site
                    if (s.getClassName().equals(invokedObject.getClass().getName()) && s.getMethodName().equals("<init>")) {
                        next = true;
                    }
                }                    
            }
            else
            {
                CollectionTracker.addMapToTrack(invokedObject);
            }
        }
        return null;
    }
    

    
    public int getInterceptorId()
    {
        return ID;
    }
}
