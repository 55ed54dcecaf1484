/*
 * Builds an error key from the ordered list of PHP class names along a PHPThrowable cause chain,
 * outermost first. Two errors with the same chain of classes therefore compare and hash equal,
 * whatever their messages or counts.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.EqualsUtil;

import java.util.ArrayList;
import java.util.List;

public class PHPThrowableErrorKey implements ErrorKey
{
    private final List<String> cause;
    private int hashCode = -1;

    public PHPThrowableErrorKey(PHPThrowable t)
    {
        cause = new ArrayList<String>(5);
        makeCauseList(t);
    }

    private void makeCauseList(Throwable throwable)
    {
        // Every link must be a PHPThrowable or the cast throws ClassCastException; a null argument
        // leaves the list empty.
        for( ; throwable != null; throwable = throwable.getCause()) {
            PHPThrowable phpThrowable = (PHPThrowable) throwable;
            cause.add(phpThrowable.getKlass());
        }
    }

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass()) return false;

        PHPThrowableErrorKey that = (PHPThrowableErrorKey) o;

        if (!EqualsUtil.safeCompareCollections(cause, that.cause)) return false;

        return true;
    }

    public int hashCode()
    {
        // The hash is computed on the first call and cached; the list is never changed after
        // construction, so the cached value stays in step with it.
        if ( hashCode == -1 )
        {
            hashCode = CollectionHelper.getJavaAlgorithmCollectionHashCode(cause);
        }
        return hashCode;
    }

    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("ErrorKey");
        sb.append("[cause=").append(CollectionHelper.collectionToString(cause));
        sb.append(']');
        return sb.toString();
    }


}
