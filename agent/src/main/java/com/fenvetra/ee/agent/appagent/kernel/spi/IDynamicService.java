package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * This interface extends the normal Service interface to add support for deploying
 * JMX MBeans in the agent running as part of a dynamically configurable service
 * <p/>
 */
public interface IDynamicService
        extends Service {
    /**
     * Called with the manager the service uses to register and deregister its MBeans.
     */
    public void setDynamicServiceManager(IDynamicServiceManager serviceManager);
}
