/*
 * Instruments a Vert.x HTTP consumer method so that the in-process consumer activity base class
 * runs only when the current thread has no transaction yet. When it does run, the base is given
 * the HTTP server connection object, read from the invoked object through VertxHttpReflectorUtils,
 * as its payload. The remaining members return fixed constants that identify the interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxHttpStatusCodeConsumerInterceptor extends ActivityInProcessConsumerInterceptor {
    private static final String INTERCEPTOR = "VertxHttpStatusCodeConsumerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "error.vertx.http." + INTERCEPTOR;
    /**
     * The id is the ordinal of the registry enum constant, so reordering or inserting constants in
     * that enum changes this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxHttpStatusCodeConsumerInterceptor.ordinal();
    private static final String LOGGER_NAME = "com.fenvetra.tm.correlation.customactivity.VertxHttpStatusCodeConsumerInterceptor";
    /**
     * Reads the connection object out of the invoked Vert.x object in extractPayload.
     */
    private final VertxHttpReflectorUtils vertxHttpReflectorUtils;

    @Inject
    public VertxHttpStatusCodeConsumerInterceptor(Lazy<TransactionMonitoringService> tms,
                                                  VertxHttpReflectorUtils vertxHttpReflectorUtils,
                                                  AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
        // The base keeps the lazy service and the correlation repository, and onMethodBeginTracked
        // later reads the service through the inherited transactionMonitoringService field.
        super(tms, asyncCorrelationADDRepository);
        this.vertxHttpReflectorUtils = vertxHttpReflectorUtils;
    }

    /**
     * Skips consumption when a transaction is already active on this thread.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Calling get() on the Lazy wrapper resolves the service on first use, not at
        // construction.
        TransactionMonitor txMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        // An existing transaction means this thread is already being tracked, so null is returned
        // and the base begin logic is skipped entirely.
        if(txMonitor.getCurrentTransaction() !=null) {
            logger.debug("Already have ctc at VertxHttpURICleanupConsumerInterceptor");
            return null;
        } else {
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        }
    }

    /**
     * extract payload =httpServerConnection object
     */
    @Override
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        // Whatever getHttpServerConnection returns, including null, is handed to the base as the
        // payload for this activity.
        return vertxHttpReflectorUtils.getHttpServerConnection(logger, invokedObject);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInterceptorId() {
        return ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return DESC;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoggerName() {
        return LOGGER_NAME;
    }

}
