package com.appdynamics.instrumentation.sdk.toolbox.reflection;

/**
 * Thrown when a step of a reflector (load a class, construct an object, invoke a method, read a
 * field) fails; the cause is the reflective exception behind it.
 */
public class ReflectorException extends Exception {

    /**
     * Explicit, so serialization does not depend on a computed default.
     */
    private static final long serialVersionUID = 1L;

    public ReflectorException(String message) {
        super(message);
    }

    /**
     * The message becomes cause.toString(), as with Exception(Throwable).
     */
    public ReflectorException(Throwable cause) {
        super(cause);
    }

    public ReflectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
