/*
 * Declares the state one business-transaction context carries and the operations on it. That state
 * includes the current transaction and request contexts, the analytics collectors, correlation and
 * trace data, boolean entry markers and a stack of service end points. Much of the interface comes
 * as getter and setter pairs. Deferred naming is declared twice, once for transient BTs and once
 * for live-mode BTs, and each side has its own flag, name, match-rule list, initial-name list,
 * servlet request and end call. Payload objects are handed out by class and given back through
 * releasePayload, and getPayloadPool exposes the pool behind them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsAutoDataCollector;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.RequestLogContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.util.AnteMortemCleanable;
import com.fenvetra.ee.agent.util.pool.IObjectPool;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.ArrayStack;

import java.util.List;

public interface IBTContext extends AnteMortemCleanable{


    IAnalyticsAutoDataCollector getAnalyticsAutoDataCollector();
    IAnalyticsCollector getAnalyticsCollector();

    /**
     * The collector set here is the one getAnalyticsCollector returns.
     * releaseAnalyticsCollectorToCaller takes no argument, so it acts on whatever collector this
     * context holds at that moment.
     */
    public void setAnalyticsCollector(IAnalyticsCollector value) ;


    public void releaseAnalyticsCollectorToCaller();

    /**
     * Both mutators take no argument; the state they change can only be read through
     * isDownstreamTransactionDetectionDisabled.
     */
    public void enableDownstreamTransactionDetection() ;

    public void disableDownstreamTransactionDetection();

    public boolean isDownstreamTransactionDetectionDisabled();

    /**
     * Increments and decrements are meant to bracket a nested region in matching pairs, and
     * isCaptureSuppressed is the read side of that nesting.
     */
    public void incrementSuppressionNesting();

    public void decrementSuppressionNesting();

    public boolean isCaptureSuppressed();

    /**
     * The setter is named setCTC, but the value is read back through getCurrentTransaction and
     * dropped through removeTransaction.
     */
    public void setCTC(ICurrentTransactionContext ctc);

    public ICurrentTransactionContext getCurrentTransaction();

    public void removeTransaction();


    /**
     * Paired with getCurrentRequestContext and removeRequestContext, in the same shape as the
     * transaction-context trio above.
     */
    public void setCRC(ICurrentRequestContext ctc);

    public ICurrentRequestContext getCurrentRequestContext();

    public void removeRequestContext();


    IEndUserDataContext getEUMContext();

    void setEUMContext(IEndUserDataContext eumContext);

    void reset();

    /**
     * The two flags let a caller choose separately whether request data and the service end-point
     * stack are cleared.
     */
    void reset(boolean resetRequestData, boolean resetServiceStack);



    /**
     * Payloads obtained from getCachedPayloadInstance are returned here, and the backing pool is
     * exposed at the end of the interface through getPayloadPool.
     */
    void releasePayload(IMatchPointPayload payload);

    <T extends IMatchPointPayload> T getCachedPayloadInstance(Class<T> payloadClazz);

    /**
     * The HTTP header name value pair that was received and needs to be propagated across the component
     */
    public String getCorrelationHeader();

    public void setCorrelationHeader(String correlationHeader);

    public ITransactionContinuationInfo getInProcessCorrelationInfo();

    public void setInProcessCorrelationInfo(ITransactionContinuationInfo inProcessCorrelationInfo);

    public TraceContext getTraceContext();

    public void setTraceContext(TraceContext traceContext);
    
    public boolean isInJMSEntryMarker();

    public void setJMSEntryMarker(boolean b);

    public boolean isInJBossWSEntryMarker() ;

    public void setJBossWSEntryMarker(boolean b) ;

    public boolean isInHttpErrorContext();
    public void setInHttpErrorContext(boolean val);

    public boolean isInSpringIntegrationMessageChannelReceiveEnclosingEntryMarker();

    public void setSpringIntegrationMessageChannelReceiveEnclosingEntryMarker(boolean b);

    public RequestLogContext getLoggerContext();

    boolean isSubordinateCallCreatesTransaction();
    void setSubordinateCallCreatesTransaction(boolean val);

    /**
     * Takes no arguments, so it works only from the correlation header and request context already
     * held by this context.
     */
    void linkCorrelationHeaderToCRC();

    /**
     * The push, pop, peek and size calls give last-in-first-out access to service end points.
     * getServiceEndPoints hands out the ArrayStack itself.
     */
    ServiceEndPointADD popServiceEndPoint();
    void pushServiceEndPoint(ServiceEndPointADD sep);
    ServiceEndPointADD peekServiceEndPoint();
    int getServiceEndPointStackSize();
    ArrayStack getServiceEndPoints();

    boolean isInsideTransientBT();
    void setInsideTransientBT(boolean val);

    public String getTransientBTName();
    public void setTransientBTName(String transientBTName);

    /**
     * The setter for this flag is setRequiresCustomRootNodeInCallGraph; the two anchor pairs below
     * name the class and method used for that root node.
     */
    public boolean isRequiresAsyncRootNodeInCallGraph();
    public void setRequiresCustomRootNodeInCallGraph(boolean requiresAsyncRootNodeInCallGraph);
    public String getClassNameAnchorForCustomRootNodeInCallGraph();
    public void setClassNameAnchorForCustomRootNodeInCallGraph(String classNameAnchorForAsyncRootNodeInCallGraph);
    public String getMethodNameAnchorForCustomRootNodeInCallGraph();
    public void setMethodNameAnchorForCustomRootNodeInCallGraph(String MethodNameAnchorForAsyncRootNodeInCallGraph);

    /**
     * Closes the transient-BT state that isInsideTransientBT and setTransientBTName describe.
     */
    void endTransientBT();

    /**
     * Setup for late identification for a Transient BT
     */
    public void deferTransactionIdentificationForTransientBT(ServletMatchRule rule, String s, boolean mustName, ServletRequest crcProxy);

    /**
     * Live-mode BTs mirror the transient-BT members: an inside flag, a name, a deferred servlet
     * request, match rules, initial names and an end call.
     */
    boolean isInsideLiveModeBT();
    void setInsideLiveModeBT(boolean val);

    public String getLiveModeBTName();
    public void setLiveModeBTName(String transientBTName);


    
    
    ServletRequest getServletRequestForDeferredLiveModeBTIdentification();
    void setServletRequestForDeferredLiveModeBTIdentification(ServletRequest servletRequestForDeferredLiveModeBT);

    /**
     * Reports whether deferTransactionIdentificationForLiveModeBT-style setup is in place for this
     * context.
     */
    boolean isSetupForLiveModeBTIdentification();

    /**
     * Initial names and match rules are accumulated through add calls, read back as lists and
     * emptied with the matching clear calls.
     */
    public void addInitialNameForDeferredLiveModeBTIdentification(String initialName);

    public List<String> getInitialNamesForDeferredLiveModeBTIdentification();

    public void clearInitialNamesForDeferredLiveModeBTIdentification();

    public List<IMatchPointRule> getServletMatchRulesForLiveModeBT();

    public void addServletMatchRuleForLiveModeBT(IMatchPointRule servletMatchRuleForTransientBT);

    public void clearServletMatchRulesForLiveModeBT();

    /**
     * Return whether or not a call that leads to the creation of a {@link ServletRequest}
     * must result in the creation of a Transaction
     */
    boolean isServletRequestCallMustNameLiveModeBT();
    void setServletRequestCallMustNameLiveModeBT(boolean servletRequestCallMustNameLiveModeBT);

    /**
     * Counterpart to setInsideLiveModeBT for closing live-mode state.
     */
    void endLiveModeBT();

    /**
     * Setup for late identification for a Live Mode BT
     */
    public void deferTransactionIdentificationForLiveModeBT(ServletMatchRule rule, String s, boolean mustName, ServletRequest crcProxy);

    /**
     * Transient-BT match rules and initial names follow the same add, get and clear pattern as the
     * live-mode lists.
     */
    public void addServletMatchRuleForTransientBT(IMatchPointRule servletMatchRuleForTransientBT);

    public void clearServletMatchRulesForTransientBT() ;

    public List<IMatchPointRule> getServletMatchRulesForTransientBT();

    public void addInitialNameForDeferredTransientBTIdentification(String s);

    public List<String> getInitialNamesForDeferredTransientBTIdentification();
    public void clearInitialNamesForDeferredTransientBTIdentification();

    public void setServletRequestCallMustNameTransientBT(boolean servletRequestCallMustNameTransientBT);
    public boolean isServletRequestCallMustNameTransientBT();

    /**
     * Reports whether deferTransactionIdentificationForTransientBT setup is in place.
     */
    boolean isSetupForTransientBTIdentification();


    ServletRequest getServletRequestForDeferredTransientBTIdentification();
    void setServletRequestForDeferredTransientBTIdentification(ServletRequest servletRequestForDeferredTransientBT);

    /**
     * Should the correlation header not be propagated.
     */
    public boolean isDoNotPropagate();
    public void setDoNotPropagate(boolean doNotPropagate);


    public CrossAppBreadCrumb getCrossAppBreadCrumb();
    public void setCrossAppBreadCrumb(CrossAppBreadCrumb crossAppBreadCrumb);


    /* this is to handle the top node showing up as a thread pool node */
    public void setThreadPoolResourceRunningOnThread(IThreadPoolResource threadPoolResource);
    /**
     * The unit of the waiting time is not fixed by this interface; the getter returns the value
     * the setter stored.
     */
    public void setTimeWaitingForThreadPool(long time);
    public long getTimeWaitingForThreadPool();
    public IThreadPoolResource getThreadPoolResourceRunningOnThread();

    IObjectPool getPayloadPool();
}
