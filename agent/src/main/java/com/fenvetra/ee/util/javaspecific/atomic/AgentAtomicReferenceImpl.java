/*
 * An AtomicReference exposed under the agent's IAgentAtomicReference type; every operation is
 * AtomicReference's own.
 */
package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentAtomicReference;

import java.util.concurrent.atomic.AtomicReference;

public class AgentAtomicReferenceImpl<V> extends AtomicReference<V> implements IAgentAtomicReference<V>
{
    private static final long serialVersionUID = 1L;

    /**
     * Starts with a null value.
     */
    public AgentAtomicReferenceImpl()
    {
    }

    public AgentAtomicReferenceImpl(V initialValue)
    {
        super(initialValue);
    }
}
