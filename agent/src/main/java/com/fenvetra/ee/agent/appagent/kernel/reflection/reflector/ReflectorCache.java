/*
 * Abstract Step subclass that adds lookup overloads taking an extra signature string. Each body
 * ignores that string and delegates straight to Step's lookup, and findClass only calls super.
 * Results therefore match Step's exactly, and nothing is kept between calls.
 */
package com.fenvetra.ee.agent.appagent.kernel.reflection.reflector;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class ReflectorCache extends Step {


    public Constructor findConstructor(Class clazz, Class[] paramClassTypes, String constructorSignature) throws NoSuchMethodException {
        return super.findConstructor(clazz, paramClassTypes);
    }

    @Override
    public Class<?> findClass(ClassLoader cl, String className) throws ClassNotFoundException {
        return super.findClass(cl, className);
    }

    public Method findMethod(Class cls, String methodName, Class[] paramTypesClass, boolean searchSuperClass, String sig) throws NoSuchMethodException, ReflectorException {
        return super.findMethod(cls, methodName, paramTypesClass ,searchSuperClass);
    }

}
