/*
 * Abstract base that adds no behavior of its own: it redeclares IAgentService methods as abstract
 * and mixes in IJMXServiceConstants.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;

/**
 * Inheriting IJMXServiceConstants lets subclasses use the property keys and defaults without
 * qualification.
 */
public abstract class IJMXService implements IAgentService, IJMXServiceConstants {

    @Override
    public abstract String getName();

    @Override
    public abstract void setServiceContext(IServiceContext context);

    /**
     * Only configure, start and stop may throw checked exceptions; the other methods declare none.
     */
    @Override
    public abstract void configure(IServiceConfig config) throws ConfigException;

    @Override
    public abstract void start() throws ServiceStartException;

    @Override
    public abstract void allServicesStarted();

    @Override
    public abstract void stop() throws ServiceStopException;

    @Override
    public abstract void hotDisable();

    @Override
    public abstract void hotEnable();

}
