/*
 * BCI interceptor that, when an instrumented method begins, hands the object the method was
 * invoked on to MemoryMonitor for class-based size tracking. The end hook does nothing. When the
 * invoked object is null, as for a static call, only a warning is logged. getName and
 * getDescription return fixed identifiers for the interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.memory;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.ATrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class MemoryTrackerClassInterceptor extends ATrackedMethodInterceptor
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.diagnostics.MemoryTrackerClassInterceptor");

    public static final String NAME = "com.fenvetra.MemoryTrackerClassInterceptor";

    public static final String DESCRIPTION = "diag.mem.TrackerClass";

    public void onMethodBeginTracked(MethodExecutionEnvironment env)
    {
        // Taken at method begin, so the instance is captured before the method body runs, and
        // MemoryMonitor applies the 25-object cap.
        Object toTrack = env.getInvokedObject();

        if (toTrack != null)
        MemoryMonitor.addObjectToMonitorFromClasses(toTrack);
        else
        logger.warn("Return value is null for env " + env + 
                ". Please verify the class ane method name specified for memory monitor rules.");
    }

    public void onMethodEndTracked(MethodExecutionEnvironment env){}

    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }
}
