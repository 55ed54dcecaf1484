/*
 * Receives the class and method name of each reported instrumentation point.
 */
package com.fenvetra.ee.util.selfmonitoring;

public interface IInstrumentationPointCollector
{
    void collectInstrumentationPoint(String className, String methodName);
}
