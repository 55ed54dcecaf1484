/*
 * Builds VertxHttpEntryCompletionInterceptor objects for Dagger. The factory holds one provider
 * for each constructor argument plus a members injector. On each get() call it asks every provider
 * for a value, builds the interceptor with those values, and then runs member injection on it.
 * Whether those values are shared or new depends on each provider, not on this class. create is a
 * static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxHttpEntryCompletionInterceptor_Factory implements Factory<VertxHttpEntryCompletionInterceptor> {
	private final MembersInjector<VertxHttpEntryCompletionInterceptor> vertxHttpEntryCompletionInterceptorMembersInjector;
	/**
	 * Each provider matches one parameter of the interceptor constructor, and they are stored in
	 * that constructor's parameter order.
	 */
	private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
	private final Provider<AsyncTransactionUtil> transactionUtilProvider;
	private final Provider<VertxNettyHttpResponseReflector> vertxNettyHttpResponseReflectorProvider;
	private final Provider<ThreadLocalManager> threadLocalManagerProvider;
	private final Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider;
	private final Provider<TransactionMonitoringService> tmsProvider;

	public VertxHttpEntryCompletionInterceptor_Factory(
			MembersInjector<VertxHttpEntryCompletionInterceptor> vertxHttpEntryCompletionInterceptorMembersInjector,
			Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
			Provider<AsyncTransactionUtil> transactionUtilProvider,
			Provider<VertxNettyHttpResponseReflector> vertxNettyHttpResponseReflectorProvider,
			Provider<ThreadLocalManager> threadLocalManagerProvider,
			Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider,
			Provider<TransactionMonitoringService> tmsProvider) {
		// These null checks run only when Java assertions are enabled. Without them, a null
		// provider is stored and fails only when get() calls it.
		assert vertxHttpEntryCompletionInterceptorMembersInjector != null;
		this.vertxHttpEntryCompletionInterceptorMembersInjector = vertxHttpEntryCompletionInterceptorMembersInjector;
		assert asyncPayloadContextMapProvider != null;
		this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
		assert transactionUtilProvider != null;
		this.transactionUtilProvider = transactionUtilProvider;
		assert vertxNettyHttpResponseReflectorProvider != null;
		this.vertxNettyHttpResponseReflectorProvider = vertxNettyHttpResponseReflectorProvider;
		assert threadLocalManagerProvider != null;
		this.threadLocalManagerProvider = threadLocalManagerProvider;
		assert vertxHttpReflectorUtilsProvider != null;
		this.vertxHttpReflectorUtilsProvider = vertxHttpReflectorUtilsProvider;
		assert tmsProvider != null;
		this.tmsProvider = tmsProvider;
	}

	@Override
	public VertxHttpEntryCompletionInterceptor get() {
		// Arguments are passed in the interceptor constructor's order: payload map, transaction
		// util, response reflector, thread-local manager, reflector utils, transaction monitoring
		// service. Reordering the provider calls would mismatch any two parameters that share a
		// type, and mismatch the others at compile time.
		return MembersInjectors.injectMembers(
				vertxHttpEntryCompletionInterceptorMembersInjector,
				new VertxHttpEntryCompletionInterceptor(
						asyncPayloadContextMapProvider.get(),
						transactionUtilProvider.get(),
						vertxNettyHttpResponseReflectorProvider.get(),
						threadLocalManagerProvider.get(),
						vertxHttpReflectorUtilsProvider.get(),
						tmsProvider.get()));
	}

	/**
	 * Arguments pass straight through to the constructor in the same order, and nothing is cached
	 * between create calls.
	 */
	public static Factory<VertxHttpEntryCompletionInterceptor> create(
			MembersInjector<VertxHttpEntryCompletionInterceptor> vertxHttpEntryCompletionInterceptorMembersInjector,
			Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
			Provider<AsyncTransactionUtil> transactionUtilProvider,
			Provider<VertxNettyHttpResponseReflector> vertxNettyHttpResponseReflectorProvider,
			Provider<ThreadLocalManager> threadLocalManagerProvider,
			Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider,
			Provider<TransactionMonitoringService> tmsProvider) {
		return new VertxHttpEntryCompletionInterceptor_Factory(
				vertxHttpEntryCompletionInterceptorMembersInjector, 
				asyncPayloadContextMapProvider,
				transactionUtilProvider, 
				vertxNettyHttpResponseReflectorProvider,
				threadLocalManagerProvider,
				vertxHttpReflectorUtilsProvider,
				tmsProvider);
	}
}
