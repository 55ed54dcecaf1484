package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

/**
 *
 * A context specifically for services. Contains the set of
 * services for getting access to other, running services, and configuration related to the agent's file system layout.
 *
 * Including a context in the agent's services allows different 'flavors' of the agent to be bootstrapped,
 * potentially with different properties, or different ILifeCycleManager's, without the need to rewrite the core
 * services.
 */
public interface IServiceContext {
    /**
     * Prefer getKernel; the deprecated getters below expose the same paths and services through
     * older calls.
     */
    @Deprecated
    Service getService(Class serviceClass);

    @Deprecated
    String getInstallDir();

    @Deprecated
    IAgentScheduledExecutorService getAgentScheduler();

    /**
     * The kernel, the one lookup on this context that is not deprecated.
     */
    IKernel getKernel();

    @Deprecated
    String getAgentRuntimeDir();

    @Deprecated
    String getConfDir();

    @Deprecated
    String getRuntimeConfDir();

    @Deprecated
    String getBaseConfDir();

    @Deprecated
    String getNodeDirName();
}
