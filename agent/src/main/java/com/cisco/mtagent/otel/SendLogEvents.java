package com.cisco.mtagent.otel;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.AttributeKey;

import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;

@MTAgentTenantAPI.Generated
public class SendLogEvents {

    private static final String NO_ID = "N/A";
    private static final String LOG_ID = "secureapp";
    private static final String SCHEMA_URL = "http://schema.org";

    @Getter
    private AtomicLong addStandaloneLogOrEvents=new AtomicLong();
    @Getter
    private AtomicLong addFakeStandaloneLogOrEvents=new AtomicLong();

    private io.opentelemetry.javaagent.shaded.io.opentelemetry.api.logs.Logger otelLogger;
    private com.cisco.mtagent.boot.logging.Logger logger=Logger.getLogger();

    private static SendLogEvents sendLogEvents;

    @Getter
    private static int maxSendLogEventBody=0;

    public static SendLogEvents getInstance() {
        if (sendLogEvents==null)
            sendLogEvents=new SendLogEvents();
        return sendLogEvents;
    }

    public SendLogEvents() {
        sendLogEvents=this;
    }
    private void createLogger() {
        logger.log("Creating OTEL logging bridge from " + GlobalOpenTelemetry.get());
        otelLogger = GlobalOpenTelemetry.get().getLogsBridge().loggerBuilder(LOG_ID)
                .setInstrumentationVersion((String) Controller.getController().getOtelResourceAttributesMap().get("telemetry.sdk.version"))
                .setSchemaUrl(SCHEMA_URL)
                .build();
        logger.log("Done creating OTEL logging bridge, bridge is " + otelLogger);
    }
    public boolean sendLogEvent(boolean isFake,String msg,String severity,String eventName,String traceId,String spanId) {

        if (otelLogger == null) {
            createLogger();
        }
        if (isFake)
            addFakeStandaloneLogOrEvents.incrementAndGet();
        else
            addStandaloneLogOrEvents.incrementAndGet();

        String body=msg;

        //encode the message
        if (isFake) {
            try {
                body = MTAgentTenantAPI.getAPIInstance().compressAndEncode(msg);
            } catch (Exception e) {
                logger.logError(false,"Unable to do gzip on the Fake Log Event, Error: " + e);
            }
        }

        if (body.length() > maxSendLogEventBody ) {
            maxSendLogEventBody=body.length();
        }
        otelLogger.logRecordBuilder()
                .setSeverityText(severity)
                .setBody(body)
                .setAttribute(AttributeKey.stringKey("event.name"),eventName)
                .setAttribute(AttributeKey.stringKey("traceid"), traceId != null ? traceId : NO_ID)
                .setAttribute(AttributeKey.stringKey("spanid"), spanId != null ?  spanId : NO_ID)
                .emit();
        return true;
    }
}
