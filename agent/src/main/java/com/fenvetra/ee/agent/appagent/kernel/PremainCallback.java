package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.scheduler.AgentExecutorFactory;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Brackets premain work: onEntry checks that the global scheduler still runs tasks and then pauses
 * agent executors, and onExit resumes them and pings the bytecode engine to retransform. onExit is
 * meant to follow onEntry.
 */
public class PremainCallback {
    private final IADLogger logger;
    private final IAgentSchedulerManager agentSchedulerManager;
    private final AgentExecutorFactory agentExecutorFactory;

    public PremainCallback(IADLogger logger, AgentExecutorFactory agentExecutorFactory, IAgentSchedulerManager agentSchedulerManager) {
        this.logger = logger;
        this.agentExecutorFactory = agentExecutorFactory;
        this.agentSchedulerManager = agentSchedulerManager;
    }

    public void onEntry() {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        //Schedule a dummy task to check that the global scheduler still runs tasks;
        //if it does not run within 100 ms, a warning about a possible deadlock is logged
        agentSchedulerManager.getAgentGlobalScheduler().schedule(new IAgentRunnable() {
            @Override
            public void run() {
                countDownLatch.countDown();
            }
        }, 0, AgentTimeUnit.MILLISECONDS);

        // The 100 ms wait counts as failure if it times out, and being interrupted during the wait
        // also counts as failure.
        boolean taskExecuted = true;
        try {
            taskExecuted = countDownLatch.await(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            taskExecuted = false;
        }

        if (!taskExecuted) {
            logger.warn("Dummy task did not execute, might lead to a deadlock");
        }

        // Pausing comes after the scheduler check so the dummy task can still run.
        agentExecutorFactory.pauseExecutions(100);
    }


    public void onExit(IBCIEngineService bciEngineService) {
        // Executions resume before the retransform ping.
        agentExecutorFactory.resumeExecutions();
        bciEngineService.pingForRetransformInPremain();
    }
}
