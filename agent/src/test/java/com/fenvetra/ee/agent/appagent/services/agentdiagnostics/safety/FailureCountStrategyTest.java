/*
 * Checks that the failure ratio strategy weighs failures against successes for one instrumentation
 * point.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FailureCountStrategyTest
{
    @Test
    void ratioTrackingCountsSuccessesSoAnOccasionalFailureIsNotBlacklisted()
    {
        final List<Integer> blacklisted = new ArrayList<Integer>();
        Neutralizer neutralizer = new Neutralizer()
        {
            @Override
            public void blacklistInstrumentationPoint(String className, String methodName, int transformationId)
            {
                blacklisted.add(transformationId);
            }
        };
        // The neutralizer records blacklisted ids instead of acting on them.
        FailureRatioStrategy strategy = new FailureRatioStrategy(neutralizer, null);
        // one failure in ten calls, 30 failures in all
        for (int i = 0; i < 300; i++)
        {
            // Trace: i%10 is 0 for i = 0, 10, and so on up to 290, so 30 of 300 calls fail and 270
            // succeed, and no blacklisting is expected.
            strategy.safeReportStatus(i % 10 != 0, "a.B", "m", 7, null);
        }
        assertEquals(new ArrayList<Integer>(), blacklisted);
    }
}
