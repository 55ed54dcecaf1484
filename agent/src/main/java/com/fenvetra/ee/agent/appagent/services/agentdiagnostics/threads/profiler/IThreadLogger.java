package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.threads.profiler;

/**
 * Receives per-thread profiling events: stack snapshots and observed state transitions,
 * until the profiler closes it.
 */
public interface IThreadLogger {

    void logStackForCurrentThread(Thread thread);
    void logStateChange(Thread.State prevState, Thread.State currentState);
    void close();

}
