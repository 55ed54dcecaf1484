package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Base class for fast method interceptors, identified by a numerical interceptor id.
 * <p/>
 * The environment based callbacks and the transformation id accessors are not supported.
 * <p/>
 * The test interceptor skips reentrant checks unless the "appdynamics.skip.reentrant.checks.enabled"
 * system property is set to false. It is enabled by default.
 */
public abstract class AFastMethodInterceptor extends AMethodInterceptor implements IFastMethodInterceptor {
    /**
     * Read once when the class loads; any value other than "true" (ignoring case) turns the skip
     * off.
     */
    private static final boolean SKIP_REENTRANT_CHECK_ENABLED = Boolean.parseBoolean(
            System.getProperty("appdynamics.skip.reentrant.checks.enabled", "true"));

    /**
     * Override with a concrete implementation that matches the business need.
     * <p/>
     * The return value is handed to {@link #onMethodEnd} as its state.
     */
    public abstract Object onMethodBegin(Object invokedObject, String className,
            String methodName,
            Object[] paramValues, int transformationId);

    /**
     * {@inheritDoc}
     */
    public abstract void onMethodEnd(Object invokedObject, Object returnVal, String className,
            String methodName, Object[] paramValues,
            Throwable thrownException, Object state,
            int transformationId);

    /**
     * {@inheritDoc}
     */
    public void onMethodMiddle(Object invokedObject, String className, String methodName,
            Object[] paramValues, Object[] localVariables, int lineNum,
            int transformationId, int midMethodId) {
        // do nothing
    }

    /**
     * The numerical id unique to this interceptor type, meant to be used to uniquely identify this interceptor
     * from other interceptors.
     * <p/>
     * See the {@link FastInterceptorClassRegistryBoot} doc for more details on required values.
     */
    public abstract int getInterceptorId();

    /**
     * @see IFastMethodInterceptor#shouldPassParamsToOnMethodBegin()
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        // Defaults keep calls cheap: no parameters, no return value, and no onMethodEnd call
        // unless a subclass overrides these.
        return false;
    }

    /**
     * @see IFastMethodInterceptor#shouldPassReturnValueToOnMethodEnd()
     */
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    /**
     * @see IFastMethodInterceptor#shouldCallOnMethodEnd()
     */
    public boolean shouldCallOnMethodEnd() {
        // With false, onMethodEnd is not called, so state returned from onMethodBegin goes unused.
        return false;
    }

    /**
     * Do not use this.
     *
     * @throws UnsupportedOperationException Always.
     * @see   IFastMethodInterceptor
     */
    @Deprecated
    public final void onMethodBegin(MethodExecutionEnvironment env) {
        throw new UnsupportedOperationException();
    }

    /**
     * Do not use this.
     *
     * @throws UnsupportedOperationException Always.
     * @see   IFastMethodInterceptor
     */
    @Deprecated
    public final void onMethodEnd(MethodExecutionEnvironment env) {
        throw new UnsupportedOperationException();
    }

    /**
     * Do not use this.
     *
     * @throws UnsupportedOperationException Always.
     * @see   IFastMethodInterceptor
     */
    @Deprecated
    public final void setTransformationId(int transformationId) {
        throw new UnsupportedOperationException();
    }

    /**
     * Do not use this.
     *
     * @throws UnsupportedOperationException Always.
     * @see   IFastMethodInterceptor
     */
    @Deprecated
    public final int getTransformationId() {
        throw new UnsupportedOperationException();
    }

    /**
     * The test interceptor skips reentrant checks only while the
     * "appdynamics.skip.reentrant.checks.enabled" system property is not false.  By default, it is true.
     *
     * @return true if this is a test interceptor and it's enabled, false otherwise
     */
    public final boolean skipReentrantCheck() {
        if (!SKIP_REENTRANT_CHECK_ENABLED) {
            return false;
        } else {
            return getInterceptorId() == FastInterceptorClassRegistryBoot.getFastNoReentrantCheckTestInterceptorOrdinal();
        }
    }

    @Override
    public int getPriority() {
        // Every fast interceptor has the same fixed priority unless it overrides this.
        return 5000;
    }

    /**
     * Whether the interceptor is invoked inline rather than at the method entry/exit points.
     */
    public boolean usesInlineInterceptor() {
        return false;
    }
}
