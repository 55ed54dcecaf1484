/*
 * An AtomicBoolean that also carries the agent's IAgentAtomicBoolean type; all of its behaviour
 * comes from AtomicBoolean.
 */
package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;

import java.util.concurrent.atomic.AtomicBoolean;

public class AgentAtomicBooleanImpl extends AtomicBoolean implements IAgentAtomicBoolean
{
    private static final long serialVersionUID = 1L;

    /**
     * Starts false, as AtomicBoolean does.
     */
    public AgentAtomicBooleanImpl()
    {
    }

    public AgentAtomicBooleanImpl(boolean initialValue)
    {
        super(initialValue);
    }
}
