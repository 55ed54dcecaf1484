/*
 * Constructing this class through injection registers the JMX service config listener with the
 * config manager, under the listener's own service name.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXServiceConfigListener;

import javax.inject.Inject;

public class ServiceConfigListenersInitializer {

    @Inject
    public ServiceConfigListenersInitializer(IConfigManager configManager, JMXServiceConfigListener configListener) {
        configManager.registerConfigDataChangeListener(configListener.getServiceName(), configListener);
    }
}
