package otelext.tenant;

import com.cisco.mtagent.tenant.MTAgentTenantAPI;

/**
 * The OTel tenant's method handler: on each item lookup of the example app it sends one log event
 * through the OpenTelemetry javaagent's log pipeline, carrying the trace and span ids of the span
 * that the agent's trace tracking holds for the calling thread, and adds an event to that span.
 */
public class OtelEventMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {

	public static final String EVENT_NAME = "otelext.item.lookup";
	public static final String SPAN_EVENT = "otelext item lookup id=";

	@Override
	public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
		MTAgentTenantAPI api = MTAgentTenantAPI.getAPIInstance() != null ? MTAgentTenantAPI.getAPIInstance() : new MTAgentTenantAPI();
		String traceId = api.getTraceId();
		String spanId = api.getSpanId();
		boolean sent = api.addOTELStandaloneEventToPipeline(false, "item lookup id=" + args[0], "INFO", EVENT_NAME, traceId, spanId);
		boolean added = api.addOTELSpanEventToPipeline(SPAN_EVENT + args[0]);
		api.log("OtelEventMethodHandler: rule " + id + ", trace " + traceId + ", span " + spanId + ", log event sent: " + sent + ", span event added: " + added);
	}
}
