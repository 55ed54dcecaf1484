package com.cisco.mtagent.otel;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.instrumentation.InstrumentationBootstrap;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;

@MTAgentTenantAPI.Generated
public class TraceTracking {

    private static final String MT_AGENT_ENABLE_OTEL_CSAAS_PROPERTY = "multi.tenant.agent.otel.csaas.enabled";
    private static final String MT_AGENT_ENABLE_OTEL_PIPELINE_PROPERTY = "multi.tenant.agent.otel.pipeline.enabled";
    private static final String OSS_AGENT_LOADER_CONTAINS =  ".javaagent.bootstrap.AgentClassLoader";
    private static final String OSS_AGENT_SHADED_PREFIX = "io.opentelemetry.javaagent.shaded.";
    private static final String OTEL_SPAN_CLASS_CORE = "io.opentelemetry.api.trace.Span";
    private final ThreadLocal<TraceTracker> currentTraceTrackerThreadLocal = new ThreadLocal<TraceTracker>(){
        @Override
        public TraceTracker initialValue() {
            return null;
        };
    };

    AtomicLong startSpans = new AtomicLong();
    AtomicLong endSpans = new AtomicLong();
    AtomicLong traceLookupAttempts = new AtomicLong();
    AtomicLong traceLookupFound = new AtomicLong();

    AtomicLong addSpanEvents = new AtomicLong();
    AtomicLong addSpanExceptions = new AtomicLong();
    AtomicLong addSpanAttributes = new AtomicLong();
    @Getter
    boolean otelSendCsaasEnabled = false;
    @Getter
    boolean otelSendPipelineEnabled = false;

    private final Logger logger;
    private final ReflectionUtils reflectionUtils;

    private final TraceHistory traceHistory;
    @Getter
    private boolean traceHistoryEnabled;
    private WeakHashMap<Class, SpanImplementationClassInfo> spanImplementationClassInstanceMap = new WeakHashMap<>();

    public TraceTracking(Logger logger, ReflectionUtils reflectionUtils, TraceHistory traceHistory) {
        this.logger = logger;
        this.reflectionUtils = reflectionUtils;
        this.traceHistory = traceHistory;
        if(Controller.getController().isOtel()){
            traceHistoryEnabled = !Controller.getController().isProductionMode();
            otelSendCsaasEnabled = BootUtils.getPropertyOrEnv(MT_AGENT_ENABLE_OTEL_CSAAS_PROPERTY, "true").equalsIgnoreCase("true");
            otelSendPipelineEnabled =  BootUtils.getPropertyOrEnv(MT_AGENT_ENABLE_OTEL_PIPELINE_PROPERTY, "false").equalsIgnoreCase("true");
        }
    }

    public void clearAll(){
        //Do not clear up traceHistory or implementation instance
        startSpans.set(0);
        endSpans.set(0);
        traceLookupFound.set(0);
        traceLookupAttempts.set(0);
    }

    public int getHistorySize(){
        if(!traceHistoryEnabled){
            return 0;
        }
        return traceHistory.getHistorySize();
    }

    public int getOtelImplementations(){
        synchronized (spanImplementationClassInstanceMap) {
            return spanImplementationClassInstanceMap.size();
        }
    }

    public long getOtelStartSpans(){
        return startSpans.get();
    }

    public long getOtelEndSpans(){
        return endSpans.get();
    }

    public void interceptOTELSpans(boolean isEntry, String className, String method, Object inst, Object[] args, Object returnVal){
        try {
            Object spanObject = null;
            if(method.equals("end")){
                endSpans.incrementAndGet();
                currentTraceTrackerThreadLocal.set(null);

                updateImplementationClassInfo(false, inst.getClass());
            }
            else if(method.equals("startSpan")){
                //this is the returned span
                startSpans.incrementAndGet();
                spanObject = returnVal;
                TraceTracker traceTracker = new TraceTracker(spanObject);
                currentTraceTrackerThreadLocal.set(traceTracker);
                if(traceHistoryEnabled ) {
                    traceHistory.updateTraceHistory(traceTracker.getTraceId(), traceTracker.getSpanId(),
                            findInstrumentedMethod());
                }

                updateImplementationClassInfo(true, spanObject.getClass());
                findInstrumentedMethod();
            }
            else{
                throw new Exception("Unknown method " + method);
            }
        } catch (Throwable t) {
            logger.logError(false,"Problem with Trace Tracking for interceptOTELSpans..."
                    + logger.getStackTrace(t));
        }
    }

