/*
 * Pool that builds a fresh instance by reflection on every request and, on return, only marks the
 * object released without keeping it for reuse.
 */
package com.fenvetra.ee.agent.util.pool;

import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.logging.ILogger;

/**
 * Simple object pool. DOES NOT REUSE OBJECTS. just creates them on demand.
 *
 */
public class AlwaysNewObjectPool implements IObjectPool
{
    private ILogger logger;

    public AlwaysNewObjectPool(ILogger logger)
    {
        this.logger = logger;
    }

    public IPooledObject getPooledObject(Class<IPooledObject> clazz)
    {
        IPooledObject pooledObject = null;
        try
        {
            // Any exception here, including a failed constructor, is logged and rethrown as
            // IllegalStateException, so the method never returns null.
            pooledObject = ReflectionUtility.newInstance(clazz);
            if (logger.isDebugEnabled())
            {
                logger.debug("Created pooledObject [" + AgentReflectionUtility.getClassName(clazz) + "]");
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to instantiate pooledObject " + clazz, e);
            throw new IllegalStateException("Failed to create pooledObject object for [" + clazz + "]");
        }
        // Marks the new object in use so isInUse reports true to the caller.
        pooledObject.acquire();
        return pooledObject;
    }

    public void releasePooledObject(IPooledObject payload)
    {
        // Null is ignored; the released object is not stored anywhere.
        if (payload != null)
        {
            payload.release();
        }
    }

}
