/*
 * Gives agent services one object through which to reach shared agent resources: the service
 * registry, Instrumentation, the kernel and its configuration directories, the install manager's
 * directories, a global scheduler and the metric and event handlers. Most values are fixed at
 * construction, while the metric and event handlers are filled in later through setters, so they
 * stay null until those setters run.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.lang.instrument.Instrumentation;

public class AgentServiceContext
        implements IAgentServiceContext {
    private final IServiceRegistry serviceRegistry;
    private final Instrumentation instrumentation;
    private final IAgentKernel agentKernel;
    private final IAgentScheduledExecutorService agentScheduler;
    private final IAgentInstallManager installManager;
    private final ServiceComponent serviceComponent;
    /**
     * Not final and not set by the constructor; getMetricHandler returns null until
     * setMetricHandler has been called.
     */
    private IMetricHandler metricHandler;
    private IEventHandler eventHandler;

    public AgentServiceContext(IServiceRegistry serviceRegistry, Instrumentation instrumentation, IAgentKernel agentKernel, IAgentInstallManager installManager, ServiceComponent injector) {
        this.serviceRegistry = serviceRegistry;
        this.instrumentation = instrumentation;
        this.agentKernel = agentKernel;
        // The scheduler is not passed in but taken from AgentSchedulerManager when the context is
        // built, so every context made afterwards gets the scheduler that call returns at that
        // moment.
        this.agentScheduler = AgentSchedulerManager.getAgentGlobalScheduler();
        this.installManager = installManager;
        this.serviceComponent = injector;
    }


    public ServiceComponent getServiceComponent() {
        return this.serviceComponent;
    }

    @Override
    public Instrumentation getInstrumentation() {
        return this.instrumentation;
    }

    @Override
    public Service getService(Class serviceIntfClass) {
        // Lookup is left entirely to the registry, including what happens for an interface that
        // has no registered service.
        return this.serviceRegistry.getService(serviceIntfClass);
    }

    public String getInstallDir() {
        return this.installManager.getInstallDir();
    }

    public String getAgentRuntimeDir() {
        return this.installManager.getAgentRuntimeDir();
    }

    /**
     * All four configuration-directory getters ask the kernel on each call instead of copying the
     * paths, so they follow any change the kernel makes.
     */
    @Override
    public String getConfDir() {
        return this.agentKernel.getConfDir();
    }

    @Override
    public String getRuntimeConfDir() {
        return this.agentKernel.getRuntimeConfDir();
    }

    @Override
    public String getBaseConfDir() {
        return this.agentKernel.getBaseConfDir();
    }

    @Override
    public String getNodeDirName() {
        return this.agentKernel.getNodeDirName();
    }

    @Override
    public IKernel getKernel() {
        return this.agentKernel;
    }


    public IMetricHandler getMetricHandler() {
        return this.metricHandler;
    }

    public void setMetricHandler(IMetricHandler metricHandler) {
        this.metricHandler = metricHandler;
    }

    public void setEventHandler(IEventHandler eventHandler) {
        // Stored without checks; getEventHandler returns null until this has been called.
        this.eventHandler = eventHandler;

    }

    @Override
    public IEventHandler getEventHandler() {
        return this.eventHandler;
    }

    @Override
    public IAgentScheduledExecutorService getAgentScheduler() {
        return agentScheduler;
    }
}
