/*
 * Pairs a service name with the ServiceDependencyType that classifies a dependency on that
 * service.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public class ServiceDependency {
    /**
     * Set only in the constructor; there are no setters, so the pair never changes after
     * construction.
     */
    private String serviceName;
    private ServiceDependencyType dependencyType;
    
    public ServiceDependency(String serviceName, ServiceDependencyType dependencyType)
    {
        this.serviceName = serviceName;
        this.dependencyType = dependencyType;
    }

    public String getServiceName() {
        return serviceName;
    }
    public ServiceDependencyType getDependencyType() {
        return dependencyType;
    }


}
