/*
 * Looks up fast interceptor instances by the integer id that instrumented code passes to the fast
 * delegator, and hands out new ids. It also exposes fixed ids or ordinals of particular
 * interceptors, a switch for collection capture instrumentation, and a count of running activity
 * traces that callers change by a given amount.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Holds the fast interceptor instances by interceptor id.
 */
public interface IFastInterceptorClassRegistry
{
    void bindFastInterceptorInstance(IFastMethodInterceptor instance);

    void bindFastInterceptorInstance(IFastMethodInterceptor instance, boolean doReplace);

    void unbindFastInterceptorInstance(IFastMethodInterceptor interceptor);

    /**
     * The id here is the one instrumented code passes as fastInterceptorId;
     * bindFastInterceptorInstance takes only the instance, so the key has to come from the
     * instance itself.
     */
    IFastMethodInterceptor getFastInterceptorInstance(int fastInterceptorId);

    boolean isRegistered(String interceptorClassName);

    Class<? extends IFastMethodInterceptor> getFastClass(String className);

    int getNewInterceptorId();

    int getFastNoReentrantCheckTestInterceptorOrdinal();

    int getOnDemandCollectionCaptureInterceptorOrdinal();

    int getMemoryTrackerInterceptorOrdinal();

    int getActivityMarkerInterceptorId();

    int getActivityProcessingLoopInterceptorId();

    int getActivityProducerInProcessCorrelationInterceptorId();

    int getActivityProducerInterceptorId();

    int getActivityProducerMultiExitInterceptorId();

    int getActivityProducerOutgoingCorrelationInterceptorId();

    boolean isDisableCollectionCaptureInstrumentation();

    void setDisableCollectionCaptureInstrumentation(boolean disable);

    int getActivityTracesThatAreRunning();

    int incrementActivityTracesThatAreRunning(int incrBy);

    boolean shouldNotDispatchFMID(int fastInterceptorId);

    boolean shouldIgnoreReEntrantCheckOnBegin(int fastInterceptorId);
}
