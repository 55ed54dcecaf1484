/*
 * Builds VertxHttpEntryMarkerInterceptor objects for Dagger. Each get() call pulls one value from
 * each of the four providers, passes them to the interceptor constructor in its parameter order,
 * then runs the members injector on the result. The providers decide whether those values are
 * shared or new. create is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxHttpEntryMarkerInterceptor_Factory implements Factory<VertxHttpEntryMarkerInterceptor> {
	/**
	 * Runs after construction, filling any injected fields that the constructor does not take.
	 */
	private final MembersInjector<VertxHttpEntryMarkerInterceptor> vertxHttpEntryMarkerInterceptorMembersInjector;
	private final Provider<AsyncConfiguration> asyncConfigurationProvider;
	private final Provider<ThreadLocalManager> threadLocalManagerProvider;
	private final Provider<AsyncTransactionUtil> transactionUtilProvider;
	private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

	public VertxHttpEntryMarkerInterceptor_Factory(
			MembersInjector<VertxHttpEntryMarkerInterceptor> vertxHttpEntryMarkerInterceptorMembersInjector,
			Provider<AsyncConfiguration> asyncConfigurationProvider,
			Provider<ThreadLocalManager> threadLocalManagerProvider,
			Provider<AsyncTransactionUtil> transactionUtilProvider,
			Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider) {
		// These null checks are active only when the JVM runs with assertions enabled. Otherwise
		// null providers are accepted here and fail later in get().
		assert vertxHttpEntryMarkerInterceptorMembersInjector != null;
		this.vertxHttpEntryMarkerInterceptorMembersInjector = vertxHttpEntryMarkerInterceptorMembersInjector;
		assert asyncConfigurationProvider != null;
		this.asyncConfigurationProvider = asyncConfigurationProvider;
		assert threadLocalManagerProvider != null;
		this.threadLocalManagerProvider = threadLocalManagerProvider;
		assert transactionUtilProvider != null;
		this.transactionUtilProvider = transactionUtilProvider;
		assert asyncPayloadContextMapProvider != null;
		this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
	}

	@Override
	public VertxHttpEntryMarkerInterceptor get() {
		// The provider order follows this interceptor's constructor: configuration, thread-local
		// manager, transaction util, payload map. That constructor then passes them to its
		// superclass in a different order.
		return MembersInjectors.injectMembers(
				vertxHttpEntryMarkerInterceptorMembersInjector,
				new VertxHttpEntryMarkerInterceptor(
						asyncConfigurationProvider.get(),
						threadLocalManagerProvider.get(),
						transactionUtilProvider.get(),
						asyncPayloadContextMapProvider.get()));
	}

	/**
	 * Passes its arguments unchanged to the constructor, and each call returns a new factory with
	 * no state shared between calls.
	 */
	public static Factory<VertxHttpEntryMarkerInterceptor> create(
			MembersInjector<VertxHttpEntryMarkerInterceptor> vertxHttpEntryMarkerInterceptorMembersInjector,
			Provider<AsyncConfiguration> asyncConfigurationProvider,
			Provider<ThreadLocalManager> threadLocalManagerProvider,
			Provider<AsyncTransactionUtil> transactionUtilProvider,
			Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider) {
		return new VertxHttpEntryMarkerInterceptor_Factory(
				vertxHttpEntryMarkerInterceptorMembersInjector,
				asyncConfigurationProvider, 
				threadLocalManagerProvider,
				transactionUtilProvider, 
				asyncPayloadContextMapProvider);
	}
}
