/*
 * Holds how many minutes an MBean ObjectName lookup stays cached. The value starts at 720 and can
 * be changed through the node property "jmx-cache-refresh-time"; the constructor registers the
 * instance as a property listener with the config manager.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;
import javax.inject.Singleton;

@NodePropertyListener(id = "JMXAttributeDefinitionCacheConfig")
@Singleton
public class JMXAttributeDefinitionCacheConfig {
	
    private static final String JMX_ATTRIBUTE_CACHE_TIMEOUT = "jmx-cache-refresh-time";
    private static final int DEFAULT_JMX_ATTRIBUTE_CACHE_TIMEOUT_IN_MINUTES = 720; //12 hours
    /**
     * volatile, so a new value written through the setter is visible to threads that read the
     * timeout without locking.
     */
    private volatile int cacheTimeoutInMinutes;
    
    
	@Inject
	public JMXAttributeDefinitionCacheConfig(IConfigManager configManager) {
		configManager.registerConfigPropertyChangeListener(this);
		cacheTimeoutInMinutes = DEFAULT_JMX_ATTRIBUTE_CACHE_TIMEOUT_IN_MINUTES;
	}
	
	@NodeProperty(key = JMX_ATTRIBUTE_CACHE_TIMEOUT,
            description = "Time in minutes to cache mBean ObjectNames",
            defaultValue = "" + DEFAULT_JMX_ATTRIBUTE_CACHE_TIMEOUT_IN_MINUTES)
    public void setCacheTimeoutInMinutes(int minsForTimeout) {
        // No range check: a value of 0 makes every JMXAttributeDefinitionDO.getCachedMBeans call
        // treat its cache as expired, since that cache's age is never below 0 after a store.
        cacheTimeoutInMinutes = minsForTimeout;
    }
	   
    /**
     * Get the attribute cache refresh time interval.
     * @return the <B>cache</B> refresh interval, in minutes
     */
    public long getCacheTimeoutInMinutes() {
        // The int field is widened to long for the return type.
        return cacheTimeoutInMinutes;
    }
   	
	
}
