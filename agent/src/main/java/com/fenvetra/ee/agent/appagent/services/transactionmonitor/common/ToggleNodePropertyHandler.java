/*
 * Keeps an atomic boolean for each registered property name and updates it from config-change
 * callbacks, so callers can query toggles cheaply. Registering sets the flag to false and
 * subscribes this handler under the TransactionMonitoringService service; later changes overwrite
 * the flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ToggleNodePropertyHandler implements IServicePropertyListener {

    private final IConfigManager configManager; 
    /**
     * Holds only registered names; lookups for any other name fall through to false.
     */
    private ADConcurrentHashMap<String, IAgentAtomicBoolean> toggleStateMap = new ADConcurrentHashMap<>(3);
    
    @Inject   
    public ToggleNodePropertyHandler(IConfigManager configManager) {
        this.configManager = configManager;
    }
   
    public void registerListenerForBooleanProperty(String propertyName) {
        // The flag reads false until a change arrives; registering the same name again resets it
        // to false.
        toggleStateMap.put(propertyName, new AgentAtomicBooleanImpl(false));
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", propertyName, this);
    }
    
    /**
     * Unregistered properties report false.
     */
    public boolean isPropertyEnabled(String propertyName) {
        IAgentAtomicBoolean flag = toggleStateMap.get(propertyName);
        
        if(flag != null) {
            return flag.get();
        }
        
        return false;
    }
    
    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        
        // The service name is not checked; only registered property names are updated.
        if(!toggleStateMap.containsKey(propertyName)) {
            return;
        }
            
        // Empty values are ignored, so the previous state is kept.
        if (StringOperations.isEmpty(newPropertyValue)) {
            return;
        }
        
        IAgentAtomicBoolean toggle = toggleStateMap.get(propertyName);
        // parseBoolean gives true only for "true" in any letter case, so any other non-empty value
        // sets false.
        toggle.set(Boolean.parseBoolean(newPropertyValue));
    }

}
