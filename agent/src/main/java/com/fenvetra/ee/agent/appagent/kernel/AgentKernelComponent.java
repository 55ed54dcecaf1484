/*
 * Dagger component in singleton scope that combines the AgentKernel and Java9Module modules.
 * AgentKernel.start() builds it through its builder. It then reads the event handler, metric
 * handler, reporter and service component from it.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.java9.Java9Module;
import com.fenvetra.ee.agent.appagent.java9.Java9PermissionObtainer;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {AgentKernel.class, Java9Module.class})
public interface AgentKernelComponent {

    IAgentInstallManager getInstallManager();

    IAgentSchedulerManager getSchedulerManager();

    AgentKernel getKernel();

    EventHandler getEventHandler();

    MetricHandler getMetricHandler();

    MetricAndEventReporter getMetricAndEventReporter();

    // Takes the lifecycle manager as an argument, which start() supplies right after constructing
    // it.
    ServiceComponent getServiceComponent(LifeCycleManager lifeCycleManager);

    Java9PermissionObtainer getJava9PermissionObtainer();

    IJava9Util getJava9Util();
}
