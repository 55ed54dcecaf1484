package com.cisco.mtagent.otel;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.semconv.ResourceAttributes;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

@MTAgentTenantAPI.Generated
public class RegisterThruOTIS {

    public static Tracer otelTracer;

    //The name of the span sent to the OTIS End Point for registration
    public static String OTEL_DUMMY_SPAN="Dummy Span for OTIS";

    // Interval between span registration attempts (in milliseconds). Set to 60 seconds (1 minute).
    public static int OTEL_DUMMY_SPAN_INTERVAL = 60 * 1000;
    //Do we want the agent to send the registration Span to the OTIS End Point?
    public static boolean doAttemptRegister = true;

    public static String OTEL_TAG = "_otel";

    public static RegisterThruOTIS getInstance() {
        if (instance==null)
           instance=new RegisterThruOTIS();
        return instance;
    }
    public static RegisterThruOTIS instance;

    public RegisterThruOTIS() { }

    public static String otisEndPoint;
    public static String otisEndPointAPIKey;

    public static void setDoAttemptRegister(boolean doOrDont) {
        doAttemptRegister = doOrDont;
    }
    public static void sendSpansToRegisterThread(int maxAttempts,String inOtisEndPoint,String inOtisEndPointAPIKey) throws Exception {
        if (otelTracer == null) {
           try {
                otisEndPoint = inOtisEndPoint;
                otisEndPointAPIKey = inOtisEndPointAPIKey;
                otelTracer = getInstance().setUpOtelSDK();
           } catch (Throwable t) {
                Logger.getLogger().log("Failed to initialize OTEL SDK " + t.getStackTrace());
                throw (new Exception("Failed to initialize OTEL SDK: " + t.getMessage()));
            }
        }
        Thread t=  new Thread("Cisco-Multi-Tenant-Agent-OTIS-Registration-Thread") {
            @Override
            public void run() {
                int attempts=0;

                Logger.getLogger().log("Started the OTIS Registration Thread...will attempt " + maxAttempts + " registrations...to OTIS Endpoint " + otisEndPoint + " , API KEY: " + maskKey(otisEndPointAPIKey));
                while (attempts++<=maxAttempts  && doAttemptRegister && !Controller.getController().isAgentStarted() ) {

                    Logger.getLogger().log("Sending the OTIS Registration Span...attempt " + attempts + " to OTIS Endpoint " + otisEndPoint + " , will try a max of " + maxAttempts);
                    try {
                        getInstance().createSpanForRegistration(otelTracer);
                        Thread.sleep(OTEL_DUMMY_SPAN_INTERVAL);
                    } catch (Throwable t) {
                        Logger.getLogger().logWarning(false,"Exception sending the span: " + t);
                    }
                }
                String stopReason=(Controller.getController().isAgentStarted()?"registration has succeeded":"number of atttempts (" + maxAttempts + ") exhausted...");
                Logger.getLogger().log("Now stopping the OTIS Registration Thread after " + attempts + " spans were sent..." + stopReason);
            }

        };
        t.setDaemon(true);
        t.start();
    }

    // Keeps the API key out of the logs
    private static String maskKey(String key) {
        return key == null ? null : "****";
    }

    private void launchFakeOTISServerForTest(int port) {
        //Just for Testing purposes
        new Thread() {
           @Override
           public void run() {

               try {
                   Logger.getLogger().log("Launching Fake OTIS on port " + port);
                   ServerSocket serverSocket = new ServerSocket(port);
                   while (true) {
                      Socket s = serverSocket.accept();
                      Logger.getLogger().log("Have connection from Fake OTIS Connection===>");
                      BufferedReader bis = new BufferedReader(new InputStreamReader(s.getInputStream()));
                      String inputLine;
                      while ((inputLine = bis.readLine())!=null) {
                         Logger.getLogger().log(inputLine + "\n");
                      }
                 }

              } catch (Exception e) {
                  Logger.getLogger().log("Have Exception in fake server: " + e);
              }
          }
      }.start();
    }

    private Span createSpanForRegistration(Tracer tracer) {
        Span span = tracer.spanBuilder(OTEL_DUMMY_SPAN)
                .setSpanKind(SpanKind.SERVER)
                .startSpan();
        try (Scope ss = span.makeCurrent()) {

        } finally {
            span.end();
        }
        return span;
    }
    private String otisSetup(){
        StringBuilder sbuf=new StringBuilder();
        sbuf.append("OTIS Endpoint: " + otisEndPoint + "\n");
        sbuf.append("OTIS API Key: " + maskKey(otisEndPointAPIKey) + "\n");
        sbuf.append("OTIS Service Name: " + removeOtelTag(System.getProperty("appdynamics.agent.tierName")) + "\n");
        sbuf.append("OTIS Service Namespace: " + removeOtelTag(System.getProperty("appdynamics.agent.applicationName")) + "\n");
        sbuf.append("OTIS Register Tier: " + System.getProperty("appdynamics.agent.tierName") + "\n");
        sbuf.append("OTIS Register Application: " + System.getProperty("appdynamics.agent.applicationName") + "\n");
        sbuf.append("OTIS APM Controller: " +  System.getProperty("appdynamics.controller.hostName") + ":" + System.getProperty("appdynamics.controller.port") + "\n");
        sbuf.append("OTIS Account Name: " +   System.getProperty("appdynamics.agent.accountName") + "\n");
        return sbuf.toString();
    }
    private String removeOtelTag(String full) {
        if (full != null && full.endsWith(OTEL_TAG)) {
            return full.substring(0, full.length() - OTEL_TAG.length());
        }
        return full;
    }
    private Tracer setUpOtelSDK() throws Exception {

        Logger.getLogger().log("OTIS Registration Thread Setup==>\n" + otisSetup());

        Resource resource = Resource.getDefault()
                .merge(Resource.create(Attributes.of(
                        ResourceAttributes.SERVICE_NAME, removeOtelTag(System.getProperty("appdynamics.agent.tierName")),
                        ResourceAttributes.SERVICE_NAMESPACE, removeOtelTag(System.getProperty("appdynamics.agent.applicationName")),
                        AttributeKey.stringKey("appdynamics.controller.host"),System.getProperty("appdynamics.controller.hostName"),
                        AttributeKey.stringKey("appdynamics.controller.port"),System.getProperty("appdynamics.controller.port"),
                        AttributeKey.stringKey("appdynamics.controller.account"),System.getProperty("appdynamics.agent.accountName")
                )));

        OtlpHttpSpanExporter spanExporter = OtlpHttpSpanExporter.builder()
                .addHeader("x-api-key", otisEndPointAPIKey)
                .setEndpoint(otisEndPoint)
                .build();

        SdkTracerProvider sdkTracerProvider = SdkTracerProvider.builder()
                .addSpanProcessor(BatchSpanProcessor.builder(spanExporter).build())
                .setResource(resource)
                .build();

        OpenTelemetrySdk openTelemetry = OpenTelemetrySdk.builder()
                .setTracerProvider(sdkTracerProvider)
                .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
                .build();

        return openTelemetry.getTracer("instrumentation-library-name", "1.28.0");
    }
}
