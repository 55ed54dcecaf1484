package com.cisco.argento.utils;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.InfrequentEvents;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Generated;

/**
 * Event Util used by events (common functions)
 */
public class EventUtils {

    public static final String CURRENT_TRANSACTION_SECURITY_EVENT = "securityEventId";
    public static final long BT_ID_UNAVAILABLE = -1;
    public static final String REQUEST_GUID_UNAVAILABLE = "00000000-0000-0000-0000-000000000000";
    private final MTAgentTenantAPI mtAgentTenantAPI;

    private final ThreadLocal<Boolean> disableEventsForThread = new ThreadLocal<Boolean>() {
        @Override
        public Boolean initialValue() {
            return new Boolean(false);
        }
    };

    private final Map<Thread, String> disableEventsThreadHash =
            Collections.synchronizedMap(new WeakHashMap<Thread, String>());

    private static final String CORRELATION_ID_UNAVAILABLE = "-1";
    private static final String BT_ID = "btId";
    private static final String REQUEST_GUID = "requestGUID";

    private boolean enableEventsGlobal = true;

    /**
     * Name of the MethodCallbackObject to use within boot classes for invoke method events
     */
    private static final String GENERIC_EVENT_METHOD_CALLBACK_NAME = "InvokedMethodEventCallback";

    public static final String ARGENTO_OTEL_FAKE_STANDALONE_EVENT_REPORT_NAME = "com.cisco.secureapp.report.v1";
    public static final String ARGENTO_OTEL_STANDALONE_EVENT_NAME = "com.cisco.secureapp.event.v1";

    public static final String ARGENTO_OTEL_DEFAULT_SEVERITY = "Security";
    public static final String ARGENTO_OTEL_DEFAULT_EVENT_ATTRIBUTE_NAME = "cisco.secureapp.event";

    private final AtomicLong eventsWithoutBtId;
    private final AtomicLong eventsWithoutRequestGuid;
    private final AtomicLong eventsWithoutTraces;
    private final AtomicLong eventAttemptsCorrelation;

    ClassLoader btCorrelationLoaderForReflection = null;

    public EventUtils(MTAgentTenantAPI mtAgentTenantAPI) {
        this.mtAgentTenantAPI = mtAgentTenantAPI;

        eventsWithoutBtId = new AtomicLong();
        eventsWithoutRequestGuid = new AtomicLong();
        eventAttemptsCorrelation = new AtomicLong();
        eventsWithoutTraces = new AtomicLong();

        if (mtAgentTenantAPI.isUnitTesting()) {
            btCorrelationLoaderForReflection = ClassLoader.getSystemClassLoader();
        }

        if (AgentPolicy.isArgentoVulnerabilityAssessmentOnly()) {
            enableEventsGlobal = false;
        }

        // On Startup, set the generic event method callback for invocation in the boot classloader
        setInvokedMethodGenericEventMethodInBoot();
    }

    /**
     * Generic Method Event Callback
     * <p/>
     * NOTE: This method is invoked by boot classes through the method callback object.
     *
     * @param methodArgs - Method Arguments - first element is the ruleId, second is the args of the method itself
     */
    public static void callInvokedMethodGenericEventMethod (Object[] methodArgs) {

        String ruleId = (String)methodArgs[0];
        Object[] args = (Object[])methodArgs[1];

        InfrequentEvents infrequentEvents = ArgentoPicoContainer.getInstance(InfrequentEvents.class);
        MTAgentTenantAPI mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);

        AgentPolicy.InvokedMethodRule invokedMethodRule =
                (AgentPolicy.InvokedMethodRule)AgentPolicy.getCurrentInvokedMethodHash().get(ruleId);

        infrequentEvents.addInvokedMethodEvent(invokedMethodRule.isBlock(), invokedMethodRule.getClassname(), invokedMethodRule.getMethod(), args);

