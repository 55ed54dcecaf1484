/*
 * Contract for lending objects by class and taking them back.
 */
package com.fenvetra.ee.agent.util.pool;

public interface IObjectPool
{
    IPooledObject getPooledObject(Class<IPooledObject> clazz);

    void releasePooledObject(IPooledObject payload);
}
