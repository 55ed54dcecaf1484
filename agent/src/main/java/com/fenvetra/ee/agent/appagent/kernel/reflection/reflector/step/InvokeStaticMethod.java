/*
 * Invokes a static method; target must itself be the Class to search, and any other object ends in
 * a ReflectorException.
 */
package com.fenvetra.ee.agent.appagent.kernel.reflection.reflector.step;

public class InvokeStaticMethod extends AInvokeMethod {


    public InvokeStaticMethod(String methodName, boolean searchSuperClass, String... paramTypes) {
        super(methodName, searchSuperClass, paramTypes);
    }

    @Override
    public Class getTargetClass(Object target) {
        return (Class) target;
    }
}
