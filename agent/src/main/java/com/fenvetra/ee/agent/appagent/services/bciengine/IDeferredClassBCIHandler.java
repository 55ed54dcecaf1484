package com.fenvetra.ee.agent.appagent.services.bciengine;

public interface IDeferredClassBCIHandler
{
    /**
     * Setup the class for transformation later
     * @param clazz qualified name of the class needing deferred instrumentation
     * @param clazzBytes the class bytes that need instrumentation
     * @param clazzLoader the Classloader for the class
     * @return true if successfully registered for later bci, false if not
     */
    boolean scheduleForRetransform(String clazz, byte[] clazzBytes, ClassLoader clazzLoader);
}
