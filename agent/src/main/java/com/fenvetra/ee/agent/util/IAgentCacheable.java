package com.fenvetra.ee.agent.util;

/**
 * An object the agent keeps in its caches as a key: it must give equals and hashCode by value,
 * and a toString that names it in logs.
 */
public interface IAgentCacheable
{
    public boolean equals(Object obj);

    /**
     * Equal objects must give equal hash codes, or cache lookups miss entries that are present.
     */
    public int hashCode();

    public String toString();
}
