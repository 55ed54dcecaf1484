/*
 * Invokes a method by reflection as one step of a reflector chain; subclasses only choose the
 * class the method is looked up on. run resolves the stored parameter type names through the given
 * class loader, calls getJava9AccessToClass on the target class, and finds the method under a key
 * built from its name and its joined parameter type names. It then makes the method accessible and
 * invokes it on target with params.
 */
package com.fenvetra.ee.agent.appagent.kernel.reflection.reflector.step;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;
import com.fenvetra.ee.agent.appagent.kernel.reflection.reflector.ReflectorCache;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.reflect.Method;

public abstract class AInvokeMethod extends ReflectorCache{

    private final String methodName;
    private final String[] paramTypes;
    private final boolean searchSuperClass;
    private final String cacheKey;

    public AInvokeMethod(String methodName, boolean searchSuperClass, String... paramTypes) {
        this.methodName = methodName;
        this.paramTypes = paramTypes;
        this.searchSuperClass = searchSuperClass;
        this.cacheKey = this.methodName + "(" + StringOperations.toCommaSepString(this.paramTypes) + ")";
    }

    @Override
    public Object run(ClassLoader cl, Object target, Object... params) throws ReflectorException {
        try {
            Class[] paramTypes = getParamTypeClasses(cl, this.paramTypes);
            Class targetClass = getTargetClass(target);
            getJava9AccessToClass(targetClass);
            Method m = findMethod(targetClass, methodName, paramTypes, searchSuperClass, this.cacheKey);
            m.setAccessible(true);
            return m.invoke(target, params);
        } catch(ReflectorException e) {
            throw e;
        } catch (Exception e) {
            throw new ReflectorException(e);
        }
    }

    public abstract Class getTargetClass(Object target);

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("InvokeStaticMethodNoArgs");
        sb.append("{methodName='").append(methodName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
