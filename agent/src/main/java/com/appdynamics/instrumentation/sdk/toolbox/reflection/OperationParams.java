package com.appdynamics.instrumentation.sdk.toolbox.reflection;

/**
 * The arguments of each step of a reflector run, and the place where each step's result is
 * handed back.
 */
public interface OperationParams {

    /**
     * The arguments of the step at stepIndex (null when it takes none).
     */
    Object[] get(int stepIndex);

    /**
     * Receives the result of the step at stepIndex; returns the value to go on with.
     */
    Object set(int stepIndex, Object result);
}
