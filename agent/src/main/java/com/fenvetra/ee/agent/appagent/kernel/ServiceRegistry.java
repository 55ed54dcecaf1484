package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

/**
 * Keeps a registry of all the services initialized for this agent
 *
 */
public class ServiceRegistry implements IServiceRegistry
{
    /**
     * Map is held as given, not copied, so later changes by the owner are visible through lookups.
     */
    private final Map<String, Service> servicesMap;

    public ServiceRegistry(Map<String, Service> servicesMap) {
        this.servicesMap = servicesMap;
    }

    /**
     * Returns null when no service is registered under the name.
     */
    public Service getService(String serviceName)
    {
        return this.servicesMap.get(serviceName);
    }

    /**
     *
     * @param serviceIntfName This is the Object this service actually implements. This is not
     * the Class of the name of the service, rather the actual interface that service implements;
     * e.g., <code> getService(IAgentScheduler.class); </code>
     * @return the first registered service implementing the interface, or null if none does
     */
    @Override
    public Service getService(Class serviceIntfName)
    {
        // Iteration order follows the backing map, so with several implementers the one returned
        // depends on that map's ordering.
        for (String key : this.servicesMap.keySet())
        {
            Service service = this.servicesMap.get(key);
            // A null value in the map would throw here, since getClass is called on each entry.
            if (ReflectionUtility.implementsInterface(service.getClass(), serviceIntfName))
            {
                return service;
            }
        }
        return null;
    }

}