    public String findInstrumentedMethod(){
        //walk up from the bottom of the stack; the frame below the first agent instrumentation frame is the instrumented caller
        StackTraceElement[] elements = new Throwable().getStackTrace();
        for(int i = elements.length - 1; i >= 0; i--){
            if(elements[i].getClassName().contains("io.opentelemetry.javaagent.instrumentation")){
                return elements[i + 1].getClassName() + "." + elements[i + 1].getMethodName();
            }
        }
        return null;
    }


    public TraceTracker getTraceTrackerForThread()
    {
        traceLookupAttempts.incrementAndGet();
        TraceTracker traceTracker = currentTraceTrackerThreadLocal.get();
        if(traceTracker != null){
            traceLookupFound.incrementAndGet();
        }
        return traceTracker;
    }

    public long getStartSpans(){
        return startSpans.get();
    }

    public long getEndSpans(){
        return endSpans.get();
    }

    private SpanImplementationClassInfo updateImplementationClassInfo(boolean isStart,  Class spanImplementationClassInstance){
        SpanImplementationClassInfo spanImplementationClassInfo;
        synchronized (spanImplementationClassInstanceMap) {
            spanImplementationClassInfo = spanImplementationClassInstanceMap.get(spanImplementationClassInstance);
            //does the span implementation exist in the map already
            if(spanImplementationClassInfo == null){
                //no, then create it
                spanImplementationClassInfo = new SpanImplementationClassInfo(spanImplementationClassInstance);
                spanImplementationClassInstanceMap.put(spanImplementationClassInstance, spanImplementationClassInfo);
            }
        }
        //update start/end spans
        spanImplementationClassInfo.update(isStart);
        return spanImplementationClassInfo;
    }

    public String showOTEL(){
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("<br>            OTEL Instrumentation Status        ");
        sbuf.append("<br><br>OSS Agent Jar: " + Controller.getController().getOssAgentJarName());
        sbuf.append("<br><br>OSS Agent Class Loader: " + Controller.getController().getOssAgentClassLoader());
        sbuf.append("<br>Instrumentation Enabled Status: " + Controller.getController().isOtel());
        sbuf.append("<br>Send CSaaS Enabled Status: " + otelSendCsaasEnabled);
        sbuf.append("<br>Send Pipeline Enabled Status: " + otelSendPipelineEnabled);
        sbuf.append("<br>Allow Generic use (FakeEvents) of Event Signai: " + InstrumentationBootstrap.getInstance().isDoSendFakeLogEvents());

        sbuf.append("<br>Resource Attributes: " + Controller.getController().getOtelResourceAttributesMap());
        sbuf.append("<br>Trace History Enabled: " + traceHistoryEnabled);
        sbuf.append("<br>Start Spans: " + startSpans.get());
        sbuf.append("<br>End Spans: " + endSpans.get());
        sbuf.append("<br>Add Span Events: " + addSpanEvents.get());
        sbuf.append("<br>Add Span Exceptions " + addSpanExceptions.get());
        sbuf.append("<br>Add Span Attributes: " + addSpanAttributes.get());

        sbuf.append("<br>Add Standalone Log or Events: " + SendLogEvents.getInstance().getAddStandaloneLogOrEvents().get());
        sbuf.append("<br>Add Fake Standalone Log or Events: " + SendLogEvents.getInstance().getAddFakeStandaloneLogOrEvents().get());
        sbuf.append("<br>Sending Log Events: " + InstrumentationBootstrap.getInstance().isDoSendLogEvents());
        sbuf.append("<br>Max Log Event Body Size: " + SendLogEvents.getMaxSendLogEventBody() + " bytes");
        sbuf.append("<br>Thread Span Lookups on Events Attempted: " + traceLookupAttempts.get());
        sbuf.append("<br>Thread Span Lookups on Events Exists: " + traceLookupFound.get());

        sbuf.append("<br><br>OSS Agent Settings (via Properties or EnvVars)=>");

        Properties systemProperties = System.getProperties();
        Enumeration enuProp = systemProperties.propertyNames();
        sbuf.append("<br>System Properties >>>>");
        while(enuProp.hasMoreElements()){
            String propertyName = (String)enuProp.nextElement();
            String propertyValue = systemProperties.getProperty(propertyName);
            if(propertyName.startsWith("otel.exporter.otlp")){
                sbuf.append("<br>" + propertyName + "=" + propertyValue);
            }
        }

        sbuf.append("<br>Environment Variables >>>>");

        Map<String, String> env = System.getenv();
        for(String envName: env.keySet()) {
            String envValue = env.get(envName);
            if(envName.startsWith("OTEL_EXPORTER_OTLP")){
                sbuf.append("<br>" + envName + "=" + envValue);
            }
        }

        sbuf.append("<br><br>Implementations Detected=>");
        synchronized (spanImplementationClassInstanceMap) {
            for(SpanImplementationClassInfo spanImplementationClassInfo: spanImplementationClassInstanceMap.values()){
                sbuf.append("<br>" + spanImplementationClassInfo);
            }
        }
        return sbuf.toString();
    }

