package com.fenvetra.ee.util.accessors;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Base for accessors that prefer a typed interface call and fall back to reflection when the
 * object does not implement T.
 */
public abstract class BaseAccessor<T> {
    private final Class<?> clazz;

    protected BaseAccessor(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * Type test against the class given to the constructor. obj must not be null, since getClass
     * is called on it.
     */
    protected boolean doesImplement(Object obj) {
        return clazz.isAssignableFrom(obj.getClass());
    }

    /**
     * Attempts to invoke a simple getter with reflection. throws ReflectionException if the getter was not found.
     * returns null if the getter returned null.
     *
     * @param obj       object to invoke on
     * @param fieldName field to get
     * @param <T>       generic
     * @return the field of that object.
     * @throws ReflectionException if the getter does not exist.
     */
    protected static <T> T invokeMethodWithReflection(Object obj, String fieldName) throws ReflectionException {
        // Unchecked cast: a result of the wrong type fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) ReflectionUtility.invokeSimpleGetter(obj, fieldName);
    }

    /**
     * Attempts to invoke an arbitrary method with reflection. throws ReflectionException if the method was not found.
     * returns null if the method returned null.
     *
     * @param obj        object to invoke on
     * @param methodName method to invoke
     * @param <T>        generic
     * @param paramTypes parameter types of the method
     * @param args       arguments to pass to the method
     * @return the value returned by the method.
     * @throws ReflectionException if the method does not exist.
     */
    protected static <T> T invokeMethodWithReflection(Object obj, String methodName, Class[] paramTypes, Object[] args) throws ReflectionException {
        // Same unchecked cast as the getter variant; paramTypes and args are passed unchanged to
        // the reflective call.
        return (T) ReflectionUtility.invokeMethod(obj, methodName, paramTypes, args);
    }

}
