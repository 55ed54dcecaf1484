/*
 * Producer interceptor for Reactive Streams that gates the inherited correlation set-up on the
 * shared configuration flag. Each intercepted call reads the flag, and the superclass set-up runs,
 * with every argument unchanged, only when the flag is on or no configuration was supplied. The
 * remaining methods report the fixed id, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Producer side of the hand-off along Reactive Streams: when a subscriber subscribes (or receives
 * an item), the current transaction is recorded against the subscriber, so the thread that later
 * delivers to it continues the transaction. Does nothing while the correlation is switched off.
 */
@Singleton
public class ReactiveStreamsProducerInterceptor extends ActivityInProcessProducerInterceptor {

    private static final String NAME = "com.fenvetra.ReactiveStreamsProducerInterceptor";
    /**
     * Evaluates to "reactive.ReactiveStreamsProducerInterceptor".
     */
    private static final String DESC = "reactive." + ReactiveStreamsProducerInterceptor.class.getSimpleName();
    /**
     * The ordinal of this constant in FastInterceptorClassRegistry.Id, so reordering that enum
     * changes the id returned.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ReactiveStreamsProducerInterceptor.ordinal();

    private final ReactiveStreamsConfiguration configuration;

    @Inject
    public ReactiveStreamsProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                              ReactiveStreamsConfiguration configuration) {
        super(transactionMonitoringService);
        this.configuration = configuration;
    }

    @Override
    protected boolean setUpInProcessCorrelationInfo(CustomActivityContext activityContext, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues,
                                                    Throwable thrownException, Object returnValue, boolean isMethodEnd,
                                                    int transformationId) throws ReflectionException {
        // A null configuration counts as enabled. With a configuration present and the flag off,
        // the call returns false without reaching the superclass. The flag is read on every call,
        // so switching it back on applies from the next intercepted call.
        if (configuration != null && !configuration.isCorrelationEnabled()) {
            return false;
        }
        return super.setUpInProcessCorrelationInfo(activityContext, invokedObject, className, methodName, paramValues,
                thrownException, returnValue, isMethodEnd, transformationId);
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
