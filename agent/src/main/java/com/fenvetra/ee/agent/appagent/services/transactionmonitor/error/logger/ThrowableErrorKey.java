/*
 * An error key built up from throwable class names in the order addCause is called. Two keys are
 * equal when their ordered name lists match, and the hash is computed once and cached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;

import java.util.ArrayList;
import java.util.List;

public class ThrowableErrorKey implements ErrorKey
{

    private List<String> cause;
    private int hashCode = -1;

    public ThrowableErrorKey()
    {
        cause = new ArrayList<String>(5);
    }

    public void addCause(Object t)
    {
        // Stores the runtime class name of the object, not its message; t must be non-null.
        cause.add(ReflectionUtilityCommon.getName(t.getClass()));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass()) return false;

        ThrowableErrorKey that = (ThrowableErrorKey) o;

        if (!EqualsUtil.safeCompareCollections(cause, that.cause)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Because the hash is cached, all addCause calls must happen before the first hashCode
        // call, or the stored hash no longer matches the list.
        if ( hashCode == -1 )
        {
            hashCode = CollectionHelper.getJavaAlgorithmCollectionHashCode(cause);
        }
        return hashCode;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("ErrorKey");
        sb.append("[cause=").append(CollectionHelper.collectionToString(cause));
        sb.append(']');
        return sb.toString();
    }
}
