/*
 * Payload collector whose collect and remove calls both do nothing, so the manager can disable
 * payload tracking without null checks.
 */
package com.fenvetra.ee.util.selfmonitoring;

public class NoopInstrumentationPointPayloadCollector implements IInstrumentationPointPayloadCollector
{
    @Override
    public void collectPayload(String className, String methodName, Object payload)
    {
        //no-op
    }
    
    @Override
    public void removePayload(Object payload){
        //no-op
    }
}
