/*
 * Holds process-wide on/off switches for object monitoring features as static IAgentAtomicBoolean
 * flags, each with a static getter and setter. The class cannot be instantiated, so callers read
 * and write the flags only through these static methods. Instance monitoring is the only flag
 * whose getter also depends on the runtime type that the agent properties report.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentPropertiesBase;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;

/***
 * Allows options for driving of configuration details for object monitoring
 */
public class ObjectMonitoringServiceConfig{

    private ObjectMonitoringServiceConfig(){
        //Do nothing
    }
      
    /**
     * Every flag starts as false, so a feature stays off until its setter is called with true.
     */
    private static final IAgentAtomicBoolean instanceMonitoringEnabled                = new AgentAtomicBooleanImpl(false);
    private static final IAgentAtomicBoolean collectionMonitoringEnabled              = new AgentAtomicBooleanImpl(false);
    private static final IAgentAtomicBoolean objectSizeMonitoringEnabled              = new AgentAtomicBooleanImpl(false);
    private static final IAgentAtomicBoolean showAppDynamicsClasses                   = new AgentAtomicBooleanImpl(false);
    private static final IAgentAtomicBoolean enableEventLogging                       = new AgentAtomicBooleanImpl(false);

    /**
     * The setter stores the value as given, but this getter also needs isSunJVM or isDotNet to be
     * true. For example, after setInstanceMonitoringEnabled(true) on another runtime, it still
     * returns false. The runtime check is evaluated first, and when it is false the stored flag is
     * not read.
     */
    public static boolean isInstanceMonitoringEnabled() {
    	//Restricted to supported JVMs
    	return (AgentPropertiesBase.getIAgentProperties().isSunJVM() || AgentPropertiesBase.getIAgentProperties().isDotNet()) && instanceMonitoringEnabled.get();
    }
    
    public static void setInstanceMonitoringEnabled(boolean instanceMonitoringEnabled) {
        ObjectMonitoringServiceConfig.instanceMonitoringEnabled.set(instanceMonitoringEnabled);
    }
    
    public static boolean isCollectionMonitoringEnabled() {
        return collectionMonitoringEnabled.get();
    }
    

    public static void setCollectionMonitoringEnabled(boolean collectionMonitoringEnabled) {
        ObjectMonitoringServiceConfig.collectionMonitoringEnabled.set(collectionMonitoringEnabled);
    }
    
    public static boolean isObjectSizeMonitoringEnabled() {
        return objectSizeMonitoringEnabled.get();
    }
    
    public static void setObjectSizeMonitoringEnabled(boolean objectSizeMonitoringEnabled) {
        ObjectMonitoringServiceConfig.objectSizeMonitoringEnabled.set(objectSizeMonitoringEnabled);
    }
    

    public static boolean isShowAppDynamicsClasses() {
        return showAppDynamicsClasses.get();
    }
    
    public static void setShowAppDynamicsClasses(boolean showAppDynamicsClasses) {
        ObjectMonitoringServiceConfig.showAppDynamicsClasses.set(showAppDynamicsClasses);
    }
    
      
    public static boolean getEnableEventLogging(){
        return enableEventLogging.get();
    }
    
    public static void setEnableEventLogging(boolean enableEventLogging){
        ObjectMonitoringServiceConfig.enableEventLogging.set(enableEventLogging);
    }
}
