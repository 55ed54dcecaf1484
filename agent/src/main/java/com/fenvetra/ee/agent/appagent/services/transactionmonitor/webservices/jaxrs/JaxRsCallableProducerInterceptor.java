/*
 * Wraps the base in-process producer tracking behind the callable-handoff configuration flag. When
 * the flag is off, begin returns null and end does nothing. When it is on, both calls go straight
 * to ActivityInProcessProducerInterceptor with their arguments unchanged. Unlike the consumer
 * side, no thread-type or responder check is made, and end forwards state even when it is null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JaxRsCallableProducerInterceptor extends ActivityInProcessProducerInterceptor {
    /**
     * Ordinal of this interceptor's registry enum constant, so reordering that enum changes the
     * id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JaxRsCallableProducerInterceptor.ordinal();
    private final JaxRsConfiguration jaxRsConfiguration;

    private static final String INTERCEPTOR = "JaxRsCallableProducerInterceptor";
    private static final String NAME = "com.fenvetra."+INTERCEPTOR;
    private static final String DESCRIPTION = "entry.webservice.org.glassfish.jersey." + INTERCEPTOR;

    @Inject
    public JaxRsCallableProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, JaxRsConfiguration jaxRsConfiguration) {
        super(transactionMonitoringService);
        this.jaxRsConfiguration = jaxRsConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The flag is read on every call, not cached in this class. Begin and end each consult it
        // independently.
        if (!jaxRsConfiguration.isCallableHandoffEnabled()) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if (!jaxRsConfiguration.isCallableHandoffEnabled()) {
            return;
        }

        // Delegates whatever state arrives, null included.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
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
}