    public String showHistory(){
        if(!traceHistoryEnabled){
            return "History is not enabled";
        }
        //Summary
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("<br>            OTEL History Statistics         ");
        sbuf.append("<br>Trace History Count: " + traceHistory.getTraceCount());
        sbuf.append("<br>Span History Count: " + traceHistory.getSpanCount());
        sbuf.append("<br><br>Current Traces Queue (" + traceHistory.getHistorySize() + ")==>");
        sbuf.append(traceHistory.showHistory());
        return sbuf.toString();
    }

    class SpanImplementationClassInfo {
        //weak references
        WeakReference<Class> spanImplementationClassInstance;
        WeakReference<Class> spanGetCurrentImplementationClassInstance;
        WeakReference<Method> spanGetCurrentMethod;
        String spanClassName;
        String loaderName;
        AtomicLong startSpans;
        AtomicLong endSpans;
        String initialCurrentCall;
        boolean isOSSAgent;


        SpanImplementationClassInfo(Class spanImplementationClassInstance){
            this.spanImplementationClassInstance = new WeakReference<Class>(spanImplementationClassInstance);
            this.spanClassName = spanImplementationClassInstance.getName();
            startSpans = new AtomicLong();
            endSpans = new AtomicLong();
            spanCallForCurrent();
        }

        private void spanCallForCurrent(){
            try {
                ClassLoader loader = spanImplementationClassInstance.get().getClassLoader();
                loaderName = (loader != null ? loader.getClass().getName() :  "BOOT");
                isOSSAgent = loaderName.contains(OSS_AGENT_LOADER_CONTAINS);
                String spanClassName = (isOSSAgent? OSS_AGENT_SHADED_PREFIX + OTEL_SPAN_CLASS_CORE : OTEL_SPAN_CLASS_CORE);
                Class cl = Class.forName(spanClassName, true, loader);
                spanGetCurrentImplementationClassInstance = new WeakReference<Class>(cl);
                Method currentMethod = spanGetCurrentImplementationClassInstance.get().getDeclaredMethod("current");
                spanGetCurrentMethod = new WeakReference<Method>(currentMethod);
                initialCurrentCall = currentMethod.invoke(null).toString();
            } catch (Throwable t) {
                logger.logError(false, "Could not get the Span to use to get current: " + logger.getStackTrace(t));
            }
        }

        public String toString(){
            StringBuilder sbuf = new StringBuilder();
            sbuf.append("<br>Span Class==> " + spanImplementationClassInstance.get());
            sbuf.append("<br>Get Current Class==> " + spanGetCurrentImplementationClassInstance.get());
            sbuf.append("<br>OSS Agent: " + isOSSAgent);
            sbuf.append("<br>Start Spans: " + startSpans);
            sbuf.append("<br>End Spans: " + endSpans);
            sbuf.append("<br>Initial Get Current: " + initialCurrentCall);
            return sbuf.toString();
        }

        void update(boolean isStart){
            if(isStart){
                startSpans.incrementAndGet();
            }else{
                endSpans.incrementAndGet();
            }
        }
    }


    public String getTraceIdForThread(){
        TraceTracker traceTracker = getTraceTrackerForThread();
        if(traceTracker == null){
            return null;
        }
        return traceTracker.getTraceId();
    }

