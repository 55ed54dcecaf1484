/*
 * Holds the mutable state that transaction-monitoring code reads and writes while a business
 * transaction is traced: the current transaction and request contexts, the correlation header and
 * its link to a request context, trace and request-log contexts, a lazily created stack of service
 * end points, an analytics collector, and deferred naming state for transient and live-mode BTs.
 * Four entry-marker flags are written both to instance fields and to a static map keyed by thread
 * id, so a BTContext constructed later on the same thread starts with those flags already set.
 * reset() clears most of the per-transaction fields and ends transient and live-mode BT state,
 * while the BT names stay readable. None of the instance fields are synchronized.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.boot.ThreadInterceptorStateChangeNotifier;
import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsAutoDataCollectorProvider;
import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsCollectorFactory;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsAutoDataCollector;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.RequestLogContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.pool.AlwaysNewObjectPool;
import com.fenvetra.ee.agent.util.pool.IObjectPool;
import com.fenvetra.ee.agent.util.pool.SimpleObjectPool;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.ArrayStack;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class BTContext implements IBTContext {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.BTContext");
    /**
     * Shared by every BTContext and keyed by thread id; each value is a bit set of the marker
     * masks below. setMarkerMap removes an entry once all its bits are clear, so only threads with
     * at least one marker set have entries. 50 is only the initial capacity.
     */
    private static final ADConcurrentHashMap<Long, IntWrapper> markerMap = new ADConcurrentHashMap<Long, IntWrapper>(50);
    private boolean requiresAsyncRootNodeInCallGraph;
    private String classNameAnchorForCustomRootNodeInCallGraph;
    private String methodNameAnchorForCustomRootNodeInCallGraph;
    private ServletRequest servletRequestForDeferredTransientBTIdentification;
    private IThreadPoolResource threadPoolResource;
    private long timeWaitingForThreadPool;

    /**
     * Mutable bit set stored as the map value and updated in place. Shown code reaches an entry
     * only through the calling thread's id as the key.
     */
    private static class IntWrapper{
        private int value;
        public IntWrapper(int i) {
             value = i;
        }

        /**
         * True only when every bit of mask is set; with the single-bit masks used here that is a
         * test of one flag. Example: value 10 (JMS and HttpError) with mask 8 gives 10 & 8 = 8, so
         * true.
         */
        public boolean getFlag(int mask)
        {
            return (value & mask) == mask;
        }
        /**
         * Sets or clears the mask bits and returns the new value, so setMarkerMap can tell when no
         * bits remain. Example: value 10, clearing mask 2 gives 10 & ~2 = 8.
         */
        public int setValue(int mask, boolean b)
        {
            if(b)
            {
                value |= mask;
            }
            else
            {
                value &= ~mask;
            }
            return value;
        }

    }

    /**
     * Each mask is a distinct single bit, so the four markers share one int without overlap: JBoss
     * 1, JMS 2, SpringIntegration 4, HttpError 8.
     */
    private static final int JBossMask = 1; // 00000001
    private static final int JMSMask = 2; // 00000010

    private static final int SpringIntegrationMask = 4; // 00000100
    private static final int HttpErrorMask = 8;

    private static final String ENABLE_POOL = "appdynamics.agent.enablesop";

    /**
     * Read once when the class loads; if the property is absent the default "false" turns pooling
     * off for every context built with the no-argument constructor.
     */
    private static boolean poolEnabled = Boolean.parseBoolean(SystemUtils.getProperty(ENABLE_POOL, "false"));

    public BTContext() {
        this(poolEnabled);
    }

    /**
     * Copies the calling thread's marker bits from markerMap into the instance flags, so a context
     * created while an earlier context on this thread had set a marker sees that marker too. With
     * no entry for the thread, all four flags start false.
     */
    public BTContext(boolean enabledObjectPool) {

        IntWrapper holder = markerMap.get(ThreadUtil.getThreadId(Thread.currentThread()));

        if(holder == null)
        {
            inJBossWSEntry = false;
            inJMSEntryPackage = false;
            inSpringIntegrationMessageChannelReceiveEnclosingEntry = false;
            inHttpErrorContext = false;
        }
        else
        {
            inJMSEntryPackage = holder.getFlag(JMSMask);
            inJBossWSEntry = holder.getFlag(JBossMask);
            inSpringIntegrationMessageChannelReceiveEnclosingEntry = holder.getFlag(SpringIntegrationMask);
            inHttpErrorContext = holder.getFlag(HttpErrorMask);

        }

        // The guard skips building the log string unless trace logging is on.
        if (logger.isTraceEnabled()){
            logger.trace("In Constructor ThreadId " + ThreadUtil.getThreadId(Thread.currentThread()) + " inJMSEntryPackage = " + inJMSEntryPackage);
        }
        // We will initialize the object pool based on config
        if (enabledObjectPool) {
            payloadPool = new SimpleObjectPool(logger);
        } else {
            payloadPool = new AlwaysNewObjectPool(logger);
        }
    }

    /**
     * The logger context is always around.  There are no checks for null.  The logger context should reset and be
     * reused.
     */
    private final RequestLogContext loggerContext = new RequestLogContext();

    /**
     * Replaceable through setEUMContext; reset() leaves it as it is.
     */
    private IEndUserDataContext eumContext = new EUMContext();

    /**
     * Payload pool that is transaction specific
     */
    private final IObjectPool payloadPool;

    /**
     * Null means no current transaction. setCTC and removeTransaction report the change to
     * ThreadInterceptorStateChangeNotifier; reset() and the field write here do not go through
     * setCTC.
     */
    private ICurrentTransactionContext ctc = null;

    /**
     * Changing this through setCRC or removeRequestContext may also drop a correlation header
     * linked to the outgoing request context.
     */
    private ICurrentRequestContext crc = null;

    /**
     * Toggled by the enable and disable methods below; reset() sets it back to false.
     */
    private boolean disableDetection = false;

    /**
     * Inbound correlation header. It counts as linked to a request context only after
     * linkCorrelationHeaderToCRC records that context's id.
     */
    private String correlationHeader;

    private ITransactionContinuationInfo continuationInfo;

    private TraceContext traceContext;

    private boolean inJMSEntryPackage;

    private boolean inJBossWSEntry;

    private boolean inSpringIntegrationMessageChannelReceiveEnclosingEntry;
    
    private boolean inHttpErrorContext;


    /**
     * If true, this thread's transactional context (if any) should be terminated even if this call is
     * part of the thread's standard execution path.
     */
    private boolean subordinateCallCreatesTransaction;
    /**
     * Only changed by setDoNotPropagate; reset() does not touch it.
     */
    private boolean doNotPropagate = false;

    /**
     * If there is a correlation header retrieved from an inbound request, this is set
     * to the RequestContext's id if the correlation header is linked to that Request Context.
     */
    private int correlationHeaderLinkedToCRCWithId;

    /**
     * Created on the first push and null until then, so readers must handle null; reset() may drop
     * it again.
     */
    private ArrayStack serviceEndPointADDs;

    /**
     * Acquired on demand by getAnalyticsCollector and handed back to AnalyticsCollectorFactory by
     * cleanupAnalyticsCollector.
     */
    private IAnalyticsCollector analyticsCollector = null;

    /**
     * Transient BT state. endTransientBT clears every field in this group except transientBTName.
     */
    private boolean insideTransientBT;
    private String transientBTName;
    private List<String> initialNamesForTransientBTs;
    private List<IMatchPointRule> servletMatchRulesForTransientBT;
    private boolean servletRequestCallMustNameTransientBT;

    /**
     * Live-mode BT state, handled like the transient group: endLiveModeBT clears every field here
     * except liveModeBTName.
     */
    private boolean insideLiveModeBT;
    private String liveModeBTName;
    private List<String> initialNamesForLiveModeBTs;
    private List<IMatchPointRule> servletMatchRulesForLiveModeBT;
    private boolean servletRequestCallMustNameLiveModeBT;
    private ServletRequest servletRequestForDeferredLiveModeBTIdentification;
    /**
     * Cross-App Breadcrumb header
     */
    private CrossAppBreadCrumb crossAppBreadCrumb;

    /**
     * current bt capture suppression nesting level
     */
    private int suppressionNesting = 0;

    /**
     * Increments and decrements must be balanced: nothing bounds the counter at zero, and reset()
     * does not clear it.
     */
    @Override
    public void incrementSuppressionNesting() {
        suppressionNesting++;
    }

    @Override
    public void decrementSuppressionNesting() {
        suppressionNesting--;
    }

    /**
     * Capture is suppressed while any nesting level is open. Example: two increments and one
     * decrement leave 1, so this returns true.
     */
    @Override
    public boolean isCaptureSuppressed() {
        return suppressionNesting > 0;
    }

    public void enableDownstreamTransactionDetection() {
        disableDetection = false;
    }

    public void disableDownstreamTransactionDetection() {
        disableDetection = true;
    }

    public boolean isDownstreamTransactionDetectionDisabled() {
        return disableDetection;
    }

    /**
     * Tells the notifier whether this thread now has a transaction. With debug logging on, setting
     * null also logs a stack summary showing which caller cleared the transaction.
     */
    public void setCTC(ICurrentTransactionContext ctc) {
        this.ctc = ctc;
        ThreadInterceptorStateChangeNotifier.getInstance().setTransactionStateForThread(this.ctc != null);
        if (logger.isDebugEnabled() && this.ctc == null) {
            logger.debug("Debug stacktrace during CTC set to null.");
            logger.debug(ThreadUtil.getUnfilteredADStackSummary(ThreadUtil.getStackTrace(Thread.currentThread())));
        }
    }

    public ICurrentTransactionContext getCurrentTransaction() {
        return ctc;
    }

    /**
     * Unlike setCTC(null), this also clears subordinateCallCreatesTransaction and logs no stack
     * summary.
     */
    public void removeTransaction() {
        this.ctc = null;
        subordinateCallCreatesTransaction = false;
        ThreadInterceptorStateChangeNotifier.getInstance().setTransactionStateForThread(false);
    }

    /**
     * Only an actual change of request context clears the header linked to the old context, and it
     * does so before the field is replaced, while crc still refers to the old one. Setting the
     * same instance again keeps the header.
     */
    public void setCRC(ICurrentRequestContext crc) {
        if (this.crc != crc) {
            clearLinkedCorrelationHeader();
            this.crc = crc;
        }
    }

    public ICurrentRequestContext getCurrentRequestContext() {
        return crc;
    }

    /**
     * A header linked to the current request context is dropped. A header that exists but is not
     * linked to it is kept and only logged at debug level. The request context is always cleared.
     */
    public void removeRequestContext() {

        if (!clearLinkedCorrelationHeader() && crc != null && correlationHeader != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Attempted to clear correlation, but crc: " + crc + " not linked: " + correlationHeader);
            }

        }

        crc = null;
    }

    /**
     * Returns true and drops the header only when a request context exists and its id equals the
     * recorded link id. Example: link id 7 and crc.getId() 7 clears the header; after
     * setCorrelationHeader resets the link to 0, the same context with id 7 no longer matches and
     * the header survives.
     */
    private boolean clearLinkedCorrelationHeader() {

        if (crc != null && crc.getId() == correlationHeaderLinkedToCRCWithId) {
            correlationHeader = null;
            return true;
        }

        return false;
    }

    public IEndUserDataContext getEUMContext() {
        return eumContext;
    }

    public void setEUMContext(IEndUserDataContext eumContext) {
        this.eumContext = eumContext;
    }

    /**
     * The raw Class cast lets the generic pool hand back any payload type; the unchecked cast back
     * to T relies on the pool returning an instance of the requested class.
     */
    @SuppressWarnings("unchecked")
    public <T extends IMatchPointPayload> T getCachedPayloadInstance(Class<T> type) {
        return (T) payloadPool.getPooledObject((Class) type);
    }

    /**
     * Payloads should be released to the same context's pool they were taken from.
     */
    public void releasePayload(IMatchPointPayload payload) {
        payloadPool.releasePooledObject(payload);
    }

    public IObjectPool getPayloadPool() {
        return payloadPool;
    }

    /**
     * Full reset: clears the request context and discards the service end point stack.
     */
    public void reset() {
        boolean bDoClearCRC = true;
        boolean bDoClearSEP = true;
        reset(bDoClearCRC, bDoClearSEP);
    }

    /**
     * Keeps the service end point stack unless it is empty; see the three-argument form.
     */
    public void reset(boolean clearCRC) {
        boolean bClearSEP = false;
       reset(clearCRC, bClearSEP);
    }

    /**
     * Clears the transaction, correlation, continuation, trace, logger and analytics state,
     * notifies that the thread has no transaction, and ends transient and live-mode BT state.
     * eumContext, doNotPropagate, crossAppBreadCrumb, suppressionNesting and the thread-pool
     * fields are not reset here.
     */
    public void reset(boolean clearCRC, boolean clearSEP) {
        if (clearCRC) {
            crc = null;
        }
        ctc = null;
        disableDetection = false;
        inHttpErrorContext = false;
        correlationHeader = null;
        continuationInfo = null;
        traceContext = null;
        loggerContext.reset();
        inJBossWSEntry = false;
        subordinateCallCreatesTransaction = false;
        correlationHeaderLinkedToCRCWithId = 0;
        // When clearSEP is false, a non-empty stack survives so pending end points stay available,
        // and an empty one is dropped so it is only recreated by the next push.
        if (serviceEndPointADDs != null) {
            // If we were asked to clear SEPs, then just delete the stack.
            if (clearSEP) {
                serviceEndPointADDs = null;
            } else {
                if (serviceEndPointADDs.size() == 0) {
                    // clear it so we don't create it again until we really need
                    // it on the send side.
                    serviceEndPointADDs = null;
                }
            }
        }

        // Releases the collector to the factory and forgets it, so the next getAnalyticsCollector
        // acquires a fresh one.
        cleanupAnalyticsCollector();

        // Explicitly reset all the flags we use.
        ThreadInterceptorStateChangeNotifier.getInstance().setTransactionStateForThread(false);
        // Both calls keep the BT names so callers can still read them after the reset.
        endTransientBT();
        endLiveModeBT();
        requiresAsyncRootNodeInCallGraph = false;
        classNameAnchorForCustomRootNodeInCallGraph = null;
        methodNameAnchorForCustomRootNodeInCallGraph = null;

    }

    public String getCorrelationHeader() {
        return correlationHeader;
    }

    /**
     * Overwrites any earlier header, logging at debug level if one was present, and resets the
     * link id to 0, so the new header is unlinked until linkCorrelationHeaderToCRC runs.
     */
    public void setCorrelationHeader(String correlationHeader) {
        if (this.correlationHeader != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Correlation header has been set twice.");
            }
        }
        this.correlationHeader = correlationHeader;
        correlationHeaderLinkedToCRCWithId = 0;
    }

    public ITransactionContinuationInfo getInProcessCorrelationInfo() {
        return continuationInfo;
    }

    public void setInProcessCorrelationInfo(ITransactionContinuationInfo info) {
        continuationInfo = info;
    }

    /**
     * Returns the TraceContext
     *
     * @return
     */
    public TraceContext getTraceContext() {
        return traceContext;
    }

    /**
     * Allows the changing of the TraceContext
     *
     * @param traceContext
     */
    public void setTraceContext(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    /**
     * Returns the RequestLogContext
     *
     * @return
     */
    public RequestLogContext getLoggerContext() {
        return loggerContext;
    }

    public boolean isInJMSEntryMarker() {
        return inJMSEntryPackage;
    }

    /**
     * Writes both the thread's bit in markerMap and the instance field, so a BTContext constructed
     * later on this thread inherits the value.
     */
    public void setJMSEntryMarker(boolean value)
    {
        setMarkerMap(JMSMask, value);
        inJMSEntryPackage = value;

        if (logger.isTraceEnabled()){
           logger.trace("In Setter ThreadId " + ThreadUtil.getThreadId(Thread.currentThread()) + " inJMSEntryPackage = " + inJMSEntryPackage);
        }
    }

    public boolean isInJBossWSEntryMarker() {
        return inJBossWSEntry;
    }

    public void setJBossWSEntryMarker(boolean value) {
        setMarkerMap(JBossMask, value);
        this.inJBossWSEntry = value;
    }

    public boolean isInHttpErrorContext() {
        return this.inHttpErrorContext;
    }

    public void setInHttpErrorContext(boolean value) {
        setMarkerMap(HttpErrorMask, value);
        this.inHttpErrorContext = value;
    }

    public boolean isInSpringIntegrationMessageChannelReceiveEnclosingEntryMarker() {
        return inSpringIntegrationMessageChannelReceiveEnclosingEntry;
    }

    public void setSpringIntegrationMessageChannelReceiveEnclosingEntryMarker(boolean value) {
        setMarkerMap(SpringIntegrationMask, value);
        this.inSpringIntegrationMessageChannelReceiveEnclosingEntry = value;
    }

    /**
     * With no entry for the thread, only a true value creates one, holding just this mask. With an
     * entry, the bit is updated and the entry is removed once no bits remain. Example: set JMS
     * gives 2, set HttpError gives 10, clear JMS gives 8, clear HttpError gives 0 and removes the
     * entry.
     */
    public void setMarkerMap(int mask, boolean value){
        IntWrapper wrap = markerMap.get(ThreadUtil.getThreadId(Thread.currentThread()));
        if(wrap == null)
        {
            if(value)
            {
                markerMap.put(ThreadUtil.getThreadId(Thread.currentThread()), new IntWrapper(mask));
            }
        }
        else
        {
            int maskValue = wrap.setValue(mask,value);
            if (maskValue == 0) {
                markerMap.remove(ThreadUtil.getThreadId(Thread.currentThread()));
            }
        }
    }

    public boolean isSubordinateCallCreatesTransaction() {
        return subordinateCallCreatesTransaction;
    }

    public void setSubordinateCallCreatesTransaction(boolean subCreatesTransaction) {
        subordinateCallCreatesTransaction = subCreatesTransaction;
    }

    /**
     * Records the current request context's id only when both it and a header exist; otherwise the
     * previous link id is left unchanged.
     */
    public void linkCorrelationHeaderToCRC() {
        if (crc != null && correlationHeader != null) {
            correlationHeaderLinkedToCRCWithId = crc.getId();

        }
    }

    /**
     * Pops the most recently pushed service end point, or returns null if no stack has been allocated.
     *
     * @return
     */
    public ServiceEndPointADD popServiceEndPoint() {
        // Returns null only when no stack has ever been allocated; the debug log calls toString on
        // the popped element.
        if (null != serviceEndPointADDs) {
            ServiceEndPointADD sepADD = (ServiceEndPointADD) serviceEndPointADDs.pop();
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Popping Service Endpoint %s", sepADD.toString()));
            }
            return sepADD;
        }
        return null;
    }
    /**
     * Returns the top element without removing it, or null when the stack is absent or empty.
     */
    public ServiceEndPointADD peekServiceEndPoint() {
        if (null != serviceEndPointADDs && !(serviceEndPointADDs.isEmpty())){
            return (ServiceEndPointADD) serviceEndPointADDs.peek();

        }

        return null;
    }

    /**
     * Creates the stack lazily so contexts that never send through a service end point allocate
     * nothing.
     */
    public void pushServiceEndPoint(ServiceEndPointADD serviceEndPointADD) {
        if (null == serviceEndPointADDs) {
            serviceEndPointADDs = new ArrayStack();
        }
        serviceEndPointADDs.push(serviceEndPointADD);
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Pushing Service Endpoint: %s" , serviceEndPointADD.toString()));
        }
    }

    /**
     * Reports 0 both when the stack is absent and when it is empty.
     */
    public int getServiceEndPointStackSize() {
        if (null != serviceEndPointADDs) {
            return serviceEndPointADDs.size();
        }

        return 0;
    }

    /**
     * Returns the stack itself, which may be null; changes made through it affect this context.
     */
    public ArrayStack getServiceEndPoints() {
        return serviceEndPointADDs;
    }

    /**
     * Asks the provider on every call; the result is not cached in this context.
     */
    public IAnalyticsAutoDataCollector getAnalyticsAutoDataCollector() {
        return AnalyticsAutoDataCollectorProvider.getProviderInstance().acquireAutoDataCollector();
    }

    /**
     * Acquires a collector once and reuses it until reset, anteMortemCleanup,
     * releaseAnalyticsCollectorToCaller or setAnalyticsCollector replaces or drops it.
     */
    public IAnalyticsCollector getAnalyticsCollector() {
        if (analyticsCollector == null) {
            analyticsCollector = AnalyticsCollectorFactory.getInstance().acquireAnalyticsCollector();
        }
        return analyticsCollector;
    }

    /**
     * A null argument is ignored and the current collector kept. A non-null one replaces it, and
     * the previous collector, possibly null, is released to the factory.
     */
    public void setAnalyticsCollector(IAnalyticsCollector analyticsCollector) {
        IAnalyticsCollector collectorToRemove = this.analyticsCollector;
        if (analyticsCollector != null) {
            this.analyticsCollector = analyticsCollector;
            AnalyticsCollectorFactory.getInstance().releaseAnalyticsCollector(collectorToRemove);
        }
    }

    /**
     * Releases only the analytics collector; every other field keeps its value.
     */
    public void anteMortemCleanup() {
        cleanupAnalyticsCollector();
    }

    private void cleanupAnalyticsCollector() {
        AnalyticsCollectorFactory.getInstance().releaseAnalyticsCollector(analyticsCollector);
        analyticsCollector = null;
    }

    /**
     * Forgets the collector without releasing it to the factory, leaving that to whoever took it;
     * the next getAnalyticsCollector acquires a new one.
     */
    public void releaseAnalyticsCollectorToCaller() {
        analyticsCollector = null;
    }

    public boolean isInsideTransientBT() {
        return insideTransientBT;
    }

    public void setInsideTransientBT(boolean insideTransientBT) {
        this.insideTransientBT = insideTransientBT;
    }

    public String getTransientBTName() {
        return transientBTName;
    }

    public void setTransientBTName(String transientBTName) {
        this.transientBTName = transientBTName;
    }

    public boolean isRequiresAsyncRootNodeInCallGraph() {
        return requiresAsyncRootNodeInCallGraph;
    }

    public void setRequiresCustomRootNodeInCallGraph(boolean requiresAsyncRootNodeInCallGraph) {
        this.requiresAsyncRootNodeInCallGraph = requiresAsyncRootNodeInCallGraph;
    }

    public String getClassNameAnchorForCustomRootNodeInCallGraph() {
        return classNameAnchorForCustomRootNodeInCallGraph;
    }

    public void setClassNameAnchorForCustomRootNodeInCallGraph(String className) {
        this.classNameAnchorForCustomRootNodeInCallGraph = className;
    }

    public String getMethodNameAnchorForCustomRootNodeInCallGraph() {
        return methodNameAnchorForCustomRootNodeInCallGraph;
    }

    public void setMethodNameAnchorForCustomRootNodeInCallGraph(String methodName) {
        this.methodNameAnchorForCustomRootNodeInCallGraph = methodName;
    }

    /**
     * True only when at least one initial name was added since the last clear; endTransientBT
     * nulls the list, which makes this false.
     */
    public boolean isSetupForTransientBTIdentification() {
        return null != initialNamesForTransientBTs && initialNamesForTransientBTs.size() > 0;
    }

    public ServletRequest getServletRequestForDeferredTransientBTIdentification() {
        return servletRequestForDeferredTransientBTIdentification;
    }

    public void setServletRequestForDeferredTransientBTIdentification(ServletRequest servletRequest) {
        this.servletRequestForDeferredTransientBTIdentification = servletRequest;
    }

    /**
     * Creates the list on first use; duplicate names are kept.
     */
    public void addInitialNameForDeferredTransientBTIdentification(String initialNameForTransientBT) {
        if (null == initialNamesForTransientBTs) {
            initialNamesForTransientBTs = new ArrayList<String>();
        }
        initialNamesForTransientBTs.add(initialNameForTransientBT);
    }

    /**
     * Returns the list itself or null, not a copy.
     */
    public List<String> getInitialNamesForDeferredTransientBTIdentification() {
        return initialNamesForTransientBTs;
    }

    public void clearInitialNamesForDeferredTransientBTIdentification() {
        initialNamesForTransientBTs = null;
    }

    public List<IMatchPointRule> getServletMatchRulesForTransientBT() {
        return servletMatchRulesForTransientBT;
    }

    public void addServletMatchRuleForTransientBT(IMatchPointRule servletRuleForTransientBT) {
        if (null == servletMatchRulesForTransientBT) {
            servletMatchRulesForTransientBT = new ArrayList<IMatchPointRule>();
        }
        servletMatchRulesForTransientBT.add(servletRuleForTransientBT);
    }

    public void clearServletMatchRulesForTransientBT() {
        servletMatchRulesForTransientBT = null;
    }

    public boolean isServletRequestCallMustNameTransientBT() {
        return servletRequestCallMustNameTransientBT;
    }

    public void setServletRequestCallMustNameTransientBT(boolean servletRequestCallMustNameTransientBT) {
        this.servletRequestCallMustNameTransientBT = servletRequestCallMustNameTransientBT;
    }

    /**
     * Each call appends one rule and one initial name, so repeated deferrals accumulate in two
     * parallel lists with matching positions, while the wait flag and servlet request are
     * overwritten by the latest call. insideTransientBT is not changed here.
     */
    public void deferTransactionIdentificationForTransientBT(ServletMatchRule matchPointRule, String initialName, boolean waitForServletParams, ServletRequest servletRequest) {
        addServletMatchRuleForTransientBT(matchPointRule);
        addInitialNameForDeferredTransientBTIdentification(initialName);
        setServletRequestCallMustNameTransientBT(waitForServletParams);
        setServletRequestForDeferredTransientBTIdentification(servletRequest);
    }

    /**
     * Clears the deferred-identification state back to its initial values, so
     * isSetupForTransientBTIdentification returns false afterwards.
     */
    public void endTransientBT() {
        setInsideTransientBT(false);
        setServletRequestCallMustNameTransientBT(false);
        clearServletMatchRulesForTransientBT();
        clearInitialNamesForDeferredTransientBTIdentification();
        setServletRequestForDeferredTransientBTIdentification(null);

        // leave transientBTName field set here so that callers can retrieve it after the transaction ends
    }

    public boolean isInsideLiveModeBT() {
        return insideLiveModeBT;
    }

    public void setInsideLiveModeBT(boolean insideLiveModeBT) {
        this.insideLiveModeBT = insideLiveModeBT;
    }

    public String getLiveModeBTName() {
        return liveModeBTName;
    }

    public void setLiveModeBTName(String liveModeBTName) {
        this.liveModeBTName = liveModeBTName;
    }

    public ServletRequest getServletRequestForDeferredLiveModeBTIdentification() {
        return servletRequestForDeferredLiveModeBTIdentification;
    }

    public void setServletRequestForDeferredLiveModeBTIdentification(ServletRequest servletRequestForDeferredLiveModeBTIdentification) {
        this.servletRequestForDeferredLiveModeBTIdentification = servletRequestForDeferredLiveModeBTIdentification;
    }

    /**
     * True only when at least one live-mode initial name was added since the last clear.
     */
    public boolean isSetupForLiveModeBTIdentification() {
        return null != initialNamesForLiveModeBTs && initialNamesForLiveModeBTs.size() > 0;
    }

    /**
     * Lazily creates the list; duplicates are kept, as for transient BTs.
     */
    public void addInitialNameForDeferredLiveModeBTIdentification(String initialNameForLiveModeBTs) {
        if (null == initialNamesForLiveModeBTs) {
            initialNamesForLiveModeBTs = new ArrayList<String>();
        }
        initialNamesForLiveModeBTs.add(initialNameForLiveModeBTs);
    }

    /**
     * Returns the live list or null.
     */
    public List<String> getInitialNamesForDeferredLiveModeBTIdentification() {
        return initialNamesForLiveModeBTs;
    }

    public void clearInitialNamesForDeferredLiveModeBTIdentification() {
        initialNamesForLiveModeBTs = null;
    }

    public List<IMatchPointRule> getServletMatchRulesForLiveModeBT() {
        return servletMatchRulesForLiveModeBT;
    }

    public void addServletMatchRuleForLiveModeBT(IMatchPointRule servletMatchRuleForLiveModeBT) {
        if (null == servletMatchRulesForLiveModeBT) {
            servletMatchRulesForLiveModeBT = new ArrayList<IMatchPointRule>();
        }
        servletMatchRulesForLiveModeBT.add(servletMatchRuleForLiveModeBT);
    }

    public void clearServletMatchRulesForLiveModeBT() {
        servletMatchRulesForLiveModeBT = null;
    }

    public boolean isServletRequestCallMustNameLiveModeBT() {
        return servletRequestCallMustNameLiveModeBT;
    }

    public void setServletRequestCallMustNameLiveModeBT(boolean servletRequestCallMustNameLiveModeBT) {
        this.servletRequestCallMustNameLiveModeBT = servletRequestCallMustNameLiveModeBT;
    }

    /**
     * Same accumulation as the transient version: rule and name are appended in step, while the
     * wait flag and request are replaced. insideLiveModeBT is not changed here.
     */
    public void deferTransactionIdentificationForLiveModeBT(ServletMatchRule matchPointRule, String initialName, boolean waitForServletParams, ServletRequest servletRequest) {
        addServletMatchRuleForLiveModeBT(matchPointRule);
        addInitialNameForDeferredLiveModeBTIdentification(initialName);
        setServletRequestCallMustNameLiveModeBT(waitForServletParams);
        setServletRequestForDeferredLiveModeBTIdentification(servletRequest);
    }

    /**
     * Resets the live-mode deferral state, so isSetupForLiveModeBTIdentification returns false
     * afterwards.
     */
    public void endLiveModeBT() {
        setInsideLiveModeBT(false);
        setServletRequestCallMustNameLiveModeBT(false);
        clearServletMatchRulesForLiveModeBT();
        clearInitialNamesForDeferredLiveModeBTIdentification();
        setServletRequestForDeferredLiveModeBTIdentification(null);

        // leave liveModeBTName field set here so that callers can retrieve it after the transaction ends
    }

    @Override
    public boolean isDoNotPropagate() {
        return doNotPropagate;
    }

    @Override
    public void setDoNotPropagate(boolean doNotPropogate) {
        this.doNotPropagate = doNotPropogate;
    }

    @Override
    public CrossAppBreadCrumb getCrossAppBreadCrumb() {
        return crossAppBreadCrumb;
    }

    /**
     * The first non-null breadcrumb sticks: a later non-null value is ignored until a null call
     * clears the field. Example: setting A, then B, leaves A; setting null, then B, leaves B.
     */
    @Override
    public void setCrossAppBreadCrumb(CrossAppBreadCrumb crossAppBreadCrumb) {
        if (this.crossAppBreadCrumb == null || crossAppBreadCrumb == null) {
            this.crossAppBreadCrumb = crossAppBreadCrumb;
        }
    }

    /**
     * Stored as given, with no reset here or in reset().
     */
    @Override
    public void setThreadPoolResourceRunningOnThread(IThreadPoolResource threadPoolResource) {

        this.threadPoolResource = threadPoolResource;
    }

    @Override
    public IThreadPoolResource getThreadPoolResourceRunningOnThread() {

        return threadPoolResource;
    }

    /**
     * Stored as given; reset() does not clear it, so it keeps its value until set again.
     */
    @Override
    public void setTimeWaitingForThreadPool(long timeWaitingForThreadPool) {

        this.timeWaitingForThreadPool = timeWaitingForThreadPool;
    }

    @Override
    public long getTimeWaitingForThreadPool() {

        return timeWaitingForThreadPool;
    }
}
