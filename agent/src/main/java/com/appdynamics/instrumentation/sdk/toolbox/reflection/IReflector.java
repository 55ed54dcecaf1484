package com.appdynamics.instrumentation.sdk.toolbox.reflection;

/**
 * A chain of reflective steps, built once by an IReflectionBuilder and run many times: each step
 * works on the result of the previous one, starting with the given object, and classes are
 * loaded through the given class loader. The result of the last step is returned.
 */
public interface IReflector {

    /**
     * @param params the arguments of each step in turn; steps past the end get none
     */
    <E> E execute(ClassLoader cl, Object target, Object[]... params) throws ReflectorException;

    <E> E execute(ClassLoader cl, Object target, OperationParams operationParams) throws ReflectorException;
}
