/*
 * Resolves the backend of an async exit call started through the SDK. The identifying properties
 * are taken directly from the first call argument rather than derived from the invoked object. The
 * backend cache key is built from those properties alone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.SDKExitBackendResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

public class SDKAsyncExitPointEndResolver extends SDKExitBackendResolver {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.SDKAsyncExitPointEndResolver");

	
	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.SDKExitBackendResolver#generateIdentifyingProperties(java.lang.Object, java.lang.String, java.lang.String, java.lang.Object[], java.lang.Throwable, java.lang.Object, com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall)
	 */
	@Override
	protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className,
			String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
			CurrentExitCall currentExitCall) throws Exception {
		// With no argument array there are no properties, so null is returned and no backend can
		// be resolved.
		if (paramValues == null) { return null; }

		try {
			// At runtime the cast checks only that the argument is a Map, not its entry types. A
			// non-Map argument or an empty array throws, is caught below, and gives null.
			return (Map<String, String>)paramValues[0];
		} catch (Exception e) {
			logger.error("Unable to get identifying properties for async exit");
			return null;
		}
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.SDKExitBackendResolver#generateCacheString(java.util.Map, int)
	 */
	@Override
	protected String generateCacheString(Map<String, String> identifyingProperties, int instrumentationPointId) {
		// The instrumentation point id is not passed on, so the key depends only on the property
		// map.
		return getBackendCacheKey(identifyingProperties);
	}

}
