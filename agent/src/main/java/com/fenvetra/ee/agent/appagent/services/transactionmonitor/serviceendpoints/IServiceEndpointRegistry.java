/*
 * Declares the registry contract for service endpoints. Registering one yields a Long id, and ids
 * are later released one at a time or as a set. It also carries the configurable caps per
 * entry-point type, async type, node and thread, the checks against those caps, a count of current
 * endpoints, an async on/off flag and a reset.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;

import java.util.Set;

public interface IServiceEndpointRegistry {
    Long registerServiceEndpoint(ServiceEndpoint serviceEndpoint);

    void unregisterServiceEndpoint(Set<Long> serviceEndpointIds);

    void unregisterServiceEndpoint(Long serviceEndpointId);

    int getMaxServiceEndpointPerEntryPointType();
    
    int getMaxServiceEndPointsPerNode(); 
    void setMaxServiceEndPointsPerNode(int max);
    
    void setMaxServiceEndpointPerEntryPointType(int maxServiceEndpointPerEntryPointType);

    int getMaxServiceEndpointPerAsyncType();

    void setMaxServiceEndpointPerAsyncType(int maxServiceEndpointPerAsyncType);

	int getMaxServiceEndPointsPerThread();

	void setMaxServiceEndPointsPerThread(int maxServiceEndPointsPerThread);

	boolean isServiceEndpointPerTypeLimitReached(ServiceEndpoint serviceEndpoint);

	boolean isMaxServiceEndpointPerThreadReached(IBTContext btContext);

	int getCurrentServiceEndpointCount();

	AbstractADDRegistrar getAddRegistrar();

	boolean isAsyncServiceEndpointEnabled();

	void reset();

	void setAsyncServiceEndpointEnabled(boolean b);
        
}
