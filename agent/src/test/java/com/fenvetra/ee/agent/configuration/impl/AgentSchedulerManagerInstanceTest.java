package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.util.javaspecific.scheduler.AgentExecutorFactory;
import com.fenvetra.ee.util.logging.SysOutLogger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AgentSchedulerManagerInstanceTest
{
    @Test
    void gettersThrowUntilInitAndSharePoolsAfterwards()
    {
        AgentSchedulerManagerInstance manager = new AgentSchedulerManagerInstance();
        assertThrows(IllegalStateException.class, manager::getAgentGlobalScheduler);
        assertNull(manager.getCloudInstanceIdGetterScheduler());

        manager.init(new SysOutLogger("test"), new AgentSchedulerThreadPoolExecutorFactory(new AgentExecutorFactory()));
        try
        {
            assertNotNull(manager.getAgentGlobalScheduler());
            assertSame(manager.getAgentGlobalScheduler(), manager.getBtRegistration());
            assertSame(manager.getAgentMetricReporter(), manager.getAgentMetricAggregator());
            assertNotNull(manager.getCloudInstanceIdGetterScheduler());
            assertThrows(IllegalStateException.class, manager::getSampler);
        }
        finally
        {
            manager.shutdownNow();
        }
        assertThrows(IllegalStateException.class, manager::getAgentGlobalScheduler);
    }
}
