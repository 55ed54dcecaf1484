/*
 * Keys a method cache by method name and parameter type names, with the hash computed once in the
 * constructor and compared first in equals before the name and the list.
 */
package com.fenvetra.ee.util.reflect;

import java.util.List;

/**
 * Key of a method cache: the method name and its parameter type names.
 */
public final class MethodCacheEntry
{
    private final String methodName;
    private final List<String> paramTypeNames;
    private final int hash;

    public MethodCacheEntry(String methodName, List<String> paramTypeNames)
    {
        this.methodName = methodName;
        // The list is kept as given, not copied, so it must not change after construction or the
        // stored hash stops matching its contents.
        this.paramTypeNames = paramTypeNames;
        this.hash = 31 * (methodName == null ? 0 : methodName.hashCode()) + (paramTypeNames == null ? 0 : paramTypeNames.hashCode());
    }

    public String getMethodName()
    {
        return methodName;
    }

    public List<String> getParamTypeNames()
    {
        return paramTypeNames;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof MethodCacheEntry))
        {
            return false;
        }
        MethodCacheEntry other = (MethodCacheEntry) o;
        return hash == other.hash
                && (methodName == null ? other.methodName == null : methodName.equals(other.methodName))
                && (paramTypeNames == null ? other.paramTypeNames == null : paramTypeNames.equals(other.paramTypeNames));
    }

    @Override
    public int hashCode()
    {
        return hash;
    }

    @Override
    public String toString()
    {
        // The name followed directly by the list's own toString; a null name or list prints as
        // "null".
        return methodName + paramTypeNames;
    }
}
