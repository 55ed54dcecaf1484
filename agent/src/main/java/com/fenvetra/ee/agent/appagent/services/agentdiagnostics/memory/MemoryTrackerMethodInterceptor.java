/*
 * BCI interceptor that, when an instrumented method returns, hands its return value to
 * MemoryMonitor, which applies the class filter and the 25-object cap. The begin hook does
 * nothing. When the return value is null, as for a void method, only a warning is logged. getName
 * and getDescription return fixed identifiers.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.memory;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.ATrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class MemoryTrackerMethodInterceptor extends ATrackedMethodInterceptor
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.diagnostics.MemoryTrackerMethodInterceptor");

    public static final String NAME = "com.fenvetra.MemoryTrackerMethodInterceptor";

    public static final String DESCRIPTION = "diag.mem.TrackerMethod";

    public void onMethodBeginTracked(MethodExecutionEnvironment env){}

    public void onMethodEndTracked(MethodExecutionEnvironment env)
    {
        // Read at method end because the return value exists only after the body has finished
        // executing.
        Object toTrack = env.getReturnValue();

        if (toTrack != null)
        MemoryMonitor.addObjectToMonitorFromMethods(toTrack);
        else
        logger.warn("Return value is null for env " + env +
                ". Please verify the class ane method name specified for memory monitor rules.");
    }



    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }
}
