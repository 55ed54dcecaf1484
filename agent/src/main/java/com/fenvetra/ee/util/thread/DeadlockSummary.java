package com.fenvetra.ee.util.thread;

/**
 * A deadlocked thread's name and a text summary of its state, lock and stack.
 */
public class DeadlockSummary
{
    private final String name;
    private final String summary;

    public DeadlockSummary(String name, String summary)
    {
        this.name = name;
        this.summary = summary;
    }

    public String getName()
    {
        return name;
    }

    public String getSummary()
    {
        return summary;
    }

    @Override
    public String toString()
    {
        // Reads as "name: summary"; a null part prints as "null".
        return name + ": " + summary;
    }
}
