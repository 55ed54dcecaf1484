/*
 * Constructor interceptor for instance counting: at the start of each intercepted method it runs
 * any pending leak-detection trace operations for the invoked object and transformation id. It
 * does nothing when the injected InstanceCountingManager reports disabled or instance monitoring
 * is off in config. It reports a fixed name and description and an id taken from the interceptor
 * registry enum.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.AMemoryInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ClassInstanceCreationInterceptor extends AMemoryInterceptor {
    private static final String NAME = "com.fenvetra.ClassInstanceCreationInterceptor";
    private static final String DESC = "diag.mem.ClassInstanceCreation";
    /**
     * The id is the position of this interceptor's entry in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes the value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ClassInstanceCreationInterceptor.ordinal();
    private static final String INIT_METHOD_NAME = "<init>";


	private final InstanceCountingManager instanceCountingManager;
	
	@Inject
	public ClassInstanceCreationInterceptor(final InstanceCountingManager instanceCountingManager) {
        this.instanceCountingManager = instanceCountingManager;
	}

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    @Override
    protected Object onMethodBeginInternal(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (instanceCountingManager.isDisabled() || !ObjectMonitoringServiceConfig.isInstanceMonitoringEnabled())
            return null;

        ObjectMonitoringService.getOperationsManager().getLeakDetectionService().executeTraceOperationsIfAny(invokedObject, transformationId);
        // Only constructor calls clear the inherited reentrancy check; other method names leave it
        // as it is.
        if (INIT_METHOD_NAME.equals(methodName)) {
            clearReentrantCheck();
        }
        
        // The result is null whichever branch ran, including the early return.
        return null;
    }

    public int getInterceptorId(){
        return ID;
    }
}
