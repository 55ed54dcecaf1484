/*
 * Instrumentation hook bound to configured constructors. Each time a matching constructor runs,
 * and the custom-memory-structure feature is not globally disabled, the instance being constructed
 * is passed to the leak detection rule applier and then registered for size monitoring under the
 * rule's transformation id. All the work happens at method begin. The end hook does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.custommemorystructures.MIDSManager;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

public class MemoryMonitorConstructorInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.MemoryMonitorConstructorInterceptor.ordinal();

    @Override
    public int getInterceptorId() {
        return ID;
    }

    /**
     * Intentionally empty: every action for constructors is taken in onMethodBeginTracked.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The global MIDSManager switch short-circuits the hook before any lookup, so disabled
        // monitoring costs one atomic read per constructor call.
        if (MIDSManager.disabled.get()) {
            return null;
        }
        Object target = invokedObject;
        if (null != target) {
            // First the applier checks whether this object's class carries the configured get/set
            // cache methods. Then the object is handed to the registry, keyed by the
            // transformation id that links back to the rule.
            ObjectMonitoringService.getOperationsManager()
                    .getLeakDetectionService()
                    .getRuleApplier()
                    .identifyClassContainingGetFromAndSetToMethods(target, transformationId);
            ObjectMonitoringService.getObjectRegistry().monitorSize(target, transformationId, ApplicationDiagnosticDataType.MEMORY);
        }
        // No per-call state is needed, because the end hook ignores it.
        return null;
    }

    public String getName() {
        return "com.fenvetra.ObjectMonitorConstructorInterceptor";
    }

    public String getDescription() {
        return "diag.mem.Constructor";
    }
}
