/*
 * Instruments synchronous OkHttp 3 and 4 exit calls by supplying hooks to
 * AHTTPCorrelationInterceptor. The host and port come from the invoked object through OkHttpUtils,
 * using the accessor path "request().url()". The transaction correlation header from TxCorrelator
 * is written onto the request reached through "originalRequest". The separate trace-context hook
 * does nothing, so the only header this class adds is the one from propagateTransactionContext.
 * The ID, name and description are fixed constants, and both injected helpers are final and shared
 * by every call through this single instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OkHttpV3And4ExitPointInterceptor extends AHTTPCorrelationInterceptor
{

    /**
     * The ordinal is the constant's position in the registry enum, so reordering that enum changes
     * this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.OkHttpV3And4ExitPointInterceptor.ordinal();
    private static final String INTERCEPTOR = "OkHttpV3And4ExitPointInterceptor";
    private static final String NAME = "com.fenvetra" + INTERCEPTOR;
    private static final String DESC = "exit.http." + INTERCEPTOR;
    /**
     * The logger category uses the same prefix as the async end interceptor, so one logging
     * setting covers both OkHttp paths.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.okhttp.client." + INTERCEPTOR);

    private final TxCorrelator txCorrelator;
    private final OkHttpUtils okHttpUtils;

    @Inject
    public OkHttpV3And4ExitPointInterceptor(TxCorrelator txCorrelator, OkHttpUtils okHttpUtils, SensitiveDataScrubber _sensitiveDataScrubber)
    {
        super(_sensitiveDataScrubber);
        this.txCorrelator = txCorrelator;
        this.okHttpUtils = okHttpUtils;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter()
    {
        // Always true, so this interceptor also reports response time and errors for the exit call
        // it tracks.
        return true;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        // Only the invoked object is read, and the method arguments are ignored, so the host
        // depends entirely on the object's "request().url()" path.
        return okHttpUtils.getHostAndPortInfo(logger, invokedObject, "request().url()");
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues,
                                               Throwable thrownException, Object returnValue, ICurrentTransactionContext currentTransactionContext, int _transformationId)
    {
        logger.debugParams("OkHttp correlator - Propagating transaction context : {}", currentTransactionContext);

        //Get the correlation header
        String correlationHeader = (currentTransactionContext != null) ? txCorrelator.getCorrelationHeader(currentTransactionContext, false)
                : txCorrelator.getDisablingCorrelationHeader();
        // A header is attached in both cases. With a current transaction context the correlator
        // builds a full header, passing false as its flag. With a null context the correlator's
        // disabling header is used instead. The helper writes the header into the request found
        // under "originalRequest" on the invoked object.
        okHttpUtils.decorateRequestWrapper(logger, invokedObject, correlationHeader, "originalRequest");
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext _traceContext){
        //Does nothing, headers are propagated in propagateTransactionContext method
    }

    // -------------------------------
    // Miscellaneous
    // -------------------------------

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }

}
