package com.fenvetra.ee.agent.configuration.impl;

/**
 * Tells the agent's pool threads apart from the application's by the names the agent gives them
 * ("AD Thread...", "AD Cloud Instance Id Getter-...").
 */
public abstract class ThreadPoolIdentifier
{
    public static final String AGENT_THREAD_NAME_PREFIX = "AD Thread";
    public static final String AGENT_CLOUD_THREAD_NAME_PREFIX = "AD Cloud Instance Id Getter";

    public static boolean isAgentPoolThreadName(String threadName)
    {
        // A null name is never an agent thread. Matching is by prefix, so "AD Thread Pool-Global0"
        // matches.
        return threadName != null
                && (threadName.startsWith(AGENT_THREAD_NAME_PREFIX) || threadName.startsWith(AGENT_CLOUD_THREAD_NAME_PREFIX));
    }

    public boolean isAgentPoolThread(Thread t)
    {
        return t != null && isAgentPoolThreadName(t.getName());
    }
}
