package com.appdynamics.instrumentation.sdk.toolbox.reflection;

/**
 * Builds an IReflector step by step; each call appends a step and returns the builder. Argument
 * types are class names (primitive names such as "int" allowed).
 */
public interface IReflectionBuilder {

    /**
     * The class is loaded through the class loader given to execute.
     */
    IReflectionBuilder loadClass(String className);

    /**
     * argTypes select the constructor; its arguments come from this step's entry in execute's
     * params.
     */
    IReflectionBuilder createObject(String className, String... argTypes);

    IReflectionBuilder invokeStaticMethod(String methodName, boolean searchSuperClass, String... argTypes);

    IReflectionBuilder invokeInstanceMethod(String methodName, boolean searchSuperClass, String... argTypes);

    IReflectionBuilder accessFieldValue(String fieldName, boolean searchSuperClass);

    IReflector build();
}
