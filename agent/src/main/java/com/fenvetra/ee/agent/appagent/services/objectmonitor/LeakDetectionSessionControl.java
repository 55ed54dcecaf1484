package com.fenvetra.ee.agent.appagent.services.objectmonitor;

/**
 * Owner of a leak detection session; the session tells it when its leak candidate evaluation has
 * finished, so the owner can end the session and report.
 */
public interface LeakDetectionSessionControl
{
    /**
     * The session calls this after leak candidate evaluation finishes, so the owner can end it.
     */
    void onLeakCandidateEvaluatorDone();
}
