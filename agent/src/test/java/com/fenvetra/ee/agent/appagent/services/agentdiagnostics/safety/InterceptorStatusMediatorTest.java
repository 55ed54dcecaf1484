/*
 * Checks that with ratio tracking on, the static mediator still passes each status report to its
 * strategy after an error has been flagged.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class InterceptorStatusMediatorTest
{
    @Test
    void ratioTrackingKeepsReportingAfterAnError()
    {
        final List<Boolean> reports = new ArrayList<Boolean>();
        // The strategy is static and shared, so a recording one is installed here and the no-op
        // instance is put back afterwards.
        InterceptorStatusMediator.setMediatorStrategy(new NoOpStrategy()
        {
            @Override
            public void safeReportStatus(boolean success, String className, String methodName, int transformationId,
                    Class clazz)
            {
                reports.add(success);
            }

            @Override
            public void safeReportStatus(boolean success, MethodExecutionEnvironment env)
            {
                reports.add(success);
            }
        });
        InterceptorStatusMediator.useRatioTracking = true;
        try
        {
            // With the error flag set, both reports below must still reach the strategy.
            InterceptorStatusMediator.setErrorOccurred(true);
            InterceptorStatusMediator.safeReportStatus("a.B", "m", 7, null);
            InterceptorStatusMediator.safeReportStatus("a.B", "m", 7, null);
            assertEquals(2, reports.size());
        }
        finally
        {
            // Restores the static flags and strategy even if the assertion fails.
            InterceptorStatusMediator.useRatioTracking = false;
            InterceptorStatusMediator.setErrorOccurred(false);
            InterceptorStatusMediator.setMediatorStrategy(NoOpStrategy.INSTANCE);
        }
    }
}