    public String getSpanIdForThread(){
        TraceTracker traceTracker = getTraceTrackerForThread();
        if(traceTracker == null){
            return null;
        }
        return traceTracker.getSpanId();
    }

    private Object getSpanObjectForThread(){
        TraceTracker traceTracker = getTraceTrackerForThread();
        if(traceTracker == null){
            return null;
        }
        return traceTracker.getSpanObjectForThread();
    }

    public boolean addOTELSpanEventToPipeline(String msg){
        //adds the message as an event on the span tracked for this thread
        Object spanObject = getSpanObjectForThread();
        if(spanObject != null){
            addSpanEvents.incrementAndGet();
            MTAgentTenantAPI.getAPIInstance().getMethodValueNoException(
                    "addEvent", spanObject.getClass(), spanObject, new Class[]{String.class}, new Object[]{msg});
            return true;
        }
        return  false;
    }

    public boolean addOTELSpanExceptionToPipeline(Throwable t, Map<String,String> attributesMap){
        Object spanObject = getSpanObjectForThread();
        if(spanObject != null){
            if(attributesMap == null){
                attributesMap = new HashMap<>();
            }
            attributesMap.put("exception.message", t.getMessage());
            attributesMap.put("exception.type", t.getClass().getSimpleName());
            attributesMap.put("exception.stacktrace", MTAgentTenantAPI.getAPIInstance().getStackTrace(t));
            Object otelAttributes = MTAgentTenantAPI.getAPIInstance().addAttributes(attributesMap);
            Class attributesClass = MTAgentTenantAPI.getAPIInstance().getAttributesClass();
            addSpanExceptions.incrementAndGet();
            MTAgentTenantAPI.getAPIInstance().getMethodValueNoException(
                    "recordException", spanObject.getClass(), spanObject, new Class[]{Throwable.class, attributesClass}, new Object[]{t, otelAttributes});
            return true;
        }
        return  false;
    }

    public boolean addOTELSpanAttributeToPipeline(String key, String value){
        Object spanObject = getSpanObjectForThread();
        if(spanObject != null){
            addSpanAttributes.incrementAndGet();
            MTAgentTenantAPI.getAPIInstance().getMethodValueNoException(
                    "setAttribute", spanObject.getClass(), spanObject, new Class[]{String.class, String.class}, new Object[]{key, value});
            return true;
        }
        return  false;
    }

    private class TraceTracker {
        Object spanObject;
        String traceId;
        String spanId;
        boolean isRemote;
        boolean isSampled;
        Map<String,String> traceStateMap;

        TraceTracker(Object spanObject){
            //read the span context reflectively
            Object spanContext = MTAgentTenantAPI.getAPIInstance().getMethodValueNoException("getSpanContext", spanObject);
            this.spanObject = spanObject;
            traceId = (String)MTAgentTenantAPI.getAPIInstance().getMethodValueNoException("getTraceId", spanContext);
            spanId = (String)MTAgentTenantAPI.getAPIInstance().getMethodValueNoException("getSpanId", spanContext);
            isRemote = (Boolean)MTAgentTenantAPI.getAPIInstance().getMethodValueNoException("isRemote", spanContext);
            isSampled = (Boolean)MTAgentTenantAPI.getAPIInstance().getMethodValueNoException("isSampled", spanContext);
            Object traceState = MTAgentTenantAPI.getAPIInstance().getMethodValueNoException("getTraceState", spanContext);
            traceStateMap = (Map<String,String>)MTAgentTenantAPI.getAPIInstance().getMethodValueNoException("asMap", traceState);
        }

        private String getTraceId() {
            return traceId;
        }

        private String getSpanId() {
            return spanId;
        }

        private Object getSpanObjectForThread(){
            return spanObject;
        }

        private boolean isRemote() {
            return isRemote;
        }

        private boolean isSampled() {
            return isSampled;
        }

        private Map<String, String> getTraceStateMap() {
            return traceStateMap;
        }

        public String toString(){
            StringBuilder sbuf = new StringBuilder();
            sbuf.append("<br>Trace Id: " + getTraceId());
            sbuf.append("<br>Span Id: " + getSpanId());
            sbuf.append("<br>Sampled: " + isSampled());
            sbuf.append("<br>Remote: " + isRemote());
            sbuf.append("<br>Trace Map: " + getTraceStateMap());
            return sbuf.toString();
        }
    }


}
