package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Interface for ant class willing to count instances of a certain resource. Subclasses are encouraged to not expose
 * any of the implementation details but to provide a simple interface to the rest of the subsystem
 */
public interface IRequestCounter
{
    /**
     * Reports only the global limit; a per-requester limit is checked by canStartThenIncrement.
     */
    public boolean isGlobalLimitReached();

    /**
     * Increment's the count by 1 if the requester's limit is not reached
     *
     * @param requesterID identifies the rule requesting the slot. Used to obey the rule limit
     * @return true if the increment was performed successfully
     */
    public boolean canStartThenIncrement(long requesterID);
}
