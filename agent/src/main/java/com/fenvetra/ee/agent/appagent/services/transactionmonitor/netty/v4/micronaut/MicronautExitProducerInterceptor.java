/*
 * Restricts an in-process activity producer interceptor so it does nothing unless Micronaut is
 * detected. The onMethodBeginTracked method checks the shared MicronautFrameworkIdentifier. It
 * returns null when the framework is absent; otherwise it defers to
 * ActivityInProcessProducerInterceptor. The remaining overrides return a fixed id, name and
 * description. They also return a class-level logger, which the parent reaches through getLogger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MicronautExitProducerInterceptor extends ActivityInProcessProducerInterceptor {

    private static final String INTERCEPTOR = "MicronautExitProducerInterceptor";
    private static final String NAME = "com.fenvetra.MicronautExitProducerInterceptor";
    private static final String DESC = "exit.micronaut.http.MicronautExitProducerInterceptor";
    /**
     * Taken from the constant's ordinal in FastInterceptorClassRegistry.Id, so the value shifts if
     * that enum's order changes.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautExitProducerInterceptor.ordinal();

    /**
     * Static, so every instance shares this one logger. The getLogger override hands it to the
     * parent, whereas the consumer interceptor supplies only a logger name.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.MicronautExitProducerInterceptor");

    private final MicronautFrameworkIdentifier micronautFrameworkIdentifier;


    @Inject
    public MicronautExitProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringServiceLazy,
                                           MicronautFrameworkIdentifier micronautFrameworkIdentifier) {
        super(transactionMonitoringServiceLazy);
        this.micronautFrameworkIdentifier = micronautFrameworkIdentifier;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Returning null before calling super skips all inherited begin handling when Micronaut is
        // absent.
        if (!micronautFrameworkIdentifier.isMicronautFrameworkBeingUsed()) {
            logger.debug("Returning as micronaut framework not being used");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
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
