/*
 * Invokes a method looked up on the runtime class of the target object, so a null target ends in a
 * ReflectorException.
 */
package com.fenvetra.ee.agent.appagent.kernel.reflection.reflector.step;

public class InvokeInstanceMethod extends AInvokeMethod {


    public InvokeInstanceMethod(String methodName, boolean searchSuperClass, String... paramTypes) {
        super(methodName, searchSuperClass, paramTypes);
    }

    @Override
    public Class getTargetClass(Object target) {
        return target.getClass();
    }
}
