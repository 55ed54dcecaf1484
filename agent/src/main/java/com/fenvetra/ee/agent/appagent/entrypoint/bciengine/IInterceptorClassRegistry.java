package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Maps interceptor class names to classes and to their display name, description and priority.
 */
public interface IInterceptorClassRegistry
{
    void bindClass(String className, Class<? extends AMethodInterceptor> clazz);

    /**
     * Before registration the boot class uses the class name for name and description, and 0 for
     * priority.
     */
    String getInterceptorName(Class<? extends AMethodInterceptor> interceptorClass);

    String getInterceptorDescription(Class<? extends AMethodInterceptor> interceptorClass);

    int getInterceptorPriority(Class<? extends AMethodInterceptor> interceptorClass);

    String getInterceptorClassName(String name);
}
