/*
 * Names one method by class name, method name and parameter class names for hash lookups; the
 * constructor fixes all parts and computes the hash once, and equals and hashCode read only those
 * parts.
 */
package com.fenvetra.ee.util.reflect;

import java.util.Arrays;

/**
 * Key naming one method: class name, method name and parameter class names.
 */
public final class ClassCacheHashKey
{
    private final String className;
    private final String methodName;
    private final String[] paramClasses;
    private final int hash;

    /**
     * Null parameter names become an empty array, so null and empty give equal keys; for ("A",
     * "m", null) the hash is 31 * (31 * 65 + 109) + 1 = 65845.
     */
    public ClassCacheHashKey(String className, String methodName, String[] paramClasses)
    {
        this.className = className;
        this.methodName = methodName;
        this.paramClasses = paramClasses == null ? new String[0] : paramClasses.clone();
        int h = className == null ? 0 : className.hashCode();
        h = 31 * h + (methodName == null ? 0 : methodName.hashCode());
        this.hash = 31 * h + Arrays.hashCode(this.paramClasses);
    }

    public String getClassName()
    {
        return className;
    }

    public String getMethodName()
    {
        return methodName;
    }

    /** "className.methodName", for messages. */
    public String getClassAndMethodName()
    {
        return className + "." + methodName;
    }

    /**
     * A copy, so callers cannot change the array the hash came from.
     */
    public String[] getParamClasses()
    {
        return paramClasses.clone();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof ClassCacheHashKey))
        {
            return false;
        }
        ClassCacheHashKey k = (ClassCacheHashKey) o;
        // Comparing the stored hashes first rejects most unequal keys cheaply.
        return hash == k.hash
                && (className == null ? k.className == null : className.equals(k.className))
                && (methodName == null ? k.methodName == null : methodName.equals(k.methodName))
                && Arrays.equals(paramClasses, k.paramClasses);
    }

    @Override
    public int hashCode()
    {
        return hash;
    }

    @Override
    public String toString()
    {
        return className + "." + methodName + "(" + String.join(",", paramClasses) + ")";
    }
}
