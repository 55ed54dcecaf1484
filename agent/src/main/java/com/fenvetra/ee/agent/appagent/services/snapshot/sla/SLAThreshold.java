/*
 * Holds the two limits that SLAData compares against, a mean response time and an error count per
 * window; both are set once in the constructor and have no setters.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.sla;

public class SLAThreshold {
    private int responseTimeThreshold;
    private int errorThreshold;

    public SLAThreshold(int responseTimeThreshold, int errorThreshold){
        this.responseTimeThreshold = responseTimeThreshold;
        this.errorThreshold = errorThreshold;
    }

    public int getResponseTimeThreshold() {
        return responseTimeThreshold;
    }

    public int getErrorThreshold() {
        return errorThreshold;
    }
}
