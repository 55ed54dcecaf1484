/*
 * Instrumentation point collector that discards each class and method name; the manager installs
 * it while point collection is disabled.
 */
package com.fenvetra.ee.util.selfmonitoring;

public class NoopInstrumentationPointCollector implements IInstrumentationPointCollector
{
    @Override
    public void collectInstrumentationPoint(String className, String methodName)
    {
        //no-op
    }
}
