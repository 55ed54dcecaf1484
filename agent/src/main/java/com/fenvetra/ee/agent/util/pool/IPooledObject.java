/*
 * Lifecycle flags a pool sets when lending or reclaiming an object.
 */
package com.fenvetra.ee.agent.util.pool;

public interface IPooledObject
{
    public boolean isInUse();
    public boolean isInPool();
    public void release();
    public void acquire();
}
