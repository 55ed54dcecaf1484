/*
 * Receives payloads tagged with the class and method that produced them, and is told when a
 * payload is removed.
 */
package com.fenvetra.ee.util.selfmonitoring;

public interface IInstrumentationPointPayloadCollector
{

    void collectPayload(String className, String methodName, Object payload);
    
    void removePayload(Object payload);

}
