/*
 * Entry-point interceptor for Jersey work handed to another thread; it prepares a new request
 * context but never starts a transaction itself. On method begin with no current transaction, it
 * takes the servlet request and HTTP request/response from any existing request context and
 * removes that context. It then creates a fresh WEB_SERVICE context carrying the same objects and,
 * when propagation is on, copies trace headers into the BT context. acceptTransaction only flags
 * that a subordinate call should create the transaction. On method end, the base end handling runs
 * with no exception, then HTTPInfo.cleanup.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelParams;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/*
    Sets up a fresh request context for Jersey work split onto another thread and, instead of
    starting a transaction itself, lets a subordinate call create the transaction.
 */
@Singleton
public class GlassfishJerseySplitInterceptor extends ATransactionEntryPointInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.GlassfishJerseySplitInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.GlassfishJerseySplit";
    private static final String DESC = "entry.webservice.org.glassfish.jersey.split";

    private final TransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public GlassfishJerseySplitInterceptor(ATEPConstructorArgs args) {
        super(args);
        txMonitor = args.getTransactionMonitor();
        traceContextConfiguration = args.getTraceContextConfiguration();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String originalClassName, String originalMethodName, Object[] methodParams, int transformationId) {
        IBTContext btContext = txMonitor.getBTContext();

        // An existing transaction means the work is already tracked; returning null leaves the
        // contexts untouched and skips the base begin handling.
        if (btContext.getCurrentTransaction() != null) {
            logger.debugParams("Split not setup due to already existing transaction {}",
                    new Object[]{btContext.getCurrentTransaction()});
            return null;
        }

        ServletRequest servletRequest = null;
        Object httpReq = null;
        Object httpRes = null;
        if (btContext.getCurrentRequestContext() != null) {
            servletRequest = btContext.getCurrentRequestContext().getServletRequest();
            httpReq = btContext.getCurrentRequestContext().getHttpServletRequest();
            httpRes = btContext.getCurrentRequestContext().getHttpServletResponse();

            if (servletRequest != null) {
                // The request URI is copied into HTTPInfo from the old context's servlet request.
                HTTPInfo.setRequestURI(servletRequest.getUri());
            }
            // The old context is dropped before a new one is created, so the calls below read the
            // newly created context back from btContext.
            btContext.removeRequestContext();
        }

        // Create a new request context
        txMonitor.setCurrentRequestContext("WEB_SERVICE", BusinessTransactionType.WEB_SERVICE, null, null);
        // Carry the servlet request and response over to the new request context
        btContext.getCurrentRequestContext().setServletRequest(servletRequest);
        btContext.getCurrentRequestContext().setHttpServletRequest(httpReq);
        btContext.getCurrentRequestContext().setHttpServletResponse(httpRes);

        // propagate trace through the split if propagation is setup
        if (traceContextConfiguration.isPropagationEnabled()) {
            setUpTrace(servletRequest, btContext);
        }

        logger.debug("CRC setup for JAX-RS splitting");
        // This interceptor created the current request context
        boolean ownsCRC = true;

        // The base begin result is merged with the ownership flag, so the returned state records
        // that this call set up the request context.
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, originalClassName, originalMethodName, methodParams, transformationId), ownsCRC);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String originalClassName, String originalMethodName, Object[] methodParams, Throwable thrownException, Object returnValue, int transformationId) {
        // The base class always receives null instead of the thrown exception, and HTTPInfo is
        // cleared only after the base end handling has finished.
        super.onMethodEndTracked(state, invokedObject, originalClassName, originalMethodName, methodParams, null, returnValue, transformationId);

        HTTPInfo.cleanup();
    }

    @Override
    protected boolean acceptTransaction(IMatchPointPayload matchPointPayload, int transformationId, boolean isPendingBT, OtelParams otelParams) {
       IBTContext btContext = txMonitor.getBTContext();
       // Returning false declines to start a transaction here; the flag on the BT context marks
       // that a later subordinate call should create it instead.
       btContext.setSubordinateCallCreatesTransaction(true);
       return false;
    }

    @Override
    public IMatchPointPayload getPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] methodParams, boolean isServiceEndPoint, int transformationId) {
        // Both payload hooks return null; this interceptor supplies no match data.
        return null;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String originalClassName, String originalMethodName, Object[] methodParams, int transformationId) {
        return null;
    }

    @Override
    public String getEntryPointType() {
        return "WEB_SERVICE";
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String originalClassName, IMatchPointPayload matchPointPayload) {
        // no-op
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    private void setUpTrace(ServletRequest servletRequest, IBTContext btContext) {
        // Without a servlet request there are no headers to read, so no trace context is set.
        if (servletRequest == null) {
            logger.debug("Servlet request is null, so will not set up trace context");
            return;
        }

        String traceParent = servletRequest.getHeader("traceparent");
        // These are the W3C Trace Context header names. A missing or empty traceparent leaves the
        // BT context's trace context unchanged, while tracestate is passed on even when absent.
        if (!StringOperations.isEmpty(traceParent)) {
            String traceState = servletRequest.getHeader("tracestate");
            btContext.setTraceContext(new TraceContext(traceParent, traceState));
            logger.traceParams("Completed setting up trace context with traceparent: {}, tracestate: {}",
                    new Object[]{traceParent, traceState});
        }
    }
}
