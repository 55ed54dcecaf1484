/*
 * Static helpers returning the JDK's shared immutable empty list, map and set; the private
 * constructor prevents instances, and every call returns the same shared immutable objects.
 */
package com.fenvetra.ee.agent.util.collection;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The shared immutable empty collections.
 */
public final class AgentCollectionHelper
{
    private AgentCollectionHelper()
    {
    }

    public static <T> List<T> emptyList()
    {
        return Collections.emptyList();
    }

    public static <K, V> Map<K, V> emptyMap()
    {
        return Collections.emptyMap();
    }

    public static <T> Set<T> emptySet()
    {
        return Collections.emptySet();
    }
}
