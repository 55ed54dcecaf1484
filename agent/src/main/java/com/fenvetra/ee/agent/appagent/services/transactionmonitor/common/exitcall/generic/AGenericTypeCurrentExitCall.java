package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;

import java.util.Map;

/**
 * This class is the base for Generic exit point types currents types.
 */
public abstract class AGenericTypeCurrentExitCall extends CurrentExitCall implements DoNotObfuscate {

	/**
	 * Subclass names matter: the delegate loads the resolver class named after the subclass with
	 * BackendResolver appended.
	 */
	public AGenericTypeCurrentExitCall(final AFastTransactionExitPointInterceptor exitInterceptor) {
		super(exitInterceptor);
	}

	public AGenericTypeCurrentExitCall(final AFastTransactionExitPointInterceptor exitInterceptor, final long exitCallStartTimeInMS, final long exitCallStartTimeInNS) {
		super(exitInterceptor, exitCallStartTimeInMS, exitCallStartTimeInNS);
	}

	/**
	 * Used to generate the cache key for this exit call.
	 * @param someObjectUsedToDderiveKey an object from which information can be derived to construct the key
	 */
	public abstract String getOldFashionedCacheKey (Object someObjectUsedToDderiveKey);


	/**
	 * Builds the display name through {@link AGenericExitTypeBackendResolver#generateUserFriendlyNameWrapper},
	 * passing the option prefix of this exit call.
	 */
	public String generateDisplayName(final AFastBackendResolver backendResolver,
	                                        Object invokedObject,
	                                        final String invokedClass,
	                                        final String invokedMethod,
	                                        final Object[] invokedMethodParams,
	                                        final Throwable capturedThrowable,
	                                        final Object uninstrumentedMethodReturnValue,
	                                        final Map<String, String> identifyingProperties,
	                                        final Map<String, String> metaData)
	{
		// The resolver passed in must be an AGenericExitTypeBackendResolver, or this cast throws
		// ClassCastException.
		return(((AGenericExitTypeBackendResolver)backendResolver).generateUserFriendlyNameWrapper(identifyingProperties,getOptionPrefix(),this));
	}

	/**
	 * Returns null unless a subclass overrides it, and that null is passed on to name building as
	 * the mandatory property array.
	 */
	protected String[] getOptionPrefix() {
		return(null);
	}

}
