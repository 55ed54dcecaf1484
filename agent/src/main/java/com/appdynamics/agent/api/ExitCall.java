package com.appdynamics.agent.api;

/**
 * An exit call started through the agent API from a transaction. The correlation header is to be
 * sent with the outgoing call so the called side continues the transaction.
 */
public interface ExitCall {

    /**
     * The header to send to the called service; null when the call is not correlated.
     */
    String getCorrelationHeader();

    /**
     * Ends the call, also when another thread fetched it from where it was stashed.
     */
    void end();

    /**
     * Keeps this exit call under the given object, so another thread can fetch and end it.
     */
    void stash(Object stashKey);
}
