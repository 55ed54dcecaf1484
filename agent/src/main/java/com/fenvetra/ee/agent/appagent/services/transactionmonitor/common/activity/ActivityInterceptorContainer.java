/*
 * Groups the ten custom activity interceptors that are injected as dependencies so callers can
 * reach all of them through one object. Each one is supplied once through the constructor, stored
 * in a final field and returned unchanged by its getter. The object holds no other state and has
 * no setters, so the set of interceptors it exposes is fixed when it is built. Because it is a
 * singleton, every caller sees the same interceptor instances, including the
 * ActivityInProcessProducerInterceptor defined alongside it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import dagger.CustomImpl;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Being a singleton means one container, and therefore one reference to each interceptor, for the
 * whole injection graph.
 */
@Singleton
@CustomImpl
public class ActivityInterceptorContainer{
    /**
     * The producer side of in-process correlation, which decorates or registers payloads.
     */
    private final ActivityInProcessProducerInterceptor activityInProcessProducerInterceptor;
    private final ActivityProducerOutgoingCorrelationInterceptor activityProducerOutgoingCorrelationInterceptor;
    private final ActivityProducerMultiExitInterceptor activityProducerMultiExitInterceptor;
    /**
     * Consumer counterpart of the in-process producer interceptor.
     */
    private final ActivityInProcessConsumerInterceptor activityInProcessConsumerInterceptor;
    private final ActivityConsumerReadStartTransactionInterceptor activityConsumerReadStartTransactionInterceptor;
    /**
     * Stored and returned like every other field; the container itself never calls it.
     */
    private final ActivityMarkerInterceptor activityMarkerInterceptor;
    private final ActivityConsumerReadInitTransactionInterceptor activityConsumerReadInitTransactionInterceptor;
    private final ActivityLoopEntryPointInterceptor activityLoopEntryPointInterceptor;
    private final ActivityProcessingLoopInterceptor activityProcessingLoopInterceptor;
    private final ActivityConsumerPOJOEntryPointInterceptor activityConsumerPOJOEntryPointInterceptor;

    /**
     * Parameter order matches field order, and each argument is assigned to its field without
     * checks, so a null argument would be stored as null.
     */
    @Inject
    public ActivityInterceptorContainer(ActivityInProcessProducerInterceptor activityInProcessProducerInterceptor,
                                        ActivityProducerOutgoingCorrelationInterceptor activityProducerOutgoingCorrelationInterceptor,
                                        ActivityProducerMultiExitInterceptor activityProducerMultiExitInterceptor,
                                        ActivityInProcessConsumerInterceptor activityInProcessConsumerInterceptor,
                                        ActivityConsumerReadStartTransactionInterceptor activityConsumerReadStartTransactionInterceptor,
                                        ActivityMarkerInterceptor activityMarkerInterceptor,
                                        ActivityConsumerReadInitTransactionInterceptor activityConsumerReadInitTransactionInterceptor,
                                        ActivityLoopEntryPointInterceptor activityLoopEntryPointInterceptor,
                                        ActivityProcessingLoopInterceptor activityProcessingLoopInterceptor,
                                        ActivityConsumerPOJOEntryPointInterceptor activityConsumerPOJOEntryPointInterceptor) {

        // The assignments run in the same order as the parameter list; none depends on another, so
        // their order has no effect.
        this.activityInProcessProducerInterceptor = activityInProcessProducerInterceptor;
        this.activityProducerOutgoingCorrelationInterceptor = activityProducerOutgoingCorrelationInterceptor;
        this.activityProducerMultiExitInterceptor = activityProducerMultiExitInterceptor;
        this.activityInProcessConsumerInterceptor = activityInProcessConsumerInterceptor;
        this.activityConsumerReadStartTransactionInterceptor = activityConsumerReadStartTransactionInterceptor;
        this.activityMarkerInterceptor = activityMarkerInterceptor;
        this.activityConsumerReadInitTransactionInterceptor = activityConsumerReadInitTransactionInterceptor;
        this.activityLoopEntryPointInterceptor = activityLoopEntryPointInterceptor;
        this.activityProcessingLoopInterceptor = activityProcessingLoopInterceptor;
        this.activityConsumerPOJOEntryPointInterceptor = activityConsumerPOJOEntryPointInterceptor;
    }

    /**
     * Returns the same producer instance the factory built, so state on that interceptor is shared
     * with everyone who reads it here.
     */
    public ActivityInProcessProducerInterceptor getActivityInProcessProducerInterceptor() {
        return activityInProcessProducerInterceptor;
    }
    /**
     * Like the other getters, this one returns the stored reference without creating or wrapping
     * anything.
     */
    public ActivityProducerOutgoingCorrelationInterceptor getActivityProducerOutgoingCorrelationInterceptor() {
        return activityProducerOutgoingCorrelationInterceptor;
    }
    public ActivityProducerMultiExitInterceptor getActivityProducerMultiExitInterceptor() {
        return activityProducerMultiExitInterceptor;
    }
    public ActivityInProcessConsumerInterceptor getActivityInProcessConsumerInterceptor() {
        return activityInProcessConsumerInterceptor;
    }
    public ActivityConsumerReadStartTransactionInterceptor getActivityConsumerReadStartTransactionInterceptor() {
        return activityConsumerReadStartTransactionInterceptor;
    }
    public ActivityMarkerInterceptor getActivityMarkerInterceptor() {
        return activityMarkerInterceptor;
    }
    public ActivityConsumerReadInitTransactionInterceptor getActivityConsumerReadInitTransactionInterceptor() {
        return activityConsumerReadInitTransactionInterceptor;
    }
    public ActivityLoopEntryPointInterceptor getActivityLoopEntryPointInterceptor() {
        return activityLoopEntryPointInterceptor;
    }
    public ActivityProcessingLoopInterceptor getActivityProcessingLoopInterceptor() {
        return activityProcessingLoopInterceptor;
    }
    /**
     * The last getter, with the same behavior as the rest: it returns the field assigned in the
     * constructor.
     */
    public ActivityConsumerPOJOEntryPointInterceptor getActivityConsumerPOJOEntryPointInterceptor() {
        return activityConsumerPOJOEntryPointInterceptor;
    }
}
