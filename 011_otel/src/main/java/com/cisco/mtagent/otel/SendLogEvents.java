package com.cisco.mtagent.otel;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.AttributeKey;

/**
 * Class that creates an OTEL logging bridge logger and emits log records to it.
 */
@MTAgentTenantAPI.Generated
public class SendLogEvents {

    private static final String NO_ID = "N/A";
    private static final String LOG_ID = "SecureApp";
    private static final String SCHEMA_URL = "http://schema.org";
    private io.opentelemetry.javaagent.shaded.io.opentelemetry.api.logs.Logger otelLogger;
    private Logger logger = Logger.getLogger();

    private void createLogger() {
        logger.log("Creating OTEL logging bridge from " + GlobalOpenTelemetry.get());
        otelLogger = GlobalOpenTelemetry.get()
                .getLogsBridge()
                .loggerBuilder(LOG_ID)
                .setInstrumentationVersion((String) Controller.getController().getOtelResourceAttributesMap().get("telemetry.sdk.version"))
                .setSchemaUrl(SCHEMA_URL)
                .build();

        logger.log("Done creating OTEL logging bridge, bridge is " + otelLogger);

    }

    public void sendLogEvent(String msg, String severity, String traceId, String spanId) {
        // the bridge logger is created lazily on first use
        if (otelLogger == null) {
            createLogger();
        }
        otelLogger.logRecordBuilder().
                setSeverityText(severity)
                .setBody(msg)
                .setAttribute(AttributeKey.stringKey("traceid"), traceId != null ? traceId: NO_ID)
                .setAttribute(AttributeKey.stringKey("spanid"), spanId != null ? spanId: NO_ID)
                .emit();

    }
}
