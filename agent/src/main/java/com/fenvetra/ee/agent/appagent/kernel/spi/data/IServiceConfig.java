/*
 * Configuration for one service: the implementation class name, flat string properties and custom
 * structured data.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Map;

public interface IServiceConfig {
    String getServiceImplementationClassName();

    Map<String, String> getConfigProperties();

    IServiceConfigData getCustomConfig();
}
