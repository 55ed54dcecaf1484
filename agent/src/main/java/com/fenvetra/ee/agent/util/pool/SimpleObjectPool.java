/*
 * Keeps a per-class stack of released objects and hands them out again. getPooledObject pops the
 * most recently released instance for the class, or builds one by reflection when none is idle,
 * then marks it in use. releasePooledObject pushes an in-use object back under its runtime class
 * and calls its release. The map is keyed by Class identity, and getThePool exposes it directly.
 */
package com.fenvetra.ee.agent.util.pool;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Simple object pool.
 *
 */
public class SimpleObjectPool implements IObjectPool
{
    private ILogger logger;
    /**
     * IdentityHashMap compares classes by reference, and each list serves as a LIFO stack of idle
     * instances.
     */
    private Map<Class<IPooledObject>, ArrayList<IPooledObject>> thePool = new IdentityHashMap<Class<IPooledObject>, ArrayList<IPooledObject>>(20);

    public SimpleObjectPool(ILogger logger)
    {
        this.logger = logger;
    }

    public IPooledObject getPooledObject(Class<IPooledObject> clazz)
    {
        IPooledObject pooledObject = null;

        ArrayList<IPooledObject> payloadList = thePool.get(clazz);

        if (payloadList == null)
        {
            payloadList = new ArrayList<IPooledObject>();
            thePool.put(clazz, payloadList);
        }

        int size = payloadList.size();

        // With no idle instance, a new one is created; a failure is only logged and leaves
        // pooledObject null, which the check below turns into an exception.
        if (size == 0)
        {
            try
            {
                pooledObject = ReflectionUtility.newInstance(clazz);
                if (logger.isDebugEnabled())
                {
                    logger.debug("Created pooledObject [" + ReflectionUtility.getClassName(clazz) + "]");
                }
            }
            catch (Exception e)
            {
                logger.error("Failed to instantiate pooledObject " + clazz, e);
            }
        }
        else
        {
            // Taking the last element avoids shifting; with 3 idle objects, index 2 is returned.
            pooledObject = CollectionHelper.removeAt(payloadList, size - 1);
            if (logger.isDebugEnabled())
            {
                logger.debug("Returning pooled pooledObject [" + ReflectionUtility.getClassName(pooledObject) + "]");
            }

        }

        if (pooledObject == null)
        {
            throw new IllegalStateException("Failed to create pooledObject object for [" + clazz + "]");
        }

        pooledObject.acquire();

        return pooledObject;
    }

    public void releasePooledObject(IPooledObject payload)
    {
        // Objects not marked in use are skipped; for APooledObject subclasses, release sets the
        // pooled state, so releasing the same object twice stores it once.
        if (payload != null && payload.isInUse())
        {
            // Uses the runtime class as the key, which matches the lookup in getPooledObject only
            // when callers request that concrete class.
            ArrayList<IPooledObject> pooledObjects = thePool.get(payload.getClass());

            if (pooledObjects == null)
            {
                pooledObjects = new ArrayList<IPooledObject>();
                Class clazz = payload.getClass();
                thePool.put(clazz, pooledObjects);
            }

            pooledObjects.add(payload);

            if (logger.isDebugEnabled())
            {
                logger.debug("Releasing object [" + ReflectionUtility.getClassName(payload) + "]");
            }

            // The object is already in the list when release runs its reset.
            payload.release();
        }
    }

    public Map<Class<IPooledObject>, ArrayList<IPooledObject>> getThePool()
    {
        return thePool;
    }
}
