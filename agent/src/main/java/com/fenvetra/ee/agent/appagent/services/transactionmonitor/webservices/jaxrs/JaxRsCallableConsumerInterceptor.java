/*
 * Narrows the base in-process consumer tracking to Jersey tasks that carry an async responder.
 * Begin returns null without tracking in three cases: the current thread is an AgentThread,
 * callable handoff is switched off, or the invoked object has no value at task.val$ar. A
 * ReflectionException along that path also becomes null. End repeats the thread and configuration
 * checks and forwards only a non-null state, so the base end logic runs only for calls whose begin
 * returned state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.thread.AgentThread;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JaxRsCallableConsumerInterceptor extends ActivityInProcessConsumerInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.JaxRsCallableConsumerInterceptor.ordinal();
    private static final String INTERCEPTOR = "JaxRsCallableConsumerInterceptor";
    private static final IADLogger jaxRsLogger = ADLoggerFactory.getLogger("com.fenvetra.async."+INTERCEPTOR);
    private static final String NAME = "com.fenvetra."+INTERCEPTOR;
    private static final String DESCRIPTION = "entry.webservice.org.glassfish.jersey." + INTERCEPTOR;
    private final JaxRsConfiguration jaxRsConfiguration;

    @Inject
    public JaxRsCallableConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, JaxRsConfiguration jaxRsConfiguration, AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
        super(transactionMonitoringService,asyncCorrelationADDRepository);
        this.jaxRsConfiguration = jaxRsConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Thread and configuration checks come before any reflection. The flag is read on every
        // call, not cached in this class.
        if (inAgentThread() || !jaxRsConfiguration.isCallableHandoffEnabled()) {
            return null;
        }

        try {
            // A null at task.val$ar means there is no async responder, so the call is left
            // untracked.
            if (!isAsyncResponderAvailable(invokedObject)) {
                return null;
            }

            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        } catch (ReflectionException e) {
            // Whatever isCached() reports, the result is null. It only decides whether the
            // exception is written to the debug log.
            if (!e.isCached()) {
                jaxRsLogger.debug("Field not available, won't call super",e);
            }
            return null;
        }
    }

    /**
     * @return true if the current thread is an {@link AgentThread}
     */
    boolean inAgentThread() {
        return Thread.currentThread() instanceof AgentThread;
    }

    /**
     * Only tasks that carry an async responder are tracked.
     */
    boolean isAsyncResponderAvailable(Object invokedObject) throws ReflectionException{
        // Any ReflectionException from the chain lookup propagates to onMethodBeginTracked, which
        // treats it as not tracked. A chain that resolves to null yields false.
        return ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(invokedObject, "task.val$ar") != null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Same gates as begin, evaluated afresh at end time regardless of what state holds.
        if (inAgentThread() || !jaxRsConfiguration.isCallableHandoffEnabled()) {
            return;
        }

        // Only finish what onMethodBeginTracked started.
        if (state != null) {
            super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        }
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
