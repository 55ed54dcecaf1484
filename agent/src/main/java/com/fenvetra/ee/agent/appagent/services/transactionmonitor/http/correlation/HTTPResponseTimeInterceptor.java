/*
 * Records outgoing calls made through a java.net.HttpURLConnection as HTTP exit points, but leaves
 * the request itself unchanged. The host and port are resolved from the connection's URL when the
 * intercepted method begins. createCurrentExitCall wraps that host in an HTTPCurrentExitCall, and
 * addBackendCallDetailsForSnapshot later reads it back to put a scrubbed URL into the snapshot
 * detail. The interceptor reports metrics, response times and errors, while both correlation
 * checks return false and both propagation methods are empty, so no correlation or trace header is
 * written.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HTTPResponseTimeInterceptor extends AFastTransactionExitPointInterceptor {

    /**
     * The ID is the ordinal of this class's entry in the registry's Id enum, so reordering that
     * enum changes what getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.HTTPResponseTimeInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.HTTPResponseTimeInterceptor";
    private static final String DESC = "exit.http.HTTPResponseTime";
    
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.HTTPResponseTimeInterceptor");
    
    
    /**
     * Used only to scrub the display URL before it is stored in a snapshot exit-call detail.
     */
    protected final SensitiveDataScrubber sensitiveDataScrubber;
    
    @Inject
    public HTTPResponseTimeInterceptor(AFTEPConstructorArgs args, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args);
        this.sensitiveDataScrubber = sensitiveDataScrubber;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }

    /**
     * Returning true makes host resolution happen when the intercepted method begins, using
     * getHostAndPortInfo on the connection.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }
    
    
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
       // The cast assumes the intercepted object is an HttpURLConnection; any other type throws
       // ClassCastException here.
       HttpURLConnection urlConnection = (HttpURLConnection) invokedObject;
       URL url = urlConnection.getURL();
       // HttpHostUtil builds the host from the URL, and the result can be null, which
       // createCurrentExitCall treats as no exit call.
       return HttpHostUtil.httpHostConstructor(url); 
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
        // The cast relies on the exit call having been built by createCurrentExitCall, which
        // always returns an HTTPCurrentExitCall or null.
        HTTPCurrentExitCall httpCurrentExitCall = (HTTPCurrentExitCall) currentExitCall;
        HTTPHost hostAndPort = httpCurrentExitCall.getHttpHost(); //TODO - should we add a check if the httpHass is null in terms of logging
        if (logger.isDebugEnabled()) {
            logger.debug("In " + getClass().getSimpleName() + " backend resolved to " + hostAndPort);
        }
        
        // The URL goes through the scrubber before it is stored, so snapshots show only the
        // scrubbed form.
        exitCallDetail.setDetailString(sensitiveDataScrubber.scrubURL(hostAndPort.getDisplayURL()));
    }
    
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        HTTPHost hostAndPort = getHostAndPortInfo(invokedObject, className, methodName, paramValues);
        // When no host can be built from the URL, no exit call is created for this invocation.
        if (hostAndPort == null) {
            return null;
        }

        return new HTTPCurrentExitCall(this, hostAndPort);
    }

    @Override
    public int getInterceptorId() {
       return ID; 
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, 
                       Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        // The same resolver instance is returned whatever the arguments or the outcome of the
        // call.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Correlation is off at both method begin and method end, which matches the empty
        // propagation methods below.
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    /**
     * This is left empty, so no correlation header is added to the request.
     */
    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
    }

    /**
     * This is also empty, so no traceparent or tracestate header is added.
     */
    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
    }
}
