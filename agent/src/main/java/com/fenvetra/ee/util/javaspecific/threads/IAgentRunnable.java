package com.fenvetra.ee.util.javaspecific.threads;

/**
 * A task for the agent's own threads and schedulers.
 */
public interface IAgentRunnable extends Runnable
{
}
