/*
 * A ThreadLocal in which each thread starts with the very object given to the constructor, shared
 * rather than copied per thread.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

public class ThreadLocalWithInitialVal<T> extends ThreadLocal<T>{
    private T  initialVal;
    
    public ThreadLocalWithInitialVal(T initVal) {
        super();
        this.initialVal = initVal;
    }
    
    @Override
    protected T  initialValue() {
        return this.initialVal;
    }
}
