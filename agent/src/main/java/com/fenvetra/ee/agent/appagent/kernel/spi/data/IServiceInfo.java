/*
 * Bootstrap description of one service: its name, configuration and enabled flag, plus two sets of
 * service names for dependencies.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Set;

public interface IServiceInfo {
    String getServiceName();

    IServiceConfig getConfiguration();

    boolean isEnabled();

    Set<String> getServicesDependingOn();

    Set<String> getOptionalDependecies();
}
