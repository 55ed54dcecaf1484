/*
 * Contract for turning a recorder's pool snapshots into reported metrics.
 */
package com.fenvetra.ee.agent.appagent.services.gcvisibility;

public interface GCEventPublisher 
{
    public void publishGCMetrics(GCStateRecorder gcstate);
}
