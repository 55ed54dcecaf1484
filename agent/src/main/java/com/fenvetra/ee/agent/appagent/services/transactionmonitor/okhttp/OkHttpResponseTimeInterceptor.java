/*
 * Times calls to execute on the legacy com.squareup.okhttp Call and reports them as HTTP exit
 * calls by filling in the hooks of AFastTransactionExitPointInterceptor. createCurrentExitCall
 * resolves host and port from the Call's originalRequest.url() through OkHttpUtils and builds no
 * exit call when that yields null. Snapshot details then read that host back from the exit call
 * and record its scrubbed display URL. Correlation is switched off at both begin and end, and both
 * propagation hooks do nothing, so no context is carried on the outgoing request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point for the legacy com.squareup.okhttp client.
 */
@Singleton
public class OkHttpResponseTimeInterceptor extends AFastTransactionExitPointInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.okhttp.client.OkHttpResponseTimeInterceptor");

    /**
     * The ordinal of this class's entry in FastInterceptorClassRegistry.Id, so reordering that
     * enum changes the value getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.OkHttpResponseTimeInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.OkHttpResponseTimeInterceptor";
    private static final String DESC = "exit.http.OkHttpResponseTime";

    private final OkHttpUtils okHttpUtils;
    private final SensitiveDataScrubber sensitiveDataScrubber;

    @Inject
    public OkHttpResponseTimeInterceptor(AFTEPConstructorArgs constructorArgs, OkHttpUtils okHttpUtils,
                                         SensitiveDataScrubber sensitiveDataScrubber) {
        super(constructorArgs);
        this.okHttpUtils = okHttpUtils;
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
     * Returns true whatever exit call is passed, so host resolution is asked for at method begin
     * on every intercepted execute.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        return okHttpUtils.getHostAndPortInfo(logger, invokedObject, OkHttpConstants.ORIGINAL_REQUEST_URL_GETTER_CHAIN);
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
        // The cast relies on the exit call being one built by createCurrentExitCall, which only
        // builds HTTPCurrentExitCall, and only with a non-null host.
        HTTPHost hostAndPort = ((HTTPCurrentExitCall) currentExitCall).getHttpHost();
        logger.debug("In " + getClass().getSimpleName() + " backend resolved to " + hostAndPort);
        // The display URL passes through SensitiveDataScrubber.scrubURL before it becomes the
        // snapshot's detail string.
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
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Host and port are resolved afresh here from the invoked object; btContext, the
        // interceptor argument and transformationId play no part in the result.
        HTTPHost hostPortInfo = getHostAndPortInfo(invokedObject, className, methodName, paramValues);
        if (hostPortInfo == null) {
            return null;
        } else {
            return new HTTPCurrentExitCall(this, hostPortInfo);
        }
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        // The same shared resolver is returned regardless of the call's arguments, result,
        // exception or exit call.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {

    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {

    }
}
