/*
 * Contract for a pluggable agent service: it has a name, receives an IServiceContext, is
 * configured from an IServiceConfig, is started and stopped, is told through allServicesStarted,
 * and can be hot-disabled or hot-enabled.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;

public interface Service {
    String getName();

    void setServiceContext(IServiceContext context);

    void configure(IServiceConfig configuration) throws ConfigException;

    void start() throws ServiceStartException;

    void allServicesStarted();

    void stop() throws ServiceStopException;

    void hotDisable();

    void hotEnable();
}
