package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Consumer side of the hand-off along Reactive Streams: when a subscriber is called back
 * (onSubscribe, onNext, onComplete, onError) on another thread, the transaction recorded against
 * it by the producer side continues there. Also used for Vert.x connections whose response
 * completes on an event loop thread.
 */
@Singleton
public class ReactiveStreamsConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

    /**
     * DESC comes out as "reactive.ReactiveStreamsConsumerInterceptor", the prefix plus the simple
     * class name.
     */
    private static final String NAME = "com.fenvetra.ReactiveStreamsConsumerInterceptor";
    private static final String DESC = "reactive." + ReactiveStreamsConsumerInterceptor.class.getSimpleName();
    /**
     * The ID is the enum's ordinal, so reordering FastInterceptorClassRegistry.Id changes the
     * value this interceptor reports.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ReactiveStreamsConsumerInterceptor.ordinal();

    @Inject
    public ReactiveStreamsConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                              AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                                              ATEPConstructorArgs constructorArgs) {
        // All hand-off logic is inherited, and this class only supplies its identity. Unlike the
        // producer side, it has no correlation on/off check.
        super(transactionMonitoringService, asyncCorrelationADDRepository, constructorArgs);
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
