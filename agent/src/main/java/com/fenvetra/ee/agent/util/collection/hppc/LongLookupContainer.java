package com.fenvetra.ee.agent.util.collection.hppc;

/**
 * A container whose Contains is fast (hashed), used as the argument of bulk removals.
 */
public interface LongLookupContainer extends LongContainer
{
}
