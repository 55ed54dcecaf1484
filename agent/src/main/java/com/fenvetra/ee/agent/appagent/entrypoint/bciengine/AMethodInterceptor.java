package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Base of all method interceptors called from instrumented code through the method interceptor
 * delegator. Each instance belongs to one transformation id.
 */
public abstract class AMethodInterceptor
{
    /**
     * 0 until setTransformationId is called.
     */
    private int transformationId;

    public abstract void onMethodBegin(MethodExecutionEnvironment env);

    public abstract void onMethodEnd(MethodExecutionEnvironment env);

    public void setTransformationId(int transformationId)
    {
        this.transformationId = transformationId;
    }

    public int getTransformationId()
    {
        return transformationId;
    }

    /**
     * Name shown for this interceptor; the class name unless overridden.
     */
    public String getName()
    {
        return getClass().getName();
    }

    public String getDescription()
    {
        return getName();
    }

    /**
     * Interceptors on one method run in descending priority.
     */
    public int getPriority()
    {
        // 0 for interceptors that do not override it; ties keep no defined order.
        return 0;
    }
}
