/*
 * Abstract base for cacheable agent error objects: subclasses must supply release, a recycle flag,
 * value-based equality and hashing, and a string form.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.util.IAgentCacheable;

public abstract class AError implements IAgentCacheable {

    public abstract void release();

    public abstract boolean canRecycle();

    public abstract void setCanRecycle(boolean canRecycle);

    @Override
    public abstract String toString();

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();
}
