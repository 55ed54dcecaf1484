/*
 * Instrumentation hook bound to configured methods whose return values should be tracked. The
 * begin hook does nothing. The two flags ask the engine to call the end hook with the return
 * value. At method end, unless the MIDSManager switch is on, a non-null return value goes first to
 * the leak detection rule applier and then to the object registry for size monitoring, tagged with
 * the rule's transformation id.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.custommemorystructures.MIDSManager;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

public class ObjectMonitorMethodInterceptor extends AFastTrackedMethodInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.ObjectMonitorMethodInterceptor.ordinal();

    /**
     * Both flags must stay true. Without them onMethodEndTracked would not run or would not
     * receive the return value in toTrack.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * Returns null state, because the end hook does not use the state argument.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        return null;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object toTrack,
                                   int transformationId) {
        // The global disable switch is checked before any work, as in the constructor interceptor.
        if (MIDSManager.disabled.get()) {
            return;
        }
        // A null return value, including from void methods, is skipped. Thrown exceptions are not
        // inspected, so a method that throws is only tracked if the engine still supplies a
        // non-null value.
        if (null != toTrack) {
            // Order matters: first the object's class is checked for the configured get/set cache
            // methods, then the object is registered for size monitoring.
            ObjectMonitoringService.getOperationsManager()
                    .getLeakDetectionService()
                    .getRuleApplier()
                    .identifyClassContainingGetFromAndSetToMethods(toTrack, transformationId);
            ObjectMonitoringService.getObjectRegistry().monitorSize(toTrack, transformationId, ApplicationDiagnosticDataType.MEMORY);
        }
    }

    public String getName() {
        return "com.fenvetra.ObjectMonitorMethodInterceptor";
    }

    public String getDescription() {
        return "diag.mem.ObjectMonitorMethod";
    }

}