        if (invokedMethodRule.isBlock()) {
            throw new ArgentoSecurityException("Method " + invokedMethodRule.getClassname() + "." + invokedMethodRule.getMethod() + " is being invoked and has been blocked from execution");
        }
    }

    /**
     * set the method callback
     */
    private void setInvokedMethodGenericEventMethodInBoot() {

        try {
            Method invokedMethodGenericEvent = EventUtils.class.getDeclaredMethod("callInvokedMethodGenericEventMethod", Object[].class);
            MTAgentTenantAPI.setMethodCallbackObject(GENERIC_EVENT_METHOD_CALLBACK_NAME, invokedMethodGenericEvent);

        } catch (Throwable t) {
            mtAgentTenantAPI.logWarning("Unable to set callInvokedMethodGenericEventMethod to be called in the boot class: " + t);
        }
    }

    public SecurityEvent getTransactionSecurityEventCacheForThread() {
        return (SecurityEvent) mtAgentTenantAPI.getThreadContext(CURRENT_TRANSACTION_SECURITY_EVENT);
    }

    public void initTransactionSecurityEventCacheForThread(SecurityEvent se) {
        mtAgentTenantAPI.setThreadContext(CURRENT_TRANSACTION_SECURITY_EVENT, se);
    }

    public void clearTransactionSecurityEventCacheForThread () {
        mtAgentTenantAPI.getThreadContext(CURRENT_TRANSACTION_SECURITY_EVENT, true);
    }

    public SecurityEvent getCurrentOrCreateNonTransactionSecurityEvent() {

        if (!enableEventsGlobal) {
            return null;
        }

        SecurityEvent transSecurityEvent = getTransactionSecurityEventCacheForThread();

        if (transSecurityEvent == null && AgentPolicy.getPolicy().isAllowNonTransactionEvents() && isNonTransactionThreadIncluded()) {

            return ArgentoPicoContainer.getInstance(EventProcessor.class).getCurrentSecurityEventBatch()
                    .getNonTransactionEvent();
        }

        return transSecurityEvent;
    }

    public String maskMessageForEventUsingDefaultMasking(String message) {
        return mtAgentTenantAPI.maskPIIForDefault(message);
    }

    public String maskPIIInKeyValuePairsUsingDefaultMasking(String key, String value) {
        return mtAgentTenantAPI.maskPIIInKeyValuePairsUsingDefaultMasking(key, value);
    }

    public String maskMessageForEvent (String msg) {

        String tenant = mtAgentTenantAPI.getTenantNameFromObject(this);

        return mtAgentTenantAPI.maskPIIForTenant(tenant, "Argento-Event-Masking-Group", msg);
    }

    /**
     * check if transaction active or non transaction events enabled
     *
     * @return boolean - we have an active transaction or transaction non events enabled
     */
    public boolean enabledBasedOnTransactionSettings() {
        return isTransactionActive() ||
                AgentPolicy.getPolicy().isAllowNonTransactionEvents();
    }

    /**
     * check if we have a transaction cache
     *
     * @return boolean -true if we have a cached security event attached to the thread
     */
    public boolean isTransactionActive() {
        return getTransactionSecurityEventCacheForThread() != null;
    }

    public void disableEventsForThread() {
        disableEventsForThread.set(true);
    }

    public void enableEventsForThread() {
        disableEventsForThread.set(false);
    }

    /**
     *  Disable all Events
     */
    public void disableEventsGlobal() {
        enableEventsGlobal = false;
    }

    /**
     * EnableEventsGlobal will enable all Events (unless only vulnerability assessment is active)
     */
    public void enableEventsGlobal() {

        if (AgentPolicy.isArgentoVulnerabilityAssessmentOnly()) {
            return;
        }

        enableEventsGlobal = true;
    }

    /**
     * Wait until the global event flag is enabled up to a timeout value
     */
    public void waitEnableEventsGlobal(int maxWaitTimeSeconds) {

        int waitTimeSeconds = 0;

        while (!enableEventsGlobal) {

            try {
                waitTimeSeconds++;

                Thread.sleep(1000);

                if (maxWaitTimeSeconds > 0) {
                    if (waitTimeSeconds >= maxWaitTimeSeconds) {
                        mtAgentTenantAPI.log("Wait time for First Transaction Event exceeded (" + waitTimeSeconds + ")");
                        break;
                    }
                }

            } catch (Exception e) {

            }
        }
    }

    public boolean isEnableEventsGlobal() {
        return enableEventsGlobal;
    }

    public String getEventId() {
        return UUID.randomUUID().toString();
    }

    protected void disableEventsForThread(Thread otherThread) {
        disableEventsThreadHash.put(otherThread, "");
    }

    protected void enableEventsForThread(Thread otherThread, boolean yesNo) {
        if (!yesNo) {
            disableEventsThreadHash.put(otherThread, "");
        }
        else {
            disableEventsThreadHash.remove(otherThread);
        }
    }

    public boolean isEventsDisabledForThread() {
        return disableEventsThreadHash.get(Thread.currentThread()) != null || disableEventsForThread.get();
    }

    /**
     * get OTEL trace id.  Increment event without traces if not found
     */
    public String getTraceId () {

        String traceId = mtAgentTenantAPI.getTraceId();

        if (traceId.equals("N/A")) {
            eventsWithoutTraces.incrementAndGet();
        }
        return traceId;
    }

    /**
     * Get span id
     * @return span id
     */
    public String getSpanId () {
        return mtAgentTenantAPI.getSpanId();
    }

    /**
     * Add OpenTelemetry standalone event (aka logEvent)
     */
    public boolean addOTELStandaloneEventToPipeline(String msg, String severity, String traceId, String spanId) {
        return mtAgentTenantAPI.addOTELStandaloneEventToPipeline(false, msg, severity, EventUtils.ARGENTO_OTEL_STANDALONE_EVENT_NAME, traceId, spanId);
    }

    /**
     * add span event to mtagent
     * @param msg
     * @return - success status
     */
    public boolean addOTELSpanEventToPipeline(String msg) {
        return mtAgentTenantAPI.addOTELSpanEventToPipeline(msg);
    }

    public boolean addOTELSpanExceptionToPipeline(Throwable t, Map<String, String> attributesMap) {
        return mtAgentTenantAPI.addOTELSpanExceptionToPipeline(t, attributesMap);
    }

    public boolean addOTELSpanAttributeToPipeline(String key, String value) {
        return mtAgentTenantAPI.addOTELSpanAttributeToPipeline(key, value);
    }

    /**
     * Is debug enabled.
     */
    public boolean isDebug () {
        return mtAgentTenantAPI.isDebug();
    }

    public boolean isAgentThreadExclude () {

        String threadName = Thread.currentThread().getName();

        return (threadName.startsWith("Cisco-Argento-") ||
                threadName.startsWith("Cisco-Multi-Tenant-Agent-") ||
                threadName.startsWith("AD Thread"));
    }

    public boolean isAppDOnStackForExcludeDecision (String stackTrace) {
        List<String> vendorList = AgentPolicy.getPolicy().getExcludeExcludeEventOnStackForVendors();

        if (vendorList != null) {

            for (String vendor: vendorList) {

                if (stackTrace.contains(vendor)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * check to see if the thread is excluded by the event exclude threads regex
     */
    public boolean isThreadExcluded () {

        if (isAgentThreadExclude()) {
            return true;
        }

        if (AgentPolicy.getPolicy().isPropertyEventExcludeThreadsExists() &&
                mtAgentTenantAPI.doesMatchObjectWrapper(AgentPolicy.getPolicy().getPropertyEventExcludeThreads(),
                        Thread.currentThread().getName())) {
            return true;
        }

        return mtAgentTenantAPI.doesMatchObjectWrapper(AgentPolicy.getPolicy().getEventExcludeThreads(), Thread.currentThread().getName());
    }

    /**
     * check to see if the thread is included by the allow non transaction events thread filter
     */
    public boolean isNonTransactionThreadIncluded () {

        if (AgentPolicy.getPolicy().getNonTransactionsThreadFilter().length == 0) {
            return true;
        }

        return mtAgentTenantAPI.doesMatchObjectWrapper(AgentPolicy.getPolicy().getNonTransactionsThreadFilter(), Thread.currentThread().getName());
    }

    /**
     * Check the inbound string
     * @param inbound - content to check and adjust
     * @return - max size content
     */
    public String checkAndAdjustContentSize (String inbound) {
        int maxSize = (int)AgentPolicy.getPolicy().getEventMaxAddContentSize();
        if (inbound.length() <= maxSize) {
            return inbound;
        }

        return inbound.substring(0, maxSize);
    }

    /**
     * extract btId for all events.  if no access is possible return -1 for btId
     */
    public long extractBtIdFromAPM () {

        // Count correlation attempts
        eventAttemptsCorrelation.incrementAndGet();

        if (!mtAgentTenantAPI.isDoConfigFromAPM()) {
            return BT_ID_UNAVAILABLE;
        }

        StringBuilder errorBuffer = new StringBuilder();
        Object value = mtAgentTenantAPI.executeReflectionChain(BT_ID, errorBuffer, btCorrelationLoaderForReflection);

        if (value == null) {
            if (mtAgentTenantAPI.isDebug()) {
                mtAgentTenantAPI.logDebug("Unable to access btId, due to " + errorBuffer);
            }

            eventsWithoutBtId.incrementAndGet();
            return BT_ID_UNAVAILABLE;
        }

        return (Long)value;
    }

    /**
     * extract requestGuid for all events.  if no access is possible return 00000....
     */
    public String extractRequestGuidFromAPM () {

        if (!mtAgentTenantAPI.isDoConfigFromAPM()) {
            return REQUEST_GUID_UNAVAILABLE;
        }

        StringBuilder errorBuffer = new StringBuilder();
        Object value = mtAgentTenantAPI.executeReflectionChain(REQUEST_GUID, errorBuffer, btCorrelationLoaderForReflection);

        if (value == null) {
            if (mtAgentTenantAPI.isDebug()) {
                mtAgentTenantAPI.logDebug("Unable to access requestGUID, due to "+ errorBuffer);
            }

            eventsWithoutRequestGuid.incrementAndGet();
            return REQUEST_GUID_UNAVAILABLE;
        }

        return String.valueOf(value);
    }

    public void clearBTCorrelationEvents() {
        eventsWithoutBtId.set(0);
        eventsWithoutRequestGuid.set(0);
        eventAttemptsCorrelation.set(0);
    }

    @Generated
    public AtomicLong getEventsWithoutBtId() {
        return eventsWithoutBtId;
    }

    @Generated
    public AtomicLong getEventsWithoutRequestGuid() {
        return eventsWithoutRequestGuid;
    }

    @Generated
    public AtomicLong getEventsWithoutTraces() {
        return eventsWithoutTraces;
    }

    @Generated
    public AtomicLong getEventAttemptsCorrelation() {
        return eventAttemptsCorrelation;
    }
}
