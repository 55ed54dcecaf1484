/*
 * Decides when deferred node naming for a TIBCO BW process is done, with a deadline fallback. Once
 * services have started and no node name has arrived by the deadline, it picks the tra file name
 * or a fixed default.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

public class TibcoSelfServiceNameResolver extends
		ATibcoSelfServiceNameResolver {

	private static final IADLogger logger = ADLoggerFactory.getLogger(
			"com.fenvetra.TibcoSelfServiceNameResolver");

	private volatile long timeoutTime;
	private final TibcoSelfServiceProperties selfServiceProperties;
	
	protected static final String MY_TIBCOBW_NODE_NAME = "MyTibcoBWNode";

	public TibcoSelfServiceNameResolver(long defaultMaxTimeToResolve, TibcoSelfServiceProperties selfServiceProperties){
		super();
		// The deadline is fixed at construction. With defaultMaxTimeToResolve 60000 and creation
		// at time T, the fallback can fire only after T + 60000 ms.
		this.timeoutTime = System.currentTimeMillis() + defaultMaxTimeToResolve;
		this.selfServiceProperties = selfServiceProperties;
	}

	@Override
	public synchronized boolean isDeferredResolutionComplete() {
		if(!isNameResolved() && isServicesStarted()){
			long currentTime = System.currentTimeMillis();
			if(getApplicationComponentNodeName() == null && currentTime > timeoutTime){
				String nodeName = selfServiceProperties.getTraFileNodeValue();
				if(StringOperations.isEmpty(nodeName)){
					nodeName = MY_TIBCOBW_NODE_NAME;
				}
				// Because the method is synchronized, the timeout check and this processNodeName
				// call run as one step for each caller.
				processNodeName(nodeName);
				logger.warn("Timeout occurred while auto node name generation.  Node name is " + nodeName);
			}
			return isNameResolved();
		}else{
			return isNameResolved();
		}
	}

	@Override
	public IADLogger getLogger() {
		return logger;
	}
}
