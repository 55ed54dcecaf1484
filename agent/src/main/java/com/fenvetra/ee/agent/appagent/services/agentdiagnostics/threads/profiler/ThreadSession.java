/*
 * Pairs a thread's logger with the last Thread.State the profiler recorded for it. The state
 * starts null, so the profiler's first comparison always differs and logs an initial change.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.threads.profiler;

public class ThreadSession {

    private IThreadLogger threadLogger;
    private Thread.State currentState;

    public ThreadSession(IThreadLogger threadLogger) {
        this.threadLogger = threadLogger;

    }

    public Thread.State getCurrentState() {
        return currentState;
    }

    public void setCurrentState(Thread.State currentState) {
        this.currentState = currentState;
    }


    public IThreadLogger getThreadLogger() {
        return threadLogger;
    }
}
