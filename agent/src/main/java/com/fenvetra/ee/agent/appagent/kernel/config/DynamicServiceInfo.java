/*
 * Describes a dynamically loaded service. The name, class, required and optional dependencies,
 * properties and config data go unchanged to ServiceInfo. The class adds the jar file name of the
 * service and whether the service uses MBeans, and both values are fixed at construction.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IDynamicServiceInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;

import java.util.Map;
import java.util.Set;

public class DynamicServiceInfo extends ServiceInfo implements IDynamicServiceInfo {

    private final String serviceJarFileName;
    private final boolean usesMBeans;

    public DynamicServiceInfo(String serviceName, String serviceClassName, Set<String> serviceDependencies, Set<String> optionalDeps, Map<String, String> props, IServiceConfigData configData, String serviceJarFileName, boolean usesMBeans) {
        super(serviceName, serviceClassName, serviceDependencies, optionalDeps, props, configData);
        this.serviceJarFileName = serviceJarFileName;
        this.usesMBeans = usesMBeans;
    }


    @Override
    public String getServiceJarFileName() {
        return serviceJarFileName;
    }

    @Override
    public boolean isUsesMBeans() {
        return usesMBeans;
    }


}
