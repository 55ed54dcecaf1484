/*
 * Creates Servlet3AsyncEntryMarkerInterceptor objects for Dagger. get() draws configuration,
 * payload context map, transaction util and thread-local manager from their providers and
 * constructs the interceptor with them in that order. It then runs the members injector on the new
 * interceptor and returns it. The static create builds a factory from the same five inputs.
 * Nothing is cached here, so each get() builds a new interceptor; this factory does not itself
 * enforce the class's @Singleton marking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Servlet3AsyncEntryMarkerInterceptor_Factory
		implements Factory<Servlet3AsyncEntryMarkerInterceptor> {
	/**
	 * Applied to each interceptor after construction and before get() returns it.
	 */
	private final MembersInjector<Servlet3AsyncEntryMarkerInterceptor> servlet3AsyncEntryMarkerInterceptorMembersInjector;
	private final Provider<AsyncConfiguration> asyncConfigurationProvider;
	private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
	private final Provider<AsyncTransactionUtil> transactionUtilProvider;
	private final Provider<ThreadLocalManager> threadLocalManagerProvider;

	public Servlet3AsyncEntryMarkerInterceptor_Factory(
      MembersInjector<Servlet3AsyncEntryMarkerInterceptor> servlet3AsyncEntryMarkerInterceptorMembersInjector,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
		// These checks need assertions enabled at runtime; without them a null provider is
		// accepted and fails only when get() calls it.
		assert servlet3AsyncEntryMarkerInterceptorMembersInjector != null;
		this.servlet3AsyncEntryMarkerInterceptorMembersInjector = servlet3AsyncEntryMarkerInterceptorMembersInjector;
		assert asyncConfigurationProvider != null;
		this.asyncConfigurationProvider = asyncConfigurationProvider;
		assert asyncPayloadContextMapProvider != null;
		this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
		assert transactionUtilProvider != null;
		this.transactionUtilProvider = transactionUtilProvider;
		assert threadLocalManagerProvider != null;
		this.threadLocalManagerProvider = threadLocalManagerProvider;
	}

	@Override
	public Servlet3AsyncEntryMarkerInterceptor get() {
		// Provider call order follows argument order, which must stay aligned with the interceptor
		// constructor: configuration, map, util, then thread-local manager. This differs from the
		// order the dispatch producer factory uses.
		return MembersInjectors.injectMembers(
        servlet3AsyncEntryMarkerInterceptorMembersInjector,
        new Servlet3AsyncEntryMarkerInterceptor(
            asyncConfigurationProvider.get(),
            asyncPayloadContextMapProvider.get(),
            transactionUtilProvider.get(),
            threadLocalManagerProvider.get()));
	}

	/**
	 * Equivalent to calling the constructor directly; the parameters are passed through in the
	 * same order.
	 */
	public static Factory<Servlet3AsyncEntryMarkerInterceptor> create(
      MembersInjector<Servlet3AsyncEntryMarkerInterceptor> servlet3AsyncEntryMarkerInterceptorMembersInjector,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
		return new Servlet3AsyncEntryMarkerInterceptor_Factory(
        servlet3AsyncEntryMarkerInterceptorMembersInjector,
        asyncConfigurationProvider, asyncPayloadContextMapProvider,
        transactionUtilProvider, threadLocalManagerProvider);
	}
}
