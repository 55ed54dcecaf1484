/*
 * Gives the agent's lifecycle code one place to reach Java-only services held by a
 * ServiceComponent. It looks up a service by name and touches a set of configuration and listener
 * objects so they are obtained at startup. It also forwards hot disable and hot enable to the JMX
 * service, the reflection caches and two registrars. Every method is static and keeps no state;
 * all work goes through the ServiceComponent passed in.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.util.string.StringOperations;

public class LifeCycleManagerHelper
{
    public static Service getJavaOnlyServiceInstance(final ServiceComponent serviceComponent, String serviceName)
    {
        // Names are tested in a fixed order and the first match returns. A name that matches none
        // of the five falls through to null, so callers must handle a null Service.
        if (StringOperations.eqOrNull("MultiAgentManager", serviceName))
            return serviceComponent.getMultiAgentManagerService();
        if (StringOperations.eqOrNull("InstrumentationSdkPluginManager", serviceName))
            return serviceComponent.getInstrumentationSdkPluginManager();
        if (StringOperations.eqOrNull("JMXService", serviceName))
            return serviceComponent.getJMXService();
        if (StringOperations.eqOrNull("AgentResourceMonitor", serviceName))
            return serviceComponent.getAgentResourceMonitoringService();
        if (StringOperations.eqOrNull("ResourceMonitoringService", serviceName))
            return serviceComponent.getResourceMonitorService(); 
        
        
        return null;
    }



    /**
     * Instantiates the node property listeners.
     */
    public static void initNodePropertyListeners(final ServiceComponent serviceComponent)
    {
        // Each result is discarded. These calls are made only for what obtaining each object does
        // inside ServiceComponent, so removing a line means that object is no longer obtained
        // here.
        serviceComponent.getKafkaConfiguration();
        serviceComponent.getVertxHttpConfiguration();
        serviceComponent.getVertxMessageEntryConfiguration();
        serviceComponent.getTransformationLimiterConfig();
        serviceComponent.getBoundedCollectionConfigManager();
        serviceComponent.getInlineRetransformationHelper();
        serviceComponent.muleMessageGUIDConfiguration();
        serviceComponent.springMVCNamingConfiguration();
        serviceComponent.akkaConfiguration();
        serviceComponent.getTurboExitPropertyListener();
        serviceComponent.ibmBpmUserTaskBtNamingConfiguration();
        serviceComponent.ibmBpmSystemTaskBtNamingConfiguration();
        serviceComponent.axonConfiguration();
        serviceComponent.ibmBpmDataCollectorConfiguration();
        serviceComponent.ibmBpmUserTaskBTInProcessCorrelationConfiguration();
        serviceComponent.jmsMessageConfiguration();
        serviceComponent.osbGenericExitConfiguration();
        serviceComponent.webClientConfiguration();
    }


    /**
     * Initializes the service configuration listeners.
     */
    public static void initServiceConfigListener(final ServiceComponent serviceComponent)
    {
    	serviceComponent.initServiceConfigListeners();
    }
 
    public static void hotDisableJavaOnlyServices(final ServiceComponent serviceComponent)
    {
        {
            // The JMX service is hot disabled first, then reflection caches are flushed, and only
            // then are the two registrars told. Hot enable below touches only the registrars, not
            // JMX or the caches.
            serviceComponent.getJMXService().hotDisable();
        }
        
        serviceComponent.getAgentReflectionUtility().flushCaches();
        
        serviceComponent.getServiceEndPointAddRegistrar().onHotDisable();        
        serviceComponent.getAsyncExitADDRegistrar().onHotDisable();
    }

    
    /**
     * Notifies the Java-only registrars that the agent was hot enabled.
     */
    public static void hotEnableJavaOnlyServices(final ServiceComponent serviceComponent)
    {
        serviceComponent.getServiceEndPointAddRegistrar().onHotEnable();        
        serviceComponent.getAsyncExitADDRegistrar().onHotEnable();
    }
    
    
    public static void initAgentTasks(final ServiceComponent serviceComponent)
    {
        // The result is discarded; the call is kept only for the effect of obtaining the resource
        // tracker.
        serviceComponent.getAgentResourceTracker();
    }
}
