/*
 * Routes backend resolution for generic exit calls back into the exit call itself, so each generic
 * type supplies its own cache key and display name. AGenericExitPointDelegate creates one instance
 * reflectively through the first declared constructor, passing itself in, and the resolver reads
 * the generic type name from it. Every call is reported as a CUSTOM exit point with that type name
 * as subtype. The call AGenericTypeCurrentExitCall.generateDisplayName comes back into
 * generateUserFriendlyNameWrapper, so the two classes call each other.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

public abstract  class AGenericExitTypeBackendResolver extends AFastBackendResolver implements DoNotObfuscate {

	private final AGenericExitPointDelegate exitPointDelegate;

	public AGenericExitTypeBackendResolver(AGenericExitPointDelegate delegate) {
		// The default discovery config is picked by the delegate's generic type name. This runs
		// while the delegate's own field initializer is still executing, so
		// getGenericExitPointType must not depend on subclass instance fields.
		super(AgentBackendDiscoveryConfigDefaults.getGenericExitDefaultDiscoveryConfig(delegate.getGenericExitPointType()));
		this.exitPointDelegate = delegate;
	}

	@Override
	public String getOldFashionedCacheKey(CurrentExitCall currentExitCall, Object invokedObject) {
		// A null or non-generic exit call falls through and returns null instead of a key.
		if (currentExitCall != null && currentExitCall instanceof  AGenericTypeCurrentExitCall)
			return(((AGenericTypeCurrentExitCall)currentExitCall).getOldFashionedCacheKey(invokedObject));
		return null;
	}


	@Override
	protected String generateDisplayName(Object invokedObject, String invokedClass, String invokedMethod, Object[] invokedMethodParams, Throwable capturedThrowable, Object uninstrumentedMethodReturnValue, CurrentExitCall currentExitCall, Map<String,String> identifyingProperties, Map<String,String> metaData) {
		// As with the cache key, only AGenericTypeCurrentExitCall instances produce a name;
		// anything else yields null.
		if (currentExitCall != null && currentExitCall instanceof  AGenericTypeCurrentExitCall)
			return(((AGenericTypeCurrentExitCall)currentExitCall).generateDisplayName(this,invokedObject,invokedClass,invokedMethod,invokedMethodParams,capturedThrowable,uninstrumentedMethodReturnValue,identifyingProperties,metaData));
		return null;
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		// All generic types share CUSTOM as their type and are told apart only by the subtype
		// below.
		return TransactionExitPointType.CUSTOM;
	}

	@Override
	protected String getExitPointSubtype() {
		return exitPointDelegate.getGenericExitPointType();
	}

	/**
	 * @return a map of identifying properties built from the input array and the matched config of the current exit call.
	 * @throws Exception
	 */
	@Override
	protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String invokedClass, String invokedMethod, Object[] invokedMethodParams, Throwable capturedThrowable, Object uninstrumentedMethodReturnValue, CurrentExitCall currentExitCall) throws Exception {
		// getMatchedConfig is called without a null check, so currentExitCall must be non-null
		// here.
		return(constructIdentifyingPropertiesMap(getInputArray(),currentExitCall.getMatchedConfig(),currentExitCall,invokedObject));
	}


	public String generateUserFriendlyNameWrapper(final Map<String, String> identifyingProperties,
	                                              String[] mandatoryAsArray,
	                                              CurrentExitCall exitCall)
	{
		// The id properties come from the default config built in the constructor, while the
		// matched config still comes from the exit call. mandatoryAsArray is whatever
		// getOptionPrefix returns, which is null unless a subclass overrides it.
		return(generateUserFriendlyBackendName(this.getDefaultDiscoveryConfig().getIdProperties(),mandatoryAsArray,identifyingProperties,exitCall.getMatchedConfig()));
	}

}
