/*
 * Source of bootstrap service descriptions: one IServiceInfo per service name, plus the names of
 * enabled and disabled services.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceInfo;

import java.util.Set;

public interface IServiceBootStrapRepository {
    IServiceInfo getInfoForService(String serviceName);

    Set<String> getEnabledServices();

    Set<String> getDisabledServices();
}
