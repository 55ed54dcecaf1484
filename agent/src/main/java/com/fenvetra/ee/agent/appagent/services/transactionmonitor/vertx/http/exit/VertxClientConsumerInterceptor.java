/*
 * Vert.x HTTP client consumer interceptor that gives the inherited activity consumer logic a fixed
 * id, name, description and logger name. It supplies the payload by pulling the request object out
 * of the intercepted object through VertxHttpReflectorUtils. The transaction monitoring service
 * and the async correlation repository go straight to the base class constructor; this class keeps
 * only the reflector utility.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * VertxClientConsumerInterceptor is singleton. Meaning that only one instance of this interceptor can be instantiated,
 * and it will be shared everywhere the class has to be instantiated.
 */
@Singleton
public class VertxClientConsumerInterceptor extends ActivityInProcessConsumerInterceptor {
    private static final String INTERCEPTOR = "VertxClientConsumerInterceptor";
    /**
     * Evaluates to com.fenvetra.tm.vertx.http.VertxClientConsumerInterceptor, the value
     * getLoggerName() reports.
     */
    private static final String LOGGER_NAME  = "com.fenvetra.tm.vertx.http." + INTERCEPTOR;
    /**
     * The id is the position of the matching constant in FastInterceptorClassRegistry.Id, so
     * reordering or inserting constants there changes what getInterceptorId() returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxClientConsumerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESCRIPTION = "activity.consumer.vertx.http." + INTERCEPTOR;

    private final VertxHttpReflectorUtils vertxHttpReflectorUtils;

    @Inject
    public VertxClientConsumerInterceptor(Lazy<TransactionMonitoringService> lazyTxMonitorService,
                                          AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                                          VertxHttpReflectorUtils vertxHttpReflectorUtils) {
        super(lazyTxMonitorService, asyncCorrelationADDRepository);
        this.vertxHttpReflectorUtils = vertxHttpReflectorUtils;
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
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className,
                                    String methodName, Object[] parameterValues, int transformationId) {
       // Only invokedObject and className are used; the activity context, method name, parameter
       // values and transformation id are ignored, so every intercepted method on the same object
       // yields the same request object. The logger passed here is the one inherited from the base
       // class.
       return vertxHttpReflectorUtils.getRequestObject(logger, invokedObject, className);

    }

    @Override
    public String getLoggerName() {
        return LOGGER_NAME;
    }
}
