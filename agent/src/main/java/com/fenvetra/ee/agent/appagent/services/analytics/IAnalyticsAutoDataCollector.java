/*
 * Declares one callback for collecting a stack trace as analytics data.
 */
package com.fenvetra.ee.agent.appagent.services.analytics;

public interface IAnalyticsAutoDataCollector {
    void collectStackTrace();
}
