package com.fenvetra.ee.util.javaspecific.threads;

import java.util.concurrent.Callable;

/**
 * A task with a result for the agent's schedulers.
 */
public interface IAgentCallable<V> extends Callable<V>
{
}
