/*
 * Creates Servlet3AsyncDispatchProducerInterceptor objects for Dagger. Each get() asks every one
 * of its four providers for a value and hands those values to the interceptor constructor. It then
 * runs the members injector on the new object and returns that same object. The static create
 * wraps the five inputs in a factory. The factory holds providers rather than values, so each
 * get() consults them again and builds a fresh interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Servlet3AsyncDispatchProducerInterceptor_Factory
		implements Factory<Servlet3AsyncDispatchProducerInterceptor> {
	/**
	 * Runs on every instance get() builds, after the constructor, to fill any members marked for
	 * injection.
	 */
	private final MembersInjector<Servlet3AsyncDispatchProducerInterceptor> servlet3AsyncDispatchProducerInterceptorMembersInjector;
	private final Provider<ATEPConstructorArgs> argsProvider;
	private final Provider<ThreadLocalManager> threadLocalManagerProvider;
	private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
	private final Provider<AsyncTransactionUtil> transactionUtilProvider;

	public Servlet3AsyncDispatchProducerInterceptor_Factory(
      MembersInjector<Servlet3AsyncDispatchProducerInterceptor> servlet3AsyncDispatchProducerInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider) {
		// These asserts only fire when the JVM runs with assertions enabled; otherwise a null is
		// stored and shows up later as a NullPointerException inside get().
		assert servlet3AsyncDispatchProducerInterceptorMembersInjector != null;
		this.servlet3AsyncDispatchProducerInterceptorMembersInjector = servlet3AsyncDispatchProducerInterceptorMembersInjector;
		assert argsProvider != null;
		this.argsProvider = argsProvider;
		assert threadLocalManagerProvider != null;
		this.threadLocalManagerProvider = threadLocalManagerProvider;
		assert asyncPayloadContextMapProvider != null;
		this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
		assert transactionUtilProvider != null;
		this.transactionUtilProvider = transactionUtilProvider;
	}

	@Override
	public Servlet3AsyncDispatchProducerInterceptor get() {
		// Arguments are evaluated left to right, so the providers are called in the order args,
		// thread-local manager, payload context map, transaction util; that order must keep
		// matching the interceptor constructor's parameter list.
		return MembersInjectors.injectMembers(
				servlet3AsyncDispatchProducerInterceptorMembersInjector,
				new Servlet3AsyncDispatchProducerInterceptor(argsProvider.get(),
						threadLocalManagerProvider.get(),
						asyncPayloadContextMapProvider.get(),
						transactionUtilProvider.get()));
	}

	public static Factory<Servlet3AsyncDispatchProducerInterceptor> create(
      MembersInjector<Servlet3AsyncDispatchProducerInterceptor> servlet3AsyncDispatchProducerInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider) {
		return new Servlet3AsyncDispatchProducerInterceptor_Factory(
        servlet3AsyncDispatchProducerInterceptorMembersInjector,
        argsProvider, threadLocalManagerProvider,
        asyncPayloadContextMapProvider, transactionUtilProvider);
	}
}
