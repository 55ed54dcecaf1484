/*
 * Interceptor attached to collection methods. On each method entry it hands the invoked collection
 * to the on-demand capture handler. When activity traces are running, it also lets the leak
 * detection service run any trace operations registered for the matched transformation.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;

public class OnDemandCollectionCaptureInterceptor extends AMemoryInterceptor {

    private static final String NAME = "OnDemandCollectionCaptureInterceptor";

    private static final String DESCRIPTION = "diag.mem.OnDemandCollectionCapture";

    /**
     * Ordinal of this interceptor's constant in the registry enum, returned by getInterceptorId.
     */
    public static final int ID = FastInterceptorClassRegistry.Id.OnDemandCollectionCaptureInterceptor.ordinal();

    @Override
    public Object onMethodBeginInternal(Object invokedObject, String className,
                                        String methodName, Object[] paramValues, int transformationId)
    {
        // Skipped entirely when collection capture instrumentation is switched off; otherwise the
        // handler discards the object if no session is active.
        if(!FastInterceptorClassRegistryBoot.isDisableCollectionCaptureInstrumentation()) {
            OnDemandCollectionCaptureHandler.getInstance().addObjectToTrack(invokedObject);
        }

        // The running-trace count check avoids calling into the leak detection service when no
        // trace is active.
        if (FastInterceptorClassRegistryBoot.getActivityTracesThatAreRunning() > 0)
        {
            ObjectMonitoringService.getOperationsManager().getLeakDetectionService().executeTraceOperationsIfAny(invokedObject,transformationId);
        }
        return null;
    }

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
