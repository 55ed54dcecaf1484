/*
 * Contract for turning a method's receiver, parameter and return types into an integer score.
 */
package com.fenvetra.ee.service.analytics.autodata.stacktrace.top;

public interface IMethodEvaluationStrategy {

    public int evaluateScoreForMethod(Class invokedObjectType, Class[] parameterTypes, Class returnValueType);
}
