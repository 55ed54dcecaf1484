package com.fenvetra.ee.agent.util.thread;

/**
 * A thread of the agent's own pools; the type lets the agent tell its threads from the
 * application's.
 */
public class AgentThread extends Thread
{
    public AgentThread(Runnable target, String name)
    {
        super(target, name);
    }

    public AgentThread(String name)
    {
        super(name);
    }

    /**
     * True only for instances of this class or a subclass; a null thread gives false.
     */
    public static boolean isAgentThread(Thread t)
    {
        return t instanceof AgentThread;
    }
}
