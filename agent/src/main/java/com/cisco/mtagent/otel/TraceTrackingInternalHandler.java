package com.cisco.mtagent.otel;

import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;
import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.lang.instrument.Instrumentation;

/**
 * Internal handler (configuration section agent-internal-handlers) for the OpenTelemetry SDK's span
 * calls inside the OpenTelemetry javaagent: the exit of SdkSpanBuilder.startSpan (the returned span)
 * and the entry of SdkSpan.end (the span itself). Both go to TraceTracking, which keeps the current
 * span of each thread for the tenants' trace ids and span events.
 */
@MTAgentTenantAPI.Generated
public class TraceTrackingInternalHandler extends MethodHandlerRegistry.MethodHandler {

    private final TraceTracking traceTracking = AgentPicoContainer.getInstance(TraceTracking.class);

    @Override
    public void initHandler(String handlerName, String agentHome, String agentArgs, Instrumentation instrumentation) {
        // the agent's own tenant has no config folder to read handler properties from
    }

    @Override
    public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
        traceTracking.interceptOTELSpans(true, className, method, inst, args, null);
    }

    @Override
    public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id) {
        traceTracking.interceptOTELSpans(false, className, method, inst, args, returnVal);
    }
}
