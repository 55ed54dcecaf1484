package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Interface to allow external code to know whether a method visitor inspected a method's byte code and
 * detected whether it makes any nested method calls. The analysis also has certain access to information
 * described in getter methods for determining what type of method is being instrumented
 */
public interface IMethodAnalyzer
{
    /**
     * Returns whether a method calls other methods or not
     * @return {@code true} a method is a trivial method, {@code false} if otherwise
     */
    boolean isMethodTrivial();

    /**
     * Returns a method's id independently of its representation (signature)
     * @return a method's id
     */
    long getMethodSignatureId();

    /**
     * Returns a method's representation (signature)
     */
    long getMethodRepresentation();
    
}
