package com.fenvetra.ee.agent.util;

/**
 * Something that holds resources to release before its owner (a thread's context) goes away.
 */
public interface AnteMortemCleanable
{
    /**
     * Runs while the owner still exists, so anything the object holds can be released before the
     * owner goes away.
     */
    public void anteMortemCleanup();
}
