/*
 * Base for one link in a JavaReflector chain: subclasses implement run, and the shared helpers
 * here resolve class names, parameter type lists, constructors, fields and methods. Class names
 * are first checked against the eight primitive keywords, then loaded with Class.forName without
 * initialization. Field and method lookups use the declared-member APIs, so private members are
 * found, and they climb the superclass chain on request. A lazily fetched Java9PermissionObtainer
 * is asked for class access on Java 9 and later.
 */
package com.fenvetra.ee.agent.appagent.kernel.reflection.reflector;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;
import com.fenvetra.ee.agent.appagent.java9.Java9PermissionObtainer;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.util.JavaVersionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class Step {


    /**
     * obj is the previous step's result or the chain's initial input; args are this step's
     * parameters and may be null when the caller gave none.
     */
    public abstract Object run(ClassLoader cl, Object obj, Object...args) throws ReflectorException;


    /**
     * getConstructor matches only public constructors whose parameter types equal the given array
     * exactly, and no superclass search applies.
     */
    public Constructor findConstructor(Class clazz, Class[] paramClassTypes) throws NoSuchMethodException {


        return clazz.getConstructor(paramClassTypes);
    }


    public Class<?> findClass(ClassLoader cl, String className) throws ClassNotFoundException {
        Class cls = this.findClassIfPrimitive(className);
        // Passing false keeps the class's static initializers from running merely because it was
        // looked up.
        return cls != null ? cls : Class.forName(className, false, cl);
    }




    public Class[] getParamTypeClasses(ClassLoader cl, String[] paramTypes) throws ClassNotFoundException {
        Class[] paramTypesClass;
        // A null array and an array holding a single empty string both mean no parameters and
        // yield an empty array. For example, {int, java.lang.String} yields {int.class,
        // String.class}.
        if (paramTypes != null && (paramTypes.length != 1 || !paramTypes[0].equals(""))) {
            paramTypesClass = new Class[paramTypes.length];

            for (int i = 0; i < paramTypes.length; ++i) {
                String paramType = paramTypes[i];
                paramTypesClass[i] = this.findClassIfPrimitive(paramType);
                if (paramTypesClass[i] == null) {
                    paramTypesClass[i] = Class.forName(paramType, false, cl);
                }
            }
        } else {
            paramTypesClass = new Class[0];
        }

        return  paramTypesClass;
    }

    /**
     * Matches exact lowercase keywords only; any other name, including wrapper names such as
     * Integer, returns null so that callers fall back to Class.forName.
     */
    private Class findClassIfPrimitive(String paramType) {
        if (paramType.equals("int")) {
            return Integer.TYPE;
        } else if (paramType.equals("short")) {
            return Short.TYPE;
        } else if (paramType.equals("byte")) {
            return Byte.TYPE;
        } else if (paramType.equals("float")) {
            return Float.TYPE;
        } else if (paramType.equals("char")) {
            return Character.TYPE;
        } else if (paramType.equals("boolean")) {
            return Boolean.TYPE;
        } else if (paramType.equals("long")) {
            return Long.TYPE;
        } else {
            return paramType.equals("double") ? Double.TYPE : null;
        }
    }

    /**
     * getDeclaredField sees fields of any access level, but only those on targetClass itself. With
     * searchSuperClass the lookup recurses upward until it finds the field or reaches Object,
     * where Object's NoSuchFieldException is rethrown. SecurityException is wrapped as
     * ReflectorException.
     */
    public Field findField(Class targetClass, String fieldName, boolean searchSuperClass) throws NoSuchFieldException, ReflectorException {
        try {
            return targetClass.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            if (searchSuperClass && targetClass != Object.class) {
                Class superClass = targetClass.getSuperclass();
                return this.findField(superClass, fieldName, true);
            } else {
                throw e;
            }
        } catch (SecurityException e) {
            throw new ReflectorException(e);
        }
    }

    /**
     * Same climb as findField, except that reaching Object without a match throws a new
     * NoSuchMethodException carrying only the method name. Without searchSuperClass the original
     * exception from targetClass is rethrown. Example: for C extends B with a private m declared
     * in B, findMethod(C, m, types, true) fails on C and returns B's m.
     */
    public Method findMethod(Class targetClass, String methodName, Class[] paramTypesClass, boolean searchSuperClass) throws NoSuchMethodException, ReflectorException {
        try {
            return targetClass.getDeclaredMethod(methodName, paramTypesClass);
        } catch (NoSuchMethodException e) {
            if (searchSuperClass) {
                if (targetClass != Object.class) {
                    Class superClass = targetClass.getSuperclass();
                    return this.findMethod(superClass, methodName, paramTypesClass, true);
                } else {
                    throw new NoSuchMethodException(methodName);
                }
            } else {
                throw e;
            }
        } catch (SecurityException e) {
            throw new ReflectorException(e);
        }
    }

    /**
     * Fetched from the LifeCycleManager injector on first use on Java 9 or later; volatile so that
     * write is visible to other threads.
     */
    private static volatile Java9PermissionObtainer java9PermissionObtainer;

    protected static void getJava9AccessToClass(final Class<?> clazz)
{
    // On Java 8 and earlier this method does nothing.
    if (JavaVersionUtil.isJava9orHigher())
    {
        if (null == java9PermissionObtainer)
        {
            java9PermissionObtainer = LifeCycleManager.getInjector().getJava9PermissionObtainer();
        }

         java9PermissionObtainer.getAccessToClass( clazz );


    }
}

}
