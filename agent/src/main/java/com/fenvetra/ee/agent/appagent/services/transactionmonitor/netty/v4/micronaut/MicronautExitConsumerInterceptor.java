/*
 * Restricts an in-process activity consumer interceptor so that it acts only when Micronaut is on
 * the classpath. The onMethodBeginTracked method first asks the shared
 * MicronautFrameworkIdentifier singleton. A false answer returns null before any inherited
 * tracking runs. Otherwise the call goes straight to ActivityInProcessConsumerInterceptor. The
 * other overrides return the fixed id, name, description and logger name for this interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MicronautExitConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

    private static final String INTERCEPTOR = "MicronautExitConsumerInterceptor";
    private static final String NAME = "com.fenvetra.MicronautExitConsumerInterceptor";
    private static final String DESC = "exit.micronaut.http.MicronautExitConsumerInterceptor";
    /**
     * The id is the constant's position in FastInterceptorClassRegistry.Id, so inserting or
     * reordering constants in that enum changes the value that getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautExitConsumerInterceptor.ordinal();
    private static final String LOGGER_NAME = "com.fenvetra.tm.micronaut.MicronautExitConsumerInterceptor";

    private final MicronautFrameworkIdentifier micronautFrameworkIdentifier;

    @Inject
    public MicronautExitConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringServiceLazy,
                                  AsyncCorrelationADDRepository asyncCorrelationADDRepository, MicronautFrameworkIdentifier micronautFrameworkIdentifier) {
        super(transactionMonitoringServiceLazy, asyncCorrelationADDRepository);
        this.micronautFrameworkIdentifier = micronautFrameworkIdentifier;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The first call to the identifier probes the class loader and keeps the answer. Later
        // calls only read that stored flag. Returning null skips all of the parent's begin
        // handling for this invocation.
        if (!micronautFrameworkIdentifier.isMicronautFrameworkBeingUsed()) {
            logger.debug("Returning as micronaut framework not being used.");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public String getLoggerName() {
        return LOGGER_NAME;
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
        return DESC;
    }
}
