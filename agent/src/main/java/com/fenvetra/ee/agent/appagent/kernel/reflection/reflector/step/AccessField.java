/*
 * Reads one field by name from the runtime class of the object handed in by the previous step,
 * optionally searching its superclasses, and returns the value after making the field accessible.
 */
package com.fenvetra.ee.agent.appagent.kernel.reflection.reflector.step;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;
import com.fenvetra.ee.agent.appagent.kernel.reflection.reflector.Step;

import java.lang.reflect.Field;

/**
 * Access field of a target object referenced from the preceding step in the reflector chain.
 */
public class AccessField extends Step {
    private final String fieldName;
    private final boolean searchSuperClass;

    public AccessField(String fieldName, boolean searchSuperClass) {
        this.fieldName = fieldName;
        this.searchSuperClass = searchSuperClass;
    }

    @Override
    public Object run(ClassLoader cl, Object target, Object... params) throws ReflectorException {
        try {
            Class targetClazz = target.getClass();
            getJava9AccessToClass(targetClazz);
            Field field = findField(target.getClass(), fieldName, searchSuperClass);
            field.setAccessible(true);
            return field.get(target);
        } catch (NoSuchFieldException e) {
            throw new ReflectorException(e);
        } catch (IllegalAccessException e) {
            throw new ReflectorException(e);
        }
    }
}
