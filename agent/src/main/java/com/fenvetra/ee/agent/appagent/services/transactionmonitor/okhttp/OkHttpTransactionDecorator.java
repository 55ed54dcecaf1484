/*
 * Adds a transaction correlation header to an outgoing OkHttp request held by the intercepted
 * object, as an HTTP correlation interceptor whose only active job is propagating context. When
 * the intercepted method ends, propagateTransactionContext asks TxCorrelator for a header string
 * and hands it to OkHttpUtils, which replaces the object's userRequest field with a copy carrying
 * that header. It reports no host, no response time or errors, and no trace context, so those
 * steps of the base class flow do nothing here.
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
public class OkHttpTransactionDecorator extends AHTTPCorrelationInterceptor {

    /**
     * Ordinal of this interceptor in the registry's Id enum, returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.OkHttpTransactionDecorator.ordinal();

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.okhttp.client.OkHttpTransactionDecorator");

    private final TxCorrelator txCorrelator;

    private final OkHttpUtils okHttpUtils;
	
    private static final String NAME = "com.fenvetra.OkHttpTransactionDecorator";
    
    private static final String DESCRIPTION = "exit.http.OkHttpCorrelation";

    @Inject
    public OkHttpTransactionDecorator(TxCorrelator txCorrelator, OkHttpUtils okHttpUtils, SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.txCorrelator = txCorrelator;
        this.okHttpUtils = okHttpUtils;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // No host or port is resolved by this interceptor; callers always receive null.
        return null;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // Returns false, so this interceptor does not act as the reporter of response time and
        // errors for the call.
        return  false;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object invocation, ICurrentTransactionContext context, int transformationId) {
        logger.debugParams("OkHttp correlator - Propagating transaction context {}", context);
        // A null context still yields a header: the disabling header is used instead, so the
        // request is decorated in both cases.
        String transactionHeader = context != null ? txCorrelator.getCorrelationHeader(context, false) : txCorrelator.getDisablingCorrelationHeader();
        // Replaces the request in the invoked object's userRequest field; ReflectionExceptions are
        // caught and logged inside OkHttpUtils rather than thrown here.
        okHttpUtils.decorateRequestWrapper(logger, invokedObject, transactionHeader, "userRequest");
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        //no op
    }

	@Override
	public int getInterceptorId() {
		return ID;
	}


	@Override
	public String getName() {
		return NAME;
	}


	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        // Correlation runs only at method end, for every transformationId, so the header is
        // written after the intercepted method has run.
        return true;
    }
}
