/*
 * Starts the proxy core scheduler, then checks that shutdownNow on the manager also stops the
 * proxy control-request pool obtained from it.
 */
package com.fenvetra.ee.agent.configuration.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.util.javaspecific.scheduler.AgentExecutorFactory;
import com.fenvetra.ee.util.logging.SysOutLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import org.junit.jupiter.api.Test;

class AgentSchedulerManagerInstanceTest {

    @Test
    void shutdownNowStopsTheProxyControlRequestPool() throws Exception {
        AgentSchedulerManagerInstance manager = new AgentSchedulerManagerInstance();
        manager.initProxyCoreScheduler(1, new SysOutLogger("test"),
                new AgentSchedulerThreadPoolExecutorFactory(new AgentExecutorFactory()));
        IAgentScheduledExecutorService pool = manager.getProxyControlReqProcessor();

        manager.shutdownNow();

        // awaitTermination returns true only once the pool has terminated, and it returns false
        // after waiting up to two seconds.
        assertTrue(pool.awaitTermination(2, AgentTimeUnit.SECONDS));
    }
}
