package com.fenvetra.ee.agent.appagent.services.bciengine;

public interface IMethodInfoListener {
    /**
     * Sets the IMethodAnalyzer reference that MethodVisitor populates. May be used to check for nested calls
     * inside a method
     */
    void setMethodAnalyzer(IMethodAnalyzer methodAnalyzer);
}
